package com.f1j.mvc;

import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.SharedObj;

/**
 * Base of the models, and the plain model of a view that needs nothing but a group: a model
 * belongs to a group, and its lock is the group's lock.
 */
public class ModelImpl extends SharedObj implements ModelPvt
{
	private Group m_group;

	public ModelImpl()
	{
	}

	/**
	 * A copy belongs to the group of its source.
	 */
	protected ModelImpl(ModelImpl src, CopyInfo ci)
	{
		super(src, ci);
		m_group = src.m_group;
	}

	public Group getGroup()
	{
		return m_group;
	}

	public void setGroup(Group group)
	{
		m_group = group;
	}

	/**
	 * Joins the group, or a new group of its own if group is null.
	 */
	public void joinGroup(Group group)
	{
		setGroup(group == null ? new Group() : group);
	}

	/**
	 * Leaves the group; the model has none afterwards.
	 */
	public void quitGroup()
	{
		setGroup(null);
	}

	public void getLock()
	{
		m_group.getLock();
	}

	public void releaseLock()
	{
		m_group.releaseLock();
	}

	public boolean hasLock()
	{
		return m_group.hasLock();
	}

	public int unwindLock()
	{
		return m_group.unwindLock();
	}

	public void rewindLock(int iDepth)
	{
		m_group.rewindLock(iDepth);
	}

	/**
	 * Checks the model's state; returns true so that it can be called in an assert.
	 */
	public boolean assertValid()
	{
		assert assertValidImpl();
		return true;
	}
}
