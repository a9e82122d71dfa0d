package pelrivo.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Adress is basically a host address.
 */
public class Address 
{
	/* Separates the host property from the port property of the address.
	 * 
	 * This is just the colon ':'.
	 */
	static public final char PORT = ':';

	InetAddress host = null;
	int port = 0;

	public Address(Address address)
	{
		this(address.host, address.port);
	}

	public Address(InetAddress host, int port)
	{        
		this.host = host;
		// Masking keeps the low 16 bits, so 65536 becomes 0 and 70000 becomes 4464.
		this.port = port & 0x000ffff;
	}

	/**
	 * Expects "host:port" and splits at the first colon. With no colon, an empty host, an unknown
	 * host or a non-numeric port, host stays null and port 0, so isValid() returns false.
	 */
	public Address(String string)
	{
		host = null;
		port = 0;
		int p = string.indexOf(PORT);
		if (p < 0)
			return;
		String _host = string.substring(0, p).trim().toLowerCase();
		String _port = string.substring(p + 1).trim();
		if (_host.equals(""))
			return;
		try 
		{
			// "localhost" resolves through getLocalHost(), which gives the machine's own address
			// instead of a name lookup.
			if (_host.equals("localhost"))
				host = InetAddress.getLocalHost();
			else
				host = InetAddress.getByName(_host);
			port = Integer.parseInt(_port);
		}
		catch (UnknownHostException e) 
		{
			host = null;
			port = 0;
		}
		catch (NumberFormatException e)
		{
			host = null;
			port = 0;
		}
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		if (!(object instanceof Address))
			return false;
		Address a = (Address)object;
		// Hosts compare with InetAddress.equals. Two null hosts are equal when the ports match.
		return (host == a.host || (host != null && host.equals(a.host))) && port == a.port;
	}

	public int hashCode()
	{
		// Uses the same fields as equals, so equal addresses hash alike.
		return (host == null ? 0 : host.hashCode()) + port;
	}

	/**
	 * Returns the String representation of this address.<br>
	 * 
	 * The host property is linked to the port property by the
	 * {@link #PORT PORT} character. The result is: <pre>
	 * hostname:port</pre>
	 * 
	 * @return A String representation of this address.
	 */
	public String toString()
	{
		return new StringBuffer().append(host == null ? "" : getHostName()).
		append(PORT).append(getPort()).toString();
	}

	/**
	 * Returns the host name of this address in lower case.
	 * 
	 * If the host name cannot be resolved, the IP Address String is returned.
	 */
	public String getHostName() 
	{
		if (host == null)
			return null;
		return host.getHostName().toLowerCase();
	}

	/**
	 * Returns the InetAddress of this address.
	 */
	public InetAddress getHost() 
	{
		return host;
	}

	/**
	 * Returns the port number of this address.
	 */
	public int getPort()
	{
		return port;
	}

	/** 
	 * Does checkings to see that the Address is valid.
	 * 
	 * @return false, if the Address is not correctly constructed
	 * or host is not found.
	 */
	public boolean isValid()
	{
		if (host == null)
			return false;
		else
			return true;
	}
}
