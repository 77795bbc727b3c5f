package com.f1j.util;

import java.awt.Insets;

/**
 * The layout of a dialog, read from its resources control by control: init reads the dialog,
 * each next moves to the following control and sets the fields that describe it. The resource
 * tables hold no dialog layouts, so a dialog reads as one without controls.
 */
public class RscDialog
{
    /** the resources the dialog belongs to */
    public final RscBase m_rscBase;

    /** the dialog: its caption, whether it has the old layout and small margins */
    public String m_strDlgCaption;
    public boolean m_bOldStyle;
    public boolean m_bSmallMargins;

    /** the control: its kind, flags, id, parent id, text and mnemonic */
    public short m_eType;
    public int m_nFlags;
    public int m_nID;
    public int m_nIDParent = -1;
    public String m_strText;
    public char m_chMnemonic;

    /** the control's place and size, its padding and weights, in dialog units */
    public int m_nX;
    public int m_nY;
    public int m_nCX;
    public int m_nCY;
    public int m_nPX;
    public int m_nPY;
    public int m_nWX;
    public int m_nWY;

    /** the control's insets, and how its right and bottom insets are set against its parent */
    public Insets m_insets = new Insets(0, 0, 0, 0);
    public boolean m_bAddRightInset;
    public boolean m_bAbsoluteRightInset;
    public boolean m_bAddBottomInset;
    public boolean m_bAbsoluteBottomInset;

    private final int m_nIDText;

    /** the arguments of the control */
    private int[] m_args = new int[0];

    public RscDialog(RscBase rscBase, int nIDLayout, int nIDText)
    {
        m_rscBase = rscBase;
        m_nIDText = nIDText;
    }

    /**
     * Starts reading the dialog from its first control. Returns whether the dialog could be
     * read.
     */
    public boolean init()
    {
        m_strDlgCaption = m_rscBase.getString(m_nIDText);
        m_args = new int[0];
        return true;
    }

    /**
     * Moves to the next control. Returns false when there is none.
     */
    public boolean next()
    {
        return false;
    }

    /**
     * Sets the insets of the control from the spacing of its parent, and returns them.
     */
    public Insets initInsets(int nSpacingX, int nSpacingY)
    {
        m_insets = new Insets(0, 0, nSpacingY, nSpacingX);
        return m_insets;
    }

    public int getArgCount()
    {
        return m_args.length;
    }

    public boolean isArgDefined(int i)
    {
        return i < m_args.length;
    }

    public int getArg(int i)
    {
        return m_args[i];
    }

    public int getArgWithDefault(int i, int nDefault)
    {
        return isArgDefined(i) ? m_args[i] : nDefault;
    }

    /**
     * Returns an argument that is a resource id.
     */
    public int getIDArg(int i)
    {
        return getArg(i);
    }
}
