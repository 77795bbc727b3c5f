/*
 * Holds a table or view name with a type code, TYPE_TABLE or TYPE_VIEW, both set only by the
 * constructor. Copying through the Obj framework is not supported: newInstance and copy both throw
 * UnsupportedOperationException.
 */
package com.f1j.data.query;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class DatabaseQueryTable extends Obj
{
    /*
     * TYPE_TABLE = 0, TYPE_VIEW = 1
     */

    public static final int TYPE_TABLE = 0;
    public static final int TYPE_VIEW = 1;

    private String m_strName;
    private int m_type;

    public DatabaseQueryTable(String strName, int type)
    {
        m_strName = strName;
        m_type = type;
    }

    @Override
    public Mutable newInstance(CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const src, CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public int getType()
    {
        return m_type;
    }

    public String getName()
    {
        return m_strName;
    }
}
