package com.f1j.util;

/**
 * 
 * Provides access to the <code>Group</code> object.
 */
public interface GroupMember
{
	/**
	 * Retrieves the <code>Group</code> object associated with this class.
	 * 
	 * @return group
	 */
	public Group getGroup();
}
