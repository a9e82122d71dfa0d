/*
 * Moves text messages between a local and a remote address, either over a TCP stream or through
 * in-process queues. Every socket registers a Vector queue in the shared table under its
 * Connection, and receive() only ever takes from that queue. In FULL or SMART mode a reader thread
 * started by initialize() turns each line of the stream into a queued Message. In VIRTUAL mode
 * send() appends straight to the peer's queue. A null entry marks the end of a queue: close() and
 * a failed reader both add one, and receive() turns it into a SocketException.
 */
package pelrivo.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Socket class enables sending and receiving messages between addresses.
 */
public class Socket implements Runnable
{
	public static final int FULL = 0;
	public static final int SMART = 1;
	public static final int VIRTUAL = 2;
        
        /**
         * Network type is configured with this. 
         * 
         * Default value is SMART.
         */
	public static int network = SMART;

	/**
	 * Counter for the ports of virtual sockets, starting from zero.
	 */
	private static int port = 0;

	public static final int PING_EVERY = 500;
	public static final int PING_TIMEOUT = 5000;

	/**
	 * Maps each Connection to its Vector of pending Message objects; access to the table is
	 * synchronized on the table itself.
	 */
	static Hashtable local = new Hashtable();
	/**
	 * Milliseconds a closed socket's queue stays in the table before the keep-local thread removes
	 * it.
	 */
	private static final int KEEP_LOCAL_AFTER_CLOSE = 10000;

	static ThreadGroup group = new ThreadGroup("net");
	static PrintStream log = null;
	
	private Address localAddress = null;
	private Address remoteAddress = null;
	private int timeout = 0;
	Connection connection;

	//network Socket data
	private java.net.Socket socket = null;
	private boolean closed = false;
        
        /*
         * Observation tag of this socket.
         */
	public String observe = null;

	/**
	 * For port 5000 and name "Socket" this gives ":5000 Socket".
	 */
	static String thread(String name, Address address)
	{
		return new StringBuffer().append(":").append(address.getPort()).
			append(" ").append(name).toString();
	}

	/**
	 * For id 3 and port 5000 this gives "-3 :5000".
	 */
	static String threadNameSuffix(int id, int port)
	{
		return new StringBuffer().append("-").append(id).append(" :").
			append(port).toString();
	}

	Socket(java.net.Socket socket) throws IOException
	{
		this.socket = socket;
		initialize();
	}

	Socket(Address local, Address remote) 
	{
		this.socket = null;
		remoteAddress = remote;
		localAddress = local;
		connection = new Connection(localAddress, remoteAddress);
		putLocal(connection);                        
	}

	Socket(Address remote) throws IOException
	{
		if (network == FULL || network == SMART)
		{
			socket = new java.net.Socket(remote.getHost(), remote.getPort());
			initialize();
		}
		else
		{
			this.socket = null;
			remoteAddress = remote;
			synchronized (local)
			{
				// Locking the table keeps two threads from taking the same number: the first
				// virtual socket gets port 1, the next 2.
				localAddress = new Address(InetAddress.getLocalHost(), ++port);
			}
			// Sender and receiver are both the remote address, so send() puts this on the queue
			// keyed (remote, remote), which Server.run reads; the data is this socket's local
			// address, which the server parses back into an Address.
			Message localMessage = new Message(remoteAddress, remoteAddress,
					localAddress.toString());
			send(localMessage);
			connection = new Connection(localAddress, remoteAddress);
			putLocal(connection);
		}
	}

	private void initialize() throws IOException
	{
		if (network == FULL || network == SMART)
		{
			socket.setTcpNoDelay(true);
			localAddress = new Address(socket.getLocalAddress(), socket.getLocalPort());
			remoteAddress = new Address(socket.getInetAddress(), socket.getPort());
		        connection = new Connection(localAddress, remoteAddress);
		        putLocal(connection);
		        new Thread(group, this, thread("Socket", localAddress)).start();
		}
	}

	public String toString()
	{
		return new StringBuffer().append("[").append(localAddress).
			append("<->").append(remoteAddress).append("]").toString();
	}

	/**
	 * Closes this socket and drops its local queue after a delay.
	 */
	void close() throws IOException
	{
		if (closed)
			return;
		Vector fifo = getLocal(connection);
		synchronized (fifo)
		{
			// The null marker wakes a thread blocked in receive() and makes it throw.
			fifo.addElement(null);
			fifo.notifyAll();
		}
		new Thread(group, thread("keep local", localAddress)) 
		{
			public void run()
			{
				try { sleep(KEEP_LOCAL_AFTER_CLOSE); }
				catch (InterruptedException e) {}
				local.remove(connection);
			} 
		}.start();
		if (socket != null)
			socket.close();
		closed = true;
	}

	Address getLocalAddress()
	{
		if (localAddress == null)
			return null;
		else
			return new Address(localAddress);
	}

	Address getRemoteAddress()
	{
		if (remoteAddress == null)
			return null;
		else
			return new Address(remoteAddress);
	}

	void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	static Vector getLocal(Connection c)
	{
		synchronized (local)
		{
			Vector fifo = (Vector)local.get(c);
			if (fifo != null)
				return fifo;
			if (network == VIRTUAL)
			{
				fifo = new Vector();
				local.put(c, fifo);
				return fifo;
			}
			return null;
		}
	}

	static void putLocal(Connection c)
	{
		synchronized (local)
		{
			if (local.get(c) == null) 
				local.put(c, new Vector());
		}
	}

	void send(Message message) throws IOException
	{
		// Reversed key: the peer's queue is keyed by its own local address (the message receiver)
		// first, then its remote address (the sender).
		Vector fifo = getLocal(new Connection(message.receiver, message.sender));
		// SMART uses the queue only when the peer's connection is registered in this process;
		// otherwise it writes to the stream.
		if (network == VIRTUAL || (network == SMART && fifo != null))
		{
			synchronized (fifo)
			{
				fifo.addElement(message);
				fifo.notifyAll();
			}
		}
		else if (network == FULL || network == SMART)
		{
			try
			{
				PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
				writer.println(message.data);
				writer.flush();
				// The writer keeps its own errors: a failed write is raised here for the caller.
				if (writer.checkError())
					throw new IOException("write failed " + this);
			}
			catch (Exception e)
			{
				throw new IOException(e.toString());
			}
		}
	}

	Message receive() throws IOException
	{
		Vector fifo = getLocal(connection);
		if (fifo == null)
			throw new SocketException();
		Message message = null;
		for (;;)
		{
			synchronized (fifo)
			{
				if (fifo.isEmpty())
				{
					try 
					{ 
						// A timeout of 0 waits until notified; otherwise, for example 3000 ms, an
						// empty queue after waking throws InterruptedIOException.
						fifo.wait(timeout);
					}
					catch (InterruptedException e) {}
					if (fifo.isEmpty())
						throw new InterruptedIOException();
				}
				else
				{
					message = (Message)fifo.elementAt(0);
					fifo.removeElementAt(0);
					break;
				}
			}
		}
		// The null marker came from close() or a failed reader thread.
		if (message == null) //closed before receive()
			throw new SocketException();
		if (log != null)
			log.println(new StringBuffer().append("[").append(localAddress).
					append("]<-[").append(message.sender).append("] ").
					append(message.data).toString());
		return message;
	}

	public void run()
	{
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		// Reads the table directly, so a missing entry ends the thread at once instead of creating
		// a queue.
		Vector fifo = (Vector)local.get(connection);
		if (fifo == null)
		{
			return;
		}
		BufferedReader reader;
		String data;
		try
		{
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for(;;)
			{
				Thread.yield();
				data = null;
				// The end of the stream means the peer closed: it ends the loop like a failure.
				if ((data = reader.readLine()) == null)
					throw new SocketException();

				synchronized (fifo)
				{
					// The peer is the sender and this socket the receiver, matching what receive()
					// returns.
					fifo.addElement(new Message(remoteAddress, localAddress, data));
					fifo.notifyAll();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including the end of the stream, queues the null marker so the next
			// receive() throws.
			synchronized (fifo)
			{
				fifo.addElement(null);
				fifo.notifyAll();
			}
		}
	}
}
