/*
 * Handles the report-range right-click menu and the copy, paste, row and column insert and delete,
 * and Format Cells commands for a JBook. It also passes every UI event on to a
 * UIFactoryBandingGuide, which it creates and destroys along with itself. onCommand and
 * updateCommandUI each hold the book's lock for their whole body and release it in finally. Row
 * and column commands go through the static addRemoveToDataRange, which stretches the selected
 * rows or columns across the report range's band area before inserting or deleting them. Paste,
 * insert and delete each fire one undoable edit after they complete.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.DataRange;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.Constants;
import com.f1j.ss.Controller;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.Selection;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.View;
import com.f1j.ss.report.ReportRange;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.ui.ss.FormatCellsDlg;
import com.f1j.swing.ui.ss.UIHelper;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.F1Exception;

import java.awt.Component;

public class UIFactory extends com.f1j.swing.tools.UIFactory implements Constants
{
	/**
	 * Supplies the selection state and the permission checks that updateCommandUI reads.
	 */
	private UIHelper					m_helper;
	/**
	 * Receives every event after this factory's own handling, and is destroyed together with this
	 * factory.
	 */
	private UIFactoryBandingGuide		m_uiFactoryBandingGuide;

	public UIFactory(JBook jbook)
	{
		super(jbook, Resources.lockAndGetResources(jbook.getAdapter().getGroup()));
		m_helper = new UIHelper(jbook);
		m_uiFactoryBandingGuide = new UIFactoryBandingGuide(jbook);
	}

	public void	actionPerformed(UIEvent aEvent)
	{
		// Only a right-button press in the report-range context opens this menu; the forwarding
		// below runs for every event regardless.
		if (aEvent.getContext() == com.f1j.ss.report.UIEvent.eContextReportRange && aEvent.isActionRBtnDown())
			doPopupMenu(
				1073742053,
				1073742054,
				aEvent.getX(),
				aEvent.getY());

		m_uiFactoryBandingGuide.actionPerformed(aEvent);
	}

	public void destroy()
	{
		// Base cleanup runs before the banding guide factory is destroyed.
		super.destroy();

		m_uiFactoryBandingGuide.destroy();
	}

	private void	formatCells() throws Throwable
	{
		// Invoke the "Format Cells" dialog
		showDialog(new FormatCellsDlg(getJBook()));
	}
	
	private UndoableEdit createUndoableSheetEdit(int nID) throws F1Exception
	{
		// Returns null when the base class does not want undoable edits, in which case onCommand
		// fires nothing; otherwise the edit is labelled with the command's short presentation
		// string.
		return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(((JBook)m_jPanel).getSSView(),
										m_rscImpl.getShortPresentationString(nID)) : null; 
	}


	/**
	 * Each accessor goes back through the book's current view, so the selection and sheet are read
	 * fresh on every call rather than cached.
	 */
	private final JBook			getJBook()			{return (JBook)m_jPanel;}
	private final View			getSSView()			{return getJBook().getSSView();}
	private final Selection		getSelection()		{return getSSView().getSelection();}
	private final SheetImpl		getSheet()			{return getSSView().getSheet();}
	final Controller getController()	{return (Controller)getSSView().getController();}


	// INSERTFLAGS | DELETEFLAGS //
	// 000xyz10 - move down rows
	// 000xyz01 - shift right cols
	// 0x20 shifts the affected rows/cols by one past the selection
	public static void	addRemoveToDataRange(
		short aFlags, boolean bRemove, Selection aSelection, SheetImpl aSheet, Controller aController) 
		throws AccessDeniedException, DataConflictException, InvalidArgumentException,
			F1Exception
	{
		// Only the first area of the selection is used. Its top-left cell is expected to lie in a
		// report range that has a template; the assertions check this only when assertions are
		// enabled.
		TAreaConst	t				= aSelection.getAreaConst(0);
		DataRange	dataRange;
		int			row1, col1,
					row2, col2;

		dataRange = aSheet.getDataRangeCollection().find(t.getRow1(), t.getCol1());
		assert (dataRange.isReportRange() == true);
		final ReportRange reportRange = (ReportRange) dataRange;
		assert (reportRange.hasTemplate() == true);
		// The band list's range fixes the span: row commands cover the band area's columns and
		// column commands cover its rows, whatever the selection's own width or height.
		final TArea tableArea   = reportRange.getTemplateModel().getBandList().getRange();

		// Bits 0x70 carry options and the rest carry the command. For 98 (0x62) the options are
		// 0x60 and cmd is 2; for 81 (0x51) the options are 0x50 and cmd is 1.
		final short cmdOptions = (short) (aFlags & 0x70);	// 0111 0000
		final short cmd        = (short) (aFlags & ~0x70);

		// Only cmd 2 takes the row path; any other value, such as 1, shifts columns. The full
		// aFlags, option bits included, is passed on to insertRange or deleteRange.
		if(2==cmd){
			row1 = t.getRow1();
			row2 = t.getRow2();
			// Example: a selection of rows 4 to 6 with flag 98 has bit 0x20 set, so the range
			// becomes rows 5 to 7, one past the selection; flag 82 leaves it at rows 4 to 6.
			if(0!=(cmdOptions & 0x20)){
				++row1;
				++row2;
			}
			if(bRemove){
				aController.getAction().deleteRange(row1, tableArea.getCol1(), row2, tableArea.getCol2(), aFlags);
			}else{
				aController.getAction().insertRange(row1, tableArea.getCol1(), row2, tableArea.getCol2(), aFlags);
			}
		}else{
			// shift columns
			col1 = t.getCol1();
			col2 = t.getCol2();
			if(0!=(cmdOptions & 0x20)){
				++col1;
				++col2;
			}
			if(bRemove){
				aController.getAction().deleteRange(tableArea.getRow1(), col1, tableArea.getRow2(), col2, aFlags);
			}else{
				aController.getAction().insertRange(tableArea.getRow1(), col1, tableArea.getRow2(), col2, aFlags);
			}
		}
	}

	/**
	 * Instance convenience that feeds the current selection, sheet and controller to the static
	 * version.
	 */
	private final void	addRemoveToDataRange(
		short aFlags, boolean bRemove) throws AccessDeniedException, DataConflictException, InvalidArgumentException,
													F1Exception
	{
		addRemoveToDataRange(aFlags, bRemove, getSelection(), getSheet(), getController());
	}

	public boolean onCommand(int nID, int nCode, Component wndCtrl)
	{
		JBook jbook;
		UndoableEdit undoableEdit = null;

		jbook = getJBook();

		// The lock is released in finally, so every return path gives it back, including the error
		// path and the false return for unknown IDs.
		jbook.getLock();
		try
		{
			switch(nID)
			{
				case 1073742044:	// copy
					jbook.editCopy();
					break;

				case 1073742045:	// paste
					// The edit is obtained before the sheet changes and fired only if the change
					// completes; copy and Format Cells create none.
					undoableEdit = createUndoableSheetEdit(nID);
					jbook.editPaste();
					break;


				case 1073742046:	// insert rows at selection
					undoableEdit = createUndoableSheetEdit(nID);
					addRemoveToDataRange((short)82, false);
					break;
				case 1073742047:	// insert rows below selection
					undoableEdit = createUndoableSheetEdit(nID);
					addRemoveToDataRange((short)98, false);
					break;
				case 1073742048:	// insert columns at selection
					undoableEdit = createUndoableSheetEdit(nID);
					addRemoveToDataRange((short)81, false);
					break;
				case 1073742049:	// insert columns right of selection
					undoableEdit = createUndoableSheetEdit(nID);
					addRemoveToDataRange((short)97, false);
					break;


				case 1073742050:	// delete rows
					undoableEdit = createUndoableSheetEdit(nID);
					addRemoveToDataRange((short)2, true);
					break;
				case 1073742051:	// delete columns
					undoableEdit = createUndoableSheetEdit(nID);
					addRemoveToDataRange((short)1, true);
					break;

				case 1073742052:
					// Invoke the "Format Cells" dialog
					showDialog( new FormatCellsDlg(getJBook()) );
					// No undo/redo.
					break;				
				
				default:
					// Unhandled IDs return false; handled ones return true, including those that
					// fail.
					return(false);
			}

			if (undoableEdit != null)
				fireUndoableEdit(undoableEdit);
		}
		catch (Throwable t)
		{
			// On any failure the error is shown, no undoable edit is fired, and the command still
			// counts as handled.
			showError(t);
			return(true);
		}
		finally
		{
			jbook.releaseLock();
		}

		return(true);
	}

	@Override
    public void updateCommandUIInfo() throws Throwable
	{
	}

	/**
	 * Sets m_bEnabled for each handled command ID under the book's lock and returns true; unknown
	 * IDs return false and leave the CommandUI untouched. Each insert or delete pair passes its
	 * own mask value to isAllowedSheetAction.
	 */
	public boolean updateCommandUI(CommandUI pCommandUI, Component wndCtrl)
	{
		getJBook().getLock();
		try
		{
			switch (pCommandUI.m_nID)
			{
				case 1073742044:
					// Copy is enabled by either a cell selection or an object selection.
					pCommandUI.m_bEnabled = m_helper.m_bSel || m_helper.m_bObjSel;
					break;

				case 1073742045:
					// Paste is disabled on chart sheets even when the book itself could paste.
					pCommandUI.m_bEnabled =	!m_helper.m_bChartSheet && getJBook().canEditPaste();
					break;

				case 1073742046:
				case 1073742047:
					pCommandUI.m_bEnabled = m_helper.isAllowedSheetAction(64);
					break;

				case 1073742048:
				case 1073742049:
					pCommandUI.m_bEnabled = m_helper.isAllowedSheetAction(32);
					break;

				case 1073742050:
					pCommandUI.m_bEnabled = m_helper.isAllowedSheetAction(512);
					break;

				case 1073742051:
					pCommandUI.m_bEnabled = m_helper.isAllowedSheetAction(256);
					break;

				case 1073742052:
					pCommandUI.m_bEnabled = m_helper.isCellFormatUsed();
					break;

				default:
					return false;
			}
		}
		finally
		{
			getJBook().releaseLock();
		}
		
		return true;
	}

}
