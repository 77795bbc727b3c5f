/*
 * Base for drawing dialogs tied to a DrawingClient. The constructors pass the client's adapter,
 * and the resources locked for its Group, up to the tools dialog, then record the client and its
 * drawing model. Each time the window is activated the client is told through childIsActive, under
 * the dialog's lock, and closing the window drops both references.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.DrawingModel;
import com.f1j.stdgui.ui.drawing.Resources;
import com.f1j.swing.engine.drawing.DrawingClient;

import java.awt.Component;
import java.awt.event.WindowEvent;

public abstract class Dialog extends com.f1j.swing.tools.Dialog
{
	public Dialog(DrawingClient drawingClient, boolean bModal, int nHelpID)
	{
		this(drawingClient.getComponent(), drawingClient, bModal, nHelpID);
	}
	
	public Dialog(Component comp, DrawingClient drawingClient, boolean bModal, int nHelpID)
	{
		// When no separate title ID is given, the help ID is also used as the title ID.
		this(comp, drawingClient, bModal, nHelpID, nHelpID);
	}
	
	public Dialog(DrawingClient drawingClient, boolean bModal, int nHelpID, int nTitleID)
	{
		this(drawingClient.getComponent(), drawingClient, bModal, nHelpID, nTitleID);
	}
	
	public Dialog(Component comp, DrawingClient drawingClient, boolean bModal, int nHelpID, int nTitleID)
	{
		super(comp, drawingClient.getAdapter(), Resources.lockAndGetResources(drawingClient.getAdapter().getGroup()),
				bModal, nHelpID, nTitleID);

		m_client = drawingClient;
		m_dg = drawingClient.getDrawingDrawing();
		
		childIsActive();
	}
	
	public void windowActivated(WindowEvent e)
	{
		childIsActive();
	}
	
	public void windowClosed(WindowEvent e)
	{
		super.windowClosed(e);
		
		m_client = null;
		m_dg = null;
	}
	
	private void childIsActive()
	{
		// Skips the call once windowClosed has cleared m_client, so activation events after
		// closing do nothing.
		if (m_client != null)
		{
			getLock();
			try
			{
				m_client.childIsActive();
			}
			finally
			{
				releaseLock();
			}
		}
	}
	
	public DrawingClient	m_client;
	public DrawingModel		m_dg;
}
