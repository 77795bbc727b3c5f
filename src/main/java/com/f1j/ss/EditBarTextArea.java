package com.f1j.ss;

import com.f1j.ui.mvc.TextArea;

/**
 * A text area of the edit bar. The cell editor can show a button that minimizes the bar to one
 * line; pressing it calls the bar's EditBarListener.
 */
public interface EditBarTextArea extends TextArea
{
    void setMinimized(boolean minimized);

    void setShowMinimizeButton(boolean show);

    /**
     * Adds a listener that the minimize button calls.
     */
    void addListener(EditBarListener listener);

    /**
     * The number of text rows the area is laid out for, by which its preferred height is divided
     * to give the height of a line.
     */
    int getNumRows();

    boolean isEditable();

    void enableEditing();

    /**
     * Makes the area read-only, showing the message, which tells why, in place of text.
     */
    void disableEditing(String message);
}
