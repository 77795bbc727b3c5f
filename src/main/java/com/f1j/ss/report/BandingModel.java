package com.f1j.ss.report;

import com.f1j.ss.TArea;
import com.f1j.util.F1Exception;

/**
 * The groups of a report range with their bands, outermost first, as the banding guide shows
 * them and edits them.
 */
public interface BandingModel
{
    /**
     * A group with its header, detail and footer bands.
     */
    public interface Group extends GroupingModel.Group
    {
        /** Whether any band of the group itself shows. */
        public boolean hasVisibleBand();

        /** Whether the group's detail band shows; only the row level has one. */
        public boolean hasDetail();

        /** The range of the detail band. */
        public TArea getRange();

        public boolean isInsertBandEnabled(Band.EType type);

        public boolean isDeleteBandEnabled(Band.EType type);

        /** Shows the band of that type with one row. */
        public void insertBand(Band.EType type) throws F1Exception;

        /** Hides the band of that type. */
        public void deleteBand(Band.EType type) throws F1Exception;
    }

    public int getGroupCount();

    public Group getGroup(int index);

    /**
     * The rows the group spans, from the first row of its first showing band to the last row of
     * its last one, inner groups included; null when none of its bands shows.
     */
    public TArea getRange(Group group);
}
