package pelrivo.simulator;

import pelrivo.math.Complex;
import pelrivo.math.Matrix;

/**
 * The <code>Ballon</code> class is a ball: team 0 balls are charged, the
 * others belong to a team.
 * @see Disque
 */
class Ballon extends Disque {

    Ballon(int t, int n, double m, double r, double Q, Matrix X, Complex p, double L)
    {
        // Kind 2 marks a ball, and a ball never carries a message.
        super(2, t, n, m, r, Q, X, p, L, null);
    }
}
