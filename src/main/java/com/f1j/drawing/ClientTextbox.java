package com.f1j.drawing;

import com.f1j.impl.drawing.paint.MFText;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;

/**
 * The text of a shape, kept by the drawing's client in its own text format.
 */
public interface ClientTextbox extends Mutable
{
    public String getText();

    public void setText(String sText);

    /**
     * Adds a listener that is told when the text or its fonts change.
     */
    public void addListener(ListenerMediator listener);

    /**
     * Marks the fonts of the text as used, so that they are kept when the file is written.
     */
    public void setFontsAsUsed();

    /**
     * The formatted text, as the text editor takes it.
     */
    public MFText getMFText();
}
