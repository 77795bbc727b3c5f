package com.f1j.ss.report;

import com.f1j.util.F1Exception;

/**
 * Stamps the bands of one grouping level as its groups begin and end: the header when a group
 * begins, the detail and the footer when it ends. The trackers of the level's virtual names hear
 * of each group around the stamping, so that they hold the cells stamped for it.
 */
class GroupStamper implements GroupingLevel.Listener
{
    private final LevelNode m_level;
    private final GroupingLevel.Listener m_trackers;
    private BandStamper m_header;
    private BandStamper m_row;
    private BandStamper m_footer;

    GroupStamper(LevelNode level, GroupingLevel.Listener trackers)
    {
        m_level = level;
        m_trackers = trackers;
    }

    void setHeader(BandStamper header)
    {
        m_header = header;
    }

    void setRow(BandStamper row)
    {
        m_row = row;
    }

    void setFooter(BandStamper footer)
    {
        m_footer = footer;
    }

    /** Starts hearing of the level's groups. */
    void attach()
    {
        m_level.addListener(this);
    }

    void detach()
    {
        m_level.removeListener(this);
    }

    public void onBeginGroup() throws F1Exception
    {
        m_trackers.onBeginGroup();
        if (m_header != null)
            m_header.stamp();
    }

    public void onEndGroup() throws F1Exception
    {
        if (m_row != null)
            m_row.stamp();
        if (m_footer != null)
            m_footer.stamp();
        m_trackers.onEndGroup();
    }
}
