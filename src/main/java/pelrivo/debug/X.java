/*
 * Draws a small cross at p, with an optional centered label above it. The constructor stores a
 * rotation taking the pole to p. paint combines that rotation with the view matrix N and skips the
 * mark when its center lies on the other hemisphere.
 */
package pelrivo.debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/*
	Draw an X at position p on the sphere.
*/
public class X extends Debug {

	static private final int SIZE=5,SPACING=14;
	private final pelrivo.math.Matrix M;
	private final String text;

	public X(pelrivo.math.Vector p) {
		this(p,null);
	}

	public X(pelrivo.math.Vector p,String text) {
		p=Debug.vector(p);
		this.M=pelrivo.math.Sphere.euler(new pelrivo.math.Vector(new pelrivo.math.Complex(p).arg(),Math.acos(p.z),0));
		this.text=(text==null?null:""+text);
	}

	public void paint(Graphics g,Color fore,Color back,double scale,pelrivo.math.Sphere s,pelrivo.math.Matrix N,boolean front) {
		pelrivo.math.Matrix M=pelrivo.math.Matrix.mul(this.M,N);
		if(front^M.c.z>0) return;

		// Dividing by scale keeps the arms about SIZE pixels long at any zoom, since the corners
		// are multiplied back by the same factor.
		double size=SIZE/scale;
		Point a=Debug.scale(scale,new pelrivo.math.Vector( size, size,1).mul(M)),
					b=Debug.scale(scale,new pelrivo.math.Vector(-size, size,1).mul(M)),
					c=Debug.scale(scale,new pelrivo.math.Vector(-size,-size,1).mul(M)),
					d=Debug.scale(scale,new pelrivo.math.Vector( size,-size,1).mul(M));
		g.setColor(Debug.color(fore,back,M.c.z));
		g.drawLine(a.x,a.y,c.x,c.y);
		g.drawLine(b.x,b.y,d.x,d.y);

		if(this.text==null) return;
		Point p=Debug.scale(scale,M.c);
		int w=g.getFontMetrics().stringWidth(this.text);
		int h=g.getFontMetrics().getAscent();
		g.drawString(this.text,p.x-w/2,p.y+h/2-SPACING-1);
	}

}
