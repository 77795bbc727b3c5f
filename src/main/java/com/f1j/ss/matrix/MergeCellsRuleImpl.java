package com.f1j.ss.matrix;

import com.f1j.ss.CellFormat;
import com.f1j.ss.TAreaConst;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.F1InternalError;
import com.f1j.util.Mutable;

/**
 * Intersection rule type where the cells of all intersections are merged.
 */
public class MergeCellsRuleImpl extends IntersectionRuleImpl {

    // api
    private API m_api;

    /**
     * Constructor for the MergeCellsRuleImpl
     * @param matrixRange the associated MatrixRangeImpl for this rule.
     */
    MergeCellsRuleImpl(MatrixRangeImpl matrixRange) {
        super(matrixRange);
    }

    /**
     * Constructor for the MergeCellsRuleImpl
     * @param root the root (column) section
     * @param leaf the leaf (row) section
     */
    MergeCellsRuleImpl(SectionImpl root, SectionImpl leaf) {
        super(root, leaf);
    }

    /**
     * Copy Constructor for the MergeCellsRuleImpl
     * @param other the right hand side to copy
     * @param info the book CopyInfo
     */
    protected MergeCellsRuleImpl(MergeCellsRuleImpl other, CopyInfo info) {
        super(other, info);

        if (info.isUndo()) {
        }
    }

    /**
     * {@inheritDoc }
     */
    public Mutable newInstance(CopyInfo info) {
        // Copies through the copy constructor using the same CopyInfo.
        return new MergeCellsRuleImpl(this, info);
    }

    /**
     * {@inheritDoc }
     */
    public void copy(Const rightHandSide, CopyInfo info) {
        MergeCellsRuleImpl other = (MergeCellsRuleImpl)rightHandSide;
        super.copy(rightHandSide, info);
    }

    /**
     * Get the predefined rule type for this IntersectionRuleImpl
     */
    int getRuleType() {
        // This type code must equal the value Collection.get passes to getIntersectionRule, or
        // lookups will not find this rule.
        return 300;
    }

    // builders

    /**
     * Get the IntersectionRuleBuilder array used to build data for a MatrixRangeImpl
     * @param matrixRangeBuilder the associated MatrixRangeBuilder
     */
    IntersectionRuleBuilder[] getRuleBuilders(MatrixRangeBuilder matrixRangeBuilder) {
        // This rule always contributes exactly one builder.
        return new IntersectionRuleBuilder[] { new RuleBuilder(matrixRangeBuilder) };
    }

    /**
     * RuleBuilder class for this rule
     */
    private class RuleBuilder extends IntersectionRuleBuilder {

        // attributes

        private final CellFormat m_cellFormat;


        /**
         * Constructor for the RuleBuilder
         * @param matrixRangeBuilder the associated MatrixRangeBuilder
         */
        RuleBuilder(MatrixRangeBuilder matrixRangeBuilder) {
            super(matrixRangeBuilder, MergeCellsRuleImpl.this);
            // One format per builder, created for the builder's book and reused for every
            // intersection. Only the merge flag is set on it.
            m_cellFormat = new CellFormat(matrixRangeBuilder.getBook());
            m_cellFormat.align().setMergeCells(true);
        }

        /**
         * Build the cells for the associated MatrixRangeBuilder
         */
        void build() {
            super.build((short)1, (short)1);
        }

        /**
         * Merge the cells of an intersection that spans more than one cell
         * @param intersection the intersection area
         * @param rootSectionIndex the index of the root section that produced
         * the intersection
         * @param leafSectionIndex the index of the leaf section that produced
         * the intersection
         */
        void processIntersection(TAreaConst intersection, int rootSectionIndex,
                                  int leafSectionIndex)  {
            // Single-cell intersections are skipped because there is nothing to merge: a 1x3
            // intersection is merged, a 1x1 is not.
            if (intersection.getNrRows() > 1 || intersection.getNrCols() > 1) {
                try {
                    m_cellFormat.setCellFormats(getMatrixRangeBuilder().getMatrixSheet().getSheet(), intersection);
                }
                catch (F1Exception e) {
                    // processIntersection declares no checked exceptions, so a formatting failure
                    // is rethrown as an internal error.
                    throw new F1InternalError(e);
                }
            }
        }

    }

    // API

    /**
     * Create a public API interface for this MergeCellsRuleImpl
     */
    protected IntersectionRuleImpl.API createAPI() {
        // Each call replaces the stored wrapper; getMergeCellsRuleAPI() returns the latest one, or
        // null before the first call.
        m_api = new API();
        return m_api;
    }

    /**
     * Get the associated MergeCellsRule public API interface or null
     * @return the API interface associated with this MergeCellsRuleImpl
     */
    MergeCellsRule getMergeCellsRuleAPI() { return m_api; }

    /**
     * Get the MergeCellsRuleImpl from the API
     * @param mergeCellsRule the API MergeCellsRule interface
     * @return An internal implementation of the MergeCellsRule interface
     */
    static MergeCellsRuleImpl fromAPI(MergeCellsRule mergeCellsRule) {
        // Null maps to null. Any other value must be this class's API, or the cast fails.
        return (mergeCellsRule == null)? null : ((API)mergeCellsRule).getMergeCellsRuleImpl();
    }

    /**
     * MergeCellsRuleImpl API interface implementation
     */
    protected class API extends IntersectionRuleImpl.API implements MergeCellsRule {

        /** use createAPI() */
        protected API() {
            super();
        }

        /** Get the underlying MergeCellsRuleImpl */
        MergeCellsRuleImpl getMergeCellsRuleImpl() {
            return MergeCellsRuleImpl.this;
        }
    }

    /**
     * MergeCellsRuleImpl collection implementation of IntersectionRuleImpl.Collection.
     */
    static class Collection extends IntersectionRuleImpl.Collection {

        /**
         * Constructor for the Collection
         * @param matrixRange the associated MatrixRangeImpl
         */
        Collection(MatrixRangeImpl matrixRange) {
            // Restricts the collection to MergeCellsRuleImpl rules of the given matrix range.
            super(MergeCellsRuleImpl.class, matrixRange);
        }

        /**
         * Copy constructor for the Collection
         * @param other the collection to copy
         * @param info the CopyInfo to support the copy
         */
        protected Collection(Collection other, CopyInfo info) {
            super(other, info);
        }

        /**
         * Create a new instance of this Collection using CopyInfo information
         * @param info the CopyInfo needed to support the creation and copy
         */
        public Mutable newInstance(CopyInfo info) {
            return new Collection(this, info);
        }

        /**
         * Copy a rightHandSide Collection to this Collection using CopyInfo information
         * @param rightHandSide the Collection to copy to this Collection
         * @param info the CopyInfo needed to support the creation and copy
         */
        public void copy(Const rightHandSide, CopyInfo info) {
            super.copy(rightHandSide, info);
        }

        /**
         * Get a MergeCellsRuleImpl specified by the root section and leaf section, which defines the
         * intersection rule point of this collection.
         * @param root the MatrixRangeImpl column (root) section
         * @param leaf the MatrixRangeImpl row (leaf) section
         * @return the specified MergeCellsRuleImpl or null
         */
        MergeCellsRuleImpl get(SectionImpl root, SectionImpl leaf) {
            // The type code must match getRuleType().
            return (MergeCellsRuleImpl)getIntersectionRule(root, leaf, 300);
        }

        /**
         * Get a MergeCellsRuleImpl by its index in this collection.
         * @param index the index of the IntersectionRuleImpl
         * @return the specified MergeCellsRuleImpl or null
         */
        MergeCellsRuleImpl get(int index) {
            // The cast relies on the collection holding only this rule class, as set in the
            // constructor.
            return (MergeCellsRuleImpl)super.getIntersectionRule(index);
        }
    }
 }
