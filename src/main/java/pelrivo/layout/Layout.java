/*
 * Holds the look-and-feel values and drawing helpers: fonts and colors from the default Metal
 * theme, window sizes, image loading, window placement, text splitting and formatting,
 * sphere-to-screen mapping and depth-based color fading. Fonts derive from the theme's fonts at
 * class load. icon_png and logo_png stay null until loadResources has run for a non-applet
 * component.
 */
package pelrivo.layout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalTheme;

public class Layout {

	// L&F:
	public static final MetalTheme theme=new DefaultMetalTheme();

	// Tooltips:
	public static final boolean TOOLTIPS=true;

	// Fonts:
	public static final String SANSSERIF="Dialog",MONOSPACED="DialogInput";
	public static final Font fontControl=theme.getControlTextFont();
	public static final Font fontUser=theme.getUserTextFont();
	public static final Font fontSymbol=new Font(MONOSPACED,Font.ITALIC,fontUser.getSize());
	public static final Font fontFixed=new Font(MONOSPACED,Font.PLAIN,fontUser.getSize());
	public static final Font fontPlain=fontUser.deriveFont(Font.PLAIN);
	public static final Font fontBold=fontUser.deriveFont(Font.BOLD);
	public static final Font fontItalic=fontUser.deriveFont(Font.ITALIC);
	/**
	 * This font is one point smaller than the user font. The menu, debug, main, version and about
	 * fonts reuse it, and the banner and name fonts are two and three times its size.
	 */
	public static final Font fontSmall=fontUser.deriveFont(Font.PLAIN,fontUser.getSize2D()-1);

	// My.Whatever:
	public static final Font fontMenu=fontSmall;
	public static final Font fontButton=fontControl;
	public static final Font fontCombo=fontPlain;
	public static final Font fontViewer=fontControl;
	public static final Font fontDebug=fontSmall;

	// GUI:
	public static final Font fontBanner=new Font(SANSSERIF,Font.BOLD|Font.ITALIC,2*fontSmall.getSize());
	public static final Font fontMain=fontSmall;
	public static final Font fontMainBold=fontSmall.deriveFont(Font.BOLD);
	public static final Font fontPelrivo=new Font(SANSSERIF,Font.BOLD|Font.ITALIC,3*fontSmall.getSize());
	public static final Font fontVersion=fontSmall;
	public static final Font fontAbout=fontSmall;
	public static final Color colorBackground=theme.getControl();
	public static final Color colorForeground=theme.getControlTextColor();
	public static final Color colorBackgroundActive=theme.getPrimaryControlDarkShadow();
	public static final Color colorForegroundActive=theme.getPrimaryControlHighlight();
	public static final Color colorDesktop=theme.getWindowTitleBackground();
	public static final Color colorAboutBanner=theme.getWindowBackground();
	public static final Color colorSpace=new Color(0x18183c);
	public static final Color colorGlobe=new Color(0x2e365a);

	// Resources:
	public static Image icon_png=null,logo_png=null;

	// Dimensions:
	public static final int BROWSER_WIDTH=400,BROWSER_HEIGHT=342,
													SIMULATOR_HEIGHT=180,CONTROLLER_HEIGHT=120,
													SPACING=10;
	private static final Insets APPLICATION_INSETS=new Insets(50,40,70,40);

	// Distances:
	public static final int BANNER=40,
												padx=12,tabx=30,pady=12,RESOLUTION=60;

	// Load resources from files:
	private static Image load(String s,Component src) {
		// getImage loads lazily, so the MediaTracker blocks until the image has finished loading.
		// An interruption is swallowed and the image is returned as it is.
		Image i=Toolkit.getDefaultToolkit().getImage(ClassLoader.getSystemResource(s));
		if(i==null) return null;
		MediaTracker t=new MediaTracker(src);
		t.addImage(i,0);
		try {
			t.waitForID(0);
		}
		catch(InterruptedException e) {
		}
		return i;
	}
	public static void loadResources(Component c) {
		if(c instanceof pelrivo.Applet) return;
		icon_png=load("resources/icon.png",c);
		logo_png=load("resources/logo.png",c);
	}

	// Helper methods:
	public static Rectangle getApplicationBounds() {
		Dimension s=Toolkit.getDefaultToolkit().getScreenSize();
		// On a 1920x1080 screen this gives x=40, y=50, width 1840 and height 960.
		Dimension d=new Dimension(s.width-APPLICATION_INSETS.left-APPLICATION_INSETS.right,s.height-APPLICATION_INSETS.top-APPLICATION_INSETS.bottom);
		return new Rectangle(APPLICATION_INSETS.left,APPLICATION_INSETS.top,d.width,d.height);
	}

	public static Rectangle center(Dimension r,Dimension d) {
		return center(new Rectangle(r),d);
	}

	public static Rectangle center(Rectangle r,Dimension d) {	// Places a window of size d centered in the Rectangle r.
		// Integer halving rounds the offset down; for r=(0,0,100,100) and d=50x30, the window
		// lands at (25,35).
		Point p=new Point(r.x+(r.width-d.width)/2,r.y+(r.height-d.height)/2);
		return new Rectangle(p,d);
	}

	/**
	 * Changes r in place, first shrinking it to fit and then shifting it inside. For example,
	 * bounds (0,0,100,100) and r (80,10,50,50) give (50,10,50,50).
	 */
	public static Rectangle fit(Rectangle bounds,Rectangle r) {
		if(r.width>bounds.width) r.width=bounds.width;
		if(r.height>bounds.height) r.height=bounds.height;
		if(r.x<bounds.x) r.x=bounds.x;
		if(r.y<bounds.y) r.y=bounds.y;
		if(r.x+r.width>bounds.x+bounds.width) r.x=bounds.x+bounds.width-r.width;
		if(r.y+r.height>bounds.y+bounds.height) r.y=bounds.y+bounds.height-r.height;
		return r;
	}

	// Special JList:
	public static JComponent finishListCell(JComponent component,JList list,boolean selected) {
		// Selected cells take the theme's primary control and user text colors, and other cells
		// copy the list's colors. The enabled state follows the list in both cases.
		if(selected) {
			component.setBackground(Layout.theme.getPrimaryControl());
			component.setForeground(Layout.theme.getUserTextColor());
		}
		else {
			component.setBackground(list.getBackground());
			component.setForeground(list.getForeground());
		}
		component.setEnabled(list.isEnabled());
		return component;
	}

	// Draw a banner:
	public static void drawBanner(Graphics g0,Dimension d,String title,String filename,boolean underline) {
		Rectangle r=new Rectangle(0,0,d.width,d.height);
		// Draws on a copy so the font and antialiasing changes do not leak into the caller's
		// Graphics, and the copy is disposed at the end.
		Graphics2D g=(Graphics2D)g0.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(Layout.fontBanner);
		g.drawString(title,r.x+Layout.padx,BANNER-8);
		g.setFont(Layout.fontItalic);
		int w=g.getFontMetrics(g.getFont()).stringWidth(filename);
		// The title sits at the left margin and the filename is right-aligned at the right margin,
		// both on the baseline 8 pixels above BANNER.
		g.drawString(filename,r.x+r.width-Layout.padx-w,BANNER-8);
		if(underline) g.drawLine(r.y+Layout.padx,BANNER-1,r.x+r.width-Layout.padx,BANNER-1);
		g.dispose();
	}

	// Icon:
	public static void drawIcon(Graphics g,Point p,Dimension d,Color c) {
		if(p==null) p=new Point();
		if(d==null) d=new Dimension();
		drawIcon(g,p.x,p.y,d.width,d.height,c);
	}

	public static void drawIcon(Graphics g,int x,int y,int w,int h,Color c) {
		// A null color draws nothing at all, not even the border.
		if(c==null) return;
		Color backup=g.getColor();
		g.setColor(c);
		g.fillRect(x,y,w,h);
		g.setColor(Color.black);
		g.drawRect(x,y,w-1,h-1);
		g.setColor(backup);
	}

	public static void drawIcon(Graphics g,int x,int y,int w,int h) {
		Color backup=g.getColor();
		g.setColor(Color.black);
		g.drawRect(x,y,w-1,h-1);
		g.setColor(backup);
	}

	// Text:
	public static void drawText(Graphics g,String text,int x,int y) {
		if(text==null || text.equals("")) return;
		int h=g.getFontMetrics(g.getFont()).getHeight();
		String t[]=lines(text);
		for(int i=0;i<t.length;i++) g.drawString(t[i],x,y+i*h);
	}

	public static String[] lines(String text) {
		Vector todo=new Vector();
		// The appended newline makes the loop collect the last segment too: "a\nb" gives
		// ["a","b"], "a\n" gives ["a",""], and "" gives [""].
		String text2=text+"\n";
		while(!text2.equals("")) {
			int i=text2.indexOf("\n");
			String t=text2.substring(0,i);
			text2=text2.substring(i+1);
			todo.addElement(t);
		}
		String r[]=new String[todo.size()];
		for(int i=0;i<r.length;i++) r[i]=(String)todo.elementAt(i);
		return r;
	}

	// Numbers and time:
	public static String getNumbered(int n,String s) {
		// Appends "s" only when n is not 1, as in 1 file, 0 files, 2 files.
		return n+" "+s+(n!=1?"s":"");
	}

	public static String getTitle(String s) {
		return s;
	}

	public static String getTimeString(double f) {
		// Rounds to tenths of a second, then formats m:ss.t; 83.47 gives ms=83500 and "1:23.5".
		// Minutes are not padded or capped.
		int ms=(int)Math.round(10*f)*100;
		return ms/60000+":"+ms/10000%6+ms/1000%10+"."+ms/100%10;
	}

	public static String getTimeStringInteger(double f) {
		int ms=(int)Math.round(10*f)*100;
		// Uses the same rounding without the tenth digit, so 83.47 gives "1:23", and 83.97 rounds
		// to 84.0 and gives "1:24".
		return ms/60000+":"+ms/10000%6+ms/1000%10;
	}

	public static String getHertzString(double f) {
		return "@ "+(int)Math.round(f)+" Hz";
	}

	public static String getZoomString(double f) {
		int ms=(int)Math.round(100*f);
		// Always shows two decimals: 1.5 gives "@ 1.50" and 0.256 gives "@ 0.26".
		return "@ "+ms/100+"."+ms/10%10+ms%10;
	}

	// 3D <-> 2D:
	public static Point scale(double f,pelrivo.math.Vector q) {
		// Screen x comes from -y and screen y from -x, so with f=100 and q=(0.5,0.2,z) the point
		// is (-20,-50), and z is ignored.
		return new Point((int)(-f*q.y),(int)(-f*q.x));
	}

	public static Point2D scale2(double f,pelrivo.math.Vector q) {
		return new Point2D.Double(-f*q.y,-f*q.x);
	}

	public static AffineTransform transform(pelrivo.math.Matrix M) {
		// Applies the same swap and negation to matrix columns a and b, with column c as the
		// translation.
		return new AffineTransform(-M.a.y,-M.a.x,-M.b.y,-M.b.x,-M.c.y,-M.c.x);
	}

	// Color:
	public static Color fade(Color c1,Color c2,double x) {
		final double EPSILON=0.02;
		// Weights within 0.02 of 0 or 1 snap to the pure end color, and a null color yields the
		// other one.
		if(x<EPSILON) x=0;
		if(x>1-EPSILON) x=1;
		return (c1==null?c2:
						c2==null?c1:new Color((int)(x*c2.getRed()+(1-x)*c1.getRed()),
						(int)(x*c2.getGreen()+(1-x)*c1.getGreen()),
						(int)(x*c2.getBlue()+(1-x)*c1.getBlue())));
	}

	public static Color color(Color fore,Color back,double z) {
		if(fore==null) return back;
		final double SPHERE_COLOR_DARKEST=0.1,SPHERE_COLOR_RANGE=0.35;
		if(z>1) z=1;
		if(z<-1) z=-1;
		// Front points (z>0) use weights from 0.65 up to 1 at z=1, and others from 0.1 at z=-1 to
		// 0.45 at z=0; for example, z=0.5 gives 0.825.
		return fade(back,fore,(z>0?1-SPHERE_COLOR_RANGE*(1-z):SPHERE_COLOR_DARKEST+SPHERE_COLOR_RANGE*(1+z)));
	}

}
