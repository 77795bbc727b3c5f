package com.f1j.util;

/**
 * The buttons of a tool bar, read from its resources one by one: init reads the tool bar, each
 * next moves to the following item and sets the fields that describe it. The resource tables hold
 * no tool bar layouts, so a tool bar reads as one without items.
 */
public class RscToolBar
{
    /** the item: its kind, flags, id, label, tool tip and mnemonic */
    public short m_eType;
    public int m_nFlags;
    public int m_nID;
    public String m_strLabel;
    public String m_strToolTip;
    public char m_chMnemonic;

    /**
     * Starts reading the tool bar of the resources from its first item. Returns whether it could
     * be read.
     */
    public boolean init(RscBase rscBase)
    {
        return true;
    }

    /**
     * Moves to the next item. Returns false when there is none.
     */
    public boolean next()
    {
        return false;
    }
}
