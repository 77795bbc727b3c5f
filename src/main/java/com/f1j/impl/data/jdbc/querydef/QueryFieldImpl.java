/*
 * Represents one field of a JDBC query definition, which the constructors point at a single
 * column, a table wildcard or a literal, along with its alias, sort, aggregation, shown flag and
 * criteria stored by level. Callers reach it through two views: API, the public QueryField whose
 * mutators first reject killed fields, and RW, which reads and writes the fields directly. Each
 * setter checks the value with the owning query definition, adjusts column or table reference
 * counts, and then calls fieldUpdated so the owner can react to the change. Setting a criterion
 * through API also rebuilds the external parameter list from all criteria; kill() releases the
 * target and marks the field dead.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.BadAliasException;
import com.f1j.data.jdbc.querydef.BadCriterionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.Criterion;
import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.data.query.ParamParser;
import com.f1j.data.query.ParamParserImpl;
import com.f1j.data.query.ParameterInfo;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.CopyableImpl;
import com.f1j.util.Helpers;
import com.f1j.util.StringHelpers;

import java.sql.Types;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Deep copies are made by newInstance followed by copy, which maps referenced objects to their
 * copies in the same CopyInfo.
 */
final class QueryFieldImpl extends CopyableImpl<QueryFieldImpl> {
    // ////////////////////////////////////////////////////////////////////////
    // Fields
    // ////////////////////////////////////////////////////////////////////////

    private boolean m_dead = false;

    /**
     * One facade per field, so getAPI returns the same object each time and fromAPI can cast it
     * back to reach this instance.
     */
    private final API m_api = new API();

    /**
     * Same arrangement as m_api, for the RW view.
     */
    private final RW m_rw = new RW();

    /**
     * A non-null value is what makes isLiteral true; releaseReferences clears it when the field is
     * retargeted.
     */
    private String m_literalValue;

    /**
     * Null means no alias; setAliasHelper stores an empty string as null.
     */
    private String m_alias = null;

    /**
     * Cleared whenever setAlias changes the alias; set only through setAggregateAlias.
     */
    private boolean m_aggregateAlias = false;

    // only takes effect if m_queryDef is aggregating.
    private EAggregateType m_aggType;

    private boolean m_shown;

    private ESortType m_sortType;

    /**
     * Index is the criterion level; unused levels below the highest hold null, so size() - 1 is
     * the highest level slot, filled or not.
     */
    private CopyableArrayList<CriterionImpl> m_criteria = new CopyableArrayList<CriterionImpl>();

    /**
     * Derived data, cleared and rebuilt by updateParameters from m_criteria.
     */
    private CopyableArrayList<ExternalParameterImpl> m_parameters = new CopyableArrayList<ExternalParameterImpl>();

    /**
     * Reference counted: incremented when assigned and decremented in releaseReferences.
     */
    private ColumnReferenceImpl m_column;

    private TableReferenceImpl m_table;

    /**
     * Owner that validates values, checks aliases and is told of every change through
     * fieldUpdated.
     */
    private JDBCQueryDefImpl m_queryDef;

    // ////////////////////////////////////////////////////////////////////////
    // Object creation and manipulation
    // ////////////////////////////////////////////////////////////////////////

    static QueryFieldImpl fromAPI(QueryField gen_impl) throws ClassCastException {
        // A QueryField not created by this class fails the cast with ClassCastException; null maps
        // to null.
        return gen_impl == null ? null : ((API) gen_impl).getImpl();
    }

    /**
     * Same mapping as fromAPI, for the RW view.
     */
    static QueryFieldImpl fromRW(RWQueryField gen_impl) throws ClassCastException {
        return gen_impl == null ? null : ((RW) gen_impl).getImpl();
    }

    /**
     * Common setup for the column, literal and table constructors; each of them then sets its own
     * target.
     */
    private QueryFieldImpl(JDBCQueryDefImpl queryDef, EAggregateType aggType, ESortType sortType, boolean shown,
            String alias) {
        super();

        assert queryDef != null;

        m_queryDef = queryDef;
        m_aggType = aggType;
        m_sortType = sortType;
        m_shown = shown;

        // Goes through the helper so an empty alias is stored as null.
        setAliasHelper(alias);
    }

    // constructor for column
    QueryFieldImpl(JDBCQueryDefImpl queryDef, ColumnReferenceImpl column, EAggregateType aggType, ESortType sortType,
            boolean shown, String alias, boolean updateCount) {

        this(queryDef, aggType, sortType, shown, alias);

        assert column != null;

        // set column and adjust its ref count
        m_column = column;
        // The updateCount flag is passed straight to the column; the setters in this class pass
        // true.
        m_column.incrementReferenceCount(updateCount);

    }

    // constructor for literal
    QueryFieldImpl(JDBCQueryDefImpl queryDef, String literal, EAggregateType aggType, ESortType sortType,
            boolean shown, String alias) {

        this(queryDef, aggType, sortType, shown, alias);

        assert literal != null;

        // set the literal value
        m_literalValue = literal;
    }

    // constructor for table
    QueryFieldImpl(JDBCQueryDefImpl queryDef, TableReferenceImpl table, EAggregateType aggType, ESortType sortType,
            boolean shown, boolean updateCount) {

        // A table wildcard is given no alias, and API.setAlias later refuses one.
        this(queryDef, aggType, sortType, shown, null);

        assert table != null;

        // set the table and adjust its ref count
        m_table = table;
        m_table.incrementReferenceCount(updateCount);
    }

    protected QueryFieldImpl(QueryFieldImpl impl_src, CopyInfo info) {
        // Only hands the source and copy info to the base class; the field values are assigned in
        // copy().
        super(impl_src, info);
    }

    @Override
    public QueryFieldImpl newInstance(CopyInfo info) {
        return new QueryFieldImpl(this, info);
    }

    /**
     * Plain values are copied first, then the lists are cloned with the same CopyInfo, and finally
     * column, table and query definition are looked up as the copies already recorded in info.
     * m_dead is not copied, so the copy starts alive.
     */
    @Override
    public void copy(QueryFieldImpl impl_src, CopyInfo info) {
        m_literalValue = impl_src.m_literalValue;
        m_alias = impl_src.m_alias;
        m_aggType = impl_src.m_aggType;
        m_aggregateAlias = impl_src.m_aggregateAlias;
        m_shown = impl_src.m_shown;
        m_sortType = impl_src.m_sortType;

        // copy all of the lists
        m_criteria = Helpers.clone(impl_src.m_criteria, info);
        m_parameters = Helpers.clone(impl_src.m_parameters, info);

        super.copy(impl_src, info);

        // link up with the already made copies of the referenced objects
        m_column = Helpers.getDstCopy(impl_src.m_column, info);
        m_table = Helpers.getDstCopy(impl_src.m_table, info);
        // The copy belongs to the copied query definition, so its later validate and fieldUpdated
        // calls go to that copy.
        m_queryDef = Helpers.getDstCopy(impl_src.m_queryDef, info);
    }

    /**
     * With no CopyInfo this is plain identity. Otherwise it checks that impl matches this field's
     * values and criteria and that its column, table and query definition are the copies that info
     * maps this field's references to.
     */
    @Override
    public boolean equals(QueryFieldImpl impl, CopyInfo info) {
        if (info == null) {
            return this == impl;
        }

        return impl != null
                && (m_literalValue == null ? impl.m_literalValue == null : m_literalValue.equals(impl.m_literalValue))
                && (m_alias == null ? impl.m_alias == null : m_alias.equals(impl.m_alias))
                && m_aggType == impl.m_aggType && m_shown == impl.m_shown && m_sortType == impl.m_sortType
                && (m_criteria == null ? impl.m_criteria == null : m_criteria.equals(impl.m_criteria, info))
                && (m_parameters == null ? impl.m_parameters == null : m_parameters.equals(impl.m_parameters, info))
                && Helpers.getDstCopy(m_column, info) == impl.m_column
                && Helpers.getDstCopy(m_table, info) == impl.m_table
                && Helpers.getDstCopy(m_queryDef, info) == impl.m_queryDef;
    }

    @Override
    public String toString() {
        // Prefers the alias, then the column name, then the literal; a table wildcard without an
        // alias has none of these and yields null.
        return getAlias() != null ? getAlias() : getColumn() != null ? getColumn().getName() : getLiteralValue();
    }

    // ////////////////////////////////////////////////////////////////////////
    // Access methods
    // ////////////////////////////////////////////////////////////////////////

    // //////////////////////////
    // to external clients of impl objects
    // //////////////////////////
    API getAPI() {
        return m_api;
    }

    RWQueryField getRW() {
        return m_rw;
    }

    ColumnReferenceImpl getColumn() {
        return m_column;
    }

    /**
     * Validation runs before anything changes. Passing the current column does nothing: no count
     * change and no update. Otherwise the old target is released, the new column's count goes up
     * by one and the owner is notified; e.g. a literal field switched to column C loses its
     * literal and C's count rises by one.
     */
    void setColumn(ColumnReferenceImpl column) {
        m_queryDef.validate(column);
        if (column != m_column) {
            releaseReferences();
            // now we want to point to this new column, so increase the
            // total referenceCount
            m_column = column;
            m_column.incrementReferenceCount(true);

            // the shape of the query has changed, so trigger an update
            m_queryDef.fieldUpdated(this);
        }
    }

    TableReferenceImpl getTable() {
        return m_table;
    }

    /**
     * Works like setColumn: validate, then release the old target, count the new table and notify,
     * but only if the table differs.
     */
    void setTable(TableReferenceImpl table) {
        m_queryDef.validate(table);
        if (table != m_table) {
            releaseReferences();

            // now we want to point to this new table, so increase the
            // total referenceCount
            m_table = table;
            m_table.incrementReferenceCount(true);

            // the shape of the query has changed, so trigger an update
            m_queryDef.fieldUpdated(this);
        }
    }

    String getLiteralValue() {
        return m_literalValue;
    }

    /**
     * Compared with StringHelpers.equals, so setting the same literal again neither releases
     * anything nor notifies the owner.
     */
    void setLiteral(String literal) {
        m_queryDef.validate(literal, 1073741841);
        if (!StringHelpers.equals(literal, m_literalValue)) {
            releaseReferences();

            m_literalValue = literal;

            // the shape of the query has changed, so trigger an update
            m_queryDef.fieldUpdated(this);
        }
    }

    /**
     * The else-if chain clears only the first non-null target, in the order table, column,
     * literal, so it relies on the field holding just one of them.
     */
    private void releaseReferences() {
        // release whichever table, column or literal this field points to
        if (m_table != null) {
            m_table.decrementReferenceCount(true);
            m_table = null;
        } else if (m_column != null) {
            m_column.decrementReferenceCount(true);
            m_column = null;
        } else if (m_literalValue != null) {
            m_literalValue = null;
        }
    }

    String getAlias() {
        return m_alias;
    }

    /**
     * Nothing changes unless the alias differs. checkAlias runs before any assignment, so when it
     * throws BadAliasException the old alias and flag stay in place. A new alias always clears the
     * aggregate-alias flag.
     */
    void setAlias(String alias) throws BadAliasException {
        if (!StringHelpers.equals(alias, m_alias, false, false, true)) {
            m_queryDef.checkAlias(this, alias);
            setAliasHelper(alias);
            setAggregateAlias(false);

            // the shape of the query has changed, so trigger an update
            m_queryDef.fieldUpdated(this);
        }
    }

    boolean isAggregateAlias() {
        return m_aggregateAlias;
    }

    void setAggregateAlias(boolean isAggregateAlias) {
        m_aggregateAlias = isAggregateAlias;
    }

    private void setAliasHelper(String alias) {
        // a zero length alias is the same as null
        m_alias = alias == null || alias.length() == 0 ? null : alias;
    }

    /**
     * Uses the alias when there is one. For a column without an alias it qualifies the name with
     * the table name if that is non-empty: column ID of table ORDERS gives ORDERS.ID. A literal or
     * wildcard without an alias gives null.
     */
    public String getQualifiedResultSetName() {
        String name = getAlias();
        if ((name == null) || (name.length() == 0)) {
            if (isColumn()) {
                String tableName = (getColumn().getTable() != null ? getColumn().getTable().getTableName() : null);
                if ((tableName != null) && (tableName.length() > 0)) {
                    name = tableName + '.' + getColumn().getName();
                } else {
                    name = getColumn().getName();
                }
            } else {
                name = null;
            }
        }

        return name;
    }

    boolean isShown() {
        return m_shown;
    }

    /**
     * The owner is notified only when the flag actually flips.
     */
    void setShown(boolean shown) {
        if (m_shown != shown) {
            m_shown = shown;
            m_queryDef.fieldUpdated(this);
        }
    }

    // returns aggregated state. If m_queryDef is not aggregating queries,
    // false is returned.
    boolean isAggregatedFunction() {
        // Tests the effective type, so this is false whenever the query is not aggregating; GROUP
        // and WHERE do not count as aggregate functions.
        return getAggregateType() != EAggregateType.NONE && getAggregateType() != EAggregateType.GROUP
                && getAggregateType() != EAggregateType.WHERE;
    }

    boolean isWildcard() {
        // A field pointing at a table stands for that table's wildcard.
        return m_table != null;
    }

    boolean isColumn() {
        return m_column != null;
    }

    boolean isLiteral() {
        return m_literalValue != null;
    }

    ESortType getSortType() {
        return m_sortType;
    }

    /**
     * Notifies only when the sort type actually changes.
     */
    void setSortType(ESortType sortType) {
        if (m_sortType != sortType) {
            m_sortType = sortType;
            m_queryDef.fieldUpdated(this);
        }
    }

    // returns the stored aggregate type, whether or not m_queryDef is
    // aggregating.
    EAggregateType getRawAggregateType() {
        return m_aggType;
    }

    /**
     * If the query is not aggregating, the result is NONE whatever is stored. If it is
     * aggregating, a stored NONE reads as GROUP; e.g. stored SUM on a non-aggregating query gives
     * NONE, and stored NONE on an aggregating query gives GROUP.
     */
    EAggregateType getAggregateType() {
        return m_queryDef.isUsingAggregation() ? m_aggType == EAggregateType.NONE ? EAggregateType.GROUP : m_aggType
                : EAggregateType.NONE;
    }

    /**
     * Compared with the effective type, so setting GROUP on an aggregating query whose stored type
     * is NONE changes nothing. Any other change switches the whole query's aggregation on, or off
     * when the new type is NONE.
     */
    void setAggregateType(EAggregateType aggType) {
        if (aggType != getAggregateType()) {
            m_queryDef.setUsingAggregation(aggType != EAggregateType.NONE);
            m_aggType = aggType;

            // the shape of the query has changed, so trigger an update
            m_queryDef.fieldUpdated(this);
        }
    }

    /**
     * Gives -1 when no criteria were ever set; a level cleared to null still counts.
     */
    int getMaxCriterionLevel() {
        return m_criteria.size() - 1;
    }

    /**
     * Negative levels are passed to validate; levels past the end of the list yield null rather
     * than an exception.
     */
    CriterionImpl getCriterion(int level) {
        if (level < 0) {
            m_queryDef.validate(level, 1073741825);
        }
        if (level >= m_criteria.size()) {
            return null;
        }
        return m_criteria.get(level);
    }

    // sets the criterion at the specified level. Null or zero length strings
    // are the same as the criterion not existing.
    // This method also handles the bookkeeping for the list of criteria.
    // Returns the newly created CriterionImpl, or null if none was created.
    CriterionImpl setCriterion(int level, String criterion, boolean noNewQuery) throws BadCriterionException {
        // negative values for level are bad news
        if (level < 0) {
            throw new BadCriterionException(BadCriterionException.eNegativeCriterionLevel);
        }
        CriterionImpl newCriterion = null;

        // if the new criterion string is the same as the current
        // one, don't do anything
        if (!equalsCriterion(level, criterion)) {
            if (criterion == null || criterion.length() == 0) {
                // Reached only for a level that already holds a criterion, so the index is in
                // range. The slot becomes null and the list does not shrink.
                m_criteria.set(level, null);
            } else {
                newCriterion = new CriterionImpl(criterion, level);
                // make sure that our list is big enough for the new
                // criterion
                while (level >= m_criteria.size()) {
                    // fill with nulls (add to the position one past the
                    // end of the array)
                    m_criteria.add(m_criteria.size(), null);
                }

                // place the criterion in the array
                m_criteria.set(level, newCriterion);
            }

            // Callers passing true, such as the RW view, skip both the owner notification and the
            // parameter rebuild.
            if (!noNewQuery) {
                // the shape of the query has changed, so trigger an update
                m_queryDef.fieldUpdated(this);
                // update the external parameters for the query as well.
                updateParameters();
            }
        }

        return newCriterion;
    }

    /**
     * Goes through getCriterion, so a level past the end counts as missing.
     */
    private boolean equalsCriterion(int index, String str) {
        CriterionImpl criterion = getCriterion(index);

        if (criterion == null) {
            return str == null || "".equals(str); //$NON-NLS-1$
        }

        return StringHelpers.equals(criterion.getCriterionString(), str);
    }

    CopyableArrayList<ExternalParameterImpl> getExternalParameters() {
        return m_parameters;
    }

    // set up the parameters for each of the criteria
    private void updateParameters() {
        // parse the criteria looking for parameters
        ParamParser parser = new ParamParserImpl(false);

        // clear the external parameters list
        m_parameters.clear();

        // add parameters for each criterion's tokens
        for (CriterionImpl criterion : m_criteria) {
            if (criterion != null) {
                ParameterInfo[] infos = parser.getParameterInfo(criterion.getCriterionString());

                // keep track of the parameter names already added for
                // this criterion
                Set<String> names = new HashSet<String>();

                for (ParameterInfo info : infos) {
                    if (!names.contains(info.getName())) {
                        // mark it
                        names.add(info.getName());

                        // create a new parameter for this field
                        ExternalParameterImpl param = new ExternalParameterImpl(getSQLType(), "", info.getName(), //$NON-NLS-1$
                                false, "", info.isAdHocParameter(), //$NON-NLS-1$
                                info.isAdHocParameter(), false);

                        // add it to the list
                        m_parameters.add(param);
                    }
                }
            }
        }
    }

    /**
     * A literal is VARCHAR. Next, a stored COUNT is INTEGER, checked on the raw type whether or
     * not the query is aggregating. Otherwise the column's own type is used.
     */
    int getSQLType() {
        int type;
        if (isLiteral()) {
            type = Types.VARCHAR;
        } else if (m_aggType == EAggregateType.COUNT) {
            type = Types.INTEGER;
        } else {
            type = getColumn().getSQLType();
        }
        return type;
    }

    /**
     * The target is released before the field is marked dead, so its column or table count drops
     * at the moment of removal.
     */
    void kill() {
        releaseReferences();
        m_dead = true;
    }

    /**
     * Identity comparison with the owner; a killed field reports false even for its own query
     * definition.
     */
    boolean inQueryDef(JDBCQueryDef queryDef) {
        return !m_dead && queryDef == m_queryDef;
    }

    void checkState() throws IllegalStateException {
        if (m_dead) {
            throw new IllegalStateException(m_queryDef.getResourceString(1073741840));
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // API class
    // ////////////////////////////////////////////////////////////////////////

    private class API implements QueryField {
        private QueryFieldImpl getImpl() {
            return QueryFieldImpl.this;
        }

        @Override
        public String toString() {
            return getImpl().toString();
        }

        @Override
        public boolean isColumn() {
            return getImpl().isColumn();
        }

        @Override
        public boolean isWildcard() {
            return getImpl().isWildcard();
        }

        @Override
        public boolean isLiteral() {
            return getImpl().isLiteral();
        }

        @Override
        public int getSQLType() {
            return getImpl().getSQLType();
        }

        /**
         * Wraps the column in its own API view; a field without a column gives null.
         */
        @Override
        public ColumnReference getColumn() {
            ColumnReferenceImpl column = getImpl().getColumn();
            return column != null ? column.getAPI() : null;
        }

        @Override
        public void setColumn(ColumnReference column) throws IllegalArgumentException {
            QueryFieldImpl.this.checkState();
            getImpl().setColumn(ColumnReferenceImpl.fromAPI(column));
        }

        @Override
        public TableReference getTable() {
            TableReferenceImpl table = getImpl().getTable();
            return table != null ? table.getAPI() : null;
        }

        @Override
        public void setTable(TableReference table) throws IllegalArgumentException {
            QueryFieldImpl.this.checkState();
            getImpl().setTable(TableReferenceImpl.fromAPI(table));
        }

        @Override
        public String getLiteral() {
            return getImpl().getLiteralValue();
        }

        @Override
        public void setLiteral(String literal) throws IllegalArgumentException {
            QueryFieldImpl.this.checkState();
            getImpl().setLiteral(literal);
        }

        @Override
        public String getAlias() {
            return getImpl().getAlias();
        }

        /**
         * A wildcard is rejected with IllegalStateException before the alias is checked or
         * compared.
         */
        @Override
        public void setAlias(String alias) throws BadAliasException, IllegalStateException {
            QueryFieldImpl.this.checkState();
            if (isWildcard()) {
                throw new IllegalStateException(m_queryDef.getResourceString(1073741842));
            }
            getImpl().setAlias(alias);
        }

        @Override
        public ESortType getSortType() {
            return getImpl().getSortType();
        }

        @Override
        public void setSortType(ESortType sortType) {
            QueryFieldImpl.this.checkState();
            getImpl().setSortType(sortType);
        }

        @Override
        public EAggregateType getAggregateType() {
            return getImpl().getAggregateType();
        }

        @Override
        public void setAggregateType(EAggregateType aggType) {
            QueryFieldImpl.this.checkState();
            getImpl().setAggregateType(aggType);
        }

        @Override
        public boolean isShown() {
            return getImpl().isShown();
        }

        @Override
        public void setShown(boolean shown) {
            QueryFieldImpl.this.checkState();
            getImpl().setShown(shown);
        }

        @Override
        public int getMaxCriterionLevel() {
            return getImpl().getMaxCriterionLevel();
        }

        @Override
        public Criterion getCriterion(int level) {
            CriterionImpl criterion = getImpl().getCriterion(level);
            return criterion != null ? criterion.getAPI() : null;
        }

        @Override
        public Criterion setCriterion(int level, String criterion) throws BadCriterionException {
            QueryFieldImpl.this.checkState();
            // Passes false, so the owner is notified and the external parameters are rebuilt.
            CriterionImpl retVal = getImpl().setCriterion(level, criterion, false);
            return retVal != null ? retVal.getAPI() : null;
        }

        @Override
        public Iterable<Criterion> getCriteria() {
            // Each call returns a fresh iterable whose iterators skip levels holding null.
            return new CriterionIterable();
        }

        @Override
        public String getQualifiedResultSetName() {
            return getImpl().getQualifiedResultSetName();
        }

        @Override
        public List<ExternalParameter> getExternalParameters() {
            // A new list of API views is built on each call, so changing it does not change the
            // field.
            List<ExternalParameter> externalParams = new ArrayList<ExternalParameter>();
            CopyableArrayList<ExternalParameterImpl> parameters = getImpl().getExternalParameters();
            for (ExternalParameterImpl param : parameters) {
                externalParams.add(param.getAPI());
            }
            return externalParams;
        }

        private class CriterionIterable implements Iterable<Criterion> {
            @Override
            public Iterator<Criterion> iterator() {
                return new CriterionIterator();
            }

            private class CriterionIterator implements Iterator<Criterion> {
                private int m_currentLevel = 0;

                public CriterionIterator() {
                    // fast forward to the first level with a non-null
                    // Criterion
                    hasNext();
                }

                @Override
                public boolean hasNext() {
                    // if the current level doesn't have a criterion,
                    // fast-forward to the next level with a criterion
                    // or the end of the list
                    while (m_currentLevel < m_criteria.size() && m_criteria.get(m_currentLevel) == null) {
                        ++m_currentLevel;
                    }
                    return m_currentLevel < m_criteria.size();
                }

                @Override
                public Criterion next() throws NoSuchElementException {
                    if (hasNext()) {
                        // After hasNext the slot at m_currentLevel is non-null; the post-increment
                        // moves past it for the next call.
                        return m_criteria.get(m_currentLevel++).getAPI();
                    } else {
                        throw new NoSuchElementException();
                    }
                }

                @Override
                public void remove() {
                    // Criteria are changed only through setCriterion, so removal through the
                    // iterator is refused.
                    throw new UnsupportedOperationException();
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // RW class
    // ////////////////////////////////////////////////////////////////////////

    private class RW implements RWQueryField {
        // read-only view of the criteria
        private final List<RWCriterion> m_criterionList = new CriterionList();

        // gets the implementation object
        private QueryFieldImpl getImpl() {
            return QueryFieldImpl.this;
        }

        @Override
        public RWColumnReference getColumn() {
            return m_column != null ? m_column.getRW() : null;
        }

        @Override
        public RWTableReference getTable() {
            return m_table != null ? m_table.getRW() : null;
        }

        @Override
        public String getAlias() {
            return m_alias;
        }

        @Override
        public boolean isAggregateAlias() {
            return m_aggregateAlias;
        }

        @Override
        public ESortType getSortType() {
            return m_sortType;
        }

        @Override
        public EAggregateType getAggregateType() {
            // Returns the stored type, unlike API.getAggregateType, which returns the effective
            // one.
            return m_aggType;
        }

        @Override
        public boolean isShown() {
            return m_shown;
        }

        @Override
        public boolean isColumn() {
            return getImpl().isColumn();
        }

        @Override
        public boolean isWildcard() {
            return getImpl().isWildcard();

        }

        @Override
        public boolean isLiteral() {
            return getImpl().isLiteral();
        }

        @Override
        public String getLiteral() {
            return m_literalValue;
        }

        @Override
        public List<RWCriterion> getCriteria() {
            // Unlike the API iterator, this view keeps null levels, so index i is level i.
            return m_criterionList;
        }

        @Override
        public RWCriterion setCriterion(String strCrit, int level) {
            CriterionImpl impl = null;
            try {
                // Note the argument order is swapped relative to the impl method. Passing true
                // skips fieldUpdated and the parameter rebuild. A negative level throws
                // BadCriterionException, which trips the assert; with assertions disabled the
                // method returns null.
                impl = getImpl().setCriterion(level, strCrit, true);
            } catch (BadCriterionException e) {
                assert false;
            }
            return impl != null ? impl.getRW() : null;
        }

        // read-only list view over the criteria
        private class CriterionList extends AbstractList<RWCriterion> {
            public CriterionList() {
                super();
            }

            @Override
            public RWCriterion get(int i) {
                // A level without a criterion comes back as null rather than being skipped.
                CriterionImpl criterion = m_criteria.get(i);
                return criterion != null ? criterion.getRW() : null;
            }

            @Override
            public int size() {
                // Equals the highest level slot plus one, including null slots.
                return m_criteria.size();
            }
        }
    }


}
