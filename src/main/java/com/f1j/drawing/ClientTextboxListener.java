package com.f1j.drawing;

import java.util.EventListener;

/**
 * Told when the text or the fonts of a client text box change.
 */
public interface ClientTextboxListener extends EventListener
{
    public void onTextChanged();

    public void onFontChanged();
}
