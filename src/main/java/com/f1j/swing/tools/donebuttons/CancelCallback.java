package com.f1j.swing.tools.donebuttons;

/**
 * Cancel button callback interface.
 */
public interface CancelCallback
{
    /**
     * Called when the user cancels with the Cancel button, the Escape key or the window close
     * button.
     */
    public void cancelled();
}
