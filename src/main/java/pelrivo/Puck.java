package pelrivo;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;
import pelrivo.math.Sphere;
import pelrivo.serial.DiskInfo;

/**
 * Basic information on an object in the simulator or client screen.
 *
 */
public class Puck
{
public static final int NODE = 1;
public static final int BALL = 2;
public static final int UNIT = 3;


public static String id(int what, int t, int n)
	{ return DiskInfo.putWhat(what) + " " + t + " " + n; }

public final String id;
public final int what;
/**
 * t holds the team number and n the disc's number in it, as set by the constructor.
 */
public final int t;
public final int n;

public final double r;
public final double m;

public Matrix X;
public String message;


// Constructor copies object:
public Puck(Puck o)
	{ this(
	(o == null) ? 0 : o.what,
	(o == null) ? 0 : o.t,
	(o == null) ? 0 : o.n,
	(o == null) ? new Matrix() : o.X,
	(o == null) ? 0.0 : o.r,
	(o == null) ? 0.0 : o.m,
	(o == null) ? null : o.message); }

public Puck(int what, int t, int n)
	{ this(what, t, n, new Matrix(), 0.0, 0.0, null); }

public Puck(int what, int t, int n, Matrix X, double radius, double mass, String message)
{
this.what = what;
this.t = t;
this.n = n;
// A new Matrix is built from the given one; null stays null.
this.X = (X == null) ? null : new Matrix(X);
this.r = radius;
this.m = mass;
this.message = (message == null) ? null : new String(message);
// The id has the form "<what> <t> <n>" and is what equals(String) compares against.
this.id = id(what, t, n);
}


/**
 * Equality uses what, t and n only; position, radius, mass and message are ignored.
 */
public boolean equals(Object o)
{
if (o == null) return false;
if (! (o instanceof Puck)) return false;
Puck that = (Puck)o;
return equals(that.what, that.t, that.n);
}

public boolean equals(int what)
	{ return this.what == what; }

public boolean equals(int what, int t)
	{ return (this.what == what) && (this.t == t); }

public boolean equals(int what, int t, int n)
	{ return (this.what == what) && (this.t == t) && (this.n == n); }

public boolean equals(String id)
{
if (id == null) return false;
// Only the argument is trimmed, so it must otherwise match the id exactly.
return this.id.equals(id.trim());
}


public int hashCode()
	{ return (what & 0xff0000) + (t & 0xff00) + (n & 0xff); }


public String toString()
{
StringBuffer buffer = new StringBuffer();
buffer.append(getClass().getName() + "[(" + id + ")");
buffer.append(" X=" + ((X == null) ? ("" + X) : ("" + Sphere.euler(X))));
buffer.append(" r=" + format(r));
buffer.append(" m=" + format(m));
buffer.append((message == null) ? "" : " " + DiskInfo.putString(message));
buffer.append("]");
return buffer.toString();
}


static String format(double v)
	{ return (Complex.format == null) ? (v + "") : Complex.format.format(v); }


} // class Puck
