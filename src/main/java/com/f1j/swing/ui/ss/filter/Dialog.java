/*
 * Serves as the base for the filter dialogs. It binds each dialog to a JBook, loads the filter
 * resource set from the book's group, and keeps the book informed that a child window is active.
 * The four constructors all funnel into the five-argument one. The book reference is cleared when
 * the window closes, so getJBook returns null after that. It also offers check helpers that throw
 * F1Exception codes, and a factory for a small locked-down preview book.
 */
package com.f1j.swing.ui.ss.filter;

import com.obvivio.util.Debug;
import com.f1j.ss.Constants;
import com.f1j.stdgui.ui.ss.filter.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowEvent;

public abstract class Dialog extends com.f1j.swing.tools.Dialog
	implements Constants
{

	public Dialog(JBook jBook, boolean modal, int i)
	{
		this(jBook, jBook, modal, i);
	}

	public Dialog(JBook jBook, boolean modal, int i, int j)
	{
		this(jBook, jBook, modal, i, j);
	}

	public Dialog(Component component, JBook book, boolean modal, int i)
	{
		this(component, book, modal, i, i);
	}

	/**
	 * The book is stored before childIsActive runs, because that method does nothing while the
	 * field is still null.
	 */
	public Dialog(Component component, JBook book, boolean modal, int i, int j)
	{
		super(component, book.getAdapter(), Resources.lockAndGetResources(book.getBook().getGroup()), modal, i, j);
		m_jBook = book;
		childIsActive();
	}

	public void windowActivated(WindowEvent windowevent)
	{
		childIsActive();
	}

	public void windowClosed(WindowEvent windowevent)
	{
		super.windowClosed(windowevent);
		// After close the book reference is dropped, so later activation events skip the
		// childIsActive notification.
		m_jBook = null;
	}

	/**
	 * These checks run against the selection count and protection state of the bound book. They
	 * throw an F1Exception with a fixed short code through throwException, which callers pass up.
	 */
	void checkAtLeastOneSelection()
		throws F1Exception
	{
		if(m_jBook.getSelectionCount() == 0)
			throwException((short)35);
	}

	void check4OnlyOneSelection()
		throws F1Exception
	{
		if(m_jBook.getSelectionCount() != 1)
			throwException((short)14);
	}

	void checkSheetProtected()
		throws F1Exception
	{
		if(m_jBook.isSheetProtected())
			throwException((short)29);
	}

	void throwException(short errorCode)
		throws F1Exception
	{
		throw new F1Exception(errorCode);
	}

	/**
	 * Builds a small preview book with 50 rows and 100 columns, no headings, tabs or edit bar, and
	 * column titles blanked. Its sheet is protected. All setup runs under the new book's lock,
	 * which the finally block releases even on failure. On an F1Exception the method returns null.
	 */
	JBook createSampleJBook()
	{
		int i = 50;
		int j = 100;
		JBook xSamplebook = new JBook();
		xSamplebook.getLock();
		try
		{
			xSamplebook.setShowEditBar(false);
			xSamplebook.setShowEditBarCellRef(false);
			xSamplebook.setShowTabs((short)0);
			xSamplebook.setShowTypeMarkers(false);
			xSamplebook.setShowRowHeading(false);
			xSamplebook.setAllowEditHeaders(false);
			xSamplebook.setMaxRow(i);
			xSamplebook.setMaxCol(j);
			for(int k = 0; k < j; k++)
				xSamplebook.setColText(k, "");

			int l = getToolkit().getScreenResolution();
			// The size scales with screen DPI. At 96 dpi the preferred size is 288 by 144 pixels.
			xSamplebook.setPreferredSize(new Dimension((l * 300) / 100, (l * 150) / 100));
			xSamplebook.setDefaultFont(Locale.getFixedCharWidthFont(xSamplebook.getBook().getGroup().getUILocale()), 200);
			xSamplebook.setColWidthAuto(0, 0, i, j, true);
			xSamplebook.getBook().getSheet(0).setEnableProtection(true);
			xSamplebook.setVisible(true);
			return xSamplebook;
		}
		catch(F1Exception f1exception)
		{
			// The log call sits inside an assert, so it runs only when assertions are enabled.
			assert Debug.logException(f1exception, (new StringBuilder()).append("Error displaying SampleJBook ").append(f1exception).toString());
			return null;
		}
		finally
		{
			xSamplebook.releaseLock();
		}
	}

	/**
	 * The notification to the book is made while this dialog holds its lock.
	 */
	private void childIsActive()
	{
		if(m_jBook != null)
		{
			getLock();
			try
			{
				m_jBook.childIsActive();
			}
			finally
			{
				releaseLock();
			}
		}
	}

	protected final JBook getJBook()
	{
		return m_jBook;
	}

	private JBook m_jBook;
}
