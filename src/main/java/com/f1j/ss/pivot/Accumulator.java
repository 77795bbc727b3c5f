/*
 * Aggregates pivot-cache records into a sparse two-level grid of double blocks keyed by (row,
 * column), then derives displayed values, sort keys and calculated-field or calculated-item
 * results from it. reset or resetVector must run first. They work out which aggregates each cache
 * field needs, give each one a fixed slot inside every cell, and size the child blocks. accumulate
 * then folds records, or whole cells, into those slots. getValue and computeSortValues read the
 * slots back, while calculateFieldEntry, setCalcItemEntry and both handleCalcFieldInitialization
 * overloads write formula inputs and results into the same cells, using the CalcEngine and a name
 * source borrowed from the pivot range. Within a cell, NaN means nothing has been stored yet, and
 * a negative number in a field's error slot is a negated error code.
 */
package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.CalcEngine;
import com.f1j.util.BitIterator;
import com.f1j.util.Value;

import java.util.Arrays;

/** Manages the data Vector for the PivotTable. 
 */
public class Accumulator {

    /**
     * Bit flags for the aggregate kinds. Each flag equals 1 shifted left by the matching eAcc
     * index, so fAccSum is 1 << eAccSum and fAccCount is 1 << eAccCount; masks built from them are
     * turned back into eAcc indices in determineFieldsInAccumulator.
     */
    private static final int fAccSum = 1;
    private static final int fAccCountA = 2;
    private static final int fAccMax = 4;
    private static final int fAccMin = 8;
    private static final int fAccProduct = 16;
    private static final int fAccCount = 32;
    private static final int fAccSumX2 = 64;
    /**
     * Same bit as fAccSumX2, so asking for either one reserves the single slot that the sum of
     * squares and the error code share.
     */
    private static final int fAccError = 64;
    /**
     * Number of distinct eAcc indices (0 to 6), and therefore the length of each row in
     * m_aggOffsets.
     */
    private static final int nAggEntries = 7;

    /**
     * Aggregate indices used as keys into m_aggOffsets[field] and as the values switched on in
     * both accumulate methods.
     */
    final static short eAccSum = 0;
    final static short eAccCountA = 1;
    final static short eAccMax = 2;
    final static short eAccMin = 3;
    final static short eAccProduct = 4;
    /**
     * The count slot is also read by the max, min and product cases of accumulate to tell a
     * placeholder 0.0 from a real value.
     */
    final static short eAccCount = 5; // used for some stdev calculations
    final static short eAccSumX2 = 6;
    /**
     * Equal to eAccSumX2, so a field's error code and its sum of squares live in one slot;
     * accumulate and getValue treat a negative number there as an error.
     */
    final static short eAccError = 6;

    /* aggregate flags (1, 2, 4, etc.) required for each subtotal type */
    private static final int[] aggRequiredItems = { 0, 67, 65, 2, 97, 100, 104, 112, 32, 97, 97, 97, 97 };

    /* aggregate flags required for each summary type */
    private static final int[] aggRequiredItemsForSummaries = { 65, 2, 97, 100, 104, 112, 32, 97, 97, 97, 97 };

    /* aggregate flags that must be present to support each subtotal type */
    private static final int[] aggRequiredItemsForSubtotals = { 1, 2, 33, 4, 8, 16, 32, 97, 97, 97, 97 };

    /**
     * Maps a summary type (0 to 10, matching the 11 entries) to the eAcc index holding its main
     * aggregate; reset uses it to fill m_summaryFieldResultTypes, where, for example, summary type
     * 2 maps to eAccSumX2.
     */
    private static final int[] aggSummaryTypeToAggTypes = { eAccSum, eAccCountA, eAccSumX2, eAccMax,
            eAccMin, eAccProduct, eAccCount, eAccSumX2, eAccSumX2, eAccSumX2, eAccSumX2 };

    /**
     * Initial row size of the accumulator 2^9 = 512. 
     */
    private static final int kDefaultRowSize = 512;

    /**
     * Initial column size of the accumulator. 
     */
    private static final int kDefaultColumnSize = 2;

    /**
     * Factor for the growth of the accumulator. 
     */
    private static final int kGrowthFactor = 2;

    /**
     * Equal to eAccSum, so calculateFieldEntry stores a calculated field's computed value in that
     * field's sum slot.
     */
    static final short eValueIndex = 0;

    static final short eCountIndex = 1;

    static final short eSumIndex = 2;

    static final short eErrorIndex = 3;

    /**
     * Sentinel compared against a field's error slot in setCalcItemEntry; a match is reported as a
     * circular reference.
     */
    private static final double kRecursionError = -1.23456789E8;

    /**
     * The double array that stores and accumulates cached information. The indices into this table
     * are nested. For each table location, there is a second level table.
     */
    private double[][] m_table;

    /**
     * Number of pivot rows that share one child block; a row's block row is row / m_childRowSize.
     */
    private int m_childRowSize;

    /**
     * Number of pivot columns that share one child block; each cell in a block holds m_nAggCount
     * doubles.
     */
    private int m_childColSize;

    /**
     * The number of main rows that this accumulator has. 
     */
    private int m_rowMax;

    /**
     * The number of main columns that this accumulator has. 
     */
    private int m_columnMax;

    /* Reference to the PivotTable. */
    private PivotRangeImpl m_pivotRange;

    /* index into the cache of each measure */
    private int[] m_aggMeasureDimIndices;

    /**
     * Parallel to m_aggMeasureDimIndices: for cell slot k, the eAcc index of the aggregate kept
     * there, which selects the accumulate case.
     */
    private int[] m_aggMeasureAggTypes;

    /**
     * Transformation of (row, aggType) into an index into the sub-table. 
     */
    private int[][] m_aggOffsets;

    /**
     * Possible types of aggregations. 
     */
    private int m_summaryAggPresent;

    /**
     * The aggregate type of the first summary of each cache field.
     */
    private int[] m_summaryFieldResultTypes;

    /**
     * Set of flags for each Cache field indicating wether it is used on the axes or not. 
     */
    private boolean[] m_calcFieldAxisFields;

    /**
     * Count of fields referenced by calculated fields that do not sit on an axis, raised to at
     * least 1; both handleCalcFieldInitialization overloads scale seeded item values by it.
     */
    private int m_multiplier;

    /**
     * Number of entries per second-level table. 
     */
    private int m_nAggCount;

    /**
     * The return value for calculated fields. 
     */
    private Value m_value;

    /**
     * true only if this Accumulator was intialized to hold a vector. 
     */
    private boolean m_doVector;

    /** Constructor.
     *  @param pivotRange reference to the PivotTable.
     */
    Accumulator(PivotRangeImpl pivotRange) {
        // Every later lookup of the cache, areas, book and name sources goes through this
        // reference.
        m_pivotRange = pivotRange;
        // Single reusable result for setCalcItemEntry; every call returns this same instance, so a
        // caller must read it before the next call overwrites it.
        m_value = new Value();
    }

    /** Check if a certain summary type is supported.
     * 
     */
    boolean isSummaryTypeSupported(int summaryType) {
        // True only if every bit the type requires is already in m_summaryAggPresent. For example,
        // a present mask of 3 against a required mask of 33 gives 3 & 33 = 1, which is not 33, so
        // the result is false. The type must lie in 0..10 or the table lookup throws.
        return ((m_summaryAggPresent & aggRequiredItemsForSubtotals[summaryType]) == aggRequiredItemsForSubtotals[summaryType]);
    }

    /** build Accumulator with all the needed items 
    * 
    *  @param area RowColArea if this needs to be reset for a vector.
    */
    void reset(RCArea area)
        throws DataConflictException {
        // A non-null area switches to vector mode: only fields of that area are considered, and no
        // subtotal aggregates are added for them.
        m_doVector = (area != null);
        // The grid starts with 512 × 2 block slots, and checkSize doubles it as rows or columns
        // overflow.
        m_rowMax = kDefaultRowSize;
        m_columnMax = kDefaultColumnSize;

        /* Allocate for the main table. Each entry of the array will be filled with another array */
        m_table = new double[m_rowMax * m_columnMax][];

        /* determine needed aggregate entries and counts per table cell */
        DataArea dataArea = m_pivotRange.getDataArea();
        // The summary count drives every mask computed below.
        int summaryCount = dataArea.getSummaryCount();

        // With no summaries this returns before determineFieldsInAccumulator, so slot layout,
        // m_nAggCount and child sizes keep whatever the previous reset left.
        if (summaryCount == 0) {
            /* nothing to accumulate */
            return;
        }

        /* set up flags also used in initialization */
        CacheImpl cache = m_pivotRange.getCache();
        // aggMasks is indexed by cache field legacy index and collects the eAcc flag bits each
        // field needs.
        int fieldCount = cache.getFieldCount();
        // A fresh all-zero mask array means a field gets slots only if some summary, subtotal or
        // formula reference below asks for them.
        int[] aggMasks = new int[cache.getFieldCount()];
        // Stays null unless the cache has field formulas; determineFieldsInAccumulator then skips
        // the referenced-field pass.
        boolean[] referencedFields = null;

        /* required in any case for errors */
        m_summaryAggPresent = fAccCountA;

        /* set up flags for all fields used in calculated fields */
        if (cache.getFieldFormulaCount() > 0) {
            // Marks which cache fields sit on a row, column or page axis. It is filled below and
            // by checkForCalcField, and read by determineFieldsInAccumulator, setCalcItemEntry and
            // the initialization methods.
            m_calcFieldAxisFields = new boolean[cache.getFieldCount()];
            // Records every field named by a calculated field or used as a plain summary base, so
            // it can get error and sum slots.
            referencedFields = new boolean[cache.getFieldCount()];
        } else {
            m_calcFieldAxisFields = null;
        }

        /* initialize summary field types for subtotal and grandtotal cells when there are formula items */
        if (cache.getItemFormulaCount() > 0) {
            // For each field with a summary, holds the eAcc index of its first summary's main
            // aggregate. Fields without one keep 0, which is eAccSum.
            m_summaryFieldResultTypes = new int[cache.getFieldCount()];
            for (int field = 0; field < cache.getFieldCount(); field++) {
                // A negative index means the field has no summary, so its entry is left at 0.
                int summaryIndex = dataArea.findFirstSummaryForField(m_pivotRange.getField(field));
                if (summaryIndex >= 0) {
                    // For example, a first summary of type 2 stores eAccSumX2 here.
                    m_summaryFieldResultTypes[field] =
                            aggSummaryTypeToAggTypes[dataArea.getSummary(summaryIndex).getType()];
                }
            }
        } else {
            // Null means no item formulas; the code that indexes this array runs only in
            // calculated-item paths.
            m_summaryFieldResultTypes = null;
        }

        /* determine needed types of subtotals */
        for (int summary = 0; summary < summaryCount; summary++) {
            // Each summary adds the aggregates its own type needs, or, for a calculated field, the
            // error and sum of every field its formula reaches.
            Summary summaryField = dataArea.getSummary(summary);
            checkForCalcField(dataArea.getSummary(summary).getBase().getCacheField(),
                    summaryField.getType(), aggMasks, referencedFields);
        }

        /* determine needed types of subtotals for all axis fields */
        for (int field = 0; field < fieldCount; field++) {
            // Second pass: visit every pivot field to add the aggregates its subtotals need and to
            // mark axis fields.
            FieldImpl fieldAtIndex = m_pivotRange.getField(field);
            AreaImpl fieldArea = fieldAtIndex.getArea();
            // Only row and column areas are handled here, and in vector mode only the requested
            // one.
            if (fieldArea instanceof RCArea && (!m_doVector || fieldArea == area)) {
                boolean skip = false;
                // The innermost field of an area, or the one just above a trailing data field,
                // first counts as skipped.
                if (fieldArea.getField(fieldArea.getFieldCount() - 1) == fieldAtIndex
                        || (fieldArea.getFieldCount() >= 2
                                && fieldArea.getDataFieldIndex() == fieldArea.getFieldCount() - 1 && fieldArea
                                .getField(fieldArea.getFieldCount() - 2) == fieldAtIndex)) {
                    // Skip survives only for a single-field area, or a two-field area holding the
                    // data field. Otherwise it is reset and set again only when a non-data field
                    // higher on the path hides detail. For example, with fields [A, B, data], B is
                    // first skipped, then reset because the area has 3 fields, and skipped again
                    // only if A hides detail.
                    skip = true;
                    /* look for hiding items along the path */
                    if (fieldArea.getFieldCount() != 1
                            && (fieldArea.getFieldCount() != 2 || fieldArea.getDataFieldIndex() == -1)) {
                        skip = false;
                        // The scan stops two short of the field count, so only fields above the
                        // innermost pair are checked.
                        for (int pathField = 0; pathField < fieldArea.getFieldCount() - 2; pathField++) {
                            PivotField pathPivotField = fieldArea.getField(pathField);
                            if (!pathPivotField.isDataField()
                                    && ((FieldImpl) pathPivotField).hasItemHidingDetail()) {
                                skip = true;
                                break;
                            }
                        }
                    }
                }
                // A skipped field contributes no subtotal aggregates and is not marked as an axis
                // field.
                if (skip) {
                    continue;
                }
                // The axis mark happens before the vector-mode exit, so vector resets still record
                // axis membership.
                if (m_calcFieldAxisFields != null) {
                    m_calcFieldAxisFields[fieldAtIndex.getCacheField().getLegacyNewIndex()] =
                            true;
                }
                // In vector mode the subtotal aggregates below are never added.
                if (m_doVector) {
                    continue;
                }
                FieldSettings.ESubtotalType subtotalType = fieldAtIndex.getSubtotalType();
                // Automatic subtotals add the flags from entry 1 of aggRequiredItems to the base
                // field of every non-calculated summary.
                if (subtotalType == FieldSettings.ESubtotalType.eAutomatic) {
                    for (int summary = 0; summary < summaryCount; summary++) {
                        CacheField cacheField = dataArea.getSummary(summary).getBase().getCacheField();
                        if (!cacheField.isCalculatedField())
                            aggMasks[cacheField.getLegacyNewIndex()] |= aggRequiredItems[1];
                    }
                } else if (subtotalType == FieldSettings.ESubtotalType.eCustom) {
                    // Custom subtotals add the flags of each enabled subtotal kind to every
                    // non-calculated summary base field.
                    for (int summary = 0; summary < summaryCount; summary++) {
                        CacheField cacheField = dataArea.getSummary(summary).getBase().getCacheField();
                        if (!cacheField.isCalculatedField()) {
                            // Eleven subtotal kinds, matching the length of both per-kind flag
                            // tables.
                            for (int i = 0; i < 11; i++) {
                                if (fieldAtIndex.isSubtotalEnabled(i)) {
                                    aggMasks[cacheField.getLegacyNewIndex()] |=
                                            aggRequiredItemsForSummaries[i];
                                    // Only the innermost field of a multi-field area that contains
                                    // the data field extends m_summaryAggPresent, which
                                    // isSummaryTypeSupported later checks.
                                    if (fieldAtIndex == fieldArea.getField(fieldArea
                                            .getFieldCount() - 1)
                                            && fieldArea.getFieldCount() != 1
                                            && fieldArea.getDataFieldIndex() != -1)
                                        m_summaryAggPresent |= aggRequiredItemsForSubtotals[i];
                                }
                            }
                        }
                    }
                }
            } else if (fieldArea instanceof PageArea) {
                // Page fields count as axis fields for calculated fields but never add subtotal
                // aggregates.
                if (m_calcFieldAxisFields != null) {
                    m_calcFieldAxisFields[fieldAtIndex.getCacheField().getLegacyNewIndex()] = true;
                }
            }
        }

        // Runs only after every mask is final, because it turns the masks into the fixed slot
        // layout.
        determineFieldsInAccumulator(aggMasks, referencedFields);

        /* a vector holds one column of aggregates per child block */
        if (m_doVector) {
            // Vector mode: tall blocks of 8192 rows, each m_nAggCount columns wide.
            m_childRowSize = 8192;
            m_childColSize = m_nAggCount;
        } else {
            /* shrink the square child blocks until they fit the size limit */
            m_childRowSize = 128;
            // Halves the square block until the doubles per block are 132000 or fewer. For
            // example, with m_nAggCount = 10, 128 × 128 × 10 = 163840 is too many, so the side
            // becomes 64 and 64 × 64 × 10 = 40960 fits.
            while (m_childRowSize * m_childRowSize * m_nAggCount > 132000) {
                m_childRowSize >>= 1;
            }
            m_childColSize = m_childRowSize;
        }
    }

    /**
     * Turns the per-field masks into the per-cell slot layout and sets m_multiplier; every later
     * slot lookup depends on the arrays built here.
     */
    private void determineFieldsInAccumulator(int[] aggMasks, boolean[] referencedFields) {

        /* determine needed measures per field */
        int fieldCount = m_pivotRange.getCache().getFieldCount();
        m_multiplier = 0;
        for (int field = 0; field < fieldCount; field++) {
            // A referenced field left with an empty mask still gets error and sum slots so
            // formulas can read it.
            if (referencedFields != null && referencedFields[field]) {
                if (aggMasks[field] == 0) {
                    aggMasks[field] |= fAccError | fAccSum;
                }
                // Only fields that are referenced and not on an axis raise the multiplier, and
                // only when axis marks exist.
                if (m_calcFieldAxisFields != null && !m_calcFieldAxisFields[field])
                    m_multiplier++;
            }
        }

        /* the multiplier is at least one */
        if (m_multiplier <= 0)
            m_multiplier = 1;

        /* map each required aggregate to its offset in the child block */
        m_aggMeasureDimIndices = new int[fieldCount * nAggEntries];
        // Both parallel arrays are sized for the worst case of every field using all 7 aggregate
        // kinds; only the first m_nAggCount entries are used.
        m_aggMeasureAggTypes = new int[fieldCount * nAggEntries];
        // One row of 7 offsets per cache field, indexed by eAcc index.
        m_aggOffsets = new int[fieldCount][];
        m_nAggCount = 0;
        int field, index;
        for (field = 0; field < fieldCount; field++) {
            // -1 marks an aggregate the field does not have; getOperationIndex passes that -1
            // straight to its callers.
            m_aggOffsets[field] = new int[nAggEntries];
            for (index = 0; index < nAggEntries; index++)
                m_aggOffsets[field][index] = -1;
        }
        for (field = 0; field < fieldCount; field++) {
            // Each field's set bits get consecutive slots in field order. For example, field 0
            // with mask 3 takes two slots and field 2 with mask 1 takes the next one, leaving
            // m_nAggCount at 3.
            BitIterator bi = new BitIterator(aggMasks[field]);
            while (bi.hasNext()) {
                index = bi.next();
                m_aggMeasureDimIndices[m_nAggCount] = field;
                // The position BitIterator reports, minus one, is the eAcc index; it is stored
                // both as the slot's type and as the key into m_aggOffsets.
                m_aggMeasureAggTypes[m_nAggCount] = index - 1;
                m_aggOffsets[field][index - 1] = m_nAggCount;
                m_nAggCount++;
            }
        }
    }

    /**
     * Adds a summary's needs to the masks. A plain field gets its summary flags, while a
     * calculated field's formula references are walked depth-first with an explicit stack, marking
     * every reached field.
     */
    @SuppressWarnings("cast")
    private void checkForCalcField(CacheField cacheField, int summaryType, int[] aggMasks,
        boolean[] referencedFields)
        throws DataConflictException {
        CacheImpl cache = m_pivotRange.getCache();
        // The summary's own field, used as the first mask index in both branches.
        int mainField = cacheField.getLegacyNewIndex();
        if (cacheField.isCalculatedField()) {
            // Two parallel stacks, each as deep as the number of field formulas: the field at each
            // depth and the name index to resume from.
            int[] cacheFieldNumbers = new int[cache.getFieldFormulaCount()];
            int[] nameStarts = new int[cache.getFieldFormulaCount()];
            Formula.Field formula = null;
            /* it needs all the items to make it recursive. reinit the summaryField */
            aggMasks[mainField] = fAccError | fAccSum;
            PTName name;
            int depth = 0;
            // Depth 0 is the summary's own calculated field.
            cacheFieldNumbers[depth] = cacheField.getLegacyNewIndex();
            nameStarts[depth] = 0;
            do {
                // cacheField is the field at the current depth; a push below or the restore after
                // the loop changes it.
                formula = ((CalcField) cacheField).getFormula();
                if (formula.getNameCount() > 0) {
                    // Resumes after the last name handled at this depth, so returning to a parent
                    // does not revisit its earlier names.
                    for (int index = nameStarts[depth]; index < formula.getNameCount(); index++) {
                        name = formula.getName(index);
                        // Names that failed to resolve add no slots.
                        if (name.isNameError())
                            continue;
                        cacheField = name.getField();
                        int newCacheField = cacheField.getLegacyNewIndex();
                        // referencedFields must be non-null here; both callers allocate it
                        // whenever formulas exist.
                        referencedFields[newCacheField] = true;
                        aggMasks[newCacheField] |= fAccError | fAccSum;
                        // A nested calculated field is pushed so its own names are walked before
                        // the parent's remaining ones.
                        if (cacheField.isCalculatedField()) {
                            int currentfield = cacheField.getLegacyNewIndex();
                            // A field already on the stack means the formulas refer back to
                            // themselves, and the reset fails with DataConflictException.
                            for (int j = 0; j < depth; j++) {
                                if (currentfield == cacheFieldNumbers[j]) {
                                    throw new DataConflictException(DataConflictException.eBadFormula);
                                }
                            }
                            // Remembers where to continue in the parent before descending.
                            nameStarts[depth] = index + 1;
                            cacheFieldNumbers[++depth] = currentfield;
                            nameStarts[depth] = 0;
                            depth++;
                            break;
                        } else {
                            /* mark referenced fields that are placed on an axis */
                            AreaImpl fieldArea =
                                    m_pivotRange.getField(newCacheField).getArea();
                            // Plain referenced fields on a row, column or page axis are marked,
                            // which keeps them out of m_multiplier.
                            if (fieldArea instanceof RCArea || fieldArea instanceof PageArea) {
                                if (m_calcFieldAxisFields != null) {
                                    m_calcFieldAxisFields[newCacheField] = true;
                                }
                            }
                        }
                    }
                }
                // Points cacheField back at the stacked field before the loop condition decrements
                // depth.
                if (depth > 0) {
                    cacheField =
                            cache.getField(cacheFieldNumbers[depth - 1]);
                }
            } while (depth-- > 0);
        } else {
            // A plain summary's supported subtotals feed isSummaryTypeSupported.
            m_summaryAggPresent |= aggRequiredItemsForSubtotals[summaryType];
            // A summary type outside 0..10 throws here, because the flag tables have 11 entries.
            aggMasks[mainField] |= aggRequiredItemsForSummaries[summaryType];
            // Plain summary fields also count as referenced when calculated fields exist, so they
            // can join m_multiplier.
            if (referencedFields != null)
                referencedFields[mainField] = true;
        }
    }

    /* Resets the accumulator and only sets up for the given field. */
    void resetVector(CacheField cacheField, int summaryType)
        throws DataConflictException {

        /* Allocate for the main table. Each entry of the array will be filled with another array */
        m_rowMax = kDefaultRowSize;
        // Same initial 512 × 2 grid as reset, discarding all previously accumulated blocks.
        m_columnMax = kDefaultColumnSize;
        m_table = new double[m_rowMax * m_columnMax][];

        /* determine needed aggregate entries and counts per table cell */
        CacheImpl cache = m_pivotRange.getCache();

        /* determine set of needed measures */
        m_nAggCount = 0;
        // Only the given field, plus whatever its formula references, receives slots.
        int[] aggMasks = new int[cache.getFieldCount()];
        boolean[] referencedFields = null;

        /* set up flags for all fields used in calculated fields */
        m_calcFieldAxisFields = null;

        // Axis marks and referenced-field tracking are needed only when the field is calculated;
        // otherwise both stay null.
        if (cacheField.isCalculatedField()) {
            m_calcFieldAxisFields = new boolean[cache.getFieldCount()];
            referencedFields = new boolean[cache.getFieldCount()];
        }

        // May throw on self-referencing formulas before the slot layout is replaced.
        checkForCalcField(cacheField, summaryType, aggMasks, referencedFields);
        determineFieldsInAccumulator(aggMasks, referencedFields);

        // Blocks are 8192 rows by one column, so every column index maps to its own block column.
        m_childRowSize = 8192;
        m_childColSize = 1;
    }

    /**
     * Grows the top-level grid so block (row, col) exists, doubling each overflowing dimension
     * until it fits and keeping existing blocks at their block coordinates.
     */
    private final void checkSize(int row, int col) {

        /* determine what the dimensions of the array should be */
        int realRow = row / m_childRowSize;
        // Block column of the requested cell; it must be below m_columnMax to fit.
        int realCol = col / m_childColSize;
        boolean resizeRow = false, resizeCol = false;
        if (realRow >= m_rowMax)
            resizeRow = true;
        if (realCol >= m_columnMax)
            resizeCol = true;
        if (resizeRow || resizeCol) {
            int newRowMax = m_rowMax;
            int newColumnMax = m_columnMax;
            // For example, with 512 block rows and 64 rows per block, row 40000 lies in block row
            // 625, so the row count doubles once to 1024.
            if (resizeRow)
                do {
                    newRowMax *= 2;
                } while (realRow >= newRowMax);
            if (resizeCol)
                do {
                    newColumnMax *= 2;
                } while (realCol >= newColumnMax);

            // Null entries in the new grid stand for blocks not yet allocated, as in the old one.
            double[][] temp = new double[newRowMax * newColumnMax][];
            int i;
            // Remaps each old row-major index to the wider layout. For example, with 2 old columns
            // and 4 new ones, index 5 (block row 2, column 1) moves to 2 × 4 + 1 = 9.
            for (i = m_rowMax * m_columnMax - 1; i >= 0; i--) {
                temp[(i / m_columnMax) * newColumnMax + (i % m_columnMax)] = m_table[i];
            }
            // Both dump calls reach the hook below, which does nothing.
            dumpTable();
            dumpTable(temp, newRowMax, newColumnMax);
            m_rowMax = newRowMax;
            m_columnMax = newColumnMax;
            // Fields are replaced only after the copy, so the old table stays intact during it.
            m_table = temp;
        }
    }

    /**
     * Calls the no-op hook with the current grid.
     */
    void dumpTable() {
        dumpTable(m_table, m_rowMax, m_columnMax);
    }

    /** Debug hook for dumping a table; does nothing. */
    private boolean dumpTable(double[][] table, int rowMax, int columnMax) {
        return true;
    }

    /**
     * Row-major index of the block holding (row, col): block row times the grid width plus block
     * column.
     */
    private int getMainIndex(int row, int col, int rowMax, int columnMax) {
        int returnValue = (row / m_childRowSize) * columnMax + (col / m_childColSize);
        // Checked only when assertions are enabled; a cell beyond the grid otherwise fails on the
        // array access.
        assert(returnValue >= 0 && returnValue < rowMax * columnMax);
        return returnValue;
    }

    /**
     * Returns the block for (row, col), allocating it on first use with every slot NaN so
     * accumulate can tell untouched slots apart.
     */
    private double[] getChildArray(double[][] table, int row, int col, int rowMax, int columnMax) {
        int index = getMainIndex(row, col, rowMax, columnMax);
        if (table[index] == null) {
            // For example, 64 × 64 cells with 10 slots each gives 40960 doubles per block.
            table[index] = new double[m_childRowSize * m_childColSize * m_nAggCount];
            Arrays.fill(table[index], Double.NaN);
        }
        return table[index];
    }

    /**
     * Index into the current grid with its current dimensions.
     */
    private final int getMainIndex(int row, int col) {
        return getMainIndex(row, col, m_rowMax, m_columnMax);
    }

    /**
     * Growing first means any non-negative row and column can be written. Readers that call this
     * also allocate an empty block as a side effect.
     */
    double[] getChildArray(int row, int col) {

        /* check if the array is big enough to accomodate for the ROW and COLUMN */
        checkSize(row, col);
        double[] returnValue = getChildArray(m_table, row, col, m_rowMax, m_columnMax);
        return returnValue;
    }

    /**
     * Offset of the cell's first slot within its block. For example, with 64 × 64 blocks and 3
     * slots, row 130, col 5 gives ((130 % 64) × 64 + 5) × 3 = 399.
     */
    int getChildIndex(int row, int col) {
        int returnValue =
                (((row % m_childRowSize) * m_childColSize) + (col % m_childColSize)) * m_nAggCount;
        assert(returnValue >= 0 && returnValue < m_childRowSize * m_childColSize * m_nAggCount);
        return returnValue;
    }

    /**
     * The first argument is a cache field index, as stored in m_aggMeasureDimIndices, not a table
     * row; the result is a slot offset within a cell, or -1.
     */
    int getOperationIndex(int row, short index) {
        return m_aggOffsets[row][index];
    }

    /**
     * Neither grows nor allocates: an unallocated block reads as NaN, and the value returned is
     * the cell's first slot.
     */
    double getValue(int row, int col) {
        int index = getMainIndex(row, col);
        int subindex = getChildIndex(row, col);
        if (m_table[index] == null) {
            return Double.NaN;
        } else {
            return m_table[index][subindex];
        }
    }

    /**
     * Accumulates record ROW into line/col position ROW/COL. 
     */
    void accumulate(int row, int col, int record) {
        /* the starting point for this pair of row / col is computed here */
        double[] values = getChildArray(row, col);
        // Offset of the cell's first slot; slot k of the layout sits at subIndex + k.
        int subIndex = getChildIndex(row, col);
        CacheImpl cache = m_pivotRange.getCache();

        // Each slot is updated independently according to its own aggregate type.
        for (int aggregate = 0; aggregate < m_nAggCount; aggregate++) {
            CacheField cacheField =
                    cache.getField(m_aggMeasureDimIndices[aggregate]);
            // Calculated-field slots get no record data; calculateFieldEntry fills them.
            if (cacheField.isCalculatedField()) {
                continue;
            }

            int aggregateType = m_aggMeasureAggTypes[aggregate];
            // NaN marks the first contribution, so each case below initializes rather than
            // combines.
            double currentValue = values[subIndex + aggregate];
            CacheItem derivedRecord = cacheField.getDerivedRecord(record);
            boolean errorRecord = false;

            switch (aggregateType) {
                // Counts only numbers and dates. A first non-blank, non-numeric record sets 0.0 so
                // the cell is no longer empty, and blanks leave NaN.
                case eAccCount:
                    if (Double.isNaN(currentValue)) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] = 1.0;
                        } else if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 0.0;
                        }
                    } else {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] += 1.0;
                        }
                    }
                    break;
                // Counts every non-blank record, whatever its type.
                case eAccCountA: {
                    if (Double.isNaN(currentValue)) {
                        if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 1.0;
                        }
                    } else {
                        if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] += 1.0;
                        }
                    }
                    break;
                }
                // The first numeric record becomes the max. A first error only flags the error
                // slot, and other non-blank records store a 0.0 placeholder.
                case eAccMax: {
                    if (Double.isNaN(currentValue)) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] = derivedRecord.getValueAsDouble();
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        } else if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 0.0;
                        }
                    } else {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            double compareValue = derivedRecord.getValueAsDouble();
                            // A 0.0 with a zero numeric count is a placeholder from a non-numeric
                            // record, so it is replaced rather than compared.
                            if (currentValue < compareValue
                                    || (currentValue == 0.0 && values[subIndex
                                            + getOperationIndex(m_aggMeasureDimIndices[aggregate],
                                                    eAccCount)] == 0.0)) {
                                values[subIndex + aggregate] = compareValue;
                            }
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        }
                    }
                    break;
                }
                // Follows the same rules as max, with the comparison reversed.
                case eAccMin: {
                    if (Double.isNaN(currentValue)) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] = derivedRecord.getValueAsDouble();
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        } else if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 0.0;
                        }
                    } else {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            // For example, a text record leaves min = 0.0 and count = 0. A
                            // following 5 is not below 0.0, but the zero count makes 5 replace the
                            // placeholder.
                            if (currentValue > derivedRecord.getValueAsDouble()
                                    || (currentValue == 0.0 && values[subIndex
                                            + getOperationIndex(m_aggMeasureDimIndices[aggregate],
                                                    eAccCount)] == 0.0)) {
                                values[subIndex + aggregate] = derivedRecord.getValueAsDouble();
                            }
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        }
                    }
                    break;
                }
                // The first numeric record seeds the product; errors and the non-numeric
                // placeholder follow the max rules.
                case eAccProduct: {
                    if (Double.isNaN(currentValue)) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] = derivedRecord.getValueAsDouble();
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        } else if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 0.0;
                        }
                    } else {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            // A placeholder is replaced instead of multiplied. For example, text,
                            // then 3, then 4 gives 0.0, then 3, then 12.
                            if (currentValue == 0.0
                                    && values[subIndex
                                            + getOperationIndex(m_aggMeasureDimIndices[aggregate],
                                                    eAccCount)] == 0.0) {
                                values[subIndex + aggregate] = derivedRecord.getValueAsDouble();
                            } else {
                                values[subIndex + aggregate] *= derivedRecord.getValueAsDouble();
                            }
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        }
                    }
                    break;
                }
                // Numbers and dates are added; an error only flags the error slot.
                case eAccSum: {
                    if (Double.isNaN(currentValue)) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] = derivedRecord.getValueAsDouble();
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        } else if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 0.0;
                        }
                    } else {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            values[subIndex + aggregate] += derivedRecord.getValueAsDouble();
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        }
                    }
                    break;
                }
                case eAccSumX2: {
                    /* records for a certain value of X */
                    if (Double.isNaN(currentValue)) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            double x = derivedRecord.getValueAsDouble();
                            values[subIndex + aggregate] = x * x;
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        } else if (!(derivedRecord instanceof CacheBlank)) {
                            values[subIndex + aggregate] = 0.0;
                        }
                    } else if (currentValue >= 0.0) {
                        if (derivedRecord instanceof CacheDouble
                                || derivedRecord instanceof CacheDateTime) {
                            double x = derivedRecord.getValueAsDouble();
                            values[subIndex + aggregate] += x * x;
                        } else if (derivedRecord instanceof CacheError) {
                            errorRecord = true;
                        }
                    }
                    break;
                }
                default:
                    errorRecord = true;
                    break;
            }

            /* update potential error */
            if (errorRecord) {
                int errorIndex = getOperationIndex(m_aggMeasureDimIndices[aggregate], eAccError);

                /* keep the first error recorded for this field */
                currentValue = values[subIndex + errorIndex];
                // Writes only over NaN or a non-negative number, so the first negated error code
                // survives later errors.
                if (Double.isNaN(currentValue) || currentValue >= 0.0) {
                    /* store for later retrieval */
                    values[subIndex + errorIndex] = -((CacheError) derivedRecord).getValue();
                }
            }
            // Runs only when assertions are enabled, releasing the item fetched by
            // getDerivedRecord.
            assert new Debug.AssertBlock() {
                @Override
                protected void run() {
                    cacheField.releaseItem();
                }
            }.result();
        }
    }

    /**
     * accumulates target and source values. 
     */
    void accumulate(double[] target, int targetIndex, double[] source, int sourceIndex) {
        // Merges a source cell into a target cell slot by slot, using the same layout as
        // accumulate.
        CacheImpl cache = m_pivotRange.getCache();
        for (int accumulator = 0; accumulator < m_nAggCount; accumulator++) {
            // Calculated-field slots are skipped, as in the record version.
            if (cache.getField(m_aggMeasureDimIndices[accumulator])
                    .isCalculatedField()) {
                continue;
            }
            int aggregateType = m_aggMeasureAggTypes[accumulator];
            double currentValue = target[targetIndex + accumulator];
            double value = source[sourceIndex + accumulator];

            switch (aggregateType) {
                // Counts and sums merge by addition, and a NaN on either side contributes nothing.
                case eAccSum:
                case eAccCountA:
                case eAccCount: {
                    if (Double.isNaN(currentValue)) {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] = value;
                    } else {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] += value;
                    }
                    break;
                }
                // A NaN target takes the source value; otherwise the two are multiplied.
                case eAccProduct: {
                    if (Double.isNaN(currentValue)) {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] = value;
                    } else {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] *= value;
                    }
                    break;
                }
                // Keeps the smaller value; a NaN source never replaces anything.
                case eAccMin: {
                    if (Double.isNaN(currentValue)) {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] = value;
                    } else {
                        if (!Double.isNaN(value) && currentValue > value) {
                            target[targetIndex + accumulator] = value;
                        }
                    }
                    break;
                }
                // Keeps the larger value; a NaN source never replaces anything.
                case eAccMax: {
                    if (Double.isNaN(currentValue)) {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] = value;
                    } else {
                        if (!Double.isNaN(value) && currentValue < value) {
                            target[targetIndex + accumulator] = value;
                        }
                    }
                    break;
                }
                case eAccSumX2: {
                    /* a negative value is an error code and takes precedence */
                    if (Double.isNaN(currentValue)) {
                        if (!Double.isNaN(value))
                            target[targetIndex + accumulator] = value;
                    } else if (currentValue >= 0.0 && !Double.isNaN(value)) {
                        if (value >= 0.0) {
                            target[targetIndex + accumulator] += value;
                        } else {
                            target[targetIndex + accumulator] = value;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns a numeric sort key for one summary cell. Empty cells get ±MAX_VALUE, error cells get
     * a value just inside that extreme, and the rest get the aggregate or the derived statistic.
     * Calling this allocates the cell's block if it is missing.
     */
    double computeSortValues(int row, int col, int field, int type, boolean ascending) {

        /* get array and adjust for index */
        double[] values = getChildArray(row, col);
        int subindex = getChildIndex(row, col);
        int offset;
        switch (type) {
            // Picks the slot holding the type's main aggregate; types 0, 2 and 7 to 10 fall
            // through to the sum slot.
            case 1:
                offset = getOperationIndex(field, eAccCountA);
                break;
            case 3:
                offset = getOperationIndex(field, eAccMax);
                break;
            case 4:
                offset = getOperationIndex(field, eAccMin);
                break;
            case 5:
                offset = getOperationIndex(field, eAccProduct);
                break;
            case 6:
                offset = getOperationIndex(field, eAccCount);
                break;
            default:
                offset = getOperationIndex(field, eAccSum);
                break;
        }
        int errOffset = getOperationIndex(field, eAccError);
        int countOffset = getOperationIndex(field, eAccCount);
        int sq_offset = getOperationIndex(field, eAccSumX2);
        // Ascending sorts push empty cells to the end with the largest value, and descending sorts
        // with the most negative.
        double defaultValue = ascending ? Double.MAX_VALUE : -Double.MAX_VALUE;
        switch (type) {
            case 0:
            case 3:
            case 4:
            case 5:
                // A NaN error slot marks the cell as empty.
                if (Double.isNaN(values[subindex + errOffset])) {
                    return defaultValue;
                }
                // Scaling just below the extreme keeps error cells next to, but ahead of, empty
                // ones in the sort.
                if (values[subindex + errOffset] < 0) {
                    /* sort non-numbers to back of list */
                    return 0.999999999999999 * defaultValue;
                }
                break;
            case 1:
            case 6:
                // Count types test their own slot for emptiness and ignore errors.
                if (Double.isNaN(values[subindex + offset])) {
                    return defaultValue;
                }
                break;
            case 2:
                if (Double.isNaN(values[subindex + errOffset])) {
                    return defaultValue;
                }
                if (values[subindex + errOffset] < 0) {
                    return 0.999999999999999 * defaultValue;
                }
                // The mean: sum divided by count.
                return values[subindex + offset] / values[subindex + countOffset];
            case 7:
            case 9: {
                if (Double.isNaN(values[subindex + errOffset])) {
                    return defaultValue;
                }
                // Sample statistics need at least two values; a count of 1 or less sorts like an
                // error.
                if (values[subindex + errOffset] < 0 || values[subindex + countOffset] <= 1) {
                    /* return infinite for non-numerical cells */
                    return 0.999999999999999 * defaultValue;
                }
                double size = values[subindex + countOffset];
                double value = values[subindex + offset];
                double sqvalue = values[subindex + sq_offset];
                // Sample variance, (Σx² × n − (Σx)²) / (n(n − 1)). For 2 and 3 that is (13 × 2 −
                // 25) / 2 = 0.5; type 7 sorts by its square root.
                double sortvalue = (sqvalue * size - value * value) / (size * (size - 1));
                return type == 7 ? Math.sqrt(sortvalue) : sortvalue;
            }
            case 8:
            case 10: {
                if (Double.isNaN(values[subindex + errOffset])) {
                    return defaultValue;
                }
                if (values[subindex + errOffset] < 0) {
                    return 0.999999999999999 * defaultValue;
                }
                double size = values[subindex + countOffset];
                double value = values[subindex + offset];
                double sqvalue = values[subindex + sq_offset];
                // Population variance, dividing by n² instead. For 2 and 3 that is 1 / 4 = 0.25;
                // type 8 sorts by its square root, 0.5.
                double sortvalue = (sqvalue * size - value * value) / (size * size);
                return type == 8 ? Math.sqrt(sortvalue) : sortvalue;
            }
            default:
                break;
        }
        return values[subindex + offset];
    }

    /**
     * Fills value with the displayed result of a summary cell: empty, an error code, or a number
     * derived from the cell's slots. Calling this allocates the cell's block if it is missing.
     */
    void getValue(Value value, int row, int col, int field, int type, boolean accEmptyAsZero) {
        // Stays 0 when the field has no error slot, so such a cell is never treated as empty or in
        // error.
        double err = 0;
        double v1, v2, v3;

        /* get array and adjust for index */
        double[] values = getChildArray(row, col);
        int subindex = getChildIndex(row, col);

        /* first check for error code */
        int errOffset = getOperationIndex(field, eAccError);
        if (errOffset != -1) {
            err = values[subindex + errOffset];
        }
        // An untouched error slot marks the cell empty.
        if (Double.isNaN(err)) {
            value.setEmpty();
            return;
        }
        switch (type) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                // A negative slot value is the negated error code stored by accumulate or the
                // formula methods.
                if (err < 0) {
                    value.setError((short) -err);
                    return;
                }
                break;
            case 1:
            case 6:
                // Count types report a stored error only when accEmptyAsZero is set.
                if (accEmptyAsZero && err < 0) {
                    value.setError((short) -err);
                    return;
                }
                break;
            default:
                break;
        }
        switch (type) {
            case 0:
                value.setValue(values[subindex + getOperationIndex(field, eAccSum)]);
                break;
            case 1:
                v1 = values[subindex + getOperationIndex(field, eAccCountA)];
                if (Double.isNaN(v1)) {
                    value.setEmpty();
                } else {
                    value.setValue(v1);
                }
                break;
            case 6:
                v1 = values[subindex + getOperationIndex(field, eAccCount)];
                if (Double.isNaN(v1)) {
                    value.setEmpty();
                } else {
                    value.setValue(v1);
                }
                break;
            case 2:
                v1 = values[subindex + getOperationIndex(field, eAccCount)];
                // A zero count produces error code 2 instead of a division.
                if (v1 == 0.0) {
                    value.setError((short) 2);
                } else {
                    value.setValue(values[subindex + getOperationIndex(field, eAccSum)] / v1);
                }
                break;
            case 3:
                value.setValue(values[subindex + getOperationIndex(field, eAccMax)]);
                break;
            case 4:
                value.setValue(values[subindex + getOperationIndex(field, eAccMin)]);
                break;
            case 5:
                v1 = values[subindex + getOperationIndex(field, eAccProduct)];
                // An overflowing product is reported as error code 6.
                if (Double.isInfinite(v1)) {
                    value.setError((short) 6);
                } else {
                    value.setValue(v1);
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10: {
                v1 = values[subindex + getOperationIndex(field, eAccCount)];
                // Error code 2 when there are no numeric values, or only one value for the sample
                // types 7 and 9.
                if (v1 == 0.0 || (v1 == 1.0 && (type == 7 || type == 9))) {
                    value.setError((short) 2);
                    return;
                }
                v2 = values[subindex + getOperationIndex(field, eAccSum)];
                v3 = values[subindex + getOperationIndex(field, eAccSumX2)];
                switch (type) {
                    case 7:
                        // Square root of the sample variance. For 2 and 3: √((13 × 2 − 25) / 2) ≈
                        // 0.707.
                        value.setValue(Math.sqrt((v3 * v1 - (v2 * v2)) / (v1 * (v1 - 1))));
                        break;
                    case 8:
                        // Square root of the population variance. For 2 and 3: √(1 / 4) = 0.5.
                        value.setValue(Math.sqrt((v3 * v1 - (v2 * v2)) / (v1 * v1)));
                        break;
                    case 9:
                        value.setValue((v3 * v1 - (v2 * v2)) / (v1 * (v1 - 1)));
                        break;
                    case 10:
                        value.setValue((v3 * v1 - (v2 * v2)) / (v1 * v1));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        return;
    }

    /* calculates the value of a rules-calculated field to be place on row, col 
    */
    void calculateFieldEntry(int row, int col, Formula formula, RCArea area, int subtotalsAxis) {
        // A subtotalsAxis of 3 uses no row item; 2 reads the column area's line item, and other
        // values read the row area's.
        LineItem rowTmp =
                (subtotalsAxis == 3) ? null
                        : ((subtotalsAxis == 2) ? m_pivotRange.getColumnArea()
                                .getLineItem(row) : m_pivotRange.getRowArea().getLineItem(row));
        // Only subtotalsAxis 0 uses a column item; the other modes treat col as a raw index.
        LineItem colTmp =
                (subtotalsAxis == 0) ? m_pivotRange.getColumnArea().getLineItem(col)
                        : null;
        LineItem rowItem;
        LineItem colItem;
        int rowIndex;
        int colIndex;
        // Without a line item the given index is used directly; with one, its partial index
        // addresses the accumulator.
        if (rowTmp == null) {
            rowItem = null;
            rowIndex = row;
        } else {
            rowItem = rowTmp;
            rowIndex = rowItem.getPartialIndex();
        }
        if (colTmp == null) {
            colItem = null;
            colIndex = col;
        } else {
            colItem = colTmp;
            colIndex = colItem.getPartialIndex();
        }

        /* arrived here: real row and col are computable */
        CalcField calcField = (CalcField) ((Formula.Field) formula).getField();
        // All slots read or written below belong to this one cell.
        double[] values = getChildArray(rowIndex, colIndex);
        int subIndex = getChildIndex(rowIndex, colIndex);

        /* nothing to do if the value is already computed or in error */
        int valueOffset = m_aggOffsets[calcField.getLegacyNewIndex()][eValueIndex];
        // The calculated field's error slot, shared with its sum-of-squares slot.
        int errindex = m_aggOffsets[calcField.getLegacyNewIndex()][eAccError];
        double error = values[subIndex + errindex];
        // Acts as a memo: a cell already computed or in error is not evaluated again, which also
        // ends nested recursion through the same cell.
        if ((!Double.isNaN(error) && (error < 0)) || !Double.isNaN(values[subIndex + valueOffset])) {
            return;
        }
        boolean subtotalBlock = false;

        // Only the two-axis mode checks subtotal intersections.
        if (subtotalsAxis == 0) {
            // A row subtotal of type 1 crossing a column subtotal of another type, or a block
            // total, forces zero inputs. With several summaries the data field must also be on the
            // rows.
            if (rowItem.isSubtotal()
                    && ((colItem.isSubtotal() && colItem.getType() != 1) || colItem.isBlockTotal())) {
                if (m_pivotRange.getDataArea().getSummaryCount() == 1) {
                    if (rowItem.getType() == 1)
                        subtotalBlock = true;
                } else {
                    if (m_pivotRange.getRowArea().hasDataField() && rowItem.getType() == 1)
                        subtotalBlock = true;
                }
            } else if (rowItem.isGrandTotal()
                    && (m_pivotRange.getRowArea().hasDataField()
                            || m_pivotRange.getDataArea().getSummaryCount() == 1)
                    && m_pivotRange.getDataArea().getSummary(rowItem.getSummaryIndex()).getBase()
                            .isCalcField()
                    && ((colItem.isSubtotal() && colItem.getType() != 1) || colItem.isBlockTotal())) {
                // A calculated-field grand-total row crossing such a column subtotal is handled
                // the same way.
                subtotalBlock = true;
            }
        }

        /* launch the evaluation of the formula in the field */
        CalcEngine calcEngine = m_pivotRange.getBook().getCalcEngine();
        PTName.Array names = formula.getNames();
        /* no need to copy formula - names are directly added to calc. engine */
        PTNameSource nSource = m_pivotRange.getPTNameSource(true);
        // The finally block releases the borrowed name source even if evaluation throws.
        try {
            if (names != null && names.getSize() != 0) {
                // The name source takes this formula's names or is emptied, so names from the
                // previous evaluation cannot leak in.
                nSource.setCopyNames(names);
            } else {
                nSource.clear();
            }
            for (int i = 0; i < nSource.getIndexCount(); i++) {
                PTName name = nSource.getName(i);
                // Unresolved names evaluate as 0 carrying error code 4.
                if (name.isNameError()) {
                    name.setValue(0.0);
                    name.setErrorValue(4.0);
                } else {
                    CacheField af = name.getField();
                    int dim = af.getLegacyNewIndex();
                    int cellOffset;

                    // On data cells that cross a calculated item, a name reads its field's summary
                    // result slot; otherwise it reads the value slot.
                    if (subtotalsAxis != 3
                            && (rowItem.getHasCalcItem() || (colItem != null && colItem.getHasCalcItem()))
                            && (colItem == null || colItem.isData()) && rowItem.isData()) {
                        cellOffset = m_aggOffsets[dim][m_summaryFieldResultTypes[dim]];
                    } else {
                        cellOffset = m_aggOffsets[dim][eValueIndex];
                    }

                    int nameErrIndex = m_aggOffsets[dim][eAccError];
                    // At a subtotal intersection every input is 0 with no error.
                    if (subtotalBlock) {
                        /* if we are at a subtotal intersection, return 0 */
                        name.setValue(0.0);
                        name.setErrorValue(0.0);
                    } else if ((!(Double.isNaN(values[subIndex + nameErrIndex]))
                            && values[subIndex + nameErrIndex] < 0)
                            || !Double.isNaN(values[subIndex + cellOffset])) {
                        // A stored value or error is passed to the formula, with the error
                        // converted back to a positive code.
                        name.setValue(values[subIndex + cellOffset]);
                        double err = values[subIndex + nameErrIndex];
                        name.setErrorValue((err < 0) ? -err : 0.0);
                    } else {
                        // A nested calculated field is computed first, for the same cell, and then
                        // read from the slots it just filled.
                        if (af.isCalculatedField()) {
                            calculateFieldEntry(row, col, ((CalcField) af).getFormula(), area,
                                    subtotalsAxis);
                            name.setValue(values[subIndex + cellOffset]);
                            double err = values[subIndex + nameErrIndex];
                            name.setErrorValue((err < 0) ? -err : 0.0);
                        } else {
                            // A plain field with nothing stored counts as 0 without error.
                            name.setValue(0.0);
                            name.setErrorValue(0.0);
                        }
                    }
                }
            }
            // The formula sees the values set on nSource's names, and its result is read back from
            // nSource.
            calcEngine.evaluate(formula.getFormula(), m_pivotRange.getSheet(), nSource);
            if (nSource.getResultError() != 0) {
                // Errors are stored negated with a 0.0 value. Success stores 0 in the error slot,
                // which marks the cell computed.
                values[subIndex + errindex] = -nSource.getResultError();
                values[subIndex + valueOffset] = 0.0;
            } else {
                values[subIndex + errindex] = 0.0;
                values[subIndex + valueOffset] = nSource.getResultValue();
            }
        } finally {
            m_pivotRange.releaseNameSource(nSource);
        }
    }

    /* calculates the value of an item-calculated field to be shown on row, col 
    */
    Value setCalcItemEntry(int row, int col, Rule finalRule, int cacheFieldIndex,
        FieldImpl autoShowField, int subtotalsAxis) {
        // Modes 0 and 1 use the row area, mode 2 the column area, and mode 3 no area.
        RCArea area = (subtotalsAxis != 0 && subtotalsAxis != 1)
                ? ((subtotalsAxis == 2) ? m_pivotRange.getColumnArea() : null)
                : m_pivotRange.getRowArea();
        // A column area, and therefore a column line item, exists only in two-axis mode 0.
        RCArea colArea = (subtotalsAxis == 0) ? m_pivotRange.getColumnArea() : null;
        LineItem rowItem = (subtotalsAxis == 3) ? null : area.getLineItem(row);
        LineItem colItem = (colArea == null) ? null : colArea.getLineItem(col);
        // As in calculateFieldEntry, line items turn view positions into accumulator indices.
        int rowIndex = (subtotalsAxis == 3) ? row : rowItem.getPartialIndex();
        int colIndex = (colArea == null) ? col : colItem.getPartialIndex();

        // The calculated-item formula whose result this method computes.
        Formula.Item item = finalRule.getFormulaItem();

        /* determine the cacheField object on which we are applying the rule */
        CacheField calcField = (subtotalsAxis == 0
                ? m_pivotRange.getDataArea().getSummary(area.hasDataField() ? rowItem.getSummaryIndex()
                        : colArea.hasDataField() ? colItem.getSummaryIndex() : 0)
                : subtotalsAxis == 3 ? autoShowField.getAutoShowField()
                        : area.hasDataField() ? m_pivotRange.getDataArea().getSummary(rowItem.getSummaryIndex())
                                : autoShowField.getAutoShowField()).getBase().getCacheField();
        // Non-null only when iterating the names of a calculated field's formula.
        PTName.Array rn = null;
        int itemcount = 1;
        boolean isCalcField = false;
        // An explicit cacheFieldIndex overrides the field derived from the summary or auto-show
        // field above.
        if (cacheFieldIndex >= 0) {
            calcField = m_pivotRange.getCache().getField(cacheFieldIndex);
        } else if (isCalcField = calcField.isCalculatedField()) {
            CalcField field = (CalcField) calcField;
            itemcount = field.getFormula().getNameCount();
            // With no names there is nothing to compute, and the previous contents of m_value are
            // returned.
            if (itemcount <= 0) {
                return m_value;
            }
            rn = field.getFormula().getNames();
        } else {
            // A plain field keeps its own index, which is passed on to recursive calls and
            // checkForItemFormula.
            cacheFieldIndex = calcField.getLegacyNewIndex();
        }
        // For a calculated field each referenced field gets the calculated item applied; otherwise
        // the loop runs once.
        for (int i = 0; i < itemcount; i++) {
            if (rn != null) {
                PTName name = rn.get(i);
                if (name.isNameError())
                    continue;
                calcField = name.getField();
                // Referenced fields on an axis get no calculated-item value here.
                if (m_calcFieldAxisFields != null && m_calcFieldAxisFields[calcField.getLegacyNewIndex()])
                    continue;
            }
            double[] values = getChildArray(rowIndex, colIndex);
            int subIndex = getChildIndex(rowIndex, colIndex);
            int dim = calcField.getLegacyNewIndex();
            // The result goes into the slot of the field's first summary type, taken from
            // m_summaryFieldResultTypes.
            int cellOffset = m_aggOffsets[dim][m_summaryFieldResultTypes[dim]];
            int valueOffset = m_aggOffsets[dim][eValueIndex];
            int errIndex = m_aggOffsets[dim][eAccError];

            /* already computed or in error */
            double error = values[subIndex + errIndex];
            // A cell already computed or in error returns at once, ending the loop and any
            // recursion through it.
            if ((!Double.isNaN(error) && (error < 0)) || !Double.isNaN(values[subIndex + cellOffset])) {
                // The recursion sentinel is reported as error 4 and raises both circular-reference
                // flags.
                if (error == kRecursionError) {
                    /* circular reference */
                    m_value.setError((short) 4);
                    m_pivotRange.getDataArea().setIsCurrentFormulasCircular(true);
                    m_pivotRange.setCircularReferenceError(true);
                } else if (error < 0) {
                    m_value.setError((short) (-error));
                } else {
                    m_value.setValue(values[subIndex + cellOffset]);
                }
                return m_value;
            }

            /* initialize for recursive check */
            if (m_pivotRange.getDataArea().isCurrentFormulasCircular()) {
                m_value.setError((short) 4);
                values[subIndex + errIndex] = -4;
            }

            /* launch the evaluation of the formula in the field */
            CalcEngine calcEngine = m_pivotRange.getBook().getCalcEngine();
            PTName.Array names = item.getNames();
            /* no need to copy formula - names are directly added to calc. engine */
            PTNameSource nSource = m_pivotRange.getPTNameSource(true);
            try {
                // Loads this item formula's names, or clears the source so no stale names remain.
                if (names != null && names.getSize() != 0) {
                    nSource.setCopyNames(names);
                } else {
                    nSource.clear();
                }
                for (int ind = 0; ind < nSource.getIndexCount(); ind++) {
                    PTName name = nSource.getName(ind);
                    // Unresolved names evaluate as 0 with error code 4.
                    if (name.isNameError()) {
                        name.setValue(0.0);
                        name.setErrorValue(4.0);
                    } else {
                        long rowcol;
                        // In auto-show mode the referenced item's index becomes the row, packed
                        // into the high 32 bits with column 0.
                        if (subtotalsAxis == 3) {
                            rowcol = ((long) name.getItem().getLegacyNewIndex()) << 32;
                        } else {
                            // The packed result is row << 32 | col, or -1 when no entry is found
                            // and -2 when the name should read as zero.
                            rowcol =
                                    m_pivotRange.getDataArea().findItemEntry(row, col, name,
                                            subtotalsAxis);
                        }

                        if (rowcol == -1) {
                            name.setValue(0.0);
                            name.setErrorValue(4.0);
                        } else if (rowcol == -2) {
                            name.setValue(0.0);
                            name.setErrorValue(0.0);
                        } else {
                            // Unpacks the row and column. For example, (5L << 32) | 3 gives row 5
                            // and column 3.
                            int currentRow = (int) (rowcol >> 32);
                            int currentCol = (int) rowcol;
                            // A formula that refers to its own cell gets error 4 and sets both
                            // circular flags.
                            if (currentRow == row && (currentCol == col)) {
                                name.setValue(0.0);
                                name.setErrorValue(4.0);
                                m_pivotRange.getDataArea().setIsCurrentFormulasCircular(true);
                                m_pivotRange.setCircularReferenceError(true);
                            } else {
                                if (subtotalsAxis == 3) {

                                    /* calculated item name (namescope is the field of the calculation) */
                                    CacheItem cacheItem = name.getItem();

                                    /* create a list-based label filter on the calculated item name */
                                    CacheImpl cache = m_pivotRange.getCache();
                                    // Builds a one-item filter rule so the referenced calculated
                                    // item can be computed through the same method.
                                    Rule newRule = Rule.createCalculatedItemsRule(cache);
                                    ItemFilter itemFilter = new ItemFilter(newRule, autoShowField, true);
                                    itemFilter.setApplyFlags(1);
                                    newRule.addFilter(itemFilter);
                                    RulesEngine.LastRelevantEvaluator evaluator = cache.getForulaRulesEvaluator(m_pivotRange);

                                    /* compute this item name calculated field */
                                    if (cacheItem.isCalculated()) {
                                        itemFilter.addItem(cacheItem);
                                        // Recursion computes the referenced item's cell
                                        // (currentRow, 0) before its slots are read below.
                                        setCalcItemEntry(currentRow, 0,
                                                evaluator.getForRule(newRule),
                                                cacheFieldIndex, autoShowField, subtotalsAxis);
                                    }
                                } else {

                                    /* check if the referenced cell is a calculated item */
                                    m_pivotRange
                                            .getDataArea()
                                            .checkForItemFormula(currentRow, currentCol,
                                                    cacheFieldIndex, autoShowField, subtotalsAxis);
                                }

                                double[] values2;
                                int subindex2;

                                /* without an auto show field the referenced cell lies in the row/column grid */
                                if (autoShowField == null) {
                                    // Line items map the referenced view row and column to
                                    // accumulator indices.
                                    int row2 =
                                            area.getLineItem(currentRow).getPartialIndex();
                                    int col2 =
                                            colArea.getLineItem(currentCol).getPartialIndex();
                                    values2 = getChildArray(row2, col2);
                                    subindex2 = getChildIndex(row2, col2);
                                } else {
                                    // Auto-show cells live in column 0 at the item's row.
                                    values2 = getChildArray(currentRow, 0);
                                    subindex2 = getChildIndex(currentRow, 0);
                                }
                                // Reads the referenced cell through the current field's offsets,
                                // so both cells must belong to the same field layout.
                                double err2 = values2[subindex2 + errIndex];
                                if ((!Double.isNaN(err2) && (err2 < 0))
                                        || !Double.isNaN(values2[subindex2 + cellOffset])) {
                                    // An existing value or error is passed on; an empty referenced
                                    // cell reads as 0.
                                    name.setValue(values2[subindex2 + cellOffset]);
                                    name.setErrorValue((err2 < 0) ? -err2 : 0.0);
                                } else {
                                    name.setValue(0.0);
                                    name.setErrorValue(0.0);
                                }
                            }
                        }
                    }
                }
                if (item.getFormula() != null) {
                    // Only an item with a formula is evaluated; the result is stored negated on
                    // error and directly on success.
                    calcEngine.evaluate(item.getFormula(), m_pivotRange.getSheet(), nSource);
                    if (nSource.getResultError() != 0) {
                        values[subIndex + errIndex] = -nSource.getResultError();
                        values[subIndex + cellOffset] = 0;
                        m_value.setError((short) nSource.getResultError());

                        /* also store the result in the value slot of a calculated field */
                        if (valueOffset != -1 && valueOffset != cellOffset && isCalcField) {
                            // A calculated field also mirrors the result into its value slot when
                            // that slot differs from the result slot.
                            values[subIndex + valueOffset] = 0;
                        }
                    } else {
                        // A 0 in the error slot marks the cell computed, so later calls hit the
                        // memo check.
                        values[subIndex + errIndex] = 0;
                        values[subIndex + cellOffset] = nSource.getResultValue();
                        m_value.setValue(nSource.getResultValue());
                        if (valueOffset != -1 && valueOffset != cellOffset && isCalcField) {
                            values[subIndex + valueOffset] = nSource.getResultValue();
                        }
                    }
                } else {
                    // Without a formula the name source result is set to zero and m_value is left
                    // unchanged.
                    nSource.setResultValue(0.0);
                    nSource.setResultError(0.0);
                }
            } finally {
                m_pivotRange.releaseNameSource(nSource);
            }
        }
        return m_value;
    }

    /** Seeds the axis fields used by calculated fields with the values of the row and column
     * items, when the summary is a calculated field and one of the items is a calculated item.
     * @param rowItem the row line item
     * @param colItem the column line item
     */
    void handleCalcFieldInitialization(LineItem rowItem, LineItem colItem) {
        DataArea dataArea = m_pivotRange.getDataArea();
        // Nothing to seed without summaries or calculated fields.
        if (dataArea.getSummaryCount() == 0
                || m_pivotRange.getCache().getFieldFormulaCount() == 0)
            return;

        // Picks the summary from the row item, else the column item, else the first summary; only
        // calculated-field summaries continue.
        if (!(m_pivotRange.getRowArea().hasDataField() ? dataArea.getSummary(rowItem.getSummaryIndex())
                : (m_pivotRange.getColumnArea().hasDataField() ? dataArea.getSummary(colItem
                        .getSummaryIndex()) : dataArea.getSummary(0))).getBase().isCalcField()) {
            return;
        }

        /* check the row and column items for calculated items */
        /* and return if there are none */
        boolean bCalcItem = false;
        RCArea area = m_pivotRange.getRowArea();
        LineItem item = rowItem;
        // Scans the row item, then the column item, stopping at the first calculated item.
        for (int when = 0; when < 2 && !bCalcItem; ++when) {
            for (int data = 0; data < item.getMaxViewIndex(); ++data) {
                // Data-field positions and null items hold no cache item and are skipped.
                if (area.getField(data).isDataField())
                    continue;
                AbstractItem element = item.getElement(data);
                if (element.isNullItem())
                    continue;
                ItemImpl itemImpl = (ItemImpl) element;
                if (itemImpl == null || itemImpl.getCacheItem() == null)
                    continue;
                if (itemImpl.isCalcItem()) {
                    bCalcItem = true;
                    break;
                }
            }
            area = m_pivotRange.getColumnArea();
            item = colItem;
        }
        if (!bCalcItem)
            return;

        /* arrived here, there are calculated items, loop over the row fields, copy the item values to the calcfields */
        int row = rowItem.getPartialIndex();
        // Both partial indices address the single cell being seeded.
        int col = colItem.getPartialIndex();

        /* get array and adjust for index */
        double[] values = getChildArray(row, col);
        int subIndex = getChildIndex(row, col);

        /* copy the values in the bottom-row for the calcfields */
        int cellOffset;
        area = m_pivotRange.getRowArea();
        // Seeds axis fields of the row area, then of the column area.
        for (int when = 0; when < 2; ++when) {
            for (int data = 0; data < area.getFieldCount(); ++data) {
                PivotField field = area.getField(data);
                if (field.isDataField())
                    continue;
                FieldImpl fieldImpl = (FieldImpl) field;
                int calcField;
                // m_calcFieldAxisFields is non-null here, because the cache has field formulas and
                // reset allocates it in that case.
                if (m_calcFieldAxisFields[fieldImpl.getCacheField().getLegacyNewIndex()]) {
                    calcField = fieldImpl.getCacheField().getLegacyNewIndex();
                    cellOffset = m_aggOffsets[calcField][m_summaryFieldResultTypes[calcField]];
                } else
                    continue;

                /* only cells that have not been set yet */
                int errIdx = m_aggOffsets[calcField][eAccError];
                // Cells whose error slot is already set have been seeded or computed and are left
                // alone.
                if (errIdx == -1 || !Double.isNaN(values[subIndex + errIdx]))
                    continue;

                // Takes the element from whichever line item belongs to the area being scanned.
                ItemImpl itemImpl = (ItemImpl) ((area.isRow()) ? rowItem : colItem).getElement(data);
                CacheItem cacheItem;
                if (itemImpl == null || (cacheItem = itemImpl.getCacheItem()) == null) {
                    continue;
                }
                // An error item stores its negated code, as accumulate does.
                if (cacheItem instanceof CacheError) {
                    values[subIndex + errIdx] = -((CacheError) cacheItem).getValue();
                } else {
                    values[subIndex + errIdx] = 0;
                    // A numeric item value is scaled by m_multiplier; for example, 2.5 with a
                    // multiplier of 3 stores 7.5. Non-numeric items store 0.0.
                    values[subIndex + cellOffset] =
                            ((cacheItem instanceof CacheDouble) || (cacheItem instanceof CacheDateTime)) ? m_multiplier
                                    * cacheItem.getValueAsDouble() : 0.0; // to prevent NaN's in case we are moving an item in a calcfield
                }
            }
            area = m_pivotRange.getColumnArea();
        }
    }

    /** Seeds the axis fields used by calculated fields with the values of the line item, when
     * the summary is not a calculated field and one of the items is a calculated item.
     * @param area the area of the line item
     * @param item the line item
     * @param summary the summary being computed
     */
    void handleCalcFieldInitialization(RCArea area, LineItem item, Summary summary) {
        // Single-axis variant: only for plain summaries when calculated fields exist, seeding the
        // cell at (partial index, 0).
        if (m_pivotRange.getCache().getFieldFormulaCount() == 0 || summary.getBase().isCalcField()) {
            return;
        }

        /* check for calcitems */
        /* and return if there are none */
        boolean calcItem = false;
        // Scans the line item for a calculated item, skipping data-field positions and null items.
        for (int data = 0; data < item.getMaxViewIndex(); ++data) {
            if (area.getField(data).isDataField()) {
                continue;
            }
            ItemImpl itemImpl = (ItemImpl) item.getElement(data);
            if (itemImpl == null || itemImpl.getCacheItem() == null) {
                continue;
            }
            if (itemImpl.isCalcItem()) {
                calcItem = true;
                break;
            }
        }
        if (!calcItem) {
            return;
        }

        // This variant addresses column 0, matching the cells setCalcItemEntry uses for auto-show
        // mode.
        int row = item.getPartialIndex();

        /* get array and adjust for index */
        double[] values = getChildArray(row, 0);
        int subIndex = getChildIndex(row, 0);

        /* copy the values in the bottom-row for the calcfields */
        int cellOffset;

        // Walks the area's non-data fields and seeds each axis field used by calculated fields.
        for (int data = 0; data < area.getFieldCount(); ++data) {
            PivotField field = area.getField(data);
            if (field.isDataField()) {
                continue;
            }
            FieldImpl fieldImpl = (FieldImpl) field;
            int calcField;
            // Reached only when the cache has field formulas, so reset has allocated the axis
            // marks.
            if (m_calcFieldAxisFields[fieldImpl.getCacheField().getLegacyNewIndex()]) {
                calcField = fieldImpl.getCacheField().getLegacyNewIndex();
                cellOffset = m_aggOffsets[calcField][m_summaryFieldResultTypes[calcField]];
            } else {
                continue;
            }

            /* only cells that have not been set yet */
            int errIdx = m_aggOffsets[calcField][eAccError];
            // Skips fields with no error slot and cells already seeded.
            if (errIdx == -1 || !Double.isNaN(values[subIndex + errIdx])) {
                continue;
            }

            ItemImpl itemImpl = (ItemImpl) item.getElement(data);
            CacheItem cacheItem;
            if (itemImpl == null || (cacheItem = itemImpl.getCacheItem()) == null) {
                continue;
            }
            // An error item stores its negated code.
            if (cacheItem instanceof CacheError) {
                values[subIndex + errIdx] = -((CacheError) cacheItem).getValue();
            } else {
                values[subIndex + errIdx] = 0;
                // A numeric item value is multiplied by m_multiplier; other items store 0.0.
                values[subIndex + cellOffset] =
                        ((cacheItem instanceof CacheDouble) || (cacheItem instanceof CacheDateTime)) ? m_multiplier
                                * cacheItem.getValueAsDouble() : 0.0; // to prevent NaN's in case we are moving an item in a calcfield
            }
        }
    }
}
