package pelrivo.simulator;

import java.util.Hashtable;

/**
 * The <code>Constants</code> class holds the game's settings, each a dotted
 * key with a String value.  A new set holds the defaults; a removed setting
 * reads as its default through <code>getConstant</code>.
 */
public class Constants implements Cloneable {

    /* INDICES */

    public static final int WORLD_RADIUS = 0;
    /**
     * Each index is the row of its key in TABLE, and CONSTANTS is the row count. Reordering TABLE
     * or adding a row must keep all three in step.
     */
    public static final int WORLD_VISCOSITY = 1;
    public static final int WORLD_BOUNDARY = 2;
    public static final int WORLD_PERMITTIVITY = 3;
    public static final int SIMULATOR_TIME = 4;
    public static final int SIMULATOR_FREQUENCY = 5;
    public static final int SIMULATOR_PRECISION = 6;
    public static final int BALL_RADIUS = 7;
    public static final int BALL_MASS = 8;
    public static final int BALL_CHARGE = 9;
    public static final int BALL_HALFLIFE = 10;
    public static final int UNIT_RADIUS = 11;
    public static final int UNIT_MASS = 12;
    public static final int UNIT_CHARGE_MIN = 13;
    public static final int UNIT_CHARGE_MAX = 14;
    public static final int UNIT_CHARGE_POS = 15;
    public static final int UNIT_CHARGE_COST = 16;
    public static final int UNIT_ENGINE_MIN = 17;
    public static final int UNIT_ENGINE_MAX = 18;
    public static final int UNIT_ENGINE_POS = 19;
    public static final int UNIT_ENGINE_COST = 20;
    public static final int UNIT_ENERGY_MAX = 21;
    public static final int UNIT_VISION = 22;
    public static final int UNIT_MESSAGE = 23;
    public static final int GAME_DURATION = 24;
    public static final int GAME_TIMEOUT = 25;
    public static final int GAME_PENALTY = 26;
    public static final int GAME_RECHARGE = 27;
    public static final int GAME_TEAMBALLS = 28;
    public static final int GAME_SHOTBALLS = 29;

    /**
     * Number of constants.
     */
    public static final int CONSTANTS = 30;

    /**
     * Key, default and explanation ("what it is: unit") of each constant, in
     * index order.  The last column marks the constants a unit gets at checkin.
     */
    private static final Object[][] TABLE = {
        { "world.radius", "10", "Radius of the world sphere: length", Boolean.FALSE },
        { "world.viscosity", "1", "Friction against motion and spin: per speed", Boolean.FALSE },
        { "world.boundary", "0.8", "Restitution of collisions: 0 to 1", Boolean.FALSE },
        { "world.permittivity", "0.08", "Permittivity of the world: factor", Boolean.FALSE },
        { "simulator.time", "1", "Game time per real time: ratio", Boolean.TRUE },
        { "simulator.frequency", "25", "Simulation steps per second: Hz", Boolean.FALSE },
        { "simulator.precision", "0.01", "Longest step of the physics: seconds", Boolean.FALSE },
        { "ball.radius", "0.4", "Radius of a ball: length", Boolean.TRUE },
        { "ball.mass", "1", "Mass of a ball: mass", Boolean.TRUE },
        { "ball.charge", "5", "Charge of a charged ball: charge", Boolean.FALSE },
        { "ball.halflife", "20", "Half-life of a ball's charge: seconds", Boolean.FALSE },
        { "unit.radius", "0.6", "Radius of a unit: length", Boolean.TRUE },
        { "unit.mass", "1", "Mass of a unit: mass", Boolean.TRUE },
        { "unit.charge.min", "-200", "Lowest charge of a unit: charge", Boolean.TRUE },
        { "unit.charge.max", "50", "Highest charge of a unit: charge", Boolean.TRUE },
        { "unit.charge.pos", "0.5", "Place of the charge ahead of the centre: radii", Boolean.FALSE },
        { "unit.charge.cost", "0.1", "Energy spent on charge: per charge", Boolean.FALSE },
        { "unit.engine.min", "-1", "Lowest force of an engine: force", Boolean.TRUE },
        { "unit.engine.max", "2", "Highest force of an engine: force", Boolean.TRUE },
        { "unit.engine.pos", "0.8", "Place of the engines beside the centre: radii", Boolean.FALSE },
        { "unit.engine.cost", "0.5", "Energy spent on engines: per force", Boolean.FALSE },
        { "unit.energy.max", "100", "Energy of a full unit: energy", Boolean.FALSE },
        { "unit.vision", "1", "Field of vision, 0 blind to 2 all round: 0 to 2", Boolean.FALSE },
        { "unit.message", "16", "Longest message of a unit: characters", Boolean.FALSE },
        { "game.duration", "300", "Length of a game: seconds", Boolean.FALSE },
        { "game.timeout", "3", "Time before a ball scores again: seconds", Boolean.FALSE },
        { "game.penalty", "5", "Penalty of a unit touched by a team ball: seconds", Boolean.FALSE },
        { "game.recharge", "2", "Energy regained each second: energy", Boolean.FALSE },
        { "game.teamballs", "2", "Balls of each team: count", Boolean.FALSE },
        { "game.shotballs", "1", "Charged balls: count", Boolean.FALSE },
    };

    /**
     * Number of constants a unit gets at checkin.
     */
    public static final int IS_FOR_UNIT = count();

    /**
     * Runs during static initialisation. TABLE is declared above IS_FOR_UNIT, so TABLE is already
     * filled when this runs; moving IS_FOR_UNIT above TABLE would throw NullPointerException. With
     * this table the count is 9.
     */
    private static int count()
    {
        int count = 0;
        for (int i = 0; i < CONSTANTS; i++)
            if (isForUnit(i)) count++;
        return count;
    }

    /**
     * These four getters take i from 0 to CONSTANTS-1; any other i throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getKey(int i) { return (String) TABLE[i][0]; }

    public static String getDefault(int i) { return (String) TABLE[i][1]; }

    public static String getExplanation(int i) { return (String) TABLE[i][2]; }

    public static boolean isForUnit(int i) { return ((Boolean) TABLE[i][3]).booleanValue(); }

    /**
     * Returns the index of the key, or -1 if it is unknown.
     */
    public static int indexOf(String key)
    {
        // The match is exact and case sensitive. A null key matches nothing and gives -1.
        for (int i = 0; i < CONSTANTS; i++)
            if (getKey(i).equals(key)) return i;
        return -1;
    }

    /* VARIABLES */

    private Hashtable values = new Hashtable();

    public Constants() { setup(); }

    /**
     * Resets every constant to its default.
     */
    public synchronized void setup()
    {
        // Clearing first also drops keys that were added through put but are not in TABLE.
        values.clear();
        for (int i = 0; i < CONSTANTS; i++)
            values.put(getKey(i), getDefault(i));
    }

    /**
     * Returns the value set for the key, or null when it was removed.
     */
    public synchronized String get(String key) { return (String) values.get(key); }

    /**
     * Sets the key and returns its previous value.
     */
    public synchronized String put(String key, String value) { return (String) values.put(key, value); }

    /**
     * Removes the key and returns its previous value.
     */
    public synchronized String remove(String key) { return (String) values.remove(key); }

    /**
     * Returns the value of constant i as a number: the default when it is
     * absent or not a number.
     */
    public synchronized double getConstant(int i)
    {
        // trim allows surrounding blanks, so " 12.5 " reads 12.5. A removed key gives null, and
        // the catch turns that failure and any unparsable text into the default. Text such as
        // "NaN" or "Infinity" still parses and is returned unchanged.
        try { return Double.parseDouble(((String) values.get(getKey(i))).trim()); }
        catch (Exception e) { return Double.parseDouble(getDefault(i)); }
    }

    public synchronized Object clone()
    {
        // The defaults filled in by new Constants() are replaced by a copy of this table. The copy
        // shares the String values but not the Hashtable, so later put or remove calls on either
        // object do not affect the other.
        Constants constants = new Constants();
        constants.values = (Hashtable) values.clone();
        return constants;
    }
}
