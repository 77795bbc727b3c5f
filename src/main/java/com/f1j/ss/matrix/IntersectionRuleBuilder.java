/*
 * For one rule, build(rowMode, colMode) walks spans of the rule's column section in the outer loop
 * and spans of its row section in the inner loop. It hands each crossing area, with both spans'
 * position flags, to processIntersection. Spans come from an iterator picked by mode. Each
 * iterator starts at the SectionBuilder that the matrix range builder maps the section to, follows
 * getNextInstanceForSection, and reads destination offsets and sizes. Subclasses supply build()
 * and processIntersection; copying is unsupported, and compare orders builders by rule type.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.util.Map;

/**
 * Each IntersectionRuleBuilder corresponds to an IntersectionRule in the
 * template and to one or more actual intersectionRules. If any of the
 * sections referenced by the IntersectionRule occur more than once in
 * the template model, there will be more than one actual intersectionRule.
 * This class exists to build those intersection rules.
 */
abstract class IntersectionRuleBuilder extends Obj {

    /**
     * Typed array of IntersectionRuleBuilder.
     */
    static class Array extends com.f1j.util.Array {

        private IntersectionRuleBuilder[] m_objects;

        public Array() {
            super(IntersectionRuleBuilder.class);
        }

        public Array(int capacity) {
            super(IntersectionRuleBuilder.class, capacity);
        }

        protected void setObjects(final Object[] objects) {
            super.setObjects(m_objects = (IntersectionRuleBuilder[]) objects);
        }

        public IntersectionRuleBuilder get(int i) {
            return m_objects[i];
        }

    }

    /**
     * Modes passed to build; createIterator maps each mode to one iterator class.
     */
    static final short MODE_BREAK_ON_BORDERS = 0;
    static final short MODE_DIRECT = 1;
    static final short MODE_GROUP_SIBLINGS = 2;
    static final short MODE_GROUP_ADJACENT_AREAS = 3;

    /**
     * Bit flags, so a span can carry several at once; POSITION_ALL is 7. Grouping iterators always
     * report POSITION_ALL, and only BreakOnBordersIterator reports single flags.
     */
    static final int POSITION_FIRST = 1;
    static final int POSITION_INSIDE = 2;
    static final int POSITION_LAST = 4;

    static final int POSITION_ALL = POSITION_FIRST | POSITION_INSIDE | POSITION_LAST;

    private final MatrixRangeBuilder m_matrixRangeBuilder;

    private final IntersectionRuleImpl m_rule;

    IntersectionRuleBuilder(MatrixRangeBuilder matrixRangeBuilder, IntersectionRuleImpl rule){
        m_matrixRangeBuilder = matrixRangeBuilder;
        m_rule = rule;
    }

    public final Mutable newInstance(final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    public final void copy(final Const value, final CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Subtracts rule types: a builder of type 100 against one of type 300 gives -200, so lower
     * types sort first. The cast is unchecked, so value must be an IntersectionRuleBuilder.
     */
    public int compare(final Const value, final CollateInfo collateInfo) {
        final IntersectionRuleBuilder other = (IntersectionRuleBuilder)value;
        return this.m_rule.getRuleType() - other.m_rule.getRuleType();
    }

    MatrixRangeBuilder getMatrixRangeBuilder() {
        return m_matrixRangeBuilder;
    }

    IntersectionRuleImpl getRule() {
        return m_rule;
    }

    abstract void build();

    void build(short rowMode, short colMode) {

        Iterator rowIter = createIterator(rowMode, true);
        Iterator colIter = createIterator(colMode, false);

        // One TArea is reused for every call; its columns stay fixed while the inner loop changes
        // its rows.
        TArea area = new TArea();

        while (colIter.next()) {

            area.setCols(colIter.getRC1(), colIter.getRC2());

            while (rowIter.next()) {
                area.setRows(rowIter.getRC1(), rowIter.getRC2());
                processIntersection(area, rowIter.getPositionFlags(), colIter.getPositionFlags());
            }

            // Without this rewind the row iterator would stay exhausted, and only the first column
            // span would get any intersections.
            rowIter.rewind();

        }
    }

    abstract void processIntersection(TAreaConst area, int rowPositionFlags, int colPositionFlags);

    private Iterator createIterator(short mode, boolean isRow) {
        SectionImpl section;
        Map map;


        if (isRow) {
            section = m_rule.getRowSection();
            map = m_matrixRangeBuilder.getRowSectionMap();
        } else {
            section = m_rule.getColSection();
            map = m_matrixRangeBuilder.getColSectionMap();
        }
        switch (mode) {
        case MODE_DIRECT:
            return new DirectIterator(section, map);
        case MODE_BREAK_ON_BORDERS:
            return new BreakOnBordersIterator(section, map);
        case MODE_GROUP_SIBLINGS:
            return new GroupSiblingsIterator(section, map);
        case MODE_GROUP_ADJACENT_AREAS:
            return new GroupAdjacentAreasIterator(section, map);
        default:
            // An unknown mode fails the assertion; with assertions off, it falls back to direct
            // iteration.
            assert(false);
            return new DirectIterator(section, map);
        }

    }

    private abstract class Iterator {

        /**
         * Null when the map has no entry for the section; next() then returns false at once and
         * build processes nothing.
         */
        final SectionBuilder m_first;
        SectionBuilder m_current;

        int m_rc1;
        int m_rc2;
        /**
         * m_rc1 and m_rc2 are the inclusive bounds of the current span, in destination rows or
         * columns.
         */
        int m_positionFlags = POSITION_ALL;

        Iterator(SectionImpl section, Map map) {
            m_first = (SectionBuilder)(map.get(section));
            // This call dispatches to a subclass override, which is how BreakOnBordersIterator
            // starts in its LAST state.
            rewind();
        }

        void rewind() {
            m_current = m_first;
        }

        abstract boolean next();

        final int getRC1() {
            return m_rc1;
        }

        final int getRC2() {
            return m_rc2;
        }

        final int getPositionFlags() {
            return m_positionFlags;
        }

    }

    /**
     * Never groups, so every instance is its own span: offset 5 with size 3 gives [5, 7].
     */
    private class DirectIterator extends GroupingIterator {

        DirectIterator(SectionImpl section, Map map) {
            super(section, map);
        }

        @Override
        boolean isSameGroup(SectionBuilder a, SectionBuilder b) {
            return false;
        }

    }

    /**
     * Yields one-line spans at instance borders, moving from LAST to FIRST and then to INSIDE or
     * LAST. For siblings A (offset 5, size 3) and B (offset 8, size 2), it yields [5,5] FIRST,
     * [7,8] INSIDE and [9,9] LAST, then returns false. An INSIDE span covers the last line of one
     * instance and the first line of the next sibling. A one-line instance is reported twice, once
     * as FIRST and once as LAST.
     */
    private class BreakOnBordersIterator extends Iterator {

        BreakOnBordersIterator(SectionImpl section, Map map) {
            super(section, map);
        }

        @Override
        void rewind() {
            super.rewind();
            m_positionFlags = POSITION_LAST; // the next call starts at the first instance
        }

        @Override
        boolean next() {

            if (m_current == null) {

                return false;

            } else {

                switch (m_positionFlags) {
                case POSITION_LAST:

                    m_rc1 = m_rc2 = m_current.getDestinationOffset();

                    m_positionFlags = POSITION_FIRST;

                    break;

                case POSITION_FIRST:
                case POSITION_INSIDE:

                    assert(m_rc2 == m_current.getDestinationOffset());

                    // last row/column of the current instance
                    m_rc1 = m_rc2 = m_rc2 + m_current.getDestinationSize() - 1;

                    SectionBuilder prevSb = m_current;
                    m_current = m_current.getNextInstanceForSection();
                    // Only a next instance with the same parent continues the run. A different
                    // parent, or the end of the chain, ends it with LAST, and the following call
                    // restarts with FIRST at the new instance's offset.
                    if (m_current != null && m_current.getParent() == prevSb.getParent()) {
                        // inside
                        m_rc2 += 1;
                        assert(m_rc2 == m_current.getDestinationOffset());
                        m_positionFlags = POSITION_INSIDE;
                    } else {
                        // last
                        m_positionFlags = POSITION_LAST;
                    }

                    break;

                default:
                    assert(false);
                    return false;
                }

                return true;

            }

        }

    }

    private class GroupAdjacentAreasIterator extends GroupingIterator {

        GroupAdjacentAreasIterator(SectionImpl section, Map map) {
            super(section, map);
        }

        @Override
        boolean isSameGroup(SectionBuilder a, SectionBuilder b) {
            // By now getRC2() already includes a's size, so b joins only if it starts on the very
            // next line. Against span [5,7], an instance at 8 merges and one at 9 does not.
            return b.getDestinationOffset() == getRC2() + 1;
        }

    }

    private class GroupSiblingsIterator extends GroupingIterator {

        GroupSiblingsIterator(SectionImpl section, Map map) {
            super(section, map);
        }

        @Override
        boolean isSameGroup(SectionBuilder a, SectionBuilder b) {
            // a is the group's first instance, not the previous one, so every member must share
            // that first instance's parent.
            return b.getParent() == a.getParent();
        }

    }

    private abstract class GroupingIterator extends Iterator {

        GroupingIterator(SectionImpl section, Map map) {
            super(section, map);
        }

        abstract boolean isSameGroup(SectionBuilder a, SectionBuilder b);

        @Override
        boolean next() {

            boolean result;
            // Position flags are never changed here, so grouping iterators keep POSITION_ALL.
            if (m_current == null) {

                result = false;

            } else {

                result = true;

                SectionBuilder prevSb = m_current;

                m_rc1 = m_current.getDestinationOffset();
                // Starting one below rc1 lets the added sizes give an inclusive end: offset 5 with
                // sizes 3 and 2 gives [5, 9].
                m_rc2 = m_rc1 - 1;

                do {

                    // Members of one span must follow each other with no gap.
                    assert(m_current.getDestinationOffset() == m_rc2 + 1);
                    m_rc2 += m_current.getDestinationSize();

                    // advance while the next instance belongs to the same group
                    m_current = m_current.getNextInstanceForSection();

                } while (m_current != null && isSameGroup(prevSb, m_current));

            }

            return result;

        }

    }

}
