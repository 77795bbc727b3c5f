/*
 * Represents one pivot-table field backed by a cache field: it owns an ordered item list, its
 * subtotal, drag, autosort, autoshow and page settings, its hit (selection) marks, and its
 * calculated items. Data items come first in m_items and m_subtotalCount subtotal items follow
 * them. updateItems or updateTextGroupItems rebuilds the data items from the cache field's derived
 * items, and subtotalFactory then appends the subtotals. AutoSort reorders items through their new
 * indexes and restores them with unsort. AutoShow borrows the autosort settings to pick the top or
 * bottom N items and then redirects the "shown item" accessors. RWFieldImpl maps reader/writer
 * properties onto the same state, and m_tempCB1, m_tempCB2, m_value and m_formatBuffer are scratch
 * objects reused across calls.
 */
package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.CalcEngine;
import com.f1j.ss.CalcFormula;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.F1PropertyVetoException;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.ListenerMediator;
import com.f1j.util.ListenerMediatorConst;
import com.f1j.util.Locale;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringComparator;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

/**
 * <b>Internal Implementation.</b> Not for client use!
 * Field
 * A Field describes a column in the source database for a PivotTable.
 */

public class FieldImpl extends PivotField implements CacheField.Listener
{
    /**
     * Created on the first getLogger call. The reader/writer adapter below sends to it the
     * exceptions it catches and does not rethrow.
     */
    public static Logger s_logger;
    public static Logger getLogger(){
	if(s_logger == null){
	    s_logger = new Logger();
	}
	return s_logger;
    }
    
    /**
     * Size of m_enabledSubtotals; the kSubtotal constants below are its slot indexes 0 through 10,
     * and subtotalFactory walks the slots in this order.
     */
    static final int kNumCustomSubtotalTypes = 11;

    static final int kSubtotalSum     = 0;
    static final int kSubtotalCounta  = 1;
    static final int kSubtotalAverage = 2;
    static final int kSubtotalMax     = 3;
    static final int kSubtotalMin     = 4;
    static final int kSubtotalProduct = 5;
    static final int kSubtotalCount   = 6;
    static final int kSubtotalStdev   = 7;
    static final int kSubtotalStdevp  = 8;
    static final int kSubtotalVar     = 9;
    static final int kSubtotalVarp    = 10;

    /**
     * Page item index meaning no single page item is selected: setPageItem(int) clears m_pageItem
     * when given this value, and getPageItemIndex returns it while m_pageItem is null.
     */
    public static final int kWantAllPageItems = 0x7ffd;

    // member variables

    private final CharBuffer      m_tempCB1 = new CharBuffer();
    /**
     * Scratch buffers refilled by setPage, addCalculatedItem, deleteCalculatedItem and setFormula;
     * whatever one call leaves in them is overwritten by the next, so no caller may keep them.
     */
    private final CharBuffer      m_tempCB2 = new CharBuffer();
    /**
     * Reused by formatWithSpaces on every call, so the buffer it returns is only valid until the
     * next formatting call on this field.
     */
    private final Value           m_value;
    private final FormatBuffer    m_formatBuffer;

    /**
     * Created lazily by getAutoSort. m_simpleAutoShow is non-null while an autoshow result is
     * applied, and the shown-item accessors then read from it instead of m_items.
     */
    private AutoSort              m_autoSort;
    private AutoShow              m_simpleAutoShow;

    /**
     * Set to true around the sorts run by AutoShow and AutoSort and reset in finally blocks, so
     * they stay true only while a sort is running.
     */
    private boolean               m_doingAutoShowSort;
    private boolean               m_doingAutoSort;
    /**
     * Data items first, then m_subtotalCount subtotal items at the tail; createItem(CacheItem)
     * inserts before the tail and subtotalFactory appends to it.
     */
    private final ItemImpl.Array  m_items;
    /**
     * Chooses what subtotalFactory builds: eCustom makes one subtotal item per enabled slot in
     * m_enabledSubtotals, and eAutomatic makes a single subtotal item.
     */
    private FieldSettings.ESubtotalType   m_subtotalType;
    private boolean[]             m_enabledSubtotals;
    /**
     * Number of trailing subtotal items in m_items; createItem(CacheItem) and getItemCountDirect
     * rely on it matching the list.
     */
    private int                   m_subtotalCount;
    private boolean               m_showAllItems;
    private boolean               m_canDragToRow;
    private boolean               m_canDragToColumn;
    private boolean               m_canDragToPage;
    private boolean               m_canDragToHide;
    private boolean               m_wantAutoSort;
    private boolean               m_wantAutoSortAscending;
    private boolean               m_wantAutoShow;
    private boolean               m_wantAutoShowTopN;
    private boolean               m_isCalcField;
    private boolean               m_wantPageBreaks;
    private boolean               m_isIndented;
    private boolean               m_wantBlankLine;
    private boolean               m_wantsTopSubtotals;
    /**
     * How many items autoshow keeps; the first constructor starts it at 10.
     */
    private int                   m_autoShowCount;
    /**
     * Cached summary indexes in the data area, with -1 meaning no summary. The getters recompute
     * them only when asked to refresh, and the reader sets them directly.
     */
    private int                   m_autoShowFieldIndex;
    private int                   m_autoSortFieldIndex = -1;
    private String                m_subtotalAlias;
    private ValueFormat           m_valueFormat;
    /**
     * Compared with the cache field's clear counter in updateItems; a mismatch means the cache
     * field was cleared, so all items are dropped and rebuilt.
     */
    private int                   m_clearItemsCounter;
    /**
     * Summary flags kept by setHasItemHidingDetail and setHasHiddenItem, which rescan the items
     * before clearing them.
     */
    private boolean               m_hasItemHidingDetail;
    private boolean               m_hasHiddenItem;
    /**
     * True once setHitItems() has marked every item and the null item. Repeated calls skip the
     * work, and items created while it is set get the hit bit as well.
     */
    private boolean 		  m_isHitItems = false;
    
    /**
     * Registers this field as the cache field's listener; sharedDispose releases it.
     */
    private final ListenerMediatorConst m_cacheFieldMediator;

    /**
     * Watches the summary that ranks autoshow; if that summary is removed, the field drops the
     * reference and switches autoshow off rather than keeping a dead summary.
     */
    private ListenerMediator 	  m_autoShowFieldMediator = new ListenerMediator( new Summary.Listener()
    {
	    @Override
	    public void onSummaryRemoved(Summary summary)
	    {
		    // The listener is attached only to this mediator, so the removed summary must be its
		    // current source.
		    assert summary == m_autoShowFieldMediator.getSource();
		    setAutoShowField(null);
		    m_wantAutoShow = false;
	    }
    });
    
    
    /**
     * Same pattern as the autoshow mediator, but for the summary that drives autosort; removal
     * clears it and switches autosort off.
     */
    private ListenerMediator m_autoSortFieldMediator = new ListenerMediator( new Summary.Listener()
    {
	    @Override
	    public void onSummaryRemoved(Summary summary)
	    {
		    assert summary == m_autoSortFieldMediator.getSource();
		    setAutoSortField(null);
		    m_wantAutoSort = false;
	    }
    });
		    
    private final CacheField        m_cacheField;

    /**
     * Selected page item, or null when no single item is selected; getPageItem re-resolves it if
     * it has left m_items.
     */
    private ItemImpl               m_pageItem;

    // member functions

    FieldImpl(PivotRangeImpl pivotRange, CacheField cacheField)
    {
        // Builds a field with default settings derived from the cache field; the reading
        // constructor below sets fewer fields.
        super(pivotRange);

        m_cacheField          = cacheField;
	m_cacheFieldMediator  = new ListenerMediator(this,cacheField);
        m_subtotalCount       = 0;

        // default for fields grouped on a base field is no subtotal,
        // otherwise it is automatic

        final FieldGroup fieldGroup = cacheField.getFieldGroup();
        // A field group with a base cache field means this field is a grouping of another field,
        // which starts with no subtotal; other fields start with an automatic one.
        final CacheField base  = (fieldGroup == null) ? null : fieldGroup.getBase();
	
        if (base != null)
            m_subtotalType = FieldSettings.ESubtotalType.eNone;
        else
            m_subtotalType = FieldSettings.ESubtotalType.eAutomatic;

        m_enabledSubtotals = new boolean[kNumCustomSubtotalTypes];

        m_items = new ItemImpl.Array();

        m_showAllItems    = false;

        // no drag restrictions, if cacheField has no restrictions

        if (!cacheField.hasAreaRestrictions())
        {
            // With area restrictions on the cache field these three flags keep their Java default
            // of false, so row, column and page dragging stay off until set.
            m_canDragToRow    = true;
            m_canDragToColumn = true;
            m_canDragToPage   = true;
        }
        
        m_canDragToHide   = true;
        m_wantAutoSort    = false;
        m_wantAutoSortAscending = true;

        m_wantAutoShow    = false;
        m_wantAutoShowTopN = true;
        // Autoshow defaults to the top 10 items (m_wantAutoShowTopN is true).
        m_autoShowCount   = 10;

        m_isCalcField     = cacheField.isCalculatedField();

        m_wantPageBreaks  = false;
        m_isIndented      = false;
        m_wantBlankLine   = false;
        m_wantsTopSubtotals = false;

        // A grouped field takes its number format from its field group; otherwise it shares the
        // book's default format object, which formatWithSpaces tests by identity.
        if (this.isGrouped())
            m_valueFormat = m_cacheField.getFieldGroup().getValueFormat(this.getBook());
        else
            m_valueFormat = this.getBook().getDefaultValueFormat();

        m_value = new Value();
        m_formatBuffer = new FormatBuffer();
    }

    // constructor taking the field settings;
    // preAllocateCount is a hint how many Items to allocate in advance

    FieldImpl(PivotRangeImpl pivotRange, CacheField cacheField,
        int preAllocateCount, CharBuffer fieldSettings)
    {
        // The reading constructor: it leaves the drag flags, autoshow count and value format
        // unassigned here and starts with no subtotal; preAllocateCount only reserves item
        // capacity.
        super(pivotRange, fieldSettings);

        m_cacheField = cacheField;
	m_cacheFieldMediator = new ListenerMediator(this,cacheField);

        m_subtotalCount    = 0;
        m_subtotalType     = FieldSettings.ESubtotalType.eNone;
        m_enabledSubtotals = new boolean[kNumCustomSubtotalTypes];

        m_items = new ItemImpl.Array();

        m_value = new Value();
        m_formatBuffer = new FormatBuffer();
        m_items.preAllocate(preAllocateCount);
    }

    // append an item; a negative derivedItemIndex creates an item without a cache item
    ItemImpl createItem(int type, int derivedItemIndex, CharBuffer itemSettings)
    {
        // A non-negative derivedItemIndex picks the cache field's derived item; a negative index
        // creates an item without a cache item, which is how subtotal items are made.
        CacheItem derivedItem;

        if (derivedItemIndex >= 0)
            derivedItem = m_cacheField.getDerivedItem(derivedItemIndex);
        else
            derivedItem = null;

        final ItemImpl item = new ItemImpl(this, type, derivedItem, itemSettings);
	// Keeps m_isHitItems truthful: while the whole field is marked hit, a newly added item must be
	// hit as well.
	if(m_isHitItems)
	    item.setHit();
        // Appends at the end, so calls made while reading must add data items before subtotal
        // items, just as subtotalFactory does.
        m_items.add(item);

        return item;
    }

    // create an item for the CacheItem and insert it at the given position
    ItemImpl createItem(CacheItem derivedItem, int replacedItemIndex)
    {
        // Inserts at replacedItemIndex, shifting the item there and those after it one place back.
        final ItemImpl item = new ItemImpl(this, derivedItem);
	if(m_isHitItems)
	    item.setHit();
        m_items.insert(item, replacedItemIndex);

        return item;
    }

    // create an item; insert it before the subtotals
    ItemImpl createItem(CacheItem derivedItem)
    {
        // Example: 12 items of which 2 are subtotals gives index 10, just ahead of the first
        // subtotal item.
        final int replacedItemIndex = m_items.getSize() - m_subtotalCount;

        return createItem(derivedItem, replacedItemIndex);
    }

    /**
     * Appends subtotal items at the end of m_items. The existing ones must be removed first;
     * updateItems and updateTextGroupItems call removeSubtotals before this. With eNone nothing is
     * appended and m_subtotalCount stays at the 0 left by removeSubtotals.
     */
    void subtotalFactory()
    {
        if (m_subtotalType == FieldSettings.ESubtotalType.eCustom)
        {
            m_subtotalCount = 0;

            for (int i = 0; i < kNumCustomSubtotalTypes; i++)
            {
                if (m_enabledSubtotals[i])
                {
                    // Each enabled slot becomes one subtotal item whose type comes from
                    // ItemImpl.convertFieldSubToItemSub. For example, with Sum and Max enabled,
                    // two items are appended in slot order and the count becomes 2.
                    createItem(ItemImpl.convertFieldSubToItemSub(i), -1, null);
                    ++m_subtotalCount;
                }
            }
        }
        else if (m_subtotalType == FieldSettings.ESubtotalType.eAutomatic)
        {
            m_subtotalCount = 1;

            // An automatic subtotal is a single item of type 1 with no cache item.
            createItem(1, -1, null);
        }
    }

    // Mutable overrides

    @Override
	public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        // Creates an empty counterpart attached to the destination copies of the pivot range and
        // cache field; sharedCopy then fills in the state.
        return new FieldImpl(
            (PivotRangeImpl)getPivotRange().getDstCopy(copyInfo),
            (CacheField)m_cacheField.getDstCopy(copyInfo)
        );
    }

    @Override
	public void sharedCopy(final Const ct, CopyInfo copyInfo)
    {
        FieldImpl other = (FieldImpl)ct;

        // Items are copied first so that the page item can later be mapped to its destination copy
        // through copyInfo.
        m_items.copy(other.m_items, copyInfo);

        m_subtotalType = other.m_subtotalType;
        // Copies the values instead of sharing the array, so later subtotal edits on either field
        // do not affect the other.
        System.arraycopy(other.m_enabledSubtotals, 0, m_enabledSubtotals, 0, kNumCustomSubtotalTypes);
        m_subtotalCount = other.m_subtotalCount;
        m_showAllItems = other.m_showAllItems;
        m_canDragToRow = other.m_canDragToRow;
        m_canDragToColumn = other.m_canDragToColumn;
        m_canDragToPage = other.m_canDragToPage;
        m_canDragToHide = other.m_canDragToHide;

        m_wantAutoSort = other.m_wantAutoSort;
        m_wantAutoSortAscending = other.m_wantAutoSortAscending;

        m_wantAutoShow = other.m_wantAutoShow;
        m_wantAutoShowTopN = other.m_wantAutoShowTopN;
        m_isCalcField = other.m_isCalcField;
        m_wantPageBreaks = other.m_wantPageBreaks;
        m_isIndented = other.m_isIndented;
        m_wantBlankLine = other.m_wantBlankLine;
        m_wantsTopSubtotals = other.m_wantsTopSubtotals;
        m_autoShowCount = other.m_autoShowCount;

        m_autoShowFieldIndex = other.m_autoShowFieldIndex;
        m_autoSortFieldIndex = other.m_autoSortFieldIndex;
        m_subtotalAlias = other.m_subtotalAlias;

        // The value format is mapped through copyInfo instead of being shared with the source.
        m_valueFormat = other.m_valueFormat.getDstCopy(copyInfo);

        m_clearItemsCounter = other.m_clearItemsCounter;
        m_hasItemHidingDetail = other.m_hasItemHidingDetail;
        m_hasHiddenItem = other.m_hasHiddenItem;
        m_isHitItems = other.m_isHitItems;

        // Copying the mediators makes this copy watch the destination counterparts of the source's
        // autoshow and autosort summaries.
        m_autoShowFieldMediator.copy(other.m_autoShowFieldMediator, copyInfo);
        m_autoSortFieldMediator.copy(other.m_autoSortFieldMediator, copyInfo);
        
        super.sharedCopy(other, copyInfo);

        // The page item is resolved to its destination copy; null stays null, meaning no single
        // page item is selected.
        m_pageItem = (other.m_pageItem == null) ? null : (ItemImpl)other.m_pageItem.getDstCopy(copyInfo);
    }

    @Override
	protected void sharedDispose()
    {
	// Detaches all three listener mediators so that the cache field and the summaries stop calling
	// back into a disposed field.
	m_cacheFieldMediator.dispose();
	m_autoShowFieldMediator.dispose();
	m_autoSortFieldMediator.dispose();
    }

    /**
     *  Some selection modes require selecting all items.  This
     *  convenience method does this.
     */
    @Override
    void setHitItems()
    {
	// Marks every item, then the null item, and sets the flag. Once the flag is set, later calls
	// only check the marks in an assertion block.
	if(!m_isHitItems){
	    int index = getNumItems();
	    while (index-- > 0){
		getItem(index).setHit();
	    }
	    getNullItem().setHit();
            m_isHitItems = true;
	}else{
	    // With assertions enabled, this checks that the cached flag still matches the items' hit
	    // bits.
	    assert new Debug.AssertBlock()
	    {
		    @Override
		    protected void run()
		    {
			int index = getNumItems();
			while (index-- > 0)
			    assert getItem(index).isHit();
			assert getNullItem().isHit();
		    }
	    }.result();
	}
    }

    /**
     *  Clears all items' hit bits.
    */
    @Override
    void clearHitItems()
    {
        // The flag is reset before the items, so later code cannot treat the field as fully hit
        // while bits are being cleared; the null item is cleared too.
        m_isHitItems = false;
        final int numItems = getNumItems();
        int itemIndex = numItems;
        while(itemIndex-- > 0){
	    getItem(itemIndex).clearHit();
        }
        getNullItem().clearHit();
    }

    //return true if all items of this field are hit
    @Override
    boolean isHitAllItems(){
	return m_isHitItems;
    }
    
    @Override
    public boolean setHitItems(int selectMode)
    {
	// Returns whether any hit bit was set. The first loop records the first visible item and stops
	// as soon as a second visible one is found, so extraVisible means at least two visible items.
	boolean changed = false;
        final int numItems = getNumItems();
        int firstVisible = -1;
        boolean extraVisible = false;
        int tempIndex = 0;
        // determine if there are multiple visible items.
        for (; tempIndex < numItems && !extraVisible; tempIndex++){
            if (getItem(tempIndex).isVisible()){
                if (firstVisible < 0)
                    firstVisible = tempIndex;
                else
                    extraVisible = true;
            }
        }
        switch (selectMode)
        {
            // The exact values 1, 8, 15 and 31 are matched here before the bitwise default case.
            // With a single visible item, modes 1, 8 and 15 leave nothing hit and return false.
            case 1:
		{
		    // select the first visible item if there are several
		    clearHitItems();
		    if (extraVisible){
			// firstVisible is set whenever extraVisible is true, so this index is valid.
			getItem(firstVisible).setHit();
			changed = true;
		    }
		    break;
		}
            // ----------------------------------------------------------------
            case 8:
                // select the last visible item if there are several
                {
		    clearHitItems();
		    // Scans backwards from the end and marks the first visible item it meets, which is the
		    // last visible item.
		    if (extraVisible){
			int tempIndex2 = numItems;
			while (tempIndex2-- > 0){
			    ItemImpl item = getItem(tempIndex2);
			    if (item.isVisible()){
				item.setHit();
				changed = true;
				break;
			    }
			}
		    }
		    break;
                }
            // ----------------------------------------------------------------
            case 15:
                // select all items if there are several visible ones
                {
		    // Delegates to setHitItems(), which also marks hidden items and the null item, not
		    // just the visible ones.
		    clearHitItems();
		    if (extraVisible){
			setHitItems();
			changed = true;
		    }
		    break;
                }
            // ----------------------------------------------------------------
            case 31:
		// select all items
		clearHitItems();
		// Marks every item whatever the visibility, and reports a change.
		setHitItems();
		changed = true;
		break;
            // ----------------------------------------------------------------
            default:
		{
		    // Other modes are read as bits. With one visible item, that item is hit when the mode
		    // is 0 or bit 0x10 is set. With several visible items, the low four bits pick visible
		    // positions, and a mode whose low bits are 0 hits nothing.
		    clearHitItems();
		    assert firstVisible >= 0:"Field " + getName() + " unexpectedly has no visible items.";
		    if (!extraVisible){
			// a single visible item is selected for mode 0 or when 0x10 is set
			if ((selectMode & 0x10) != 0 || selectMode == 0){
			    clearHitItems();
			    getItem(firstVisible).setHit();
			    changed = true;
			}
		    }else{
			// Visible item 0 is hit if bit 1 is set; the k-th visible item after it, except the
			// last, is hit if bit 2 (k odd) or bit 4 (k even) is set; the last is hit if bit 8 is
			// set. Example: mode 6 with four visible items hits the second and third.
			if ((selectMode & 0xf) != 0){
			    // Select the items according to the parity of the visible items:
			    // 1 selects the first, 2 and 4 alternate for the following ones, 8 selects the last.
			    clearHitItems();
			    // Whether a visible item is hit is decided only when the next visible item is
			    // reached, which is why lastItem trails the loop by one visible item.
			    boolean generalMode = (selectMode & 1) != 0;
			    boolean oddFlag = false;
			    int itemStart = firstVisible;
			    ItemImpl lastItem = getItem(itemStart);
			    for (int tempIndex2 = itemStart+1; tempIndex2 < numItems; ++tempIndex2){
				ItemImpl item = getItem(tempIndex2);
				if (item.isVisible()){
				    if (generalMode){
					lastItem.setHit();
					changed = true;
				    }
				    // Save this item as the last item we saw.
				    lastItem = item;
				    // Select the mode according to the parity of the visible items.
				    generalMode = (selectMode & (oddFlag ? 4 : 2)) != 0;
				    oddFlag = !oddFlag;
				}
			    }
			    // Do the last visible item.
			    if ((selectMode & 8) != 0){
				// The trailing visible item is never hit inside the loop, so bit 8 alone decides
				// it.
				lastItem.setHit();
				changed = true;
			    }
			}
		    }
		    break;
		}
                // ----------------------------------------------------------------
        }

	return changed;
    }

    /**
     *  Check the size of this field before opening a new range
     */
    @Override
    boolean checkItemCount()
    {
        // The same item bound that updateItems enforces with eTooManyItems, applied here to the
        // cache field's item count before a range is opened.
        return (m_cacheField.getNumItems() <= 32500);
    }

    /**
     * Get subtotal type for this field.
     */
    final FieldSettings.ESubtotalType getSubtotalType()
    {
        return m_subtotalType;
    }

    /**
     * Set subtotal type for this field.
     */
    final void setSubtotalType(FieldSettings.ESubtotalType subtotalType)
    {
        // Only stores the type; the subtotal items change at the next subtotalFactory, which runs
        // from updateItems or updateTextGroupItems.
        m_subtotalType = subtotalType;
    }

    /**
     * Get subtotal count for this field.
     */
    final int getSubtotalCount()
    {
        return m_subtotalCount;
    }

    /**
     * Set subtotal count for this field.
     */
    final void setSubtotalCount(int subtotalCount)
    {
        // Must match the number of trailing non-data items, because insertion positions and
        // getItemCountDirect are computed from it.
        m_subtotalCount = subtotalCount;
    }

    /**
     * Return whether one of the custom subtotals is enabled for this field.
     */
    final boolean isSubtotalEnabled(int subtotalType)
    {
        // The slot must be one of the kSubtotal constants, 0 through 10.
        assert subtotalType >= 0 && subtotalType < kNumCustomSubtotalTypes;

        return m_enabledSubtotals[subtotalType];
    }

    /**
     * Set custom subtotal to enabled for this field.
     */
    final void setSubtotalEnabled(int subtotalType, boolean enabled) throws InvalidArgumentException
    {
        assert subtotalType >= 0 && subtotalType < kNumCustomSubtotalTypes;

        // Enabling a slot is refused while the cache holds any item formulas; disabling is not
        // checked, so a slot can be turned off at any time.
        if (enabled &&
             getPivotRange().getCache().getItemFormulaCount() > 0)

            throw new InvalidArgumentException(InvalidArgumentException.eNoCustomTotalsAndCalcItems);
        m_enabledSubtotals[subtotalType] = enabled;
    }

    /**
     * Return whether this field has any custom subtotals.
     */
    final boolean hasCustomSubtotal()
    {
        // Looks only at the slot flags, whatever m_subtotalType is; wantsCustomSubtotals also
        // requires eCustom.
        for (int i = 0; i < kNumCustomSubtotalTypes; i++)
            if (m_enabledSubtotals[i])
                return true;

        return false;
    }

    void setAutoShowField(Summary autoShowField)
    {
	// Setting the source through the mediator also starts watching for removal of the summary;
	// passing null stops watching.
	m_autoShowFieldMediator.setSource(autoShowField);
    }

    void setAutoSortField(Summary autoSortField)
    {    
	m_autoSortFieldMediator.setSource(autoSortField);
    }

    boolean hasAutoShowField()
    {
	return m_autoShowFieldMediator.hasSource();
    }

    boolean hasAutoSortField()
    {
	return m_autoSortFieldMediator.hasSource();
    }

    Summary getAutoShowField()
    {
	return (Summary)m_autoShowFieldMediator.getSource();
    }

    Summary getAutoSortField()
    {
	return (Summary)m_autoSortFieldMediator.getSource();
    }

    /**
     * Get #items autoshow should show
     */
    final int getAutoShowCount()
    {
        return m_autoShowCount;
    }

    /**
     * Set #items autoshow should show
     */
    final void setAutoShowCount(int autoShowCount)
    {
        m_autoShowCount = autoShowCount;
    }

    /**
     * Get summary index used for autoshow
     */
    final int getAutoShowFieldIndex(boolean refresh)
    {
        // Without refresh the cached index is returned as is, for example a value set by the
        // reader. The else belongs to the inner if, so a refresh sets -1 when there is no autoshow
        // summary and otherwise looks the summary up in the data area.
        if (refresh)
            if (!hasAutoShowField())
                m_autoShowFieldIndex = -1;
            else
                m_autoShowFieldIndex = this.getPivotRange().getDataArea().getSummaryIndex(getAutoShowField());

        return m_autoShowFieldIndex;
    }

    /**
     * Get summary index used for autosort
     */
    final int getAutoSortFieldIndex(boolean refresh)
    {
        // Same rules as getAutoShowFieldIndex, applied to the autosort summary.
        if (refresh)
            if (!hasAutoSortField())
                m_autoSortFieldIndex = -1;
            else
                m_autoSortFieldIndex = this.getPivotRange().getDataArea().getSummaryIndex(getAutoSortField());

        return m_autoSortFieldIndex;
    }

    /**
     * Set summary index used for autoshow
     */
    final void setAutoShowFieldIndex(int autoShowFieldIndex)
    {
        m_autoShowFieldIndex = autoShowFieldIndex;
    }

    /**
     * Set summary index used for autosort
     */
    final void setAutoSortFieldIndex(int autoSortFieldIndex)
    {
        m_autoSortFieldIndex = autoSortFieldIndex;
    }

    /**
     * Set subtotal alias
     */
    final void setSubtotalAlias(String subtotalAlias)
    {
        m_subtotalAlias = subtotalAlias;
    }

    /**
     * Get subtotal alias
     */
    final String getSubtotalAlias()
    {
        return m_subtotalAlias;
    }

    /**
     * Return true if this field wants to be autosorted.
     */
    final boolean wantAutoSort()
    {
        return m_wantAutoSort;
    }

    /**
     * Return true if this field wants to be autosorted ascending.
     */
    final boolean wantAutoSortAscending()
    {
        return m_wantAutoSortAscending;
    }

    /**
     * Return true if this field wants to be autoshown.
     */
    final boolean wantAutoShow()
    {
        return m_wantAutoShow;
    }

    /**
     * Return true if this field wants to autoshow top N items.
     */
    final boolean wantAutoShowTopN()
    {
        return m_wantAutoShowTopN;
    }

    /**
     * Return true if this field is a calculated field.
     */
    final boolean isCalcField()
    {
        return m_isCalcField;
    }

    /**
     * Return true if this field wants its pagebreaks to be shown.
     */
    final boolean wantPageBreaks()
    {
        return m_wantPageBreaks;
    }

    final boolean isDoingAutoShowSort()
    {
        return m_doingAutoShowSort;
    }

    final boolean isDoingAutoSort()
    {
        return m_doingAutoSort;
    }

    final void setShowAllItems(boolean showAllItems)
    {
        // For a grouped field whose base field is in this pivot range, the flag is written to the
        // base field. showAllItems reads it from the same place, so a base field and its groupings
        // share one setting.
        if (isGrouped())
        {
            final CacheField base = this.getCacheField().getFieldGroup().getBase();

            if (base != null)
            {
                final FieldImpl fieldBase = getPivotRange().findField(base);

                if (fieldBase != null)
                {
                    fieldBase.m_showAllItems = showAllItems;
                    return;
                }
            }
        }

        m_showAllItems = showAllItems;
    }

    final void setCanDragToRow(boolean canDragToRow)
    {
        m_canDragToRow = canDragToRow;
    }

    final void setCanDragToColumn(boolean canDragToColumn)
    {
        m_canDragToColumn = canDragToColumn;
    }

    final void setCanDragToPage(boolean canDragToPage)
    {
        m_canDragToPage = canDragToPage;
    }

    final void setCanDragToHide(boolean canDragToHide)
    {
        m_canDragToHide = canDragToHide;
    }

    final void setWantAutoSort(boolean wantAutoSort)
    {
        m_wantAutoSort = wantAutoSort;
    }

    final void setWantAutoSortAscending(boolean wantAutoSortAscending)
    {
        m_wantAutoSortAscending = wantAutoSortAscending;
    }

    final void setWantAutoShow(boolean wantAutoShow)
    {
        m_wantAutoShow = wantAutoShow;
    }

    final void setWantAutoShowTopN(boolean wantAutoShowTopN)
    {
        m_wantAutoShowTopN = wantAutoShowTopN;
    }

    final void setIsCalcField(boolean isCalcField)
    {
        m_isCalcField = isCalcField;
    }

    final void setWantPageBreaks(boolean wantPageBreaks)
    {
        m_wantPageBreaks = wantPageBreaks;
    }

    final void setDoingAutoShowSort(boolean doingAutoShowSort)
    {
        m_doingAutoShowSort = doingAutoShowSort;
    }

    final void setDoingAutoSort(boolean doingAutoSort)
    {
        m_doingAutoSort = doingAutoSort;
    }

    final boolean isIndented()
    {
        return m_isIndented;
    }

    final boolean wantBlankLine()
    {
        return m_wantBlankLine;
    }

    final boolean wantsTopSubtotals()
    {
        return m_wantsTopSubtotals;
    }

    final boolean wantsCustomSubtotals()
    {
        // True only when custom subtotals are selected and subtotal items have actually been built
        // for them.
        return m_subtotalCount > 0 && m_subtotalType == FieldSettings.ESubtotalType.eCustom;
    }

    final void setIsIndented(boolean isIndented)
    {
        m_isIndented = isIndented;
    }

    final void setWantBlankLine(boolean wantBlankLine)
    {
        m_wantBlankLine = wantBlankLine;
    }

    final void setWantsTopSubtotals(boolean wantsTopSubtotals)
    {
        m_wantsTopSubtotals = wantsTopSubtotals;
    }

    @Override
    void finishRead()
    {
        // Runs after reading and derives the two summary flags from the data items, leaving out
        // the trailing subtotals. It only turns flags on: hidden detail counts for items that are
        // not missing, and hidden items count regardless of missing.
        final int count = this.getItemCountDirect();

        for (int i = 0; i < count; i++)
        {
            final ItemImpl item = this.getItem(i);

            if (item.hasHiddenDetail() && !item.isMissing() && !this.hasItemHidingDetail())
                this.setHasItemHidingDetail(true);

            if (item.isHidden() && !this.hasHiddenItem())
                this.setHasHiddenItem(true);
        }
    }
    /**
     * Raw number value formatString.
     */
    @Override
    final ValueFormat getValueFormat(boolean isFromCacheField)
    {
        // With isFromCacheField set on a grouped field, the group's format is fetched from the
        // field group again; otherwise the field's own stored format is returned.
        return (isFromCacheField && this.isGrouped()) ?
            m_cacheField.getFieldGroup().getValueFormat(this.getBook()) : m_valueFormat;
    }

    /**
     * Raw number value formatString.
     */
    @Override
    final ValueFormat getValueFormat()
    {
        return this.getValueFormat(false);
    }

    /**
     * Raw number value formatString.
     */
    final void setValueFormat(ValueFormat valueFormat)
    {
        m_valueFormat = valueFormat;
    }
    
    CharBuffer formatWithSpaces(
                 double value,
                 boolean suggestFormat)
    {
        // The number goes into the shared m_value and is formatted into the shared m_formatBuffer.
        m_value.setValue(value);

        ValueFormat valueFormat = getValueFormat();
        
        // if the field has the default format, suggest a sensible standard format for the value
        if (suggestFormat && valueFormat == this.getBook().getDefaultValueFormat())
        {
            // Suggestions replace only the book's default format object itself. Example: 0.5 picks
            // standard format 19, 3.0 picks 14 because its remainder by 1.0 is 0, and 2.5 picks 22
            // because IEEEremainder gives 0.5.
            if (value < 1.0)
                valueFormat = this.getBook().getStyleSheetImpl().getStandardValueFormat(19);
            else if (Math.IEEEremainder(value, 1.0) == 0.0)
                valueFormat =  this.getBook().getStyleSheetImpl().getStandardValueFormat(14);
            else
                valueFormat =  this.getBook().getStyleSheetImpl().getStandardValueFormat(22);
        }

        valueFormat.format(
            this.getGroup(),
            m_value,
            m_formatBuffer);

        return m_formatBuffer.getBufferWithSpaces();
    }

    ItemImpl getFirstItem()
    {
        // Reads m_items directly and ignores autoshow; getFirstShownItem is the autoshow-aware
        // form.
        return m_items.get(0);
    }

    ItemImpl getFirstShownItem()
    {        
        return (m_simpleAutoShow == null) ? m_items.get(0) : m_simpleAutoShow.getItem(0);
    }

    ItemImpl getLastShownVisibleItem()
    {
        // Starts at the last shown item before the subtotals: with 8 shown items and 1 subtotal, i
        // starts at 6. It then steps back over hidden items and stops if getShownItem returns
        // null.
        int i = this.getNumShownItems() - (this.getSubtotalCount() + 1);

        ItemImpl lastShownVisibleItem = this.getShownItem(i);

        while (lastShownVisibleItem != null && lastShownVisibleItem.isHidden())
        {
            lastShownVisibleItem = this.getShownItem(--i);
        }
        
        return lastShownVisibleItem;
    }

    boolean wantsCountAsDefault()
    {
        final CacheField cacheField = getCacheField();
        // Fields whose cache holds strings or dates prefer a count-type summary by default.
        return (cacheField.hasString() || cacheField.hasDate());
    }

    ItemImpl getPageItem()
    {
        ItemImpl pageItem = null;

        // Only meaningful for a field in the page area.
        assert (getArea() == getPivotRange().getPageArea());

        // If the stored item is no longer in m_items, the item now at the stored item's legacy new
        // index is returned instead.
        if (m_pageItem != null)
            if (findItem(m_pageItem) < 0) //item is no longer in the field, look it up by its index
                pageItem = getItem(m_pageItem.getLegacyNewIndex());
            else
                pageItem = m_pageItem;

        return pageItem;
    }

    void setPageItem(final ItemImpl pageItem) throws DataConflictException
    {
        // Null is accepted and means no single item is selected; a non-null item must be one of
        // this field's items.
        if (pageItem != null && findItem(pageItem) == -1)
            throw new DataConflictException(DataConflictException.eNotAnItem); //the item could not be found

        m_pageItem = pageItem;
    }

    void setPageItem(int i) throws DataConflictException
    {
        // Any other index must address an existing item; the item is then checked by
        // setPageItem(ItemImpl).
        if (i == kWantAllPageItems)
            m_pageItem = null;
        else
            this.setPageItem(this.getItem(i));
    }

    int getPageItemIndex()
    {
        // The index returned is the item's legacy new index, which need not equal its current
        // position in m_items.
        return (m_pageItem == null) ?
            kWantAllPageItems :
            m_pageItem.getLegacyNewIndex();
    }

    // return the item which has the given index.
    ItemImpl getItem(final int index)
    {
        return m_items.get(index);
    }

    ItemImpl getShownItem(final int index)
    {        
        // With autoshow applied, indexes count only the shown items (plus subtotals), not the full
        // item list.
        return (m_simpleAutoShow == null) ? m_items.get(index) : m_simpleAutoShow.getItem(index);
    }
    
    int findItem(CharBuffer itemName)
    {
        return m_items.findByName(itemName);
    }

    // move the item at i_fromItemPosition to j_toItemPosition
    void moveItem(int j_toItemPosition, int i_fromItemPosition)
    {
        // The target position counts positions after the removal: in A B C D, moveItem(3, 0)
        // removes A, giving B C D, and then inserts it at 3.
        final ItemImpl item_ = this.getItem(i_fromItemPosition);
        m_items.delete(i_fromItemPosition, 1);
        m_items.insert(item_, j_toItemPosition);
    }

    CharBuffer superGetName()
    {
        // Returns the stored name, which may be null, whereas getName falls back to the cache
        // field's name.
        return super.getName();
    }

    boolean hasItemHidingDetail()
    {
        return m_hasItemHidingDetail;
    }

    void setHasItemHidingDetail(boolean hasItemHidingDetail)
    {
        // A request to switch the flag off is checked first: the items are scanned backwards, and
        // if any still has hidden detail the flag stays true. Setting it to true, or writing false
        // when it is already false, is stored directly.
        if (m_hasItemHidingDetail && !hasItemHidingDetail)
        {
            int i = this.getNumItems();

            do
            {
                if (--i < 0)
                {
                    m_hasItemHidingDetail = hasItemHidingDetail;
                    return;
                }
            }
            while (!m_items.get(i).hasHiddenDetail());

            hasItemHidingDetail = true;
        }

        m_hasItemHidingDetail = hasItemHidingDetail;
    }

    boolean hasHiddenItem()
    {
        return m_hasHiddenItem;
    }

    void setHasHiddenItem(boolean hasHiddenItem)
    {
        // Same rule as setHasItemHidingDetail: the flag switches off only when no item in the list
        // is hidden.
        if (m_hasHiddenItem && !hasHiddenItem)
        {
            int i = this.getNumItems();

            do
            {
                if (--i < 0)
                {
                    m_hasHiddenItem = hasHiddenItem;
                    return;
                }
            }
            while (!m_items.get(i).isHidden());

            hasHiddenItem = true;
        }

        m_hasHiddenItem = hasHiddenItem;
    }

    FieldImpl.AutoSort getAutoSort()
    {
        // Created once and kept, so its m_values from the last sort stay readable through
        // getValue.
        if (m_autoSort == null)
            m_autoSort = this.new AutoSort();

        return m_autoSort;
    }

    CacheField getCacheField()
    {
        return m_cacheField;
    }

    /**
     * get ItemImpl corresponding to CacheItem item
     * This may be slow
     */

    private ItemImpl findCacheItem(CacheItem item, boolean findByKeyIfAny)
    {
        // A linear scan. It matches the item's own CacheItem by identity; with findByKeyIfAny it
        // also accepts a candidate whose key is the same object, or equal and of the same class,
        // which lets text groups pair items across cache fields.
        Object key = item.getKey();

        final int numItems = this.getNumItems();
        for (int i = 0; i < numItems; i++)
        {
            final ItemImpl fieldItem = m_items.get(i);
            final CacheItem candidate = fieldItem.getCacheItem();

            if (candidate == item)
                return fieldItem;

            if (findByKeyIfAny)
            {
                final Object candidateKey = candidate.getKey();
                // Two null keys count as equal here because the first comparison is by reference.
                if (key == candidateKey ||
                    key != null && candidateKey != null && key.getClass() == candidateKey.getClass() && key.equals(candidateKey))
                    return fieldItem;
            }
        }

        return null;
    }

    ItemImpl findCacheItem(CacheItem item)
    {
        return this.findCacheItem(item, false);
    }

    int getNumItems()
    {
        return m_items.getSize();
    }

    int getNumShownItems()
    {
        return (m_simpleAutoShow == null) ? m_items.getSize() : m_simpleAutoShow.getNumItems();
    }

    int getNumVisibleItems() throws DataConflictException
    {
        int visibleItems = 0;
        // Counts non-hidden data items; getItemCount leaves out subtotals and may first build the
        // items of a field outside any area.
        int i = this.getItemCount();

        while (--i >= 0)
        {
            if (!this.getItem(i).isHidden())
                ++visibleItems;
        }

        return visibleItems;
    }

    void removeSubtotals()
    {
        // Removes non-data items wherever they are. The scan runs backwards so that a removal does
        // not shift items not yet visited, and the count is reset to 0.
        int j = this.getNumItems();

        while (--j >= 0)
        {
            final ItemImpl itemImplTorpedo = m_items.get(j);
            if (!itemImplTorpedo.isData())
            {
                m_items.remove(itemImplTorpedo);
            }
        }

        m_subtotalCount = 0;
    }

    /**
     * Sets itemImpl.indirectItem in the parent's items, used by AutoShow for quick access
     */
    void setIndirectCacheRefs()
    {
        // For each item with a cache item, stores it on the list entry at the cache item's legacy
        // new index, so getIndirectItem(cacheIndex) later maps a cache index to its field item in
        // one step.
        int i = this.getNumItems();
        while (--i >= 0)
        {
            final ItemImpl itemImpl = m_items.get(i);
            final CacheItem cacheItem = itemImpl.getCacheItem();

            // items without a cache item (subtotals) are skipped
            if (cacheItem != null)
                ((ItemImpl)m_items.getObject(cacheItem.getLegacyNewIndex())).setIndirectItem(itemImpl);
        }
    }

    ItemImpl getIndirectItem(int cacheItemIndex)
    {
        return ((ItemImpl)m_items.getObject(cacheItemIndex)).getIndirectItem();
    }

    ItemImpl getIndirectShownItem(int cacheItemIndex)
    {        
        // With autoshow applied, the lookup uses the autoshow table, where cache indexes of items
        // that are not shown hold null.
        return (m_simpleAutoShow == null) ?
            m_items.get(cacheItemIndex).getIndirectItem() :
            m_simpleAutoShow.getIndirectItem(cacheItemIndex);
    }

    void markItemsUnused()
    {
        // updateTextGroupItems calls this before reconciling the derived items, so those it does
        // not mark used again can be told apart.
        m_items.setNewIndexToUnused();
    }

    void resetNameReferenceFlags()
    {
        for (int i = 0; i < m_items.getSize(); i++)
            this.getItem(i).setIsNameReferenceTarget(false);
    }

    void compactItems()
    {
        // Called after updateItems has set orphaned slots to null, and before subtotalFactory
        // appends the subtotals.
        m_items.compact(0);
    }

    void updateItems() throws DataConflictException
    {
        this.updateItems(false);
    }

    void updateItems(boolean addAllItems) throws DataConflictException
    {
	// The item set is about to change, so the "whole field hit" flag can no longer be trusted.
	m_isHitItems = false;
        // a general standard format is replaced by the cache field's format
        if (this.getValueFormat().isStandard() && this.getValueFormat().getStandardIndex() == 0)
        {
            // A field still on general standard format (index 0) takes a clone of the cache
            // field's format, registered with the style sheet through addIfNew.
            final ValueFormat valueFormat = this.getCacheField().getValueFormat();

            if (valueFormat != null)
                this.setValueFormat(
                      this.getBook().getStyleSheetImpl().addIfNew(
                          valueFormat.clone(this.getBook().getNullCopyInfo())));
        }

        // A field outside any area keeps no items unless it has calculated items or addAllItems
        // forces a build; because of the short-circuit, an empty field stays empty here.
        if (!addAllItems && this.getArea() == null)
        {
            if (this.getNumItems() == 0 || !this.hasCalculatedItems())
            {
                m_items.clear();
                return;
            }
        }

        final int numCacheItems = this.getCacheField().getNumDerivedItems();
        if (numCacheItems > 32500)
            throw new DataConflictException(DataConflictException.eTooManyItems);

        final CacheField cacheField = this.getCacheField();
        final boolean isLabelFieldGroup = cacheField.isLabelFieldGroup();

        // Text groupings follow their base field's item order, so they are rebuilt by a separate
        // routine.
        if (cacheField.getFieldGroup() instanceof TextFieldGroup)
        {
            this.updateTextGroupItems();
        }
        else
        {
            // A changed clear counter means the cache field dropped its items, so every existing
            // item is discarded.
            if (m_clearItemsCounter != this.getCacheField().getClearItemsCounter())
            {
                m_items.clear();
                m_clearItemsCounter = this.getCacheField().getClearItemsCounter();
            }

            // Captured before subtotals are removed; only a build from nothing is sorted, so later
            // updates keep the user's order.
            final boolean isFirstBuild = m_items.getSize() == 0;

            // After this every remaining item has a cache item, which the assertion in the loop
            // below depends on.
            removeSubtotals();

            // Indexed by cache item legacy new index; the true entries are cache items that
            // already have a field item.
            final boolean[] itemFound = new boolean[numCacheItems];

            int origItemLoop = m_items.getSize();
            for (int i = 0; i < origItemLoop; i++)
            {
                assert (this.getItem(i).getCacheItem() != null);

                final ItemImpl itemImplTrace = this.getItem(i);
                final CacheItem cacheItemTrace = itemImplTrace.getCacheItem();

                // Items whose cache item is flagged unused, or uninitialized in a label group, are
                // nulled out here and dropped by compactItems.
                if (cacheItemTrace.isUnusedIndexFlag() || (isLabelFieldGroup && cacheItemTrace.isUninitializedIndexFlag()))
                {
                    // remove orphaned ItemImpl from old update cycle
                    m_items.setObject(i, null);
                }
                else
                {
                    itemFound[cacheItemTrace.getLegacyNewIndex()] = true;
                    // An item stays in the list but is marked missing while its cache item is not
                    // used by the source data.
                    itemImplTrace.setIsMissing(cacheItemTrace.isUnused());
                }

                itemImplTrace.setUsed();
            }

            // Each cache item without a field item gets a new one. Because subtotals were removed,
            // createItem(CacheItem) appends it at the end.
            for (int i = 0; i < numCacheItems; i++)
            {
                if (!itemFound[i])
                {
                    final CacheItem cacheItemTmp = cacheField.getDerivedItem(i);
                    final ItemImpl itemImplOld = createItem(cacheItemTmp);
                    itemImplOld.setIsMissing(cacheItemTmp.isUnused());
                    itemImplOld.setIsCalcItem(cacheItemTmp.isCalculated());
                    itemImplOld.setUsed();
                }
            }

            // Label field groups keep their cache order even on the first build.
            if (isFirstBuild && !this.getCacheField().isLabelFieldGroup())
                m_items.sort();

            // The order matters: compaction removes the null slots first, and the subtotals are
            // then appended behind the data items.
            compactItems();
            subtotalFactory();
        }
    }

    void updateTextGroupItems() throws DataConflictException
    {
        // Rebuilds the items of a text-grouped field by following its base field. The base field
        // must be in this pivot range, which is asserted.
        final boolean firstBuild = m_items.getSize() == 0;

        removeSubtotals();

        final CacheField cacheField = this.getCacheField();
        final FieldGroup fieldGroup = cacheField.getFieldGroup();

        assert (fieldGroup instanceof TextFieldGroup);

        final CacheField base = fieldGroup.getBase();
        final FieldImpl fieldBase = this.getPivotRange().findField(base);
        assert (fieldBase != null);

        // add items for all items of the base field
        final int numBaseItems = fieldBase.getItemCount();

        // Base items are visited in order. A base item with no matching item here, found by cache
        // item or equal key, gets a new item at the base position i, using this field's equivalent
        // cache item when one exists.
        for (int i = 0; i < numBaseItems; i++)
        {
            final ItemImpl item = fieldBase.getItem(i);
            final CacheItem cacheItem = item.getCacheItem();
            // in the first build no existing items are compared.

            final ItemImpl itemIndirect = (firstBuild) ? null : this.findCacheItem(cacheItem, true);

            // On the first build no search is done, so every base item creates an item at its own
            // position.
            if (itemIndirect == null)
            {
                // either firstBuild or item was not found
                CacheItem cacheItemEx = (firstBuild) ? null : cacheField.findEquivalentItem(cacheItem);

                if (cacheItemEx == null)
                    // getting here means firstBuild or no equivalent item exists
                    cacheItemEx = cacheItem;

                this.createItem(cacheItemEx, i);
            }
        }

        // set the old indices to unused
        this.markItemsUnused();

        // compare cacheItems and field items
        final int numDerivedItems = cacheField.getNumDerivedItems();

        // Reconciles against the derived items: existing items get their missing flag refreshed
        // and their cache item marked used, and new items are created.
        for (int i = 0; i < numDerivedItems; i++)
        {
            final CacheItem derivedItem = cacheField.getDerivedItem(i);
            ItemImpl itemImplDerived = this.findCacheItem(derivedItem);

            if (itemImplDerived == null)
            {
                // A new group item is inserted where its first member string item sits, so the
                // group appears in place of its members instead of at the end.
                if (derivedItem instanceof CacheGroupString)
                {
                    // insert the group at the position of its first string item
                    final CacheItem stringItem = ((CacheGroupString)derivedItem).getItem(0);
                    final ItemImpl itemImplStringItem = this.findCacheItem(stringItem, true);

                    assert (itemImplStringItem != null);

                    itemImplDerived = this.createItem(derivedItem, this.findItem(itemImplStringItem));
                }
                else
                {
                    // Other new derived items go in before the subtotals.
                    itemImplDerived = this.createItem(derivedItem);
                }
            }
            else
            {
                itemImplDerived.setIsMissing(derivedItem.isUnused());
                derivedItem.setUsed();
            }
            itemImplDerived.setUsed();
        }

        compactItems();
        subtotalFactory();
    }

    // find the visible data item matching the given value, return its index or -1.
    // an error value with the same error code matches.
    int findItem(Value val)
    {
        // Searches only visible data items, in list order, and returns the first match. The match
        // depends on the cache item's type and on the value after the text-to-number conversion
        // below.
        final Group group = this.getPivotRange().getGroup();
        final StringComparator comparator = Locale.getStringComparator(group);

        CharBuffer stringToFind =  val.getCharBuffer(group);

        boolean isNumber = val.isNumber();

        boolean isError = val.isError();
        final boolean isEmpty = val.isEmpty();
        boolean isBool = val.isLogical();
        boolean wasString = false;
        boolean isDate = false;

        double valDouble = val.m_nNumber;
        long valDateAsLong = 0L;

        try
        {
            // Text that parses as a number is compared as that number, date, error or logical, and
            // wasString makes the finally block reset the caller's Value type.
            if (val.isText())
            {
                if (val.stringToNumber(
                    group,
                    stringToFind,
                    null))
                {
                    isNumber = val.isNumber();
                    isError = val.isError();
                    isBool = val.isLogical();
                    valDouble = val.m_nNumber;
                    wasString = true;
                }
            }

            // A number that is a valid date is also turned into a date long, so that it can match
            // CacheDateTime items.
            if (isNumber && DateTime.isValidDate(valDouble))
            {
                valDateAsLong = CacheDateTime.getDateLongFromDouble(
                    group,
                    valDouble);

                isDate = true;
            }

            int i = 0;
            while (i < m_items.getSize())
            {
                final ItemImpl itemImpl = m_items.get(i);

                // An item with an alias is matched by its alias name only. Other items are
                // compared by cache item type; an empty value matches the first item whose cache
                // item is none of the listed types.
                if (itemImpl.isData() && !itemImpl.isHidden())
                {
                    // first compare the names
                    if (itemImpl.hasAlias())
                    {
                        final CharBuffer aliasCompareAs = itemImpl.getName();

                        if (comparator.compare(
                            aliasCompareAs.getChars(),
                            aliasCompareAs.length(),
                            stringToFind.getChars(),
                            stringToFind.length(),
                            true)
                             == 0)
                            return i;
                    }
                    else
                    {
                        final CacheItem cacheItem = itemImpl.getCacheItem();

                        // if its a string, compare it
                        if (cacheItem instanceof CacheString)
                        {
                            final CharBuffer toCompareAs = cacheItem.getValueAsCharBuffer(group);

                            if (comparator.compare(
                                toCompareAs.getChars(),
                                toCompareAs.length(),
                                stringToFind.getChars(),
                                stringToFind.length(),
                                true) == 0)
                                return i;
                        }
                        // its a date, compare dates
                        else if (cacheItem instanceof CacheDateTime)
                        {
                            if (isDate)
                            {
                                final long dateAsLong =
                                    ((CacheDateTime)cacheItem).getValueAsDateLong();

                                if (valDateAsLong == dateAsLong)
                                    return i;
                            }
                        }
                        // otherwise compare numbers
                        else if (cacheItem instanceof CacheDouble)
                        {
                            // After conversion, m_nNumber holds the parsed number, so text such as
                            // a numeral can match a CacheDouble item.
                            if (isNumber && val.m_nNumber == cacheItem.getValueAsDouble())
                                return i;
                        }
                        // if its an error, compare.
                        else if (cacheItem instanceof CacheError)
                        {
                            // Error items store their code as an Integer key, which is compared
                            // with the numeric value.
                            if (isError && (val.m_nNumber == ((Integer)cacheItem.getKey()).intValue()))
                                return i;
                        }
                        // otherwise compare logicals
                        else if (cacheItem instanceof CacheBool)
                        {
                            // Any nonzero number counts as true when compared with a CacheBool
                            // item.
                            if (isBool && (( val.m_nNumber != 0.0 ) == (((CacheBool)cacheItem).getValueAsBoolean())))
                                return i;
                        }
                        else if (isEmpty) // if we had a blank, and cacheItem is not something else, we can assume a match
                        {
                            return i;
                        }

                        // For grouped fields the field group maps the value to its derived item;
                        // this runs even when the type comparison above failed, so a value inside
                        // a group's range matches that group's item.
                        if (isGrouped())
                        {
                            final CacheItem groupCacheItem = this.getCacheField().getFieldGroup().findDerivedItem(val, group);
                            if (groupCacheItem != null && groupCacheItem.equals(cacheItem))
                                return i;
                        }
                    }
                }
                ++i;
            }
        }
        finally
        {
            if (wasString)
                // stringToNumber may have changed type to number, we must change it back.
                val.setType((short) 2);
        }

        return -1;
    }

    void deleteItem(ItemImpl item)
    {
        // Looks the item up by identity in the list before deleting that one slot.
        int i = m_items.find(item);

        m_items.delete(i, 1);
    }

    /**
     * Adds a calculated item to the cache field and returns the matching item of this field.
     * @param formulaText may start with '='
     */
    public ItemImpl putCalculatedItem(CharBuffer newName, CharBuffer formulaText, BasicLocaleInfo blocaleinfo) throws F1Exception
    {

    // With assertions enabled, this repeats the preconditions that addCalculatedItem enforces with
    // exceptions.
    assert new Debug.AssertBlock()
    {
	@Override
	protected void run()
	{
		// no custom subtotals, no complex summaries
	    for (int i = 0; i < getPivotRange().getCache().getFieldCount(); i++)
	    {
		assert (getSubtotalCount() == 0 || getSubtotalCount() == 1 && getSubtotalType() == FieldSettings.ESubtotalType.eAutomatic);
	    }

	    final DataArea dataArea = getPivotRange().getDataArea();

	    for (int i = 0; i < dataArea.getSummaryCount(); i++)
	    {
			final Summary summaryA = dataArea.getSummary(i);
			final short typeA = summaryA.getType();
			assert (typeA != 2 && typeA <= 7);
			final FieldImpl firstSummaryBase = summaryA.getBase();
			// the summary base field must not be in an area
			assert (firstSummaryBase.getArea() == null);

			for (int j = i + 1; j < dataArea.getSummaryCount(); j++)
			    assert (firstSummaryBase != dataArea.getSummary(j).getBase());
	    }
	}
    }.result();

	// The name source is borrowed from the pivot range and must be released, which the finally
	// block does even when parsing or validation throws.
	final PTNameSource nameSource = this.getPivotRange().getSetPTNameSource(null);

        try
        {
            final int numPTFields = getPivotRange().getFieldCount();

            // Finds the first field that uses autoshow, or autosort with a summary. After the
            // loop, i < numPTFields means such a field exists.
            int i = 0;
            while (i < numPTFields)
            {
                FieldImpl ptField = this.getPivotRange().getField(i);

                if ((ptField.wantAutoShow() || (ptField.wantAutoSort() && ptField.getAutoSortField() != null)))
                    break;

                ++i;
            }

            final CalcEngine ce = this.getBook().getCalcEngine();
            final CacheField cacheField = m_cacheField;            

            // parse '=Formula` or 'Formula'
            if (formulaText.charAt(0)=='=')
                formulaText = formulaText.substring(1);

            nameSource.setLimitField(cacheField);
            
            // Parsing records the names the formula refers to in nameSource, and those names are
            // checked below.
            CalcFormula cf = ce.parse(
                formulaText,
                this.getBook(),
                nameSource,
                null,
                blocaleinfo);


            // item index references are not allowed while a field is autoshown or autosorted
            if (i < numPTFields)
                for (int j = 0; j< nameSource.getNameCount(); ++j)
                {
                    // While some field is autoshown or autosorted, a formula may not refer to
                    // items by index; names that failed to resolve are not checked.
                    final PTName name = nameSource.getName(j);
                    
                    if (!name.isNameError() && name.isItem() && name.isItemIndex())
                        throw new DataConflictException(DataConflictException.eItemFormulaWithIndexName);
                }

            // The cache field stores the formula item; the new item is then looked up by name in
            // this field, and the assertion requires it to exist.
            m_cacheField.putCalculatedItem(newName, cf, nameSource, blocaleinfo);

            final int newItemIndex = this.findItem(newName);
            
            assert (newItemIndex != -1);

            return this.getItem(newItemIndex);
        }
        finally
        {
            this.getPivotRange().releaseNameSource(nameSource);
        }
    }

    /**
     * Delete the calculated item
     * @param deletedItemName must exist
     */
    public void deleteCalculatedItem(CharBuffer deletedItemName) throws F1Exception
    {
    	final ItemImpl deletedItem;

        // Callers must pass the name of an existing calculated item; the public String overload
        // checks this and throws before getting here.
        assert (findItem(deletedItemName) != -1);
        
        deletedItem = this.getItem(findItem(deletedItemName));
        assert (deletedItem.isCalcItem());

        final PTNameSource nameSource = this.getPivotRange().getSetPTNameSource(null);

        try
        {
            m_cacheField.deleteCalcItem(deletedItem.getCacheItem(), nameSource);
        }
        finally
        {
            this.getPivotRange().releaseNameSource(nameSource);
        }
    }

    /**
     * @param i start exclusive
     * @return the next Item which has a CacheItem that is not missing
     * or return -1;
     */
    int getNextEssentialDataMemberIndex(final int i)
    {
        // Pass -1 to search from the start. An item qualifies if it is visible or the target of a
        // name reference, is not missing, and has a cache item; -1 means none is left.
        for (int j = i + 1; j < this.getNumItems(); j++)
        {
            final ItemImpl item = this.getItem(j);

            if ((!item.isHidden() || item.isNameReferenceTarget()) && !item.isMissing() && item.getCacheItem() != null)
                return j;
        }

        return -1;
    }

    // returns the i-th visible data item
    // return null if there is none.
    ItemImpl getVisibleItemByIndex(final int i)
    {
        // Counts qualifying items from 0. Example: with qualifying items at positions 0 and 2, i =
        // 1 skips the first and returns the item at position 2. A negative i or too large an i
        // returns null.
        int accumulatedVisibleItems = 0;

        for (int j = 0; j < m_items.getSize(); j++)
        {
            final ItemImpl item = m_items.get(j);
            if (!item.isHidden() && !item.isMissing() && item.getCacheItem() != null)
            {
                final int visibleItems = accumulatedVisibleItems++;
                if (i == visibleItems) accumulatedVisibleItems = visibleItems;
                else continue;

                return item;
            }
        }

        return null;
    }

    /**
     * get the visible data item relative to i
     * @param i must specify an item in the range
     * @param relativePosition
     * @return null indicates that the item was not found.
     */
    ItemImpl getVisibleDataItemByRelativeIndex(final ItemImpl i, int relativePosition)
    {
        // Starts from the item's legacy new index, which must be its current position. It walks
        // forward for positive offsets and backward for negative ones, counting only qualifying
        // items; -2 returns the second qualifying item before it.
        int j = i.getLegacyNewIndex();
        assert (0 != relativePosition);

        if (0 <= relativePosition)
        {
            while ((++j) < m_items.getSize())
            {
                final ItemImpl item = m_items.get(j);
                if (!item.isHidden() && !item.isMissing() && item.getCacheItem() != null)
                {
                    --relativePosition;

                    if (0 == relativePosition)
                        return item;

                }
            }
        }
        else
        {
            while ((--j)>= 0)
            {
                final ItemImpl item = m_items.get(j);
                if (!item.isHidden() && !item.isMissing() && item.getCacheItem() != null)
                {
                    ++relativePosition;

                    if (0 == relativePosition)
                        return item;

                }
            }
        }

        return null;
    }

    void doSimpleAutoShow()
    {
        // Without autoshow nothing happens here, so a previous AutoShow stays in place until
        // resetSimpleAutoShow.
        if (this.wantAutoShow())
            m_simpleAutoShow = this.new AutoShow();
    }

    void resetSimpleAutoShow()
    {
        m_simpleAutoShow = null;
    }

    // Field overrides
    @Override
	final boolean showAllItems()
    {
        // Reads the flag from the base field for groupings, matching where setShowAllItems writes
        // it.
        if (isGrouped())
        {
            final CacheField base = this.getCacheField().getFieldGroup().getBase();

            if (base != null)
            {
                final FieldImpl fieldBase = getPivotRange().findField(base);
                if (fieldBase != null)
                    return fieldBase.m_showAllItems;
            }
        }

        return m_showAllItems;
    }
    
    @Override
	final boolean canDragToRow()
    {
        return m_canDragToRow;
    }

    @Override
	final boolean canDragToColumn()
    {
        return m_canDragToColumn;
    }

    @Override
	final boolean canDragToPage()
    {
        return m_canDragToPage;
    }

    @Override
	final boolean canDragToHide()
    {
        return m_canDragToHide;
    }

    @Override
	boolean isCalculated()
    {
        return (this.isCalcField());
    }

    @Override
	boolean isGrouped()
    {
        return (this.getCacheField().isGrouped());
    }

    @Override
	boolean isNumeric()
    {
        return (!this.getCacheField().hasString());
    }
    
    @Override
	public CharBuffer getName ()
    {
        CharBuffer result = super.getName();
        if (result == null)
            result = m_cacheField.getName();
                    
        return result;
    }

    @Override
	public CharBuffer getSourceName()
    {
        return this.getCacheField().getName();
    }
    
    @Override
	int findItem(AbstractItem item)
    {
        return m_items.find(item);
    }

    @Override
	boolean canDragToArea(AreaImpl area)
    {
        // On top of the inherited checks, a field with calculated items may not go to an area of
        // type 3, and a failed check counts as a refusal.
        boolean canDragToAreaVar = super.canDragToArea(area);

        // fields with calculated items cannot be dragged to area type 3
        if (canDragToAreaVar && area.getType() == 3)
        {
            try
            {
                canDragToAreaVar = !this.hasCalculatedItems();
            }
            catch (DataConflictException e)
            {
                canDragToAreaVar = false;
            }
        }

        return canDragToAreaVar;
    }
    
    @Override
	void checkCanAddCalculatedItem() throws DataConflictException
    {
        this.getCacheField().checkCanAddCalculatedItem();
    }
    
    @Override
    void resetIndexes()
    {
        super.resetIndexes();
        // Resets this field's index state, then makes each item's new index equal to its position.
        m_items.setNewIndexToIdentity();
    }
    
    /**
     * Marks the field as in use, so it is kept when unused fields are dropped.
     */
    void setUsed()
    {
        setUsedIndexFlag();
    }

    @Override
    void setUsed(PivotRangeImpl pivotRange)
    {
        // Marks the field's value format as used with its indexer.
        m_valueFormat.hitIndexer();
    }

    void ungroup() throws F1Exception
    {
        assert (this.isGrouped());
        // Delegates to the cache field; the field must be grouped.
        m_cacheField.ungroup(true);
    }
    
    void ungroup(final AbstractItem.Array p_items) throws F1Exception
    {
        // At least two items are needed: null is an invalid argument, and zero or one item cannot
        // be ungrouped. The items' cache items are collected and passed to the cache field.
        if (p_items == null)
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        
        final int count = p_items.getSize();
        if (count <= 1)
            throw new SelectionException(SelectionException.eCannotUngroup);
        
        final CacheItem.Array cacheItems = new CacheItem.Array();
        
        for (int i=0; i<count; ++i)
        {
            final ItemImpl item = (ItemImpl)p_items.get(i);
            cacheItems.add(item.getCacheItem());
        }
        
        this.getCacheField().ungroup(cacheItems);
    }
    
    @Override
    AbstractItem getPage() throws DataConflictException
    {
        // Null means no single page item is selected.
        if (this.getArea() != this.getPivotRange().getPageArea())
            throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
        
        final ItemImpl item = this.getPageItem();
        
        return (item == null) ? null : (AbstractItem)item;
    }
    
    @Override
    void setPage(String pageName) throws DataConflictException
    {
        // Resolution order: an item with this name becomes the page item; otherwise the page
        // area's "all" text selects kWantAllPageItems; otherwise the current page item is renamed
        // to pageName, and an error is thrown when there is none. An item named like the "all"
        // text takes precedence.
        final PageArea pageArea = this.getPivotRange().getPageArea();
        
        if (this.getArea() != pageArea)
            throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
        
        if (pageName == null || pageName.length() == 0)
            throw new DataConflictException(DataConflictException.eNoNullName);
        
        final boolean stringIsAll = pageArea.getStrAll().equalsString(pageName);
        int itemIndex = this.findItem(m_tempCB1.init(pageName));
        
        final ItemImpl item = this.getPageItem();
        
        if (itemIndex == -1)
        {
            if (stringIsAll)
                itemIndex = kWantAllPageItems;
            else if (item == null)
                throw new DataConflictException(DataConflictException.eNotAnItem); //the item could not be found
            else //Rename the current page item
                item.setName(new CharBuffer(pageName));
        }
        
        // In the rename case itemIndex is still -1, so the selection is left alone and only the
        // name changes.
        if (itemIndex != -1)
            this.setPageItem(itemIndex);
        
        // The range is invalidated after each successful call, including renames.
        this.getPivotRange().invalidate();
    }
    
    @Override
    void setPage(ItemImpl item) throws DataConflictException
    {
        if (this.getArea() != this.getPivotRange().getPageArea())
            throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
        
        this.setPageItem(item);
        this.getPivotRange().invalidate();
    }
    
    /**
     * get all visible, not missing page items
     */
    @Override
    AbstractItem.Array getPageItems() throws DataConflictException
    {
        // Returns visible, non-missing data items in list order; subtotals are left out because
        // getItemCount excludes them.
        if (this.getArea() != this.getPivotRange().getPageArea())
            throw new DataConflictException(DataConflictException.eFieldNotInPageArea);
        
        final AbstractItem.Array items = new AbstractItem.Array();
        final int numItems = this.getItemCount();
        
        for (int i=0; i<numItems; ++i)
        {
            final ItemImpl item = this.getItem(i);
            
            if (!item.isHidden() && !item.isMissing())
                items.add(item);
        }
        
        return items;
    }
    
    //assures consistency of this and its target cache
    @Override
    ItemImpl addCalculatedItem(String name, String formulaText, BasicLocaleInfo blocaleinfo) throws F1Exception
    {
        // The caller must hold the group lock. The strings are copied into the shared scratch
        // buffers, which putCalculatedItem receives.
        assert (this.getGroup().hasLock());
        m_tempCB1.init(name);
        m_tempCB2.init(formulaText);
        
        // no custom subtotals are allowed together with calculated items
        for (int i = 0; i < this.getPivotRange().getCache().getFieldCount(); i++)
        {
            final FieldImpl field = this.getPivotRange().getField(i);
            
            if (field.getSubtotalCount() != 0)
                if (field.getSubtotalCount() != 1 || field.getSubtotalType() != FieldSettings.ESubtotalType.eAutomatic)
                    throw new InvalidArgumentException(InvalidArgumentException.eNoCustomTotalsAndCalcItems);
        }
        
        final DataArea dataArea = this.getPivotRange().getDataArea();
        
        final int numSummaries = dataArea.getSummaryCount();
        for (int i = 0; i < numSummaries; i++)
        {
            final Summary summaryA = dataArea.getSummary(i);
            
            final short typeA = summaryA.getType();
            // Summary type 2 and types above 7 are rejected along with calculated items.
            if (typeA == 2 || typeA > 7)
                throw new InvalidArgumentException(InvalidArgumentException.eNoComplexSummariesAndCalcItems);
            
            final FieldImpl summaryBase = summaryA.getBase();
            
            // if one of the summaries' base fields is in an area,
            // no calculated item is allowed
            if (summaryBase.getArea() != null)
                throw new InvalidArgumentException(InvalidArgumentException.eTwiceEnteredFieldsAndCalcItems);
            
            // Rejects the request when a later summary shares this summary's base field.
            for (int j = i + 1; j < dataArea.getSummaryCount(); j++)
                if (summaryBase == dataArea.getSummary(j).getBase())
                    throw new InvalidArgumentException(InvalidArgumentException.eTwiceEnteredFieldsAndCalcItems);
        }
        
        return this.putCalculatedItem(m_tempCB1, m_tempCB2, blocaleinfo);
    }
    
    @Override
    void deleteCalculatedItem(String name) throws F1Exception
    {
        m_tempCB1.init(name);
        // The name must name an existing calculated item, otherwise a generic invalid-argument
        // error is thrown before deletion.
        final int itemIndex = findItem(m_tempCB1);
        if (itemIndex == -1 || !getItem(itemIndex).isCalcItem())
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        deleteCalculatedItem(m_tempCB1);
    }
    
    @Override
    int getCalculatedItemCount() throws DataConflictException
    {
        // Counts over data items only, and may first build the items of a field outside any area
        // through getItemCount.
        int count = 0;
        int num = this.getItemCount();
        
        for (int i = 0; i < num; i++)
            if (this.getItem(i).isCalculated())
                ++count;
        
        return count;
    }

    boolean hasCalculatedItems() throws DataConflictException
    {
        // With no items built yet, the answer comes from the cache field instead of the items.
        if (getNumItems() > 0)
            return (getCalculatedItemCount() > 0);
        else
            return m_cacheField.hasCalcItems();
    }
    
    @Override
    ItemImpl getCalculatedItem(int which) throws DataConflictException
    {
        // which is a 0-based rank among calculated items in list order; a rank past the last one
        // returns null.
        int count = 0;
        int num = this.getItemCount();
        
        for (int i = 0; i < num; i++)
        {
            final ItemImpl item = this.getItem(i);
            
            if (item.isCalculated())
            {
                if (which == count)
                    return item;
                
                ++count;
            }
        }
        
        return null;
    }

    @Override
    void applyFieldGroupDef(final FieldGroupDefImpl groupDef) throws F1Exception
    {
        // Grouping requires a cache field that is all dates or all numbers, and a base field with
        // at least one item. By precedence the test reads (neither all dates nor all numbers) or
        // (a base field with no items).
        if (groupDef == null)
            throw new com.f1j.util.InvalidArgumentException();
        
        final CacheField cacheField = this.getCacheField();
        if (!cacheField.allItemsAreDates() && !cacheField.allItemsAreNumbers() || cacheField.isBase() && cacheField.getNumItems() < 1)
            throw new SelectionException(SelectionException.eCannotGroup);
        
        // The definition is applied to this field, and the cache is then marked changed so that
        // its derived items are rebuilt.
        groupDef.get(this);
        this.getPivotRange().getCache().cacheChanged(); //invalidate() does not change the cache!
    }
    
    @Override
    FieldGroupDefImpl createFieldGroupDef()
    {
        // Dates are checked before numbers, and a field that is neither gets null.
        final CacheField cacheField = this.getCacheField();
        FieldGroupDefImpl groupDef = null;
        
        if (cacheField.allItemsAreDates())
            groupDef = (FieldGroupDefImpl)FieldGroupDefImpl.makeDateDefinition(this.getGroup());
        else if (cacheField.allItemsAreNumbers())
            groupDef = (FieldGroupDefImpl)FieldGroupDefImpl.makeNumberDefinition(this.getGroup());
        
        if (groupDef != null)
            groupDef.put(this);
        
        return groupDef;
    }
    
    // the field is a LabelFieldGroup
    @Override
    FieldGroupDefImpl getFieldGroupDef()
    {
        // Only label field groups have a definition. It is filled from the base field when the
        // group has a base field present in the range; a DateFieldGroup yields eDate and any other
        // group eNumeric.
        FieldImpl baseField = this;	
        final CacheField fieldLabel = baseField.getCacheField();
        
        if (!fieldLabel.isLabelFieldGroup())
            return null;
        
        final FieldGroup group = fieldLabel.getFieldGroup();
        
        assert (group != null);
        
        final CacheField cacheFieldBase = group.getBase();
        
        if (cacheFieldBase != null)
            baseField = this.getPivotRange().findField(cacheFieldBase);
        
        final FieldGroupDef.EType groupType =
            (group instanceof DateFieldGroup) ? FieldGroupDef.EType.eDate : FieldGroupDef.EType.eNumeric;
        
        final FieldGroupDefImpl ptGroup = new FieldGroupDefImpl(this.getGroup(), groupType);
        ptGroup.put(baseField);
        
        return ptGroup;
    }
    
    @Override
    String getFormula(BasicLocaleInfo blocaleinfo)
    {
        // Non-calculated fields return null. Otherwise the formula text is produced with a
        // borrowed name source, released in finally.
        if (!this.isCalcField())
            return null;
        
        final CalcField cacheField = (CalcField)this.getCacheField();
        final PTNameSource nameSource = this.getPivotRange().getSetPTNameSource(null);
        
        try
        {
            return cacheField.getFormula().getFormulaText(nameSource, blocaleinfo).toString();
        }
        finally
        {
            this.getPivotRange().releaseNameSource(nameSource);
        }
    }
    
    /**
     * @param newFormulaText the new formula of this calculated field
     */
    @Override
    void setFormula(String newFormulaText, BasicLocaleInfo blocaleinfo) throws F1Exception
    {
        // Replaces the formula by re-entering the calculated field under its cache field's name
        // through the pivot range.
        if (!this.isCalcField())
            throw new DataConflictException(DataConflictException.eFieldNotCalcField);
        
        final CalcField cacheField = (CalcField)this.getCacheField();
        
        this.getPivotRange().putCalculatedField(
            cacheField.getName(),
            m_tempCB1.init(newFormulaText),
            blocaleinfo);
    }
    
    @Override
    FieldSettingsImpl getFieldSettings()
    {
        // Returns a new settings object filled from this field; later edits to it do not affect
        // the field until setFieldSettings.
        final FieldSettingsImpl settings = new FieldSettingsImpl(this.getGroup());
        settings.put(this);
        
        return settings;
    }
    
    @Override
    void setFieldSettings(FieldSettingsImpl settings) throws F1Exception
    {        
        // The settings are rejected before anything is applied when none of their items is
        // visible, including when they hold no items.
        boolean hasWantedItem = false;
        int n = settings.getItemCount();
        
        while (--n >= 0)
        {
            hasWantedItem = settings.isVisible(n);
            
            if (hasWantedItem)
                break;
        }
        
        // at least one item must stay visible
        if (!hasWantedItem)
            throw new DataConflictException(DataConflictException.eAllItemsHidden);
        
        settings.get(this);
        this.getPivotRange().invalidate();
    }
    
    @Override
    public AbstractItem getAbstractItem(int position)
    {
        // Integer.MAX_VALUE selects the field's null item; other positions index m_items,
        // including subtotals.
        return (position == Integer.MAX_VALUE) ?
            this.getNullItem() :
            (AbstractItem)this.getItem(position);
    }
    
    @Override
    AbstractItem getAbstractItem(CharBuffer name)
    {
        final int i = this.findItem(name);
        
        return (i == -1) ? null : this.getItem(i);
    }
    
    private int getItemCountDirect()
    {
        // Data item count without building anything, which is why finishRead uses it.
        return this.getNumItems() - this.getSubtotalCount();
    }

    // get number of real items (not subtotals)
    @Override
    int getItemCount() throws DataConflictException
    {
        // items of a field outside any area are built on demand
        if (this.getArea() == null && this.getNumItems() == 0)
            this.updateItems(true);

        return this.getItemCountDirect();
    }


    /**
     * sorts the items of the field by value or by the autosort summary
     */
    class AutoSort
    {

        /**
         * Sort keys indexed by cache item legacy new index, filled from the autosort summary. It
         * is null when there is no autosort summary, in which case getValue must not be called.
         */
        private transient double[] m_values;

        double getValue(int dataItemIndex)
        {
            return m_values[dataItemIndex];
        }

        /**
         * Sort by subtotal
         */

        void sort() throws DataConflictException
        {
            // first get a clean set of indices
            FieldImpl.this.m_items.setNewIndexToIdentity();

            // The cache field's indexes are reset before the summary values are generated into an
            // array sized to the derived items.
            m_values = null;
            if (FieldImpl.this.hasAutoSortField())
            {
                FieldImpl.this.getCacheField().resetIndexes();

                Summary as = FieldImpl.this.getAutoSortField();
                CacheField base0 = as.getBase().getCacheField();
                short type = as.getType();

                m_values = new double[FieldImpl.this.getCacheField().getNumDerivedItems()];

                FieldImpl.this.getPivotRange().generateValues(
                    FieldImpl.this,
                    base0,
                    type,
                    m_values);
            }


            // sort.  descending if !m_wantAutoSortAscending
            FieldImpl.this.setDoingAutoSort(true);
            // The doing-autosort flag is set around the sort and cleared in finally even if the
            // sort throws; the sort descends when ascending is not wanted.
            try
            {
                FieldImpl.this.m_items.sort(!FieldImpl.this.m_wantAutoSortAscending);
            }
            finally
            {
                FieldImpl.this.setDoingAutoSort(false);
            }
        }

        /**
         * shift this back to cacheItem order. O(n)
         */
        void unsort()
        {
            // this walks through all the ItemImpls in the range.  Some
            // set their newIndex to themselves and are skipped.  Others set
            // it to a non-self value.  Here we swap theirs with ourselves
            // if we are non-self (i.e., if we are a sorted index of one of
            // the other Items).  A given cluster of non-self values are
            // all traversed during the one visit to one of the values.
            int j = 0;
            // Walks m_items and sends items back to the position given by getAnyIndex by following
            // cycles. Example: if slots 0, 1, 2 hold X, Y, Z wanting 2, 0, 1, the cycle from slot
            // 0 writes X to 2, Z to 1 and Y to 0 in one pass.
            while (j < FieldImpl.this.m_items.getSize())
            {
                ItemImpl item_ = FieldImpl.this.getItem(j);
                int i = item_.getAnyIndex();
                //i==j if this item is at its desired position, skipped

                if (i != j)
                {
                    for (; ; )
                    {
                        final ItemImpl item = FieldImpl.this.getItem(i);

                        FieldImpl.this.m_items.setObject(i, item_);

                        item_ = item;
                        i = item.getAnyIndex();

                        // A negative index -n-1 stands for position n, so -3 means position 2.
                        if (i < 0)
                            i = -i - 1;

                        if (i == j)
                        {
                            FieldImpl.this.m_items.setObject(j, item_);
                            break;
                        }
                    }
                }

                ++j;
            }
        }
    }

    class AutoShow
    {
        /**
         * m_autoShowItems holds the shown data items and all non-data items in field order.
         * m_indirectShownItems maps a cache item legacy new index to its shown item, or null.
         */
        private transient ItemImpl.Array m_autoShowItems;
        private transient ItemImpl[] m_indirectShownItems;

        /* returns the item at its rank inside the shown items */
        ItemImpl getItem(int i)
        {        
            return m_autoShowItems.get(i);
        }

        int getNumItems()
        {        
            return m_autoShowItems.getSize();
        }

        ItemImpl getIndirectItem(int i)
        {        
            return m_indirectShownItems[i];
        }

        /**
         * selects the items to show: the top (or bottom) m_autoShowCount items,
         * plus items tied with the last shown value
         */
        AutoShow()
        {
            // Borrows the autosort settings: it ranks items by the autoshow summary, marks the
            // first m_autoShowCount eligible items plus ties, restores field order, and collects
            // the marked items. The finally block restores the saved autosort settings.
            AutoSort fieldSort = FieldImpl.this.getAutoSort();

            m_autoShowItems = new ItemImpl.Array();
            m_indirectShownItems = new ItemImpl[FieldImpl.this.m_items.getSize()];

            boolean saveAutoSort = FieldImpl.this.m_wantAutoSort;
            boolean saveAscending = FieldImpl.this.m_wantAutoSortAscending;

            final Summary saveAutoSortFieldAbstractSummary = FieldImpl.this.getAutoSortField();

            // sort by the autoshow summary: descending for the top N, ascending for the bottom N
            FieldImpl.this.m_wantAutoSort = true;
            // Top N sorts descending so that the largest values come first; bottom N sorts
            // ascending.
            FieldImpl.this.m_wantAutoSortAscending = !FieldImpl.this.m_wantAutoShowTopN;
            FieldImpl.this.m_autoSortFieldMediator.setSource(FieldImpl.this.getAutoShowField());

            int showCount = 0;
            double prevValue = Double.NaN;
            ItemImpl itemImpl = null;

            try
            {
                // set new ranks for items
                FieldImpl.this.setDoingAutoShowSort(true);
                // The autoshow-sort flag is cleared here and again in finally, so it stays set
                // only while the sort runs.
                fieldSort.sort();
                FieldImpl.this.setDoingAutoShowSort(false);

                int i;
                // iterate through (post sort) Items and mark the shown ones
                for (i = 0; i < FieldImpl.this.m_items.getSize(); i++)
                {
                    itemImpl = FieldImpl.this.m_items.get(i);

                    if (itemImpl.isData() && !itemImpl.isMissing() && !itemImpl.isHidden())
                    {
                        // stop after the requested count unless the item ties with the previous value
                        if (showCount >= FieldImpl.this.m_autoShowCount && (!FieldImpl.this.hasAutoShowField() || fieldSort.m_values[itemImpl.getCacheItem().getLegacyNewIndex()] != prevValue))
                            break;

                        // Ties with the last kept value extend the list: with a count of 3 and
                        // sorted values 9, 7, 5, 5, 4, four items are shown. Without an autoshow
                        // summary exactly the count is kept, and the initial NaN never equals a
                        // value.
                        if (FieldImpl.this.hasAutoShowField())
                            prevValue = fieldSort.m_values[itemImpl.getCacheItem().getLegacyNewIndex()];

                        // The mark set here is what the second loop tests through
                        // isApplicationIndex.
                        itemImpl.setApplicationIndex(itemImpl.getLegacyNewIndex());
                        ++showCount;
                    }
                }
                // The original order is restored before collecting, so the shown list keeps field
                // order instead of rank order.
                fieldSort.unsort();

                for (i = 0; i < FieldImpl.this.m_items.getSize(); i++)
                {
                    // collect the shown data items and all non-data items in field order
                    itemImpl = FieldImpl.this.m_items.get(i);

                    // Non-data items such as subtotals are kept whatever the ranking.
                    if (itemImpl.isApplicationIndex() || !itemImpl.isData())
                    {
                        m_autoShowItems.add(itemImpl);

                        itemImpl.setLegacyNewIndex(itemImpl.getAnyIndex());

                        if (itemImpl.getCacheItem() != null)
                            m_indirectShownItems[itemImpl.getCacheItem().getLegacyNewIndex()] = itemImpl;
                    }
                }
            }
            catch (DataConflictException e)
            {
                // If the sort fails, the exception is logged when assertions are on and the order
                // is restored; the shown list may then be empty or partial.
                assert Debug.logException(e);
                FieldImpl.this.getAutoSort().unsort();
            }
            finally
            {
                //restore fields
                FieldImpl.this.m_wantAutoSort = saveAutoSort;
                FieldImpl.this.m_wantAutoSortAscending = saveAscending;
                FieldImpl.this.m_autoSortFieldMediator.setSource(saveAutoSortFieldAbstractSummary);
                FieldImpl.this.setDoingAutoShowSort(false);
            }
        }
    }

    // overrides of PivotField
    @Override
	RWPivotField getRWPivotField(RWBase p_parent)
    {
        // Each call returns a new adapter bound to the given parent.
        return new RWFieldImpl(p_parent);
    }

    /**
     * Maps reader/writer field properties onto this field. Properties with no counterpart have
     * setters that do nothing and getters that return fixed values.
     */
    private class RWFieldImpl extends AbstractRW implements RWField
    {
        private RWFieldImpl(RWBase p_parent)
        {
            super(p_parent);
        }

        public int getIndex()
        {
            return FieldImpl.this.getLegacyNewIndex();
        }

        /**
         * Counts data items created through makeItem; each subtotal item sets the subtotal count
         * to total items minus data items, so 5 data items followed by 2 subtotals give 2.
         */
        private int m_numDataItems = 0;

        public int getItemCount()
        {
            return FieldImpl.this.getNumItems();
        }

        public RWItem makeItem(
            int type,
            int indexInCache)
        {
            ItemImpl item = FieldImpl.this.createItem(type, indexInCache, null);

            if ( item.isData() )
                ++m_numDataItems;
            else
                FieldImpl.this.setSubtotalCount(this.getItemCount() - m_numDataItems);

            return item.getRWItem(this);
        }

        public RWItem getItem(int i)
        {
            return ((ItemImpl)FieldImpl.this.getAbstractItem(i)).getRWItem(this);
        }

        // RW view overrides
        public void setAxis(int v)
        {
            // Row, column and page map to the range's areas and values map to data-area
            // membership; any other axis must be "none", which is asserted and otherwise ignored.
            RWArea.Axis a = m_enumAdapterMap.getAdapter(RWArea.Axis.class, v).getEnumValue();
            if (a == RWArea.Axis.axisRow)
                FieldImpl.this.setAreaMember(FieldImpl.this.getPivotRange().getRowArea());
            else
            if (a == RWArea.Axis.axisCol)
                FieldImpl.this.setAreaMember(FieldImpl.this.getPivotRange().getColumnArea());
            else
            if (a == RWArea.Axis.axisPage)
                FieldImpl.this.setAreaMember(FieldImpl.this.getPivotRange().getPageArea());
            else
            if (a == RWArea.Axis.axisValues)
                FieldImpl.this.setInDataArea(true);
            else
                assert a == RWArea.Axis.axisNone;
        }

        public int getAxis()
        {
            // Area membership is checked first, and data-area membership is reported only for a
            // field in none of the row, column or page areas.
            int v;
            AreaImpl f = FieldImpl.this.getArea();
            if (f == FieldImpl.this.getPivotRange().getRowArea())
                v = m_enumAdapterMap.getAdapter(RWArea.Axis.axisRow).getPublishedOrdinal();
            else
            if (f == FieldImpl.this.getPivotRange().getColumnArea())
                v = m_enumAdapterMap.getAdapter(RWArea.Axis.axisCol).getPublishedOrdinal();
            else
            if (f == FieldImpl.this.getPivotRange().getPageArea())
                v = m_enumAdapterMap.getAdapter(RWArea.Axis.axisPage).getPublishedOrdinal();
            else
            if (FieldImpl.this.isInDataArea())
                v = m_enumAdapterMap.getAdapter(RWArea.Axis.axisValues).getPublishedOrdinal();
            else
                v = m_enumAdapterMap.getAdapter(RWArea.Axis.axisNone).getPublishedOrdinal();
            return v;
        }

        public void setIsInDataArea(boolean b)
        {
            FieldImpl.this.setInDataArea(b);
        }

        public boolean isInDataArea()
        {
            return FieldImpl.this.isInDataArea();
        }

        /**
         * This setter and many like it below do nothing, so their paired getters return the same
         * constant whatever was written.
         */
        public void setSubtotalCaption(String p_name)
        {
        }

        public String getSubtotalCaption()
        {
            return null;
        }

        public void setShowDropDowns(boolean p_v)
        {
        }

        public boolean showDropDowns()
        {
            return true;
        }

        public void setHasHiddenLevel(boolean p_v)
        {
        }

        public boolean hasHiddenLevel()
        {
            return false;
        }

        public void setUniqueMemberProperty(String p_idProperty)
        {
        }

        public String getUniqueMemberProperty()
        {
            return null;
        }

        public void setWantCompact(boolean p_v)
        {
        }

        public boolean wantCompact()
        {
            return false;
        }

        public void setAllItemsAreExpanded(boolean p_v)
        {
        }

        public boolean allItemsAreExpanded()
        {
            return false;
        }

        public void setValueFormat(RWValueFormat p_v)
        {
            // The reader's format is converted into a ValueFormat and replaces the field's format.
            FieldImpl.this.setValueFormat(ValueFormat.fromRWValueFormat(p_v));
        }

        public RWValueFormat getValueFormat()
        {
            return (FieldImpl.this.m_valueFormat == null) ? null : FieldImpl.this.m_valueFormat.getRWValueFormat(this);
        }

        public void setWantOutline(boolean p_v)
        {
            FieldImpl.this.setIsIndented(p_v);
        }

        public boolean wantOutline()
        {
            return FieldImpl.this.isIndented();
        }

        public void setWantTopSubtotals(boolean p_v)
        {
            FieldImpl.this.setWantsTopSubtotals(p_v);
        }

        public boolean wantTopSubtotals()
        {
            return FieldImpl.this.wantsTopSubtotals();
        }

        public void setAllowDragToRow(boolean p_v)
        {
            FieldImpl.this.setCanDragToRow(p_v);
        }

        public boolean allowDragToRow()
        {
            return FieldImpl.this.canDragToRow();
        }

        public void setAllowDragToColumn(boolean p_v)
        {
            FieldImpl.this.setCanDragToColumn(p_v);
        }

        public boolean allowDragToColumn()
        {
            return FieldImpl.this.canDragToColumn();
        }

        public void setAllowMultipleItemsSelection(boolean p_v)
        {
        }

        public boolean allowMultipleItemsSelection()
        {
            return false;
        }

        public void setAllowDragToPage(boolean p_v)
        {
            FieldImpl.this.setCanDragToPage(p_v);
        }

        public boolean allowDragToPage()
        {
            return FieldImpl.this.canDragToPage();
        }

        public void setAllowDragToData(boolean p_v)
        {
        }

        public boolean allowDragToData()
        {
            return true;
        }

        public void setAllowDragOff(boolean p_v)
        {
            FieldImpl.this.setCanDragToHide(p_v);
        }

        public boolean allowDragOff()
        {
            return FieldImpl.this.canDragToHide();
        }

        /**
         * Goes through setShowAllItems, so for a grouped field the base field's flag is the one
         * changed.
         */
        public void setWantAllItemsShown(boolean p_v)
        {
            FieldImpl.this.setShowAllItems(p_v);
        }

        public boolean wantAllItemsShown()
        {
            return FieldImpl.this.showAllItems();
        }

        public void setWantBlankRows(boolean p_v)
        {
            FieldImpl.this.setWantBlankLine(p_v);
        }

        public boolean wantBlankRows()
        {
            return FieldImpl.this.wantBlankLine();
        }

        public void setIsServerField(boolean p_v)
        {
        }

        public boolean isServerField()
        {
            return false;
        }

        public void setWantPageBreaks(boolean p_v)
        {
            FieldImpl.this.setWantPageBreaks(p_v);
        }

        public boolean wantPageBreaks()
        {
            return FieldImpl.this.wantPageBreaks();
        }

        public void setWantAutoShow(boolean p_v)
        {
            FieldImpl.this.setWantAutoShow(p_v);
        }

        public boolean wantAutoShow()
        {
            return FieldImpl.this.wantAutoShow();
        }

        public void setWantTopAutoShow(boolean p_v)
        {
            FieldImpl.this.setWantAutoShowTopN(p_v);
        }

        public boolean wantTopAutoShow()
        {
            return FieldImpl.this.wantAutoShowTopN();
        }

        public void setWantNewItemsHidden(boolean p_v)
        {
        }

        public boolean wantNewItemsHidden()
        {
            return false;
        }

        public void setHasMeasureFilter(boolean p_v)
        {
        }

        public boolean hasMeasureFilter()
        {
            return false;
        }

        public void setWantNewItemsInFilter(boolean p_v)
        {
        }

        public boolean wantNewItemsInFilter()
        {
            return true;
        }

        public void setItemPageCount(int p_v)
        {
            // The reader's item page count is the autoshow count.
            FieldImpl.this.setAutoShowCount(p_v);
        }

        public int getItemPageCount()
        {
            return FieldImpl.this.getAutoShowCount();
        }

        public void setSortType(int p_v)
        {
            // Manual switches autosort off; the ascending flag is true only for the ascending
            // type, so descending leaves it false.
            RWField.SortType t = m_enumAdapterMap.getAdapter(RWField.SortType.class, p_v).getEnumValue();
            FieldImpl.this.setWantAutoSort(t != RWField.SortType.manual);
            FieldImpl.this.setWantAutoSortAscending(t == RWField.SortType.ascending);
        }

        public int getSortType()
        {
            // The inverse of setSortType: with autosort off the type is manual whatever the
            // ascending flag holds.
            RWField.SortType t =
                FieldImpl.this.wantAutoSort() ?
                (FieldImpl.this.wantAutoSortAscending() ? RWField.SortType.ascending : RWField.SortType.descending) :
                    RWField.SortType.manual;
            return m_enumAdapterMap.getAdapter(t).getPublishedOrdinal();
        }

        public void setWantDataSourceOrder(boolean p_v)
        {
        }

        public boolean wantDataSourceOrder()
        {
            return false;
        }

        public void setIsNonAutoSortDefault(boolean p_v)
        {
        }

        public boolean isNonAutoSortDefault()
        {
            return false;
        }

        public void setAutoShowRankBy(int p_v)
        {
            FieldImpl.this.setAutoShowFieldIndex(p_v);
        }

        public int getAutoShowRankBy()
        {
            // The index is refreshed from the data area before it is written out.
            return FieldImpl.this.getAutoShowFieldIndex(true);
        }

        public void setWantDefaultSubtotal(boolean p_v)
        {
            // True selects an automatic subtotal and false none. wantDefaultSubtotal also reports
            // true for custom subtotals.
            FieldImpl.this.setSubtotalType(p_v ?
                FieldSettings.ESubtotalType.eAutomatic : FieldSettings.ESubtotalType.eNone);
        }

        public boolean wantDefaultSubtotal()
        {
            return FieldImpl.this.getSubtotalType() != FieldSettings.ESubtotalType.eNone;
        }

        private void setSubtotal(int index, boolean want)
        {
            // Enabling a slot switches the field to custom subtotals; disabling leaves the type
            // unchanged. A refusal from setSubtotalEnabled is logged instead of thrown.
            try
            {
                FieldImpl.this.setSubtotalEnabled(index, want);
                if (want)
                    FieldImpl.this.setSubtotalType(FieldSettings.ESubtotalType.eCustom);
            }
            catch (InvalidArgumentException e)
            {
                getLogger().logException(e);
            }
        }

        public void setWantSumSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalSum, want);
        }

        public boolean wantSumSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalSum);
        }

        public void setWantCountASubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalCounta, want);
        }

        public boolean wantCountASubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalCounta);
        }

        public void setWantAverageSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalAverage, want);
        }

        public boolean wantAverageSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalAverage);
        }

        public void setWantMaxSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalMax, want);
        }

        public boolean wantMaxSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalMax);
        }

        public void setWantMinSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalMin, want);
        }

        public boolean wantMinSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalMin);
        }

        public void setWantProductSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalProduct, want);
        }

        public boolean wantProductSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalProduct);
        }

        public void setWantCountSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalCount, want);
        }

        public boolean wantCountSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalCount);
        }

        public void setWantStdDevSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalStdev, want);
        }

        public boolean wantStdDevSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalStdev);
        }

        public void setWantStdDevPSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalStdevp, want);
        }

        public boolean wantStdDevPSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalStdevp);
        }

        public void setWantVarSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalVar, want);
        }

        public boolean wantVarSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalVar);
        }

        public void setWantVarPSubtotal(boolean want)
        {
            setSubtotal(FieldImpl.kSubtotalVarp, want);
        }

        public boolean wantVarPSubtotal()
        {
            return FieldImpl.this.isSubtotalEnabled(FieldImpl.kSubtotalVarp);
        }

        public void setShowPropertyCell(boolean p_v)
        {
        }

        public boolean showPropertyCell()
        {
            return false;
        }

        public void setShowPropertyTip(boolean p_v)
        {
        }

        public boolean showPropertyTip()
        {
            return false;
        }

        public void setPageItem(int p_index)
        {
            // Expects kWantAllPageItems, not -1, for "no single item"; errors are logged instead
            // of thrown.
            assert (FieldImpl.this.getArea() == FieldImpl.this.getPivotRange().getPageArea());

            try
            {
                FieldImpl.this.setPageItem(p_index);
            }
            catch (DataConflictException e)
            {
                getLogger().logException(e);
            }
        }

        public int getPageItem()
        {
            assert (FieldImpl.this.getArea() == FieldImpl.this.getPivotRange().getPageArea());

            // kWantAllPageItems is reported as -1.
            int index = FieldImpl.this.getPageItemIndex();

            if (index == kWantAllPageItems)
                index = -1;

            return index;
        }

        public void setPageHierarchyIndex(int p_index)
        {
        }

        public int getPageHierarchyIndex()
        {
            return 0;
        }

        public void setPageName(String p_name)
        {
        }

        public String getPageName()
        {
            return null;
        }

        public void setPageCaption(String p_name)
        {
        }

        public String getPageCaption()
        {
            return null;
        }

        public RWPivotArea getAutoSortPivotArea()
        {
            // The summary index is computed as for .xls; a read sets it after this.
            FieldImpl.this.getAutoSortFieldIndex(true);
            return new RWPivotAreaImpl(this);
        }

        // RW classes
        private class RWPivotAreaImpl extends RWPivotArea.Impl
        {
            private RWPivotAreaImpl(RWBase p_parent)
            {
                super(p_parent);
            }

            public void setIsDataOnly(boolean p_v)
            {
            }

            public boolean isDataOnly()
            {
                return false;
            }

            public void setIsOutline(boolean p_v)
            {
            }

            public boolean isOutline()
            {
                return false;
            }

            public void setFieldPosition(int p_pos)
            {
                assert (p_pos == 0);
            }

            /**
             * Reports one reference when an autosort summary index is set and none when it is
             * negative.
             */
            public int getReferenceCount()
            {
                // emulates a single reference to the autosort summary
                int sortIdx = FieldImpl.this.getAutoSortFieldIndex(false);
                return (sortIdx < 0) ? 0 : 1;
            }

            /**
             * Each call returns a fresh reference object whose state is the field's autosort
             * index.
             */
            public RWReference addReference(int p_selector, boolean p_memberSelected)
            {
                // emulates a single reference to the autosort summary
                assert (p_selector == -2);
                assert (!p_memberSelected);
                return new RWReferenceImpl();
            }

            public RWReference getReference(int i)
            {
                assert (i == 0);
                return new RWReferenceImpl();
            }

            // RW classes
            private class RWReferenceImpl implements RWReference
            {
                public int getField()
                {
                    // A fixed field index of -2, matching the selector that addReference asserts.
                    return -2;
                }

                public void setItemIndexCount(int v)
                {
                }

                public int getItemIndexCount()
                {
                    return 1;
                }

                public boolean isSelected()
                {
                    return false;
                }

                public void setCacheIndex(int v)
                {
                    // The reader's cache index is stored as the autosort summary index.
                    FieldImpl.this.setAutoSortFieldIndex(v);
                }

                public int getCacheIndex(int i)
                {
                    // The argument is ignored; the reference has one item index, the autosort
                    // summary index.
                    return FieldImpl.this.getAutoSortFieldIndex(false);
                }

                public void setApplyFlags(int flags)
                {
                }

                public int getApplyFlags()
                {
                    return 0;
                }
            }
        }
    }
    
    @Override
    public void onAddCalcItemEvent() throws F1PropertyVetoException
    {
        // Vetoes adding a calculated item when a field is used more than once in the range.
        final PivotRangeImpl pivot = this.getPivotRange();
        if (pivot.hasFieldUsedMoreThanOnce())
            throw new PropertyVetoException(PropertyVetoException.eFieldUsedMultipleTimes);

        // a field with custom subtotals must enable at least one of
        // sum, counta, max, min, product or count
        final int numFields = pivot.getFieldCount();

        // Every field with custom subtotals must enable at least one of Sum, CountA, Max, Min,
        // Product or Count; enabling only the average or deviation/variance slots vetoes the
        // addition.
        for (int i = 0; i < numFields; i++)
        {
            FieldImpl ptField = pivot.getField(i);

            if (ptField.getSubtotalType() == FieldSettings.ESubtotalType.eCustom)
            {
                if (!ptField.isSubtotalEnabled(kSubtotalSum) &&
                    !ptField.isSubtotalEnabled(kSubtotalCounta) &&
                    !ptField.isSubtotalEnabled(kSubtotalMax) &&
                    !ptField.isSubtotalEnabled(kSubtotalMin) &&
                    !ptField.isSubtotalEnabled(kSubtotalProduct) &&
                    !ptField.isSubtotalEnabled(kSubtotalCount))

                    throw new PropertyVetoException(PropertyVetoException.eCannotUseCustomSubtotals);
            }
        }
    }

    @Override
    public void onAlternateBifValueStorageEvent() throws F1PropertyVetoException
    {
        // items must not have been created yet
        if (m_items.getSize() > 0)
            throw new PropertyVetoException();
    }
    
}
