/*
 * Gives a template's grouping levels the BandingModel view: the constructor wraps each level node
 * from the template's group array in a GroupImpl, once, so the set of groups is fixed for this
 * model. Band lookups are not cached; each call asks the template's band list for the band by
 * level name and type, so visibility changes made through insertBand or deleteBand show at once in
 * hasVisibleBand, hasDetail and getRange. Grouping edits such as insertGroup, move and delete are
 * passed straight to the level node.
 */
package com.f1j.ss.report;

import com.f1j.data.query.GroupInfoModifier;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.ss.TArea;
import com.f1j.util.Array;
import com.f1j.util.F1Exception;

/**
 * The banding model of a template: a group for each level of its grouping model, over the bands
 * of its band list.
 */
class BandingModelImpl implements BandingModel
{
    private final TemplateModel m_template;
    private final GroupImpl[] m_groups;

    private BandingModelImpl(TemplateModel template)
    {
        m_template = template;
        Array levels = template.createGroupArray();
        m_groups = new GroupImpl[levels.getSize()];
        for (int i = 0; i < m_groups.length; i++)
            m_groups[i] = new GroupImpl((LevelNode)levels.getObject(i));
    }

    static BandingModel create(TemplateModel template)
    {
        return new BandingModelImpl(template);
    }

    public int getGroupCount()
    {
        return m_groups.length;
    }

    public BandingModel.Group getGroup(int index)
    {
        return m_groups[index];
    }

    /**
     * The group must be a GroupImpl, since it is cast without a check; any other implementation
     * fails with a ClassCastException.
     */
    public TArea getRange(BandingModel.Group group)
    {
        if (group == null)
            return null;
        LevelNode node = ((GroupImpl)group).m_node;
        TArea range = null;
        // The round-trip iterator brings in the inner levels too, so their visible bands widen the
        // range as well.
        for (java.util.Iterator it = node.getRoundTripIterator(); it.hasNext();)
        {
            LevelNode level = (LevelNode)it.next();
            Band[] bands = { band(level, Band.EType.EHeader), band(level, Band.EType.EDetail),
                             band(level, Band.EType.EFooter) };
            for (int i = 0; i < bands.length; i++)
            {
                if (bands[i] == null || !bands[i].isVisible())
                    continue;
                TArea r = bands[i].getRange();
                // Each visible band widens the box by the smallest row and column and the largest
                // row and column seen. Example: a header at rows 2 to 2 and a footer at rows 9 to
                // 9, both on columns 1 to 5, give rows 2 to 9, columns 1 to 5. A new TArea is made
                // each time rather than holding on to a band's own area.
                range = range == null ? new TArea(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2())
                    : new TArea(Math.min(range.getRow1(), r.getRow1()), Math.min(range.getCol1(), r.getCol1()),
                                Math.max(range.getRow2(), r.getRow2()), Math.max(range.getCol2(), r.getCol2()));
            }
        }
        return range;
    }

    private Band band(LevelNode node, Band.EType type)
    {
        return m_template.getBandList().getBand(node.getName(), type);
    }

    /**
     * A level and its bands.
     */
    private class GroupImpl implements BandingModel.Group
    {
        final LevelNode m_node;

        GroupImpl(LevelNode node)
        {
            m_node = node;
        }

        /** Groups of the same level are equal, whichever model made them. */
        public boolean equals(Object other)
        {
            // Equality is by the identity of the level node, so two GroupImpl objects over the
            // same node are equal; hashCode uses the node's hash to match.
            return other instanceof GroupImpl && ((GroupImpl)other).m_node == m_node;
        }

        public int hashCode()
        {
            return m_node.hashCode();
        }

        private Band band(Band.EType type)
        {
            return BandingModelImpl.this.band(m_node, type);
        }

        /** The row level has the detail band; the others a header and a footer. */
        private boolean hasBand(Band.EType type)
        {
            // Example: for the row level and EHeader, isRowGroup is true and isDetail is false, so
            // the result is false and that band can be neither inserted nor deleted.
            return m_node.isRowGroup() == type.isDetail();
        }

        public boolean hasVisibleBand()
        {
            // All three types are checked whether or not hasBand allows them for this level.
            Band.EType[] types = { Band.EType.EHeader, Band.EType.EDetail, Band.EType.EFooter };
            for (int i = 0; i < types.length; i++)
            {
                Band band = band(types[i]);
                if (band != null && band.isVisible())
                    return true;
            }
            return false;
        }

        public boolean hasDetail()
        {
            Band band = band(Band.EType.EDetail);
            return band != null && band.isVisible();
        }

        public TArea getRange()
        {
            // Unlike hasDetail, this returns the detail band's range even while that band is
            // hidden.
            Band band = band(Band.EType.EDetail);
            return band == null ? null : band.getRange();
        }

        public boolean isInsertBandEnabled(Band.EType type)
        {
            Band band = band(type);
            return hasBand(type) && band != null && !band.isVisible();
        }

        public boolean isDeleteBandEnabled(Band.EType type)
        {
            Band band = band(type);
            return hasBand(type) && band != null && band.isVisible();
        }

        public void insertBand(Band.EType type) throws F1Exception
        {
            // Throws when the band is missing, not allowed for this level, or already shown, so
            // band(type) is not null on the next line.
            if (!isInsertBandEnabled(type))
                throw new F1Exception((short) 2);
            band(type).setVisible(true);
        }

        public void deleteBand(Band.EType type) throws F1Exception
        {
            // Throws when the band is missing, not allowed for this level, or already hidden.
            if (!isDeleteBandEnabled(type))
                throw new F1Exception((short) 2);
            band(type).setVisible(false);
        }

        public String getName() { return m_node.getName(); }
        public boolean isRangeGroup() { return m_node.isRangeGroup(); }
        public boolean isRowGroup() { return m_node.isRowGroup(); }
        public boolean isDetailRow() { return m_node.isDetailRow(); }
        public boolean isGroupInfoSupported() { return m_node.isGroupInfoSupported(); }
        public GroupInfoModifier getGroupInfoModifier() { return m_node.getGroupInfoModifier(); }
        public boolean isSortingModelInfoSupported() { return m_node.isSortingModelInfoSupported(); }
        public SortingModelInfoModifier getSortingModelInfoModifier() { return m_node.getSortingModelInfoModifier(); }
        public boolean isInsertGroupEnabled(GroupingModel.Group.EPosition position) { return m_node.isInsertGroupEnabled(position); }

        public GroupingModel.Group insertGroup(GroupingModelInfo.GroupInfo groupInfo,
                                               GroupingModel.Group.EPosition position) throws F1Exception
        {
            return m_node.insertGroup(groupInfo, position);
        }

        public boolean isMoveSupported() { return m_node.isMoveSupported(); }
        public boolean isMoveEnabled(GroupingModel.Group.EPosition position) { return m_node.isMoveEnabled(position); }
        public void move(GroupingModel.Group.EPosition position) throws F1Exception { m_node.move(position); }
        public boolean isDeleteSupported() { return m_node.isDeleteSupported(); }
        public void delete() throws F1Exception { m_node.delete(); }
    }
}
