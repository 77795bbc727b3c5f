/*
 * Describes one rule of a pivot range: a typed selection of part of the report, narrowed by a
 * growable list of filters and an optional extra field, that carries a format or a formula item
 * plus grand-total, header and data flags. Static factories build each kind of rule with preset
 * flags, and createRule picks a factory from a rule type. Cache-based rules keep only a numeric
 * field index until finishRead resolves it through the owning cache. Copies are made in two steps,
 * sharedNewInstance for the final fields and then sharedCopy for the rest, which also keeps filter
 * objects for undo. appliesToLineItems, meetsCriteria, anyMatch and matchesRule test a rule
 * against pivot positions, items or another rule.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.f1j.util.WeightTable;

import java.util.Arrays;

/**
 * Shared, copyable rule object; its fields can only be set up through the static factories because
 * every constructor is private.
 */
public class Rule extends SharedObj {

	/**
	 * Kinds of rule, each tied to a fixed short code returned by value(); the codes run 0x0000 to
	 * 0x0006 and then jump to 0x0010 and 0x0011.
	 */
	public static enum RuleType {
		eTypeNone((short)0x0000),
		eTypeDataItems((short)0x0001),
		eTypeDataArea((short)0x0002),
		eTypePivotRange((short)0x0003),
		eTypeTopLeft((short)0x0004),
		eTypeFieldTitle((short)0x0005),
		eTypeBlankColumnHeader((short)0x0006),
		eTypePositionalFieldTitle((short)0x0010),
		eTypeEmptyArea((short)0x0011);
		
		private final short value;
		private RuleType(short value){
			this.value = value;
		}
		
		public short value(){
			return this.value;
		}
	}
	
	/**
	 * Requires page header, data item
	 * Can be removed
	 */
	public static final int kPositionFirstOfMany = 0x0001;

	/**
	 * Requires page header, line item
	 * Can be removed and odd/even modified
	 */
	public static final int kPositionOdd = 0x0002;

	/**
	 * ditto
	 */
	public static final int kPositionEven = 0x0004;

	/**
	 * ditto
	 */
	public static final int kPositionLastOfMany = 0x0008;
	
	/**
	 * Requires page header, data item, line item
	 * Can be removed
	 * Cannot be modified
	 */
	public static final int kPositionOnly1 = 0x0010;

	// composite types

	/**
	 * Page header
	 */
	public static final int kPositionDefault = 0x0000;

	//* Page header, line item
	public static final int kPositionFirst = kPositionFirstOfMany | kPositionOnly1;

	//* Page header, line item
	public static final int kPositionLast = kPositionLastOfMany | kPositionOnly1;

	//* Page header, line item
	public static final int kPositionMultiple = kPositionOdd | kPositionEven | kPositionFirstOfMany | kPositionLastOfMany;

		// all inclusive

	/**
	 * Page header, data item, line item
	 */
	public static final int kPositionAll = kPositionOdd | kPositionEven | kPositionFirstOfMany | kPositionLastOfMany | kPositionOnly1;

	/**
	 * Sentinel extra field indexes: createRule maps 254 to the pivot range's data field, and 255,
	 * like any negative index, leaves finishRead with no extra field.
	 */
	private static final int kSxRuleDataFieldIndex = 254;
	public static final int kSxRuleUnusedIndex = 255;
	/**
	 * Raw field index kept as read; finishRead turns it into m_extraField only for cache-based
	 * rules.
	 */
	int m_extraFieldIndex;
	
	private final boolean m_bBreakOnElement;
	private final boolean m_bPartial;
	private final RuleType m_eType;
	/**
	 * Starts as (-1, -1, -1, -1) and is read only through getters that assert the rule is partial;
	 * the setters store values without that check.
	 */
	private final TArea m_partialArea;
	/**
	 * Set only by createPositionalFieldTitleRule, together with m_eExtraFieldArea.
	 */
	private int m_extraFieldPos; //TODO see if we can refactor this to a boolean isFirst
	private short m_eExtraFieldArea; //TODO see if we can refactor this to be enum with constructors
	private boolean m_bNoHeader;
	private boolean m_bNoData;
	private boolean m_bRowGrandTotal;
	private boolean m_bColumnGrandTotal;
	/**
	 * Snapshot of the row grand-total flag taken by setData(Format) just before the format is
	 * stored.
	 */
	private boolean m_bGrandRwSav;
	private boolean m_bGrandColSav;
	private boolean m_bCacheBased;
	private boolean m_bIndentedHeading;
	/**
	 * Number of filter slots in use; slots from this count up to the array length are null or
	 * unused.
	 */
	private int m_nFilters = 0;
	/**
	 * Starts with room for two filters and doubles through growFilters when setFilter appends past
	 * the end.
	 */
	private Filter[] m_filters = new Filter[2];
	/**
	 * Filled by sharedCopy during an undo save with the source's filter objects, and read back
	 * from the source during an undo rollback.
	 */
	private Filter[] m_undoFilters;
	private Formula.Item m_formulaItem;
	private Format m_format;
	private int m_area;
	/**
	 * Set to true only by createLineItemRule, the one-argument createDataItemsRule and
	 * createPivotRangeRule.
	 */
	private boolean m_isLabelOrDataSelectionAllowed;
	/**
	 * For cache-based rules this must be a CacheImpl, since finishRead casts it to look up the
	 * extra field.
	 */
	private final AbstractFieldContainer m_fieldContainer;
	private AbstractField m_extraField;
	
	/**
	 * Delegating constructor for rules that never break on element.
	 */
	private Rule(AbstractFieldContainer fieldContainer, 
	        	 boolean bPartial, 
	        	 boolean bCacheBased,
	        	 RuleType eType){
	    this(fieldContainer, bPartial, false, bCacheBased, eType);
	}
	
	/**
	 * The only constructor that assigns the final fields; the partial area starts as an all -1
	 * area.
	 */
	private Rule(AbstractFieldContainer fieldContainer, 
        	 boolean bPartial,
        	 boolean bBreakOnElement,
        	 boolean bCacheBased,
        	 RuleType eType){
	            this.m_fieldContainer = fieldContainer;
            	this.m_bPartial = bPartial;
            	this.m_bBreakOnElement = bBreakOnElement;
            	this.m_bCacheBased = bCacheBased;
            	this.m_eType = eType;
            	this.m_partialArea = new TArea(-1, -1, -1, -1);
	}
	
	/**
	 * Delegating constructor for rules that are neither partial nor breaking on element.
	 */
	private Rule(AbstractFieldContainer fieldContainer,
				 boolean bCacheBased,
				 RuleType type){
		this(fieldContainer, false, bCacheBased, type);
	}
	
	/**
	 * Returns null for eTypeNone, eTypePositionalFieldTitle and eTypeEmptyArea, after the debug
	 * trace when assertions are on. Those types have their own factories.
	 */
	public static Rule createRule(RuleType type, 
								  PivotRangeImpl p, 
								  int extraFieldIndex, 
								  boolean partial, 
								  CacheImpl laog) {
		Rule rule = null;
		   switch (type)
		   {
		      case eTypeBlankColumnHeader:
		         rule = createBlankColumnHeaderRule(p, partial);
		         break;
		      case eTypeDataItems:
		         // A non-null cache turns a data-items request into a cache-based calculated-items
		         // rule that keeps the raw field index for finishRead; partial rules are not
		         // expected here.
		         if (laog != null)
		         {
		            assert !partial;
		            rule = createCalculatedItemsRule(laog);
		            rule.setExtraFieldIndex(extraFieldIndex);
		         }
		         else
		         {
		            rule = createDataItemsRule(p, partial, false);
		         }
		         break;
		      case eTypeDataArea:
		         rule = createDataAreaRule(p, partial);
		         break;
		      case eTypePivotRange:
		         rule = createPivotRangeRule(p);
		         break;
		      case eTypeTopLeft:
		         rule = createTopLeftRule(p, partial);
		         break;
		      case eTypeFieldTitle:
		         // Index 254 selects the data field, so 254 gives p.getDataField() and any other
		         // index, such as 3, gives p.getField(3).
		         assert extraFieldIndex != kSxRuleUnusedIndex;

		         rule = createFieldTitleRule(p, 
		        		 				     extraFieldIndex == kSxRuleDataFieldIndex ? p.getDataField() 
		        		 				    		                           		   : p.getField(extraFieldIndex));
		         break;
		      default:
		         assert Debug.actrace("Unknown rule ruleType " + type);
		         assert Debug.dumpStack();
		         break;
		   }

		   return rule;
	}

	public static Rule createBlankColumnHeaderRule(AbstractFieldContainer pivotRange, boolean partial)
	{
		Rule rule = new Rule(pivotRange, partial, false, RuleType.eTypeBlankColumnHeader);
		
		//TODO why are we setting no data to true?
		rule.setNoData(true);
		return rule;
	}

	public static Rule createLineItemRule(AbstractFieldContainer pivotRange)
	{
		Rule rule = new Rule(pivotRange, false, false, RuleType.eTypeDataItems);
		rule.m_isLabelOrDataSelectionAllowed = true;
		return rule;
	}

	/**
	 * Among the factories shown, this is the only one that makes a cache-based rule; it is also
	 * the only one that sets no-header.
	 */
	public static Rule createCalculatedItemsRule(AbstractFieldContainer pivotRange)
	{
		Rule rule = new Rule(pivotRange, true, RuleType.eTypeDataItems);
		rule.setNoHeader(true);
		return rule;
	}

	public static Rule createDataItemsRule(AbstractFieldContainer pivotRange, boolean partial, boolean bBreakOnElement)
	{
		Rule rule = new Rule(pivotRange, partial, bBreakOnElement, false, RuleType.eTypeDataItems);
		rule.setNoData(true);
		return rule;
	}

	/**
	 * Unlike the three-argument overload, this one always breaks on element and allows label or
	 * data selection.
	 */
	public static Rule createDataItemsRule(AbstractFieldContainer pivotRange)
	{
		Rule rule = new Rule(pivotRange, false, true, false, RuleType.eTypeDataItems);
		rule.m_isLabelOrDataSelectionAllowed = true;
		rule.setNoData(true);
		return rule;
	}
	
	public static Rule createDataAreaRule(AbstractFieldContainer pivotRange, boolean partial)
	{
		return new Rule(pivotRange, partial, false, false, RuleType.eTypeDataArea);
	}

	public static Rule createFieldTitleRule(AbstractFieldContainer pivotRange, PivotField field)
	{
		Rule rule =  new Rule(pivotRange, false, false, RuleType.eTypeFieldTitle);
		rule.m_extraField = field;
		rule.setNoData(true);
		rule.setArea(3);
		return rule;
	}

	public static Rule createPositionalFieldTitleRule(AbstractFieldContainer pivotRange, short fieldArea, int position)
	{
		Rule rule =new Rule(pivotRange, false, false, RuleType.eTypePositionalFieldTitle);
		rule.m_eExtraFieldArea = fieldArea;
		rule.m_extraFieldPos = position;
		return rule;
	}

    public static Rule createEmptyAreaRule(AbstractFieldContainer pivotRange, short fieldArea)
    {
        Rule rule = new Rule(pivotRange, false, false, RuleType.eTypeEmptyArea);
        rule.m_eExtraFieldArea = fieldArea;
        rule.setNoData(true);
        return rule;
    }
    
	public static Rule createTopLeftRule(AbstractFieldContainer pivotRange, boolean partial)
	{
		Rule rule = new Rule(pivotRange, partial, false, RuleType.eTypeTopLeft);
		rule.setNoData(true);
		return rule;
	}

	public static Rule createPivotRangeRule(AbstractFieldContainer p)
	{
		Rule rule = new Rule(p, false, RuleType.eTypePivotRange);
		rule.m_isLabelOrDataSelectionAllowed = true;
		return rule;
	}
	
	/**
	 * True if the extra field has been deleted or any filter reports itself unused; the loop walks
	 * filters from the last one and stops at the first hit.
	 */
	boolean isUnused()
	{
		boolean result = m_extraField != null && m_extraField.isDeleted(); 
		
		for (int i = m_nFilters; !result && i-- > 0; )
		{
			result = m_filters[i].isUnused();			
		}
		
		return result;
	}

	// ====================================================================
	// toggle and set/get methods
	// ====================================================================

	public Mutable sharedNewInstance(CopyInfo info)
	{
		// Only the values fixed at construction are passed here. Every other field is filled in
		// by sharedCopy.
		return new Rule((AbstractFieldContainer)m_fieldContainer.getDstCopy(info), this.m_bPartial, this.m_bBreakOnElement, m_bCacheBased, m_eType);
	}

	/**
	 * The final fields were already set by sharedNewInstance, so the asserts only check that the
	 * source agrees with this copy.
	 */
	public void sharedCopy(Const from, CopyInfo info)
	{
		Rule other = (Rule)from;
		
		assert this.m_bPartial == other.m_bPartial;
		assert this.m_eType == other.m_eType;
		
		// The partial area is final, so its values are copied into this rule's own TArea instead
		// of replacing it.
		this.m_partialArea.copy(other.m_partialArea);
		this.m_extraFieldPos = other.m_extraFieldPos;
		this.m_eExtraFieldArea = other.m_eExtraFieldArea;
		this.m_bNoHeader = other.m_bNoHeader;
		this.m_bNoData = other.m_bNoData;
		this.m_bRowGrandTotal = other.m_bRowGrandTotal;
		this.m_bColumnGrandTotal = other.m_bColumnGrandTotal;
		this.m_bGrandRwSav = other.m_bGrandRwSav;
		this.m_bGrandColSav = other.m_bGrandColSav;
		this.m_bCacheBased = other.m_bCacheBased;
		this.m_bIndentedHeading = other.m_bIndentedHeading;
		// The count is copied first because the loop below fills exactly that many slots of a
		// fresh array that has the source's capacity.
		this.m_nFilters = other.m_nFilters;
		this.m_area = other.m_area;
		this.m_isLabelOrDataSelectionAllowed = other.m_isLabelOrDataSelectionAllowed;

		//Filters
		this.m_filters = new Filter[other.m_filters.length];

		for (int i = 0; i < m_nFilters; ++i)
		{
			// On rollback the filter objects saved in the source's undo array are reused and given
			// the source's current state, so references to those objects stay valid.
			if (info.isUndoRollback())
			{
				this.m_filters[i] = other.m_undoFilters[i];
				this.m_filters[i].copy(other.m_filters[i], info);
			}
			else
			{
				this.m_filters[i] = (Filter)other.m_filters[i].clone(info);

				// On an undo save the source's own filter objects are recorded so that a later
				// rollback can reuse them.
				if (info.isUndoSave())
				{
					m_undoFilters = new Filter[m_nFilters];
					System.arraycopy(other.m_filters, 0, m_undoFilters, 0, m_nFilters);
				}
			}
		}

		m_formulaItem = Helpers.clone(other.m_formulaItem, info);
		m_format = Helpers.clone(other.m_format, info);

		// The superclass copy runs after the rule's own fields and before the container and extra
		// field are checked and mapped to their destination copies.
		super.sharedCopy(from, info);
		
		assert this.m_fieldContainer == other.m_fieldContainer.getDstCopy(info);
				
		this.m_extraField = other.m_extraField == null ? null : (AbstractField)other.m_extraField.getDstCopy(info);
	}

	/**
	 * Always returns false, so no rule ever replaces another through this check.
	 */
	public boolean supersedes(Rule rule)
	{
		// supersession is not handled
		return false;
	}

	/**
	 * Rules flagged no-data never apply. Data rules apply only if every filter accepts the row and
	 * column elements, and pivot-range rules always apply.
	 */
	boolean appliesToLineItems(PivotRangeImpl pivotRange, int rwElement , int colElement )
	{
		if( isNoData() ){
			return false;
		}

		switch( getType() )
		{
			case eTypeDataItems:	// for Cache based range, all rules line item rules are data item rules
			case eTypeDataArea:	// for Cache based range, all rules line item rules are data item rules
			{
				for( int i = 0 ; i < getFilterCount() ; i ++ )
				{
					if( !getFilter( i ).appliesToLineItems( pivotRange, rwElement , colElement  )  )
					{
						return false;
					}
				}
	
				// For a cache-based rule with an extra field, the summary at the element must come
				// from that same cache field.
				if( isCacheBased() && m_extraField != null )
				{
					/*
					** A rule applies to the particular item where it was created.
					** Subtotals and grand totals need special casing.
					** Also note, we can capture lineItems in the filters    
					*/
					
					int element = rwElement;
					RCArea area = null;
											
					// The row element is tried first; if it is -1 or the row area has no data
					// field, the column element and column area are tried the same way.
					if( element == -1 || !(area = pivotRange.getRowArea()).hasDataField() )
					{
						element = colElement;
						area = ( element == -1 || !(area = pivotRange.getColumnArea()).hasDataField() ) ? null : area;	
					}

					// With neither area usable, the rule is checked against the one summary only
					// when there is exactly one; with zero or several summaries it falls through
					// and applies.
					if (null == area)
					{
						final int summaryCount = pivotRange.getDataArea().getSummaryCount();
						if (summaryCount == 1)
						{
							return m_extraField == pivotRange.getDataArea().getSummary(0).getBase().getCacheField();							
						}
					}
					else
					{
						// The data field's offset in the line item gives the summary, whose base
						// cache field must be the extra field.
						LineItem lineItem = area.getLineItem( element );
						Summary summary = (Summary)lineItem.getElement( area.getDataFieldOffset() );

						if( m_extraField != summary.getBase().getCacheField() )
						{
							return false;
						}
					}	
				}
				return true;
			}

			case eTypePivotRange:
			{
				return true;
			}

			default:	// all other rules only apply to the report
			{
				return false;
			}	
		}
	}

	/**
	 * Blank column header and field title rules are the only types excluded here.
	 */
	boolean canApplyToDataOrHeader()
	{
		return m_eType != RuleType.eTypeBlankColumnHeader && m_eType != RuleType.eTypeFieldTitle; 
	}

	/**
	 * Starts from the extra field for a field title rule, then takes the field of the first filter
	 * that is not an item filter or has its header selected; any later such filter is asserted to
	 * name the same field.
	 */
	public AbstractField getField()
	{
		AbstractField field = null;

		switch( m_eType )
		{
			case eTypeFieldTitle:
			{
				assert( m_extraField != null );
				field = m_extraField;
			}break;

			case eTypeNone:
			case eTypeDataItems:
			case eTypeDataArea:
			case eTypePivotRange:
			case eTypeTopLeft:
			case eTypeBlankColumnHeader:
			case eTypePositionalFieldTitle:
			case eTypeEmptyArea: {
			} break;
		}


		for( int i = 0 ; i < getFilterCount() ; i++ )
		{
			Filter filter = getFilter( i );
			if( !filter.isItemFilter() || ((ItemFilter)filter).isHeaderSelected() )
			{
				if( field == null  )
				{
					field = filter.getAbstractField();
					continue;
				}
				// make sure all the fields are the same
				AbstractField abstractField = filter.getAbstractField();
				assert( field == abstractField ) : "can not have multiple selections";
			}
		}
		return field;
	}
	
	public AbstractFieldContainer getFieldContainer() 
	{
		return m_fieldContainer;
	}
	
	public AbstractField getExtraField()
	{
		return m_extraField;
	}
	
	public int getExtraFieldIndex()
	{
		return m_extraFieldIndex;
	}
	
	public short getExtraFieldArea()
	{
		return m_eExtraFieldArea;
	}

	public int getExtraFieldPos() 
	{
		return m_extraFieldPos;
	}
	
	public RuleType getType() 
	{
		return m_eType;
	}
	
	public boolean isLabelOrDataSelectionAllowed()
	{
		return m_isLabelOrDataSelectionAllowed;
	}

	/**
	 * Only data-items and data-area rules count as data rules.
	 */
	boolean isDataRule()
	{
		return m_eType == RuleType.eTypeDataItems || m_eType == RuleType.eTypeDataArea;
	}

	public boolean isCacheBased()
	{
		return m_bCacheBased;
	}

	public boolean isColumnGrandTotal()
	{
		return m_bColumnGrandTotal;
	}

	public boolean isGrandRwSav()
	{
		return m_bGrandRwSav;
	}

	public boolean isGrandColSav()
	{
		return m_bGrandColSav;
	}

	public boolean isIndentedHeading() 
	{
		return m_bIndentedHeading;
	}

	public boolean isNoHeader()
	{
		return m_bNoHeader;
	}

	public boolean isNoData()
	{
		return m_bNoData;
	}

	int getArea()
	{
		return m_area;
	}

	void setArea(int area)
	{
		m_area = area;
	}

	public boolean isRowGrandTotal()
	{
		return m_bRowGrandTotal;
	}

	public void setColumnGrandTotal(boolean bColumnGrandTotal)
	{
		m_bColumnGrandTotal = bColumnGrandTotal;
	}

	public void setGrandRwSav(boolean bGrandRwSav)
	{
		m_bGrandRwSav = bGrandRwSav;
	}

	public void setGrandColSav(boolean bGrandColSav)
	{
		m_bGrandColSav = bGrandColSav;
	}

	public void setExtraField(AbstractField field)
	{
		m_extraField = field;
	}
	
	public void setExtraFieldIndex(int extraFieldIndex)
	{
		m_extraFieldIndex = extraFieldIndex;
	}

	public void setIndentedHeading(boolean indentedHeading)
	{
		m_bIndentedHeading = indentedHeading;
	}

	public void setNoHeader(boolean bNoHeader)
	{
		m_bNoHeader = bNoHeader;
	}

	public void setNoData(boolean bNoData)
	{
		m_bNoData = bNoData;
	}

	public void setRowGrandTotal(boolean rowGrandTotal)
	{
		m_bRowGrandTotal = rowGrandTotal;
	}

	/**
	 * Toggles only when the rule has filters or a column grand total. A rule with no filters, row
	 * total on and column total off keeps its row total, so toggling never clears both flags of
	 * such a rule.
	 */
	void toggleRowGrandTotal()
	{
		if (getFilterCount() != 0 || m_bColumnGrandTotal)
		{
			m_bRowGrandTotal = !m_bRowGrandTotal;
		}
	}

	/**
	 * Same guard as toggleRowGrandTotal with the row and column roles swapped.
	 */
	void toggleColumnGrandTotal()
	{
		if (getFilterCount() != 0 || m_bRowGrandTotal)
		{
			m_bColumnGrandTotal = !m_bColumnGrandTotal;
		}
	}

	/**
	 * Searches from the last filter by reference equality, so if two filters share a field the
	 * later one is returned.
	 */
	Filter findFilter( AbstractField field )
	{
		for( int i = getFilterCount() ; i-- > 0 ; )
		{
			Filter f = getFilter( i );
			if( f.getAbstractField() == field )
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Positional if the rule type is positional field title or any filter is positional.
	 */
	public boolean isPositional()
	{
		if( m_eType == RuleType.eTypePositionalFieldTitle )
		{
			return true;
		}
		for( int i = getFilterCount() ; i-- > 0 ; )
		{
			if( getFilter( i ).isPositional())
			{
				return true;
			}
		}
		return false;
	}

	boolean isBreakOnElement()
	{
		return m_bBreakOnElement;
	}

	public boolean isPartial()
	{
		return m_bPartial;
	}

	/**
	 * Swaps the rows and columns of the partial area; only valid for partial rules.
	 */
	public void transposePartialArea()
	{
		assert( isPartial() );

		m_partialArea.transpose();
	}

	public int getPartialRow1()
	{
		assert( isPartial() );

		return m_partialArea.getRow1();
	}

	public int getPartialRow2()
	{
		assert( isPartial() );

		return m_partialArea.getRow2();
	}

	public int getPartialCol1()
	{
		assert( isPartial() );

		return m_partialArea.getCol1();
	}

	public int getPartialCol2()
	{
		assert( isPartial() );

		return m_partialArea.getCol2();
	}

	public void setPartialRow1(int row)
	{
		m_partialArea.setRow1( row );
	}

	public void setPartialRow2(int row)
	{
		m_partialArea.setRow2( row );
	}

	public void setPartialCol1(int col)
	{
		m_partialArea.setCol1( col );
	}

	public void setPartialCol2(int col)
	{
		m_partialArea.setCol2( col );
	}

	public Filter getFilter(int i)
	{
		assert( i  < m_nFilters );
		return m_filters[i ];
	}

	public int getFilterCount()
	{
		return m_nFilters;
	}

	/**
	 * Index must be below the count, which replaces a filter, or equal to it, which appends. With
	 * capacity 2 and two filters, setFilter(2, f) raises the count to 3 and doubles the array to
	 * 4.
	 */
	public void setFilter( int i, Filter f )
	{
		if( i >= m_nFilters )
		{
			assert( i == m_nFilters );
			m_nFilters++;
			if( m_nFilters > m_filters.length )
			{
				growFilters();
			}
		}
		m_filters[ i ] = f;
	}

	public void addFilter( Filter f )
	{
		setFilter(m_nFilters, f );
	}

	/**
	 * Shifts later filters down one slot and nulls the old last slot. Removing index 0 of [a, b,
	 * c] leaves [b, c] with count 2.
	 */
	public void removeFilter(int i)
	{
		assert( i  < m_nFilters );
		System.arraycopy(m_filters, i + 1, m_filters, i, m_nFilters - i - 1 );

		m_filters [ --m_nFilters ] = null;
	}

	/**
	 * Nulls every slot but keeps the array's current capacity.
	 */
	public void clearFilters()
	{
		Arrays.fill(m_filters, null);

		m_nFilters = 0;
	}

	public void clearFiltersAndAdd( Filter f )
	{
		clearFilters();

		addFilter( f );
	}

	void growFilters()
	{
		Filter[] newFilters = new Filter[m_filters.length * 2];

		System.arraycopy(m_filters, 0, newFilters, 0, m_filters.length );

		m_filters = newFilters;
	}

	public void setData(Formula.Item data)
	{
		m_formulaItem = data;
	}

	/**
	 * The grand-total flags are recorded before the format is committed and stored.
	 */
	public void setData(Format fmt)
	{
		// save grand total state before applying the format
		setGrandRwSav( isRowGrandTotal() );
		setGrandColSav( isColumnGrandTotal() );

		fmt.commitDifferentialFormat();
		m_format = fmt;
	}

	Format getFormat()
	{
		return m_format;
	}

	Formula.Item getFormulaItem()
	{
		return m_formulaItem;
	}

	/**
	 * Must run after reading and before the extra field is used, since until then a cache-based
	 * rule has only its index.
	 */
	void finishRead()
	{
		if( isCacheBased() )
		{
			// A negative index or the unused index leaves no extra field. Fields and filters are
			// resolved only for cache-based rules.
			m_extraField = m_extraFieldIndex >= 0 && m_extraFieldIndex != kSxRuleUnusedIndex ? ((CacheImpl)m_fieldContainer).getField( m_extraFieldIndex ) : null;

			// Filters finish their own reading only for cache-based rules; other rules leave them
			// as they are.
			for( int i = m_nFilters ; i-- > 0 ; )
			{
				m_filters[i].finishRead();
			}
		}
	}

	/**
	 * All scalar state, the container, the extra field by reference and the filter count must be
	 * equal. Then each filter here must match some filter of the other rule in any order, and one
	 * filter of the other may match several here.
	 */
	boolean matchesRule(Rule other)
	{
		boolean bResult = false;
		
		if( m_fieldContainer == other.m_fieldContainer
			&& m_bPartial == other.m_bPartial
			&& m_eType == other.m_eType
			&& m_partialArea.compare( other.m_partialArea, (CopyInfo)null ) == 0
			&& m_extraField == other.m_extraField
			&& m_bNoHeader	== other.m_bNoHeader
			&& m_bNoData	== other.m_bNoData
			&& m_bRowGrandTotal == other.m_bRowGrandTotal
			&& m_bColumnGrandTotal == other.m_bColumnGrandTotal
			&& m_bGrandRwSav == other.m_bGrandRwSav
			&& m_bGrandColSav == other.m_bGrandColSav
			&& m_bCacheBased == other.m_bCacheBased
			&& m_bIndentedHeading == other.m_bIndentedHeading
			&& m_isLabelOrDataSelectionAllowed ==  other.m_isLabelOrDataSelectionAllowed
			&& m_area == other.m_area
			&& m_nFilters == other.m_nFilters )
		{
			int i;
			for( i = 0 ; i < m_nFilters ; i++ )
			{
				int j;
				// The inner loop stops at the first matching filter; reaching the count means no
				// match, so the outer loop stops early and the result stays false.
				for( j = 0 ; j < m_nFilters && ! m_filters[ i ].matches( other.m_filters[ j ] ) ; j++ );
				{	
					if( j == m_nFilters )
					{
						break;
					}					
				}
			}
			if( i == m_nFilters )
			{
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * True as soon as one filter matches the field and item; with no filters the result is false.
	 */
	boolean anyMatch( AbstractField field, AbstractItem item )
	{
		if( m_nFilters > 0 )
		{
			for( int i = 0 ; i  < m_nFilters ; i++ )
			{
				if( m_filters[i].anyMatch( field, item ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A rule with no filters meets the criteria of every record; otherwise every filter must
	 * accept it.
	 */
	boolean meetsCriteria(RCArea area, LineItem.Record rec, int elem)
	{
		int i = 0;
		for( ; i < m_nFilters ; i++ )
		{
			if( !m_filters[i].meetsCriteria( area, rec, elem ) )
			{
				break;
			}
		}
		if( i != m_nFilters )	// terminated before meeting all criteria
		{
			return false;
		}
		return true;
	}

	void setItemsUsed()
	{
		for( int i = 0 ; i < m_nFilters ; i++ )
		{
			m_filters[i].setItemsUsed();
		}
	}

	/**
	 * Joins filter names with single spaces, then appends the extra field's name after a space
	 * when there is one.
	 */
	CharBuffer getNameText( PivotRangeImpl pivotRange )
	{
		CharBuffer name = new CharBuffer();
		for( int i = 0 ; i < m_nFilters ; i++ )
		{
			if( i > 0 )
			{
				name.append( ' ' );
			}
			name.append( m_filters[i].getName(pivotRange) );
		}
		if( m_extraField != null )
		{
			if( name.length() > 0 )
			{
				name.append( ' ' );
			}

			WeightTable weightTable = pivotRange.getGroup().getWeightTable();
			AbstractField abstractField = m_extraField;
			// A cache-based extra field is a cache field, so its legacy index is used to look up
			// the pivot range's field, whose name is shown.
			if( isCacheBased() )
			{
				CacheField cacheField = (CacheField)abstractField;
				abstractField = pivotRange.getField( cacheField.getLegacyNewIndex() );
			}
				CharBuffer fieldName = abstractField.getName();
				
				boolean bQuote = false;
				
				// The field name is wrapped in single quotes when the weight table says it needs
				// quotes or its first character does not weigh as a letter.
				if( weightTable.needsQuotes( fieldName ) 
				    ||  
					! weightTable.isLetter( weightTable.getParseWeight( fieldName.charAt( 0 ) ) )
				  )
				{
					bQuote = true;
				}
				if( bQuote )
				{
					name.append( '\'' );
				}
				
				name.concat3dPart( weightTable, fieldName, bQuote );
				if( bQuote )
				{
					name.append( '\'' );
				}
		}
		return name ;
	}

	/**
	 * Marker type for rule data; it adds no members to Mutable.
	 */
	static interface Data extends Mutable
	{	
	}

	/**
	 * Resizable collection of rules that keeps a typed Rule[] view of its storage so get can
	 * return rules without a cast.
	 */
	static class Array extends com.f1j.util.Array
	{
		public Array()
		{
			super( Rule.class );
		}

		public Mutable newInstance(CopyInfo info)
		{
			return new Array();
		}

		/**
		 * The storage array handed in is cast to Rule[]; any other array type fails here with a
		 * ClassCastException.
		 */
		protected void setObjects(Object[] objs)
		{
			super.setObjects( objs );

			m_rules = (Rule[])objs;
		}

		Rule get( int i )
		{
			return m_rules[ i ];
		}
		
		private Rule[] m_rules;
	}

}
