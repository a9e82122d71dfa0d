package pelrivo.debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/*
	A drawing that a unit hands the screen, in the unit's own frame. Its
	children are painted after it, in its colour unless they have their own.
*/
public class Debug {

	public Color color=null;
	public Debug[] debugs=null;

	/**
	 * Draws nothing here; subclasses draw with the given colours, scale and pose.
	 */
	public void paint(Graphics g,Color fore,Color back,double scale,pelrivo.math.Sphere s,pelrivo.math.Matrix N,boolean front) {
	}

	static pelrivo.math.Vector vector(pelrivo.math.Vector p) {
		// A new unit vector; p is left unchanged, and a zero p gives NaN.
		return new pelrivo.math.Vector(p).norm();
	}

	static Point scale(double f,pelrivo.math.Vector q) {
		return pelrivo.layout.Layout.scale(f,q);
	}

	static Color color(Color fore,Color back,double z) {
		return pelrivo.layout.Layout.color(fore,back,z);
	}

}
