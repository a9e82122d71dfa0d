package pelrivo.math;

/**
 * A row vector in three dimensions. The in-place operations return this so they can be chained.
 */
public class Vector {

	/**
	 * Public and mutable; a vector shared by two owners changes for both.
	 */
	public double x,y,z;

	/** The zero vector. */
	public Vector() {
		this(0,0,0);
	}

	public Vector(double x,double y,double z) {
		this.x=x;
		this.y=y;
		this.z=z;
	}

	/** A copy of v; null gives the zero vector (Screen builds disks to follow without a place). */
	public Vector(Vector v) {
		this(v==null?0:v.x,v==null?0:v.y,v==null?0:v.z);
	}

	/** this=this*M, that is x*M.a+y*M.b+z*M.c. */
	public Vector mul(Matrix M) {
		// All three results are computed before any is stored, so M may hold this vector as a row.
		double nx=x*M.a.x+y*M.b.x+z*M.c.x;
		double ny=x*M.a.y+y*M.b.y+z*M.c.y;
		double nz=x*M.a.z+y*M.b.z+z*M.c.z;
		x=nx;
		y=ny;
		z=nz;
		return this;
	}

	/** Scales this to unit length. The zero vector becomes NaN. */
	public Vector norm() {
		// Example: (3,0,4) has length 5 and becomes (0.6,0,0.8).
		double r=abs();
		x/=r;
		y/=r;
		z/=r;
		return this;
	}

	/** The length. */
	public double abs() {
		return Math.sqrt(abs2());
	}

	/** The squared length. */
	public double abs2() {
		return x*x+y*y+z*z;
	}

	/** True when all three components are 0. */
	public boolean zero() {
		return x==0&&y==0&&z==0;
	}

	/** A new vector v*M; v is left unchanged. */
	public static Vector mul(Vector v,Matrix M) {
		// The copy is what gets multiplied.
		return new Vector(v).mul(M);
	}

	/** The scalar product. */
	public static double dot(Vector a,Vector b) {
		return a.x*b.x+a.y*b.y+a.z*b.z;
	}

	/** A new vector, the cross product a×b. */
	public static Vector vec(Vector a,Vector b) {
		// Example: vec(e1,e2)=e3, and swapping the arguments negates the result.
		return new Vector(a.y*b.z-a.z*b.y,a.z*b.x-a.x*b.z,a.x*b.y-a.y*b.x);
	}

	/** A new vector a-b. */
	public static Vector sub(Vector a,Vector b) {
		return new Vector(a.x-b.x,a.y-b.y,a.z-b.z);
	}

	/** The three numbers as (x y z), each written with Complex.format when one is set. */
	public String toString() {
		// Example: (1.0 2.0 3.0) when no format is set.
		return "("+format(x)+" "+format(y)+" "+format(z)+")";
	}

	private static String format(double v) {
		return Complex.format==null?""+v:Complex.format.format(v);
	}

}
