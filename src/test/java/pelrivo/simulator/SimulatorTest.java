/*
 * Tests the simulator by driving it through its network port, with Probe clients standing in for
 * units and for a control. The unit tests also cover Constants, Timer and Server on their own.
 * Each test that starts a Simulator takes a fresh port from the shared counter. The @After hook
 * then puts back the network mode and closes whatever simulator is left.
 */
package pelrivo.simulator;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import pelrivo.Probe;
import pelrivo.math.Vector;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.SC;
import pelrivo.serial.SU;
import pelrivo.serial.US;
import pelrivo.serial.View;

public class SimulatorTest {

    /**
     * Static and bumped for every Simulator or Server, so no two tests in a run bind the same
     * port.
     */
    private static int port = 7300;
    private Simulator simulator;

    @After public void close() {
        // everyNetworkModeCarriesTheMessages changes this global, and later tests expect the SMART
        // mode again.
        Socket.network = Socket.SMART;
        // Null when a test started no simulator, or dropped it on purpose to skip a close that
        // could hang.
        if (simulator != null) simulator.close();
    }

    private Probe unit(String team, String name) throws Exception {
        // Replies from the simulator are decoded with SU::deserialize, so next(...) on this probe
        // yields unit messages.
        return new Probe(simulator.address, new US.Connect(team, name, 0x123456), SU::deserialize);
    }

    /** A control that has read the constants it gets on connecting. */
    private Probe control() throws Exception {
        Probe control = new Probe(simulator.address, new CS.Connect("test"), SC::deserialize);
        // A new control gets one SC.Set for each constant on connecting. Reading them all here
        // means the next message a test reads is one its own actions caused.
        for (int i = 0; i < Constants.CONSTANTS; i++) control.next(SC.Set.class);
        return control;
    }

    private static void assertChannel(SU.Connect connect, int t, int n) {
        assertEquals(t, connect.t);
        assertEquals(n, connect.n);
    }

    private static int count(View view, int what, int t) {
        int count = 0;
        for (DiskAbsolute disk : view.disks) if (disk.what == what && disk.t == t) count++;
        return count;
    }

    @Test public void unitsAreNumberedAndCheckedIn() throws Exception {
        simulator = new Simulator(port++);
        Probe control = control();
        Probe a = unit("Red", "a"), b = unit("Red", "b"), c = unit("Blue", "c");
        // Numbers are given per team: the first Red unit gets (1,1), the second Red unit (1,2),
        // and the first Blue unit opens team 2 at (2,1).
        assertChannel(a.next(SU.Connect.class), 1, 1);
        assertChannel(b.next(SU.Connect.class), 1, 2);
        assertChannel(c.next(SU.Connect.class), 2, 1);
        pelrivo.serial.Channel channel = control.next(pelrivo.serial.Channel.class);
        assertEquals("Red", channel.team);
        assertEquals("a", channel.name);

        simulator.set("game.teamballs", "3");
        assertEquals("3", control.next(SC.Set.class).value);
        // Setting null clears the constant, so the check-in options below must carry its default.
        simulator.set("unit.radius", null);
        simulator.state(1);
        View view = control.next(View.class);
        // With game.teamballs set to 3, each team gets 3 disks of kind 2. Kind 3 counts match the
        // units per team: 2 Red and 1 Blue.
        assertEquals(1, count(view, 2, 0));
        assertEquals(3, count(view, 2, 1));
        assertEquals(3, count(view, 2, 2));
        assertEquals(2, count(view, 3, 1));
        assertEquals(1, count(view, 3, 2));
        assertEquals(2, view.teams.length);
        String[] options = a.next(SU.Checkin.class).options;
        assertEquals(Constants.IS_FOR_UNIT, options.length);
        int radius = 0;
        // Options hold only the unit constants, in index order, so the radius sits after as many
        // unit constants as come before UNIT_RADIUS.
        for (int i = 0; i < Constants.UNIT_RADIUS; i++) if (Constants.isForUnit(i)) radius++;
        assertEquals(Constants.getDefault(Constants.UNIT_RADIUS), options[radius]);
    }

    @Test public void aFreedNumberIsReused() throws Exception {
        simulator = new Simulator(port++);
        Probe a = unit("Red", "a");
        unit("Red", "b");
        a.next(SU.Connect.class);
        a.send(new US.Bye());
        // Gives the simulator time to handle the Bye before the next unit connects.
        Thread.sleep(300);
        // The freed (1,1) slot is taken again, and the new team Green becomes team 2.
        assertChannel(unit("Red", "c").next(SU.Connect.class), 1, 1);
        assertChannel(unit("Green", "d").next(SU.Connect.class), 2, 1);
    }

    @Test public void constantsFallBackToTheirDefaults() {
        Constants constants = new Constants();
        int radius = Constants.indexOf("world.radius");
        assertEquals(Constants.WORLD_RADIUS, radius);
        assertEquals(-1, Constants.indexOf("world"));
        assertEquals(Double.parseDouble(Constants.getDefault(radius)), constants.getConstant(radius), 0);
        // put returns the old value, here the default. The unparsable "abc" leaves getConstant on
        // the default.
        assertEquals(Constants.getDefault(radius), constants.put("world.radius", "abc"));
        assertEquals(Double.parseDouble(Constants.getDefault(radius)), constants.getConstant(radius), 0);
        Constants copy = (Constants) constants.clone();
        // Removing from the clone leaves the original's "abc" in place, so the two tables are
        // separate.
        assertEquals("abc", copy.remove("world.radius"));
        assertNull(copy.get("world.radius"));
        assertEquals("abc", constants.get("world.radius"));
        constants.put("world.radius", "12");
        assertEquals(12, constants.getConstant(radius), 0);
        int forUnit = 0;
        for (int i = 0; i < Constants.CONSTANTS; i++) {
            assertTrue(Constants.getKey(i).indexOf('.') > 0);
            assertTrue(Constants.getExplanation(i).indexOf(':') > 0);
            if (Constants.isForUnit(i)) forUnit++;
        }
        assertEquals(Constants.IS_FOR_UNIT, forUnit);
    }

    @Test public void theGameRunsToItsDuration() throws Exception {
        simulator = new Simulator(port++);
        Probe control = control();
        simulator.set("game.duration", "0.5");
        // Going straight from 0 to 2 is ignored, so the state stays 0 until it passes through 1.
        simulator.state(2);
        assertEquals(0, simulator.state());
        simulator.state(1);
        simulator.state(2);
        double time = 0;
        // Views arrive until the game time is exactly 0.5. None may pass it, and the game stays in
        // state 2 afterwards.
        while (time != 0.5) {
            time = control.next(View.class).time;
            assertTrue(time <= 0.5);
        }
        assertEquals(2, simulator.state());
        simulator.state(1);
        simulator.state(0);
        assertEquals(0, simulator.state());
    }

    @Test public void aPauseWaitsForTheStepInProgress() throws Exception {
        simulator = new Simulator(port++);
        simulator.state(1);
        simulator.state(2);
        Thread control = new Thread(() -> {
            // If pausing waited for the running step while that step waited for this lock, this
            // thread would never finish.
            synchronized (simulator) { // as a control's message is handled, while the timer steps on
                try { Thread.sleep(300); } catch (InterruptedException e) { }
                simulator.state(1);
            }
        });
        control.start();
        control.join(5000);
        if (control.isAlive()) simulator = null; // closing would wait on the same locks
        assertFalse("deadlocked", control.isAlive());
        assertEquals(1, simulator.state());
    }

    @Test public void aClosedServerStopsListening() throws Exception {
        // A one-element array, so the anonymous subclass can change the count.
        int[] errors = { 0 };
        pelrivo.net.Server server = new pelrivo.net.Server(port++) {
            public void catchIOException(IOException exception, String place) { errors[0]++; }
        };
        server.close();
        Thread.sleep(300);
        // After close, the listening loop may report at most one IOException.
        assertTrue("errors: " + errors[0], errors[0] <= 1);
    }

    @Test public void aStartedTimerKeepsItsTime() throws Exception {
        // Repeated to catch a race between start and the first get.
        for (int i = 0; i < 20; i++) {
            Timer timer = new Timer(() -> { }, 25);
            // The time set before start must still be read right after it, within 0.5.
            timer.put(5);
            timer.start();
            double time = timer.get();
            timer.stop();
            assertEquals(5, time, 0.5);
        }
    }

    @Test public void aPausedGameTakesAMovedDisc() throws Exception {
        simulator = new Simulator(port++);
        Probe control = control();
        simulator.state(1);
        DiskAbsolute ball = control.next(View.class).disks[0];
        ball.x = new Vector(1.0, 1.2, 0.3);
        // While paused in state 1, a View with a NaN time carries a moved disk back. The next view
        // must show that disk at the new position.
        control.send(new View(Double.NaN, new DiskAbsolute[] { ball }, null));
        DiskAbsolute moved = control.next(View.class).disks[0];
        assertEquals(1.0, moved.x.x, 1e-9);
        assertEquals(1.2, moved.x.y, 1e-9);
        assertEquals(0.3, moved.x.z, 1e-9);
    }

    @Test public void aSilentUnitIsDropped() throws Exception {
        simulator = new Simulator(port++);
        Probe control = control();
        Probe silent = unit("Red", "a");
        control.next(pelrivo.serial.Channel.class);
        // About seven seconds of pings keep the control alive while the unit sends nothing, until
        // the simulator says Bye to it.
        for (int i = 0; i < 14; i++) {
            control.send(new CS.Ping());
            Thread.sleep(500);
        }
        silent.next(SU.Bye.class);
        // The Channel for a dropped unit has a null name.
        assertNull(control.next(pelrivo.serial.Channel.class).name);
    }

    @Test public void everyNetworkModeCarriesTheMessages() throws Exception {
        for (int mode : new int[] { Socket.FULL, Socket.SMART, Socket.VIRTUAL }) {
            Socket.network = mode;
            simulator = new Simulator(port++);
            Probe control = control();
            assertChannel(unit("Red", "a").next(SU.Connect.class), 1, 1);
            assertEquals("a", control.next(pelrivo.serial.Channel.class).name);
            // Each mode needs its own simulator. Nulling it stops the @After hook from closing it
            // a second time.
            simulator.close();
            simulator = null;
        }
    }
}
