/*
 * Handles mouse and menu commands for the row and column header areas of a matrix range. Most
 * state and helpers come from the owning matrix UIFactory. actionPerformed records whether the row
 * or the column area was hit, then opens a context menu or starts a section edit. updateCommandUI
 * and onCommand later read that flag to choose the row set or the column set of the current matrix
 * selection. Each menu command is enabled from the single-section, root and leaf state. Edits run
 * through UndoableEditWrapper so each one becomes a single undo step. While the popup is visible,
 * the matrix view's UI is disabled.
 */
package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.data.GrantExpression;
import com.f1j.data.GrantExpressions;
import com.f1j.ss.CellFormat;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.View;
import com.f1j.ss.datarange.Range;
import com.f1j.ss.datarange.Section;
import com.f1j.ss.datarange.SectionSet;
import com.f1j.ss.matrix.MatrixRange;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.ui.ss.FormatCellsDlg;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;

import java.awt.Component;

import javax.swing.event.PopupMenuEvent;

public class AreaUIFactory extends com.f1j.swing.tools.UIFactory
{

	private AreaUIFactory(JBook jBook, RscBase rscbase, UIFactory uifactory)
	{
		super(jBook, rscbase);
		m_matrixUIFactory = uifactory;
	}

	/**
	 * The resource set is locked and loaded from the adapter group of the given book. The private
	 * constructor then stores the matrix factory that all later lookups go through.
	 */
	public AreaUIFactory(JBook jBook, UIFactory uifactory)
	{
		this(jBook, Resources.lockAndGetResources(jBook.getAdapter().getGroup()), uifactory);
	}

	/**
	 * These getters resolve the book, view, matrix view and matrix range through m_matrixUIFactory
	 * on every call, so they follow whatever that factory currently holds.
	 */
	private JBook getJBook()
	{
		return m_matrixUIFactory.getJBook();
	}

	private View getSSView()
	{
		return getJBook().getSSView();
	}

	private com.f1j.ss.matrix.View getMatrixRangeView()
	{
		return m_matrixUIFactory.getMatrixRangeView();
	}

	private MatrixRange getMatrixRange()
	{
		return m_matrixUIFactory.getHelper().getMatrixRange();
	}

	private void showContextMenu(int nIDLayout, int nIDText, UIEvent uievent)
	{
		doPopupMenu(nIDLayout, nIDText, uievent.getX(), uievent.getY());
	}

	/**
	 * Only events in the row or column header area are handled. All other contexts are ignored.
	 */
	public void actionPerformed(UIEvent uievent)
	{
		try
		{
			com.f1j.ui.mvc.UIEvent.EContext econtext = uievent.getContext();
			if(econtext == com.f1j.ss.matrix.UIEvent.eContextColumnArea || econtext == com.f1j.ss.matrix.UIEvent.eContextRowArea)
			{
				// This flag persists after the event. The popup commands rely on it to know which
				// axis they apply to. Before any header event it is false, which means the column
				// set.
				m_isRowArea = econtext == com.f1j.ss.matrix.UIEvent.eContextRowArea;
				if(uievent.isActionRBtnDown())
					showContextMenu(0x40000012, 0x40000013, uievent);
				else
				if(uievent.isActionDblClick())
				{
					Range range = m_matrixUIFactory.getMatrixSelection();
					SectionSet sectionSet = m_isRowArea ? range.getRowSet() : range.getColSet();
					// A double-click starts a section edit only on exactly one section that is
					// neither the leaf nor the root. Otherwise it does nothing.
					if(sectionSet.getSectionCount() == 1 && !sectionSet.isLeaf() && !sectionSet.isRoot())
						getJBook().getDataRangeModel().startSectionEdit(m_isRowArea);
				}
			}
		}
		catch(F1Exception f1exception)
		{
			showError(f1exception);
		}
	}

	/**
	 * The matrix view's UI is turned off under lock while the menu is shown.
	 * popupMenuWillBecomeInvisible turns it back on before calling its superclass, so the two
	 * calls bracket the popup.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent popupmenuevent)
	{
		super.popupMenuWillBecomeVisible(popupmenuevent);
		getLock();
		try
		{
			getMatrixRangeView().setUIEnabled(false);
		}
		finally
		{
			releaseLock();
		}
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent popupmenuevent)
	{
		getLock();
		try
		{
			getMatrixRangeView().setUIEnabled(true);
		}
		finally
		{
			releaseLock();
		}
		super.popupMenuWillBecomeInvisible(popupmenuevent);
	}

	public UndoableEdit createUndoableEdit(int nID)
	{
		// Returns null when no undoable edit is wanted, otherwise a sheet edit labelled from
		// resource nID.
		return wantsUndoableEdit() ? UndoableEdit.getSheetEdit(getJBook().getSSView(), m_rscImpl.getShortPresentationString(nID)) : null;
	}

	/**
	 * Runs under the factory lock. The base section and the root and leaf flags are taken from the
	 * axis recorded by the last header event. Every failure is shown to the user, and the method
	 * returns true in all cases.
	 */
	public boolean onCommand(int nID, int nIndex, Component component)
	{
		getLock();
		try
		{
			Range range = m_matrixUIFactory.getMatrixSelection();
			SectionSet sectionSet = m_isRowArea ? range.getRowSet() : range.getColSet();
			final Section section = sectionSet.getBase();
			boolean root = sectionSet.isRoot();
			boolean leaf = sectionSet.isLeaf();
			switch(nID)
			{
			default:
				break;

			case 1073741838: 
				insertRC(m_isRowArea ? 1073741844 : 1073741846, sectionSet, true);
				break;

			case 1073741839: 
				insertRC(m_isRowArea ? 1073741845 : 1073741847, sectionSet, false);
				break;

			case 1073741829: 
				getJBook().getDataRangeModel().startSectionEdit(m_isRowArea);
				break;

			case 1073741831: 
				renameSection(section);
				break;

			// On the root set the whole data range is removed. On any other set only the base
			// section is removed. The resource IDs chosen here match the menu texts set in
			// updateCommandUI.
			case 1073741830: 
				assert !leaf;
				if(root)
					deleteDataRange(1073741849, section);
				else
					deleteSection(1073741848, section);
				break;

			case 1073741832: 
				createSection(1073741832, sectionSet);
				break;

			// Both IDs open the same grouping-and-filtering editor on the base section. The final
			// flag is true only for 1073741834.
			case 1073741833: 
			case 1073741834: 
				m_matrixUIFactory.editGroupingAndFilteringInSection(null, null, section, nID == 1073741834);
				break;

			// Clearing the grant expression runs as an undoable matrix edit. updateCommandUI shows
			// this item as checked whenever the base section has no grant expression.
			case 1073741836: 
				(new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(m_matrixUIFactory.createUndoableMatrixRangeEdit(1073741851)) {

					protected void doUndoableEdit()
						throws F1Exception
					{
						section.setGrantExpression(null);
					}
				}).invoke();
				break;

			case 1073741837: 
				// nIndex indexes the grant expression list in the same order updateCommandUI uses for
				// m_nIndex. The overlay is invalidated afterwards so the change is redrawn.
				final GrantExpression grantExp = getJBook().getDataSourceCollection().getGrantExpressions().get(nIndex);
				(new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(m_matrixUIFactory.createUndoableMatrixRangeEdit(1073741851)) {

					protected void doUndoableEdit()
						throws F1Exception
					{
						section.setGrantExpression(grantExp);
					}
				}).invoke();
				getSSView().getMatrixRangeView().invalidateOverlay();
				break;

			// The format dialog reads and writes only the border format of the selected data-range
			// range, through an anonymous model. The dialog title comes from the resource set.
			case 1073741840: 
				final Range r = getJBook().getSelectedRange().getDataRangeRange();
				(new FormatCellsDlg(getJBook(), new FormatCellsDlg.Model() {

					public String getTitle()
					{
						return AreaUIFactory.this.m_rscImpl.getString(1073741850);
					}

					public CellFormat getCellFormat()
						throws F1Exception
					{
						return r.getBorderFormat(true);
					}

					public void setCellFormat(CellFormat cellformat)
						throws F1Exception
					{
						r.setBorderFormat(cellformat);
					}
				})).show();
				break;

			// Merge is toggled from its current state, so repeating the command undoes it.
			case 1073741841: 
				Range dataRangeRange = getJBook().getSelectedRange().getDataRangeRange();
				dataRangeRange.setMergeCells(!dataRangeRange.isMergeCells());
				break;
			}
		}
		catch(Throwable throwable)
		{
			showError(throwable);
		}
		finally
		{
			releaseLock();
		}
		return true;
	}

	/**
	 * For the grant-expression list command, one menu entry is produced per grant expression.
	 * updateCommandUI then fills each entry by its m_nIndex.
	 */
	public int getCommandListCount(int nID)
	{
		int count;
		switch(nID)
		{
		default:
			count = super.getCommandListCount(nID);
			break;

		case 1073741837: 
			count = getJBook().getDataSourceCollection().getGrantExpressions().getCount();
			break;
		}
		return count;
	}

	/**
	 * Computes enabled, checked, visible and text values for each command from the current
	 * selection under lock. Failures are only logged, so the menu keeps whatever state was already
	 * set. The method always returns true.
	 */
	public boolean updateCommandUI(CommandUI commandui, Component component)
	{
		getLock();
		try
		{
			Range range = m_matrixUIFactory.getMatrixSelection();
			SectionSet sectionSet = m_isRowArea ? range.getRowSet() : range.getColSet();
			boolean singleRow = range.getRowSet().getSectionCount() == 1;
			boolean singleCol = range.getColSet().getSectionCount() == 1;
			boolean anyLeaf = range.getRowSet().isLeaf() || range.getColSet().isLeaf();
			Section base = sectionSet.getBase();
			Section extent = sectionSet.getExtent();
			boolean root = sectionSet.isRoot();
			boolean leaf = sectionSet.isLeaf();
			// A set counts as a single section when its base and extent are the same object. For
			// example, a set whose base is A and extent is B disables rename and section edit.
			boolean singleSection = base == extent;
			switch(commandui.m_nID)
			{
			default:
				break;

			case 1073741829: 
				commandui.m_bEnabled = singleSection && !root && !leaf;
				break;

			// A leaf set disables delete. A root set relabels the item as delete data range, and
			// any other set relabels it as delete section. Delete stays enabled only for a single
			// section.
			case 1073741830: 
				if(leaf)
				{
					commandui.m_bEnabled = false;
					break;
				}
				if(root)
				{
					commandui.m_strText = m_rscImpl.getShortPresentationString(1073741849);
					commandui.m_chMnemonic = m_rscImpl.getChar(1073741849);
				} else
				{
					commandui.m_strText = m_rscImpl.getShortPresentationString(1073741848);
					commandui.m_chMnemonic = m_rscImpl.getChar(1073741848);
				}
				commandui.m_bEnabled = singleSection;
				break;

			case 1073741831: 
				commandui.m_bEnabled = singleSection && !leaf && !root;
				break;

			case 1073741832: 
				commandui.m_bEnabled = !root;
				break;

			case 1073741833: 
			case 1073741834: 
				commandui.m_bEnabled = singleSection && !leaf && !root && MatrixRangeImpl.fromAPI(getMatrixRange()).getDefaultDataSet(true) != null;
				break;

			case 1073741836: 
				commandui.m_bEnabled = singleSection && !leaf && !root;
				commandui.m_bChecked = base.getGrantExpression() == null;
				break;

			case 1073741837: 
				GrantExpressions grantexpressions = getJBook().getDataSourceCollection().getGrantExpressions();
				int count = grantexpressions.getCount();
				// Entries whose index is beyond the current grant-expression count are hidden and
				// disabled. For example, with 2 expressions, entries 0 and 1 show and entry 2 does
				// not. A visible entry takes its text and mnemonic from the expression name, and
				// it is checked when it is the base section's expression.
				if(!singleSection || leaf || root || commandui.m_nIndex >= count)
				{
					commandui.m_bVisible = false;
					commandui.m_bEnabled = false;
				} else
				{
					commandui.m_bVisible = true;
					commandui.m_bEnabled = true;
					GrantExpression grantexpression = grantexpressions.get(commandui.m_nIndex);
					commandui.m_strText = grantexpression.getName();
					commandui.m_chMnemonic = commandui.m_strText.charAt(0);
					commandui.m_bChecked = base.getGrantExpression() == grantexpression;
				}
				break;

			// The insert items take their row or column label from the recorded axis through
			// setRCTitle, and both are disabled on the root set.
			case 1073741838: 
				setRCTitle(commandui, 1073741844, 1073741846);
				commandui.m_bEnabled = !root;
				break;

			case 1073741839: 
				setRCTitle(commandui, 1073741845, 1073741847);
				commandui.m_bEnabled = !root;
				break;

			case 1073741840: 
				// Format and merge apply to the whole selection, so they need exactly one row
				// section and one column section, with neither axis a leaf.
				commandui.m_bEnabled = singleRow && singleCol && !anyLeaf;
				break;

			case 1073741841: 
				commandui.m_bEnabled = singleRow && singleCol && !anyLeaf;
				commandui.m_bChecked = commandui.m_bEnabled && range.isMergeCells();
				break;
			}
		}
		catch(F1Exception f1exception)
		{
			Debug.logException(f1exception);
		}
		finally
		{
			releaseLock();
		}
		return true;
	}

	public void updateCommandUIInfo()
		throws Throwable
	{
		m_matrixUIFactory.updateCommandUIInfo();
	}

	/**
	 * Picks the row resource when the last header event was in the row area, and the column
	 * resource otherwise. Both the text and the mnemonic come from that one resource.
	 */
	private void setRCTitle(CommandUI commandui, int rowResId, int colResId)
	{
		if(m_isRowArea)
		{
			commandui.m_strText = m_rscImpl.getShortPresentationString(rowResId);
			commandui.m_chMnemonic = m_rscImpl.getChar(rowResId);
		} else
		{
			commandui.m_strText = m_rscImpl.getShortPresentationString(colResId);
			commandui.m_chMnemonic = m_rscImpl.getChar(colResId);
		}
	}

	private int getPosition(Section section)
	{
		com.f1j.ss.Range bounds = getMatrixRange().getBounds();
		int boundsStart = m_isRowArea ? bounds.getRow1() : bounds.getCol1();
		int sectionStart = section.getStart();
		com.f1j.ss.Range activeCell = m_matrixUIFactory.getHelper().getActiveCell();
		int activePos = m_isRowArea ? activeCell.getRow1() : activeCell.getCol1();
		return activePos - (boundsStart + sectionStart);
	}

	/**
	 * Opens the section-name dialog in create mode over the selected set. The command is enabled
	 * only off the root, and the assert repeats that precondition.
	 */
	private void createSection(int resId, SectionSet sectionset)
		throws Throwable
	{
		assert sectionset.getBase() != null && sectionset.getExtent() != null && !sectionset.isRoot();
		SectionNameDlg sectionnamedlg = new SectionNameDlg(getJBook(), getMatrixRange(), sectionset);
		showDialog(sectionnamedlg);
	}

	private void renameSection(Section section)
		throws Throwable
	{
		SectionNameDlg sectionnamedlg = new SectionNameDlg(getJBook(), getMatrixRange(), section);
		showDialog(sectionnamedlg);
	}

	/**
	 * deleteSection and deleteDataRange differ only in the flag passed to Section.remove: true
	 * from deleteSection and false from deleteDataRange. Each runs as one undoable matrix edit
	 * labelled by resId.
	 */
	private void deleteSection(int resId, final Section section)
		throws Throwable
	{
		(new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(m_matrixUIFactory.createUndoableMatrixRangeEdit(resId)) {

			protected void doUndoableEdit()
				throws F1Exception
			{
				section.remove(true);
			}
		}).invoke();
	}

	private void deleteDataRange(int resId, final Section section)
		throws Throwable
	{
		(new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(m_matrixUIFactory.createUndoableMatrixRangeEdit(resId)) {

			protected void doUndoableEdit()
				throws F1Exception
			{
				section.remove(false);
			}
		}).invoke();
	}

	/**
	 * Inserts before the set when top is true, otherwise after. The wrapper makes it one undoable
	 * step labelled by resource resId.
	 */
	private void insertRC(int resId, final SectionSet s, final boolean top)
		throws Throwable
	{
		(new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(m_matrixUIFactory.createUndoableMatrixRangeEdit(resId)) {

			protected void doUndoableEdit()
				throws F1Exception
			{
				if(top)
					s.insertBefore();
				else
					s.insertAfter();
			}
		}).invoke();
	}

	private void deleteRC(int resId, final SectionSet s)
		throws Throwable
	{
		(new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(m_matrixUIFactory.createUndoableMatrixRangeEdit(resId)) {

			protected void doUndoableEdit()
				throws F1Exception
			{
				s.delete();
			}
		}).invoke();
	}

	private final UIFactory m_matrixUIFactory;
	private boolean m_isRowArea;
}
