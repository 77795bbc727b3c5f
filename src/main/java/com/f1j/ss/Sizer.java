package com.f1j.ss;

import com.f1j.impl.drawing.paint.TextLayout;

/**
 * Gives the sizes in pixels of the rows, or of the columns, of a sheet for one pane, at the
 * resolution the pane is painted with. Row heights are kept in twips; column widths in twips or in
 * 256ths of the width of a '0' in the book's default font, as the book says.
 */
public class Sizer
{
    /**
     * The pane this sizer serves, 0 to 3.
     */
    private final int m_nPane;

    private SheetImpl m_sheet;
    private SizerInfo m_sizerInfo;
    /**
     * The row list of the sheet for a vertical sizer, its column list otherwise.
     */
    private RCInfoList m_info;
    private boolean m_bVertical;
    private int m_nLogPixelsX;
    private int m_nLogPixelsY;

    /**
     * Width of a '0' in the book's default font, in pixels at this sizer's resolution.
     */
    int charWidth;

    Sizer(int nPane)
    {
        m_nPane = nPane;
    }

    /**
     * Makes a column sizer for a sheet at the resolution of the book's text layout, with the
     * character width measured in the book's default font at 100 percent.
     */
    public Sizer(int nPane, SheetImpl sheet, SheetViewInfo sheetViewInfo, SizerInfo sizerInfo,
            boolean bShiftKeyDown, TextLayout textLayout)
    {
        m_nPane = nPane;
        textLayout.setFont(sheet.m_book.getDefaultFont(), 100);
        int nCharWidth = textLayout.width('0');
        textLayout.releaseFont();
        init(sheet, sheetViewInfo, sizerInfo, textLayout.getLogPixelsX(), textLayout.getLogPixelsY(),
                nCharWidth, false, false);
    }

    void init(SheetImpl sheet, SheetViewInfo sheetViewInfo, SizerInfo sizerInfo, int nLogPixelsX,
            int nLogPixelsY, int nCharWidth, boolean bVertical, boolean bPrinting)
    {
        m_sheet = sheet;
        m_sizerInfo = sizerInfo;
        m_info = bVertical ? sheet.m_rowInfo : sheet.m_colInfo;
        m_bVertical = bVertical;
        m_nLogPixelsX = nLogPixelsX;
        m_nLogPixelsY = nLogPixelsY;
        // A zero width would make every column in character units vanish.
        charWidth = nCharWidth > 0 ? nCharWidth : 1;
    }

    /**
     * Returns the size in pixels of the row or column; 0 when it is hidden.
     */
    public int getSize(int rc)
    {
        return toPixels(m_info.getInfo(rc).getSize());
    }

    /**
     * Returns the size in pixels of the heading band that runs across the rows or columns: the
     * column headings above the rows, the row headings left of the columns. 0 when that heading
     * is not shown.
     */
    public int getHeaderSize()
    {
        boolean bShow = m_bVertical ? m_sizerInfo.isShowColHeading(m_nPane)
                : m_sizerInfo.isShowRowHeading(m_nPane);
        return bShow ? toPixels(m_info.getHeaderSize()) : 0;
    }

    /**
     * Returns the run of rows or columns of equal settings that holds rc.
     */
    public RCInfoItem getInfoItem(int rc)
    {
        return m_info.getInfo(rc);
    }

    /**
     * Returns the first row or column past the run that holds rc, after it when bForward, else
     * before it.
     */
    public int getNextDifferentRCNr(int rc, boolean bForward)
    {
        RCInfoItem item = m_info.getInfo(rc);
        return bForward ? item.getLastRC() + 1 : item.getFirstRC() - 1;
    }

    /**
     * Converts a column width from 256ths of a character to twips when bCharsToTwips, else from
     * twips to 256ths of a character, at this sizer's resolution and character width.
     */
    public int convertColWidth(int nColWidth, boolean bCharsToTwips)
    {
        if (bCharsToTwips)
            return (int) (charWidth / 256.0 / (m_nLogPixelsX / 1440.0) * nColWidth + 0.5);
        return (int) ((m_nLogPixelsX / 1440.0) / (charWidth / 256.0) * nColWidth + 0.5);
    }

    private int toPixels(int nSize)
    {
        // Row heights are twips; column widths are twips or 256ths of a character.
        if (m_bVertical)
            return (int) ((long) nSize * m_nLogPixelsY / 1440.0 + 0.5);
        if (m_sheet.m_book.m_bColWidthInTwips)
            return (int) ((long) nSize * m_nLogPixelsX / 1440.0 + 0.5);
        return (int) ((long) nSize * charWidth / 256.0 + 0.5);
    }
}
