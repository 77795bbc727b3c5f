package com.f1j.ss;

import com.f1j.mvc.ClipboardAdapter;
import com.f1j.mvc.ClipboardDataFlavor;
import com.f1j.mvc.ClipboardString;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidStateException;

/**
 * The cells that a view copies or cuts, as the text that other programs take from the clipboard:
 * the formatted text of each cell of the selection, the cells of a row separated by tabs and the
 * rows by line ends. Text on the clipboard is pasted back the same way, each piece entered as if
 * typed, from the top left cell of the selection on.
 */
class ClipboardData
{
    private String m_text;

    ClipboardData()
    {
    }

    /**
     * Takes the text of the first selected area of the view.
     */
    void copy(View view) throws F1Exception
    {
        m_text = getText(view);
    }

    /**
     * The same as copy; the cut of the cells themselves is the sheet's.
     */
    void cut(View view) throws F1Exception
    {
        m_text = getText(view);
    }

    /**
     * The text that the clipboard takes.
     */
    public String toString()
    {
        return m_text == null ? "" : m_text;
    }

    private static String getText(View view) throws F1Exception
    {
        SheetImpl sheet = view.getSheet();
        TAreaConst area = view.getSelection().getAreaConst(0);
        StringBuilder sb = new StringBuilder();
        for (int row = area.getRow1(); row <= area.getRow2(); row++) {
            for (int col = area.getCol1(); col <= area.getCol2(); col++) {
                if (col > area.getCol1())
                    sb.append('\t');
                sb.append(sheet.getFormattedText(row, col));
            }
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Whether the clipboard holds text that can be pasted into the view's sheet.
     */
    static boolean canEditPaste(View view)
    {
        return view.getSheet().isAllowed(1) && isValidClipboardForEditPaste(view);
    }

    static boolean isValidClipboardForEditPaste(View view)
    {
        ClipboardAdapter adapter = view.getAdapter().getClipboardAdapter();
        Object contents = adapter == null ? null : adapter.getContents(ClipboardDataFlavor.eStringFlavor);
        return contents instanceof ClipboardString && ((ClipboardString) contents).getText() != null
            && ((ClipboardString) contents).getText().length() > 0;
    }

    /**
     * Enters the pieces of the text into the cells from the top left cell of the selection on. A
     * line end that closes the text starts no new row. A piece that cannot be entered stops the
     * paste with the reason as the cause.
     */
    static void paste(View view, String text) throws InvalidStateException
    {
        SheetImpl sheet = view.getSheet();
        TAreaConst area = view.getSelection().getAreaConst(0);
        String[] rows = text.split("\r\n|\r|\n", -1);
        int nRows = rows.length;
        if (nRows > 1 && rows[nRows - 1].length() == 0)
            nRows--;
        try {
            for (int i = 0; i < nRows; i++) {
                String[] cols = rows[i].split("\t", -1);
                for (int j = 0; j < cols.length; j++) {
                    sheet.setEntry(area.getRow1() + i, area.getCol1() + j, cols[j]);
                }
            }
        } catch (InvalidStateException e) {
            throw e;
        } catch (F1Exception e) {
            throw new InvalidStateException(InvalidStateException.eGeneric, e);
        }
    }
}
