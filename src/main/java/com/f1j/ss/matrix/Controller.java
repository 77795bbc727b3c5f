/*
 * Extends the spreadsheet overlay controller with matrix-specific input handling. Alt+arrow keys
 * move the selection between section levels. Custom mousers take over the row and column header
 * areas, as well as cells highlighted during a script modal operation. Drop targets accept drags
 * onto matrix cells and sections. While the matrix's own ModalHook is installed, the activated,
 * deactivated and updated callbacks keep the view's script selection in step with the hook's
 * script.
 */
package com.f1j.ss.matrix;

import java.awt.event.KeyEvent;

import com.f1j.mvc.DropTarget;
import com.f1j.mvc.ModalHookClient;
import com.f1j.mvc.OverlayController;
import com.f1j.ss.TCellConst;
import com.f1j.ui.mvc.Component;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

public class Controller extends OverlayController implements ModalHookClient {

	// special mousers for the row and column areas
	private final AreaMouser m_rowAreaMouser;
	private final AreaMouser m_columnAreaMouser;
	// special mouser to show cells that affect modal operation
	private final ScriptSelectionMouser m_scriptMouser;

	private final transient DropTarget m_matrixCellDropTarget;
	private final transient DropTarget m_sectionDropTarget;

	private final com.f1j.ss.Controller m_ssController;
	private final View m_view;
	private com.f1j.mvc.ModalHook m_modalHook;

	public Controller(com.f1j.ss.Controller ssController, View view) {

		super(ssController, view);
		m_ssController = ssController;
		m_view = view;

		// need to set special mousers
		m_rowAreaMouser = new AreaMouser(m_view, this, (short) 35, UIEvent.eContextRowArea);
		m_columnAreaMouser = new AreaMouser(m_view, this, (short) 36, UIEvent.eContextColumnArea);
		m_scriptMouser = new ScriptSelectionMouser(m_view, this, (short) 0, UIEvent.eContextMatrixRange);

		m_matrixCellDropTarget = new MatrixCellDropTarget(this);
		m_sectionDropTarget = new SectionDropTarget(this);
	}

	/**
	 * Shared copying is not supported for this controller, so both copy hooks throw.
	 */
	@Override
	protected final Mutable sharedNewInstance(CopyInfo cpi) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void sharedCopy(Const src, CopyInfo cpi) {
		throw new UnsupportedOperationException();
	}

	protected final com.f1j.ss.Controller getSSController() {
		return m_ssController;
	}

	protected final View getPivotView() {
		return m_view;
	}

	public boolean keyPressed(Component comp, int keyCode) {

		// Matrix handling runs only for keys the superclass did not consume, and only with Alt
		// held while a matrix range is selected.
		boolean handled = super.keyPressed(comp, keyCode);
		if (!handled) {

			Selection selection = m_view.getSelection();
			MatrixRangeImpl range = selection.getMatrixRange();
			if (this.isAltDown() && range != null) {
				handled = true;
				switch (keyCode) {
				// Down lowers the column level by one, stopping at the root.
				case KeyEvent.VK_DOWN: {
					SectionImpl col = selection.getColSection();
					if (!col.isRoot()) {
						selection.setColLevel(col.getLevel() - 1);
					}
					break;
				}
				case KeyEvent.VK_LEFT: {
					int nextLevel = selection.getRowSection().getLevel();
					TCellConst cell = selection.getSSSelection().getActiveCellConst();
					SectionImpl section = range.getRows();
					// The active cell's offset inside the range's row section picks the child at
					// the current level. For example, a section starting at row 10 with the active
					// cell on row 13 gives offset 3. The row level is raised only when that child
					// is not a leaf.
					int offset = cell.getRow() - section.getFirstRC();
					SectionImpl child = section.getChildAtPosition(offset, nextLevel);
					if (!child.isLeaf()) {
						selection.setRowLevel(nextLevel + 1);
					}
					break;
				}
				case KeyEvent.VK_RIGHT: {
					SectionImpl row = selection.getRowSection();
					if (!row.isRoot()) {
						selection.setRowLevel(row.getLevel() - 1);
					}
					break;
				}
				case KeyEvent.VK_UP: {
					int nextLevel = selection.getColSection().getLevel();
					TCellConst cell = selection.getSSSelection().getActiveCellConst();
					SectionImpl section = range.getColumns();
					int offset = cell.getCol() - section.getFirstRC();
					SectionImpl child = section.getChildAtPosition(offset, nextLevel);
					if (!child.isLeaf()) {
						selection.setColLevel(nextLevel + 1);
					}
					break;
				}
				// Other keys fall back to unhandled, so other handlers may still process them.
				default:
					handled = false;
					break;
				}
			}
		}
		return handled;
	}

	@Override
	protected boolean pickMouser(com.f1j.mvc.Mouser[] results) {

		boolean handled = super.pickMouser(results);
		if (!handled) {
			handled = true;
			// Priority order: the script mouser applies only while the matrix ModalHook is active,
			// then the row area, then the column area. The winner goes into results[0].
			if (m_modalHook instanceof ModalHook && m_modalHook.isActive() && m_scriptMouser.hit()) {
				results[0] = m_scriptMouser;
			} else if (m_rowAreaMouser.hit()) {
				results[0] = m_rowAreaMouser;
			} else if (m_columnAreaMouser.hit()) {
				results[0] = m_columnAreaMouser;
			} else {
				handled = false;
			}
		}

		return handled;
	}

	@Override
	protected boolean pickDropTarget(com.f1j.mvc.Mouser[] results) {

		boolean hit = super.pickDropTarget(results);

		com.f1j.ss.View ssView = m_ssController.getSSView();
		// Matrix drop targets are tried only when the superclass found none and the sheet view is
		// active or shows selections in mode 1. Matrix cells take precedence over sections.
		if (!hit && (ssView.isActive() || ssView.getSheetViewInfo().getShowSelections() == 1)) {
			hit = true;
			if (m_matrixCellDropTarget.hit()) {
				results[0] = m_matrixCellDropTarget;
			} else if (m_sectionDropTarget.hit()) {
				results[0] = m_sectionDropTarget;
			} else {
				hit = false;
			}
		}

		return hit;
	}

	protected AreaMouser getRowAreaMouser() {
		return m_rowAreaMouser;
	}

	protected AreaMouser getColumnAreaMouser() {
		return m_columnAreaMouser;
	}

	public void setModalHook(com.f1j.mvc.ModalHook modalHook) {

		m_modalHook = modalHook;

		// Installing any other hook, or none, clears the script highlight.
		if (!(m_modalHook instanceof ModalHook)) {
			m_view.setScriptSelection(null);
		}
	}

	public com.f1j.mvc.ModalHook getModalHook() {
		return m_modalHook;
	}

	public void activated() {
		// reset the script selection only while our own modal hook is set
		if (m_modalHook instanceof ModalHook) {
			m_view.setScriptSelection(null);
		}
	}

	public void deactivated() {
		if (m_modalHook instanceof ModalHook) {
			m_view.setScriptSelection(null);
		}
	}

	public void updated() {
		if (m_modalHook instanceof ModalHook) {
			// find out if we are doing a script
			String script = ((ModalHook) m_modalHook).getMatrixScript();
			// Both selections are cleared first. They are then set again only if the script yields
			// a selection whose range lies on this view's sheet.
			m_view.setScriptSelection(null);
			getSSController().getSSView().setAlternateSelection(null);
			if (script != null) {
				ScriptSelectionParser parser = new ScriptSelectionParser(getSSController().getBook(), script);
				ScriptSelection selection = parser.getSelection();
				if (selection != null && selection.getMatrixRange() != null
						&& selection.getMatrixRange().getSheet() == m_view.getSSView().getSheet()) {
					getSSController().getSSView().setAlternateSelection(selection.getCell());
					m_view.setScriptSelection(selection);
				}
			}
		}
	}
}
