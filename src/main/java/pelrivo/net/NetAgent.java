package pelrivo.net;

import java.io.IOException;

/**
 * NetAgent enables easy networking using a client server or peer to peer
 * setup by using Socket and Server classes.
 *
 * <br>Received messages and exceptions are passed to a {@link Receiver};
 * by default the agent itself acts as its receiver.
 * 
 * @see pelrivo.net.Socket
 * @see pelrivo.net.Server
 * @see pelrivo.net.Address
 */
public class NetAgent implements Receiver
{
	public Socket socket = null;
	private Receiver receiver = null;
	private boolean closed = false;
	private static final int TIMEOUT = 3000;
		
	public void receive(Address sender, String data) {}

	/**
	 * Catching exceptions.
	 */
	public void catchIOException(IOException exception, String place)
	{
		if (Socket.log != null)
			Socket.log.println(new StringBuffer().
				append("").append(socket).append(" exception (").
				append(exception).append(") in ").append(place).toString());
	}

	/**
	 * Constructor for an already connected socket.
	 * 
	 * Starts a ReceiverThread that listens to the socket.
	 * 
	 * @param socket connected socket
	 */
	public NetAgent(Socket socket)
	{
		this(socket, null);
		// The socket constructor starts listening at once. The address constructor does not; its
		// receiver thread starts only after connect() gets a reply.
		new ReceiverThread(this).start();
	}

	/**
	 * Constructor, opens a socket to the given address.
	 * 
	 * @param address to get a socket from
	 */
	public NetAgent(Address address) throws IOException
	{
		this(address, null);
	}

	/**
	 * Constructor, sets receiver.
	 * 
	 * @param socket to use
	 * @param receiver receiver, or null for this agent
	 */
	private NetAgent(Socket socket, Receiver receiver)
	{
		// A null receiver makes this agent handle its own messages and exceptions.
		this.receiver = receiver != null ? receiver : this;
		this.socket = socket;
	}

	/**
	 * Constructor, sets receiver.
	 * 
	 * @param address to get socket from
	 * @param receiver receiver, or null for this agent
	 */
	private NetAgent(Address address, Receiver receiver) throws IOException
	{
		this.receiver = receiver != null ? receiver : this;
		socket = new Socket(address);
	}

	public void send(Object object)
	{
		try
		{
			Message message = new Message(socket.getLocalAddress(), 
					socket.getRemoteAddress(), object.toString());
			socket.send(message);
		} catch (IOException e) { receiver.catchIOException(e, "send"); }
	}

	/**
	 * Handshake: sends data to the address and waits up to TIMEOUT (3000 ms) for one reply. The
	 * reply reaches the receiver before the receiver thread starts, so it is not read twice.
	 * Returns false on an invalid address or any IOException, including a timeout.
	 */
	public boolean connect(Address address, Object data)
	{            
		if (!address.isValid())
			return false;
		try
		{
			Message message = new Message(socket.getLocalAddress(), 
					address, data.toString());
			socket.send(message);
			socket.setTimeout(TIMEOUT);
			message = socket.receive();
			// A timeout of 0 makes later receives wait until a message arrives.
			socket.setTimeout(0); //block
			receiver.receive(message.sender, message.data);
			new ReceiverThread(this).start();
		} 
		catch (IOException e) 
		{ 
			receiver.catchIOException(e, "connect"); 
			return false; 
		}
		return true;
	}

	/**
	 * Both a caller and the receiver thread's finally may call this. The flag lets only the first
	 * call close the socket.
	 */
	public synchronized void close()
	{
		if (closed)
			return;
		try
		{
			if (socket != null)
				socket.close();
		} 
		catch (IOException e) 
		{ 
			receiver.catchIOException(e, "close"); 
		}
		closed = true;
	}

	/**
	 * Receives messages and passes them to the receiver.
	 */
	static class ReceiverThread extends Thread
	{
		private NetAgent agent;

		ReceiverThread(NetAgent agent)
		{
			super(Socket.group, Socket.thread("Receiver", agent.socket.getLocalAddress()));
			setPriority(Thread.NORM_PRIORITY);
			this.agent = agent;
		}

		public void run()
		{
			try
			{
				Message message = null;
				// Ends only on IOException. Socket.receive throws it when it reads the close
				// marker or the read fails.
				for (;;)
				{
					Thread.yield();
					message = agent.socket.receive();
					agent.receiver.receive(message.sender, message.data);
				}
			} 
			catch (IOException e) 
			{ 
				agent.receiver.catchIOException(e, "receive");
			}
			finally 
			{ 
				// Whatever stops the loop, the agent is closed.
				agent.close();
			}
		}
	}
}
