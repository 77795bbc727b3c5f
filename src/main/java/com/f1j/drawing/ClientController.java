package com.f1j.drawing;

import com.f1j.impl.paint.Rect;
import com.f1j.ui.drawing.MFTextArea;

/**
 * The client's side of editing the text of a text box in place.
 */
public interface ClientController
{
    public void startEditTextbox(ClientTextbox textbox, Rect r);

    public boolean isEditTextbox(ClientTextbox textbox);

    public void setEditTextboxBounds(Rect r);

    public void endEditTextbox(boolean bAccept);

    /**
     * The text area the text box is edited in, while it is edited.
     */
    public MFTextArea getEditTextboxArea();
}
