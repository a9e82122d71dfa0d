package pelrivo;

/**
 * The program embedded in a page; <code>applet</code> is set once it is
 * initialised.
 */
public class Applet extends java.applet.Applet {

				/**
				 * Null until init runs; each later init replaces the earlier instance.
				 */
				static Applet applet = null;

				public void init() {
								applet = this;
				}

}
