/*
 * Wraps an Oda3Param so that the ODA parameter accessors read index, name, mode, nullability, type
 * and type name directly from it. Properties, input, output and the export flag go to the
 * OdaParameterImpl base. A copy shares the same Oda3Param reference.
 */
package com.f1j.data.query;

import com.obvivio.data.oda.OdaParam;
import com.obvivio.data.oda3.Oda3Param;
import com.obvivio.util.DataType;
import com.f1j.util.CopyInfo;

import java.util.Properties;

public class Oda3ParameterImpl extends OdaParameterImpl<Oda3ParameterImpl> {

    private Oda3Param m_param;

    /**
     * Set only by copy; the constructor passes isExported to the base instead.
     */
    private boolean m_isExported;

    public Oda3ParameterImpl(Oda3Param param, Properties properties, QueryInput input, QueryOutput output, boolean isExported) {
        super(properties, input, output, isExported);
        m_param = param;
    }

    protected Oda3ParameterImpl(Oda3ParameterImpl src, CopyInfo info) {
        super(src, info);
    }

    @Override
    public int getIndex() {
        return m_param.getIndex();
    }

    @Override
    public String getName() {
        return m_param.getName();
    }

    @Override
    public OdaParam.Mode getMode() {
        return m_param.getMode();
    }

    @Override
    public OdaParam.Nullable getNullable() {
        return m_param.getNullable();
    }

    @Override
    public DataType getType() {
        return m_param.getDataType();
    }

    @Override
    public String getTypeName() {
        return m_param.getTypeName();
    }

    @Override
    public int getPrecision() {
        // A negative precision from the wrapped parameter is reported as 31.
        return (m_param.getPrecision() >= 0) ? m_param.getPrecision() : 31;
    }

    @Override
    public int getScale() {
        // A negative scale from the wrapped parameter is reported as 10.
        return (m_param.getScale() >= 0) ? m_param.getScale() : 10;
    }

    public Oda3Param getParameterData() {
        return m_param;
    }

    @Override
    public Oda3ParameterImpl newInstance(CopyInfo info) {
        return new Oda3ParameterImpl(this, info);
    }

    @Override
    public void copy(Oda3ParameterImpl src, CopyInfo info) {
        // Shares the source's Oda3Param reference and copies the export flag before the base copy
        // runs.
        m_param = src.m_param;
        m_isExported = src.m_isExported;
        super.copy(src, info);
    }
}
