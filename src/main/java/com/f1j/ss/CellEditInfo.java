package com.f1j.ss;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFText;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ss.report.ReportRange;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.ui.mvc.TextArea;
import com.f1j.util.CharBuffer;

/**
 * The state of editing the active cell of a controller's view: the data being edited with its
 * fonts and alignment, the editors it is typed into and the selection to restore when it ends.
 *
 * <p>A cell is edited in the edit bar's editor, m_edit, or in an editor laid over the cell, made
 * by createCellEditor; the current editor is the one typed into. The data holds the text as the
 * edit started, and updateData takes the current editor's text into it.</p>
 */
class CellEditInfo implements EditInfo
{
    private final Controller m_controller;

    /** The edit bar's editor, or null when the view has no edit bar. */
    TextArea m_edit;

    /** Whether the arrow keys end the edit, as when it was started by typing. */
    boolean m_bArrowsExitEditMode;

    /** Whether the edit started with a percent sign after the typed number. */
    boolean m_bPercentMode;

    /** The part of the text that the last reference picked with the mouse took, or -1. */
    int m_nEditRefStartSel = -1;
    int m_nEditRefEndSel = -1;

    private MFTextArea m_cellEditor;
    private TextArea m_curCellEdit;
    private boolean m_bEditBarEdit;
    private Controller.SelectionState m_selectionState;
    private ReportRange m_reportRange;

    private MFText m_data = new MFText();
    private Font m_defaultFont;

    CellEditInfo(Controller controller)
    {
        m_controller = controller;
    }

    // ---------------------------------------------------------------- EditInfo

    public boolean isCellEdit()
    {
        return true;
    }

    /**
     * The editor over the cell, or the edit bar's when that is the multi-font one.
     */
    public MFTextArea getMFTextArea()
    {
        if (m_cellEditor != null)
            return m_cellEditor;
        return m_edit instanceof MFTextArea ? (MFTextArea) m_edit : null;
    }

    // ---------------------------------------------------------------- the editors

    View getView()
    {
        return m_controller.m_view;
    }

    /**
     * Makes the editor over the cell with the data; it follows the edit bar's editor when there is
     * one. The fill of the cell is drawn by the view around it; the editor keeps its own
     * background.
     */
    MFTextArea createCellEditor(TextArea editBarEdit, int nFillColor)
    {
        MFTextArea edit = ((com.f1j.drawing.mvc.Adapter) getView().getAdapter()).createMultiFontTextArea(
            m_controller, 0, m_data.isWordWrap());
        edit.set(m_data);
        if (editBarEdit != null)
            edit.addSync(editBarEdit);
        m_cellEditor = edit;
        return edit;
    }

    MFTextArea getCellEditor()
    {
        return m_cellEditor;
    }

    void deleteCellEditor()
    {
        if (m_cellEditor != null) {
            if (m_curCellEdit == m_cellEditor)
                m_curCellEdit = null;
            m_cellEditor.removeAllSyncs();
            m_cellEditor.destroy();
            m_cellEditor = null;
        }
    }

    TextArea getCurCellEdit()
    {
        return m_curCellEdit;
    }

    void setCurCellEdit(TextArea edit)
    {
        m_curCellEdit = edit;
    }

    /**
     * Makes comp the editor typed into, if it is one of this edit's editors, or none if comp is
     * null. Returns false for another component.
     */
    boolean setCurrentEditor(TextArea comp)
    {
        if (comp != null && comp != m_edit && comp != m_cellEditor)
            return false;
        if (comp != null)
            m_bEditBarEdit = comp == m_edit;
        m_curCellEdit = comp;
        return true;
    }

    /**
     * Whether the edit was last typed into the edit bar rather than over the cell.
     */
    boolean wasEditBarEdit()
    {
        return m_bEditBarEdit;
    }

    /**
     * Starts or ends the edit. At the start the editors are given the data; at the end no
     * reference picked with the mouse is pending any more.
     */
    void setEditingMode(boolean bEditing)
    {
        if (bEditing) {
            if (m_cellEditor != null)
                m_cellEditor.set(m_data);
            if (m_edit != null)
                m_edit.setCheckedText(getDataText());
        } else {
            m_nEditRefStartSel = m_nEditRefEndSel = -1;
        }
    }

    /**
     * Selects the characters from nStart to nEnd in the current editor.
     */
    void setSelection(int nStart, int nEnd)
    {
        if (m_curCellEdit != null)
            m_curCellEdit.select(nStart, nEnd);
    }

    Controller.SelectionState getSelectionState()
    {
        if (m_selectionState == null)
            m_selectionState = m_controller.makeSelectionState();
        return m_selectionState;
    }

    void setReportRange(ReportRange reportRange)
    {
        m_reportRange = reportRange;
    }

    /**
     * The report range with a template that the cell belongs to, or null.
     */
    ReportRange getReportRange()
    {
        return m_reportRange;
    }

    // ---------------------------------------------------------------- the data

    /**
     * Clears the data for a new edit in the book's default font, left and bottom aligned and not
     * wrapped.
     */
    void setDataDefaults(Font font)
    {
        m_defaultFont = font;
        m_data = new MFText();
        m_data.setText("", font);
        m_data.setHorizontalAlignment(1);
        m_data.setVerticalAlignment(2);
        m_data.setWordWrap(false);
        m_reportRange = null;
        m_bPercentMode = false;
    }

    void setDataText(String text)
    {
        m_data.setText(text, m_defaultFont);
    }

    String getDataText()
    {
        return m_data.getText();
    }

    /**
     * The whole text in one font.
     */
    void setDataFont(Font font)
    {
        m_defaultFont = font;
        m_data.setText(m_data.getCharBuffer(), font);
    }

    void setDataRuns(MFTextRuns runs)
    {
        m_data.setRuns(runs);
    }

    MFTextRuns getDataRuns()
    {
        return m_data.getRuns();
    }

    void setDataWordWrap(boolean bWordWrap)
    {
        m_data.setWordWrap(bWordWrap);
    }

    void setDataHorzAlign(int nAlign)
    {
        m_data.setHorizontalAlignment(nAlign);
    }

    void setDataVertAlign(int nAlign)
    {
        m_data.setVerticalAlignment(nAlign);
    }

    CharBuffer getCharBuffer()
    {
        return m_data.getCharBuffer();
    }

    /**
     * Takes the text of the current editor, with its fonts when it has them, into the data.
     */
    void updateData()
    {
        TextArea edit = m_curCellEdit != null ? m_curCellEdit : m_bEditBarEdit && m_edit != null ? m_edit : m_cellEditor;
        if (edit instanceof MFTextArea)
            ((MFTextArea) edit).get(m_data);
        else if (edit != null)
            m_data.setText(edit.getText(), m_defaultFont);
    }

    /**
     * Whether the text of the current editor differs from the data.
     */
    boolean isModified()
    {
        TextArea edit = m_curCellEdit != null ? m_curCellEdit : m_bEditBarEdit && m_edit != null ? m_edit : m_cellEditor;
        return edit != null && !edit.getText().equals(getDataText());
    }

    /**
     * Whether the text being edited is a formula, which starts with '='.
     */
    boolean isEditingFormula()
    {
        TextArea edit = m_curCellEdit != null ? m_curCellEdit : m_cellEditor != null ? m_cellEditor : m_edit;
        String text = edit != null ? edit.getText() : getDataText();
        return text != null && text.length() > 0 && text.charAt(0) == '=';
    }
}
