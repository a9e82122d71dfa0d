/*
 * Panel that draws the team icon across its whole size in the team's average colour.
 */
package pelrivo;

import pelrivo.layout.Layout;

import java.awt.Graphics;

import javax.swing.JPanel;

class TeamIconPanel extends JPanel {

				private final Team team;

				TeamIconPanel(final Team team) {
								this.team = team;
				}

				public void paintComponent(final Graphics graphics) {
								Layout.drawIcon(graphics, null, getSize(), team.color);
				}

}
