package com.obvivio.transientstore;

/**
 * A transient file. A file that is referenced does not expire until every reference is removed.
 */
public interface ITransientFile extends ITransientItem
{
	public void addReference();

	public void removeReference();
}
