package com.f1j.data.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Convenience wrapper that speeds lookup time of column values
 * This finds the column index once and then reuses the index
 * to reference the appropriate cell value.
 */
public class FieldReference
{
    /**
     * A JDBC index is never below 1, so -1 can mark "not found" as well as "not yet searched".
     */
    private static final int UNINITIALIZED = -1;
    private int m_iPos = UNINITIALIZED;
    private final String m_strColumn;

    /**
     * Initialize a field reference with the column name
     * @param strColumn the column name
     */
    public FieldReference(String strColumn)
    {
        m_strColumn = strColumn;
    }

    /**
     * Get the column index associated with this column
     * @param rs the resultset to get the column index
     * @return the column index of the field related to this field reference
     * @exception SQLException if an error occurs
     */
    public int getColumnIndex(ResultSet rs) throws SQLException
    {
        // The cache belongs to this object, not to one result set. A later result set must keep
        // the column at the same position. A missing column is searched for again on every call.
        if (m_iPos == UNINITIALIZED)
        {
            int iCols = rs.getMetaData().getColumnCount();
            // JDBC column indexes are 1-based
            for (int i = 1; i <= iCols; ++i)
            {
                // Exact, case-sensitive match against the metadata column name.
                if (m_strColumn.equals(rs.getMetaData().getColumnName(i)))
                {
                    m_iPos = i;
                    return i;
                }
            }
        }

        // column name was not found
        // or it was found on an earlier call
        return m_iPos;
    }

    /**
     * Set the value for this column
     * @param rs the resultset to update
     * @param strValue the value to set
     * @exception SQLException on error
     */
    public void setValue(ResultSet rs, String strValue) throws SQLException
    {
        // Does nothing when the column is absent.
        if (getColumnIndex(rs) != UNINITIALIZED)
            rs.updateString(m_iPos, strValue);
    }

    /**
     * Get the value using the cached column index
     * @param rs the resultset to get the value
     * @return the value given the cached column index
     * @exception SQLException on SQL error
     */
    public String getValue(ResultSet rs) throws SQLException
    {
        // Null is returned both for an absent column and for an SQL NULL value.
        if (getColumnIndex(rs) != UNINITIALIZED)
            return rs.getString(m_iPos);

        return null;
    }

}
