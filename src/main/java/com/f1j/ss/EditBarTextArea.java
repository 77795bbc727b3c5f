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
}
