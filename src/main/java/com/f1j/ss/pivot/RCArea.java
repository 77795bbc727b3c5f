package com.f1j.ss.pivot;

import com.obvivio.util.Debug;
import com.f1j.ss.Constants;
import com.f1j.ss.Entry;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.util.CharBuffer;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.IndexArray;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

public class RCArea extends AreaImpl implements Constants {

	/**
	 * Upper bound on the cache item count of a non-data field placed in the column area. addField
	 * and insertField throw eTooManyColumnItems before any state changes when a field goes over
	 * it.
	 */
	private static final int maxExcelColumnItems = 8000;
    
    /**
     * Scratch area overwritten by populateCells, getRules and processButtonLayoutRules. During
     * getRules it holds the requested area in line-item coordinates, and the private rule helpers
     * read it from there.
     */
    private final TArea m_tmpArea = new TArea();
	/**
	 * Result buffer of processCacheRecord. It is cleared on every call and also by checkFullIndex,
	 * so a caller must finish with the returned array before the next call.
	 */
	private LineItem.Array m_currentLIs;
	/**
	 * Index of the current line items by calculateHash value. factory consults it so that the same
	 * type, depth, block-total flag and record contents give back the existing LineItem instead of
	 * a new one.
	 */
	private HashTable m_hashTable;
	/**
	 * Shared record buffer filled by processCacheRecord, isAutoShowVisible and checkFullIndex.
	 * init sizes it to the field count.
	 */
	private LineItem.Record m_lineItemRec;
	/**
	 * Second record buffer, used as the companion record in addLineItemsForRecord and as the
	 * grand-total or block-total record in buildLineItems and checkBlockTotalItems, so those
	 * writes never disturb m_lineItemRec.
	 */
	private LineItem.Record m_lineItemRec2;
	/**
	 * Cells that hold the line items: one line item per row in the row area, one per column
	 * (vertical) in the column area.
	 */
	private LayoutInfo m_lineItemLayout;
	private LayoutInfo m_buttonLayout;
	/**
	 * Assigned only in the row branch of updateLayout, so it is non-null only for a row area after
	 * layout. getLayoutInfoCount and getLayoutInfo switch on it.
	 */
	private LayoutInfo m_wholeLayout;
	private boolean m_hasDataField;
	/**
	 * Deepest field position in this area that has calculated items or is named by an item
	 * formula, or -1 when there is none. init computes it, and addCalcItemLIs reads the value of
	 * the opposite area.
	 */
	private int m_innerFieldIndexWithCalcItem;
	/**
	 * Position of the data field within this area's fields, or -1 when the data field is not here.
	 * init sets it, and addField sets only m_hasDataField.
	 */
	private int m_dataFieldOffset;
	private PivotField.Array m_workFields;
	private ItemImpl.Array m_workItems;
	/**
	 * Counter that hands out partial indexes to new line items. All summaries of one field
	 * combination share the same partial index; init resets it to 0.
	 */
	private int m_nextPartialIndex;
	/**
	 * Set by init when an item formula names a hidden item. Only then does removeNameReferencedLIs
	 * have work to do.
	 */
	private boolean m_haveHiddenNameReferences;
	/**
	 * Cleared by init when any field uses auto show or hides item detail. addLineItemsForRecord
	 * then skips the custom subtotals of the last field.
	 */
	private boolean m_allowBlockTotals;
	/**
	 * Top-row strip of the column area to the right of the field buttons. It is null when
	 * updateLayout finds no such strip, and processButtonLayoutRules builds a blank-header rule
	 * for it.
	 */
	private TArea m_blankColumnArea;
	/**
	 * True when only the first field uses auto show. isAutoShowVisible then checks that field's
	 * item visibility instead of looking up line items.
	 */
	private boolean m_simpleAutoShow;
	/**
	 * Line items that survived auto show selection, moved here by buildAutoSortLIs. When null,
	 * isAutoShowVisible falls back to the simple or pass-through cases.
	 */
	private LineItem.Array m_autoShowLIs;
	private HashTable m_autoShowHashTable;
	/**
	 * Created lazily by addCalcItemLIs. It decides whether a partly filled record of calculated
	 * and regular items meets the formula rules.
	 */
	private RulesEngine.LastRelevantEvaluator m_rulesEvaluator;
	/**
	 * Set in addCalcItemLIs when the data area has no summaries; recursiveGenerate then accepts
	 * items without asking the rules evaluator.
	 */
	private boolean m_noSummaries;
	private final boolean m_isRow;
	/**
	 * Ordered line items of this area. buildAutoSortLIs replaces it with a fresh array after
	 * moving the auto show results out.
	 */
	private LineItem.Array m_lineItems;

	RCArea(PivotRangeImpl parent, boolean isRow) {
		// The area kind code passed to the base class is one of two constants chosen by isRow.
		super(parent, isRow ? 1073741889 : 1073741890);
		m_isRow = isRow;
		m_lineItems = new LineItem.Array();
		m_hashTable = new HashTable();
		m_currentLIs = new LineItem.Array();
		m_lineItemRec = new LineItem.Record();
		m_lineItemRec2 = new LineItem.Record();
	}

	@Override
	protected Mutable sharedNewInstance(CopyInfo info) {
		// The copy is bound to the destination copy of this area's pivot range and keeps the same
		// row/column orientation.
		return new RCArea((PivotRangeImpl) this.getPivotRange().getDstCopy(info), this.m_isRow);
	}

	@Override
	protected void sharedCopy(Const org, CopyInfo info) {
		RCArea orgArea = (RCArea) org;
		// Line items are copied before the base-class copy, with the same CopyInfo so that
		// references inside them can be mapped.
		this.m_lineItems.copy(orgArea.m_lineItems, info);
		super.sharedCopy(org, info);
	}

	@Override
	void updateLayout() throws F1Exception { 
		// The base layout runs first; the bounds and the first data row and column read below
		// depend on the pivot range's current bounds.
		super.updateLayout();
		PivotRangeImpl pivotRange = this.getPivotRange();
		TArea bounds = pivotRange.getBounds();
		int dataTop = pivotRange.getFirstDataRow();
		int dataLeft = pivotRange.getFirstDataColumn();
		if(this.isRow()) {
			// With at least one field, the row area's selection starts one row above the first
			// data row, and that row holds the field labels. Example: dataTop 5 gives selection
			// row1 4 and line items from row 5.
			this.setSelectionArea(dataTop - (this.getFieldCount() > 0 ? 1 : 0), bounds.getCol1(), bounds.getRow2(), dataLeft - 1);
			this.setWholeRange(bounds.getRow1(), bounds.getCol1(), bounds.getRow2(), dataLeft - 1);
			TArea selectionArea = this.getSelectionArea();
			this.m_buttonLayout = this.createLayoutInfo(selectionArea.getRow1(), selectionArea.getCol1(), selectionArea.getRow1(), selectionArea.getCol2(), true, Integer.MAX_VALUE, selectionArea.getNrRows(), 1, false);
			// The line-item layout starts one row below the buttons, clamped to the last selection
			// row when the selection is a single row tall, so it never begins below the selection.
			this.m_lineItemLayout = this.createLayoutInfo(selectionArea.getRow1() + 1 > selectionArea.getRow2() ? selectionArea.getRow2() : selectionArea.getRow1() + 1, selectionArea.getCol1(), selectionArea.getRow2(), selectionArea.getCol2(), true, Integer.MAX_VALUE, selectionArea.getNrRows(), 1, false);
			this.m_wholeLayout = this.createLayoutInfo(selectionArea.getRow1(), selectionArea.getCol1(), selectionArea.getRow2(), selectionArea.getCol2(), true, Integer.MAX_VALUE, selectionArea.getNrRows(), 1, false);
			int fieldCount = this.getFieldCount();
			for(int n = 0; n < fieldCount; ++n) {
				// One label per field, placed in the header row above the data, one column per
				// field starting at the left bound.
				this.addLabel(dataTop - 1, bounds.getCol1() + n);
			}
		} else {
			// The column area spans from the top of the bounds to the row above the data, and from
			// the first data column to the right edge.
			this.setSelectionArea(bounds.getRow1(), dataLeft, dataTop - 1, bounds.getCol2());
			this.setWholeRange(bounds.getRow1(), bounds.getCol1(), dataTop - 1, bounds.getCol2());
			TArea selectionArea = this.getSelectionArea();
			// Passing true as the orientation flag makes the line items run across columns, so
			// getField and getRules swap row and column when they index line items.
			this.m_lineItemLayout = this.createLayoutInfo(selectionArea.getRow1() + 1 > selectionArea.getRow2() ? selectionArea.getRow2() : selectionArea.getRow1() + 1, selectionArea.getCol1(), selectionArea.getRow2(), selectionArea.getCol2(), true, Integer.MAX_VALUE, 1, selectionArea.getNrCols(), true);
			int fieldCount = this.getFieldCount();
			// Only the classic layout keeps field buttons on the first header row; otherwise
			// m_buttonLayout is null, and getField, populateCells and checkLocked test for that.
			if(pivotRange.wantsClassicLayout()) {
				this.m_buttonLayout = this.createLayoutInfo(selectionArea.getRow1(), selectionArea.getCol1(), selectionArea.getRow1(), selectionArea.getCol2(), true, Integer.MAX_VALUE, 1, 1, false);
				for(int n = 0; n < fieldCount; ++n) {
					this.addLabel(bounds.getRow1(), dataLeft + n);
				}
			} else {
				this.m_buttonLayout = null;
			}
			int rowFieldCount = pivotRange.getRowArea().getFieldCount();
			int summaryCount = pivotRange.getDataArea().getSummaryCount();
			// A blank header strip is needed when the bounds reach past the last field column, or
			// when there are no column fields but either several summaries or one summary
			// alongside row fields. Example: 2 fields, dataLeft 3, right bound 6 gives a strip
			// over columns 5..6 of the top row.
			if(fieldCount > 0 && bounds.getCol2() > dataLeft + (fieldCount - 1) || fieldCount == 0 && (summaryCount == 1 && rowFieldCount > 0 || summaryCount > 1)) {
				if(this.m_blankColumnArea == null) {
					this.m_blankColumnArea = new TArea();
				}
				this.m_blankColumnArea.setRow1(bounds.getRow1());
				this.m_blankColumnArea.setCol1(fieldCount > 0 ? dataLeft + fieldCount : dataLeft);
				this.m_blankColumnArea.setRow2(bounds.getRow1());
				this.m_blankColumnArea.setCol2(bounds.getCol2());
			} else {
				this.m_blankColumnArea = null;
			}
		}
	}

	@Override
	LayoutInfo getLayoutInfo(int n) {
		// A row area exposes one layout, the whole selection. A column area exposes two: index 0
		// is the line items and index 1 is the buttons, which may be null outside the classic
		// layout.
		if(this.m_wholeLayout != null) {
			assert n == 0 && n < this.getLayoutInfoCount();
			return this.m_wholeLayout;
		} else {
			assert (n == 0 || n == 1) && n < this.getLayoutInfoCount();
				
			return n == 1 ? this.m_buttonLayout : this.m_lineItemLayout;
		}
	}

	@Override
	int getLayoutInfoCount() {
		return this.m_wholeLayout == null ? 2 : 1;
	}

	LayoutInfo getLineItemLayout() {
		return this.m_lineItemLayout;
	}

	@Override
	boolean iterationConflicts(TAreaConst iterationArea) {
		// The row area conflicts with any iteration touching its selection once it has fields. The
		// column area conflicts only in the classic layout, and its checked region is extended one
		// row up, but not above the range's top row.
		return this.isRow() ? this.getFieldCount() > 0 && iterationArea.intersects(this.getSelectionArea()) : this.getPivotRange().wantsClassicLayout() && this.getFieldCount() > 0 && iterationArea.intersects(Math.max(this.getPivotRange().getBounds().getRow1(), this.getSelectionArea().getRow1() - 1), this.getSelectionArea().getCol1(), this.getSelectionArea().getRow2(), this.getSelectionArea().getCol2());
	}

	@Override
	boolean canIterate(TAreaConst iterationSpace) {
		// Iteration must stay inside the area's cells, extended to the range's right edge for rows
		// or bottom edge for columns, where the matching data cells lie. The non-classic column
		// area also refuses when its only field is the data field.
		if(this.isRow()) {
			return this.getFieldCount() > 0 && iterationSpace.isContainedBy(this.getSelectionArea().getRow1(), this.getSelectionArea().getCol1(), this.getSelectionArea().getRow2(), this.getPivotRange().getBounds().getCol2());
		} else if(this.getPivotRange().wantsClassicLayout()) {
			return this.getFieldCount() > 0 && iterationSpace.isContainedBy(this.getSelectionArea().getRow1() + 1, this.getSelectionArea().getCol1(), this.getPivotRange().getBounds().getRow2(), this.getSelectionArea().getCol2());
		} else {
			int tmp = this.getFieldCount();
			return (tmp > 1 || tmp == 1 && this.getField(0) != this.getPivotRange().getDataField()) && iterationSpace.isContainedBy(this.getSelectionArea().getRow1(), this.getSelectionArea().getCol1(), this.getPivotRange().getBounds().getRow2(), this.getSelectionArea().getCol2());
		}
	}

	@Override
	boolean isFieldTitle(TAreaConst iterationSpace) {
		int fieldCount = this.getFieldCount();
		TAreaConst selectionArea = this.getSelectionArea();
		if(this.isRow()) {
			// In the row area, the top selection row holds the field titles.
			return fieldCount > 0 && selectionArea.contains(iterationSpace) && iterationSpace.getRow1() == selectionArea.getRow1();
		} else {
			// In the classic column area, the titles sit on the top selection row, within the
			// first fieldCount columns.
			return this.getPivotRange().wantsClassicLayout() && fieldCount > 0 && selectionArea.contains(iterationSpace) && iterationSpace.getRow2() == selectionArea.getRow1() && iterationSpace.getCol2() < selectionArea.getCol1() + fieldCount;
		}
	}

	@Override
	int getFirstFieldIndex(TAreaConst iterationSpace) {
		assert this.iterationIntersects(iterationSpace);
		if(this.isRow()) {
			// Row area: the field index is the column offset from the selection's left edge,
			// clamped at 0. In the classic column layout a space starting on the button row maps
			// by column offset and any other by row offset plus one; otherwise the column area
			// maps by row offset.
			return Math.max(0, iterationSpace.getCol1() - this.getSelectionArea().getCol1());
		} else {
			return this.getPivotRange().wantsClassicLayout() ? (iterationSpace.getRow1() == this.getSelectionArea().getRow1() ? Math.max(0, iterationSpace.getCol1() - this.getSelectionArea().getCol1()) : Math.max(0, iterationSpace.getRow1() - this.getSelectionArea().getRow1() + 1)) : Math.max(0, iterationSpace.getRow1() - this.getSelectionArea().getRow1());
		}
	}

	@Override
	int getLastFieldIndex(TAreaConst iterationSpace) {
		assert this.iterationIntersects(iterationSpace);
		if(this.isRow()) {
			// Same mapping as getFirstFieldIndex, clamped to the last field instead of 0.
			return Math.min(this.getFieldCount() - 1, iterationSpace.getCol2() - this.getSelectionArea().getCol1());
		} else {
			return this.getPivotRange().wantsClassicLayout() ? (iterationSpace.getRow1() == this.getSelectionArea().getRow1() ? Math.min(this.getFieldCount() - 1, iterationSpace.getCol2() - this.getSelectionArea().getCol1()) : Math.min(this.getFieldCount() - 1, iterationSpace.getRow1() - this.getSelectionArea().getRow1() + 1)) : Math.min(this.getFieldCount() - 1, iterationSpace.getRow1() - this.getSelectionArea().getRow1());
		}
	}

	int getFirstLineItem(TAreaConst iterationSpace) {
		assert this.iterationIntersects(iterationSpace) && (!this.getPivotRange().wantsClassicLayout() || iterationSpace.getRow2() > this.getSelectionArea().getRow1());

		// The row area subtracts one more because its first selection row is the button row.
		// Example: selection row1 4 and iteration row1 7 give line item 2. Column line items start
		// at the selection's first column.
		return this.isRow() ? Math.max(iterationSpace.getRow1() - this.getSelectionArea().getRow1() - 1, 0) : Math.max(iterationSpace.getCol1() - this.getSelectionArea().getCol1(), 0);
	}

	int getLastLineItem(TAreaConst iterationSpace) {
		assert this.iterationIntersects(iterationSpace) && (!this.getPivotRange().wantsClassicLayout() || iterationSpace.getRow2() > this.getSelectionArea().getRow1());

		// The end is first clipped to the selection, then shifted by the same offsets as
		// getFirstLineItem.
		return this.isRow() ? Math.min(iterationSpace.getRow2(), this.getSelectionArea().getRow2()) - this.getSelectionArea().getRow1() - 1 : Math.min(iterationSpace.getCol2(), this.getSelectionArea().getCol2()) - this.getSelectionArea().getCol1();
	}

	int getBandCount() {
		int fieldCount = this.getFieldCount();
		// With no fields but some line items, for example a lone grand total, the area still
		// reports one band.
		return fieldCount == 0 && this.getNumLineItems() > 0 ? 1 : fieldCount;
	}

	@Override
	PivotField getField(int row, int col) {
		int fieldCount = this.getFieldCount();
		PivotRangeImpl pivotRange = this.getPivotRange();
		if(!this.isRow() && !pivotRange.wantsClassicLayout() && fieldCount <= 1 && pivotRange.getDataDefaultArea() == this && pivotRange.getDataArea().getSummaryCount() > 0) {
			return pivotRange.getDataArea().getField(row, col);
		} else if(fieldCount == 0) {
			return null;
		} else {
			PivotField fld2;
			if(this.m_buttonLayout != null && this.m_buttonLayout.getCellArea().contains(row, col)) {
				fld2 = this.getField(col - this.m_buttonLayout.getCellArea().getCol1());
				if(fld2 != null) {
					return fld2;
				}
			} else if(this.getNumLineItems() > 0 && this.m_lineItemLayout.getCellArea().contains(row, col)) {
				int lineItemIndex = this.m_lineItemLayout.isVertical() ? col - this.m_lineItemLayout.getCellArea().getCol1() : row - this.m_lineItemLayout.getCellArea().getRow1();
				int fieldIndex = this.m_lineItemLayout.isVertical() ? row - this.m_lineItemLayout.getCellArea().getRow1() : col - this.m_lineItemLayout.getCellArea().getCol1();
				// When items are shown, the answer depends on the line item at that position.
				// Otherwise the field index alone decides, and the data field is hidden as null.
				if(pivotRange.alwaysDisplayItems() || pivotRange.getDataArea().getSummaryCount() != 0) {
					if(lineItemIndex >= this.getNumLineItems()) {
						return null;
					} else {
						LineItem lineItem = this.getLineItem(lineItemIndex);
						if(lineItem.isBlankLine()) {
							return null;
						} else if(lineItem.isGrandTotal()) {
							// A grand total cell labels the grand total line item's summary rather
							// than any field.
							return pivotRange.getDataArea().getSummary(lineItem.getSummaryIndex());
						} else {
							AbstractItem item = lineItem.getElement(fieldIndex);
							PivotField fld3;
							if(item != null && !item.isNullItem()) {
								if(lineItem.isSubtotal()) {
									// The leading elements of a subtotal map to their own fields.
									// The label position and anything past it map to the
									// subtotaled field, which is at maxViewIndex - 1.
									if(fieldIndex < lineItem.getMaxViewIndex() - 1) {
										fld3 = this.getField(fieldIndex);
										if(fld3 != null && fld3.isDataField()) {
											assert lineItem.hasMultiDataInArea();
											return pivotRange.getDataArea().getSummary(lineItem.getSummaryIndex());
										}
										return fld3;
									}
									return this.getField(lineItem.getMaxViewIndex() - 1);
								}
								fld3 = this.getField(fieldIndex);
								// A data field position shows the summary of this line item, not
								// the data field itself.
								if(fld3 != null && fld3.isDataField()) {
									assert lineItem.hasMultiDataInArea();
									return pivotRange.getDataArea().getSummary(lineItem.getSummaryIndex());
								}
								return fld3;
							} else if(lineItem.isBlockTotal()) {
								return this.getField(fieldCount - 1);
							} else {
								return this.getField(lineItem.getMaxViewIndex() - 1);
							}
						}
					}
				} else {
					fld2 = this.getField(fieldIndex);
					return fld2 != null && !fld2.isDataField() ? fld2 : null;
				}
			}
			return null;
		}
	}

	Summary getSummary(int row, int col) {
		// Requires the data field to sit in this area. The cell's offset along the line-item
		// direction picks the line item, and the element at the data field's position is returned
		// when it is a summary.
		assert this.getPivotRange().getDataField().getArea() == this;
		int index = this.m_lineItemLayout.isVertical() ? col - this.m_lineItemLayout.getCellArea().getCol1() : row - this.m_lineItemLayout.getCellArea().getRow1();
		if(this.getNumLineItems() > 0) {
			LineItem lineItem = this.getLineItem(index);
			if(lineItem != null && !lineItem.isBlankLine()) {
				AbstractItem item = lineItem.getElement(this.getDataFieldIndex());
				if(item.isSummary()) {
					return (Summary) item;
				}
			}
		}

		return null;
	}

	void setLineItemsSize(int newSize) {
		// Only reserves capacity; the list keeps its current contents.
		this.m_lineItems.preAllocate(newSize);
	}

	/**
	 * Creates a line item without hashing or deduplication. The record reader uses it through
	 * makeLineItem and fills the elements afterwards.
	 */
	LineItem factory(int identical, short type, int newIndex) {
		LineItem lineItem = new LineItem(identical, type, newIndex);
		this.m_lineItems.add(lineItem);
		return lineItem;
	}

	/**
	 * Returns the one line item for this type, depth, block-total flag and record, creating it on
	 * first request. A repeat request that wants the item kept clears its eliminate-after-layout
	 * flag, so an item stays when any caller wants it. No request ever sets the flag on an
	 * existing item.
	 */
	LineItem factory(short type, boolean isIndentedItem, boolean isBlockTotal, int maxViewIndex, boolean eliminateAfterLayout, boolean isCalcItemLI, LineItem.Record lineItemRec) {
		long hash = this.calculateHash(type, isBlockTotal, maxViewIndex, lineItemRec);
		LineItem lineItem = this.m_hashTable.find(hash, maxViewIndex, type, isBlockTotal, lineItemRec);
		if(lineItem == null) {
			// With a data field, the summary index at the data field position becomes part of the
			// new line item's identity.
			lineItem = new LineItem(hash, isIndentedItem, isBlockTotal, type, maxViewIndex, this.m_hasDataField, this.m_hasDataField ? lineItemRec.get(this.m_dataFieldOffset).getLegacyNewIndex() : 0);
			if(this.m_hasDataField) {
				lineItem.setDataFieldOffset(this.m_dataFieldOffset);
			}

			lineItem.setIsEliminateAfterLayout(eliminateAfterLayout);
			lineItem.setHasCalcItem(isCalcItemLI);
			// The legacy new index records creation order, which is the line item's position in
			// m_lineItems at the moment it is added.
			lineItem.setLegacyNewIndex(this.m_lineItems.getSize());
			this.m_lineItems.add(lineItem);
			this.m_hashTable.add(lineItem);
			int recSize = lineItemRec.getSize();

			// Elements are copied one by one out of the caller's record, so the caller may reuse
			// its buffer right away.
			for(int i = 0; i < recSize; ++i) {
				lineItem.addElement(lineItemRec.get(i));
			}

			// Blank-line line items (type 14) get no partial index. Indented type 0 headers get
			// one only when their field wants top subtotals.
			if(type != 14 && (type != 0 || !isIndentedItem || this.wantsTopSubtotals((FieldImpl) this.getField(maxViewIndex - 1)))) {
				// For a summary index above 0, the same combination under an earlier summary may
				// already exist, and its partial index is then shared. Example: for summary 1, the
				// line item built for summary 0 is found and its partial index copied.
				if(this.hasDataField() && lineItemRec.get(this.m_dataFieldOffset).getLegacyNewIndex() > 0) {
					int newSummaryIndex = lineItemRec.get(this.m_dataFieldOffset).getLegacyNewIndex();

					// reuse the partial index of the same line item for an earlier summary
					int i;
					// The data slot of the caller's record is overwritten during the search and
					// put back to the wanted summary on both paths, at 327 and 333.
					for(i = 0; i < newSummaryIndex; ++i) {
						lineItemRec.setObject(this.m_dataFieldOffset, this.getPivotRange().getDataArea().getSummary(i));
						long otherHash = this.calculateHash(type, isBlockTotal, maxViewIndex, lineItemRec);
						LineItem otherLI = this.m_hashTable.find(otherHash, maxViewIndex, type, isBlockTotal, lineItemRec);
						if(otherLI != null) {
							lineItem.setPartialIndex(otherLI.getPartialIndex());
							lineItemRec.setObject(this.m_dataFieldOffset, this.getPivotRange().getDataArea().getSummary(newSummaryIndex));
							break;
						}
					}

					// The loop ran to the end without a match, so this combination opens a new
					// partial index.
					if(i == newSummaryIndex) {
						lineItemRec.setObject(this.m_dataFieldOffset, this.getPivotRange().getDataArea().getSummary(newSummaryIndex));
						lineItem.setPartialIndex(this.m_nextPartialIndex++);
					}

					return lineItem;
				}

				lineItem.setPartialIndex(this.m_nextPartialIndex++);
			}
		} else if(!eliminateAfterLayout) {
			lineItem.setIsEliminateAfterLayout(eliminateAfterLayout);
		}

		return lineItem;
	}

	LineItem factory(short type, boolean isBlockTotal, int maxViewIndex, boolean eliminateAfterLayout, LineItem.Record lineItemRec) {
		return this.factory(type, false, isBlockTotal, maxViewIndex, eliminateAfterLayout, false, lineItemRec);
	}

	LineItem factory(short type, int maxViewIndex, boolean eliminateAfterLayout, boolean isCalcItemLI, LineItem.Record lineItemRec) {
		return this.factory(type, false, false, maxViewIndex, eliminateAfterLayout, isCalcItemLI, lineItemRec);
	}

	/**
	 * Encodes the record as a mixed-radix number. Each position holds its item's legacy new index,
	 * or the field's item count (or summary count) for a null item, using radix count + 1.
	 * Example: fields with 3 and 4 items and record (item 2, null) give 2*5+4 = 14. Sort type,
	 * depth and type are then folded in, and find also receives the record and the other keys.
	 */
	private long calculateHash(short type, boolean isBlockTotal, int maxViewIndex, LineItem.Record lineItemRec) {
		long hash = 0L;
		int recSize = lineItemRec.getSize();

		for(int i = 0; i < recSize; ++i) {
			AbstractItem nextItem = lineItemRec.get(i);
			PivotField fld = this.getField(i);
			if(i > 0) {
				// The radix of each position after the first is that field's item or summary count
				// plus one.
				hash *= (long) ((fld.isDataField() ? this.getPivotRange().getDataArea().getSummaryCount() : ((FieldImpl) fld).getNumItems()) + 1);
			}

			if(nextItem.isNullItem()) {
				if(fld.isDataField()) {
					hash += (long) this.getPivotRange().getDataArea().getSummaryCount();
				} else {
					hash += (long) ((FieldImpl) fld).getNumItems();
				}
			} else {
				hash += (long) nextItem.getLegacyNewIndex();
			}
		}

		// Mixes in the sort type, then the depth scaled by the field count, then the raw type, so
		// the same record in different roles hashes differently.
		hash *= 5L;
		hash += (long) LineItem.getSortType(type, isBlockTotal);
		hash *= (long) this.getFieldCount();
		hash += (long) maxViewIndex;
		hash *= 15L;
		hash += (long) type;
		return hash;
	}

	void removeLineItem(LineItem lineItem) {
		this.m_lineItems.remove(lineItem);
	}

	boolean isRow() {
		return this.m_isRow;
	}

	boolean hasDataField() {
		return this.m_hasDataField;
	}

	int getDataFieldOffset() {
		return this.m_dataFieldOffset;
	}

	int getNextPartialIndex() {
		return this.m_nextPartialIndex;
	}

	boolean getIsCalcItemInArea() {
		// The index starts at -1 in init and only rises for fields with calculated items or
		// formula references.
		return this.m_innerFieldIndexWithCalcItem >= 0;
	}

	int getInnerFieldIndexWithCalcItem() {
		return this.m_innerFieldIndexWithCalcItem;
	}

	boolean isIndented() {
		// Only a row area can be indented. The last field is excluded because it has no deeper
		// level to indent.
		if(this.isRow()) {
			int lst = this.getFieldCount() - 1;
			for(int i = 0; i < lst; ++i) {
				PivotField fld = this.getField(i);
				if(!fld.isDataField() && ((FieldImpl) fld).isIndented()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	void addField(PivotField fld) throws F1Exception {
		// Both item-count checks run before anything changes, so a rejected field leaves the area
		// untouched.
		if(!fld.checkItemCount()) {
			throw new DataConflictException(DataConflictException.eTooManyItems);
		} else if(!this.isRow() && !fld.isDataField() && ((FieldImpl) fld).getCacheField().getNumItems() > maxExcelColumnItems) {
			throw new DataConflictException(DataConflictException.eTooManyColumnItems);
		} else {
			// Filter drop-downs are removed first because they are tied to label positions that
			// the new field shifts.
			this.removeFilterControlsFromSheet();
			super.addField(fld);
			if(fld.isDataField()) {
				this.m_hasDataField = true;
			}

			fld.setAreaMember(this);
		}
	}

	/**
	 * Copies the auto-format's blank-line choice into each non-data field, but only for report or
	 * table formats. firstRow gives a blank line only to field 0, and only when more than one
	 * field exists.
	 */
	void updateFieldSettingsForLayout() {
		AutoFormat autoFormat = this.getPivotRange().getAutoFormat();
		AbstractAutoFormat.EBlankLines blankLines = autoFormat.getBlankLines();
		if(autoFormat.isReport() || autoFormat.isTable()) {
			int numFlds = this.getFieldCount();

			for(int i = 0; i < numFlds; ++i) {
				PivotField pivotField = this.getField(i);
				if(!pivotField.isDataField()) {
					FieldImpl field = (FieldImpl) pivotField;
					if(blankLines == AbstractAutoFormat.EBlankLines.none) {
						field.setWantBlankLine(false);
					} else if(blankLines == AbstractAutoFormat.EBlankLines.all) {
						field.setWantBlankLine(true);
					} else if(blankLines == AbstractAutoFormat.EBlankLines.firstRow) {
						field.setWantBlankLine(i == 0 && numFlds > 1);
					} else {
						assert false : "Unhandled EBlankLines type";
					}
				}
			}
		}
	}

	@Override
	void insertField(AreaImpl newArea, PivotField fld, int index, boolean stuff) throws F1Exception {
		if(!fld.checkItemCount()) {
			throw new DataConflictException(DataConflictException.eTooManyItems);
		} else if(!this.isRow() && !fld.isDataField() && ((FieldImpl) fld).getCacheField().getNumItems() > maxExcelColumnItems) {
			throw new DataConflictException(DataConflictException.eTooManyColumnItems);
		} else {
			this.removeFilterControlsFromSheet();
			AreaImpl oldArea = fld.getArea();
			// The base insert gets false, so fixupPivot runs once, below, and only after this
			// area's own updates.
			super.insertField(newArea, fld, index, false);
			fld.setAreaMember(this);
			if(!fld.isDataField()) {
				FieldImpl realFld = (FieldImpl) fld;
				if(oldArea == null && realFld.getNumItems() == 0) {
					realFld.updateItems();
				}
			}
			
			this.updateFieldSettingsForLayout();
			if(stuff) {
				fld.fixupPivot();
			}

			this.getPivotRange().invalidate();
		}
	}

	@Override
	void removeField(PivotField fld, boolean stuff) throws F1Exception {
		// Drop-downs are cleared and blank-line settings reapplied for the remaining fields.
		// Unlike insertField, this does not invalidate the pivot range.
		this.removeFilterControlsFromSheet();
		super.removeField(fld, false);
		fld.setAreaMember(null);
		this.updateFieldSettingsForLayout();
		if(stuff) {
			fld.fixupPivot();
		}

	}

	@Override
	short getType() {
		// 1 for rows and 2 for columns, the same codes buildAutoSortLIs passes to checkCalcField.
		return (short) (this.isRow() ? 1 : 2);
	}

	/**
	 * Puts one filter drop-down on each field label. Existing drop-downs are removed first, so
	 * repeated calls do not stack them; in the classic layout the label count must equal the field
	 * count.
	 */
	void putFilterControlsOnSheet() throws F1Exception {
		SheetImpl sheet = this.getSheet();
		Region labels = this.getFieldLabels();
		assert !this.getPivotRange().wantsClassicLayout() || labels.getAreaCount() == this.getFieldCount();

		this.removeFilterControlsFromSheet();

		int nLabels = labels.getAreaCount();
		while(--nLabels >= 0) {
			TArea lbl = labels.getArea(nLabels);
			this.getField(nLabels).addFilterDropDown(sheet, lbl.getRow1(), lbl.getCol1(), lbl.getRow1(), lbl.getCol1(), true);
		}

	}

	/**
	 * Drop-downs exist only on a sheet with a drawing, so sheets without one are skipped.
	 */
	void removeFilterControlsFromSheet() throws F1Exception {
		SheetImpl sheet = this.getSheet();
		if(sheet != null && sheet.hasDrawing()) {
			int i = this.getFieldCount();

			while(--i >= 0) {
				this.getField(i).removeFilterDropDown();
			}
		}

	}

	@Override
	void populateCells() {
		PivotRangeImpl pivotRange = this.getPivotRange();
		SheetImpl sheet = this.getSheet();
		assert this.m_buttonLayout != null || !pivotRange.wantsClassicLayout();

		assert this.m_lineItemLayout != null;

		FormatFactory formatFactory = pivotRange.getFormatFactory();
		int nrFields = this.getFieldCount();
		boolean hasDropDowns = false;

		// Field name buttons are written for the row area and for the classic column layout.
		if(this.isRow() || pivotRange.wantsClassicLayout()) {
			hasDropDowns = true;
		}

		int nrKeptLIs = this.getNumLineItemsExcludingEliminated();
		if(nrFields > 0) {
			int lastRow = pivotRange.getBounds().getRow2();
			int lastCol = pivotRange.getBounds().getCol2();
			if(hasDropDowns) {
				TArea buttonArea = this.m_buttonLayout.getCellArea();

				for(int i = 0; i < nrFields; ++i) {
					int row = buttonArea.getRow1();
					int col = buttonArea.getCol1() + i;
					// Buttons that fall outside the range bounds are skipped.
					if(row <= lastRow && col <= lastCol) {
						PivotField fld = this.getField(i);
						com.f1j.ss.styles.Format format = formatFactory.getFormat(row, col, fld);
						sheet.setTextAndFormat(row, col, fld.getName(), format, false);
					}
				}

				if(!this.isRow()) {
					int row = buttonArea.getRow1();

					for(int col = buttonArea.getCol1() + nrFields; col <= lastCol; ++col) {
						sheet.setTextAndFormat(row, col, null, formatFactory.getFormat(row, col), false);
					}
				}
			}

			if(pivotRange.alwaysDisplayItems() || pivotRange.getDataArea().getSummaryCount() > 0) {
				TArea cellArea = this.m_lineItemLayout.getCellArea();
				// Items are shown but no line item is kept, so the whole line-item area is filled
				// by the pivot range.
				if(nrKeptLIs == 0) {
					pivotRange.populate(cellArea);
				} else {
					boolean vertical = this.m_lineItemLayout.isVertical();
					for(int i = 0; i < nrKeptLIs; ++i) {
						LineItem lineItem = this.getLineItem(i);
						lineItem.populateCells(i, pivotRange, cellArea, vertical);
					}

					// In a column area with fewer kept line items than fields, the columns after
					// the last kept line item are filled by the pivot range.
					if(!this.isRow() && nrKeptLIs < nrFields) {
						this.m_tmpArea.copy(cellArea);
						this.m_tmpArea.setCol1(cellArea.getCol1() + nrKeptLIs);
						pivotRange.populate(this.m_tmpArea);
					}
				}
			}
		} else if(pivotRange.getDataArea().getSummaryCount() > 0) {
			// With no column fields and a single summary, the top-right cell of the range is
			// cleared.
			if(!this.isRow() && pivotRange.getDataArea().getSummaryCount() == 1) {
				int row = pivotRange.getBounds().getRow1();
				int col = pivotRange.getBounds().getCol2();
				com.f1j.ss.styles.Format format = formatFactory.getFormat(row, col);
				this.getSheet().setTextAndFormat(row, col, (CharBuffer) null, format, false);
			}

			TArea cellArea = this.m_lineItemLayout.getCellArea();
			CharBuffer text;
			com.f1j.ss.styles.Format format;
			// An empty area with buttons shows the empty-area grand total title; otherwise it
			// shows the first summary's name.
			if(hasDropDowns) {
				text = this.getCB();
				text.init(pivotRange.getEmptyAreaGTTitle());
				format = formatFactory.getFormat(cellArea.getRow1(), cellArea.getCol1());
				this.getSheet().setTextAndFormat(cellArea.getRow1(), cellArea.getCol1(), text, format, false);
			} else {
				text = pivotRange.getDataArea().getSummary(0).getName();
				format = formatFactory.getFormat(cellArea.getRow1(), cellArea.getCol1());
				this.getSheet().setTextAndFormat(cellArea.getRow1(), cellArea.getCol1(), text, format, false);
			}
		} else {
			pivotRange.populate(this.getSelectionArea());
		}

		// Merging runs one extra pass, with li equal to nrKeptLIs and identical 0, to close every
		// open block. A line item whose depth is below the field count also merges its last label
		// across the remaining levels.
		if(pivotRange.wantMergedLabels() && !formatFactory.isOutline()) {
			TArea cellArea = this.m_lineItemLayout.getCellArea();
			int row1 = cellArea.getRow1();
			int col1 = cellArea.getCol1();
			// first line item of the currently open block per field level
			int[] blockStarts = new int[this.getFieldCount()];
			int openLevels = 0;
			for(int li = 0; li <= nrKeptLIs; ++li) {
				int identical = 0;
				if(li < nrKeptLIs) {
					LineItem lineItem = this.getLineItem(li);
					identical = lineItem.getIdentical();
					int maxViewIndex = lineItem.getMaxViewIndex();
					if(maxViewIndex < nrFields) {
						if(this.isRow()) {
							sheet.mergeCellsDirect(row1 + li, col1 + maxViewIndex - 1, row1 + li, col1 + nrFields - 1, false);
						} else {
							sheet.mergeCellsDirect(row1 + maxViewIndex - 1, col1 + li, row1 + nrFields - 1, col1 + li, false);
						}
					}
				}

				// A rising identical count opens the new levels at the previous line item. A
				// falling count merges each closed level down to li - 1. Example: identical values
				// 0,1,1,0 open level 0 at line item 0 and merge it over line items 0..2.
				if(identical > openLevels) {
					for(int level = openLevels; level < identical; ++level) {
						blockStarts[level] = li - 1;
					}

					openLevels = identical;
				} else if(identical < openLevels) {
					for(int level = identical; level < openLevels; ++level) {
						if(this.isRow()) {
							sheet.mergeCellsDirect(row1 + blockStarts[level], col1 + level, row1 + li - 1, col1 + level, false);
						} else {
							sheet.mergeCellsDirect(row1 + level, col1 + blockStarts[level], row1 + level, col1 + li - 1, false);
						}
					}

					openLevels = identical;
				}
			}
		}

	}

	/**
	 * Resets the area's build state. When a field has more items than allowed, the field is
	 * removed, the pivot range is flagged, and the whole pass starts again from the top. When no
	 * items are displayed and there are no summaries, only the hash table and line items are
	 * cleared.
	 */
	void init() throws F1Exception {
        l1: while (true) {
            int fieldCount = getFieldCount();
            m_hashTable.clear();
            m_lineItems.clear();
            m_simpleAutoShow = false;
            m_autoShowLIs = null;
            if (getPivotRange().alwaysDisplayItems() || getPivotRange().getDataArea().getSummaryCount() != 0) {
                m_lineItemRec.setSize(fieldCount, true);
                m_lineItemRec2.setSize(fieldCount, true);
                resetIndexes();
                m_hasDataField = false;
                m_dataFieldOffset = -1;
                m_nextPartialIndex = 0;
                m_innerFieldIndexWithCalcItem = -1;
                m_haveHiddenNameReferences = false;
                m_allowBlockTotals = true;
                int i = getFieldCount();
                while (--i >= 0) {
                    PivotField field = getField(i);
                    field.resetIndexes();
                    if (field.isDataField()) {
                        m_hasDataField = true;
                        m_dataFieldOffset = i;
                    } else {
                        FieldImpl realField = (FieldImpl) field;
                        if (realField.checkItemCount()) {
                            realField.resetNameReferenceFlags();
                            // Auto sort reorders items, so the field's indexes are reset a second
                            // time after sorting.
                            if (realField.wantAutoSort()) {
                                realField.getAutoSort().sort();
                                field.resetIndexes();
                            }
                            // Auto show and hidden item detail both rule out custom block totals
                            // for the whole area.
                            if (realField.wantAutoShow()) {
                                m_allowBlockTotals = false;
                            }
                            if (realField.hasItemHidingDetail()) {
                                m_allowBlockTotals = false;
                            }
                            realField.setIndirectCacheRefs();
                            if (realField.hasCalculatedItems() && i > m_innerFieldIndexWithCalcItem) {
                                m_innerFieldIndexWithCalcItem = i;
                            }
                        } else {
                            PivotRangeImpl pivotRange = getPivotRange();
                            pivotRange.setTooManyItemsError(true);
                            // The field is removed from this area and the labelled loop restarts,
                            // so the field count and all flags are recomputed without it.
                            removeField(realField);
                            continue l1;
                        }
                    }
                }
                CacheImpl cache = getPivotRange().getCache();
                int size = cache.getItemFormulaCount();
                // Every item formula's name references are scanned. A referenced field deepens
                // m_innerFieldIndexWithCalcItem, and an item named by text in a field of this area
                // is marked as a reference target.
                for (int fIndex = 0; fIndex < size; fIndex++) {
                    Formula.Item fi = cache.getItemRule(fIndex).getFormulaItem();
                    int fiSize = fi.getNameCount();
                    for (int infe = 0; infe < fiSize; infe++) {
                        PTName ptName = fi.getName(infe);
                        if (!ptName.isNameError()) {
                            FieldImpl field = getPivotRange().getField(ptName.getField().getLegacyNewIndex());
                            int fieldIndex = getFieldIndex(field);
                            if (fieldIndex > m_innerFieldIndexWithCalcItem) {
                                m_innerFieldIndexWithCalcItem = fieldIndex;
                            }
                            if (ptName.isItem()) {
                                if (!ptName.isItemIndex() && fieldIndex >= 0) {
                                    ItemImpl ii = field.getIndirectItem(ptName.getItem().getLegacyNewIndex());
                                    ii.setIsNameReferenceTarget(true);
                                    // Hidden referenced items still get line items built, and
                                    // removeNameReferencedLIs drops them later.
                                    if (ii.isHidden()) {
                                        m_haveHiddenNameReferences = true;
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            return;
        }
    }

	/**
	 * Decides whether a cache record passes auto show. With a stored auto show list, the record is
	 * converted to a line-item record the way processCacheRecord does it, with the first summary
	 * in the data slot, and it passes when the combination exists in either hash table. In the
	 * simple mode only the first field's item is checked; otherwise every record passes.
	 */
	boolean isAutoShowVisible(PivotRangeImpl.CacheRecord cacheRec) {
		if(this.m_autoShowLIs != null) {
			int rowFieldsEntry = this.getFieldCount();
			LineItem.Record recordBuffer = this.m_lineItemRec;
			int maxViewIndex = 0;
			DataArea.DataField dataField = null;
			boolean foundHiddenDetail = false;

			for(int rowFieldsIter = 0; rowFieldsIter < rowFieldsEntry; ++rowFieldsIter) {
				PivotField bit = this.getField(rowFieldsIter);
				if(bit.isDataField()) {
					dataField = (DataArea.DataField) bit;
					maxViewIndex = rowFieldsIter + 1;
				} else {
					FieldImpl realField = (FieldImpl) bit;
					CacheField realCacheField = realField.getCacheField();
					int cacheItemIndex;
					ItemImpl indirectItem;
					// After the first item with hidden detail, deeper fields get null items unless
					// calculated items exist in this area.
					if(!foundHiddenDetail || this.getIsCalcItemInArea()) {
						++maxViewIndex;
						cacheItemIndex = ((CacheItem) cacheRec.getObject(realCacheField.getLegacyNewIndex())).getLegacyNewIndex();
						indirectItem = realField.getIndirectShownItem(cacheItemIndex);
						recordBuffer.setObject(rowFieldsIter, indirectItem);
						if(!foundHiddenDetail) {
							foundHiddenDetail = indirectItem.hasHiddenDetail();
						}
					} else {
						recordBuffer.setObject(rowFieldsIter, bit.getNullItem());
					}
				}
			}

			if(dataField != null) {
				recordBuffer.setObject(dataField.getLegacyNewIndex(), dataField.getSummary(0));
			}

			long hash = this.calculateHash((short) 0, false, maxViewIndex, this.m_lineItemRec);
			return this.m_hashTable.find(hash, maxViewIndex, (short) 0, false, this.m_lineItemRec) != null || this.m_autoShowHashTable.find(hash, maxViewIndex, (short) 0, false, this.m_lineItemRec) != null;
		} else {
			if(this.m_simpleAutoShow) {
				FieldImpl field = (FieldImpl) this.getField(0);
				int cacheItemIndex = ((CacheItem) cacheRec.getObject(field.getCacheField().getLegacyNewIndex())).getLegacyNewIndex();
				ItemImpl item = ((FieldImpl) this.getField(0)).getIndirectShownItem(cacheItemIndex);
				return item != null && !item.isMissing() && field.getArea().isVisible(field, item);
			}

			return true;
		}
	}

	/**
	 * Counts the auto show fields and resets their simple auto show state. The simple path applies
	 * only when exactly one field uses auto show and it is the first field; any other auto show
	 * setup needs the full build.
	 */
	void checkAutoShow() throws DataConflictException {
		int autoShowCount = 0;
		int it = this.getFieldCount();
		while(--it >= 0) {
			PivotField fld = this.getField(it);
			if(!fld.isDataField()) {
				FieldImpl realField = (FieldImpl) fld;
				realField.resetSimpleAutoShow();
				if(realField.wantAutoShow()) {
					++autoShowCount;
				}
			}
		}

		if(autoShowCount == 1 && !this.getField(0).isDataField() && ((FieldImpl) this.getField(0)).wantAutoShow()) {
			this.m_simpleAutoShow = true;
			((FieldImpl) this.getField(0)).doSimpleAutoShow();
		} else if(autoShowCount > 0) {
			this.buildAutoSortLIs();
		}

	}

	/**
	 * Runs a complete line-item build over every visible cache record, accumulating data for each.
	 * It then applies calculated items, calculated fields and totals. AutoShowArray marks the
	 * losing entries. The survivors move to m_autoShowLIs and its hash table, and m_lineItems and
	 * the data area are reset so the real build starts empty.
	 */
	void buildAutoSortLIs() throws DataConflictException {
		this.m_autoShowLIs = null;
		this.m_autoShowHashTable = null;
		final PivotRangeImpl.CacheRecord cacheRec = new PivotRangeImpl.CacheRecord();
		PivotRangeImpl pivotRange = this.getPivotRange();
		final CacheImpl cache = pivotRange.getCache();
		int nrRecords = cache.getNumRecords();
		DataArea dataArea = pivotRange.getDataArea();
		int summaryCount = dataArea.getSummaryCount();
		int cacheFieldsCount = cache.getFieldCount();
		dataArea.init(this);
		cacheRec.setSize(pivotRange.getFieldCount(), true);
		
		for(int i = 0; i < nrRecords; ++i) {
			int cacheFieldEntry = cacheFieldsCount;

			while(--cacheFieldEntry >= 0) {
				CacheField cacheField = cache.getField(cacheFieldEntry);
				CacheItem cacheItem = cacheField.getDerivedRecord(i);
				cacheRec.setObject(cacheField.getLegacyNewIndex(), cacheItem);
			}

			if(pivotRange.isVisible(cacheRec)) {
				// The assertion block runs only when assertions are enabled and releases each
				// cache field's current item.
				assert new Debug.AssertBlock() {
                    @Override
                    protected void run() {
                        int i = cache.getFieldCount();
                        while(--i >= 0) {
                            cache.getField(i).releaseItem();
                        }

                    }
                }.result();

				// Data is accumulated into the first-summary line items returned for this record.
				LineItem.Array liArray = this.processCacheRecord(cacheRec, summaryCount, false);
				int lineItemEntry = liArray.getSize();

				while(--lineItemEntry >= 0) {
					dataArea.accumulate(liArray.get(lineItemEntry), null, i);
				}
			} else {
				assert new Debug.AssertBlock() {
                    @Override
                    protected void run() {
                        int i = cache.getFieldCount();
                        while(--i >= 0) {
                            cache.getField(i).releaseItem();
                        }

                    }
                }.result();
			}
		}

		this.buildLineItems();
		pivotRange.setCircularReferenceError(false);

		int numLineItems;
		// Calculated items need sorted line items to walk, so buildLineItems runs before and after
		// they are added.
		if(cache.getItemFormulaCount() > 0) {
			this.addCalcItemLIs(false);
			this.buildLineItems();
			dataArea.fillCalcItems(this);
			this.removeNameReferencedLIs();
		}

		numLineItems = this.getNumLineItems();
		if(cache.getFieldFormulaCount() > 0) {
			for(int i = 0; i < numLineItems; ++i) {
				LineItem lineItem = this.getLineItem(i);
				// Calculated fields are initialised only on basic data line items; without a data
				// field in this area, each summary is handled separately.
				if(lineItem.hasData() && this.isLineItemBasicData(lineItem) && this.getFieldCount() > 0) {
					if(this.hasDataField()) {
						dataArea.handleCalcFieldInitialization(this, lineItem, dataArea.getSummary(lineItem.getSummaryIndex()));
					} else {
						for(int j = 0; j < dataArea.getSummaryCount(); ++j) {
							dataArea.handleCalcFieldInitialization(this, lineItem, dataArea.getSummary(j));
						}
					}
				}
			}
		}

		for(int i = 0; i < numLineItems; ++i) {
			LineItem lineItem = this.getLineItem(i);
			if(lineItem.hasData()) {
				dataArea.accumulateTotals(lineItem);
			}
		}

		this.removeExtraLIs(false);
		if(dataArea.hasCalcFields()) {
			int nrLIs = this.getNumLineItems();

			for(int i = 0; i < nrLIs; ++i) {
				dataArea.checkCalcField(i, this, this.isRow() ? 1 : 2);
			}
		}

		// The constructor does all the selection work on this area's line items; the instance
		// itself is not kept.
		new AutoShowArray(this);
		this.m_autoShowHashTable = new HashTable();
		int nrLIs = this.getNumLineItems();

		for(int i = 0; i < nrLIs; ++i) {
			this.m_autoShowHashTable.add(this.getLineItem(i));
		}

		// The surviving line items move out, so the later real build can find them through
		// m_autoShowHashTable.
		this.m_autoShowLIs = this.m_lineItems;
		this.m_lineItems = new LineItem.Array();
		this.m_hashTable.clear();
		dataArea.init();
	}

	boolean wantsTopSubtotals(FieldImpl field) {
		// Top subtotals apply only in a row area, for a field with exactly one subtotal, and when
		// the data field is absent or has a lower position.
		return this.isRow() && field.wantsTopSubtotals() && field.getSubtotalCount() == 1 && (!this.m_hasDataField || field.getLegacyNewIndex() > this.m_dataFieldOffset);
	}

	/**
	 * Creates or reuses the detail line item for a record. The first time a combination is seen,
	 * it also adds the companion line items: the grand total, subtotals, custom subtotals,
	 * hidden-detail rows, blank lines and indented headers. Name-referenced records get no
	 * companions. With several non-data fields, and unless skipAutoShow is set, only the auto show
	 * companions are built.
	 */
	private LineItem addLineItemsForRecord(int recSize, int recSizeLast, LineItem.Record lineItemRec, boolean bNameReferenced, boolean bHiddenDetail, boolean bCalcItemLI, boolean skipAutoShow) {
		int lastFieldOffset = this.getFieldCount();
		int dataFieldOffset = this.m_dataFieldOffset;
		boolean hasMultipleFields = lastFieldOffset - (this.m_hasDataField ? 1 : 0) > 1;
		boolean isLastHiddenSubtotal = false;
		// Records that are name-referenced or that have hidden detail are built but marked for
		// elimination after layout.
		LineItem lineItem = this.factory((short) 0, recSize, bNameReferenced || bHiddenDetail, bCalcItemLI, lineItemRec);
		LineItem currentLI = lineItem;
		// hasBeenProcessed makes sure the companion line items of a combination are created only
		// once.
		if(!bNameReferenced && !lineItem.hasBeenProcessed()) {
			lineItem.setHasBeenProcessed();
			LineItem.Record autoShowLineItemRec = this.m_lineItemRec2;
			if(!skipAutoShow && hasMultipleFields) {
				this.buildAutoShowLineItems(recSizeLast, lineItemRec, lastFieldOffset, currentLI, autoShowLineItemRec);
				return currentLI;
			}

			int hideDetailIndex = this.getHideDetailIndex(lineItemRec, bHiddenDetail, lastFieldOffset);

			for(int i = 0; i <= recSizeLast; ++i) {
				if(i != dataFieldOffset && !lineItemRec.get(i).isNullItem()) {
					int correctSize = i + 1;
					// The first non-data position is 1 when the data field sits at position 0, and
					// 0 otherwise.
					boolean isFirst = i == (dataFieldOffset == 0 ? 1 : 0);
					boolean isLast = i + 1 == lastFieldOffset;
					boolean isLastDetailVisible = i == recSizeLast;
					FieldImpl fld = (FieldImpl) this.getField(i);
					ItemImpl ii = (ItemImpl) lineItemRec.get(i);
					if(!isLastHiddenSubtotal && ii.hasHiddenDetail()) {
						isLastDetailVisible = true;
					}

					// The grand total is attached once, at the first field.
					if(isFirst) {
						this.insertGrandTotals(lineItemRec, lastFieldOffset, currentLI, autoShowLineItemRec, correctSize);
					}

					if(hasMultipleFields) {
						boolean bAddCustomSubtotals = false;
						boolean bAddSubtotals = false;
						boolean bAddDetails = false;
						// Custom subtotals of the last field keep only this field's item and the
						// data slot; every other position becomes null.
						if(isLast && fld.wantsCustomSubtotals()) {
							if(!this.m_allowBlockTotals) {
								continue;
							}

							bAddCustomSubtotals = true;
							autoShowLineItemRec.makeCopy(lineItemRec);

							int subItemRec = lastFieldOffset;
							while(--subItemRec >= 0) {
								if(subItemRec != i && subItemRec != dataFieldOffset) {
									autoShowLineItemRec.setObject(subItemRec, this.getField(subItemRec).getNullItem());
								}
							}
						} else if((isFirst && !isLastDetailVisible || !isLastDetailVisible) && !this.wantsTopSubtotals(fld) && !isLastHiddenSubtotal) {
							bAddSubtotals = true;
							this.addSubtotalLineItems(lineItemRec, lastFieldOffset, autoShowLineItemRec, i);
						} else if((isLastDetailVisible && !isLastHiddenSubtotal && i == hideDetailIndex || i > hideDetailIndex && i < this.getFieldCount() - (this.m_dataFieldOffset == this.getFieldCount() - 1 ? 1 : 2)) && bHiddenDetail) {
							bAddDetails = true;
							autoShowLineItemRec.makeCopy(lineItemRec);

							for(int iHiddenDetail = i + 1; iHiddenDetail < lastFieldOffset; ++iHiddenDetail) {
								if(iHiddenDetail != dataFieldOffset) {
									autoShowLineItemRec.setObject(iHiddenDetail, this.getField(iHiddenDetail).getNullItem());
								} else {
									correctSize = i + 1;
								}
							}
						}

						// Once an item with hidden detail has been met, deeper levels get no
						// further subtotals or indented headers.
						if(!isLastHiddenSubtotal) {
							isLastHiddenSubtotal = ii.hasHiddenDetail();
						}

						if(!bAddCustomSubtotals && !bAddSubtotals) {
							if(bAddDetails) {
								isLastHiddenSubtotal = true;
								this.insertDataLineItem(currentLI, autoShowLineItemRec, hideDetailIndex, i, correctSize);
							}
						} else {
							this.insertSubtotalLineItems(currentLI, autoShowLineItemRec, correctSize, fld, bAddCustomSubtotals);
						}
					}

					// Row areas add a blank line after the block of every field except the last
					// one that asks for it.
					if(!isLast && fld.wantBlankLine() && this.isRow()) {
						this.insertBlankLineLineItem(lineItemRec, lastFieldOffset, currentLI, autoShowLineItemRec, i, correctSize);
					}

					// The indented header line item is always created, but it is attached to the
					// detail line item only when top subtotals are on.
					if(!isLast && !isLastHiddenSubtotal && fld.isIndented() && this.isRow()) {
						autoShowLineItemRec.makeCopy(lineItemRec);

						for(int j = i + 1; j < lastFieldOffset; ++j) {
							autoShowLineItemRec.setObject(j, this.getField(j).getNullItem());
						}

						LineItem indentedLI = this.factory((short) 0, true, false, correctSize, false, false, autoShowLineItemRec);
						if(this.wantsTopSubtotals(fld)) {
							currentLI.insert(indentedLI);
						}
					}
				}
			}

			// A record under hidden detail marks its line item as indented data, which the
			// line-item predicates test.
			if(isLastHiddenSubtotal) {
				currentLI.setIsIndentedData(true);
			}
		}

		return currentLI;
	}

	/**
	 * Builds a type 14 line item for this block. Deeper non-data levels take the field's last
	 * shown visible item, and the data slot takes the first summary.
	 */
	private void insertBlankLineLineItem(LineItem.Record lineItemRec, int lastFieldOffset, LineItem currentLI, LineItem.Record autoShowLineItemRec, int i, int correctSize) {
		autoShowLineItemRec.makeCopy(lineItemRec);

		for(int blankLI = i + 1; blankLI < lastFieldOffset; ++blankLI) {
			if(blankLI != this.m_dataFieldOffset) {
				autoShowLineItemRec.setObject(blankLI, ((FieldImpl) this.getField(blankLI)).getLastShownVisibleItem());
			} else {
				autoShowLineItemRec.setObject(blankLI, this.getPivotRange().getDataField().getSummary(0));
			}
		}

		LineItem blankLineLI = this.factory((short) 14, correctSize, false, false, autoShowLineItemRec);
		currentLI.insert(blankLineLI);
	}

	private void insertDataLineItem(LineItem currentLI, LineItem.Record autoShowLineItemRec, int hideDetailIndex, int i, int correctSize) {
		// The depth reaches past the data field when that field lies beyond correctSize. The line
		// item is kept only at the hide-detail level itself.
		LineItem dataLI = this.factory((short) 0, false, this.m_dataFieldOffset > correctSize ? this.m_dataFieldOffset + 1 : correctSize, i != hideDetailIndex, autoShowLineItemRec);
		dataLI.setIsAccumulateData(true);
		currentLI.insert(dataLI);
	}

	/**
	 * Automatic subtotals give one type 1 line item. Custom subtotals give one line item for each
	 * enabled function, out of 11, with the type taken from convertFieldSubtotal.
	 */
	private void insertSubtotalLineItems(LineItem currentLI, LineItem.Record autoShowLineItemRec, int correctSize, FieldImpl fld, boolean bAddCustomSubtotals) {
		FieldSettings.ESubtotalType subType = fld.getSubtotalType();
		if(subType == FieldSettings.ESubtotalType.eAutomatic) {
			currentLI.insert(this.factory((short) 1, bAddCustomSubtotals, correctSize, false, autoShowLineItemRec));
		} else if(subType == FieldSettings.ESubtotalType.eCustom) {
			for(int subtotal = 0; subtotal < 11; ++subtotal) {
				if(fld.isSubtotalEnabled(subtotal)) {
					LineItem subTotalLI = this.factory(LineItem.convertFieldSubtotal(subtotal), bAddCustomSubtotals, correctSize, false, autoShowLineItemRec);
					currentLI.insert(subTotalLI);
				}
			}
		}

	}

	/**
	 * Only fills the companion record; the caller inserts the subtotal line items through
	 * insertSubtotalLineItems.
	 */
	private void addSubtotalLineItems(LineItem.Record lineItemRec, int lastFieldOffset, LineItem.Record autoShowLineItemRec, int i) {
		autoShowLineItemRec.makeCopy(lineItemRec);

		for(int j = i + 1; j < lastFieldOffset; ++j) {
			if(j != this.m_dataFieldOffset) {
				autoShowLineItemRec.setObject(j, ((FieldImpl) this.getField(j)).getLastShownVisibleItem());
			}
		}

	}

	/**
	 * Every non-data field is set to its first visible item, or its first item, so all records
	 * share one grand total for each summary. It is marked for elimination when grand totals are
	 * off for this orientation.
	 */
	private void insertGrandTotals(LineItem.Record lineItemRec, int lastFieldOffset, LineItem currentLI, LineItem.Record autoShowLineItemRec, int correctSize) {
		autoShowLineItemRec.makeCopy(lineItemRec);

		int grandTotal = lastFieldOffset;
		while(--grandTotal >= 0) {
			if(grandTotal != this.m_dataFieldOffset) {
				ItemImpl firstItem = ((FieldImpl) this.getField(grandTotal)).getVisibleItemByIndex(0);
				if(firstItem == null) {
					firstItem = ((FieldImpl) this.getField(grandTotal)).getFirstItem();
				}

				autoShowLineItemRec.setObject(grandTotal, firstItem);
			}
		}

		LineItem grandTotalLI = this.factory((short) 13, correctSize, this.isRow() ? !this.getPivotRange().hasRowGrandTotal() : !this.getPivotRange().hasColumnGrandTotal(), false, autoShowLineItemRec);
		currentLI.insert(grandTotalLI);
	}

	/**
	 * Returns the first position whose item has hidden detail, or lastFieldOffset when there is
	 * none or bHiddenDetail is false.
	 */
	private int getHideDetailIndex(LineItem.Record lineItemRec, boolean bHiddenDetail, int lastFieldOffset) {
		int setHiddenDetail = lastFieldOffset;
		if(bHiddenDetail) {
			for(setHiddenDetail = 0; setHiddenDetail < lastFieldOffset; ++setHiddenDetail) {
				AbstractItem ai = lineItemRec.get(setHiddenDetail);
				if(!ai.isNullItem()) {
					if(ai instanceof ItemImpl && ((ItemImpl) ai).hasHiddenDetail()) {
						return setHiddenDetail;
					}
				}
			}
		}

		return setHiddenDetail;
	}

	/**
	 * For each auto show field above the deepest level, creates one line item of the type that
	 * matches the auto show summary's type. Deeper levels use last shown visible items, and the
	 * depth is i + 1.
	 */
	private void buildAutoShowLineItems(int recSizeLast, LineItem.Record lineItemRec, int lastFieldOffset, LineItem currentLI, LineItem.Record autoShowLineItemRec) {
		int dataFieldOffset = this.m_dataFieldOffset;
		boolean isLastHiddenSubtotal = false;

		for(int i = 0; i <= recSizeLast; ++i) {
			if(i != dataFieldOffset && !lineItemRec.get(i).isNullItem()) {
				boolean isFirst = i == (dataFieldOffset == 0 ? 1 : 0);
				boolean isLast = i == recSizeLast;
				FieldImpl fld = (FieldImpl) this.getField(i);
				ItemImpl ii = (ItemImpl) lineItemRec.get(i);
				if(!isLastHiddenSubtotal && ii.hasHiddenDetail()) {
					isLast = true;
				}

				if(fld.wantAutoShow() && (isFirst && !isLast || !isLast) && !isLastHiddenSubtotal) {
					autoShowLineItemRec.makeCopy(lineItemRec);

					for(int subItemRec = i + 1; subItemRec < lastFieldOffset; ++subItemRec) {
						if(subItemRec != this.m_dataFieldOffset) {
							autoShowLineItemRec.setObject(subItemRec, ((FieldImpl) this.getField(subItemRec)).getLastShownVisibleItem());
						}
					}

					LineItem autoShowLI = this.factory(LineItem.convertFieldSubtotal(fld.getAutoShowField().getType()), false, i + 1, false, autoShowLineItemRec);
					currentLI.insert(autoShowLI);
				}
			}
		}

	}

	/**
	 * Turns a cache record into one item per field and adds the line items for it, one pass per
	 * summary when the data field is here. Only the line item for summary 0 is returned. With no
	 * fields and no summaries, the result is empty.
	 */
	LineItem.Array processCacheRecord(PivotRangeImpl.CacheRecord kp, int summaryCount, boolean skipAutoShow) {
		this.m_currentLIs.clear();
		int recSize = this.getFieldCount();
		if(recSize == 0 && summaryCount == 0) {
			return this.m_currentLIs;
		} else {
			LineItem.Record lineItemRec = this.m_lineItemRec;
			int index = 0;
			int recSizeLast = -1;
			DataArea.DataField dataField = null;
			boolean isLastHiddenSubtotal = false;
			boolean isNameReferenced = false;
			boolean isLastDetailVisible = false;

			for(int i = 0; i < recSize; ++i) {
				PivotField fld = this.getField(i);
				if(fld.isDataField()) {
					// index ends as the depth of the record, and the data field counts through its
					// own position.
					index = i + 1;
					dataField = (DataArea.DataField) fld;
				} else {
					FieldImpl realField = (FieldImpl) fld;
					CacheField cacheField = realField.getCacheField();
					// After an item with hidden detail, deeper fields are filled only when
					// calculated items exist; such a filled field sets isLastDetailVisible.
					if(!isLastHiddenSubtotal || this.getIsCalcItemInArea()) {
						++index;
						recSizeLast = i;
						int cacheItemIndex = ((CacheItem) kp.getObject(cacheField.getLegacyNewIndex())).getLegacyNewIndex();
						ItemImpl item = realField.getIndirectShownItem(cacheItemIndex);
						lineItemRec.setObject(i, item);
						if(item.isHidden() && item.isNameReferenceTarget()) {
							isNameReferenced = true;
						}

						if(isLastHiddenSubtotal) {
							isLastDetailVisible = true;
						} else {
							isLastHiddenSubtotal = item.hasHiddenDetail();
						}
					} else {
						lineItemRec.setObject(i, realField.getNullItem());
					}
				}
			}

			LineItem lineItem;
			if(dataField == null) {
				lineItem = this.addLineItemsForRecord(index, recSizeLast, lineItemRec, isNameReferenced, isLastDetailVisible, false, skipAutoShow);
				this.m_currentLIs.add(lineItem);
			} else {
				// The data field's legacy new index is used as its slot in the record.
				int dataFieldIndex = dataField.getLegacyNewIndex();
				int summaryCountSaved = dataField.getSummaryCount();

				for(int i = 0; i < summaryCountSaved; ++i) {
					lineItemRec.setObject(dataFieldIndex, dataField.getSummary(i));
					lineItem = this.addLineItemsForRecord(index, recSizeLast, lineItemRec, isNameReferenced, isLastDetailVisible, false, skipAutoShow);
					if(i == 0) {
						this.m_currentLIs.add(lineItem);
					}
				}
			}

			return this.m_currentLIs;
		}
	}

	/**
	 * Sets each line item's identical count: the number of leading elements shared with the
	 * previous line item, compared by reference. It also collapses runs of blank lines and drops
	 * one trailing blank line. The count is not updated from the first grand total onward.
	 */
	private void finalLineItemAdjustment() {
		int size = this.m_lineItems.getSize();
		if(size == 0) {
			return;
		}

		boolean deletedSome = false;
		LineItem lastLI = null;
		for(int nextli = 0; nextli < size; ++nextli) {
			LineItem curLI = this.m_lineItems.get(nextli);
			int identical = 0;
			if(lastLI != null) {
				if(curLI.isGrandTotal()) {
					break;
				}

				if(curLI.isBlockTotal() && lastLI.isBlockTotal()) {
					// Adjacent block totals share every level except the last.
					identical = this.getFieldCount() - 1;
				} else {
					if(lastLI.isBlankLine() && curLI.isBlankLine()) {
						this.m_lineItems.setObject(nextli, null);
						deletedSome = true;
						continue;
					}

					// A non-data line item does not count its last level, so a subtotal never
					// matches on its own label. Example: data (A,X) followed by data (A,Y) gives
					// identical 1.
					int lastLevels = lastLI.getMaxViewIndex() - (lastLI.isData() ? 0 : 1);
					int curLevels = curLI.getMaxViewIndex() - (curLI.isData() ? 0 : 1);
					int fit = lastLevels > curLevels ? curLevels : lastLevels;

					for(int e = 0; e < fit; ++e) {
						AbstractItem lastItem = lastLI.getElement(e);
						AbstractItem curItem = curLI.getElement(e);
						if(curItem != lastItem) {
							break;
						}

						++identical;
					}
				}
			}

			lastLI = curLI;
			curLI.setIdentical(identical);
		}

		if(deletedSome) {
			this.m_lineItems.compact(0);
			size = this.m_lineItems.getSize();
			deletedSome = false;
		}

		// skip trailing eliminated grand totals, then drop a trailing blank line
		int fromEnd = 1;
		// The first line item is never removed above, so at least one remains here.
		LineItem tailLI = this.m_lineItems.get(size - fromEnd);
		while(tailLI.isGrandTotal() && tailLI.isEliminateAfterLayout() && fromEnd < size) {
			++fromEnd;
			tailLI = this.m_lineItems.get(size - fromEnd);
			assert tailLI != null;
		}

		if(tailLI.isBlankLine()) {
			this.m_lineItems.setObject(size - fromEnd, null);
			deletedSome = true;
		}

		if(deletedSome) {
			this.m_lineItems.compact(0);
		}

	}

	/**
	 * Sorts the line items and recomputes identical counts. When nothing was built and grand
	 * totals are on, adds grand totals: one per summary with a data field here, otherwise one.
	 * With no fields here but fields in the other area, a single type 0 line item is added
	 * instead.
	 */
	void buildLineItems() {
		this.m_lineItems.sort();
		this.finalLineItemAdjustment();
		PivotRangeImpl pivotRange = this.getPivotRange();
		DataArea dataArea = pivotRange.getDataArea();
		if(this.getNumLineItems() == 0 && (this.isRow() ? this.getPivotRange().hasRowGrandTotal() : this.getPivotRange().hasColumnGrandTotal())) {
			int summaryCount = dataArea.getSummaryCount();
			LineItem.Record rec = this.m_lineItemRec2;
			int rs = rec.getSize();
			if(this.hasDataField()) {
				for(int i = 0; i < summaryCount; ++i) {
					Summary summary = dataArea.getSummary(i);
					rec.setObject(this.getDataFieldOffset(), summary);

					int j = rs;
					while(j-- > 0) {
						PivotField fld = this.getField(j);
						if(!fld.isDataField()) {
							rec.setObject(j, ((FieldImpl) fld).getItem(0));
						}
					}

					this.factory((short) 13, rs > 0 ? rs - 1 : 0, false, false, rec);
				}
			} else {
				int j = rs;

				while(j-- > 0) {
					PivotField fld = this.getField(j);
					if(!fld.isDataField()) {
						rec.setObject(j, ((FieldImpl) fld).getItem(0));
					}
				}

				if(rs > 0) {
					this.factory((short) 13, rs - 1, false, false, rec);
				} else if(pivotRange.getRCArea(!this.isRow()).getFieldCount() > 0) {
					this.factory((short) 0, 0, false, false, rec);
				}
			}
		}

	}

	/**
	 * An empty area reports a fixed default size for each orientation instead of 0.
	 */
	int getFormattingSize() {
		int nrLIs = this.getNumLineItems();
		if(nrLIs == 0) {
			nrLIs = this.isRow() ? 12 : 5;
		}

		return nrLIs;
	}

	int getNumLineItems() {
		return this.m_lineItems.getSize();
	}

	int getNumLineItemsExcludingEliminated() {
		int nrLIs = this.getNumLineItems();
		int nrKeptLIs = 0;

		for(int lineItemEntry = 0; lineItemEntry < nrLIs; ++lineItemEntry) {
			LineItem lineItem = this.m_lineItems.get(lineItemEntry);
			if(!lineItem.isEliminateAfterLayout()) {
				++nrKeptLIs;
			}
		}

		return nrKeptLIs;
	}

	LineItem getLineItem(int index) {
		return this.m_lineItems.get(index);
	}

	AbstractItem getLineItemElement(PivotField fld, int rcRealIndex) {
		assert this.getFieldIndex(fld) >= 0;
		return this.getLineItem(rcRealIndex).getElement(this.getFieldIndex(fld));
	}

	int getLineItemIndex(int row, int col) {
		// Offset along the line-item direction; it is not checked against the number of line
		// items.
		int dir = this.m_lineItemLayout.isVertical() ? col : row;
		TArea cellArea = this.m_lineItemLayout.getCellArea();
		dir -= this.m_lineItemLayout.isVertical() ? cellArea.getCol1() : cellArea.getRow1();
		return dir;
	}

	/**
	 * Scans forward while line items stay in the block (identical at least fieldIndex) and returns
	 * the last data element that differs from this line item's element, or null.
	 */
	ItemImpl getLastItem(PivotField fld, int lineItemNum) {
		assert fld instanceof FieldImpl;
		final int fieldIndex = this.getFieldIndex(fld);
		final AbstractItem itemBreak = this.getLineItem(lineItemNum).getElement(fieldIndex);
		AbstractItem lastItem = null;
		int lineItemEntry = this.getNumLineItems();

		for(int checkIndex = lineItemNum + 1; checkIndex < lineItemEntry; ++checkIndex) {
			final LineItem workLI = this.getLineItem(checkIndex);
			if(workLI.getIdentical() < fieldIndex) {
				break;
			}

			if(workLI.isData()) {
				final AbstractItem tmp = this.getLineItem(checkIndex).getElement(fieldIndex);
				if(tmp != itemBreak) {
					lastItem = tmp;
				}
			}
		}

		return (ItemImpl) lastItem;
	}

	/**
	 * Returns the first differing data element in the same forward scan as getLastItem, or null
	 * once the block ends.
	 */
	ItemImpl getNextItem(PivotField fld, int lineItemNum) {
		assert fld instanceof FieldImpl;
		final int fieldIndex = this.getFieldIndex(fld);
		final AbstractItem itemBreak = this.getLineItem(lineItemNum).getElement(fieldIndex);
		int lineItemEntry = this.getNumLineItems();

		for(int checkIndex = lineItemNum + 1; checkIndex < lineItemEntry; ++checkIndex) {
			final LineItem workLI = this.getLineItem(checkIndex);
			if(workLI.getIdentical() < fieldIndex) {
				return null;
			}

			if(workLI.isData()) {
				final AbstractItem tmp = this.getLineItem(checkIndex).getElement(fieldIndex);
				if(tmp != itemBreak) {
					return (ItemImpl) tmp;
				}
			}
		}

		return null;
	}

	/**
	 * Scans backward for the nearest data line item with a different element at this field. The
	 * search stops at the first line item whose element one level up differs.
	 */
	ItemImpl getPreviousItem(PivotField field, int lineItemNumber)
	{
		assert field instanceof FieldImpl;
		int fldViewIndex = getFieldIndex(field);
		int identicalIndex = fldViewIndex - 1;

		final AbstractItem itemBreak = getLineItem(lineItemNumber)
				.getElement(fldViewIndex);

		AbstractItem prevIdenticalElem = (identicalIndex < 0) ? null
				: getLineItem(lineItemNumber).getElement(identicalIndex);

		for (int ci = lineItemNumber - 1; ci >= 0; ci--)
		{
			LineItem lineItem = getLineItem(ci);

			if (prevIdenticalElem != null
					&& lineItem.getElement(identicalIndex) != prevIdenticalElem)
			{
				// lineItem has to have matching block of identical values
				// in front of the field
				return null;
			}

			if (lineItem.isData()
					&& lineItem.getElement(fldViewIndex) != itemBreak)
			{
				AbstractItem nextE = lineItem.getElement(fldViewIndex);
				return (ItemImpl)nextE;
			}
		}
		return null;
	}
	
	@Override
	boolean checkLocked(int startRow, int startCol, int endRow, int endCol) throws DataConflictException {
		if(!this.getSelectionArea().intersects(startRow, startCol, endRow, endCol)) {
			return false;
		} else if(startRow == endRow || startCol == endCol) {
			if(this.m_buttonLayout != null && this.m_buttonLayout.getCellArea().contains(startRow, startCol)) {
				FieldImpl fld = (FieldImpl) this.getField(startRow, startCol);
				if(fld == null) {
					throw new DataConflictException(DataConflictException.eCannotChangeThisPart);
				}
			} else {
				TArea lineItemCellArea = this.m_lineItemLayout.getCellArea();
				int lineItemNum = this.m_lineItemLayout.isVertical() ? startCol - lineItemCellArea.getCol1() : startRow - lineItemCellArea.getRow1();
				int ci = this.m_lineItemLayout.isVertical() ? startRow - lineItemCellArea.getRow1() : startCol - lineItemCellArea.getCol1();
				LineItem li = this.m_lineItems.get(lineItemNum);
				if(!li.isBlankLine() && !li.isBlockTotal()) {
					if(ci >= li.getIdentical()) {
						if(li.getNumElements() != 0 && !li.getElement(ci).isNullItem()) {
							if(!li.isGrandTotal() && !li.isSubtotal() || ci == li.getMaxViewIndex() - 1) {
								return true;
							} else {
								throw new DataConflictException(DataConflictException.eCannotChangeThisPart);
							}
						} else {
							throw new DataConflictException(DataConflictException.eCannotChangeThisPart);
						}
					} else {
						throw new DataConflictException(DataConflictException.eCannotChangeThisPart);
					}
				} else {
					throw new DataConflictException(DataConflictException.eCannotChangeThisPart);
				}
			}

			return true;
		} else {
			throw new DataConflictException(DataConflictException.eCannotChangeThisPart);
		}
	}

	@Override
	boolean onEntry(int row, int col, Entry entry) throws F1Exception {
		assert this.getSelectionArea().contains(row, col);
		if(entry.isFormula()) {
			throw new DataConflictException(DataConflictException.eNoFormulasAllowed);
		} else {
			PivotRangeImpl pivotRangeImpl = this.getPivotRange();
			CharBuffer cb = this.getCB();
			entry.getValue().getText(cb, this.getPivotRange().getGroup());
			if(cb.isEmpty()) {
				throw new DataConflictException(DataConflictException.eNoNullName);
			} else {
				TArea lineItemCellArea = this.m_lineItemLayout.getCellArea();
				if(lineItemCellArea.contains(row, col)) {
					int lineItemNumber = this.m_lineItemLayout.isVertical() ? col - lineItemCellArea.getCol1() : row - lineItemCellArea.getRow1();
					int fldViewIndex = this.m_lineItemLayout.isVertical() ? row - lineItemCellArea.getRow1() : col - lineItemCellArea.getCol1();
					LineItem lineItem = this.m_lineItems.get(lineItemNumber);
					AbstractItem lineItemElement = lineItem.getElement(fldViewIndex);
					int dataFieldIndex = this.getDataFieldIndex();
					boolean hasDataField = dataFieldIndex != -1;
					if(hasDataField && fldViewIndex == dataFieldIndex) {
						Summary origSummary = (Summary) lineItemElement;
						DataArea dataArea = pivotRangeImpl.getDataArea();
						// The summary lookup returns -1 when no summary of that name exists.
						int newSummaryIndex = dataArea.getSummary(cb);
						if(newSummaryIndex == -1) {
							origSummary.getFieldAPI().setName(cb.toString());
						} else {
							Summary newSummary = dataArea.getSummary(newSummaryIndex);
							if(origSummary != newSummary) {
								int origSummaryIndex = dataArea.getSummaryIndex(origSummary);
								dataArea.moveSummary(newSummaryIndex, origSummaryIndex);
							}
						}
					} else if(lineItem.isGrandTotal()) {
						pivotRangeImpl.getAutoFormat().setGTAlias(cb.toString());
					} else if(lineItem.isSubtotal()) {
						FieldImpl subtotalField = (FieldImpl) this.getField(row, col);
						subtotalField.setSubtotalAlias(cb.toString());
					} else {
						assert lineItem.isData();

						ItemImpl item = (ItemImpl) lineItemElement;
						FieldImpl itemField = (FieldImpl) this.getField(row, col);
						int idx = itemField.findItem(cb);
						if(idx == -1) {
							item.setName(cb);
						} else {
							ItemImpl itemToMove = itemField.getItem(idx);
							if(item != itemToMove) {
								// The named item takes the position of the item being edited.
								int indexTo = itemField.findItem(item);
								itemToMove.setPosition(indexTo);
							}
						}
					}
				} else if(this.m_buttonLayout != null) {
					TArea buttonCellArea = this.m_buttonLayout.getCellArea();
					assert buttonCellArea.contains(row, col);

					FieldImpl filterFld = (FieldImpl) this.getField(row, col);
					int fldViewIndex = this.m_buttonLayout.isVertical() ? row - buttonCellArea.getRow1() : col - buttonCellArea.getCol1();
					int fi = pivotRangeImpl.findField(cb);
					if(fi == -1) {
						DataArea.DataField dataField = pivotRangeImpl.getDataField();
						// Typing the data field's name on a button brings the data field here,
						// which fails when it has no area.
						if(dataField.getName().compare(this.getPivotRange().getGroup(), cb, true) == 0) {
							if(dataField.getArea() == null) {
								throw new IllegalPivotException(IllegalPivotException.eDataFieldNotAvailable);
							}

							this.insertField((AreaImpl) null, dataField, fldViewIndex);
						} else {
							filterFld.setName(cb);
						}
					} else {
						FieldImpl fieldFound = pivotRangeImpl.getField(fi);
						if(fieldFound != filterFld) {
							this.insertField((AreaImpl) null, fieldFound, fldViewIndex);
						}
					}
				}

				return true;
			}
		}
	}

	/**
	 * Finds the line item that matches a summary and a set of field items. The wanted items are
	 * spread into work arrays by field position, and the target depth is the deepest given field
	 * position plus one. Matching data, subtotal and grand total line items are then weighed, and
	 * -1 is returned when there is no match or more than one data match.
	 */
	int getLineItemIndex(Summary summaryWanted, PivotField.Array fieldsWanted, ItemImpl.Array itemsWanted) {
		if(this.m_workFields == null) {
			this.m_workFields = new PivotField.Array();
		}

		if(this.m_workItems == null) {
			this.m_workItems = new ItemImpl.Array();
		}

		this.m_workFields.clearContents();
		this.m_workItems.clearContents();
		int dataFieldIndex = this.getDataFieldIndex();
		boolean hasDataField = dataFieldIndex > -1;
		this.m_workFields.setSize(this.getFieldCount(), true);
		this.m_workItems.setSize(this.getFieldCount(), true);
		int targetMaxViewIndex = 0;
		boolean allFieldsWantTopSubtotals = true;
		// The data field always takes part in the match, which also rules out the top-subtotal
		// shortcut.
		if(hasDataField) {
			this.m_workFields.setObject(dataFieldIndex, this.getPivotRange().getDataField());
			allFieldsWantTopSubtotals = false;
			targetMaxViewIndex = dataFieldIndex + 1;
		}

		for(int i = 0; i < fieldsWanted.getSize(); ++i) {
			FieldImpl field = (FieldImpl) fieldsWanted.get(i);
			if(field.getArea() == this) {
				int fieldIndex = this.getFieldIndex(field);
				assert this.m_workFields.getSize() > fieldIndex;

				assert this.m_workItems.getSize() > fieldIndex;

				this.m_workFields.setObject(fieldIndex, field);
				this.m_workItems.setObject(fieldIndex, itemsWanted.get(i));
				if(fieldIndex + 1 > targetMaxViewIndex) {
					targetMaxViewIndex = fieldIndex + 1;
				}

				if(!field.wantsTopSubtotals()) {
					allFieldsWantTopSubtotals = false;
				}
			}
		}

		if(targetMaxViewIndex == 0) {
			allFieldsWantTopSubtotals = false;
		}

		int nrLIs = this.getNumLineItems();
		int li = -1;
		boolean foundData = false;
		boolean foundGrandTotal = false;
		// One flag per level records whether a subtotal at that level may still be chosen.
		boolean[] arr = new boolean[this.getFieldCount()];

		for(int i = 0; i < this.getFieldCount(); ++i) {
			arr[i] = true;
		}

		for(int i = 0; i < nrLIs; ++i) {
			LineItem lineItem = this.m_lineItems.get(i);
			boolean hasMatchingData = !hasDataField || (lineItem.getMaxViewIndex() == targetMaxViewIndex || this.m_workItems.getSize() > targetMaxViewIndex);
			boolean dataLineItem = this.isLineItemDataWithData(lineItem) && lineItem.getMaxViewIndex() == targetMaxViewIndex && lineItem.matchElements(summaryWanted, this.m_workItems, hasDataField);
			boolean subtotalLineItem = (lineItem.isSubtotal() && lineItem.getType() == 1 || allFieldsWantTopSubtotals) && (hasDataField || targetMaxViewIndex == lineItem.getMaxViewIndex()) && lineItem.matchElements(summaryWanted, this.m_workItems, hasDataField);
			boolean grandTotalLineItem = this.isLineItemGrandTotals(lineItem) && (hasDataField || targetMaxViewIndex == 0) && (!hasDataField || summaryWanted == this.getPivotRange().getDataArea().getSummary(lineItem.getSummaryIndex())) && (!foundData || hasDataField && foundData && li == -1) && (!foundGrandTotal || hasDataField && foundGrandTotal && li == -1);
			if(dataLineItem) {
				// A second matching data line item makes the answer ambiguous, so li returns to
				// -1.
				if(foundData) {
					li = -1;
				} else {
					foundData = true;
					li = i;
				}
			} else if(subtotalLineItem) {
				if(foundData && (!hasDataField || !foundData || li != -1)) {
					arr[lineItem.getMaxViewIndex() - 1] = false;
				} else if(arr[lineItem.getMaxViewIndex() - 1]) {
					if(li == -1 && (hasMatchingData || foundData)) {
						foundGrandTotal = true;
						li = i;
						arr[lineItem.getMaxViewIndex() - 1] = false;
					}
				} else if(foundGrandTotal) {
					li = -1;
				}
			} else if(grandTotalLineItem && (hasMatchingData || foundData)) {
				li = i;
			}
		}

		return li;
	}

	boolean isLineItemDataWithData(LineItem lineItem) {
		// A full-depth data line item qualifies. A shorter one qualifies when its last item, found
		// by stepping back over the data field and nulls, hides detail, or when it is an indented
		// top-subtotal header.
		if(lineItem.isData() && this.getFieldCount() != 0) {
			if(lineItem.getMaxViewIndex() == this.getFieldCount()) {
				return true;
			} else {
				int skippedI = lineItem.getMaxViewIndex() - 1;
				if(this.hasDataField()) {
					PivotField fld = this.getField(skippedI);
					if(fld.isDataField()) {
						do {
							--skippedI;
						} while(lineItem.getElement(skippedI).isNullItem());
					}
				}

				return ((ItemImpl) lineItem.getElement(skippedI)).hasHiddenDetail() || ((FieldImpl) this.getField(skippedI)).isIndented() && this.wantsTopSubtotals((FieldImpl) this.getField(skippedI));
			}
		} else {
			return false;
		}
	}

	boolean isLineItemDataWithDataExcludeTopSubtotals(LineItem lineItem) {
		int skippedI = lineItem.getMaxViewIndex() - 1;
		// Basic detail rows only: rows made for accumulation, rows without a partial index, and
		// indented top-subtotal headers are left out.
		return lineItem.isData() && !lineItem.isAccumulateData() && this.getFieldCount() != 0 && lineItem.getPartialIndex() != -1 && (skippedI == this.getFieldCount() - 1 || !(lineItem.getElement(skippedI) instanceof ItemImpl) || !lineItem.isIndentedData() || ((ItemImpl) lineItem.getElement(skippedI)).hasHiddenDetail());
	}

	boolean isLineItemBasicData(LineItem lineItem) {
		int skippedI = lineItem.getMaxViewIndex() - 1;
		// Like the previous predicate, but it also accepts areas with no fields or with only the
		// data field.
		return lineItem.isData() && !lineItem.isAccumulateData() && lineItem.getPartialIndex() != -1 && (this.getFieldCount() == 0 || this.getFieldCount() == 1 && this.getField(0).isDataField() || skippedI == this.getFieldCount() - 1 || !(lineItem.getElement(skippedI) instanceof ItemImpl) || !lineItem.isIndentedData() || ((ItemImpl) lineItem.getElement(skippedI)).hasHiddenDetail());
	}

	boolean isLineItemTopSubtotals(LineItem lineItem) {
		int skippedI = lineItem.getMaxViewIndex() - 1;
		// Matches the indented header rows that carry top subtotals: kept, data type, ending on a
		// regular item without hidden detail.
		return !lineItem.isEliminateAfterLayout() && lineItem.isData() && this.getFieldCount() != 0 && lineItem.getPartialIndex() != -1 && lineItem.getElement(skippedI) instanceof ItemImpl && lineItem.isIndentedData() && !((ItemImpl) lineItem.getElement(skippedI)).hasHiddenDetail();
	}

	boolean isLineItemGrandTotals(LineItem lineItem) {
		// With no fields, a plain data line item counts as the grand total.
		return lineItem.isGrandTotal() || lineItem.isData() && this.getFieldCount() == 0;
	}

	/**
	 * Returns the first position in [startRec, maxRec) holding an item with hidden detail, or the
	 * full record size when there is none. Example: maxRec 3 and size 5 give 5.
	 */
	private int hidingDetailIndex(LineItem.Record recordBuffer, int startRec, int maxRec) {
		int maxRecSize = recordBuffer.getSize();

		for(int li = startRec; li < maxRec; ++li) {
			AbstractItem currItem = recordBuffer.get(li);
			if(!currItem.isNullItem() && currItem instanceof ItemImpl && ((ItemImpl) currItem).hasHiddenDetail()) {
				return li;
			}
		}

		return maxRecSize;
	}

	/**
	 * Goes depth-first through every item of each field in order and builds every combination.
	 * Hidden, missing and calculated items, items without a cache item, and combinations the rules
	 * evaluator rejects are skipped. The data field is passed through, and each complete
	 * combination goes to processCacheRecord.
	 */
	private void recursiveGenerate(PivotRangeImpl.CacheRecord cacheRecord, LineItem.Record recordBuffer, int startRec, boolean skipAutoShow) {
		if(this.getField(startRec).isDataField()) {
			if(startRec == this.getFieldCount() - 1) {
				int summaryCount = this.getPivotRange().getDataArea().getSummaryCount();
				this.processCacheRecord(cacheRecord, summaryCount, skipAutoShow);
			} else {
				this.recursiveGenerate(cacheRecord, recordBuffer, startRec + 1, skipAutoShow);
			}
		} else {
			FieldImpl field = (FieldImpl) this.getField(startRec);

			for(int i = 0; i < field.getNumItems(); ++i) {
				ItemImpl item = ((FieldImpl) this.getField(startRec)).getItem(i);
				recordBuffer.setObject(startRec, item);
				if(!item.isHidden() && !item.isMissing() && !item.isCalcItem() && item.getCacheItem() != null && (this.m_noSummaries || this.m_rulesEvaluator.meetsCriteria(this, recordBuffer, startRec))) {
					cacheRecord.setObject(field.getCacheField().getLegacyNewIndex(), item.getCacheItem());
					if(startRec == this.getFieldCount() - 1) {
						int summaryCount = this.getPivotRange().getDataArea().getSummaryCount();
						this.processCacheRecord(cacheRecord, summaryCount, skipAutoShow);
					} else {
						this.recursiveGenerate(cacheRecord, recordBuffer, startRec + 1, skipAutoShow);
					}
				}
			}
		}

	}

	/**
	 * Adds line items for calculated items. When the other area has calculated items, every
	 * combination of this area is generated first. Then, for each existing data line item and each
	 * level it does not share with the previous one, the calculated items of the next field are
	 * combined with the line item's prefix and with every combination of deeper fields.
	 */
	void addCalcItemLIs(boolean skipAutoShow) {
		DataArea dataArea = this.getPivotRange().getDataArea();
		if(this.m_rulesEvaluator == null) {
			this.m_rulesEvaluator = this.getPivotRange().getCache().getForulaRulesEvaluator(this.getPivotRange());
		}

		LineItem.Record recordBuffer = new LineItem.Record();
		recordBuffer.setSize(this.getFieldCount(), false);
		int[] indArray = new int[this.getFieldCount()];
		RCArea area = this.isRow() ? this.getPivotRange().getColumnArea() : this.getPivotRange().getRowArea();
		this.m_noSummaries = dataArea.getSummaryCount() == 0;
		if(this.hasDataField()) {
			// The data slot starts with the first summary, so records are complete before the
			// odometer below replaces it.
			recordBuffer.setObject(this.getDataFieldOffset(), dataArea.getSummary(0));
		}

		if(area.m_innerFieldIndexWithCalcItem >= 0 && this.getFieldCount() > 0) {
			PivotRangeImpl.CacheRecord cacheRecord = new PivotRangeImpl.CacheRecord();
			cacheRecord.setSize(this.getPivotRange().getFieldCount(), true);
			this.recursiveGenerate(cacheRecord, recordBuffer, 0, skipAutoShow);
			this.buildLineItems();
		}

		// Only the line items that existed before this point are visited; the ones added below
		// grow the list but are not walked again.
		int oldLISize = this.m_lineItems.getSize();
		int summaryCount = dataArea.getSummaryCount();
		ItemImpl.Array[] itemArrays = new ItemImpl.Array[this.getFieldCount()];
		int firstHidingIndex = this.getFieldCount();

		for(int i = 0; i < this.getFieldCount(); ++i) {
			itemArrays[i] = new ItemImpl.Array();
			if(!this.getField(i).isDataField()) {
				FieldImpl field = (FieldImpl) this.getField(i);
				if(i < firstHidingIndex && field.hasItemHidingDetail()) {
					firstHidingIndex = i;
				}

				int itemCount = field.getNumItems();

				for(int j = 0; j < itemCount; ++j) {
					ItemImpl item = field.getItem(j);
					// Hidden calculated items are kept only when a formula names them.
					if(item.isCalcItem() && (!item.isHidden() || item.isNameReferenceTarget())) {
						itemArrays[i].add(item);
					}
				}
			}
		}

		boolean previousLineItem = false;
		int prevLIoldLastIx = -2;
		int prevLIcurrentLastIx = -2;

		for(int liIndex = 0; liIndex < oldLISize; ++liIndex) {
			LineItem lineItem = this.m_lineItems.get(liIndex);
			if(lineItem.isData() && this.getFieldCount() != 0 && !lineItem.isBlankLine()) {
				// The first line item starts at level -1, so the calculated items of field 0 are
				// also generated. Later ones stop at their shared prefix, one level lower when the
				// previous line item was shallower.
				int lowestLevel = previousLineItem ? lineItem.getIdentical() : -1;
				if(prevLIoldLastIx == liIndex - 1 && prevLIcurrentLastIx < lineItem.getMaxViewIndex() - 1 && lowestLevel > 0) {
					--lowestLevel;
				}

				int topLevelI = lineItem.getMaxViewIndex() - 1;
				// The top level steps back over the data field and the null slots before it.
				if(this.getField(topLevelI).isDataField() && topLevelI > 0 && lineItem.getElement(topLevelI - 1).isNullItem()) {
					--topLevelI;

					while(topLevelI > 0 && lineItem.getElement(topLevelI - 1).isNullItem()) {
						--topLevelI;
					}
				}

				previousLineItem = true;
				prevLIoldLastIx = liIndex;
				prevLIcurrentLastIx = lineItem.getMaxViewIndex() - 1;

				for(int level = topLevelI; level >= lowestLevel; --level) {
					if(level < this.getFieldCount() - 1 && itemArrays[level + 1].getSize() > 0) {
						for(int ix = 0; ix <= level; ++ix) {
							recordBuffer.setObject(ix, lineItem.getElement(ix));
						}

						for(int iteratingItem = 0; iteratingItem < itemArrays[level + 1].getSize(); ++iteratingItem) {
							recordBuffer.setObject(level + 1, itemArrays[level + 1].get(iteratingItem));
							// At the second-to-last level, the calculated item is the last real
							// position, so one record is emitted directly.
							if(level == this.getFieldCount() - 2) {
								int hidingIndex = this.hidingDetailIndex(recordBuffer, firstHidingIndex, level + 2);
								int fldCount = level + 1;
								if(this.hasDataField() && this.getDataFieldOffset() == fldCount) {
									--fldCount;
								}

								if(summaryCount == 0 || this.m_rulesEvaluator.meetsCriteria(this, recordBuffer, fldCount)) {
									this.addLineItemsForRecord(level + 2, fldCount, recordBuffer, false, level + 1 >= hidingIndex, true, skipAutoShow);
								}
							} else {
								for(int ix = 0; ix < this.getFieldCount(); ++ix) {
									indArray[ix] = -1;
								}

								// walk all combinations of the fields below the calculated item
								int topIndex = level + 2;
								while(topIndex > level + 1) {
									PivotField fld = this.getField(topIndex);
									if(fld.isDataField()) {
										int summaryIndex = ++indArray[topIndex];
										if(summaryIndex < summaryCount) {
											recordBuffer.setObject(topIndex, this.getPivotRange().getDataArea().getSummary(summaryIndex));
											if(topIndex < this.getFieldCount() - 1) {
												++topIndex;
												indArray[topIndex] = -1;
												continue;
											}

											int hidingIndex = this.hidingDetailIndex(recordBuffer, firstHidingIndex, topIndex + 1);
											int fldCount = topIndex;
											if(this.hasDataField() && this.getDataFieldOffset() == fldCount) {
												--fldCount;
											}

											if(summaryCount != 0 && !this.m_rulesEvaluator.meetsCriteria(this, recordBuffer, fldCount)) {
												continue;
											}

											this.addLineItemsForRecord(topIndex + 1, fldCount, recordBuffer, false, topIndex >= hidingIndex, true, skipAutoShow);
											continue;
										}

										indArray[topIndex--] = -1;
										continue;
									}

									FieldImpl realField = (FieldImpl) fld;
									int nextIndex = realField.getNextEssentialDataMemberIndex(indArray[topIndex]);
									if(nextIndex == -1) {
										indArray[topIndex--] = -1;
										continue;
									}

									indArray[topIndex] = nextIndex;
									recordBuffer.setObject(topIndex, realField.getItem(nextIndex));
									if(topIndex < this.getFieldCount() - 1) {
										++topIndex;
										indArray[topIndex] = -1;
										continue;
									}

									int hidingIndex = this.hidingDetailIndex(recordBuffer, firstHidingIndex, topIndex + 1);
									int fldCount = topIndex;
									if(this.hasDataField() && this.getDataFieldOffset() == fldCount) {
										--fldCount;
									}

									if(summaryCount != 0 && !this.m_rulesEvaluator.meetsCriteria(this, recordBuffer, fldCount)) {
										continue;
									}

									this.addLineItemsForRecord(topIndex + 1, fldCount, recordBuffer, false, topIndex >= hidingIndex, true, skipAutoShow);
								}
							}
						}
					}
				}
			}
		}

		recordBuffer.clearContents();
	}

	/**
	 * Compacts in place and keeps line items not marked for elimination. With fOnlyGrandTotals,
	 * marked grand totals are kept as well. The identical counts are then recomputed.
	 */
	void removeExtraLIs(boolean fOnlyGrandTotals) {
		int oldSize = this.getNumLineItems();
		int newSize = 0;

		int i;
		for(i = 0; i < oldSize; ++i) {
			LineItem li = this.m_lineItems.get(i);
			if(!li.isEliminateAfterLayout() || fOnlyGrandTotals && li.isGrandTotal()) {
				this.m_lineItems.setObject(newSize++, li);
			}
		}

		this.m_lineItems.setSize(newSize, false);
		this.finalLineItemAdjustment();
	}

	/**
	 * Removes line items with a hidden item before their first null element. These come from
	 * hidden items kept only because a formula names them.
	 */
	void removeNameReferencedLIs() {
		if(this.m_haveHiddenNameReferences) {
			int size = this.getNumLineItems();
			int newLIs = 0;

			for(int i = 0; i < size; ++i) {
				LineItem li = this.m_lineItems.get(i);
				boolean hasHiddenItem = false;

				for(int j = 0; j < li.getMaxViewIndex(); ++j) {
					AbstractItem ai = li.getElement(j);
					if(ai.isNullItem()) {
						break;
					}

					if(!ai.isSummary() && ((ItemImpl) ai).isHidden()) {
						hasHiddenItem = true;
						break;
					}
				}

				if(!hasHiddenItem) {
					this.m_lineItems.setObject(newLIs++, li);
				}
			}

			this.m_lineItems.setSize(newLIs, false);
			this.finalLineItemAdjustment();
		}
	}

	/**
	 * Walks back to the line item where the block at this level begins. Line item 0 ends the walk
	 * for any level of 0 or more.
	 */
	private int getFirstLineItemOfBlock(int liNum, int level) {
		for(int i = liNum; i >= 0; --i) {
			LineItem li = this.getLineItem(i);
			if(li.getIdentical() <= level) {
				return i;
			}
		}

		return liNum;
	}

	@Override
	void getRules(RangeImpl rangeImpl, TAreaConst tac) {
		int fieldCount = this.getFieldCount();
		if(fieldCount == 0) {
			return;
		}

		int lastFieldIndex = fieldCount - 1;
		PivotRangeImpl pivotRange = this.getPivotRange();
		if(this.m_buttonLayout != null) {
			this.processButtonLayoutRules(rangeImpl, tac, fieldCount, pivotRange);
		}

		TArea lineItemCellArea = this.m_lineItemLayout.getCellArea();
		if(tac.intersects(lineItemCellArea)) {
			this.m_tmpArea.copy(tac);
			this.m_tmpArea.intersect(lineItemCellArea);
			// Shifting by the layout origin makes both coordinates zero-based.
			this.m_tmpArea.add(-lineItemCellArea.getRow1(), -lineItemCellArea.getCol1());
			if(this.m_lineItemLayout.isVertical()) {
				// After the transpose, the row is the line item and the column is the field
				// position in both orientations.
				this.m_tmpArea.transpose();
			}
			
			int nLIs;
			if(pivotRange.alwaysDisplayItems() || pivotRange.getDataArea().getSummaryCount() > 0) {
				nLIs = this.m_lineItems.getSize();
				if(nLIs == 0) {
					return;
				}

				for(int col1 = this.m_tmpArea.getCol1(); col1 <= this.m_tmpArea.getCol2(); ++col1) {
					boolean firstCol = col1 == this.m_tmpArea.getCol1();
					for(int row1 = this.m_tmpArea.getRow1(); row1 <= this.m_tmpArea.getRow2(); ++row1) {
						LineItem lineItem = this.getLineItem(row1);
						int identical = lineItem.getIdentical();
						if(firstCol && lineItem.isGrandTotal()) {
							this.processGrandTotalRules(rangeImpl, lastFieldIndex, pivotRange, lineItem, identical);
						} else {
							if(firstCol && (lineItem.isSubtotal() || lineItem.isBlockTotal() || lineItem.isBlankLine())) {
								this.processTotalsAndBlankRules(rangeImpl, lastFieldIndex, pivotRange, lineItem, identical);
							}

							if(lineItem.isData() || identical > col1) {
								// processDataRules returns the last line item it covered, so the
								// loop continues after the whole run.
								row1 = this.processDataRules(rangeImpl, pivotRange, nLIs, col1, row1, lineItem);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Builds one rule for a run of line items that share the element at position col1. Deeper rows
	 * belonging to the same element are absorbed, and following items at the same level and type
	 * are added to the last filter. The rule becomes partial when the block starts above row1 or
	 * continues past the run. Returns the last row covered.
	 */
	private int processDataRules(RangeImpl rangeImpl, PivotRangeImpl pivotRange, int nLIs, int col1, int row1, LineItem lineItem) {
		Rule rule = null;
		ItemFilter lastFilter = null;

		int blockRow1 = this.getFirstLineItemOfBlock(row1, col1);
		boolean blockTopIsFirstLI = blockRow1 == row1;
		int row2 = row1;

		while(true) {
			for(int nextRow = row2 + 1; nextRow <= this.m_tmpArea.getRow2(); ++nextRow) {
				LineItem nextLI = this.getLineItem(nextRow);
				if(nextLI.getIdentical() <= col1) {
					break;
				}

				row2 = nextRow;
				lineItem = nextLI;
			}

			if(rule == null) {
				boolean liiType = !blockTopIsFirstLI || row2 != nLIs - 1 && this.getLineItem(row2 + 1).getIdentical() > col1;
				rule = Rule.createDataItemsRule(pivotRange, liiType, false);

				// Positions before col1 are fixed to the first line item's elements; they are
				// shared across the whole run.
				for(int i = 0; i < col1; ++i) {
					ItemFilter liiFilter = new ItemFilter(rule, this.getField(i), false);
					liiFilter.addItem(lineItem.getElement(i));
					rule.addFilter(liiFilter);
				}

				lastFilter = new ItemFilter(rule, this.getField(col1), true);
				rule.addFilter(lastFilter);
				if(liiType) {
					rule.setPartialRow1(row2 - blockRow1);
				}

				rangeImpl.addRule(rule);
			}

			lastFilter.addItem(lineItem.getElement(col1));
			LineItem followingLI;
			// The run ends at the area's last row, or when the next line item is not a sibling of
			// the same type at this level.
			if(row2 >= this.m_tmpArea.getRow2() || (followingLI = this.getLineItem(row2 + 1)).getIdentical() != col1 || followingLI.getType() != lineItem.getType()) {
				if(rule != null && rule.isPartial()) {
					if(row2 != nLIs - 1 && this.getLineItem(row2 + 1).getIdentical() > col1) {
						rule.setPartialRow2(row2 - blockRow1);
					}

					if(this.m_lineItemLayout.isVertical()) {
						rule.transposePartialArea();
					}
				}

				return row2;
			}

			lineItem = followingLI;
			++row2;
		}
	}

	/**
	 * Builds one rule for a subtotal, block total or blank-line row. It filters the shared leading
	 * fields, plus the data field when the line item spans several summaries, and adds a total
	 * filter restricted to this line-item type. Example: identical 1, area columns 2..3, last
	 * field 3 gives a partial rule starting at column 1.
	 */
	private void processTotalsAndBlankRules(RangeImpl rangeImpl, int lastFieldIndex, PivotRangeImpl pivotRange, LineItem lineItem, int identical) {
		boolean liiType = this.m_tmpArea.getCol1() > identical || this.m_tmpArea.getCol2() < lastFieldIndex;
		Rule rule = Rule.createDataItemsRule(pivotRange, liiType, false);
		if(lineItem.hasMultiDataInArea()) {
			int i = this.getFieldIndex(pivotRange.getDataField());
			if(i > identical) {
				ItemFilter liiFilter = new ItemFilter(rule, this.getField(i), false);
				liiFilter.addItem(lineItem.getElement(i));
				rule.addFilter(liiFilter);
			}
		}

		for(int col1 = 0; col1 < identical; ++col1) {
			ItemFilter filter = new ItemFilter(rule, this.getField(col1), false);
			filter.addItem(lineItem.getElement(col1));
			rule.addFilter(filter);
		}

		ItemFilter totalFilter = new ItemFilter(rule, this.getField(identical), true);
		totalFilter.setAppliesTo(lineItem.getType(), true);
		totalFilter.addItem(lineItem.getElement(identical));
		rule.addFilter(totalFilter);
		if(liiType) {
			if(this.m_tmpArea.getCol1() <= identical) {
				rule.setPartialCol1(0);
			} else {
				rule.setPartialCol1(this.m_tmpArea.getCol1() - identical);
			}

			if(this.m_tmpArea.getCol2() < lastFieldIndex) {
				rule.setPartialCol2(this.m_tmpArea.getCol2() - identical);
			}

			if(this.m_lineItemLayout.isVertical()) {
				rule.transposePartialArea();
			}
		}

		rangeImpl.addRule(rule);
	}

	/**
	 * A grand total rule is flagged as a row or column grand total depending on orientation, and
	 * is partial when the area does not start at field 0 or stops before the last field.
	 */
	private void processGrandTotalRules(RangeImpl rangeImpl, int lastFieldIndex, PivotRangeImpl pivotRange, LineItem lineItem, int identical) {
		boolean liiType = this.m_tmpArea.getCol1() != 0 || this.m_tmpArea.getCol2() < lastFieldIndex;
		Rule rule = Rule.createDataItemsRule(pivotRange, liiType, false);
		if(this.m_lineItemLayout.isVertical()) {
			rule.setColumnGrandTotal(true);
		} else {
			rule.setRowGrandTotal(true);
		}

		if(lineItem.hasMultiDataInArea()) {
			int i = this.getFieldIndex(pivotRange.getDataField());
			ItemFilter liiFilter = new ItemFilter(rule, this.getField(i), false);
			liiFilter.addItem(lineItem.getElement(i));
			rule.addFilter(liiFilter);
		}

		if(liiType) {
			rule.setPartialCol1(this.m_tmpArea.getCol1() - identical);
			if(this.m_tmpArea.getCol2() < lastFieldIndex) {
				rule.setPartialCol2(this.m_tmpArea.getCol2() - identical);
			}

			if(this.m_lineItemLayout.isVertical()) {
				rule.transposePartialArea();
			}
		}

		rangeImpl.addRule(rule);
	}

	/**
	 * Adds a field title rule for each button cell inside tac, and a blank column header rule for
	 * the part of the blank strip inside it, partial when only part of the strip is covered.
	 */
	private void processButtonLayoutRules(RangeImpl rangeImpl, TAreaConst tac, int fieldCount, PivotRangeImpl pivotRange) {
		TArea buttonCellArea = this.m_buttonLayout.getCellArea();
		if(tac.intersects(buttonCellArea)) {
			for(int i = 0; i < fieldCount; ++i) {
				if(tac.contains(buttonCellArea.getRow1(), buttonCellArea.getCol1() + i)) {
					rangeImpl.addRule(Rule.createFieldTitleRule(this.getPivotRange(), this.getField(i)));
				}
			}

			if(!this.isRow() && this.m_blankColumnArea != null && tac.intersects(this.m_blankColumnArea)) {
				this.m_tmpArea.copy(tac);
				this.m_tmpArea.intersect(this.m_blankColumnArea);
				boolean liiType = this.m_tmpArea.getCol1() > this.m_blankColumnArea.getCol1() || this.m_tmpArea.getCol2() < this.m_blankColumnArea.getCol2();
				Rule rule = Rule.createBlankColumnHeaderRule(pivotRange, liiType);
				if(liiType) {
					rule.setPartialCol1(this.m_tmpArea.getCol1());
					if(this.m_tmpArea.getCol2() != this.m_blankColumnArea.getCol2()) {
						rule.setPartialCol2(this.m_tmpArea.getCol2());
					}
				}

				rangeImpl.addRule(rule);
			}

		}
	}

	/**
	 * When any field shows all items, adds line items for items without data. The kept data line
	 * items are walked in order while curIndexes tracks the last index reached at each level. The
	 * gap before each line item and the unfinished inner levels of the previous block are filled
	 * through checkFullIndex, the remaining tails afterwards, and the list is rebuilt.
	 */
	void checkForShowItemsWithNoData(boolean skipAutoShow) {
		boolean haveShowAll = false;

		for(int i = 0; i < this.getFieldCount(); ++i) {
			if(this.getField(i).showAllItems()) {
				haveShowAll = true;
			}
		}

		if(!haveShowAll) {
			return;
		}

		final int[] curIndexes = new int[this.getFieldCount()];

		for(int i = 0; i < this.getFieldCount(); ++i) {
			curIndexes[i] = -1;
		}

		int nrLIs = this.getNumLineItems();
		boolean haveLastLI = false;

		for(int i = 0; i < nrLIs; ++i) {
			LineItem lineItem = this.m_lineItems.get(i);
			if(this.isLineItemDataWithDataExcludeTopSubtotals(lineItem)) {
				if(haveLastLI) {
					int firstChanged;
					// firstChanged is the first position where the current line item moves past
					// the tracked index, meaning the block above it has changed.
					for(firstChanged = 0; firstChanged < lineItem.getMaxViewIndex(); ++firstChanged) {
						AbstractItem element = lineItem.getElement(firstChanged);
						if(element == null || element.isNullItem() || curIndexes[firstChanged] < element.getLegacyNewIndex()) {
							break;
						}
					}

					// finish the missing items of the inner fields of the previous block
					int indexWalker;
					for(indexWalker = this.getFieldCount() - 1; indexWalker > firstChanged; --indexWalker) {
						PivotField fld = this.getField(indexWalker);
						if(curIndexes[indexWalker] != -1 && fld.showAllItems()) {
							if(!fld.isDataField() && ((FieldImpl) fld).wantAutoShow()) {
								// An auto show field is not padded; its index jumps straight to
								// the end.
								curIndexes[indexWalker] = ((FieldImpl) fld).getNumItems();
							} else {
								FieldImpl realField = (FieldImpl) fld;
								while(++curIndexes[indexWalker] < realField.getNumItems()) {
									this.checkFullIndex(curIndexes, indexWalker, skipAutoShow);
								}
							}
						}
					}

					final int assertIndex = indexWalker;
					assert new Debug.AssertBlock() {
						@Override
						protected void run() {
							if(RCArea.this.getField(assertIndex).isDataField()) {
								DataArea dataArea = RCArea.this.getPivotRange().getDataArea();
								assert curIndexes[assertIndex] < dataArea.getSummaryCount();
							} else {
								assert curIndexes[assertIndex] < ((FieldImpl) RCArea.this.getField(assertIndex)).getNumItems();
							}
						}
					}.result();

					++indexWalker;

					while(indexWalker < this.getFieldCount()) {
						curIndexes[indexWalker] = -1;
						++indexWalker;
					}
				}

				haveLastLI = true;

				for(int j = 0; j < lineItem.getMaxViewIndex(); ++j) {
					PivotField fld = this.getField(j);
					if(curIndexes[j] < lineItem.getElement(j).getLegacyNewIndex()) {
						if(fld.showAllItems() && (fld.isDataField() || !((FieldImpl) fld).wantAutoShow())) {
							while(curIndexes[j] + 1 < lineItem.getElement(j).getLegacyNewIndex()) {
								++curIndexes[j];
								this.checkFullIndex(curIndexes, j, skipAutoShow);
							}

							// The index moves onto the line item's own element without creating it
							// again, because that line item already exists.
							++curIndexes[j];
						} else {
							curIndexes[j] = lineItem.getElement(j).getLegacyNewIndex();
						}

						if(j < this.getFieldCount() - 1) {
							curIndexes[j + 1] = -1;
						}
					}
				}
			}
		}

		for(int j = this.getFieldCount() - 1; j >= 0; --j) {
			if(curIndexes[j] != -1 && this.getField(j).showAllItems()) {
				FieldImpl field = (FieldImpl) this.getField(j);

				while(++curIndexes[j] < field.getNumItems()) {
					this.checkFullIndex(curIndexes, j, skipAutoShow);
				}
			}
		}

		this.buildLineItems();
	}

	/**
	 * True when the text's first character is '<' or '>'; empty text gives false.
	 */
	private boolean isBeforeOrAfter(CharBuffer cb) {
		if(cb.getLength() > 0) {
			char c1 = cb.getChar(0);
			return c1 == '<' || c1 == '>';
		} else {
			return false;
		}
	}

	/**
	 * Creates line items for one index combination. Hidden, calculated and cache-less items, and
	 * invalid date-group pairs, are skipped. Below the last field, and unless the item hides
	 * detail, it recurses over every item or summary of the next field. At the end it builds the
	 * record and adds line items, one per summary when the data field lies deeper.
	 */
	private void checkFullIndex(int[] indArray, int fldIndex, boolean skipAutoShow) {
		ItemImpl item = null;
		if(!this.getField(fldIndex).isDataField()) {
			FieldImpl field = (FieldImpl) this.getField(fldIndex);
			item = field.getItem(indArray[fldIndex]);
			if(item.isHidden() || item.isCalcItem() || item.getCacheItem() == null || !this.isValidItem(field, item, fldIndex, indArray)) {
				return;
			}
		}

		if(fldIndex != this.getFieldCount() - 1 && (item == null || !item.hasHiddenDetail())) {
			if(this.getField(fldIndex + 1).isDataField()) {
				DataArea dataArea = this.getPivotRange().getDataArea();

				for(int i = 0; i < dataArea.getSummaryCount(); ++i) {
					indArray[fldIndex + 1] = i;
					this.checkFullIndex(indArray, fldIndex + 1, skipAutoShow);
				}
			} else {
				FieldImpl nextField = (FieldImpl) this.getField(fldIndex + 1);

				for(int i = 0; i < nextField.getNumItems(); ++i) {
					indArray[fldIndex + 1] = i;
					this.checkFullIndex(indArray, fldIndex + 1, skipAutoShow);
				}
			}
		} else {
			LineItem.Record lineItemRec = this.m_lineItemRec;

			for(int i = 0; i <= fldIndex; ++i) {
				if(this.getField(i).isDataField()) {
					lineItemRec.setObject(i, this.getPivotRange().getDataArea().getSummary(indArray[i]));
				} else {
					lineItemRec.setObject(i, ((FieldImpl) this.getField(i)).getItem(indArray[i]));
				}
			}

			this.m_currentLIs.clear();
			if(this.hasDataField() && this.getDataFieldOffset() > fldIndex) {
				int dataFieldOffset = this.getDataFieldOffset();

				// Fields between the filled level and a deeper data field are set to null, so each
				// record ends at the data field.
				for(int i = fldIndex + 1; i < dataFieldOffset; ++i) {
					lineItemRec.setObject(i, this.getField(i).getNullItem());
				}

				for(int i = 0; i < this.getPivotRange().getDataArea().getSummaryCount(); ++i) {
					lineItemRec.setObject(dataFieldOffset, this.getPivotRange().getDataArea().getSummary(i));
					this.addLineItemsForRecord(dataFieldOffset + 1, fldIndex, lineItemRec, false, false, false, skipAutoShow);
				}
			} else {
				this.addLineItemsForRecord(fldIndex + 1, fldIndex, lineItemRec, false, false, false, skipAutoShow);
			}

		}
	}

	/**
	 * For a date-grouped field after the first, checks the item against its parent grouping field.
	 * Items starting with '<' or '>' must match the parent's text when both share a base.
	 * Otherwise a parent starting with those characters fails, and the group must confirm the
	 * dates are contained.
	 */
	private boolean isValidItem(FieldImpl field, ItemImpl item, int fldIndex, int[] indArray) {
		if(fldIndex > 0 && field.isGrouped() && field.getCacheField().getFieldGroup() instanceof DateFieldGroup) {
			int parentOffset = this.getParentOffsetForGroup(field, fldIndex);
			if(parentOffset < 0) {
				return true;
			}

			FieldImpl parent = (FieldImpl) this.getField(parentOffset);
			ItemImpl parentItem = parent.getItem(indArray[parentOffset]);
			CharBuffer cb = ((CacheString) item.getCacheItem()).getValue();
			DateFieldGroup grp = (DateFieldGroup) field.getCacheField().getFieldGroup();
			CharBuffer parentValue = ((CacheString) parentItem.getCacheItem()).getValue();
			if(this.isBeforeOrAfter(cb)) {
				CacheField parentBase = this.getGroupBase(parent);

				assert parentBase != null : "parent not a group field";

				CacheField base = this.getGroupBase(field);
				if((base == null || base.equals(parentBase)) && !cb.equalsCharBuffer(parentValue)) {
					return false;
				}
			} else if(this.isBeforeOrAfter(parentValue) || grp != null && !grp.isValidContainedDate(item, parentItem)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Finds the earlier field grouped on the same base. For the date types tested first, the
	 * nearest such field wins. For the rest, the field with the lowest qualifying date type wins,
	 * ties going to the leftmost, or else the first one met. Returns -1 when there is none.
	 */
	private int getParentOffsetForGroup(FieldImpl field, int fldIndex) {
		CacheField base = this.getGroupBase(field);

		assert base != null : "field is not a group field";

		DateFieldGroup fieldGroup = (DateFieldGroup) field.getCacheField().getFieldGroup();
		int initDateType = fieldGroup.getDateType();
		int dateType = 7;
		boolean firstOne = true;
		int minimumDateTypeIndex = -1;

		for(int index = fldIndex - 1; index >= 0; --index) {
			FieldImpl tfield = (FieldImpl) this.getField(index);
			CacheField tbase = this.getGroupBase(tfield);
			if(tbase != null && tbase.equals(base)) {
				if(initDateType == 7 || initDateType < 4) {
					return index;
				}

				if(initDateType >= 4) {
					int tDateType = ((DateFieldGroup) tfield.getCacheField().getFieldGroup()).getDateType();
					if(tDateType >= 4 && tDateType <= dateType) {
						dateType = tDateType;
						minimumDateTypeIndex = index;
						firstOne = false;
					} else if(firstOne) {
						minimumDateTypeIndex = index;
						firstOne = false;
					}
				}
			}
		}

		return minimumDateTypeIndex;
	}

	/**
	 * Returns the group's base field, or the field's own cache field when the group has no base,
	 * or null for an ungrouped field.
	 */
	private CacheField getGroupBase(FieldImpl field) {
		if(field.isGrouped()) {
			FieldGroup fg = field.getCacheField().getFieldGroup();
			if(fg != null) {
				CacheField base = fg.getBase();
				if(base == null) {
					base = field.getCacheField();
				}

				return base;
			}
		}

		return null;
	}

	void setLIIndexes() {
		// AutoShowArray stores sort values by position and reads them back through
		// getLegacyNewIndex, so it calls this before doing so.
		this.m_lineItems.setNewIndexToIdentity();
	}

	/**
	 * Adds block-total line items when the last field has custom subtotals and at least one other
	 * non-data field exists. For every visible data item of that field and every enabled subtotal,
	 * one line item is added, or one per summary when the data field is here; all other levels
	 * stay null.
	 */
	void checkBlockTotalItems() {
		int fieldCount = this.getFieldCount();
		if(fieldCount < 2) {
			return;
		}

		PivotField lastField = this.getField(fieldCount - 1);
		if(lastField.isDataField() || fieldCount == 2 && this.getField(0).isDataField()) {
			return;
		}

		FieldImpl field = (FieldImpl) lastField;
		if(!field.hasCustomSubtotal()) {
			return;
		}

		LineItem.Record rec = this.m_lineItemRec2;

		int i = fieldCount - 1;
		while(--i >= 0) {
			if(i != this.m_dataFieldOffset) {
				rec.setObject(i, this.getField(i).getNullItem());
			}
		}

		DataArea dataArea = this.getPivotRange().getDataArea();
		int summaryCount = dataArea.getSummaryCount();

		for(int item = 0; item < field.getNumItems(); ++item) {
			ItemImpl item1 = field.getItem(item);
			if(!item1.isHidden() && !item1.isMissing() && item1.isData()) {
				for(int j = 0; j < 11; ++j) {
					rec.setObject(fieldCount - 1, item1);
					if(field.isSubtotalEnabled(j)) {
						if(this.hasDataField()) {
							for(int nSummary = 0; nSummary < summaryCount; ++nSummary) {
								Summary summary = dataArea.getSummary(nSummary);
								rec.setObject(this.getDataFieldOffset(), summary);
								this.factory(LineItem.convertFieldSubtotal(j), true, fieldCount, false, rec);
							}
						} else {
							this.factory(LineItem.convertFieldSubtotal(j), true, fieldCount, false, rec);
						}
					}
				}
			}
		}

	}

	/**
	 * Within each run of consecutive data line items, sets every width to the largest width seen.
	 * The running maximum carries over between runs, and entries past the last line item also get
	 * it. Example: widths 3,5,w,2 with types data, data, subtotal, data become 5,5,w,5.
	 */
	void adjustSizes(int[] blockWidths) {
		int blockStart = 0;
		int max = 0;
		int endAt = blockWidths.length > this.getNumLineItems() ? this.getNumLineItems() : blockWidths.length;

		for(int i = 0; i < endAt; ++i) {
			LineItem lineItem = this.m_lineItems.get(i);
			if(lineItem.isData()) {
				if(blockWidths[i] > max) {
					max = blockWidths[i];
				}
			} else {
				if(blockStart < i) {
					do {
						blockWidths[blockStart] = max;
					} while(++blockStart < i);
				}

				blockStart = i + 1;
			}
		}

		if(blockStart < blockWidths.length) {
			do {
				blockWidths[blockStart] = max;
			} while(++blockStart < blockWidths.length);
		}

	}

	/**
	 * Lets each line item resolve its read-in references against this area.
	 */
	void finishRead() {
		for(int i = 0; i < this.getNumLineItems(); ++i) {
			LineItem lineItem = this.getLineItem(i);
			lineItem.finishRead(this);
		}

	}

	/**
	 * Selects the top or bottom N entries for each auto show field. The constructor computes sort
	 * values and then marks losing line items for elimination in the area.
	 */
	public static class AutoShowArray extends IndexArray {
		private RCArea m_area;
		private LineItem[] m_LIs;
		private double[] m_doubles;
		private int m_fieldOffset;
		private boolean m_doSort;

		public AutoShowArray(RCArea area) {
			super(LineItem.class);
			this.m_area = area;
			this.buildSortValues();
			this.chooseLIs();
		}

		/**
		 * Gives each line item a sort value from the data area, using its partial index and the
		 * auto show summary of its deepest field; line items whose deepest field has no auto show
		 * keep 0.
		 */
		private void buildSortValues() {
			this.m_area.setLIIndexes();
			int nrLIs = this.m_area.getNumLineItems();
			this.m_doubles = new double[nrLIs];
			DataArea dataArea = this.m_area.getPivotRange().getDataArea();

			for(int i = 0; i < nrLIs; ++i) {
				int fldOffset = this.findLastFieldMember(this.m_area.getLineItem(i));
				FieldImpl fld = (FieldImpl) this.m_area.getField(fldOffset);
				if(fld.wantAutoShow()) {
					Summary autoShowField = fld.getAutoShowField();
					this.m_doubles[i] = dataArea.getSortValue(this.m_area.getLineItem(i).getPartialIndex(), 0, autoShowField.getBase().getCacheField().getLegacyNewIndex(), autoShowField.getType(), fld.wantAutoShowTopN());
				}
			}

		}

		/**
		 * For each auto show field and each block in the area, collects the last line item of
		 * every entry at this level. These are sorted by value, with duplicates and entries beyond
		 * the count (except ties) marked, and then put back in original order. The block's line
		 * items are then pruned to the kept entries, and finally the marked line items, except
		 * grand totals, are removed.
		 */
		private void chooseLIs() {
			int nrLIs = this.m_area.getNumLineItems();

			for(this.m_fieldOffset = 0; this.m_fieldOffset < this.m_area.getFieldCount(); ++this.m_fieldOffset) {
				if(!this.m_area.getField(this.m_fieldOffset).isDataField()) {
					FieldImpl fld = (FieldImpl) this.m_area.getField(this.m_fieldOffset);
					if(fld.wantAutoShow()) {
						int firstLIOfBlock = 0;
						while(firstLIOfBlock < nrLIs) {
							LineItem firstLI = this.m_area.getLineItem(firstLIOfBlock);
							if(this.findLastFieldMember(firstLI) >= this.m_fieldOffset && !firstLI.isEliminateAfterLayout()) {
								this.clearContents();
								int lastLIOfBlock = firstLIOfBlock;
								// collect the last line item of every entry of this field in the block
								while(true) {
									// Deeper rows, and subtotals at this same level, still belong
									// to the current entry.
									if(lastLIOfBlock < nrLIs - 1 && (this.m_area.getLineItem(lastLIOfBlock + 1).getIdentical() > this.m_fieldOffset || this.m_area.getLineItem(lastLIOfBlock + 1).getIdentical() == this.m_fieldOffset && this.m_area.getLineItem(lastLIOfBlock + 1).isSubtotal())) {
										++lastLIOfBlock;
										continue;
									}

									this.add(this.m_area.getLineItem(lastLIOfBlock));
									if(++lastLIOfBlock >= nrLIs || this.m_area.getLineItem(lastLIOfBlock).getIdentical() < this.m_fieldOffset) {
										break;
									}
								}

								--lastLIOfBlock;
								this.m_doSort = true;
								// The field's sorting flag is cleared in finally, so an exception
								// during the sort cannot leave it set.
								fld.setDoingAutoShowSort(true);

								try {
									this.sort(fld.wantAutoShowTopN());
								} finally {
									fld.setDoingAutoShowSort(false);
								}

								double minimumValue = Double.NaN;
								int sortSize = this.getSize();
								int itemsUsed = 0;

								for(int i = 0; i < sortSize; ++i) {
									if(i > 0 && this.get(i - 1).getElement(this.m_fieldOffset) == this.get(i).getElement(this.m_fieldOffset)) {
										this.get(i).setIsEliminateAfterLayout(true);
									} else if(itemsUsed++ >= fld.getAutoShowCount() && this.m_doubles[this.get(i).getLegacyNewIndex()] != minimumValue) {
										this.get(i).setIsEliminateAfterLayout(true);
									} else {
										minimumValue = this.m_doubles[this.get(i).getLegacyNewIndex()];
									}
								}

								this.compact(0);
								this.m_doSort = false;
								this.sort(false);
								this.eliminateUnselectedItems(firstLIOfBlock, lastLIOfBlock);
								firstLIOfBlock = lastLIOfBlock + 1;
							} else {
								++firstLIOfBlock;
							}
						}
					}
				}
			}

			this.m_area.removeExtraLIs(true);
		}

		/**
		 * Walks the block in original order against the kept entries, also in original order. Line
		 * items sharing every element up to this level with the current kept entry stay, except
		 * subtotals at this level. Others are marked until a match has been seen; after a match
		 * ends, the next kept entry is taken and the same line item is tested again.
		 */
		void eliminateUnselectedItems(int firstLIOfBlock, int lastLIOfBlock) {
			int currLI = 0;
			LineItem keepLI = this.get(currLI);
			boolean hadItemOne = false;

			for(int i = firstLIOfBlock; i <= lastLIOfBlock; ++i) {
				LineItem currLineItem = this.m_area.getLineItem(i);
				if(!currLineItem.isEliminateAfterLayout()) {
					// With no kept entry left, commonEls stays negative, so nothing further
					// matches.
					int commonEls = Integer.MIN_VALUE;
					if(keepLI != null) {
						for(commonEls = 0; commonEls <= this.m_fieldOffset && keepLI.getElement(commonEls) instanceof ItemImpl && keepLI.getElement(commonEls) == currLineItem.getElement(commonEls); ++commonEls) {
							;
						}
					}

					if(commonEls > this.m_fieldOffset) {
						if(currLineItem.isSubtotal() && currLineItem.getMaxViewIndex() - 1 == this.m_fieldOffset) {
							currLineItem.setIsEliminateAfterLayout(true);
						}

						hadItemOne = true;
					} else if(!hadItemOne) {
						currLineItem.setIsEliminateAfterLayout(true);
					} else {
						++currLI;
						if(currLI < this.getSize()) {
							keepLI = this.get(currLI);
						} else {
							keepLI = null;
						}

						--i;
						hadItemOne = false;
					}
				}
			}

		}

		/**
		 * Returns the position of the deepest non-data element; a line item ending at the data
		 * field steps back over the null slots before it.
		 */
		int findLastFieldMember(LineItem lineItem) {
			if(this.m_area.hasDataField()) {
				if(lineItem.getMaxViewIndex() - 1 == this.m_area.getDataFieldOffset()) {
					int i = this.m_area.getDataFieldOffset();

					while(lineItem.getElement(--i).isNullItem()) {
						;
					}

					return i;
				}

				return lineItem.getMaxViewIndex() - 1;
			}

			return lineItem.getMaxViewIndex() - 1;
		}

		@Override
		public void compact(int startFrom) {
			// Removes null and eliminated entries, moving the survivors to the front in order.
			int nextEmpty = startFrom;
			int nrItems = this.getSize();

			for(int i = startFrom; i < nrItems; ++i) {
				LineItem li = this.m_LIs[i];
				this.m_LIs[i] = null;
				if(li != null && !li.isEliminateAfterLayout()) {
					this.m_LIs[nextEmpty++] = li;
				}
			}

			this.setSize(nextEmpty, false);
		}

		@Override
		protected void setObjects(Object[] objects) {
			// Keeps a typed view of the backing array so that get and compact can read LineItem
			// directly.
			super.setObjects(objects);
			this.m_LIs = (LineItem[]) objects;
		}

		LineItem get(int index) {
			return this.m_LIs[index];
		}

		@Override
		protected int compare(Const left, Const right, CollateInfo collateInfo) {
			LineItem first = (LineItem) left;
			LineItem second = (LineItem) right;
			if(this.m_doSort) {
				if(this.m_doubles[first.getLegacyNewIndex()] > this.m_doubles[second.getLegacyNewIndex()]) {
					return 1;
				} else if(this.m_doubles[first.getLegacyNewIndex()] < this.m_doubles[second.getLegacyNewIndex()]) {
					return -1;
				} else {
					return first.getElement(this.m_fieldOffset).getLegacyNewIndex() > second.getElement(this.m_fieldOffset).getLegacyNewIndex() ? 1 : -1;
				}
			} else {
				return first.getLegacyNewIndex() > second.getLegacyNewIndex() ? 1 : -1;
			}
		}
	}

	@Override
	RWArea getRWArea(RWBase rwBase) {
		return new RWRCAreaImpl(rwBase);
	}

	/**
	 * Read/write view of the area, exposing its line items to the record layer.
	 */
	private class RWRCAreaImpl extends RWAreaImpl implements RWRCArea {
		private RWRCAreaImpl(RWBase parent) {
			super(parent);
		}

		@Override
		public int getLineItemCount() {
			return RCArea.this.getNumLineItems();
		}

		@Override
		public RWLineItem makeLineItem(int type) {
			// Built through the unhashed factory and filled with every field's null item; the
			// reader sets the real elements later.
			final LineItem lineItem = RCArea.this.factory(0, (short) type, 0);

			for(int i = 0; i < getFieldCount(); ++i) {
				AbstractItem ai = RCArea.this.getField(i).getNullItem();
				lineItem.addElement(ai);
			}

			RWLineItem rwLineItem = lineItem.getRWLineItem(this, this);
			return rwLineItem;
		}

		@Override
		public RWLineItem getLineItem(int liIndex) {
			return RCArea.this.getLineItem(liIndex).getRWLineItem(this, this);
		}
	}
}
