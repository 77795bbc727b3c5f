package com.f1j.drawing;

import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.drawing.paint.RWMFTextStyle;
import com.f1j.impl.paint.color.ColorImpl;

/**
 * Reader and writer view of an element that holds text: its runs of text and fonts, its text
 * style and, for linked text, its formula.
 */
public interface RWTextContainer extends com.f1j.util.Disposable
{
    public RWFont createFont();

    /**
     * Adds a font to the container's text.
     */
    public void addFont(RWFont rwFont);

    public RWFont getFont();

    public RWFont getDefaultFont();

    public ColorImpl getFontColor();

    public RWMFTextStyle getTextStyle();

    public void appendText(String textToAppend);

    public String getText();

    public void setFormula(String formula);
}
