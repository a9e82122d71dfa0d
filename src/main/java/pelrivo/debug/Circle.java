/*
 * Draws the circle as a polyline. The constructor turns the center p into a base rotation M and a
 * start point r that lies rho from the pole. paint then steps that point around in equal rotations
 * and draws only the segments whose end lies on the requested hemisphere.
 */
package pelrivo.debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/*
	Draw a circle of angular radius rho around p
	(and optionally only the arc from alpha to alpha+gamma).
*/
public class Circle extends Debug {

	static private final int RESOLUTION=60;
	private final pelrivo.math.Matrix M;
	private final pelrivo.math.Vector r;
	private final double alpha,beta;

	public Circle(pelrivo.math.Vector p,double rho) {
		this(p,rho,0,2*Math.PI);
	}

	public Circle(pelrivo.math.Vector p,double rho,double alpha,double gamma) {
		p=Debug.vector(p);
		M=pelrivo.math.Sphere.euler(new pelrivo.math.Vector(new pelrivo.math.Complex(p).arg(),Math.acos(p.z),alpha));
		r=pelrivo.math.Matrix.rotY(rho).c;
		this.alpha=alpha;
		this.beta=alpha+gamma;
	}

	public void paint(Graphics g,Color fore,Color back,double scale,pelrivo.math.Sphere s,pelrivo.math.Matrix N,boolean front) {
		double dgamma=beta-alpha;
		if(dgamma>2*Math.PI) dgamma=2*Math.PI;
		if(dgamma<-2*Math.PI) dgamma=-2*Math.PI;
		// The count is one segment per sixtieth of a turn plus one, so a half circle (gamma=π)
		// gives 1+30=31 segments.
		int n=1+(int)(RESOLUTION*Math.abs(dgamma)/2/Math.PI);
		pelrivo.math.Matrix dM=pelrivo.math.Matrix.conj(pelrivo.math.Matrix.rotZ(dgamma/n),M).conj(N);
		pelrivo.math.Vector q=pelrivo.math.Vector.mul(r,M).mul(N);
		Point start=null,stop=Debug.scale(scale,q);
		for(int i=0;i<n;i++) {
			q.mul(dM);
			start=stop;
			stop=Debug.scale(scale,q);
			if(!(q.z>0^front)) {
				g.setColor(Debug.color(fore,back,q.z));
				g.drawLine(start.x,start.y,stop.x,stop.y);
			}
		}
	}

}
