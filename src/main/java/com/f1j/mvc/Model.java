package com.f1j.mvc;

import com.f1j.util.GroupMember;
import com.f1j.util.Lockable;

/**
 * The model of MVC views. A model is used under the lock of its group; a view takes the lock
 * through its model, and moves the depth of its lock to a new model with unwindLock and
 * rewindLock.
 */
public interface Model extends Lockable, GroupMember
{
	/**
	 * Whether the current thread holds the lock.
	 */
	public boolean hasLock();

	/**
	 * Gives the lock back completely and returns how deep it was held.
	 */
	public int unwindLock();

	/**
	 * Takes the lock again to the depth unwindLock returned.
	 */
	public void rewindLock(int iDepth);
}
