package com.f1j.ss.pivot;

import com.f1j.ss.BookImpl;
import com.f1j.ss.ClientAnchorImpl;
import com.f1j.ss.FcComboBox;
import com.f1j.ss.SheetImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.RWBase;
import com.f1j.util.enums.EnumAdapterMap;

/**
 * Engine-side base of a pivot field. Internal methods assume the caller holds the pivot range
 * lock, while the inner API class is the public face and takes that lock itself. Operations that
 * only some field kinds support throw F1UnsupportedOperationException here.
 */
public abstract class PivotField
    extends com.f1j.util.SharedIndexObj
    implements AbstractField
{

    /**
     * Bit index 31 is the same bit as kHitMaskSelected, so setHit(eHitTypeSelected) and a test
     * against kHitMaskSelected agree.
     */
    static final short eHitTypeSelected = 31;
    static final int kHitMaskSelected = 0x80000000;
    /**
     * Bit 0 marks the data hit. kHitMaskSubtotals (0xFFFE) covers bits 1 to 15, so the two
     * together make 0xFFFF, the value setHit() stores.
     */
    static final int kHitMaskData = 1;
    static final int kHitMaskSubtotals = 0xFFFE;

    /**
    * Temp buffer used for item name lookups.
    */
    private final CharBuffer m_tempCB1;

    /** Whether this field has been deleted. */
    private boolean m_bDeleted = false;

    /** The hit bitmask. The high bit marks the selected state. */
    private int m_hit;

    /**
     * One item per field, created with it and never replaced.
     */
    private final NullItem m_nullItem = new NullItem();

    /** The (possibly international) name of this field. */
    private CharBuffer m_name;

    /** This field is located in the DATA area of the pivot. */
    private boolean m_inDataArea;

    /** The range for this field. */
    private final PivotRangeImpl m_pivotRange;

    /** The location of this field, or null if it is not in an area. */
    private AreaImpl m_area;

    /** Any filter drop down object or null. */
    private FcComboBox m_filterDropDown;
    /** The API peer, created on demand. */
    private transient API m_api;

    /**
    * Create a pivot field without a name.
    * @param range the root pivot range.
    */
    PivotField(
            final PivotRangeImpl range)
    {
        m_pivotRange = range;
        m_area = null;
        m_inDataArea = false;
        m_name = null;
        m_filterDropDown = null;
        m_tempCB1 = new CharBuffer();
    }

    /**
    * Create a pivot field with the supplied name.
    * @param range the root pivot range.
    * @param name name for the new field
    */
    PivotField(
            final PivotRangeImpl range,
            final com.f1j.util.CharBuffer name)
    {
        this(range);
        m_name = name;
    }

    /**
    * Creates a shallow copy of this object.
    * @param src object to copy.
    */
    public void sharedCopy(
            final com.f1j.util.Const src,
            final com.f1j.util.CopyInfo info)
    {
        // src must be a PivotField and info a com.f1j.ss.CopyInfo, or the casts throw
        // ClassCastException. The deleted flag, the hit mask and the temp buffer are not copied.
        final PivotField srcField
            = (PivotField) src;
        final com.f1j.ss.CopyInfo sci
            = (com.f1j.ss.CopyInfo) info;

        // Copy the name.
        m_name = srcField.m_name == null ? null : new CharBuffer(srcField.m_name);
        // Copy data members.
        m_inDataArea = srcField.m_inDataArea;
        super.sharedCopy(src, info);
        final AreaImpl oldFieldsLocation = srcField.getArea();
        // The area is looked up by type in this field's own range, so the copy never points at an
        // area object of the source range. A source with no area gives null.
        m_area = oldFieldsLocation == null
            ? null
            : getPivotRange().getArea(oldFieldsLocation.getType());
        // The filter drop down is carried over only for undo or whole-book copies. Otherwise this
        // field keeps the drop down it already had, which is null for a fresh instance.
        if (info.isUndo() || sci.isCopyEntireBook())
        {
            final FcComboBox oldFilterDropDown
                = srcField.m_filterDropDown;
            m_filterDropDown
                = com.f1j.util.Helpers.getDstCopy(oldFilterDropDown, info);
        }
    }

    /**
    * Returns whether this pivot field has been deleted (in undo language).
    * @return whether this pivot field has been deleted (in undo language).
    */
    public boolean isDeleted()
    {
        return m_bDeleted;
    }

    /** Marks this field as deleted. */
    public void setDeleted()
    {
        m_bDeleted = true;
        // Deletion only flags the field and marks the range through setNeedsGC. The object stays
        // reachable, and every API call on it except isDeleted then throws
        // DeletedObjectException from checkDeleted.
        m_pivotRange.setNeedsGC();
    }

    abstract RWPivotField getRWPivotField(RWBase parent);

    /**
     * Additional introduction steps once the pivot field object graph has been
     * fully read.
     */
    abstract void finishRead();

    /** @return this field's range. */
    final PivotRangeImpl getPivotRange()
    {
        return m_pivotRange;
    }

    /** @return this field's book. */
    final BookImpl getBook()
    {
        return m_pivotRange.getBook();
    }

    /**
    * Provides access to the threading info for accessing the engine.
    * @return the group of this field's pivot range.
    */
    public final com.f1j.util.Group getGroup()
    {
        return getPivotRange().getGroup();
    }

    /**
     * Default: no value format. Subclasses that format values override this.
     */
    com.f1j.util.ValueFormat getValueFormat()
    {
        return null;
    }

    com.f1j.util.ValueFormat getValueFormat(boolean isInnerField)
    {
       return null;
    }


    AbstractItem getNullItem()
    {
        return m_nullItem;
    }

    abstract void setHitItems();

    abstract void clearHitItems();

    /** @return whether we need to iterate over all the items. */
    abstract boolean isHitAllItems();

    /**
    * Set the whole hit bitmask.
    * @param hit the new bitmask.
    */
    public final void setHit(
            final int hit)
    {
        m_hit = hit;
    }

    /**
     * Mark the given bit as hit.
     * @param item index of the bit.
     */
    public final void setHit(short item)
    {
        // Java masks an int shift count to its low five bits, so item is taken modulo 32. Item 31
        // (eHitTypeSelected) sets 0x80000000, the kHitMaskSelected bit, and item 32 would land
        // back on bit 0. Only 0 to 31 address distinct bits.
        m_hit |= (1 << item);
    }

    /** Mark as hit all. */
    public final void setHit()
    {
        // 0xFFFF sets bits 0 to 15, which are the data bit and every subtotal bit. It also
        // overwrites the whole mask, so a previously set selected bit (bit 31) ends up cleared.
        m_hit = 0xFFFF;
    }

    /** Indicate this field was not hit. */
    public final void clearHit()
    {
        m_hit = 0;
    }

    public final int getHit()
    {
        return m_hit;
    }

    /** @return whether the field was hit. */
    public final boolean isHit()
    {
        // True when any bit is set, including the selected bit on its own.
        return m_hit != 0;
    }

    /**
    * Check a single bit of the hit bitmask.
    * @param item index of the bit.
    * @return whether the specified bit is set.
    */
    public final boolean isHit(
            final short item)
    {
        // The same modulo-32 rule as setHit(short) applies to item here.
        return (m_hit & (1 << item)) != 0;
    }

    /**
     * Not meant to be reached on this class. With assertions off it reports false.
     */
    public boolean setHitItems(int nItems)
    {
        assert false;
        return false;
    }

    /**
     * Default: no item-count limit to enforce.
     */
    boolean checkItemCount()
    {
        return true;
    }

    /** @return whether the field is in the data area. */
    boolean isInDataArea()
    {
        return m_inDataArea;
    }

    void setInDataArea(
            final boolean b)
    {
        m_inDataArea = b;
    }

    AreaImpl getArea()
    {
        return m_area;
    }

    /**
     * Changes only this reference. The area's own field list is not touched, unlike setArea.
     */
    void setAreaMember(
            final AreaImpl area)
    {
        m_area = area;
    }

    /**
    * Change the pivot field orientation, appending it to the end of the
    * new area, or remove it from its area if the new area is null.
    */
    final void setArea(
            final AreaImpl area)
        throws com.f1j.util.F1Exception
    {
        // -1 appends the field after the last field of the area.
        setArea(area, -1);
    }

    void setArea(
            final AreaImpl newArea,
            final int fieldIndex)
        throws com.f1j.util.F1Exception
    {
        final AreaImpl oldArea = getArea();
        // With a null target the field leaves its area. A field that is already in no area stays
        // as it is.
        if (newArea == null)
        {
            if (oldArea != null)
                oldArea.removeField(this);
        }
        else
        {
            // The old area, possibly null, is handed to insertField together with the index, where
            // -1 appends.
            newArea.insertField(oldArea, this, fieldIndex);
        }
    }

    /**
    * Gets the proper index in its containing area or 0 if not visible.
    */
    public int getPosition()
    {
        // A summary in the data area reports its index among the data field's summaries, not an
        // index within m_area.
        if (isSummary() && isInDataArea())
        {
            final int fieldIndex
                = getPivotRange().getDataField().findSummary((Summary) this);
            return fieldIndex;
        }
        // 0 is returned both for a field outside any area and for the first field of an area, so
        // this value alone cannot tell them apart.
        return m_area == null ? 0 : m_area.getFieldIndex(this);
    }

    /** Return whether the field can be moved in the specified direction. */
    boolean canMove(final Range.EMoveType moveType)
    {
        // A field with no area cannot move. This includes a data-area summary whose m_area is
        // null.
        final AreaImpl area = getArea();
        if (area == null)
            return false;
        final int areaSize
            = area.getFieldCount();
        final int fieldIndex
             = getPosition();
        if (moveType == Range.EMoveType.eToBeginning
            || moveType == Range.EMoveType.eToPrevious)
        {
            return fieldIndex > 0;
        }
        else if (moveType == Range.EMoveType.eToEnd
                 || moveType == Range.EMoveType.eToNext)
        {
            return fieldIndex < areaSize - 1;
        }
        // Any other move type is unexpected. dumpStack is evaluated only when assertions are
        // enabled, and the answer is false either way.
        assert dumpStack();
        return false;
    }

    /** Add a drop down box for this field. */
    void addFilterDropDown(
           final SheetImpl sheet,
           final int col1,
           final int row1,
           final int col2,
           final int row2,
           final boolean bFixSize)
       throws com.f1j.util.F1Exception
   {
       // Precondition: no drop down is attached to this field yet.
       assert getFilterDropDown() == null;
       // make bounding rect using sheet, add the object as a shape, with model for all info.
       final ClientAnchorImpl clientAnchor
           = new ClientAnchorImpl();
       clientAnchor.set(col1, row1, col2, row2);
       clientAnchor.m_bDontMove = true;
       final FcComboBox comboBox
           = new FcComboBox(sheet, clientAnchor, bFixSize);
       final FcComboBox.Model model
           = (FcComboBox.Model) comboBox.getModel();
       model.setType(2);
       model.getHandler().setType((short) 1);
       // The shape is added to the sheet's drawing before the field takes the reference.
       sheet.getDrawingImpl().addShape(comboBox);
       setFilterDropDown(comboBox);
   }

    /** Remove the field filter drop down from the sheet and reference from here. */
    void removeFilterDropDown()
       throws com.f1j.util.F1Exception
   {
       // The shape is deleted only if it is still live, so a drop down already deleted elsewhere
       // is not deleted again. The reference is cleared in both cases.
       if (m_filterDropDown != null && !m_filterDropDown.isDeleted())
           m_filterDropDown.deleteNoCheck();
       m_filterDropDown = null;
   }

    /** Set the filter drop down for the field. */
    void setFilterDropDown(final FcComboBox dropDown)
       throws com.f1j.util.F1Exception
   {
       // Passing null also deletes the existing shape from the sheet, not just the reference.
       if (dropDown == null)
       {
           removeFilterDropDown();
       }
       else
       {
           m_filterDropDown  = dropDown;
       }
   }

    /** @return the filter drop down or null if no such widget. */
    FcComboBox getFilterDropDown()
    {
        return m_filterDropDown;
    }

    /** @return whether this is a summary field. */
    boolean isSummary()
    {
        return false;
    }

    /** @return whether this is a data field. */
    boolean isDataField()
    {
        return false;
    }

    /** @return whether this is a calculated field. */
    boolean isCalculated()
    {
        return false;
    }

    /** @return whether this field is a numeric one--to be used with numeric grouping. */
    boolean isNumeric()
    {
        return true;
    }

    private com.f1j.util.CharBuffer getNameDirect()
    {
        return m_name;
    }

    /** @return the field name. */
    public com.f1j.util.CharBuffer getName()
    {
        // Returns the field's own buffer, not a copy, and null when no name was ever set.
        return getNameDirect();
    }

    /**
    * Set the field name.
    * @param name new name to use, which is copied from the supplied one.
    */
    public void setName(
            final com.f1j.util.CharBuffer name)
    {
        // The first call allocates a copy of name. Later calls overwrite the existing buffer, so a
        // buffer obtained earlier from getName changes along with it.
        if (m_name == null)
            m_name = new CharBuffer(name);
        else
            m_name.init(name);
    }

    /**
    * Checks if the given name is duplicate of some existing field.
    * @param name of the new field.
    * @throws DuplicateNameException if another field already has this name.
    */
    public void checkName(
            final com.f1j.util.CharBuffer name)
        throws DuplicateNameException
    {
        // Make sure newname is not used by another field.
        final PivotField samename
            = getPivotRange().findFieldNamed(name);
        // Finding this very field is allowed, so renaming a field to its current name passes.
        if (samename != null && samename != this)
            throw new DuplicateNameException(DuplicateNameException.eDuplicateFieldName);
    }

    void fixupPivot()
        throws com.f1j.util.F1Exception
    {
    }

    /** Override in fields with an index. */
    void resetIndexes()
    {
    }

    /** Used to determine if field or item should be stored in a pivot range. */
    abstract void setUsed(PivotRangeImpl range);

    /**
    * Whether this field has all of its items visible (no filtering), or
    * whether some items are hidden.
    */
    boolean showAllItems()
    {
        return false;
    }

    /** @return whether this field can be dragged to the row area. */
    abstract boolean canDragToRow();

    /** @return whether this field can be dragged to the column area. */
    abstract boolean canDragToColumn();

    /** @return whether this field can be dragged to the page area. */
    abstract boolean canDragToPage();

    /** @return whether this field can be hidden. */
    abstract boolean canDragToHide();

    /**
    * Can this field be put in the specified area?  A <code>null</code>
    * area means hiding the field.
    */
    boolean canDragToArea(
            final AreaImpl area)
    {
        // A null area means hiding. Types 1 to 3 defer to the subclass, and any other area type is
        // always accepted here.
        if (area == null)
            return canDragToHide();
        switch (area.getType())
        {
        case 1: // row
            return canDragToRow();
        case 2: // column
            return canDragToColumn();
        case 3: // page
            return canDragToPage();
        }
        return true;
    }

    /** Move this field to the given position or to the end if beyond end. */
    public void setPosition(int fieldIndex)
        throws com.f1j.util.F1Exception
    {
        // If no move, then just exit.
        final int oldFieldIndex
            = getPosition();
        // Equal indexes mean there is nothing to do. A forward move bumps the target by one,
        // because insertField still counts this field's old slot when it places the field before
        // the one at that index. For example, moving from 1 to 3 in an area of five inserts at 4.
        // Moving from 3 to 4 gives 5, which the bound check below turns into an append.
        if (oldFieldIndex == fieldIndex)
            return;
        // When removing this field from its current area and inserting it before
        // another field, account for the fact that the previous field has shifted
        // down by 1 index after the old position of this object is removed.
        if (oldFieldIndex < fieldIndex)
            fieldIndex += 1;
        final AreaImpl area;
        // A summary is ordered within the pivot's data area even though its m_area may be null. A
        // summary that is not in the data area cannot be reordered.
        if (isSummary())
        {
            if (!isInDataArea())
                throw new SelectionException(SelectionException.eCannotReorder);
            area = getPivotRange().getDataArea();
        }
        else
        {
            area = getArea();
        }
        if (area == null)
            throw new SelectionException(SelectionException.eCannotReorder);
        final int areaFieldCount
            = area.getFieldCount();
        // Any index outside 0 to count-1 becomes -1, which insertField treats as append. This
        // covers the -1 from moveToEnd and any past-the-end value.
        if (fieldIndex < 0 || fieldIndex >= areaFieldCount)
            fieldIndex = -1; // append to the end.
        // Passing the same area as both old and new area makes insertField a move within this
        // area.
        area.insertField(area, this, fieldIndex);
        getPivotRange().invalidate();
    }

    void moveToBeginning()
        throws com.f1j.util.F1Exception
    {
        setPosition(0);
    }

    void moveToEnd()
        throws com.f1j.util.F1Exception
    {
        // -1 is below every position, so setPosition always clamps it to an append.
        setPosition(-1);
    }

    void moveToNext()
        throws com.f1j.util.F1Exception
    {
        // At the last position this passes the area size. setPosition clamps that to an append,
        // which leaves the field where it was.
        setPosition(getPosition() + 1);
    }

    void moveToPrevious()
        throws com.f1j.util.F1Exception
    {
        // At position 0 this passes -1, which setPosition reads as append to the end.
        // canMove(eToPrevious) is false there, so callers are expected to check it first.
        setPosition(getPosition() - 1);
    }


     // For API.


    /** Throws an excpetion if not supported. @see Summary. */
    RowColumnFieldSettings getDataFieldSettings()
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see Summary. */
    void setDataFieldSettings(
           final RowColumnFieldSettings settings)
        throws DataConflictException
   {
       throw new com.f1j.util.F1UnsupportedOperationException();
   }


     // Data area specific.


    /** Throws an excpetion if not supported. @see Summary. */
    Summary getSummary(final int index)
    {
       throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see Summary. */
    int getSummaryCount()
    {
       throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see Summary. */
    SummaryFieldSettings getSummaryFieldSettings()
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see Summary. */
    void checkSummaryFieldSettings(
           final SummaryFieldSettings settings)
        throws DataConflictException
   {
       throw new com.f1j.util.F1UnsupportedOperationException();
   }

    /** Throws an excpetion if not supported. @see Summary. */
    void setSummaryFieldSettings(
           final SummaryFieldSettings settings)
       throws com.f1j.util.F1Exception
   {
       throw new com.f1j.util.F1UnsupportedOperationException();
   }

    /** Throws an excpetion if not supported. @see FieldImpl#addCalculatedItem. */
    ItemImpl addCalculatedItem(
            final String itemName,
            final String formula,
            final com.f1j.util.BasicLocaleInfo localeInfo)
        throws com.f1j.util.F1Exception
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#applyFieldGroupDef. */
    void applyFieldGroupDef(
            final FieldGroupDefImpl fgd)
        throws com.f1j.util.F1Exception
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#checkCanAddCalculatedItem. */
    void checkCanAddCalculatedItem()
        throws DataConflictException
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#createFieldGroupDef. */
    FieldGroupDefImpl createFieldGroupDef()
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#getFieldGroupDef. */
    FieldGroupDefImpl getFieldGroupDef()
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#deleteCalculatedItem. */
    void deleteCalculatedItem(final String itemName)
        throws com.f1j.util.F1Exception
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#getCalculatedItemCount. */
    int getCalculatedItemCount()
        throws DataConflictException
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#getCalculatedItem. */
    ItemImpl getCalculatedItem(int ndx)
        throws DataConflictException
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#getFormula. */
    String getFormula(final com.f1j.util.BasicLocaleInfo localeInfo)
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** @return false unless overridden. @see FieldImpl#hasCalculatedItem. */
    boolean hasCalculatedItem()
        throws DataConflictException
    {
        return false;
    }

    /** Throws an excpetion if not supported. @see FieldImpl#setFormula. */
    void setFormula(
            final String formula,
            final com.f1j.util.BasicLocaleInfo localeInfo)
        throws com.f1j.util.F1Exception
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#getFieldSettings. */
    FieldSettingsImpl getFieldSettings()
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Throws an excpetion if not supported. @see FieldImpl#setFieldSettings. */
    void setFieldSettings(final FieldSettingsImpl fs)
        throws com.f1j.util.F1Exception
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /**
    * Access to individual items of the field.
    * @param index index of the item to return.
    * @exception F1UnsupportedOperationException
    */
    public AbstractItem getAbstractItem(
            final int index)
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /**
    * Access to individual items of the field.
    * @param itemName of the field to return.
    * @exception F1UnsupportedOperationException
    */
    AbstractItem getAbstractItem(
            final com.f1j.util.CharBuffer itemName)
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /// Get the index of the item.
    abstract int findItem(
            final AbstractItem item);

    /// @return currently defined item count of this field
    int getItemCount()
        throws DataConflictException
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }

    /** Remove this field from the layout area where it is located. */
    void hide()
        throws com.f1j.util.F1Exception
    {
        final PivotRangeImpl pivotRange
            = getPivotRange();
        AreaImpl area = getArea();
        // Case of summary in data area.
        if (isSummary() && area == null && isInDataArea())
            area = pivotRange.getDataArea();
        // A field in no area is left alone and the range is not invalidated, so hiding an already
        // hidden field has no effect.
        if (area != null)
        {
            area.removeField(this);
            pivotRange.invalidate();
        }
    }

    boolean isGrouped()
    {
        return false;
    }

    /** @return the selected page item. */
    AbstractItem getPage()
        throws DataConflictException
    {
        throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
    }

    /** Select the specified item in the page area. */
    void setPage(
            final String itemName)
        throws DataConflictException
    {
        throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
    }

    /**
    * Select the specified item in the page area.
    * @exception DataConflictException
    */
    void setPage(
            final ItemImpl itemImpl)
        throws DataConflictException
    {
        throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
    }

    /** return the selected page items. */
    AbstractItem.Array getPageItems()
        throws DataConflictException
    {
        throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
    }

    /**
    * Determine if this field is the last field (nearest to the data area region)
    * in the active area (row or column).
    */
    boolean isInner()
    {
        final AreaImpl area = getArea();
        // Only row (1) and column (2) areas have an inner field. Page fields and fields in no area
        // are never inner.
        return (area != null
                && (area.getType() == 1 || area.getType() == 2)
                && getPosition() == area.getLast());
    }

    /**
    * Get the name from the source data field.
    * @exception F1UnsupportedOperationException
    */
    com.f1j.util.CharBuffer getSourceName()
    {
        throw new com.f1j.util.F1UnsupportedOperationException();
    }


    /** The common base class for an array of pivot fields. */
    public static class Array
        extends com.f1j.util.IndexArray
    {

        private PivotField[] m_fields;

        public Array()
        {
            super(PivotField.class);
        }

        protected com.f1j.util.Mutable sharedNewInstance(
                final com.f1j.util.CopyInfo info)
        {
            return new PivotField.Array();
        }

        /** Resets the array indexes and those of each field. */
        void resetIndexes()
        {
            // The array's own index mapping is reset before each field resets its indexes.
            setNewIndexToIdentity();
            for (int i = 0, count = getSize(); i < count; ++i)
                m_fields[i].resetIndexes();
        }

        protected void setObjects(
                final Object[] obj)
        {
            super.setObjects(obj);
            // m_fields is the very array passed to the base class, not a copy, so get and
            // resetIndexes read the same storage.
            m_fields = (PivotField[]) obj;
        }

        PivotField get(
                final int ndx)
        {
            return m_fields[ndx];
        }

        int findByName(
                com.f1j.util.CharBuffer name)
        {
            int ndx;
            // Scans from the last element down and stops at the first match, so with duplicate
            // names the highest index wins. -1 means not found, and every field scanned must have
            // a non-null name.
            for (ndx = getSize(); --ndx >= 0;)
            {
                final PivotField field = get(ndx);
                if (0 == field.getName().compare(field.getGroup(), name, true))
                    break;
            }
            return ndx;
        }
    }

    /**
     * Item returned by getNullItem. It has no name, is never visible, reports position -1, and
     * only its hit flag can change. Every other setter does nothing.
     */
    private class NullItem
        extends com.f1j.util.SharedIndexObj
        implements AbstractItem
    {

        private boolean m_bHit;

        public com.f1j.util.Mutable sharedNewInstance(
                final com.f1j.util.CopyInfo info)
        {
            // This item must never be cloned. With assertions off the call returns null.
            assert false: "Who is trying to clone a NullItem?";
            return null;
        }

        public void checkName(
                final com.f1j.util.CharBuffer name)
        {
        }

        public com.f1j.util.CharBuffer getName()
        {
            return null;
        }

        public com.f1j.util.CharBuffer getSourceName()
        {
            return null;
        }

        public boolean isCalculated()
        {
            return false;
        }

        public boolean isHit()
        {
            return m_bHit;
        }

        public boolean isNullItem()
        {
            return true;
        }

        public boolean isShowingDetail()
        {
            return false;
        }

        public boolean isSummary()
        {
            return false;
        }

        public boolean isVisible()
        {
            return false;
        }

        public String getFormula(final com.f1j.util.BasicLocaleInfo localeInfo)
        {
            return null;
        }

        public com.f1j.util.Group getGroup()
        {
            return null;
        }

        public Item getItemAPI()
        {
            return null;
        }

        public int getPosition()
        {
            return -1;
        }

        public void setFormula(final String formula, final com.f1j.util.BasicLocaleInfo localeInfo)
        {
        }

        public void setHit()
        {
            m_bHit = true;
        }

        public void setName(final com.f1j.util.CharBuffer name)
        {
        }

        public void clearHit()
        {
            m_bHit = false;
        }

        public void setPosition(final int fieldIndex)
        {
        }

        public void setShowDetail(final boolean showDetail)
        {
        }

        public void setVisibility(final boolean isVisible)
        {
        }
    }

    /** Extracts the engine field from its RW object. */
    static public PivotField fromRW(
           final RWPivotField rwField)
   {
       // null maps to null. Any other argument must be a PivotField.AbstractRW.
       return rwField == null ? null : ((PivotField.AbstractRW) rwField).getField();
   }

    /** A RW base class for PivotField objects (and its sub-classes). */
    abstract class AbstractRW
        extends RWBase
        implements RWPivotField
    {

        final EnumAdapterMap m_enumAdapterMap
            = new EnumAdapterMap();

        AbstractRW(
                final RWBase parent)
        {
            super(parent);
        }

        private PivotField getField()
        {
            return PivotField.this;
        }

        public final void setName(
                final String name)
        {
           assert name != null;
           // The string is copied into a fresh buffer, and setName copies it once more.
           PivotField.this.setName(new com.f1j.util.CharBuffer(name));
        }

        public final String getName()
        {
           final com.f1j.util.CharBuffer temp
               = PivotField.this.getNameDirect();
           // Reads the field's buffer directly, so a field that was never named gives null.
           return temp == null ? null : temp.toString();
        }

        public final void resetIndexes()
        {
           PivotField.this.resetIndexes();
        }
    }

    /**
     * Returns the API object that is peer to this one.  Required to access the engine methods.
     * @return the API that wraps this class.
     */
    public Field getFieldAPI()
    {
        // The peer is made on first use and reused afterwards, so repeated calls return the same
        // object. The field is transient, so the peer is recreated on demand after
        // deserialization.
        if (m_api == null)
            m_api = new API();
        return m_api;
    }

    /**
     * Extracts the engine object from the API object.  Required to access the engine methods.
     * @param field the API implementation object.
     * @return the engine object from the API object
     */
    static public PivotField fromAPI(
            final com.f1j.ss.pivot.Field field)
    {
        // field must be a non-null object returned by getFieldAPI, since the cast accepts no other
        // Field implementation.
        return ((API) field).getField();
    }

    class API implements Field
    {

        final PivotField getField()
        {
            return PivotField.this;
        }

        private Item addCalculatedItem(
                final String itemName,
                final String formula,
                final com.f1j.util.BasicLocaleInfo localeInfo)
            throws com.f1j.util.F1Exception
        {
            // Private helper: the caller must already hold the pivot range lock and must have run
            // checkDeleted.
            assert PivotField.this.getGroup().hasLock();
            if (PivotField.this.getPivotRange().isInvalidPivotRange())
                throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            final ValidationWrapper wrapper = ValidationWrapper.create(
                    PivotField.this.getPivotRange().getPivotGroup(),
                    PivotField.this.getPivotRange().getBook());
            // validate runs only when the change returns normally, while finish runs in every
            // case.
            try
            {
                final ItemImpl itemImpl
                    = getField().addCalculatedItem(itemName, formula, localeInfo);
                wrapper.validate();
                return itemImpl.getItemAPI();
            }
            finally
            {
                wrapper.finish();
            }
        }

        /**
         * Must be called with the pivot range lock held. Once setDeleted has run, every public API
         * call other than isDeleted fails here.
         */
        private void checkDeleted()
        {
            assert PivotField.this.getGroup().hasLock();
            if (getField().isDeleted())
                throw new com.f1j.util.DeletedObjectException();
        }

        public Item addCalculatedItem(
                final String itemName,
                final String formula)
            throws com.f1j.util.F1Exception
        {
            // Every public method takes the pivot range lock before checkDeleted and releases it
            // in finally, so a thrown exception never leaves the lock held.
            getLock();
            try
            {
                checkDeleted();
                // This variant passes getBasicLocaleInfo(536870912), while the Local variant uses
                // the group's default locale info. getFormula and setFormula split the same way.
                return addCalculatedItem(itemName,
                        formula,
                        PivotField.this.getGroup().getBasicLocaleInfo(536870912));
            }
            finally
            {
                releaseLock();
            }
        }

        public Item addCalculatedItemLocal(
                final String itemName,
                final String formula)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                return addCalculatedItem(itemName,
                        formula,
                        PivotField.this.getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }

        public void applyFieldGroupDef(
                final FieldGroupDef fgd)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange().getPivotGroup(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().applyFieldGroupDef((FieldGroupDefImpl) fgd);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean canAddToArea(final Area area)
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().canDragToArea(AreaImpl.fromAPI(area));
            }
            finally
            {
                releaseLock();
            }
        }

        public void checkCanAddCalculatedItem()
            throws DataConflictException, InvalidPivotRangeException
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                getField().checkCanAddCalculatedItem();
            }
            finally
            {
                releaseLock();
            }
        }

        public void checkCanShowDateGroupDialog()
            throws InvalidPivotRangeException
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            }
            finally
            {
                releaseLock();
            }
        }

        public void checkCanShowFieldSettings()
            throws InvalidPivotRangeException
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            }
            finally
            {
                releaseLock();
            }
        }

        public void checkCanShowItemFilterDlg()
            throws InvalidPivotRangeException
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            }
            finally
            {
                releaseLock();
            }
        }

        public void checkCanShowNumericGroupDialog()
            throws InvalidPivotRangeException
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            }
            finally
            {
                releaseLock();
            }
        }

        public FieldGroupDef createFieldGroupDef()
            throws InvalidPivotRangeException
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                return getField().createFieldGroupDef();
            }
            finally
            {
                releaseLock();
            }
        }

        public void deleteCalculatedItem(
                final String itemName)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange().getPivotGroup(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().deleteCalculatedItem(itemName);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public int getCalculatedItemCount()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getCalculatedItemCount();
            }
            // Catch it here, instead of requiring the caller to know about internal exceptions.
            catch (final DataConflictException e)
            {
                return 0;
            }
            finally
            {
                releaseLock();
            }
        }

        public Item getCalculatedItem(
                final int index)
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getCalculatedItem(index).getItemAPI();
            }
            // Catch it here, instead of requiring the caller to know about internal exceptions.
            catch (final DataConflictException e)
            {
                return null;
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean hasCalculatedItem()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().hasCalculatedItem();
            }
            // Catch it here, instead of requiring the caller to know about internal exceptions.
            catch (final DataConflictException e)
            {
                return false;
            }
            finally
            {
                releaseLock();
            }
        }

        public RowColumnFieldSettings getDataFieldSettings()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getDataFieldSettings();
            }
            finally
            {
                releaseLock();
            }
        }

        public FieldGroupDef getFieldGroupDef()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getFieldGroupDef();
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Same lock precondition as the other private helpers.
         */
        private String getFormula(
                final com.f1j.util.BasicLocaleInfo localeInfo)
        {
            assert PivotField.this.getGroup().hasLock();
            return getField().getFormula(localeInfo);
        }

        public String getFormula()
        {
            getLock();
            try
            {
                checkDeleted();
                return getFormula(PivotField.this.getGroup().getBasicLocaleInfo(536870912));
            }
            finally
            {
                releaseLock();
            }
        }

        public String getFormulaLocal()
        {
            getLock();
            try
            {
                checkDeleted();
                return getFormula(PivotField.this.getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }

        public FieldSettings getFieldSettings()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getFieldSettings();
            }
            finally
            {
                releaseLock();
            }
        }

        public Item getItem(
                final int index)
            throws com.f1j.util.InvalidIndexException
        {
            getLock();
            try
            {
                checkDeleted();
                // The bound comes from the API getItemCount, which reports 0 when the field has no
                // item list, so every index is rejected in that case.
                if (index < 0 || index >= getItemCount())
                    throw new com.f1j.util.InvalidIndexException();
                return getField().getAbstractItem(index).getItemAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public Item getItem(
                final String itemName)
        {
            getLock();
            try
            {
                checkDeleted();
                // The per-field buffer is refilled on every lookup. This is only sound while the
                // pivot range lock taken above is held.
                PivotField.this.m_tempCB1.init(itemName);
                final AbstractItem abstractItem
                    = getField().getAbstractItem(PivotField.this.m_tempCB1);
                return abstractItem == null ? null : abstractItem.getItemAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getItemCount()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getItemCount();
            }
            // Catch it here, instead of requiring the caller to know about internal exceptions.
            catch (final DataConflictException e)
            {
                return 0;
            }
            finally
            {
                releaseLock();
            }
        }

        public void getLock()
        {
            PivotField.this.getPivotRange().getLock();
        }

        public String getName()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getName().toString();
            }
            finally
            {
                releaseLock();
            }
        }

        public PivotRange.EArea getOrientation()
        {
            getLock();
            try
            {
                checkDeleted();
                // Type 0 is reported for a field in no area. A field with no area object but
                // flagged as in the data area reports 4, and otherwise the area's own type is
                // passed through.
                PivotRange.EArea eArea = PivotRange.EArea.get((short) 0);
                final AreaImpl area = PivotField.this.getArea();
                if (area != null)
                    eArea = PivotRange.EArea.get(area.getType());
                else if (PivotField.this.isInDataArea())
                    eArea = PivotRange.EArea.get((short) 4);
                return eArea;
            }
            finally
            {
                releaseLock();
            }
        }

        public int getPosition()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getPosition();
            }
            finally
            {
                releaseLock();
            }
        }

        public String getSourceName()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getSourceName().toString();
            }
            finally
            {
                releaseLock();
            }
        }

        public Field getSummary(
                final int index)
            throws DataConflictException, com.f1j.util.InvalidIndexException
        {
            getLock();
            try
            {
                checkDeleted();
                if (index < 0 || index >= getField().getSummaryCount())
                    throw new com.f1j.util.InvalidIndexException();
                return getField().getSummary(index).getFieldAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getSummaryCount()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getSummaryCount();
            }
            finally
            {
                releaseLock();
            }
        }

        public SummaryFieldSettings getSummaryFieldSettings()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().getSummaryFieldSettings();
            }
            finally
            {
                releaseLock();
            }
        }

        public void hide()
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().hide();
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isCalculated()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().isCalculated();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isDataField()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().isDataField();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isDeleted()
        {
            getLock();
            try
            {
                return getField().isDeleted();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isGrouped()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().isGrouped();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isInner()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().isInner();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isNumeric()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().isNumeric();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean isSummary()
        {
            getLock();
            try
            {
                checkDeleted();
                return getField().isSummary();
            }
            finally
            {
                releaseLock();
            }
        }

        public void releaseLock()
        {
            PivotField.this.getPivotRange().releaseLock();
        }

        public void setDataFieldSettings(
                final RowColumnFieldSettings settings)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().setDataFieldSettings(settings);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public void setFieldSettings(
                final FieldSettings fieldSettings)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().setFieldSettings((FieldSettingsImpl) fieldSettings);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * The caller holds the lock and has run checkDeleted. The invalid-range check happens here
         * rather than in the public wrappers.
         */
        private void setFormula(
                final String formula,
                final com.f1j.util.BasicLocaleInfo localeInfo)
            throws com.f1j.util.F1Exception
        {
            assert PivotField.this.getGroup().hasLock();
            if (PivotField.this.getPivotRange().isInvalidPivotRange())
                throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
            final ValidationWrapper wrapper = ValidationWrapper.create(
                    PivotField.this.getPivotRange().getPivotGroup(),
                    PivotField.this.getPivotRange().getBook());
            try
            {
                getField().setFormula(formula, localeInfo);
                wrapper.validate();
            }
            finally
            {
                wrapper.finish();
            }
        }

        public void setFormula(
                final String formula)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                setFormula(formula, PivotField.this.getGroup().getBasicLocaleInfo(536870912));
            }
            finally
            {
                releaseLock();
            }
        }

        public void setFormulaLocal(
                final String formula)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                setFormula(formula, PivotField.this.getGroup().getBasicLocaleInfo());
            }
            finally
            {
                releaseLock();
            }
        }

        public void setName(
                final String name)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                if (name == null)
                    throw new InvalidNameException(InvalidNameException.eInvalidFieldName);
                // The duplicate check runs before anything is stored. setName copies the buffer
                // again, so tempName itself is not kept by the field.
                final com.f1j.util.CharBuffer tempName
                    = new com.f1j.util.CharBuffer(name);
                PivotField.this.checkName(tempName);
                getField().setName(tempName);
                // Unlike the other mutators, renaming runs without a ValidationWrapper and only
                // invalidates the range.
                PivotField.this.getPivotRange().invalidate();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSummaryFieldSettings(
                final SummaryFieldSettings settings)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                // Settings are checked before the wrapper is created, so a rejected setting throws
                // without starting a validation pass.
                PivotField.this.checkSummaryFieldSettings(settings);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().setSummaryFieldSettings(settings);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        /**
        * What is the selected page item?
        * @return the one item to show on the page, or null.
        * @exception DataConflictException if the field is not in the page area.
        */
        public Item getPage()
            throws DataConflictException
        {
            getLock();
            try
            {
                checkDeleted();
                final AbstractItem abstractItem = getField().getPage();
                return abstractItem == null ? null : abstractItem.getItemAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        /** Select the specified item name. */
        public void setPage(
                final String itemName)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().setPage(itemName);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public void setPage(
                final Item item)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().setPage(ItemImpl.fromAPI(item));
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Unlike getPage, which lets DataConflictException through, a field outside the page area
         * yields null here.
         */
        public Item[] getPageItems()
            throws DataConflictException
        {
            getLock();
            try
            {
                checkDeleted();
                return ItemImpl.getItemAPIs(getField().getPageItems());
            }
            // Catch it here, instead of requiring the caller to know about internal exceptions.
            catch (final DataConflictException e)
            {
                return null;
            }
            finally
            {
                releaseLock();
            }
        }

        public void setPosition(
                final int fieldIndex)
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                if (PivotField.this.getPivotRange().isInvalidPivotRange())
                    throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                final ValidationWrapper wrapper = ValidationWrapper.create(
                        PivotField.this.getPivotRange(),
                        PivotField.this.getPivotRange().getBook());
                try
                {
                    getField().setPosition(fieldIndex);
                    wrapper.validate();
                }
                finally
                {
                    wrapper.finish();
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public void ungroup()
            throws com.f1j.util.F1Exception
        {
            getLock();
            try
            {
                checkDeleted();
                // A field that is not grouped returns at once, before the invalid-range check, so
                // ungroup on it never throws InvalidPivotRangeException.
                if (getField().isGrouped())
                {
                    if (PivotField.this.getPivotRange().isInvalidPivotRange())
                        throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);
                    final ValidationWrapper wrapper = ValidationWrapper.create(
                            PivotField.this.getPivotRange(),
                            PivotField.this.getPivotRange().getBook());
                    // A grouped field must be a FieldImpl here, or the cast throws
                    // ClassCastException.
                    try
                    {
                        ((FieldImpl) getField()).ungroup();
                        wrapper.validate();
                    }
                    finally
                    {
                        wrapper.finish();
                    }
                }
            }
            finally
            {
                releaseLock();
            }
        }
    }
}
