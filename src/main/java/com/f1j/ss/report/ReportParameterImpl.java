/*
 * Holds one report or query parameter of a book: its name, type, current and default value
 * strings, a word of bit flags, control type, selection lists, table or struct members and links
 * to data queries. Setters check and normalize text through validateValue or validateValueOld in a
 * chosen locale, and getters format it back or evaluate formulas with the book's calc engine.
 * While kDefinedNameMask is set, the value is mirrored into a book defined name by
 * createOrUpdateDefinedName, and setDefinedName(DefinedName) carries changes made on the book side
 * back, except while m_bSettingDefinedName is raised. The inner API class wraps most operations in
 * the book lock and refuses definition changes for ODA and system parameters. write and read store
 * the parameter in a fixed field order, and newer files add trailing fields behind version bits.
 */
package com.f1j.ss.report;

import com.obvivio.util.Collections;
import com.obvivio.util.Debug;
import com.obvivio.util.Extent;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.NameValuePair;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.Reader;
import com.obvivio.util.Writer;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.OdaDataSet;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.QueryListener;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcValue;
import com.f1j.ss.DefinedName;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.qbe2sql.QBETranslator;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.ExtendedLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidNameException;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringParser;
import com.f1j.util.ValueFormat;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class encapsulates a report parameter or a query parameter. These can be
 * set / returned to the user.
 */
public class ReportParameterImpl extends SharedIndexObj {
    /**
     * Bits of m_iFlags. isTrue tests them and setFlags sets or clears them. Some bits describe the
     * parameter itself (defined name, hidden, output, password, stripped, view), while others only
     * describe the serialized record.
     */
    private static final int kDefinedNameMask = 0x00000001;
    private static final int kHiddenMask = 0x00000002;
    private static final int kOutputMask = 0x00000004;
    private static final int kPasswordMask = 0x00000008;
    // Deprecated, was used for Required Mask

    private static final int kRequiredMask_deprecated = 0x00000010;
    /**
     * Used when the value is pushed into a defined name: createOrUpdateDefinedName passes it on as
     * the stripped argument and also hides the name. setDefinedName(true) clears this bit and
     * hides the book name instead.
     */
    private static final int kStrippedMask = 0x00000020;
    /**
     * When set, isOutput and isInput both return true, so the parameter is sent in both
     * directions.
     */
    private static final int kInputOutputMask = 0x00000040;
    /**
     * isODA reads this bit. The API refuses renames, type changes and other definition edits while
     * it is set. read also normalizes the stored strings of ODA parameters.
     */
    private static final int kODAMask = 0x00000100;
    /**
     * When set, getDynamicSelListIterator takes its list from the ODA data set, and
     * getUseDynamicSelList reports true whatever m_useDynamicSelList holds.
     */
    private static final int kOdaDynamicValueListMask = 0x00000200;
    /**
     * write always sets this bit. read only takes the ODA SQL and ad hoc column fields when the
     * bit is present and bytes remain in the record.
     */
    private static final int kVersion9Mask = 0x00000400;
    /**
     * Decides whether read puts a newly created display group into the view-time list or the
     * run-time list of the display model.
     */
    private static final int kViewMask = 0x00000800;
    /**
     * write sets these two bits in the flag word it emits when the value or default is null, so
     * read can restore null instead of an empty string. read clears them again at once.
     */
    private static final int kValueNull = 0x00001000;
    private static final int kDefaultNull = 0x00002000;
    /**
     * Set by changeODAName and setPrefix. hasODAPrefix requires it before it looks for a query or
     * connection prefix in the name.
     */
    private static final int kHasPrefix = 0x00004000;
    /**
     * Marks records that carry the later trailing fields: display texts in the static list, the
     * selection list settings, allow-blank and allow-null, the value-set flags, the display values
     * and the defined name.
     */
    private static final int kVersion12Mask = 0x8000;

    /**
     * Class to sort report parameters.
     */
    public static class ReportParameterNameComparator implements Comparator {
        /**
         * Orders parameters by name through StringHelpers.compareTo. The asserts only run when
         * assertions are enabled. Without them, an argument that is not a ReportParameter fails
         * with a ClassCastException at the cast.
         */
        public int compare(Object o1, Object o2) {
            assert (o1 instanceof ReportParameter) : "First object should be a ReportParameter";
            assert (o2 instanceof ReportParameter) : "Second object should be a ReportParameter";
            return StringHelpers.compareTo(((ReportParameter) o1).getName(), ((ReportParameter) o2).getName(), true);
        }
    }

    /**
     * Collects the rows of a dynamic selection list query into a set shared with
     * getDynamicSelListIterator. It reads the column names of the outer parameter to find which
     * field holds the value and which holds the display text.
     */
    private class MyRowListener implements RowListener {
        /**
         * -1 means "not matched yet". After matching, m_displayColIndex stays -1 when no display
         * column is configured.
         */
        private int m_valueColIndex = -1;
        private int m_displayColIndex = -1;
        private Set m_values;

        MyRowListener(Set values) {
            m_values = values;
        }

        public void onRow(Row row) throws F1Exception {
            // Only the first row triggers the name lookup, because matching either sets
            // m_valueColIndex or throws. Later rows reuse the cached indexes.
            if (m_valueColIndex == -1) {
                matchColumnNamesToIndexes(row.getMetaData());
            }

            String value = row.getFieldValue(m_valueColIndex).getString();
            // When no display text column is set, the entry has a null display text.
            String displayText =
                    (m_displayColIndex != -1) ? row.getFieldValue(m_displayColIndex).getString() : null;
            // The holder's equals and hashCode use a single key, so a repeated row adds nothing to
            // the set and the first row seen is kept.
            m_values.add(new ValueDisplayTextHolder(value, displayText));
        }

        /**
         * Compares every metadata field name with the configured names, ignoring case. The loop
         * does not stop at a match, so the last matching column wins. For example, columns "ID",
         * "Name", "id" with value column "id" give index 2.
         */
        private void matchColumnNamesToIndexes(QueryMetaData metaData) {
            for (int i = 0; i < metaData.getFieldCount(); i++) {
                String colName = metaData.getFieldName(i);
                if (colName.equalsIgnoreCase(m_dynamicSelListValueCol)) {
                    m_valueColIndex = i;
                }
                if (colName.equalsIgnoreCase(m_dynamicSelListDisplayTextCol)) {
                    m_displayColIndex = i;
                }
            }

            // A missing value column aborts the row callback with a RuntimeException. A missing
            // display column is only an error when a display column name was configured.
            if (m_valueColIndex == -1) {
                throw new RuntimeException("Could not match value column name (" + m_dynamicSelListValueCol
                        + ") with one in query metadata");
            }
            if ((m_dynamicSelListDisplayTextCol != null) && (m_displayColIndex == -1)) {
                throw new RuntimeException("Could not match display text column name ("
                        + m_dynamicSelListDisplayTextCol + ") with one in query metadata");
            }
        }

        public void onEnd() throws F1Exception {
        }
    }

    /**
     * Listens for query events only to attach a MyRowListener just before the query opens. All
     * other events are ignored.
     */
    private class MyQueryListener implements QueryListener {
        private Set m_values;

        MyQueryListener(Set values) {
            m_values = values;
        }

        public void onBeforeOpen(final QueryContext context) throws F1Exception {
            // Each open gets a new MyRowListener that writes into the same set, so column indexes
            // are matched again for every open.
            context.addResultListener(new MyRowListener(m_values), null, true);
        }

        public void onAfterOpen() {
        }

        public void onOpenFailed() {
        }

        public void onMetadata() {
        }

        public void onBeforeClose() {
        }

        public void onAfterClose() {
        }

        public void onCloseFailed() {
        }
    }

    /**
     * Set entry for the dynamic list. Its identity is one key: the display text when a display
     * column is configured, otherwise the value. Two rows with the same key therefore count as one
     * entry.
     */
    private class ValueDisplayTextHolder {
        private final ReportParameter.ValueDisplayText m_valueDisplayText;

        ValueDisplayTextHolder(String value, String displayText) {
            m_valueDisplayText = createValueDisplayText(value, displayText);
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ValueDisplayTextHolder)) {
                return false;
            }

            ValueDisplayTextHolder holder = (ValueDisplayTextHolder) obj;
            // Example with a display column set: rows ("1","Red") and ("2","Red") are equal, so
            // the second is dropped. Without a display column, only the values "1" and "2" are
            // compared.
            return (m_dynamicSelListDisplayTextCol != null) ? StringHelpers.equals(
                    holder.m_valueDisplayText.getDisplayText(), m_valueDisplayText.getDisplayText())
                    : StringHelpers.equals(holder.m_valueDisplayText.getValue(), m_valueDisplayText.getValue());
        }

        // Must agree with equals so the holding set drops duplicates.
        public int hashCode() {
            // Picks the same key as equals. A null key hashes to 0.
            String key = (m_dynamicSelListDisplayTextCol != null) ? m_valueDisplayText.getDisplayText()
                    : m_valueDisplayText.getValue();
            return (key == null) ? 0 : key.hashCode();
        }
    }

    /**
     * Value and display text pair handed out through the API. Its formatting methods use the outer
     * parameter's current type and locales, so results change if that type changes later.
     */
    public class ValueDisplayTextImpl implements ReportParameter.ValueDisplayText {
        private String m_value;
        private String m_displayText;

        public ValueDisplayTextImpl(String value, String displayText) {
            m_value = value;
            m_displayText = StringHelpers.toNullIfPossible(displayText, true);
        }

        public String getValue() {
            return m_value;
        }

        public String getDisplayText() {
            return m_displayText;
        }

        /**
         * Returns the same raw string as getValue. Only the formatted getters differ by locale.
         */
        public String getValueLocal() {
            return m_value;
        }

        /**
         * Takes the book lock itself, because the object can be used outside an API wrapper. The
         * string is formatted in the API locale, and a leading "=" makes formatValue treat it as a
         * formula.
         */
        public String getFormattedValue() {
            m_bookImpl.getLock();
            try {
                return formatValue(m_value, getAPILocale(), isFormula(m_value));
            } finally {
                m_bookImpl.releaseLock();
            }
        }

        /**
         * Same as getFormattedValue but formats in the book locale.
         */
        public String getFormattedValueLocal() {
            m_bookImpl.getLock();
            try {
                return formatValue(m_value, getBookLocale(), isFormula(m_value));
            } finally {
                m_bookImpl.releaseLock();
            }
        }

        /**
         * Parses the stored string with the outer parameter's type rules in getNumber.
         */
        public double getNumber() {
            return ReportParameterImpl.this.getNumber(m_value);
        }

        /**
         * Equal only when both the value and the stored display text match.
         */
        public boolean equals(Object obj) {
            return obj instanceof ValueDisplayTextImpl
                    && StringHelpers.equals(((ValueDisplayTextImpl) obj).m_value, m_value)
                    && StringHelpers.equals(((ValueDisplayTextImpl) obj).m_displayText, m_displayText);
        }
    }

    /**
     * Iterator over the set of holders that returns the wrapped ValueDisplayText of each. It
     * refuses remove, so callers cannot change the collected set.
     */
    private class ValueDisplayTextHolderTransformIterator implements java.util.Iterator {
        private java.util.Iterator m_iter;

        ValueDisplayTextHolderTransformIterator(java.util.Iterator iter) {
            m_iter = iter;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return m_iter.hasNext();
        }

        public Object next() {
            return ((ValueDisplayTextHolder) m_iter.next()).m_valueDisplayText;
        }
    }

    /**
     * Column parameters in m_rps and rows of strings in m_strValues. Every row has exactly
     * m_rps.length cells. Any change to the columns replaces the rows with an empty array.
     */
    private static class ParameterTable {
        private String[][] m_strValues;
        private ReportParameterImpl[] m_rps;

        /**
         * Starts with no columns and no rows.
         */
        private ParameterTable() {
            clear();
        }

        private void clear() {
            m_rps = new ReportParameterImpl[0];
            m_strValues = new String[0][0];
        }

        /**
         * Drops every row but keeps the column definitions.
         */
        private void clearValues() {
            m_strValues = new String[0][0];
        }

        private int getColumnCount() {
            return m_rps.length;
        }

        private int getRowCount() {
            return m_strValues.length;
        }

        private ReportParameterImpl getParameter(int c) {
            return m_rps[c];
        }

        private String getValue(int r, int c) {
            return m_strValues[r][c];
        }

        /**
         * A null array clears both columns and rows. Otherwise the array is copied, while its
         * parameter objects are shared, and the row count drops to zero.
         */
        private void setParameters(ReportParameterImpl[] rps) {
            if (rps == null) {
                clear();
            } else {
                m_rps = new ReportParameterImpl[rps.length];
                m_strValues = new String[0][rps.length];
                System.arraycopy(rps, 0, m_rps, 0, rps.length);
            }
        }

        /**
         * A null parameter is ignored. Adding a column discards existing rows, so a table with 2
         * columns and 3 rows becomes 3 columns and 0 rows.
         */
        private void addParameter(ReportParameterImpl p) {
            if (p != null) {
                ReportParameterImpl[] rps = new ReportParameterImpl[m_rps.length + 1];
                System.arraycopy(m_rps, 0, rps, 0, m_rps.length);
                rps[m_rps.length] = p;
                m_rps = rps;
                m_strValues = new String[0][getColumnCount() + 1];
            }
        }

        /**
         * Rebuilds the whole array for each new row and copies exactly m_rps.length cells from
         * every row. A shorter input array throws ArrayIndexOutOfBoundsException and a longer one
         * is cut, so callers check the length first through validateRow.
         */
        private void addRow(String[] strValues) {
            String[][] sa = new String[m_strValues.length + 1][m_rps.length];
            for (int i = 0; i < m_strValues.length; i++) {
                System.arraycopy(m_strValues[i], 0, sa[i], 0, m_rps.length);
            }
            System.arraycopy(strValues, 0, sa[m_strValues.length], 0, m_rps.length);
            m_strValues = sa;
        }

        /**
         * Layout: row count, column count, each column parameter written in full by its own write,
         * then the cells row by row. read expects the same order.
         */
        private void write(Writer w) throws Exception {
            int rows = getRowCount();
            int cols = getColumnCount();
            w.putInt(rows);
            w.putInt(cols);
            for (int c = 0; c < cols; c++) {
                m_rps[c].write(w);
            }
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    w.putString(m_strValues[r][c]);
                }
            }
        }

        /**
         * Mirror of write. Each column is rebuilt through createParameter, and the flag is passed
         * on as that column's third read argument.
         */
        private void read(BookImpl bookImpl, Reader r, boolean bOldVersion) throws Exception {
            int rows = r.getInt();
            int cols = r.getInt();
            m_rps = new ReportParameterImpl[cols];
            m_strValues = new String[rows][cols];
            for (int c = 0; c < m_rps.length; c++) {
                m_rps[c] = ReportParameterImpl.createParameter(bookImpl, r, bOldVersion);
            }
            for (int i = 0; i < m_strValues.length; i++) {
                for (int j = 0; j < m_rps.length; j++) {
                    m_strValues[i][j] = r.getString();
                }
            }
        }

        /**
         * Clones each column with clone(null), so each clone stays bound to its source column's
         * book. Cell strings are copied by reference.
         */
        private void copy(ParameterTable pt) {
            m_rps = new ReportParameterImpl[pt.getColumnCount()];
            m_strValues = new String[pt.getRowCount()][pt.getColumnCount()];
            for (int c = 0; c < m_rps.length; c++) {
                m_rps[c] = pt.m_rps[c].clone((BookImpl)null);
            }
            for (int i = 0; i < m_strValues.length; i++) {
                for (int j = 0; j < m_rps.length; j++) {
                    m_strValues[i][j] = pt.getValue(i, j);
                }
            }
        }
    }

    /**
     * An association with a DataQuery.
     */
    private static class AssociatedQuery implements Cloneable {
        /**
         * Set in the flags int of a record when a native data type follows the two names.
         */
        private static final int kContainsNativeDataType = 0x1;
        private String m_strConnection;
        private String m_strQuery;
        private NativeDataType m_nativeDataType;

        /**
         * A link to one data query, identified by its connection (data source) name and its query
         * name, with an optional native data type.
         */
        private AssociatedQuery(String connection, String query) {
            m_strConnection = connection;
            m_strQuery = query;
        }

        /**
         * Reads in the order write uses: connection, query, a flags int, and then, only if the bit
         * is set, namespace, code and display name. The display name is written through
         * toEmptyIfPossible and read back through toNullIfPossible.
         */
        private AssociatedQuery(Reader r) throws Exception {
            m_strConnection = r.getString();
            m_strQuery = r.getString();
            int flags = r.getInt();
            if ((flags & kContainsNativeDataType) != 0) {
                String ndtNamespace = r.getString();
                int ndtNumber = r.getInt();
                String ndtDisplayName = StringHelpers.toNullIfPossible(r.getString());
                m_nativeDataType = new NativeDataType(ndtNamespace, ndtNumber, ndtDisplayName);
            }
        }

        /**
         * Both names must match. findAssociatedQuery uses this to find links.
         */
        private boolean equals(String connection, String query) {
            return StringHelpers.equals(m_strConnection, connection) && StringHelpers.equals(m_strQuery, query);
        }

        /**
         * Renames the connection only when it matches the old name. Called for every link when a
         * connection is renamed.
         */
        private void updateConnection(String oldConnection, String newConnection) {
            if (StringHelpers.equals(m_strConnection, oldConnection)) {
                m_strConnection = newConnection;
            }
        }

        /**
         * Renames the query only when both the connection and the old query name match, so a query
         * with the same name on another connection is left alone.
         */
        private void updateQuery(String connection, String oldQuery, String newQuery) {
            if (equals(connection, oldQuery)) {
                m_strQuery = newQuery;
            }
        }

        /**
         * super.clone copies the two name strings by reference. The native data type is cloned so
         * the copy holds its own instance.
         */
        protected Object clone() {
            AssociatedQuery copy;
            try {
                copy = (AssociatedQuery) super.clone();
                copy.m_nativeDataType = m_nativeDataType != null ? (NativeDataType) m_nativeDataType.clone() : null;
            } catch (CloneNotSupportedException e) {
                // Can't happen, we're cloneable
                throw new InternalError();
            }
            return copy;
        }

        /**
         * A flags int always follows the two names. It is 0 when no native data type is present,
         * which tells the reading constructor to stop.
         */
        private void write(Writer w) throws Exception {
            w.putString(m_strConnection);
            w.putString(m_strQuery);
            boolean containsNativeType = (m_nativeDataType != null);
            w.putInt(containsNativeType ? kContainsNativeDataType : 0);
            if (containsNativeType) {
                w.putString(m_nativeDataType.getNamespace());
                w.putInt(m_nativeDataType.getCode());
                w.putString(StringHelpers.toEmptyIfPossible(m_nativeDataType.getDisplayName()));
            }
        }

        private void setNativeDataType(NativeDataType nativeDataType) {
            m_nativeDataType = nativeDataType;
        }

        private NativeDataType getNativeDataType() {
            return m_nativeDataType;
        }
    }

    /**
     * API accessed versions.
     */
    protected class API implements ReportParameter, Collections.Collector {
        /**
         * Each public member of API takes the book lock for its whole run and releases it in
         * finally. Calls nest, for example setType runs getAPILocale inside its own locked region,
         * so the lock must allow the same thread to take it again.
         */
        public boolean getAllowBlankValue() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getAllowBlankValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setAllowBlankValue(boolean allow) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setAllowBlankValue(allow);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean getAllowNullValue() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getAllowNullValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setAllowNullValue(boolean allow) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setAllowNullValue(allow);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * ODA parameters and system parameters (names starting "AC_") cannot have their definition
         * changed. Each guarded setter calls this first and fails with code 106.
         */
        private void validateChange() throws F1Exception {
            if (isODA() || isSystem()) {
                throw new F1Exception((short) 106);
            }
        }

        /**
         * Reads the name without taking the lock.
         */
        public String getName() {
            return ReportParameterImpl.this.getName();
        }

        public void setName(String strName) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setName(strName);
                ReportParameterImpl.this.setModified();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isDefinedName() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isDefinedName();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Refuses ODA parameters but, unlike validateChange, allows system parameters. Any error
         * returned by the implementation is thrown through throwIt.
         */
        public void setDefinedName(boolean definedName) throws F1Exception {
            getBookImpl().getLock();
            try {
                if (isODA()) {
                    throw new F1Exception((short) 106);
                }
                throwIt(ReportParameterImpl.this.setDefinedName(definedName));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDefinition(ParameterDefinition definition) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDefinition(definition);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter.EType getType() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getType();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Collections.Collector hook that maps each member ReportParameterImpl to its API wrapper
         * for getMemberParameters.
         */
        public Object collect(Object element) {
            return ((ReportParameterImpl) element).getAPI();
        }

        public java.util.Iterator getMemberParameters() {
            getBookImpl().getLock();
            try {
                return Collections.collect(ReportParameterImpl.this.getMemberParameters(), this);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public NativeDataType getNativeDataType(DataQuery dataQuery) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getNativeDataType(dataQuery);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Before switching type, checks the current value and the default against the new type in
         * the API locale. A value that fails is cleared instead of failing the call. For example,
         * a String parameter holding "abc" switched to Integer ends with no value. The legacy path
         * checks even unset values, while the Ex path only checks values that are set. The type
         * changes last.
         */
        private void setType(ReportParameter.EType eType, boolean bLegacy) throws F1Exception {
            if (eType == null) {
                throw new F1Exception((short) 2);
            }

            getBookImpl().getLock();
            try {
                validateChange();
                try {
                    if (bLegacy) {
                        ReportParameterImpl.this.validateValueOld(eType,
                                ReportParameterImpl.this.getFormattedValue(), getAPILocale());
                    } else if (ReportParameterImpl.this.isValueSet()) {
                        ReportParameterImpl.this.validateValue(eType, ReportParameterImpl.this.getFormattedValue(),
                                getAPILocale());
                    }
                } catch (F1Exception e) {
                    ReportParameterImpl.this.clearValue();
                }
                try {
                    if (bLegacy) {
                        ReportParameterImpl.this.validateValueOld(eType,
                                ReportParameterImpl.this.getFormattedDefaultValue(), getAPILocale());
                    } else if (ReportParameterImpl.this.isDefaultValueSet()) {
                        ReportParameterImpl.this.validateValue(eType, ReportParameterImpl.this.getFormattedDefaultValue(),
                                getAPILocale());
                    }
                } catch (F1Exception e) {
                    ReportParameterImpl.this.clearDefaultValue();
                }
                ReportParameterImpl.this.setType(eType);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setType(ReportParameter.EType eType) throws F1Exception {
            setType(eType, true);
        }

        public void setTypeEx(ReportParameter.EType eType) throws F1Exception {
            setType(eType, false);
        }

        /**
         * Formula-type parameters return the string unchanged. Other types are formatted for the
         * given locale.
         */
        private String getEvaluatedValue(BasicLocaleInfo bli, String strValue) {
            getBookImpl().getLock();
            try {
                return (getType().isFormula()) ? strValue : ReportParameterImpl.this.formatValue(strValue, bli, false);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * When the parameter has a book defined name with a formula, it reads that formula back
         * and stores it in m_strValue, so this getter also writes state. Quote doubling is undone
         * for string-like types. A formula-type value then loses one leading "=" before
         * formatting.
         */
        private String getFormattedValueDeprecated(BasicLocaleInfo bli) {
            getBookImpl().getLock();
            try {
                String strValue = m_strValue;
                if (hasDefinedName()) {
                    DefinedName dn = getSSDefinedName();
                    if (dn.getFormula() != null) {
                        strValue =
                                dn.getUnparsedFormula(m_bookImpl, 0, 0, getAPILocale());
                        // An empty unparsed formula is kept only if m_strValue was already
                        // non-null. For example, "" with m_strValue null gives null, so an unset
                        // value stays unset.
                        if ((strValue != null) && ((strValue.length() != 0) || (m_strValue != null))) {
                            strValue = unFixup(strValue);
                        } else {
                            strValue = null;
                        }
                        // 6 is the defined name type used for formulas
                        if ((strValue != null) && (dn.getType() == 6)) {
                            strValue = "=" + strValue;
                        }
                        m_strValue = strValue;
                    }
                }
                String strValue2 = (getType().isFormula()) ? getFormulaString(strValue) : strValue;
                return ReportParameterImpl.this.getFormattedValue(strValue2, bli);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Legacy getter formatted in the API locale. getValueLocal differs only by using the book
         * locale.
         */
        public String getValue() {
            return getFormattedValueDeprecated(getAPILocale());
        }

        public String getValueLocal() {
            return getFormattedValueDeprecated(getBookLocale());
        }

        public String getODAValue() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getODAValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        private BasicLocaleInfo getAPILocale() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getAPILocale();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        private BasicLocaleInfo getBookLocale() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getBookLocale();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Legacy setter: a null value on a required input parameter falls back to the default, and
         * the value is then checked with validateValueOld in the API locale.
         */
        public void setValue(String strValue) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setValueValidatedOld(strValue);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Book locale first and the API locale as a fallback. If both fail, the book-locale error
         * is thrown.
         */
        public void setValueLocal(String strValue) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setValueLocalValidatedOld(strValue);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Like setValue, but first applies the allow-null and allow-blank rules of validateValue.
         */
        public void setValueEx(String strValue) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setValueValidated(strValue);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setValueLocalEx(String strValue) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setValueLocalValidated(strValue);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setView(boolean view) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setView(view);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Required means blank values are not allowed. The allow-null setting plays no part.
         */
        public boolean isRequired() {
            getBookImpl().getLock();
            try {
                return !ReportParameterImpl.this.getAllowBlankValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Stored as the inverse in allow-blank. System and ODA parameters are refused through
         * validateChange.
         */
        public void setRequired(boolean required) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setAllowBlankValue(!required);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isSystem() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isSystem();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isSystemReportOutputPath() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isSystemReportOutputPath();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isView() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isView();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * For date or time types, returns null when the value is null or numerically 1. Otherwise
         * formulas are evaluated, and the result is formatted for non-formula types.
         */
        public String getEvaluatedValue() throws F1Exception {
            getBookImpl().getLock();
            try {
                return getEvaluatedValue(getAPILocale(), ReportParameterImpl.this.getQueryValue());
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getEvaluatedValueLocal() throws F1Exception {
            getBookImpl().getLock();
            try {
                return getEvaluatedValue(getBookLocale(), ReportParameterImpl.this.getQueryValue());
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isOdaDynamicValueListEnabled() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isOdaDynamicValueListEnabled();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getOdaDynamicValueListSQL() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getOdaDynamicValueListSQL();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter.EType getOdaAdhocQueryColumnType() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getOdaAdhocQueryColumnType();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getOdaAdhocQueryColumnName() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getOdaAdhocQueryColumnName();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isODA() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isODA();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * System parameters can never change their ODA flag. The method does not call
         * validateChange, so an ODA parameter can be switched off again.
         */
        public void setODA(boolean oda) throws F1Exception {
            getBookImpl().getLock();
            try {
                if (isSystem()) {
                    throw new F1Exception((short) 106);
                }
                ReportParameterImpl.this.setODA(oda);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isStripped() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isStripped();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setStripped(boolean stripped) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setStripped(stripped);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isOutput() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isOutput();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setOutput(boolean output) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setOutput(output);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isInputOutput() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isInputOutput();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setInputOutput(boolean inputOutput) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setInputOutput(inputOutput);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isHidden() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isHidden();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setHidden(boolean hidden) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setHidden(hidden);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isPassword() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isPassword();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setPassword(boolean password) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setPassword(password);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void delete() {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.delete();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Checks the new value against the new type in the book locale before anything changes.
         * Then sets required, stripped, type and value in that order, and throws any error from
         * the defined name update.
         */
        public void setParameterValues(String strValue, ReportParameter.EType eType, boolean required, boolean stripped)
            throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                throwIt(ReportParameterImpl.this.setParameterValues(ReportParameterImpl.this.validateValue(eType,
                        strValue, getBookLocale()), eType, required, stripped));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void clearUpdateValueAndType() {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.clearUpdateValueAndType();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * The value is checked against eType, or against the current type when eType is null. It
         * is only held as a pending change until updateValueAndType applies it.
         */
        public void setUpdateValueAndType(String strValue, ReportParameter.EType eType) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setUpdateValueAndType(ReportParameterImpl.this.validateValue(
                        eType != null ? eType : getType(), strValue, getBookLocale()), eType);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean hasDefinedName() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.hasDefinedName();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void write(Writer w) throws Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.write(w);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void updateValueAndType() throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.throwIt(ReportParameterImpl.this.updateValueAndType());
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public List<NameValuePair> getODAListItems() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getODAListItems();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Table operations need a table type and fail with code 73 otherwise.
         */
        private void validateTable() throws F1Exception {
            if (!getType().isTable()) {
                throw new F1Exception((short) 73);
            }
        }

        public void clearTableValues() throws F1Exception {
            getBookImpl().getLock();
            try {
                validateTable();
                ReportParameterImpl.this.clearTableValues();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * A null array clears the table's columns and rows. Otherwise each API object is mapped
         * back to its implementation.
         */
        public void setTableParameters(ReportParameter[] rps) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl[] impls = (rps == null) ? null : new ReportParameterImpl[rps.length];
                for (int i = 0; (rps != null) && (i < rps.length); i++) {
                    impls[i] = rps[i].getImpl();
                }
                ReportParameterImpl.this.setTableParameters(impls);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter getTableParameter(int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableParameter(c).getAPI();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter getTableParameter(String name) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableParameter(name).getAPI();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Legacy path. validateRow requires exactly one string per column and checks each cell
         * with that column's own type.
         */
        public void addTableValues(String[] strValues, BasicLocaleInfo bli) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.addTableRow(ReportParameterImpl.this.validateRowOld(strValues, bli));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void addTableValues(String[] strValues) throws F1Exception {
            addTableValues(strValues, getAPILocale());
        }

        public void addTableValuesLocal(String[] strValues) throws F1Exception {
            addTableValues(strValues, getBookLocale());
        }

        /**
         * Same as addTableValues but checks each cell with validateValue, so the null and blank
         * rules apply.
         */
        private void addTableValuesEx(String[] strValues, BasicLocaleInfo bli) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.addTableRow(ReportParameterImpl.this.validateRow(strValues, bli));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void addTableValuesEx(String[] strValues) throws F1Exception {
            addTableValuesEx(strValues, getAPILocale());
        }

        public void addTableValuesLocalEx(String[] strValues) throws F1Exception {
            addTableValuesEx(strValues, getBookLocale());
        }

        public String getTableValue(int r, int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedTableValue(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getTableValueLocal(int r, int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedTableValueLocal(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public double getTableValueNumber(int r, int c) throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableValueNumber(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public Date getTableValueDate(int r, int c) throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableValueDate(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public Date getTableValueTime(int r, int c) throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableValueTime(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public Date getTableValueTimeStamp(int r, int c) throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableValueTimeStamp(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public int getTableColumnCount() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableColumnCount();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public int getTableRowCount() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableRowCount();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void updateDefinedName() throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.updateDefinedName();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Reads the control type under the lock. allowsDisplayValues and usesSelectionList read it
         * without the lock.
         */
        public ReportParameter.EControlType getControlType() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getControlType();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public Date getDate() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDate();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public Date getTime() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTime();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public Date getTimeStamp() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTimeStamp();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * A null control type fails with code 2 before the lock is taken.
         */
        public void setControlType(ReportParameter.EControlType eControlType) throws F1Exception {
            if (eControlType == null) {
                throw new F1Exception((short) 2);
            }
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setControlType(eControlType);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDisplayName() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDisplayName();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDisplayName(String strName) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setDisplayName(strName);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDescription() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDescription();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDescription(String strDescription) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setDescription(strDescription);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDefaultValue() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedDefaultValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDefaultValueLocal() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedDefaultValueLocal();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDefaultODAValue() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDefaultODAValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Builds a new ParameterDefinitionImpl and fills it from this wrapper. Later changes to
         * the parameter do not affect the returned object.
         */
        public ParameterDefinition getParameterDefinition() {
            getBookImpl().getLock();
            try {
                ParameterDefinitionImpl pdi = new ParameterDefinitionImpl(getBookImpl());
                pdi.put(this);
                return pdi;
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getTableODAValue(int row, int col) throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableODAValue(row, col);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Legacy default setter: the checked value is stored, and it also becomes the current
         * value when no value is set.
         */
        private void setDefaultValue(String strValue, BasicLocaleInfo bli) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDefaultValueOld(ReportParameterImpl.this.validateValueOld(getType(),
                        strValue, bli));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDefaultValue(String strValue) throws F1Exception {
            setDefaultValue(strValue, getAPILocale());
        }

        public void setDefaultValueLocal(String strValue) throws F1Exception {
            setDefaultValue(strValue, getBookLocale());
        }

        /**
         * Checks the default against the current type, including the null and blank rules, then
         * stores it and marks it as set.
         */
        private void setDefaultValueEx(String strValue, BasicLocaleInfo bli) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDefaultValue(ReportParameterImpl.this.validateValue(getType(), strValue,
                        bli));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDefaultValueEx(String strValue) throws F1Exception {
            setDefaultValueEx(strValue, getAPILocale());
        }

        /**
         * Tries the book locale, then the API locale. If both fail, the first error (from the book
         * locale) is thrown.
         */
        public void setDefaultValueLocalEx(String strValue) throws F1Exception {
            try {
                setDefaultValueEx(strValue, getBookLocale());
            } catch (F1Exception e) {
                try {
                    setDefaultValueEx(strValue, getAPILocale());
                } catch (F1Exception e2) {
                    throw e;
                }
            }
        }

        /**
         * Removes struct members. Columns already added to the table by addStructParameter stay in
         * place.
         */
        public void clearStruct() throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.clearStruct();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public int getStructCount() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getStructCount();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setStructParameters(ReportParameter[] rps) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                // A null array becomes an empty member list, unlike setTableParameters where null
                // clears the table.
                ReportParameterImpl[] impls = new ReportParameterImpl[rps == null ? 0 : rps.length];
                for (int i = 0; i < impls.length; i++) {
                    impls[i] = rps[i].getImpl();
                }
                ReportParameterImpl.this.setStructParameters(impls);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void addStructParameter(ReportParameter rp) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                // A null argument is passed through. addStructParameter stores it in the list,
                // while the table ignores it.
                ReportParameterImpl.this.addStructParameter(rp == null ? null : rp.getImpl());
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter getStructParameter(int index) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getStructParameter(index).getAPI();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter getStructParameter(String name) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getStructParameter(name).getAPI();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameterImpl getImpl() {
            return ReportParameterImpl.this;
        }

        public BookImpl getBookImpl() {
            return ReportParameterImpl.this.m_bookImpl;
        }

        public void addQueryAssociation(DataQuery dq) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.addQueryAssociation(dq);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean removeQueryAssociation(DataQuery dq) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.removeQueryAssociation(dq);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void updateAssociatedQueryConnectionName(String oldConnection, String newConnection) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.updateAssociatedQueryConnectionName(oldConnection, newConnection);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void updateAssociatedQueryName(String connection, String oldQuery, String newQuery) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.updateAssociatedQueryName(connection, oldQuery, newQuery);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isAssociatedWithQuery(DataQuery dq) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isAssociatedWithQuery(dq);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public double getValueNumber() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getValueNumber();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public double getDefaultValueNumber() throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDefaultValueNumber();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setTypeAndValue(ReportParameter.EType eType, String strValue) throws F1Exception {
            getBookImpl().getLock();
            try {
                validateChange();
                ReportParameterImpl.this.setTypeAndValue(eType, ReportParameterImpl.this.validateValue(eType, strValue,
                        getBookLocale()));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isNameAndTypeChangeable() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isNameAndTypeChangeable();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean wantsReturnToServer() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.wantsReturnToServer();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * True for combo box, editable combo box and radio buttons. The other control types have
         * no selection list here.
         */
        public boolean usesSelectionList() {
            EControlType eType = getControlType();
            return (eType.equals(EControlType.EComboBox) || eType.equals(EControlType.EEditableComboBox) || eType
                    .equals(EControlType.ERadioButtons));
        }

        /**
         * Derived from isAdHoc, which scans the query parameters of every data source for one with
         * this name.
         */
        public boolean getIsQbe() {
            return isAdHoc();
        }

        public void setIsQbe(boolean bool) {
            // do nothing; isQbe is derived from the query parameters
        }

        public void setUseDynamicSelList(boolean bUse) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setUseDynamicSelList(bUse);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean getUseDynamicSelList() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getUseDynamicSelList();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDynamicSelListDataSet(String dsName) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDynamicSelListDataSet(dsName);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDynamicSelListDataSet() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDynamicSelListDataSet();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDynamicSelListValueCol(String colName) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDynamicSelListValueCol(colName);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDynamicSelListValueCol() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDynamicSelListValueCol();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDynamicSelListDisplayTextCol(String colName) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDynamicSelListDisplayTextCol(colName);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDynamicSelListDisplayTextCol() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDynamicSelListDisplayTextCol();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setDynamicSelListLimit(int limit) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDynamicSelListLimit(limit);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public int getDynamicSelListLimit() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDynamicSelListLimit();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setSelListSort(boolean bSort) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setSelListSort(bSort);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean getSelListSort() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getSelListSort();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setStaticSelListValues(List list) {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setStaticSelListValues(list);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public java.util.Iterator getStaticSelListIterator() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getStaticSelListIterator();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public java.util.Iterator getDynamicSelListIterator() throws Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDynamicSelListIterator();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isDefaultValueSet() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isDefaultValueSet();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public boolean isValueSet() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isValueSet();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void clearDefaultValue() throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.clearDefaultValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void clearValue() throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.clearValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDefaultValueEx() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDefaultValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDefaultValueLocalEx() {
            return getDefaultValueEx();
        }

        public String getFormattedDefaultValue() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedDefaultValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getFormattedDefaultValueLocal() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedDefaultValueLocal();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getFormattedValue() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getFormattedValueLocal() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedValueLocal();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getTableValueEx(int r, int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableValue(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getTableValueLocalEx(int r, int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getTableValue(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getValueEx() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getValueLocalEx() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getValueLocal();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getFormattedTableValue(int r, int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedTableValue(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getFormattedTableValueLocal(int r, int c) {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedTableValueLocal(r, c);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public ReportParameter.ValueDisplayText createValueDisplayText(String strValue, String strDisplayText)
            throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.createValueDisplayTextValidated(strValue, strDisplayText);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Returns whether this parameter allows display values, as opposed to just setting the
         * parameter's value alone. This is determined by the control type.
         */
        public boolean allowsDisplayValues() {
            // Reads m_controlType directly and takes no lock. Check box and text field controls
            // have no separate display text.
            return !(m_controlType == EControlType.ECheckBox || m_controlType == EControlType.ETextField);
        }

        private void checkAllowsDisplayValue() throws IllegalStateException {
            if (!allowsDisplayValues()) {
                throw new IllegalStateException();
            }
        }

        /**
         * Returns the parameter's default display value. The parameter's control type must
         * allow display values.
         * 
         * @throws IllegalStateException
         *             if the control type does not allow display values.
         */
        public String getDefaultDisplayValue() throws IllegalStateException {
            getBookImpl().getLock();
            try {
                checkAllowsDisplayValue();
                return ReportParameterImpl.this.getDefaultDisplayValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Sets the parameter's default display value. The parameter's control type must allow
         * display values.
         * 
         * @throws IllegalStateException
         *             if the control type does not allow display values.
         */
        public void setDefaultDisplayValue(String strDisplayValue) throws IllegalStateException {
            getBookImpl().getLock();
            try {
                checkAllowsDisplayValue();
                ReportParameterImpl.this.setDefaultDisplayValue(strDisplayValue);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Returns the parameter's current display value. The parameter's control type must allow
         * display values.
         * 
         * @throws IllegalStateException
         *             if the control type does not allow display values.
         */
        public String getCurrentDisplayValue() throws IllegalStateException {
            getBookImpl().getLock();
            try {
                checkAllowsDisplayValue();
                return ReportParameterImpl.this.getCurrentDisplayValue();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Sets the parameter's current display value. The parameter's control type must allow
         * display values.
         * 
         * @throws IllegalStateException
         *             if the control type does not allow display values.
         */
        public void setCurrentDisplayValue(String strDisplayValue) throws IllegalStateException {
            getBookImpl().getLock();
            try {
                checkAllowsDisplayValue();
                ReportParameterImpl.this.setCurrentDisplayValue(strDisplayValue);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Removes any book defined name and clears the stored name. The error that setDefinedName
         * returns is dropped here.
         */
        public void clearDefinedName() {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setDefinedName((String) null);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getDefinedName() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getDefinedName();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * A non-blank name must be a valid defined name in the group before anything changes. A
         * blank name skips that check.
         */
        public void setDefinedName(String strDefinedName) throws F1Exception {
            getBookImpl().getLock();
            try {
                if (StringHelpers.isNotNullOrEmpty(strDefinedName, true)
                        && !DefinedName.isValidName(getGroup(), strDefinedName)) {
                    throw new InvalidNameException(InvalidNameException.eInvalidDefinedName,
                            new String[] { strDefinedName });
                }
                throwIt(ReportParameterImpl.this.setDefinedName(strDefinedName));
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void checkValueNeedsUpdated() {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.checkValueNeedsUpdated();
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public void setValue(String strValue, BasicLocaleInfo bli) throws F1Exception {
            getBookImpl().getLock();
            try {
                ReportParameterImpl.this.setValueValidated(strValue, bli);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        public String getValue(String strValue, BasicLocaleInfo bli) throws F1Exception {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.getFormattedValue(strValue, bli);
            } finally {
                getBookImpl().releaseLock();
            }
        }

        /**
         * Only the defined-name flag is checked here. The inner method then reads the hidden state
         * of the book's defined name, without taking the lock.
         */
        public boolean isDefinedNameHidden() throws IllegalStateException {
            if (!isDefinedName()) {
                throw new IllegalStateException();
            }

            return ReportParameterImpl.this.isDefinedNameHidden();
        }

        public void setDefinedNameHidden(boolean bHidden) throws IllegalStateException {
            if (!isDefinedName()) {
                throw new IllegalStateException();
            }

            ReportParameterImpl.this.setDefinedNameHidden(bHidden);
        }

        public boolean isAdHoc() {
            getBookImpl().getLock();
            try {
                return ReportParameterImpl.this.isAdHoc();
            } finally {
                getBookImpl().releaseLock();
            }
        }
    }

    /** For list of queries we have an implicit binding to. */
    final private List m_queryAssociations = new LinkedList();

    /**
     * Struct members in order. addStructParameter also appends each member as a table column.
     */
    final private List m_structParams = new LinkedList();
    private static final boolean assertionsOff = !ReportParameterImpl.class.desiredAssertionStatus();
    /**
     * Created on first use by getAPI. Afterwards the same wrapper is returned each time.
     */
    private API m_api;
    /**
     * True while createOrUpdateDefinedName is writing to the book. setDefinedName(DefinedName)
     * ignores book callbacks during that time, so the change is not fed back into this parameter.
     */
    private boolean m_bSettingDefinedName;
    private String m_strName;
    /**
     * Name of the book defined name. It can differ from m_strName and only matters while
     * kDefinedNameMask is set.
     */
    private String m_definedName;
    private ReportParameter.EType m_eType = ReportParameter.EType.EString;
    /**
     * Normalized stored text. Formula values keep their leading "=", and getValue removes one for
     * formula-type parameters.
     */
    private String m_strValue;
    private String m_strDefaultValue;
    private int m_iFlags;
    private String m_strDisplayName;
    private String m_strDescription;
    private ReportParameter.EControlType m_controlType = ReportParameter.EControlType.ETextField;
    /**
     * A change waiting to be applied. updateValueAndType applies it, and getPreviewType and
     * getPreviewValue let a query preview use it earlier.
     */
    private String m_strUpdateValue;
    private ReportParameter.EType m_eUpdateType;
    private final ParameterTable m_table = new ParameterTable();
    private boolean m_bUpdateSet;
    private String m_odaAdhocQueryColumnName;
    private ReportParameter.EType m_odaAdhocQueryColumnType = ReportParameter.EType.EString;
    private String m_odaDynamicValueListSql;
    /**
     * read stores the data set name here, and checkValueNeedsUpdated later turns it into
     * m_dynamicSelListDataSet.
     */
    private String m_tempDataSetName; // needed temporarily due to order of calls in parameter reader

    // data and selection list
    private boolean m_selListSort;
    private boolean m_useDynamicSelList;
    /**
     * Name object found in the data query namespace rather than a plain string.
     * getDynamicSelListDataSet returns null when it is null.
     */
    private NameSpace.Name m_dynamicSelListDataSet;
    private String m_dynamicSelListValueCol;
    private String m_dynamicSelListDisplayTextCol;
    private int m_dynamicSelListLimit;
    /**
     * Holds ReportParameter.ValueDisplayText objects. write casts each element to that type.
     */
    private List m_staticSelListValues = new ArrayList();
    private boolean m_allowBlank;
    private boolean m_allowNull;
    /**
     * Separates a value that was set, even to null, from one that was never set. When it is false,
     * evaluation and the null-date test use the default instead.
     */
    private boolean m_valueSet;
    private boolean m_defaultValueSet;

    // display values
    private String m_defaultDisplayValue;
    private String m_currentDisplayValue;

    // evaluating parameter values and default values that contain formulas
    private boolean m_valueNeedsUpdated;

    private final BookImpl m_bookImpl;
    /**
     * getStringParser reinitializes this single parser for each parse, so a result must be read
     * before the next call reuses it.
     */
    private final StringParser m_strParser;
    /**
     * Locale used for values passed through the API. m_bliBook is the group's default locale info.
     * Both are fixed for the object's lifetime.
     */
    private final BasicLocaleInfo m_bliAPI;
    private final BasicLocaleInfo m_bliBook;

    /**
     * Binds to the book and caches its parser and two locales. All other fields keep their
     * declared defaults.
     */
    public ReportParameterImpl(BookImpl bookImpl) {
        m_bookImpl = bookImpl;
        m_strParser = bookImpl.getGroup().getStringParser();
        bookImpl.getGroup().release(m_strParser);
        m_bliAPI = bookImpl.getGroup().getBasicLocaleInfo(536870912);
        m_bliBook = bookImpl.getGroup().getBasicLocaleInfo();
    }

    /**
     * Binds to the destination book of the copy. Field values are filled in afterwards by
     * sharedCopy.
     */
    public ReportParameterImpl(ReportParameterImpl orig, CopyInfo copyInfo) {
        super(orig, copyInfo);
        m_bookImpl = (BookImpl) orig.m_bookImpl.getDstCopy(copyInfo);
        m_strParser = m_bookImpl.getGroup().getStringParser();
        m_bookImpl.getGroup().release(m_strParser);
        m_bliAPI = m_bookImpl.getGroup().getBasicLocaleInfo(536870912);
        m_bliBook = m_bookImpl.getGroup().getBasicLocaleInfo();
    }

    private static int roundInt(double d) {
        return com.obvivio.util.Math.roundInt(d);
    }

    private static long roundLong(double d) {
        return com.obvivio.util.Math.roundLong(d);
    }

    BookImpl getBookImpl() {
        return m_bookImpl;
    }

    /**
     * Asks the collection to make sure this parameter appears in its display model after its view
     * or output state changed.
     */
    private void syncDisplayModel() {
        ReportParameterCollectionImpl pci = (ReportParameterCollectionImpl) m_bookImpl.getReportParameterCollection();
        pci.ensureParameterInDisplayModel(getAPI());
    }

    /**
     * Copies all defining state from another parameter. Struct members and query links are cloned,
     * the table copies its columns and cells, and static list elements are copied into this
     * object's own list. m_api, the parser, the locales and m_tempDataSetName are not copied.
     */
    public void sharedCopy(Const o, CopyInfo copyInfo) {
        ReportParameterImpl src = (ReportParameterImpl) o;

        m_strName = src.m_strName;
        m_definedName = src.m_definedName;
        m_eType = src.m_eType;
        m_strValue = src.m_strValue;
        m_strDefaultValue = src.m_strDefaultValue;
        m_iFlags = src.m_iFlags;

        m_strDisplayName = src.m_strDisplayName;
        m_strDescription = src.m_strDescription;
        m_controlType = src.m_controlType;

        m_strUpdateValue = src.m_strUpdateValue;
        m_eUpdateType = src.m_eUpdateType;
        m_bUpdateSet = src.m_bUpdateSet;
        m_table.copy(src.m_table);

        clearStruct();
        for (int i = 0; i < src.getStructCount(); i++) {
            // clone(null) keeps each member bound to its source book.
            addStructParameter(src.getStructParameter(i).clone((BookImpl) null));
        }

        m_queryAssociations.clear();
        for (int i = 0; i < src.getAssociatedQueryCount(); i++) {
            m_queryAssociations.add(src.getAssociatedQuery(i).clone());
        }

        m_odaDynamicValueListSql = src.m_odaDynamicValueListSql;

        m_odaAdhocQueryColumnName = src.m_odaAdhocQueryColumnName;
        m_odaAdhocQueryColumnType = src.m_odaAdhocQueryColumnType;

        // data lists and selection lists
        m_selListSort = src.m_selListSort;
        m_useDynamicSelList = src.m_useDynamicSelList;
        // Maps the data set to the destination copy only when it has a name. Otherwise the field
        // becomes null.
        m_dynamicSelListDataSet = (src.m_dynamicSelListDataSet != null && src.m_dynamicSelListDataSet
                .getName() != null) ? Helpers.getDstCopy(src.m_dynamicSelListDataSet, copyInfo) : null;
        m_dynamicSelListValueCol = src.m_dynamicSelListValueCol;
        m_dynamicSelListDisplayTextCol = src.m_dynamicSelListDisplayTextCol;
        m_dynamicSelListLimit = src.m_dynamicSelListLimit;
        setStaticSelListValues(src.m_staticSelListValues);
        m_allowBlank = src.m_allowBlank;
        m_allowNull = src.m_allowNull;
        m_valueSet = src.m_valueSet;
        m_defaultValueSet = src.m_defaultValueSet;

        // display values
        m_defaultDisplayValue = src.m_defaultDisplayValue;
        m_currentDisplayValue = src.m_currentDisplayValue;

        // formula parameter values
        m_valueNeedsUpdated = src.m_valueNeedsUpdated;
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo) {
        return new ReportParameterImpl(this, copyInfo);
    }

    /**
     * Only the name is compared: 0 for equal and 1 otherwise, so this is not an ordering.
     */
    public int compare(Const o, CopyInfo copyInfo) {
        ReportParameterImpl other = (ReportParameterImpl) o;

        return strEqual(m_strName, other.m_strName) ? 0 : 1;
    }

    /**
     * Creates a parameter on the given book, or on this one's book when null, and copies this
     * parameter's state into it.
     */
    public ReportParameterImpl clone(BookImpl bookImpl) {
        ReportParameterImpl clone = new ReportParameterImpl((bookImpl != null) ? bookImpl : m_bookImpl);
        clone.copy(this, null);
        return clone;
    }

    private Group getGroup() {
        return m_bookImpl.getGroup();
    }

    /**
     * Returns the locale used for parameter values passed through the API.
     */
    private BasicLocaleInfo getAPILocale() {
        return m_bliAPI;
    }

    private BasicLocaleInfo getBookLocale() {
        return m_bliBook;
    }

    /**
     * Null unless the flag is set, a name is stored, and the book can find a defined name with
     * that name.
     */
    private DefinedName getSSDefinedName() {
        return (isDefinedName() && m_definedName != null) ? m_bookImpl.findDefinedName(m_definedName) : null;
    }

    private String getDefinedName() {
        return m_definedName;
    }

    /**
     * Unlike isDefinedName, which only tests the flag, this requires the book object to exist.
     */
    public boolean hasDefinedName() {
        return (getSSDefinedName() != null);
    }

    /**
     * True when any of the given bits is set.
     */
    private boolean isTrue(int flags) {
        return (m_iFlags & flags) != 0;
    }

    private void setFlags(int mask, boolean value) {
        if (value) {
            m_iFlags |= mask;
        } else {
            m_iFlags &= ~mask;
        }
    }

    public boolean isDefinedName() {
        return isTrue(kDefinedNameMask);
    }

    private boolean isDefinedNameHidden() {
        assert (hasDefinedName()) : "this should only be called if this parameter has a defined name";
        return getSSDefinedName().isHidden();
    }

    /**
     * Acts when the flag changes, or when the flag is on but the book name is missing. Turning it
     * on clears the stripped bit, creates or updates the book name, and hides that name if the
     * parameter was stripped. Turning it off deletes the book name and sets m_strValue to what
     * getValue returned before the change. Errors are returned, not thrown, and the flag stays
     * changed even then.
     */
    private F1Exception setDefinedName(boolean definedName) {
        F1Exception exception = null;
        if (definedName != isDefinedName() || (definedName && !hasDefinedName())) {
            DefinedName definedNameObj = getSSDefinedName();
            String strSaveValue = getValue();
            setFlags(kDefinedNameMask, definedName);
            try {
                if (definedName) {
                    boolean bStripped = isStripped();
                    setFlags(kStrippedMask, false);
                    updateDefinedName();
                    if (bStripped) {
                        setDefinedNameHidden(true);
                    }
                } else if (definedNameObj != null) {
                    m_bookImpl.deleteDefinedName(m_definedName);
                    m_strValue = strSaveValue;
                }
            } catch (F1Exception e) {
                exception = e;
            }
        }
        return exception;
    }

    /**
     * Calling this without an existing book name throws a NullPointerException at the dereference.
     */
    private void setDefinedNameHidden(boolean hidden) {
        assert (hasDefinedName()) : "this should only be called if this parameter has a defined name";
        getSSDefinedName().setHidden(hidden);
    }

    /**
     * First removes the current book name, then stores the new name and recreates it when the name
     * is non-null. If the removal fails, the stored name is unchanged. For example, renaming "A"
     * to "B" deletes "A" and creates "B" from the current value.
     */
    F1Exception setDefinedName(String definedName) {
        F1Exception exception = setDefinedName(false);
        if (exception == null) {
            m_definedName = definedName;
            if (definedName != null) {
                exception = setDefinedName(true);
            }
        }
        return exception;
    }

    private void setModified() {
        m_bookImpl.modified(false);
    }

    /**
     * When the parameter and its defined name share a name, the defined name follows the rename,
     * and any error from that step is dropped. The collection's namespace is updated before
     * m_strName changes, because it needs the old name.
     */
    public void setName(String strName) {
        if (m_strName != null && m_definedName != null
                && StringHelpers.equals(m_strName, m_definedName, false, true)) {
            setDefinedName(strName);
        }
        ((ReportParameterCollectionImpl) getBookImpl().getReportParameterCollection()).changeNameSpaceName(m_strName,
                strName);
        m_strName = strName;
    }

    public String getName() {
        return m_strName;
    }

    public void setDisplayName(String displayName) {
        m_strDisplayName = StringHelpers.toNullIfPossible(displayName);
    }

    public String getDisplayName() {
        return m_strDisplayName;
    }

    public void setDescription(String description) {
        m_strDescription = StringHelpers.toNullIfPossible(description);
    }

    public String getDescription() {
        return m_strDescription;
    }

    /**
     * Marks the default as set. When no value has been set but a book name exists, the default is
     * written into the defined name so the book sees it.
     */
    public void setDefaultValue(String strValue) {
        m_strDefaultValue = strValue;
        m_defaultValueSet = true;
        if (!isValueSet() && hasDefinedName()) {
            createOrUpdateDefinedName(strValue);
        }
    }

    private String getDefaultValue() {
        return m_strDefaultValue;
    }

    /**
     * The type is set before the value, so createOrUpdateDefinedName uses the new type for the
     * name type and quote doubling.
     */
    private F1Exception setTypeAndValue(ReportParameter.EType eType, String strValue) {
        setType(eType);
        return setValue(strValue);
    }

    public void setType(ReportParameter.EType eType) {
        m_eType = eType;
    }

    /**
     * setDefaultValue(null) marks the default as set and may push null into the defined name, so
     * the flag is reset afterwards.
     */
    public void clearDefaultValue() {
        setDefaultValue(null);
        m_defaultDisplayValue = null;
        m_defaultValueSet = false;
    }

    /**
     * setValue(null) marks the value as set and updates any defined name, so the set flag is
     * cleared last.
     */
    public void clearValue() {
        setValue(null);
        m_currentDisplayValue = null;
        m_valueSet = false;
    }

    public ReportParameter.EType getType() {
        return m_eType;
    }

    /**
     * Table parameters are stored in the defined name with the string type.
     */
    private short getShortType() {
        return m_eType.isTable() ? ReportParameter.EType.EString.getShortType() : m_eType.getShortType();
    }

    /**
     * A formula value uses name type 6 and loses its "=". Any other value uses the parameter's
     * type, has its quotes doubled, and a null string value becomes "". The name is hidden when
     * the parameter is stripped or the existing name is already hidden. The guard flag stops the
     * book from calling back into setDefinedName(DefinedName).
     */
    private F1Exception createOrUpdateDefinedName(String strValue) {
        F1Exception exception = null;
        m_bSettingDefinedName = true;
        try {
            short shType;
            if (isFormula(strValue)) {
                // formula defined name type
                shType = 6;
                strValue = getFormulaString(strValue);
            } else {
                shType = getShortType();
                strValue = fixup(strValue);
                // A string-typed value of null is written to the name as "".
                if (strValue == null && getType().isString()) {
                    strValue = "";
                }
            }

            // Ad hoc parameters use their own defined name type.
            if (isAdHoc()) {
                // Ad hoc parameters always use name type 1, whatever type was picked above.
                shType = 1;
            }

            m_bookImpl.setDefinedName(null, null, 0, 0, m_definedName, strValue, getAPILocale(), true, isStripped(),
                    shType, isStripped() || (hasDefinedName() && isDefinedNameHidden()));
        } catch (F1Exception e) {
            // dumpDebugInfo only runs when assertions are enabled. The error is returned in both
            // cases.
            assert (dumpDebugInfo(e, "Why?"));
            exception = e;
        } finally {
            m_bSettingDefinedName = false;
        }
        return exception;
    }

    /**
     * Updates the defined name first, but stores the value and marks it as set even if that update
     * failed. The caller receives the error.
     */
    public F1Exception setValue(String strValue) {
        F1Exception exception = null;

        // If the value is changed after the defined name has been created, make
        // sure to pick up the change.
        if (hasDefinedName()) {
            exception = createOrUpdateDefinedName(strValue);
        }

        m_strValue = strValue;
        m_valueSet = true;

        return exception;
    }

    /**
     * Checks the value against the current type, including the null and blank rules, before
     * storing it.
     */
    private void setValueValidated(String strValue, BasicLocaleInfo bli) throws F1Exception {
        throwIt(setValue(validateValue(getType(), strValue, bli)));
    }

    public void setValueValidated(String strValue) throws F1Exception {
        setValueValidated(strValue, getAPILocale());
    }

    /**
     * Book locale first and the API locale as a fallback. If both fail, the first error is thrown.
     */
    public void setValueLocalValidated(String strValue) throws F1Exception {
        try {
            setValueValidated(strValue, getBookLocale());
        } catch (F1Exception e) {
            try {
                setValueValidated(strValue, getAPILocale());
            } catch (F1Exception e2) {
                throw e;
            }
        }
    }

    /**
     * Turns the methods that return errors into a thrown error for callers that need one. A null
     * argument does nothing.
     */
    private void throwIt(F1Exception e) throws F1Exception {
        if (e != null) {
            throw e;
        }
    }

    /**
     * Null when the defined name has no formula. Otherwise the formula text is taken at row 0,
     * column 0 in the group's default locale.
     */
    public static String getFormulaString(BookImpl bookImpl, DefinedName dn) {
        return (dn.getFormula() == null) ? null : dn.getFormula(bookImpl, 0, 0, bookImpl.getGroup().getBasicLocaleInfo());
    }

    /**
     * For formula-type parameters, one leading "=" is removed. For example, "=A1+1" is returned as
     * "A1+1".
     */
    public String getValue() {
        return (getType().isFormula()) ? getFormulaString(m_strValue) : m_strValue;
    }

    /**
     * If the value is flagged as needing an update, takes it from the formula of the
     * defined name. Then resolves the dynamic selection list data set read from the file.
     */
    public void checkValueNeedsUpdated() {
        // Parameters built from an existing defined name carry the update flag, and take their
        // value from that name's formula on the first call. Every call also looks up
        // m_dynamicSelListDataSet again from m_tempDataSetName, replacing what the field held.
        if (m_valueNeedsUpdated) {
            if (hasDefinedName()) {
                m_strValue = getFormulaString(m_bookImpl, getSSDefinedName());
                m_valueSet = true;
            }
            m_valueNeedsUpdated = false;
        }

        setDynamicSelListDataSet(m_tempDataSetName);
    }

    /**
     * The "=" test on the string decides whether formatValue treats it as a formula.
     */
    private String getFormattedValue(String strValue, BasicLocaleInfo bli) {
        return formatValue(strValue, bli, isFormula(strValue));
    }

    private String getFormattedValue() {
        return getFormattedValue(getValue(), getAPILocale());
    }

    public String getFormattedValueLocal() {
        return getFormattedValue(getValueLocal(), getBookLocale());
    }

    private String getFormattedDefaultValue() {
        return getFormattedValue(getDefaultValue(), getAPILocale());
    }

    private String getFormattedDefaultValueLocal() {
        return getFormattedValue(getDefaultValue(), getBookLocale());
    }

    /**
     * Currently identical to getValue.
     */
    public String getValueLocal() {
        String strValue = getValue();

        return strValue;
    }

    public String getOdaAdhocQueryColumnName() {
        return m_odaAdhocQueryColumnName;
    }

    public void setOdaAdhocQueryColumnName(String colName) {
        m_odaAdhocQueryColumnName = StringHelpers.toNullIfPossible(colName);
    }

    public ReportParameter.EType getOdaAdhocQueryColumnType() {
        return m_odaAdhocQueryColumnType;
    }

    public void setOdaAdhocQueryColumnType(ReportParameter.EType type) {
        // Null is stored as EString.
        m_odaAdhocQueryColumnType = (type == null) ? ReportParameter.EType.EString : type;
    }

    /**
     * Input/output parameters count as output here.
     */
    public boolean isOutput() {
        return isTrue(kOutputMask) || isInputOutput();
    }

    /**
     * False only for output-only parameters. Pure input and input/output parameters are both
     * inputs.
     */
    public boolean isInput() {
        return !isOutput() || isInputOutput();
    }

    public boolean isInputOutput() {
        return isTrue(kInputOutputMask);
    }

    /**
     * Compares with isOutput, which includes input/output, so setOutput(true) on an input/output
     * parameter changes nothing. The book name's output flag is updated before the bit.
     */
    public void setOutput(boolean bValue) {
        if (bValue != isOutput()) {
            if (hasDefinedName()) {
                DefinedName dn = getSSDefinedName();
                dn.setOutputParameter(bValue);
            }
            setFlags(kOutputMask, bValue);
            syncDisplayModel();
        }
    }

    /**
     * The book name receives the combined isOutput result after the bit changes.
     */
    public void setInputOutput(boolean bInputOutput) {
        if (bInputOutput != isInputOutput()) {
            setFlags(kInputOutputMask, bInputOutput);
            if (hasDefinedName()) {
                DefinedName dn = getSSDefinedName();
                dn.setOutputParameter(isOutput());
            }
            syncDisplayModel();
        }
    }

    public boolean isStripped() {
        return isTrue(kStrippedMask);
    }

    public void setStripped(boolean bValue) {
        if (bValue != isStripped()) {
            setFlags(kStrippedMask, bValue);
        }
    }

    /**
     * Case-sensitive prefix test on the name. A null name is not a system parameter.
     */
    public boolean isSystem() {
        return (m_strName != null && m_strName.startsWith("AC_"));
    }

    public boolean isView() {
        return isTrue(kViewMask);
    }

    /**
     * The full name is compared without regard to case.
     */
    public boolean isSystemReportOutputPath() {
        return isSystem() && m_strName.equalsIgnoreCase("AC_REPORT_OUTPUT_PATH");
    }

    public void setODA(boolean oda) {
        if (oda != isODA()) {
            setFlags(kODAMask, oda);
        }
    }

    public boolean isODA() {
        return isTrue(kODAMask);
    }

    public void setOdaDynamicValueList(boolean bValue) {
        if (bValue != isOdaDynamicValueListEnabled()) {
            setFlags(kOdaDynamicValueListMask, bValue);
        }
    }

    public boolean isOdaDynamicValueListEnabled() {
        return isTrue(kOdaDynamicValueListMask);
    }

    public void setOdaDynamicValueListSQL(String sql) {
        m_odaDynamicValueListSql = StringHelpers.toNullIfPossible(sql);
    }

    public String getOdaDynamicValueListSQL() {
        return m_odaDynamicValueListSql;
    }

    /**
     * A lone "=" is not a formula, because at least one character must follow it.
     */
    private static boolean isFormula(String strValue) {
        // A formula is a value preceded by an = sign.
        // e.g.: The value =1 is a formula that parses to 1.
        return (strValue != null && strValue.startsWith("=") && strValue.length() > 1);
    }

    /**
     * Removes exactly one leading "=" and only from strings that count as formulas.
     */
    private static String getFormulaString(String strValue) {
        return isFormula(strValue) ? strValue.substring(1) : strValue;
    }

    /**
     * getValue has already removed one "=" for formula-type parameters, so the test there runs on
     * the shortened text.
     */
    public boolean isFormula() {
        return isFormula(getValue());
    }

    public boolean isHidden() {
        return isTrue(kHiddenMask);
    }

    public void setHidden(boolean hidden) {
        if (hidden != isHidden()) {
            setFlags(kHiddenMask, hidden);
        }
    }

    public boolean isPassword() {
        return isTrue(kPasswordMask);
    }

    public void setPassword(boolean pwd) {
        if (pwd != isPassword()) {
            setFlags(kPasswordMask, pwd);
        }
    }

    public ReportParameter.EControlType getControlType() {
        return m_controlType;
    }

    public void setControlType(ReportParameter.EControlType controlType) {
        m_controlType = controlType;
    }

    public void clearUpdateValueAndType() {
        m_strUpdateValue = null;
        m_eUpdateType = null;
        m_bUpdateSet = false;
    }

    public void setUpdateValueAndType(String strNewValue, ReportParameter.EType eType) {
        m_strUpdateValue = strNewValue;
        m_eUpdateType = eType;
        m_bUpdateSet = true;
    }

    /**
     * Applies a pending type only when one was given, but always applies the pending value, even
     * null. The pending state is cleared even when setValue returned an error.
     */
    public F1Exception updateValueAndType() {
        F1Exception exception;
        if (m_bUpdateSet) {
            if (m_eUpdateType != null) {
                setType(m_eUpdateType);
            }
            exception = setValue(m_strUpdateValue);
            clearUpdateValueAndType();
        } else {
            exception = null;
        }

        return exception;
    }

    /**
     * A pending type wins only while a pending change exists.
     */
    ReportParameter.EType getPreviewType() {
        return (m_bUpdateSet && m_eUpdateType != null) ? m_eUpdateType : getType();
    }

    String getPreviewValue() {
        return m_bUpdateSet ? m_strUpdateValue : getValue();
    }

    /**
     * Returns this parameter when no pending change differs from the current state. Otherwise it
     * returns a detached copy: the defined-name bit is cleared before setValue, so the book's name
     * is not touched. The pending string is stored without checks, and the preview type is applied
     * last.
     */
    public ReportParameterImpl getQueryPreviewReportParameter() throws F1Exception {
        ReportParameterImpl rp;
        if (getPreviewType() == getType() && StringHelpers.equals(getPreviewValue(), getValue())) {
            rp = this;
        } else {
            rp = new ReportParameterImpl(m_bookImpl);
            rp.copy(this, null);
            rp.setFlags(kDefinedNameMask, false);
            rp.setType(ReportParameter.EType.EString);
            rp.setValue(getPreviewValue());
            rp.setType(getPreviewType());
        }
        return rp;
    }

    /**
     * Sets the parameter values or throws an error.
     * 
     * @param strValue -
     *            The value for the report parameter.
     * @param eType -
     *            The type of the report parameter.
     * @param required -
     *            Whether this parameter is required.
     * @param stripped -
     *            Whether this parameter's value should be stripped.
     */
    public F1Exception setParameterValues(String strValue, ReportParameter.EType eType, boolean required,
            boolean stripped) throws F1Exception {
        // Sets the required and stripped state before type and value, so the defined name update
        // sees the new stripped bit.
        setAllowBlankValue(!required);
        setStripped(stripped);
        return setTypeAndValue(eType, strValue);
    }

    /**
     * Only removes the book defined name. The parameter's own fields stay as they are, and errors
     * only reach the assert.
     */
    public void delete() {
        if (hasDefinedName()) {
            try {
                assert assertionsOff || !isSystem();
                throwIt(setDefinedName(false));
            } catch (F1Exception e) {
                assert (dumpDebugInfo(e, "Should not happen."));
            }
        }
    }

    /**
     * Evaluates a "=" formula and converts the result to the parameter's type. A null or empty
     * body is returned as it is. While the group is reading a file, a zero placeholder is returned
     * instead of evaluating. Otherwise the formula runs on sheet 0 at row 0, column 0 in the book
     * locale. For example, a Double parameter with "=1/4" gives "0.25".
     */
    private String evaluateFormula(String strResult) throws F1Exception {
        if (strResult != null) {
            String strValue = getFormulaString(strResult);

            if (StringHelpers.isNullOrEmpty(strValue)) {
                strResult = strValue;
            } else {
                ReportParameter.EType eType = getType();
                if (m_bookImpl.getGroup().isReadingFile()) {
                    // return zero, or empty if not numeric
                    if (eType.isDouble() || eType.isDecimal() || eType.isCurrency() || eType.isDate()
                            || eType.isTimeStamp() || eType.isTime()) {
                        // Placeholder while loading: "0.0" for numeric, date and time types, "0"
                        // for integer or boolean types, and "" for the rest.
                        strResult = "0.0";
                    } else {
                        strResult = (eType.isInteger() || eType.isBoolean()) ? "0" : "";
                    }
                } else {
                    CalcValue cv =
                            m_bookImpl.getCalcEngine().evaluate(strValue, (SheetImpl) m_bookImpl.getSheet(0), 0, 0,
                                    true, getBookLocale());

                    // A null calc result leaves the value null.
                    strResult = null;
                    if (cv != null) {
                        if (eType.isDouble() || eType.isDecimal() || eType.isCurrency()) {
                            strResult = Double.toString(cv.getNumber());
                        } else if (eType.isDate() || eType.isTimeStamp()) {
                            // A date or timestamp result that is not a valid date number fails as
                            // a bad formula rather than being stored.
                            if (!DateTime.isValidDate(cv.getNumber())) {
                                throw new InvalidArgumentException(InvalidArgumentException.eBadFormula);
                            }
                            strResult = Double.toString(cv.getNumber());
                        } else if (eType.isTime()) {
                            if (!DateTime.isValidTime(cv.getNumber())) {
                                throw new InvalidArgumentException(InvalidArgumentException.eBadFormula);
                            }
                            strResult = Double.toString(cv.getNumber());
                        } else if (eType.isInteger()) {
                            // Integer results are rounded by roundInt, and boolean results become
                            // "1" or "0" from cv.isTrue.
                            strResult = Integer.toString(roundInt(cv.getNumber()));
                        } else if (eType.isBoolean()) {
                            strResult = cv.isTrue() ? "1" : "0";
                        } else {
                            CharBuffer cb = new CharBuffer();
                            cv.getText(cb);
                            strResult = StringHelpers.toNullIfPossible(cb.toString());
                        }
                    }
                }
            }
        }
        return strResult;
    }

    /**
     * Formulas are evaluated. For string types, a leading "'=" marks literal text: "'=abc" becomes
     * "=abc", and "\"'=abc\"" becomes "'=abc". Other values pass through unchanged.
     */
    private String getEvaluatedValue(String strValue) throws F1Exception {
        if (strValue != null) {
            if (getType().isFormula() || isFormula(strValue)) {
                strValue = evaluateFormula(strValue);
            } else if (getType().isString()) {
                if (strValue.startsWith("'=")) {
                    strValue = strValue.substring(1);
                } else if (strValue.startsWith("\"'=") && strValue.endsWith("\"")) {
                    strValue = strValue.substring(1, strValue.length() - 1);
                }
            }
        }
        return strValue;
    }

    private String getEvaluatedValue() throws F1Exception {
        // Uses the value when it has been set, even to null. Otherwise it uses the default.
        return isValueSet() ? getEvaluatedValue(getValue()) : getEvaluatedDefaultValue();
    }

    private String getEvaluatedDefaultValue() throws F1Exception {
        return getEvaluatedValue(getDefaultValue());
    }

    private boolean isNullDate(String strValue) {
        // True for date or time types whose text is null or parses to within 1e-7 of the number 1.
        return (getType().isDateOrTime() && (strValue == null || Math.abs(getNumber(strValue) - 1) < 1e-7));
    }

    private boolean isNullDate() {
        return isNullDate(isValueSet() ? getValue() : getDefaultValue());
    }

    /**
     * Field order is fixed and read expects exactly this sequence. Later fields were added at the
     * end behind version bits so older readers and older records stay compatible.
     */
    public void write(Writer w) throws Exception {
        w.putString(""); // parameter group name, read back in read()
        w.putString(m_strName);
        m_eType.write(w);
        w.putString(m_strValue);
        w.putString(m_strDefaultValue);

        // The null bits go only into the written word. m_iFlags itself is not changed.
        int newFlags = m_iFlags;
        if (m_strValue == null) {
            newFlags |= kValueNull;
        } else {
            newFlags &= ~kValueNull;
        }

        if (m_strDefaultValue == null) {
            newFlags |= kDefaultNull;
        } else {
            newFlags &= ~kDefaultNull;
        }

        // Both version bits are always written, so read knows the trailing fields follow.
        newFlags |= kVersion9Mask;
        newFlags |= kVersion12Mask;
        w.putInt(newFlags);
        w.putString(m_strDisplayName);
        w.putString(m_strDescription);

        // A fixed short is written in place of a missing control type.
        if (m_controlType != null) {
            m_controlType.write(w);
        } else {
            w.putShort((short) -10001);
        }

        // Count first, then value and display text for each entry. Records without kVersion12Mask
        // have no display text.
        w.putInt(m_staticSelListValues.size());
        java.util.Iterator it = m_staticSelListValues.iterator();
        while (it.hasNext()) {
            ReportParameter.ValueDisplayText valueDisplayText = (ReportParameter.ValueDisplayText) it.next();
            w.putString(valueDisplayText.getValue());
            w.putString(valueDisplayText.getDisplayText());
        }

        // Table and struct data is only present for those types, and read uses the same type
        // checks.
        if (m_eType.isTable()) {
            m_table.write(w);
        }
        if (m_eType.isStruct()) {
            w.putInt(getStructCount());
            for (int i = 0; i < getStructCount(); i++) {
                getStructParameter(i).write(w);
            }
        }

        // Query links are always written, even when there are none.
        w.putInt(getAssociatedQueryCount());
        for (int i = 0; i < getAssociatedQueryCount(); i++) {
            getAssociatedQuery(i).write(w);
        }

        w.putString(m_odaDynamicValueListSql);
        w.putString(m_odaAdhocQueryColumnName);
        m_odaAdhocQueryColumnType.write(w);

        // unused slot, always 0
        w.putInt(0);
        // From here on, the fields match the kVersion12Mask blocks in read, one block at a time.
        w.putInt(m_selListSort ? 1 : 0);
        w.putInt(m_useDynamicSelList ? 1 : 0);
        w.putString(getDynamicSelListDataSet());
        w.putString(m_dynamicSelListValueCol);
        w.putString(m_dynamicSelListDisplayTextCol);
        w.putInt(m_dynamicSelListLimit);
        w.putInt(m_allowBlank ? 1 : 0);
        w.putInt(m_allowNull ? 1 : 0);
        w.putInt(m_valueSet ? 1 : 0);
        w.putInt(m_defaultValueSet ? 1 : 0);
        w.putString(m_defaultDisplayValue);
        w.putString(m_currentDisplayValue);
        // The defined name comes last. read falls back to older rules when it is missing.
        w.putString(m_definedName);
    }

    /**
     * All four conditions must hold. A password parameter never shows a list.
     */
    public boolean canHaveList() {
        return (m_eType.canHaveList() && m_controlType != null && m_controlType.hasItemList() && !isPassword());
    }

    /**
     * Reads the layout that write produces, using bytesLeft and the version bits to accept
     * shorter, older records. Afterwards it fixes null and empty values and defaults, places the
     * parameter in the display model under its group, and drops a defined name that is not valid.
     */
    private void read(Reader r, boolean bForPDF) throws Exception {
        // Name of the display group. write stores "" here.
        String objPrefix = r.getString();
        m_strName = r.getString();
        m_eType = ReportParameter.EType.read(r);

        m_strValue = r.getString();
        m_strDefaultValue = r.getString();
        m_iFlags = r.getInt();

        // The null bit is cleared after use, so it never stays in the live flag word.
        if (isTrue(kValueNull)) {
            m_strValue = null;
            setFlags(kValueNull, false);
        } else if (m_strValue == null) {
            // Without the null flag, a null value is read as "".
            m_strValue = "";
        }

        // In the bForPDF case, a missing default is taken from the value and the null-default bit
        // is not looked at.
        if (bForPDF) {
            if (m_strDefaultValue == null) {
                m_strDefaultValue = m_strValue;
            }
        } else if (isTrue(kDefaultNull)) {
            m_strDefaultValue = null;
            setFlags(kDefaultNull, false);
        } else if (m_strDefaultValue == null) {
            // Without the null flag, a null default value is read as "".
            m_strDefaultValue = "";
        }

        // Older files without these flags allow blank and null values.
        if (!isTrue(kVersion12Mask) && !isTrue(kRequiredMask_deprecated)) {
            // Older records without these bits allow blank and null values.
            setAllowBlankValue(true);
            setAllowNullValue(true);
        }

        // ODA values that are not formulas are normalized by validateValue(String). That method
        // tries the book locale, then the API locale, and keeps the text unchanged if both fail.
        if (isODA()) {
            if (m_strValue != null && m_strValue.length() > 0 && !m_eType.isFormula() && !isFormula(m_strValue)) {
                m_strValue = validateValue(m_strValue);
            }

            if (m_strDefaultValue != null && m_strDefaultValue.length() > 0 && !m_eType.isFormula()
                    && !isFormula(m_strDefaultValue)) {
                m_strDefaultValue = validateValue(m_strDefaultValue);
            }
        }

        m_strDisplayName = StringHelpers.toNullIfPossible(r.getString());
        m_strDescription = StringHelpers.toNullIfPossible(r.getString());

        // The control type is read after the display name and description, matching write.
        m_controlType = ReportParameter.EControlType.read(r);

        int nCount = r.getInt();

        for (int i = 0; i < nCount; i++) {
            String value = r.getString();
            // Records without kVersion12Mask have no display text, so null is used.
            String displayText = (isTrue(kVersion12Mask)) ? r.getString() : null;

            m_staticSelListValues.add(createValueDisplayText(value, displayText));
        }
        // The table reader gets bForPDF as its legacy flag and passes it on to each column.
        if (m_eType.isTable()) {
            m_table.read(m_bookImpl, r, bForPDF);
        }
        if (m_eType.isStruct()) {
            nCount = r.getInt();
            for (int i = 0; i < nCount; i++) {
                addStructParameter(createParameter(m_bookImpl, r, bForPDF));
            }
        }

        // The query link count is always present, even in older records.
        nCount = r.getInt();
        for (int i = 0; i < nCount; i++) {
            m_queryAssociations.add(new AssociatedQuery(r));
        }

        // The ODA SQL and ad hoc column fields are read only when bytes remain and the record
        // carries kVersion9Mask.
        if (r.bytesLeft() > 0 && isTrue(kVersion9Mask)) {
            m_odaDynamicValueListSql = StringHelpers.toNullIfPossible(r.getString());
            m_odaAdhocQueryColumnName = StringHelpers.toNullIfPossible(r.getString());
            m_odaAdhocQueryColumnType = ReportParameter.EType.read(r);
        }

        // The following fields are only present in newer files.
        if (r.bytesLeft() > 0 && isTrue(kVersion12Mask)) {
            // A slot that write fills with 0. It is read and dropped.
            r.getInt(); // unused slot
        }
        if (r.bytesLeft() > 0 && isTrue(kVersion12Mask)) {
            m_selListSort = (r.getInt() != 0);
            m_useDynamicSelList = (r.getInt() != 0);
            // Only the name is kept now. checkValueNeedsUpdated turns it into a namespace entry
            // later.
            m_tempDataSetName = StringHelpers.toNullIfPossible(r.getString());
            // A dynamic list with neither a data set nor ODA SQL is switched off.
            if (m_useDynamicSelList && m_tempDataSetName == null && m_odaDynamicValueListSql == null) {
                m_useDynamicSelList = false;
            }
            m_dynamicSelListValueCol = r.getString();
            m_dynamicSelListDisplayTextCol = r.getString();
            m_dynamicSelListLimit = r.getInt();
        }
        if (r.bytesLeft() > 0 && isTrue(kVersion12Mask)) {
            m_allowBlank = (r.getInt() != 0);
            m_allowNull = (r.getInt() != 0);
        }
        // System parameters always accept null and blank values, whatever the record says.
        if (isSystem()) {
            setAllowNullValue(true);
            setAllowBlankValue(true);
        }
        boolean explicitlySet = false;
        // Newer records state both set flags. Older records count a value or default as set when
        // its text is not blank.
        if (r.bytesLeft() > 0 && isTrue(kVersion12Mask)) {
            m_valueSet = (r.getInt() != 0);
            m_defaultValueSet = (r.getInt() != 0);
            explicitlySet = true;
        } else {
            if (StringHelpers.isNotNullOrEmpty(m_strValue, true)) {
                m_valueSet = true;
            }
            if (StringHelpers.isNotNullOrEmpty(m_strDefaultValue, true)) {
                m_defaultValueSet = true;
            }
        }

        if (r.bytesLeft() > 0 && isTrue(kVersion12Mask)) {
            m_defaultDisplayValue = r.getString();
            m_currentDisplayValue = r.getString();
        }

        // Newer records store the defined name. For older ones it is derived below.
        if (r.bytesLeft() > 0 && isTrue(kVersion12Mask)) {
            m_definedName = r.getString();
        } else {
            if (bForPDF) {
                if (!isODA()) {
                    // In the bForPDF case, every non-ODA parameter becomes a defined name called
                    // after itself.
                    setFlags(kDefinedNameMask, true);
                    m_definedName = m_strName;
                }
            } else {
                // Old style.
                if (isTrue(kStrippedMask)) {
                    // Don't know if this was intended to be defined,
                    // not enough information
                    setFlags(kDefinedNameMask, false);
                } else if (isDefinedName()) {
                    // Use the name as the defined name.
                    m_definedName = m_strName;
                }
            }
        }

        // For non-string types, an empty value becomes null and allow-null is turned on. For
        // example, an Integer parameter read with value "" and value-set 1 ends with value null. A
        // default is handled the same way, but only when it is marked as set.
        if (m_eType != ReportParameter.EType.EString) {
            if (m_strValue != null && m_strValue.equals("")
                    && ((explicitlySet && m_valueSet) || (!explicitlySet))) {
                setAllowNullValue(true);
                m_strValue = null;
            }

            if (m_defaultValueSet && m_strDefaultValue != null && m_strDefaultValue.equals("")
                    && ((explicitlySet && m_defaultValueSet) || (!explicitlySet))) {
                setAllowNullValue(true);
                m_strDefaultValue = null;
            }
        }

        // Put this parameter into the display model
        ParameterDisplayModel displayModel =
                m_bookImpl.getReportParameterCollection().getParameterDisplayModel();
        // When the group name is already in the model, the element after it is taken, and it is
        // used only if it is a group. A new group is created only for a non-blank name. A blank
        // name leaves the parameter outside any group here.
        ListIterator it = displayModel.iteratorAt(objPrefix);
        ParameterGroup group = null;
        if (it != null) {
            Object iterNext = it.next();
            if (iterNext instanceof ParameterGroup) {
                group = (ParameterGroup) iterNext;
            }
        } else if (StringHelpers.isNotNullOrEmpty(objPrefix, true)) {
            group = displayModel.createGroup(objPrefix, null, false);
            ((isView()) ? displayModel.viewTimeIterator() : displayModel.runTimeIterator()).add(group);
        }
        if (group != null) {
            group.listIterator().add(getAPI());
        }

        // A name that is not valid in the group clears both the bit and the stored name.
        if (isDefinedName() && !DefinedName.isValidName(getGroup(), m_definedName)) {
            // Drop defined names that are not valid.
            setFlags(kDefinedNameMask, false);
            m_definedName = null;
        }
    }

    private ReportParameterImpl(BookImpl bookImpl, Reader r, boolean bForServer) throws Exception {
        this(bookImpl);
        read(r, bForServer);
    }

    /**
     * Same as the constructor below, then stores the given value and its set flag. That
     * constructor itself gives no value.
     */
    private ReportParameterImpl(BookImpl bookImpl, String strName, String definedName, ReportParameter.EType eType,
            String strValue, boolean bIsValueSet, String strDefaultValue, boolean bIsDefaultValueSet, boolean bOutput,
            boolean bView, boolean bRequired, boolean bStripped, boolean bAllowNullValue) {
        this(bookImpl, strName, definedName, eType, strDefaultValue, bIsDefaultValueSet, bOutput, bView, bRequired,
                bStripped, bAllowNullValue, false);

        m_strValue = strValue;
        m_valueSet = bIsValueSet;
    }

    /**
     * The defined-name bit is set only when a name is given and the type is not a table. setView
     * also registers the parameter in the display model during construction. Boolean parameters
     * start with a check box.
     */
    private ReportParameterImpl(BookImpl bookImpl, String strName, String definedName, ReportParameter.EType eType,
            String strDefaultValue, boolean bIsDefaultValueSet, boolean bOutput, boolean bView, boolean bRequired,
            boolean bStripped, boolean bAllowNullValue, boolean bValueNeedsUpdated) {
        this(bookImpl);

        m_strName = strName;
        m_eType = eType;
        m_iFlags = 0;
        setFlags(kOutputMask, bOutput);
        setFlags(kStrippedMask, bStripped);
        setFlags(kDefinedNameMask, (definedName != null && !eType.isTable()));
        setView(bView);
        m_allowBlank = !bRequired;
        m_allowNull = bAllowNullValue;
        m_strDefaultValue = strDefaultValue;
        m_defaultValueSet = bIsDefaultValueSet;
        m_definedName = definedName;

        if (m_eType == ReportParameter.EType.EBoolean) {
            m_controlType = ReportParameter.EControlType.ECheckBox;
        }

        m_valueNeedsUpdated = bValueNeedsUpdated;
    }

    /**
     * Reads a full parameter record. The third argument becomes read's bForPDF.
     */
    public static ReportParameterImpl createParameter(BookImpl bookimpl, Reader r, boolean bClientSide)
        throws Exception {
        return new ReportParameterImpl(bookimpl, r, bClientSide);
    }

    public static ReportParameterImpl createReportParameter(BookImpl bookImpl, String strName, String definedName,
            ReportParameter.EType eType, String strValue, boolean bValueIsSet, String strDefaultValue,
            boolean bDefaultValueIsSet, boolean bOutput, boolean bView, boolean bRequired, boolean bStripped,
            boolean bAllowNullValue) {
        return new ReportParameterImpl(bookImpl, strName, definedName, eType, strValue, bValueIsSet, strDefaultValue,
                bDefaultValueIsSet, bOutput, bView, bRequired, bStripped, bAllowNullValue);
    }

    /**
     * Takes the type and stripped state from the book's defined name when it exists. Without one,
     * the type is String and the parameter is stripped. The value comes later, because the update
     * flag makes checkValueNeedsUpdated read it from the name's formula.
     */
    public static ReportParameterImpl createReportParameter(BookImpl bookImpl, String strName, String definedName,
            String strDefaultValue, boolean bDefaultValueIsSet, boolean bOutput, boolean bView, boolean bRequired,
            boolean bAllowNullValue) throws F1Exception {

        DefinedName dn = bookImpl.findDefinedName(definedName);
        ReportParameter.EType eType = ReportParameter.EType.EString;
        boolean bStripped = true;
        if (dn != null) {
            // A name type of 0 or less maps to String. Any positive type is mapped through
            // EType.getType.
            eType = (dn.getType() > 0) ? ReportParameter.EType.getType(dn.getType()) : ReportParameter.EType.EString;
            bStripped = dn.isStripped();
        }

        return new ReportParameterImpl(bookImpl, strName, definedName, eType, strDefaultValue, bDefaultValueIsSet,
                bOutput, bView, bRequired, bStripped, bAllowNullValue, true);
    }

    /**
     * Uses the set value, else the set default, else null. The book name is created when the flag
     * is on but the name is missing, and rewritten when it exists without a formula. A blank
     * stored name falls back to the parameter name. The output flag is copied to the book name
     * afterwards.
     */
    void updateDefinedName() throws F1Exception {
        String value = null;
        if (isValueSet()) {
            value = m_strValue;
        } else if (isDefaultValueSet()) {
            value = m_strDefaultValue;
        }

        if (isDefinedName() && !hasDefinedName()) {
            if (StringHelpers.isNullOrEmpty(m_definedName, true)) {
                m_definedName = m_strName;
            }
            F1Exception e = createOrUpdateDefinedName(value);
            if (e != null) {
                throw e;
            }
            // Safe to dereference because createOrUpdateDefinedName has just succeeded.
            getSSDefinedName().setOutputParameter(isOutput());
        } else if (isDefinedName() && getSSDefinedName().getFormula() == null) {
            // The defined name exists but has no formula, so set it again.
            if (StringHelpers.isNullOrEmpty(m_definedName, true)) {
                m_definedName = m_strName;
            }
            F1Exception e = createOrUpdateDefinedName(value);
            if (e != null) {
                throw e;
            }
            getSSDefinedName().setOutputParameter(isOutput());
        }
    }

    /**
     * One pair per static entry: a null display text becomes "", and the value is formatted in the
     * API locale and then converted by getODAValue.
     */
    public List<NameValuePair> getODAListItems() {
        List<NameValuePair> listItems = new ArrayList<>(m_staticSelListValues.size());

        java.util.Iterator selListIt = getStaticSelListIterator();
        while (selListIt.hasNext()) {
            ReportParameter.ValueDisplayText c = (ReportParameter.ValueDisplayText) selListIt.next();
            String displayText = c.getDisplayText();
            String value = getODAValue(c.getFormattedValue());

            listItems.add(new NameValuePair((displayText == null) ? "" : displayText, value));
        }

        return listItems;
    }

    public void clearStruct() {
        m_structParams.clear();
    }

    public int getStructCount() {
        return m_structParams.size();
    }

    public void setStructParameters(ReportParameterImpl[] rps) {
        clearStruct();
        if (rps != null) {
            for (int i = 0; i < rps.length; i++) {
                addStructParameter(rps[i]);
            }
        }
    }

    /**
     * Also appends the member as a table column, and that discards any table rows.
     */
    public void addStructParameter(ReportParameterImpl p) {
        m_structParams.add(p);

        // Struct members are also added as table columns.
        m_table.addParameter(p);
    }

    public ReportParameterImpl getStructParameter(int c) {
        return (ReportParameterImpl) m_structParams.get(c);
    }

    /**
     * Searches from the end, so with duplicate names the last one wins. Returns null when there is
     * no match, and the API wrapper dereferences the result.
     */
    public ReportParameterImpl getStructParameter(String name) {
        for (int c = getStructCount() - 1; c >= 0; c--) {
            ReportParameterImpl p = getStructParameter(c);
            if (StringHelpers.equals(name, p.getName())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Values of string, table or struct parameters have their quotes doubled when
     * stored in a defined name; unFixup reverses this. Other types are left as is.
     */
    private String fixup(String strValue) {
        return (strValue != null && (getType().isString() || getType().isTable() || getType().isStruct())) ? StringHelpers.doubleUpQuotes(
                strValue, true) : strValue;
    }

    /**
     * Reverses fixup for text read back from a defined name.
     */
    private String unFixup(String str) {
        return (str != null && (getType().isString() || getType().isTable() || getType().isStruct())) ? StringHelpers.undoubleQuotes(str) : str;
    }

    public void clearTableValues() {
        m_table.clearValues();
    }

    public void setTableParameters(ReportParameterImpl[] rps) {
        m_table.setParameters(rps);
    }

    public ReportParameterImpl getTableParameter(int c) {
        return m_table.getParameter(c);
    }

    /**
     * Same search from the end as getStructParameter, over the table columns.
     */
    public ReportParameterImpl getTableParameter(String name) {
        for (int c = getTableColumnCount() - 1; c >= 0; c--) {
            ReportParameterImpl p = getTableParameter(c);
            if (StringHelpers.equals(name, p.getName())) {
                return p;
            }
        }
        return null;
    }

    public void addTableRow(String[] strValues) throws F1Exception {
        m_table.addRow(strValues);
    }

    /**
     * Live views: each iterator asks for the current count and element on every step. Other types
     * give an empty iterator.
     */
    public java.util.Iterator getMemberParameters() {
        if (getType().isTable()) {
            return new Extent.Iterator() {
                protected int getCount() {
                    return ReportParameterImpl.this.getTableColumnCount();
                }

                protected Object getObject(int iObj) {
                    return ReportParameterImpl.this.getTableParameter(iObj);
                }
            };
        } else if (getType().isStruct()) {
            return new Extent.Iterator() {
                protected int getCount() {
                    return ReportParameterImpl.this.getStructCount();
                }

                protected Object getObject(int iObj) {
                    return ReportParameterImpl.this.getStructParameter(iObj);
                }
            };
        } else {
            return new Collections.EmptyIterator();
        }
    }

    public String getTableValue(int r, int c) {
        return m_table.getValue(r, c);
    }

    /**
     * Formats with the column parameter's type, not the table's own type.
     */
    private String getFormattedTableValue(int r, int c, BasicLocaleInfo bli) {
        String strValue = m_table.getValue(r, c);
        return getTableParameter(c).formatValue(strValue, bli, isFormula(strValue));
    }

    private String getFormattedTableValue(int r, int c) {
        return getFormattedTableValue(r, c, getAPILocale());
    }

    private String getFormattedTableValueLocal(int r, int c) {
        return getFormattedTableValue(r, c, getBookLocale());
    }

    /**
     * Evaluates the cell with the column parameter's rules, including formulas and "'=" escapes.
     */
    public String getEvaluatedTableValue(int r, int c) throws F1Exception {
        ReportParameterImpl parm = m_table.getParameter(c);
        String strValue = m_table.getValue(r, c);
        return parm.getEvaluatedValue(strValue);
    }

    public int getTableColumnCount() {
        return m_table.getColumnCount();
    }

    public int getTableRowCount() {
        return m_table.getRowCount();
    }

    /**
     * Called when the book changes the defined name. It is ignored while this parameter is writing
     * the name itself. Otherwise name, type, stripped, output and defined name are taken from the
     * book object, with hidden applied last.
     */
    void setDefinedName(DefinedName dn) throws F1Exception {
        if (!m_bSettingDefinedName) {
            setName(dn.getName());
            setType(ReportParameter.EType.getType(dn.getType()));
            setStripped(dn.isStripped());
            setOutput(dn.isOutputParameter());
            setDefinedName(dn.getName());
            setHidden(dn.isHidden()); // Must be last
        }
    }

    /**
     * Sets whether to use a dynamic selection list.
     * 
     * @param bUse
     *            whether to use a dynamic selection list.
     */
    public void setUseDynamicSelList(boolean bUse) {
        m_useDynamicSelList = bUse;
    }

    /**
     * @return true if a dynamic selection list is used or the ODA dynamic value list is enabled.
     */
    public boolean getUseDynamicSelList() {
        // An enabled ODA dynamic value list also counts, whatever m_useDynamicSelList holds.
        return (m_useDynamicSelList || isOdaDynamicValueListEnabled());
    }

    /**
     * Sets the data set of the dynamic selection list.
     * 
     * @param dataSetName
     *            the name of the data set.
     */
    public void setDynamicSelListDataSet(String dataSetName) {
        // Looks the name up in the data query namespace at the time of the call.
        m_dynamicSelListDataSet =
                m_bookImpl.getDataQueryMasterCollection().getQueryNameSpace().find(dataSetName);
    }

    /**
     * @return the selection list data set name.
     */
    public String getDynamicSelListDataSet() {
        return (m_dynamicSelListDataSet != null) ? m_dynamicSelListDataSet.getName() : null;
    }

    /**
     * Sets the value column of the selection list.
     * 
     * @param valueCol
     *            the value column name.
     */
    public void setDynamicSelListValueCol(String valueCol) {
        m_dynamicSelListValueCol = valueCol;
    }

    /**
     * @return the value column name.
     */
    public String getDynamicSelListValueCol() {
        return m_dynamicSelListValueCol;
    }

    /**
     * Sets the display text column of the selection list.
     * 
     * @param displayTextCol
     *            the display text column name.
     */
    public void setDynamicSelListDisplayTextCol(String displayTextCol) {
        m_dynamicSelListDisplayTextCol = displayTextCol;
    }

    /**
     * @return the display text column name.
     */
    public String getDynamicSelListDisplayTextCol() {
        return m_dynamicSelListDisplayTextCol;
    }

    /**
     * Sets the row limit of the dynamic selection list.
     * 
     * @param limit
     *            the query limit of rows.
     */
    public void setDynamicSelListLimit(int limit) {
        m_dynamicSelListLimit = limit;
    }

    /**
     * Returns the row limit of the dynamic selection list.
     * 
     * @return The row limit
     */
    public int getDynamicSelListLimit() {
        return m_dynamicSelListLimit;
    }

    /**
     * Sets whether the selection list is sorted.
     * 
     * @param bSort
     *            whether to sort.
     */
    public void setSelListSort(boolean bSort) {
        m_selListSort = bSort;
    }

    /**
     * @return the selection list sort flag.
     */
    public boolean getSelListSort() {
        return m_selListSort;
    }

    /**
     * Sets the static selection list.
     * 
     * @param list
     *            the list of values/displayed text.
     */
    public void setStaticSelListValues(List list) {
        // Copies the elements into this parameter's own list. The element objects are shared.
        m_staticSelListValues.clear();
        m_staticSelListValues.addAll(list);
    }

    /**
     * @return the static selection returned as a read-only iterator.
     */
    public java.util.Iterator getStaticSelListIterator() {
        // Read-only view over the live list.
        return new Collections.ReadOnlyIterator(m_staticSelListValues.iterator());
    }

    /**
     * @return the dynamic selection list iterator.
     */
    public java.util.Iterator getDynamicSelListIterator() throws Exception {
        // A set, so duplicate entries are dropped.
        Set values = new LinkedHashSet();
        if (isOdaDynamicValueListEnabled()) {
            OdaDataSet odaDataSet = getAssociatedOdaDataSet();
            if (odaDataSet == null) {
                throw new IllegalStateException("unable to find associated ODA data set");
            }
            for (String[] valuePair : odaDataSet.getDynamicValueList(getOdaDynamicValueListSQL())) {
                // Each pair is value first, display text second.
                values.add(new ValueDisplayTextHolder(valuePair[0], valuePair[1]));
            }
        } else {
            if (StringHelpers.isNullOrEmpty(getDynamicSelListDataSet())) {
                throw new IllegalStateException("data set name was null or empty");
            }
            if (StringHelpers.isNullOrEmpty(m_dynamicSelListValueCol)) {
                throw new IllegalStateException("value column name was null or empty");
            }

            DataQueryImpl dataQueryImpl = (DataQueryImpl) m_bookImpl.getDataQueryMasterCollection().find(getDynamicSelListDataSet());
            if (dataQueryImpl == null) {
                throw new IllegalStateException("unable to find data set named " + getDynamicSelListDataSet());
            }

            // The mediator passes query events to MyQueryListener, which attaches the row
            // collector before the query opens.
            ListenerMediator mediator = new ListenerMediator(new MyQueryListener(values));
            m_bookImpl.getReportModel().run(dataQueryImpl, mediator);
        }
        return new ValueDisplayTextHolderTransformIterator(values.iterator());
    }

    /**
     * With no data set name and exactly one query link, that query's name is used. A data set that
     * is missing or not an ODA data set gives null.
     */
    private OdaDataSet getAssociatedOdaDataSet() {
        String dataSetName = getDynamicSelListDataSet();
        if ((dataSetName == null) && (getAssociatedQueryCount() == 1)) {
            // No data set was specified, but the parameter is associated with only one
            // query. Assume it's that query.
            dataSetName = getAssociatedQuery(0).m_strQuery;
        }

        DataQuery dataSet = m_bookImpl.getDataQueryMasterCollection().find(dataSetName);
        return (dataSet != null && dataSet instanceof OdaDataSet) ? (OdaDataSet) dataSet : null;
    }

    public ValueDisplayTextImpl createValueDisplayText(String strValue, String strDisplayText) {
        return new ValueDisplayTextImpl(strValue, strDisplayText);
    }

    /**
     * Checks the value in the API locale but keeps the original string, not the normalized result.
     */
    private ValueDisplayTextImpl createValueDisplayTextValidated(String strValue, String strDisplayText)
        throws F1Exception {
        // Values passed through the API are validated in the API locale.
        validateValue(getType(), strValue, getAPILocale());
        return createValueDisplayText(strValue, strDisplayText);
    }

    /**
     * Gets whether the value of this parameter can be blank.
     * 
     * @return true if the value can be blank.
     */
    public boolean getAllowBlankValue() {
        return m_allowBlank;
    }

    /**
     * Sets whether the value of this parameter can be blank.
     * 
     * @param allowBlankValue
     *            whether to allow a blank value.
     */
    public void setAllowBlankValue(boolean allowBlankValue) {
        m_allowBlank = allowBlankValue;
    }

    /**
     * Gets whether the value of this parameter can be Null.
     * 
     * @return true if the value can be Null.
     */
    public boolean getAllowNullValue() {
        return m_allowNull;
    }

    /**
     * Sets whether the value of this parameter can be Null.
     * 
     * @param allowNullValue
     *            whether to allow a null value.
     */
    public void setAllowNullValue(boolean allowNullValue) {
        m_allowNull = allowNullValue;
    }

    /**
     * @return true if the value of this report parameter is set.
     */
    public boolean isValueSet() {
        return m_valueSet;
    }

    /**
     * @return true if the default value of this report parameter is set.
     */
    private boolean isDefaultValueSet() {
        return m_defaultValueSet;
    }

    /**
     * Returns the parameter's default display value.
     */
    String getDefaultDisplayValue() {
        return m_defaultDisplayValue;
    }

    /**
     * Sets the parameter's default display value.
     */
    void setDefaultDisplayValue(String strDisplayValue) {
        m_defaultDisplayValue = strDisplayValue;
    }

    /**
     * Returns the parameter's current display value.
     */
    String getCurrentDisplayValue() {
        return m_currentDisplayValue;
    }

    /**
     * Sets the parameter's current display value.
     */
    void setCurrentDisplayValue(String strDisplayValue) {
        m_currentDisplayValue = strDisplayValue;
    }

    /**
     * Creates the wrapper once and then returns the same object.
     */
    public ReportParameter getAPI() {
        if (m_api == null) {
            m_api = new API();
        }
        return m_api;
    }

    public void clearAssociatedQueries() {
        m_queryAssociations.clear();
    }

    /**
     * Null is passed through as null.
     */
    public static ReportParameterImpl fromAPI(ReportParameter rp) {
        return (rp == null) ? null : rp.getImpl();
    }

    /**
     * True when any query parameter with this name in the book's data sources is an ad hoc
     * parameter. The scan runs again on each call.
     */
    protected boolean isAdHoc() {
        java.util.Iterator it = getDataQueryIterator();

        while (it.hasNext()) {
            DatabaseQueryParameter dqp = (DatabaseQueryParameter) it.next();

            if (dqp.isAdHocParameter()) {
                return true;
            }
        }

        return false;
    }

    /**
     * View state is part of the display model, so the model is synced after the change.
     */
    private void setView(boolean view) {
        setFlags(kViewMask, view);
        syncDisplayModel();
    }

    /**
     * Copies the definition onto this parameter through its API wrapper, so the API's locking and
     * checks apply.
     */
    private void setDefinition(ParameterDefinition pd) throws F1Exception {
        ((ParameterDefinitionImpl) pd).get(getAPI());
    }

    /**
     * For strings, a value equal to strNull (ignoring case) is shown as "<Null>", and surrounding
     * quotes are removed. For example, "\"abc\"" becomes "abc".
     */
    public String getEditorOutputValue(String strValue, String strNull) {
        String strEditorValue = StringHelpers.toNullIfPossible(strValue, !getType().isString());

        if (strEditorValue != null && getType().isString()) {
            if (strEditorValue.equalsIgnoreCase(strNull)) {
                strEditorValue = "<Null>";
            } else if (strEditorValue.startsWith("\"") && strEditorValue.endsWith("\"")) {
                strEditorValue = strEditorValue.substring(1, strEditorValue.length() - 1);
            }
        }

        return strEditorValue;
    }

    /**
     * Inverse of getEditorOutputValue for strings: "<Null>" becomes strNull, or " " when strNull
     * is null. Empty or quoted text is wrapped in quotes so output stripping gives it back. For
     * example, "" becomes "\"\"" and "\"x\"" becomes "\"\"x\"\"". A null input becomes "".
     */
    public String getEditorInputValue(String strEditorValue, String strNull) {
        if (strEditorValue == null) {
            strEditorValue = "";
        } else if (getType().isString()) {
            if ("<Null>".equalsIgnoreCase(strEditorValue)) {
                strEditorValue = (strNull == null) ? " " : strNull;
            } else if (strEditorValue.length() == 0 || (strEditorValue.startsWith("\"") && strEditorValue.endsWith("\""))) {
                strEditorValue = '"' + strEditorValue + '"';
            }
        }

        return strEditorValue;
    }

    /**
     * For strings, "<Null>" and a single whitespace character count as null. That covers the " "
     * that getEditorInputValue produces for null.
     */
    public boolean isNullForODA(String strValue) {
        return (strValue == null) || (getType().isString() && "<Null>".equalsIgnoreCase(strValue)) || (getType()
                .isString()
                && strValue.length() == 1 && strValue.trim().length() == 0);
    }

    /**
     * Null-like text becomes "". Integers and booleans become a rounded integer, decimal types
     * become Double.toString of the parsed number, and date or time types become an XML time
     * string. For example, a Double parameter with "3" gives "3.0", and a boolean with "false"
     * gives "0".
     */
    public String getODAValue(String strValue) {
        if (isNullForODA(strValue)) {
            return "";
        }

        if (getType().isString()) {
            return (strValue == null) ? "" : strValue;
        } else if (getType().isInteger() || getType().isBoolean()) {
            return Integer.toString(roundInt(getNumber(strValue)));
        } else if (getType().isDouble() || getType().isCurrency() || getType().isDecimal()) {
            return Double.toString(getNumber(strValue));
        } else if (getType().isDateOrTime()) {
            return DateTime.getXmlTimeString(getNumber(strValue));
        }

        return strValue;
    }

    public String getODAValue() throws F1Exception {
        return getODAValue(getEvaluatedValue());
    }

    /**
     * Stores the cell in the column parameter's value, which stays there, and then reads that
     * parameter's ODA form.
     */
    public String getTableODAValue(int row, int col) throws F1Exception {
        ReportParameterImpl pi = getTableParameter(col);
        pi.setValue(getTableValue(row, col));
        return pi.getODAValue();
    }

    public String getDefaultODAValue() throws F1Exception {
        return getODAValue(getEvaluatedDefaultValue());
    }

    /**
     * Only user parameters that are not ODA and have no query links can be renamed or retyped.
     */
    public boolean isNameAndTypeChangeable() {
        return (!isSystem() && !isODA() && !hasAssociatedQueries());
    }

    public Date getDate() throws F1Exception {
        return getDate(getEvaluatedValue());
    }

    public Date getTime() throws F1Exception {
        return getTime(getEvaluatedValue());
    }

    public Date getTimeStamp() throws F1Exception {
        return getTimeStamp(getEvaluatedValue());
    }

    /**
     * Rounds the number with roundLong, dropping any fraction, before converting to milliseconds.
     */
    private static Date getDate(double nValue) {
        return new Date(DateTime.numberToMillis(roundLong(nValue)));
    }

    private Date getDate(String strValue) {
        return getDate(getNumber(strValue));
    }

    /**
     * Keeps only the fractional part of the number. For example, 45000.75 uses 0.75.
     */
    private static Date getTime(double nValue) {
        return new Date(DateTime.numberToMillis(nValue - (long) nValue));
    }

    private Date getTime(String strValue) {
        return getTime(getNumber(strValue));
    }

    /**
     * Nanos are set to 0, so any fraction of a second is dropped.
     */
    private static Timestamp getTimeStamp(double nValue) {
        Timestamp timestamp = new Timestamp(DateTime.numberToMillis(nValue));
        timestamp.setNanos(0);
        return timestamp;
    }

    private Timestamp getTimeStamp(String strValue) {
        return getTimeStamp(getNumber(strValue));
    }

    /**
     * Null for null dates, so queries receive a real null instead of the placeholder number.
     */
    public String getQueryValue() throws F1Exception {
        return isNullDate() ? null : getEvaluatedValue();
    }

    public double getTableValueNumber(int r, int c) throws F1Exception {
        return getTableParameter(c).getNumber(getEvaluatedTableValue(r, c));
    }

    public Date getTableValueDate(int r, int c) throws F1Exception {
        return getTableParameter(c).getDate(getEvaluatedTableValue(r, c));
    }

    public Date getTableValueTime(int r, int c) throws F1Exception {
        return getTableParameter(c).getTime(getEvaluatedTableValue(r, c));
    }

    public Date getTableValueTimeStamp(int r, int c) throws F1Exception {
        return getTableParameter(c).getTimeStamp(getEvaluatedTableValue(r, c));
    }

    /**
     * Reinitializes the single shared parser. Callers must finish with it before the next call.
     */
    private StringParser getStringParser(String strValue) {
        m_strParser.init(strValue);
        return m_strParser;
    }

    /**
     * Parses in stages that depend on the type: integer, then decimal with the API locale's
     * separators, then XML or localized date-time, then plain decimal again, then Date.parse.
     * Booleans map "0" and "false" to 0 and anything else to 1. Table, struct, cursor, null and
     * unparsable text give 0.0.
     */
    private double getNumber(String strValue) {
        if (strValue != null && !getType().isTable() && !getType().isStruct() && !getType().isOracleCursor()) {
            if (getType().isBoolean()) {
                return ("0".equals(strValue) || "false".equalsIgnoreCase(strValue)) ? 0.0 : 1.0;
            }
            StringParser sp = getStringParser(strValue);
            if (getType().isFormula() || getType().isString() || getType().isInteger()) {
                // Formula, string and integer types try a whole-number parse first. For example,
                // "42" gives 42.
                if (sp.clipInt() && sp.atEnd()) {
                    return sp.m_nInt;
                }
                try {
                    return Integer.parseInt(strValue);
                } catch (NumberFormatException e) {
                    // Not an integer, try the other representations
                }
            }
            if (getType().isFormula() || getType().isString() || getType().isDouble() || getType().isCurrency()
                    || getType().isDecimal()) {
                BasicLocaleInfo bli = getAPILocale();
                // The shared parser is reset, because the integer attempt moved it.
                sp.init(strValue);
                if (sp.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator) && sp.atEnd()) {
                    return sp.m_nDouble;
                }
                try {
                    return Double.parseDouble(strValue);
                } catch (NumberFormatException e) {
                    // Not a double, try the other representations
                }
            }
            if (getType().isFormula() || getType().isString() || getType().isDateOrTime()) {
                DateTime dt = new DateTime();
                // An XML time string is accepted before any locale-dependent parse.
                if (dt.xmlTimeToDateTime(strValue)) {
                    return dt.m_nNumber;
                }
                BasicLocaleInfo bli = getAPILocale();
                if (dt.stringToDateTime(getGroup(), sp, null,
                        getGroup().getExtendedLocaleInfo(bli.m_lcidFormat, bli.m_lcidUI))
                        && dt.dateTimeToNumber()) {
                    return dt.m_nNumber;
                }
                // Fall back to the double representation.
                sp.init(strValue);
                // Date types fall back to a plain number read with the API locale's separators.
                if (sp.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator) && sp.atEnd()) {
                    return sp.m_nDouble;
                }
                try {
                    // Date.parse throws IllegalArgumentException for text it cannot read, which
                    // becomes 0.0 here.
                    return DateTime.getExcelTime(Date.parse(strValue));
                } catch (IllegalArgumentException e) {
                    return 0.0;
                }
            }
            return 0.0;
        }
        return 0.0;
    }

    public double getValueNumber() throws F1Exception {
        return getNumber(getEvaluatedValue());
    }

    public double getDefaultValueNumber() throws F1Exception {
        return getNumber(getEvaluatedDefaultValue());
    }

    /**
     * A non-empty scalar value is parsed in bli and written back in the API locale with a leading
     * "=". Empty, table and struct values give null.
     */
    private String getFormula(ReportParameter.EType eType, String strValue, BasicLocaleInfo bli) throws F1Exception {
        if (!StringHelpers.isNullOrEmpty(strValue) && !eType.isTable() && !eType.isStruct()) {
            return getParsedFormula(strValue, bli, getAPILocale());
        }
        return null;
    }

    /**
     * Never throws. It tries the book locale, then the API locale, and otherwise returns the text
     * unchanged.
     */
    public String validateValue(String strValue) {
        try {
            // Try the book locale first.
            return validateValueOld(getType(), strValue, getBookLocale());
        } catch (Throwable t) {
            try {
                // Then the API locale.
                return validateValueOld(getType(), strValue, getAPILocale());
            } catch (Throwable t2) {
                // Keep the value as it is.
                return strValue;
            }
        }
    }

    /**
     * Normalizes a value for its type: integers to a decimal integer string, decimal types and
     * dates to a number written with the API locale's decimal separator, booleans to "1" or "0",
     * and formulas to their API-locale text. String values and empty text stay as they are. A null
     * type fails with code 2.
     */
    private String validateValueOld(ReportParameter.EType eType, String strValue, BasicLocaleInfo bli)
        throws F1Exception {
        if (eType == null) {
            throwF1Exception((short) 2);
        }

        // The ad hoc path runs before any type check. Its values are only checked through the QBE
        // translator and are returned unchanged.
        if (isAdHoc()) {
            try {
                // A value starting with "-" is prefixed with "\" before it is validated.
                if (StringHelpers.isNotNullOrEmpty(strValue, true)) {
                    String newValue = strValue.startsWith("-") ? "\\" : "";
                    newValue += strValue;
                    // The translated SQL is not kept. The call only confirms that the value can be
                    // translated for this column type.
                    QBETranslator.QBEToSQL("COLUMN_NAME", eType.getQbeType(), newValue);
                }
            } catch (Throwable t) {
                throwInvalidValueForParameterType(t, strValue, getName(), getDisplayName());
            }
        } else {
            if (!StringHelpers.isNullOrEmpty(strValue) && !eType.isTable() && !eType.isStruct()) {
                if (isFormula(strValue)) {
                    strValue = getFormula(eType, strValue, bli);
                } else {
                    Group group = getGroup();
                    StringParser sp = null;
                    try {
                        // Integer input is trimmed and unquoted, and "true" and "false" map to "1"
                        // and "0". For example, " 42 " becomes "42".
                        if (eType.isInteger()) {
                            strValue = strValue.trim();
                            strValue = StringHelpers.unquote(strValue);
                            if ("true".equalsIgnoreCase(strValue)) {
                                strValue = "1";
                            } else if ("false".equalsIgnoreCase(strValue)) {
                                strValue = "0";
                            } else {
                                sp = group.getStringParser(strValue);
                                if (!sp.clipInt() || !sp.atEnd()) {
                                    throwInvalidValueForParameterType(null, strValue, getName(), getDisplayName());
                                }
                                strValue = Integer.toString(sp.m_nInt);
                            }
                        } else if (eType.isDouble() || eType.isCurrency() || eType.isDecimal()) {
                            strValue = strValue.trim();
                            strValue = StringHelpers.unquote(strValue);
                            sp = group.getStringParser(strValue);
                            if (!sp.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator) || !sp.atEnd()) {
                                throwInvalidValueForParameterType(null, strValue, getName(), getDisplayName());
                            }

                            CharBuffer notZero = new CharBuffer();
                            group.append(sp.m_nDouble, notZero, getAPILocale().m_ctDecimalSeparator);

                            strValue = notZero.toString();
                        } else if (eType.isDateOrTime()) {
                            strValue = strValue.trim();
                            strValue = StringHelpers.unquote(strValue);
                            DateTime dt = new DateTime();
                            double nValue;
                            if (dt.xmlTimeToDateTime(strValue)) {
                                nValue = dt.m_nNumber;
                            } else {
                                sp = group.getStringParser(strValue);
                                // Try the string representation first.
                                // Otherwise fall back to the double representation.
                                if (dt.stringToDateTime(group, sp, null, group.getExtendedLocaleInfo(bli.m_lcidFormat,
                                        bli.m_lcidUI))) {
                                    if (!dt.dateTimeToNumber()) {
                                        throwInvalidValueForParameterType(null, strValue, getName(), getDisplayName());
                                    }
                                    nValue = dt.m_nNumber;
                                } else {
                                    sp.init(strValue);
                                    if (!sp.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator)
                                            || !sp.atEnd() || !DateTime.isValidDate(sp.m_nDouble)) {
                                        throwInvalidValueForParameterType(null, strValue, getName(), getDisplayName());
                                    }
                                    nValue = sp.m_nDouble;
                                }
                            }
                            CharBuffer notZero = new CharBuffer();
                            getGroup().append(nValue, notZero, getAPILocale().m_ctDecimalSeparator);

                            strValue = notZero.toString();
                        } else if (eType.isFormula()) {
                            strValue = getFormula(eType, strValue, bli);
                        } else if (eType.isBoolean()) {
                            strValue = getBooleanValue(strValue, getName(), getDisplayName()) ? "1" : "0";
                        }
                    } finally {
                        // Parsers taken from the group are given back even when a check throws.
                        if (sp != null) {
                            group.release(sp);
                        }
                    }
                }
            }
        }
        return strValue;
    }

    /**
     * Accepts "1", "true" and "yes" as true and "0", "false" and "no" as false, ignoring the case
     * of the words. Anything else, including null, throws, and the trailing return only satisfies
     * the compiler.
     */
    public static boolean getBooleanValue(String strValue, String strParameterName, String strParameterDisplayName)
        throws F1Exception {
        if (strValue != null) {
            if (strValue.equals("1") || strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("yes")) {
                return true;
            } else if (strValue.equals("0") || strValue.equalsIgnoreCase("false") || strValue.equalsIgnoreCase("no")) {
                return false;
            }
        }
        throwInvalidValueForParameterType(null, strValue, strParameterName, strParameterDisplayName);
        return false;
    }

    /**
     * For input parameters other than tables and structs, null is rejected only when both null and
     * blank are disallowed. Empty text is rejected unless blank is allowed, and it becomes null
     * when the current type is not String. For example, an Integer parameter that allows blanks
     * turns "" into null. validateValueOld then normalizes the result.
     */
    private String validateValue(ReportParameter.EType eType, String strValue, BasicLocaleInfo bli)
        throws F1Exception {

        // For input parameters other than tables and structs, check null and blank values
        // against the allow-null and allow-blank settings. A blank value of a non-string
        // type becomes null.
        if (!isOutput() && !eType.isTable() && !eType.isStruct()) {
            if (strValue == null && !getAllowNullValue() && !getAllowBlankValue()) {
                throwInvalidValueForParameterType(null, strValue, getName(), getDisplayName());
            }
            if (strValue != null && strValue.length() == 0) {
                if (getAllowBlankValue()) {
                    if (getType() != ReportParameter.EType.EString) {
                        strValue = null;
                    }
                } else {
                    throwInvalidValueForParameterType(null, strValue, getName(), getDisplayName());
                }
            }
        }

        return validateValueOld(eType, strValue, bli);
    }

    /**
     * Formats the date part with the locale's value format at index 14, then the time part with
     * its preferred time format, joined by a space. When neither part can be shown, the result is
     * null.
     */
    private String formatDateTimeValue(double nValue, BasicLocaleInfo bli) {
        ExtendedLocaleInfo eli =
                getGroup().getExtendedLocaleInfo(bli.m_lcidFormat, bli.m_lcidUI);
        String strDateAndTime;
        StringBuffer sb = new StringBuffer();
        if (DateTime.hasDisplayableDateComponent(nValue)) {
            StringParser sp = getGroup().getStringParser(eli.m_valueFormats[14]);
            ValueFormat vf = new ValueFormat();
            boolean b = vf.parse(getGroup(), sp, null, getAPILocale());
            assert b || assertionsOff;
            getGroup().release(sp);
            sb.append(formatValue(nValue, vf));
        }

        if (DateTime.hasValidTimeComponent(nValue)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            StringParser sp =
                    getGroup().getStringParser(
                            eli.m_valueFormats[eli.getPreferredTimeFormatIndex(true)]);
            ValueFormat vf = new ValueFormat();
            boolean b = vf.parse(getGroup(), sp, null, getAPILocale());
            assert b || assertionsOff;
            sb.append(formatValue(nValue, vf));
            getGroup().release(sp);
        }
        strDateAndTime = (sb.length() > 0) ? sb.toString() : null;
        return strDateAndTime;
    }

    /**
     * Returns an empty string when no format is given.
     */
    private String formatValue(double nValue, ValueFormat vf) {
        FormatBuffer sb = new FormatBuffer();
        // type 9 formats are not applied
        if (vf != null && vf.getType() != 9) {
            com.f1j.util.Value nv = new com.f1j.util.Value();
            nv.setValue(nValue);
            vf.format(m_bookImpl.getGroup(), nv, sb);
        }
        return sb.toString();
    }

    /**
     * Formats stored text for display in bli. Empty text and string, table, struct and integer
     * types are returned unchanged. A non-formula type holding "=..." is evaluated first when
     * possible. Formulas are converted from the API locale to bli, and ad hoc values pass through.
     * Decimals are rewritten only when bli is a different locale object, and dates are parsed in
     * the API locale and shown in bli.
     */
    private String formatValue(String strValue, BasicLocaleInfo bli, boolean isFormula) {
        ReportParameter.EType eType = getType();
        if (!StringHelpers.isNullOrEmpty(strValue) && !eType.isString() && !eType.isTable() && !eType.isStruct()
                && !eType.isInteger()) {

            StringParser sp = null;
            Group group = getGroup();
            try {
                if (!eType.isFormula() && !eType.isString() && isFormula
                        && !m_bookImpl.getGroup().isReadingFile()) {
                    try {
                        // Forget format parsing, we got a value.
                        strValue = evaluateFormula(strValue);
                        // A successful evaluation means the result is a plain value, so it is
                        // formatted as one below.
                        isFormula = false;
                    } catch (F1Exception e) {
                        // We didn't get a value, assume it is a formula
                    }
                }
                if (eType.isFormula() || isFormula) {
                    if (m_bookImpl.getGroup().isReadingFile()) {
                        // return before parsing formula
                    } else {
                        try {
                            // Convert the formula from the API locale to the requested locale.
                            String unparsedFormula = getParsedFormula(strValue, getAPILocale(), bli);
                            // Formula-type results lose the "=" that getParsedFormula adds, while
                            // other types keep it.
                            strValue = (eType.isFormula()) ? getFormulaString(unparsedFormula) : unparsedFormula;
                        } catch (InvalidArgumentException iae) {
                            assert assertionsOff || logExceptionAndAssert(iae);
                            // Just return the original value
                        }
                    }
                } else if (isAdHoc()) {
                    // Ad hoc values are returned unchanged.
                } else {
                    // Null values and Strings and Arrays and Strings, have
                    // been removed by checks earlier.

                    // Format the string based on the type and i18n settings
                    if (eType.isDouble() || eType.isCurrency() || eType.isDecimal()) {
                        // The locale objects are compared by reference, so an equal but separate
                        // locale object still triggers the rewrite.
                        if (bli != getAPILocale()) {
                            sp = group.getStringParser(strValue);
                            boolean parsed = sp.clipDouble(getAPILocale().m_ctThousandsSeparator,
                                    getAPILocale().m_ctDecimalSeparator) && sp.atEnd();
                            assert parsed : "Can't format double.";
                            CharBuffer notZero = new CharBuffer();
                            getGroup().append(sp.m_nDouble, notZero, bli.m_ctDecimalSeparator);
                            strValue = notZero.toString();
                        }
                    } else if (eType.isDateOrTime()) {
                        sp = group.getStringParser(strValue);

                        DateTime dt = new DateTime();
                        // Try the string representation first.
                        ExtendedLocaleInfo eli = group.getExtendedLocaleInfo(getAPILocale().m_lcidFormat,
                                getAPILocale().m_lcidUI);
                        // Text that does not parse as a date and is not a valid date number is
                        // returned unchanged.
                        if (dt.stringToDateTime(group, sp, null, eli)) {
                            boolean converted = dt.dateTimeToNumber();
                            assert converted : "Can't format date.";
                            strValue = formatDateTimeValue(dt.m_nNumber, bli);
                        } else {
                            // Otherwise fall back to the double representation.
                            sp.init(strValue);
                            if (sp.clipDouble(getAPILocale().m_ctThousandsSeparator,
                                    getAPILocale().m_ctDecimalSeparator)
                                    && sp.atEnd() && DateTime.isValidDate(sp.m_nDouble)) {
                                strValue = formatDateTimeValue(sp.m_nDouble, bli);
                            }
                        }
                    }
                }
            } finally {
                if (sp != null) {
                    group.release(sp);
                }
            }
        }

        return strValue;
    }

    /**
     * Parses a formula in one locale and unparses it in another. The result has a leading "=".
     */
    private String getParsedFormula(String strFormula, BasicLocaleInfo parseLocaleInfo,
            BasicLocaleInfo formatLocaleInfo) throws InvalidArgumentException {
        // Parsed at row 0, column 0 with a fixed options value. A parse failure throws
        // InvalidArgumentException to the caller.
        CalcFormula formula = m_bookImpl.m_cache.getCalcEngine().parse(getFormulaString(strFormula), m_bookImpl, null,
                0, 0, 1085440, null, parseLocaleInfo);
        return "="
                + m_bookImpl.m_cache.getCalcEngine().unparse(formula, m_bookImpl, null, 0, 0, formatLocaleInfo)
                        .toString();
    }

    private AssociatedQuery getAssociatedQuery(int index) {
        return (AssociatedQuery) m_queryAssociations.get(index);
    }

    /**
     * Returns 0 when the list is missing.
     */
    private int getAssociatedQueryCount() {
        return (m_queryAssociations == null) ? 0 : m_queryAssociations.size();
    }

    /**
     * Searches from the end and returns the first match found there.
     */
    private AssociatedQuery findAssociatedQuery(String connection, String query) {
        for (int i = getAssociatedQueryCount() - 1; i >= 0; i--) {
            if (getAssociatedQuery(i).equals(connection, query)) {
                return getAssociatedQuery(i);
            }
        }
        return null;
    }

    public AssociatedQuery findAssociatedQuery(DataQuery dq) {
        return findAssociatedQuery(dq.getDataSource().getName(), dq.getName());
    }

    /**
     * Adds a link only if none exists for that connection and query, and returns the existing or
     * new link. The required state is refreshed either way.
     */
    public AssociatedQuery addQueryAssociation(DataQuery dq) {
        AssociatedQuery aq = findAssociatedQuery(dq);

        if (aq == null) {
            aq = new AssociatedQuery(dq.getDataSource().getName(), dq.getName());
            m_queryAssociations.add(aq);
        }

        updateRequired();
        return aq;
    }

    /**
     * True only when a link was removed and none remain. A query that was not linked returns
     * false.
     */
    public boolean removeQueryAssociation(DataQuery dq) {
        AssociatedQuery aq = findAssociatedQuery(dq);

        updateRequired();

        if (aq != null) {
            m_queryAssociations.remove(aq);

            return m_queryAssociations.isEmpty();
        }

        return false;
    }

    public void updateAssociatedQueryConnectionName(String oldConnection, String newConnection) {
        for (int i = getAssociatedQueryCount() - 1; i >= 0; i--) {
            getAssociatedQuery(i).updateConnection(oldConnection, newConnection);
        }
    }

    public void updateAssociatedQueryName(String connection, String oldQuery, String newQuery) {
        for (int i = getAssociatedQueryCount() - 1; i >= 0; i--) {
            getAssociatedQuery(i).updateQuery(connection, oldQuery, newQuery);
        }
    }

    /**
     * Can only make the parameter required. Nothing here turns allow-blank back on.
     */
    private void updateRequired() {
        // Update the parameter required state based on its queries.
        if (getBookImpl().getDataSourceCollection().isParameterRequired(m_strName)) {
            setAllowBlankValue(false);
        }
    }

    /**
     * Collects every query parameter with this parameter's name from the data sources of type 0 or
     * 8. Each query of those sources is cast to JdbcQuery, and a failure while reading a query's
     * parameters counts as no parameters.
     */
    private java.util.Iterator getDataQueryIterator() {
        DataSourceCollection dsc = m_bookImpl.getDataSourceCollection();
        if (dsc == null) {
            return new Collections.EmptyIterator();
        }

        Source[] sources = dsc.get();
        if (sources == null) {
            return new Collections.EmptyIterator();
        }

        List queryParams = new ArrayList();

        for (int i = 0; i < sources.length; i++) {
            if (sources[i].getType() == 0 || sources[i].getType() == 8) {
                DataQuery[] queries = sources[i].getDataQueryCollection().get();
                if (queries != null) {
                    for (int j = 0; j < queries.length; j++) {
                        DatabaseQueryParamCollection pc = ((JdbcQuery) queries[j]).getParameterCollection();
                        if (pc != null) {
                            DatabaseQueryParameter[] params;
                            try {
                                params = pc.get();
                            } catch (Throwable t) {
                                // Treat a failure as having no parameters.
                                params = null;
                            }
                            if (params != null) {
                                for (int k = 0; k < params.length; k++) {
                                    if (StringHelpers.equals(params[k].getName(), getName(), false, true)) {
                                        queryParams.add(params[k]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return queryParams.iterator();
    }

    /**
     * With explicit links, true only when at least one linked query name still resolves in the
     * master collection. Without links, true when any data source query has a parameter with this
     * name.
     */
    public boolean hasAssociatedQueries() {
        if (m_queryAssociations.size() > 0) {
            int numberAssociatedQueries = getAssociatedQueryCount();
            for (int i = 0; i < numberAssociatedQueries; i++) {
                AssociatedQuery aq = getAssociatedQuery(i);
                if (m_bookImpl.getDataQueryMasterCollection().find(aq.m_strQuery) != null) {
                    return true;
                }
            }
            return false;
        }
        return getDataQueryIterator().hasNext();
    }

    public boolean isAssociatedWithQuery(DataQuery dq) {
        return findAssociatedQuery(dq) != null;
    }

    public void setNativeDataType(DataQuery dq, NativeDataType nativeDataType) {
        addQueryAssociation(dq).setNativeDataType(nativeDataType);
    }

    public NativeDataType getNativeDataType(DataQuery dq) {
        AssociatedQuery aq = findAssociatedQuery(dq);
        return (aq != null) ? aq.getNativeDataType() : null;
    }

    private boolean hasPrefix() {
        return isTrue(kHasPrefix);
    }

    /**
     * 
     * @param bool
     *            true if the parameter name is prepended with the data query name.
     */
    public void setPrefix(boolean bool) {
        setFlags(kHasPrefix, bool);
    }

    /**
     * 
     * @return true if this parameter is an ODA parameter and its name includes the query name.
     */
    public boolean hasODAPrefix() {
        // Needs the prefix bit, the ODA bit and an underscore in the name. For example,
        // "Orders_id" linked to query "Orders" matches the query prefix.
        if (hasPrefix() && isODA() && m_strName.indexOf("_") >= 0) {
            for (int i = getAssociatedQueryCount() - 1; i >= 0; i--) {
                AssociatedQuery aq = getAssociatedQuery(i);
                if (m_strName.startsWith(aq.m_strQuery + '_')
                        || m_strName.startsWith(aq.m_strConnection + '_' + aq.m_strQuery + '_')) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Answers true for ODA parameters with or without a prefix.
     * 
     * 
     * @return true if the name equals the ODA parameter name with no prefix, with query
     *         name prefix, or with connection and query name prefix.
     */
    public boolean isODAMatch(String target) {
        // Matches the plain name, or, when a prefix is present, query_target or
        // connection_query_target. For example, "c_Orders_id" matches target "id" for connection
        // "c" and query "Orders".
        if (isODA()) {
            if (m_strName.equals(target)) {
                return true;
            }
            if (hasODAPrefix()) {
                for (int i = getAssociatedQueryCount() - 1; i >= 0; i--) {
                    AssociatedQuery aq = getAssociatedQuery(i);
                    if (m_strName.equals(aq.m_strQuery + '_' + target)
                            || m_strName.equals(aq.m_strConnection + '_' + aq.m_strQuery + '_' + target)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Answers the name of an ODA parameter with the prefix stripped.
     */
    public String getODAName() {
        // Removes the first matching prefix, checking links from the last one. Names without a
        // prefix are returned as they are.
        if (hasODAPrefix()) {
            for (int i = getAssociatedQueryCount() - 1; i >= 0; i--) {
                AssociatedQuery aq = getAssociatedQuery(i);
                String prefix = aq.m_strQuery + '_';
                if (m_strName.startsWith(prefix)) {
                    return m_strName.substring(prefix.length());
                }
                prefix = aq.m_strConnection + '_' + aq.m_strQuery + '_';
                if (m_strName.startsWith(prefix)) {
                    return m_strName.substring(prefix.length());
                }
            }
        }
        return m_strName;
    }

    /**
     * Changes the name of an ODA parameter to include the connection and/or query name. The defined name is
     * also updated.
     * 
     * @param bConnection
     *            true to include the connection and query name
     * @param bQuery
     *            true to include the query name
     */
    public void changeODAName(boolean bConnection, boolean bQuery) {
        // Builds the new name from the first link and the unprefixed name, so repeated calls do
        // not stack prefixes. For example, "id" with connection "c" and query "q" becomes
        // "c_q_id", and a later query-only call gives "q_id". The book's defined name is renamed
        // before the parameter.
        if (isODA() && getAssociatedQueryCount() > 0 && (bConnection || bQuery)) {
            setPrefix(true);
            AssociatedQuery aq = getAssociatedQuery(0);
            String newName = null;
            if (bConnection) {
                newName = aq.m_strConnection + '_' + aq.m_strQuery + '_' + getODAName();
            } else {
                newName = aq.m_strQuery + '_' + getODAName();
            }
            if (isDefinedName()) {
                try {
                    getSSDefinedName().setName(newName);
                } catch (F1Exception e) {
                    assert assertionsOff || logExceptionAndAssert(e);
                }
            }
            setName(newName);
        }
    }

    /**
     * Only listed system parameters with a non-empty value are sent back.
     */
    private boolean isSystemParameterReturnableToServer() {
        return isSystem() && ReportParameterCollectionImpl.isSystemParameterReturnableToServer(getName())
                && StringHelpers.isNotNullOrEmpty(getValue());
    }

    /**
     * Inputs are sent back except cursor types. System parameters are sent back only when they are
     * returnable.
     */
    public boolean wantsReturnToServer() {
        // Returnable system parameters are included
        return (isInput() && !getType().isOracleCursor() && (!isSystem() || isSystemParameterReturnableToServer()));
    }

    /**
     * A null value on a required input falls back to the default. If that is also null, it fails
     * with code 2.
     */
    private void setValueValidatedOld(String strValue, BasicLocaleInfo bli) throws F1Exception {
        if (strValue == null && !getAllowBlankValue() && !this.isOutput()) {
            strValue = getDefaultValue();
            if (strValue == null) {
                throwF1Exception((short) 2);
            }
        }
        throwIt(setValue(validateValueOld(getType(), strValue, bli)));
    }

    private void setValueValidatedOld(String strValue) throws F1Exception {
        setValueValidatedOld(strValue, getAPILocale());
    }

    private void setValueLocalValidatedOld(String strValue) throws F1Exception {
        try {
            setValueValidatedOld(strValue, getBookLocale());
        } catch (F1Exception e) {
            try {
                setValueValidatedOld(strValue, getAPILocale());
            } catch (F1Exception e2) {
                throw e;
            }
        }
    }

    /**
     * Does not mark the default as set. When the current value is null or empty, the default also
     * becomes the current value and updates any defined name.
     */
    private void setDefaultValueOld(String strDefaultValue) {
        m_strDefaultValue = strDefaultValue;

        // Use the default value as the current value when no value is set.
        if (m_strDefaultValue != null && StringHelpers.isNullOrEmpty(m_strValue)) {
            setValue(m_strDefaultValue);
        }
    }

    private String[] validateRowOld(String[] strValues, BasicLocaleInfo bli) throws F1Exception {
        return validateRow(strValues, bli, true);
    }

    private String[] validateRow(String[] strValues, BasicLocaleInfo bli) throws F1Exception {
        return validateRow(strValues, bli, false);
    }

    /**
     * The row must have exactly one string per column, and a null row fails with code 2. Each cell
     * is checked with its column's type into a new array, and the input stays unchanged.
     */
    private String[] validateRow(String[] strValues, BasicLocaleInfo bli, boolean oldStyle) throws F1Exception {
        if (strValues == null || strValues.length != getTableColumnCount()) {
            throw new F1Exception((short) 2);
        }
        String[] validStrValues = new String[strValues.length];
        for (int i = 0; i < strValues.length; i++) {
            if (oldStyle) {
                validStrValues[i] =
                        ReportParameterImpl.this.validateValueOld(getTableParameter(i).getType(), strValues[i], bli);
            } else {
                validStrValues[i] = ReportParameterImpl.this.validateValue(getTableParameter(i).getType(), strValues[i], bli);
            }
        }
        return validStrValues;
    }

    /**
     * Builds the detailed dump only inside an assert block, so without assertions the plain
     * superclass text is returned.
     */
    public String toString() {
        final IndirectValue result = new IndirectValue(super.toString());
        assert new Debug.AssertBlock() {
            protected void run() {
                result.set(ReportParameterImpl.super.toString() + "\nm_strName : " + m_strName + "\n" + "m_eType : " + m_eType + "\n"
                        + "m_strValue : " + m_strValue + "\n" + "m_strDefaultValue : " + m_strDefaultValue + "\n"
                        + "m_iFlags : " + m_iFlags + "\n" + "m_strDisplayName : " + m_strDisplayName + "\n"
                        + "m_strDescription : " + m_strDescription + "\n" + "m_controlType : " + m_controlType + "\n"
                        + "m_strUpdateValue : " + m_strUpdateValue + "\n" + "m_eUpdateType : " + m_eUpdateType + "\n"
                        + "m_bUpdateSet : " + m_bUpdateSet + "\n" + "m_table : " + m_table + "\n" + "m_structParams : "
                        + m_structParams + "\n" + "m_queryAssociations : " + m_queryAssociations + "\n"
                        + "m_odaDynamicValueListSql : " + m_odaDynamicValueListSql + "\n"
                        + "m_odaAdhocQueryColumnName : " + m_odaAdhocQueryColumnName + "\n"
                        + "m_odaAdhocQueryColumnType : " + m_odaAdhocQueryColumnType + "\n" + "m_isAdHoc : "
                        + isAdHoc() + "\n" + "m_selListSort : " + m_selListSort + "\n" + "m_useDynamicSelList : "
                        + m_useDynamicSelList + "\n" + "m_dynamicSelListDataSet : " + m_dynamicSelListDataSet + "\n"
                        + "m_dynamicSelListValueCol : " + m_dynamicSelListValueCol + "\n"
                        + "m_dynamicSelListDisplayTextCol : " + m_dynamicSelListDisplayTextCol + "\n"
                        + "m_dynamicSelListLimit : " + m_dynamicSelListLimit + "\n" + "m_staticSelListValues : "
                        + m_staticSelListValues + "\n" + "m_allowBlank : " + m_allowBlank + "\n" + "m_allowNull : "
                        + m_allowNull + "\n" + "m_valueSet : " + m_valueSet + "\n" + "m_defaultValueSet : "
                        + m_defaultValueSet + "\n" + "m_defaultDisplayValue : " + m_defaultDisplayValue + "\n"
                        + "m_currentDisplayValue : " + m_currentDisplayValue + "\n" + "m_definedName : "
                        + m_definedName + "\n");
            }
        }.result();
        return (String) result.get();
    }

    /**
     * Always throws. A null value is shown as "null", a missing name as "unnamed", and a missing
     * display name falls back to the name.
     */
    public static void throwInvalidValueForParameterType(Throwable cause, String strValue, String strParameterName,
            String strParameterDisplayName) throws F1Exception {
        throw new F1Exception(F1Exception.eInvalidValueForParameterType, cause, new String[] {
                (strValue == null) ? "null" : strValue, (strParameterName != null) ? strParameterName : "unnamed",
                (strParameterDisplayName != null) ? strParameterDisplayName
                        : (strParameterName != null) ? strParameterName : "unnamed" });
    }
}
