/*
 * Extends the query parameter info with state used by the report parameter UI: whether the
 * parameter appears in the query, a data type name, a remark, a list position, an optional
 * explicit SQL type, and the hidden-editable and clear flags. Flag bits are read and changed
 * through the base class getFlags/setFlags. Bit 1 marks input, bit 2 output and 0x80 hidden, and
 * merge carries the bits in ADHOC_MASK over from incoming info. The nested ParameterList keeps
 * entries keyed by name without regard to case. Its merge folds a new array into existing entries
 * and then reorders the whole list by position using the shared comparator.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ReportParameter;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ParameterInfo extends com.f1j.data.query.ParameterInfo
{
    /**
     * Stateless, so one shared instance serves every sort.
     */
    private static final ParameterInfoComparator s_comparator = new ParameterInfoComparator();
    
    /**
     * Takes part in equals and hashCode alongside the base class state.
     */
    private boolean     m_bInQuery;             // is this parameter in the
                                                // query

    private String      m_strDataTypeName;      // data type name
    private String      m_strRemark;

    /**
     * position in the named parameters list.
     */
    private int         m_position;

    /** SQL type of type 'TYPE'. Can be Integer.MIN_VALUE when not set */
    private int         m_iSQLType = Integer.MIN_VALUE;

    /**
     * 24 is 0x08|0x10. merge takes these two bits from the incoming info and keeps every other bit
     * from this one.
     */
    private static final int ADHOC_MASK = 24;

    /** whether the hidden flag is editable */
    private boolean     m_bHiddenEditable = false;

    /** whether the report parameter should be cleared */
    private boolean     m_clearReportParameter = false;

    /**
     * Copy constructor.
     * 
     * @param copy the instance to be copied.
     */
    public ParameterInfo(ParameterInfo copy)
    {
        // Copies every field of this class except the clear-report-parameter flag, which starts
        // false.
        super(copy);
        m_bInQuery = copy.m_bInQuery;
        m_strDataTypeName = copy.m_strDataTypeName;
        m_strRemark = copy.m_strRemark;
        m_position = copy.m_position;
        m_iSQLType = copy.m_iSQLType;
        m_bHiddenEditable = copy.m_bHiddenEditable;
    }

    public ParameterInfo(com.f1j.data.query.ParameterInfo info, boolean bInQuery, int position)
    {
        super(info);
        m_bInQuery = bInQuery;
        m_position = position;
        // Only base types below 16384 are stored as the explicit SQL type. Larger ones leave
        // Integer.MIN_VALUE, so getSQLType resolves them through ReportParameter.EType. For
        // example, a base type of 12 stores 12.
        if (getType() < 16384)
        {
            m_iSQLType = getType();            
        }
    }

    public ParameterInfo(boolean bIn, int iFlags, String name, int iType, String defValue, String typeName, String strRemark, int position)
    {
        super(iFlags, name, iType, defValue);
        m_bInQuery = bIn;
        m_strDataTypeName = typeName;
        m_strRemark = strRemark;
        m_position = position;
        // For Types.OTHER the type name is also handed to setDataTypeName, besides being kept in
        // m_strDataTypeName.
        if (iType == Types.OTHER)
        {
            setDataTypeName(typeName);
        }
    }
    
    public ParameterInfo(ReportParameter param)
    {
        super(param, 0);
        m_bInQuery = false;
        // With Integer.MAX_VALUE as its position, the comparator sorts this entry after every
        // parameter that has a real position.
        m_position = Integer.MAX_VALUE;
    }

    /**
     * Sorted comparator. Parameters are sorted by position.
     * 
     * @return a sorted comparator
     */
    static Comparator getComparator()
    {
        return s_comparator;
    }

    /**
     * True when both arguments are the same reference (both null counts), or both are non-null
     * with equal sizes and pairwise equal elements. A single null argument gives false.
     */
    static boolean isSame(ParameterList list1, ParameterList list2)
    {
        boolean bSame = list1 == list2;

        if (!bSame && list1 != null && list2 != null)
        {
            int size;
            if (list1.size() == list2.size())
            {

                size = list1.size();

                bSame = true;

                // The pre-decrement makes the first index compared size-1. The loop stops at the
                // first unequal pair.
                while (bSame && --size >= 0)
                {
                    bSame = list1.get(size).equals(list2.get(size));
                }
            }
        }

        return bSame;
    }

    /*
     * (non-Javadoc)
     * @see com.f1j.data.query.ParameterInfo#clone()
     */
    @Override
    protected Object clone()
    {
        // Rebuilds through the (info, inQuery, position) constructor. The explicit SQL type is
        // therefore derived again from the base type, the hidden-editable and clear flags start
        // false, and only the type name and remark are copied over.
        ParameterInfo pi = new ParameterInfo((com.f1j.data.query.ParameterInfo)super.clone(), m_bInQuery, m_position);
        pi.m_strDataTypeName = this.m_strDataTypeName;

        pi.m_strRemark = this.m_strRemark;

        return pi;
    }

    
    void setSQLType(int iSQLType)
    {
        m_iSQLType = iSQLType;        
    }

    /** 
     * Get the SQL type. 
     * @return the SQL type
     */
    int getSQLType()
    {
        try
        {
            // Uses the explicit SQL type when one is set. Otherwise it looks up the EType for the
            // base type narrowed to short. If that lookup throws F1Exception, it falls back to the
            // raw base type.
            return (hasSQLType()
                    ? m_iSQLType
                    : ReportParameter.EType.getType((short)getType()).getSQLType());
        }
        catch (F1Exception ex)
        {
            return getType();
        }        
    }
    
    boolean hasSQLType()
    {
        return m_iSQLType != Integer.MIN_VALUE;
    }
    
    public boolean isInQuery()
    {
        return m_bInQuery;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when the base class equality holds and the in-query flags match. This agrees
        // with hashCode, which adds 1 for in-query.
        boolean bSame = this == obj;

        if (!bSame && obj instanceof ParameterInfo)
        {
            bSame = super.equals(obj);

            if (bSame)
            {
                ParameterInfo that = (ParameterInfo)obj;
                bSame = this.m_bInQuery == that.m_bInQuery;
            }
        }
        return bSame;
    }

    @Override
    public int hashCode()
    {
        return 29 * super.hashCode() + (m_bInQuery ? 1 : 0);
    }

    private void merge(ParameterInfo that, boolean updateValue)
    {
        // Example: this has flags 0x19 and that has 0x08. baseFlags is 0x01, adhocFlags is 0x08,
        // and the flags become 0x09 before setInput and setOutput overwrite bits 1 and 2 from
        // that.
        int baseFlags = this.getFlags() & ~ADHOC_MASK;
        int adhocFlags = that.getFlags() & ADHOC_MASK;

        setPosition(that.getPosition());
        setFlags(baseFlags | adhocFlags);
        
        // After these calls the input and output bits always equal those of that, whatever the two
        // earlier flag values were.
        setInput(that.isInputParameter());
        setOutput(that.isOutputParameter());
        setHiddenEditable(that.isHiddenEditable());
        
        if (that.isHiddenEditable())
        {
            // the hidden flag is only taken over when it is editable
            setHidden(that.isHiddenParameter());
        }

        // Column and value are taken over only when non-empty, so blank incoming info never erases
        // them. The value is taken only when updateValue is true.
        if (StringHelpers.isNotNullOrEmpty(that.getColumn()))
        {
            setColumn(that.getColumn());
        }

        if (updateValue)
        {
            if (StringHelpers.isNotNullOrEmpty(that.getValue()))
            {
                setValue(that.getValue());
            }            
        }
    }

    public void setInQuery(boolean inQuery)
    {
        m_bInQuery = inQuery;
    }

    @Override
    public String getDataTypeName()
    {
        return m_strDataTypeName;
    }

    public int getPosition()
    {
        return m_position;
    }

    public void setPosition(int pos)
    {
        m_position = pos;
    }

    public void setHiddenEditable(boolean hiddenEditable)
    {
        m_bHiddenEditable = hiddenEditable;
    }

    public boolean isHiddenEditable()
    {
        return m_bHiddenEditable;
    }

    public boolean isClearReportParameter()
    {
        return m_clearReportParameter;
    }

    public void setClearReportParameter(boolean clearReportParameter)
    {
        m_clearReportParameter = clearReportParameter;
    }

    void setInput(boolean input)
    {
        // Changes only bit 1, and only when the requested state differs from the current one.
        if (input != isInputParameter())
        {
            if (input)
            {
                setFlags(getFlags() | 1);
            }
            else
            {
                setFlags(getFlags() & ~1);        
            }            
        }
    }
    
    void setOutput(boolean output)
    {
        // Same pattern as setInput, applied to bit 2.
        if (output != isOutputParameter())
        {
            if (output)
            {
                setFlags(getFlags() | 2);
            }
            else
            {
                setFlags(getFlags() & ~2);        
            }            
        }
    }

    void setHidden(boolean hidden)
    {
        // Sets or clears bit 0x80 unconditionally. merge calls it only when the incoming info says
        // the hidden flag is editable.
        if (hidden)
        {
            setFlags(getFlags() | 0x80);
        }
        else
        {
            setFlags(getFlags() & ~0x80);
        }
    }

    /**
     * Inner class to manage multiple parameters.
     */
    static class ParameterList
    {
        /**
         * Holds ParameterInfo objects as a raw list. Every insertion goes through addOrReplace, so
         * no two entries share a name when case is ignored.
         */
        private final List m_list;

        /**
         * Construct empty list.
         */
        ParameterList()
        {
            m_list = new ArrayList();
        }

        /**
         * Get an array representation of the list.
         * 
         * @return the array representation of the list.
         */
        ParameterInfo[] toArray()
        {
            return toArray(false);
        }

        /**
         * Get an array representation of the list, optionally sorted 
         * using the standard parameter info comparator.
         * 
         * @param sorted true if the array should be ordered
         * @return the array representation.
         */
        ParameterInfo[] toArray(boolean sorted)
        {
            int size = m_list.size();

            // Returns a fresh array. Sorting it leaves the list order untouched, and Arrays.sort
            // keeps equal positions in list order.
            ParameterInfo[] old = (ParameterInfo[])m_list.toArray(new ParameterInfo[size]);

            if (sorted)
            {
                Arrays.sort(old, getComparator());
            }

            return old;
        }

        void addOrReplace(ParameterInfo pi)
        {
            // A replacement keeps the old entry's index, and a new name is appended at the end.
            int idx = findIndex(pi.getName());
            if (idx != -1)
            {
                m_list.set(idx, pi);                
            }
            else
            {
                m_list.add(pi);                
            }
        }

        void addOrReplaceAll(ParameterInfo[] array)
        {
            if (array != null)
            {
                for (int i = 0; i < array.length; ++i)
                {
                    addOrReplace(array[i]);
                }
            }
        }

        void addOrReplaceAll(ParameterList list)
        {
            if (list != null)
            {
                final int size = list.size();

                for (int i = 0; i < size; ++i)
                {
                    addOrReplace(list.get(i));
                }
            }
        }

        /**
         * Update this list with info from the specified array.
         * 
         * @param list the list containing the new parameter info
         * @param updateValue true if non-empty values from the new info
         * replace the existing values.
         */
        void merge(ParameterInfo[] list, boolean updateValue)
        {
            if (list != null)
            {
                // for this and list
                // match names
                // if found merge into old
                // else add

                for (int i = 0; i < list.length; i++)
                {
                    // A matching entry is updated in place. An unmatched incoming object is stored
                    // itself, not a copy, so later changes to it show in this list.
                    ParameterInfo pi = find(list[i].getName());
                    if (pi != null)
                    {
                        pi.merge(list[i], updateValue);
                    }
                    else
                    {
                        addOrReplace(list[i]);
                    }
                }

                // now copy back sorted by position
                list = toArray(true);
                clear();
                addOrReplaceAll(list);
            }
        }

        boolean remove(String name)
        {
            boolean removed = false;
            int idx = findIndex(name);

            if (idx != -1)
            {
                // An entry can only be stored after getName succeeds on it, so removed becomes
                // true whenever a matching name was found.
                removed = m_list.remove(idx) != null;
            }

            return removed;
        }

        int size()
        {
            return m_list.size();
        }

        void clear()
        {
            m_list.clear();
        }

        ParameterInfo get(int idx)
        {
            return (ParameterInfo)m_list.get(idx);
        }

        /**
         * Find the index of the specified parameter info
         * element.
         * 
         * @param name
         *            the name of the parameter
         * @return the position, or -1 if not found
         */
        int findIndex(String name)
        {
            int pos = -1;
            int size = this.size();

            for (int i = 0; pos == -1 && i < size; i++)
            {
                ParameterInfo pi = this.get(i);
                // The comparison ignores case, and a null name never matches. The loop condition
                // stops at the first match.
                if (pi.getName().equalsIgnoreCase(name))
                {
                    pos = i;
                }
            }
            return pos;
        }

        ParameterInfo find(String name)
        {
            ParameterInfo pi = null;
            int idx;

            idx = findIndex(name);

            if (idx != -1)
            {
                pi = get(idx);
            }
            return pi;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#clone()
         */
        @Override
        protected Object clone()
        {
            ParameterList newList = new ParameterList();

            int size = this.size();

            for (int i = 0; i < size; i++)
            {
                // Clones every element, so the new list shares no ParameterInfo objects with this
                // one.
                newList.addOrReplace((ParameterInfo)get(i).clone());
            }

            return newList;
        }
    }

    private static class ParameterInfoComparator implements Comparator
    {
        /*
         * (non-Javadoc)
         * 
         * @see java.util.Comparator#compare(java.lang.Object,
         *      java.lang.Object)
         */
        @Override
        public int compare(Object obj1, Object obj2)
        {
            int pos1 = ((ParameterInfo)obj1).getPosition();
            int pos2 = ((ParameterInfo)obj2).getPosition();

            // Compares rather than subtracts. Subtracting could overflow, for example
            // Integer.MAX_VALUE minus a negative position, whereas here positions 3 and
            // Integer.MAX_VALUE give -1.
            return (pos1 < pos2) ? -1 : ((pos1 > pos2) ? 1 : 0);
        }
    }

}
