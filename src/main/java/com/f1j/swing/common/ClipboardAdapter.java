package com.f1j.swing.common;

import com.f1j.mvc.ClipboardDataFlavor;
import com.f1j.mvc.ClipboardString;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * The clipboard of the Swing views: the system clipboard, or one of the application's own where
 * the system clipboard cannot be used, as in a headless or restricted run. An application may set
 * the clipboard to use.
 */
public class ClipboardAdapter extends com.f1j.mvc.ClipboardAdapter
{
	private Clipboard m_clipboard;

	public synchronized Clipboard getClipboard()
	{
		if (m_clipboard == null)
		{
			try
			{
				m_clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			}
			catch (Throwable t)
			{
				m_clipboard = new Clipboard("f1j");
			}
		}
		return m_clipboard;
	}

	public synchronized void setClipboard(Clipboard clipboard)
	{
		m_clipboard = clipboard;
	}

	/**
	 * Contents that are no Transferable go on the clipboard as their text.
	 */
	public void setContents(Object contents)
	{
		Transferable t = contents instanceof Transferable ? (Transferable)contents
			: new StringSelection(String.valueOf(contents));
		getClipboard().setContents(t, null);
	}

	public Object getContents(ClipboardDataFlavor flavor)
	{
		Transferable t = getClipboard().getContents(null);
		if (t == null || flavor != ClipboardDataFlavor.eStringFlavor || !t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return null;
		try
		{
			return new ClipboardString((String)t.getTransferData(DataFlavor.stringFlavor));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void clearContents()
	{
		getClipboard().setContents(new StringSelection(""), null);
	}
}
