package com.f1j.ss;

import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.ui.drawing.MFTextArea;
import com.f1j.util.F1Exception;
import com.obvivio.util.Debug;

/**
 * The format of what is selected in a view, for the format tools: the selected characters while
 * a cell or textbox is edited in a text area with fonts, else the selected shapes, else the
 * selected cells on the selected sheets. update writes the changed parts back onto the selection.
 */
class SelectionFormatImpl implements SelectionFormat
{
    private final View m_view;
    /**
     * The selected cells' format, or an empty one that holds the font of edited text.
     */
    private final CellFormat m_cellFormat;
    /**
     * The selected shapes' format; null unless shapes are selected and no text is edited.
     */
    private final ShapeFormatImpl m_shapeFormat;
    /**
     * The text area of the edit in progress, or null.
     */
    private final MFTextArea m_textArea;
    private final SelectionFillFormatImpl m_fill;

    SelectionFormatImpl(View view)
    {
        m_view = view;
        EditInfo editInfo = view.getEditInfo();
        MFTextArea textArea = editInfo != null ? editInfo.getMFTextArea() : null;
        com.f1j.drawing.Selection drawingSelection = view.getSelection().getDrawingSelection();
        if (textArea != null)
        {
            m_textArea = textArea;
            m_shapeFormat = null;
            m_cellFormat = new CellFormat(view.getBook());
            // The font of the selected characters, or of the character at the caret.
            int start = m_textArea.getSelectionStart();
            int end = Math.max(start, m_textArea.getSelectionEnd() - 1);
            m_cellFormat.getFontFormat().set(view.getBook().getDefaultFont(), m_textArea.getRuns(), start, end);
            m_fill = new SelectionFillFormatImpl(m_cellFormat, m_cellFormat.getFillFormat());
        }
        else if (drawingSelection != null && drawingSelection.getSelectionCount() > 0)
        {
            m_textArea = null;
            m_cellFormat = new CellFormat(view.getBook());
            ShapeImpl first = drawingSelection.getSelection(0);
            m_shapeFormat = (ShapeFormatImpl) view.getSheet().getDrawingClient().createShapeFormat(first.m_dg.m_dgg);
            try
            {
                m_shapeFormat.put(first);
                for (int i = 1; i < drawingSelection.getSelectionCount(); i++)
                    m_shapeFormat.add(drawingSelection.getSelection(i));
            }
            catch (F1Exception e)
            {
                // What was read stays; the rest is left undefined.
                assert Debug.logExceptionAndAssert(e);
            }
            m_fill = new SelectionFillFormatImpl(m_shapeFormat, m_shapeFormat.getFillFormat());
        }
        else
        {
            m_textArea = null;
            m_shapeFormat = null;
            CellFormat cellFormat;
            try
            {
                cellFormat = new CellFormat(((Controller) view.getController()).getAction());
            }
            catch (F1Exception e)
            {
                // An unreadable selection gives a format with nothing defined.
                assert Debug.logExceptionAndAssert(e);
                cellFormat = new CellFormat(view.getBook());
            }
            m_cellFormat = cellFormat;
            m_fill = new SelectionFillFormatImpl(m_cellFormat, m_cellFormat.getFillFormat());
        }
    }

    public com.f1j.paint.AlignFormat align()
    {
        return m_shapeFormat != null ? m_shapeFormat.align() : m_cellFormat.align();
    }

    public SelectionFillFormat fill()
    {
        return m_fill.getAPI();
    }

    public com.f1j.drawing.paint.FontFormat font()
    {
        return m_shapeFormat != null ? m_shapeFormat.m_font.getAPI() : m_cellFormat.font();
    }

    public com.f1j.util.NumberFormat number()
    {
        return m_cellFormat.number();
    }

    /**
     * Returns the undo of update, or null when the controller wants none or text is edited: the
     * edit is undone as a whole when it ends.
     */
    com.f1j.mvc.UndoableEdit getUndoableEdit()
    {
        if (m_textArea != null || !((Controller) m_view.getController()).wantsUndoableEdit())
            return null;
        return m_shapeFormat != null ? UndoableEdit.getSheetEdit(m_view, 1073741929)
            : UndoableEdit.getRegionEdit(m_view, 1073741929);
    }

    /**
     * Writes the defined parts of the format onto the selection it was made for. A failure is
     * shown to the user.
     */
    void update()
    {
        try
        {
            updateSelection();
        }
        catch (F1Exception e)
        {
            m_view.showError(e);
        }
    }

    private void updateSelection() throws F1Exception
    {
        if (m_textArea != null)
        {
            // Each run of the selected characters keeps its font with the defined parts changed.
            FontFormatImpl fontFormat = m_cellFormat.getFontFormat();
            if (!fontFormat.isUsed())
                return;
            int start = m_textArea.getSelectionStart();
            int end = m_textArea.getSelectionEnd();
            MFTextRuns runs = m_textArea.getRuns();
            int pos = start;
            while (pos < end)
            {
                int index = runs == null || runs.getNumFonts() == 0 ? -1 : runs.findIndexForPosition(pos);
                int next = index < 0 || index + 1 >= runs.getNumFonts() ? end : Math.min(end, runs.getFontPos(index + 1));
                Font font = (index < 0 ? m_view.getBook().getDefaultFont() : runs.getFont(index)).clone(null);
                fontFormat.get(font);
                m_textArea.setFont(font, pos, next - pos);
                pos = next;
            }
        }
        else if (m_shapeFormat != null)
        {
            com.f1j.drawing.Selection drawingSelection = m_view.getSelection().getDrawingSelection();
            for (int i = 0; i < drawingSelection.getSelectionCount(); i++)
                m_shapeFormat.get(drawingSelection.getSelection(i));
        }
        else
        {
            m_cellFormat.setCellFormats(((Controller) m_view.getController()).getAction());
        }
    }
}
