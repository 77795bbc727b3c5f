/*
 * Text properties a chart label exposes for layout and painting (font, color, wrapping,
 * font-reduction limits, visibility), plus a settable Location and formatting of its value into a
 * FormatBuffer.
 */
package com.f1j.chart;

import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextStyle;
import com.f1j.util.FormatBuffer;

public interface Label extends BackDrop {
    boolean doReduceFont();

    Font getFont();

    int getFontColorIndex();

    int getFontHeightMinReduce();

    Location getLocation();

    MFTextStyle getTextStyle();

    boolean isAllowCharacterWrap();

    boolean isAutoWordWrap();

    boolean isVisible();

    void setLocation(Location location);

    FormatBuffer valueToBuffer(FormatBuffer buffer);
}
