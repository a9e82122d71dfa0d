/*
 * Runs the control panel that steers a networked game server and its viewer screen: connecting
 * opens a ControlClient, starts a ping timer and enables the controls, and the client's receive
 * loop feeds server messages back into setState, the channel list, the options and the viewer. The
 * toolbar buttons and Control menu both route through control, which only ever sends single-step
 * state requests (0 initialized, 1 paused, 2 running) so that multi-step jumps are sent as chains
 * of adjacent states. Channels are kept in a Vector sorted by team and number, where each team's
 * units sit between a header and a trailer entry, and they are copied into the Swing list model on
 * the event thread. Debug menu entries per unit share the debugging table with the viewer's
 * Screen, and most widget updates are deferred with invokeLater because server messages arrive off
 * the event thread.
 */
package pelrivo;

import pelrivo.debug.Break;
import pelrivo.debug.Debug;
import pelrivo.layout.About;
import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.net.Address;
import pelrivo.net.NetAgent;
import pelrivo.net.Socket;
import pelrivo.serial.CS;
import pelrivo.serial.Channel;
import pelrivo.serial.SC;
import pelrivo.serial.Serial;
import pelrivo.serial.US;
import pelrivo.serial.View;
import pelrivo.simulator.Constants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Class <b>Controller</b> implements the "pelrivo" <b>Controller</b>,
 * which controls the flow of pelrivo games.
 */

public final class Controller extends Hovlet {

	// Procedure

	/**
	 * <b>Main</b> executes a controller as an application.
	 *
	 * @param arguments  <i>Command line arguments.</i>
	 */
	public static void main(String arguments[]) {
		// The anonymous Session subclass records the controller's internal frame in session_frame
		// during browse, so the lines after show can reposition it; an empty argument list is
		// passed on as an empty string.
		Session session = new Session("Controller", true, true,
		             arguments.length == 0 ? "" : arguments) {
			public void browse(JInternalFrame frame) {
				super.browse(frame);
				// Places the browsed frame just to the right of the application bounds, at the top
				// edge.
				frame.setLocation(Application.getBounds().width, 0);
				Controller.session_frame = frame;
			}
		};
		session.show();
		// Moves the session frame to the x coordinate equal to the screen width, which relies on
		// browse having set session_frame during show.
		session_frame.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width, 0);
		session.controller.frame.setClosable(true);
		// Closing the controller's frame ends the whole application, since it runs as a standalone
		// program here.
		session.controller.frame.addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				Application.exit();
			}
		});
		session.controller.screen.show();
	}

	/**
	 * Set only by the browse override in main; null when the controller is not started from main.
	 */
	private static JInternalFrame session_frame = null;

	/**
	 * frame is the main frame of the controller.
	 *
	 * @serial  <i>Main frame.</i>
	 */
	public JInternalFrame frame;

	/**
	 * screen is the frame of the viewer screen.
	 *
	 * @serial  <i>Screen frame.</i>
	 */
	public final JInternalFrame screen;

	// Components

	private static final String NAME = "Pelrivo Controller";
	/**
	 * Toolbar glyphs are drawn as text by TextIcon, 30 pixels wide and centered (align 0).
	 */
	private static final Icon ICON_INIT = new TextIcon("<<|", 30,  0);
	private static final Icon ICON_CHECKIN = new TextIcon(">>|", 30,  0);
	private static final Icon ICON_START  = new TextIcon( ">",  30,  0);
	private static final Icon ICON_SUSPEND  = new TextIcon("||", 30,  0);
	private static final String TOOLTIP_INIT  = "Initialize";
	private static final String TOOLTIP_CHECKIN  = "Check in";
	private static final String TOOLTIP_START  = "Run";
	private static final String TOOLTIP_SUSPEND  = "Pause";
	/**
	 * The status texts carry the same trailing run of spaces, so every status label has the same
	 * padding after its words.
	 */
	private static final String S      = "                ";
	private static final String SPACE  = "                                                ";
	private static final String ICON_EMPTY	= SPACE;
	private static final String ICON_INITIALIZED	= "Initialized." + SPACE;
	private static final String ICON_COMPLETE	= "Complete." + SPACE;
	private static final String ICON_PAUSED	= "Paused." + SPACE;
	private static final String ICON_RUNNING	= "Running..." + SPACE;

	/**
	 * Non-null only while connected; many handlers test it to decide whether to send or enable
	 * controls.
	 */
	NetAgent client = null;

	private final Viewer viewer_;
	private final Options options_;	
	private final About about;
	/**
	 * Server address of the current connection; addDebug ignores debug data from any other host.
	 */
	private Address host = null;
	private Constants constants = new Constants();
	/**
	 * Sorted by (t, n); each team's group is a header entry (n 0, name null), its units, then a
	 * trailer entry (n 999999, team null).
	 */
	Vector channels = new Vector(20, 10);
	/**
	 * Last View received from the server; cleared when the state returns to 0.
	 */
	private View view = null;
	/**
	 * Frame handed to browse; null unless the controller is shown in a browser frame, which
	 * changes how the label click behaves.
	 */
	JInternalFrame frame_ = null;
	private final JButton button1;
	private final JButton button2;
	private final JButton button3;
	private final JButton label;
	private final DefaultListModel model = new DefaultListModel();
	final JList list;
	final JScrollPane list_;
	private final JPanel options;
	final JPanel card;
	final CardLayout card_manager;
	/**
	 * Frame size recorded in browse and adjusted by card_height each time the card is shown or
	 * hidden.
	 */
	private Dimension size = null;	
	private int card_height = 0;	
	private Component statusline = null;
	/**
	 * 0 means initialized, 1 paused, 2 running, as mapped to the status texts in setState.
	 */
	int state = 0;
	/**
	 * True once a received view's time equals the game duration; while set, Run is ignored.
	 */
	private boolean complete = false;
	private final JMenuItem menuReset;
	private final JMenuItem menuCheckin;
	private final JMenuItem menuRunPause;
	private final JMenu menuView;
	final JMenu menuZoom;
	final JCheckBoxMenuItem menuFollowMode;
	private final JCheckBoxMenuItem menuAntialiasing;
	private final JMenuItem menuCopyToClipboard;	
	private final JMenuItem menuCollapse;	
	private final JMenu menuDebug;
	private final JMenuItem menuDebugAll;
	private final JMenuItem menuDebugNone;
	private final JToolBar toolbar;
	/**
	 * Maps each Unit to a Boolean debug flag; shared with Screen, which reads it when repainting.
	 */
	private Hashtable debugging = new Hashtable();

	/**
	 * Sends a Ping at a fixed period while connected; created in connecting and cancelled in
	 * disconnecting.
	 */
	Timer pinger = null;	

	/**
	 * Lock object used by ControlClient.receive so message handling synchronizes on the same
	 * monitor as the synchronized methods here.
	 */
	private final Controller this_ = this;

	public Controller() {
		this(true);
	}

	// Constructor

	public Controller(boolean dnd) {

		// Basic initialization.

			super("Controller", true, false);

			// The list shows a copy of channels held in model, refreshed by
			// copy_channels_to_model.
			list = new JList(model);

			// Make toolbar.

			toolbar = new JToolBar("Pelrivo Controls");

			// Button 1 initializes, button 2 checks in and button 3 runs or pauses, each through
			// control with that number; all stay disabled until a connection succeeds.
			button1 = toolbar.add(new ButtonListener(this, 1));
			button1.setIcon(ICON_INIT);
			button1.setToolTipText(TOOLTIP_INIT);
			button1.setEnabled(false);
			button1.setFont(Layout.fontSymbol);
			button1.setFocusPainted(false);

			toolbar.addSeparator(new Dimension(4, 4));

			button2 = toolbar.add(new ButtonListener(this, 2));
			button2.setIcon(ICON_CHECKIN);
			button2.setToolTipText(TOOLTIP_CHECKIN);
			button2.setEnabled(false);
			button2.setFont(Layout.fontSymbol);
			button2.setFocusPainted(false);

			toolbar.addSeparator(new Dimension(4, 4));

			button3 = toolbar.add(new ButtonListener(this, 3));
			button3.setIcon(ICON_START);
			button3.setToolTipText(TOOLTIP_START);
			button3.setEnabled(false);
			button3.setFont(Layout.fontSymbol);
			button3.setFocusPainted(false);

			toolbar.addSeparator(new Dimension(12, 4));

			// The status text is shown on a borderless button with an empty action; its mouse
			// listener below makes it switch between the channel list and the options.
			label = toolbar.add(new AbstractAction(){
				public void actionPerformed(ActionEvent e){}
			});
			label.setText(ICON_EMPTY);
			label.setEnabled(true);
			label.setFont(Layout.fontControl);
			label.setFocusPainted(false);
			label.setBorderPainted(false);
			label.setToolTipText("Switch Channels and Options");

			button1.setContentAreaFilled(false);
			button2.setContentAreaFilled(false);
			button3.setContentAreaFilled(false);
			label.setContentAreaFilled(false);

			JPanel toolbarPanel = new JPanel(new BorderLayout());
			toolbarPanel.add(toolbar, BorderLayout.CENTER);
			toolbarPanel.setBorder(new EmptyBorder(0, 0, 2, 0));

			// A double click on a row rejects that channel, or every unit of a team when its
			// header row is hit; clicks outside the rows give index -1 and are ignored.
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() != 2) return;
					int index = Controller.this.list.locationToIndex(e.getPoint());
					if (index < 0 || index >= channels.size()) return;
					bye((Channel) channels.elementAt(index));
				}
			});
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Losing focus drops the selection so no row stays highlighted.
			list.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					Controller.this.list.clearSelection();
				}
			});
			list.setCellRenderer(new ChannelRenderer());

			list_ = new JScrollPane(list,
		                   ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
		                   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			// Option changes are forwarded to the server only while a client exists; otherwise
			// they are dropped.
			options_ = new Options(constants, new Options.Listener() {
				public void listen(Object request) {
					if (client != null) client.send(request);
				}
			});	
			options = options_.panel;
			
			// Two cards, the channel list and the options panel, share one area and are switched
			// by name.
			card = new JPanel(card_manager = new CardLayout());
			card.add(list_, BorderLayout.CENTER);
			card_manager.addLayoutComponent(list_, "channels");
			card.add(options, BorderLayout.CENTER);
			card_manager.addLayoutComponent(options, "options");
			card_manager.show(card, "channels");

			JPanel mainPanel = new JPanel(new BorderLayout());
			mainPanel.add(toolbarPanel, BorderLayout.NORTH);
			mainPanel.add(card, BorderLayout.CENTER);

			main.add(mainPanel);

			// Messages from the screen are handled on the event thread: a Unit toggles its debug
			// item, a Boolean mirrors follow mode into the menu, an Integer recalls the stored
			// view with that key, and anything else is sent to the server if connected.
			viewer_ = new Viewer(new Screen(dnd, debugging, new Screen.Listener(){
				public void listen(final Object message) {
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							if (message instanceof Unit) {
								DebugMenuItem dmi = getDebugMenuItem((Unit) message);
								dmi.select(!dmi.isSelected());
							} else if (message instanceof Boolean) {
								menuFollowMode.setSelected(((Boolean)message).booleanValue());
							} else if (message instanceof Integer) {
								view(((Integer) message).intValue());
							} else if (client != null) {
								client.send(message);
							}
						}
					});
				}
			}));
			screen = viewer_.frame;
			// Starts with no default unit and no team, following ball 1.
			follow(null, 1);

			about = new About(null);

		// Make menus.

			JMenu menuControl = new JMenu("Control");
			// The key codes are menu mnemonics for Initialize, Check in and Run / Pause.
			menuReset = new JMenuItem("Initialize", KeyEvent.VK_DELETE);
			menuCheckin = new JMenuItem("Check in", KeyEvent.VK_INSERT);
			menuRunPause = new JMenuItem("Run / Pause", KeyEvent.VK_SPACE);

			menuView = new JMenu("View");
			JMenuItem menuScreen = new JMenuItem("Screen");
			menuFollowMode = new JCheckBoxMenuItem("Follow Mode", false);
			menuAntialiasing = new JCheckBoxMenuItem("Antialiasing", true);
			JMenuItem menuFullScreen = new JMenuItem("Full Screen");
			menuZoom = new JMenu("Zoom");
			  JMenuItem menuZoom1 = new JMenuItem("... to 1.00");
			  JMenuItem menuZoom2 = new JMenuItem("... to 2.00");
			  JMenuItem menuZoom4 = new JMenuItem("... to 4.00");
			menuCopyToClipboard = new JMenuItem("Copy to Clipboard");
			JMenuItem menuChannels = new JMenuItem("Channels");
			JMenuItem menuOptions = new JMenuItem("Options");
			// Hidden until the card is expanded; selecting it collapses the card again.
			menuCollapse = new JMenuItem("None");
			menuDebug  = new JMenu("Debug");
			menuDebugAll = new JMenuItem("Debug All");
			menuDebugNone = new JMenuItem("Debug None");

			JMenu menuHelp = new JMenu("?");
			JMenuItem menuAbout = new JMenuItem("About...");

			menuControl.add(menuReset);
			menuControl.add(menuCheckin);
			menuControl.add(menuRunPause);

			menuZoom.add(menuZoom1);
			menuZoom1.addActionListener(new ZoomListener(1.0));
			menuZoom.add(menuZoom2);
			menuZoom2.addActionListener(new ZoomListener(2.0));
			menuZoom.add(menuZoom4);
			menuZoom4.addActionListener(new ZoomListener(4.0));

			menuView.add(menuScreen);
			menuView.add(menuFollowMode);
			menuFollowMode.setEnabled(false);
			menuView.add(menuAntialiasing);
			menuAntialiasing.setEnabled(true);
			menuView.add(menuFullScreen);
			// Full screen is offered only if the default screen device supports it.
			menuFullScreen.setEnabled(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isFullScreenSupported());
			menuView.add(menuZoom);
			menuZoom.setEnabled(false);
			menuView.addSeparator();
			menuView.add(menuCopyToClipboard);
			menuCopyToClipboard.setEnabled(false);
			menuView.addSeparator();
			menuView.add(menuChannels);
			menuView.add(menuOptions);
			menuView.add(menuCollapse);
			menuCollapse.setVisible(false);

			menuDebug.setEnabled(false);
			menuDebug.add(menuDebugAll);
			menuDebug.add(menuDebugNone);
			// The first three menu items (Debug All, Debug None, separator) are fixed, which is
			// why unit items are always looked up from index 3.
			menuDebug.addSeparator();

			menuHelp.add(menuAbout);

			menuReset.addActionListener(new ButtonListener(this, 1));
			menuCheckin.addActionListener(new ButtonListener(this, 2));
			menuRunPause.addActionListener(new ButtonListener(this, 3));
			menuReset.setEnabled(false);
			menuCheckin.setEnabled(false);
			menuRunPause.setEnabled(false);
			// Both the menu entries and toolbar buttons call control through ButtonListener with
			// the same numbers.
			menuScreen.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					viewer_.frame.show();
				}
			});
			menuCopyToClipboard.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					view_export();
				}
			});
			menuFollowMode.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					if (menuFollowMode.isSelected()) viewer_.screen.follow_enter();
					else viewer_.screen.follow_leave();
				}
			});
			menuAntialiasing.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					viewer_.screen.setAntialiasing(menuAntialiasing.isSelected());
				}
			});
			menuFullScreen.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					viewer_.screen.setFullScreen(true);
				}
			});
			// Follow mode and zoom only make sense with a visible screen, an active game (state
			// not 0) and a connection, so they follow the viewer frame's visibility.
			viewer_.frame.addComponentListener(new ComponentAdapter(){
				public void componentShown(ComponentEvent e) {
					if (state != 0 && client != null) {
						menuFollowMode.setEnabled(true);
						menuZoom.setEnabled(true);
					}
				}
				public void componentHidden(ComponentEvent e) {
					menuFollowMode.setEnabled(false);
					menuZoom.setEnabled(false);
				}
			});
			menuChannels.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					card_manager.show(card, "channels");
					showCard(true);
				}
			});
			menuOptions.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					card_manager.show(card, "options");
					showCard(true);
				}
			});
			menuCollapse.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showCard(false);
				}
			});				
			menuDebugAll.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					int n = menuDebug.getItemCount();
					// Unit items start at index 3; each unit's own debug state is set, not the
					// menu item directly.
					for (int i=3; i<n; ++i) {
						DebugMenuItem dmi = (DebugMenuItem) menuDebug.getItem(i);
						dmi.unit.setDebugState(true);
					}
				}
			});				
			menuDebugNone.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					int n = menuDebug.getItemCount();
					for (int i=3; i<n; ++i) {
						DebugMenuItem dmi = (DebugMenuItem) menuDebug.getItem(i);
						dmi.unit.setDebugState(false);
					}
				}
			});				
			// In a browser frame a click cycles hidden, channels, options and back to hidden;
			// otherwise it just toggles between channels and options.
			label.addMouseListener(new MouseAdapter(){
				public void mousePressed(MouseEvent e) {
					if (frame_ != null) {
						if (!Controller.this.card.isVisible()) {
							card_manager.show(Controller.this.card, "channels");
							showCard(true);
						} else if (list_.isVisible()) {
							card_manager.show(Controller.this.card, "options");
						} else {
							showCard(false);
						}
					} else {
						if (list_.isVisible()) {
							card_manager.show(Controller.this.card, "options");
						} else {
							card_manager.show(Controller.this.card, "channels");
						}
					}
				}
			});
			menuAbout.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent ae) {
					// Centers the About frame only when opening it, so a frame the user has moved
					// is not pulled back.
					if (!about.frame.isVisible()) Controller.center(about.frame);
					about.frame.show();
				}
			});

			menubar.add(menuControl);
			menubar.add(menuView);
			menubar.add(menuDebug);
			menubar.add(menuHelp);
	}

	/**
	 * Centers w on the desktop only if it is one of the desktop's frames; otherwise it leaves it
	 * alone.
	 */
	private static void center(JInternalFrame w) {
		JInternalFrame[] fa = Application.desktop.getAllFrames();
		for (int i=0; i<fa.length; ++i) {
			if (fa[i] == w) {
				w.setBounds(Layout.center(Application.desktop.getBounds(), w.getSize()));
			}
		}
	}

	/**
	 * Closes the viewer before the base class closes this controller.
	 */
	public void close() {
		viewer_.close();
		super.close();
	}

	/**
	 * Adapts the controller to a fixed-size browser frame: toolbar made non-floating, grid rows
	 * below row 1 hidden, status line and card hidden until showCard expands them.
	 */
	public void browse(JInternalFrame frame_) {
		this.frame_ = frame_;
		frame = frame_;

		toolbar.setFloatable(false);
		toolbar.setBorder(new EmptyBorder(0, 8, 0, 0));

		// Assumes the content pane's first component is a GridBagLayout panel and its second is
		// the status line.
		JPanel panel = (JPanel) this.frame_.getContentPane().getComponent(0);
		GridBagLayout gblayout = (GridBagLayout) panel.getLayout();
		Component[] components = panel.getComponents();
		for (int i=0; i<components.length; ++i) {
			GridBagConstraints gbconstraints = gblayout.getConstraints(components[i]);
			if (gbconstraints.gridy > 1) components[i].setVisible(false);
		}

		statusline = this.frame_.getContentPane().getComponent(1);

		this.frame_.setResizable(false);
		this.frame_.setSize(Layout.BROWSER_WIDTH, Layout.CONTROLLER_HEIGHT);
		size = this.frame_.getSize();

		card.setVisible(false);	
		statusline.setVisible(false);
		// Each expand or collapse changes the frame height by this amount, e.g. a 100 pixel high
		// frame grows to 280 when the card opens.
		card_height = 180;
	}		
		
	/**
	 * Requires browse to have run first, since it uses statusline, size and frame_.
	 */
	final void showCard(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Repeated calls with the same visibility do nothing, so the height is never
				// adjusted twice.
				if (card.isVisible() == visible) return;
				if (!visible) {
					card.setVisible(false);	
					menuCollapse.setVisible(false);
					statusline.setVisible(false);
					size.height -= card_height;
				} else if (visible) {
					card.setVisible(true);
					menuCollapse.setVisible(true);
					statusline.setVisible(true);
					size.height += card_height;
				}
				// Skips resizing and relayout when the frame already has the target height.
				if (frame_.getSize().height == size.height) return;
				frame_.setSize(size);
				frame_.revalidate();
				frame_.repaint();
			}
		});
	}
	
	public void style(boolean antialiasing) {
		viewer_.screen.setAntialiasing(antialiasing);
	}

	/**
	 * Copies the current view's disks to the system clipboard by joining their string forms with
	 * no separator; does nothing before a view arrives.
	 */
	private void view_export() {
		if (view == null) return;
		String content = "";
		for (int i=0; i<view.disks.length; ++i) content += view.disks[i];
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection selection = new StringSelection(content);
		clipboard.setContents(selection, selection);
	}

	/**
	 * In state 0 or 2, the view is chained after a pause request through the next field, so the
	 * server is paused before the view is applied.
	 */
	private void view_(View v) {
		if (v == null) return;
		Serial message = v;
		if (state == 0 || state == 2) {
			CS.State pause = new CS.State(1);
			pause.next = v;
			message = pause;
		}
		    if (client != null) client.send(message);
	}

	/**
	 * A null view removes the stored entry for key; otherwise the text is wrapped as a view
	 * expression, parsed, and kept only if it parses to a View.
	 */
	public void view(int key, String view) {
		if (view == null) {
			// Views are stored under the key's decimal string, e.g. key 3 under "3".
			viewer_.screen.views.remove("" + key);
		} else {
			Serial serial = CS.deserialize("(view 0 " + view + ")");
			if (serial != null && (serial instanceof View)) {
				viewer_.screen.views.put("" + key, serial);
			}
		}	
		viewer_.screen.update();	
	}
	
	/**
	 * Sends the stored view for key; a missing key gives null, which view_ ignores.
	 */
	public void view(int key) {
		view_((View)viewer_.screen.views.get("" + key));
	}
	
	/**
	 * Following a unit clears the default team and ball.
	 */
	public void follow(Unit unit) {
		viewer_.screen.followDefaultUnit = unit;
		viewer_.screen.followDefaultTeam = null;
		viewer_.screen.followDefaultBall = 0;
		viewer_.screen.followDefault();
	}
	
	public void follow(Team team, int ball) {
		viewer_.screen.followDefaultUnit = null;
		viewer_.screen.followDefaultTeam = team;
		viewer_.screen.followDefaultBall = ball;
		viewer_.screen.followDefault();
	}
	
	public void zoom(double zoom) {
		viewer_.screen.zoom(zoom);
	}
	
	// Debug handling.

	synchronized Boolean getDebugState(Unit unit) {
		DebugMenuItem dmi = getDebugMenuItem(unit);
		if (dmi == null) return null;
		return new Boolean(dmi.getState());
	}

	/**
	 * Applies the debug state to every hovlet of the team that is a Unit; other hovlets are
	 * skipped.
	 */
	public synchronized void debug(Team team, boolean state) {
		for (int i=0; i<team.hovlets.length; ++i) {
			    if (team.hovlets[i] instanceof Unit) {
				debug((Unit) team.hovlets[i], state);
			}
		}
	}

	public synchronized void debug(Team team) {
		for (int i=0; i<team.hovlets.length; ++i) {
			    if (team.hovlets[i] instanceof Unit) {
				debug((Unit) team.hovlets[i]);
			}
		}
	}

	/**
	 * The menu work runs later on the event thread, so a caller sees no change to menuDebug on
	 * return.
	 */
	public synchronized void debug(final Unit unit_, final boolean state_) {
		SwingUtilities.invokeLater(new Runnable(){
				public void run() {
				DebugMenuItem dmi = getDebugMenuItem(unit_);
				if (dmi == null) {
					// A unit already attached to another debugger is handed over: the previous
					// debugger's debug(unit) runs first, which removes the unit from it.
					if (unit_.debugger != null) unit_.debugger.debug(unit_);
					dmi = new DebugMenuItem(Controller.this, unit_, state_);
					menuDebug.add(dmi);
					// A count of 4 means this is the first unit item after the three fixed
					// entries, so the menu becomes usable.
					if (menuDebug.getItemCount() == 4) menuDebug.setEnabled(true);
					unit_.debugger = Controller.this;
				} 
				dmi.select(state_);
			}
		});
	}

	/**
	 * Removes the unit's item and its entry in debugging; a count back to 3 means no unit items
	 * remain and the menu is disabled.
	 */
	public synchronized void debug(final Unit unit_) {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				DebugMenuItem dmi = getDebugMenuItem(unit_);
				if (dmi == null) return;
				dmi.setSelected(false);
				debugging.remove(unit_);
				unit_.debugger = null;
				menuDebug.remove(dmi);
				if (menuDebug.getItemCount() == 3) menuDebug.setEnabled(false);
			}
		});
	}

	/**
	 * Linear scan by identity over the unit items from index 3; null if the unit was never added.
	 */
	private DebugMenuItem getDebugMenuItem(Unit unit) {
		int n = menuDebug.getItemCount();
		for (int i=3; i<n; ++i) {
			DebugMenuItem dmi = (DebugMenuItem) menuDebug.getItem(i);
			if (dmi.unit == unit) return dmi;
		}
		return null;
	}

	/**
	 * Debug output is accepted only from the connected host and only while a game is checked in.
	 */
	synchronized void addDebug(Address host, int t, int n, Debug debug, Color color) {
		if (this.host == null || !this.host.equals(host)) return;
		if (state == 0) return;
		if (viewer_.visible()) viewer_.screen.addDebug(t, n, debug, color);
		// A Break received while running requests a pause.
		if (debug instanceof Break && state == 2) {
			state(1);
		}
	}

	// Button actions.

	private synchronized void control(int who) {
		// 1: Initialize
		// 2: Check in
		// 3: Run / Pause

		// Initialize
		if (who == 1) {
			// Each branch walks down one state at a time, e.g. from running it sends 1 then 0.
			if (state == 0) return;
			if (state == 1) state(0);
			else if (state == 2) {state(1); state(0);}
		}

		// Check in
		if (who == 2) {
			// Check in always ends at state 1, stepping through 0 first when already checked in,
			// so running gives the sequence 1, 0, 1.
			if (state == 0) state(1);
			else if (state == 1) {state(0); state(1);}
			else if (state == 2) {state(1); state(0); state(1);}
		}

		// Run / Pause
		if (who == 3) {
			// A finished game cannot be started again; from 0 it sends 1 then 2, from 1 it sends
			// 2, and from 2 it pauses.
			if (complete) return;
			if (state == 0) {
				state(1); state(2);
			} else if (state == 1) {
				state(2);
			} else if (state == 2) {
				state(1);
			}
		}
	}

	// Server control

	private void state(int state) {
		// Only sends the request; the local state changes when the server answers with an SC.State
		// that reaches setState.
		client.send(new CS.State(state));
	}

	/**
	 * Called from the receive thread under the owner lock; viewer calls run directly, widget
	 * changes are deferred to the event thread.
	 */
	private synchronized void setState(final int state, final boolean complete) {
		// Leaving state 0 checks the viewer in with only named channels, leaving out header and
		// trailer entries, plus three server constants.
		if (this.state == 0 && state != 0) {
			Vector units = new Vector();
			Enumeration e = channels.elements();
			while (e.hasMoreElements()) {
				Channel channel = (Channel) e.nextElement();
				if (channel.name == null) continue;
				units.addElement(channel);
			}
			Channel[] channels = new Channel[units.size()];
			units.copyInto(channels);

			double simulator_frequency = constants.getConstant(Constants.SIMULATOR_FREQUENCY);
			double game_duration = constants.getConstant(Constants.GAME_DURATION);
			double world_radius = constants.getConstant(Constants.WORLD_RADIUS);
			viewer_.checkin(host, channels, simulator_frequency, game_duration, world_radius);
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					if (viewer_.visible() && client != null) {
						menuFollowMode.setEnabled(true);	
						menuZoom.setEnabled(true);
					}
					if (client != null) menuCopyToClipboard.setEnabled(true);
				}
			});
		} else if (this.state != 0 && state == 0) {
			// Returning to state 0 checks out the viewer and forgets the last view.
			viewer_.checkout();
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					menuFollowMode.setEnabled(false);
					menuZoom.setEnabled(false);
					menuCopyToClipboard.setEnabled(false);
				}
			});
			view = null;
		}
		this.state = state;
		this.complete = complete;
		// State 1 pauses the viewer and state 2 resumes it; state 0 leaves its pause flag
		// untouched.
		if (state == 1) viewer_.pause(true);
		if (state == 2) viewer_.pause(false);
		// Update channel list.
		model_update();
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// Update button and status message.
				if (state == 0) {
					button3.setIcon(ICON_START);
					button3.setToolTipText(TOOLTIP_START);
					label.setText(ICON_INITIALIZED);
				} else if (complete) {
					button3.setIcon(ICON_START);
					button3.setToolTipText(TOOLTIP_START);
					label.setText(ICON_COMPLETE);
				} else if (state == 1) {
					button3.setIcon(ICON_START);
					button3.setToolTipText(TOOLTIP_START);
					label.setText(ICON_PAUSED);
				} else if (state == 2) {
					button3.setIcon(ICON_SUSPEND);
					button3.setToolTipText(TOOLTIP_SUSPEND);
					label.setText(ICON_RUNNING);
				}							
			}
		});
	}

	// Server interaction

	protected final synchronized boolean connecting(String server) {
		// Returns false without touching the current connection when the text is not a valid
		// address.
		Address address = new Address(server);
		if (!address.isValid()) return false;
		host = address;
		boolean b = false;
		// An IOException from creating or connecting the client is swallowed and leaves b false,
		// which runs the cleanup below.
		try { client = new ControlClient(this, host);
		      b = client.connect(host, new CS.Connect(NAME));
		} catch (IOException e) {}
		if (b) pinger = new Timer();
		// Pings start immediately and repeat every Socket.PING_EVERY milliseconds.
		if (b) pinger.schedule(new TimerTask(){
						public void run() {
							client.send(new US.Ping());
						}
					}, 0, Socket.PING_EVERY);
		if (b) SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				button1.setEnabled(true);
				button2.setEnabled(true);
				button3.setEnabled(true);
				menuReset.setEnabled(true);
				menuCheckin.setEnabled(true);
				menuRunPause.setEnabled(true);
				if (viewer_.visible() && state != 0) {
					menuFollowMode.setEnabled(true);
					menuZoom.setEnabled(true);
				}
				if (state != 0) {
					menuCopyToClipboard.setEnabled(true);
				}
				options_.connected(true);
			}
		});	
		if (b) {
			return true;
		} else {
			// A client that was created but failed to connect is closed and dropped, so client
			// stays null after a failed attempt.
			if (client != null) {
				client.close();
				client = null;
			}		
			host = null;
			return false;
		}
	}

	protected final synchronized void disconnecting() {
		// Assumes an open connection; with pinger or client null this throws.
		pinger.cancel();
		pinger = null;
		// Closing sends a Bye unless the server already sent one.
		client.close();
		client = null;
		host = null;
		removeAll();
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				button1.setEnabled(false);
				button2.setEnabled(false);
				button3.setEnabled(false);
				menuReset.setEnabled(false);
				menuCheckin.setEnabled(false);
				menuRunPause.setEnabled(false);
				menuFollowMode.setEnabled(false);
				menuZoom.setEnabled(false);
				menuCopyToClipboard.setEnabled(false);
				options_.connected(false);
				// Restores the options constants to their starting setup once disconnected.
				constants.setup();
				label.setText(ICON_EMPTY);
			}
		});	
		viewer_.checkout();
	}

	/**
	 * Trailer entries have no team and are ignored; a header entry rejects each unit row after it
	 * until the trailer, and a unit row asks the server to drop that channel.
	 */
	final synchronized void bye(Channel channel) {
		if (channel.team == null) return;
		if (channel.name == null) {
			int channels_index = channels.indexOf(channel);
			// Stops at the next entry with a null name, which for a header is its trailer, since
			// unit rows always have names.
			while (true) {
				Channel channel_ =
				  (Channel) channels.elementAt(++channels_index);
				if (channel_.name == null) break;
				bye(channel_);
			}
		} else {
			client.send(new CS.Channel(channel.t, channel.n));
		}
	}

	/**
	 * When the slot after the insertion point is the end or another team's header, no group exists
	 * for this team yet, so a header and trailer are added around the unit.
	 */
	private synchronized void add(Channel channel) {
		boolean header;
		int channels_index;
		// Example: with [(1,0),(1,3),(1,999999)] a unit (1,5) lands at index 2 before the trailer,
		// while (2,1) lands at index 3, which equals the size and starts a new group.
		channels_index = searchInsert(channel.t, channel.n);
		header = channels_index == channels.size() ||
		         ((Channel) channels.elementAt(channels_index)).n == 0;
		if (header) {
			addToList(channels_index, new Channel(channel.t, 0, channel.team, null, 0, null));
			addToList(channels_index + 1, channel);
			addToList(channels_index + 2, new Channel(channel.t, 999999, null, null, 0, null));
		} else {
			addToList(channels_index, channel);
		}
		model_update();
	}

	/**
	 * Walks back from the end and returns the index just after the last entry ordered before (t,
	 * n), so equal keys are inserted before their existing twin.
	 */
	private int searchInsert(int t, int n) {
		int channels_index = channels.size();
		while (channels_index != 0) {
			Channel c = (Channel) channels.elementAt(channels_index - 1);
			if (t > c.t) break;
			if (t == c.t && n > c.n) break;
			--channels_index;
		}
		return channels_index;
	}

	private void addToList(int index, Channel channel) {
		channels.add(index, channel);
	}

	/**
	 * Removes the unit and, if its header is now directly followed by the trailer, removes both;
	 * unknown units are ignored.
	 */
	private synchronized void remove(int t, int n) {
		int channels_index = searchRemove(t, n);
		if (channels_index < 0) return;
		channels.remove(channels_index);
		channels_index = searchRemove(t, 0);
		boolean header = ((Channel) channels.elementAt(channels_index + 1)).team == null;
		if (header) {
			// Removing twice at the same index drops the header and then the trailer that has
			// shifted into its place.
			channels.remove(channels_index);
			channels.remove(channels_index);
		}
		model_update();
	}

	/**
	 * Returns the index of the last entry matching (t, n), or -1 when none matches.
	 */
	private int searchRemove(int t, int n) {
		int channels_index = channels.size();
		while (channels_index != 0) {
			Channel c = (Channel) channels.elementAt(channels_index - 1);
			if (t == c.t && n == c.n) break;
			--channels_index;
		}
		return channels_index - 1;
	}

	private synchronized void removeAll() {
		channels.removeAllElements();
		model_update();
	}

	/**
	 * Model changes are deferred to the event thread, since callers run on the network thread.
	 */
	private void model_update() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				copy_channels_to_model();
			}
		});
	}

	/**
	 * Rebuilds the whole model from channels while holding the controller lock, so it sees a
	 * consistent list.
	 */
	private synchronized void copy_channels_to_model() {
		model.removeAllElements();
		for (int i=0; i<channels.size(); ++i) {
			model.addElement(channels.elementAt(i));
		}
	}

	/**
	 * Network agent for one connection; decodes server packets and applies them to its owner.
	 */
	private static class ControlClient extends NetAgent {

	// Data

		private boolean bye;
		/**
		 * Makes close run only once; bye is cleared when the server sent SC.Bye so no Bye is
		 * echoed back.
		 */
		private boolean closed;
		private final Controller owner;

	// Constructor

		public ControlClient(Controller owner, Address host) throws java.io.IOException {
			super(host);
			this.owner = owner;
			bye = true;
			closed = false;
		}

	// Close

		public synchronized void close() {
			if (closed) return;
			if (bye) send(new CS.Bye());
			super.close();
			closed = true;
		}

	// Receive

		public void receive(Address source, String packet) {
			// Every View in this packet gets the same arrival time.
			long now = System.currentTimeMillis();
			// A packet decodes to a chain of messages linked by next; each is detached before
			// handling so later code sees a single message.
			for (Serial message = SC.deserialize(packet); message != null; ) {
			synchronized(owner.this_) {
				Serial serial = message;
				message = message.next;
				serial.next = null;
				// Once the owner has dropped the client, remaining messages are skipped, not
				// handled.
				if (owner.client == null) continue;

				if (serial instanceof SC.Connect) {
					owner.setState(0, false);
				}

				if (serial instanceof SC.Set) {
					SC.Set set = (SC.Set) serial;
					// A null value removes the key from the constants; the options panel is
					// updated in both cases.
					if (set.value != null)
						owner.constants.put(set.key, set.value);
					else owner.constants.remove(set.key);
					owner.options_.set(set.key, set.value);
				}

				if (serial instanceof Channel) {
					Channel channel = (Channel) serial;
					// A named channel is an addition; a nameless one means the server dropped that
					// unit, so it is removed from the list and the viewer.
					if (channel.name != null) {
						owner.add(channel);
					} else {
						owner.remove(channel.t, channel.n);
						owner.viewer_.remove(channel.t, channel.n);
					}
				}

				if (serial instanceof SC.State) {
					SC.State state = (SC.State) serial;
					// The completion flag survives a pause or run change but is cleared when the
					// game returns to state 0.
					owner.setState(state.state, owner.complete && state.state != 0);
				}

				if (serial instanceof View) {					
					owner.view = (View) serial;
					owner.view.arrival = now;

					double game_duration = owner.constants.getConstant(Constants.GAME_DURATION);

					// Completion is detected by exact equality of the view time and the game
					// duration, and cleared again when a later view has another time.
					if (!owner.complete && owner.view.time == game_duration) owner.setState(owner.state, true);
					if (owner.complete && owner.view.time != game_duration) owner.setState(owner.state, false);

					owner.viewer_.view(owner.view);
				} else if (serial instanceof SC.Bye) {
					// The server ended the session, so close must not send a Bye of its own.
					bye = false;
					owner.disconnect();
				}
			}
			}
		}

	}

	/**
	 * Icon that draws a string inside a fixed width and a fixed height of 12.
	 */
	static class TextIcon implements Icon {
		private final String text;
		private final int width;
		private final int align;

		public TextIcon(String text, int width, int align) {
			this.text = text;
			this.width = width;
			this.align = align;
		}

		public int getIconWidth() {return width;}

		public int getIconHeight() {return 12;}

		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			// Positive align draws at the left, 0 centers and negative aligns right; e.g. width 30
			// and text 10 wide give dx 10 when centered and 20 when right aligned.
			int dx = align > 0 ? 0 : 
			           align == 0 ? (width - component.getFontMetrics(component.getFont()).stringWidth(text)) / 2 :
			           width - component.getFontMetrics(component.getFont()).stringWidth(text);
			graphics.setColor(component.getForeground());
			// The baseline sits 2 pixels above the icon's bottom edge.
			graphics.drawString(text, x + dx, y + getIconHeight() - 2);
		}
	}

	private class ChannelRenderer implements ListCellRenderer {

		JLabel separator = new JLabel(" ");
		JLabel team = new JLabel();
		JPanel unit = new JPanel(new GridBagLayout());
		JLabel x = new JLabel("", JLabel.RIGHT);
		JLabel position = new JLabel();
		JLabel name = new JLabel();
		JLabel host = new JLabel();

		ChannelRenderer() {
			separator.setFont(Layout.fontPlain);
			separator.setOpaque(true);
			team.setFont(Layout.fontBold);
			team.setOpaque(true);
			team.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
			x.setFont(Layout.fontBold);
			x.setPreferredSize(new Dimension(30, 0));
			position.setFont(Layout.fontPlain);
			position.setPreferredSize(new Dimension(80, 0));
			name.setFont(Layout.fontPlain);
			host.setFont(Layout.fontPlain);
			host.setPreferredSize(new Dimension(100, 0));
			unit.add(
			  x,
			  new Constraints(0, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 0))
			);
			unit.add(
			  position,
			  new Constraints(1, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 0))
			);
			unit.add(
			  name,
			  new Constraints(2, 0, 1, 1, 1, 0, new Insets(0, 0, 0, 0))
			);
			unit.add(
			  host,
			  new Constraints(3, 0, 1, 1, 0, 0, new Insets(0, 0, 0, 0))
			);
		}

		/**
		 * Trailer rows render as a blank separator, header rows as the team name, and unit rows as
		 * mark, position, name and host.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Channel c = (Channel) value;
			if (c.team == null) {
				return Layout.finishListCell(separator, list, false);
			} else if (c.name == null) {
				team.setText("   " + String.valueOf(c.team));
				team.setToolTipText("Double click to reject channels");
				return Layout.finishListCell(team, list, isSelected);
			}
			// A unit not among the viewer's checked-in channels gets a star, so it shows as not in
			// the game; with no checked-in channels no row is marked.
			if (viewer_.channels != null) {
				x.setText("*   ");
				for (int i=0; i<viewer_.channels.length; ++i)
					if (viewer_.channels[i] == c) {
						x.setText("");
						break;
					}
			} else x.setText("");
			position.setText("(unit " + String.valueOf(c.t) + " " + String.valueOf(c.n) + ")");
			name.setText(c.name);
			host.setText(c.host);
			unit.setToolTipText("Double click to reject channels");
			return Layout.finishListCell(unit, list, isSelected);
		}
	}

	/**
	 * Checkbox for one unit's debug output; its state is mirrored into the owner's debugging
	 * table.
	 */
	static class DebugMenuItem extends JCheckBoxMenuItem {

		public final Unit unit;
		private final Controller owner;

		DebugMenuItem(Controller owner, Unit unit, boolean selected) {
			// The label is the unit's name followed by two spaces.
			super(unit.name() + "  ", selected);
			this.owner = owner;
			this.unit = unit;
			addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					select(isSelected());
				}
			});
		}

		/**
		 * Records the flag and repaints the screen if visible; setSelected is called only when the
		 * box differs, so calls from the item's own listener do not repeat.
		 */
		final void select(boolean select) {
			owner.debugging.put(unit, new Boolean(select));
			if (owner.viewer_.visible()) owner.viewer_.screen.update();
			if (isSelected() != select) setSelected(select);
		}

	}

	/**
	 * Each instance zooms the screen to the fixed factor it was built with.
	 */
	private class ZoomListener implements ActionListener {

		private double zoom;

		ZoomListener(double zoom) {
			this.zoom = zoom;
		}

		public void actionPerformed(ActionEvent ae) {
			zoom(zoom);
		}

	}

	/**
	 * Shared action for toolbar buttons and menu items; what is the control number 1, 2 or 3.
	 */
	private static class ButtonListener extends AbstractAction {

		private int what;

		private final Controller owner;

		ButtonListener(Controller owner, int what) {
			this.owner = owner;
			this.what = what;
		}

		public void actionPerformed(ActionEvent e) {
			owner.control(what);
		}
	
	}
}
