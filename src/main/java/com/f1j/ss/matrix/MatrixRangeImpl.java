/*
 * Models a matrix data range on one sheet: a rectangular area split into a column section tree and
 * a row section tree, plus a name, a namespace for section names, intersection rules for borders
 * and merges, an optional default data set and registered callbacks. The nested Anchor ties the
 * range to the sheet's anchor system, so sheet moves, resizes and deletions reach the outer object
 * through its hooks. The nested API wraps the public calls in the book lock. Creation must go
 * through createAndAttach, which names the range, inserts its anchor and registers it with the
 * sheet, in that order.
 */
package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.SharedDataSet;
import com.f1j.ss.AreaAnchorEx;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellAxis;
import com.f1j.ss.Range;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.datarange.DataConflictException;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.RuleConflictException;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.ListenerMediator;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedObj;
import com.f1j.util.Trial;

import java.util.ArrayList;

public class MatrixRangeImpl extends SharedObj
{
    /**
     * Each public method takes the book lock and releases it in a finally block, so the lock is
     * freed even when the wrapped call throws.
     */
    protected class API implements MatrixRange
    {
        protected final MatrixRangeImpl getMatrixRangeImpl()
        {
            return MatrixRangeImpl.this;
        }

        public void getLock()
        {
            m_book.getLock();
        }

        public void releaseLock()
        {
            m_book.releaseLock();
        }

        /**
         * Wraps the internal TArea in a new RangeImpl over this range's sheet and returns its
         * public view, so the caller never receives the live bounds object.
         */
        public Range getBounds()
        {
            getLock();
            try
            {
                return new com.f1j.ss.RangeImpl(getSheet(), getMatrixRangeImpl().getBounds()).getRangeAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getColumnRootSection()
        {
            getLock();
            try
            {
                return getMatrixRangeImpl().getColumns().getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public com.f1j.ss.datarange.Section getRowRootSection()
        {
            getLock();
            try
            {
                return getMatrixRangeImpl().getRows().getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public DataSet getDefaultDataSet(boolean withFallback)
        {
            getLock();
            try
            {
                return getMatrixRangeImpl().getDefaultDataSet(withFallback);
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Returns only the range's own data set, without the sheet or book fallback.
         */
        public DataSet getDefaultDataSet()
        {
            return getDefaultDataSet(false);
        }

        /**
         * Null is accepted and clears the local data set; a non-null set must already belong to
         * the book. validate(false) then marks the book modified and repaints the sheet without
         * recomputing bounds.
         */
        public void setDefaultDataSet(DataSet dataSet) throws InvalidArgumentException
        {
            getLock();
            try
            {
                if (dataSet != null && !getBook().hasDataSet(dataSet))
                    throw new InvalidArgumentException(InvalidArgumentException.eGeneric);

                getMatrixRangeImpl().setDefaultDataSet((SharedDataSet)dataSet);
                getMatrixRangeImpl().validate(false);
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Builds a new builder on each call, using the locale info of the book's group.
         */
        public MatrixCommandBuilder getCommandBuilder()
        {
            getLock();
            try
            {
                return getMatrixRangeImpl().getCommandBuilder(m_book.getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }
    }
        
    /**
     * Copy constructor used by sharedNewInstance: book and sheet are mapped to their destination
     * copies, and the name starts empty. The anchor is built from the still-default m_bounds;
     * sharedCopy fills in the bounds, anchor area, trees and rules afterwards.
     */
    private MatrixRangeImpl(MatrixRangeImpl source, CopyInfo copyInfo)
    {
        super(source, copyInfo);
        
        m_book = (BookImpl) source.m_book.getDstCopy(copyInfo);
        m_sheet = (SheetImpl) source.m_sheet.getDstCopy(copyInfo);
        
        m_name = new Name.Default(m_book.getGroup(), "");
        m_nameSpace = Helpers.<NameSpace>clone(source.m_nameSpace, copyInfo);
        
        m_anchor = new Anchor(m_sheet);
        m_xTree = new SectionImpl.Root(this, Resources.getResources(m_book.getGroup()).getString(1073741826), CellAxis.COLUMNS, false);
        m_yTree = new SectionImpl.Root(this, Resources.getResources(m_book.getGroup()).getString(1073741825), CellAxis.ROWS, false);
        
        m_defaultSectionName = source.m_defaultSectionName;
    }

    /**
     * Order matters: the sheet supplies a default name first, then the anchor is inserted (which
     * also attaches both section trees), and only then is the range added to the sheet's list.
     */
    protected static MatrixRangeImpl createAndAttach(BookImpl bookImpl, SheetImpl sheetImpl)
    {
        MatrixRangeImpl impl = new MatrixRangeImpl(bookImpl, sheetImpl);
        impl.setName(sheetImpl.getMatrixRangeDefaultName(null));
        impl.attachToSheet();
        sheetImpl.addMatrixRange(impl);
        return impl;
    }

    /**
     * Blocked by the trial check in the free API. Both root trees take their labels from the
     * group's resource strings.
     */
    MatrixRangeImpl(BookImpl bookImpl, SheetImpl sheetImpl)
    {
        Trial.checkTrial("Data Range creation is not supported in the free API");
        
        m_book = bookImpl;
        m_nameSpace = new NameSpace(m_book.getGroup());
        m_sheet = sheetImpl;
        m_name = new Name.Default(m_book.getGroup());
        m_anchor = new Anchor(m_sheet);
        m_xTree = new SectionImpl.Root(this, Resources.getResources(m_book.getGroup()).getString(1073741826), CellAxis.COLUMNS);
        m_yTree = new SectionImpl.Root(this, Resources.getResources(m_book.getGroup()).getString(1073741825), CellAxis.ROWS);
        // Connects the section namespace to SectionNameListener, so any section name change
        // invalidates the book.
        m_sectionNameMediator.setSource(m_nameSpace);
        m_defaultSectionName = Resources.getResources(m_book.getGroup()).getString(1073741827);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new MatrixRangeImpl(this, copyInfo);
    }

    /**
     * Fills this copy from the source. The name is regenerated instead of copied, unless this is
     * an undo, whenever the copy lands on the same sheet or the destination sheet already has a
     * range with the source's name. Otherwise the name is copied as-is.
     */
    public void sharedCopy(Const sourceObject, CopyInfo copyInfo)
    {
        MatrixRangeImpl source = (MatrixRangeImpl) sourceObject;
        
        if (!copyInfo.isUndo() && (getSheet() == source.getSheet() || getSheet().getMatrixRangeImpl(source.getName()) != null))
        {
            m_name.setName(getSheet().getMatrixRangeDefaultName(getName()));
        }
        else
        {
            m_name.copy(source.m_name, copyInfo);
        }
        
        m_isDead = source.m_isDead;
        m_bounds.copy(source.m_bounds, copyInfo);
        m_anchor.copyAreaAnchorValues(source.m_anchor, copyInfo); // copy area anchor data no need to copy the actual anchor (for now)
        m_nameSpace.copy(source.m_nameSpace, copyInfo);
        m_xTree.copy(source.m_xTree, copyInfo);
        m_yTree.copy(source.m_yTree, copyInfo);
        m_intersectionRules.copy(source.m_intersectionRules, copyInfo);
        m_sectionNameMediator.copy(source.m_sectionNameMediator, copyInfo);
        m_displayNullNumbersAsBlank = source.m_displayNullNumbersAsBlank;
        // The base class copy runs after all range-specific state has been set.
        super.sharedCopy(sourceObject, copyInfo);
        
        com.f1j.ss.CopyInfo ssCopyInfo = (com.f1j.ss.CopyInfo)copyInfo;
        
        m_defaultDataSet = (ssCopyInfo.isCopyBetweenBooks() && !ssCopyInfo.isCopyEntireBook()) ? 
            // default data set is not shared between books 
            // unless an entire book (where the default data set might also be there) is being copied
            null : Helpers.getDstCopy(source.getDefaultDataSet(false), copyInfo);
        
        // Callbacks are mapped to their destination copies and appended; a callback with no
        // destination copy (null) is dropped.
        for (DataRangeCallback src_cb : source.m_callbacks)
        {
            DataRangeCallback dst_cb = (DataRangeCallback) src_cb.getDstCopy(copyInfo);
            if (dst_cb != null)
            {
                m_callbacks.add(dst_cb);
            }
        }
    }

    SectionImpl.Root getXTree()
    {
        return m_xTree;
    }

    SectionImpl.Root getYTree()
    {
        return m_yTree;
    }

    BookImpl getBook()
    {
        return m_book;
    }

    SheetImpl getSheet()
    {
        return m_sheet;
    }

    MatrixGroupImpl getMatrixGroup()
    {
        return getBook().getMatrixGroupImpl();
    }

    String getDefaultSectionName()
    {
        return m_defaultSectionName;
    }

    NameSpace getNameSpace()
    {
        return m_nameSpace;
    }

    void setDefaultDataSet(SharedDataSet dataSet)
    {
        m_defaultDataSet = dataSet;
        revalidateCommands();
    }

    /**
     * A data set whose shareable name has become null is treated as deleted and cleared here, even
     * when no fallback is requested. With fallback, the order is local, then sheet default, then
     * book default, and the result can still be null.
     */
    public final SharedDataSet getDefaultDataSet(boolean useSheetOrBookDefaultDataSetIfNoLocal)
    {
        if (m_defaultDataSet != null && m_defaultDataSet.getShareableName().getName() == null)
        {
            // handle the case where the dataSet has been deleted.
            m_defaultDataSet = null;
        }
        
        SharedDataSet result = m_defaultDataSet;
        if (useSheetOrBookDefaultDataSetIfNoLocal)
        {
            if (result == null)
            {
                result = getSheet().getSharedDefaultDataSet();
                if (result == null)
                {
                    result = getBook().getSharedDefaultDataSet();
                }
            }
        }
        return result;
    }

    public CharBuffer getName()
    {
        assert m_name.getNameAsCharBuffer() != null;
        return m_name.getNameAsCharBuffer();
    }

    public Name getNameSpaceName()
    {
        return m_name;
    }

    void setName(String name)
    {
        m_name.setName(name);
    }

    void setName(CharBuffer name)
    {
        m_name.setName(name);
    }

    public TArea getBounds()
    {
        return m_bounds;
    }

    /**
     * Does nothing when the bounds are unchanged. With canAdjustSection, the root trees are
     * resized by the difference: going from 5 to 8 rows calls m_yTree.adjustSize(3). The anchor is
     * then re-initialised to the new area.
     */
    void setBounds(TArea bounds, boolean canAdjustSection)
    {
        if (!m_bounds.equals(bounds))
        {
            if (canAdjustSection)
            {
                m_yTree.adjustSize(bounds.getNrRows() - m_bounds.getNrRows());
                m_xTree.adjustSize(bounds.getNrCols() - m_bounds.getNrCols());
            }
            m_bounds.copy(bounds);
            m_anchor.init(bounds);
        }
    }

    /**
     * Resizes the sections to fit, then validate(true) re-derives the bounds from the section
     * sizes and revalidates both trees.
     */
    void setBounds(TArea bounds)
    {
        setBounds(bounds, true);
        validate(true);
    }

    /**
     * Keeps the top-left corner and derives the bottom-right from the tree sizes. With row1 = 10
     * and 4 rows, row2 becomes 13. It passes false so the trees, which are the source of these
     * sizes, are not resized again.
     */
    void updateBounds()
    {
        int row_count = getRows().getSize();
        assert row_count > 0;
        
        int col_count = getColumns().getSize();
        assert col_count > 0;

        if (row_count != m_bounds.getNrRows() || col_count != m_bounds.getNrCols())
        {
            TArea bounds = new TArea(m_bounds);
            bounds.setRow2(bounds.getRow1() + row_count - 1);
            bounds.setCol2(bounds.getCol1() + col_count - 1);
            setBounds(bounds, false);
        }
    }

    void setDisplayNullNumbersAsBlank(boolean displayAsBlank)
    {
        m_displayNullNumbersAsBlank = displayAsBlank;
    }

    boolean displayNullNumbersAsBlank()
    {
        return m_displayNullNumbersAsBlank;
    }

    /**
     * A dead range, or one on a dead sheet, is never re-inserted.
     */
    void attachToSheet()
    {
        if (!isDead())
            m_anchor.insertAnchorDirect(m_sheet);
    }

    /**
     * Detaches both trees, then removes the anchor only if it is still on the sheet.
     */
    void detachFromSheet()
    {
        getRows().detachFromSheet();
        getColumns().detachFromSheet();

        if (m_anchor.isOnSheet())
            m_anchor.deleteAnchorDirect(m_sheet);
    }

    void deleteFromSheet()
    {
        m_sheet.removeMatrixRange(this);
    }

    /**
     * Does nothing when the range is dead or either tree is empty. With revalidateCells, the
     * bounds are synced to the trees before the trees are validated. In every non-skipped case the
     * book is marked modified and the sheet invalidated.
     */
    void validate(boolean revalidateCells)
    {
        if (!isDead() && getRows().getSize() > 0 && getColumns().getSize() > 0)
        {
            if (revalidateCells)
            {
                updateBounds();
                getRows().validate();
                getColumns().validate();
            }
            m_book.modified(true);
            getSheet().invalidateAll(false, true);
        }
    }

    /**
     * A range also counts as dead once its sheet is dead, even if m_isDead is false.
     */
    public boolean isDead()
    {
        return m_isDead || m_sheet.isDead();
    }

    /**
     * lastAnchor is true when called from Anchor.onDie, where the anchor is already going away, so
     * detaching is skipped. Order: detach, drop from the sheet's list, mark dead, clear the name,
     * optionally clear the anchor's cells with flag 7, then repaint.
     */
    void die(boolean diesWithCells, boolean lastAnchor)
    {
        if (!isDead())
        {
            try
            {
                if (!lastAnchor)
                    detachFromSheet();
                
                deleteFromSheet();
                m_isDead = true;
                               
                m_name.clear();

                if (diesWithCells)
                {
                    m_sheet.clearRange(
                            m_anchor.getRow1(), m_anchor.getCol1(), 
                            m_anchor.getRow2(), m_anchor.getCol2(), 
                            (short)7);
                }
                
                m_sheet.invalidateAll(false, true);
            }
            catch (F1Exception ex)
            {
                // The logging call sits inside an assert, so it runs only when assertions are
                // enabled.
                assert logExceptionAndAssert(ex);
            }
        }
    }

    /**
     * Rows are held by the y tree and columns by the x tree.
     */
    SectionImpl getRows()
    {
        return m_yTree;
    }

    SectionImpl getColumns()
    {
        return m_xTree;
    }

    /**
     * Delegates to the matrix group's per-sheet info for this range's sheet.
     */
    boolean hidesSectionsWhenNoResults(String sectionID)
    {
        return getMatrixGroup().getSheetInfo(m_sheet).hidesSectionsWhenNoResults(sectionID);
    }

    /**
     * Searches the column tree first, then the row tree, and throws with the missing name only
     * when neither tree has it.
     */
    void verifySectionExists(String name) throws MatrixException
    {
        SectionImpl section = m_xTree.find(name);
        if (section == null)
        {
            section = m_yTree.find(name);
            if (section == null)
            {
                throw new MatrixException(1073741859, name);
            }
        }
    }

    IntersectionRuleImpl.Collection getRuleCollection()
    {
        return m_intersectionRules;
    }

    /**
     * Stores or replaces the rule, then repaints through validate(false).
     */
    void putRule(IntersectionRuleImpl rule)
    {
        m_intersectionRules.putIntersectionRule(rule);
        validate(false);
    }

    /**
     * When createIfNotExist is set and no rule exists, the new BorderRuleImpl is returned without
     * being added to the rule collection.
     */
    BorderRuleImpl getBorderRule(SectionImpl first, SectionImpl second, boolean createIfNotExist)
    {
        assert first != null && second != null;
        assert first.getMatrixRange() == this && second.getMatrixRange() == this;

        BorderRuleImpl result = (BorderRuleImpl) m_intersectionRules.getIntersectionRule(first, second, 200);

        if (createIfNotExist && result == null)
            result = new BorderRuleImpl(first, second);

        return result;
    }

    /**
     * Removes every rule that involves the section, without calling validate.
     */
    void clearBorderRules(SectionImpl section)
    {
        m_intersectionRules.deleteIntersectionRules(section);
    }

    void clearBorderRule(SectionImpl first, SectionImpl second)
    {
        m_intersectionRules.clearIntersectionRule(first, second, 200);
        validate(false);
    }

    boolean isMergeCells(SectionImpl xSection, SectionImpl ySection)
    {
        assert xSection != null && ySection != null;
        assert xSection.getMatrixRange() == this && ySection.getMatrixRange() == this;

        return m_intersectionRules.getIntersectionRule(xSection, ySection, 300) != null;
    }

    /**
     * findCollision returns a negative value when the new merge overlaps no existing one;
     * otherwise RuleConflictException is thrown before validate runs. Unmerging just clears the
     * pair's rule.
     */
    void setMergeCells(SectionImpl xSection, SectionImpl ySection, boolean merge) throws RuleConflictException
    {
        assert xSection != null && ySection != null;
        assert xSection.getMatrixRange() == this && ySection.getMatrixRange() == this;

        if (merge)
        {
            // add the merged cells rule
            if (m_intersectionRules.findCollision(xSection, ySection, 300) < 0)
                m_intersectionRules.putIntersectionRule(new MergeCellsRuleImpl(xSection, ySection));
            else
                throw new RuleConflictException(RuleConflictException.eMergedCellsCollide);
        }
        else
            m_intersectionRules.clearIntersectionRule(xSection, ySection, 300);

        validate(false);
    }

    MatrixCommandBuilderImpl getCommandBuilder(BasicLocaleInfo localeInfo)
    {
        return new MatrixCommandBuilderImpl(this, localeInfo);
    }

    /**
     * Revalidates commands after a data source change: first both root trees, then every matrix
     * cell inside the bounds, then all callbacks.
     */
    void revalidateCommands()
    {
        ((SectionImpl.Root)getColumns()).revalidateCommands();
        ((SectionImpl.Root)getRows()).revalidateCommands();
        
        SheetImpl sheet = getSheet();
        ValidationInfo validationInfo = ValidationInfo.createCellValidationInfo(this);

        // cell commands
        TArea bounds = getBounds();
        
        // Visits every cell position in the bounds, so a 100 by 10 range makes 1000 getCell calls.
        // Empty and non-matrix cells are skipped.
        for (int row = bounds.getRow1(); row <= bounds.getRow2(); row++)
        {
            for (int col = bounds.getCol1(); col <= bounds.getCol2(); col++)
            {
                com.f1j.ss.Cell sheetCell = sheet.getCell(row, col);
                if (sheetCell != null && sheetCell.isMatrix())
                {
                    Cell cell = (Cell) sheetCell;
                    try
                    {
                        Commands commands = cell.getMatrixCommands();
                        if (commands != null)
                        {
                            commands.validate(validationInfo);
                        }
                    }
                    catch (Throwable et)
                    {
                        //do nothing here.
                    }
                }
            }
        }

        // callbacks
        validationInfo = ValidationInfo.createCallbackValidationInfo(getMatrixGroup(), null);
        
        for (DataRangeCallback callback : m_callbacks)
        {
            Commands commands = callback.getCommands();
            if (commands != null)
            {
                try
                {
                    commands.validate(validationInfo);
                }
                catch (Throwable e)
                {
                    //Do nothing here
                }
            }
        }
    }

    /**
     * Duplicates, as judged by equals, are ignored.
     */
    public void registerCallback(DataRangeCallback callback)
    {
        if (! m_callbacks.contains(callback))
        {
            m_callbacks.add(callback);
        }
    }

    public void unregisterCallback(DataRangeCallback callback)
    {
        m_callbacks.remove(callback);
    }

    /**
     * The iterator runs over the live list, so registering or unregistering during iteration makes
     * its next use throw ConcurrentModificationException.
     */
    java.util.Iterator<DataRangeCallback> getDataRangeCallbacks()
    {
        return m_callbacks.iterator();
    }

    /**
     * Returns null when the area is not wholly inside the bounds.
     */
    public SectionImpl getSmallestContainingRowSection(TArea cellRange)
    {
        if (cellRange.isContainedBy(getBounds()))
        {
            return getRows().getSmallestContainingSection(cellRange);
        }
        else
        {
            return null;
        }
    }

    public SectionImpl getSmallestContainingColumnSection(TArea cellRange)
    {
        if (cellRange.isContainedBy(getBounds()))
        {
            return getColumns().getSmallestContainingSection(cellRange);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Re-points each callback whose range is not this one and revalidates its commands against
     * this range. A MatrixException here is not expected and is only printed.
     */
    public void fixupCallbacks()
    {
        for (DataRangeCallback callback : m_callbacks)
        {
            if (callback.getMatrixRange() != this)
            {
                callback.setMatrixRange(this);
                Commands cmds = callback.getCommands();
                if (cmds != null)
                {
                    try
                    {
                        cmds.validate(ValidationInfo.createCallbackValidationInfo(getMatrixGroup(), this));
                    }
                    catch (MatrixException ex)
                    {
                        assert false : "Unexpected exception";
                        Debug.printStackTrace(ex);
                    }
                }
            }
        }
    }

    /**
     * Null-safe; a non-null anchor must be this class's Anchor type, or the cast fails.
     */
    public static MatrixRangeImpl fromAnchor(com.f1j.ss.Anchor anchor)
    {
        return anchor == null ? null : ((Anchor) anchor).getMatrixRange();
    }

    /**
     * The range's area anchor on the sheet. Sheet edits call its hooks, which forward to the
     * enclosing range so its bounds, trees and lifetime follow the cells.
     */
    public class Anchor extends AreaAnchorEx
    {
        protected Anchor(SheetImpl sheet)
        {
            super(sheet, m_bounds.getRow1(), m_bounds.getCol1(), m_bounds.getRow2(), m_bounds.getCol2(), AreaAnchorEx.eMatrixRange, 16);
        }

        /**
         * Copies the whole enclosing range and returns the new range's anchor, so anchor and range
         * are always copied together. Not used for undo.
         */
        public Mutable newInstance(CopyInfo copyInfo)
        {
            assert !copyInfo.isUndo();
            return ((MatrixRangeImpl) MatrixRangeImpl.this.newInstance(copyInfo)).m_anchor;
        }

        /**
         * Copies the enclosing range from the source anchor's range, registers it on the
         * destination sheet, and only then copies the area values.
         */
        public void copy(Const anchorConst, CopyInfo copyInfo)
        {
            com.f1j.ss.CopyInfo creator = (com.f1j.ss.CopyInfo) copyInfo;
            assert !creator.isUndo();
            Anchor anchor = (Anchor) anchorConst;
            MatrixRangeImpl.this.copy(anchor.getMatrixRange(), copyInfo);
            creator.getDstSheet().addMatrixRange(MatrixRangeImpl.this);
            super.copy(anchor, copyInfo);
        }

        /**
         * Copies only the area values, skipping the range copy and sheet registration done by
         * copy. sharedCopy uses this path.
         */
        public void copyAreaAnchorValues(Const source, CopyInfo copyInfo)
        {
            super.copy(source, copyInfo);
        }

        /**
         * Both copiesWithCells and diesWithCells are true only for flag value 7, the same value
         * die passes to clearRange.
         */
        public boolean copiesWithCells(short flags)
        {
            return flags == 7;
        }

        public boolean diesWithCells(short flags)
        {
            return flags == 7;
        }

        /**
         * Reports whether the operation's source area fully contains some other range on the
         * sheet. Partial overlaps do not count, and the scan stops at the first match.
         */
        private boolean srcContainsAnyMatrixRange(com.f1j.ss.Anchor.Params params)
        {
            int matrixRangeCount = params.getSheet().getDataRangeCount();
            boolean containsAnyMatrixRange = false;

            TArea src = new TArea(params.getRow1(), params.getCol1(), params.getRow2(), params.getCol2());

            int matrixRangeIndex = 0;
            while (!containsAnyMatrixRange && matrixRangeIndex < matrixRangeCount)
            {
                MatrixRangeImpl matrixRangeImpl = params.getSheet().getMatrixRangeImpl(matrixRangeIndex);
                TArea matrixRangeArea = matrixRangeImpl.getBounds();

                containsAnyMatrixRange = (matrixRangeImpl != MatrixRangeImpl.this) && src.contains(matrixRangeArea);
                matrixRangeIndex++;
            }
            return containsAnyMatrixRange;
        }
        
        /**
         * Applies to plain moves (not insert or delete) and to copies. Within one sheet, a source
         * or destination that overlaps this range is rejected, as is a source that fully contains
         * any other range.
         */
        public void checkPartialChange(com.f1j.ss.Anchor.Params params) throws DataConflictException
        {
            if (params.isMove() && !params.isInsertOrDelete() || params.isCopy())
            {
                if (params.getSheet() == params.getDstSheet() && 
                    		(params.srcOverlaps(this.getRangeDirect()) || params.dstOverlaps(this.getRangeDirect()))) 
                    	throw new DataConflictException(DataConflictException.ePartialChange);
                
                if (srcContainsAnyMatrixRange(params))
                    throw new DataConflictException(DataConflictException.eDataRangesOverlap);
            }
        }

        /**
         * Any shear of the range's cells is refused.
         */
        public void checkShear(com.f1j.ss.Anchor.Params params) throws com.f1j.ss.DataConflictException
        {
            throw new DataConflictException(DataConflictException.ePartialChange);
        }

        private MatrixRangeImpl getMatrixRange()
        {
            return MatrixRangeImpl.this;
        }

        /**
         * Syncs the bounds to the anchor's new area without resizing the section trees.
         */
        protected void onChanged()
        {
            MatrixRangeImpl.this.setBounds(this, false);
        }

        /**
         * The cells are kept, and die skips detaching because this anchor is the one being
         * removed.
         */
        protected void onDie()
        {
            MatrixRangeImpl.this.die(false, true);
        }

        /**
         * The bounds shift by the same amount as the anchor: offset(2, -1) moves rows 10..13 and
         * columns 5..7 to rows 12..15 and columns 4..6.
         */
        public void offset(int rows, int cols)
        {
            super.offset(rows, cols);
            MatrixRangeImpl.this.m_bounds.add(rows, cols);
            MatrixRangeImpl.this.validate(false);
        }

        /**
         * Only for copies between sheets or undo; returns the anchor of the range's destination
         * copy.
         */
        public com.f1j.ss.Anchor getClonedAnchor(CopyInfo copyInfo)
        {
            com.f1j.ss.CopyInfo ssCopyInfo = (com.f1j.ss.CopyInfo)copyInfo;            
            assert ssCopyInfo.isCopyBetweenSheets() || ssCopyInfo.isUndo();
            return ((MatrixRangeImpl) MatrixRangeImpl.this.getDstCopy(copyInfo)).m_anchor;
        }

        /**
         * Trees detach before the anchor leaves the sheet; insertAnchorDirect below does the
         * reverse, attaching the trees after the anchor is in place.
         */
        public void deleteAnchorDirect(SheetImpl sheet)
        {
            MatrixRangeImpl.this.m_xTree.detachFromSheet();
            MatrixRangeImpl.this.m_yTree.detachFromSheet();
            super.deleteAnchorDirect(sheet);
        }

        public void insertAnchorDirect(SheetImpl sheet)
        {
            super.insertAnchorDirect(sheet);
            MatrixRangeImpl.this.m_xTree.attachToSheet();
            MatrixRangeImpl.this.m_yTree.attachToSheet();
        }

        @Override
        public com.f1j.ss.Anchor cloneAtOffset(CopyInfo copyInfo, int offsetRow, int offsetCol)
        {
            // The clone's range gets both trees validated at the new position before it is
            // returned.
            Anchor result = (Anchor) super.cloneAtOffset(copyInfo, offsetRow, offsetCol);
            
            MatrixRangeImpl dataRangeImpl = result.getMatrixRange();
            dataRangeImpl.getRows().validate();
            dataRangeImpl.getColumns().validate();
            
            return result;
        }
    }

    /**
     * Any add, remove or rename in the section namespace invalidates the book with the same level,
     * 1.
     */
    private class SectionNameListener implements NameSpace.NameListener
    {
        public void onNameAdded(NameSpace.NameListener.Event event, Object name)
        {
            m_book.invalidate(1);
        }

        public void onNameRemoved(NameSpace.NameListener.Event event, Object name)
        {
            m_book.invalidate(1);
        }

        public void onNameChanged(NameSpace.NameListener.Event event, Object name)
        {
            m_book.invalidate(1);
        }
    }

    /**
     * Kept in step with m_anchor through setBounds, onChanged and offset.
     */
    private final TArea m_bounds = new TArea();
    private final Anchor m_anchor;
    private final NameSpace m_nameSpace;
    private final SectionImpl.Root m_xTree;
    private final SectionImpl.Root m_yTree;
    private final Name.Default m_name;
    private boolean m_isDead;
    private final IntersectionRuleImpl.Collection m_intersectionRules = new IntersectionRuleImpl.Collection(this);
    private final SectionNameListener m_sectionNameListener = new SectionNameListener();
    private final ListenerMediator m_sectionNameMediator = new ListenerMediator(m_sectionNameListener);
    private final String m_defaultSectionName;
    /**
     * Defaults to true for a new range; copies take the source's value.
     */
    private boolean m_displayNullNumbersAsBlank = true;
    private final BookImpl m_book;
    private final SheetImpl m_sheet;
    /**
     * May be cleared lazily by getDefaultDataSet when the data set has been deleted.
     */
    private SharedDataSet m_defaultDataSet;
    private final ArrayList<DataRangeCallback> m_callbacks = new ArrayList<DataRangeCallback>();
    /**
     * Created on the first getAPI call and reused after that; copies start without one.
     */
    private transient API m_api;

    public MatrixRange getAPI()
    {
        if (m_api == null)
        {
            m_api = new API();
            
        }
        return m_api;
    }

    /**
     * Works only for objects returned by getAPI; any other implementation fails the cast.
     */
    public static MatrixRangeImpl fromAPI(DataRange d)
    {
        return ((API)d).getMatrixRangeImpl();
    }
    
    public static MatrixRangeImpl fromAPI(MatrixRange d)
    {
        return ((API)d).getMatrixRangeImpl();
    }
}
