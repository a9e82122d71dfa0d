/*
 * Draws the great-circle arc from p to q. The constructor fixes the step count and one rotation
 * about the axis vec(p,q) by a fraction of the angle. paint applies that rotation to p repeatedly
 * after the view transform N.
 */
package pelrivo.debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/*
	Draw a line between two points p and q on the sphere.
*/
public class Line extends Debug {

	static private final int RESOLUTION=60;
	private final int n;
	private final pelrivo.math.Vector p;
	private final pelrivo.math.Matrix M;

	public Line(pelrivo.math.Vector p,pelrivo.math.Vector q) {
		p=Debug.vector(p);
		q=Debug.vector(q);
		double alpha=Math.acos(pelrivo.math.Vector.dot(p,q));
		pelrivo.math.Vector n=pelrivo.math.Vector.vec(p,q);
		// Quarter-circle endpoints (alpha=π/2) give 1+(int)15=16 steps, and n is never below 1.
		this.n=1+(int)(RESOLUTION*alpha/Math.PI/2);
		this.p=p;
		this.M=pelrivo.math.Matrix.rot(n,alpha/this.n);
	}

	public void paint(Graphics g,Color fore,Color back,double scale,pelrivo.math.Sphere s,pelrivo.math.Matrix N,boolean front) {
		pelrivo.math.Matrix M=pelrivo.math.Matrix.conj(this.M,N);
		pelrivo.math.Vector q=new pelrivo.math.Vector(this.p).mul(N);
		Point start=null,stop=Debug.scale(scale,q);
		for(int i=0;i<this.n;i++) {
			q.mul(M);
			start=stop;
			stop=Debug.scale(scale,q);
			if(!(q.z>0^front)) {
				g.setColor(Debug.color(fore,back,q.z));
				g.drawLine(start.x,start.y,stop.x,stop.y);
			}
		}
	}

}
