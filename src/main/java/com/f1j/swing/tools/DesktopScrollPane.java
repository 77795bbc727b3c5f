package com.f1j.swing.tools;

import java.awt.Component;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Contains a JDesktopPane in a JScrollPane.
 * Presents a simplified interface to frames so that the desktop
 * looks and acts like a container for multiple documents.
 */
public class DesktopScrollPane
	extends JScrollPane
	{
	/**
	 * Until setViewportView is called m_desktopPane stays null, and the frame methods need it.
	 */
	public DesktopScrollPane()
		{
		super();
		setupScrolling();
		} // DesktopScrollPane

	public DesktopScrollPane(ScrollableDesktopPane d)
		{
		super();
		setViewportView(d);
		setupScrolling();
		} // DesktopScrollPane
	
	private void setupScrolling()
		{
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Arrow clicks scroll by 5 pixels.
		getHorizontalScrollBar().setUnitIncrement(5);
		getVerticalScrollBar().setUnitIncrement(5);
		}
	
	/*
	 * Adds another frame to this container
	 */
	public void addFrame(JInternalFrame f)
		{
		m_desktopPane.addFrame(f);

		try
			{
			// A vetoed selection is ignored; the frame stays added but may be unselected.
			f.setSelected(true);
			} // try
		catch (PropertyVetoException pve)
			{
			} // catch
		} // addFrame

	/**
	 * Returns all frames associated with this container
	 */
	public JInternalFrame[] getAllFrames()
		{
		JInternalFrame[] frames = m_desktopPane.getAllFrames();

		// Never null, so callers can loop without checking.
		return (frames != null) ? frames : new JInternalFrame[0];
		} // getAllFrames

	public void removeFrame(JInternalFrame f)
		{
		m_desktopPane.removeFrame(f);
		// Disposed after removal, so the frame cannot be reused.
		f.dispose();
		} // removeFrame

	public void setViewportView(Component c)
		{
		// Only a ScrollableDesktopPane may be the view.
		assert (c instanceof ScrollableDesktopPane);

		m_desktopPane = (ScrollableDesktopPane) c;

		super.setViewportView(m_desktopPane);
		} // setViewportView

	protected ScrollableDesktopPane getDesktopPane()
		{
		return m_desktopPane;
		}

	protected ScrollableDesktopPane m_desktopPane;
	} // DesktopScrollPane
