package pelrivo.net;

/**
 * Connection links two addresses together as a connection between
 * two points, a local address and a remote address.
 * 
 */
class Connection
{
	Address local;
	Address remote;

	Connection(Address local, Address remote)
	{
		this.local = local;
		this.remote = remote;
	}

	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		if (!(object instanceof Connection))
			return false;
		Connection c = (Connection)object;
		// Null ends equal only null ends. Order matters, so (a, b) differs from (b, a).
		boolean localEqual = local != null ? local.equals(c.local) : c.local == null;

		boolean remoteEqual = remote != null ? remote.equals(c.remote) : c.remote == null;

		return localEqual && remoteEqual;
	}

	public int hashCode()
	{
		// Hashes local and then remote, in the same order that equals compares them.
		int hashCode = HashCoder.hash(23, local);
		return HashCoder.hash(hashCode, remote);
	}

	public String toString()
	{
		return new StringBuffer().append("[").append(local).
		append("<->").append(remote).append("]").toString();
	}
}
