package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;

/**
 * The <code>Disque</code> class is a disc on the sphere: a node (1), a ball
 * (2) or a unit (3) of team <code>t</code> and number <code>n</code>.  Its
 * pose <code>X</code> has the position in <code>c</code>; its momentum
 * <code>p</code> lies in the plane of <code>a</code> and <code>b</code>, and
 * <code>L</code> is its angular momentum about <code>c</code>.
 * @see Ballon
 * @see Unite
 */
class Disque {

    final int quoi;
    final int t, n;
    final double m, r;

    /**
     * Moment of inertia of a flat disc of mass m and radius r.
     */
    final double J;

    double Q;
    /**
     * Kernel.move turns X in place, so two disques must not share one Matrix.
     */
    Matrix X;
    Complex p;
    double L;
    String message;

    Disque(int quoi, int t, int n, double m, double r, double Q, Matrix X, Complex p, double L, String message)
    {
        this.quoi = quoi;
        this.t = t;
        this.n = n;
        this.m = m;
        this.r = r;
        // J = m r²/2. A unit with mass 1 and radius 0.6 has J = 0.18.
        this.J = 0.5 * m * r * r;
        this.Q = Q;
        this.X = X;
        this.p = p;
        this.L = L;
        this.message = message;
    }
}
