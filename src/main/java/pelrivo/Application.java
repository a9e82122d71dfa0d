/*
 * Holds the one top-level JFrame, whose content pane is a shared JDesktopPane that carries the
 * internal frames. The frame is set up once in the static initialiser. show() sizes the frame from
 * Layout on first use and makes it visible, and disposing the frame ends the JVM.
 */
package pelrivo;

import pelrivo.layout.Layout;

import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;

/**
 * The one main window: every frame lives on its desktop, and closing it ends
 * the program.
 */
public final class Application {

				public static JDesktopPane desktop = new JDesktopPane();

				static final JFrame frame = new JFrame();

				private static Rectangle bounds = null;

				static {
								desktop.setBackground(Layout.colorDesktop);
								frame.setContentPane(desktop);
								// With DISPOSE_ON_CLOSE, windowClosed fires after the frame is
								// disposed, and the listener below turns that into System.exit.
								frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
								frame.addWindowListener(new WindowAdapter() {
												public void windowClosed(final WindowEvent event) {
																exit();
												}
								});
								Layout.loadResources(frame);
								if (Layout.icon_png != null) frame.setIconImage(Layout.icon_png);
				}

				private Application() {
				}

				public static void setTitle(final String title) {
								frame.setTitle(title);
				}

				public static void setBounds() {
								setBounds(Layout.getApplicationBounds());
				}

				public static void setBounds(final Rectangle rectangle) {
								// A copy is stored, so later changes to the caller's rectangle do
								// not move the recorded bounds.
								bounds = new Rectangle(rectangle);
								frame.setBounds(bounds);
				}

				public static Rectangle getBounds() {
								// Returns null until bounds are set, and otherwise a copy that
								// callers may change freely.
								return bounds == null ? null : new Rectangle(bounds);
				}

				public static void show() {
								// Bounds come from Layout only when none were set before, so an
								// earlier setBounds call wins.
								if (bounds == null) setBounds();
								if (!frame.isVisible()) frame.setVisible(true);
				}

				public static void exit() {
								System.exit(0);
				}

}
