/*
 * Holds the shared state of a seven-page report range wizard and turns it into a report range.
 * Pages get lazily built models from it. A column collection comes from the current query, then
 * sort-and-group, field and subtotal collections each derive from the ones before; name, layout
 * and style models sit beside them. Changing the query or an upstream choice re-initializes the
 * dependent collections in that order, then the affected pages. build reads every model, fills a
 * ReportRangeBuilder and generates the range under the book's lock; on failure it returns the
 * wizard to the name page and deletes the range it created.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.DataRange;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.ESortType;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoModifier;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.wizard.FieldCollection;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.data.wizard.SubtotalCollection;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.ReportRange;
import com.f1j.ss.report.ReportRangeBuilder;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;

class RRWizardData extends WizardData {

    /**
     * reInitPages takes an inclusive span of these indices, so sort, field and subtotals must stay
     * numbered in that order.
     */
    static final int kQueryPage = 0;
    static final int kNamePage = 1;
    static final int kSortPage = 2;
    static final int kFieldPage = 3;
    static final int kSubtotalsPage = 4;
    static final int kLayoutPage = 5;
    static final int kStylePage = 6;
    static final int kNumberOfPages = 7;

    private JBook m_jBook;

    RRWizardData(JBook jBook) {
        m_jBook = jBook;
    }

    JBook getJBook() {
        return m_jBook;
    }

    Group getGroup() {
        return m_jBook.getBook().getGroup();
    }

    // Query data
    private DataQuery m_query = null;

    /**
     * A query set explicitly wins over the current data range's query; with neither, the result is
     * null.
     */
    DataQuery getDataQuery() {
        if (m_query != null) {
            return m_query;
        }
        return getDataRange() == null ? null : getDataRange().getQuery();
    }

    void setDataQuery(DataQuery dataQuery) throws Exception {
        // Assures that new MetaData is generated for new source.
        m_query = dataQuery;
        m_metaData = null;

        // A null query drops all four collections so getColumnModel rebuilds them. Otherwise each
        // existing collection is re-initialized from the ones before it, stopping at the first
        // that was never created.
        if (dataQuery == null) {
            m_collColumns = null;
            m_collSortAndGroups = null;
            m_collFields = null;
            m_collSubtotals = null;
        }
        else if (m_collColumns != null) {
            m_collColumns.setMetaData(dataQuery, true);
            if (m_collSortAndGroups != null) {
                m_collSortAndGroups.init(dataQuery, m_collColumns, false);
                if (m_collFields != null) {
                    m_collFields.init(m_collColumns, m_collSortAndGroups);
                    if (m_collSubtotals != null) {
                        m_collSubtotals.init(m_collColumns,
                                       m_collFields, m_collSortAndGroups);
                    }
                }
            }
        }
        // Re-initializes pages 2 to 4 (sort, field, subtotals); the query and name pages are left
        // alone.
        reInitPages(kSortPage, kSubtotalsPage);
    }

    /**
     * Re-derives fields from columns and sort-and-group settings, then subtotals from the fields,
     * and re-initializes pages 3 and 4. The collections are untouched if fields were never built.
     */
    void updateFields() {
        if (m_collFields != null) {
            m_collFields.init(m_collColumns, m_collSortAndGroups);
            if (m_collSubtotals != null) {
                m_collSubtotals.init(m_collColumns, m_collFields,
                               m_collSortAndGroups);
            }
        }
        reInitPages(kFieldPage, kSubtotalsPage);
    }

    void updateSubtotals() {
        if (m_collSubtotals != null) {
            m_collSubtotals.init(m_collColumns, m_collFields,
                           m_collSortAndGroups);
        }
        reInitPage(kSubtotalsPage);
    }

    void reInitPage(int indexPage) {
        getWizardPage(indexPage).reInitPage();
    }

    /**
     * Both bounds are inclusive: reInitPages(kSortPage, kSubtotalsPage) touches pages 2, 3 and 4.
     */
    void reInitPages(int indexFirst, int indexLast) {
        for (int page = indexFirst; page <= indexLast; page++) {
            reInitPage(page);
        }
    }

    // Data range data elements
    private DataRange m_dataRange = null;

    DataRange getDataRange() {
        return m_dataRange;
    }

    void setDataRange(DataRange dataRange) {
        // Assures that DataRange reference does not change if 
        // a modified version is to be used.  Either modify the DataRange
        // object for setDataRange or use an accessor to the 
        // underlying data elements of the DataRangeModel.
        if (dataRange != m_dataRange) {
            m_dataRange = dataRange;
        }
    }

    // MetaData
    private QueryMetaData m_metaData = null;
    /**
     * Cached after the first fetch; setDataQuery clears it, and getColumnModel calls this last so
     * it does not rebuild on every call.
     */
    public QueryMetaData getMetaData() throws Exception {
        if (m_metaData == null) {
            m_metaData = getDataQuery().getMetaData(true);
        }
        return m_metaData;
    }

    // DataRangeName models
    private RRWNameModel m_mdlName = null;

    /**
     * Built once, from the query current at the first call and with no existing range;
     * setDataQuery does not reset it.
     */
    RRWNameModel getNameModel() {
        if (m_mdlName == null) {
            m_mdlName = new RRWNameModel(m_jBook, getDataQuery(), null);
        }
        return m_mdlName;
    }

    // DataRangeColumn models
    private MetaDataColumnCollection m_collColumns = null;
    /**
     * Subtotals derive from columns, fields and this; fields from columns and this.
     */
    private SortingAndGroupingCollection m_collSortAndGroups = null;
    private FieldCollection m_collFields = null;
    private SubtotalCollection m_collSubtotals = null;

    /**
     * Rebuilds when the metadata cache is empty or no column collection exists. It makes new
     * columns, then creates or re-initializes sort-and-group, fields and subtotals in that order,
     * and fills the cache last. Example: after setDataQuery(q), m_metaData is null, so the next
     * call builds columns from q; getMetaData then sets the cache, so later calls return the same
     * collection.
     */
    MetaDataColumnCollection getColumnModel() throws Exception {
        if ((m_metaData == null) || (m_collColumns == null)) {
            m_collColumns = new MetaDataColumnCollection(getDataQuery(), false);
            if (m_collSortAndGroups == null) {
                m_collSortAndGroups = new SortingAndGroupingCollection(
                    getDataQuery(), m_collColumns, false);
            }
            else {
                m_collSortAndGroups.init(getDataQuery(), m_collColumns, false);
            }
            if (m_collFields == null) {
                m_collFields = new FieldCollection(m_collColumns,
                                                  m_collSortAndGroups);
            }
            else {
                m_collFields.init(m_collColumns, m_collSortAndGroups);
            }
            if (m_collSubtotals == null) {
                m_collSubtotals = new SubtotalCollection(m_collColumns,
                                    m_collFields, m_collSortAndGroups);
            }
            else {
                m_collSubtotals.init(m_collColumns, m_collFields,
                                     m_collSortAndGroups);
            }
            getMetaData();
        }
        return m_collColumns;
    }

    /**
     * Each of these getters calls getColumnModel first, so the collection exists and matches the
     * current query.
     */
    SortingAndGroupingCollection getSortModel() throws Exception {
        getColumnModel();
        return m_collSortAndGroups;
    }

    FieldCollection getFieldModel() throws Exception {
        getColumnModel();
        return m_collFields;
    }

    SubtotalCollection getSubtotalModel() throws Exception {
        getColumnModel();
        return m_collSubtotals;
    }

    // LayoutModel
    private LayoutModel m_mdlLayout = null;

    LayoutModel getLayoutModel() {
        if (m_mdlLayout == null) {
            m_mdlLayout = new LayoutModel(getGroup());
        }
        return m_mdlLayout;
    }

    // StyleModel
    private RRWStyleModel m_mdlStyle = null;

    RRWStyleModel getStyleModel() {
        if (m_mdlStyle == null) {
            m_mdlStyle = new RRWStyleModel(getGroup());
        }
        return m_mdlStyle;
    }

    /**
     * The finally block releases the book lock even when reading the formats throws.
     */
    private String[] getValueFormats() {
        String[] format = null;

        m_jBook.getLock();
        try {
            format = m_jBook.getBook().getValueFormats(0, 536870912);
        } finally {
            m_jBook.releaseLock();
        }
        return format;
    }

    // Report range generation uses all models of the Report Range Wizard.
    boolean build()
        throws DialogDataException {
        // Declared outside the try so the catch block can inspect and delete a range created
        // before the failure.
        DataRange dr = null;

        try {
            // Makes sure all four collections exist, since the steps below read the fields
            // directly.
            getColumnModel();
            dr = getNameModel().getDataRange(getDataQuery());
            // Only a report range is populated and built; any other data range is kept as created
            // and build still returns true.
            if (dr.isReportRange()) {
                ReportRange reportRange = (ReportRange) dr;
                // Fill the GroupingModelInfo of the ReportRange by taking the
                // the information from the SortAndGroup and Field pages of the
                // wizard.
                GroupingModelInfoModifier gmim =
                    reportRange.getGroupingModelInfoModifier();
                GroupingModelInfo gmi =
                    gmim.getGroupingModelInfo();
                // Copies the sort-and-group settings into the range's grouping info, which is then
                // applied back through the modifier.
                m_collSortAndGroups.getGroupingModelInfo(gmi);
                gmim.applyGroupingModelInfo(gmi);

                // Create a report Manager used to build the
                // ReportRange.  This initiates the Report Manager's 
                // initialization.
                ReportRangeBuilder rrBuilder = new ReportRangeBuilder(getGroup(), reportRange);

                // Init the FieldCollection in order that the stylesheet could 
                // be generated correctly
                rrBuilder.getFieldCollection().setMetaData(getMetaData(), getValueFormats());

                // Add the group columns to the selected fields first
                String[] groupNames = m_collColumns.getNonQualifiedNames(
                    m_collSortAndGroups.getGroupColumns());
                for (int i = 0; i < groupNames.length; i++) {
                    rrBuilder.getFieldCollection().addToSelectedFields(groupNames[i]);
                }

                // Add all selected fields to  FieldCollection
                String[] names = m_collColumns.getNonQualifiedNames(
                    m_collFields.getFields());
                for (int i = 0; i < names.length; i++) {
                    rrBuilder.getFieldCollection().addToSelectedFields(names[i]);
                }

                // Add the group columns to the group field collection
                for (int i = 0; i < groupNames.length; i++) {
                    rrBuilder.getFieldCollection().addToSelectedGroups(groupNames[i]);
                }

                // Add the sort columns to sort collection
                names = m_collColumns.getNonQualifiedNames(
                    m_collSortAndGroups.getSortColumns());
                // Sort names and sort types are parallel arrays: the name at index i goes in with
                // the type at index i.
                ESortType[] sortTypes =
                    m_collSortAndGroups.getSortTypes();
                for (int i = 0; i < names.length; i++) {
                    rrBuilder.getFieldCollection().addToSortings(names[i], sortTypes[i].getValue());
                }
                // Add the subtotalFields, subtotalFunctions, and subtotalFormats
                // to the field collection.
                names = m_collColumns.getNonQualifiedNames(
                    m_collSubtotals.getSubtotalColumns());
                // Subtotal columns, functions and formats are parallel by index. A format is set
                // only when it is not null or blank.
                int[] iSummaryFunctions = m_collSubtotals.getSubtotalFunctions();
                String[] strSummaryFormats = m_collSubtotals.getSubtotalFormats();
                for (int i = 0; i < names.length; i++) {
                    rrBuilder.getFieldCollection().findName(names[i]).setSummaryFunction(iSummaryFunctions[i]);
                    if (!StringHelpers.isNullOrEmpty(strSummaryFormats[i], true)) {
                         rrBuilder.getFieldCollection().findName(names[i]).setSummaryFunctionFormat(strSummaryFormats[i]);
                    }
                }

                rrBuilder.getFieldCollection().setSummaryDetail(m_collSubtotals.isSubtotalDetail());

                rrBuilder.getManager().setSelectedLayout(getLayoutModel().getLayout());
                rrBuilder.getManager().setSelectedStyle(getStyleModel().getStyle());

                // Generate report range, under the book's lock, as moving cells needs it
                m_jBook.getLock();
                try {
                    rrBuilder.build();
                } finally {
                    m_jBook.releaseLock();
                }
            }
            return true;
        } catch (Exception gex) {
            // Revert the buttons to the 'Name' Page settings.
            setWizButtons(true, true, true, true);
            setCurrentIndex(RRWizardData.kNamePage);
            DialogDataException ddex;
            // If the range overlaps merged cells, a resource message replaces the wrapped
            // exception. Either way the error is anchored to the name page's location editor,
            // which is why the name page was made current first.
            if ((dr != null) &&
                (((SheetImpl)dr.getSheet()).hasIntersectingMergedCells(
                    dr.getRange().getRow1(), 
                    dr.getRange().getCol1(),
                    dr.getRange().getRow2(), 
                    dr.getRange().getCol2()))) {
                ddex = new DialogDataException(((RRWNamePage) getCurrentPage()).getLocationEditor(),
                                              Resources.class,
                                              1073741897);
            } else {
                ddex =
                    new DialogDataException(
                            ((RRWNamePage) getCurrentPage()).getLocationEditor(),
                            gex);
            }

            // Removes the new range from the sheet's collection after a failed build. An error
            // here is swallowed; it is dumped only when assertions are enabled, because the call
            // sits inside the assert.
            if (dr != null) {
                try {
                    dr.getSheet().getDataRangeCollection().delete(dr);
                } catch (Throwable t) {
                    assert Debug.dumpDebugInfo(gex, "Eat this.");
                }
            }
            throw ddex;
        }
    }
}
