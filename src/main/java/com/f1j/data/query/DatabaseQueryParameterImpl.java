package com.f1j.data.query;

import com.f1j.ss.BookImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.qbe2sql.ParseException;
import com.f1j.ss.report.qbe2sql.QBETranslator;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * A single query parameter. Input and output are each optional, and accessors return null or 0, or
 * do nothing, when the one they use is absent. The exceptions are isValid and makeAdHocCondition,
 * which need an input.
 */
public class DatabaseQueryParameterImpl extends Obj implements DatabaseQueryParameter
{
    /**
     * Integer.MIN_VALUE, sent to JDBCValue when a report parameter of the same name has a
     * different SQL type.
     */
    public final static int UNKNOWN_SQL_TYPE = 0x80000000;

    // ===========================================================================
    // Attributes
    // ===========================================================================
    private int m_index;
    private String m_name;
    private String m_column;// column name of an ad hoc parameter
    private ParameterFlags m_flags;
    private int m_sqlType;
    private String m_strDataTypeName;// String representation of the SQL data type
    private QueryInput m_input;
    private QueryOutput m_output;
    private final DataQueryImpl m_query;

    /**
     * Static, so it is loaded from the first caller's book group and reused for all later calls.
     */
    private static String m_sParameter;

    // ===========================================================================
    // Constructors
    // ===========================================================================
    protected DatabaseQueryParameterImpl(DatabaseQueryParameterImpl src, CopyInfo info)
    {
        super(src, info);

        m_query = Helpers.getDstCopy(src.m_query, info);
    }

    DatabaseQueryParameterImpl(DataQueryImpl query, int nIndex, int sqlType, int nFlags, String sName, String sColumn,
            QueryInput queryInput, QueryOutput queryOutput) throws F1Exception
    {
        m_flags = new ParameterFlags(nFlags);
        m_index = nIndex;
        m_column = sColumn;
        m_query = query;
        m_sqlType = sqlType;
        m_input = queryInput;
        m_output = queryOutput;
        m_name = sName;
    }

    public void setSQLType(int nSqlType)
    {
        m_sqlType = nSqlType;
    }

    /**
     * Sets the string representation of the SQL data type.
     */
    public void setDataTypeName(String sType)
    {
        m_strDataTypeName = sType;
    }

    @Override
    public String getDataTypeName()
    {
        return m_strDataTypeName;
    }

    @Override
    public Mutable newInstance(CopyInfo info)
    {
        return new DatabaseQueryParameterImpl(this, info);
    }

    @Override
    public void copy(Const src, CopyInfo info)
    {
        DatabaseQueryParameterImpl srcImpl = (DatabaseQueryParameterImpl) src;

        m_index = srcImpl.m_index;
        m_name = srcImpl.m_name;
        m_column = srcImpl.m_column;

        m_flags = Helpers.clone(srcImpl.m_flags, info);
        m_sqlType = srcImpl.m_sqlType;
        m_strDataTypeName = srcImpl.m_strDataTypeName;
        m_input = Helpers.clone(srcImpl.m_input, info);
        m_output = Helpers.clone(srcImpl.m_output, info);

        super.copy(src, info);
    }

    // ===========================================================================
    // DatabaseQueryParameter Implementation
    // ===========================================================================
    /**
     * getColumn.
     */
    @Override
    public String getColumn()
    {
        return this.m_column;
    }

    /**
     * getIndex.
     */
    @Override
    public int getIndex()
    {
        return this.m_index;
    }

    /**
     * getName.
     */
    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * This returns the SQL type of the parameter.
     */
    @Override
    public int getSQLType()
    {
        return m_sqlType;
    }

    /**
     * gets the string value of the parameter.
     */
    @Override
    public String getValue()
    {
        // An F1Exception from the input is reported as null, the same as having no input.
        try
        {
            return (m_input != null) ? m_input.getString() : null;
        }
        catch (F1Exception e)
        {
            return null;
        }
    }

    public void applyOutput() throws F1Exception
    {
        if (m_output != null)
        {
            m_output.apply();
        }
    }

    public void setOutputValue(final String value) throws F1Exception
    {
        if (m_output != null)
        {
            m_output.setString(value);
        }
    }

    public void setOutputValue(final double val) throws F1Exception
    {
        if (m_output != null)
        {
            m_output.setDouble(val);
        }
    }

    public void setOutputValue(final int val) throws F1Exception
    {
        if (m_output != null)
        {
            m_output.setInteger(val);
        }
    }

    public void setOutputValue(final Timestamp val) throws F1Exception
    {
        if (m_output != null)
        {
            // The setter is chosen by m_sqlType, not by the Timestamp's content.
            if (m_sqlType == Types.DATE)
            {
                m_output.setDate(new Date(val.getTime()));
            }
            else if (m_sqlType == Types.TIME)
            {
                m_output.setTime(new Date(val.getTime()));
            }
            else
            {
                // If SQL type is something else, treat it as a date time.
                m_output.setTimeStamp(new Date(val.getTime()));
            }
        }
    }

    /**
     * Sets the value of the input parameter.
     */
    @Override
    public void setValue(final String value)
    {
        if (m_input != null)
        {
            m_input.setValue(value);
        }
    }

    /**
     * Gets the type of the input parameter.
     */
    @Override
    public int getType()
    {
        // Returns 0 when there is no input.
        return m_input != null ? m_input.getType() : 0;
    }

    public JDBCValue getQueryValue() throws F1Exception
    {
        return getQueryValue(false, false);
    }

    public JDBCValue getQueryValue(boolean prepend, boolean append) throws F1Exception
    {
        final ReportParameterCollection parameters = m_query.getBook().getReportParameterCollection();
        final ReportParameter parameter = parameters.get(m_name);

        // If we find a parameters of the same name but the type is different, we disable the SQLType
        int sqlType = m_sqlType;
        // Only the local sqlType is replaced; m_sqlType itself stays as set.
        if (parameter != null && parameter.getType().getSQLType() != m_sqlType)
        {
            sqlType = UNKNOWN_SQL_TYPE;
        }
        return new JDBCValue(m_input, sqlType, prepend, append);
    }

    public int getFlags()
    {
        return m_flags.getFlags();
    }

    @Override
    public boolean isAdHocParameter()
    {
        return m_flags.isAdHocParameter();
    }

    @Override
    public boolean isAdHocTrue()
    {
        return m_flags.isAdHocTrueParameter();
    }

    @Override
    public boolean isOutputParameter()
    {
        return m_flags.isOutputParameter();
    }

    @Override
    public boolean isInputParameter()
    {

        return m_flags.isInputParameter();
    }

    @Override
    public boolean isNamedParameter()
    {
        return m_flags.isNamedParameter();
    }

    @Override
    public boolean isNullable()
    {
        return m_flags.isNullable();
    }

    @Override
    public boolean isRequired()
    {
        return m_flags.isRequired();
    }

    @Override
    public boolean isHidden()
    {
        return m_flags.isHidden();
    }

    public boolean isValid()
    {
        // Throws NullPointerException when there is no input.
        return m_input.hasValue();
    }

    public String makeAdHocCondition() throws ParseException
    {
        // Needs an input; the column, the QBE type and m_sqlType all feed the translation.
        String sCond = QBETranslator.QBEToSQL(getColumn(), m_input.getQbeType(), getValue(), true, true, m_sqlType);
        getLogger().trace("Converted QBE: " + sCond); //$NON-NLS-1$
        return sCond;
    }

    public void convertToNamed()
    {
        // 0x04 marks a named parameter
        m_flags = m_flags.setFlag(4);
    }

    public void release()
    {
        if (m_input != null)
        {
            m_input.release(m_query);
        }

        if (m_output != null)
        {
            m_output.release(m_query);
        }
    }

    // need to convert from the sql type returned by the jdbc driver
    // to something our report parameters understand
    static int convertType(int nType)
    {
        // Shifted report parameter types are checked first so they come back as their report code,
        // e.g. 16388 gives 4, instead of reaching the default.
        if (nType > 16384)
        {
            return nType - 16384;
        }

        // -10 passes through unchanged instead of defaulting to 1.
        if (nType == -10)
        {
            return nType;
        }

        // JDBC integer types give 2, floating and decimal types give 3, and date and time types
        // give 4; everything else gives 1. For example, Types.BIGINT gives 2.
        switch (nType)
        {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return 2;

            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 3;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return 4;

            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARBINARY:
            case Types.REF:
            case Types.ARRAY:
            case Types.STRUCT:
            case Types.JAVA_OBJECT:
            case Types.CHAR:
            case Types.CLOB:
            case Types.BLOB:
            case Types.OTHER:
            case Types.VARCHAR:
            case Types.NULL:
            default:
                return 1;
        }
    }

    /**
     * Generates a unique name for a parameter to the given data query
     * 
     * @param book to use to generate the name
     * @param query to use to generate the name
     * @param index of the parameter to create the name for within the query
     * @return the unique name
     */
    static public String createName(BookImpl book, DataQuery query, int index)
    {
        // save the text temporarily so we don't have to constantly reissue resource gets
        if (m_sParameter == null)
        {
            m_sParameter = com.f1j.data.Resources.getResources(book.getGroup()).getString(1073741857);
        }

        // For example, data source "My DB", query "q-1" and index 0 give "My_DB_q_1_", then the
        // resource word, then "1". The suffix is one-based, and the collection then makes the name
        // unique.
        final StringBuffer name = new StringBuffer();

        // copy the connection name
        appendValidName(name, query.getDataSource().getName());

        // add an underscore
        name.append('_');

        // copy the query name
        appendValidName(name, query.getName());

        // add another underscore
        name.append('_');

        // append the word Parameter
        name.append(m_sParameter);

        // finally append the index
        name.append(index + 1);

        return book.getReportParameterCollection(false).getUniqueName(name.toString());
    }

    /**
     * Appends only valid characters to the name
     * 
     * @param name the name to append to
     * @param text the text to append
     */
    static private void appendValidName(StringBuffer name, String text)
    {
        // Every character that is not a Unicode letter or digit becomes '_', so the length is
        // kept; e.g. "a-b c" gives "a_b_c". text must be non-null.
        for (int i = 0, length = text.length(); i < length; ++i)
        {
            final char c = text.charAt(i);

            if (Character.isLetterOrDigit(c))
            {
                name.append(c);
            }
            else
            {
                // invalid character, append an underscore instead
                name.append('_');
            }
        }
    }

    private static Logger getLogger()
    {
        // A new Logger is made on every call.
        return new Logger();
    }
}
