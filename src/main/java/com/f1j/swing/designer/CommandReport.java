/*
 * Handles the Report menu: it adds or removes the current selection to or from the sheet's data
 * ranges, and launches the report-range wizard. updateCommandUIInfo must run before
 * updateCommandUI. Under the book lock it caches protection, editing, selection and data-range
 * facts in fields, and updateCommandUI then enables each item from those cached fields alone.
 * onCommand makes each data-range change only after recording an undoable sheet edit for it.
 */
package com.f1j.swing.designer;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.Constants;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.report.ReportRange;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.WarningDlg;
import com.f1j.swing.ui.ss.report.RRWizard;
import com.f1j.swing.ui.ss.report.UIFactory;
import com.f1j.util.F1Exception;

import java.awt.Component;

//===========================================================================
// Report menu commands.
//
public class CommandReport extends CommandBase implements Constants {
	// parameters saved from updateCommandUIInfo()
	private boolean m_bNotProtected;
	/**
	 * Protection bit flags of the selected sheets; isAllowedSheetAction tests them.
	 */
	private int m_sheetProtectionFlags;
	private boolean m_bIsEditing;
	private boolean m_bHasCellSelection;
	private boolean m_bHasOneCellSelected;
	private boolean m_bIsInReportRange;
	private boolean m_bDataRangeIntersectsSel;
	private boolean m_bIsChartSheet;

	//--------------------------------------------------------------------------
	// Create the command handler.
	//
	CommandReport(DesignEditor designEditor) {
		super(designEditor);
	}

	//--------------------------------------------------------------------------
	// Perform the designated action.
	//
	boolean onCommand(int nID, int nCode, Component sender) throws Throwable {
		switch (nID) {
		case 1073742204:
			// The undoable sheet edit is recorded before the data range changes, so the following
			// change can be undone.
			fireUndoableSheetEdit(nID);
			addRemoveToDataRange((short) 82, /*remove*/false);
			break;
		case 1073742205:
			fireUndoableSheetEdit(nID);
			addRemoveToDataRange((short) 98, /*remove*/false);
			break;
		case 1073742206:
			fireUndoableSheetEdit(nID);
			addRemoveToDataRange((short) 81, /*remove*/false);
			break;
		case 1073742207:
			fireUndoableSheetEdit(nID);
			addRemoveToDataRange((short) 97, /*remove*/false);
			break;
		case 1073742208:
			fireUndoableSheetEdit(nID);
			// The true argument means this ID and the next one remove the range instead of adding
			// it.
			addRemoveToDataRange((short) 2, /*remove*/true);
			break;
		case 1073742209:
			fireUndoableSheetEdit(nID);
			addRemoveToDataRange((short) 1, /*remove*/true);
			break;
		case 1073742210:
			Preferences prefs = DesignFrame.getPreferences();

			if (prefs.wantsReportRangeWarning()) {
				// If the user picks 0, the wizard is skipped. If they pick 2, future warnings are
				// turned off and the wizard still opens. Any other choice just continues.
				int choice = WarningDlg.showWarningDlg(jBook(), jBook().getAdapter(), resources().getString(1073741933), 3);
				if (choice == 0)
					break;
				if (choice == 2)
					prefs.setWantsReportRangeWarning(false);
			}
			showDialog(new RRWizard(jBook(), DesignFrame.getPreferences().getDefaultFileLocation()));
			break;
		default:
			return false;
		}
		return true;
	}

	//--------------------------------------------------------------------------
	// Tell whether an action is allowed according to the sheet protection.
	//
	private boolean isAllowedSheetAction(int flags) {
		// Every bit in the argument must be set. Example: with flags 96, a request for 64 gives
		// 96&64=64 and is allowed, while a request for 512 gives 0 and is refused.
		return (m_sheetProtectionFlags & flags) == flags;
	}

	//--------------------------------------------------------------------------
	// Update the Report menu commands.
	//
	boolean updateCommandUI(CommandUI commandUIInfo, Component sender) {
		switch (commandUIInfo.m_nID) {
		case 1073742210:
			// The wizard needs an unprotected sheet, exactly one selected area that no existing
			// data range overlaps, a non-chart sheet, and no cell edit in progress.
			commandUIInfo.m_bEnabled = m_bNotProtected && m_bHasOneCellSelected && !m_bDataRangeIntersectsSel && !m_bIsChartSheet  && !m_bIsEditing;
			break;
		case 1073742206:
		case 1073742207:
			// Each pair of add/remove items needs the active cell to be in a report range with a
			// template, plus its own protection bit.
			commandUIInfo.m_bEnabled = m_bIsInReportRange && isAllowedSheetAction(32) && !m_bIsEditing;
			break;
		case 1073742204:
		case 1073742205:
			commandUIInfo.m_bEnabled = m_bIsInReportRange && isAllowedSheetAction(64) && !m_bIsEditing;
			break;
		case 1073742208:
			commandUIInfo.m_bEnabled = m_bIsInReportRange && isAllowedSheetAction(512) && !m_bIsEditing;
			break;
		case 1073742209:
			commandUIInfo.m_bEnabled = m_bIsInReportRange && isAllowedSheetAction(256) && !m_bIsEditing;
			break;
		case 1073742042:
			commandUIInfo.m_bEnabled = !m_bIsEditing;
			break;
		default:
			return false;
		}
		return true;
	}

	//--------------------------------------------------------------------------
	// Update parameters for updateCommandUI() functions.
	//
	void updateCommandUIInfo() throws Throwable {
		// We don't want the book to change while we are getting these attributes.
		book().getLock();
		try {
			// The active cell is read before anything else; the data-range overlap test below uses
			// it when only one area is selected.
			int iActiveRow = ssView().getActiveRow();
			int iActiveCol = ssView().getActiveCol();

			m_bNotProtected = !jBook().isAnySelectedSheetProtected();
			m_sheetProtectionFlags = jBook().getSelectedSheetProtectionFlags();
			m_bIsEditing = controller().isEditing();
			m_bIsChartSheet = ssView().getSheet().getSheetType() == 1;

			// On a sheet of type 1, the area count is forced to 0. Both selection flags then
			// become false, which turns off the overlap test and the report-range check.
			int cntAreas = m_bIsChartSheet ? 0 : selection().getAreaCount();
			m_bHasCellSelection = (cntAreas > 0);
			m_bHasOneCellSelected = (cntAreas == 1);

			boolean hasDataRange = book().hasDataRange();
			// Each later test in this chain runs only if the earlier one passed, so the
			// report-range queries are asked only when the book has data ranges.
			boolean bHasReportRangeTemplate = hasDataRange && book().hasReportRange() && book().hasReportRangeTemplate();

			if (m_bHasCellSelection && hasDataRange) {
				DataRangeCollectionImpl dataCol = (DataRangeCollectionImpl) sheet().getDataRangeCollection();
				// want to prevent adding a data range that overlaps an existing one
				m_bDataRangeIntersectsSel = m_bHasOneCellSelected ? dataCol.find(iActiveRow, iActiveCol) != null : dataCol.intersects(selection().getArea());
			}
			else {
				m_bDataRangeIntersectsSel = false;
			}
			// Short-circuiting means isInReportRangeWithTemplate is called only when a template
			// exists and exactly one area is selected.
			m_bIsInReportRange = bHasReportRangeTemplate && m_bHasOneCellSelected && isInReportRangeWithTemplate();
		}
		finally {
			book().releaseLock();
		}
	}

	//--------------------------------------------------------------------------
	// Check if the active cell is in a report range that specifies a template.
	//
	private boolean isInReportRangeWithTemplate() {
		book().getLock();
		try {
			// A book outside report design mode, or one with no data sources, never counts as
			// inside a report range.
			if (!book().isReportModeDesign() || null == book().getDataSourceCollection())
				return false;
			DataRangeCollection dataRanges = sheet().getDataRangeCollection();
			if (null == dataRanges)
				return false;
			DataRange dr = dataRanges.find(activeRow(), activeCol());
			// The cast to ReportRange is reached only after isReportRange() returned true.
			return (null != dr) && dr.isReportRange() && ((ReportRange) dr).hasTemplate();
		}
		finally {
			book().releaseLock();
		}
	}

	//--------------------------------------------------------------------------
	// Add or remove the selected range to or from the data ranges.
	//
	private void addRemoveToDataRange(short nDataRangeType, boolean bDeleteRange) throws AccessDeniedException, DataConflictException, InvalidArgumentException, F1Exception {
		// The command's work is handed to the report UIFactory, along with the current selection,
		// sheet and controller.
		UIFactory.addRemoveToDataRange(nDataRangeType, bDeleteRange, selection(), sheet(), controller());
	}

}
