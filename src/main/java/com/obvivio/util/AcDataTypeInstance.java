package com.obvivio.util;

/**
 * Pairs a data source's native type with the DataType its values are read as.
 */
public class AcDataTypeInstance
{
    private final DataType m_acDataType;
    private final NativeDataType m_nativeDataType;

    public AcDataTypeInstance( DataType acDataType, NativeDataType nativeDataType )
    {
        m_acDataType = acDataType;
        m_nativeDataType = nativeDataType;
    }

    public DataType getAcDataType()
    {
        return m_acDataType;
    }

    public NativeDataType getNativeDataType()
    {
        return m_nativeDataType;
    }

    public boolean equals(Object o)
    {
        // Equal when both the DataType and the native type match.
        if(this == o)
            return true;
        if(!(o instanceof AcDataTypeInstance))
            return false;
        AcDataTypeInstance that = (AcDataTypeInstance)o;
        return (m_acDataType != null ? m_acDataType.equals(that.m_acDataType) : that.m_acDataType == null)
            && (m_nativeDataType != null ? m_nativeDataType.equals(that.m_nativeDataType) : that.m_nativeDataType == null);
    }

    public int hashCode()
    {
        int result = m_acDataType != null ? m_acDataType.hashCode() : 0;
        return 29 * result + (m_nativeDataType != null ? m_nativeDataType.hashCode() : 0);
    }
}
