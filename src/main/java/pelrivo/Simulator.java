/*
 * Thin wrapper around the simulator in pelrivo.simulator. It picks the default or a numbered port,
 * exposes its address and frame, and passes settings, options and state changes through to it.
 */
package pelrivo;

import pelrivo.layout.About;

import javax.swing.JInternalFrame;

public final class Simulator {

				/**
				 * Every public method passes its call to this instance, which is created in the
				 * constructor.
				 */
				private pelrivo.simulator.Simulator simulator = null;

				public static final int DEFAULT_PORT = 1234;

				public final String address;

				public final JInternalFrame frame;

				/**
				 * Runs the simulator alone with its frame shown; with no args the default port is
				 * used.
				 */
				public static void main(final String[] args) {
								Application.setTitle("Simulator");
								Application.setBounds();
								final String spec = About.arg(args);
								new Simulator(args.length == 0 ? null : spec, true);
				}

				public Simulator() {
								this(-1, true);
				}

				public Simulator(final int port) {
								this(port, true);
				}

				public Simulator(final boolean show) {
								this(-1, show);
				}

				/**
				 * A negative port selects the inner simulator's no-argument constructor, and any
				 * other value is passed on as the port.
				 */
				public Simulator(final int port, final boolean show) {
								if (port < 0) simulator = new pelrivo.simulator.Simulator();
								else simulator = new pelrivo.simulator.Simulator(port);
								// The address and frame are read once, after the inner simulator
								// has been built.
								address = simulator.address;
								frame = simulator.frame;
								if (show) frame.show();
				}

				/**
				 * Takes the colon form used by Session, such as ":1234".
				 */
				Simulator(final String port, final boolean show) {
								this(parse(port), show);
				}

				/**
				 * Null, text without a leading colon and non-numeric text such as ":abc" all give
				 * -1, which selects the default constructor. ":1234" gives 1234.
				 */
				private static int parse(final String port) {
								if (port == null || !port.startsWith(":")) return -1;
								try {
												return Integer.parseInt(port.substring(1));
								}
								catch (final NumberFormatException exception) {
												return -1;
								}
				}

				public void set(final String key, final String value) {
								simulator.set(key, value);
				}

				/**
				 * Whole numbers are written without a fraction, so 3.0 becomes "3" while 2.5 stays
				 * "2.5".
				 */
				public void set(final String key, final double value) {
								simulator.set(key, value == Math.round(value) ? "" + (int) value : "" + value);
				}

				public String get(final String key) {
								return simulator.get(key);
				}

				public double option(final String option) {
								return simulator.option(option);
				}

				public void state(final int state) {
								simulator.state(state);
				}

				int state() {
								return simulator.state();
				}

				public void close() {
								simulator.close();
				}

				/**
				 * Moves the simulator frame to the given desktop position.
				 */
				public void locate(final int x, final int y) {
								frame.setLocation(x, y);
				}

}
