/*
 * A JButton in the button font with no side margins, whose preferred width is fixed while its
 * height comes from the look and feel.
 */
package pelrivo.layout;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * A button of a given preferred width.
 */
public class MyButton extends JButton {

	private final int width;

	public MyButton(String text,boolean flag,int width) {
		super(text);
		this.width=width;
		setFont(Layout.fontButton);
		setMargin(new Insets(2,0,2,0));
	}

	public Dimension getPreferredSize() {
		return new Dimension(width,super.getPreferredSize().height);
	}

}
