package com.f1j.chart;

import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.impl.paint.Rectangle;
import com.f1j.util.CharBuffer;

/**
 * The text style of a label as laid out: the style itself, the query flags with which the DC
 * measures the text (such as the extent for a given width or the best fitting height), and
 * whether the text may be turned to fit.
 */
class TextStyleInfo
{
    private final MFTextStyle m_textStyle;
    private long m_lFlags;
    private boolean m_bAutoRotate;

    TextStyleInfo(MFTextStyle textStyle)
    {
        m_textStyle = textStyle;
    }

    MFTextStyle getMFTextStyle()
    {
        return m_textStyle;
    }

    void setFlags(long flags, boolean bAutoRotate)
    {
        m_lFlags = flags;
        m_bAutoRotate = bAutoRotate;
    }

    /**
     * Measures the text into rect, whose position stays and whose size becomes the text's.
     *
     * @param bClip whether the size is kept within the size rect holds on entry
     */
    void size(DC dc, Rectangle rect, CharBuffer text, boolean bClip)
    {
        dc.drawText(text, rect, m_textStyle, bClip ? 0x4000000L : m_lFlags);
    }
}
