/*
 * Extends a data range with a TemplateModel that holds its bands, grouping and calc sources, and
 * most report calls delegate to it. Query and grouping changes lay the template out again once it
 * has bands. onBeforeOpen switches to run mode and gives the template's row listener to the query,
 * unless no template is laid out or a user stylesheet is set. Mode switches, range end, changes
 * and deletion reach registered ReportRangeListeners through fire. The template is written after
 * the base range and read back when the record has bytes left.
 */
package com.f1j.ss.report;

import com.f1j.data.BifReader;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.QueryContext;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifWriter;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.Sheet;
import com.f1j.ss.TArea;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * A data range that a template fills: in design mode the sheet shows the template's bands, in run
 * mode the template is cached away and each run of the query stamps the bands for the rows.
 */
public class ReportRangeImpl extends DataRangeImpl implements ReportRange
{
    /** Made when the range is made or read; set during the base class's reading too. */
    private TemplateModel m_template;
    /**
     * Created by the first addListener and kept in insertion order; while it is null, fire returns
     * at once.
     */
    private ArrayList m_listeners;
    /**
     * True when the rows go through an XSLT document set by the user instead of through the
     * template.
     */
    private boolean m_bUserSpecifiedXsl;

    /**
     * Leaves the template and the stylesheet flag unset; sharedCopy copies them from the source.
     */
    protected ReportRangeImpl(ReportRangeImpl copyFrom, CopyInfo copyInfo)
    {
        super(copyFrom, copyInfo);
    }

    public ReportRangeImpl(Sheet sheet, String name, int row1, int col1, int row2, int col2, boolean initialize)
    {
        super(sheet, name, row1, col1, row2, col2, initialize);
        // Makes the template at once, so a range built this way always has one, even before a
        // query lays it out.
        getTemplate();
    }

    /**
     * Reads the range, then its template where the record holds one.
     */
    public ReportRangeImpl(DataRangeCollection dataRangeCollection, Sheet sheet, BifReader bifReader)
        throws InvalidFileException, IOException, F1Exception
    {
        super(dataRangeCollection, sheet, bifReader);
        // Derived after the base class has read the stylesheet: any source type other than 0
        // counts as user-specified.
        m_bUserSpecifiedXsl = getXSLTDocument().getSourceType() != 0;
        // Bytes left in the record after the base range's data hold the saved template; without
        // them a fresh template is made.
        if (bifReader.getBifBookReader().bytesLeft() > 0)
            m_template = new TemplateModel(this, bifReader);
        else
            getTemplate();
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new ReportRangeImpl(this, copyInfo);
    }

    public void sharedCopy(Const c, CopyInfo copyInfo)
    {
        ReportRangeImpl src = (ReportRangeImpl)c;
        super.sharedCopy(c, copyInfo);
        m_bUserSpecifiedXsl = src.m_bUserSpecifiedXsl;
        m_template = Helpers.clone(src.m_template, copyInfo);
    }

    /**
     * Makes the template on first use and keeps it.
     */
    private TemplateModel getTemplate()
    {
        if (m_template == null)
            m_template = new TemplateModel(this);
        return m_template;
    }

    public boolean isReportRange()
    {
        return true;
    }

    /**
     * Also marks the template's cache sheet used, so that compaction keeps it.
     */
    public void setUsed()
    {
        super.setUsed();
        // A copied range whose source had no template has a null m_template, hence the check.
        if (m_template != null)
            m_template.setUsed();
    }

    /**
     * The template's field, grouping and virtual name sources are in use while the range is.
     */
    public void setCalcExtensionsAsUsed()
    {
        if (m_template != null)
            m_template.setCalcExtensionsAsUsed();
    }

    public TemplateModel getTemplateModel()
    {
        return m_template;
    }

    /**
     * Whether the template has been laid out from the query.
     */
    public boolean hasTemplate()
    {
        // A template object alone is not enough; it counts only once it has a band list.
        return m_template != null && m_template.getBandList() != null;
    }

    /**
     * Lays the template out from the query's fields and the range's grouping.
     */
    public void setQuery(DataQuery query) throws F1Exception
    {
        super.setQuery(query);
        // During reading the template comes from the record instead, so it is not laid out from
        // the query here.
        if (hasQuery() && !m_bReading)
        {
            getTemplate().populateFromQuery(this);
            // The grouping is applied to the template just laid out from the query's fields.
            getTemplate().applyGroupingModelInfo(super.getGroupingModelInfo());
        }
    }

    public GroupingModelInfo getQueryGroupingModelInfo()
    {
        return super.getQueryGroupingModelInfo();
    }

    protected void setGroupingModelInfo(GroupingModelInfo groupingModelInfo) throws F1Exception
    {
        super.setGroupingModelInfo(groupingModelInfo);
        // Before the template has bands there is nothing to regroup; setQuery applies the grouping
        // when it lays them out.
        if (hasTemplate())
            m_template.applyGroupingModelInfo(groupingModelInfo);
    }

    protected void applyDetailSortingModelInfo(SortingModelInfo sortingModelInfo) throws F1Exception
    {
        super.applyDetailSortingModelInfo(sortingModelInfo);
        if (hasTemplate())
            m_template.applyDetailSortingModelInfo(sortingModelInfo);
    }

    public BandingModel getBandingModel()
    {
        // These band accessors use m_template directly and rely on it having been made.
        return m_template.getBandingModel();
    }

    public int[] getBandRowCounts()
    {
        return m_template.getBandRowCounts();
    }

    public void setBandRowCounts(int[] bandRowCounts) throws F1Exception
    {
        m_template.setBandRowCounts(bandRowCounts);
    }

    public ChooseBandsDlgModel getChooseBandsDlgModel()
    {
        return m_template.getChooseBandsDlgModel();
    }

    public boolean isDesignMode()
    {
        // A range without a laid-out template counts as in design mode, so invokeRunMode does
        // nothing for it.
        return !hasTemplate() || m_template.isDesignMode();
    }

    /**
     * Clears the rows stamped in run mode and puts the template back on the sheet.
     */
    public void invokeDesignMode()
    {
        // Already in design mode, it returns without firing, so listeners hear only real switches.
        if (isDesignMode())
            return;
        ReportRangeEvent event = new ReportRangeEvent(this);
        fire(event, BEFORE_DESIGN);
        try
        {
            m_template.prepareForDesignMode();
            m_template.designMode();
        }
        catch (F1Exception e)
        {
            // The exception is logged only when assertions are enabled, and AFTER_DESIGN still
            // fires, so listeners hear the after event even when the switch failed.
            assert com.f1j.util.Debug.logException(e);
        }
        fire(event, AFTER_DESIGN);
    }

    /**
     * Caches the template away so that the query's rows can be stamped.
     */
    public void invokeRunMode()
    {
        // Needs a laid-out template in design mode; a range already in run mode fires nothing.
        if (!hasTemplate() || !isDesignMode())
            return;
        ReportRangeEvent event = new ReportRangeEvent(this);
        fire(event, BEFORE_RUN);
        try
        {
            m_template.runMode();
        }
        catch (F1Exception e)
        {
            assert com.f1j.util.Debug.logException(e);
        }
        fire(event, AFTER_RUN);
    }

    /**
     * A range with a template takes the rows of the query through the template.
     */
    public void onBeforeOpen(QueryContext queryContext) throws F1Exception
    {
        // With no laid-out template, or with a user stylesheet, the base class handles the open.
        if (!hasTemplate() || m_bUserSpecifiedXsl)
        {
            super.onBeforeOpen(queryContext);
            return;
        }
        // Run mode caches the template away before any row arrives; then the row listener is
        // registered with the range's sorting.
        invokeRunMode();
        queryContext.addResultListener(m_template.getRowListener(), getSortingModelInfo());
    }

    public void endRange() throws F1Exception
    {
        super.endRange();
        // RangeStamper.onEnd calls this before setting the defined names, so AFTER_END listeners
        // run before those names point at the stamped cells.
        fire(new ReportRangeEvent(this), AFTER_END);
    }

    public void update() throws F1Exception
    {
        super.update();
        if (hasTemplate())
            m_template.update();
    }

    public String getGroupName(int row, int col)
    {
        GroupingLevel level = getGroupingLevel(row, col);
        // Null whenever getGroupingLevel finds no level, as it does without a laid-out template.
        return level == null ? null : level.getName();
    }

    public CalcIdentifierSource getCalcFieldSource()
    {
        return m_template.getCalcFieldSource();
    }

    public CalcIdentifierSource getCalcGroupingSource()
    {
        return m_template.getCalcGroupingSource();
    }

    public CalcIdentifierSource getCalcVirtualNameSource()
    {
        return m_template.getCalcVirtualNameSource();
    }

    public CalcIdentifier getCalcGroupingLevel(int row, int col)
    {
        // Unlike getGroupingLevel, this calls the template without checking hasTemplate.
        return m_template.getCalcGroupingLevel(row, col);
    }

    public GroupingLevel getGroupingLevel(int row, int col)
    {
        return hasTemplate() ? m_template.getGroupingLevel(row, col) : null;
    }

    public int getFieldCount()
    {
        ResultSetModel fields = m_template.getResultSetModel();
        // Without a result set model the count is 0, so getFieldNames returns an empty array.
        return fields == null ? 0 : fields.getFieldCount();
    }

    public String[] getFieldNames()
    {
        String[] names = new String[getFieldCount()];
        // Names are read by index, so entry i is the name of field i.
        for (int i = 0; i < names.length; i++)
            names[i] = m_template.getResultSetModel().getMetaData().getFieldName(i);
        return names;
    }

    /**
     * Fixes the virtual names of the template after the cells of source went to area.
     */
    public void fixup(TArea area, TArea source, int sheetIndex, boolean deleteOp)
    {
        // The template takes the source area first and the destination second, the reverse of this
        // method's parameters.
        if (hasTemplate())
            m_template.fixup(source, area, sheetIndex, deleteOp);
    }

    public boolean isUserSpecifiedXsl()
    {
        return m_bUserSpecifiedXsl;
    }

    /**
     * With a stylesheet of the user's, the rows go through it instead of the template.
     */
    public void setUserSpecifiedXsl(boolean bUserSpecifiedXsl) throws F1Exception
    {
        m_bUserSpecifiedXsl = bUserSpecifiedXsl;
        // Turning the flag off also resets the stylesheet's source type to 0, so the reading
        // constructor derives false again for a saved range.
        if (!bUserSpecifiedXsl)
            getXSLTDocument().setSourceType((short)0);
        setModified();
    }

    public void setXSLTDocumentPath(String path) throws MalformedURLException, F1Exception
    {
        getXSLTDocument().setDocumentPath(path);
        // Setting a stylesheet by path or by text turns the user stylesheet on, so onBeforeOpen
        // stops using the template.
        setUserSpecifiedXsl(true);
    }

    public void setXSLTDocument(String xsltDoc) throws F1Exception
    {
        getXSLTDocument().setDocument(xsltDoc);
        setUserSpecifiedXsl(true);
    }

    public void write(BifBookWriter bifBookWriter) throws Exception
    {
        super.write(bifBookWriter);
        // The template follows the base range's data; the reading constructor finds it as the
        // bytes left over.
        if (hasTemplate())
            m_template.write(bifBookWriter);
    }

    public void writeGroupIndices(BifWriter out) throws Exception
    {
        m_template.writeGroupIndices(out);
    }

    protected void onAdded()
    {
        super.onAdded();
        // Registers the range with the book after the base class has added it; onDeleted removes
        // it again.
        getBook().reportRangeAdded(this);
    }

    protected void onDeleted() throws F1Exception
    {
        super.onDeleted();
        // Listeners hear DELETED before the template is deleted and before the book drops the
        // range.
        fire(new ReportRangeEvent(this), DELETED);
        if (m_template != null)
            m_template.delete();
        getBook().reportRangeDeleted(this);
    }

    public void addListener(ReportRangeListener listener)
    {
        if (m_listeners == null)
            m_listeners = new ArrayList();
        // Adding the same listener twice keeps one entry, so it is called once per event.
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
    }

    public void removeListener(ReportRangeListener listener)
    {
        if (m_listeners != null)
            m_listeners.remove(listener);
    }

    /**
     * Tells the listeners and the book that the template changed.
     */
    void fireReportRangeChanged() throws F1Exception
    {
        // Listeners are told first, then the book.
        fire(new ReportRangeEvent(this), CHANGED);
        getBook().notifyReportRangeChanged(this);
    }

    /**
     * Event kinds for fire; each picks one ReportRangeListener method, and any value not listed
     * falls to reportRangeDeleted.
     */
    private static final int BEFORE_DESIGN = 0;
    private static final int AFTER_DESIGN = 1;
    private static final int BEFORE_RUN = 2;
    private static final int AFTER_RUN = 3;
    private static final int AFTER_END = 4;
    private static final int CHANGED = 5;
    private static final int DELETED = 6;

    private void fire(ReportRangeEvent event, int what)
    {
        if (m_listeners == null)
            return;
        // Iterates over a snapshot, so a listener can add or remove listeners during an event
        // without a ConcurrentModificationException; such changes apply from the next event.
        Object[] listeners = m_listeners.toArray();
        for (int i = 0; i < listeners.length; i++)
        {
            ReportRangeListener listener = (ReportRangeListener)listeners[i];
            switch (what)
            {
                case BEFORE_DESIGN: listener.beforeDesignModeInvoked(event); break;
                case AFTER_DESIGN: listener.afterDesignModeInvoked(event); break;
                case BEFORE_RUN: listener.beforeRunModeInvoked(event); break;
                case AFTER_RUN: listener.afterRunModeInvoked(event); break;
                case AFTER_END: listener.afterEndRange(event); break;
                case CHANGED: listener.reportRangeChanged(event); break;
                default: listener.reportRangeDeleted(event); break;
            }
        }
    }
}
