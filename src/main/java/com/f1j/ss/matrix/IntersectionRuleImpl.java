/*
 * Represents rules that apply where a row section and a column section of one matrix range meet,
 * and keeps them per range. Collection stores the rules in a typed Array and looks them up by
 * exact row section, column section and rule type, with a null section meaning the range's whole
 * rows or columns. putIntersectionRule replaces a rule with the same key instead of adding a
 * second one, while findCollision reports rules of one type whose sections overlap.
 * getBuilderArray asks each subclass for its builders and sorts them all. The inner API class is
 * the public view, and each of its section accessors holds the book lock while it runs.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.Reader;

/**
 * Subclasses supply the rule type and the builders. Each rule binds one row and one column section
 * of a single matrix range, and it gets one API wrapper when it is built.
 */
abstract class IntersectionRuleImpl extends Obj
{
    /**
     * Ordered list of the intersection rules that belong to one matrix range.
     */
    static class Collection extends Obj
    {
        private final Array m_rules;

        private final MatrixRangeImpl m_matrixRange;

        protected Collection(Class ruleClass, MatrixRangeImpl matrixRange)
        {
            // The element class must be IntersectionRuleImpl or a subclass, because the typed
            // Array casts its storage to IntersectionRuleImpl[] in setObjects.
            assert IntersectionRuleImpl.class.isAssignableFrom(ruleClass);

            m_rules = new Array(ruleClass);
            m_matrixRange = matrixRange;
        }

        protected Collection(MatrixRangeImpl matrixRange)
        {
            this(IntersectionRuleImpl.class, matrixRange);
        }

        /**
         * Builds the rules array through newInstance and maps the matrix range to its copy in the
         * destination. The rules themselves come across later in copy().
         */
        protected Collection(Collection src, CopyInfo info)
        {
            super(src, info);

            if (info.isUndo()) {
            }

            m_rules = (Array) src.m_rules.newInstance(info);
            m_matrixRange = (MatrixRangeImpl) src.m_matrixRange.getDstCopy(info);
        }

        public Mutable newInstance(CopyInfo info)
        {
            return new Collection(this, info);
        }

        public void copy(Const src, CopyInfo info)
        {
            Collection realSrc = (Collection) src;
            m_rules.copy(realSrc.m_rules, info);
            super.copy(src, info);
        }

        MatrixRangeImpl getMatrixRange()
        {
            return m_matrixRange;
        }

        int getSize()
        {
            return m_rules.getSize();
        }

        IntersectionRuleImpl getIntersectionRule(int index)
        {
            return m_rules.get(index);
        }

        /**
         * Returns the index of the first rule of the given type that overlaps the query on both
         * axes, or -1 if none does. On an axis, the sections overlap when either one is a
         * subsection of the other. Sharing the identical section counts only when the other axis
         * differs. For example, a rule on (R, C1) and a query (R, C2) where C2 is a subsection of
         * C1 collide at that rule's index.
         */
        int findCollision(SectionImpl rowSection, SectionImpl colSection,
            int ruleType)
        {
            if (rowSection == null) {
                rowSection = m_matrixRange.getRows();
            }

            if (colSection == null) {
                colSection = m_matrixRange.getColumns();
            }

            for (int i = 0; i < m_rules.getSize(); i++) {
                IntersectionRuleImpl rule = m_rules.get(i);

                SectionImpl ruleRowSection = rule.getRowSection();
                SectionImpl ruleColSection = rule.getColSection();

                if (rule.getRuleType() == ruleType) {
                    if ((rowSection == ruleRowSection && colSection != ruleColSection)
                        || rowSection.isSubsectionOf(ruleRowSection)
                        || ruleRowSection.isSubsectionOf(rowSection)) {
                        if ((colSection == ruleColSection && rowSection != ruleRowSection)
                            || colSection.isSubsectionOf(ruleColSection)
                            || ruleColSection.isSubsectionOf(colSection)) {
                            return i;
                        }
                    }
                }
            }

            return -1;
        }

        /**
         * Matches by object identity on both sections and by equal rule type, so an overlap that
         * is not an exact match is not found here.
         */
        private int getIntersectionRuleIndex(SectionImpl rowSection,
            SectionImpl colSection, int ruleType)
        {
            if (rowSection == null) {
                rowSection = m_matrixRange.getRows();
            }

            if (colSection == null) {
                colSection = m_matrixRange.getColumns();
            }

            for (int i = 0; i < m_rules.getSize(); i++) {
                IntersectionRuleImpl rule = m_rules.get(i);

                if (rule.getRowSection() == rowSection
                    && rule.getColSection() == colSection
                    && rule.getRuleType() == ruleType) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Returns null when no rule matches the key exactly.
         */
        IntersectionRuleImpl getIntersectionRule(SectionImpl rowSection,
            SectionImpl colSection, int ruleType)
        {
            int index = getIntersectionRuleIndex(rowSection, colSection,
                ruleType);
            return index < 0 ? null : m_rules.get(index);
        }

        /**
         * Appends without checking for duplicate keys. The assertion limits callers to the reader
         * path that is auditing Collection.
         */
        void addDirect(IntersectionRuleImpl rule, Reader reader)
        {
            assert Reader.Auditor.verify(reader, Collection.class);
            m_rules.add(rule);
        }

        /**
         * Both sections must belong to this collection's range. A rule with the same row section,
         * column section and type is overwritten in place, so it keeps its position. Otherwise the
         * new rule goes at the end.
         */
        void putIntersectionRule(IntersectionRuleImpl rule)
        {
            assert rule.getRowSection().getMatrixRange() == m_matrixRange
                && rule.getColSection().getMatrixRange() == m_matrixRange;

            int index = getIntersectionRuleIndex(rule.getRowSection(),
                rule.getColSection(), rule.getRuleType());

            if (index < 0) {
                m_rules.add(rule);
            } else {
                m_rules.setObject(index, rule);
            }
        }

        void deleteIntersectionRules(SectionImpl section)
        {
            // Walks backwards so that deleting at i does not shift rules that have not been
            // visited yet.
            int i = m_rules.getSize();

            while (i-- > 0) {
                IntersectionRuleImpl rule = m_rules.get(i);

                if (section == rule.getRowSection()
                    || section == rule.getColSection()) {
                    // Removes any rule that uses the section on either axis.
                    m_rules.delete(i, 1);
                }
            }
        }

        void clearIntersectionRule(SectionImpl rowSection,
            SectionImpl colSection, int ruleType)
        {
            int index = getIntersectionRuleIndex(rowSection, colSection,
                ruleType);
            // Does nothing when no rule has this exact key.
            if (index >= 0) {
                m_rules.delete(index, 1);
            }
        }

        /**
         * The rule must already be in the list. Only the assertion checks this.
         */
        void removeIntersectionRule(IntersectionRuleImpl rule)
        {
            int index = m_rules.find(rule);

            assert index >= 0;

            m_rules.delete(index, 1);
        }

        IntersectionRuleBuilder.Array getBuilderArray(
            MatrixRangeBuilder matrixRangeBuilder)
        {
            // getSize() * 2 is only an initial capacity, since each rule may give any number of
            // builders.
            IntersectionRuleBuilder.Array ruleBuilders = new IntersectionRuleBuilder.Array(
                getSize() * 2);

            for (int i = 0; i < getSize(); i++) {
                IntersectionRuleImpl rule = getIntersectionRule(i);
                ruleBuilders.addAll(rule.getRuleBuilders(matrixRangeBuilder));
            }

            // Sorting makes the builder order independent of the order in which rules were stored.
            ruleBuilders.sort();

            return ruleBuilders;
        }
    }

    /**
     * Typed array that keeps a view of its storage as IntersectionRuleImpl[], so get needs no
     * cast.
     */
    static class Array extends com.f1j.util.Array
    {
        private IntersectionRuleImpl[] m_objects;

        Array(Class objClass)
        {
            super(objClass);
        }

        public Mutable newInstance(CopyInfo info)
        {
            return new Array(this, info);
        }

        protected Array(Array src, CopyInfo info)
        {
            super(src, info);
        }

        IntersectionRuleImpl get(int index)
        {
            return m_objects[index];
        }

        protected void setObjects(Object[] objects)
        {
            // Assigns the typed view before handing the array to the base class, so get and the
            // base class read the same storage.
            super.setObjects(m_objects = (IntersectionRuleImpl[]) objects);
        }
    }

    private final MatrixRangeImpl m_matrixRange;

    private SectionImpl m_rowSection;
    private SectionImpl m_colSection;

    private final API m_api;

    /**
     * Creates a rule that covers the range's entire rows and columns.
     */
    IntersectionRuleImpl(MatrixRangeImpl matrixRange)
    {
        this(matrixRange.getRows(), matrixRange.getColumns());
    }

    IntersectionRuleImpl(SectionImpl rowSection, SectionImpl colSection)
    {
        // The two sections must share one matrix range, and that range stays fixed for the life of
        // the rule.
        assert rowSection.getMatrixRange() == colSection.getMatrixRange();

        m_matrixRange = rowSection.getMatrixRange();

        m_rowSection = rowSection;
        m_colSection = colSection;

        m_api = createAPI();
    }

    /**
     * The sections stay null here until copy() maps them. Each copy gets its own API wrapper.
     */
    protected IntersectionRuleImpl(IntersectionRuleImpl src, CopyInfo info)
    {
        super(src, info);

        m_api = createAPI();

        if (info.isUndo()) {
        }

        m_matrixRange = (MatrixRangeImpl) src.m_matrixRange.getDstCopy(info);
    }

    protected Mutable newInstance(Const src, CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public void copy(Const src, CopyInfo info)
    {
        IntersectionRuleImpl realSrc = (IntersectionRuleImpl) src;
        super.copy(realSrc, info);

        // Points the copy at the destination's versions of the source's sections.
        m_rowSection = (SectionImpl) realSrc.m_rowSection.getDstCopy(info);
        m_colSection = (SectionImpl) realSrc.m_colSection.getDstCopy(info);
    }

    /**
     * Orders rules by row section, then column section, using outside-in section collation, then
     * by rule type. Identical sections skip straight to the next key. For example, two rules on
     * the same sections with types 1 and 3 compare as 1 - 3 = -2.
     */
    public int compare(Const src, CollateInfo info)
    {
        IntersectionRuleImpl realSrc = (IntersectionRuleImpl) src;
        int comparison;

        if (m_rowSection != realSrc.m_rowSection) {
            comparison = m_rowSection.compare(realSrc.m_rowSection,
                SectionImpl.COLLATE_OUTSIDE_IN);
            return comparison;
        }

        if (m_colSection != realSrc.m_colSection) {
            comparison = m_colSection.compare(realSrc.m_colSection,
                SectionImpl.COLLATE_OUTSIDE_IN);
            return comparison;
        }

        return getRuleType() - realSrc.getRuleType();
    }

    abstract int getRuleType();

    abstract IntersectionRuleBuilder[] getRuleBuilders(
        MatrixRangeBuilder matrixRangeBuilder);

    MatrixRangeImpl getMatrixRange()
    {
        return m_matrixRange;
    }

    SectionImpl getRowSection()
    {
        return m_rowSection;
    }

    SectionImpl getColSection()
    {
        return m_colSection;
    }

    void setRowSection(SectionImpl rowSection)
    {
        assert rowSection.getMatrixRange() == m_matrixRange;

        m_rowSection = rowSection;
    }

    void setColSection(SectionImpl colSection)
    {
        assert colSection.getMatrixRange() == m_matrixRange;

        m_colSection = colSection;
    }

    protected API createAPI()
    {
        return new API();
    }

    IntersectionRule getIntersectionRuleAPI()
    {
        return m_api;
    }

    /**
     * Passes null through. Any other argument is cast to API, so it must be a wrapper made by this
     * class.
     */
    static IntersectionRuleImpl fromAPI(IntersectionRule intersectionRule)
    {
        return intersectionRule == null ? null
            : ((API) intersectionRule).getIntersectionRuleImpl();
    }

    /**
     * Public facade for a rule. Each section accessor takes the workbook lock and releases it in
     * finally, even when it throws.
     */
    protected class API implements IntersectionRule
    {
        IntersectionRuleImpl getIntersectionRuleImpl()
        {
            return IntersectionRuleImpl.this;
        }

        public void getLock()
        {
            m_matrixRange.getBook().getLock();
        }

        public void releaseLock()
        {
            m_matrixRange.getBook().releaseLock();
        }

        public com.f1j.ss.datarange.Section getColSection()
        {
            getLock();

            try {
                return IntersectionRuleImpl.this.getColSection().getAPI();
            }
            finally {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getRowSection()
        {
            getLock();

            try {
                return IntersectionRuleImpl.this.getRowSection().getAPI();
            }
            finally {
                releaseLock();
            }
        }

        public void setColSection(com.f1j.ss.datarange.Section colSection)
            throws InvalidArgumentException
        {
            getLock();

            try {
                SectionImpl realColSection = SectionImpl.fromAPI(colSection);

                // A section from another matrix range is rejected with InvalidArgumentException
                // here. The inner setter only asserts this condition.
                if (realColSection.getMatrixRange() != m_matrixRange) {
                    throw new InvalidArgumentException(
                        InvalidArgumentException.eGeneric);
                }

                IntersectionRuleImpl.this.setColSection(realColSection);
            }
            finally {
                releaseLock();
            }
        }

        public void setRowSection(com.f1j.ss.datarange.Section rowSection)
            throws InvalidArgumentException
        {
            getLock();

            try {
                SectionImpl realRowSection = SectionImpl.fromAPI(rowSection);

                // Same check as for the column section: the row section must belong to this rule's
                // matrix range.
                if (realRowSection.getMatrixRange() != m_matrixRange) {
                    throw new InvalidArgumentException(
                        InvalidArgumentException.eGeneric);
                }

                IntersectionRuleImpl.this.setRowSection(realRowSection);
            }
            finally {
                releaseLock();
            }
        }
    }
}
