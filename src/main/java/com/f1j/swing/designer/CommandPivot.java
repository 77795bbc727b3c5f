/*
 * Routes the designer's pivot-table menu and toolbar commands to a pivot UI factory and decides
 * how each command item is enabled, checked, shown or titled. The constructor builds an inner
 * UIFactory subclass for the book and registers it with the book's shared Swing UIFactory, so
 * pivot-range UI requests from elsewhere reach it. Each command arrives twice: updateCommandUI
 * sets the item's state from the factory's allow/is queries, and onCommand runs the matching
 * factory action. The book-group pivot Preferences object is shared by the outer handler and the
 * inner factory and holds the field-list and selection toggles. Toolbar visibility is kept in the
 * designer-wide DesignFrame preferences instead.
 */
package com.f1j.swing.designer;

import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.CommandUI;
import com.f1j.ui.mvc.UIEvent;
import com.f1j.util.F1Exception;

import java.awt.Component;

// Pivot menu commands
public class CommandPivot extends CommandBase {
	/**
	 * Pivot factory created for this editor's book; every command below is delegated to it.
	 */
	private final UIFactory m_ui;
	/**
	 * Pivot preferences looked up for the book's group in the constructor; the inner factory reads
	 * and writes the field-list and selection toggles here.
	 */
	private com.f1j.ss.pivot.Preferences m_preferences;

	//---------------------------------------------------------------------------
	CommandPivot(JBookEditorBase editor) {
		super(editor);
		// The shared factory is fetched first so that the new pivot factory can be installed as
		// its pivot-range UI two lines below.
		com.f1j.swing.ui.ss.UIFactory uif = com.f1j.swing.ui.ss.UIFactory.getUIFactory(jBook());
		m_ui = new UIFactory(jBook());
		uif.setPivotRangeUI(m_ui);
		m_preferences = com.f1j.ss.pivot.Preferences.Factory.getPreferences(jBook().getBook().getGroup());
	}
	
	private com.f1j.ss.pivot.Preferences getPreferences(){
		return m_preferences;
	}

	//-----------------------------------------------------------------------------
	boolean onCommand(int nID, int nCode, Component sender) throws Throwable {
		// Returns false for an unlisted ID so the caller knows this handler did not take it; any
		// listed ID returns true even if the action throws nothing visible.
		switch (nID) {
			case 1073741831:
				m_ui.showAutoFormatDlg();
				break;
				
			case 1073741856: 
				m_ui.selectLabel();
				break;
				
			case 1073741857: 
				m_ui.selectData();
				break;
				
			case 1073741858: 
				m_ui.selectLabelAndData();
				break;
				
			case 1073741836: 
				m_ui.showFieldSettingsDlg();
				break;
				
			case 1073741871: 
				m_ui.showTableOptionsDlg();
				break;
									
			case 1073741859:
				m_ui.selectEntireTable();
				break;
				
			case 1073742224: 
				m_ui.hideFieldList();
				break;
			
			case 1073741829: 
				m_ui.hideToolbar();
				break;
			
			case 1073742029: 
				m_ui.showHideToolbar();
				break;
				
			case 1073741837: 
				m_ui.showHideFieldList();
				break;
				
			case 1073741848: 
				m_ui.showHideSubtotals();
				break;
				
			case 1073741832: 
				m_ui.hideDetail(nID);
				break;
				
			case 1073741833: 
				m_ui.showDetail(nID);
				break;
		
			case 1073741840: 
				m_ui.groupSelection(nID);
				break;
			
			case 1073741839: 
				m_ui.hide(nID);
				break;
			
			case 1073741841: 
				m_ui.ungroup(nID);
				break;
			
			case 1073741868: 
				// The two extra IDs are passed through to the factory unchanged; the inner
				// onCommand passes a different pair for its own move-previous entry.
				m_ui.moveToPrevious(1073741846, 1073741844);
				break;
				
			case 1073741869: 
				m_ui.moveToNext(1073741847, 1073741845);
				break;
				
			case 1073741842: 
				m_ui.moveToBeginning(nID);
				break;
				
			case 1073741843: 
				m_ui.moveToEnd(nID);
				break;
				
			case 1073741860: 
				m_ui.toggleAllowPivotSelections();
				break;
				
			case 1073741864: 
				m_ui.showCalcItem();
				break;
			
			case 1073741863: 
				m_ui.showCalcField();
				break;
			
			case 1073741866: 
				m_ui.listFormulas();
				break;
				
			case 1073741865: 
				m_ui.showSolveOrder();
				break;
				
			case 1073741870: 
				m_ui.showSortAndTopTenDlg();
				break;
				
			case 1073741835: 
				m_ui.toggleAlwaysDisplayItems(nID);
				break;

			case 1073741834:
				// Refresh runs only when setSecurityIds on the frame returns true; otherwise the
				// command is treated as handled but does nothing.
				if (getFrame().setSecurityIds())
					m_ui.refresh();
				break;
			
			case 1073741854: 
				// The wizard is likewise gated by setSecurityIds and opens at the designer's
				// default file location.
				if (getFrame().setSecurityIds())
					m_ui.showWizard(DesignFrame.getPreferences().getDefaultFileLocation());
				break;
			
			default:
				return false;
		}
		return true;
	}

	//---------------------------------------------------------------------------
	boolean updateCommandUI(CommandUI commandUIInfo, Component sender) {
		// Almost every entry ANDs its factory check with the negated m_bIsEditingCell flag, so
		// those items are disabled while a cell edit is in progress. The move entries and the
		// toolbar-visibility entry do not test that flag.
		switch (commandUIInfo.m_nID) {
			case 1073741831:
				commandUIInfo.m_bEnabled = m_ui.allowAutoFormat() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741836: 
				commandUIInfo.m_bEnabled = m_ui.allowFieldSettings() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741870: 
				commandUIInfo.m_bEnabled = m_ui.allowSortAndTopTen() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741856:
				commandUIInfo.m_bEnabled = m_ui.canSelectLabelOrData() && !m_ui.getSSHelper().m_bIsEditingCell;
				commandUIInfo.m_bChecked = m_ui.isLabelSelected();
				break;
				
			case 1073741857: 
				commandUIInfo.m_bEnabled = m_ui.canSelectLabelOrData() && !m_ui.getSSHelper().m_bIsEditingCell;
				commandUIInfo.m_bChecked = m_ui.isDataSelected();
				break;
				
			case 1073741858: 
				commandUIInfo.m_bEnabled = m_ui.canSelectLabelOrData() && !m_ui.getSSHelper().m_bIsEditingCell;
				commandUIInfo.m_bChecked = m_ui.isLabelAndDataSelected();
				break;
				
			case 1073741859:
				commandUIInfo.m_bEnabled = m_ui.allowSelectEntireTable() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741860: 
				commandUIInfo.m_bEnabled = m_ui.allowSelectEntireTable() && !m_ui.getSSHelper().m_bIsEditingCell;
				commandUIInfo.m_bChecked = m_ui.allowPivotSelections();
				break;
				
			case 1073741864:
				commandUIInfo.m_bEnabled = m_ui.allowCalcItem() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073742224:
				// The hide-field-list item is visible only while a pivot range is selected and the
				// field list is showing, so it appears only when there is something to hide.
				commandUIInfo.m_bVisible = m_ui.getHelper().hasSelectedPivotRange() && m_ui.isShowingFieldList();
				commandUIInfo.m_bEnabled = m_ui.allowUsePivotRanges() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741848: 
				commandUIInfo.m_bEnabled = m_ui.allowShowHideSubtotals() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741863:
				commandUIInfo.m_bEnabled = m_ui.allowCalcField() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741866: 
				commandUIInfo.m_bEnabled = m_ui.allowListFormulas() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741832: 
			case 1073741833: 
				commandUIInfo.m_bEnabled = m_ui.allowShowHideDetail() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741829:
				commandUIInfo.m_bVisible = m_ui.isShowingToolbar();
				break;

			case 1073742029:
				commandUIInfo.m_bEnabled = !m_ui.getSSHelper().m_bIsEditingCell;
				commandUIInfo.m_bChecked = m_ui.isShowingToolbar();
				break;
				
			case 1073741837: 
				commandUIInfo.m_bChecked = m_ui.isShowingFieldList();
				commandUIInfo.m_bEnabled = m_ui.allowUsePivotRanges() && m_ui.getHelper().hasSelectedPivotRange() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741871: 
				commandUIInfo.m_bEnabled = m_ui.allowTableOptions() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741834:
				commandUIInfo.m_bEnabled = m_ui.allowRefresh() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741835:
				commandUIInfo.m_bEnabled = m_ui.allowAlwaysDisplayItems() && !m_ui.getSSHelper().m_bIsEditingCell;
				// The checked state needs the item to be enabled, so a disabled item never shows a
				// check even if items are being always displayed.
				commandUIInfo.m_bChecked = commandUIInfo.m_bEnabled && m_ui.alwaysDisplayingItems();
				break;
				
			case 1073741840: 
			case 1073741841: 
				commandUIInfo.m_bEnabled = m_ui.allowGroup() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
				
			case 1073741839:
				commandUIInfo.m_bEnabled = m_ui.allowHide() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741869:
				// After the title is set, control falls through to the next case so the move-next
				// and move-to-end items share the allowMove(true) test.
				m_ui.setMoveTitle(commandUIInfo, 1073742260, 1073742258);
			case 1073741843: 
				commandUIInfo.m_bEnabled = m_ui.allowMove(true);
				break;
				
			case 1073741868:
				// Same fall-through pattern for the backward moves, which share allowMove(false).
				m_ui.setMoveTitle(commandUIInfo, 1073742259, 1073742257);
			case 1073741842:
				commandUIInfo.m_bEnabled = m_ui.allowMove(false);
				break;
			
			case 1073741854: 
				commandUIInfo.m_bEnabled = m_ui.allowCreateWizard() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			case 1073741830:
				commandUIInfo.m_bEnabled = true;
				break;

			case 1073741865: 
				commandUIInfo.m_bEnabled = m_ui.allowSolveOrder() && !m_ui.getSSHelper().m_bIsEditingCell;
				break;
			
			default:
				return false;
		}
		return true;
	}
	
	//---------------------------------------------------------------------------
	void updateCommandUIInfo() throws Throwable {
		// Refreshes the pivot helper's cached state first and then the spreadsheet helper's; the
		// editing flag read by updateCommandUI comes from the latter.
		m_ui.getHelper().updateCommandUIInfo();
		m_ui.getSSHelper().updateCommandUIInfo();
	}

	//---------------------------------------------------------------------------
	public class UIFactory extends com.f1j.swing.ui.ss.pivot.UIFactory {
		final String m_hideToolbar;
		/**
		 * A field initializer runs after the superclass constructor, so getGroup() is available
		 * here as it is in the constructor body.
		 */
		final String m_showToolbar = Resources.lockAndGetResources(getGroup()).getString(1073742230);
	
		final String m_hideFieldList;
		final String m_showFieldList;

		//---------------------------------------------------------------------------
		public UIFactory(Panel jPanel) {
			super(jPanel, Resources.lockAndGetResources(jPanel.getAdapter().getGroup()));
			m_hideToolbar = Resources.lockAndGetResources(getGroup()).getString(1073742231);
			m_showFieldList = Resources.lockAndGetResources(getGroup()).getString(1073742228);
			m_hideFieldList = Resources.lockAndGetResources(getGroup()).getString(1073742229);
		}
		
		//---------------------------------------------------------------------------
		public void showContextMenu(UIEvent uiEvent) {
			// Opens a popup menu at the coordinates of the triggering event.
			doPopupMenu(1073742255, 1073742256, uiEvent.getX(), uiEvent.getY());
		}

		//---------------------------------------------------------------------------
		protected boolean allowShowHideSubtotals() {
			// Each check runs only when the one before it passed. Pivot ranges must be usable and
			// one selected, the active field must exist and be neither a summary nor a data field,
			// and it must lie in the row, column or page area.
			boolean canDo = allowUsePivotRanges() && getHelper().hasSelectedPivotRange();

			if (canDo) {
				Field field = getHelper().getActiveField();
				canDo = field != null;
				if (canDo) {
					canDo = !field.isSummary() && !field.isDataField();
			
					if (canDo) {
						PivotRange.EArea orient = field.getOrientation();
						canDo = orient == PivotRange.EArea.row || orient == PivotRange.EArea.column || orient == PivotRange.EArea.page;
					}
				}
			}
			return canDo;
		}

		//---------------------------------------------------------------------------
		protected boolean allowSortAndTopTen() {
			// Uses the same checks as allowShowHideSubtotals, except that page-area fields are
			// excluded, so only row and column fields qualify.
			boolean canDo = allowUsePivotRanges() && getHelper().hasSelectedPivotRange();

			if (canDo) {
				Field field = getHelper().getActiveField();
				canDo = field != null;
				if (canDo) {
					canDo = !field.isSummary() && !field.isDataField();
					if (canDo) {
						PivotRange.EArea orient = field.getOrientation();
						canDo = orient == PivotRange.EArea.row || orient == PivotRange.EArea.column;
					}
				}
			}
			return canDo;
		}

		//---------------------------------------------------------------------------
		protected boolean isShowingToolbar() {
			// The always-show preference wins. Without it, the toolbar shows only if the sheet has
			// pivot ranges and the show-if-any preference is set. Example: always=false, the sheet
			// has ranges, if-any=true gives true; the same settings with no ranges give false.
			boolean showing = DesignFrame.getPreferences().isAlwaysShowPivotToolbar();
			if (!showing && getHelper().sheetHasPivotRanges()) {
				showing = DesignFrame.getPreferences().isShowPivotToolbarIfAny();
			}
			return showing;
		}

		//---------------------------------------------------------------------------
		protected boolean isShowingFieldList() {
			// The stored preference is reported as showing only while pivot ranges may be used.
			return CommandPivot.this.getPreferences().isShowingFieldList() && allowUsePivotRanges();
		}

		//---------------------------------------------------------------------------
		protected void showHideSubtotals() throws Throwable {
			final FieldSettings fset = getHelper().getFieldSettings();
			// Any subtotal type other than eNone counts as shown, so the toggle turns it off. Only
			// eNone is switched to eAutomatic.
			final boolean show = fset.getSubtotalType() == FieldSettings.ESubtotalType.eNone;

			if (show) {
				fset.setSubtotalType(FieldSettings.ESubtotalType.eAutomatic);
			}
			else {
				fset.setSubtotalType(FieldSettings.ESubtotalType.eNone);
			}
			// The new settings are applied to the active field inside an undoable-edit wrapper
			// tagged with this command's ID, so the change can be undone.
			new com.f1j.swing.tools.UIFactory.UndoableEditWrapper(createUndoablePivotRangeEdit(1073741848)) {
				protected void doUndoableEdit() throws F1Exception {
					UIFactory.this.getHelper().getActiveField().setFieldSettings(fset);
				}
			}.invoke();
		}

		//---------------------------------------------------------------------------
		protected void showHideToolbar() {
			if (isShowingToolbar()) {
				hideToolbar();
			}
			else {
				// Showing writes 1 when the sheet has pivot ranges and 2 when it has none. Hiding
				// goes through hideToolbar, which writes 0.
				DesignFrame.getPreferences().setShowPivotToolbar(getHelper().sheetHasPivotRanges() ? 1 : 2);
			}
		}

		//---------------------------------------------------------------------------
		protected void showHideFieldList() {
			// The toggle starts from isShowingFieldList rather than the raw preference. If pivot
			// ranges are not allowed, the item reads as hidden, so this call stores true.
			final boolean show = !isShowingFieldList();
			CommandPivot.this.getPreferences().setIsShowingFieldList(show);
		}
		
		//---------------------------------------------------------------------------
		protected void hideToolbar() {
			DesignFrame.getPreferences().setShowPivotToolbar(0);
		}
		
		//---------------------------------------------------------------------------
		protected void hideFieldList() {
			CommandPivot.this.getPreferences().setIsShowingFieldList(false);
		}
		
		//---------------------------------------------------------------------------
		protected boolean allowPivotSelections() {
			return CommandPivot.this.getPreferences().isSelectionEnabled();
		}
		
		//---------------------------------------------------------------------------
		protected void toggleAllowPivotSelections() {
			// The current flag is read and its negation written back.
			final boolean enabled = !CommandPivot.this.getPreferences().isSelectionEnabled();
			CommandPivot.this.getPreferences().setSelectionEnabled(enabled);
		}
		
		//---------------------------------------------------------------------------
		public boolean onCommand(int nID, int nCode, Component component) {
			// Each action runs with the panel lock held; finally releases the lock on every path.
			Panel jbook = this.m_jPanel;
			jbook.getLock();
			try {
				// Any ID not listed falls to a default that does nothing, so this method returns
				// true for every ID it receives.
				switch (nID) {
					case 1073742232:
						showWizard(DesignFrame.getPreferences().getDefaultFileLocation());
						break;
	
					case 1073742095:
						formatCells();
						break;
	
					case 1073742233:
						refresh();
						break;
	
					case 1073742234:
						hide(nID);
						break;
					
					case 1073742236: 
						selectLabel();
						break;
						
					case 1073742237: 
						selectData();
						break;
						
					case 1073742238: 
						selectLabelAndData();
						break;
						
					case 1073742239:
						selectEntireTable();
						break;
						
					case 1073742240: 
						toggleAllowPivotSelections();
						break;
						
					case 1073742242: 
						hideDetail(nID);
						break;
						
					case 1073742243:
						showDetail(nID);
						break;
						
					case 1073742244: 
						groupSelection(nID);
						break;
						
					case 1073742245: 
						ungroup(nID);
						break;
						
					case 1073742248: 
						moveToPrevious(1073742259, 1073742257);
						break;	
		
					case 1073742247: 
						moveToBeginning(nID);
						break;
						
					case 1073742249:
						moveToNext(1073742260, 1073742258);
						break;
						
					case 1073742250:
						moveToEnd(nID);
						break;
						
					case 1073742251: 
						showFieldSettingsDlg();
						break;
						
					case 1073742252: 
						showTableOptionsDlg();
						break;
	
					case 1073742253: 
						showHideToolbar();
						break;
		
					case 1073742254: 
						showHideFieldList();
						break;
		
					default:
						break;
				}
			}
			catch (Throwable t) {
				// A failure is shown to the user through showError and not passed on, and the
				// command still counts as handled.
				showError(t);
				return true;
			}
			finally {
				jbook.releaseLock();
			}
			return true;
		}
	
		
		//-----------------------------------------------------------------------------
		public boolean updateCommandUI(CommandUI commandUIInfo, Component component) {
			Panel jbook = this.m_jPanel;
			jbook.getLock();
			try {
				// Unlike the outer updateCommandUI, most of these entries do not check
				// m_bIsEditingCell. The select and selection-toggle entries do.
				switch (commandUIInfo.m_nID) {
					case 1073742232:
						commandUIInfo.m_bEnabled = allowWizard();
						break;
					
					case 1073742095:
						commandUIInfo.m_bEnabled = allowFormatCells();
						break;
					
					case 1073742251: 
						commandUIInfo.m_bEnabled = allowFieldSettings();
						break;
					
					case 1073742233:
						commandUIInfo.m_bEnabled = allowRefresh();
						break;
					
					case 1073742234:
						commandUIInfo.m_bEnabled = allowHide();
						break;
					
					case 1073742244: 
					case 1073742245: 
						commandUIInfo.m_bEnabled = allowGroup();
						break;
					
					case 1073742242:
					case 1073742243:
						commandUIInfo.m_bEnabled = allowShowHideDetail();
						break;
					
					case 1073742249:
						// Sets the title and then falls through so the move-to-end item shares the
						// same enable test.
						setMoveTitle(commandUIInfo, 1073742260, 1073742258);
					case 1073742250: 
						commandUIInfo.m_bEnabled = allowMove(true);
						break;
						
					case 1073742248:
						// Same pattern for moving backward, sharing allowMove(false) with
						// move-to-beginning.
						setMoveTitle(commandUIInfo, 1073742259, 1073742257);
					case 1073742247: 
						commandUIInfo.m_bEnabled = allowMove(false);
						break;
						
					case 1073742254:
						commandUIInfo.m_bEnabled = getHelper().hasSelectedPivotRange();
						commandUIInfo.m_bChecked = isShowingFieldList();
						// The item text switches to the hide label while the list is showing and
						// to the show label otherwise.
						commandUIInfo.m_strText = commandUIInfo.m_bChecked ? m_hideFieldList : m_showFieldList; 
						break;
					
					case 1073742236: 
						commandUIInfo.m_bChecked = isLabelSelected();
						commandUIInfo.m_bEnabled = canSelectLabelOrData() && !getSSHelper().m_bIsEditingCell;
						break;
						
					case 1073742237: 
						commandUIInfo.m_bChecked = isDataSelected();
						commandUIInfo.m_bEnabled = canSelectLabelOrData() && !getSSHelper().m_bIsEditingCell;
						break;
						
					case 1073742238: 
						commandUIInfo.m_bChecked = isLabelAndDataSelected();
						commandUIInfo.m_bEnabled = canSelectLabelOrData() && !getSSHelper().m_bIsEditingCell;
						break;
						
					case 1073742239:
						commandUIInfo.m_bEnabled = allowSelectEntireTable() && !getSSHelper().m_bIsEditingCell;
						break;
						
					case 1073742240: 
						commandUIInfo.m_bEnabled = allowSelectEntireTable() && !getSSHelper().m_bIsEditingCell;
						commandUIInfo.m_bChecked = allowPivotSelections();
						break;

					case 1073742252: 
						commandUIInfo.m_bEnabled = allowTableOptions();
						break;
		
					case 1073742253: 
						// Enabled only when the sheet has pivot ranges; the text follows the
						// checked state, as for the field-list item.
						commandUIInfo.m_bEnabled = getHelper().sheetHasPivotRanges();
						commandUIInfo.m_bChecked = isShowingToolbar();
						commandUIInfo.m_strText = commandUIInfo.m_bChecked ? m_hideToolbar : m_showToolbar; 
						break;
		
					default:
						break;
				}
			}
			finally {
				jbook.releaseLock();
			}
			return true;
		}
	}
}
