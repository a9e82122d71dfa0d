package pelrivo.math;

/**
 * A sphere of radius rad, and the Euler angles (phi, theta, psi) of poses on it.
 */
public class Sphere {

	/**
	 * Distances from diff are in the units of rad.
	 */
	public final double rad;

	public Sphere(double rad) {
		this.rad=rad;
	}

	/** The distance along the sphere between the directions u and v, which need not be unit. */
	public double diff(Vector u,Vector v) {
		// atan2 stays exact near 0 and pi, where acos of the dot product would not.
		return rad*Math.atan2(Vector.vec(u,v).abs(),Vector.dot(u,v));
	}

	/**
	 * A new pose rotZ(psi)*rotY(theta)*rotZ(phi) for e=(phi, theta, psi). Its c is
	 * (sin theta cos phi, sin theta sin phi, cos theta) and psi is the turn about c.
	 */
	public static Matrix euler(Vector e) {
		// On a row vector rotZ(psi) acts first, then rotY(theta), then rotZ(phi), since
		// v*(A*B)=(v*A)*B.
		return Matrix.rotZ(e.z).mul(Matrix.rotY(e.y)).mul(Matrix.rotZ(e.x));
	}

	/**
	 * A new vector (phi, theta, psi), the inverse of euler(Vector): theta in [0,pi], phi and psi
	 * in [-pi,pi]. At the poles phi is atan2(c.y,c.x), normally 0, and psi takes the rest of the turn.
	 */
	public static Vector euler(Matrix M) {
		// Taking atan2 of the xy length against c.z keeps theta in [0,pi] without c being unit.
		// Example: c=(1,0,0) gives theta pi/2 and phi 0.
		double theta=Math.atan2(Math.sqrt(M.c.x*M.c.x+M.c.y*M.c.y),M.c.z);
		double phi=Math.atan2(M.c.y,M.c.x);
		// R carries e3 onto c; psi is the angle of a in R's rows e1' and e2'.
		Matrix R=Matrix.rotY(theta).mul(Matrix.rotZ(phi));
		double psi=Math.atan2(Vector.dot(M.a,R.b),Vector.dot(M.a,R.a));
		return new Vector(phi,theta,psi);
	}

}
