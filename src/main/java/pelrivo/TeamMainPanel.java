/*
 * Panel whose preferred height is the sum of its children's preferred heights and whose width is
 * 0, so its GridBag parent sets the width.
 */
package pelrivo;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class TeamMainPanel extends JPanel {

				private final Team team;

				TeamMainPanel(final Team team, final LayoutManager layout) {
								super(layout);
								this.team = team;
				}

				/**
				 * For example, a banner of 52, a header of 18 and one unit row of 18 add up to 88.
				 */
				public Dimension getPreferredSize() {
								final Dimension dimension = new Dimension();
								for (int i = 0; i < getComponentCount(); i++)
												dimension.height += getComponent(i).getPreferredSize().height;
								return dimension;
				}

}
