/*
 * Adapts the drawing package's object format dialog to spreadsheets. When the sheet view reports
 * edit info, it edits only the font of the current selection; otherwise it edits the selected
 * shape's ShapeFormat. initFormat decides which of m_selectionFormat and m_shapeFormat is set, and
 * every other method branches on that choice.
 */
package com.f1j.swing.ui.ss;

import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.BookModel;
import com.f1j.ss.SelectionFormat;
import com.f1j.ss.ShapeFormat;
import com.f1j.swing.engine.drawing.DrawingClient;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.F1Exception;

public class FormatObjectDlg extends com.f1j.swing.ui.drawing.FormatObjectDlg {
	private SelectionFormat m_selectionFormat;
	private ShapeFormat m_shapeFormat;

	public FormatObjectDlg(JBook book) throws F1Exception {
		super(book);
	}

	public FormatObjectDlg(DrawingClient client) {
		super(client);
	}

	/**
	 * Each tab needs both its bit set in initPages and its part of the format in use. The font and
	 * alignment tabs come before the base class pages and the rest come after them, which fixes
	 * the tab order.
	 */
	protected void addPages(int initPages) {
		if (isShapeFormat()) {
			if (((initPages & 0x20) != 0) && m_shapeFormat.font().isUsed()) {
				addTab(new TabObjFont(this, m_shapeFormat.font()));
			}
			if (((initPages & 0x40) != 0) && m_shapeFormat.align().isUsed()) {
				addTab(new TabObjAlignment(this, m_shapeFormat.align()));
			}
			super.addPages(initPages);
			if (((initPages & 0x10) != 0) && m_shapeFormat.protection().isUsed()) {
				addTab(new TabObjProtection(this, m_shapeFormat.protection()));
			}
			if (((initPages & 0x08) != 0) && m_shapeFormat.properties().isUsed()) {
				addTab(new TabObjProperties(this, m_shapeFormat.properties()));
			}
			if (((initPages & 0x80) != 0) && m_shapeFormat.textbox().isUsed()) {
				addTab(new com.f1j.swing.ui.drawing.TabMargins(this, m_shapeFormat.textbox()));
			}
			if (((initPages & 0x100) != 0) && m_shapeFormat.formControl().isUsed()) {
				addTab(new TabObjFormControl(this, m_shapeFormat.formControl()));
			}
		} else if (((initPages & 0x20) != 0) && m_selectionFormat.font().isUsed()) {
			addTab(new TabObjFont(this, m_selectionFormat.font()));
		}
	}

	protected void initFormat() {
		BookModel bookModel = getBookModel();
		if (bookModel.getSSView().getEditInfo() != null) {
			m_selectionFormat = bookModel.getSelectionFormat();
		} else {
			super.initFormat();
			// Assumes the base class's m_format is a ShapeFormat; the cast throws otherwise.
			m_shapeFormat = (ShapeFormat)m_format;
		}
	}

	protected void afterSetTabs() {
		if (isShapeFormat()) {
			super.afterSetTabs();
		} else {
			// Selection edits are applied directly and, as createUndoableEdit shows, get no
			// undoable edit.
			getBookModel().setSelectionFormat(m_selectionFormat);
		}
	}

	protected UndoableEdit createUndoableEdit() throws F1Exception {
		return isShapeFormat() ? super.createUndoableEdit() : null;
	}

	protected String getObjectDescription() {
		return isShapeFormat() ?
			super.getObjectDescription() :
			getBookModel().getDrawing().getSelectedShapes().getDescription();
	}

	private boolean isShapeFormat() {
		return m_shapeFormat != null;
	}

	/**
	 * m_client has to be a BookModel here, or the cast throws ClassCastException.
	 */
	private BookModel getBookModel() {
		return (BookModel)m_client;
	}
}
