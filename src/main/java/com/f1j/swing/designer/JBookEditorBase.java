package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.Constants;
import com.f1j.ss.Controller;
import com.f1j.ss.DocumentCancelException;
import com.f1j.ss.DocumentHelper;
import com.f1j.ss.DocumentRole;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.ListenerAdapter;
import com.f1j.ss.PDFOptions;
import com.f1j.ss.ReadResults;
import com.f1j.ss.View;
import com.f1j.ss.WriteParams;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.RscAccelerator;
import com.f1j.swing.tools.UIFactory;
import com.f1j.util.Message;
import com.f1j.util.MessageListener;

import java.beans.PropertyVetoException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameEvent;

/**
 * JBookEditorBase - base for the editors that work on a JBook.
 */
public abstract class JBookEditorBase extends Editor
	implements Constants, MessageListener, Runnable
{
	/////////////////////////////////////////////////////////////////////////
	// Package Class Definitions
	/////////////////////////////////////////////////////////////////////////

	// File Save Types
	static final int eSaveDefault = 0;
	/**
	 * eSaveAs always shows the file chooser. eSaveCopyAs also shows it, then writes via
	 * fileSaveCopyAs instead of fileSaveAs.
	 */
	static final int eSaveAs = 1;
	static final int eSaveCopyAs = 2;

	/////////////////////////////////////////////////////////////////////////
	// Private Class Data Members
	/////////////////////////////////////////////////////////////////////////

	// Resource table
	private Resources m_rsc;


	// property storage
	private boolean m_hasBeenSaved;

	private boolean m_isSelected;

	/////////////////////////////////////////////////////////////////////////
	// JBookEditor Constructor
	/////////////////////////////////////////////////////////////////////////
	public JBookEditorBase(DesignEditor parent,
			JBook jBook ,
			ReadResults readResults,
			WriteParams writeParams,
			String sName)
	{
		super(parent, jBook);

		// Every later method dereferences the JBook, so null is rejected here.
		if (jBook == null)
			throw new IllegalArgumentException("JBook can not be null");

		// A document that already has a file counts as saved, so a default save writes back to it
		// without a chooser.
		if(jBook.getDocument().getFile() != null)
			setHasBeenSaved();

		//get resources and save in m_rsc
		m_rsc = Resources.lockAndGetResources(Designer.getInstance().ensureGroup());

		m_jBook = jBook;

		m_commandHandlers.add( new CommandChart(this) );
		m_commandHandlers.add( new CommandDrawing(this) );
		m_commandHandlers.add( new CommandPivot(this) );

		CommandSS commandSS = new CommandSS(this, readResults, writeParams, sName);
		m_commandHandlers.add(commandSS);

		//Adding Message listener to log JBook messages on 
		//to the message log dialog
		book().getMessageLogger().addMessageListener(this);

		// Registered under the book lock; setClosed and killYourself remove it again under the
		// lock.
		getLock();
		try
		{
			ssView().addViewListener(m_listener);
		}
		finally
		{
			releaseLock();
		}
	}
	/////////////////////////////////////////////////////////////////////////
	// JBookEditor Methods
	/////////////////////////////////////////////////////////////////////////


	// Returns true if this is a runnable report.
	protected boolean isRunnable( )
	{
		return  DocumentHelper.isActuate10OrLater( m_jBook.getDocument() ) &&
				m_jBook.getDocument().getDocumentType().getDocumentRole() == DocumentRole.DESIGN;
	}


	/**
	 * Get this object
	 * @return the persistent object that this editor edits
	 */
	public Object getControl( )
	{
		return jBook();
	}

	/**
	 * Set the parent of this object <br/>
	 * @param guiOwner - the parent of this object
	 */
	protected void setGuiOwner(Object guiOwner)
	{
		// The owner must be a DesignFrame. The undo and key listeners added here are removed in
		// setClosed.
		m_designFrame = (DesignFrame)guiOwner;

		UIFactory ui = jBook().getUIFactoryUI();

		if( ui != null )
			initUIFactory(ui);

		setMessages(m_designFrame.getMessages());

		// set XML IO Dlg
		book().setXMLOptions(m_designFrame.getXMLOptions());
		controller().addUndoableEditListener(m_designFrame.m_undoManager);
		m_jBook.addKeyListener(m_designFrame);
	}

	// initialzie the UIFactory from our source
	protected void initUIFactory(UIFactory ui)
	{
		ui.setDlgTracker( m_designFrame.m_dlgTracker  );
		ui.setIsDesign( isDesign() );
	}


	private Listener m_listener = new Listener();
	private boolean m_bClosed;
	public String getTitle()
	{
		return bookName();
	}

	private class Listener extends ListenerAdapter
	{
		/**
		 * Called by SS view when the model is modified
		 */
		 public void modified()
		 {
			 addModified();
		 }



		/**
		 * Called by SS view whenever it changes.  Typically the caret has been
		 * moved to a new cell.  Note that this event can occur as a result of
		 * editing the contents of a cell.  For example if the contents of a cell
		 * is typed using the keyboard, as the keys are hit the this event is generated
		 */
		 public void viewUpdate()
		 {
			 // viewUpdate fires on every caret move and keystroke. While the mouse is held, for
			 // example during a drag selection, command UI is not invalidated.
			 boolean rt = controller().getMouser().isMouseDown();
			 //only update the UI when the mouse is up
			 if( !rt )
			 {
				 invalidateCommandUIInfo();
			 }
		 }
	 }


	public boolean isOpaque()
	{
		return true;
	}

	public void setSelected(boolean bSelected)
		throws PropertyVetoException
	{
		// The flag is stored before the early return, so isSelected matches the request even when
		// no JBook is left.
		m_isSelected = bSelected;
		//if the user click on the JBook, set the focus to the jBook
		if (this.isSelected() && jBook() != null){
			jBook().requestFocus();
			return;
		}
		if(jBook() == null)
			return;

		// Deselecting commits a pending cell edit. A refused commit is ignored here, unlike in
		// setClosed.
		if( controller().isEditing() )
		{
			getLock();
			try
			{
				controller().endEdit(true, false);
			}
			finally
			{
				releaseLock();
			}
		}
	}

	public boolean isSelected()
	{
		return m_isSelected;
	}


	/**
	 * Runs at most once, guarded by m_bClosed. Vetoes the close when a pending edit cannot be
	 * committed, the save fails, or the user cancels.
	 */
	public void setClosed()
		throws PropertyVetoException
	{
		if( !m_bClosed )
		{
			if( jBook() != null &&
				( controller().isEditing() || controller().isEditTextbox() ) )
			{
				getLock();
				try
				{
					if( ! controller().endEdit(true, false) )
						throw new PropertyVetoException(null,null);
				}
				finally
				{
					releaseLock();
				}
			}

			//check if this is the last book to close
			boolean bLast = (m_jBook.getFirstJWorkBook().getNextJWorkBook() == null);

			if( isDesign() && bLast  && isModified() )
			{
				int rt = showConfirm(
					m_rsc.formatString( 1073741919, book().getName() ) );
				// Confirm result 0 (yes) saves and 1 (no) discards. Anything else, such as cancel
				// or the dialog being closed, vetoes the close.
				if( rt == 0 )
				{
					getLock();
					try
					{
						if( ! saveCurrentBook() )
							throw new PropertyVetoException(null,null);
					}
					finally
					{
						releaseLock();
					}
				}
				else if( rt != 1 )
				{
					throw new PropertyVetoException(null,null);
				}
			}

			try
			{
				// Set before teardown, so the editor counts as closed even if teardown throws, and
				// the finally block still destroys the JBook.
				m_bClosed = true;

				getLock();
				try
				{

					m_jBook.setVisible(false);
					ssView().removeViewListener(m_listener);
					controller().removeUndoableEditListener(m_designFrame.m_undoManager);

					// tell the undo manager to drop any undo objects
					// that are associated with this frame
					m_designFrame.m_undoManager.clearUndosLinkedToFrame(this);

					m_jBook.removeKeyListener(m_designFrame);

					// update the design frame after closing
					if( isDesign() )
						m_designFrame.updateAfterClose(this);

				}
				finally
				{
					releaseLock();
				}
			}
			finally
			{	
				// Must run before destroy, because isModified reaches the book through m_jBook.
				if( bLast )
				{
					clearModified();
					assert( !isModified() );
				}
				m_jBook.destroy();
				// After this, any method going through m_jBook or ssView() fails, so callers check
				// isClose first.
				m_jBook = null;
				m_listener = null;
			}
		}
	}



	public boolean isClose() {
		return m_bClosed;
	}



	/**
	 * Set the focus to this object
	 */
	void requestFocus()
	{
		// delegate
		m_jBook.requestFocus();
	}

	public void internalFrameActivated(InternalFrameEvent e)
	{
		assert( e != null ) : "UNUSED";

		m_designFrame.invalidateCommandUIInfo();
		m_jBook.requestFocus();

		if( m_designFrame.getMessageDlg() != null )
			m_designFrame.getMessageDlg().resetMessages( getMsgs() );
	}


	public void internalFrameClosed(InternalFrameEvent e)
	{
		assert( e != null ) : "UNUSED";
	}


	public void internalFrameClosing(InternalFrameEvent e)
	{
		assert( e != null ) : "UNUSED";

		// A veto or error during closing is only logged when assertions are enabled; it is not
		// rethrown.
		try { setClosed(); } catch (Throwable t) { assert Debug.logExceptionAndAssert(t); }
	}


	public void internalFrameDeactivated(InternalFrameEvent e)
	{
		assert( e != null ) : "UNUSED";
		m_designFrame.m_dlgTracker.closeAll();
	}


	public void internalFrameDeiconified(InternalFrameEvent e)
	{
		assert( e != null ) : "UNUSED";
	}


	public void internalFrameOpened(InternalFrameEvent e)
	{
		assert( e != null ) : "UNUSED";
	}


	/**
	 * Returns false on a veto or any other throwable from setClosed.
	 */
	boolean close()
	{
		try
		{
			setClosed();
			return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}

	/**
	 * list of modified books
	 */
	static Hashtable<BookImpl, Boolean> m_modifiedTable = new Hashtable<BookImpl, Boolean>();

	/**
	 * The static table is shared by all editors and keyed by BookImpl, so editors on the same book
	 * share one modified state. Repeated puts leave a single entry.
	 */
	void addModified()
	{
		m_modifiedTable.put(book(), Boolean.TRUE);
	}

	void clearModified()
	{
		if( isModified() )    // remove if in list
			m_modifiedTable.remove(book());
	}

	boolean isModified()
	{
		// Pending modified() callbacks are flushed first, so their entries are in the table before
		// it is read.
		ssView().flushModifiedEvents();
		return m_modifiedTable.get(book()) != null;
	}


	public void stop()
	{
		killYourself();
	}


	/**
	 * Same teardown as setClosed without a prompt, veto or edit commit. updateAfterClose runs
	 * outside the lock and regardless of isDesign.
	 */
	void killYourself()
	{
		//check if this is the last book to close
		boolean bLast = (m_jBook.getFirstJWorkBook().getNextJWorkBook() == null);
		try
		{
			m_bClosed = true;

			getLock();
			try
			{
				ssView().removeViewListener(m_listener);

				controller().removeUndoableEditListener(m_designFrame.m_undoManager);

				// tell the undo manager to drop any undo objects
				// that are associated with this frame
				m_designFrame.m_undoManager.clearUndosLinkedToFrame(this);

			}
			finally
			{
				releaseLock();
			}

			m_designFrame.updateAfterClose(this);
		}
		finally
		{
			if(bLast)
			{
				clearModified();
				assert (!isModified());
			}

			m_jBook.destroy();
			m_jBook = null;
			m_listener = null;
		}

	}

	/////////////////////////////////////////////////////////////////////////
	// JBookEditor Access Methods
	/////////////////////////////////////////////////////////////////////////

	final BookImpl book( )
	{
		return ssView().getBook();
	}

	final String bookName()
	{
		return book().getName();
	}

	final Controller controller( )
	{
		return (Controller)ssView().getController();
	}

	final View ssView ( )
	{
		return m_jBook.getSSView();
	}

	final String getRscString(int nID)
	{
		return Designer.getInstance().ensureResources().getString(nID);
	}

	int showConfirm(String sMsg)
	{
		return showConfirm(sMsg, JOptionPane.YES_NO_CANCEL_OPTION);
	}

	int showConfirm( String sMsg, int option  )
	{
		//show a Confirm message dialog
		beep();
		m_jBook.childIsActive();
		// The book lock is fully released while the modal dialog waits, then restored to the same
		// count. With the frame iconified the dialog gets no parent.
		int nLockCount = unwindLock();
		try
		{
			return OptionPane.showConfirmDialog( 
					m_designFrame.getState() == JFrame.ICONIFIED ? null : m_designFrame,
					sMsg, m_jBook.getApplicationName(), option, JOptionPane.QUESTION_MESSAGE );
		}
		finally
		{
			rewindLock(nLockCount);
		}
	}

	/**
	 * post an error message to an optional message listener
	 */
	public void message(Message msg)
	{
		//add a msg to messages - used by Printing
		getMsgs().addElement( msg );
		if( m_designFrame.getMessageDlg() != null )
		{
			m_designFrame.getMessageDlg().updateMessages(msg);
		} 
		else 
		{
			//If display messages is set, it always displays them.
			if(DesignFrame.getPreferences().getDisplayMessagesOnErr() 
					&& msg.getType() > 2)
			{
				m_designFrame.showMessageDlg(this);
				m_designFrame.getMessageDlg().updateMessages( msg );
			}
		}
	}

	// explicitly invalidate CommandUIInfo
	// so that validateCommandUIInfo() runs later
	void invalidateCommandUIInfo()
	{
		// Coalesces requests: while the flag stays set, later calls queue nothing more on the
		// event thread.
		if( !m_bUIInfoNeedsValidated )
		{
			m_bUIInfoNeedsValidated = true;
			javax.swing.SwingUtilities.invokeLater(this);
			m_designFrame.invalidateCommandUIInfo();
		}
	}

	//runs the deferred validation requested above
	public void run()
	{
		validateCommandUIInfo();
	}

	/**
	 * does nothing by default
	 * @param nID - id to do something with
	 */
	public void afterUpdateCommandUI(int nID)
	{
		assert( nID >= 0 ) : "UNUSED";
	}

	/**
	 * @param nID - id to do something with
	 * @return 0
	 */
	public int getCommandListCount(int nID)
	{
		assert( nID >= 0 ) : "UNUSED";
		return 0;
	}

	CommandSS getCommandHandlerSS()
	{
		return (CommandSS)getCommandHandler(5);
	}

	public RscAccelerator getDynamicAccelerators()
	{
		getLock();
		try
		{
			// Returns null when deletion is not allowed. Otherwise the object accelerators apply
			// when objects are selected, and the cell accelerators apply when none are.
			if( m_jBook.isAllowDelete() )
			{
				if( ssView().getSelection().getObjectCount() > 0 )
					return m_designFrame.m_accelObj;
				else
					return m_designFrame.m_accelCell;
			}
			return null;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * indiates if this editor wants exclusive control of undos and redos
	 */
	public boolean wantsExclusive()
	{
		return controller().isEditing();
	}

	/**
	 * called by children who wish to fire undoable events
	 */
	public void fireUndoableEdit( UndoableEdit undo )
	{
		controller().fireUndoableEdit( undo );
	}


	/**
	 * indicates if this editor wants undoable events fired
	 */
	public boolean wantsUndoableEdit()
	{
		return controller().wantsUndoableEdit();
	}

	/**
	 * update all datasources
	 * default implementation is noop
	 */
	void updateDataSources()
	{
	}

	/**
	 * get a reference to the JBook
	 * @returns JBook
	 */
	final public JBook jBook()
	{
		return m_jBook;
	}
	
	boolean saveCurrentBook()
	{
		return save(eSaveDefault);
	}
	
	//////////////////////////////////////////////////////
	// 	 Getters and Setters
	//////////////////////////////////////////////////////

	// hasBeenSaved
	boolean hasBeenSaved()
	{
		return m_hasBeenSaved;
	}

	// setHasBeenSaved
	// callee can set the has been saved flag.
	protected void setHasBeenSaved()
	{
		m_hasBeenSaved = true;
	}


	/////////////////////////////////////////////////////////////////////////
	// Protected Access Methods
	/////////////////////////////////////////////////////////////////////////

	// return a reference to the m_designFrame object
	private DesignFrame designer( )
	{
		return m_designFrame;
	}

	final BookModel bookModel()
	{
		return jBook().getBookModel();
	}

	final Resources resources( )
	{
		return Designer.getInstance().ensureResources();
	}

	// basically a convenience wrapper for resources().formatString()
	private String formatRscString( int nID, String x )
	{
		return resources().formatString( nID, x );
	}

	/////////////////////////////////////////////////////////////////////////
	// Nested Helper Class Declaration
	/////////////////////////////////////////////////////////////////////////
	private class FileSaver {

		/**
		 * SAVE_RESHOW makes loopSave try again, which shows the chooser again for non-default
		 * saves.
		 */
		private static final int SAVE_CANCEL = -1;
		private static final int SAVE_RESHOW = 0;
		private static final int SAVE_SUCCESS = 1;

		
		private FileHelper.EChooserType m_chooserType;
		private int m_saveType;
		
		FileSaver( int saveType, FileHelper.EChooserType chooserType ) {
			m_saveType = saveType;
			m_chooserType = chooserType;
		}
		
		private boolean save() {
			
			return loopSave() == SAVE_SUCCESS;
		}
		
		private int loopSave() {

			// A pending cell or text box edit is committed first; if it cannot be ended, the save
			// is cancelled.
			if (jBook() != null && (jBook().getSSController().isEditing() || jBook().getSSController().isEditTextbox())) {
				// complete the edit
				if (!jBook().getSSController().endEdit(true, false)) {
					return SAVE_CANCEL;
				}
			}

			int saveResult = SAVE_RESHOW;

			while (saveResult == SAVE_RESHOW) {

				saveResult = trySave();

				// if the default did not work, we will have to prompt the user
				// for the filename. m_saveType will be set to saveAs
				// at this point. So next trySave will take the saveAs route.
				if (saveResult == SAVE_RESHOW && m_saveType == eSaveDefault) {
					m_saveType = eSaveAs;
				}
			}

			return saveResult;
		}
		
		private int trySave() {
			
			DocumentType type = JBookEditorBase.this.m_jBook.getDocument().getDocumentType();
			String name = JBookEditorBase.this.book().getName();
			
			try {
				
				DesignFrame designFrame = designer();
				// The chooser is shown for Save As and Copy As, for read-only documents, and for
				// documents never saved.
				if( m_saveType != eSaveDefault
						|| JBookEditorBase.this.m_jBook.getDocument().isReadOnly()
						|| !JBookEditorBase.this.hasBeenSaved() )
				{
					
					// The lock is released while the chooser and message boxes are modal, and
					// restored in the finally block.
					int lockCount = unwindLock();
					try {

						FileHelper fileHelper = designFrame.m_fileHelper;
						File file = fileHelper.getFile( m_chooserType,JBookEditorBase.this.m_jBook.getDocument() );
						if( file == null )
							return SAVE_CANCEL;
						
						//remember the current document type
						DocumentType oldType = type;
						
						type = (DocumentType) fileHelper.getChooser(m_chooserType).getSelectedFilterTypeObj();
						
						//if CURRENT_FORMAT is selected for a file in a previous F1 format
						//that is saved under the same name, keep the previous format
						if( type == DocumentType.CURRENT_FORMAT 
								&& FileHelper.isPreviousF1FileType(oldType)
								&& name.equals(file.getPath()) == true ){
							
							type = oldType;
						}

						
						name = file.getPath();

						// A target open in another design is refused unless it is this book's own
						// name, compared case-insensitively.
						if( !JBookEditorBase.this.book().getName().equalsIgnoreCase(name) &&
								Designer.getInstance().getDesign( name ) != null )
						{
							JBookEditorBase.this.showMessage(JBookEditorBase.this.getRscString(1073741921));
							return SAVE_RESHOW;
						}

						//source and target are the same, we can't do this
						if( JBookEditorBase.this.m_jBook.getDocument().isReadOnly() &&
								JBookEditorBase.this.book().getName().equalsIgnoreCase(name) )
						{
							JBookEditorBase.this.showMessage(JBookEditorBase.this.getRscString(
							1073741992));
							return SAVE_RESHOW;
						}

					}
					finally {
						JBookEditorBase.this.rewindLock(lockCount);
					}
				}

				//save data in ss view
				JBookEditorBase.this.ssView().saveViewInfo();

				try {
					
					JBookEditorBase.this.m_jBook.saveViewInfo();

					// Holds the target path: the chooser's choice, or the book's name for a
					// default save.
					final File oldFile = new File(name);

					DocumentSaveCallback callback = new DocumentSaveCallback( JBookEditorBase.this.m_jBook ) {

						private OutputStream m_cacheStream;
						
						public PDFOptions getPDFOptions( ) {
							PDFOptions pdfOptions = super.getPDFOptions();
							
							Preferences prefs = DesignFrame.getPreferences();
							if( prefs.getUseCustomFontSearchPaths() )
								pdfOptions.setFontDirectories( prefs.getCustomFontSearchPaths() );
							
							return pdfOptions;
						}
						
						public void foreignFileFormatLosesData()
						throws DocumentCancelException
						{
							if( JBookEditorBase.this.showConfirm(
									JBookEditorBase.this.getRscString( 1073741922 ),
									JOptionPane.YES_NO_OPTION ) != JOptionPane.OK_OPTION ) 
							{
								throw new DocumentCancelException();
							}
						}
						
						@Override
						public OutputStream getCacheStream() throws IOException {

							// Created once and reused on later calls; it stays null when Workspace
							// returns no file.
							if( m_cacheStream == null ) {
								
								File file = null;
								try {
									file = Workspace.getCacheFile(oldFile, true);
								}
								catch( FileNotFoundException e ) {
									throw new IOException( JBookEditorBase.this.getRscString(1073741929) );
								}
								
								m_cacheStream = file == null ? null : new BufferedOutputStream( new FileOutputStream(file) );
							}
							
							return m_cacheStream;
						}
						
						
						protected void fileExists(boolean exists)
						throws DocumentCancelException
						{
							super.fileExists(exists);
							
							//clear the target's workspace unless it is the document's current file
							if( !oldFile.equals(JBookEditorBase.this.m_jBook.getDocument().getFile()) )
								Workspace.clearWorkspace(oldFile);
						}


					};
					
					// Unsaved data set changes can cancel the whole save before anything is
					// written.
					if( !designFrame.checkForUnsavedDataSetChanges(false) )
						return SAVE_CANCEL;
					
					if( m_saveType == eSaveCopyAs )
						JBookEditorBase.this.m_jBook.getDocument().fileSaveCopyAs( oldFile, type, callback );
					else
						JBookEditorBase.this.m_jBook.getDocument().fileSaveAs( oldFile, type, callback );
				}
				catch (DocumentCancelException e) {
					// A cancel from the callback, such as declining the format-loss warning,
					// returns to the chooser. For a default save, loopSave switches to Save As
					// first.
					return SAVE_RESHOW;
				}

				//configures designers menues (mode is set and remains set)
				designFrame.update4Children(JBookEditorBase.this, true);
				designFrame.saveDataExplorerState();
				// The modified flag is cleared only after the write succeeded.
				JBookEditorBase.this.clearModified();

				//PDF and HTML output is not added to the recent file list
				if( type != DocumentType.PDF &&
					type != DocumentType.PDF_REPORT_VIEW &&
					type != DocumentType.HTML &&
					type != DocumentType.HTML_DATA_ONLY ) {
							
					DesignFrame.getPreferences().updateRecentFileList(name, true);
				}

				JBookEditorBase.this.setHasBeenSaved();

				return SAVE_SUCCESS;
			}
			catch (Throwable e) {
				assert Debug.logException(e);

				// result:
				//   SAVE_CANCEL;
				// if m_saveType = eSaveDefault and this worksheet has been saved,
				//      we don't need to continue save as, just return
				// otherwise
				//    result =  SAVE_RESHOW;
				//    m_saveType = eSaveAs;
				// note that if m_saveType not eSaveDefault, this could cause dead loop.
				designer().showMessageAndError( formatRscString( 1073741923, name ), e );
				return (m_saveType == eSaveDefault && JBookEditorBase.this.hasBeenSaved() ?
						SAVE_CANCEL : SAVE_RESHOW );
			}
		}
	}
	
	
	/*
	 * SaveType
	 */
	protected boolean save(int saveType, FileHelper.EChooserType type)
	{
		// A new FileSaver per call, so the switch from eSaveDefault to eSaveAs applies only to
		// this save.
		return new FileSaver( saveType, type ).save();
	}
	
	boolean save(int saveType)
	{
		return save(saveType, FileHelper.EChooserType.eSave);
	}

}
