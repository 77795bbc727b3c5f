package com.obvivio.transientstore;

/**
 * An item of the transient store: a file or folder that lives until it expires.
 */
public interface ITransientItem
{
	/**
	 * @return the id the transient manager knows the item by
	 */
	public String getId();

	/**
	 * Lets the item expire after the given number of seconds; 0 expires it now.
	 */
	public void expireIn(int seconds);

	/**
	 * Keeps the item until expireIn is called again.
	 */
	public void noExpiration();

	/**
	 * @return the path of the item on disk
	 */
	public String getPhysicalPath();
}
