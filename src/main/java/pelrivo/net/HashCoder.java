package pelrivo.net;

/**
 * Helps building hash codes from several fields.
 */
public class HashCoder
{
	/**
	 * Combines a running hash with the hash code of an object; a null
	 * object counts as 0.
	 */
	public static int hash(int seed, Object o)
	{
		// int overflow wraps, and the order of the calls changes the result.
		return 37 * seed + (o == null ? 0 : o.hashCode());
	}
}
