/*
 * Groups units into a team. Adding a unit stamps the team's title on the unit's connection,
 * recomputes the team colour as the average of its units' colours and adds a row for the unit.
 * Clicking the team icon switches debugging on or off for every unit that has a debug state. The
 * header panel shows either the title or the version, author and comment fields, and it sizes
 * itself from font metrics when it is built.
 */
package pelrivo;

import pelrivo.layout.Constraints;
import pelrivo.layout.Layout;
import pelrivo.net.Address;
import pelrivo.serial.Channel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Team extends Hovlet {

				/**
				 * Icon size and spacing shared with the session rows: an icon 20 by 11 with a gap
				 * of 4 above and below.
				 */
				static final Dimension iconsize = new Dimension(20, 11);

				static final int padx = Layout.padx;

				static final int tabx = Layout.tabx;

				static final int sepy = 4;

				private final JPanel main_;

				private final JPanel icon_;

				private static final int UNIT_DISPLAY_MAX = 5;

				public final String version;

				public final String author;

				public final String comment;

				/**
				 * Stays null until a Unit is added, and then holds the average colour of the
				 * team's units.
				 */
				Color color = null;

				public Team(final String title) {
								this(title, null, null, null);
				}

				/**
				 * The team's icon panel shows the team colour and toggles debugging on click. The
				 * main panel stacks a banner, a header and then the unit rows.
				 */
				public Team(final String title, final String version, final String author, final String comment) {
								super(title, true, true);
								this.version = version;
								this.author = author;
								this.comment = comment;
								icon.add(icon_ = new TeamIconPanel(this), BorderLayout.CENTER);
								icon_.setToolTipText("Debug " + title);
								// Turns debugging on for all units if any unit with a known state
								// is off, and off only when all of them are on. For example, the
								// states true and false set both units to true. Units whose state
								// is null are skipped.
								icon_.addMouseListener(new MouseAdapter() {
												public void mouseClicked(final MouseEvent event) {
																boolean b = true;
																for (int i = 0; i < hovlets.length; i++) {
																				if (hovlets[i] instanceof Unit) {
																								final Boolean debug = ((Unit) hovlets[i]).getDebugState();
																								if (debug != null) b &= debug.booleanValue();
																				}
																}
																for (int i = 0; i < hovlets.length; i++) {
																				if (hovlets[i] instanceof Unit) {
																								final Unit unit = (Unit) hovlets[i];
																								if (unit.getDebugState() != null) unit.setDebugState(!b);
																				}
																}
												}
								});
								// The main panel gets its GridBag layout before add() appends unit
								// rows to it.
								main_ = new TeamMainPanel(this, new GridBagLayout());
								main_.add(new Banner(this), new Constraints(0, 0, 1, 1, 1, 0, null));
								main_.add(new Team_(this), new Constraints(0, 1, 1, 1, 1, 0, null));
								main_.setOpaque(false);
								main.setLayout(new GridBagLayout());
								main.add(main_, new Constraints(0, 0, 1, 1, 1, 1, null, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL));
				}

				/**
				 * Hovlets that are not units are registered but get no colour update and no row.
				 */
				public boolean add(final Hovlet hovlet) {
								final boolean added = super.add(hovlet);
								if (!(hovlet instanceof Unit)) return added;
								final Unit unit = (Unit) hovlet;
								// Stamps the team title on the unit's connection; the empty-string
								// concatenation turns a null title into "null".
								unit.connect.team = "" + title;
								int red = 0;
								int green = 0;
								int blue = 0;
								int count = 0;
								// Averages each channel with integer division over the units in
								// hovlets_. For example, red (255,0,0) and blue (0,0,255) give
								// (127,0,127).
								for (int i = 0; i < hovlets_.length; i++) {
												if (hovlets_[i] instanceof Unit) {
																final Unit subunit = (Unit) hovlets_[i];
																red += new Color(subunit.connect.color).getRed();
																green += new Color(subunit.connect.color).getGreen();
																blue += new Color(subunit.connect.color).getBlue();
																count++;
												}
								}
								if (count > 0) color = new Color(red / count, green / count, blue / count);
								// Rows are added only while at most five units are counted. The
								// row index starts at 2, after the banner and the header, plus the
								// hovlets length.
								if (count <= UNIT_DISPLAY_MAX) main_.add(new Unit_(this, unit), new Constraints(0, 2 + hovlets.length, 1, 1, 1, 0, null));
								return added;
				}

				/**
				 * True as soon as any member unit owns the address and channel; a team with no
				 * units owns nothing.
				 */
				boolean owns(final Address address, final Channel channel) {
								for (int i = 0; i < hovlets_.length; i++) {
												if (hovlets_[i] instanceof Unit && ((Unit) hovlets_[i]).owns(address, channel)) return true;
								}
								return false;
				}

				/**
				 * Unit row indented one tab deeper than a session row. Leaving it restores the
				 * colours of its direct parent, and clicking it shows the unit.
				 */
				private static class Unit_ extends JPanel {

								final Unit unit;

								final Dimension icon;

								final int padx;

								final int tabx;

								final int sepy;

								private final Team team;

								public Unit_(final Team team, final Unit unit) {
												this.team = team;
												this.icon = Team.iconsize;
												this.padx = Team.padx;
												this.tabx = Team.tabx;
												this.sepy = Team.sepy;
												this.unit = unit;
												addMouseListener(new MouseAdapter() {

																public void mouseEntered(final MouseEvent event) {
																				setBackground(Layout.colorBackgroundActive);
																				setForeground(Layout.colorForegroundActive);
																				setOpaque(true);
																}

																public void mouseExited(final MouseEvent event) {
																				setBackground(Unit_.this.getParent().getBackground());
																				setForeground(Unit_.this.getParent().getForeground());
																				setOpaque(false);
																}

																public void mouseClicked(final MouseEvent event) {
																				unit.show();
																}

												});
												// Same height as a session row: 4 + 11 - 1 + 4 = 18.
												setPreferredSize(new Dimension(0, (sepy + icon.height - 1 + sepy)));
												setFont(Layout.fontMain);
												setOpaque(false);
								}

								public void paintComponent(final Graphics graphics) {
												super.paintComponent(graphics);
												// The icon starts one tab in and the title two tabs
												// in, so unit rows sit under the team header.
												Layout.drawIcon(graphics, padx + tabx, sepy, icon.width, icon.height, new Color(unit.connect.color));
												int y = sepy + icon.height - 1;
												graphics.drawString(unit.title, padx + tabx + tabx, y);
								}

				}

				/**
				 * Header row that shows the team icon followed by the title or by aligned version,
				 * author and comment lines.
				 */
				private static class Team_ extends JPanel {

								final String VERSION = "Version:";

								final String AUTHOR = "Author:";

								final String COMMENT = "Comment:";

								/**
								 * True when at least one of version, author or comment is set; it
								 * decides between the title line and the labelled lines.
								 */
								final boolean something;

								final Dimension icon;

								final int padx;

								final int tabx;

								final int tab2;

								final int pady;

								final int taby;

								final int sepy;

								final int tabysuppl;

								private final Team team;

								public Team_(final Team team) {
												this.team = team;
												this.icon = Team.iconsize;
												this.padx = Team.padx;
												this.tabx = Team.tabx;
												this.pady = 16;
												this.taby = 16;
												this.sepy = 2;
												this.tabysuppl = 8;
												something = team.version != null || team.author != null || team.comment != null;
												// Metrics come from the team's main panel, so that
												// panel must exist before the header is built.
												final FontMetrics boldMetrics = team.main.getFontMetrics(Layout.fontMainBold);
												final FontMetrics plainMetrics = team.main.getFontMetrics(Layout.fontMain);
												int width = 0;
												int height = 0;
												// The height uses Team.sepy, which is 4, and not
												// this panel's own sepy of 2: the first baseline is
												// 4 + 11 - 1 = 14.
												height += Team.sepy + icon.height - 1;
												if (team.version != null) {
																height += taby;
																width = Math.max(width, boldMetrics.stringWidth(VERSION));
												}
												if (team.author != null) {
																height += taby;
																width = Math.max(width, boldMetrics.stringWidth(AUTHOR));
												}
												if (team.comment != null) {
																// Each comment line after the first adds one plain
																// font height on top of the 16 for the field.
																height += taby + (Layout.lines(team.comment).length - 1) * plainMetrics.getHeight();
																width = Math.max(width, boldMetrics.stringWidth(COMMENT));
												}
												// The 8 taken off here, together with the closing 4,
												// gives for example 14 + 16 + 16 - 8 + 4 = 42 for
												// version and author, and 14 + 4 = 18 for no fields.
												if (something) height -= tabysuppl;
												height += Team.sepy;
												// Values start 14 pixels past the widest bold label,
												// so they line up in one column.
												tab2 = width + 14;
												setPreferredSize(new Dimension(0, height));
												setOpaque(false);
								}

								/**
								 * Each labelled line is drawn 16 below the one before, starting on
								 * the icon's baseline. When any field is set, the title itself is
								 * not drawn.
								 */
								public void paintComponent(final Graphics graphics) {
												super.paintComponent(graphics);
												Layout.drawIcon(graphics, padx, Team.sepy, icon.width, icon.height, team.color);
												final Font boldfont = Layout.fontMainBold;
												final Font font = Layout.fontMain;
												int y = Team.sepy + icon.height - 1;
												if (!something) {
																graphics.setFont(font);
																graphics.drawString(team.title, padx + tabx, y);
												}
												else {
																if (team.version != null) {
																				graphics.setFont(boldfont);
																				graphics.drawString(VERSION, padx + tabx, y);
																				graphics.setFont(font);
																				graphics.drawString(team.version, padx + tabx + tab2, y);
																				y += taby;
																}
																if (team.author != null) {
																				graphics.setFont(boldfont);
																				graphics.drawString(AUTHOR, padx + tabx, y);
																				graphics.setFont(font);
																				graphics.drawString(team.author, padx + tabx + tab2, y);
																				y += taby;
																}
																if (team.comment != null) {
																				graphics.setFont(boldfont);
																				graphics.drawString(COMMENT, padx + tabx, y);
																				graphics.setFont(font);
																				Layout.drawText(graphics, team.comment, padx + tabx + tab2, y);
																				y += taby;
																}
												}
								}

				}

				/**
				 * Empty label that only reserves 52 pixels at the top of the team panel.
				 */
				private static class Banner extends JLabel {

								private final Team team;

								Banner(final Team team) {
												this.team = team;
												setPreferredSize(new Dimension(0, 52));
								}

				}

}
