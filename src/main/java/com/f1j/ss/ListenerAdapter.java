package com.f1j.ss;

import com.f1j.util.CharBuffer;

/**
 * Listens to a book, its view and its controller at once, doing nothing. Subclasses override the
 * events they want. The edit events return the cancel flag they are given, so they veto nothing,
 * and no hyperlink click is taken.
 */
public class ListenerAdapter extends BookListener.Adapter implements ViewListener, ControllerListener
{
    public void viewUpdate() {
    }

    public void selectionChanged() {
    }

    public void viewChanged() {
    }

    public void modified() {
    }

    public boolean startEdit(CharBuffer text, boolean bCancel) {
        return bCancel;
    }

    public boolean endEdit(CharBuffer text, boolean bCancel) {
        return bCancel;
    }

    public void cancelEdit() {
    }

    public boolean hyperlinkClicked(String link, int nID) {
        return false;
    }
}
