package pelrivo.simulator;

/**
 * The <code>Action</code> class carries what a unit asks for: its charge,
 * the powers of its left and right engines, and its message.  NaN values and
 * a null message leave the unit's current ones unchanged.
 * @see Terrain#addAction
 */
class Action {

    /**
     * Team and number of the target unit. Kernel drops the action when no such unit exists.
     */
    final int t, n;
    double polarise, gauche, droite;
    String message;

    Action(int t, int n, double polarise, double gauche, double droite, String message)
    {
        this.t = t;
        this.n = n;
        this.polarise = polarise;
        this.gauche = gauche;
        this.droite = droite;
        this.message = message;
    }
}
