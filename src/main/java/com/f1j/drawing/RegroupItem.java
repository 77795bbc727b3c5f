package com.f1j.drawing;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/**
 * One level of a group that was ungrouped and can be regrouped: the shapes with regroup ID
 * m_fridNew formed the group, which itself had regroup ID m_fridOld in its parent.
 */
public class RegroupItem extends Obj
{
    public short m_fridNew;
    public short m_fridOld;

    public RegroupItem(short fridNew, short fridOld)
    {
        m_fridNew = fridNew;
        m_fridOld = fridOld;
    }

    public Mutable newInstance(CopyInfo ci)
    {
        return new RegroupItem((short) 0, (short) 0);
    }

    public void copy(Const src, CopyInfo ci)
    {
        RegroupItem that = (RegroupItem) src;
        m_fridNew = that.m_fridNew;
        m_fridOld = that.m_fridOld;
    }
}
