/*
 * Gives each Group its own lazily made value: the constructor reserves one shared slot index, and
 * get fills that group's slot on first use.
 */
package com.f1j.util;

public abstract class GroupLocal<T>
{
	private final int m_nIndex;
	
	public GroupLocal()
	{
		m_nIndex = Group.newGroupLocalIndex();
	}
	
	@SuppressWarnings("unchecked")
	public final T get(Group group)
	{
		T ret = (T) group.getGroupLocal(m_nIndex);
		// A stored null counts as unset, so initialValue runs again next time.
		if(ret == null)
			ret = group.setGroupLocal(
				m_nIndex, initialValue(group));
		return ret;
	}
	
	public final void set(Group group, T value)
	{ group.setGroupLocal(m_nIndex, value); }
	
	protected T initialValue(Group group)
	{ return null; }
}
