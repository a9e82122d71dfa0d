/*
 * Builds the main session window and places the parts of a run on the desktop. The constructor
 * sets the application title and bounds and stacks a banner in a panel that gains one clickable
 * row for each added hovlet. It turns the server argument into an address, starting a local
 * Simulator when the address begins with a colon, and then creates the Controller. browse() places
 * the simulator, controller, screen and the given frame, then connects to the address. The add
 * overloads register units and teams so that showing or hiding their icons makes the controller
 * follow them, and start() shows the views and moves the simulator to state 1 and then state 2.
 */
package pelrivo;

import pelrivo.layout.About;
import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class Session extends Hovlet {

				/**
				 * Inner panel that stacks the banner and the hovlet rows, and is itself placed at
				 * the top of the inherited main panel.
				 */
				private final JPanel main_;

				/**
				 * Cap on hovlet rows: once the hovlets array is longer than this, add() still
				 * registers a hovlet but shows no row for it.
				 */
				private static final int SUB_DISPLAY_MAX = 5;

				public final Simulator simulator;

				public final Controller controller;

				/**
				 * When set before browse(), this size replaces the browsed frame's own size.
				 */
				public Dimension size = null;

				private static final String NAME = "Pelrivo";

				private static final String SERVER = ":" + Simulator.DEFAULT_PORT;

				private static final int SPACING = Layout.SPACING;

				/**
				 * Address resolved by the constructor; when a local simulator starts, it holds
				 * that simulator's address instead of the colon form.
				 */
				private String server_;

				/**
				 * When true, browse() shows the simulator frame and moves the frames below it down
				 * by its height.
				 */
				private final boolean sf;

				/**
				 * When false, the controller is registered as a hovlet and gets a row. When true,
				 * browse() gives it its own fixed, non-closable frame.
				 */
				private final boolean cf;

				/**
				 * Runs as a standalone program: the command-line args become the server spec, and
				 * the controller and screen are shown with the simulator set to state 1 only.
				 */
				public static void main(final String[] args) {
								final Session session = new Session(null, true, false, args);
								if (session.simulator != null) {
												session.controller.show();
												session.controller.screen.show();
												session.simulator.state(1);
								}
								else {
												session.controller.show();
												session.controller.screen.show();
								}
				}

				public Session() {
								this(null);
				}

				public Session(final String title) {
								this(title, true, false);
				}

				public Session(final String title, final boolean sf, final boolean cf) {
								this(title, sf, cf, null);
				}

				/**
				 * A server that is a String is used as given. For a String[], an empty array gives
				 * ":" + DEFAULT_PORT and any other array gives About.arg(args). Null gives the
				 * default, and any other type leaves no address, so no simulator is made.
				 */
				public Session(final String title, final boolean sf, final boolean cf, final Object server) {
								super(title == null ? NAME : title, false, true);
								Application.setTitle(this.title);
								if (Application.getBounds() == null)
												Application.setBounds(Layout.getApplicationBounds());
								Application.show();
								// The layout must be in place before Session.add runs, because add
								// appends rows to main_.
								main_ = new SessionMainPanel(this, new GridBagLayout());
								main_.add(new Banner(this), new Constraints(0, 0, 1, 1, 1, 0, null));
								main_.setOpaque(false);
								main.setLayout(new GridBagLayout());
								main.add(main_, new Constraints(0, 0, 1, 1, 1, 1, null, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
								if (server instanceof String) server_ = (String) server;
								else if (server instanceof String[]) {
												final String[] args = (String[]) server;
												final String spec = About.arg(args);
												server_ = args.length == 0 ? SERVER : spec;
								}
								else if (server == null) server_ = SERVER;
								else server_ = null;
								this.sf = sf;
								this.cf = cf;
								// Only a colon-prefixed address starts a local simulator. For
								// example, null becomes ":1234", Simulator parses the port 1234,
								// and server_ then takes the simulator's own address.
								simulator = server_ != null && server_.startsWith(":") ? new Simulator(server_, false) : null;
								if (simulator != null) server_ = simulator.address;
								controller = new Controller();
								// The controller is created after the simulator so that it exists
								// before browse() or start() use it.
								if (!this.cf) add(controller);
				}

				/**
				 * The simulator and the optional controller frame stack down the left margin, the
				 * screen fills the area to the right of the browser column, and the given frame
				 * sits below the stacked frames. Closing that frame exits the application.
				 */
				public void browse(final JInternalFrame frame) {
								final Rectangle bounds = Application.desktop.getBounds();
								int yoff = 0;
								int cyoff = 0;
								// yoff grows only when the simulator frame is shown, so the frames
								// below do not overlap it.
								if (simulator != null) {
												simulator.locate(SPACING, SPACING);
												if (sf) simulator.frame.show();
												if (sf) yoff = Layout.SIMULATOR_HEIGHT + SPACING;
								}
								// The screen width leaves three gaps: the left margin, the gap
								// after the browser column and the right margin. For example, with
								// a desktop 1200 wide, BROWSER_WIDTH 300 and SPACING 8, dx = 876
								// and x = 316, so the screen ends at 1192.
								final int dx = bounds.width - Layout.BROWSER_WIDTH - 3 * SPACING;
								final int dy = bounds.height - 2 * SPACING;
								final Rectangle rectangle = new Rectangle(Layout.BROWSER_WIDTH + 2 * SPACING, SPACING, dx, dy);
								controller.screen.setBounds(rectangle);
								if (!cf) add(controller);
								else {
												// The controller frame goes just below the simulator
												// frame, if that is shown, and cyoff pushes the
												// browsed frame below the controller frame.
												controller.locate(SPACING, SPACING + yoff);
												controller.show();
												controller.frame.setClosable(false);
												cyoff = Layout.CONTROLLER_HEIGHT + SPACING;
								}
								// The size is copied so that the frame does not share the public
								// size object.
								final Dimension dim = size != null ? new Dimension(size) : frame.getSize();
								frame.setBounds(new Rectangle(SPACING, SPACING + yoff + cyoff, dim.width, dim.height));
								frame.addInternalFrameListener(new InternalFrameAdapter() {

												public void internalFrameClosed(final InternalFrameEvent event) {
																Application.exit();
												}

								});
								// The session connects first; the controller connects to the same
								// address only when its parent_ is still null.
								connect(server_);
								if (controller.parent_ == null) controller.connect(server_);
				}

				/**
				 * Registers the hovlet through the superclass and, if it was accepted and the row
				 * cap has not been passed, appends a row whose grid y is 2 plus the hovlets
				 * length, so rows stack under the banner in the order they were added.
				 */
				public boolean add(final Hovlet hovlet) {
								final boolean added = super.add(hovlet);
								if (added && hovlets.length <= SUB_DISPLAY_MAX) main_.add(new Sub_(this, hovlet), new Constraints(0, 2 + hovlets.length, 1, 1, 1, 0, null));
								return added;
				}

				public boolean add(final Unit unit) {
								follow(unit);
								return add((Hovlet) unit);
				}

				/**
				 * Hooks follow listeners to the team icon and to the icon of each Unit already in
				 * the team, so showing any of them makes the controller follow. Units added to the
				 * team later get no listener from here.
				 */
				public boolean add(final Team team) {
								follow(team);
								for (int i = 0; i < team.hovlets.length; i++) {
												if (team.hovlets[i] instanceof Unit) follow((Unit) team.hovlets[i]);
								}
								return add((Hovlet) team);
				}

				/**
				 * Passes the debug flag to the controller before the unit is registered, then
				 * behaves like add(Unit).
				 */
				public boolean add(final Unit unit, final boolean debug) {
								controller.debug(unit, debug);
								follow(unit);
								return add((Hovlet) unit);
				}

				public boolean add(final Team team, final boolean debug) {
								controller.debug(team, debug);
								follow(team);
								for (int i = 0; i < team.hovlets.length; i++) {
												if (team.hovlets[i] instanceof Unit) follow((Unit) team.hovlets[i]);
								}
								return add((Hovlet) team);
				}

				public void start() {
								start(null);
				}

				/**
				 * Shows the given unit, or the controller when the unit is null, and then the
				 * screen. The simulator, if there is one, moves to state 1 and then state 2.
				 */
				public void start(final Unit unit) {
								if (unit != null) unit.show();
								else controller.show();
								controller.screen.show();
								if (simulator == null) return;
								simulator.state(1);
								simulator.state(2);
				}

				/**
				 * The listener watches the unit's icon component, so the icon being shown or
				 * hidden drives the controller's follow target.
				 */
				private void follow(final Unit unit) {
								unit.icon.addComponentListener(new FollowListener(this, unit));
				}

				private void follow(final Team team) {
								team.icon.addComponentListener(new FollowListener(this, team));
				}

				/**
				 * Tracks one unit or one team. The following flag makes sure that hiding only
				 * clears the controller's target after a show on this listener has set it.
				 */
				private static class FollowListener extends ComponentAdapter {

								private Unit unit;

								private Team team;

								private boolean following;

								private final Session session;

								public FollowListener(final Session session, final Unit unit) {
												this.session = session;
												this.unit = null;
												team = null;
												following = false;
												this.unit = unit;
								}

								public FollowListener(final Session session, final Team team) {
												this.session = session;
												this.unit = null;
												this.team = null;
												following = false;
												this.team = team;
								}

								/**
								 * A unit is followed directly, and a team is followed with the
								 * argument 1.
								 */
								public void componentShown(final ComponentEvent e) {
												following = true;
												if (unit != null) session.controller.follow(unit);
												if (team != null) session.controller.follow(team, 1);
								}

								/**
								 * Hiding an icon that this listener never showed does nothing, so
								 * it does not clear a target set by another listener.
								 */
								public void componentHidden(final ComponentEvent e) {
												if (!following) return;
												session.controller.follow(null, 1);
												following = false;
								}

				}

				/**
				 * One clickable session row: hovering highlights it, leaving it restores the
				 * colours of the row's grandparent, and clicking shows the hovlet it stands for.
				 */
				private static class Sub_ extends JPanel {

								final Hovlet sub;

								final Dimension icon;

								final int padx;

								final int tabx;

								final int sepy;

								private final Session session;

								public Sub_(final Session session, final Hovlet sub) {
												this.session = session;
												this.icon = Team.iconsize;
												this.padx = Team.padx;
												this.tabx = Team.tabx;
												this.sepy = Team.sepy;
												this.sub = sub;
												addMouseListener(new MouseAdapter() {

																public void mouseEntered(final MouseEvent event) {
																				setBackground(Layout.colorBackgroundActive);
																				setForeground(Layout.colorForegroundActive);
																				setOpaque(true);
																}

																public void mouseExited(final MouseEvent event) {
																				setBackground(Sub_.this.getParent().getParent().getBackground());
																				setForeground(Sub_.this.getParent().getParent().getForeground());
																				setOpaque(false);
																}

																public void mouseClicked(final MouseEvent event) {
																				sub.show();
																}

												});
												// The width is left at 0 so that the horizontal
												// GridBag fill decides it. The height is sepy + icon
												// height - 1 + sepy, which is 4 + 11 - 1 + 4 = 18
												// with the Team values.
												setPreferredSize(new Dimension(0, (sepy + icon.height - 1 + sepy)));
												setFont(Layout.fontMain);
												// Controller rows use the bold form of the main
												// font.
												if (sub instanceof Controller) setFont(getFont().deriveFont(Font.BOLD));
												setOpaque(false);
								}

								/**
								 * The icon is chosen by type: a plain icon for the controller, the
								 * team's average colour for a team, and the connection colour for
								 * a unit. Any other hovlet gets only its title.
								 */
								public void paintComponent(final Graphics graphics) {
												super.paintComponent(graphics);
												if (sub instanceof Controller) Layout.drawIcon(graphics, padx, sepy, icon.width, icon.height);
												else if (sub instanceof Team) Layout.drawIcon(graphics, padx, sepy, icon.width, icon.height, ((Team) sub).color);
												else if (sub instanceof Unit) Layout.drawIcon(graphics, padx, sepy, icon.width, icon.height, new Color(((Unit) sub).connect.color));
												// The text baseline lines up with the bottom edge of
												// the icon: 4 + 11 - 1 = 14.
												int y = sepy + icon.height - 1;
												graphics.drawString(sub.title, padx + tabx, y);
								}

				}

				/**
				 * Empty label that only reserves 52 pixels of height at the top of the stack.
				 */
				private static class Banner extends JLabel {

								private final Session session;

								Banner(final Session session) {
												this.session = session;
												setPreferredSize(new Dimension(0, 52));
								}

				}

}
