package com.f1j.swing.designer;

import com.obvivio.io.Helpers;
import com.obvivio.util.Desktop;
import com.f1j.io.ARL;
import com.f1j.office.CompatibilityMode;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentCancelException;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentRole;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentSaveOptions;
import com.f1j.ss.DocumentType;
import com.f1j.ss.PDFOptions;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.PasswordDlg;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RecoverableFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class represents a workspace for an design file, and the corresponding view file.
 */
public class Workspace implements Editor.Listener
{
	private static final Logger s_logger = new Logger();

	private static Logger getLogger()
	{
		return s_logger;
	}
	
	public static final String DATA_EXPLORER_EXPANSION_PROPERTY = "data_explorer_expansion";
	
	public static final String DATA_EXPLORER_SORTED_DATA_SETS = "sorted_data_sets";
	
	public static final String USERSACL_CURRENTUSER_PROPERTY = "UsersACL_CurrentUser";
	
	public static final String USERSACL_PROPERTY_PREFIX = "UsersACL_";
	
	// This is the suffix that design files are saved in (kDesignSuffixWithDot adds the ".")
	private static final String kDesignSuffix = "sod";

	// Suffix for executable
	private static final String kExecutableSuffix = "sox";

	// Suffix used to name workspace directory
	private static final String kWorkspaceName = "workspace";

	// Prefix of duplicate view file
	private static final String kViewDuplicatePrefix = "ess_";

	// Name of cache file
	private static final String kDataCache = "data.cache"; 

	// The name of the view file.
	static final String kViewFileName = "ess_view.sov";
	
	// The name of the executable instance file.
	static final String kInstanceFileName = "run.soi";
	
	private final static int DESIGN_INDEX = 0;
	private final static int VIEW_INDEX = DESIGN_INDEX + 1;

	//
	// Used by method syncView
	//
	private static final int VIEW_FILE_MATCHES = 0;
	private static final int VIEW_FILE_ADDED = 1;
	private static final int VIEW_FILE_REMOVED = 2;
	private static final int VIEW_FILE_CHANGED = 3;

	interface EditorsListener
	{
		void editorsChanged(Workspace ws);
	}

	private final List<EditorsListener> m_changeListeners = new ArrayList<EditorsListener>();
	private final List<Editor> m_editors = new ArrayList<Editor>();
	private Object m_guiOwner = null;
	/**
	 * Index into m_editors. Index 0 is always the design, and index 1 is the view only when it
	 * holds a ViewEditor; create and remove steps must keep this index pointing at the same
	 * editor.
	 */
	private int m_currentEditorIndex;
	private boolean m_notifyEditorListeners = true;
	/**
	 * File time of the base view file when the current view was opened; compared by
	 * getRelativeViewFileState.
	 */
	private Long m_currentViewModifiedTime;
	private boolean m_viewFileEnabled = true;
	/**
	 * Re-entrancy guard for syncView.
	 */
	private boolean m_syncingView = false;
	private Properties m_properties = null;

	/**
	 * Constructor.
	 * 
	 */
	Workspace(DesignEditor editor)
	{
		assert getLogger().entering(editor);
		setDesign(editor);
		m_currentEditorIndex = DESIGN_INDEX;
		assert getLogger().exiting();
	}

	/**
	 * Gets the design document for this workspace.
	 * 
	 * @return The editor.
	 */
	DesignEditor getDesign()
	{
		return (DesignEditor)m_editors.get(DESIGN_INDEX);
	}
	
	/**
	 * Gets workspace properties. User is reponsible for calling
	 * saveProperties if any properties have changed. 
	 * @return the workspace properties
	 */
	Properties getProperties()
	{
		ensureProperties();
		return m_properties;
	}
	
	/**
	 * Gets a property by key.
	 * @param sKey
	 * @param sDefault
	 * @return value or default if key doesn't exist
	 */
	public String getProperty(String sKey, String sDefault)
	{
		ensureProperties();
		return m_properties.getProperty(sKey, sDefault);
	}
	
	/**
	 * Sets the value for a property.
	 * @param sKey
	 * @param sValue
	 */
	public void setProperty(String sKey, String sValue)
	{
		ensureProperties();
		m_properties.setProperty(sKey, sValue);
	}
	
	/**
	 * Gets names of data sets that are currently open in query editor tabs.
	 * @return ArrayList
	 */
	public List<String> getDataSetEditorNames() {
		
		List<String> editorNames = new ArrayList<String>();
		
		for (Editor editor : m_editors) {
			if (editor instanceof QueryEditorTab)
				editorNames.add(((QueryEditorTab)editor).getDataSetName());
		}
		
		return editorNames;
	}

	/**
	 * Checks if this workspace has a view/report file.
	 * 
	 * @return true if has a report file.
	 */
	boolean hasViewFile()
	{
		return getViewFileModifiedTime() != null;
	}
	
	/**
	 * Checks if this workspace has a view editor.
	 * 
	 * @return true if has a view editor.
	 */
	protected boolean hasView()
	{
		return m_editors.size() > VIEW_INDEX && m_editors.get(VIEW_INDEX) instanceof ViewEditor;
	}

	/**
	 * Gets the view for this workspace.
	 * 
	 * @return The view.
	 */
	ViewEditor getView()
	{
		return hasView() ? (ViewEditor)m_editors.get(VIEW_INDEX) : null;
	}

	/**
	 * Ensures the design is the current editor.
	 */
	void ensureDesignIsCurrent()
	{
		assert getLogger().entering();
		
		if (m_editors.size() <= DESIGN_INDEX)
		{
			IllegalStateException ex = new IllegalStateException();
			assert getLogger().throwing(ex, "m_editors.size() <= DESIGN_INDEX");
			throw ex;
		}
		
		m_currentEditorIndex = DESIGN_INDEX;
		notifyEditorListeners();
		assert getLogger().exiting();
	}
	
	/**
	 * Ensures the view is the current editor, if one exists.
	 * 
	 * @return true if view exists and was made current.
	 */
	boolean ensureViewIsCurrent()
	{
		assert getLogger().entering();
		// Sync first, so a view file added or removed since the last check is reflected before
		// deciding.
		syncView();
		
		boolean result = hasView();
		if (result)
		{
			m_currentEditorIndex = VIEW_INDEX;
			notifyEditorListeners();
		}
		
		assert getLogger().exiting(result);
		return result;
	}

	boolean removeEditor(Editor editor)
	{
		assert getLogger().entering(editor);
		
		// An editor not in the list gives index -1, which m_editors.get in removeEditor(int)
		// rejects with IndexOutOfBoundsException.
		int index = m_editors.indexOf(editor);
		if (index == DESIGN_INDEX)
		{
			IllegalArgumentException ex = new IllegalArgumentException("Tried to remove design");
			assert getLogger().throwing(ex);
			throw ex;
		}
		if (index == VIEW_INDEX && m_editors.get(VIEW_INDEX) instanceof ViewEditor)
		{
			IllegalArgumentException ex = new IllegalArgumentException("Tried to remove view");
			assert getLogger().throwing(ex);
			throw ex;
		}
		
		boolean result = removeEditor(index);
		assert getLogger().exiting(result);
		return result;
	}

	/**
	 * Removes the current editor.
	 * 
	 * @return true if close was successful.
	 * 
	 * @throws IllegalArgumentException if the current index is out of range, or the current editor is the design or the view.
	 */
	boolean removeCurrentEditor()
	{
		assert getLogger().entering();
		
		if (m_currentEditorIndex >= m_editors.size())
		{
			IllegalArgumentException ex = new IllegalArgumentException(
				"Index: "+m_currentEditorIndex+" greater than or equal to number of editors: "+m_editors.size());
			assert getLogger().throwing(ex);
			throw ex;
		}
		if (m_currentEditorIndex == DESIGN_INDEX)
		{
			IllegalArgumentException ex = new IllegalArgumentException("Tried to remove design as current editor");
			assert getLogger().throwing(ex);
			throw ex;
		}
		if (m_currentEditorIndex == VIEW_INDEX && m_editors.get(VIEW_INDEX) instanceof ViewEditor)
		{
			IllegalArgumentException ex = new IllegalArgumentException("Tried to remove view as current editor");
			assert getLogger().throwing(ex);
			throw ex;
		}
		
		boolean result = removeEditor(m_currentEditorIndex);
		assert getLogger().exiting(result);
		return result;
	}

	/**
	 * Gets the current editor.
	 * 
	 * @return the current editor.
	 */
	synchronized Editor getCurrentEditor()
	{
		// Throws IndexOutOfBoundsException once close has emptied the list.
		return m_editors.get(m_currentEditorIndex);
	}
	
	/**
	 * Closes all of the editors for this workspace.
	 * 
	 * @return true if all editors closed successful.
	 */
	synchronized boolean close()
	{
		assert getLogger().entering();
		
		boolean closed = true;
		// Editors after the design, and after the view when one exists, are removed from the front
		// one by one. The first editor that refuses to close stops the loop, and the design and
		// view are left open.
		final int START_INDEX = hasView() ? VIEW_INDEX + 1 : DESIGN_INDEX + 1;
		for (;closed && m_editors.size() > START_INDEX;
			closed = removeEditor(START_INDEX));
		if (closed)
		{
			// The view and design are removed only after the design agrees to close. After that
			// the list is empty, so getDesign and getCurrentEditor throw until a design is added
			// again.
			closed = getDesign().close();
			if (closed)
			{
				removeView();
				m_editors.remove(DESIGN_INDEX);
			}
		}
		notifyEditorListeners();
		
		assert getLogger().exiting(closed);
		return closed;
	}
	
	/**
	 * Clear all files from this workspace
	 * 
	 */
	static synchronized void clearWorkspace(File designFile)
	{
		assert getLogger().entering(designFile);
		
		// Obtain workspace
		File workspaceDir = getWorkspaceDirectory(designFile);
		
		assert getLogger().finer("workspace dir is "+(workspaceDir != null ? workspaceDir.getAbsolutePath() : "<NULL>"));
		
		// clear workspace
		if (workspaceDir != null && workspaceDir.exists())
		{
			try
			{
				assert getLogger().finer("recursively deleting workspace dir "+workspaceDir.getAbsolutePath());
				// Every failure during the recursive delete is swallowed, so parts of the
				// directory may remain.
				Helpers.delete(workspaceDir);
			}
			catch (Throwable t)
			{
			}
		}
		
		assert getLogger().exiting();
	}

	/**
	 * Instructs all the editors to stop any operations due to asynchronous error.
	 */
	synchronized void stop()
	{
		assert getLogger().entering();
		
		for (Iterator<Editor> iterator = m_editors.iterator(); iterator.hasNext();)
		{
			Editor editor = iterator.next();
			editor.stop();
		}
		
		assert getLogger().exiting();
	}

	/**
	 * Sets the gui owner to be used to create gui models for document edit helpers. 
	 * 
	 * @param guiOwner The gui owner.
	 */
	synchronized void setGuiOwner(Object guiOwner)
	{
		assert getLogger().entering(guiOwner);
		m_guiOwner = guiOwner;
		for (Iterator<Editor> iterator = m_editors.iterator(); iterator.hasNext();)
		{
			Editor editor = iterator.next();
			editor.setGuiOwner(guiOwner);
		}
		assert getLogger().exiting();
	}
	
	/**
	 * Finds the editor that has this target open.
	 * 
	 * @param target The target.
	 * @return The editor.
	 */
	Editor findEditor(Object target)
	{
		assert getLogger().entering(target);
		
		for (Iterator<Editor> iterator = m_editors.iterator(); iterator.hasNext();)
		{
			Editor editor = iterator.next();
			if (editor.isEditorFor(target))
			{
				assert getLogger().exiting(editor);
				return editor;
			}
		}
		
		assert getLogger().exiting(null);
		return null;
	}
	
	/**
	 * Attempts to add an editor, and returns true if successful (i.e. the editor does not already exist)
	 * 
	 * @param newEditor The new editor.
	 * @param makeCurrent Whether we should make the editor current.
	 * @return true if the editor was added. 
	 */
	synchronized boolean ensureHasEditor(Editor newEditor, boolean makeCurrent)
	{
		assert getLogger().entering(new Object[] { newEditor, makeCurrent });
		if (newEditor == null)
		{
			// Safety check
			IllegalArgumentException ex = new IllegalArgumentException();
			assert getLogger().throwing(ex, "newEditor == null");
			throw ex;
		}
		
		// Make sure that we don't have this document already open. 
		boolean exists = false;
		int i = 0;
		for (Iterator<Editor> it = m_editors.iterator();!exists && it.hasNext(); i++)
		{
			// Presence is tested by identity, not equals. When the editor is already present, its
			// index becomes current only if makeCurrent is set.
			exists = it.next() == newEditor;
			if (exists && makeCurrent)
			{
				m_currentEditorIndex = i;
				notifyEditorListeners();
			}
		}
		
		// A new editor gets the owner last passed to setGuiOwner, so editors added later match
		// earlier ones. It is registered so its changes are relayed through editorChanged.
		if (!exists)
		{
			// Add the editor to the list. 
			newEditor.setGuiOwner(m_guiOwner);
			m_editors.add(newEditor);
			if (makeCurrent)
			{
				// Without makeCurrent, the current editor stays as it was.
				m_currentEditorIndex = m_editors.size() - 1;
			}
			newEditor.addListener(this);
			notifyEditorListeners();
		}
		
		assert getLogger().exiting(!exists);
		return !exists;
	}
	
	private DocumentType getDesiredViewType(boolean runtime)
	{
		CompatibilityMode compatibilityMode = DesignFrame.getPreferences().getCompatibilityMode();
		DocumentType viewType;
		switch (compatibilityMode)
		{
			case OFFICE_97:
				viewType = DocumentType.EXCEL_97_WORKBOOK;
				break;
			case OFFICE_2007:
				viewType = DocumentType.OPEN_XML_WORKBOOK;
				break;
			case ACTUATE_CURRENT_VERSION:
			default:
				// Any other compatibility mode falls through to the current-version case and only
				// trips this assertion.
				assert(compatibilityMode == CompatibilityMode.ACTUATE_CURRENT_VERSION);
				// The runtime type is used for external opening and PDF. The non-runtime type
				// names the workspace view file in getViewFile.
				viewType = runtime ? DocumentType.OPEN_XML_REPORT_VIEW :  DocumentType.ACTUATE_10_REPORT_VIEW;
		}

		return viewType;
	}
	
	/**
	 * Gets the view file for this workspace.  
	 * 
	 * @param createDirectory If true we are going to save and thus we can create the directory. If false we will not create a directory.
	 * @return The file.
	 * @throws IOException If there was a problem creating the directory. 
	 */
	File getViewFile(boolean createDirectory) throws IOException
	{
		assert getLogger().entering(createDirectory);
		File file = null;
		JBook book = getDesign().jBook();
		if(book != null)
		{
			String bookName = book.getBook().getName();
			if(bookName != null)
			{
				File designFile = new File(bookName);
				if (createDirectory)
				{
					ensureDirectoryExists(designFile);
				}
				File workspaceDirectory = getWorkspaceDirectory(designFile);
				if(workspaceDirectory != null)
				{
					// For example "sales.workspace" gives "sales", so the file is "sales" plus the
					// extension inside that directory.
					bookName = getBaseName(workspaceDirectory.getName(), kWorkspaceName);
					if(bookName != null)
					{
						file = new File(workspaceDirectory,
								bookName + getDesiredViewType(false).getExtension());
					}
				}
			}
		}
		assert getLogger().exiting(file);
		return file;
	}

	/**
	 * This is the base view file for this workspace. It corresponds to the document saved by the engine.
	 * @return The file.
	 */
	File getBaseViewFile()
	{
		assert getLogger().entering();
		File file = null;
		JBook book = getDesign().jBook();
		if(book != null)
		{
			String bookName = book.getBook().getName();
			if(bookName != null)
			{
				File designFile = getWorkspaceDirectory(new File(bookName));
				if(designFile != null)
				{
					file = new File(designFile, kViewFileName);
				}
			}
		}
		assert getLogger().exiting(file);
		return file;
	}
	
	/**
	 * Gets the document for the base view of this workspace.
	 * @return The document.
	 */
	Document getBaseViewDocument() throws F1Exception, IOException
	{
		File file = getBaseViewFile();
		return getViewDocument(file);
	}
	
	
	Document getViewDocument(File file) throws F1Exception, IOException
	{
		JBook jbook = getDesign().jBook();
		Group g = jbook.getBook().getGroup();
		Group group = new Group(g.getUILocale(), g.getFormatLocale());
		DocumentOpenCallback docOpenCallback = new DocumentOpenCallback();
		DocumentSaveOptions docSaveOptions = jbook.getDocument().getDocumentSaveOptions();
		DocumentSaveOptions.ViewProtectionOptions vpo = docSaveOptions.getViewProtectionOptions();
		// The design's view protection passwords are supplied so the view opens without prompting.
		// The caller owns the returned Document and must release it.
		docOpenCallback.setOpenPassword(vpo.getOpenPassword());
		docOpenCallback.setModifyPassword(vpo.getModifyPassword());
		Document doc = new Document(group, file, docOpenCallback);
		return doc;
	}

	/**
	 * Gets the data cache file for the design file.
	 *
	 * @param designFile	The design file.
	 * @return The cache file.
	 */
	static File getCacheFile(File designFile, boolean createDirectory) throws FileNotFoundException
	{
		assert getLogger().entering(new Object[] { designFile, createDirectory });
		File cacheFile = null;
		
		if (createDirectory)
		{
			ensureDirectoryExists(designFile);
		}
				
		File workspaceDirectory = getWorkspaceDirectory(designFile);
		
		if (workspaceDirectory != null)
		{
			cacheFile = new File(workspaceDirectory, kDataCache);
		}
		
		assert getLogger().exiting(cacheFile);
		return cacheFile;
	}
	
	
	/**
	 * Gets the executable file for this design file.
	 * 
	 * @return The executable file.
	 */
	static File getExecutableFile(File designFile)
	{
		assert getLogger().entering(designFile);
		
		assert designFile != null : "Invalid design file";
    
		String filename = getFileName(designFile);
		// Sits beside the design file, for example "/docs/sales.sox", lower-cased as getFileName
		// returns it.
		File file = new File(filename + '.' + kExecutableSuffix);
		
		assert getLogger().exiting(file);
		return file;
	}

	/**
	 * Gets a view file to be used then the view is to be displayed outside the designer such as in
	 * Excel or when previewing the view. If there is no existing view file listed in the workspace
	 * this will return null. If the base view file has changed, the old duplicate will be deleted.
	 * Otherwise the current duplicate view file will be returned.
	 * 
	 * @param viewType the {@link DocumentType} of the view
	 * @return the view file
	 */
	private File getViewFileForExternalUse(DocumentType viewType)
	{
		assert getLogger().entering();
		File duplicate = null;
		final File baseViewFile = getBaseViewFile();
		if (baseViewFile != null && baseViewFile.exists())
		{
			// Remove old duplicates of this view type, keeping only the latest one
			duplicate = removeDuplicateViewFiles(true, viewType);
			// A duplicate older than the base view file would show stale content, so it is deleted
			// and a fresh copy is made. The result is null when there is no base view file or the
			// copy fails.
			if(duplicate != null && duplicate.lastModified() < baseViewFile.lastModified())
			{
				// Current duplicate is older than the base view file - delete it
				duplicate.delete();
				duplicate = null;
			}
			if(duplicate == null)
			{
				duplicate = getDuplicateFile(viewType);
			}
		}
		assert getLogger().exiting();
		return duplicate;
	}

	/**
	 * Open the view document in another program. Note: PDF is specified in a different method
	 * 
	 * @param viewType the {@link DocumentType} of the view
	 */
	void openViewExternally(DocumentType viewType)
	{
		assert getLogger().entering();
		final File viewFile = getViewFileForExternalUse(viewType);
		if (viewFile != null && viewFile.exists())
		{
			launchFile(viewFile);
		}
		
		assert getLogger().exiting();
	}
	
	void openViewExternally()
	{
		openViewExternally(getDesiredViewType(true));
	}

	/**
	 * Creates a pdf from the view in the workspace, then opens it in a pdf viewer. A new file name
	 * is created each time it is opened to avoid having multiple (copies) files open at the same
	 * time in the viewer. Old pdf files that are not longer used are deleted.
	 * @throws F1Exception if there is an exception transforming the view to pdf
	 */
	void openViewExternallyAsPDF() throws F1Exception
	{
		assert getLogger().entering();
		final File viewTypeFile = getViewFileForExternalUse(getDesiredViewType(true));
		if (viewTypeFile != null && viewTypeFile.exists())
		{
			final File workspace = getWorkspaceDirectory(new File(getDesign().jBook().getBook()
				.getName()));
			final String basename = getBaseName(workspace.getName(), kWorkspaceName);

			// delete any old pdf files
			final File[] pdfFiles = com.obvivio.util.FileHelper.findFiles(workspace, basename + "*.pdf");
			// Old PDFs for this workspace are deleted first. Any that fail to delete remain, so
			// the loop below takes the first free name: "sales.pdf", then "sales(2).pdf",
			// "sales(3).pdf".
			if (pdfFiles != null)
			{
				for (final File f : pdfFiles)
				{
					f.delete();
				}
			}
			
			// find a new PDF file name to use
			int count = 2;
			File pdfFile = new File(workspace, basename + ".pdf");
			while (pdfFile.exists())
			{
				pdfFile = new File(workspace, basename + "(" + count++ + ").pdf");
			}
			// The new PDF is removed when the JVM exits.
			pdfFile.deleteOnExit();
			
			try
			{
				final Document d = getViewDocument(viewTypeFile);
				try
				{
					JBook jbook = new JBook(d);
					try
					{
						d.fileSaveCopyAs(pdfFile, DocumentType.PDF, new DocumentSaveCallback(jbook)
						{
							// Use the custom font search paths from the preferences, if enabled
							@Override
							public PDFOptions getPDFOptions()
							{
								PDFOptions options = super.getPDFOptions();
								Preferences prefs = DesignFrame.getPreferences();
								if (prefs.getUseCustomFontSearchPaths())
								{
									options.setFontDirectories(prefs.getCustomFontSearchPaths());
								}
								return options;
							}
						});
					}
					finally
					{
						jbook.destroy();
					}
				}
				finally
				{
					d.release();
				}
			}
			catch (final IOException e)
			{
				getLogger().logException(e);
				assert getLogger().exiting();
				return;
			}
			
			// The launch is skipped when an IOException was logged. An F1Exception from the save
			// propagates before reaching here.
			launchFile(pdfFile);
		}

		assert getLogger().exiting();
	}

	/**
	 * Updates the excel templates for the view
	 */
	void updateExcelTemplates()
	{
		updateExcelTemplate(".xls", getDesign().jBook().getBook().getExcelTemplate(true));
		updateExcelTemplate(".xlsm", getDesign().jBook().getBook().getOpenXMLTemplate(true));
	}
	
	/**
	 * Updates the excel template with the given extension for the view
	 */
	private void updateExcelTemplate(String extension, ARL excelTemplateARL)
	{
		if((getDesign().jBook() != null) && (getDesign().jBook().getBook().getName() != null))
		{
			File workspaceDir = getWorkspaceDirectory(new File(getDesign().jBook().getBook().getName()));
			File excelTemplate = new File(workspaceDir, kViewFileName + extension);
			// The old template copy is always deleted first. With a null ARL or a missing template
			// file, the workspace ends up without one. Copy failures are only logged.
			excelTemplate.delete();
			if(excelTemplateARL != null)
			{
				File currentExcelTemplate = excelTemplateARL.getFile();
				if (currentExcelTemplate.exists())
				{
					try
					{
						com.obvivio.util.FileHelper.copy(currentExcelTemplate, excelTemplate);
					}
					catch (IOException e)
					{
						getLogger().logException(e);
					}
				}
			}
		}
	}

	private void launchFile(File file)
	{
		try
		{
			// Every failure, including no desktop support, is swallowed, so nothing opens and the
			// user sees no error.
			if (Desktop.isDesktopSupported())
			{
				final Desktop d = Desktop.getDesktop();
				if (d.isSupported(Desktop.Action.OPEN))
				{
					d.open(file);
				}
			}
		}
		catch (Throwable t)
		{
			assert getLogger().logException(t);
		}
	}

	/**
	 * Adds a listener for editors.
	 * 
	 * @param listener The listener.
	 */
	void addEditorsListener(EditorsListener listener)
	{
		assert getLogger().entering(listener);
		m_changeListeners.add(listener);
		// A new listener is called back at once, so it starts in step with the current editors.
		// Adding it twice gives two notifications per change.
		listener.editorsChanged(this);		
		assert getLogger().exiting();
	}
	
	/**
	 * Removes a listener for all documents.
	 */
	void removeEditorsListener(EditorsListener listener)
	{
		assert getLogger().entering(listener);
		m_changeListeners.remove(listener);
		assert getLogger().exiting();
	}

	/**
	 * Sets the current editor to the editor whose control is passed in.
	 * 
	 * @param control The control.
	 */
	synchronized void setCurrentEditorFromControl(Object control)
	{
		assert getLogger().entering(control);
		// An unknown control throws before the index changes.
		m_currentEditorIndex = getEditorIndexForControl(control);
		getDesign().m_designFrame.setEditorNeedsFocus(true);
		notifyEditorListeners();
		assert getLogger().exiting();
	}

	/**
	 * Gets an iterator over all the editors.
	 * 
	 * @return iterator of all the editors.
	 */
	protected Iterator<Editor> getEditorIterator()
	{
		return m_editors.iterator();
	}
	
	/**
	 * Gets the collection of editors.
	 * 
	 * @return The collection of editors.
	 */
	Collection getEditorCollection()
	{
		return m_editors;
	}
	
	/**
	 * Gets the number of editors for this workspace.
	 * 
	 * @return The number of editors.
	 */
	protected int getNumEditors()
	{
		return m_editors.size();
	}
	
	/**
	 * Ensures that the directory associated with the design file exists, and create it if necessary.
	 *
	 * @throws 	FileNotFoundException	
	 * 				If there was a problem creating the specified directory.
	 */
	protected static void ensureDirectoryExists(File designFile) throws FileNotFoundException
	{
		assert getLogger().entering(designFile);
		File directory = getWorkspaceDirectory(designFile);
		// mkdir creates only the last level, and its result is ignored. Success is judged by the
		// path existing as a directory; a plain file at that path, or a missing parent, gives
		// FileNotFoundException.
		directory.mkdir();
		if (directory.exists() && !directory.isFile())
		{
			assert getLogger().exiting();
			return;
		}
		
		FileNotFoundException ex = new FileNotFoundException();
		assert getLogger().throwing(ex);
		throw ex;
	}
	
	int getCurrentEditorIndex()
	{
		assert getLogger().finer("Workspace.m_currentEditorIndex="+m_currentEditorIndex);
		return m_currentEditorIndex;
	}
	
	boolean viewFileEnabled()
	{
		return m_viewFileEnabled;
	}

	void setViewFileEnabled(boolean enabled)
	{
		m_viewFileEnabled = enabled;
	}	

	/**
	 * Synchronizes the view document with the view report file. 
	 */
	void syncView()
	{
		assert getLogger().entering();
		// The flag stops a nested syncView, for example one started from a listener notified
		// during createView or removeView, from rebuilding the view again. The finally clears it
		// even when create or remove throws.
		if (!m_syncingView)
		{
			m_syncingView = true;
			try
			{
				// With the view file disabled, an existing view is always removed, whatever is on
				// disk.
				int viewCase = viewFileEnabled() ? 
					getRelativeViewFileState() : VIEW_FILE_REMOVED;
				
				// 
				// If the workspace report file has changed
				// then we may need to take the following
				// steps:
				//
				// 1. Destroy the view if it exists. 
				// 2. Recreate the view from the workspace 
				//	report file. To regenerate the report
				//	the corresponding design element must 
				//	exist.
				//
				switch(viewCase)
				{
					default:
						// No update
					break;
					case VIEW_FILE_ADDED:
						createView();
					break;
					case VIEW_FILE_REMOVED:
						removeView();
					break;
					case VIEW_FILE_CHANGED:
						removeView();
						createView();
					break;
				}

				if (viewCase != VIEW_FILE_MATCHES)
				{
					notifyEditorListeners();
				}
			}
			finally
			{
				m_syncingView = false;
			}
		}
		assert getLogger().exiting();
	}
	
	/**
	 * @return the notifyEditorListeners
	 */
	protected boolean getNotifyEditorListeners()
	{
		return m_notifyEditorListeners;
	}

	/**
	 * @param notifyEditorListeners the notifyEditorListeners to set
	 */
	protected void setNotifyEditorListeners(boolean notifyEditorListeners)
	{
		m_notifyEditorListeners = notifyEditorListeners;
	}
	
	/**
	 * Checks if this design document has never been loaded or saved
	 * 
	 * @return true if this document is new/vanilla, otherwise false.
	 */
	boolean isVanilla()
	{
		assert getLogger().entering();
		boolean isVanilla = !getDesign().hasBeenSaved() && !getDesign().isModified();
		assert getLogger().exiting(isVanilla);
		return isVanilla;
	}

	/**
	 * Gets the last modified time of the base view file.
	 * 
	 * @return the last modified time, or null if there is no base view file.
	 */
	private Long getViewFileModifiedTime()
	{
		assert getLogger().entering();
		Long changed = null;
		File viewFile = getBaseViewFile();
		if (viewFile != null && viewFile.exists())
		{
			changed = viewFile.lastModified();
		}
		assert getLogger().exiting(changed);
		return changed;
	}

	/**
	 * Checks the relative state of the corresponding view for the design document.
	 * 
	 * @return can return one of 4 different values, depending on the relative state of the workspace 
	 * corresponding to the design document.
	 * 
	 * 
	 * <ul>
	 *  <li>VIEW_FILE_MATCHES Return indicating that the workspace and view document are in a synchronized state.</li>
	 *  <li>VIEW_FILE_ADDED Return indicating that the workspace has a view file but the view document does not exist.</li>
	 *  <li>VIEW_FILE_REMOVED Return indicating that the workspace has no view file and the view document exists.</li> 
	 *  <li>VIEW_FILE_CHANGED  Return indicating that the workspace has a view file and the view document is out of sync (the view needs to be re-generated).</li> 
	 * </ul>
	 */
	private int getRelativeViewFileState()
	{
		assert getLogger().entering();
		int stateCode = VIEW_FILE_MATCHES;
		// The state is computed from two values: the base view file time (null when there is no
		// file) and whether index 1 holds a ViewEditor. If both exist, a time different from
		// m_currentViewModifiedTime means CHANGED.
		Long changed = getViewFileModifiedTime();
		boolean hasView = hasView();
		if (changed == null && hasView)
		{
			// The workspace does not have a view file, but there is a view in this run instance. 
			// Remove the corresponding view. 
			stateCode = VIEW_FILE_REMOVED;
		}
		else if (changed != null && !hasView())
		{
			// The workspace has a view file, but there is no corresponding view in this run instance,
			// create the corresponding view for this run instance. 
			stateCode = VIEW_FILE_ADDED;
		}
		else if (hasView() && !m_currentViewModifiedTime.equals(changed))
		{
			// The workspace exists and this run instance has a view, but the current
			// view has been modified at a different time than the file in the workspace.
			// The view needs to be regenerated. To regenerate the workspace the corresponding
			// design element is required. 
			stateCode = VIEW_FILE_CHANGED;
		}
		assert getLogger().exiting(stateCode);
		return stateCode;
	}

	/**
	 * @param baseName
	 * @param suffix
	 * @return The part of the name before the "." preceding the suffix. For example, if name is foo.workspace the base name is foo. 
	 */
	private static String getBaseName(String baseName, String suffix)
	{
		assert getLogger().entering(new Object[] { baseName, suffix });
		// The suffix match is case-insensitive, and the "- 1" drops the "." before it. For example
		// "Sales.workspace" gives lastIndexOf 6, minus 1 is 5, so the result is "Sales". A name
		// without the suffix gives -2, and a bare "workspace" gives -1; both return null.
		int baseSuffixPos = baseName.toLowerCase().lastIndexOf(suffix.toLowerCase()) - 1;
		String name = baseSuffixPos < 0 ? null : baseName.substring(0, baseSuffixPos);
		assert getLogger().exiting(name);
		return name;
	}
	
	private static final String kDesignSuffixWithDot = "." + kDesignSuffix;
	private static final int iLengthOfDesignSuffixWithDot = kDesignSuffixWithDot.length();

	private static String getFileName(File designFile)
	{
		// The file name is lower-cased, not only the suffix; the folder path is kept. So
		// "/Docs/Sales.sod" becomes "/Docs/sales", and every derived name (workspace directory,
		// executable) is in lower case. A path not ending in ".sod" is kept whole, so "/docs/a.xls" stays
		// "/docs/a.xls".
		String path = designFile.getAbsolutePath();
		int nameStart = path.lastIndexOf(File.separatorChar) + 1;
		String fileName = path.substring(0, nameStart) + path.substring(nameStart).toLowerCase();
		if (fileName.endsWith(kDesignSuffixWithDot)) {
			fileName = fileName.substring(0, fileName.length() - iLengthOfDesignSuffixWithDot);
		}
		return fileName;
	}
	
	
	/**
	 * Gets the workspace directory from the specified design file.
	 * 
	 * @param designFile The design file.
	 * @return The workspace directory.
	 */
	static File getWorkspaceDirectory(File designFile)
	{
		assert getLogger().entering(designFile);
		if (designFile != null)
		{
			String filename = getFileName(designFile);
			
			if (filename != null)
			{
				// For example "/docs/sales" gives "/docs/sales.workspace". For a non-null design
				// file this is never null.
				File workspaceDir = new File(filename + '.' + kWorkspaceName);
				assert getLogger().exiting(workspaceDir);
				return workspaceDir;
			}
		}
		assert getLogger().exiting(null);
		return null;
	}

	/**
	 * Notifies all the change listeners of a change.
	 */
	private void notifyEditorListeners()
	{
		// While disabled, notifications are dropped, not queued.
		if (getNotifyEditorListeners())
		{
			for (Iterator<EditorsListener> iterator = m_changeListeners.iterator(); iterator.hasNext();)
			{
				EditorsListener changeListener = iterator.next();
				changeListener.editorsChanged(this);
			}
		}
	}
	
	private File getPropertiesPath()
	{
		assert getLogger().entering();
		File propertiesFile = null;
		
		File workspaceDirectory = getWorkspaceDirectory(new File(getDesign().book().getName()));
		// Null when the workspace directory does not exist yet, so properties start out empty.
		if (workspaceDirectory != null && workspaceDirectory.exists())
		{
			propertiesFile = new File(workspaceDirectory, "properties.file");
		}
		
		assert getLogger().exiting(propertiesFile); 
		return propertiesFile;
	}
	
	private void ensureProperties()
	{
		assert getLogger().entering();
		
		if (m_properties == null)
		{
			// m_properties is assigned before loading. After a failed load, later calls see what
			// was read and never retry, and a properties file created later is not read either.
			m_properties = new Properties();
			File propertiesFile = getPropertiesPath();
			if (propertiesFile != null && propertiesFile.exists())
			{
				try
				{
					InputStream in = new FileInputStream(propertiesFile); 
					try
					{
						m_properties.load(in);
					}
					finally
					{
						in.close();
					}
				}
				catch (Exception ex)
				{
					RuntimeException re = new RuntimeException("Error loading workspace properties", ex);
					assert getLogger().throwing(re);
					throw re;
				}
			}
		}
		
		assert getLogger().exiting();
	}
	
	/**
	 * Saves workspace properties.
	 */
	void saveProperties()
	{
		assert getLogger().entering();

		// Nothing is written unless properties were accessed, the design has been saved, and it is
		// a design-role document of a supported type.
		if (m_properties != null && getDesign().hasBeenSaved())
		{
			DocumentType docType = getDesign().book().getDocument().getDocumentType();
			if (DocumentHelper.isActuate9OrLater(docType) && docType.getDocumentRole() == DocumentRole.DESIGN)
			{
				try
				{
					ensureDirectoryExists(new File(getDesign().jBook().getBook().getName()));
					// The directory was just ensured, so this path is non-null here.
					File propertiesFile = getPropertiesPath();
					OutputStream out = new FileOutputStream(propertiesFile);
					try
					{
						m_properties.store(out, "Workspace Properties");
					}
					finally
					{
						out.close();
					}
				}
				catch (Exception ex)
				{
					RuntimeException re = new RuntimeException("Error saving workspace properties", ex);
					assert getLogger().throwing(re);
					throw re;
				}
			}
		}
		
		assert getLogger().exiting();
	}	
	
	/**
	 * Sets the design document for this workspace. It must be the current design for this workspace.
	 * 
	 * @param document The design document.
	 */
	private void setDesign(DesignEditor document)
	{
		assert getLogger().entering();
		m_editors.add(DESIGN_INDEX, document);
		assert getLogger().exiting();
	}

	/**
	 * Creates a view document corresponding to the workspace view file.
	 */
	private synchronized void createView()
	{
		assert getLogger().entering();
		Editor editor = findView();
		if (editor != null)
		{
			editor.setGuiOwner(m_guiOwner);

			m_editors.add(VIEW_INDEX, editor);

			// Inserting at index 1 shifts every later editor up by one. The index is bumped so the
			// same editor stays current; for example a current tab at 1 moves to 2.
			if (m_currentEditorIndex >= VIEW_INDEX)
			{
				m_currentEditorIndex++;
			}
		}
		assert getLogger().finer("Workspace.m_currentEditorIndex="+m_currentEditorIndex);
		assert getLogger().exiting();
	}
	
	/**
	 * Removes the corresponding view document. If the view document is active then 
	 * the active document is changed to the design document.
	 */
	private void removeView()
	{
		assert getLogger().entering();
		if (m_editors.size() > VIEW_INDEX && m_editors.get(VIEW_INDEX) instanceof ViewEditor)
		{
			ViewEditor viewEditor = (ViewEditor)m_editors.get(VIEW_INDEX);
			// The view is closed before it leaves the list.
			viewEditor.close();
			m_editors.remove(VIEW_INDEX);
			
			// Removing index 1 shifts later editors down. A current view falls back to the design,
			// and later editors keep their identity by decrementing.
			if (m_currentEditorIndex == VIEW_INDEX)
			{
				m_currentEditorIndex = DESIGN_INDEX;
			}
			else if (m_currentEditorIndex > VIEW_INDEX)
			{
				m_currentEditorIndex--;
			}
		}
		assert getLogger().finer("Workspace.m_currentEditorIndex="+m_currentEditorIndex);
		assert getLogger().exiting();
	}
	
	/**
	 * Removes the editor at the given index. If the removed editor was active then 
	 * the active document is changed to the design document.
	 */
	private boolean removeEditor(int index)
	{
		assert getLogger().entering(index);
		Editor editor = m_editors.get(index);
		// The editor may refuse to close. The list and index are then untouched, but listeners are
		// still notified below.
		boolean result = editor.close();
		if (result)
		{
			m_editors.remove(index);
			// Same bookkeeping as removeView. Removing the current editor selects the design;
			// removing one before it shifts the index down by one.
			if (index == m_currentEditorIndex)
			{
				m_currentEditorIndex = DESIGN_INDEX;
			}
			else if (index < m_currentEditorIndex)
			{
				m_currentEditorIndex--;
			}
		}
		notifyEditorListeners();
		assert getLogger().finer("Workspace.m_currentEditorIndex="+m_currentEditorIndex);
		assert getLogger().exiting(result);
		return result;
	}
	
	/**
	 * Finds a view document corresponds to the workspace view file.
	 */
	private Editor findView()
	{
		assert getLogger().entering();
		Editor editor = null;
		File file = null;
		try
		{
			file = getViewFile(false);
		} 
		catch (IOException ie) 
		{ 
			// This is safe to ignore as no exception can be thrown
			// when the parameter is false
			assert false : 
				"Should not be able to throw an exception " +
				"from getViewFile when the parameter is false";
			getLogger().logException(ie);
		}
		if (file != null && file.exists() && file.isFile())
		{
			Group group = getDesign().jBook().getBook().getGroup();
			// The group lock is held for the whole open, including the password and recovery
			// dialogs, and is released in the finally.
			group.getLock();
			try
			{
				final DesignFrame designFrame = getDesign().m_designFrame;
	    		final Group lockedGroup = group;
				Document document = null;
				RecoverableFileException corruptionException = null;
				// This loop runs at most twice in normal use. The first open has no recovery
				// exception. If it throws RecoverableFileException, the second open passes that
				// exception to the callback, and the user is then asked whether to continue.
				do
				{
					try
					{
						document = new Document(group, file, true, new DocumentOpenCallback() {
							protected void getOpenPassword(final String fileName,
									final Password password) {
								final String title    = designFrame.getRscString(1073741983);
								final String message  = designFrame.getRscString(1073741986);

								final String help     = designFrame.getRscString(1073741984);
								while (true) {
									final String password2 = PasswordDlg.getPassword
										(designFrame, Designer.getInstance().ensureGroup(), title, message, help);
									// A null from the dialog returns without submitting, which
									// leaves the open to the document. A rejected password shows
									// the message and prompts again.
									if (password2 == null) {
										return;
									}
									try {
										password.submitPassword(password2);
									}
									catch (final AccessDeniedException e) {
										designFrame.showMessage
											(F1Exception.getMessage
											 ((short) 64, lockedGroup, lockedGroup.getUILocale()));
										continue;
									}
									return;
								}
							}
			    		     
							protected void getModifyPassword(final String fileName,
															 final Password password) throws DocumentCancelException {
								final String title       = designFrame.getRscString(1073741983);
								final String message     = designFrame.getRscString(1073741987);
								final String help        = designFrame.getRscString(1073741988);
								final String okLabel     = designFrame.getRscString(1073741984);
								final String cancelLabel = designFrame.getRscString(1073741989);
								final char cancelMnemonic= designFrame.getRscChar(1073741989);
								while (true) {
									final String password2 =
										PasswordDlg.getPassword
										(designFrame, lockedGroup,
										 title, message, fileName, help, okLabel, cancelLabel, cancelMnemonic);
									// A null from the dialog throws DocumentCancelException, which
									// aborts this open. It lands in the generic Exception handler
									// below and is logged.
									if (password2 == null) {
										throw new DocumentCancelException();
									}
									// An empty entry returns without submitting any modify
									// password.
									if (password2.equals("")) {
										return;
									}
									try {
										password.submitPassword(password2);
									}
									catch (final AccessDeniedException e) {
										designFrame.showMessage
											(F1Exception.getMessage
											 ((short) 64, lockedGroup, lockedGroup.getUILocale()));
										continue;
									}
									return;
								}
							}
						}.setRecoverableFileException(corruptionException));
						try
						{
							if (corruptionException != null)
							{
								// Any answer other than 0 leaves through the break with editor
								// still null. The finally still releases the document.
								String msg = designFrame.getRscString(1073741940);
								if (OptionPane.showConfirmDialog(
									getDesign().m_designFrame, 
									msg, 
									getDesign().m_designFrame.getApplicationName(),
									2, 
									64) != 0)
								{
									break; //Don't need to set editor to null, it already is.
								}
							}
							// Record the base view file time at open. getRelativeViewFileState
							// compares it with the file later to detect that the view must be
							// rebuilt.
							m_currentViewModifiedTime = getViewFileModifiedTime();
							editor = new ViewEditor(getDesign(), new JBook(document));
						}
						finally
						{
							document.release();
						}
						break; //Done so get out of loop.
					}
					catch(RecoverableFileException e)
					{
						// A second RecoverableFileException trips this assertion. With assertions
						// off, the loop retries again with the newer exception.
						assert(corruptionException == null);
						corruptionException = e;
					}
				} while (true);
			}
			catch (AccessDeniedException e)
			{
			    // Disabling the view file makes syncView treat it as removed. The password prompt
			    // is then not repeated on every sync.
			    setViewFileEnabled(false);
			}
			catch (Exception e)
			{
				getLogger().logException(e);
			}
			finally
			{
				group.releaseLock();
			}
		}
		assert getLogger().exiting(editor);
		return editor;
	}

	/**
	 * Creates a duplicate of the view document using the specified file. Duplicate file names should begin with 
	 * kViewDuplicatePrefix and should never be shown to the user. The duplicate file name is also used
	 * to delete old duplicate view files that are no longer needed.
	 * 
	 * @return the duplicate file
	 */
	private File getDuplicateFile(DocumentType viewType)
	{
		assert getLogger().entering();
		File duplicate = null;
		final File designFile = getWorkspaceDirectory(new File(getDesign().jBook().getBook().getName()));
		try
		{
			Document viewDoc = getBaseViewDocument();
			try
			{
				int copy = 1;
				final String baseName = getDuplicateBaseName(designFile);
				do
				{
					// Names run "ess_sales_1", "ess_sales_2" and so on, plus the view type
					// extension; the first free number is used. Any failure leaves the result
					// null.
					duplicate = new File(designFile, baseName + copy + viewType.getExtension());
					copy++;
				}
				while (duplicate.exists());
				
				JBook jbook = new JBook(viewDoc);
				try
				{
					viewDoc.fileSaveCopyAs(duplicate, viewType, new DocumentSaveCallback(jbook));
				}
				catch (final Exception e)
				{
					duplicate = null;
					getLogger().logException(e);
				}
				finally
				{
					jbook.destroy();
				}
			}
			finally
			{
				viewDoc.release();
			}
		}
		catch(Exception e)
		{
			getLogger().logException(e);
			assert false;
		}
		assert getLogger().exiting(duplicate);
		return duplicate;
	}
	
	/**
	 * Removes any duplicate view files.
	 * 
	 * @param keepLatest If true, keep the file that is the latest version, otherwise delete all duplicates.
	 * @return Returns the latest duplicate file, otherwise null.
	 */
	private File removeDuplicateViewFiles(boolean keepLatest, DocumentType viewType)
	{
		assert getLogger().entering(keepLatest);
		File latest = null;
		long lastModified = 0L;
		final File designFile = getWorkspaceDirectory(new File(getDesign().jBook().getBook().getName()));
		if (designFile != null)
		{
			// Only duplicates with this view type's extension are considered; other types are left
			// alone.
			File[] duplicates = com.obvivio.util.FileHelper.findFiles(designFile, kViewDuplicatePrefix + "*" + viewType.getExtension());
			if (duplicates != null)
			{
				for (File duplicate: duplicates)
				{
					// The template copies are named "ess_view.sov.xls" and "ess_view.sov.xlsm", so
					// they also match the "ess_*" pattern. Skipping names that start with the base
					// view file name keeps them from being treated as duplicates and deleted.
					if (!duplicate.getName().startsWith(kViewFileName))
					{
						// Only the newest duplicate survives; every other one is deleted as the
						// loop goes. The comparison is strict, so with equal times the first one
						// seen is kept. A file whose time reads as 0 is always deleted.
						if (duplicate.lastModified() > lastModified)
						{
							if (latest != null)
							{
								latest.delete();
							}
							latest = duplicate;
							lastModified = latest.lastModified();
						}
						else
						{
							duplicate.delete();
						}
					}
				}
				// Delete if not to be kept
				if (!keepLatest && latest != null)
				{
					// With keepLatest false, every duplicate of this view type is gone and null is
					// returned.
					latest.delete();
					latest = null;
				}
			}
		}
		assert getLogger().exiting(latest);
		return latest;
	}
	
	/**
	 * @return Returns the base name of a duplicate view file for this document. 
	 */
	private String getDuplicateBaseName(File file)
	{
		assert getLogger().entering(file);
		String baseName = getBaseName(file.getName(), kWorkspaceName);
		String name =  kViewDuplicatePrefix + baseName + '_';
		assert getLogger().exiting(name);
		return name;
	}

	/**
	 * Gets the index of the editor for the specified control.
	 * 
	 * @param control The control.
	 * @return The index of the editor.
	 */
	private synchronized int getEditorIndexForControl(Object control)
	{
		assert getLogger().entering(control);
		int index = -1;
		int count = 0;
		for (Iterator<Editor> iterator = m_editors.iterator(); 
			index == -1 && iterator.hasNext(); 
			count++)
		{
			Editor editor = iterator.next();
			if (editor.getControl() == control)
			{
				index = count;
			}
		}
		
		if (index == -1)
		{
			IllegalArgumentException ex = 
				new IllegalArgumentException("No document for control: "+control.toString());
			assert getLogger().throwing(ex);
			throw ex;
		}
		
		assert getLogger().exiting(index);
		return index;
	}
	
	/**
	 * Any change in a single editor is relayed to the workspace listeners.
	 */
	public void editorChanged(Editor editor)
	{
		assert getLogger().entering(editor);
		notifyEditorListeners();
		assert getLogger().exiting();
	}
	
	public void onApply(Editor editor) 
	{
		assert getLogger().entering(editor);
		assert getLogger().exiting();
	}
}
