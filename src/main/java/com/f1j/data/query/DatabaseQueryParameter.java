package com.f1j.data.query;

public interface DatabaseQueryParameter
{
    // An adhoc parameter is a QBE string value that forms the entire condition on its column.

    public String getColumn();

    /**
     * @return the index of the parameter.
     */
    public int getIndex();

    /**
     * @return the name of the parameter.
     */
    public String getName();

    /**
     * Type of the parameter's input, kept separate from getSQLType.
     */
    public int getType();

    /**
     * @return the string value of the parameter
     */
    public String getValue();

    /**
     * Sets the input value; output values are set elsewhere.
     */
    public void setValue(String value);

    public boolean isAdHocParameter();

    public boolean isAdHocTrue();

    public boolean isOutputParameter();

    public boolean isInputParameter();

    public boolean isNamedParameter();

    public boolean isNullable();

    public boolean isRequired();

    public int getSQLType();

    public String getDataTypeName();

    public boolean isHidden();

    public static final short eAdHocTrue = 0x01;
    public static final short eAdHocFalse = 0x02;
}
