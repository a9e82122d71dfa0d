package pelrivo.net;

import java.io.IOException;

/**
 * Receiver gets the messages and the exceptions of a {@link NetAgent}.
 */
public interface Receiver
{
	/**
	 * Gets one line of data together with the address it came from.
	 */
	void receive(Address sender, String data);

	void catchIOException(IOException exception, String place);
}
