/*
 * Row view over a list of FieldValue objects with fixed metadata. Only getFieldValue, getMetaData
 * and getRow do any work; every copy, compare, equality, emptiness, dispose and mutation method
 * throws UnsupportedOperationException. m_fields is public and starts as null, so the caller must
 * assign a list before reading values.
 */
package com.f1j.data.query.cache.security;

import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedConst;

import java.util.List;

final class ListRow
implements Row
{
    /**
     * Public so a caller can swap in the values for each row without building a new ListRow.
     */
    public List m_fields = null;
    private final QueryMetaData m_metaData;

    public ListRow( QueryMetaData queryMetaData )
    {
        m_metaData = queryMetaData;
    }


    /* (non-Javadoc)
     * @see com.f1j.data.query.Row#getFieldValue(int)
     */
    public FieldValue getFieldValue( int index )
    {
        // The assert checks only when assertions are on; the index goes straight to List.get, so
        // an index out of range throws IndexOutOfBoundsException.
        assert m_fields != null;
        return ( FieldValue ) m_fields.get( index );
    }


    /* (non-Javadoc)
     * @see com.f1j.data.query.Row#getMetaData()
     */
    public QueryMetaData getMetaData()
    {
        return m_metaData;
    }


    /* (non-Javadoc)
     * @see com.f1j.data.query.Row#getRow()
     */
    public Row getRow()
    {
        // The object is its own row, so no wrapping or copying happens.
        return this;
    }


    /* (non-Javadoc)
     * @see com.f1j.util.SharedConst#hasDstCopy(com.f1j.util.CopyInfo)
     */
    public boolean hasDstCopy( CopyInfo copyInfo )
    {
        // The copy methods are not supported: using this row in a copy operation fails here
        // instead of giving a partial result.
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.SharedConst#getDstCopy(com.f1j.util.CopyInfo)
     */
    public SharedConst getDstCopy( CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.SharedConst#setDstCopy(com.f1j.util.SharedConst,
     *      com.f1j.util.CopyInfo)
     */
    public void setDstCopy( SharedConst copy, CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#clone(com.f1j.util.CopyInfo)
     */
    public Const clone( CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#compare(com.f1j.util.Const)
     */
    public int compare( Const source )
    {
        // Ordering is not defined for this row, so it cannot be sorted or compared through Const.
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#compare(com.f1j.util.Const,
     *      com.f1j.util.CollateInfo)
     */
    public int compare( Const source, CollateInfo collateInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#compare(com.f1j.util.Const,
     *      com.f1j.util.CopyInfo)
     */
    public int compare( Const source, CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#equals(com.f1j.util.Const)
     */
    public boolean equals( Const source )
    {
        // This overloads rather than overrides Object.equals, so plain equals(Object) still
        // compares by identity.
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#equals(com.f1j.util.Const,
     *      com.f1j.util.CopyInfo)
     */
    public boolean equals( Const source, CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Const#isEmpty()
     */
    public boolean isEmpty()
    {
        // Throws rather than answering, even while m_fields is still null.
        throw new UnsupportedOperationException();
    }


    public void dispose()
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Mutable#clear()
     */
    public void clear()
    {
        // Mutable operations are unsupported; to change the values, assign a different list to
        // m_fields.
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Mutable#newInstance(com.f1j.util.CopyInfo)
     */
    public Mutable newInstance( CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Mutable#copy(com.f1j.util.Const,
     *      com.f1j.util.CopyInfo)
     */
    public void copy( Const source, CopyInfo copyInfo )
    {
        throw new UnsupportedOperationException();
    }


    /* (non-Javadoc)
     * @see com.f1j.util.Mutable#shrink()
     */
    public void shrink()
    {
        throw new UnsupportedOperationException();
    }
}
