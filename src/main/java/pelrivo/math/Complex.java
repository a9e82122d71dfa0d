package pelrivo.math;

/**
 * A complex number, also used as a vector in the plane. The in-place operations return this.
 */
public class Complex {

	/** The format for printing numbers, or null for plain ""+v. */
	public static java.text.NumberFormat format=null;

	/**
	 * Public and mutable; the in-place methods change these fields.
	 */
	public double x,y;

	/** Zero. */
	public Complex() {
		this(0,0);
	}

	public Complex(double x,double y) {
		this.x=x;
		this.y=y;
	}

	/** The projection of v on the xy plane: (v.x, v.y). */
	public Complex(Vector v) {
		// The z component of v is dropped.
		this(v.x,v.y);
	}

	/** The argument in [-pi,pi]; 0 for zero. */
	public double arg() {
		return Math.atan2(y,x);
	}

	/** The modulus. */
	public double abs() {
		return Math.sqrt(abs2());
	}

	/** The squared modulus. */
	public double abs2() {
		return x*x+y*y;
	}

	/** True when both parts are 0. */
	public boolean zero() {
		return x==0&&y==0;
	}

	/** Multiplies this by the real f. */
	public Complex mul(double f) {
		x*=f;
		y*=f;
		return this;
	}

	/** Scales this to modulus 1. Zero becomes NaN. */
	public Complex norm() {
		// Example: (3,4) has modulus 5 and becomes (0.6,0.8).
		double r=abs();
		x/=r;
		y/=r;
		return this;
	}

	/** Copies the value of c into this. */
	public Complex set(Complex c) {
		x=c.x;
		y=c.y;
		return this;
	}

	/** A new complex exp(i*phi)=(cos phi, sin phi). */
	public static Complex expi(double phi) {
		// Always of modulus 1 up to rounding; expi(pi/2) is about (0,1).
		return new Complex(Math.cos(phi),Math.sin(phi));
	}

}
