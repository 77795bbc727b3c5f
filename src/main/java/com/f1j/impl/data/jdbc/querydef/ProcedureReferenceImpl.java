/*
 * Represents one stored-procedure reference inside a JDBC query definition: the procedure's
 * catalog, schema, package, name and signature, a validity flag, and an ordered list of parameter
 * references. Two inner views expose the same instance: API is read-only, and RW can also change
 * validity and append parameters. fromAPI and fromRW map a view back to its owner. Parameter
 * lookups against fresh ParameterInfo go through the private getParameter, which either matches
 * exactly or, in lenient mode, rewrites a compatible parameter's metadata in place. Copies are
 * built by sharedNewInstance and then completed by sharedCopy.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.obvivio.util.DataType;
import com.f1j.data.jdbc.info.ParameterInfo;
import com.f1j.data.jdbc.querydef.ParameterReference;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.source.JDBC;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.Helpers;
import com.f1j.util.ShareableImpl;
import com.f1j.util.StringHelpers;

import java.sql.DatabaseMetaData;

final class ProcedureReferenceImpl extends ShareableImpl<ProcedureReferenceImpl> {

    static ProcedureReferenceImpl fromAPI(ProcedureReference ref)
        throws ClassCastException
    {
        // A null reference maps to null; any ProcedureReference that is not this class's API view
        // fails the cast with ClassCastException.
        return ref == null ? null : ((API) ref).getImpl();
    }

    static ProcedureReferenceImpl fromRW(RWProcedureReference ref)
        throws ClassCastException
    {
        return ref == null ? null : ((RW) ref).getImpl();
    }

    public ProcedureReferenceImpl(JDBCQueryDefImpl queryDef, String name,
                                  String catalog, String schema,
                                  String package_, String signature)
    {
        m_queryDef = queryDef;
        m_name = name;
        m_catalogName = catalog;
        m_schemaName = schema;
        m_packageName = package_;
        m_signature = signature;
        // A new reference starts with no parameters and m_valid at its field default of true.
        m_parameters = new CopyableArrayList<ParameterReferenceImpl>();
    }

    protected ProcedureReferenceImpl(ProcedureReferenceImpl other,
                                     CopyInfo info)
    {
        // Only the final identity fields are copied here; m_parameters stays null and m_queryDef
        // unset until sharedCopy fills them from the same source.
        super(other, info);
        m_name = other.m_name;
        m_catalogName = other.m_catalogName;
        m_schemaName = other.m_schemaName;
        m_packageName = other.m_packageName;
        m_signature = other.m_signature;
    }

    @Override
    public ProcedureReferenceImpl sharedNewInstance(CopyInfo info) {
        return new ProcedureReferenceImpl(this, info);
    }

    @Override
    public void sharedCopy(ProcedureReferenceImpl other, CopyInfo info) {
        // Parameters are cloned through the CopyInfo, and the query definition is replaced by its
        // destination copy, so the copy points at the copied query def rather than the source's.
        m_parameters = Helpers.clone(other.m_parameters, info);
        m_valid = other.m_valid;
        super.sharedCopy(other, info);
        m_queryDef = Helpers.getDstCopy(other.m_queryDef, info);
    }

    @Override
    public boolean equals(ProcedureReferenceImpl obj, CopyInfo info) {
        // Without CopyInfo only identity counts; with it every identity field is compared
        // null-safely, parameters are compared through the CopyInfo, and this reference's query
        // def must map under the CopyInfo to exactly the other's query def.
        return info == null
            ? this == obj
            : obj != null
                 && (m_name == null
                     ? obj.m_name == null
                     : m_name.equals(obj.m_name))
                 && (m_catalogName == null
                     ? obj.m_catalogName == null
                     : m_catalogName.equals(obj.m_catalogName))
                 && (m_schemaName == null
                     ? obj.m_schemaName == null
                     : m_schemaName.equals(obj.m_schemaName))
                 && (m_packageName == null
                     ? obj.m_packageName == null
                     : m_packageName.equals(obj.m_packageName))
                 && (m_signature == null
                     ? obj.m_signature == null
                     : m_signature.equals(obj.m_signature))
                 && (m_parameters == null
                     ? obj.m_parameters == null
                     : m_parameters.equals(obj.m_parameters, info))
                 && m_valid == obj.m_valid
                 && Helpers.getDstCopy(m_queryDef, info) == obj.m_queryDef;
    }

    ProcedureReference getAPI() {
        return m_api;
    }

    RWProcedureReference getRW() {
        return m_rw;
    }

    String getCatalog() {
        return m_catalogName;
    }

    String getSchema() {
        return m_schemaName;
    }

    String getPackage() {
        return m_packageName;
    }

    String getName() {
        return m_name;
    }

    String getSignature() {
        return m_signature;
    }

    boolean isValid() {
        return m_valid;
    }

    /**
     * Returns null when there is no leading return parameter, "" when the first parameter is a
     * return parameter without a defined name, and the defined name otherwise, e.g. [return
     * "RESULT", in x] gives "RESULT".
     */
    String getReturnParameterName() {
        // Consider the return parameter defined only if the first parameter
        // is a return parameter.  Otherwise just return null.
        ParameterReferenceImpl retParam = m_parameters.size() > 0
            ? m_parameters.get(0)
            : null;
        if (retParam != null && retParam.isReturn()) {
            // The return parameter is defined.  Figure out what to call it.
            if (StringHelpers.isNotNullOrEmpty(retParam.getDefinedName())) {
                return retParam.getDefinedName();
            } else {
                return "";
            }
        } else {
            return null;
        }
    }

    /**
     * Counts every parameter, including a leading return parameter.
     */
    int getParameterCount() {
        return m_parameters.size();
    }

    ParameterReferenceImpl getParameter(int i)
        throws IndexOutOfBoundsException
    {
        return m_parameters.get(i);
    }

    /**
     * Strict lookup: no metadata rewrite and no search beyond defaultIndex.
     */
    ParameterReferenceImpl getParameter(ParameterInfo paramInfo,
                                        int defaultIndex)
        throws IllegalArgumentException
    {
        return getParameter(paramInfo, defaultIndex, false, false);
    }

    /**
     * Lenient lookup: a same-named parameter whose metadata differs may be updated in place and
     * returned, so this call can mutate the parameter list's contents.
     */
    ParameterReferenceImpl getSimilarParameter(ParameterInfo paramInfo,
                                               int defaultIndex,
                                               boolean checkUniqueness)
    {
        return getParameter(paramInfo, defaultIndex, true,
            checkUniqueness);
    }

    private ParameterReferenceImpl getParameter(ParameterInfo paramInfo,
                                                int defaultIndex,
                                                boolean withLeniency,
                                                boolean checkUniqueness)
    {
        ParameterReferenceImpl res = null;

        if (paramInfo != null) {
            if (StringHelpers.isNullOrEmpty(paramInfo.getName())) {
                // An info without a name can only match an unnamed parameter at defaultIndex.
                res = getUnnamedParameter(paramInfo, defaultIndex);
            } else {
                res = getNamedParameter(paramInfo, defaultIndex, withLeniency,
                    checkUniqueness);
            }
        } else {
            // A null ParameterInfo is rejected rather than treated as "no match".
            throw new IllegalArgumentException();
        }

        return res;
    }

    private ParameterReferenceImpl getUnnamedParameter(ParameterInfo paramInfo,
                                                       int defaultIndex)
    {
        ParameterReferenceImpl res = null;
        // Only the slot at defaultIndex is considered; an index outside the list fails in the list
        // lookup instead of returning null.
        ParameterReferenceImpl param = getParameter(defaultIndex);

        if (   StringHelpers.isNullOrEmpty(param.getOriginalName())
            && infoMatchesReference(paramInfo, param)) {
            res = param;
        }

        return res;
    }

    /**
     * Tries the parameter at defaultIndex first, then, only when checkUniqueness is set and the
     * name is unique, scans the whole list; returns null when neither step finds a match.
     */
    private ParameterReferenceImpl getNamedParameter(ParameterInfo paramInfo,
                                                     int defaultIndex,
                                                     boolean returnWhenSimilar,
                                                     boolean checkUniqueness)
    {
        ParameterReferenceImpl res = null;
        ParameterReferenceImpl param = getParameter(defaultIndex);

        if (paramInfo.getName().equals(param.getOriginalName())) {
            // Escape as first resort when the parameter name matches
            if (infoMatchesReference(paramInfo, param)) {
                return param;
            } else if (returnWhenSimilar) {
                // In lenient mode the result of the update attempt is returned directly, so a
                // failed update yields null without trying the uniqueness scan.
                return attemptParameterUpdate(paramInfo, param);
            }
        }
        // Escape as second resort when there is only one parameter
        // with that name.  Yes this is an O(n) operation.
        if (checkUniqueness &&
                isParameterNameUnique(paramInfo.getName())) {
            // The scan stops at the first parameter whose original name equals the info's name; in
            // strict mode a metadata mismatch keeps scanning.
            for (int i = 0; i < getParameterCount(); i++) {
                param = getParameter(i);
                if (paramInfo.getName().equals(param.getOriginalName())) {
                    if (infoMatchesReference(paramInfo, param)) {
                        res = param;
                        break;
                    } else if (returnWhenSimilar) {
                        res = attemptParameterUpdate(paramInfo, param);
                        break;
                    }
                }
            }
        }

        return res;
    }

    private boolean infoMatchesReference(ParameterInfo paramInfo,
                                         ParameterReferenceImpl param)
    {
        // All seven metadata fields must be equal; precision, scale, nullability, SQL type and
        // direction compare as numbers, remarks and type name with equals called on the info's
        // values.
        return paramInfo.getNullable() == param.getAPI().getNullable()
            && paramInfo.getSQLPrecision() == param.getAPI().getSQLPrecision()
            && paramInfo.getRemarks().equals(param.getAPI().getSQLRemarks())
            && paramInfo.getSQLScale() == param.getAPI().getSQLScale()
            && paramInfo.getSQLType() == param.getAPI().getSQLType()
            && paramInfo.getSQLTypeName().equals(
                param.getAPI().getSQLTypeName())
            && paramInfo.getType() == param.getAPI().getType();
    }

    /**
     * Applies three compatibility checks in order, each only if the previous passed: nullability,
     * SQL type, then direction. On success all of the info's metadata is copied into param and
     * param is returned; on failure param is left untouched and null is returned. Changes to
     * precision, scale, remarks or type name alone never cause failure.
     */
    private ParameterReferenceImpl attemptParameterUpdate(
                                                    ParameterInfo paramInfo,
                                                    ParameterReferenceImpl param)
    {
        ParameterReferenceImpl res = param;
        boolean updateSuccessful = true;

        // Nullable mode
        if (   paramInfo.getNullable() != param.getAPI().getNullable()
            && paramInfo.getNullable() == DatabaseMetaData.procedureNoNulls)
        {
            // The stored procedure's metadata has changed.  See if
            // we can adapt so all of our settings are still valid.
            ExternalParameterImpl extParam = param.getExternalParameter();
            if (extParam != null && extParam.getAllowNullValue()) {
                // Our external parameter has a custom setting that when used
                // will cause nulls at runtime.  Can't adapt.  Game over.
                updateSuccessful = false;
            }
        }

        // SQL Type (based on above paragraph)
        if (   updateSuccessful
            && paramInfo.getSQLType() != param.getAPI().getSQLType())
        {
            // The stored procedure's metadata has changed.  See if
            // we can adapt so all of our settings are still valid.
            updateSuccessful = canConvertSQLType(param, paramInfo);
        }

        // Type
        if (   updateSuccessful
            && paramInfo.getType() != param.getAPI().getType())
        {
            // The only accepted direction change is a current InOut parameter now reported as In;
            // for example a current In parameter reported as InOut fails.
            if (   paramInfo.getType() == DatabaseMetaData.procedureColumnIn
                && param.getAPI().getType() == DatabaseMetaData.procedureColumnInOut)
            {
                // In - > Inout is acceptable.
            } else {
                updateSuccessful = false;
            }
        }

        if (updateSuccessful) {
            param.setSQLPrecision(paramInfo.getSQLPrecision());
            param.setSQLRemarks(paramInfo.getRemarks());
            param.setSQLScale(paramInfo.getSQLScale());
            param.setNullable(paramInfo.getNullable());
            param.setSQLType(paramInfo.getSQLType());
            param.setSQLTypeName(paramInfo.getSQLTypeName());
            // Direction is set together with the info's input and output flags.
            param.setType(paramInfo.getType(), paramInfo.isInput(),
                paramInfo.isOutput());
        } else {
            res = null;
        }

        return res;
    }

    /**
     * Counts matches on getName and stops at the second one; a name that matches no parameter also
     * counts as unique.
     */
    private boolean isParameterNameUnique(String name) {
        int count = 0;
        for (int i = 0; i < getParameterCount(); i++) {
            ParameterReferenceImpl currParam = getParameter(i);
            if (name.equals(currParam.getName())) {
                count ++;
            }
            if (count > 1) {
                return false;
            }
        }
        return true;
    }

    private boolean canConvertSQLType(ParameterReferenceImpl param,
                                      ParameterInfo paramInfo)
    {
        boolean res = true;
        // Both the stored and the reported SQL types are mapped to a DataType, and conversion is
        // only examined when those DataTypes differ.
        DataType currParamType = DataType.
            getDataTypeFromSQLType(param.getAPI().getSQLType(),
                param.getAPI().getSQLTypeName());
        DataType infoParamType = DataType.
            getDataTypeFromSQLType(paramInfo.getSQLType(),
                paramInfo.getSQLTypeName());

        // Type name changed.  See if we can convert.
        if (!currParamType.equals(infoParamType)) {
            ReportParameter.EType eType =
                ReportParameter.EType.getETypeFromDataType(infoParamType);
            // These target types take no conversion from a different source type.
            if (   eType == ReportParameter.EType.EBoolean
                || eType == ReportParameter.EType.ECurrency
                || eType == ReportParameter.EType.EDate
                || eType == ReportParameter.EType.EFormula
                || eType == ReportParameter.EType.EInteger
                || eType == ReportParameter.EType.ETimeStamp
                || eType == ReportParameter.EType.ETime)
            {
                // Can't adapt these types at runtime.  Punt.
                res = false;
            } else if (eType == ReportParameter.EType.EDouble) {
                // Double is a special case.  We can convert integer data
                // to double.  Check to see if that's what we're dealing with.
                // Punt if it's not.
                if (currParamType != DataType.INTEGER) {
                    res = false;
                }
            } else if (eType == ReportParameter.EType.EString) {
                // UNDONE: Additional work may be needed to ensure the
                //         current type can be adapted, but since this
                //         should convert everything used in our query to
                //         a string, it should be fine.  Change res to false
                //         if not.  For now everything is converted to
                //         strings.  We need an F1 string parameter in so JDBC
                //         can convert any object.
            } else {
                // We have enumerated all types.  If for some reason
                // we get here assert and punt.
                assert false : "Unexpected type when trying to convert " +
                    "a parameter.  Type's value is " + infoParamType;
                // With assertions disabled an unknown target type still fails the conversion.
                res = false;
            }
        }

        return res;
    }

    ParameterReferenceImpl addParameter(ParameterInfo paramInfo,
                                        int insertIndex,
                                        JDBC datasource,
                                        String objectOwner)
    {
        // The new parameter's position is the list size before insertion, not insertIndex; with
        // three parameters and insertIndex 0, position 3 is stored while the parameter sits at
        // index 0.
        ParameterReferenceImpl newParam =
            new ParameterReferenceImpl(m_queryDef,
                                       paramInfo.getName(),
                                       this,
                                       paramInfo.getType(),
                                       paramInfo.getSQLType(),
                                       paramInfo.getSQLTypeName(),
                                       paramInfo.getSQLPrecision(),
                                       paramInfo.getSQLScale(),
                                       paramInfo.getRemarks(),
                                       paramInfo.getNullable(),
                                       paramInfo.isOutput(),
                                       paramInfo.isInput(),
                                       paramInfo.isResultSet(),
                                       paramInfo.isReturn(),
                                       m_parameters.size(),
                                       datasource,
                                       objectOwner);
        m_parameters.add(insertIndex, newParam);
        return newParam;
    }

    /**
     * An out-of-range index, or a null entry at that index, is reported as
     * IllegalArgumentException rather than IndexOutOfBoundsException.
     */
    void removeParameter(int i) throws IllegalArgumentException {
        if (i >= 0 && i < m_parameters.size()) {
            ParameterReferenceImpl ret = m_parameters.remove(i);
            if (ret == null) {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    void setValid(boolean valid) {
        m_valid = valid;
    }

    /**
     * Once killed, inQueryDef returns false for every query definition, and no shown code clears
     * the flag.
     */
    void kill() {
        m_dead = true;
    }

    boolean inQueryDef(JDBCQueryDef queryDef) {
        // The query definition is compared by identity, not by equals.
        return !m_dead && queryDef == m_queryDef;
    }

    /**
     * Read-only view; each call delegates to the owning instance, and parameters are handed out as
     * their own API views.
     */
    private class API implements ProcedureReference {

        private ProcedureReferenceImpl getImpl() {
            return ProcedureReferenceImpl.this;
        }

        public String getCatalog() {
            return getImpl().getCatalog();
        }

        public String getSchema() {
            return getImpl().getSchema();
        }

        public String getPackage() {
            return getImpl().getPackage();
        }

        public String getName() {
            return getImpl().getName();
        }

        public boolean isValid() {
            return getImpl().isValid();
        }

        public int getParameterCount() {
            return getImpl().getParameterCount();
        }

        public ParameterReference getParameter(int i)
            throws IndexOutOfBoundsException
        {
            return getImpl().getParameter(i).getAPI();
        }

    }

    /**
     * Read-write view; adds the signature, the validity setter and appending of fully described
     * parameters.
     */
    private class RW implements RWProcedureReference {

        private ProcedureReferenceImpl getImpl() {
            return ProcedureReferenceImpl.this;
        }

        public String getCatalog() {
            return getImpl().getCatalog();
        }

        public String getSchema() {
            return getImpl().getSchema();
        }

        public String getPackage() {
            return getImpl().getPackage();
        }

        public String getName() {
            return getImpl().getName();
        }

        public String getSignature() {
            return getImpl().getSignature();
        }

        public boolean isValid() {
            return getImpl().isValid();
        }

        public void setValid(boolean valid) {
            // Writes the owner's field directly, with the same effect as the owner's setValid.
            m_valid = valid;
        }

        public int getParameterCount() {
            return getImpl().getParameterCount();
        }

        public RWParameterReference getParameter(int i) {
            return getImpl().getParameter(i).getRW();
        }

        /**
         * Unlike the owner's addParameter, this always appends to the end and stores the caller's
         * position as given.
         */
        public void addParameter(String name, boolean isResultSet,
                                 boolean isReturn, int position, short type,
                                 int sqlType, String sqlTypeName,
                                 int sqlPrecision, int sqlScale,
                                 String sqlRemarks, short sqlNullable,
                                 boolean isOutput, boolean isInput,
                                 String literalValue,
                                 String externalParameterName,
                                 String definedName, JDBC datasource,
                                 String objectOwner)
        {
            ParameterReferenceImpl newParam =
                new ParameterReferenceImpl(m_queryDef, name, getImpl(), type,
                    sqlType, sqlTypeName, sqlPrecision, sqlScale, sqlRemarks,
                    sqlNullable, isOutput, isInput, isResultSet, isReturn,
                    position, datasource, objectOwner);
            // A non-empty literal value takes precedence; the external parameter name is applied
            // only when no literal is given.
            if (literalValue != null && literalValue.length() > 0) {
                newParam.getRW().setLiteralValue(literalValue);
            } else if (externalParameterName != null
                       && externalParameterName.length() > 0)
            {
                newParam.getRW().setExternalParameterName(
                    externalParameterName);
            }
            // The defined name is applied independently of the literal or external binding.
            if (definedName != null && definedName.length() > 0) {
                newParam.getRW().setDefinedName(definedName);
            }
            m_parameters.add(newParam);
        }

    }

    /**
     * Set by kill; makes inQueryDef return false.
     */
    private boolean m_dead = false;
    /**
     * Each view is created once per instance, so getAPI and getRW always return the same object,
     * and fromAPI or fromRW can reach the owner through it.
     */
    private final API m_api = new API();
    private final RW m_rw = new RW();

    private final String m_name;
    private final String m_catalogName;
    private final String m_schemaName;
    private final String m_packageName;
    private final String m_signature;

    /**
     * Order is significant: index 0 is inspected for the return parameter, and defaultIndex
     * lookups rely on positions.
     */
    private CopyableArrayList<ParameterReferenceImpl> m_parameters;
    private boolean m_valid = true;

    /**
     * Not final because sharedCopy replaces it with the destination copy.
     */
    private JDBCQueryDefImpl m_queryDef;

}
