package com.f1j.ss;

/**
 * Receives the requests of the edit bar's text areas.
 */
public interface EditBarListener
{
    /**
     * The minimize button was pressed: the bar switches between its full and its minimized size.
     */
    void toggleMinimized();
}
