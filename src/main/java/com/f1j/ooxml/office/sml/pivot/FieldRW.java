/*
 * Reads and writes one pivotField element and its items and autoSortScope children, moving the
 * values into and out of an RWField. On read, init first gives the field default values,
 * attributes then overwrite those that are present, and the child elements add items and fill the
 * field's auto-sort pivot area. On write, most attributes are passed with a default equal to the
 * value init assigns, item elements go through an ItemRW, and the sort scope goes through a
 * PivotAreaRW. Item elements are parsed here rather than by ItemRW because an RWItem is created
 * with its type and cache index, so all of its attributes must be read first.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.pivot.RWField;
import com.f1j.ss.pivot.RWItem;
import com.f1j.ss.pivot.RWPivotArea;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

public class FieldRW extends AbstractSmlRW<RWField, RWField, FieldRW.Element, FieldRW.Attribute>
{
	/**
	 * Enclosing pivot range reader/writer, used only while reading to turn a numFmtId into a value
	 * format through its workbook RW.
	 */
	private final PivotRangeRW m_pivotRange;

	public enum Element
	{
		pivotArea, pivotField, items, item, autoSortScope, extLst
	}

	/**
	 * Holds both the pivotField attributes and the one-letter item attributes n through e, because
	 * readItems reads item attributes through this same reader decorator; count is also read from
	 * the items element.
	 */
	public enum Attribute
	{
		allDrilled, autoShow, avgSubtotal, axis, compact, count, countASubtotal, countSubtotal, dataField,
		dataSourceSort, defaultSubtotal, dragOff, dragToCol, dragToData, dragToPage, dragToRow, hiddenLevel,
		hideNewItems, includeNewItemsInFilter, insertBlankRow, insertPageBreak, itemPageCount, maxSubtotal,
		minSubtotal, measureFilter, multipleItemSelectionAllowed, name, nonAutoSortDefault, numFmtId, outline,
		productSubtotal, rankBy, serverField, showAll, showDropDowns, showPropCell, showPropTip, sortType,
		stdDevSubtotal, stdDevPSubtotal, subtotalCaption, subtotalTop, sumSubtotal, topAutoShow, uniqueMemberProperty,
		varSubtotal, varPSubtotal, n, t, h, s, sd, f, m, c, x, d, e
	}

	/**
	 * Used only for writing items; ItemRW.read is never called because readItems builds items
	 * itself.
	 */
	private final ItemRW m_itemRW = new ItemRW();
	private final PivotAreaRW m_pivotAreaRW = new PivotAreaRW();

	/**
	 * Sets every property that readAttributes can change, except name, value format, captions,
	 * rank and axis, to the value assumed when its attribute is absent; sort type starts as the
	 * ordinal of manual and item page count as 10.
	 */
	private void init(RWField field)
	{
		field.setIsInDataArea(false);
		field.setShowDropDowns(true);
		field.setHasHiddenLevel(false);
		field.setWantCompact(true);
		field.setAllItemsAreExpanded(false);
		field.setWantOutline(true);
		field.setWantTopSubtotals(true);
		field.setAllowDragToRow(true);
		field.setAllowDragToColumn(true);
		field.setAllowMultipleItemsSelection(false);
		field.setAllowDragToPage(true);
		field.setAllowDragToData(true);
		field.setAllowDragOff(true);
		field.setWantAllItemsShown(true);
		field.setWantBlankRows(false);
		field.setIsServerField(false);
		field.setWantPageBreaks(false);
		field.setWantAutoShow(false);
		field.setWantTopAutoShow(true);
		field.setWantNewItemsHidden(false);
		field.setHasMeasureFilter(false);
		field.setWantNewItemsInFilter(false);
		field.setItemPageCount(10);
		field.setWantDataSourceOrder(false);
		field.setIsNonAutoSortDefault(false);
		field.setWantDefaultSubtotal(true);
		field.setWantSumSubtotal(false);
		field.setWantCountASubtotal(false);
		field.setWantAverageSubtotal(false);
		field.setWantMaxSubtotal(false);
		field.setWantMinSubtotal(false);
		field.setWantProductSubtotal(false);
		field.setWantCountSubtotal(false);
		field.setWantStdDevSubtotal(false);
		field.setWantStdDevPSubtotal(false);
		field.setWantVarSubtotal(false);
		field.setWantVarPSubtotal(false);
		field.setShowPropertyCell(false);
		field.setShowPropertyTip(false);
		field.setSortType(Types.ST_FieldSortType.manual.ordinal());
	}

	public FieldRW(PivotRangeRW pivotRange)
	{
		super(null, Element.class, Attribute.class);
		m_pivotRange = pivotRange;
	}

	private void readAttributes(RWField field, ReaderDecorator<Element, Attribute> rd) throws InvalidFileException,
			XMLException, IOException
	{
		// Must run before the loop, since the loop only touches attributes present in the element,
		// so any absent one keeps the value set here.
		init(field);
		// Stays null when there is no axis attribute, and then setAxis is not called and the field
		// keeps the axis it already had.
		EnumAdapter axisAdapter = null;

		for (Attribute attr : rd.attributes())
		{
			switch (attr)
			{
			case allDrilled:
				field.setAllItemsAreExpanded(rd.getBoolean());
				break;
			case autoShow:
				field.setWantAutoShow(rd.getBoolean());
				break;
			case axis:
				axisAdapter = rd.getEnumAdapter(Types.ST_Axis.class);
				break;
			case compact:
				field.setWantCompact(rd.getBoolean());
				break;
			// The pivotField count attribute is ignored; the item count is taken from the items
			// element in readItems.
			case count:
				break;
			case dataField:
				field.setIsInDataArea(rd.getBoolean());
				break;
			case dragOff:
				field.setAllowDragOff(rd.getBoolean());
				break;
			case dragToCol:
				field.setAllowDragToColumn(rd.getBoolean());
				break;
			case dragToData:
				field.setAllowDragToData(rd.getBoolean());
				break;
			case dragToPage:
				field.setAllowDragToPage(rd.getBoolean());
				break;
			case dragToRow:
				field.setAllowDragToRow(rd.getBoolean());
				break;
			case dataSourceSort:
				field.setWantDataSourceOrder(rd.getBoolean());
				break;
			case hiddenLevel:
				field.setHasHiddenLevel(rd.getBoolean());
				break;
			case hideNewItems:
				field.setWantNewItemsHidden(rd.getBoolean());
				break;
			case includeNewItemsInFilter:
				field.setWantNewItemsInFilter(rd.getBoolean());
				break;
			case insertBlankRow:
				field.setWantBlankRows(rd.getBoolean());
				break;
			case insertPageBreak:
				field.setWantPageBreaks(rd.getBoolean());
				break;
			case itemPageCount:
				field.setItemPageCount(rd.getInt());
				break;
			case measureFilter:
				field.setHasMeasureFilter(rd.getBoolean());
				break;
			case multipleItemSelectionAllowed:
				field.setAllowMultipleItemsSelection(rd.getBoolean());
				break;
			case name:
				field.setName(rd.getText());
				break;
			case nonAutoSortDefault:
				field.setIsNonAutoSortDefault(rd.getBoolean());
				break;
			case numFmtId:
				// Resolves the numeric id to a value format object through the workbook RW reached
				// via m_pivotRange, rather than storing the number.
				field.setValueFormat(m_pivotRange.getWorkbookRW().getValueFormat(rd.getInt()));
				break;
			case outline:
				field.setWantOutline(rd.getBoolean());
				break;
			case rankBy:
				field.setAutoShowRankBy(rd.getInt());
				break;
			case serverField:
				field.setIsServerField(rd.getBoolean());
				break;
			case showAll:
				field.setWantAllItemsShown(rd.getBoolean());
				break;
			case showDropDowns:
				field.setShowDropDowns(rd.getBoolean());
				break;
			case sortType:
				// The sort type is stored as the enum's published ordinal, which writeAttributes
				// and readAutoSortScope map back with getEnumAdapter.
				field.setSortType(rd.getEnumAdapter(Types.ST_FieldSortType.class).getPublishedOrdinal());
				break;
			case subtotalCaption:
				field.setSubtotalCaption(rd.getText());
				break;
			case subtotalTop:
				field.setWantTopSubtotals(rd.getBoolean());
				break;
			case topAutoShow:
				field.setWantTopAutoShow(rd.getBoolean());
				break;
			case uniqueMemberProperty:
				field.setUniqueMemberProperty(rd.getText());
				break;
			case defaultSubtotal:
				field.setWantDefaultSubtotal(rd.getBoolean());
				break;
			case sumSubtotal:
				field.setWantSumSubtotal(rd.getBoolean());
				break;
			case countASubtotal:
				field.setWantCountASubtotal(rd.getBoolean());
				break;
			case avgSubtotal:
				field.setWantAverageSubtotal(rd.getBoolean());
				break;
			case maxSubtotal:
				field.setWantMaxSubtotal(rd.getBoolean());
				break;
			case minSubtotal:
				field.setWantMinSubtotal(rd.getBoolean());
				break;
			case productSubtotal:
				field.setWantProductSubtotal(rd.getBoolean());
				break;
			case countSubtotal:
				field.setWantCountSubtotal(rd.getBoolean());
				break;
			case stdDevSubtotal:
				field.setWantStdDevSubtotal(rd.getBoolean());
				break;
			case stdDevPSubtotal:
				field.setWantStdDevPSubtotal(rd.getBoolean());
				break;
			case varSubtotal:
				field.setWantVarSubtotal(rd.getBoolean());
				break;
			case varPSubtotal:
				field.setWantVarPSubtotal(rd.getBoolean());
				break;
			case showPropCell:
				field.setShowPropertyCell(rd.getBoolean());
				break;
			case showPropTip:
				field.setShowPropertyTip(rd.getBoolean());
				break;
			// Attributes without a case here, such as count, are skipped.
			default:
				break;
			}
		}

		// The axis is applied after all other attributes have been read
		if (axisAdapter != null)
			field.setAxis(axisAdapter.getPublishedOrdinal());
	}

	/**
	 * Builds the field's items from the item children of an items element; a missing or negative
	 * count makes the file invalid. For example, items with count 2 and two item children makes
	 * two makeItem calls, and the assert then expects the field to hold 2 items.
	 */
	private void readItems(RWField field, ReaderDecorator<Element, Attribute> rd, ReaderContext context)
			throws InvalidFileException, XMLException, IOException
	{
		int count = -1;
		// If count appears, its last value wins; if it is absent, count stays -1 and the check
		// below throws.
		for (Attribute attr : rd.attributes(Attribute.count))
		{
			count = rd.getInt();
		}
		if (count < 0)
			throw new InvalidFileException();

		// The loop variable is unused because rd is positioned on the current item element and its
		// attributes are read directly.
		for (@SuppressWarnings("unused")
		Element elt : rd.childElements(Element.item))
		{
			// These starting values equal the defaults ItemRW passes when writing (no caption,
			// type data, sd and e true, x of -1, the other flags false), so an omitted attribute
			// reads back as the value that was written.
			String userCaption = null;
			EnumAdapter typeAdapter = context.getEnumAdapter(Types.ST_ItemType.data);
			boolean isHidden = false;
			boolean isString = false;
			boolean isShowingDetail = true;
			boolean isCalculated = false;
			boolean isMissing = false;
			boolean hasChildItems = false;
			int cacheIndex = -1;
			boolean isExpanded = false;
			boolean allowsDrilling = true;

			// This switch has no default, so any attribute other than the item letters is ignored.
			for (Attribute attr : rd.attributes())
			{
				switch (attr)
				{
				case n:
					userCaption = rd.getText();
					break;
				case t:
					typeAdapter = rd.getEnumAdapter(Types.ST_ItemType.class);
					break;
				case h:
					isHidden = rd.getBoolean();
					break;
				case s:
					isString = rd.getBoolean();
					break;
				case sd:
					isShowingDetail = rd.getBoolean();
					break;
				case f:
					isCalculated = rd.getBoolean();
					break;
				case m:
					isMissing = rd.getBoolean();
					break;
				case c:
					hasChildItems = rd.getBoolean();
					break;
				case x:
					cacheIndex = rd.getInt();
					break;
				case d:
					isExpanded = rd.getBoolean();
					break;
				case e:
					allowsDrilling = rd.getBoolean();
					break;
				}
			}

			// Only data items must carry x; for example an item with t set to default and no x is
			// accepted and created with cache index -1.
			if (typeAdapter.getEnumValue() == Types.ST_ItemType.data && cacheIndex < 0)
				throw new InvalidFileException(); // data items require a cache index

			// The item is created from type and cache index first, then the remaining flags are
			// applied; the caption is set only when n was present.
			RWItem item = field.makeItem(typeAdapter.getPublishedOrdinal(), cacheIndex);
			if (userCaption != null)
				item.setUserCaption(userCaption);
			item.setIsHidden(isHidden);
			item.setIsString(isString);
			item.setIsShowingDetail(isShowingDetail);
			item.setIsCalculated(isCalculated);
			item.setIsMissing(isMissing);
			item.setHasChildItems(hasChildItems);
			item.setIsExpanded(isExpanded);
			item.setAllowsDrilling(allowsDrilling);
		}

		// Checked only when assertions are enabled, and it compares against the field's total item
		// count, so it assumes the field had no items before this element.
		assert (count == field.getItemCount());
	}

	/**
	 * Runs after readAttributes, so the field's sort type has already been read when the assert
	 * checks it. Each pivotArea child is read into the field's one auto-sort pivot area, so a
	 * second child would be read into the same object.
	 */
	private void readAutoSortScope(RWField field, ReaderDecorator<Element, Attribute> rd, ReaderContext context)
			throws AccessDeniedException, InvalidFileException, XMLException, IOException
	{
		EnumAdapter sa = context.getEnumAdapter(Types.ST_FieldSortType.class, field.getSortType());

		// an auto sort scope is only expected when the sort type is not manual
		assert (sa.getEnumValue() != Types.ST_FieldSortType.manual);

		for (Element child : rd.childElements(Element.pivotArea))
		{
			RWPivotArea autoSortPivotArea = field.getAutoSortPivotArea();
			m_pivotAreaRW.read(autoSortPivotArea, context.getSubContext());
		}
	}

	/**
	 * Attributes are read before any child so that init defaults and the sort type are in place;
	 * children other than items and autoSortScope, such as extLst, are passed over.
	 */
	@Override
	protected RWField read(RWField field, ReaderDecorator<Element, Attribute> rd, ReaderContext context)
			throws Throwable
	{
		readAttributes(field, rd);
		for (Element e : rd.childElements())
		{
			switch (e)
			{
			case items:
				readItems(field, rd, context);
				break;
			case autoSortScope:
				readAutoSortScope(field, rd, context);
				break;
			}
		}
		return field;
	}

	private void writeAttributes(RWField field, WriterDecorator<Element, Attribute> wd, WriterContext context)
			throws IOException, XMLException
	{
		// The name is passed with a null default, matching a field read without a name attribute.
		wd.writeAttribute(Attribute.name, field.getName(), null);

		// Maps the stored axis ordinal back to ST_Axis; when the axis attribute is left out,
		// readAttributes does not call setAxis.
		EnumAdapter axisAdapter = context.getEnumAdapter(Types.ST_Axis.class, field.getAxis());

		// the axisValues axis is never written
		if (axisAdapter.hasPublishedName() && axisAdapter.getEnumValue() != Types.ST_Axis.axisValues)
			wd.writeAttribute(Attribute.axis, axisAdapter);

		wd.writeAttribute(Attribute.dataField, field.isInDataArea(), false);
		wd.writeAttribute(Attribute.subtotalCaption, field.getSubtotalCaption(), null);
		wd.writeAttribute(Attribute.showDropDowns, field.showDropDowns(), true);
		wd.writeAttribute(Attribute.hiddenLevel, field.hasHiddenLevel(), false);
		wd.writeAttribute(Attribute.uniqueMemberProperty, field.getUniqueMemberProperty(), null);
		wd.writeAttribute(Attribute.compact, field.wantCompact(), true);
		wd.writeAttribute(Attribute.allDrilled, field.allItemsAreExpanded(), false);

		// A field without a value format is passed id 0, the same value as the default.
		wd.writeAttribute(Attribute.numFmtId, (field.getValueFormat() == null) ? 0 : field.getValueFormat().getIndex(),
				0);
		wd.writeAttribute(Attribute.outline, field.wantOutline(), true);
		wd.writeAttribute(Attribute.subtotalTop, field.wantTopSubtotals(), true);
		wd.writeAttribute(Attribute.dragToRow, field.allowDragToRow(), true);
		wd.writeAttribute(Attribute.dragToCol, field.allowDragToColumn(), true);
		wd.writeAttribute(Attribute.multipleItemSelectionAllowed, field.allowMultipleItemsSelection(), false);
		wd.writeAttribute(Attribute.dragToPage, field.allowDragToPage(), true);
		wd.writeAttribute(Attribute.dragToData, field.allowDragToData(), true);
		wd.writeAttribute(Attribute.dragOff, field.allowDragOff(), true);
		wd.writeAttribute(Attribute.showAll, field.wantAllItemsShown(), true);
		wd.writeAttribute(Attribute.insertBlankRow, field.wantBlankRows(), false);
		wd.writeAttribute(Attribute.serverField, field.isServerField(), false);
		wd.writeAttribute(Attribute.insertPageBreak, field.wantPageBreaks(), false);
		// Kept in a local because it also decides below whether rankBy is written.
		boolean wantAutoShow = field.wantAutoShow();
		wd.writeAttribute(Attribute.autoShow, wantAutoShow, false);
		wd.writeAttribute(Attribute.topAutoShow, field.wantTopAutoShow(), true);
		wd.writeAttribute(Attribute.hideNewItems, field.wantNewItemsHidden(), false);
		wd.writeAttribute(Attribute.measureFilter, field.hasMeasureFilter(), false);
		wd.writeAttribute(Attribute.includeNewItemsInFilter, field.wantNewItemsInFilter(), false);
		wd.writeAttribute(Attribute.itemPageCount, field.getItemPageCount(), 10);
		EnumAdapter sortTypeAdapter = context.getEnumAdapter(Types.ST_FieldSortType.class, field.getSortType());
		// Manual is the sort type init assigns, so sortType is written only for other types.
		if (sortTypeAdapter.getEnumValue() != Types.ST_FieldSortType.manual)
			wd.writeAttribute(Attribute.sortType, sortTypeAdapter);
		wd.writeAttribute(Attribute.dataSourceSort, field.wantDataSourceOrder(), false);
		wd.writeAttribute(Attribute.nonAutoSortDefault, field.isNonAutoSortDefault(), false);
		// rankBy has no default and is written only with autoShow on, although readAttributes
		// applies it whenever it is present.
		if (wantAutoShow)
			wd.writeAttribute(Attribute.rankBy, field.getAutoShowRankBy());

		wd.writeAttribute(Attribute.defaultSubtotal, field.wantDefaultSubtotal(), true);
		wd.writeAttribute(Attribute.sumSubtotal, field.wantSumSubtotal(), false);
		wd.writeAttribute(Attribute.countASubtotal, field.wantCountASubtotal(), false);
		wd.writeAttribute(Attribute.avgSubtotal, field.wantAverageSubtotal(), false);
		wd.writeAttribute(Attribute.maxSubtotal, field.wantMaxSubtotal(), false);
		wd.writeAttribute(Attribute.minSubtotal, field.wantMinSubtotal(), false);
		wd.writeAttribute(Attribute.productSubtotal, field.wantProductSubtotal(), false);
		wd.writeAttribute(Attribute.countSubtotal, field.wantCountSubtotal(), false);
		wd.writeAttribute(Attribute.stdDevSubtotal, field.wantStdDevSubtotal(), false);
		wd.writeAttribute(Attribute.stdDevPSubtotal, field.wantStdDevPSubtotal(), false);
		wd.writeAttribute(Attribute.varSubtotal, field.wantVarSubtotal(), false);
		wd.writeAttribute(Attribute.varPSubtotal, field.wantVarPSubtotal(), false);
		wd.writeAttribute(Attribute.showPropCell, field.showPropertyCell(), false);
		wd.writeAttribute(Attribute.showPropTip, field.showPropertyTip(), false);
	}

	/**
	 * Writes nothing when the field has no items, since readItems would reject an items element
	 * that has no count. Otherwise the count attribute equals the number of item children written
	 * through ItemRW.
	 */
	private void writeItems(RWField field, WriterDecorator<Element, Attribute> wd, WriterContext context)
			throws IOException, XMLException
	{
		int itemCount = field.getItemCount();
		if (itemCount <= 0)
			return;

		wd.startElement(Element.items);
		wd.writeAttribute(Attribute.count, itemCount);

		for (int i = 0; i < itemCount; ++i)
		{
			RWItem item = field.getItem(i);
			m_itemRW.write(item, context.getSubContext());
		}

		wd.finishElement();
	}

	private void writeAutoSortScope(RWField field, WriterDecorator<Element, Attribute> wd, WriterContext context)
			throws IOException, XMLException
	{
		// Mirrors the assertion in readAutoSortScope: a manual sort never gets an autoSortScope.
		if (context.getEnumAdapter(Types.ST_FieldSortType.class, field.getSortType()).getEnumValue() == Types.ST_FieldSortType.manual)
			return;

		RWPivotArea autoSortPivotArea = field.getAutoSortPivotArea();
		// A pivot area with no references is not written, so an empty autoSortScope element is
		// never produced.
		if (autoSortPivotArea.getReferenceCount() > 0)
		{
			wd.startElement(Element.autoSortScope);
			m_pivotAreaRW.write(autoSortPivotArea, context.getSubContext());
			wd.finishElement();
		}
	}

	@Override
	protected void write(RWField field, WriterDecorator<Element, Attribute> wd, WriterContext context) throws Throwable
	{
		wd.startElement(Element.pivotField);

		// Runs before any attribute or item is written, so everything written below sees the field
		// after resetIndexes.
		field.resetIndexes();

		writeAttributes(field, wd, context);
		// Items are written before the auto-sort scope, which sets the order of the two child
		// elements inside pivotField.
		writeItems(field, wd, context);
		writeAutoSortScope(field, wd, context);

		wd.finishElement();
	}
}
