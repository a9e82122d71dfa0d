/*
 * Checks the math package: Euler angles converted to matrices and back, the rotation builders,
 * row-vector products, inverse and conjugation, and great-circle distance on a Sphere. It also
 * checks how Puck prints through the static Complex.format. All comparisons are per component,
 * within an absolute 1e-12.
 */
package pelrivo.math;

import static org.junit.Assert.assertEquals;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.junit.Test;

import pelrivo.Puck;

public class MathTest {

	private static final double EPS=1e-12;

	private static void assertVector(Vector e,Vector v) {
		assertEquals(e.x,v.x,EPS);
		assertEquals(e.y,v.y,EPS);
		assertEquals(e.z,v.z,EPS);
	}

	/**
	 * Compares the three vectors a, b and c in turn, so any mismatch is reported on the first
	 * component that differs.
	 */
	private static void assertMatrix(Matrix E,Matrix M) {
		assertVector(E.a,M.a);
		assertVector(E.b,M.b);
		assertVector(E.c,M.c);
	}

	// Euler angles

	@Test
	public void eulerOfMatrixRebuildsGenericPose() {
		// A pose away from the poles. Only the rebuilt matrix is compared, because distinct angle
		// triples can give the same matrix.
		Matrix M=Matrix.mul(Matrix.rotX(0.7),Matrix.rotY(-1.1)).mul(Matrix.rotZ(2.3));
		assertMatrix(M,Sphere.euler(Sphere.euler(M)));
	}

	@Test
	public void eulerOfMatrixRebuildsPolePose() {
		// The rows have determinant 1 and put c at (0,0,-1), where the Euler angles degenerate.
		// The matrix must still be rebuilt exactly.
		Matrix M=new Matrix(0,-1,0, -1,0,0, 0,0,-1); // c exactly at the south pole
		assertMatrix(M,Sphere.euler(Sphere.euler(M)));
	}

	@Test
	public void eulerOfVectorIsInvertedAndPlacesC() {
		Vector e=new Vector(-2.5,1.2,0.4);
		Matrix M=Sphere.euler(e);
		// The expected c is (sin 1.2·cos −2.5, sin 1.2·sin −2.5, cos 1.2). So the second angle is
		// measured from +z and the first is the turn about z.
		assertVector(new Vector(Math.sin(1.2)*Math.cos(-2.5),Math.sin(1.2)*Math.sin(-2.5),Math.cos(1.2)),M.c);
		assertVector(e,Sphere.euler(M));
	}

	// Rotations

	@Test
	public void rotZTurnsE1OntoE2() {
		// With a row vector times a matrix, rotZ(π/2) sends (1,0,0) to (0,1,0), a counterclockwise
		// turn seen from +z.
		assertVector(new Vector(0,1,0),new Vector(1,0,0).mul(Matrix.rotZ(Math.PI/2)));
	}

	@Test
	public void rotAboutE3EqualsRotZ() {
		// The axis (0,0,3) is not a unit vector, yet the result equals rotZ, so rot must scale the
		// axis to unit length.
		assertMatrix(Matrix.rotZ(0.8),Matrix.rot(new Vector(0,0,3),0.8));
	}

	@Test
	public void rotAboutZeroAxisIsIdentity() {
		// A zero axis is expected to give the identity, not NaN entries.
		assertMatrix(new Matrix(),Matrix.rot(new Vector(),0.5));
	}

	@Test
	public void puckPrintsItsPoseAsThreeNumbers() {
		// Without a format, numbers print with one decimal. With the two-decimal ROOT format
		// below, the pose prints as its three Euler angles and a message is added in quotes.
		assertEquals("pelrivo.Puck[(ball 1 1) X=(0.0 0.0 0.0) r=0.4 m=1.0]",new Puck(2,1,1,new Matrix(),0.4,1,null).toString());
		Complex.format=new DecimalFormat("0.00",DecimalFormatSymbols.getInstance(Locale.ROOT));
		try {
			assertEquals("pelrivo.Puck[(ball 1 1) X=(0.50 0.25 -1.00) r=0.40 m=1.00 \"hi\"]",
				new Puck(2,1,1,Sphere.euler(new Vector(0.5,0.25,-1)),0.4,1,"hi").toString());
		} finally {
			// Complex.format is static and shared with other tests, so it is reset even when the
			// assertion fails.
			Complex.format=null;
		}
	}

	// Products

	@Test
	public void mulAppliesLeftFactorFirst() {
		Matrix A=Matrix.rotX(0.5),B=Matrix.rotY(1.3);
		Vector v=new Vector(0.3,-1,2);
		// v·A·B equals v·mul(A,B), so the left factor is applied to the vector first.
		assertVector(Vector.mul(v,A).mul(B),Vector.mul(v,Matrix.mul(A,B)));
	}

	@Test
	public void invUndoesNonOrthogonalMatrix() {
		// Not orthogonal, so a transpose would not pass for the inverse here.
		Matrix M=new Matrix(2,1,0, -1,3,0.5, 0.2,0,1.5);
		assertMatrix(new Matrix(),Matrix.mul(M,Matrix.inv(M)));
	}

	@Test
	public void conjIsInvBTimesATimesB() {
		Matrix A=Matrix.rotX(0.4),B=new Matrix(1,2,0, 0,1,0, 0,0.5,2);
		Vector v=new Vector(1,-0.5,0.7);
		// conj(A,B) acts like B⁻¹·A·B on a row vector: first undo B, then apply A, then apply B.
		assertVector(Vector.mul(v,Matrix.inv(B)).mul(A).mul(B),Vector.mul(v,Matrix.conj(A,B)));
	}

	// Sphere

	@Test
	public void diffIsRadiusTimesAngle() {
		Sphere s=new Sphere(4);
		// On radius 4, perpendicular directions give 4·π/2 = 2π and opposite ones give 4π. The
		// input lengths 1, 5, 2 and 1 do not matter.
		assertEquals(2*Math.PI,s.diff(new Vector(1,0,0),new Vector(0,5,0)),EPS);
		assertEquals(4*Math.PI,s.diff(new Vector(0,0,2),new Vector(0,0,-1)),EPS);
	}

}
