/*
 * Draws a light-gray text string inside the sheet area covered by a cell range, turning it
 * sideways when the area is much taller than wide. paint checks a sheet permission, forces
 * antialiasing and sets up the shared text style. initPaintRect then gets the area from this
 * pane's spreadsheet painter, picks the orientation and sizes the font by measuring the text. The
 * text is drawn only when that area meets the region being repainted. The rectangles, style and
 * font are fields reused across calls, so each paint overwrites what the previous one left.
 */
package com.f1j.ss.pivot;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.Rect;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;

public class Painter {
    private static final int kReductionAmount = 5;
    private static final ColorImpl textColor = UIColor.lightGray;
    private final Rect m_paintRect;
    private final Rect m_tmpRect;
    private final MFTextStyle m_style;
    private Font m_font;
    private int m_fontHeight;

    private final View m_view;
    private final int m_nPane;

    Painter(View view, int nPane) {
        m_view = view;
        m_nPane = nPane;

        m_paintRect = new Rect();
        m_tmpRect = new Rect();
        m_style = new MFTextStyle();
    }

    private com.f1j.ss.View getSSView() {
        return m_view.getSSView();
    }

    private com.f1j.ss.Painter getSSPainter() {
        return getSSView().getPainter(m_nPane);
    }


    /**
     * Adds one to the end row and column so the rectangle reaches the far edge of the last cell,
     * treating the range as inclusive on both ends.
     */
    private void rangeToPos(TArea ra, Rect rect) {
        getSSPainter().rangeToPos(
                ra.getRow1(), (short) 0,
                ra.getCol1(), (short) 0,
                ra.getRow2() + 1, (short) 0,
                ra.getCol2() + 1, (short) 0, rect);
    }

    /**
     * Starts at the full paint rectangle height and shrinks by kReductionAmount device units per
     * pass until the measured text fits both height and width, or no further step is left.
     */
    private void setFont(DC dc, CharBuffer buffer) {
        boolean setFontSize = true;
        // The search starts from the full box height in device units, and the font is built in
        // twips. For a box 23 units high the heights tried are 23, 18, 13, 8 and 3, stopping at
        // the first that fits.
        int newHeight = m_paintRect.getHeight();
        m_fontHeight = dc.device2TwipsY(newHeight);

        // Keeps the cached font when its twip height already matches, so a box of unchanged size
        // needs no new font on the first pass.
        if (m_font == null || m_font.getHeightTwips() != m_fontHeight)
            m_font = Font.getLocalSansSerif(new Font(dc.getGroup()), dc.getGroup(), m_fontHeight, true, false);

        // Shrink the font by a fixed step until the text fits or no step is left;
        // an exact fit is not needed here
        do {
            // The first pass measures with the starting font; only later passes shrink it.
            if (setFontSize) {
                setFontSize = false;
            } else {
                newHeight -= kReductionAmount;
                m_fontHeight = dc.device2TwipsY(newHeight);
                m_font = Font.getLocalSansSerif(new Font(dc.getGroup()), dc.getGroup(), m_fontHeight, true, false);
            }
            m_style.setFont(m_font);
            // measure the text into m_tmpRect
            dc.drawText(buffer, m_tmpRect, m_style, 32768L);
        } while (newHeight > kReductionAmount
                && (m_tmpRect.getHeight() > m_paintRect.getHeight()
                || m_tmpRect.getWidth() > m_paintRect.getWidth()));
    }

    private static void transpose(Rect rect) {
        // Swaps the rectangle's axes so setFont fits the text against the rotated extent.
        rect.set(rect.top, rect.left, rect.bottom, rect.right);
    }

    private boolean initPaintRect(DC dc, TArea ra, CharBuffer buffer) {
        boolean needsToBeVertical;

        m_paintRect.set(0, 0, 0, 0);
        rangeToPos(ra, m_paintRect);
        // Integer math: for width 40 the limit is 50, so height 51 turns vertical and height 50
        // stays horizontal.
        needsToBeVertical = m_paintRect.getHeight() > m_paintRect.getWidth() * 5 / 4;
        if (needsToBeVertical)
            transpose(m_paintRect);
        setFont(dc, buffer);
        // restore the untransposed cell rectangle
        rangeToPos(ra, m_paintRect);
        return needsToBeVertical;
    }

    void paint(DC dc, int x, int y, int width, int height, TArea ra, CharBuffer buffer) {

        // Painting is skipped entirely when the sheet does not allow permission bit 8192.
        if (!getSSView().getSheet().isAllowed(8192))
            return;

        // The caller's antialiasing setting is saved here and put back in the finally block, even
        // when drawing throws.
        short svAntialiasing = dc.getAntialiasing();
        try {
            dc.setAntialiasing((short) 1);
            // The shared style is reset to horizontal on every call because the previous paint may
            // have left it vertical.
            m_style.setOrientationType(0);
            m_style.setHorizontalAlignment(2);
            m_style.setVerticalAlignment(1);
            boolean needsToBeVertical = initPaintRect(dc, ra, buffer);

            // Only draws when the cell area overlaps the given repaint rectangle, although the
            // font is sized either way.
            if (m_paintRect.intersects(x, y, x + width, y + height)) {
                if (needsToBeVertical)
                    m_style.setOrientationType(3);

                dc.setTextColor(textColor);
                m_font.setColor(textColor);
                dc.drawText(buffer, m_paintRect, m_style, 34L);
            }
        } finally {
            dc.setAntialiasing(svAntialiasing);
        }
    }
}
