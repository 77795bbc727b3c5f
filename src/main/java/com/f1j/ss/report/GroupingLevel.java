package com.f1j.ss.report;

import com.f1j.ss.CalcIdentifier;
import com.f1j.util.F1Exception;

/**
 * One level of the grouping of a report range: the range itself (outermost), a group, or the
 * detail rows (innermost). Each level has at most one inner level. Listeners hear when a group of
 * the level begins and ends as the rows of a result are stamped.
 */
public interface GroupingLevel
{
    /**
     * Told when a group of the level begins and ends.
     */
    public interface Listener
    {
        public void onBeginGroup() throws F1Exception;

        public void onEndGroup() throws F1Exception;
    }

    /**
     * The identifier by which formulas refer to a grouping level.
     */
    public interface GroupIdentifier extends CalcIdentifier
    {
        public GroupingLevel getGroupingLevel();
    }

    public String getName();

    /** The enclosing level, or null for the range level. */
    public GroupingLevel getParent();

    /** The inner level, or null for the row level. */
    public GroupingLevel getFirstChild();

    /** The row level inside this one. */
    public GroupingLevel getInnermostGroup();

    public boolean isRangeGroup();

    public boolean isRowGroup();

    /** Whether this is the outermost level inside the range level. */
    public boolean isFirstGroup();

    /** Whether this level encloses the other one. */
    public boolean isOuterTo(GroupingLevel other);

    /** Whether the other level encloses this one. */
    public boolean isInnerTo(GroupingLevel other);

    public CalcIdentifier getCalcIdentifier();

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    /** Tells the listeners that a group of this level, of the given name, begins. */
    public void beginGroup(String name) throws F1Exception;

    public void endGroup(String name) throws F1Exception;
}
