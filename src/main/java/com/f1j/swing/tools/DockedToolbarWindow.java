/*
 * Hosts the toolbar panel inside one docking area: the constructor adds it to the area hidden,
 * restoreClient and removeClient attach or detach the panel, and ordering, position and default
 * floating coordinates are delegated to that area.
 */
package com.f1j.swing.tools;

import com.f1j.swing.common.JDKAdapter;
import com.f1j.util.Group;

import java.awt.BorderLayout;
import java.awt.Component;

public class DockedToolbarWindow extends AbstractDockedWindow
{
	private DockingArea	m_dockingArea;
	private boolean 	m_bTopSide;
	private Component	m_client;

	public DockedToolbarWindow(Group group, Component client,
							   DockingArea dockingArea, int nPosition)
	{
		super(nPosition);
		setLayout(new BorderLayout());
		m_client = client;
		m_dockingArea = dockingArea;
		// Side 0 of the docking area counts as the top.
		m_bTopSide = dockingArea.getSide() == 0;
		setVisible(false);
		JDKAdapter.getJDKAdapter().setFocusable(this, false);
		dockingArea.dock(this);
	}

	void restoreClient()
	{
		add(m_client);
	}

	void removeClient()
	{
		remove(m_client);
	}

	public void setVisible(boolean b)
	{
		super.setVisible(b);
		// The host is focusable only while shown, so a hidden host cannot take focus.
		JDKAdapter.getJDKAdapter().setFocusable(this, b);
	}

	boolean canMoveUp()
	{
		return m_dockingArea.canMoveUp(this);
	}

	boolean canMoveDown()
	{
		return m_dockingArea.canMoveDown(this);
	}

	void moveUp()
	{
		m_dockingArea.moveUp(this);
	}

	void moveDown()
	{
		m_dockingArea.moveDown(this);
	}

	int getPosition()
	{
		return m_dockingArea.getPosition(this);
	}

	int getDefaultX(int nWidth)
	{
		return m_dockingArea.getDefaultX(nWidth);
	}

	int getDefaultY(int nHeight)
	{
		return m_dockingArea.getDefaultY(nHeight);
	}
}
