/*
 * Holds one stored-procedure parameter as read from a row of JDBC procedure-column metadata, and
 * builds the ParameterInfo that the report dialog edits for it. The constructor reads the standard
 * columns plus optional SEQUENCE and OVERLOAD ones, adjusting the data type for SQL Server and for
 * Oracle ref cursors. updateName then fills in a name when the driver gave none, builds a
 * parameter name qualified by data source and query, and pulls settings from the book's matching
 * report parameter. A value starting with ':' binds the parameter to a named report parameter,
 * other non-null values are literals, and getSQLValue turns literal dates and times into JDBC
 * form.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.data.jdbc.AcResultSetMetaData;
import com.f1j.data.query.JdbcQuery;
import com.f1j.ss.DefinedName;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

class StoredProcedureParameterItem {

    private String m_strName;
    private final int m_iType;
    private final int m_iDataType;
    private final String m_strDataType;
    private final int m_iNullable;
    private final int m_iSequence;
    private final int m_iOverload;
    private final String m_strRemark;
    private String m_strGeneratedParamName;
    private ParameterInfo m_paramInfo;
    private int m_iArgumentIndex;
    private String m_strValue;

    /**
     * Reads one metadata row by the JDBC procedure-column names; a null name, type name or remark
     * is passed through toEmptyIfPossible. SEQUENCE and OVERLOAD are not standard columns, so each
     * read is guarded and falls back to -1; values that are found are made zero-based, e.g.
     * SEQUENCE 1 becomes 0.
     */
    StoredProcedureParameterItem(ResultSet rs, boolean isSQLServer, boolean isOracleRefCursor) throws SQLException {
        m_strName = rs.getString("COLUMN_NAME");
        m_strName = StringHelpers.toEmptyIfPossible(m_strName, true);
        m_iType = rs.getShort("COLUMN_TYPE");
        int iDataType = rs.getInt("DATA_TYPE");
        m_strDataType = StringHelpers.toEmptyIfPossible(rs.getString("TYPE_NAME"), true);
        m_iNullable = rs.getShort("NULLABLE");
        m_strRemark = StringHelpers.toEmptyIfPossible(rs.getString("REMARKS"), true);
        m_strValue = null;
        if(isSQLServer){
            iDataType = AcResultSetMetaData.fixSQLServerColumnType(iDataType); //workaround for SQL Server column types
        }
        // fix for Oracle ref cursor output param
        if (isOracleRefCursor) {
		    // Only output parameters with driver type Types.OTHER and type name REF CURSOR,
		    // compared ignoring case, get the -10 type; isInput then treats an in/out parameter
		    // carrying it as output only.
		    if (isOutput() && iDataType == Types.OTHER && StringHelpers.equalsIgnoreCase(m_strDataType, "REF CURSOR", true)) {
		        iDataType = -10; // Oracle cursor type
		    }
		}
        m_iDataType = iDataType;
        int iSequence = -1;
        try {
            iSequence = rs.getInt("SEQUENCE") - 1;
        } catch (Throwable t) {
            iSequence = -1;
        }
        m_iSequence = iSequence;
        int iOverload = -1;
        try {
            iOverload = rs.getInt("OVERLOAD") - 1;
        } catch (Throwable t) {
            iOverload = -1;
        }
        m_iOverload = iOverload;
    }

    /**
     * A missing name is built from strSubQuery for result columns and from strQuery otherwise,
     * with one-based indexes. For example, base "Col" with sub-query 0 and variant 1 gives
     * "Col1_2", and variant 1 alone gives "Col2".
     */
    void updateName(JdbcQuery query, int iSubQueryIndex, int iVariantIndex, String strSubQuery, String strQuery) {
        if (StringHelpers.isNullOrEmpty(m_strName)) {
            m_strName = m_iType == DatabaseMetaData.procedureColumnResult ? strSubQuery : strQuery;
            if (iSubQueryIndex >= 0) {
                m_strName += (iSubQueryIndex + 1);
            }
            if (iVariantIndex >= 0) {
                if (iSubQueryIndex >= 0) {
                    m_strName += "_"; //$NON-NLS-1$
                }
                m_strName += (iVariantIndex + 1);
            }
        }
        // A leading underscore from makeValidName is dropped both before and after the data source
        // and query names are prefixed. For example, name P with data source DS and query Q gives
        // DS_Q_P when makeValidName leaves it unchanged.
        m_strGeneratedParamName = DefinedName.makeValidName(query.getBook().getGroup(), m_strName);
        if(m_strGeneratedParamName.indexOf('_') == 0) {
            m_strGeneratedParamName = m_strGeneratedParamName.substring(1);
        }
        m_strGeneratedParamName = DefinedName.makeValidName(query.getBook().getGroup(), query.getDataSource().getName() + '_' + query.getName() + '_' + m_strGeneratedParamName);
        if(m_strGeneratedParamName.indexOf('_') == 0) {
            m_strGeneratedParamName = m_strGeneratedParamName.substring(1);
        }
        updateParameter(query);
    }

    String getName() {
        return m_strName;
    }

    void setName(String strName) {
        m_strName = strName;
    }

    int getType() {
        return m_iType;
    }

    int getDataType() {
        return m_iDataType;
    }

    String getDataTypeName() {
        return m_strDataType;
    }

    /**
     * Only a changed literal clears the cached info; switching to a ':name' binding keeps it. The
     * returned info is rebuilt from the item's fields when the cache was cleared.
     */
    ParameterInfo setValue(String strValue) {
        if (!StringHelpers.equals(m_strValue, strValue)) {
            m_strValue = strValue;
            if(isLiteral()) {
                m_paramInfo = null;
            }
        }
        return getParameterInfo();
    }

    boolean isLiteral() { // the param is a literal
        // A null value is not a literal. ":Region" binds to a report parameter, while "10" is a
        // literal.
        return m_strValue != null && !m_strValue.startsWith(":");
    }

    boolean isInput() {
        return m_iType == DatabaseMetaData.procedureColumnUnknown ||
                m_iType == DatabaseMetaData.procedureColumnIn ||
                (m_iType == DatabaseMetaData.procedureColumnInOut && m_iDataType != -10);
    }

    boolean isOutput() {
        return m_iType == DatabaseMetaData.procedureColumnOut ||
            m_iType == DatabaseMetaData.procedureColumnInOut ||
            m_iType == DatabaseMetaData.procedureColumnResult ||
            m_iType == DatabaseMetaData.procedureColumnReturn;
    }

    boolean isNullable() {
        if (m_iNullable == DatabaseMetaData.typeNullable) {
            return true;
        }
        return false;
    }

    String getRemark() {
        //comes from the source db information
        return m_strRemark;
    }

    /**
     * Takes the query package's ParameterInfo, not this package's. Its name goes into the cached
     * info, and a non-literal becomes a binding, e.g. name Region gives value ":Region".
     */
    void updateParameter(com.f1j.data.query.ParameterInfo pi) {
        getParameterInfo().setName(pi.getName());
        if (pi.isLiteralParameter()) {
            setValue(pi.getValue());

        } else {
            setValue(":" + pi.getName()); //$NON-NLS-1$
        }
    }

    void updateParameter(JdbcQuery query) { //updating parameter from book reportparamcollection
        // The edits go into the cached info, because getParameterInfo returns the object it now
        // holds. Without a report parameter of that name, nothing changes.
        ParameterInfo p = getParameterInfo();
        ReportParameter rp = query.getBook().getReportParameterCollection().get(p.getName());
        if (rp != null) {
            p.setValue(rp.getFormattedValueLocal());
            p.setDefault(rp.getFormattedDefaultValueLocal());
            p.setType(rp.getType().getQueryShortType());
            p.setHidden(rp.isHidden());
        }
    }

    /**
     * Adds bits to the base 36 for each property. For example, a nullable literal input gives
     * 36|1|0x40|0x100 = 357, and a non-nullable return value gives 36|2|0x200 = 550.
     */
    private int getParameterFlags() {
        int flags = 36;
        if (isInput()) {
            flags |= 1;
        }
        if (isOutput()) {
            flags |= 2;
        }
        if (isNullable()) {
            flags |= 0x40;
        }
        if(m_iType == DatabaseMetaData.procedureColumnReturn) {
            flags |= 0x200;
        }
        if (isLiteral()) {
            flags |= 0x100;
        }
        return flags;
    }

    short getQueryShortType() {
        return ReportParameter.EType.getTypeFromSQLType(m_iDataType, m_strDataType).getQueryShortType();
    }

    private int getParameterType() {
        // The cached info's type takes precedence over the type derived from the SQL metadata.
        return m_paramInfo == null ? getQueryShortType() : m_paramInfo.getType();
    }

    ReportParameter.EType getReportParameterType() {
        ReportParameter.EType rc;
        // ParameterInfo returns an int for it's type unlike ReportParameter
        try {
            // The stored code is first read as a report parameter type; if that fails, it is
            // mapped as a SQL type together with the driver's type name.
            rc = ReportParameter.EType.getType((short) getParameterType());
        } catch (F1Exception ex) {
            rc = ReportParameter.EType.getTypeFromSQLType((short) getParameterType(), m_strDataType);

        }
        return rc;
    }

    ParameterInfo createParameterInfo() {
        // Uses the qualified name once updateName has built it, otherwise the raw name. A value is
        // set only for literals, so a ':name' binding starts with none.
        ParameterInfo p = new ParameterInfo(
                true, // hidden editable
                getParameterFlags(), // flags
                m_strGeneratedParamName == null ? m_strName : m_strGeneratedParamName, // name
                getQueryShortType(), // type
                null, // value
                getDataTypeName(),
                getRemark(),
                m_iArgumentIndex); // argument index
        p.setHiddenEditable(true);
        p.setSQLType(getDataType());
        if (isLiteral()) { //direct update of value of a literal param
            p.setValue(getValue());
        }

        return p;
    }

    /**
     * Name, value, default and hidden flag come from the report parameter when one is given.
     */
    ParameterInfo createParameterInfo(ReportParameter rp) {
        ParameterInfo p = createParameterInfo();
        if (rp != null) {
            p.setName(rp.getName());
            p.setValue(rp.getFormattedValueLocal());
            p.setDefault(rp.getFormattedDefaultValueLocal());
            p.setHidden(rp.isHidden());
        }
        return p;
    }

    ParameterInfo getParameterInfo() {
        // Each call replaces the cache with a copy and returns that copy. Changes to the returned
        // object therefore carry into later copies, while objects returned by earlier calls are
        // detached.
        m_paramInfo = (m_paramInfo == null ?
                createParameterInfo() :
                new ParameterInfo(m_paramInfo));
        return m_paramInfo;
    }

    ParameterInfo getParameterInfo(ReportParameter rp) {
        // The report parameter is used only when nothing is cached yet.
        m_paramInfo = (m_paramInfo == null ?
                createParameterInfo(rp) :
                new ParameterInfo(m_paramInfo));
        return m_paramInfo;
    }

    ParameterInfo getNewParameterInfo() {
        m_paramInfo = null; //force form of an 'empty' parameter info
        return getParameterInfo();

    }

    /**
     * Only infos created after this call pick up the new index.
     */
    public void setArguementIndex(int iIndex) {
        m_iArgumentIndex = iIndex;
    }

    public ParameterInfo resetParameterInfo(ReportParameter rp, ParameterInfo pi) {
        // A report parameter takes precedence over the given info. When both are null, the current
        // cache is kept, and the result is always a fresh copy.
        if (rp != null) {
            m_paramInfo = createParameterInfo(rp);
        } else if (pi != null) {
            m_paramInfo = pi;
        }
        return getParameterInfo();
    }

    public String getValue() {
        return m_strValue;
    }

    /**
     * Converts only literal DATE, TIME and TIMESTAMP values that lack the JDBC escape prefix,
     * parsing them with the group's settings. A value that does not parse, a ':name' binding and
     * any other type are returned unchanged.
     */
    public String getSQLValue(Group g) {
            if(isLiteral()) {
                switch (getDataType()) {
                    case Types.DATE:
        // if not already in JDBC form.
                        if (!m_strValue.startsWith("{d")) { //$NON-NLS-1$
                            DateTime dt = DateTime.createDateTime(g, m_strValue);
                            return dt == null ? m_strValue : dt.getJDBCDateString();

                        }
                    break;
                    case Types.TIME:
                        if (!m_strValue.startsWith("{t")) { //$NON-NLS-1$
                            DateTime dt = DateTime.createDateTime(g, m_strValue);
                            return dt == null ? m_strValue : dt.getJDBCTimeString();
                            }
                        break;
                    case Types.TIMESTAMP:
                        if (!m_strValue.startsWith("{ts")) { //$NON-NLS-1$
                            DateTime dt = DateTime.createDateTime(g, m_strValue);
                            return dt == null ? m_strValue : dt.getJDBCTimeStampString();
                        } break;
                    }
                }

            return m_strValue;
    }

    public void setParameterInfo(ParameterInfo p) {
        // Stores a copy, so later changes to the caller's object do not reach this item.
        m_paramInfo = new ParameterInfo(p);
    }

    @Override
    public String toString() {
        // The field dump is appended only when assertions are enabled, since the assert expression
        // is otherwise not evaluated; without it, only the default Object text is returned.
        final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        assert new Debug.AssertBlock() {
            protected void run() {
                result.set( result.get()+
                        "   m_strName : " + m_strName + '\n' //$NON-NLS-1$
                        + "   m_iType : " + m_iType + '\n' //$NON-NLS-1$
                        + "   m_iDataType : " + m_iDataType + '\n' //$NON-NLS-1$
                        + "   m_strDataType : " + m_strDataType + '\n' //$NON-NLS-1$
                        + "   m_iNullable : " + m_iNullable + '\n' //$NON-NLS-1$
                        + "   m_strRemark : " + m_strRemark + '\n' //$NON-NLS-1$
                        + "   m_strGeneratedParamName : " + m_strGeneratedParamName + '\n' //$NON-NLS-1$
                        + "   m_paramInfo : " + m_paramInfo + '\n' //$NON-NLS-1$
                        + "   m_iArgumentIndex : " + m_iArgumentIndex + '\n' //$NON-NLS-1$
                        + "  m_strValue : " + m_strValue //$NON-NLS-1$
                        );
            }
        }.result();
        return result.get();
    }

    /**
     * Zero-based overload number, or -1 when the metadata had no OVERLOAD column.
     */
    public int getOverLoad() {
        return m_iOverload;
    }

    /**
     * Zero-based position, or -1 when the metadata had no SEQUENCE column.
     */
    public int getSequence() {
        return m_iSequence;
    }
}
