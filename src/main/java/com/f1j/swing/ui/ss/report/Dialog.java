/*
 * Base for the report dialogs tied to a JBook. Every constructor chains to the Adapter one, which
 * locks resources for the adapter's group; the JBook-based chains then store the book as both
 * JBook and BookModel, and windowClosed clears both. On activation the book is told a child window
 * is active. The class also builds undoable sheet edits under the dialog lock and offers a file
 * chooser that is created once and reused.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.mvc.Adapter;
import com.f1j.ss.BookModel;
import com.f1j.ss.UndoableEdit;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FileFilter;
import com.f1j.util.F1Exception;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.io.File;

public abstract class Dialog extends com.f1j.swing.tools.Dialog
{
	/**
	 * m_jBook and m_bookModel refer to the same object, and both are null after windowClosed.
	 */
	private JBook m_jBook;
	private BookModel m_bookModel;

	/**
	 * The book is also the parent window, and one ID serves as both the default ID and the im ID.
	 */
	Dialog(JBook book, int id)
	{
		this(book, book, id);
	}

	Dialog(JBook book, int defaultId, int imId)
	{
		this(book, book, defaultId, imId);
	}

	Dialog(Component parent, JBook book, int id)
	{
		this(parent, book, id, id);
	}

	Dialog(Component parent, JBook book, int defaultId, int imId)
	{
		this(parent, book.getAdapter(), defaultId, imId);

		m_jBook = book;
		m_bookModel = book;
	}

	/**
	 * Resources for the adapter's group are locked here, before any subclass state is set.
	 */
	Dialog(Component parent, Adapter adapter, int defaultId, int imId)
	{
		super(parent, adapter, null, Resources.lockAndGetResources(adapter.getGroup()), true, defaultId, imId);
		childIsActive();
	}

	public void windowActivated(WindowEvent e)
	{
		childIsActive();
	}

	/**
	 * The base close handling runs first; after it, getJBook and getBookModel return null.
	 */
	public void windowClosed(WindowEvent e)
	{
		super.windowClosed(e);
		m_jBook = null;
		m_bookModel = null;
	}

	void throwException(short code) throws F1Exception
	{
		throw new F1Exception(code);
	}

	/**
	 * Returns null when the base class wants no undoable edit. Otherwise it builds a sheet edit
	 * named by the resource string, under the lock, and the finally releases the lock even if the
	 * build throws.
	 */
	UndoableEdit createUndoableSheetEdit(int stringId)
	{
		if (wantsUndoableEdit())
		{
			getLock();
			try
			{
				return UndoableEdit.getSheetEdit(m_jBook.getSSView(), getImplString(stringId));
			}
			finally
			{
				releaseLock();
			}
		}
		else return null;
	}

	/**
	 * Builds the edit the same way as createUndoableSheetEdit.
	 */
	UndoableEdit createUndoableRegionEdit(int stringId)
	{
		if (wantsUndoableEdit())
		{
			getLock();
			try
			{
				return UndoableEdit.getSheetEdit(m_jBook.getSSView(), getImplString(stringId));
			}
			finally
			{
				releaseLock();
			}
		}
		else return null;
	}

	/**
	 * Does nothing when no book is attached; the book call is made under the dialog lock.
	 */
	private void childIsActive()
	{
		if (m_jBook != null)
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

	/**
	 * Same as the resource-named edits, but the edit is named by the dialog title.
	 */
	UndoableEdit createUndoableEdit()
	{
		if (wantsUndoableEdit())
		{
			getLock();
			try
			{
				return UndoableEdit.getSheetEdit(m_jBook.getSSView(), getTitle());
			}
			finally
			{
				releaseLock();
			}
		}
		else return null;
	}

	protected BookModel getBookModel()
	{
		return m_bookModel;
	}

    public JBook getJBook() { return m_jBook; }

	private FileChooser m_fileChooser;
	private java.lang.String m_defaultFilePath = null;

	protected java.lang.String getDefaultFilePath() { return m_defaultFilePath; }

	public void setDefaultFilePath(java.lang.String defaultFilePath) { m_defaultFilePath = defaultFilePath; }

	/**
	 * The chooser and its filters are set up on the first call only, yet filters[nInitialFilter]
	 * is read on every call, so the array must be non-null and hold that index. filePath must be
	 * non-null. A non-empty filePath sets the start directory; otherwise the default path does;
	 * otherwise the last directory is kept. Example: browse("", filters, 0) with default "/data"
	 * opens in /data and returns "" if the user cancels.
	 */
	protected String browse(String filePath, FileFilter[] filters, int nInitialFilter)
	{
		if (m_fileChooser == null)
		{
			assert(filters != null && filters.length > 0);
			m_fileChooser = new FileChooser(getToolsResources().m_lcidUI, null, false);
			for (int i = 0; i < filters.length; ++i)
				m_fileChooser.addFilter(filters[i]);
		}

		m_fileChooser.setSelectedFilterType(filters[nInitialFilter].getType());

		if (filePath.length() > 0)
		{
			File file = new File(filePath);
			m_fileChooser.setCurrentDirectory(file);
			m_fileChooser.setSelectedFile(null);
		}
		else if (m_defaultFilePath != null)
		{
			File file = new File(m_defaultFilePath);
			m_fileChooser.setCurrentDirectory(file);
			m_fileChooser.setSelectedFile(null);
		}

		m_fileChooser.rescanCurrentDirectory();

		// 0: the user approved a selection
		if (m_fileChooser.showOpenDialog(this) == 0)
		{
			m_fileChooser.cancelSelection();
			File selectedFile = m_fileChooser.getSelectedFile();
			assert(selectedFile != null);
			filePath = selectedFile.getPath();
		}

		return filePath;
	}

	/**
	 * The overloads taking a string ID look up the description with getToolsString before building
	 * the filter.
	 */
	static FileFilter createFilter(String ext, String description, short type)
	{
		return new FileFilter(ext, description, type);
	}

	protected FileFilter createFilter(String[] extensions, String description, short type)
	{
		return new FileFilter(extensions, description, type);
	}

	protected FileFilter createFilter(String extension, int stringId, short type)
	{
		return createFilter(extension, getToolsString(stringId), type);
	}

	protected FileFilter createFilter(String[] extensions, int stringId, short type)
	{
		return createFilter(extensions, getToolsString(stringId), type);
	}
}
