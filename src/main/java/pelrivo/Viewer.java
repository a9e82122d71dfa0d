package pelrivo;

import pelrivo.layout.Layout;
import pelrivo.layout.MyInternalFrame;
import pelrivo.net.Address;
import pelrivo.serial.Channel;
import pelrivo.serial.View;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JInternalFrame;

/**
 * Keeps the checked-in state even while hidden and replays it to the screen when shown.
 */
class Viewer {


    // resources

    public final JInternalFrame frame;

    /**
     * The screen being displayed.
     *
     */
    public final Screen screen;


    // parameters

    private final int DEFAULT_WIDTH = 512;

    /**
     * Added to the frame height, so the 512-wide frame is 542 high.
     */
    private final int SUPPLEMENT_HEIGHT = 30;


    // state

    private boolean visible = false;


    // master state

    private Address server = null;

    /**
     * The registered channels.
     *
     */
    public Channel[] channels = null;

    private double duration = 0;

    private double frequency = 0;

    /**
     * The radius of the sphere.
     *
     */
    private double sphere = 0;


    // slave state

    /**
     * The view to display on the screen.
     *
     */
    private View view = null;

    /**
     * The pause state.
     *
     */
    private boolean paused = false;


    // operations

    /**
     * Constructs a new viewer for the specified screen.
     *
     */
    public Viewer (
        Screen screen
    ) {
        this.screen = screen;

        // Configures frame.
        frame = new MyInternalFrame(Layout.getTitle(screen.getTitle()), true, true, true, false);
        frame.setBackground(Layout.colorSpace);
        frame.setForeground(Layout.colorGlobe);
        frame.setSize(DEFAULT_WIDTH, DEFAULT_WIDTH+SUPPLEMENT_HEIGHT);
        // Closing only hides the frame, which triggers hide() through the listener. The frame can
        // be shown again.
        frame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);

        // Shows or hides the screen along with the frame.
        frame.addComponentListener(new ComponentAdapter() {
        public void componentShown(ComponentEvent e) {
            show();
        }
        public void componentHidden(ComponentEvent e) {
            hide();
        }});

        // Installs the screen.
        frame.setContentPane(screen);
        screen.setBackground(Layout.colorBackground);

        // Within an applet the viewer is always visible.
        if ( Applet.applet != null )
            visible = true;
    }

    /**
     * Flags if visible.
     *
     */
    public synchronized boolean visible (
    ) { return visible; }

    /**
     * Replays the stored state in order: open, then the last view. It stops at the first piece
     * that is not set.
     */
    final synchronized void show ( // manual frame show
    ) { if ( visible ) return;
        visible = true;

        if ( channels == null )
            return;
        screen.open(server, channels, frequency, duration, sphere);
        if ( view == null )
            return;
        screen.view(view);
        if ( paused )
            return;
        screen.pause(paused);
    }

    /**
     * Only the screen is closed. The stored state stays for the next show.
     */
    final synchronized void hide ( // manual frame hide
    ) { if ( !visible ) return;
        visible = false;

        // Disconnects.
        if ( channels == null )
            return;
        screen.close();
    }

    public synchronized void checkin (
        Address host,
        Channel[] uns,
        double rate,
        double delay,
        double radius
    ) {
        // Brings the flag in line with a frame that is already showing before the state changes.
        if ( frame.isVisible() && !visible )
            show();

        // Cleans up a previous checkin.
        if ( channels != null )
            checkout();

        // Signal checkin.
        server = new Address(host);
        channels = uns;
        frequency = rate;
        duration = delay;
        sphere = radius;

        // Forces pause.
        paused = true;

        // Opens screen if visible.
        if ( visible )
            screen.open(host, uns, rate, delay, radius);
    }

    public synchronized void checkout (
    ) {

        if ( frame.isVisible() && !visible )
            show();

        // Does nothing if not checked in.
        if ( channels == null )
            return;

        // Signal checkout.
        channels = null;
        duration = 0;
        // Forgotten, so a later show does not replay a view from the old checkin.
        view = null;
        paused = false;

        // Closes screen if visible.
        if ( visible )
            screen.close();
    }

    /**
     * Matching entries are nulled in place and the array length stays the same, so readers of
     * channels must skip nulls.
     */
    public synchronized void remove (
        int t,
        int n
    ) {

        if ( frame.isVisible() && !visible )
            show();

        // Does nothing when disconnected.
        if ( channels == null )
            return;

        // Removes channel.
        for ( int i=0; i < channels.length; ++i )
            if ( channels[i] != null && channels[i].t == t && channels[i].n == n )
                channels[i] = null;

        // Removes channel from screen.
        if ( visible )
            screen.remove(t, n);
    }

    public synchronized void view (
        View snapshot
    ) {

        if ( frame.isVisible() && !visible )
            show();

        // Does nothing if disconnected.
        if ( channels == null )
            return;

        // Sets up pending view.
        view = snapshot;

        // Displays view.
        if ( visible )
            screen.view(snapshot);
    }

    public synchronized void pause (
        boolean on
    ) {

        if ( frame.isVisible() && !visible )
            show();

        // Does nothing if disconnected.
        if ( channels == null )
            return;

        // Sets pause.
        paused = on;

        // Signal pause to screen.
        if ( visible )
            screen.pause(on);
    }

    public synchronized void close (
    ) {
        // Checkout comes first, so the screen is closed before the frame is disposed.
        checkout();
        frame.dispose();
    }
}
