package com.f1j.data.query;

import com.f1j.ss.report.ReportParameter;

/**
 * What a query's text says of one of its parameters: its flags, name and type, its value, and for
 * an ad hoc parameter the column it is a condition on. The flags are those of ParameterFlags.
 * Report parameter types are stored above 16384, to tell them from SQL types.
 */
public class ParameterInfo implements Cloneable
{
    private int m_flags;
    private String m_name;
    private int m_type;
    private String m_value;
    private String m_default;
    private String m_column;
    private String m_dataTypeName;

    public ParameterInfo(int flags, String name)
    {
        m_flags = flags;
        m_name = name;
    }

    public ParameterInfo(int flags, String name, int type, String value)
    {
        this(flags, name);
        m_type = type;
        m_value = value;
    }

    /**
     * The info of a named parameter bound to the report parameter: an output when the report
     * parameter is one, an input otherwise, and hidden when it is hidden.
     */
    public ParameterInfo(ReportParameter param, int flags)
    {
        this(flags | 0x04 | (param.isOutput() ? 0x02 : 0x01) | (param.isHidden() ? 0x80 : 0),
             param.getName());
        final int sqlType = param.getType().getSQLType();
        m_type = sqlType > 0 ? sqlType + 16384 : sqlType;
        m_value = param.getFormattedValueLocal();
    }

    public ParameterInfo(ParameterInfo copy)
    {
        m_flags = copy.m_flags;
        m_name = copy.m_name;
        m_type = copy.m_type;
        m_value = copy.m_value;
        m_default = copy.m_default;
        m_column = copy.m_column;
        m_dataTypeName = copy.m_dataTypeName;
    }

    protected Object clone()
    {
        return new ParameterInfo(this);
    }

    public int getFlags()
    {
        return m_flags;
    }

    public void setFlags(int flags)
    {
        m_flags = flags;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public int getType()
    {
        return m_type;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public void setDefault(String value)
    {
        m_default = value;
    }

    public String getColumn()
    {
        return m_column;
    }

    public void setColumn(String column)
    {
        m_column = column;
    }

    public String getDataTypeName()
    {
        return m_dataTypeName;
    }

    public void setDataTypeName(String dataTypeName)
    {
        m_dataTypeName = dataTypeName;
    }

    public boolean isInputParameter()
    {
        return new ParameterFlags(m_flags).isInputParameter();
    }

    public boolean isOutputParameter()
    {
        return new ParameterFlags(m_flags).isOutputParameter();
    }

    public boolean isNamedParameter()
    {
        return new ParameterFlags(m_flags).isNamedParameter();
    }

    public boolean isAdHocParameter()
    {
        return new ParameterFlags(m_flags).isAdHocParameter();
    }

    public boolean isAdHocTrueParameter()
    {
        return new ParameterFlags(m_flags).isAdHocTrueParameter();
    }

    /**
     * An unnamed parameter refers to nothing, so its value is given literally.
     */
    public boolean isLiteralParameter()
    {
        return !isNamedParameter();
    }

    public boolean isHiddenParameter()
    {
        return new ParameterFlags(m_flags).isHidden();
    }

    /**
     * Equal when the flags, name, type, value, default and column are.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ParameterInfo))
            return false;
        final ParameterInfo other = (ParameterInfo)obj;
        return m_flags == other.m_flags && m_type == other.m_type && equal(m_name, other.m_name)
               && equal(m_value, other.m_value) && equal(m_default, other.m_default)
               && equal(m_column, other.m_column);
    }

    public int hashCode()
    {
        return (m_name == null ? 0 : m_name.hashCode()) * 31 + m_flags;
    }

    private static boolean equal(String s1, String s2)
    {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
