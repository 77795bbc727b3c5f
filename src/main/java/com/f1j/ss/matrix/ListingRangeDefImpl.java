package com.f1j.ss.matrix;

import com.f1j.data.query.QueryMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a listing range.
 * <p/>
 * Note: class implementation is not synchronized
 */

public class ListingRangeDefImpl implements ListingRangeDef {

    /**
     * Stored and returned as given; no copy is made.
     */
    private QueryMetaData m_queryMetaData;

    /**
     * Layout and style stay null until set, and the getters then return null.
     */
    private String m_layout = null;
    private String m_style = null;

    // sorts:
    private final List m_sorts = new ArrayList();

    // subtotals:
    private final List m_subtotals = new ArrayList();

    // Detail:
    private String[] m_fields;
    /**
     * False until setDetailSubtotals is called.
     */
    private boolean m_isDetailSubtotals;

    public QueryMetaData getQueryMetaData() {
        return m_queryMetaData;
    }

    public void setQueryMetaData(QueryMetaData queryMetaData) {
        m_queryMetaData = queryMetaData;
    }

    /**
     * returns the layout style param passed in by the user
     */
    public String getLayout() {
        return m_layout;
    }

    /**
     * stores the layout style param passed in by the user
     */
    public void setLayout(String layout) {
        m_layout = layout;
    }

    /**
     * returns style param passed in by the user
     */
    public String getStyle() {
        return m_style;
    }

    /**
     * stores style param passed in by the user
     */
    public void setStyle(String style) {
        m_style = style;
    }

    /**
     * Adds a sort column.
     *
     * @param field field name to sort on.
     * @param isGrand true for grand total row/column sort.
     * @param sortType the sort type.
     */
    public void addSort(String field, boolean isGrand, MatrixCommandBuilder.Sort sortType) {
        // Sorts keep call order and duplicates are not filtered, so adding the same field twice
        // gives two entries.
        m_sorts.add(new MatrixCommandBuilder.SortDef(field, isGrand, sortType));
    }


    /**
     * Retrieves the sort column specifications.
     *
     * @return the sort specification for all columns in the listing range(s).
     */
    public MatrixCommandBuilder.SortDef[] getSorts() {
        // Builds a new array on each call, sized to the list, so changing it leaves the stored
        // sorts alone; it is empty when none were added.
        return (MatrixCommandBuilder.SortDef[]) m_sorts.toArray(new MatrixCommandBuilder.SortDef[m_sorts.size()]);
    }

    /**
     * Adds a subtotal column.
     *
     * @param field name.
     * @param subtotal subtotal function
     * @param format field name to display subtotal row/column names.
     */
    public void addSubtotalColumn(String field, MatrixCommandBuilder.Subtotal subtotal, String format) {
        // As with sorts, insertion order is kept and there is no duplicate check.
        m_subtotals.add(new SubtotalImpl(field, subtotal, format));
    }

    /**
     * Retrieves the sub-total column specifications.
     *
     * @return the sub-total column specifications for the listing range.
     */
    public Subtotal[] getSubtotalColumns() {
        return (Subtotal[])m_subtotals.toArray(new Subtotal[m_subtotals.size()]);
    }

    /**
     * Specifies the detail fields for the cells of a listing.
     * @param fields The field names.
     */
    public void setDetailFields(String[] fields) {
        // Keeps the caller's array itself, so later changes to that array show through
        // getDetailFields; null is kept as null.
        m_fields = fields;
    }

    /**
     * Retrieves the field names specified for in the detail part of the listing.
     *
     * @return the array of field names.
     */
    public String[] getDetailFields() {
        return m_fields;
    }

    /**
     * Determines whether subtotals should be included in the detail part of the listing.
     *
     * @return whether subtotals should be included.
     */
    public boolean isDetailSubtotals() {
        return m_isDetailSubtotals;
    }

    /**
     * Turns on or off the display of subtotals in the detail area of the listing.
     *
     * @param enabled whether subtotals should be shown (default false)
     */
    public void setDetailSubtotals(boolean enabled) {
        m_isDetailSubtotals = enabled;
    }

    /**
     * Every value is fixed at construction and never changed afterwards.
     */
    public static class SubtotalImpl implements Subtotal {

        private final String m_column;
        private final MatrixCommandBuilder.Subtotal m_function;
        private final String m_format;

        public SubtotalImpl(String column, MatrixCommandBuilder.Subtotal function, String format) {
            m_column = column;
            m_function = function;
            m_format = format;
        }

        public String getColumn() {
            return m_column;
        }

        public MatrixCommandBuilder.Subtotal getFunction() {
            return m_function;
        }

        public String getFormat() {
            return m_format;
        }
    }
}
