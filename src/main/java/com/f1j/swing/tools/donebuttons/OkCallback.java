package com.f1j.swing.tools.donebuttons;

/**
 * OK button callback interface.
 */
public interface OkCallback
{
    /**
     * Called when the Ok button is pressed, including when Enter presses it as the default button.
     */
    public void oked();
}
