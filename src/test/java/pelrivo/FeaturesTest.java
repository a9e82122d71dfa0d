/*
 * Checks the features of the programs end to end by joining a Simulator server with Probe clients,
 * Controller, Options, Viewer, Human and Session objects. Most tests start a server on a port of
 * their own, drive a change through a button, key, mouse event or direct call, and then wait for
 * its effect. Effects are observed in the commands and views a probe receives, or in the state of
 * the server and controller. all and button find Swing components inside a window, and unit
 * connects a probe as a unit of a named team.
 */
package pelrivo;

import static org.junit.Assert.*;
import static pelrivo.ProgramsTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

import pelrivo.debug.Break;
import pelrivo.layout.About;
import pelrivo.math.Vector;
import pelrivo.net.Address;
import pelrivo.serial.CS;
import pelrivo.serial.Channel;
import pelrivo.serial.DiskAbsolute;
import pelrivo.serial.SC;
import pelrivo.serial.SU;
import pelrivo.serial.US;
import pelrivo.serial.View;
import pelrivo.simulator.Constants;

/** One test a feature, through the classes as the programs join them. */
public class FeaturesTest {

    /**
     * Walks the component tree depth first, including the root itself, and adds every instance of
     * type to found. It returns the same list, so callers can pass a fresh list and use the result
     * directly.
     */
    static <T extends Component> List<T> all(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) found.add(type.cast(component));
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents()) all(child, type, found);
        return found;
    }

    /**
     * Takes the first button, in depth-first order, whose tool tip or text equals tip. Throwing an
     * AssertionError makes a missing button fail the test.
     */
    static AbstractButton button(Component component, String tip) {
        for (AbstractButton button : all(component, AbstractButton.class, new ArrayList<>()))
            if (tip.equals(button.getToolTipText()) || tip.equals(button.getText())) return button;
        throw new AssertionError("no button " + tip);
    }

    /**
     * Connects a probe that says it is unit name of team, with color 0xff, and decodes the
     * server's replies as SU commands.
     */
    static Probe unit(Simulator server, String team, String name) throws Exception {
        return new Probe(server.address, new US.Connect(team, name, 0xff), SU::deserialize);
    }

    /**
     * The units are numbered by Channel.Manager. Red is the first new team name, so it takes t 1,
     * and a and b take n 1 and 2; Blue takes t 2. The controller lists each team as a head row
     * with n 0, then its units, then an end row with n 999999. Three units in two teams therefore
     * make 3 + 2 * 2 = 7 rows.
     */
    @Test public void controllerListsUnitsByTeamAndRejectsThem() throws Exception {
        Simulator server = new Simulator(7601, false);
        Probe a = unit(server, "Red", "a"), b = unit(server, "Red", "b"), c = unit(server, "Blue", "c");
        Controller controller = new Controller();
        controller.connect(server.address);
        waitFor("three units", () -> controller.channels.size() == 7);
        String[] rows = new String[7];
        for (int i = 0; i < 7; i++) {
            Channel channel = (Channel) controller.channels.get(i);
            rows[i] = channel.t + " " + channel.n + " " + channel.team + " " + channel.name;
        }
        assertArrayEquals(new String[] { "1 0 Red null", "1 1 Red a", "1 2 Red b", "1 999999 null null",
            "2 0 Blue null", "2 1 Blue c", "2 999999 null null" }, rows);
        // Row 5 is unit c, so only c is sent a Bye. Row 0 is the Red head row, and a bye on it
        // reaches both a and b.
        controller.bye((Channel) controller.channels.get(5));
        c.next(SU.Bye.class);
        controller.bye((Channel) controller.channels.get(0));
        a.next(SU.Bye.class);
        b.next(SU.Bye.class);
        waitFor("no units", () -> controller.channels.isEmpty());
        server.close();
    }

    /**
     * The sink collects every command the options panel sends, so nothing needs a server.
     */
    @Test public void optionsSendTheChangedFields() {
        List<Object> sent = new ArrayList<>();
        Options options = new Options(new Constants(), sent::add);
        options.connected(true);
        // Indexing the fields by constant index relies on the panel laying out one field per
        // constant, in index order.
        List<JTextField> fields = all(options.panel, JTextField.class, new ArrayList<>());
        fields.get(Constants.GAME_DURATION).setText("60");
        fields.get(Constants.WORLD_RADIUS).setText("");
        button(options.panel, "Set").doClick();
        // Only the two changed fields are sent, in index order: world.radius (0) comes before
        // game.duration (24). The emptied field is sent with a null value.
        assertEquals(2, sent.size());
        CS.Set radius = (CS.Set) sent.get(0), duration = (CS.Set) sent.get(1);
        assertEquals("world.radius", radius.key);
        assertNull(radius.value);
        assertEquals("game.duration", duration.key);
        assertEquals("60", duration.value);
    }

    /**
     * States as the test uses them: 0 initialized, 1 checked in and paused, 2 running. Run goes
     * straight from 0 to 2, and the controller follows the server's state.
     */
    @Test public void toolbarChecksInRunsAndPauses() throws Exception {
        Simulator server = new Simulator(7602, false);
        Controller controller = new Controller();
        controller.connect(server.address);
        waitFor("enabled", () -> button(controller.main, "Run").isEnabled());
        button(controller.main, "Run").doClick();
        waitFor("running", () -> server.state() == 2 && controller.state == 2);
        button(controller.main, "Pause").doClick();
        waitFor("paused", () -> server.state() == 1);
        button(controller.main, "Initialize").doClick();
        waitFor("initialized", () -> server.state() == 0);
        server.close();
    }

    /**
     * A Viewer without any server: views are fed to it directly, and the screen is told after the
     * first one to follow ball 1.
     */
    @Test public void screenDrawsTheFollowedBallInItsMiddle() {
        Screen screen = new Screen(true, new Hashtable(), null);
        Viewer viewer = new Viewer(screen);
        viewer.frame.show();
        viewer.frame.validate();
        viewer.checkin(new Address("localhost:1"), new Channel[0], 25, 300, 10);
        DiskAbsolute ball = new DiskAbsolute(2, 0, 1, new Vector(0.5, 2.0, 0), new Vector(), 0.8, 1, 5, 0, 0, 0, 0, null);
        for (int i = 0; i < 100; i++) {
            viewer.view(new View(i, new DiskAbsolute[] { ball }, new pelrivo.serial.Team[0]));
            if (i == 0) screen.follow_home();
        }
        // Counts pixels whose RGB value exceeds 0xf0f0f0 in the 40 by 40 square around the middle.
        // More than 50 of its 1600 pixels means the ball is drawn there.
        int w = screen.getWidth(), h = screen.getHeight(), white = 0;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        screen.update();
        screen.paint(image.getGraphics());
        for (int x = w / 2 - 20; x < w / 2 + 20; x++)
            for (int y = h / 2 - 20; y < h / 2 + 20; y++)
                if ((image.getRGB(x, y) & 0xffffff) > 0xf0f0f0) white++;
        viewer.close();
        assertTrue("white ball pixels: " + white, white > 50);
    }

    @Test public void keysDriveAHuman() throws Exception {
        Simulator server = new Simulator(7603, false);
        Probe control = new Probe(server.address, new CS.Connect("test"), SC::deserialize);
        Human human = new Human("Keys", "Kim");
        human.connect(server.address);
        server.state(1);
        // Waiting for unit.engine.max to stop being NaN shows that the check-in options have
        // arrived before the game is set running.
        waitFor("options", () -> !Double.isNaN(human.option("unit.engine.max")));
        server.state(2);
        Human.listener.keyPressed(new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
        double max = human.option("unit.engine.max");
        DiskAbsolute kim = null;
        // Stops as soon as the unit's disk, what 3, shows both engines at the maximum, or after
        // 125 views.
        for (int i = 0; i < 125 && (kim == null || kim.L != max || kim.R != max); i++) // 5 s of views
            for (DiskAbsolute disk : control.next(View.class).disks) if (disk.what == 3) kim = disk;
        assertTrue("full thrust", kim != null && kim.L == max && kim.R == max);
        Human.untype();
        server.close();
    }

    /**
     * Position of ball 1 of team 0, the charged ball, in the view.
     */
    static Vector ball(View view) {
        for (DiskAbsolute disk : view.disks) if (disk.what == 2 && disk.t == 0 && disk.n == 1) return disk.x;
        throw new AssertionError("no ball 1");
    }

    /**
     * Ctrl+1 stores the current view under key 1. The ball in the middle of the screen is then
     * dragged 80 pixels to the right, and pressing 1 alone must restore the stored position to
     * within 1e-9.
     */
    @Test public void aStoredViewPutsBackADraggedBall() throws Exception {
        Simulator server = new Simulator(7607, false);
        Probe control = new Probe(server.address, new CS.Connect("test"), SC::deserialize);
        Controller controller = new Controller();
        controller.connect(server.address);
        controller.screen.show();
        Screen screen = all(controller.screen, Screen.class, new ArrayList<>()).get(0);
        server.state(1);
        Vector stored = ball(control.next(View.class));
        waitFor("checked in", () -> controller.state == 1);
        Thread.sleep(1500); // the screen turns to the followed ball 1, drawn in its middle
        int x = screen.getWidth() / 2, y = screen.getHeight() / 2;
        for (KeyListener keys : screen.getKeyListeners())
            keys.keyPressed(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_1, '1'));
        for (MouseListener mouse : screen.getMouseListeners())
            mouse.mousePressed(new MouseEvent(screen, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
        for (MouseMotionListener mouse : screen.getMouseMotionListeners())
            mouse.mouseDragged(new MouseEvent(screen, MouseEvent.MOUSE_DRAGGED, 0, 0, x + 80, y, 0, false));
        for (MouseListener mouse : screen.getMouseListeners())
            mouse.mouseReleased(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, 0, 0, x + 80, y, 1, false));
        assertTrue("dragged", Vector.sub(stored, ball(control.next(View.class))).abs() > 0.1);
        for (KeyListener keys : screen.getKeyListeners())
            keys.keyPressed(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_1, '1'));
        assertEquals("put back", 0, Vector.sub(stored, ball(control.next(View.class))).abs(), 1e-9);
        server.close();
    }

    /** Drives forward and records what it saw; with a debugger, it asks for a break. */
    static class Driver extends Unit {
        /**
         * Game time of each look, in the order received.
         */
        final List<Double> times = new ArrayList<>();
        Puck seen;
        Driver(String name) { super(name); }
        /**
         * action(0, 2, 2) asks for no charge and a force of 2 on both engines. From the fourth
         * look on, each look also asks the debugger for a break.
         */
        protected void loop() {
            while (look()) {
                times.add(time);
                seen = self;
                action(0, 2, 2);
                if (times.size() > 3) debug(new Break());
            }
        }
    }

    /**
     * Checks that game time advances between looks, that the default unit.radius 0.6 reaches the
     * unit, that the unit sees its own centre at z 1, and that the session is running.
     */
    @Test public void aProgrammedUnitPlaysInASession() throws Exception {
        Session session = new Session("Driving", false, false, ":7604");
        Driver driver = new Driver("driver");
        session.add(driver);
        session.start();
        waitFor("looks", () -> driver.times.size() > 3);
        assertTrue(driver.times.get(3) > driver.times.get(0));
        assertEquals(0.6, driver.option("unit.radius"), 0);
        assertEquals(1, driver.seen.X.c.z, 1e-9);
        assertEquals(2, session.simulator.state());
        session.simulator.close();
    }

    /** Measures how long its first look() waits for the look that started it. */
    static class Waiter extends Unit {
        /**
         * Milliseconds the first look took, or -1 until it returns.
         */
        volatile long waited = -1;
        Waiter(String name) { super(name); }
        protected void loop() {
            long start = System.nanoTime();
            if (look()) waited = (System.nanoTime() - start) / 1000000;
        }
    }

    @Test public void aUnitTakesAWaitingLookAtOnce() throws Exception {
        Session session = new Session("Waiting", false, false, ":7608");
        // At 1 Hz, steps are a second apart, so an answer under 250 ms can only come from a look
        // already waiting, not from the next step.
        session.simulator.set("simulator.frequency", 1);
        Waiter waiter = new Waiter("waiter");
        session.add(waiter);
        session.start();
        waitFor("a look", () -> waiter.waited >= 0);
        assertTrue("waited ms: " + waiter.waited, waiter.waited < 250);
        session.simulator.close();
    }

    @Test public void aBreakPausesTheGame() throws Exception {
        Session session = new Session("Breaking", false, false, ":7605");
        Driver driver = new Driver("breaker");
        // Joined with the debugger, so the Driver's Break, asked for after four looks, must turn
        // the running game (2) back to paused (1).
        session.add(driver, true);
        session.start();
        waitFor("running", () -> session.controller.state == 2);
        waitFor("paused by the unit", () -> session.simulator.state() == 1);
        session.simulator.close();
    }

    @Test public void aboutHidesOnOk() {
        About about = new About(null);
        about.frame.show();
        button(about.frame, "OK").doClick();
        assertFalse(about.frame.isVisible());
    }

    @Test public void aSimulatorIsDrivenFromCode() throws Exception {
        Simulator server = new Simulator(7606, false);
        server.set("game.duration", 60.0);
        server.set("world.radius", 12.5);
        // A value set as the double 60.0 reads back as the string "60", while option returns it as
        // a number.
        assertEquals("60", server.get("game.duration"));
        assertEquals(12.5, server.option("world.radius"), 0);
        // An unknown key reads as 0.
        assertEquals(0, server.option("no.such"), 0);
        Probe unit = unit(server, "Red", "a");
        server.state(1);
        assertEquals(1, server.state());
        server.close();
        // Closing the server sends the connected unit a Bye and returns the state to 0.
        unit.next(SU.Bye.class);
        assertEquals(0, server.state());
    }
}
