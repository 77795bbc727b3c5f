package com.f1j.data.query;

import com.f1j.data.SharedDataSet;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedObj;

/**
 * Wrapper for the Alias interface, basically
 * this wraps the interface for the Alias Name
 * Space, so it can be stored as a D2 class.
 *
 */
public class AliasImpl extends SharedObj implements SharedDataSet, Alias {

    /**
     * Final, so the alias name is fixed when the object is built; a copy gets its alias from the
     * CopyInfo mapping.
     */
    private final NameSpace.Alias m_alias;

    AliasImpl(NameSpace.Alias shareableName) {
        m_alias = shareableName;
    }

    /* (non-Javadoc)
     * @see com.f1j.util.SharedObj#SharedObj(com.f1j.util.SharedObj, com.f1j.util.CopyInfo)
     */
    protected AliasImpl(AliasImpl src, CopyInfo cpyInfo) {
        super(src, cpyInfo);
        // The alias comes from Helpers.getDstCopy with the same cpyInfo used for the base copy.
        m_alias = Helpers.getDstCopy(src.m_alias, cpyInfo);
    }

    /* (non-Javadoc)
     * @see com.f1j.util.SharedObj#sharedNewInstance(com.f1j.util.CopyInfo)
     */
    public Mutable sharedNewInstance(final CopyInfo cpyInfo) {
        return new AliasImpl(this, cpyInfo);
    }

    /* (non-Javadoc)
     * @see com.f1j.util.SharedObj#sharedCopy(com.f1j.util.Const, com.f1j.util.CopyInfo)
     */
    public void sharedCopy(final Const src, final CopyInfo cpyInfo) {
        // Adds nothing beyond the base copy; m_alias is final, so it is not replaced here.
        super.sharedCopy(src, cpyInfo); 
    }

    /**
     * Get the name of the query this alias originally referred to.
     *
     * @return The query alias' original referant.
     */
    public NameSpace.Name getQueryName() {
        return m_alias.getOriginal();
    }

    /**
     * Remove the alias.
     */
    protected void remove() {
        m_alias.remove();
    }

    /**
     * Get the shareable name object for this alias. This is an implementation of 
     * SharableObject interface method.
     *
     * @see com.f1j.util.SharedObj#getShareableName() 
     *
     * @return The shareable name object.
     */
    public NameSpace.Name getShareableName() {
        return m_alias;
    }

    /**
     * This is an implementation of  DataSet interface method.
     *
     * @see com.f1j.data.DataSet#getName()
     */
    public String getName() {
        return m_alias.getName();
    }

    /******************************************************
     * The following methods are the implementation of the Alias Interface 
     *******************************************************/
    /* (non-Javadoc)
     * @see com.f1j.data.query.Alias#getQuery()
     */
    public String getQuery() {
        // Returns the original query's name through getOriginal, not this alias' own name, which
        // getName returns.
        return getQueryName().getName();
    }
}
