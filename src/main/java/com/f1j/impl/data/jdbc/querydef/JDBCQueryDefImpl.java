/*
 * Holds an editable JDBC query definition and keeps it in step with database metadata read through
 * JDBCInfo. The definition is one of three things: a select built from table references, fields
 * and join conditions; a stored-procedure call with parameter bindings; or raw custom SQL.
 * Mutators check that the element belongs to this definition, change the lists, call setModified
 * (dropping cached generated SQL when the text could change), then notify listeners through
 * ChangeListenerList. The API inner class guards public edits by query kind, while RW writes
 * fields directly with no events, checks or modified flag. Current catalog, schema and package are
 * resolved lazily from stored names.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.obvivio.util.DataType;
import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.ColumnInfo;
import com.f1j.data.jdbc.info.JDBCInfo;
import com.f1j.data.jdbc.info.JDBCInfoFactory;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.ParameterInfo;
import com.f1j.data.jdbc.info.ProcedureInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.data.jdbc.querydef.BadAliasException;
import com.f1j.data.jdbc.querydef.BadJoinConditionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.ETableType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.JDBCQueryDefChangeListener;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.ParameterReference;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.DataSetCache;
import com.f1j.data.source.JDBC;
import com.f1j.impl.data.query.DataQueryDefImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.ShareableArrayList;
import com.f1j.util.ShareableList;
import com.f1j.util.StringHelpers;

import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Passes itself as the base class's type argument, so the copy and comparison hooks below
 * (sharedNewInstance, sharedCopy, equals) take and return this concrete type.
 */
class JDBCQueryDefImpl extends DataQueryDefImpl<JDBCQueryDefImpl>
        implements JDBCQueryDef<JDBCQueryDefImpl> {
    /**
     * Shared by every instance and created in the static initializer at the end of the class;
     * getLogger returns it.
     */
    private static final Logger s_logger;
    private static final int DEFAULT_MAXNAMELENGTH = 32;
    /**
     * True only while fixupFieldAlias runs. fieldUpdated ignores every call made meanwhile, so a
     * fieldUpdated call reached from inside an alias fixup neither starts another fixup nor fires
     * a field-updated event.
     */
    private boolean m_fixingUpAlias = false;
    /**
     * Every mutator ends by firing through this list; the fire methods iterate its cached array
     * rather than the live list.
     */
    private final ChangeListenerList m_listeners = new ChangeListenerList();
    /**
     * Resolved on the first getJDBCInfo call from m_source and then reused; sharedCopy does not
     * carry it over, so a copy resolves its own instance.
     */
    private JDBCInfo m_jdbcInfo;
    /**
     * This and the two infos below stay null until the matching getCurrentSource method resolves
     * them from the stored names. The names, not these objects, are what sharedCopy, equals and RW
     * carry.
     */
    private CatalogInfo m_currentSourceCatalogInfo;
    private SchemaInfo m_currentSourceSchemaInfo;
    private PackageInfo m_currentSourcePackageInfo;
    /**
     * One API view and one RW view per definition; fromAPI and fromRW cast a view back to the
     * instance that created it.
     */
    private final JDBCQueryDefImpl.API m_api = new JDBCQueryDefImpl.API();
    private final JDBCQueryDefImpl.RW m_rw = new JDBCQueryDefImpl.RW();
    /**
     * Both generators ask this definition whether a candidate alias is already taken and how long
     * an alias may be; see FieldAliasGenerator and TableAliasGenerator near the end.
     */
    private final AliasGenerator m_fieldAliasGenerator = new JDBCQueryDefImpl.FieldAliasGenerator();
    private final AliasGenerator m_tableAliasGenerator = new JDBCQueryDefImpl.TableAliasGenerator();
    /**
     * Names of the current catalog, schema and package. The setters and the lazy getters rewrite
     * them from the resolved info objects, and RW reads and writes them directly.
     */
    private String m_currentSourceCatalogName;
    private String m_currentSourceSchemaName;
    private String m_currentSourcePackageName;
    /**
     * Non-null means custom-SQL mode: getSQLText returns this text verbatim and the API refuses
     * structural edits through checkNotCustom.
     */
    private String m_customSQL;
    /**
     * Caches of the last generated plain SQL and metadata SQL; setModified(true, true) clears
     * both, and getSQLText regenerates a flavor only when its cache is null.
     */
    private String m_generatedSQL;
    private String m_generatedMetaDataSQL;
    /**
     * Chooses between the select model (tables, fields, joins) and the stored-procedure model;
     * isSelectQuery is simply its negation.
     */
    private boolean m_isStoredProcQuery;
    /**
     * The suppression flags are linked to one another; see setSuppressCatalogs,
     * setSuppressSchemas, setSuppressPackages and setSuppressTables for the cascades between them.
     */
    private boolean m_suppressCatalogs = false;
    private boolean m_suppressSchemas = false;
    private boolean m_suppressTables = false;
    private boolean m_suppressPackages;
    /**
     * Raw stored flag. isUsingAggregation reports it only for non-custom select queries, while RW
     * reads and writes this raw value.
     */
    private boolean m_usingAggregation = false;
    /**
     * Tables, fields and join conditions of a select query; the list views in API and RW read
     * these lists live by index.
     */
    private ShareableArrayList<TableReferenceImpl> m_tables = new ShareableArrayList();
    private CopyableArrayList<QueryFieldImpl> m_fields = new CopyableArrayList();
    private CopyableArrayList<JoinConditionImpl> m_joinConditions = new CopyableArrayList();
    /**
     * Report parameters registered on this query; only names made of letters, digits and
     * underscores get in, via isValidReportParamName.
     */
    private ShareableArrayList<ExternalParameterImpl> m_externalParameters;
    /**
     * Names bound to procedure output parameters; setDefinedNames replaces a null list with an
     * empty one, so addDefinedName can add without a null check.
     */
    private List<String> m_definedNames;
    /**
     * Procedure of a stored-procedure query; setStoredProcedure kills the previous reference
     * before replacing it.
     */
    private ProcedureReferenceImpl m_currentStoredProcedureReference;
    /**
     * Selected result set of a stored-procedure query. reset sets it to -1, setCustomSQL lifts a
     * negative value to 0, and getResultSet reports -1 for select queries whatever is stored.
     */
    private int m_resultSet;
    /**
     * Set through RW; updateTables and setLegacyStoredProcedureParameters each clear it once their
     * conversion has run.
     */
    private boolean m_isLegacy;
    /**
     * Set by the constructor when the source is a DataSetCache, or copied by sharedCopy; while
     * true, setCustomSQL throws.
     */
    private boolean m_isDataSetCacheQuery;
    /**
     * Data source from which the metadata (getJDBCInfo), the group and therefore the resource
     * strings are obtained.
     */
    private JDBC m_source;

    boolean isSuppressTables() {
        return this.m_suppressTables;
    }

    /**
     * Works only on objects handed out by getAPI; any other implementation of the interface fails
     * the cast with ClassCastException, and null maps to null.
     */
    static JDBCQueryDefImpl fromAPI(com.f1j.data.jdbc.querydef.JDBCQueryDef api)
            throws ClassCastException {
        return api == null ? null : ((JDBCQueryDefImpl.API) api).getImpl();
    }

    /**
     * Same as fromAPI for the RW view returned by getRW.
     */
    static JDBCQueryDefImpl fromRW(RWJDBCQueryDef rw) throws ClassCastException {
        return rw == null ? null : ((JDBCQueryDefImpl.RW) rw).getImpl();
    }

    /**
     * Filters the given external parameters through isValidReportParamName into a fresh list, so
     * the caller's list is not held. definedNames, by contrast, is kept exactly as passed, or
     * replaced by an empty list when null.
     */
    JDBCQueryDefImpl(JDBC source, String name, boolean isStoredProcQuery,
            ShareableArrayList<ExternalParameterImpl> externalParameters, List<String> definedNames) {
        super(name, true);
        this.m_isStoredProcQuery = isStoredProcQuery;
        this.m_source = source;
        this.m_externalParameters = new ShareableArrayList();
        if (externalParameters != null) {
            Iterator iterator = externalParameters.iterator();

            // Example: parameters named Region_1 and Start Date keep only Region_1, since the
            // space fails the name check.
            while (iterator.hasNext()) {
                ExternalParameterImpl parameter = (ExternalParameterImpl) iterator.next();
                if (this.isValidReportParamName(parameter.getName())) {
                    this.m_externalParameters.add(parameter);
                }
            }
        }

        this.setDefinedNames(definedNames);
        // A DataSetCache source marks this query so that setCustomSQL refuses custom SQL.
        if (source instanceof DataSetCache) {
            this.m_isDataSetCacheQuery = true;
        }

    }

    /**
     * Accepts a name only when every character is a letter, digit or underscore. The empty name
     * passes because the loop never runs, and a null name throws NullPointerException at length().
     */
    private boolean isValidReportParamName(String name) {
        for (int i = 0; i < name.length(); ++i) {
            if (!Character.isLetterOrDigit(name.charAt(i)) && name.charAt(i) != '_') {
                return false;
            }
        }

        return true;
    }

    /**
     * Leaves this class's fields at their initializers; the values from src are taken over in
     * sharedCopy.
     */
    protected JDBCQueryDefImpl(JDBCQueryDefImpl src, CopyInfo info) {
        super(src, info);
    }

    public JDBCQueryDefImpl sharedNewInstance(CopyInfo info) {
        return new JDBCQueryDefImpl(this, info);
    }

    /**
     * Scalars and strings are assigned directly. The element lists and the procedure reference are
     * cloned through Helpers.clone with the same CopyInfo. The defined-name list is copied into a
     * new ArrayList, so the two definitions never share it. The lazily resolved JDBCInfo and the
     * catalog, schema and package infos are not copied, so the copy resolves them again from the
     * copied names. Listeners stay with the source definition.
     */
    public void sharedCopy(JDBCQueryDefImpl src, CopyInfo info) {
        this.m_currentSourceCatalogName = src.m_currentSourceCatalogName;
        this.m_currentSourceSchemaName = src.m_currentSourceSchemaName;
        this.m_currentSourcePackageName = src.m_currentSourcePackageName;
        this.m_customSQL = src.m_customSQL;
        this.m_generatedSQL = src.m_generatedSQL;
        this.m_generatedMetaDataSQL = src.m_generatedMetaDataSQL;
        this.m_isStoredProcQuery = src.m_isStoredProcQuery;
        this.m_suppressCatalogs = src.m_suppressCatalogs;
        this.m_suppressSchemas = src.m_suppressSchemas;
        this.m_suppressTables = src.m_suppressTables;
        this.m_suppressPackages = src.m_suppressPackages;
        this.m_usingAggregation = src.m_usingAggregation;
        this.m_tables = Helpers.<TableReferenceImpl>clone(src.m_tables, info);
        this.m_fields = Helpers.<QueryFieldImpl>clone(src.m_fields, info);
        this.m_joinConditions = Helpers.<JoinConditionImpl>clone(src.m_joinConditions, info);
        this.m_externalParameters = Helpers.<ExternalParameterImpl>clone(src.m_externalParameters, info);
        this.m_definedNames = src.m_definedNames == null ? null : new ArrayList(src.m_definedNames);
        this.m_currentStoredProcedureReference =
                Helpers.<ProcedureReferenceImpl>clone(src.m_currentStoredProcedureReference, info);
        this.m_resultSet = src.m_resultSet;
        this.m_isLegacy = src.m_isLegacy;
        this.m_isDataSetCacheQuery = src.m_isDataSetCacheQuery;
        // The base-class state is copied after this class's own fields, and only then is m_source
        // mapped to its counterpart through CopyInfo.
        super.sharedCopy(src, info);
        this.m_source = Helpers.<JDBC>getDstCopy(src.m_source, info);
    }

    /**
     * With no CopyInfo this is plain identity. Otherwise it compares the base state, every
     * persisted string and flag, and the element lists through their CopyInfo-aware equals.
     * Transient state (listeners, JDBCInfo, resolved infos, m_fixingUpAlias) is left out of the
     * comparison.
     */
    public boolean equals(JDBCQueryDefImpl dst, CopyInfo info) {
        return info == null ? this == dst
                : super.equals(dst, info) && (this.m_currentSourceCatalogName == null ? dst.m_currentSourceCatalogName == null
                        : this.m_currentSourceCatalogName.equals(dst.m_currentSourceCatalogName))
                        && (this.m_currentSourceSchemaName == null ? dst.m_currentSourceSchemaName == null
                                : this.m_currentSourceSchemaName.equals(dst.m_currentSourceSchemaName))
                        && (this.m_currentSourcePackageName == null ? dst.m_currentSourcePackageName == null
                                : this.m_currentSourcePackageName.equals(dst.m_currentSourcePackageName))
                        && (this.m_customSQL == null ? dst.m_customSQL == null
                                : this.m_customSQL.equals(dst.m_customSQL))
                        && (this.m_generatedSQL == null ? dst.m_generatedSQL == null
                                : this.m_generatedSQL.equals(dst.m_generatedSQL))
                        && (this.m_generatedMetaDataSQL == null ? dst.m_generatedMetaDataSQL == null
                                : this.m_generatedMetaDataSQL.equals(dst.m_generatedMetaDataSQL))
                        && this.m_isStoredProcQuery == dst.m_isStoredProcQuery
                        && this.m_suppressCatalogs == dst.m_suppressCatalogs
                        && this.m_suppressSchemas == dst.m_suppressSchemas
                        && this.m_suppressTables == dst.m_suppressTables
                        && this.m_suppressPackages == dst.m_suppressPackages
                        && this.m_usingAggregation == dst.m_usingAggregation
                        && (this.m_tables == null ? dst.m_tables == null
                                : this.m_tables.equals(dst.m_tables, info))
                        && (this.m_fields == null ? dst.m_fields == null
                                : this.m_fields.equals(dst.m_fields, info))
                        && (this.m_joinConditions == null ? dst.m_joinConditions == null
                                : this.m_joinConditions.equals(dst.m_joinConditions, info))
                        && (this.m_externalParameters == null ? dst.m_externalParameters == null
                                : this.m_externalParameters.equals(dst.m_externalParameters, info))
                        && (this.m_definedNames == null ? dst.m_definedNames == null
                                : this.m_definedNames.equals(dst.m_definedNames))
                        && (this.m_currentStoredProcedureReference == null ? dst.m_currentStoredProcedureReference == null
                                : this.m_currentStoredProcedureReference.equals(dst.m_currentStoredProcedureReference, info))
                        && this.m_resultSet == dst.m_resultSet && this.m_isLegacy == dst.m_isLegacy
                        && this.m_isDataSetCacheQuery == dst.m_isDataSetCacheQuery && (this.m_source == null
                                ? dst.m_source == null : this.m_source.equals(dst.m_source, info));
    }

    public com.f1j.data.jdbc.querydef.JDBCQueryDef getAPI() {
        return this.m_api;
    }

    private boolean isDataSetCacheQuery() {
        return this.m_isDataSetCacheQuery;
    }

    /**
     * Sets only the catalog and schema suppression flags, writing them directly. It skips the
     * cascades in setSuppressCatalogs and setSuppressSchemas, marks nothing modified and fires no
     * event; m_isDataSetCacheQuery itself is not touched here.
     */
    public void setIsDataSetCacheQuery() {
        this.m_suppressCatalogs = true;
        this.m_suppressSchemas = true;
    }

    public RWJDBCQueryDef getRW() {
        return this.m_rw;
    }

    protected String getCustomProperty(String id, String defaultValue)
            throws UnsupportedOperationException, NullPointerException {
        return super.getCustomProperty(id, defaultValue);
    }

    public boolean isLegacy() {
        return this.m_isLegacy;
    }

    public boolean isStoredProcQuery() {
        return this.m_isStoredProcQuery;
    }

    public boolean isSelectQuery() {
        return !this.m_isStoredProcQuery;
    }

    /**
     * Only flips the query kind: unlike reset, it leaves tables, fields, joins and any procedure
     * in place. The generated SQL caches are dropped and one queryModified fires.
     */
    public void setStoredProcQuery(boolean storedProcQuery) {
        if (storedProcQuery != this.m_isStoredProcQuery) {
            this.m_isStoredProcQuery = storedProcQuery;
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * Fetched once from the factory for m_source and kept for the life of this object; the refresh
     * calls in synchronize work on this same instance.
     */
    public JDBCInfo getJDBCInfo() {
        if (this.m_jdbcInfo == null) {
            this.m_jdbcInfo = JDBCInfoFactory.getInstance().getJDBCInfo(this.m_source);
        }

        return this.m_jdbcInfo;
    }

    public boolean isCustomSQL() {
        return this.m_customSQL != null;
    }

    /**
     * Entering custom mode from the built model first runs reset with resetSQL true, which clears
     * the procedure, fields, joins and tables and sets the result set to -1 without firing. The -1
     * is then raised to 0, and one queryModified fires at the end. Example: a select with three
     * tables given "select 1" ends with no tables, m_resultSet 0 and the custom text set. Passing
     * null while in custom mode skips the reset and returns to the built model; passing the
     * current text does nothing.
     */
    public void setCustomSQL(String customSQL) throws IllegalStateException {
        if (this.isDataSetCacheQuery()) {
            throw new IllegalStateException(this.getResourceString(1073741834));
        } else {
            if (!this.equalObjects(customSQL, this.m_customSQL)) {
                if (!this.isCustomSQL()) {
                    this.reset(this.isStoredProcQuery(), true);
                }

                if (this.m_resultSet < 0) {
                    this.m_resultSet = 0;
                }

                this.m_customSQL = customSQL;
                this.setModified(true, true);
                this.m_listeners.fireQueryModified();
            }

        }
    }

    /**
     * Custom text wins and is returned as is. Otherwise the cache for the requested flavor is
     * returned when filled; group is used only when that cache is empty and generateSQL builds and
     * stores a new text. A cached text is therefore returned whatever group is passed.
     */
    public String getSQLText(Group group, boolean wantMetaData) {
        return this.isCustomSQL()
                ? this.m_customSQL
                : (wantMetaData
                        ? (this.m_generatedMetaDataSQL != null ? this.m_generatedMetaDataSQL
                                : this.generateSQL(group, wantMetaData))
                        : (this.m_generatedSQL != null ? this.m_generatedSQL
                                : this.generateSQL(group, wantMetaData)));
    }

    /**
     * Collects bare table names into a HashSet. Two references to one table under different
     * aliases, or same-named tables in different schemas, yield a single name, and iteration
     * follows the set's order.
     */
    public Iterator<String> getReferencedTableNames() {
        HashSet<String> names = new HashSet();

        TableReferenceImpl table;
        for (Iterator iterator = this.m_tables.iterator(); iterator.hasNext(); names.add(table.getTableName())) {
            table = (TableReferenceImpl) iterator.next();
        }

        return names.iterator();
    }

    /**
     * The factory picks a generator for this definition, group and flavor. The result goes into
     * that flavor's cache and stays there until setModified(true, true) clears it.
     */
    String generateSQL(Group group, boolean wantMetaData) {
        String sql = SQLGeneratorFactory.getSQLGenerator(this, group, wantMetaData).generateSQL(group);
        if (wantMetaData) {
            this.m_generatedMetaDataSQL = sql;
        } else {
            this.m_generatedSQL = sql;
        }

        return sql;
    }

    /**
     * Resolution order: the stored name, else the driver's default catalog name, then an
     * exact-name lookup, else the first catalog the driver lists. The stored name is then
     * overwritten with the resolved catalog's name, so a name that no longer resolves is replaced
     * by the fallback. An SQLException is logged and leaves the info null, so the next call tries
     * again.
     */
    CatalogInfo getCurrentSourceCatalog() {
        if (this.m_currentSourceCatalogInfo == null) {
            try {
                String catalogName = this.m_currentSourceCatalogName != null
                        ? this.m_currentSourceCatalogName
                        : this.getJDBCInfo().getDefaultCatalogName();
                if (catalogName != null) {
                    this.m_currentSourceCatalogInfo = this.findSourceCatalog(catalogName);
                }

                if (this.m_currentSourceCatalogInfo == null) {
                    this.m_currentSourceCatalogInfo = this.getJDBCInfo().getCatalogs()[0];
                }

                this.m_currentSourceCatalogName = this.m_currentSourceCatalogInfo == null
                        ? null
                        : this.m_currentSourceCatalogInfo.getName();
            } catch (SQLException e) {
                s_logger.logException(e);
            }
        }

        return this.m_currentSourceCatalogInfo;
    }

    /**
     * Stores the info and its name, marks the definition modified while keeping the generated SQL
     * caches, and fires queryModified; setting an equal catalog does nothing.
     */
    void setCurrentSourceCatalog(CatalogInfo catalog) {
        if (!this.equalObjects(this.m_currentSourceCatalogInfo, catalog)) {
            this.m_currentSourceCatalogInfo = catalog;
            this.m_currentSourceCatalogName = this.m_currentSourceCatalogInfo == null
                    ? null
                    : this.m_currentSourceCatalogInfo.getName();
            this.setModified(true, false);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * Resolves the catalog first, then looks up the stored schema name within it, or the driver's
     * default schema name when none is stored. When that fails it takes the catalog's first
     * schema, if there is one. The resolved name replaces the stored name; an SQLException is
     * logged and the lookup runs again on the next call.
     */
    SchemaInfo getCurrentSourceSchema() {
        if (this.m_currentSourceSchemaInfo == null) {
            try {
                CatalogInfo catalogInfo = this.getCurrentSourceCatalog();
                if (catalogInfo != null) {
                    String schemaName = this.m_currentSourceSchemaName != null
                            ? this.m_currentSourceSchemaName
                            : this.getJDBCInfo().getDefaultSchemaName();
                    this.m_currentSourceSchemaInfo = this.findSourceSchema(catalogInfo.getName(), schemaName);
                }

                if (this.m_currentSourceSchemaInfo == null
                        && this.getJDBCInfo().getSchemas(catalogInfo).length > 0) {
                    this.m_currentSourceSchemaInfo = this.getJDBCInfo().getSchemas(catalogInfo)[0];
                }

                this.m_currentSourceSchemaName = this.m_currentSourceSchemaInfo == null
                        ? null
                        : this.m_currentSourceSchemaInfo.getName();
            } catch (SQLException e) {
                s_logger.logException(e);
            }
        }

        return this.m_currentSourceSchemaInfo;
    }

    /**
     * The owning catalog is set first, and that call can fire its own queryModified. One schema
     * change can therefore notify listeners twice: once for the catalog and once here.
     */
    void setCurrentSourceSchema(SchemaInfo schema) {
        if (!this.equalObjects(this.m_currentSourceSchemaInfo, schema)) {
            this.setCurrentSourceCatalog(schema != null ? schema.getCatalog() : null);
            this.m_currentSourceSchemaInfo = schema;
            this.m_currentSourceSchemaName = this.m_currentSourceSchemaInfo == null
                    ? null
                    : this.m_currentSourceSchemaInfo.getName();
            this.setModified(true, false);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * A package is looked up by name only when a name is stored; with no name, or no match, the
     * schema's first package is taken. Nothing is resolved when no schema resolves, and an
     * SQLException is logged.
     */
    PackageInfo getCurrentSourcePackage() {
        if (this.m_currentSourcePackageInfo == null) {
            try {
                SchemaInfo schemaInfo = this.getCurrentSourceSchema();
                if (schemaInfo != null) {
                    if (this.m_currentSourcePackageName != null) {
                        this.m_currentSourcePackageInfo =
                                this.findSourcePackage(schemaInfo.getCatalog().getName(), schemaInfo.getName(),
                                        this.m_currentSourcePackageName);
                    }

                    if (this.m_currentSourcePackageInfo == null) {
                        this.m_currentSourcePackageInfo = this.getJDBCInfo().getPackages(schemaInfo)[0];
                    }

                    this.m_currentSourcePackageName = this.m_currentSourcePackageInfo == null
                            ? null
                            : this.m_currentSourcePackageInfo.getName();
                }
            } catch (SQLException e) {
                this.getLogger().logException(e);
            }
        }

        return this.m_currentSourcePackageInfo;
    }

    /**
     * Cascades upward: the package's schema is set first, which in turn sets its catalog. One call
     * can therefore fire up to three queryModified events, the catalog's first and the package's
     * last. Null clears the schema and catalog as well.
     */
    void setCurrentSourcePackage(PackageInfo packageInfo) {
        if (!this.equalObjects(this.m_currentSourcePackageInfo, packageInfo)) {
            this.setCurrentSourceSchema(packageInfo != null
                    ? packageInfo.getSchema()
                    : null);
            this.m_currentSourcePackageInfo = packageInfo;
            this.m_currentSourcePackageName = this.m_currentSourcePackageInfo == null
                    ? null
                    : this.m_currentSourcePackageInfo.getName();
            this.setModified(true, false);
            this.m_listeners.fireQueryModified();
        }

    }

    boolean isSuppressCatalogs() {
        return this.m_suppressCatalogs;
    }

    /**
     * Turning catalog suppression off also turns schema suppression off, which in turn lifts
     * package and table suppression; turning it on changes no other flag. Each flag that changes
     * marks the definition modified, drops generated SQL and fires its own event.
     */
    public void setSuppressCatalogs(boolean suppressCatalogs) {
        if (this.m_suppressCatalogs != suppressCatalogs) {
            this.m_suppressCatalogs = suppressCatalogs;
            if (!suppressCatalogs) {
                this.setSuppressSchemas(suppressCatalogs);
            }

            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    boolean isSuppressSchemas() {
        return this.m_suppressSchemas;
    }

    /**
     * Suppressing schemas first suppresses catalogs; lifting it first lifts package and table
     * suppression. The field is written after those calls, and setSuppressCatalogs(true) does not
     * call back here, so the cascade ends. Example: setSuppressSchemas(true) with every flag clear
     * fires two events, the catalogs' first and then the schemas'.
     */
    public void setSuppressSchemas(boolean suppressSchemas) {
        if (this.m_suppressSchemas != suppressSchemas) {
            if (suppressSchemas) {
                this.setSuppressCatalogs(suppressSchemas);
            } else {
                this.setSuppressPackages(suppressSchemas);
                this.setSuppressTables(suppressSchemas);
            }

            this.m_suppressSchemas = suppressSchemas;
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    boolean isSuppressPackages() {
        return this.m_suppressPackages;
    }

    /**
     * Suppressing packages first suppresses schemas, and through them catalogs; lifting it changes
     * no other flag. This setter fires its event before marking the definition modified, the
     * reverse of its siblings.
     */
    void setSuppressPackages(boolean suppressPackages) {
        if (this.m_suppressPackages != suppressPackages) {
            if (suppressPackages) {
                this.setSuppressSchemas(suppressPackages);
            }

            this.m_suppressPackages = suppressPackages;
            this.m_listeners.fireQueryModified();
            this.setModified(true, true);
        }

    }

    /**
     * Refreshes all cached metadata, then re-reads either every table reference or the procedure;
     * the procedure path refreshes once more on its own.
     */
    public void synchronize() {
        this.getJDBCInfo().refresh();
        if (this.isSelectQuery()) {
            this.updateTables();
        } else {
            this.synchronizeProcedureQuery();
        }

    }

    /**
     * Rebuilds the table's column list in metadata order, reusing existing ColumnReferenceImpl
     * objects by name so that fields and joins pointing at them stay attached. Old columns that
     * are gone from the metadata but still referenced are appended and marked invalid;
     * unreferenced ones are dropped. Example: columns A, B, C become A, C, D in the database while
     * a field uses B, so the new list is A, C, D, B with B invalid; without that field it is A, C,
     * D. A table that no longer resolves, or an SQLException, marks the table invalid and leaves
     * its columns unchanged.
     */
    private void synchronizeTable(TableReferenceImpl table) throws IllegalArgumentException {
        this.validate(table);

        try {
            TableInfo tableInfo = this.findSourceTable(table);
            if (tableInfo != null) {
                this.getJDBCInfo().refresh(tableInfo);
                ColumnInfo[] newColumns = this.getJDBCInfo().getColumns(tableInfo);
                ArrayList updatedColumns = new ArrayList();
                int columnCount = newColumns.length;

                for (int index = 0; index < columnCount; ++index) {
                    ColumnInfo columnInfo = newColumns[index];
                    ColumnReferenceImpl column = table.getColumn(columnInfo.getName());
                    if (column == null) {
                        updatedColumns.add(table.createColumn(columnInfo));
                    } else {
                        updatedColumns.add(column);
                        this.updateColumn(column, columnInfo);
                    }
                }

                Iterator oldColumns = table.getColumns().iterator();

                while (oldColumns.hasNext()) {
                    ColumnReferenceImpl oldColumn = (ColumnReferenceImpl) oldColumns.next();
                    if (oldColumn.getReferenceCount() > 0 && !updatedColumns.contains(oldColumn)) {
                        updatedColumns.add(oldColumn);
                        oldColumn.setValid(false);
                    }
                }

                table.setValid(true);
                table.setColumns(updatedColumns);
            } else {
                table.setValid(false);
            }
        } catch (SQLException e) {
            table.setValid(false);
            Debug.logException(e);
        }

        // Only tables still in this definition announce the sync. addTable adds the reference
        // before syncing it, so a newly added table does fire here.
        if (this.m_tables.contains(table)) {
            this.m_listeners.fireTableSynchronized(table.getAPI());
        }

    }

    /**
     * Copies type, scale, precision, remarks and key status from the metadata and marks the column
     * valid, which revives a column that an earlier sync marked invalid once it reappears.
     */
    private void updateColumn(ColumnReferenceImpl column, ColumnInfo info) {
        column.setSQLType(info.getSQLType());
        column.setSQLTypeName(info.getSQLTypeName());
        column.setSQLScale(info.getSQLScale());
        column.setSQLPrecision(info.getSQLPrecision());
        column.setSQLRemarks(info.getRemarks());
        column.setPrimaryKey(info.isPrimaryKey());
        column.setValid(true);
    }

    /**
     * Refreshes the metadata, then reconciles the current procedure's parameter references with
     * the driver's parameter list. The procedure is marked invalid when it no longer resolves or
     * an SQLException occurs. queryModified records whether anything changed; only then is the
     * definition marked modified (keeping the SQL caches) and the sync event fired.
     */
    void synchronizeProcedureQuery() {
        this.getJDBCInfo().refresh();
        ProcedureReferenceImpl procedureReference = this.getStoredProcedure();
        if (procedureReference != null) {
            boolean queryModified = false;

            try {
                ProcedureInfo procedureInfo = this.findSourceProcedure(procedureReference);
                if (procedureInfo != null) {
                    this.getJDBCInfo().refresh(procedureInfo);
                    if (!procedureReference.isValid()) {
                        procedureReference.setValid(true);
                        queryModified = true;
                    }

                    ParameterInfo[] newParameters = this.getJDBCInfo().getParameters(procedureInfo);
                    HashSet updatedParameters = new HashSet();
                    ArrayList overloadedParams = new ArrayList();
                    ParameterInfo[] paramArray = newParameters;
                    int paramCount = newParameters.length;

                    // Toggles each name in and out of the list, so afterwards it holds exactly the
                    // names that occur an odd number of times. Example: names a, b, a, c leave [b,
                    // c], so getSimilarParameter later receives true for b and c and false for a.
                    for (int index = 0; index < paramCount; ++index) {
                        ParameterInfo param = paramArray[index];
                        String paramName = param.getName();
                        if (overloadedParams.contains(paramName)) {
                            overloadedParams.remove(paramName);
                        } else {
                            overloadedParams.add(paramName);
                        }
                    }

                    // Each metadata parameter is matched first exactly at its position, then
                    // through getSimilarParameter (which counts as a change), and otherwise a new
                    // reference is added (also a change). Every reference kept this way is
                    // remembered in updatedParameters.
                    for (int i = 0; i < newParameters.length; ++i) {
                        ParameterReferenceImpl oldParam = procedureReference.getParameter(newParameters[i], i);
                        if (oldParam == null) {
                            oldParam = procedureReference.getSimilarParameter(newParameters[i], i,
                                    overloadedParams.contains(newParameters[i].getName()));
                            if (oldParam != null) {
                                queryModified = true;
                            }
                        }

                        if (oldParam == null) {
                            oldParam = procedureReference.addParameter(newParameters[i], i, this.m_source, this.getName());
                            queryModified = true;
                        }

                        updatedParameters.add(oldParam);
                    }

                    // Walks backwards so that removing index i does not shift the indexes still to
                    // be visited; any reference not kept above is dropped.
                    for (int i = procedureReference.getParameterCount() - 1; i >= 0; --i) {
                        if (!updatedParameters.contains(procedureReference.getParameter(i))) {
                            procedureReference.removeParameter(i);
                            queryModified = true;
                        }
                    }
                } else {
                    procedureReference.setValid(false);
                    queryModified = true;
                }
            } catch (SQLException e) {
                procedureReference.setValid(false);
                queryModified = true;
            }

            if (queryModified) {
                this.setModified(true, false);
                this.m_listeners.fireProcedureSynchronized(procedureReference.getAPI());
            }

        }
    }

    private com.f1j.Logger getLogger() {
        return s_logger;
    }

    /**
     * Null-safe equality: two nulls are equal; otherwise the left object's equals decides.
     */
    private boolean equalObjects(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }

    /**
     * Exact, case-sensitive name match over the driver's catalogs; returns null when none matches
     * or the lookup throws, in which case the exception is logged.
     */
    CatalogInfo findSourceCatalog(String catalogName) {
        assert catalogName != null;

        try {
            CatalogInfo[] catalogs;
            int count = (catalogs = this.getJDBCInfo().getCatalogs()).length;

            for (int index = 0; index < count; ++index) {
                CatalogInfo catalogInfo = catalogs[index];
                if (catalogName.equals(catalogInfo.getName())) {
                    return catalogInfo;
                }
            }
        } catch (SQLException e) {
            this.getLogger().logException(e);
        }

        return null;
    }

    /**
     * Resolves the catalog by name first, then matches the schema name exactly within it; returns
     * null when either is missing or an SQLException was logged.
     */
    SchemaInfo findSourceSchema(String catalogName, String schemaName) {
        assert catalogName != null && schemaName != null;

        CatalogInfo catalogInfo = this.findSourceCatalog(catalogName);
        if (catalogInfo != null) {
            try {
                SchemaInfo[] schemas;
                int count = (schemas = this.getJDBCInfo().getSchemas(catalogInfo)).length;

                for (int index = 0; index < count; ++index) {
                    SchemaInfo schemaInfo = schemas[index];
                    if (schemaName.equals(schemaInfo.getName())) {
                        return schemaInfo;
                    }
                }
            } catch (SQLException e) {
                this.getLogger().logException(e);
            }
        }

        return null;
    }

    void setSuppressTables(boolean suppressTables) {
        if (this.m_suppressTables != suppressTables) {
            if (suppressTables) {
                this.setSuppressSchemas(suppressTables);
            }

            this.m_suppressTables = suppressTables;
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * The stored flag counts only for non-custom select queries; a stored-procedure or custom-SQL
     * query reports false here.
     */
    boolean isUsingAggregation() {
        return !this.isCustomSQL() && this.isSelectQuery() && this.m_usingAggregation;
    }

    /**
     * Every field's alias is derived again through fixupFieldAliases before the definition is
     * marked modified and the change is announced.
     */
    void setUsingAggregation(boolean usingAggregation) {
        if (this.m_usingAggregation != usingAggregation) {
            this.m_usingAggregation = usingAggregation;
            this.fixupFieldAliases();
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * Returns the live list, not a copy.
     */
    List<TableReferenceImpl> getTables() {
        return this.m_tables;
    }

    /**
     * With no alias given, one is generated only when the table name collides, ignoring case, with
     * another reference's name or alias: a first ORDERS table gets no alias, a second one gets a
     * generated alias. The reference is added and then synchronized to load its columns, so
     * listeners see tableSynchronized before tableAdded.
     */
    TableReferenceImpl addTable(TableInfo tableInfo, String alias) throws IllegalArgumentException {
        this.validate(tableInfo);
        String uniqueAlias = alias != null ? alias : this.generateTableAliasIfNeeded(null, tableInfo);
        TableReferenceImpl table = this.addTable(tableInfo.getSchema().getCatalog().getName(),
                tableInfo.getSchema().getName(), tableInfo.getName(), uniqueAlias,
                ETableType.fromSourceInfoTypeName(tableInfo.getType()));
        this.synchronizeTable(table);
        this.setModified(true, true);
        this.m_listeners.fireTableAdded(table.getAPI());
        return table;
    }

    /**
     * Low-level add with no validation, no alias check, no modified flag and no event; both the RW
     * loader and the checked overload above end here.
     */
    TableReferenceImpl addTable(String catalogName, String schemaName, String tableName, String tableAlias,
            ETableType tableType) {
        assert catalogName != null && schemaName != null && tableName != null;

        TableReferenceImpl table = new TableReferenceImpl(this, catalogName, schemaName, tableName,
                tableAlias, tableType);
        this.m_tables.add(table);
        return table;
    }

    /**
     * Joins and fields on the table are removed first. Each goes through its own checked remover,
     * which marks the definition modified and fires its own event; only then is the table killed,
     * removed and tableRemoved fired.
     */
    void removeTable(TableReferenceImpl table) throws IllegalArgumentException {
        this.validate(table);
        this.removeTableJoins(table);
        this.removeTableFields(table);
        table.kill();
        this.m_tables.remove(table);
        this.setModified(true, true);
        this.m_listeners.fireTableRemoved(table.getAPI());
    }

    /**
     * Repoints an existing reference to another catalog, schema and table and derives its alias
     * again, ignoring the reference itself. The alias becomes null when the new name collides with
     * no other table; the columns are then resynchronized.
     */
    private void updateTable(TableReferenceImpl table, TableInfo tableInfo)
            throws IllegalArgumentException {
        this.validate(table);
        this.validate(tableInfo);
        table.setCatalog(tableInfo.getSchema().getCatalog().getName());
        table.setSchema(tableInfo.getSchema().getName());
        table.setTableName(tableInfo.getName());
        table.setAlias(this.generateTableAliasIfNeeded(table, tableInfo));
        this.synchronizeTable(table);
    }

    /**
     * Searches the fields in order for one whose external parameters include the name, ignoring
     * case, and returns that field's SQL type. Integer.MIN_VALUE means no field uses the
     * parameter.
     */
    public int getSQLTypeForParameter(String parameterName) {
        Iterator iterator = this.m_fields.iterator();

        while (iterator.hasNext()) {
            QueryFieldImpl field = (QueryFieldImpl) iterator.next();
            Iterator paramIterator = field.getExternalParameters().iterator();

            while (paramIterator.hasNext()) {
                ExternalParameterImpl externalParameter = (ExternalParameterImpl) paramIterator.next();
                if (externalParameter.getName().equalsIgnoreCase(parameterName)) {
                    int sqlType = field.getSQLType();
                    // a DECIMAL column without scale is reported as INTEGER
                    if (sqlType == 3 && field.isColumn() && field.getColumn().getSQLScale() == 0) {
                        sqlType = 4;
                    }

                    return sqlType;
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Renames every table reference whose name matches exactly, regardless of catalog, schema or
     * alias, and fires one tableUpdated per renamed reference.
     */
    public void sourceDatasetRenamed(String origDatasetName, String newDatasetName) {
        Iterator iterator = this.m_tables.iterator();

        while (iterator.hasNext()) {
            TableReferenceImpl table = (TableReferenceImpl) iterator.next();
            if (table.getTableName().equals(origDatasetName)) {
                table.setTableName(newDatasetName);
                this.setModified(true, true);
                this.m_listeners.fireTableUpdated(table.getAPI());
            }
        }

    }

    /**
     * True as soon as any join touching the table on either side has a type other than INNER; a
     * table with only inner joins, or no joins, yields false.
     */
    boolean isOuterJoinTable(TableReferenceImpl table) throws IllegalArgumentException {
        this.validate(table);
        Iterator iterator = this.m_joinConditions.iterator();

        JoinConditionImpl join;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            join = (JoinConditionImpl) iterator.next();
        } while (join.getLeftColumn().getTable() != table && join.getRightColumn().getTable() != table
                || join.getType() == EJoinType.INNER);

        return true;
    }

    /**
     * Live list in select-list order.
     */
    List<QueryFieldImpl> getFields() {
        return this.m_fields;
    }

    /**
     * A new field gets GROUP when the query is already aggregated, so the private addField keeps
     * aggregation on; otherwise it gets NONE.
     */
    QueryFieldImpl addField(ColumnReferenceImpl column) throws IllegalArgumentException {
        return this.addField(column, this.m_usingAggregation
                ? EAggregateType.GROUP
                : EAggregateType.NONE, ESortType.NONE, true, null);
    }

    QueryFieldImpl addField(ColumnReferenceImpl column, EAggregateType aggregateType, ESortType sortType,
            boolean visible, String alias) throws IllegalArgumentException {
        this.validate(column);
        return this.addField(new QueryFieldImpl(this, column, aggregateType, sortType, visible, alias,
                true));
    }

    QueryFieldImpl addField(String literalValue) throws IllegalArgumentException {
        return this.addField(literalValue, this.m_usingAggregation
                ? EAggregateType.GROUP
                : EAggregateType.NONE, ESortType.NONE, true, null);
    }

    QueryFieldImpl addField(String literalValue, EAggregateType aggregateType, ESortType sortType,
            boolean visible, String alias) throws IllegalArgumentException {
        // Only null is rejected here; an empty literal passes this check.
        this.validate(literalValue, 1073741841);
        return this.addField(new QueryFieldImpl(this, literalValue, aggregateType, sortType, visible,
                alias));
    }

    /**
     * Adds a wildcard field for the whole table, always without aggregation, which makes the
     * private addField switch the query's aggregation off.
     */
    QueryFieldImpl addField(TableReferenceImpl table) throws IllegalArgumentException {
        return this.addField(table, EAggregateType.NONE, ESortType.NONE, true);
    }

    QueryFieldImpl addField(TableReferenceImpl table, EAggregateType aggregateType, ESortType sortType,
            boolean visible) throws IllegalArgumentException {
        this.validate(table);
        return this.addField(new QueryFieldImpl(this, table, aggregateType, sortType, visible, true));
    }

    /**
     * The field leaves the list before it is killed; then generated SQL is dropped and
     * fieldRemoved fires.
     */
    void removeField(QueryFieldImpl field) throws IllegalArgumentException {
        this.validate(field);
        this.m_fields.remove(field);
        field.kill();
        this.setModified(true, true);
        this.m_listeners.fireFieldRemoved(field.getAPI());
    }

    /**
     * Checks newPosition strictly against the current size, unlike the index-based overload, which
     * clamps; then moves the field by its current index.
     */
    void moveField(QueryFieldImpl field, int newPosition)
            throws IllegalArgumentException, IndexOutOfBoundsException {
        this.validate(field);
        if (newPosition >= 0 && newPosition < this.m_fields.size()) {
            this.moveField(this.m_fields.indexOf(field), newPosition);
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Each field's alias is checked for collisions against the other fields as they stand at that
     * moment, so the generated aliases can depend on list order.
     */
    void fixupFieldAliases() {
        Iterator iterator = this.m_fields.iterator();

        while (iterator.hasNext()) {
            QueryFieldImpl field = (QueryFieldImpl) iterator.next();
            this.fixupFieldAlias(field);
        }

    }

    /**
     * Wildcard fields lose any alias. A field gets a freshly generated alias only when it had none
     * or its alias was itself generated for an aggregate (aggregateAlias), so an alias the user
     * set survives. The aggregate flag is set when the new alias is non-null and the type is an
     * aggregate function. A BadAliasException from setAlias is swallowed; with assertions enabled
     * its stack trace is printed.
     */
    void fixupFieldAlias(QueryFieldImpl field) {
        this.m_fixingUpAlias = true;
        String oldAlias = field.getAlias();

        try {
            if (field.isWildcard()) {
                field.setAlias(null);
            }

            // oldAlias was read before the wildcard reset above, so a wildcard that had an alias
            // is not given a generated one here.
            if (oldAlias == null || field.isAggregateAlias()) {
                field.setAlias(this.generateFieldAlias(field));
                if (field.getAlias() != null && field.getAggregateType().isAggregateFunction()) {
                    field.setAggregateAlias(true);
                }
            }
        } catch (BadAliasException e) {
            assert Debug.printStackTrace(e);
        }

        this.m_fixingUpAlias = false;
    }

    /**
     * Aggregate functions take precedence over literal and column handling; a wildcard without an
     * aggregate function gets null.
     */
    private String generateFieldAlias(QueryFieldImpl field) {
        String alias = null;
        if (field.getAggregateType().isAggregateFunction()) {
            alias = this.generateFieldAggregateAlias(this.getFieldBaseName(field), field.getAggregateType());
        } else if (field.isLiteral()) {
            alias = this.generateFieldLiteralAlias();
        } else if (field.isColumn()) {
            alias = this.generateFieldColumnAliasIfNeeded(field);
        }

        return alias;
    }

    /**
     * Base name of an aggregate alias: the column name, "expr" for a literal, or the table's ID
     * for a wildcard.
     */
    private String getFieldBaseName(QueryFieldImpl field) {
        if (field.isColumn()) {
            return field.getColumn().getName();
        } else if (field.isLiteral()) {
            return "expr";
        } else {
            assert field.isWildcard() : "Corrupt query field";

            return field.getTable().getID();
        }
    }

    List<JoinConditionImpl> getJoinConditions() {
        return this.m_joinConditions;
    }

    /**
     * Takes the join type from an existing join over the same ordered pair of tables, or INNER, so
     * the type-mismatch rule in validateJoinCondition cannot reject it; the operator is EQUALS.
     * Null columns are refused before their tables are read.
     */
    JoinConditionImpl addJoinCondition(ColumnReferenceImpl leftColumn, ColumnReferenceImpl rightColumn)
            throws BadJoinConditionException, IllegalArgumentException {
        if (leftColumn != null && rightColumn != null) {
            return this.addJoinCondition(leftColumn, rightColumn,
                    this.getJoinType(leftColumn.getTable(), rightColumn.getTable()), EJoinOperator.EQUALS);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Both columns must belong to tables of this definition. Then the join rules are checked with
     * no join exempted, and only after that is the join created, stored and announced.
     */
    JoinConditionImpl addJoinCondition(ColumnReferenceImpl leftColumn, ColumnReferenceImpl rightColumn,
            EJoinType joinType, EJoinOperator op) throws BadJoinConditionException, IllegalArgumentException {
        this.validate(leftColumn);
        this.validate(rightColumn);
        this.validateJoinCondition(null, leftColumn, rightColumn, joinType);
        JoinConditionImpl join = new JoinConditionImpl(this, leftColumn, rightColumn, joinType, op, true);
        this.m_joinConditions.add(join);
        this.setModified(true, true);
        this.m_listeners.fireJoinConditionAdded(join.getAPI());
        return join;
    }

    /**
     * Matches by identity and direction: a join from column B to column A is not found when asked
     * for A to B.
     */
    JoinConditionImpl findJoinCondition(ColumnReferenceImpl leftColumn, ColumnReferenceImpl rightColumn)
            throws IllegalArgumentException {
        this.validate(leftColumn);
        this.validate(rightColumn);
        Iterator iterator = this.m_joinConditions.iterator();

        JoinConditionImpl join;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            join = (JoinConditionImpl) iterator.next();
        } while (join.getLeftColumn() != leftColumn || join.getRightColumn() != rightColumn);

        return join;
    }

    void removeJoinCondition(JoinConditionImpl joinCondition) throws IllegalArgumentException {
        this.validate(joinCondition);
        this.m_joinConditions.remove(joinCondition);
        joinCondition.kill();
        this.setModified(true, true);
        this.m_listeners.fireJoinConditionRemoved(joinCondition.getAPI());
    }

    /**
     * Only joins whose left and right tables match in this order change; joins in the reverse
     * direction keep their type. Each changed join fires its own update.
     */
    void updateJoinType(TableReferenceImpl leftTable, TableReferenceImpl rightTable, EJoinType joinType)
            throws IllegalArgumentException {
        this.validate(leftTable);
        this.validate(rightTable);
        Iterator iterator = this.m_joinConditions.iterator();

        while (iterator.hasNext()) {
            JoinConditionImpl join = (JoinConditionImpl) iterator.next();
            if (leftTable == join.getLeftColumn().getTable() && rightTable == join.getRightColumn().getTable()
                    && joinType != join.getType()) {
                join.setType(joinType);
                this.setModified(true, true);
                this.m_listeners.fireJoinConditionUpdated(join.getAPI());
            }
        }

    }

    /**
     * Highest criterion level over all fields, or -1 when there are no fields.
     */
    int getMaxCriterionLevelCount() {
        int count = -1;

        QueryFieldImpl field;
        for (Iterator iterator = this.m_fields.iterator(); iterator.hasNext(); count = Math.max(count,
                field.getMaxCriterionLevel())) {
            field = (QueryFieldImpl) iterator.next();
        }

        return count;
    }

    /**
     * Checks that the field belongs here before asking it for the criterion at that level.
     */
    CriterionImpl getCriterion(QueryFieldImpl field, int level) throws IllegalArgumentException {
        this.validate(field);
        return field.getCriterion(level);
    }

    /**
     * Null listeners are ignored; adding the same listener twice registers it twice.
     */
    void addChangeListener(JDBCQueryDefChangeListener listener) {
        if (listener != null) {
            this.m_listeners.addListener(listener);
        }

    }

    void removeChangeListener(JDBCQueryDefChangeListener listener) {
        if (listener != null) {
            this.m_listeners.removeListener(listener);
        }

    }

    /**
     * Announces only the changes the base class reports as actual changes.
     */
    protected boolean setCustomProperty(String id, String value)
            throws UnsupportedOperationException, NullPointerException {
        boolean changed = super.setCustomProperty(id, value);
        if (changed) {
            this.m_listeners.fireQueryModified();
        }

        return changed;
    }

    public boolean setName(String name) {
        boolean changed = super.setName(name);
        if (changed) {
            this.m_listeners.fireQueryModified();
        }

        return changed;
    }

    /**
     * Finds the first reference without an alias whose catalog, schema and name all match exactly;
     * aliased references are skipped, and any null argument gives null.
     */
    TableReferenceImpl findNoAliasTable(String catalog, String schema, String table) {
        if (catalog != null && schema != null && table != null) {
            Iterator iterator = this.m_tables.iterator();

            TableReferenceImpl tableImpl;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                tableImpl = (TableReferenceImpl) iterator.next();
            } while (tableImpl.getTableAlias() != null || !tableImpl.getCatalog().equals(catalog)
                    || !tableImpl.getSchema().equals(schema) || !tableImpl.getTableName().equals(table));

            return tableImpl;
        } else {
            return null;
        }
    }

    /**
     * First reference whose alias equals the given one exactly; a null alias gives null.
     */
    TableReferenceImpl findTableByAlias(String tableAlias) {
        if (tableAlias == null) {
            return null;
        } else {
            Iterator iterator = this.m_tables.iterator();

            TableReferenceImpl table;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                table = (TableReferenceImpl) iterator.next();
            } while (!tableAlias.equals(table.getTableAlias()));

            return table;
        }
    }

    /**
     * Resolves only through a table reference without an alias; aliased references are reached
     * through findColumnByTableAlias.
     */
    ColumnReferenceImpl findColumn(String catalog, String schema, String table, String column) {
        TableReferenceImpl tableReference = this.findNoAliasTable(catalog, schema, table);
        return tableReference != null ? tableReference.getColumn(column) : null;
    }

    ColumnReferenceImpl findColumnByTableAlias(String tableAlias, String column) {
        TableReferenceImpl tableReference = this.findTableByAlias(tableAlias);
        return tableReference != null ? tableReference.getColumn(column) : null;
    }

    /**
     * queryModified is held back while aggregation is adjusted and the field is added, then fired
     * once at the end, so listeners get a single queryModified for the whole add. The field's own
     * aggregate type sets the query's aggregation: adding a NONE field to an aggregated query
     * switches aggregation off and re-derives every alias. The alias is worked out before the
     * field enters the list.
     */
    private QueryFieldImpl addField(QueryFieldImpl field) {
        assert field != null;

        this.m_listeners.setSuppressQueryModified(true);
        this.setUsingAggregation(field.getRawAggregateType() != EAggregateType.NONE);
        this.fixupFieldAlias(field);
        this.m_fields.add(field);
        this.setModified(true, true);
        this.m_listeners.fireFieldAdded(field.getAPI());
        this.m_listeners.setSuppressQueryModified(false);
        this.m_listeners.fireQueryModified();
        return field;
    }

    /**
     * Moves by index, clamping an out-of-range target to the last index. Example: with five
     * fields, moving index 1 to 10 clamps to 4; after the removal four remain, so add(4, field)
     * places the field last. An invalid source index, a negative target or equal positions do
     * nothing.
     */
    void moveField(int prevPos, int newPos) {
        if (prevPos >= 0 && prevPos < this.m_fields.size() && newPos >= 0 && prevPos != newPos) {
            int adjustedPos = newPos >= this.m_fields.size() ? this.m_fields.size() - 1 : newPos;

            QueryFieldImpl field = this.m_fields.remove(prevPos);
            this.m_fields.add(adjustedPos, field);
            this.setModified(true, true);
            this.m_listeners.fireFieldMoved(field.getAPI());
        }

    }

    /**
     * Looks the reference up by its stored catalog, schema and table name.
     */
    private TableInfo findSourceTable(TableReferenceImpl table) {
        return this.findSourceTable(table.getCatalog(), table.getSchema(), table.getTableName());
    }

    /**
     * Resolves the schema first, then matches the table name exactly; returns null when any step
     * misses or an SQLException was logged.
     */
    private TableInfo findSourceTable(String catalog, String schema, String table) {
        SchemaInfo schemaInfo = this.findSourceSchema(catalog, schema);
        if (schemaInfo != null) {
            try {
                TableInfo[] tables;
                int count = (tables = this.getJDBCInfo().getTables(schemaInfo)).length;

                for (int index = 0; index < count; ++index) {
                    TableInfo tableInfo = tables[index];
                    if (tableInfo.getName().equals(table)) {
                        return tableInfo;
                    }
                }
            } catch (SQLException e) {
                this.getLogger().logException(e);
            }
        }

        return null;
    }

    /**
     * The driver's maximum column-name length, or 32 when the driver throws.
     */
    private int getMaxFieldAliasLength() {
        try {
            return this.getJDBCInfo().getMaxColumnNameLength();
        } catch (SQLException e) {
            return 32;
        }
    }

    /**
     * The driver's maximum table-name length, or 32 when the driver throws.
     */
    private int getMaxTableAliasLength() {
        try {
            return this.getJDBCInfo().getMaxTableNameLength();
        } catch (SQLException e) {
            return 32;
        }
    }

    /**
     * Joins are collected first and removed afterwards, so the walk over m_joinConditions is
     * finished before removeJoinCondition changes that list.
     */
    private void removeTableJoins(TableReferenceImpl table) {
        ArrayList joinsToRemove = new ArrayList();
        Iterator iterator = this.m_joinConditions.iterator();

        while (iterator.hasNext()) {
            JoinConditionImpl join = (JoinConditionImpl) iterator.next();
            if (join.getLeftColumn().getTable() == table || join.getRightColumn().getTable() == table) {
                joinsToRemove.add(join);
            }
        }

        iterator = joinsToRemove.iterator();

        while (iterator.hasNext()) {
            JoinConditionImpl join = (JoinConditionImpl) iterator.next();
            this.removeJoinCondition(join);
        }

    }

    /**
     * Collects column fields on the table and wildcard fields for it, then removes each through
     * removeField once the walk is over, for the same reason as removeTableJoins.
     */
    private void removeTableFields(TableReferenceImpl table) {
        ArrayList fieldsToRemove = new ArrayList();
        Iterator iterator = this.m_fields.iterator();

        while (iterator.hasNext()) {
            QueryFieldImpl field = (QueryFieldImpl) iterator.next();
            if (field.isColumn() && field.getColumn().getTable() == table
                    || field.isWildcard() && field.getTable() == table) {
                fieldsToRemove.add(field);
            }
        }

        iterator = fieldsToRemove.iterator();

        while (iterator.hasNext()) {
            QueryFieldImpl field = (QueryFieldImpl) iterator.next();
            this.removeField(field);
        }

    }

    /**
     * Checks a proposed join against the existing ones. The join passed as exception (the one
     * being edited, or null when adding) is skipped by every rule. Rejected are: a join from a
     * table to itself, the same column pair again, any join between the same tables in the
     * opposite direction, a different type over the same ordered table pair, and a cycle.
     */
    void validateJoinCondition(JoinConditionImpl exception, ColumnReferenceImpl leftColumn,
            ColumnReferenceImpl rightColumn, EJoinType joinType) throws BadJoinConditionException {
        if (leftColumn.getTable() == rightColumn.getTable()) {
            throw new BadJoinConditionException(BadJoinConditionException.eIllegalSelfJoin);
        } else {
            // Cycle walk: the set starts with the new right table and grows by the right table of
            // each join whose left table is already in it; reaching the new left table means a
            // cycle. Example: with A→B and then B→C listed, adding C→A gives {A}, then {A, B}, and
            // B→C reaches C, so it throws. The walk is one pass in list order, so a path is
            // followed only when each join comes after the join reaching its left table.
            HashSet priorTables = new HashSet();
            priorTables.add(rightColumn.getTable());
            Iterator iterator = this.m_joinConditions.iterator();

            while (iterator.hasNext()) {
                JoinConditionImpl joinCondition = (JoinConditionImpl) iterator.next();
                if (exception != joinCondition && leftColumn == joinCondition.getLeftColumn()
                        && rightColumn == joinCondition.getRightColumn()) {
                    throw new BadJoinConditionException(BadJoinConditionException.eIllegalDuplicateJoin);
                }

                if (exception != joinCondition && leftColumn.getTable() == joinCondition.getRightColumn().getTable()
                        && rightColumn.getTable() == joinCondition.getLeftColumn().getTable()) {
                    throw new BadJoinConditionException(BadJoinConditionException.eIllegalInverseJoinExists);
                }

                if (exception != joinCondition && leftColumn.getTable() == joinCondition.getLeftColumn().getTable()
                        && rightColumn.getTable() == joinCondition.getRightColumn().getTable()
                        && joinType != joinCondition.getType()) {
                    throw new BadJoinConditionException(BadJoinConditionException.eIllegalJoinTypeMismatch);
                }

                if (exception != joinCondition
                        && priorTables.contains(joinCondition.getLeftColumn().getTable())) {
                    if (joinCondition.getRightColumn().getTable() == leftColumn.getTable()) {
                        throw new BadJoinConditionException(BadJoinConditionException.eIllegalJoinCycle);
                    }

                    priorTables.add(joinCondition.getRightColumn().getTable());
                }
            }

        }
    }

    /**
     * Type of the first join with exactly this left and right table, or INNER when there is none.
     */
    private EJoinType getJoinType(TableReferenceImpl leftTable, TableReferenceImpl rightTable) {
        this.validate(leftTable);
        this.validate(rightTable);
        Iterator iterator = this.m_joinConditions.iterator();

        JoinConditionImpl joinCondition;
        do {
            if (!iterator.hasNext()) {
                return EJoinType.INNER;
            }

            joinCondition = (JoinConditionImpl) iterator.next();
        } while (joinCondition.getLeftColumn().getTable() != leftTable
                || joinCondition.getRightColumn().getTable() != rightTable);

        return joinCondition.getType();
    }

    /**
     * Null becomes an IllegalArgumentException carrying the resource message for code.
     */
    void validate(String value, int code) {
        if (value == null) {
            throw new IllegalArgumentException(this.getResourceString(code));
        }
    }

    /**
     * A negative value becomes an IndexOutOfBoundsException carrying the resource message for
     * code.
     */
    void validate(int value, int code) {
        if (value < 0) {
            throw new IndexOutOfBoundsException(this.getResourceString(code));
        }
    }

    void validate(TableInfo tableInfo) {
        if (tableInfo == null) {
            throw new IllegalArgumentException(this.getResourceString(1073741826));
        }
    }

    /**
     * Rejects null and any reference that reports not belonging to this definition, each case with
     * its own resource message; the field, join and parameter overloads below follow the same
     * pattern.
     */
    void validate(TableReferenceImpl table) {
        if (table == null) {
            throw new IllegalArgumentException(this.getResourceString(1073741835));
        } else if (!table.inQueryDef(this)) {
            throw new IllegalArgumentException(this.getResourceString(1073741836));
        }
    }

    void validate(QueryFieldImpl field) {
        if (field == null) {
            throw new IllegalArgumentException(this.getResourceString(1073741839));
        } else if (!field.inQueryDef(this)) {
            throw new IllegalArgumentException(this.getResourceString(1073741840));
        }
    }

    /**
     * A column is accepted only when its table belongs to this definition and that table still
     * lists the column.
     */
    void validate(ColumnReferenceImpl column) {
        if (column == null) {
            throw new IllegalArgumentException(this.getResourceString(1073741843));
        } else {
            TableReferenceImpl table = column.getTable();
            if (!table.inQueryDef(this) || !table.containsColumn(column)) {
                throw new IllegalArgumentException(this.getResourceString(1073741844));
            }
        }
    }

    void validate(JoinConditionImpl joinCondition) throws IllegalArgumentException {
        if (joinCondition == null) {
            throw new IllegalArgumentException(this.getResourceString(1073741837));
        } else if (!joinCondition.inQueryDef(this)) {
            throw new IllegalArgumentException(this.getResourceString(1073741838));
        }
    }

    void validate(ParameterReferenceImpl paramRef) {
        if (paramRef == null) {
            throw new IllegalArgumentException(this.getResourceString(1073741845));
        } else if (!paramRef.inQueryDef(this)) {
            throw new IllegalArgumentException(this.getResourceString(1073741846));
        }
    }

    /**
     * Returns a generated alias only when the table's name collides, ignoring case, with the name
     * or alias of another reference (ignoreTable excluded); otherwise it returns null, meaning no
     * alias.
     */
    private String generateTableAliasIfNeeded(TableReferenceImpl ignoreTable, TableInfo tableInfo) {
        String tableNameCandidate = tableInfo.getName();
        return this.doesTableNameCollide(ignoreTable, tableNameCandidate)
                ? this.m_tableAliasGenerator.generateAlias(tableNameCandidate, true)
                : null;
    }

    /**
     * The field's qualified result-set name is compared with every other field's; only a clash
     * produces an alias, which is built from the column name.
     */
    private String generateFieldColumnAliasIfNeeded(QueryFieldImpl field) {
        return this.doesFieldNameCollide(field, field.getQualifiedResultSetName())
                ? this.m_fieldAliasGenerator.generateAlias(field.getColumn().getName(), true)
                : null;
    }

    /**
     * Literal fields always get an alias based on "expr".
     */
    private String generateFieldLiteralAlias() {
        return this.m_fieldAliasGenerator.generateAlias("expr", true);
    }

    /**
     * The candidate is the aggregate's string, then "of", then the base name: for a type whose
     * string is Sum and a column AMOUNT it is SumofAMOUNT. Unlike the other alias calls, this one
     * passes false to the generator.
     */
    private String generateFieldAggregateAlias(String baseName, EAggregateType aggregateType) {
        String aggregateAliasCandidate = aggregateType.getString() + "of" + baseName;
        return this.m_fieldAliasGenerator.generateAlias(aggregateAliasCandidate, false);
    }

    /**
     * Case-insensitive match of the candidate against each other reference's table name and alias;
     * ignoreTable, which may be null, is skipped.
     */
    private boolean doesTableNameCollide(TableReferenceImpl ignoreTable, String tableNameCandidate) {
        assert tableNameCandidate != null;

        Iterator iterator = this.m_tables.iterator();

        TableReferenceImpl table;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            table = (TableReferenceImpl) iterator.next();
        } while (table == ignoreTable
                || !tableNameCandidate.equalsIgnoreCase(table.getTableName())
                        && !tableNameCandidate.equalsIgnoreCase(table.getTableAlias()));

        return true;
    }

    /**
     * Case-insensitive match of the candidate against each other field's qualified result-set
     * name; ignoreField, which may be null, is skipped.
     */
    private boolean doesFieldNameCollide(QueryFieldImpl ignoreField, String fieldNameCandidate) {
        assert fieldNameCandidate != null;

        Iterator iterator = this.m_fields.iterator();

        QueryFieldImpl field;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            field = (QueryFieldImpl) iterator.next();
        } while (field == ignoreField
                || !fieldNameCandidate.equalsIgnoreCase(field.getQualifiedResultSetName()));

        return true;
    }

    public boolean isModified() {
        return super.isModified();
    }

    /**
     * Cached SQL is cleared only when marking the definition modified with removeGeneratedSQL
     * true; clearing the modified flag never touches the caches.
     */
    private void setModified(boolean value, boolean removeGeneratedSQL) {
        super.setModified(value);
        if (value && removeGeneratedSQL) {
            this.m_generatedMetaDataSQL = null;
            this.m_generatedSQL = null;
        }

    }

    /**
     * The public form keeps the generated SQL caches.
     */
    public void setModified(boolean value) {
        this.setModified(value, false);
    }

    /**
     * A null catalog, schema or package falls back to the driver's default and then to the empty
     * string, so the non-null precondition of findSourcePackage holds. The result is never null: a
     * missing package, an empty lookup or a logged SQLException all give an empty array.
     */
    ProcedureInfo[] findSourceProcedure(String catalog, String schema, String packageName, String procedure) {
        ProcedureInfo[] procedureList = null;

        try {
            if (catalog == null) {
                catalog = this.getJDBCInfo().getDefaultCatalogName();
            }

            if (catalog == null) {
                catalog = "";
            }

            if (schema == null) {
                schema = this.getJDBCInfo().getDefaultSchemaName();
            }

            if (schema == null) {
                schema = "";
            }

            if (packageName == null) {
                packageName = this.getJDBCInfo().getDefaultPackageName();
            }

            if (packageName == null) {
                packageName = "";
            }

            PackageInfo packageInfo = this.findSourcePackage(catalog, schema, packageName);
            if (packageInfo != null) {
                procedureList = this.getJDBCInfo().getProcedureInfo(packageInfo, procedure);
                // retry with the trailing ';' suffix stripped
                if ((procedureList == null || procedureList.length == 0) && procedure.lastIndexOf(59) > -1) {
                    String nameWithoutSuffix = procedure.substring(0, procedure.lastIndexOf(59));
                    procedureList = this.getJDBCInfo().getProcedureInfo(packageInfo, nameWithoutSuffix);
                }
            }
        } catch (SQLException e) {
            this.getLogger().logException(e);
        }

        return procedureList != null ? procedureList : new ProcedureInfo[0];
    }

    /**
     * Reads the procedure name from the current SQL text, splits it into qualified pieces and
     * takes them from the right: procedure first, then package, schema and catalog as far as the
     * driver supports them and pieces remain. Among the candidate overloads, the first whose
     * parameter count equals the number of parsed call arguments becomes a new reference. Its
     * parameters get literals, external parameters or defined names taken from the call. Returns
     * that reference's API, or null when no candidate fits.
     */
    public ProcedureReference parseSQL(JdbcQuery query) throws Exception {
        String procedureName = StoredProcParser.getProcedureName(this.getSQLText(query.getGroup(), false));
        String[] pieces = (new DBNameHelper(this.getJDBCInfo()))
                .parseQualifiedProcedureName(procedureName);
        String catalogName = null;
        String schemaName = null;
        String packageName = null;
        int currentPiece = pieces.length;
        procedureName = pieces[--currentPiece];
        // A package piece is read only when there are more pieces than the catalog and schema
        // slots the driver supports: more than three with both, more than two with one of them.
        // Example with both supported: CAT.SCH.PKG.PROC gives package PKG, schema SCH and catalog
        // CAT, while SCH.PROC gives schema SCH and no catalog. With neither supported, no package
        // is read.
        if (this.getJDBCInfo().supportsPackages()
                && ((this.getJDBCInfo().supportsCatalogs() && this.getJDBCInfo().supportsSchemas()
                        && pieces.length > 3)
                        || (!this.getJDBCInfo().supportsCatalogs() && this.getJDBCInfo().supportsSchemas()
                                && pieces.length > 2)
                        || (this.getJDBCInfo().supportsCatalogs() && !this.getJDBCInfo().supportsSchemas()
                                && pieces.length > 2))) {
            packageName = StringHelpers.toEmptyIfPossible(pieces[--currentPiece], true);
        }

        if (this.getJDBCInfo().supportsSchemas() && currentPiece > 0) {
            schemaName = StringHelpers.toEmptyIfPossible(pieces[--currentPiece], true);
        }

        if (this.getJDBCInfo().supportsCatalogs() && currentPiece > 0) {
            catalogName = StringHelpers.toEmptyIfPossible(pieces[--currentPiece], true);
        }

        ProcedureInfo[] procedures = this.findSourceProcedure(catalogName, schemaName, packageName, procedureName);
        StoredProcParser.ParsedParameterInfo[] parsedParameters =
                StoredProcParser.parse(this.getSQLText(query.getGroup(), false));
        ProcedureReferenceImpl procedureReference = null;
        ProcedureInfo[] candidates = procedures;
        int candidateCount = procedures.length;

        // Parameter count alone selects the overload; the first candidate with a matching count
        // wins and the loop stops.
        for (int index = 0; index < candidateCount; ++index) {
            ProcedureInfo procedure = candidates[index];
            if (parsedParameters.length == procedure.getParameterCount()) {
                procedureReference = new ProcedureReferenceImpl(this, procedure.getName(),
                        procedure.getPackage().getSchema().getCatalog().getName(),
                        procedure.getPackage().getSchema().getName(), procedure.getPackage().getName(),
                        procedure.getSignature());
                ParameterInfo[] parameters = this.getJDBCInfo().getParameters(procedure);

                for (int i = 0; i < parameters.length; ++i) {
                    ParameterReferenceImpl parameterReference = procedureReference.addParameter(parameters[i], i,
                            (JDBC) query.getDataSource(), query.getName());
                    // For each parameter, a literal in the call becomes its literal value.
                    // Otherwise an input parameter gets a new external parameter named by the call
                    // text, with the parameter's SQL type. An output parameter with a target in
                    // the call gets that target as its defined name. Each setter marks the
                    // definition modified and fires queryModified.
                    if (parsedParameters[i].isLiteral()) {
                        String inputValue = parsedParameters[i].getInputParameterValue();
                        if (inputValue != null) {
                            this.setLiteralValue(parameterReference, inputValue);
                        }
                    } else if (parameterReference.isInput()) {
                        String inputValue = parsedParameters[i].getInputParameterValue();
                        if (inputValue != null) {
                            this.setExternalParameter(parameterReference,
                                    new ExternalParameterImpl(parameterReference.getSQLType(),
                                            parameterReference.getSQLTypeName(), inputValue));
                        }
                    }

                    if (parameterReference.isOutput()) {
                        String outputValue = parsedParameters[i].getOutputParameterValue();
                        if (outputValue != null) {
                            this.setDefinedName(parameterReference, outputValue);
                        }
                    }
                }
                break;
            }
        }

        return procedureReference != null ? procedureReference.getAPI() : null;
    }

    /**
     * Legacy definitions are converted first. Then every parameter carrying an external parameter
     * name is linked to the registered external parameter of that name. When none matches, a new
     * one is built from the parameter's SQL type and the name, without being added to this
     * definition's list.
     */
    public void setStoredProcedureParameters(JdbcQuery query) throws Exception {
        if (this.m_isLegacy) {
            this.setLegacyStoredProcedureParameters(query);
        }

        if (this.getStoredProcedure() != null) {
            for (int i = 0; i < this.getStoredProcedure().getParameterCount(); ++i) {
                ParameterReferenceImpl parameterRef = this.getStoredProcedure().getParameter(i);
                String externalParameterName = parameterRef.getExternalParameterName();
                if (externalParameterName != null && externalParameterName.length() > 0) {
                    Iterator iterator = this.getExternalParameters().iterator();

                    while (iterator.hasNext()) {
                        ExternalParameterImpl externalParameter = (ExternalParameterImpl) iterator.next();
                        if (StringHelpers.equals(externalParameter.getName(), externalParameterName, true)) {
                            parameterRef.setExternalParameter(externalParameter);
                            break;
                        }
                    }

                    if (parameterRef.getExternalParameter() == null) {
                        assert false
                                : "We should always find the external parameter, but we didn't for "
                                        + externalParameterName;

                        parameterRef.setExternalParameter(new ExternalParameterImpl(parameterRef.getSQLType(),
                                parameterRef.getSQLTypeName(), externalParameterName));
                    }
                }
            }
        }

    }

    /**
     * Requires the signature's parameter count to equal the reference's, and throws a bare
     * Exception otherwise. Parsed call arguments are then assigned in order, skipping the first
     * argument when there are more arguments than signature parameters. Example: a signature count
     * of 2 with three parsed arguments maps arguments 1 and 2 to parameters 0 and 1. Result-set
     * and return parameters use up an index but receive nothing. The legacy flag is cleared even
     * when the query text is empty.
     */
    private void setLegacyStoredProcedureParameters(JdbcQuery query) throws Exception {
        if (query.getQuery() != null && query.getQuery().length() > 0) {
            int sigParmCount = StoredProcParser
                    .getParameterCountFromSignature(this.getStoredProcedure().getSignature());
            if (sigParmCount != this.getStoredProcedure().getParameterCount()) {
                throw new Exception();
            }

            StoredProcParser.ParsedParameterInfo[] parsedParameters = StoredProcParser.parse(query.getQuery());
            int parameterIndex = 0;

            for (int i = 0; i < parsedParameters.length; ++i) {
                if (i != 0 || parsedParameters.length <= sigParmCount) {
                    StoredProcParser.ParsedParameterInfo parsedParameter = parsedParameters[i];
                    ParameterReferenceImpl parameterReference = this.getStoredProcedure().getParameter(parameterIndex++);
                    if (!parameterReference.isResultSet() && !parameterReference.isReturn()) {
                        if (parsedParameter.isLiteral()) {
                            parameterReference.setLiteralValue(parsedParameter.getInputParameterValue());
                        } else if (parameterReference.isInput()) {
                            parameterReference.setExternalParameterName(parsedParameter.getInputParameterValue());
                        }

                        if (parameterReference.isOutput()) {
                            parameterReference.setDefinedName(parsedParameter.getOutputParameterValue());
                        }
                    }
                }
            }
        }

        this.m_isLegacy = false;
    }

    /**
     * Throws when a reference with empty catalog and schema does not resolve in the metadata;
     * references that have a catalog or schema are not checked.
     */
    public void checkTables() throws Exception {
        Iterator iterator = this.m_tables.iterator();

        TableReferenceImpl table;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            table = (TableReferenceImpl) iterator.next();
        } while (!"".equals(table.getCatalog()) || !"".equals(table.getSchema())
                || this.findSourceTable(table) != null);

        throw new Exception("Invalid table found");
    }

    /**
     * For a legacy definition, a reference with empty catalog and schema that does not resolve is
     * repointed at the same table name in the driver's default catalog and schema. It is marked
     * invalid when the default schema or the table is missing. Every other reference is
     * synchronized normally, and the legacy flag is cleared afterwards.
     */
    public void updateTables() {
        JDBCInfo jdbcInfo = this.getJDBCInfo();
        SchemaInfo defaultSchema = null;

        // Resolved once before the loop; a failure leaves it null, which marks each such legacy
        // table invalid.
        try {
            defaultSchema = this.findSourceSchema(jdbcInfo.getDefaultCatalogName(), jdbcInfo.getDefaultSchemaName());
        } catch (SQLException e) {
            // the default schema stays unresolved
        }

        Iterator iterator = this.m_tables.iterator();

        while (iterator.hasNext()) {
            TableReferenceImpl table = (TableReferenceImpl) iterator.next();
            if (this.m_isLegacy && "".equals(table.getCatalog()) && "".equals(table.getSchema())
                    && this.findSourceTable(table) == null) {
                try {
                    if (defaultSchema != null) {
                        TableInfo tableInfo = this.findSourceTable(jdbcInfo.getDefaultCatalogName(),
                                jdbcInfo.getDefaultSchemaName(), table.getTableName());
                        if (tableInfo != null) {
                            this.updateTable(table, tableInfo);
                        } else {
                            table.setValid(false);
                        }
                    } else {
                        table.setValid(false);
                    }
                } catch (SQLException e) {
                    table.setValid(false);
                    this.getLogger().logException(e);
                }
            } else {
                this.synchronizeTable(table);
            }
        }

        this.m_isLegacy = false;
    }

    /**
     * Looks in the current package for a procedure with the stored name and a matching parameter
     * list. When none is found, it moves the current package to the default one holding a
     * procedure of that name and looks again. A match replaces the current reference through
     * setStoredProcedure, which rebuilds the parameters from metadata, so bindings on the old
     * reference are not carried over.
     */
    public void updateStoredProcedure(String selectedProcedureName) throws SQLException {
        ProcedureInfo newProcedure = this.getNewProcedure();
        if (newProcedure == null) {
            this.updateProcedureCatalogSchemaPackage();
            newProcedure = this.getNewProcedure();
        }

        if (newProcedure != null) {
            this.setStoredProcedure(newProcedure);
            this.setModified(true, false);
        }

    }

    /**
     * Matches by name and then in one of two cases. In the first, the new signature fails the
     * indexOf test and the old signature must have nothing between its parentheses. In the second,
     * the texts between the first parentheses of both signatures must be equal.
     */
    private ProcedureInfo getNewProcedure() throws SQLException {
        ProcedureInfo[] procedures;
        int count = (procedures = this.getJDBCInfo().getProcedures(this.getCurrentSourcePackage())).length;

        for (int index = 0; index < count; ++index) {
            ProcedureInfo procedureInfo = procedures[index];
            String newSignature = procedureInfo.getSignature();
            String oldSignature = this.getStoredProcedure().getSignature();
            if (StringHelpers.equals(procedureInfo.getName(), this.getStoredProcedure().getName())
                    && (newSignature.indexOf(40) < 0
                            && oldSignature.substring(oldSignature.indexOf("(") + 1, oldSignature.indexOf(")"))
                                    .equals("")
                            || newSignature.indexOf(40) >= 0
                                    && newSignature.substring(newSignature.indexOf("(") + 1, newSignature.indexOf(")"))
                                            .equals(oldSignature.substring(oldSignature.indexOf("(") + 1,
                                                    oldSignature.indexOf(")"))))) {
                return procedureInfo;
            }
        }

        return null;
    }

    /**
     * Acts only when the driver's default catalog, schema and package resolve. Among the
     * procedures found there under the stored name, the first exact name match makes its package
     * the current one, which also updates schema and catalog and fires their events. An
     * SQLException is logged.
     */
    private void updateProcedureCatalogSchemaPackage() {
        JDBCInfo jdbcInfo = this.getJDBCInfo();
        ProcedureReferenceImpl procedureReference = this.getStoredProcedure();

        try {
            if (this.findSourcePackage(jdbcInfo.getDefaultCatalogName(), jdbcInfo.getDefaultSchemaName(), jdbcInfo.getDefaultPackageName()) != null) {
                ProcedureInfo[] procedures;
                int count = (procedures = this.findSourceProcedure(
                        jdbcInfo.getDefaultCatalogName(), jdbcInfo.getDefaultSchemaName(),
                        jdbcInfo.getDefaultPackageName(), procedureReference.getName())).length;

                for (int index = 0; index < count; ++index) {
                    ProcedureInfo procedureInfo = procedures[index];
                    if (this.getStoredProcedure().getName().equals(procedureInfo.getName())) {
                        this.setCurrentSourcePackage(procedureInfo.getPackage());
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            this.getLogger().logException(e);
        }

    }

    /**
     * Narrows the name matches to the one whose signature equals the given signature, ignoring
     * case; returns null when none does.
     */
    ProcedureInfo findSourceProcedure(String catalog, String schema, String packageName,
            String procedureName, String signature) {
        ProcedureInfo[] procedures;
        int count = (procedures = this.findSourceProcedure(catalog, schema, packageName, procedureName)).length;

        for (int index = 0; index < count; ++index) {
            ProcedureInfo procedureInfo = procedures[index];
            if (signature.equalsIgnoreCase(procedureInfo.getSignature())) {
                return procedureInfo;
            }
        }

        return null;
    }

    private ProcedureInfo findSourceProcedure(ProcedureReferenceImpl procedureRef) {
        return this.findSourceProcedure(procedureRef.getCatalog(), procedureRef.getSchema(),
                procedureRef.getPackage(), procedureRef.getName(), procedureRef.getSignature());
    }

    /**
     * Resolves the schema, then matches the package name exactly; returns null on any miss or a
     * logged SQLException. All three arguments must be non-null.
     */
    PackageInfo findSourcePackage(String catalog, String schema, String packageName) {
        assert catalog != null && schema != null && packageName != null;

        SchemaInfo schemaInfo = this.findSourceSchema(catalog, schema);
        if (schemaInfo != null) {
            try {
                PackageInfo[] packages;
                int count = (packages = this.getJDBCInfo().getPackages(schemaInfo)).length;

                for (int index = 0; index < count; ++index) {
                    PackageInfo packageInfo = packages[index];
                    if (packageName.equals(packageInfo.getName())) {
                        return packageInfo;
                    }
                }
            } catch (SQLException e) {
                this.getLogger().logException(e);
            }
        }

        return null;
    }

    /**
     * Select queries report -1 whatever is stored.
     */
    int getResultSet() {
        return this.isStoredProcQuery() ? this.m_resultSet : -1;
    }

    /**
     * Stored-procedure queries get the live list. Select queries get a new list: the registered
     * parameters first, then each field's parameters whose names are not yet present (exact,
     * case-sensitive), so the first parameter of a name wins. Example: registered p1 plus fields
     * using p1 and p2 give [p1, p2], with the registered p1.
     */
    ShareableList<?, ExternalParameterImpl> getExternalParameters() {
        if (this.isStoredProcQuery()) {
            return this.m_externalParameters;
        } else {
            ShareableArrayList externalParameters = new ShareableArrayList();
            HashSet externalParameterNames = new HashSet();
            Iterator iterator = this.m_externalParameters.iterator();

            while (iterator.hasNext()) {
                ExternalParameterImpl parameter = (ExternalParameterImpl) iterator.next();
                externalParameterNames.add(parameter.getName());
                externalParameters.add(parameter);
            }

            iterator = this.m_fields.iterator();

            while (iterator.hasNext()) {
                QueryFieldImpl field = (QueryFieldImpl) iterator.next();
                Iterator paramIterator = field.getExternalParameters().iterator();

                while (paramIterator.hasNext()) {
                    ExternalParameterImpl externalParameter = (ExternalParameterImpl) paramIterator.next();
                    if (!externalParameterNames.contains(externalParameter.getName())) {
                        externalParameterNames.add(externalParameter.getName());
                        externalParameters.add(externalParameter);
                    }
                }
            }

            return externalParameters;
        }
    }

    /**
     * Replaces the list with a filtered copy; null leaves it empty.
     */
    public void setExternalParameters(ShareableArrayList<ExternalParameterImpl> externalParameters) {
        this.m_externalParameters = new ShareableArrayList();
        if (externalParameters != null) {
            Iterator iterator = externalParameters.iterator();

            while (iterator.hasNext()) {
                ExternalParameterImpl parameter = (ExternalParameterImpl) iterator.next();
                if (this.isValidReportParamName(parameter.getName())) {
                    this.m_externalParameters.add(parameter);
                }
            }
        }

    }

    /**
     * Skips parameters already present (by equals) and names that fail isValidReportParamName.
     */
    void addExternalParameter(ExternalParameterImpl parameter) {
        if (!this.m_externalParameters.contains(parameter)
                && this.isValidReportParamName(parameter.getName())) {
            this.m_externalParameters.add(parameter);
        }

    }

    private List<String> getDefinedNames() {
        return this.m_definedNames;
    }

    /**
     * Keeps the passed list itself, not a copy; null becomes a new empty list.
     */
    public void setDefinedNames(List<String> definedNames) {
        if (definedNames == null) {
            this.m_definedNames = new ArrayList();
        } else {
            this.m_definedNames = definedNames;
        }

    }

    /**
     * Adds each name once; duplicates are ignored.
     */
    void addDefinedName(String definedName) {
        if (!this.m_definedNames.contains(definedName)) {
            this.m_definedNames.add(definedName);
        }

    }

    /**
     * Marks the definition modified but keeps the generated SQL caches, then fires queryModified.
     */
    void setResultSet(int resultSet) {
        if (this.m_resultSet != resultSet) {
            this.m_resultSet = resultSet;
            this.setModified(true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * Kills any previous reference, then builds one with a parameter reference for each metadata
     * parameter, in order. An SQLException while reading the parameters leaves no procedure at
     * all. Either way the definition is marked modified and generated SQL is dropped.
     */
    void setStoredProcedure(ProcedureInfo procedure) {
        if (this.m_currentStoredProcedureReference != null) {
            this.m_currentStoredProcedureReference.kill();
        }

        if (procedure != null) {
            this.m_currentStoredProcedureReference =
                    new ProcedureReferenceImpl(this, procedure.getName(),
                            procedure.getPackage().getSchema().getCatalog().getName(),
                            procedure.getPackage().getSchema().getName(), procedure.getPackage().getName(),
                            procedure.getSignature());

            try {
                ParameterInfo[] parameters = this.getJDBCInfo().getParameters(procedure);

                for (int i = 0; i < parameters.length; ++i) {
                    this.m_currentStoredProcedureReference.addParameter(parameters[i], i, this.m_source, this.getName());
                }
            } catch (SQLException e) {
                this.m_currentStoredProcedureReference = null;
                this.getLogger().logException(e);
            }
        } else {
            this.m_currentStoredProcedureReference = null;
        }

        this.setModified(true, true);
        this.m_listeners.fireQueryModified();
    }

    ProcedureReferenceImpl getStoredProcedure() {
        return this.m_currentStoredProcedureReference;
    }

    /**
     * Compares before setting, so an unchanged literal fires nothing.
     */
    void setLiteralValue(ParameterReferenceImpl paramRef, String literalValue)
            throws IllegalArgumentException {
        this.validate(paramRef);
        if (!StringHelpers.equals(literalValue, paramRef.getLiteralValue())) {
            paramRef.setLiteralValue(literalValue);
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * Identity comparison: a different object with the same name still counts as a change. The new
     * parameter is also registered in this definition's list when its name passes the check.
     */
    void setExternalParameter(ParameterReferenceImpl paramRef,
            ExternalParameterImpl externalParameter) throws IllegalArgumentException {
        this.validate(paramRef);
        if (externalParameter != paramRef.getExternalParameter()) {
            paramRef.setExternalParameter(externalParameter);
            this.addExternalParameter(paramRef.getExternalParameter());
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * The incoming name is normalized with toNullIfPossible before comparing. After setting, the
     * name as the reference now stores it is added to the defined names.
     */
    void setDefinedName(ParameterReferenceImpl paramRef, String definedName)
            throws IllegalArgumentException {
        this.validate(paramRef);
        if (!StringHelpers.equals(StringHelpers.toNullIfPossible(definedName, true),
                paramRef.getDefinedName())) {
            paramRef.setDefinedName(definedName);
            this.addDefinedName(paramRef.getDefinedName());
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * What is cleared depends on the current mode: a built model loses its procedure, fields,
     * joins and tables and gets result set -1, while a custom query loses only its custom text.
     * The query kind is set either way. With resetSQL true nothing is marked or fired, leaving
     * that to the caller (setCustomSQL).
     */
    private void reset(boolean isStoredProcQuery, boolean resetSQL) {
        if (!this.isCustomSQL()) {
            this.m_currentStoredProcedureReference = null;
            this.m_fields.clear();
            this.m_joinConditions.clear();
            this.m_resultSet = -1;
            this.m_tables.clear();
        } else {
            this.m_customSQL = null;
        }

        this.m_isStoredProcQuery = isStoredProcQuery;
        if (!resetSQL) {
            this.setModified(true, true);
            this.m_listeners.fireQueryModified();
        }

    }

    /**
     * Guards the procedure-only API calls: throws IllegalStateException for select queries.
     */
    private void checkNotSelect() throws IllegalStateException {
        if (this.isSelectQuery()) {
            throw new IllegalStateException(this.getResourceString(1073741832));
        }
    }

    /**
     * Guards the select-only API calls: throws IllegalStateException for stored-procedure queries.
     */
    private void checkNotStoredProc() throws IllegalStateException {
        if (this.isStoredProcQuery()) {
            throw new IllegalStateException(this.getResourceString(1073741831));
        }
    }

    /**
     * Throws when any field is a wildcard; the API refuses to change aggregation in that case.
     */
    private void checkNotHasWildcardField() {
        Iterator iterator = this.m_fields.iterator();

        QueryFieldImpl field;
        do {
            if (!iterator.hasNext()) {
                return;
            }

            field = (QueryFieldImpl) iterator.next();
        } while (!field.isWildcard());

        throw new IllegalStateException(this.getResourceString(1073741824));
    }

    /**
     * Guards structural API edits: throws while custom SQL is set.
     */
    private void checkNotCustom() throws IllegalStateException {
        if (this.isCustomSQL()) {
            throw new IllegalStateException(this.getResourceString(1073741833));
        }
    }

    void checkAlias(TableReferenceImpl table, String tableAlias) throws BadAliasException {
        assert this.getLogger().finest("Checking alias for " + table + ", " + tableAlias);
    }

    /**
     * A literal needs a non-empty alias, and a wildcard without an alias passes. Otherwise the
     * resulting column name (the alias, or else the column's name) must not equal any field's
     * qualified result-set name, ignoring case, or a duplicate-column BadAliasException is thrown.
     */
    void checkAlias(QueryFieldImpl field, String fieldAlias) throws BadAliasException {
        assert field != null && (fieldAlias == null || !field.isWildcard());

        if (field.isLiteral() && StringHelpers.isNullOrEmpty(fieldAlias)) {
            throw new BadAliasException(BadAliasException.eNullLiteralAlias);
        } else if (!field.isWildcard() || fieldAlias != null && fieldAlias.length() != 0) {
            String resultColumnName = !StringHelpers.isNullOrEmpty(fieldAlias)
                    ? fieldAlias
                    : field.getColumn().getName();
            if (resultColumnName != null) {
                Iterator iterator = this.m_fields.iterator();

                while (true) {
                    QueryFieldImpl otherField;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        otherField = (QueryFieldImpl) iterator.next();
                    } while (!resultColumnName.equalsIgnoreCase(otherField.getQualifiedResultSetName()));

                    throw new BadAliasException(BadAliasException.eDuplicateResultSetColumn);
                }
            }
        }
    }

    /**
     * Reacts only for references still in this definition, marking it modified and dropping
     * generated SQL.
     */
    void tableUpdated(TableReferenceImpl table) {
        if (this.m_tables.contains(table)) {
            this.setModified(true, true);
            this.m_listeners.fireTableUpdated(table.getAPI());
        }

    }

    /**
     * Column changes mark the definition modified but keep the generated SQL caches.
     */
    void columnUpdated(ColumnReferenceImpl column) {
        if (this.m_tables.contains(column.getTable())) {
            this.setModified(true, false);
            this.m_listeners.fireColumnUpdated(column.getAPI());
        }

    }

    void joinConditionUpdated(JoinConditionImpl joinCondition) {
        if (this.m_joinConditions.contains(joinCondition)) {
            this.setModified(true, true);
            this.m_listeners.fireJoinConditionUpdated(joinCondition.getAPI());
        }

    }

    /**
     * Skipped during an alias fixup (see m_fixingUpAlias); otherwise the alias is derived again
     * before the change is announced.
     */
    void fieldUpdated(QueryFieldImpl field) {
        if (!this.m_fixingUpAlias && this.m_fields.contains(field)) {
            this.fixupFieldAlias(field);
            this.setModified(true, true);
            this.m_listeners.fireFieldUpdated(field.getAPI());
        }

    }

    /**
     * Reads the group from the data source; getResourceString depends on it.
     */
    Group getGroup() {
        return this.m_source.getGroup();
    }

    /**
     * The resource lookup runs under the group's lock, which is released in finally even if the
     * lookup throws. With no group the result is null, so validation messages can be null.
     */
    String getResourceString(int id) {
        Group group = this.getGroup();
        String s = null;
        if (group != null) {
            group.getLock();

            try {
                s = Resources.getResources(this.getGroup()).getString(id);
            } finally {
                group.releaseLock();
            }
        }

        return s;
    }

    static {
        s_logger = new Logger();
    }

    /**
     * Raw read/write view: its setters write fields directly with no validation, no modified flag
     * and no events, and its add methods append without join rules or alias derivation. The list
     * views read the outer lists live.
     */
    private class RW extends DataQueryDefImpl.RW implements RWJDBCQueryDef {
        private final TableList m_tableList;
        private final QueryFieldList m_fieldList;
        private final JoinConditionList m_joinConditionList;

        private RW() {
            super();
            this.m_tableList = new TableList();
            this.m_fieldList = new QueryFieldList();
            this.m_joinConditionList = new JoinConditionList();
        }

        private JDBCQueryDefImpl getImpl() {
            return JDBCQueryDefImpl.this;
        }

        public JDBC getDataSource() {
            return JDBCQueryDefImpl.this.m_source;
        }

        public String getName() {
            return this.getImpl().getName();
        }

        /**
         * Raw flag, read back by isLegacy and consumed by updateTables and
         * setLegacyStoredProcedureParameters.
         */
        public void setLegacy(boolean legacy) {
            JDBCQueryDefImpl.this.m_isLegacy = legacy;
        }

        public boolean isStoredProcQuery() {
            return this.getImpl().isStoredProcQuery();
        }

        /**
         * Flips the kind without the reset, modified flag or events of the checked setter.
         */
        public void setIsStoredProcQuery(boolean isStoredProcQuery) {
            JDBCQueryDefImpl.this.m_isStoredProcQuery = isStoredProcQuery;
        }

        public boolean isSelectQuery() {
            return this.getImpl().isSelectQuery();
        }

        public boolean isCustomSQL() {
            return this.getImpl().isCustomSQL();
        }

        public void setCustomProperty(String id, String value) {
            this.getImpl().setCustomProperty(id, value);
        }

        public String getCustomSQL() {
            return JDBCQueryDefImpl.this.m_customSQL;
        }

        /**
         * Bypasses setCustomSQL: no reset, no DataSetCache check and no events.
         */
        public void setCustomSQL(String customSQL) {
            JDBCQueryDefImpl.this.m_customSQL = customSQL;
        }

        public String getGeneratedSQL() {
            return JDBCQueryDefImpl.this.m_generatedSQL;
        }

        /**
         * Fills the plain-SQL cache, so getSQLText returns this text until the next change that
         * drops generated SQL.
         */
        public void setGeneratedSQL(String sql) {
            JDBCQueryDefImpl.this.m_generatedSQL = sql;
        }

        public boolean isSuppressTables() {
            return JDBCQueryDefImpl.this.m_suppressTables;
        }

        public void setSuppressTables(boolean suppressTables) {
            JDBCQueryDefImpl.this.m_suppressTables = suppressTables;
        }

        public boolean isSuppressCatalogs() {
            return JDBCQueryDefImpl.this.m_suppressCatalogs;
        }

        public void setSuppressCatalogs(boolean suppressCatalogs) {
            JDBCQueryDefImpl.this.m_suppressCatalogs = suppressCatalogs;
        }

        public boolean isSuppressSchemas() {
            return JDBCQueryDefImpl.this.m_suppressSchemas;
        }

        public void setSuppressSchemas(boolean suppressSchemas) {
            JDBCQueryDefImpl.this.m_suppressSchemas = suppressSchemas;
        }

        public boolean isSuppressPackages() {
            return JDBCQueryDefImpl.this.m_suppressPackages;
        }

        public void setSuppressPackages(boolean suppressPackages) {
            JDBCQueryDefImpl.this.m_suppressPackages = suppressPackages;
        }

        public String getCurrentSourceCatalogName() {
            return JDBCQueryDefImpl.this.m_currentSourceCatalogName;
        }

        public void setCurrentSourceCatalogName(String currentSourceCatalogName) {
            JDBCQueryDefImpl.this.m_currentSourceCatalogName = currentSourceCatalogName;
        }

        public String getCurrentSourceSchemaName() {
            return JDBCQueryDefImpl.this.m_currentSourceSchemaName;
        }

        public void setCurrentSourceSchemaName(String currentSourceSchemaName) {
            JDBCQueryDefImpl.this.m_currentSourceSchemaName = currentSourceSchemaName;
        }

        public String getCurrentSourcePackageName() {
            return JDBCQueryDefImpl.this.m_currentSourcePackageName;
        }

        public void setCurrentSourcePackageName(String currentSourcePackageName) {
            JDBCQueryDefImpl.this.m_currentSourcePackageName = currentSourcePackageName;
        }

        public boolean isUsingAggregation() {
            return JDBCQueryDefImpl.this.m_usingAggregation;
        }

        /**
         * Raw write; existing field aliases are not derived again.
         */
        public void setUsingAggregation(boolean usingAggregation) {
            JDBCQueryDefImpl.this.m_usingAggregation = usingAggregation;
        }

        public List<RWTableReference> getTables() {
            return this.m_tableList;
        }

        /**
         * A null catalog or schema is stored as an empty string; the reference is added through
         * the unchecked addTable and its validity is set as given.
         */
        public RWTableReference addTable(String catalog, String schema, String table, String alias,
                ETableType type, boolean isValid) {
            TableReferenceImpl tableReference = this.getImpl().addTable(StringHelpers.toEmptyIfPossible(catalog),
                    StringHelpers.toEmptyIfPossible(schema), table, alias, type);
            tableReference.setValid(isValid);
            return tableReference.getRW();
        }

        /**
         * Installs a procedure reference and its catalog, schema and package names directly. The
         * resolved info objects are left as they were, and no previous reference is killed.
         */
        public void addProcedure(String catalog, String schema, String packageName, String procedureName,
                String signature, boolean isValid) {
            ProcedureReferenceImpl procedureReference = new ProcedureReferenceImpl(this.getImpl(), procedureName,
                    catalog, schema, packageName, signature);
            procedureReference.getRW().setValid(isValid);
            JDBCQueryDefImpl.this.m_currentSourceCatalogName = catalog;
            JDBCQueryDefImpl.this.m_currentSourceSchemaName = schema;
            JDBCQueryDefImpl.this.m_currentSourcePackageName = packageName;
            JDBCQueryDefImpl.this.m_currentStoredProcedureReference = procedureReference;
        }

        public List<RWJoinCondition> getJoinConditions() {
            return this.m_joinConditionList;
        }

        /**
         * Appended without validateJoinCondition, so loaded joins are not checked for duplicates,
         * inverses or cycles.
         */
        public RWJoinCondition addJoinCondition(RWColumnReference leftColumn, RWColumnReference rightColumn,
                EJoinType joinType, EJoinOperator joinOperator) {
            JoinConditionImpl joinCondition =
                    new JoinConditionImpl(this.getImpl(), ColumnReferenceImpl.fromRW(leftColumn),
                            ColumnReferenceImpl.fromRW(rightColumn), joinType, joinOperator, false);
            JDBCQueryDefImpl.this.m_joinConditions.add(joinCondition);
            return joinCondition.getRW();
        }

        public List<RWQueryField> getFields() {
            return this.m_fieldList;
        }

        /**
         * Appended as is, with no alias derivation and no aggregation change; the saved
         * aggregateAlias flag is restored.
         */
        public RWQueryField addField(RWColumnReference column, EAggregateType aggregateType,
                ESortType sortType, boolean isVisible, String alias, boolean aggregateAlias) {
            QueryFieldImpl queryField =
                    new QueryFieldImpl(this.getImpl(), ColumnReferenceImpl.fromRW(column), aggregateType, sortType,
                            isVisible, alias, false);
            queryField.setAggregateAlias(aggregateAlias);
            JDBCQueryDefImpl.this.m_fields.add(queryField);
            return queryField.getRW();
        }

        public RWQueryField addField(String literalValue, EAggregateType aggregateType, ESortType sortType,
                boolean isVisible, String alias, boolean aggregateAlias) {
            QueryFieldImpl queryField =
                    new QueryFieldImpl(this.getImpl(), literalValue, aggregateType, sortType, isVisible,
                            alias);
            queryField.setAggregateAlias(aggregateAlias);
            JDBCQueryDefImpl.this.m_fields.add(queryField);
            return queryField.getRW();
        }

        public RWQueryField addField(RWTableReference table, EAggregateType aggregateType, ESortType sortType,
                boolean isVisible) {
            QueryFieldImpl queryField =
                    new QueryFieldImpl(this.getImpl(), TableReferenceImpl.fromRW(table), aggregateType,
                            sortType, isVisible, false);
            JDBCQueryDefImpl.this.m_fields.add(queryField);
            return queryField.getRW();
        }

        /**
         * Runs fixupFieldAlias over all fields, which the add methods of this view skip.
         */
        public void fixupFieldAliases() {
            this.getImpl().fixupFieldAliases();
        }

        public RWProcedureReference getStoredProcedure() {
            return JDBCQueryDefImpl.this.m_currentStoredProcedureReference.getRW();
        }

        public int getResultSet() {
            return JDBCQueryDefImpl.this.m_resultSet;
        }

        public void setResultSet(int resultSet) {
            JDBCQueryDefImpl.this.m_resultSet = resultSet;
        }

        /**
         * Matches catalog, schema and name, plus the alias either as given or after normalizing it
         * with toNullIfPossible.
         */
        public RWTableReference findTable(String catalog, String schema, String table, String alias) {
            Iterator iterator = JDBCQueryDefImpl.this.m_tables.iterator();

            TableReferenceImpl tableReference;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                tableReference = (TableReferenceImpl) iterator.next();
            } while (!StringHelpers.equals(catalog, tableReference.getCatalog())
                    || !StringHelpers.equals(schema, tableReference.getSchema())
                    || !StringHelpers.equals(table, tableReference.getTableName())
                    || !StringHelpers.equals(alias, tableReference.getTableAlias())

                            && !StringHelpers.equals(StringHelpers.toNullIfPossible(alias, true),
                                    tableReference.getTableAlias()));

            return tableReference.getRW();
        }

        /**
         * A literal field matches by its literal value, any other field by the identity of its
         * column; the alias must match as well.
         */
        public RWQueryField findField(RWColumnReference column, String literalValue, String alias) {
            Iterator iterator = JDBCQueryDefImpl.this.m_fields.iterator();

            QueryFieldImpl queryField;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                queryField = (QueryFieldImpl) iterator.next();
            } while (!((queryField.isLiteral()
                    ? StringHelpers.equals(literalValue, queryField.getLiteralValue(), true)
                    : column != null && ColumnReferenceImpl.fromRW(column) == queryField.getColumn())
                    && StringHelpers.equals(alias, queryField.getAlias(), true, false, true)));

            return queryField.getRW();
        }

        public boolean isLegacy() {
            return JDBCQueryDefImpl.this.m_isLegacy;
        }

        /**
         * Live read-only views: each get wraps the element currently at that index, and size
         * follows the outer list.
         */
        private class JoinConditionList extends AbstractList<RWJoinCondition> {
            private JoinConditionList() {
            }

            @Override
            public RWJoinCondition get(int index) {
                return JDBCQueryDefImpl.this.m_joinConditions.get(index).getRW();
            }

            @Override
            public int size() {
                return JDBCQueryDefImpl.this.m_joinConditions.size();
            }
        }

        private class QueryFieldList extends AbstractList<RWQueryField> {
            private QueryFieldList() {
            }

            @Override
            public RWQueryField get(int index) {
                return JDBCQueryDefImpl.this.m_fields.get(index).getRW();
            }

            @Override
            public int size() {
                return JDBCQueryDefImpl.this.m_fields.size();
            }
        }

        private class TableList extends AbstractList<RWTableReference> {
            private TableList() {
            }

            @Override
            public RWTableReference get(int index) {
                return JDBCQueryDefImpl.this.m_tables.get(index).getRW();
            }

            @Override
            public int size() {
                return JDBCQueryDefImpl.this.m_tables.size();
            }
        }
    }

    /**
     * Public view. Structural select edits require a non-custom select query (checkNotCustom,
     * checkNotStoredProc), and procedure edits require a stored-procedure query (checkNotSelect);
     * the guarded calls then delegate to the checked methods of the outer class.
     */
    private class API extends DataQueryDefImpl.API implements com.f1j.data.jdbc.querydef.JDBCQueryDef {
        private final List<TableReference> m_tableList;
        private final List<JoinCondition> m_joinList;
        private final List<QueryField> m_fieldList;

        private API() {
            super();
            this.m_tableList = new TableList();
            this.m_joinList = new JoinConditionList();
            this.m_fieldList = new QueryFieldList();
        }

        private JDBCQueryDefImpl getImpl() {
            return JDBCQueryDefImpl.this;
        }

        public boolean isStoredProcQuery() {
            return this.getImpl().isStoredProcQuery();
        }

        public boolean isSelectQuery() {
            return this.getImpl().isSelectQuery();
        }

        public boolean isCustomSQL() {
            return this.getImpl().isCustomSQL();
        }

        public boolean isDataSetCacheQuery() {
            return this.getImpl().isDataSetCacheQuery();
        }

        /**
         * Throws IllegalStateException for a DataSetCache query.
         */
        public void setCustomSQL(String sql) {
            this.getImpl().setCustomSQL(sql);
        }

        /**
         * Always asks for the plain flavor, not the metadata SQL.
         */
        public String getSQLText(Group group) {
            return this.getImpl().getSQLText(group, false);
        }

        public JDBCInfo getJDBCInfo() {
            return this.getImpl().getJDBCInfo();
        }

        /**
         * Refused while custom SQL is set.
         */
        public void synchronize() throws SQLException {
            JDBCQueryDefImpl.this.checkNotCustom();
            this.getImpl().synchronize();
        }

        public CatalogInfo getCurrentSourceCatalog() {
            return this.getImpl().getCurrentSourceCatalog();
        }

        public void setCurrentSourceCatalog(CatalogInfo catalogInfo) {
            this.getImpl().setCurrentSourceCatalog(catalogInfo);
        }

        public SchemaInfo getCurrentSourceSchema() {
            return this.getImpl().getCurrentSourceSchema();
        }

        public void setCurrentSourceSchema(SchemaInfo schemaInfo) {
            this.getImpl().setCurrentSourceSchema(schemaInfo);
        }

        public PackageInfo getCurrentSourcePackage() {
            return this.getImpl().getCurrentSourcePackage();
        }

        public void setCurrentSourcePackage(PackageInfo packageInfo) {
            this.getImpl().setCurrentSourcePackage(packageInfo);
        }

        public boolean isLegacy() {
            return this.getImpl().isLegacy();
        }

        public boolean isSuppressCatalogs() {
            return this.getImpl().isSuppressCatalogs();
        }

        public void setSuppressCatalogs(boolean suppressCatalogs) {
            this.getImpl().setSuppressCatalogs(suppressCatalogs);
        }

        public boolean isSuppressSchemas() {
            return this.getImpl().isSuppressSchemas();
        }

        public void setSuppressSchemas(boolean suppressSchemas) {
            this.getImpl().setSuppressSchemas(suppressSchemas);
        }

        public boolean isSuppressPackages() {
            return this.getImpl().isSuppressPackages();
        }

        public void setSuppressPackages(boolean suppressPackages) {
            this.getImpl().setSuppressPackages(suppressPackages);
        }

        public boolean isSuppressTables() {
            return this.getImpl().isSuppressTables();
        }

        public void setSuppressTables(boolean suppressTables) {
            this.getImpl().setSuppressTables(suppressTables);
        }

        public boolean isUsingAggregation() {
            return this.getImpl().isUsingAggregation();
        }

        /**
         * Aggregation can change only on a non-custom select query with no wildcard field.
         */
        public void setUsingAggregation(boolean usingAggregation) throws IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            JDBCQueryDefImpl.this.checkNotHasWildcardField();
            this.getImpl().setUsingAggregation(usingAggregation);
        }

        public List<TableReference> getTables() {
            return this.m_tableList;
        }

        public void synchronizeTable(TableReference tableReference)
                throws SQLException, IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().synchronizeTable(TableReferenceImpl.fromAPI(tableReference));
        }

        public TableReference addTable(TableInfo tableInfo, String alias)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl().addTable(tableInfo, alias).getAPI();
        }

        public void updateTable(TableReference table, TableInfo tableInfo)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().updateTable(TableReferenceImpl.fromAPI(table), tableInfo);
        }

        public void removeTable(TableReference table) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().removeTable(TableReferenceImpl.fromAPI(table));
        }

        public List<JoinCondition> getJoinConditions() {
            return this.m_joinList;
        }

        public JoinCondition addJoinCondition(ColumnReference leftColumn, ColumnReference rightColumn,
                EJoinType joinType, EJoinOperator joinOperator)
                throws BadJoinConditionException, IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl()
                    .addJoinCondition(ColumnReferenceImpl.fromAPI(leftColumn),
                            ColumnReferenceImpl.fromAPI(rightColumn), joinType, joinOperator)
                    .getAPI();
        }

        public JoinCondition addJoinCondition(ColumnReference leftColumn, ColumnReference rightColumn)
                throws BadJoinConditionException, IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl()
                    .addJoinCondition(ColumnReferenceImpl.fromAPI(leftColumn),
                            ColumnReferenceImpl.fromAPI(rightColumn))
                    .getAPI();
        }

        public JoinCondition findJoinCondition(ColumnReference leftColumn, ColumnReference rightColumn)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            JoinConditionImpl joinCondition = this.getImpl()
                    .findJoinCondition(ColumnReferenceImpl.fromAPI(leftColumn),
                            ColumnReferenceImpl.fromAPI(rightColumn));
            return joinCondition != null ? joinCondition.getAPI() : null;
        }

        public EJoinType getJoinType(TableReference leftTable, TableReference rightTable)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl().getJoinType(TableReferenceImpl.fromAPI(leftTable),
                    TableReferenceImpl.fromAPI(rightTable));
        }

        public void updateJoinType(TableReference leftTable, TableReference rightTable, EJoinType joinType)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().updateJoinType(TableReferenceImpl.fromAPI(leftTable),
                    TableReferenceImpl.fromAPI(rightTable), joinType);
        }

        public void removeJoinCondition(JoinCondition joinCondition)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().removeJoinCondition(JoinConditionImpl.fromAPI(joinCondition));
        }

        public List<QueryField> getFields() {
            return this.m_fieldList;
        }

        public QueryField addField(ColumnReference column) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl().addField(ColumnReferenceImpl.fromAPI(column)).getAPI();
        }

        public QueryField addField(ColumnReference column, EAggregateType aggregateType, ESortType sortType,
                boolean isVisible, String alias) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl()
                    .addField(ColumnReferenceImpl.fromAPI(column), aggregateType, sortType, isVisible, alias)
                    .getAPI();
        }

        public QueryField addField(String literalValue) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl().addField(literalValue).getAPI();
        }

        public QueryField addField(String literalValue, EAggregateType aggregateType, ESortType sortType,
                boolean isVisible, String alias) throws IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl().addField(literalValue, aggregateType, sortType, isVisible, alias).getAPI();
        }

        public QueryField addField(TableReference tableReference)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl().addField(TableReferenceImpl.fromAPI(tableReference)).getAPI();
        }

        public QueryField addField(TableReference tableReference, EAggregateType aggregateType,
                ESortType sortType, boolean isVisible) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            return this.getImpl()
                    .addField(TableReferenceImpl.fromAPI(tableReference), aggregateType, sortType, isVisible)
                    .getAPI();
        }

        public void removeField(QueryField field) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().removeField(QueryFieldImpl.fromAPI(field));
        }

        public void moveField(QueryField field, int position)
                throws IndexOutOfBoundsException, IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotStoredProc();
            this.getImpl().moveField(QueryFieldImpl.fromAPI(field), position);
        }

        public int getMaxCriterionLevel() throws IllegalStateException {
            return this.getImpl().getMaxCriterionLevelCount();
        }

        public void addChangeListener(JDBCQueryDefChangeListener listener) {
            this.getImpl().addChangeListener(listener);
        }

        public void removeChangeListener(JDBCQueryDefChangeListener listener) {
            this.getImpl().removeChangeListener(listener);
        }

        public ProcedureReference getStoredProcedure() throws IllegalStateException {
            ProcedureReferenceImpl procedureReference = this.getImpl().getStoredProcedure();
            return procedureReference == null ? null : procedureReference.getAPI();
        }

        /**
         * Allowed only for a non-custom stored-procedure query; the previous reference is killed
         * and replaced.
         */
        public void setStoredProcedure(ProcedureInfo procedureInfo) throws IllegalStateException {
            JDBCQueryDefImpl.this.checkNotCustom();
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setStoredProcedure(procedureInfo);
        }

        public void setResultSet(int resultSet) {
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setResultSet(resultSet);
        }

        public int getResultSet() {
            return this.getImpl().getResultSet();
        }

        /**
         * Wraps each parameter's API object into a new list on every call.
         */
        public List<ExternalParameter> getExternalParameters() {
            ArrayList externalParameters = new ArrayList();
            Iterator iterator = this.getImpl().getExternalParameters().iterator();

            while (iterator.hasNext()) {
                ExternalParameterImpl externalParameter = (ExternalParameterImpl) iterator.next();
                externalParameters.add(externalParameter.getAPI());
            }

            return externalParameters;
        }

        /**
         * Returns the live defined-name list.
         */
        public List<String> getDefinedNames() {
            return this.getImpl().getDefinedNames();
        }

        public void setLiteralValue(ParameterReference paramRef, String literalValue)
                throws IllegalStateException, IllegalArgumentException {
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setLiteralValue(ParameterReferenceImpl.fromAPI(paramRef), literalValue);
        }

        public void setExternalParameter(ParameterReference paramRef,
                ExternalParameter externalParameter)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setExternalParameter(ParameterReferenceImpl.fromAPI(paramRef),
                    externalParameter != null ? ExternalParameterImpl.fromAPI(externalParameter) : null);
        }

        public void setExternalParameter(ParameterReference paramRef, int sqlType, String sqlTypeName,
                String name) throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setExternalParameter(ParameterReferenceImpl.fromAPI(paramRef),
                    new ExternalParameterImpl(sqlType, sqlTypeName, name));
        }

        public void setExternalParameter(ParameterReference paramRef, DataType dataType, String name,
                boolean isOptional, String defaultValue, boolean isReadonly, boolean isPassword) {
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setExternalParameter(ParameterReferenceImpl.fromAPI(paramRef),
                    new ExternalParameterImpl(dataType, name, isOptional, defaultValue, isReadonly, isPassword,
                            false));
        }

        public void setDefinedName(ParameterReference paramRef, String definedName)
                throws IllegalArgumentException, IllegalStateException {
            JDBCQueryDefImpl.this.checkNotSelect();
            this.getImpl().setDefinedName(ParameterReferenceImpl.fromAPI(paramRef), definedName);
        }

        /**
         * Unlike the reset inside setCustomSQL, this one marks the definition modified and fires
         * queryModified.
         */
        public void reset(boolean isStoredProcQuery) {
            this.getImpl().reset(isStoredProcQuery, false);
        }

        public boolean isReportParamNameValid(String parameterName) {
            return this.getImpl().isValidReportParamName(parameterName);
        }

        /**
         * Live read-only views over the outer lists, wrapping each element's API object.
         */
        private class JoinConditionList extends AbstractList<JoinCondition> {
            private JoinConditionList() {
            }

            @Override
            public JoinCondition get(int index) {
                return JDBCQueryDefImpl.this.m_joinConditions.get(index).getAPI();
            }

            @Override
            public int size() {
                return JDBCQueryDefImpl.this.m_joinConditions.size();
            }
        }

        private class QueryFieldList extends AbstractList<QueryField> {
            private QueryFieldList() {
            }

            @Override
            public QueryField get(int index) {
                return JDBCQueryDefImpl.this.m_fields.get(index).getAPI();
            }

            @Override
            public int size() {
                return JDBCQueryDefImpl.this.m_fields.size();
            }
        }

        private class TableList extends AbstractList<TableReference> {
            private TableList() {
            }

            @Override
            public TableReference get(int index) {
                return JDBCQueryDefImpl.this.m_tables.get(index).getAPI();
            }

            @Override
            public int size() {
                return JDBCQueryDefImpl.this.m_tables.size();
            }
        }
    }

    /**
     * Table aliases are checked against every reference's name and alias and limited to the
     * driver's maximum table-name length.
     */
    private class TableAliasGenerator extends AbstractAliasGenerator {
        private TableAliasGenerator() {
        }

        protected boolean exists(String alias) {
            return JDBCQueryDefImpl.this.doesTableNameCollide(null, alias);
        }

        protected int getMaxAliasLength() {
            return JDBCQueryDefImpl.this.getMaxTableAliasLength();
        }
    }

    /**
     * Field aliases are checked against every field's qualified result-set name and limited to the
     * driver's maximum column-name length.
     */
    private class FieldAliasGenerator extends AbstractAliasGenerator {
        private FieldAliasGenerator() {
        }

        protected boolean exists(String alias) {
            return JDBCQueryDefImpl.this.doesFieldNameCollide(null, alias);
        }

        protected int getMaxAliasLength() {
            return JDBCQueryDefImpl.this.getMaxFieldAliasLength();
        }
    }

    /**
     * Keeps listeners in a list plus an array snapshot that is rebuilt on each add or remove. The
     * fire methods iterate the snapshot, so listeners added or removed during a notification take
     * effect from the next one.
     */
    private final class ChangeListenerList {
        private final List<JDBCQueryDefChangeListener> m_listeners;
        private JDBCQueryDefChangeListener[] m_listenerCache;
        /**
         * While set, only queryModified is withheld; the specific events still fire.
         */
        private boolean m_suppressQueryModified;

        private ChangeListenerList() {
            this.m_listeners = new ArrayList();
            this.m_listenerCache = new JDBCQueryDefChangeListener[0];
        }

        public void addListener(JDBCQueryDefChangeListener listener) {
            if (listener != null) {
                this.m_listeners.add(listener);
                this.rebuildListenerCache();
            }

        }

        /**
         * Removes one occurrence; the snapshot is rebuilt only when something was actually
         * removed.
         */
        public void removeListener(JDBCQueryDefChangeListener listener) {
            if (this.m_listeners.remove(listener)) {
                this.rebuildListenerCache();
            }

        }

        public void fireQueryModified() {
            this.fireQueryModified(this.m_listenerCache);
        }

        /**
         * Each specific event notifies every listener in the snapshot, then fires queryModified
         * over that same snapshot, so both notifications reach the same set of listeners.
         */
        public void fireTableAdded(TableReference table) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.tableAdded(table);
            }

            this.fireQueryModified(listeners);
        }

        public void fireTableRemoved(TableReference table) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.tableRemoved(table);
            }

            this.fireQueryModified(listeners);
        }

        public void fireTableUpdated(TableReference table) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.tableUpdated(table);
            }

            this.fireQueryModified(listeners);
        }

        public void fireColumnUpdated(ColumnReference column) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.columnUpdated(column);
            }

            this.fireQueryModified(listeners);
        }

        public void fireJoinConditionAdded(JoinCondition joinCondition) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.joinConditionAdded(joinCondition);
            }

            this.fireQueryModified(listeners);
        }

        public void fireJoinConditionRemoved(JoinCondition joinCondition) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.joinConditionRemoved(joinCondition);
            }

            this.fireQueryModified(listeners);
        }

        public void fireJoinConditionUpdated(JoinCondition joinCondition) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.joinConditionUpdated(joinCondition);
            }

            this.fireQueryModified(listeners);
        }

        public void fireFieldAdded(QueryField field) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.fieldAdded(field);
            }

            this.fireQueryModified(listeners);
        }

        public void fireFieldRemoved(QueryField field) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.fieldRemoved(field);
            }

            this.fireQueryModified(listeners);
        }

        public void fireFieldMoved(QueryField field) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.fieldMoved(field);
            }

            this.fireQueryModified(listeners);
        }

        public void fireFieldUpdated(QueryField field) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.fieldUpdated(field);
            }

            this.fireQueryModified(listeners);
        }

        public void fireTableSynchronized(TableReference table) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.tableSynchronized(table);
            }

            this.fireQueryModified(listeners);
        }

        public void fireProcedureSynchronized(ProcedureReference procedureReference) {
            JDBCQueryDefChangeListener[] listeners;
            int count = (listeners = this.m_listenerCache).length;

            for (int index = 0; index < count; ++index) {
                JDBCQueryDefChangeListener listener = listeners[index];
                listener.procedureSynchronized(procedureReference);
            }

            this.fireQueryModified(listeners);
        }

        /**
         * Does nothing while suppression is on; otherwise every listener in the given snapshot
         * gets queryModified.
         */
        public void fireQueryModified(JDBCQueryDefChangeListener[] listenerCache) {
            if (!this.m_suppressQueryModified) {
                JDBCQueryDefChangeListener[] listeners = listenerCache;
                int count = listenerCache.length;

                for (int index = 0; index < count; ++index) {
                    JDBCQueryDefChangeListener listener = listeners[index];
                    listener.queryModified();
                }
            }

        }

        public void setSuppressQueryModified(boolean suppressQueryModified) {
            this.m_suppressQueryModified = suppressQueryModified;
        }

        /**
         * Replaces the snapshot with a fresh array, so an array handed to a notification in
         * progress is not changed.
         */
        public void rebuildListenerCache() {
            this.m_listenerCache =
                    this.m_listeners.toArray(new JDBCQueryDefChangeListener[this.m_listeners.size()]);
        }
    }
}
