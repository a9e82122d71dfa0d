/*
 * Builds the About dialog as an internal frame on the modal layer. The frame holds a banner panel
 * that paints the logo, name and version, and a lower panel with credit text and an OK button. The
 * nested Contents panel creates the button, and the About constructor wires it to hide either the
 * given target or the frame itself. The class also holds the version strings and two small static
 * string helpers.
 */
package pelrivo.layout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

public class About {

	static private final String TITLE = "";

	public static final int DEFAULT_PORT = 1234;

	public static final String VERSION = "1.3", SUBVERSION = "2010.03.08", VERSION_COMPLETE = VERSION + " (" + SUBVERSION + ")";

	public final JInternalFrame frame;

	/**
	 * Right-aligns s so that it ends at x, by subtracting the string's width in the current font.
	 */
	static void drawStringRight(Graphics g,String s,int x,int y) {
		g.drawString(s,x-g.getFontMetrics().stringWidth(s),y);
	}

	/**
	 * Concatenates with no separator, and an empty array yields an empty string.
	 */
	static public String arg(String args[]) {	// Join an array of strings...
		String r="";
		for(int i=0;i<args.length;i++) r+=args[i];
		return r;
	}

	static class Contents extends JPanel {

		static private final int padx = 32, pady = 16;

		public final JButton button;

		public Contents() {
			super(new BorderLayout());

			JPanel banner=new JPanel() {
				public void paint(Graphics g) {
					Dimension d=getSize();
					g.setColor(Color.white);
					g.fillRect(0,0,d.width,d.height);

					int w=326,h=256;
					// The 326x256 logo is centered in the banner, then shifted 76 pixels left and
					// 10 down.
					g.drawImage(Layout.logo_png,-76+(d.width-w)/2,10+(d.height-h)/2,w,h,null);

					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

					// Pelrivo:
					g.setColor(Color.black);
					g.setFont(Layout.fontPelrivo);
					drawStringRight(g,"Pelrivo",d.width-padx,d.height-pady-20);

					// Version:
					g.setFont(Layout.fontVersion);
					drawStringRight(g,"Version "+VERSION_COMPLETE,d.width-padx,d.height-pady);

					// Line:
					g.setColor(Layout.colorBackground.darker());
					// Draws a separator along the banner's bottom pixel row, one shade darker than
					// the theme background.
					g.drawLine(0,d.height-1,d.width,d.height-1);
				}
			};
			banner.setPreferredSize(new Dimension(400,184));
			banner.setBackground(Color.white);

			// Credits:
			JPanel credits=new JPanel() {
				public void paintComponent(Graphics g) {
					super.paintComponent(g);
					Dimension d=getSize();
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g.setFont(Layout.fontAbout);
					int h=g.getFontMetrics().getAscent();
					g.drawString("Copyright (c) 2002-2010",padx,pady+h-1);
					g.drawString("Alex Example, Sam Example",padx,pady*2+h);
					g.drawString("www.project.example",padx,d.height-pady-4-1);
				}
			};

			// Buttons:
			JPanel buttons=new JPanel(new GridBagLayout());
			// Credits take all spare width (weightx 1), while the OK button keeps its natural size
			// in the bottom-right corner.
			buttons.add(credits,new Constraints(0,0,1,1,1,1,new Insets(0,0,0,0),GridBagConstraints.SOUTHWEST,GridBagConstraints.BOTH));
			buttons.add(button=new MyButton("OK",false,70),
				new Constraints(1,0,1,1,0,1,new Insets(0,0,pady,padx*3/4),GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE));

			// Main:
			add(banner,BorderLayout.NORTH);
			add(buttons,BorderLayout.CENTER);
		}

	}

	public About(Component target) {	// Target can be null
		Contents contents=new Contents();

		frame=new MyInternalFrame("",false,true,false,false);
		frame.setLayer(JLayeredPane.MODAL_LAYER);
		frame.setSize(new Dimension(400,312));
		// With no target, OK hides this frame; the listener below captures this value.
		Component t=(target==null?frame:target);
		contents.button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				t.setVisible(false);
			}
		});

		// Closing only hides the frame, so it can be shown again later.
		frame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
		Container p=frame.getContentPane();
		p.setLayout(new BorderLayout());
		p.add(contents,BorderLayout.CENTER);
	}

}
