/*
 * Panel that reports a preferred height equal to the sum of its children's preferred heights and a
 * width of 0, leaving the width to the enclosing GridBag fill.
 */
package pelrivo;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class SessionMainPanel extends JPanel {

				private final Session session;

				SessionMainPanel(final Session session, final LayoutManager layout) {
								super(layout);
								this.session = session;
				}

				/**
				 * For example, a banner of 52 and two rows of 18 give a preferred size of 0 by 88.
				 */
				public Dimension getPreferredSize() {
								final Dimension dimension = new Dimension();
								for (int i = 0; i < getComponentCount(); i++)
												dimension.height += getComponent(i).getPreferredSize().height;
								return dimension;
				}

}
