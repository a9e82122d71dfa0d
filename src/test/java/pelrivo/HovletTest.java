/*
 * Exercises the Hovlet tree through its add, show, connect and disconnect methods. A Leaf subclass
 * records the last server it was given and counts its disconnections, so the tests can see which
 * hooks a call reached. Assertions read the package fields parent_, hovlets_ and hovlets directly,
 * and find frames on the shared Application.desktop by title.
 */
package pelrivo;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Arrays;

import javax.swing.JInternalFrame;

import org.junit.Test;

public class HovletTest {

    /** A leaf whose server connects when its address starts with "ok". */
    static class Leaf extends Hovlet {
        /**
         * Last address passed to connecting; it stays null until a connect reaches this leaf.
         */
        String server;
        /**
         * Counts calls to the disconnecting hook, so a test can tell a real disconnect from a call
         * that did nothing.
         */
        int disconnections;
        Leaf(String title) { super(title, true, false); }
        /**
         * An address not starting with "ok" makes this connect fail, which lets a test check that
         * a failed connect needs no disconnect.
         */
        protected boolean connecting(String server) { this.server = server; return server.startsWith("ok"); }
        protected void disconnecting() { disconnections++; }
    }

    /**
     * The desktop is shared by all tests, so callers ask only for titles used in a single test.
     */
    static boolean shown(String title) {
        for (JInternalFrame frame : Application.desktop.getAllFrames())
            if (frame.getTitle().equals(title) && frame.isVisible()) return true;
        return false;
    }

    /**
     * A Leaf, built with its second flag false, refuses children, and adding the same child twice
     * fails. The test expects top.hovlets_ to list every descendant in depth order, and
     * top.hovlets only the direct child.
     */
    @Test public void onlyAContainerAddsAChildOnce() {
        Hovlet top = new Hovlet("top", false, true), team = new Hovlet("team", true, true);
        Leaf a = new Leaf("a"), b = new Leaf("b");
        assertFalse(a.add(b));
        assertTrue(top.add(team));
        assertTrue(team.add(a));
        assertFalse(team.add(a));
        assertTrue(team.add(b));
        assertSame(team, a.parent_);
        assertEquals(Arrays.asList(team, a, b), Arrays.asList(top.hovlets_));
        assertEquals(Arrays.asList(team), Arrays.asList(top.hovlets));
    }

    /**
     * Showing a child should also make its parent's frame visible. The icon is polled through
     * waitFor, which waits up to about five seconds, instead of being asserted at once.
     */
    @Test public void showingAChildShowsItsParentFirst() throws InterruptedException {
        Hovlet team = new Hovlet("parent of shown", false, true);
        Leaf a = new Leaf("shown child");
        team.add(a);
        a.show();
        assertTrue(shown("parent of shown"));
        assertTrue(shown("shown child"));
        ProgramsTest.waitFor("icon shown", () -> a.icon.isVisible());
    }

    /**
     * Disconnecting the never-connected b leaves its count at 0, and a second team.disconnect adds
     * nothing. After the failed "bad:1" connect, a's count is still 1.
     */
    @Test public void connectReachesTheChildrenAndDisconnectOnlyTheConnected() {
        Hovlet team = new Hovlet("team", true, true);
        Leaf a = new Leaf("a"), b = new Leaf("b");
        team.add(a);
        team.add(b);
        b.disconnect();
        assertEquals(0, b.disconnections);
        team.connect("ok:1");
        assertEquals("ok:1", a.server);
        assertEquals("ok:1", b.server);
        team.disconnect();
        team.disconnect();
        assertEquals(1, a.disconnections);
        a.connect("bad:1");
        a.disconnect();
        assertEquals(1, a.disconnections);
    }

    @Test public void aTeamTakesItsUnitsAndTheirMeanColour() {
        Team team = new Team("Blue", "1", "me", null);
        Human red = new Human(null, "red", 0xff0000, null), blue = new Human(null, "blue", 0x0000ff, null);
        team.add(red);
        team.add(blue);
        assertEquals("Blue", red.connect.team);
        // The mean colour is taken channel by channel: (255+0)/2 gives 127 with integer division
        // for red and blue, and green stays 0.
        assertEquals(new Color(127, 0, 127), team.color);
    }
}
