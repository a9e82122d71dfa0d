package pelrivo.math;

/**
 * A 3x3 matrix of three row vectors a, b and c, acting on row vectors: v*M=v.x*a+v.y*b+v.z*c.
 * For a pose on the sphere c is the position, a the front and b the left, with c=a×b.
 * The in-place operations return this.
 */
public class Matrix {

	/**
	 * In-place operations replace whole rows, so a reference kept to an old row no longer follows
	 * the matrix.
	 */
	public Vector a,b,c;

	/** The identity. */
	public Matrix() {
		this(1,0,0, 0,1,0, 0,0,1);
	}

	/** A deep copy of M. */
	public Matrix(Matrix M) {
		this(M.a,M.b,M.c);
	}

	/** The rows a, b and c; the vectors are copied. */
	public Matrix(Vector a,Vector b,Vector c) {
		this.a=new Vector(a);
		this.b=new Vector(b);
		this.c=new Vector(c);
	}

	/** The rows (ax,ay,az), (bx,by,bz) and (cx,cy,cz). */
	public Matrix(double ax,double ay,double az,double bx,double by,double bz,double cx,double cy,double cz) {
		this.a=new Vector(ax,ay,az);
		this.b=new Vector(bx,by,bz);
		this.c=new Vector(cx,cy,cz);
	}

	/** this=this*M. */
	public Matrix mul(Matrix M) {
		// The new rows are built before any is stored, so M may be this.
		Vector na=Vector.mul(a,M),nb=Vector.mul(b,M),nc=Vector.mul(c,M);
		a=na;
		b=nb;
		c=nc;
		return this;
	}

	/** this=M*this. */
	public Matrix mulL(Matrix M) {
		// The product is built in a new matrix first, so M may be this.
		Matrix P=mul(M,this);
		a=P.a;
		b=P.b;
		c=P.c;
		return this;
	}

	/** this=inv(N)*this*N. */
	public Matrix conj(Matrix N) {
		// N is copied first so that N may be this.
		Matrix K=new Matrix(N);
		// Left-multiplying by inv(K) and then right-multiplying by K gives inv(N)*this*N.
		return mulL(inv(K)).mul(K);
	}

	/** A new product A*B, so that v*(A*B)=(v*A)*B. */
	public static Matrix mul(Matrix A,Matrix B) {
		return new Matrix(A).mul(B);
	}

	/** A new inverse of any invertible M, from the adjugate and the determinant. */
	public static Matrix inv(Matrix M) {
		// The columns of the inverse are b×c, c×a and a×b divided by the determinant a.(b×c).
		Vector bc=Vector.vec(M.b,M.c),ca=Vector.vec(M.c,M.a),ab=Vector.vec(M.a,M.b);
		// For the identity, bc is e1 and d is 1; a singular M makes d 0 and the entries infinite
		// or NaN.
		double d=Vector.dot(M.a,bc);
		// Row i holds the i-th components of bc, ca and ab, so those three vectors become the
		// columns.
		return new Matrix(bc.x/d,ca.x/d,ab.x/d, bc.y/d,ca.y/d,ab.y/d, bc.z/d,ca.z/d,ab.z/d);
	}

	/** A new conjugate inv(B)*A*B. */
	public static Matrix conj(Matrix A,Matrix B) {
		return new Matrix(A).conj(B);
	}

	/** A new rotation by angle, right-handed about the direction of axis: e1*rotZ(pi/2)=e2. A zero axis gives the identity. */
	public static Matrix rot(Vector axis,double angle) {
		// This is checked before norm, which would turn a zero axis into NaN.
		if(axis.zero()) return new Matrix();
		// Rodrigues for each unit vector e: e*cos+(n×e)*sin+n*(n.e)*(1-cos).
		Vector n=new Vector(axis).norm();
		double co=Math.cos(angle),si=Math.sin(angle),t=1-co;
		// Row k is e_k rotated. Example: axis e3 and angle pi/2 give the rows (0,1,0), (-1,0,0)
		// and (0,0,1), the same as rotZ(pi/2).
		return new Matrix(
			co+n.x*n.x*t,     n.z*si+n.y*n.x*t, -n.y*si+n.z*n.x*t,
			-n.z*si+n.x*n.y*t, co+n.y*n.y*t,     n.x*si+n.z*n.y*t,
			n.y*si+n.x*n.z*t, -n.x*si+n.y*n.z*t, co+n.z*n.z*t);
	}

	/** A new rotation about e1: e2 turns toward e3. */
	public static Matrix rotX(double angle) {
		double co=Math.cos(angle),si=Math.sin(angle);
		// Example: at pi/2 row b is (0,0,1), so e2 goes to e3.
		return new Matrix(1,0,0, 0,co,si, 0,-si,co);
	}

	/** A new rotation about e2: e3 turns toward e1. */
	public static Matrix rotY(double angle) {
		double co=Math.cos(angle),si=Math.sin(angle);
		// Example: at pi/2 row c is (1,0,0), so e3 goes to e1.
		return new Matrix(co,0,-si, 0,1,0, si,0,co);
	}

	/** A new rotation about e3: e1 turns toward e2. */
	public static Matrix rotZ(double angle) {
		double co=Math.cos(angle),si=Math.sin(angle);
		// Example: at pi/2 row a is (0,1,0), so e1 goes to e2.
		return new Matrix(co,si,0, -si,co,0, 0,0,1);
	}

}
