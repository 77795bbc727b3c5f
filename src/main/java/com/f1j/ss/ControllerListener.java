package com.f1j.ss;

import com.f1j.util.CharBuffer;

/**
 * Told of in-cell editing and hyperlink clicks in a Controller. A listener that returns true from
 * startEdit or endEdit vetoes the edit, and one that returns true from hyperlinkClicked has handled
 * the click.
 */
public interface ControllerListener
{
    public boolean startEdit(CharBuffer text, boolean bCancel);

    public boolean endEdit(CharBuffer text, boolean bCancel);

    public void cancelEdit();

    public boolean hyperlinkClicked(String link, int nID);
}
