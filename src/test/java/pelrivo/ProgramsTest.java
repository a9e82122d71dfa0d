/*
 * Starts each program through its main method or constructor, then checks that the expected
 * internal frames and labels appear on the shared Application desktop. The helpers find visible
 * frames by title and search a component tree for label or button text. waitFor polls for state
 * that another thread sets later. Each test that opens a server uses its own port, 7501 to 7503.
 */
package pelrivo;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import org.junit.Test;

/** Each program starts from its main or constructor, as README starts it. */
public class ProgramsTest {

    /**
     * Tries up to 100 times, 50 ms apart, which is about five seconds. It then asserts once more,
     * so a failure message names what was awaited.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns the first visible frame with this exact title, or null when there is none.
     */
    static JInternalFrame frame(String title) {
        for (JInternalFrame frame : Application.desktop.getAllFrames())
            if (frame.getTitle().equals(title) && frame.isVisible()) return frame;
        return null;
    }

    /** The text holding prefix in any shown frame of the title, or null. */
    static String text(String title, String prefix) {
        // The text == null guard stops searching once an earlier frame has matched, so the first
        // matching frame in desktop order wins.
        String text = null;
        for (JInternalFrame frame : Application.desktop.getAllFrames())
            if (frame.getTitle().equals(title) && frame.isVisible() && text == null) text = text(frame, prefix);
        return text;
    }

    /** The text of the first label or button in the tree that holds the fragment, or null. */
    static String text(Component component, String prefix) {
        // Only labels and buttons give text here. Any other component gives null and is only
        // searched through its children.
        String text = component instanceof JLabel ? ((JLabel) component).getText()
                    : component instanceof AbstractButton ? ((AbstractButton) component).getText() : null;
        // The match uses contains, so ":7501" is found anywhere inside a longer label, not only at
        // its start.
        if (text != null && text.contains(prefix)) return text;
        // The search is depth-first in child order and returns the first match it finds.
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents())
                if ((text = text(child, prefix)) != null) return text;
        return null;
    }

    @Test public void simulatorShowsItsAddress() {
        Simulator.main(new String[] { ":7501" });
        assertTrue(Application.frame.isVisible());
        assertNotNull(text("Simulator", ":7501"));
    }

    @Test public void controllerConnectsToAServer() throws Exception {
        Simulator server = new Simulator(7502, false);
        // The controller is given the server's own address string. Its "Initialized." label
        // appears later, so it is awaited and not asserted.
        Controller.main(new String[] { server.address });
        waitFor("connected controller", () -> text("Controller", "Initialized.") != null);
        assertNotNull(frame("Screen"));
        server.close();
    }

    @Test public void sessionConnectsItsControllerAndChecksIn() throws Exception {
        Session session = new Session(null, true, false, new String[] { ":7503" });
        session.controller.show();
        session.simulator.state(1);
        // The state set on the simulator reaches the controller on another thread, so the test
        // polls until it reads 1.
        waitFor("checked-in controller", () -> session.controller.state == 1);
        assertNotNull(frame("Pelrivo"));
        session.simulator.close();
    }

    @Test public void humanShowsItsControls() {
        // The first argument titles a frame and the second titles a frame whose text holds "Not
        // connected".
        Human.main(new String[] { "Reds", "Ann" });
        assertNotNull(frame("Reds"));
        assertNotNull(text("Ann", "Not connected"));
    }
}
