package com.f1j.swing.designer;

import com.obvivio.util.Debug;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.Book;
import com.f1j.ss.Range;
import com.f1j.ss.pivot.Area;
import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldDragSource;
import com.f1j.ss.pivot.IllegalPivotException;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.common.DnDManager;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Field List Dialog for WorkSpace
 * 
 */
public class PivotFieldList extends JComponent implements ActionListener,
		ScrollList.DoubleClickListener {

	DesignFrame m_designFrame;

	ScrollList m_lstFields;

	JButton m_btnAddTo;

	JComboBox m_cbxAddTo;

	PivotRange m_pivotRange;

	Book m_book;

	/**
	 * The combo box's selected index is used as the index here. The tokenized resource entries
	 * must therefore follow this same order and number no more than four.
	 */
	PivotRange.EArea[] m_areas = {
		PivotRange.EArea.row, PivotRange.EArea.column, PivotRange.EArea.page,
		PivotRange.EArea.data
	};

	private RscBase m_resources;

	public PivotFieldList(DesignFrame designFrame) {
		m_designFrame = designFrame;
		m_resources = Resources.getResources(DesignFrame.getGroup());
		final RscBase r = getResources();

		// This class's layout container
		final Container ct = this;

		// Layout
		ct.setLayout(new GridBagLayout());

		int y = 0;
		{

			ct.add(new JLabel(r.getString(1073742225)), new GridBagConstraints(0, y, 2, 1, 0, 0, // X,
					// Y,
					// Weight
					GridBagConstraints.WEST, // Anchor
					GridBagConstraints.NONE, // Fill
					new Insets(3, 3, 3, 3), // Insets
					0, 0)); // Pads
			++y;
		}
		// Field list
		ct.add(m_lstFields = new ScrollList(new FieldList()),
				new GridBagConstraints(0, y, 2, 1, 1, 1, // X, Y, Weight
						GridBagConstraints.CENTER, // Anchor
						GridBagConstraints.BOTH, // Fill
						new Insets(3, 3, 3, 3), // Insets
						0, 0)); // Pads
		++y;

		// Add to control row
		{
			// Target area combo box
			ct.add(m_cbxAddTo = new JComboBox(),
					new GridBagConstraints(1, y, 2, 1, 1, 0, // X, Y,
							// Weight
							GridBagConstraints.EAST, // Anchor
							GridBagConstraints.HORIZONTAL, // Fill
							new Insets(3, 3, 3, 3), // Insets
							0, 0)); // Pads
			// Add To button
			ct.add(m_btnAddTo = new JButton(r.getString(1073742226)),
					new GridBagConstraints(0, y, 1, 1, 0, 0, // X, Y,
							// Weight
							GridBagConstraints.WEST, // Anchor
							GridBagConstraints.NONE, // Fill
							new Insets(3, 3, 3, 3), // Insets
							0, 0)); // Pads

			// populate combo box with the target areas
			String tmps = r.getString(1073742227);
			String[] target = DialogResourceManager.tokenize(tmps);
			for (int i = 0; i < target.length; i++) {
				m_cbxAddTo.addItem(target[i]);
			}
		}

		// Listeners
		m_btnAddTo.addActionListener(this);
		m_lstFields.addDoubleClickListener(this);

	}

	private void updateFields() {
		// Rebuilt from scratch on every call. With no pivot range the list is empty and Add To is
		// disabled.
		m_lstFields.removeAllItems();
		if (m_pivotRange == null)
			m_btnAddTo.setEnabled(false);
		else {
			m_btnAddTo.setEnabled(true);
			for (int i = 0; i < m_pivotRange.getFieldCount(); ++i)
				m_lstFields.addItem(m_pivotRange.getField(i).getName());
			m_lstFields.setSelectedIndex(0);
		}
	}

	/**
	 * @return the pivot range contained by the current child window.
	 */
	private PivotRange getPivotRange() {
		Editor editorBase = m_designFrame.getActiveEditor();
		final PivotRange pivotRange;
		if (editorBase != null) {
			final Component bookControl = (Component) editorBase.getControl();
			if (bookControl instanceof JBook) {
				final JBook book = (JBook) bookControl;
				// Null when there is no active editor, the control is not a JBook, or the book has
				// no pivot group.
				pivotRange = book.getBook().hasPivotGroup() ? book
						.getPivotRangeModel().getActivePivotRange() : null;
			} else
				pivotRange = null;
		} else
			pivotRange = null;
		return pivotRange;
	}

	public void updateUIInfo() {
		PivotRange pivotRangeCache = getPivotRange();

		// Compared by reference. When the range becomes null, the list keeps its old items and
		// m_book its old book; only the visibility below changes.
		if (pivotRangeCache != m_pivotRange) {
			m_pivotRange = pivotRangeCache;
			if (m_pivotRange != null) {
				m_book = m_pivotRange.getBook();
				updateFields(); // Pivot item has totally changed
			}
		} else { // Pivot item has not be changed
			if (m_pivotRange != null)
				updateFields(); // Update the field list only
		}

		// Shown only when a pivot range exists and the field list preference is on.
		m_designFrame.setPivotFieldListVisible(m_pivotRange != null
				&& com.f1j.ss.pivot.Preferences.Factory.getPreferences(DesignFrame.getGroup())
						.isShowingFieldList());
	}

	public void fireUndoableEdit(UndoableEdit undoableEdit) {
		// Only JBookEditor can process undoableEdit
		final Editor activeEditor = m_designFrame.getActiveEditor();
		if (activeEditor instanceof JBookEditorBase) {
			((JBookEditorBase) activeEditor).fireUndoableEdit(undoableEdit);
		}
	}

	/**
	 * Creates an {@link com.f1j.ss.UndoableEdit} for changes to the pivot range
	 * 
	 * @param nameId
	 *            the string ID for the name of the undoable action
	 */
	public com.f1j.ss.UndoableEdit createUndoablePivotRangeEdit(int nameId) {
		final Editor editor = m_designFrame.getActiveEditor();
		if (editor instanceof JBookEditorBase) {
			final JBook jbook = ((JBookEditorBase) editor).jBook();
			// Null when the editor does not want undoable edits, and that null is still passed to
			// fireUndoableEdit.
			return ((JBookEditorBase) editor).wantsUndoableEdit() ? com.f1j.ss.UndoableEdit
					.getSheetEdit(jbook.getSSView(), getResources()
							.getShortPresentationString(nameId))
					: null;
		}
		return null;
	}

	/**
	 * Creates and fires an undoable edit for changes to the pivot range
	 * 
	 * @param nameId
	 *            the string ID for the name of the undoable action
	 */
	public void createAndFireUndoableEdit(int nameId) {
		Group group = DesignFrame.getGroup();
		// The group lock is held while the edit is created and fired, and released even if either
		// throws.
		group.getLock();
		try {
			fireUndoableEdit(createUndoablePivotRangeEdit(nameId));
		} finally {
			group.releaseLock();
		}
	}

	private void addSelectedField() {
		// Only JBookEditor can process undoableEdit
		final Editor activeEditor = m_designFrame.getActiveEditor();
		if (activeEditor instanceof JBookEditorBase) {
			final JBook jBook = ((JBookEditorBase) activeEditor).jBook();
			int sl = m_lstFields.getSelectedIndex();
			if (sl >= 0) {
				try {
					Field f = m_pivotRange.getField(sl);
					Area a = m_pivotRange.getArea(m_areas[m_cbxAddTo
							.getSelectedIndex()]);
					// A field that cannot go into the chosen area aborts the add through the catch
					// below.
					if (!f.canAddToArea(a))
						throw new IllegalPivotException(
								IllegalPivotException.eGeneric);
					Range activeCell = jBook.getActiveCellEx();
					// Recorded before the add, because adding a field can move the pivot bounds
					// and leave the active cell outside them.
					boolean wasInPvt = m_pivotRange.getBounds().contains(
							activeCell.getRow1(), activeCell.getCol1());
					// Created before a.addField so the edit holds the state before the change.
					createAndFireUndoableEdit(1073741849);
					a.addField(f);
					Range pvtBnds = m_pivotRange.getBounds();
					// restore cursor
					if (wasInPvt
							&& !pvtBnds.contains(activeCell.getRow1(),
									activeCell.getCol1()))
						jBook.setActiveCell(pvtBnds.getRow1(), pvtBnds
								.getCol1());
				} catch (Throwable t) {
					// Any failure, including the illegal area, is logged and shown as an error
					// message.
					Debug.logException(t);
					OptionPane.showMessageDialog(this, t.getLocalizedMessage(),
							m_designFrame.getApplicationName(),
							0);
				}
			}
		}
	}

	// ActionListener
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == m_btnAddTo) {
			addSelectedField();
		}
	}

	// DoubleClickListener
	public void doubleClicked(ScrollList sl) {
		addSelectedField();
	}

	/**
	 * Notify parent that this object is active
	 */
	protected void focusGained() {
		m_designFrame.childIsActive();
	}

	// Accessors //////////////////////////////////////////////////////////
	/**
	 * @return the resources for this dialog
	 */
	protected RscBase getResources() {
		return m_resources;
	}

	/**
	 * FieldList - a JList that is a player in drag-and-drop operations sitting
	 * between Field List and Pivot Range
	 */
	class FieldList extends JList implements FieldDragSource {
		private final ListCellRenderer m_renderer = new BoldCellRenderer();

		FieldList() {
			setVisibleRowCount(10);
			// Enables drag events even with no motion listener registered.
			enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		protected void processMouseMotionEvent(MouseEvent e) {
			// Dragable
			if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
				DnDManager.beginDrag(this, RscImageFactory.getCursor(
						getResources(), 1073741838), e);
				e.consume();
			} else
				super.processMouseMotionEvent(e);
		}

		public ListCellRenderer getCellRenderer() {
			return m_renderer;
		}

		// DnD source needs
		public Field getField() {
			// Uses the currently active pivot range, which may differ from the cached
			// m_pivotRange.
			return getPivotRange().getField(getSelectedIndex());
		}

		public PivotRange getPivotRange() {
			return PivotFieldList.this.getPivotRange();
		}

		public Area getArea() {
			// A drag from this list has no source area.
			return null;
		}
	}
	
	private class BoldCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object> 
	{
		public BoldCellRenderer() {
			super();
		}

		public Component getListCellRendererComponent(JList list,
				Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Fields already placed in an area are shown in bold. An index past the range's fields
			// keeps the plain font.
			if (stillAlive()) {
				try {
					if (m_pivotRange.getField(index).getOrientation() != PivotRange.EArea.none) {
						setFont(list.getFont().deriveFont(Font.BOLD));
					}
				} catch (IndexOutOfBoundsException ioora) {
					// field list was forced to refresh before it had fully caught up with the
					// book -- no worries; just use default font.
				}
			}
			return this;
		}
		
		/* non-Javadoc
		 * whether the workspace and the book's group are still available
		 * @return
		 */
		private boolean stillAlive() {
			// m_book is set only in updateUIInfo once a range exists.
			return (m_designFrame.m_workspace != null) && (m_book.getGroup() != null);
		}
	};
}
