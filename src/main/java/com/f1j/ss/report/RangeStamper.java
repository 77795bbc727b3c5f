package com.f1j.ss.report;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.Region;
import com.f1j.ss.report.xml.GroupMap;
import com.f1j.ss.report.xml.GroupTracker;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;
import com.f1j.util.StringToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stamps the template of a report range for a run. When the range starts, it makes a group
 * stamper for each grouping level, with trackers for the virtual names that the template's
 * formulas use, and has the calc engine resolve the data fields and virtual references of the
 * stamped cells. When the range ends, the defined names in the template are pointed at the cells
 * stamped for them.
 */
class RangeStamper implements GroupedRowsetAdapter.RowsetListener
{
    private final TemplateModel m_template;
    private GroupMap m_groupMap;
    private Collection m_groupStampers;
    private final Map m_definedNameTrackers = new HashMap();

    RangeStamper(TemplateModel template)
    {
        m_template = template;
    }

    public void onStart() throws F1Exception
    {
        m_template.getReportRangeImpl().startRange();
        m_groupMap = new GroupMap(m_template.getSheet(), m_template.createGroupArray());
        declareVirtualNames();

        // The trackers hear of the groups through the group stampers, around the stamping.
        Array levels = m_template.createGroupArray();
        for (int i = 0; i < levels.getSize(); i++)
        {
            GroupTracker tracker = m_groupMap.getGroupTracker(((LevelNode)levels.getObject(i)).getName());
            if (tracker != null)
                tracker.endVirtualRefResolution();
        }

        CalcEngine calcEngine = getCalcEngine();
        calcEngine.invalidateAllDataExtensions();
        calcEngine.beginResolveDataExtensions(new CalcVirtualReference.BuilderListener() {
            public void onCreate(CalcVirtualReference ref)
            {
                StringToken virtualName = ref.getVirtualName(m_template.getCalcVirtualNameSource());
                if (virtualName == null)
                    return;
                StringToken groupName = ref.getGroupName(m_template.getCalcGroupingSource());
                GroupingLevel level = groupName != null ? m_groupMap.getGroupingLevel(groupName.toString())
                                      : m_groupMap.getGroupingLevelOfVirtualName(virtualName.toString());
                if (level != null)
                    m_groupMap.setVirtualReference(level.getName(), virtualName.toString(), ref);
            }
        }, m_template.getCalcFieldSource(), m_template.getCalcGroupingSource(), m_template.getCalcVirtualNameSource());

        m_groupStampers = new BandBinder(m_groupMap, m_groupMap.getVirtualNameToTrackers(), m_definedNameTrackers)
                          .bind(m_template.getBandList());
        for (Iterator it = m_groupStampers.iterator(); it.hasNext();)
            ((GroupStamper)it.next()).attach();
    }

    public void onEnd() throws F1Exception
    {
        try
        {
            for (Iterator it = m_groupStampers.iterator(); it.hasNext();)
                ((GroupStamper)it.next()).detach();
        }
        finally
        {
            getCalcEngine().endResolveDataExtensions();
        }
        m_template.getReportRangeImpl().endRange();
        setDefinedNames();
    }

    /**
     * Declares each virtual name that a formula of the template refers to, in the group of the band
     * that holds its cell, and the reference in the group that the formula names.
     */
    private void declareVirtualNames()
    {
        m_template.visit(new TemplateModel.VirtualReferenceVisitorImpl() {
            protected boolean onVRef(String groupName, String dataName)
            {
                String valueGroup = getGroupNameOfVirtualName(dataName);
                if (valueGroup != null)
                {
                    m_groupMap.declareVirtualNames(valueGroup, dataName);
                    m_groupMap.declareVirtualNameReferences(groupName != null ? groupName : valueGroup, dataName);
                }
                return true;
            }

            protected CalcIdentifierSource getCalcGroupingSource()
            {
                return m_template.getCalcGroupingSource();
            }

            protected CalcIdentifierSource getCalcVirtualNameSource()
            {
                return m_template.getCalcVirtualNameSource();
            }

            protected TemplateModel getTemplateModel()
            {
                return m_template;
            }
        });
    }

    /**
     * Points each defined name of the template at the cells stamped for it.
     */
    private void setDefinedNames() throws F1Exception
    {
        BookImpl book = m_template.getBook();
        for (Iterator it = m_definedNameTrackers.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            Region region = ((Tracker)entry.getValue()).getRegion();
            if (!region.hasArea())
                continue;
            String formula = region.areasToText(book.getGroup().getBasicLocaleInfo(536870912), true, true,
                                                m_template.getSheet(), null).toString();
            book.setDefinedName((String)entry.getKey(), formula, 0, 0);
        }
    }

    private CalcEngine getCalcEngine()
    {
        return m_template.getBook().getCalcEngine();
    }
}
