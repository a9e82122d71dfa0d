package pelrivo.simulator;

/**
 * The <code>Event</code> class reports what happened during a simulation.
 * With <code>what</code> 1, the disques of indices <code>i</code> and
 * <code>j</code> in <code>Terrain.disques</code> touched.
 * @see Terrain
 */
class Event {

    final int what;
    final int i, j;

    Event(int what, int i, int j)
    {
        this.what = what;
        // Indices into the disques array of the step that found the touch; i is always below j.
        this.i = i;
        this.j = j;
    }
}
