/*
 * Holds one externally supplied query parameter as an immutable value: data type, name, optional
 * default, whether null or blank values are allowed, and whether it is an ODA parameter. Callers
 * reach it through the ExternalParameter view from getAPI and the RWExternalParameter view from
 * getRW. Both views are inner objects bound to this instance, and fromAPI and fromRW cast them
 * back. getExistingParameters builds these values from a book's report parameters.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.obvivio.util.DataType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.CopyInfo;
import com.f1j.util.ShareableImpl;

import java.util.ArrayList;

public final class ExternalParameterImpl extends ShareableImpl<ExternalParameterImpl> {

    private final DataType m_type;
    private final String m_name;
    private final boolean m_isDefaultValueSet;
    private final String m_defaultValue;
    private final boolean m_allowNull;
    private final boolean m_allowBlank;
    private final boolean m_odaParameter;

    private final API m_api = new API();
    private final RW m_rw = new RW();

    /**
     * Works only on views made by this class; any other implementation makes the cast throw
     * ClassCastException. Null maps to null.
     */
    static ExternalParameterImpl fromAPI(ExternalParameter api) throws ClassCastException {
        return api == null ? null : ((API) api).getImpl();
    }

    static ExternalParameterImpl fromRW(RWExternalParameter rw) throws ClassCastException {
        return rw == null ? null : ((RW) rw).getImpl();
    }

    public static ArrayList<ExternalParameter> getExistingParameters(BookImpl book) {
        return getExistingParameters(book, false);
    }

    public static ArrayList<ExternalParameter> getExistingParameters(BookImpl book, boolean includeODAParams) {
        ArrayList<ExternalParameter> externalParams = new ArrayList<ExternalParameter>();
        for (ReportParameter param : book.getReportParameterCollection().get()) {
            // Skips system parameters, ODA parameters unless includeODAParams is true, and
            // output-only parameters; input-output parameters are kept.
            if (param.isSystem() || (!includeODAParams && param.isODA()) || (!param.isInputOutput() && param.isOutput())) {
                continue;
            }

            // convert report param into external param, and add it to our list
            ExternalParameterImpl externalParam = new ExternalParameterImpl(param.getType().getSQLType(), "", param.getName(), param.isDefaultValueSet(), param.getDefaultValueEx(), param.getAllowNullValue(), param.getAllowBlankValue(), param.isODA());
            // Only the API view goes into the list, and fromAPI can recover the instance from it.
            externalParams.add(externalParam.getAPI());
        }

        return externalParams;
    }

    /**
     * Short form: no default value, nulls allowed, blanks not allowed, not an ODA parameter.
     */
    public ExternalParameterImpl(int type, String connSubType, String name) {
        this(type, connSubType, name, false, null, true, false, false);
    }

    /**
     * Converts the SQL type code together with the connection subtype to a DataType before storing
     * it.
     */
    public ExternalParameterImpl(int type, String connSubType, String name, boolean isDefaultValueSet, String defaultValue, boolean allowNull, boolean allowBlank, boolean isODAParameter) {
        this(DataType.getDataTypeFromSQLType(type, connSubType), name, isDefaultValueSet, defaultValue, allowNull, allowBlank, isODAParameter);
    }

    public ExternalParameterImpl(DataType type, String name, boolean isDefaultValueSet, String defaultValue, boolean allowNull, boolean allowBlank, boolean isODAParameter) {
        m_type = type;
        m_name = name;
        m_isDefaultValueSet = isDefaultValueSet;
        m_defaultValue = defaultValue;
        m_allowNull = allowNull;
        m_allowBlank = allowBlank;
        m_odaParameter = isODAParameter;
    }

    /**
     * Used by sharedNewInstance; the fields are final, so this constructor is the only place a
     * copy can receive them.
     */
    protected ExternalParameterImpl(ExternalParameterImpl that, CopyInfo info) {
        super(that, info);
        this.m_type = that.m_type;
        this.m_name = that.m_name;
        this.m_isDefaultValueSet = that.m_isDefaultValueSet;
        this.m_defaultValue = that.m_defaultValue;
        this.m_allowNull = that.m_allowNull;
        this.m_allowBlank = that.m_allowBlank;
        this.m_odaParameter = that.m_odaParameter;
    }

    @Override
    public ExternalParameterImpl sharedNewInstance(CopyInfo info) {
        return new ExternalParameterImpl(this, info);
    }

    /**
     * Only base-class state is copied, because every field here is final and was already set when
     * the copy was constructed.
     */
    @Override
    public void sharedCopy(ExternalParameterImpl that, CopyInfo info) {
        super.sharedCopy(that, info);
    }

    @Override
    public boolean equals(ExternalParameterImpl that, CopyInfo info) {
        // Without CopyInfo this is identity. With CopyInfo it compares type by reference, plus
        // name, default flag and value, the null and blank flags, and the ODA flag.
        return info == null ? this == that : (that != null && this.m_type == that.m_type && (this.m_name == null ? that.m_name == null : this.m_name.equals(that.m_name)) && this.m_isDefaultValueSet == that.m_isDefaultValueSet && (this.m_defaultValue == null ? that.m_defaultValue == null : this.m_defaultValue.equals(that.m_defaultValue)) && this.m_allowNull == that.m_allowNull && this.m_allowBlank == that.m_allowBlank && this.m_odaParameter == that.m_odaParameter);
    }

    public ExternalParameter getAPI() {
        return m_api;
    }

    RWExternalParameter getRW() {
        return m_rw;
    }

    DataType getType() {
        return m_type;
    }

    String getName() {
        return m_name;
    }

    boolean isDefaultValueSet() {
        return m_isDefaultValueSet;
    }

    String getDefaultValue() {
        return m_defaultValue;
    }

    boolean getAllowNullValue() {
        return m_allowNull;
    }

    boolean getAllowBlankValue() {
        return m_allowBlank;
    }

    boolean isOdaParameter() {
        return m_odaParameter;
    }

    /**
     * Renders the name after a colon, such as :region. The API view's toString delegates here, so
     * both views print the same.
     */
    @Override
    public String toString() {
        return ":" + getName();
    }

    private class API implements ExternalParameter {

        private ExternalParameterImpl getImpl() {
            return ExternalParameterImpl.this;
        }

        public DataType getType() {
            return getImpl().getType();
        }

        public String getName() {
            return getImpl().getName();
        }

        public boolean isDefaultValueSet() {
            return getImpl().isDefaultValueSet();
        }

        public String getDefaultValue() {
            return getImpl().getDefaultValue();
        }

        public boolean getAllowNullValue() {
            return getImpl().getAllowNullValue();
        }

        public boolean getAllowBlankValue() {
            return getImpl().getAllowBlankValue();
        }

        public boolean isOdaParameter() {
            return getImpl().isOdaParameter();
        }

        @Override
        public String toString() {
            return getImpl().toString();
        }
    }

    /**
     * Has no methods of its own; it only lets fromRW get back to the owning instance.
     */
    private class RW implements RWExternalParameter {

        private ExternalParameterImpl getImpl() {
            return ExternalParameterImpl.this;
        }
    }
}
