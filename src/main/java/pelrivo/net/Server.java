package pelrivo.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

/** 
 * Server listens to new connections that clients make. 
 * 
 * Server is instantiated with a port number and listens on it.
 *
 * @see pelrivo.net.Socket, pelrivo.net.Address
 */
public class Server implements Runnable
{
	private ServerSocket serverSocket = null;
	private Address serverAddress = null;
	private static final int TIMEOUT = 4000;
	
	public void connection(Address address, String data, Socket socket) {}

	public void catchIOException(IOException exception, String place)
	{
		if (Socket.log != null)
			Socket.log.println(new StringBuffer().append("Server exception (").
				append(exception).append(") in ").append(place).toString());
	}

	/**
	 * Constructor instantiates a new Server listening on the given port.
	 *
	 * @param port port for server to listen on
	 */
	public Server(int port) throws IOException
	{
		// Without SMART or FULL no real socket is bound. The address is the local host with the
		// given port, and run() reads connection requests from the in-process queue for
		// (serverAddress, serverAddress).
		if (Socket.network != Socket.SMART && Socket.network != Socket.FULL)
		{
			serverAddress = new Address(InetAddress.getLocalHost(), port);
		}
		else
		{
			try
			{

				// If the requested port cannot be bound, port 0 lets the system choose one, and
				// serverAddress records the port actually bound.
				try
				{
					serverSocket = new ServerSocket(port, 0, InetAddress.
							getLocalHost());
				}
				catch (IOException e1)
				{
					// try another server port number
					serverSocket = new ServerSocket(0, 0, InetAddress.
							getLocalHost());
				}
				if (serverSocket != null)
					serverAddress = new Address(serverSocket.getInetAddress(), 
							serverSocket.getLocalPort());
			}
			catch (IOException e)
			{
				catchIOException(e, "contructor");
				throw e;
			}
		}
		// The listening thread starts inside the constructor, so connection() may run before a
		// subclass constructor has finished.
		new Thread(Socket.group, this, "SERVER").start();
	}
	
	public synchronized void close()
	{
		try
		{
			if (serverSocket != null)
				serverSocket.close();
		} 
		catch (IOException e) 
		{ 
			catchIOException(e, "close"); 
		}
	}

	public Address getAddress()
	{
		return new Address(serverAddress);
	}

	public void run()
	{
		if (Socket.network != Socket.SMART && Socket.network != Socket.FULL)
		{
			Socket localSocket = null;
			// A virtual client Socket posts its local address to this (remote, remote) queue.
			Vector fifo = Socket.getLocal(new Connection(serverAddress , serverAddress));
			if (fifo != null)
			{
				for (;;)
				{
					synchronized (fifo)
					{
						if (fifo.isEmpty())
						{
							try 
							{ 
								// wait(0) blocks until another thread notifies.
								fifo.wait(0);
							}
							catch (InterruptedException e) {}
							continue;
						}
					}
					Message message = (Message)fifo.elementAt(0);
					fifo.removeElementAt(0);
					// the request carries the client's local address
					localSocket = new Socket(serverAddress, new Address(message.data));
					try
					{
						// The client's first message must arrive within TIMEOUT (4000 ms).
						// Otherwise the error is logged, the socket closed and the next request is served.
						localSocket.setTimeout(TIMEOUT);
						message = localSocket.receive();
						localSocket.setTimeout(0); //block
						connection(message.sender, message.data, localSocket);
					}
					catch (IOException e)
					{
						catchIOException(e, "run");
						try { localSocket.close(); } catch (IOException e1) {}
					}
				}
			} 
		}
		else
		{
			Socket socket;
			while (true)
			{
				socket = null;
				try 
				{
					// accept() blocks. Any IOException is logged and the loop accepts again, until
					// close() has closed the server socket. A client that sends no first line is closed.
					socket = new Socket(serverSocket.accept());
					socket.setTimeout(TIMEOUT);
					Message message = socket.receive();
					socket.setTimeout(0); //block
					connection(message.sender, message.data, socket);
				} 
				catch (IOException e)
				{
					catchIOException(e, "run");
					if (socket != null) try { socket.close(); } catch (IOException e1) {}
					if (serverSocket.isClosed()) return;
				}
			}
		}
	}
}
