/*
 * Holds one interned identifier: a name token plus an array of parsed CalcIdentifier objects. The
 * array is indexed by a source's getLegacyNewIndex(), as the virtual-reference code reads it.
 * Equality is by name only, and copying is allowed only during undo.
 */
package com.f1j.calc;

import com.f1j.ss.CalcIdentifier;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.IndexObj;
import com.f1j.util.Mutable;
import com.f1j.util.StringToken;

public class SharedIdentifier
    extends IndexObj
{
    public StringToken m_stName;
    public CalcIdentifier[] m_objs;

    public SharedIdentifier(StringToken stToken)
    {
        m_stName = stToken;
    }

    // compare : 0 = this == obj else != this
    //
    public int compare(Const obj)
    {
        // Yields only 0 (names equal) or 1, so it supports lookup by equality but gives no
        // ordering.
        SharedIdentifier anOther = (SharedIdentifier) obj;

        return m_stName.equals(anOther.m_stName) ? 0 : 1;
    } // compare

    // clone
    //
    public Mutable newInstance(CopyInfo ci)
    {
        assert ci.isUndo();
        return(new SharedIdentifier(m_stName));
    }

    // copy
    //
    public void copy(Const anOther, CopyInfo ci)
    {
        assert ci.isUndo();
        SharedIdentifier obj = (SharedIdentifier) anOther;

        // Copies the array, not the CalcIdentifier objects in it; the name was already set by
        // newInstance.
        m_objs = new CalcIdentifier[obj.m_objs.length];
        System.arraycopy(obj.m_objs, 0, m_objs, 0, obj.m_objs.length);
    } // copy

} // class SharedIdentifier
