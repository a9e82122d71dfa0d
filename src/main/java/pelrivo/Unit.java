package pelrivo;

import pelrivo.debug.Debug;
import pelrivo.layout.Layout;
import pelrivo.math.Sphere;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.serial.Channel;
import pelrivo.serial.DiskRelative;
import pelrivo.serial.SU;
import pelrivo.serial.Serial;
import pelrivo.serial.US;
import pelrivo.simulator.Constants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

/**
 *
 * Provides functionality for a PelriVo unit.
 *
 */
public abstract class Unit extends Hovlet {

    // classification

    /**
     * The classes of objects in a system.
     *
     */
    protected static final int NODE = 1;

    /**
     * The classes of objects in a system.
     *
     */
    protected static final int BALL = 2;

    /**
     * The classes of objects in a system.
     *
     */
    protected static final int UNIT = 3;


    /**
     * The tribe entry of the unit.
     *
     */
    protected int channel_t = 0;

    /**
     * The unit entry of the unit.
     *
     */
    protected int channel_n = 0;


    /*
     * Options
     */

    private final Hashtable options = new Hashtable();

    /**
     * Scale applied to loop seconds to get simulation time. It is set from the checkin options and
     * is NaN when that option is missing.
     */
    private double _simulator_time = 0;

    private double _unit_radius = 0;

    private double _unit_mass = 0;

    private double _ball_radius = 0;

    private double _ball_mass = 0;

    /**
     * Simulation time of the current look.
     *
     */
    protected double time = 0;

    /**
     * Returns the value of the specified option, or NaN if it is missing.
     *
     */
    protected double option (
        String key
    ) { try {
        // A missing key gives a null string and an unparseable value throws, so both end as NaN.
        // Callers must test with Double.isNaN, since NaN never equals anything.
        return Double.valueOf((String)options.get(key)).doubleValue();
    } catch (Exception e) { return Double.NaN; }}


    
    // state

    /**
     * Current energy reported by the server.
     *
     */
    protected double energy = 0;

    /**
     * Current penalty reported by the server.
     *
     */
    protected double penalty = 0;

    /**
     * Array of all the visible pucks.
     *
     */
    protected Puck[] pucks = null;

    /**
     * The puck of this unit.
     *
     */
    protected Puck self = null;

    /**
     * ThreadGroup for Unit loops.
     *
     */
    static ThreadGroup group = new ThreadGroup("units");

    static {
        // Loop threads are created in this group, so their priority can never rise above normal.
        group.setMaxPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Null means not connected. Every send and debug path checks it first.
     */
    NetAgent client = null;

    private Address host = null;

    US.Connect connect = null;

    /**
     * Channel assigned by the server's Connect. It is used to find the own puck and to match
     * owns().
     */
    private int t_ = 0;

    private int n_ = 0;


    // display

    private final JPanel icon_;

    /**
     * Milliseconds. It is both the look wait timeout and the ping period.
     */
    private static final int LOOK_EVERY = 500;


    // loop

    private final Object LOOP = new Object();

    /**
     * Null until the first look. break_ resets it, so the look after a break starts a new thread.
     */
    private Loop loop = null;


    
    // resources
    
    Controller debugger = null;

    Timer pinger = null;

    /**
     * Same object as this. receive locks it so that command handling shares one monitor with
     * look_, break_, connecting and disconnecting.
     */
    private final Unit this_ = this;


    
    // operation

    /**
     * Derives a color from the specified title.
     *
     */
    static final int hashColor (
        String title
    ) { return -title.hashCode()&0xffffff; }

    /**
     * Constructs a new unit.
     *
     */
    public Unit (
        String name
    ) { this(name, name); }

    /**
     * Constructs a new unit.
     *
     */
    public Unit (
        String name,
        final String title
    ) { this(name, title, hashColor(title)); }

    /**
     * Constructs a new unit.
     *
     */
    public Unit (
        String name,
        String title,
        final int color
    ) {

        // Inherits from hovlet.
        super(title, true, false);

        // A null name falls back to the title. Concatenation turns a null title into the text
        // "null".
        if ( name == null )
            name = "" + title;

        // Saves arguments.
        connect = new US.Connect(name, title, color);

        // Draws top icon.
        icon.add(icon_ = new JPanel() {
        public void paintComponent(Graphics g) {
            Layout.drawIcon(g, null, getSize(), new Color(connect.color));
        }}, BorderLayout.CENTER);

        icon_.setToolTipText("Debug " + title);

        // Adds icon listener.
        icon_.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            // Null means no debugger is attached, so the click does nothing.
            Boolean b = getDebugState();
            if ( b == null )
                return;
            setDebugState(!b.booleanValue());
        }});
    }

    /**
     * Returns the visible puck of the specified class and channel, or null.
     *
     */
    protected Puck puck (
        int what,
        int t,
        int n
    ) { if ( pucks == null ) return null;
        // The first match wins if several pucks match.
        for ( int i = 0; i < pucks.length; ++i )
            if ( pucks[i].equals(what, t, n) )
                return pucks[i];
        return null;
    }

    /**
     * Returns the visible puck with the specified id, or null.
     *
     */
    protected Puck puck (
        String id
    ) { if ( pucks == null ) return null;
        for ( int i = 0; i < pucks.length; ++i )
            if ( pucks[i].equals(id) )
                return pucks[i];
        return null;
    }

    /**
     * Called from the receive thread with the unit locked. The first look creates the loop thread
     * with base set to the receipt time in ms, and that look counts as time 0.
     */
    private synchronized void look_ (
        long received,
        SU.Look requested
    ) {

        // Acknowledges the look.
        if ( client != null )
            client.send(new US.Look());

        // Sets-up the loop.
        if ( loop == null ) {
            (loop = new Loop(this, connect.name)).base = received;

            // Marks requested time.
            loop.received = new TimeLook(0, requested);

            loop.start();
        }

        // Here the loop is already set-up.
        else synchronized ( loop ) {

            // Adds received time to loop.
            double t = (received-loop.base)/1000.0;
            // Seconds since base, e.g. base 10000 and received 12500 give 2.5. A new object is
            // needed every time because look() detects a new look by identity, not by content.
            loop.received = new TimeLook(t, requested);

            // Wakes the loop thread waiting in look().
            loop.notify();
        }
    }

    /**
     * Setting received to null makes the waiting look() return false. Dropping loop means the next
     * look starts a fresh thread.
     */
    private synchronized void break_ (
    ) {
        if ( loop == null )
            return;
        synchronized ( loop ) {
            loop.received = null;
            loop.notify();
        }
        loop = null;
    }

    /**
     * Waits for the next look and updates the state; fails when the loop should end.
     *
     */
    protected boolean look (
    ) // Yields the loop thread to allow receiving debug control.
    {
        debug(new Debug() {});
        debug();
        // Snapshot of the channel at entry, used for the self search below.
        int t_ = this.t_;
        int n_ = this.n_;
        Thread.yield();
        // Must be called on the loop thread, otherwise the cast throws ClassCastException.
        final Loop loop = ((Loop)Thread.currentThread());

        // Waits for the loop pending look message.
        try {
        synchronized ( loop ) {
            // If no look is pending, the wait is skipped and current becomes null, so look()
            // fails.
            if ( loop.received != null )
            while ( true )
            {
                // A look that arrived before this call is taken at once.
                if ( loop.current != loop.received )
                    break;
                // Wakes at least every 500 ms. Each timeout without a new look re-sends the
                // acknowledgement.
                loop.wait(LOOK_EVERY);
                // Identity compare, so a spurious wakeup keeps waiting. A break (received null)
                // also ends the wait.
                if ( loop.current != loop.received )
                    break;
                // Acknowledges the time progression allowing server to run the simulator.
                if ( client != null )
                    client.send(new US.Look());
            }
            // copies the received look.
            loop.current = loop.received;
        }} catch (InterruptedException ie) { return false; } // unsuccessful (unit quits).

        // Succeeds if a look is pending in the loop object.
        if ( loop.current == null )
            return false;

        Thread.yield();
        debug();

        // Makes a list of pucks from pending relative look.
        Puck[] pucks = new Puck[loop.current.disks.length];

        // For each disk in current look.
        for ( int i = 0; i < loop.current.disks.length; ++i ) {
            // Balls and units take radius and mass from the options. Other classes get radius 0
            // and mass 1.
            DiskRelative rdisk = loop.current.disks[i];

            // Records read puck.
            pucks[i] = new Puck(
                rdisk.what,
                rdisk.t,
                rdisk.n,
                rdisk.x == null ? null : Sphere.euler(rdisk.x),
                rdisk.what == BALL ? _ball_radius : rdisk.what == UNIT ? _unit_radius : 0,
                rdisk.what == BALL ? _ball_mass : rdisk.what == UNIT ? _unit_mass : 1,
                rdisk.message == null ? null : "" + rdisk.message
            );
        }

        // Advances unit clock and physical state.
        time = loop.current.time * _simulator_time;
        energy = loop.current.E;
        penalty = loop.current.py;
        this.pucks = pucks;

        // Flags self (succeeds if reachable).
        self = null;
        // The first own unit wins. If it is not in view, look() fails and ends the loop just as a
        // break does, although the state was already updated.
        for ( int i=0; i < pucks.length; ++i )
            if ( pucks[i].what == UNIT && pucks[i].t == t_ && pucks[i].n == n_ ) {
                self = pucks[i];
                break;
            }
        if ( self == null )
            return false;

        // Succeeds.
        return true;
    }

    /**
     * Submits the specified action to be taken.
     *
     */
    protected void action (
        double t,
        double a,
        double b
    ) { action(t, a, b, null); }

    /**
     * Submits the specified action to be taken.
     *
     */
    protected void action (
        String message
    ) { action(Double.NaN, Double.NaN, Double.NaN, message); }

    /**
     * Submits the specified action to be taken.
     *
     */
    protected void action (
        double t,
        double a,
        double max_thrust,
        String message
    ) { if ( client == null ) return;
        // Message-only actions pass NaN for t, a and thrust. Actions are silently dropped while
        // disconnected.
        client.send(new US.Action(t, a, max_thrust, message));
    }

    /**
     * Executes a single-thread event process loop.
     *
     */
    protected abstract void loop
    (
    );

    /**
     * Empty entry with no debug and no colour.
     */
    private void debug (
    ) {
        if ( client == null )
            return;

        // Passes an empty debug to the local debugger.
        if ( debugger != null )
            debugger.addDebug(host, t_, n_, null, null);
    }

    /**
     * Adds the specified message to the debug queue.
     *
     */
    protected void debug (
        Debug debug
    ) { if ( client == null ) return;
        if ( debug == null ) return;

        // Adds the debug to the local debugger.
        if ( debugger != null )
            debugger.addDebug(host, t_, n_, debug, null);
    }

    /**
     * Adds the specified message to the debug queue.
     *
     */
    protected void debug (
        Debug debug,
        int color
    ) { if ( client == null ) return;
        if ( debug == null ) return;

        // Adds the debug to the local debugger.
        if ( debugger != null )
            debugger.addDebug(host, t_, n_, debug, new Color(color));
    }

    String name (
    ) { return "" + connect.name;
    }

    boolean owns (
        Address host,
        Channel cn
    ) {
        // host must not be null. Before any Connect arrives, t_ and n_ are 0, so channel 0/0
        // matches.
        return host.equals(this.host) && ( cn != null ) && ( connect != null ) && ( t_ == cn.t ) && ( n_ == cn.n );
    }

    Boolean getDebugState (
    ) {
        if ( debugger == null )
            return null;
        return debugger.getDebugState(this);
    }

    void setDebugState (
        boolean debug
    ) { if ( debugger == null ) return;
        debugger.debug(this, debug);
    }

    /**
     * An invalid address returns false without touching any state.
     */
    protected final synchronized boolean connecting (
        String args
    )
    {
        // Parses server address.
        Address host = new Address(args);

        if ( !host.isValid() )
            return false;
        this.host = host;

        // Sends checkin.
        boolean checkin = false;
        try {
            client = new UnitClient(this, host);
            checkin = client.connect(host, connect);
        } catch (IOException ioe) { checkin = false; }

        // Pings.
        if ( checkin ) {
            // A plain Timer runs on a non-daemon thread, so it keeps the JVM alive until
            // cancelled. It fires at once and then every 500 ms.
            pinger = new Timer();
            pinger.schedule(new TimerTask() {
            public void run() {
                // Reads the client field at each tick.
                client.send(new US.Ping());
            }}, 0, LOOK_EVERY);}

        // Clears if server not responses.
        if ( checkin ) {

            // flags connected.
            return true;
        } else {
            // Closing sends a Bye, because bye is still true at this point.
            if ( client != null ) {
                client.close();
                client = null;
            }
            this.host = null;

            // flags not connected.
            return false;
        }
    }

    /**
     * Only valid after a successful connecting(): pinger and client are used without null checks.
     * The loop is stopped first, then pinging, then the client.
     */
    protected final synchronized void disconnecting ( // disconnection
    )
    {

        // stops looping.
        break_();

        // stops ping.
        pinger.cancel();
        pinger = null;

        // closes client.
        client.close();
        client = null;

        // clears.
        host = null;
        // Channel fields return to 0, the state before any Connect.
        t_ = 0;
        channel_t = 0;
        n_ = 0;
        channel_n = 0;
    }

    // classes

    private static class Loop extends Thread {

        /**
         * Wall-clock ms of the first look. Look times are seconds relative to it.
         */
        long base;

        /**
         * Both fields are guarded by this thread's monitor. Only object identity between them is
         * compared.
         */
        TimeLook current;
        TimeLook received;

        final Unit unit;

        public Loop ( Unit unit, String name ) { super(Unit.group, name); this.unit = unit; base = 0; current = null; received = null; }


        
        // operation

        public void run () { synchronized ( unit.LOOP ) { unit.loop(); }}
    }

    /**
     * bye starts true so close() tells the server. It is cleared when the server says Bye first.
     * closed makes close() idempotent.
     */
    private static class UnitClient extends NetAgent {


        // state

        private boolean bye;

        private boolean closed;


        // resources

        private final Unit unit;


        // operation

        public UnitClient (Unit unit, Address server) throws IOException { super(server); this.unit = unit; bye = true; closed = false; }

        public synchronized void close () { if ( closed ) return; if ( bye ) send(new US.Bye()); super.close(); closed = true; }


        // I/O operation

        public void receive (Address host, String text) {

            // Parses and deserializes text stream.
            Serial message = SU.deserialize(text);
            // Commands arrive as a list linked through next. Each one is handled under the unit
            // lock.
            while ( message != null )
        {
            // locks up the unit on receiving server command.
            synchronized ( unit.this_ ) {

                // detaches received command.
                Serial command = message;
                // The list advances before any continue, so the loop always terminates.
                message = message.next;
                command.next = null;

                // no more client !
                if ( unit.client == null )
                    continue;


                // stores hovlet position on connect.
                if ( command instanceof SU.Connect ) {
                    SU.Connect server = ((SU.Connect)command);
                    unit.t_ = unit.channel_t = server.t;
                    unit.n_ = unit.channel_n = server.n;
                }

                // registers options on checkin.
                if ( command instanceof SU.Checkin ) {
                    SU.Checkin checkin = ((SU.Checkin)command);

                    // sets-up options table.
                    unit.options.clear();

                    // puts options in the local table.
                    for ( int i=0,j=0; i < Constants.CONSTANTS; ++i )
                    {
                        // options holds only the unit-relevant constants, in index order, and j
                        // counts them. If constants 0, 2 and 3 are for units, options[0..2] map to
                        // keys 0, 2 and 3. A shorter array throws ArrayIndexOutOfBoundsException.
                        if ( Constants.isForUnit(i) )
                            unit.options.put(
                                Constants.getKey(i),
                                checkin.options[j++]
                            );
                    }

                    // extracts options values.
                    unit._simulator_time = unit.option(Constants.getKey(Constants.SIMULATOR_TIME));
                    // Any missing option becomes NaN, which then spreads into puck sizes or time.
                    unit._unit_radius = unit.option(Constants.getKey(Constants.UNIT_RADIUS));
                    unit._unit_mass = unit.option(Constants.getKey(Constants.UNIT_MASS));
                    unit._ball_radius = unit.option(Constants.getKey(Constants.BALL_RADIUS));
                    unit._ball_mass = unit.option(Constants.getKey(Constants.BALL_MASS));
                }


                // receives a look.
                else if ( command instanceof SU.Look )
                    unit.look_(System.currentTimeMillis(), (SU.Look)command);


                // receives breaking order.
                else if ( command instanceof SU.Break ) {
                    unit.break_();
                }


                // processes server bye.
                else if ( command instanceof SU.Bye ) {
                    // Cleared first, so a later close of this client sends no Bye in reply to the
                    // server's.
                    bye = false;
                    unit.disconnect();
                }
            }
        }}
    }

    /**
     * Each instance is a distinct object, which lets look() notice a new look by identity. time is
     * in seconds.
     */
    private static class TimeLook extends SU.Look {

        /**
         * Timestamp relative to the loop origin.
         *
         */
        double time = 0;

        TimeLook ( double time, SU.Look look ) { super(look.E, look.py, look.disks); this.time = time; }
    }
}
