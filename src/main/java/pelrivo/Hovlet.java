/*
 * Gives each program window an internal frame on the application desktop, built lazily on the
 * event thread the first time show() runs. The frame holds an optional server line, the subclass's
 * main panel and a status line. add() links hovlets into a tree, keeping each ancestor's flat list
 * of descendants current, and a parent is always shown before its child so the child can be placed
 * below it. connect() and disconnect() walk the tree down to leaves, which call the connecting and
 * disconnecting hooks, and every change of state is echoed to the server field, button and status
 * label.
 */
package pelrivo;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.layout.MyButton;
import pelrivo.layout.MyInternalFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A titled window of the application, with children.  A connectable hovlet
 * has a server line; a container connects its children.
 */
public class Hovlet {

				static ThreadGroup group = new ThreadGroup("hovlets");

				public final String title;

				/**
				 * The panel the subclass fills.
				 */
				public final JPanel main = new JPanel(new BorderLayout());

				/**
				 * The icon in the menu bar, visible while the frame is.
				 */
				public final JPanel icon = new JPanel(new BorderLayout());

				public final JMenuBar menubar = new JMenuBar();

				/**
				 * Direct children, and all descendants.
				 */
				public Hovlet[] hovlets = new Hovlet[0];

				/**
				 * add keeps this current: each new child is also appended to every ancestor's
				 * list.
				 */
				public Hovlet[] hovlets_ = new Hovlet[0];

				public Hovlet parent_ = null;

				private final boolean connectable;

				private final boolean container;

				/**
				 * For a container, this is true when at least one child connected on the last
				 * connect call.
				 */
				private boolean connected = false;

				/**
				 * Null until build runs on the first show; locate and close check it.
				 */
				private JInternalFrame window = null;

				/**
				 * Set by locate, or worked out in build when the frame is first made.
				 */
				private Point location = null;

				private final JTextField server = new JTextField(20);

				private final MyButton button = new MyButton("Connect", false, 100);

				private final JLabel status = new JLabel();

				public Hovlet(final String title, final boolean connectable, final boolean container) {
								this.title = title;
								this.connectable = connectable;
								this.container = container;
								// The icon is hidden until the frame is shown; a listener added in
								// build toggles it.
								final Dimension size = new Dimension(20, 11);
								icon.setPreferredSize(size);
								icon.setMaximumSize(size);
								icon.setVisible(false);
								menubar.add(icon);
								// Pressing Enter in the field connects. The button connects or
								// disconnects, depending on the current state.
								server.addActionListener(new ActionListener() {
												public void actionPerformed(final ActionEvent event) {
																connect(server.getText().trim());
												}
								});
								button.addActionListener(new ActionListener() {
												public void actionPerformed(final ActionEvent event) {
																if (connected) disconnect();
																else connect(server.getText().trim());
												}
								});
								status.setBorder(new EmptyBorder(2, Layout.padx, 2, Layout.padx));
								status.setFont(Layout.fontPlain);
								// Queues the initial "Not connected" text; it is applied later on
								// the event thread.
								status(null);
				}

				/**
				 * Adds a child; false if this is no container or the child is already there.
				 */
				public boolean add(final Hovlet hovlet) {
								if (!container) return false;
								// Duplicates are checked by identity among direct children only.
								for (int i = 0; i < hovlets.length; i++)
												if (hovlets[i] == hovlet) return false;
								hovlets = append(hovlets, new Hovlet[] { hovlet });
								hovlet.parent_ = this;
								// Holds the child followed by its own descendants, e.g. adding B,
								// which already holds C, gives [B, C].
								final Hovlet[] added = append(new Hovlet[] { hovlet }, hovlet.hovlets_);
								// Walks from this up through every ancestor, appending the same
								// block to each hovlets_.
								for (Hovlet h = this; h != null; h = h.parent_)
												h.hovlets_ = append(h.hovlets_, added);
								return true;
				}

				private static Hovlet[] append(final Hovlet[] a, final Hovlet[] b) {
								// Returns a new array of a followed by b; neither input is
								// changed.
								final Hovlet[] c = new Hovlet[a.length + b.length];
								System.arraycopy(a, 0, c, 0, a.length);
								System.arraycopy(b, 0, c, a.length, b.length);
								return c;
				}

				/**
				 * Shows the frame, first showing a parent not yet shown.  The first time
				 * it builds the frame and browses it.
				 */
				public void show() {
								// Frames are built and laid out on the event thread only, where the status
								// line is also written.
								if (!SwingUtilities.isEventDispatchThread()) {
												try {
																// Blocks until show has run on the event thread; any
																// exception from the wait or from show is ignored.
																SwingUtilities.invokeAndWait(new Runnable() {
																				public void run() {
																								show();
																				}
																});
												}
												catch (final Exception exception) {
												}
												return;
								}
								// The parent is built first so that build can place this frame
								// below the parent's frame.
								if (parent_ != null && parent_.window == null) parent_.show();
								if (window == null) build();
								// MyInternalFrame.show also shows the application window.
								window.show();
								window.toFront();
								try {
												// A vetoed selection leaves the frame shown but
												// unselected.
												window.setSelected(true);
								}
								catch (final PropertyVetoException exception) {
								}
				}

				private void build() {
								// Makes the main window visible and sized, so the desktop size
								// read below is real.
								Application.show();
								window = new MyInternalFrame(Layout.getTitle(title), true, true, true, true);
								// Child frames only hide on close, so the same window is shown
								// again later; a top-level frame is disposed.
								window.setDefaultCloseOperation(parent_ != null ? JInternalFrame.HIDE_ON_CLOSE : JInternalFrame.DISPOSE_ON_CLOSE);
								window.setJMenuBar(menubar);
								final JPanel panel = new JPanel(new GridBagLayout());
								if (connectable) {
												final JPanel line = new JPanel(new GridBagLayout());
												// Only the text field has weightx 1, so it takes any
												// extra width in the line.
												line.add(new JLabel("Server:"), new Constraints(0, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 8)));
												line.add(server, new Constraints(1, 0, 1, 1, 1, 0, new Insets(0, 0, 0, 8)));
												line.add(button, new Constraints(2, 0, 1, 1, 0, 0, null));
												panel.add(line, new Constraints(0, 0, 1, 1, 1, 0, new Insets(4, Layout.padx, 4, Layout.padx)));
								}
								// The main panel takes all the weight, so resizing the frame
								// resizes it.
								panel.add(main, new Constraints(0, 1, 1, 1, 1, 1, null));
								window.getContentPane().setLayout(new BorderLayout());
								window.getContentPane().add(panel, BorderLayout.CENTER);
								window.getContentPane().add(status, BorderLayout.SOUTH);
								window.setSize(Layout.BROWSER_WIDTH, Layout.BROWSER_HEIGHT);
								// For example, a parent at (10, 10) with height 300 puts this
								// frame at (10, 310 + SPACING).
								if (location == null && parent_ != null && parent_.window != null) {
												final Rectangle bounds = parent_.window.getBounds();
												location = new Point(bounds.x, bounds.y + bounds.height + Layout.SPACING);
								}
								if (location == null) location = new Point(Layout.SPACING, Layout.SPACING);
								// The frame's rectangle at location is passed to Layout.fit with
								// the desktop's rectangle, and the result becomes the frame's
								// bounds.
								window.setBounds(Layout.fit(new Rectangle(Application.desktop.getSize()), new Rectangle(location, window.getSize())));
								window.addComponentListener(new ComponentAdapter() {
												public void componentShown(final ComponentEvent event) {
																icon.setVisible(true);
												}

												public void componentHidden(final ComponentEvent event) {
																icon.setVisible(false);
												}
								});
								// These hooks run once, when the frame is built; only a top-level
								// hovlet also gets the application frame.
								browse(window);
								if (parent_ == null) browse(Application.frame);
				}

				/**
				 * Places the frame, also before it is first shown.
				 */
				public void locate(final int x, final int y) {
								location = new Point(x, y);
								// Before the frame is built, only the location is stored, and
								// build uses it in place of the derived position.
								if (window != null) window.setLocation(location);
				}

				/**
				 * A container connects its children; a leaf connects itself.
				 */
				public void connect(final String server) {
								// With no children, a container ends up not connected.
								if (container) {
												connected = false;
												for (int i = 0; i < hovlets.length; i++) {
																hovlets[i].connect(server);
																connected |= hovlets[i].connected;
												}
								}
								else {
												// A leaf first drops any old connection, then takes
												// the connecting hook's result.
												disconnect();
												connected = connecting(server);
								}
								// On success the status shows the server string; on failure it
								// reads "Not connected".
								status(connected ? server : null);
				}

				/**
				 * Calls disconnecting() only when connected.
				 */
				public void disconnect() {
								// A container disconnects every child, whatever its own flag says.
								if (container) {
												connected = false;
												for (int i = 0; i < hovlets.length; i++)
																hovlets[i].disconnect();
								}
								else if (connected) {
												connected = false;
												disconnecting();
								}
								status(null);
				}

				public void close() {
								disconnect();
								// Does nothing to a frame that was never built.
								if (window != null) window.dispose();
				}

				private void status(final String address) {
								// Deferred to the event thread, since callers include the
								// constructor and other threads. A null address leaves the server
								// field unchanged.
								SwingUtilities.invokeLater(new Runnable() {
												public void run() {
																if (address != null) server.setText(address);
																button.setText(address != null ? "Disconnect" : "Connect");
																status.setText(address != null ? "Connected to " + address : "Not connected");
												}
								});
				}

				// Hooks.

				public void browse(final JInternalFrame frame) {
				}

				public void browse(final Frame frame) {
				}

				/**
				 * By default this returns false, so a leaf that does not override it never becomes
				 * connected.
				 */
				protected boolean connecting(final String server) {
								return false;
				}

				protected void disconnecting() {
				}

}
