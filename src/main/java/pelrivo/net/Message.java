package pelrivo.net;

/**
 * Message is one line of data sent from a sender to a receiver.
 */
public class Message
{
	public Address sender;
	public Address receiver;
	public String data;

	/**
	 * Nothing is checked here; any field may be null.
	 */
	public Message(Address sender, Address receiver, String data)
	{
		this.sender = sender;
		this.receiver = receiver;
		this.data = data;
	}
}
