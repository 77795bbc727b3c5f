package com.f1j.ss;

import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * Supplies the items and the selection of an in-cell combo box. This handler gives the behaviour
 * of the form control list itself; a subclass, such as the one of an autofilter, supplies its own.
 * Its type is written with the combo box: 0 for a form control, another value for the lists the
 * product makes itself.
 */
public class ComboBoxHandler extends Obj
{
    private FcComboBox.Model m_model;
    private short m_nType;

    public ComboBoxHandler(FcComboBox.Model model)
    {
        m_model = model;
    }

    protected ComboBoxHandler(ComboBoxHandler src, CopyInfo info)
    {
    }

    public Mutable newInstance(CopyInfo info)
    {
        return new ComboBoxHandler(this, info);
    }

    /**
     * The copy serves the copy of the source's model.
     */
    public void copy(Const c, CopyInfo info)
    {
        ComboBoxHandler src = (ComboBoxHandler) c;
        m_model = Helpers.getDstCopy(src.m_model, info);
        m_nType = src.m_nType;
    }

    public FcComboBox.Model getModel()
    {
        return m_model;
    }

    public void setModel(FcComboBox.Model model)
    {
        m_model = model;
    }

    public short getType()
    {
        return m_nType;
    }

    public void setType(short nType)
    {
        m_nType = nType;
    }

    public CharBuffer getItemText(int index, boolean bFormatted)
    {
        return m_model.superGetItemText(index, bFormatted);
    }

    public int getMaxLines()
    {
        return m_model.superGetMaxLines();
    }

    public int getMinWidth()
    {
        return m_model.superGetMinWidth();
    }

    public int getNumItems()
    {
        return m_model.superGetNumItems();
    }

    public int getSelection()
    {
        return m_model.superGetSelection();
    }

    public void recalc()
    {
        m_model.superRecalc();
    }

    public void setSelection(int index, boolean bNotify)
    {
        m_model.superSetSelection(index, bNotify);
    }
}
