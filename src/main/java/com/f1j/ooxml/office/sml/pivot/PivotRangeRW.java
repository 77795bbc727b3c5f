/*
 * Reads and writes the pivot table definition part of a spreadsheet package, mapping its XML onto
 * an RWPivotRange. On read, readAttributes first resets the range to its defaults and binds it to
 * a cache looked up through PivotCacheRW. Then read walks the child elements in document order and
 * hands each section to a helper. The row, column, page and data sections look pivot fields up by
 * index, so they rely on pivotFields having been read earlier in the document. On write, indexes
 * are reset, the same sections are emitted in a fixed order, and the referenced cache is queued as
 * a related part that the same PivotCacheRW writes. Several values are translated between
 * in-memory and persisted forms, notably block-total line item elements and special base items.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.Constants;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.WorkbookRW;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.TArea;
import com.f1j.ss.pivot.RWArea;
import com.f1j.ss.pivot.RWField;
import com.f1j.ss.pivot.RWLineItem;
import com.f1j.ss.pivot.RWPivotArea;
import com.f1j.ss.pivot.RWPivotCache;
import com.f1j.ss.pivot.RWPivotField;
import com.f1j.ss.pivot.RWPivotRange;
import com.f1j.ss.pivot.RWRCArea;
import com.f1j.ss.pivot.RWSummary;
import com.f1j.ss.pivot.SelectionException;
import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.InvalidFileException;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

/**
 * Holds no per-range fields of its own, only the cache reader/writer and a shared FieldRW, so one
 * instance serves every range it reads or writes.
 */
public class PivotRangeRW extends
		AbstractSmlRW<RWPivotRange, RWPivotRange, PivotRangeRW.Element, PivotRangeRW.Attribute>
{
	/**
	 * The default namespace is the SpreadsheetML main namespace, and the r prefix is bound to the
	 * relationships namespace.
	 */
	public static final NamespaceMap s_namespaceMap = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main")
			.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

	/**
	 * These are persisted baseItem values with special meaning. BASE_ITEM_DEFAULT marks an absent
	 * baseItem and is never passed to setBaseItem. readDataFields maps PREVIOUS and NEXT to -1 and
	 * -2 in memory, and writeDataFields maps them back.
	 */
	private static final int BASE_ITEM_DEFAULT = 1048832;
	private static final int BASE_ITEM_PREVIOUS = 1048828;
	private static final int BASE_ITEM_NEXT = 1048829;

	/**
	 * These are in-memory line item element markers. An element equal to SUBTOTAL_ELEMENT_VALUE
	 * gets no x element on write. BLOCK_TOTAL_ELEMENT_VALUE is swapped with
	 * BLOCK_TOTAL_PERSISTED_VALUE in both directions, so a block total is stored as an x element
	 * whose v equals that persisted number.
	 */
	private static final int SUBTOTAL_ELEMENT_VALUE = -1;
	private static final int BLOCK_TOTAL_ELEMENT_VALUE = -5;
	/**
	 * This shares its number with BASE_ITEM_DEFAULT, but the two are used in different attributes:
	 * x/v for this one and dataField/baseItem for the other.
	 */
	private static final int BLOCK_TOTAL_PERSISTED_VALUE = BASE_ITEM_DEFAULT;

	/**
	 * These are the element local names that read switches on and write emits. The declared order
	 * of the section elements matches the order in which write produces them.
	 */
	public static enum Element
	{
		pivotTableDefinition, location, pivotArea, pivotFields, pivotField, rowFields, rowItems, colFields, colItems, pageFields, pageField, dataFields, dataField, formats, format, conditionalFormats, chartFormats, pivotHierarchies, pivotTableStyleInfo, filters, rowHierarchiesUsage, colHierarchiesUsage, extLst, field, i, x
	};

	/**
	 * These are attribute local names for every element handled here. One constant, such as name
	 * or count, serves several elements, and only the cases a switch lists are read.
	 */
	public static enum Attribute
	{
		applyAlignmentFormats, applyBorderFormats, applyFontFormats, applyNumberFormats, applyPatternFormats, applyWidthHeightFormats, asteriskTotals, autoFormatId, cacheId, cap, chartFormat, colGrandTotals, colHeaderCaption, colPageCount, compact, compactData, count, createdVersion, customListSort, dataCaption, dataOnRows, dataPosition, disableFieldList, dxfId, editData, enableDrill, enableFieldProperties, enableWizard, errorCaption, fld, fieldListSortAscending, fieldPrintTitles, firstDataCol, firstDataRow, firstHeaderRow, grandTotalCaption, gridDropZones, hier, immersive, indent, item, itemPrintTitles, mdxSubqueries, mergeItem, minRefreshableVersion, missingCaption, multipleFieldFilters, name, outline, outlineData, pageOverThenDown, pageStyle, pageWrap, pivotTableStyle, preserveFormatting, printDrill, published, ref, rowGrandTotals, rowHeaderCaption, rowPageCount, showCalcMbrs, showDataDropDown, showDataTips, showDrill, showDropZones, showEmptyCol, showEmptyRow, showError, showHeaders, showItems, showMemberPropertyTips, showMissing, showMultipleLabel, subtotalHiddenItems, tag, updatedVersion, useAutoFormatting, vacatedStyle, visualTotals, x, t, r, i, v, subtotal, showDataAs, baseField, baseItem, numFmtId, showRowHeaders, showColHeaders, showRowStripes, showColStripes, showLastColumn
	}

	/**
	 * Supplies the cache lookup by cacheId during reading and the workbook used for styles and
	 * value formats. It also writes the cache part that write registers as related.
	 */
	final private PivotCacheRW m_cacheRW;

	/**
	 * A single FieldRW, built with this instance as its owner, is shared by every pivotField read
	 * and write.
	 */
	private final FieldRW m_fieldRW = new FieldRW(this);

	/**
	 * Resets the flags and the indent level to the values assumed when their attribute is absent.
	 * Each value equals the third argument that writeAttributes passes for the same attribute, so
	 * written and re-read ranges agree on them. Properties not reset here, such as the captions or
	 * the apply*Formats flags, keep whatever the range already held.
	 */
	private void init(RWPivotRange pivotRange)
	{
		pivotRange.setIsDataOnRows(false);
		pivotRange.setUseErrorCaption(false);
		pivotRange.setUseMissingCaption(true);
		pivotRange.setShowItems(true);
		pivotRange.setIsFieldListDisabled(false);
		pivotRange.setWantShowMultipleLabel(true);
		pivotRange.setShowDataDropDown(true);
		pivotRange.setShowDrill(true);
		pivotRange.setPrintDrill(false);
		pivotRange.setShowMemberPropertyTips(true);
		pivotRange.setShowDataTips(true);
		pivotRange.setWizardEnabled(true);
		pivotRange.setIsDrillingEnabled(true);
		pivotRange.setFieldPropertiesEnabled(true);
		pivotRange.setPreserveFormatting(true);
		pivotRange.setUseAutoFormatting(false);
		pivotRange.setPageOverThenDown(false);
		pivotRange.setSubtotalHiddenItems(false);
		pivotRange.setWantRowGrandTotals(true);
		pivotRange.setWantColumnGrandTotals(true);
		pivotRange.setWantFieldPrintTitles(false);
		pivotRange.setWantItemPrintTitles(false);
		pivotRange.setWantMergedItems(false);
		pivotRange.setShowDropZones(true);
		pivotRange.setIndentLevel(1);
		pivotRange.setShowEmptyRow(false);
		pivotRange.setShowEmptyColumn(false);
		pivotRange.setShowHeaders(true);
		pivotRange.setWantCompact(true);
		pivotRange.setWantOutline(false);
		pivotRange.setWantOutlineData(false);
		pivotRange.setWantCompactData(true);
		pivotRange.setIsPublished(false);
		pivotRange.setWantInGridDropZones(false);
		pivotRange.setWantImmersiveUI(true);
		pivotRange.setAllowMultipleFieldFilters(true);
		pivotRange.setIsFieldListSortAscending(false);
		pivotRange.setAllowCustomSorting(true);
	}

	/**
	 * Registers the namespaces, both enums and the pivot table content type with the base class.
	 * The cache reader/writer is required, because reading cannot resolve cacheId without it.
	 */
	public PivotRangeRW(PivotCacheRW cacheRW)
	{
		super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_SML_PIVOT_TABLE_XML);
		m_cacheRW = cacheRW;
	}

	/**
	 * Reaches the workbook through the cache reader/writer; reading formats uses it to find the
	 * differential format table.
	 */
	WorkbookRW getWorkbookRW()
	{
		return m_cacheRW.getWorkbookRW();
	}

	/**
	 * Reads the attributes of the pivot table definition.
	 *
	 * @return false if the referenced pivot cache could not be found.
	 */
	private boolean readAttributes(RWPivotRange pivotRange, ReaderDecorator<Element, Attribute> decorator)
		throws InvalidFileException, XMLException, IOException
	{
		// init runs before the attribute loop so that present attributes override the defaults,
		// never the reverse.
		init(pivotRange);

		boolean keepReading = true;
		for (Attribute attribute : decorator.attributes())
		{
			switch (attribute)
			{
				case name:
					pivotRange.setName(decorator.getText());
					break;
				case cacheId:
					// An unknown cache id stops the loop at once. Attributes after cacheId are not
					// applied, while those before it already were, and the false result makes read
					// return null.
					RWPivotCache cache = m_cacheRW.getCache(decorator.getInt());
					keepReading = null != cache;
					if (keepReading) pivotRange.setCache(cache);
					break;
				case dataOnRows:
					pivotRange.setIsDataOnRows(decorator.getBoolean());
					break;
				case dataPosition:
					pivotRange.setDataPosition(decorator.getInt());
					break;
				case autoFormatId:
					pivotRange.setAutoFormat(decorator.getInt());
					break;
				case applyNumberFormats:
					pivotRange.setApplyNumberFormats(decorator.getBoolean());
					break;
				case applyBorderFormats:
					pivotRange.setApplyBorderFormats(decorator.getBoolean());
					break;
				case applyFontFormats:
					pivotRange.setApplyFontFormats(decorator.getBoolean());
					break;
				case applyPatternFormats:
					pivotRange.setApplyPatternFormats(decorator.getBoolean());
					break;
				case applyAlignmentFormats:
					pivotRange.setApplyAlignmentFormats(decorator.getBoolean());
					break;
				case applyWidthHeightFormats:
					pivotRange.setApplyWidthHeightFormats(decorator.getBoolean());
					break;
				case dataCaption:
					pivotRange.setDataCaption(decorator.getText());
					break;
				case grandTotalCaption:
					pivotRange.setGrandTotalCaption(decorator.getText());
					break;
				case errorCaption:
					pivotRange.setErrorCaption(decorator.getText());
					break;
				case showError:
					pivotRange.setUseErrorCaption(decorator.getBoolean());
					break;
				case missingCaption:
					pivotRange.setMissingCaption(decorator.getText());
					break;
				case showMissing:
					pivotRange.setUseMissingCaption(decorator.getBoolean());
					break;
				case pageStyle:
					pivotRange.setPageStyle(decorator.getText());
					break;
				case pivotTableStyle:
					pivotRange.setPivotRangeStyle(decorator.getText());
					break;
				case vacatedStyle:
					pivotRange.setVacatedStyle(decorator.getText());
					break;
				case tag:
					pivotRange.setTag(decorator.getText());
					break;
				case updatedVersion:
					pivotRange.setUpdatedVersion(decorator.getInt());
					break;
				case minRefreshableVersion:
					pivotRange.setMinRefreshableVersion(decorator.getInt());
					break;
				case showItems:
					pivotRange.setShowItems(decorator.getBoolean());
					break;
				case disableFieldList:
					pivotRange.setIsFieldListDisabled(decorator.getBoolean());
					break;
				case showMultipleLabel:
					pivotRange.setWantShowMultipleLabel(decorator.getBoolean());
					break;
				case showDataDropDown:
					pivotRange.setShowDataDropDown(decorator.getBoolean());
					break;
				case showDrill:
					pivotRange.setShowDrill(decorator.getBoolean());
					break;
				case printDrill:
					pivotRange.setPrintDrill(decorator.getBoolean());
					break;
				case showMemberPropertyTips:
					pivotRange.setShowMemberPropertyTips(decorator.getBoolean());
					break;
				case showDataTips:
					pivotRange.setShowDataTips(decorator.getBoolean());
					break;
				case enableWizard:
					pivotRange.setWizardEnabled(decorator.getBoolean());
					break;
				case enableDrill:
					pivotRange.setIsDrillingEnabled(decorator.getBoolean());
					break;
				case enableFieldProperties:
					pivotRange.setFieldPropertiesEnabled(decorator.getBoolean());
					break;
				case preserveFormatting:
					pivotRange.setPreserveFormatting(decorator.getBoolean());
					break;
				case useAutoFormatting:
					pivotRange.setUseAutoFormatting(decorator.getBoolean());
					break;
				case pageWrap:
					pivotRange.setPageWrapCount(decorator.getInt());
					break;
				case pageOverThenDown:
					pivotRange.setPageOverThenDown(decorator.getBoolean());
					break;
				case subtotalHiddenItems:
					pivotRange.setSubtotalHiddenItems(decorator.getBoolean());
					break;
				case rowGrandTotals:
					pivotRange.setWantRowGrandTotals(decorator.getBoolean());
					break;
				case colGrandTotals:
					pivotRange.setWantColumnGrandTotals(decorator.getBoolean());
					break;
				case fieldPrintTitles:
					pivotRange.setWantFieldPrintTitles(decorator.getBoolean());
					break;
				case itemPrintTitles:
					pivotRange.setWantItemPrintTitles(decorator.getBoolean());
					break;
				case mergeItem:
					pivotRange.setWantMergedItems(decorator.getBoolean());
					break;
				case showDropZones:
					pivotRange.setShowDropZones(decorator.getBoolean());
					break;
				case createdVersion:
					pivotRange.setCreatedVersion(decorator.getInt());
					break;
				case indent:
					pivotRange.setIndentLevel(decorator.getInt());
					break;
				case showEmptyRow:
					pivotRange.setShowEmptyRow(decorator.getBoolean());
					break;
				case showEmptyCol:
					pivotRange.setShowEmptyColumn(decorator.getBoolean());
					break;
				case showHeaders:
					pivotRange.setShowHeaders(decorator.getBoolean());
					break;
				case compact:
					pivotRange.setWantCompact(decorator.getBoolean());
					break;
				case outline:
					pivotRange.setWantOutline(decorator.getBoolean());
					break;
				case outlineData:
					pivotRange.setWantOutlineData(decorator.getBoolean());
					break;
				case compactData:
					pivotRange.setWantCompactData(decorator.getBoolean());
					break;
				case published:
					pivotRange.setIsPublished(decorator.getBoolean());
					break;
				case gridDropZones:
					pivotRange.setWantInGridDropZones(decorator.getBoolean());
					break;
				case immersive:
					pivotRange.setWantImmersiveUI(decorator.getBoolean());
					break;
				case multipleFieldFilters:
					pivotRange.setAllowMultipleFieldFilters(decorator.getBoolean());
					break;
				case chartFormat:
					pivotRange.setChartFormat(decorator.getInt());
					break;
				case rowHeaderCaption:
					pivotRange.setRowHeaderCaption(decorator.getText());
					break;
				case colHeaderCaption:
					pivotRange.setColumnHeaderCaption(decorator.getText());
					break;
				case fieldListSortAscending:
					pivotRange.setIsFieldListSortAscending(decorator.getBoolean());
					break;
				case customListSort:
					pivotRange.setAllowCustomSorting(decorator.getBoolean());
					break;
				default:
					// ignore all other attributes
					break;
			}

			if (!keepReading) break;
		}

		return keepReading;
	}

	/**
	 * Builds format rules from the formats element. Each format names a differential format by
	 * dxfId, and each nested pivotArea selects where that format applies.
	 */
	private void readPivotTableFormats(RWPivotRange pivotRange, ReaderDecorator<Element, Attribute> decorator,
			ReaderContext readerContext) throws InvalidFileException, XMLException, IOException, AccessDeniedException, SelectionException
	{
		// A count of zero or less skips the whole formats element, including any format children
		// it has.
		if (decorator.getInt(Attribute.count) > 0)
		{
			PivotAreaRW pivotAreaRW = new PivotAreaRW();
			// Iterating childElements moves the decorator onto each format element, which is why
			// dxfId is read from the decorator rather than from formatElement.
			for (Element formatElement : decorator.childElements(Element.format))
			{
				assert (null != formatElement);

				int dxf = decorator.getInt(Attribute.dxfId);
				// The dxfId indexes the workbook's differential format table, and every pivotArea
				// under this format shares that one format object.
				RWDifferentialFormat format = getWorkbookRW().getStyleSheet().getDifferentialFormatBuilder().get(dxf);
				for (Element e : decorator.childElements(Element.pivotArea))
				{
					assert (null != e);

					// Each pivotArea yields its own rule, so a format with two pivot areas becomes
					// two rules pointing at the same differential format. The area is read through
					// a sub-context of the current element before the rule is created.
					RWPivotArea pivotArea = pivotRange.makePivotArea();
					pivotAreaRW.read(pivotArea, readerContext.getSubContext());
					pivotRange.createFormatRule(format, pivotArea);
				}
			}
		}
	}

	/**
	 * Copies the location attributes onto the range; none of them is required, and unlisted
	 * attributes are ignored.
	 */
	private void readLocation(RWPivotRange pivotRange, ReaderDecorator<Element, Attribute> decorator)
		throws InvalidFileException, XMLException, IOException
	{
		for (Attribute attribute : decorator.attributes())
		{
			switch (attribute)
			{
				case ref:
					pivotRange.setLocation(decorator.getArea(new TArea()));
					break;
				case firstHeaderRow:
					pivotRange.setFirstHeaderRow(decorator.getInt());
					break;
				case firstDataRow:
					pivotRange.setFirstDataRow(decorator.getInt());
					break;
				case firstDataCol:
					pivotRange.setFirstDataColumn(decorator.getInt());
					break;
				case rowPageCount:
					pivotRange.setRowPageCount(decorator.getInt());
					break;
				case colPageCount:
					pivotRange.setColumnPageCount(decorator.getInt());
					break;
				default:
					// ignore all other attributes
					break;
			}
		}
	}

	/**
	 * Creates every pivot field of the range from the pivotField children, each read by the shared
	 * FieldRW.
	 */
	private void readPivotFields(RWPivotRange pivotRange, ReaderDecorator<Element, Attribute> decorator,
			ReaderContext readerContext) throws AccessDeniedException, InvalidFileException, XMLException,
			IOException
	{
		// count starts at -1 so that a pivotFields element without a count attribute is rejected
		// as invalid.
		int count = -1;
		for (Attribute attribute : decorator.attributes(Attribute.count))
		{
			count = decorator.getInt();
		}

		if (count < 0) throw new InvalidFileException();

		// Fields are appended in document order, so a field's position here is the index that the
		// x and fld attributes refer to later.
		for (Element e : decorator.childElements(Element.pivotField))
		{
			RWField field = pivotRange.makeField();
			m_fieldRW.read(field, readerContext.getSubContext());
		}

		// The declared count is compared only when assertions are enabled.
		assert (count == pivotRange.getFieldCount());
	}

	/**
	 * Fills the row or column area with references to existing pivot fields, named by each field
	 * element's x attribute.
	 */
	private void readRCFields(boolean rows, RWPivotRange pivotRange,
			ReaderDecorator<Element, Attribute> decorator) throws InvalidFileException, XMLException,
			IOException
	{
		// Rows and columns share this reader; the flag picks the area, and read has already
		// matched the element name.
		RWArea area = rows ? pivotRange.getRowArea() : pivotRange.getColumnArea();

		int count = -1;
		for (Attribute attribute : decorator.attributes(Attribute.count))
		{
			count = decorator.getInt();
		}

		if (count < 0) throw new InvalidFileException();

		for (Element fieldElement : decorator.childElements(Element.field))
		{
			// This is reset for each field element. A field element lacking x, or an index that
			// getField does not resolve, then raises InvalidFileException instead of reusing the
			// previous field.
			RWPivotField pivotField = null;

			for (Attribute attribute : decorator.attributes(Attribute.x))
			{
				pivotField = pivotRange.getField(decorator.getInt());
			}

			if (pivotField == null) throw new InvalidFileException();

			area.add(pivotField);
		}

		assert (count == area.getFieldCount());
	}

	private void readLineItems(boolean rows, RWPivotRange range,
			ReaderDecorator<Element, Attribute> decorator, ReaderContext readerContext) throws InvalidFileException,
			XMLException, IOException
	{
		// The row and column areas are treated as RWRCArea, which owns the line items; only these
		// two areas are ever chosen here.
		RWRCArea area = (RWRCArea) (rows ? range.getRowArea() : range.getColumnArea());

		int count = -1;
		for (Attribute attribute : decorator.attributes(Attribute.count))
		{
			count = decorator.getInt();
		}

		if (count < 0) throw new InvalidFileException();

		for (Element e : decorator.childElements(Element.i))
		{
			EnumAdapter itemType;
			// Each i element starts from type data, zero repeated items and data field 0, which
			// are the values writeLineItems leaves out.
			int repeatedItemsCount = 0;
			int dataFieldIndex = 0;
			itemType = readerContext.getEnumAdapter(Types.ST_ItemType.data);

			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case t:

						itemType = decorator.getEnumAdapter(Types.ST_ItemType.class);
						break;
					case r:
						repeatedItemsCount = decorator.getInt();
						break;
					case i:
						dataFieldIndex = decorator.getInt();
						break;
					default:
						// ignore all other attributes
						break;
				}
			}

			// The line item is created only after all its attributes are read, because its type is
			// fixed at creation through the enum's published ordinal.
			RWLineItem lineItem = area.makeLineItem(itemType.getPublishedOrdinal());
			lineItem.setRepeatedItemsCount(repeatedItemsCount);
			lineItem.setDataFieldIndex(dataFieldIndex);

			// Positions below r are not stored as x elements, so the first x fills position r. For
			// example, r=1 with x children v=3 and v=0 sets element 1 to 3 and element 2 to 0, and
			// sets nothing at element 0 here.
			int lineFieldIndex = repeatedItemsCount;
			for (Element contentElement : decorator.childElements())
			{
				switch (contentElement)
				{
					case x:
						// An x without v means 0, which matches writeLineItems passing 0 as the
						// default for v.
						int itemPersistedValue = 0;
						for (Attribute attribute : decorator.attributes(Attribute.v))
						{
							itemPersistedValue = decorator.getInt();
						}
						// The persisted block-total number becomes BLOCK_TOTAL_ELEMENT_VALUE in
						// memory; any other value is stored unchanged.
						lineItem.setElement(lineFieldIndex++, itemPersistedValue == BLOCK_TOTAL_PERSISTED_VALUE ? BLOCK_TOTAL_ELEMENT_VALUE
								: itemPersistedValue);
						break;
					default:
						// ignore all other elements
						break;
				}
			}
		}

		assert (count == area.getLineItemCount());
	}

	/**
	 * Adds each referenced pivot field to the page area and applies its optional page settings.
	 */
	private void readPageFields(RWPivotRange pivotRange, ReaderDecorator<Element, Attribute> decorator)
		throws InvalidFileException, XMLException, IOException
	{
		RWArea area = pivotRange.getPageArea();

		int count = -1;
		for (Attribute attribute : decorator.attributes(Attribute.count))
		{
			count = decorator.getInt();
		}

		if (count < 0) throw new InvalidFileException();

		for (Element pageFieldElement : decorator.childElements(Element.pageField))
		{
			RWField field = null;
			// The -1 and null starting values mark absent attributes. name, item, hier and cap are
			// applied only after the loop, so they take effect wherever fld appears among the
			// attributes.
			int item = -1;
			int hierarchyIndex = -1;
			String name = null;
			String caption = null;

			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case name:
						name = decorator.getText();
						break;
					case fld:
						assert (field == null);
						// The field joins the page area as soon as fld is seen, before the other
						// attributes are applied to it.
						field = (RWField) pivotRange.getField(decorator.getInt());
						area.add(field);
						break;
					case item:
						item = decorator.getInt();
						break;
					case hier:
						hierarchyIndex = decorator.getInt();
						break;
					case cap:
						caption = decorator.getText();
						break;
					default:
						// ignore all other attributes
						break;
				}
			}

			if (field == null) throw new InvalidFileException();

			// When item or hier is absent, the field keeps its existing page item or hierarchy
			// index.
			if (item >= 0) field.setPageItem(item);
			if (hierarchyIndex >= 0) field.setPageHierarchyIndex(hierarchyIndex);
			if (name != null) field.setPageName(name);
			if (caption != null) field.setPageCaption(caption);
		}

		assert (count == area.getFieldCount());
	}

	/**
	 * Adds one summary per dataField to the data area. Enums are translated through their
	 * published ordinals, and special base items become in-memory markers.
	 */
	private void readDataFields(RWPivotRange pivotRange, ReaderDecorator<Element, Attribute> decorator)
		throws InvalidFileException, XMLException, IOException
	{
		RWArea area = pivotRange.getDataArea();

		int count = -1;
		for (Attribute attribute : decorator.attributes(Attribute.count))
		{
			count = decorator.getInt();
		}

		if (count < 0) throw new InvalidFileException();

		for (Element dataFieldElement : decorator.childElements(Element.dataField))
		{
			String name = null;
			RWSummary summary = null;
			EnumAdapter subtotalType = null;
			EnumAdapter showDataAsType = null;
			int baseField = -1;
			// baseItem starts at BASE_ITEM_DEFAULT so an absent attribute can be told apart, and
			// numFmtId starts at 0.
			int baseItem = BASE_ITEM_DEFAULT;
			int valueFormatId = 0;

			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case name:
						name = decorator.getText();
						break;
					case fld:
						assert (summary == null);
						// addSummary creates the summary bound to the referenced pivot field; the
						// other attributes are buffered and applied after the loop.
						summary = area.addSummary(pivotRange.getField(decorator.getInt()));
						break;
					case subtotal:
						subtotalType = decorator.getEnumAdapter(Types.ST_DataConsolidateFunction.class);
						break;
					case showDataAs:
						showDataAsType = decorator.getEnumAdapter(Types.ST_ShowDataAs.class);
						break;
					case baseField:
						baseField = decorator.getInt();
						break;
					case baseItem:
						baseItem = decorator.getInt();
						break;
					case numFmtId:
						valueFormatId = decorator.getInt();
						break;
					default:
						// ignore all other attributes
						break;
				}
			}

			if (summary == null) throw new InvalidFileException();

			if (name != null) summary.setName(name);
			if (subtotalType != null)
			{
				summary.setSubtotal(subtotalType.getPublishedOrdinal());
			}
			if (showDataAsType != null)
			{
				summary.setShowDataAs(showDataAsType.getPublishedOrdinal());
			}
			if (baseField >= 0) summary.setBaseField(baseField);
			// BASE_ITEM_PREVIOUS becomes -1 and BASE_ITEM_NEXT becomes -2, the in-memory markers
			// that writeDataFields maps back. Any other negative is clamped to 0, and non-negative
			// values such as 4 are kept. An absent attribute leaves the summary's base item
			// untouched.
			if (baseItem != BASE_ITEM_DEFAULT)
			{
				if (baseItem == BASE_ITEM_PREVIOUS)
				{
					baseItem = -1;
				}
				else if (baseItem == BASE_ITEM_NEXT)
				{
					baseItem = -2;
				}
				else if (baseItem < 0)
				{
					baseItem = 0;
				}
				summary.setBaseItem(baseItem);
			}
			// valueFormatId is 0 when numFmtId is absent, so the workbook value format for id 0 is
			// applied in that case; only a negative id in the file skips the call.
			if (valueFormatId >= 0)
			{
				summary.setValueFormat(m_cacheRW.getWorkbookRW().getValueFormat(valueFormatId));
			}
		}

		assert (count == area.getFieldCount());
	}

	@Override
	protected RWPivotRange read(RWPivotRange value,
			ReaderDecorator<Element, Attribute> decorator,
			ReaderContext context) throws Throwable
	{
		// A null result means the cache could not be resolved; in that case no child is read and
		// finishRead is not called.
		if (!readAttributes(value, decorator)) return null;

		// Children are handled in document order, and each helper consumes its element's subtree
		// through the same decorator. Elements with no case here are passed over.
		for (Element element : decorator.childElements())
		{
			switch (element)
			{
				case location:
					readLocation(value, decorator);
					break;
				case pivotFields:
					readPivotFields(value, decorator, context);
					break;
				case rowFields:
					readRCFields(true, value, decorator);
					break;
				case rowItems:
					readLineItems(true, value, decorator, context);
					break;
				case colFields:
					readRCFields(false, value, decorator);
					break;
				case colItems:
					readLineItems(false, value, decorator, context);
					break;
				case pageFields:
					readPageFields(value, decorator);
					break;
				case dataFields:
					readDataFields(value, decorator);
					break;
				case formats:
					readPivotTableFormats(value, decorator, context);
					break;
			}
		}

		// finishRead runs only after every section has been attached, so it sees the complete
		// field, area, line item and format state.
		value.finishRead();
		return value;
	}

	private void writeAttributes(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.writeAttribute(Attribute.name, sourceObject.getName());
		// cacheId has no default and is always written, so the range must have a cache. The same
		// cache index also names the cache part that write registers.
		decorator.writeAttribute(Attribute.cacheId, sourceObject.getCache().getIndex());
		decorator.writeAttribute(Attribute.dataOnRows, sourceObject.isDataOnRows(), false);
		// -1 serves as the default for dataPosition and autoFormatId, 0 for the version numbers,
		// page wrap and chart format, and null for the captions, style names and tag.
		decorator.writeAttribute(Attribute.dataPosition, sourceObject.getDataPosition(), -1);
		decorator.writeAttribute(Attribute.autoFormatId, sourceObject.getAutoFormat(), -1);
		// The apply*Formats flags are passed without a default, unlike the flags that init resets.
		decorator.writeAttribute(Attribute.applyNumberFormats, sourceObject.applyNumberFormats());
		decorator.writeAttribute(Attribute.applyBorderFormats, sourceObject.applyBorderFormats());
		decorator.writeAttribute(Attribute.applyFontFormats, sourceObject.applyFontFormats());
		decorator.writeAttribute(Attribute.applyPatternFormats, sourceObject.applyPatternFormats());
		decorator.writeAttribute(Attribute.applyAlignmentFormats, sourceObject.applyAlignmentFormats());
		decorator.writeAttribute(Attribute.applyWidthHeightFormats, sourceObject.applyWidthHeightFormats());
		decorator.writeAttribute(Attribute.dataCaption, sourceObject.getDataCaption(), null);
		decorator.writeAttribute(Attribute.grandTotalCaption, sourceObject.getGrandTotalCaption(), null);
		decorator.writeAttribute(Attribute.errorCaption, sourceObject.getErrorCaption(), null);
		decorator.writeAttribute(Attribute.showError, sourceObject.useErrorCaption(), false);
		decorator.writeAttribute(Attribute.missingCaption, sourceObject.getMissingCaption(), null);
		decorator.writeAttribute(Attribute.showMissing, sourceObject.useMissingCaption(), true);
		decorator.writeAttribute(Attribute.pageStyle, sourceObject.getPageStyle(), null);
		decorator.writeAttribute(Attribute.pivotTableStyle, sourceObject.getPivotRangeStyle(), null);
		decorator.writeAttribute(Attribute.vacatedStyle, sourceObject.getVacatedStyle(), null);
		decorator.writeAttribute(Attribute.tag, sourceObject.getTag(), null);
		decorator.writeAttribute(Attribute.updatedVersion, sourceObject.getUpdatedVersion(), 0);
		decorator.writeAttribute(Attribute.minRefreshableVersion, sourceObject.getMinRefreshableVersion(), 0);
		decorator.writeAttribute(Attribute.showItems, sourceObject.showItems(), true);
		decorator.writeAttribute(Attribute.disableFieldList, sourceObject.isFieldListDisabled(), false);
		decorator.writeAttribute(Attribute.showMultipleLabel, sourceObject.wantShowMultipleLabel(), true);
		decorator.writeAttribute(Attribute.showDataDropDown, sourceObject.showDataDropDown(), true);
		decorator.writeAttribute(Attribute.showDrill, sourceObject.showDrill(), true);
		decorator.writeAttribute(Attribute.printDrill, sourceObject.printDrill(), false);
		decorator.writeAttribute(Attribute.showMemberPropertyTips, sourceObject.showMemberPropertyTips(), true);
		decorator.writeAttribute(Attribute.showDataTips, sourceObject.showDataTips(), true);
		decorator.writeAttribute(Attribute.enableWizard, sourceObject.isWizardEnabled(), true);
		decorator.writeAttribute(Attribute.enableDrill, sourceObject.isDrillingEnabled(), true);
		decorator.writeAttribute(Attribute.enableFieldProperties, sourceObject.areFieldPropertiesEnabled(), true);
		decorator.writeAttribute(Attribute.preserveFormatting, sourceObject.preserveFormatting(), true);
		decorator.writeAttribute(Attribute.useAutoFormatting, sourceObject.useAutoFormatting(), false);
		decorator.writeAttribute(Attribute.pageWrap, sourceObject.getPageWrapCount(), 0);
		decorator.writeAttribute(Attribute.pageOverThenDown, sourceObject.pageOverThenDown(), false);
		decorator.writeAttribute(Attribute.subtotalHiddenItems, sourceObject.subtotalHiddenItems(), false);
		decorator.writeAttribute(Attribute.rowGrandTotals, sourceObject.wantRowGrandTotals(), true);
		decorator.writeAttribute(Attribute.colGrandTotals, sourceObject.wantColumnGrandTotals(), true);
		decorator.writeAttribute(Attribute.fieldPrintTitles, sourceObject.wantFieldPrintTitles(), false);
		decorator.writeAttribute(Attribute.itemPrintTitles, sourceObject.wantItemPrintTitles(), false);
		decorator.writeAttribute(Attribute.mergeItem, sourceObject.wantMergedItems(), false);
		decorator.writeAttribute(Attribute.showDropZones, sourceObject.showDropZones(), true);
		decorator.writeAttribute(Attribute.createdVersion, sourceObject.getCreatedVersion(), 0);
		decorator.writeAttribute(Attribute.indent, sourceObject.getIndentLevel(), 1);
		decorator.writeAttribute(Attribute.showEmptyRow, sourceObject.showEmptyRow(), false);
		decorator.writeAttribute(Attribute.showEmptyCol, sourceObject.showEmptyColumn(), false);
		decorator.writeAttribute(Attribute.showHeaders, sourceObject.showHeaders(), true);
		decorator.writeAttribute(Attribute.compact, sourceObject.wantCompact(), true);
		decorator.writeAttribute(Attribute.outline, sourceObject.wantOutline(), false);
		decorator.writeAttribute(Attribute.outlineData, sourceObject.wantOutlineData(), false);
		decorator.writeAttribute(Attribute.compactData, sourceObject.wantCompactData(), true);
		decorator.writeAttribute(Attribute.published, sourceObject.isPublished(), false);
		decorator.writeAttribute(Attribute.gridDropZones, sourceObject.wantInGridDropZones(), false);
		decorator.writeAttribute(Attribute.immersive, sourceObject.wantImmersiveUI(), true);
		decorator.writeAttribute(Attribute.multipleFieldFilters, sourceObject.allowMultipleFieldFilters(), true);
		decorator.writeAttribute(Attribute.chartFormat, sourceObject.getChartFormat(), 0);
		decorator.writeAttribute(Attribute.rowHeaderCaption, sourceObject.getRowHeaderCaption(), null);
		decorator.writeAttribute(Attribute.colHeaderCaption, sourceObject.getColumnHeaderCaption(), null);
		decorator.writeAttribute(Attribute.fieldListSortAscending, sourceObject.isFieldListSortAscending(), false);
		decorator.writeAttribute(Attribute.customListSort, sourceObject.allowCustomSorting(), true);
	}

	private void writePivotTableFormats(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator, WriterContext writerContext)
		throws XMLException, IOException
	{
		int formatCount = sourceObject.getFormatCount();
		// The formats element is emitted only when at least one format exists, so a range without
		// formats produces no formats element.
		if (formatCount > 0)
		{
			PivotAreaRW pivotAreaRW = new PivotAreaRW();

			decorator.startElement(Element.formats);
			decorator.writeAttribute(Attribute.count, formatCount);
			for (int i = 0; i < formatCount; ++i)
			{
				decorator.startElement(Element.format);
				// Format i and pivot area i are paired by position, giving exactly one pivotArea
				// per format element. The dxfId is the differential format's index.
				int dxf = sourceObject.getFormat(i).getIndex();
				decorator.writeAttribute(Attribute.dxfId, dxf);
				// The pivot area is written through a sub-context, nested inside the open format
				// element.
				pivotAreaRW.write(sourceObject.getPivotArea(i), writerContext.getSubContext());
				decorator.finishElement();
			}
			decorator.finishElement();
		}
	}

	private void writeLocation(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		// location is always written. The header, data row and data column offsets have no
		// default, while both page counts use 0 as their default.
		decorator.startElement(Element.location);
		decorator.writeAttribute(Attribute.ref, sourceObject.getLocation());
		decorator.writeAttribute(Attribute.firstHeaderRow, sourceObject.getFirstHeaderRow());
		decorator.writeAttribute(Attribute.firstDataRow, sourceObject.getFirstDataRow());
		decorator.writeAttribute(Attribute.firstDataCol, sourceObject.getFirstDataColumn());
		decorator.writeAttribute(Attribute.rowPageCount, sourceObject.getRowPageCount(), 0);
		decorator.writeAttribute(Attribute.colPageCount, sourceObject.getColumnPageCount(), 0);
		decorator.finishElement();
	}

	private void writePivotFields(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator, WriterContext writerContext)
		throws XMLException, IOException
	{
		// pivotFields is always emitted, even with zero fields, and lists every field in index
		// order, so the x and fld values written later resolve against it.
		decorator.startElement(Element.pivotFields);
		int fieldCount = sourceObject.getFieldCount();
		decorator.writeAttribute(Attribute.count, fieldCount);

		for (int i = 0; i < fieldCount; ++i)
		{
			RWField field = (RWField) sourceObject.getField(i);
			m_fieldRW.write(field, writerContext.getSubContext());
		}

		decorator.finishElement();
	}

	private void writeRCFields(boolean isRow, RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		RWArea area = isRow ? sourceObject.getRowArea() : sourceObject.getColumnArea();
		int fieldCount = area.getFieldCount();
		// An empty row or column area produces no rowFields or colFields element.
		if (fieldCount > 0)
		{
			decorator.startElement(isRow ? Element.rowFields : Element.colFields);
			decorator.writeAttribute(Attribute.count, fieldCount);
			for (int i = 0; i < fieldCount; ++i)
			{
				decorator.startElement(Element.field);
				RWPivotField field = area.getField(i);
				// The reader resolves this index with getField against the order of pivotFields.
				decorator.writeAttribute(Attribute.x, field.getIndex());
				decorator.finishElement();
			}
			decorator.finishElement();
		}
	}

	/**
	 * Writes the line items of the row or column area, the inverse of readLineItems.
	 */
	private void writeLineItems(boolean isRow, RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator, WriterContext writerContext) throws XMLException
	{
		RWRCArea area = (RWRCArea) (isRow ? sourceObject.getRowArea() : sourceObject.getColumnArea());
		int lineItemCount = area.getLineItemCount();
		// With no line items there is no rowItems or colItems element. The area's field count
		// bounds the positions written for each line item.
		if (lineItemCount == 0) return;
		int fieldCount = area.getFieldCount();
		decorator.startElement(isRow ? Element.rowItems : Element.colItems);
		decorator.writeAttribute(Attribute.count, lineItemCount);
		for (int i = 0; i < lineItemCount; ++i)
		{
			decorator.startElement(Element.i);
			RWLineItem lineItem = area.getLineItem(i);
			EnumAdapter itemType = writerContext.getEnumAdapter(Types.ST_ItemType.class, lineItem.getType());
			// t is omitted for data items, which is the type the reader assumes when t is absent.
			if (itemType.getEnumValue() != Types.ST_ItemType.data)
			{
				decorator.writeAttribute(Attribute.t, itemType);
			}
			int repeatedItemsCount = lineItem.getRepeatedItemsCount();
			// r and i use 0 as their default, the values the reader starts each line item with.
			decorator.writeAttribute(Attribute.r, repeatedItemsCount, 0);
			decorator.writeAttribute(Attribute.i, lineItem.getDataFieldIndex(), 0);

			// write 'x' elements.
			for (int i1 = repeatedItemsCount; i1 < fieldCount; ++i1)
			{
				int key = lineItem.getElement(i1);
				// Positions from r up to the field count are written, and a SUBTOTAL_ELEMENT_VALUE
				// position yields no x element. For example, with fieldCount 3, r 1 and elements 2
				// and -5 at positions 1 and 2, the writer emits v=2 and then
				// v=BLOCK_TOTAL_PERSISTED_VALUE.
				if (key != SUBTOTAL_ELEMENT_VALUE)
				{
					decorator.startElement(Element.x);
					decorator.writeAttribute(Attribute.v, key == BLOCK_TOTAL_ELEMENT_VALUE ? BLOCK_TOTAL_PERSISTED_VALUE : key, 0);
					decorator.finishElement();
				}
			}
			decorator.finishElement();
		}
		decorator.finishElement();
	}

	private void writePageFields(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		RWArea area = sourceObject.getPageArea();
		int fieldCount = area.getFieldCount();
		if (fieldCount > 0)
		{
			decorator.startElement(Element.pageFields);
			decorator.writeAttribute(Attribute.count, fieldCount);

			for (int i = 0; i < fieldCount; ++i)
			{
				decorator.startElement(Element.pageField);
				RWField pivotField = (RWField) area.getField(i);
				decorator.writeAttribute(Attribute.fld, pivotField.getIndex());
				// item uses -1 as its default, matching the reader's starting value for no page
				// item. hier has no default and is written for every page field.
				decorator.writeAttribute(Attribute.item, pivotField.getPageItem(), -1);
				decorator.writeAttribute(Attribute.hier, pivotField.getPageHierarchyIndex());
				decorator.writeAttribute(Attribute.name, pivotField.getPageName(), null);
				decorator.writeAttribute(Attribute.cap, pivotField.getPageCaption(), null);
				decorator.finishElement();
			}

			decorator.finishElement();
		}
	}

	/**
	 * Writes one dataField per summary of the data area, the inverse of readDataFields.
	 */
	private void writeDataFields(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator, WriterContext writerContext)
		throws XMLException
	{
		RWArea area = sourceObject.getDataArea();
		int fieldCount = area.getFieldCount();
		if (fieldCount > 0)
		{
			decorator.startElement(Element.dataFields);
			decorator.writeAttribute(Attribute.count, fieldCount);
			for (int i = 0; i < fieldCount; ++i)
			{
				decorator.startElement(Element.dataField);
				RWSummary summary = (RWSummary) area.getField(i);
				// name and fld are always written, and fld comes from the summary's own index.
				decorator.writeAttribute(Attribute.name, summary.getName());
				decorator.writeAttribute(Attribute.fld, summary.getIndex());

				EnumAdapter subtotalType = writerContext.getEnumAdapter(Types.ST_DataConsolidateFunction.class, summary.getSubtotal());
				// subtotal is written only when it differs from sum, and showDataAs only when it
				// differs from normal.
				if (subtotalType.getEnumValue() != Types.ST_DataConsolidateFunction.sum)
				{
					decorator.writeAttribute(Attribute.subtotal, subtotalType);
				}

				EnumAdapter showDataAsType = writerContext.getEnumAdapter(Types.ST_ShowDataAs.class, summary.getShowDataAs());
				if (showDataAsType.getEnumValue() != Types.ST_ShowDataAs.normal)
				{
					decorator.writeAttribute(Attribute.showDataAs, showDataAsType);
				}
				decorator.writeAttribute(Attribute.baseField, summary.getBaseField(), -1);
				int baseItem = summary.getBaseItem();
				// This is the inverse of readDataFields: in-memory -1 and -2 become
				// BASE_ITEM_PREVIOUS and BASE_ITEM_NEXT, and a value equal to BASE_ITEM_DEFAULT
				// matches the default argument.
				if (baseItem == -1)
				{
					baseItem = BASE_ITEM_PREVIOUS;
				}
				else if (baseItem == -2)
				{
					baseItem = BASE_ITEM_NEXT;
				}

				decorator.writeAttribute(Attribute.baseItem, baseItem, BASE_ITEM_DEFAULT);
				// A summary without a value format writes 0, which is also the default passed
				// here.
				decorator.writeAttribute(Attribute.numFmtId,
						(summary.getValueFormat() == null ? 0 : summary.getValueFormat().getIndex()), 0);
				decorator.finishElement();
			}
			decorator.finishElement();
		}
	}

	/**
	 * Writes the &lt;pivotTableStyleInfo&gt; element with fixed attribute
	 * values.
	 * 
	 * @param sourceObject
	 *          The pivot range to access pivot range properties.
	 * @param decorator
	 *          The WriterDecorator instance to write the element.
	 * @throws XMLException
	 */
	private void writePivotTableStyleInfo(RWPivotRange sourceObject,
			WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		// The range is only asserted non-null. Every attribute below is a constant, so each range
		// gets the same style info.
		assert (sourceObject != null);
		decorator.startElement(Element.pivotTableStyleInfo);
		decorator.writeAttribute(Attribute.name, (String) null, null);
		decorator.writeAttribute(Attribute.showRowHeaders, true);
		decorator.writeAttribute(Attribute.showColHeaders, true);
		decorator.writeAttribute(Attribute.showRowStripes, false);
		decorator.writeAttribute(Attribute.showColStripes, false);
		decorator.writeAttribute(Attribute.showLastColumn, true);
		decorator.finishElement();
	}

	@Override
	protected void write(RWPivotRange source,
			WriterDecorator<Element, Attribute> decorator, WriterContext writerContext)
		throws Throwable
	{
		// Opens the root element; all attributes and sections below nest inside it until
		// finishDocument.
		decorator.startDocument(Element.pivotTableDefinition);

		// Runs before every getIndex call below, which supply the cacheId, the field references,
		// the dxfIds and the cache part name.
		source.resetIndexes();

		writeAttributes(source, decorator);
		writeLocation(source, decorator);
		// Section order follows the pivotTableDefinition child sequence: location, fields, row
		// fields and items, column fields and items, page and data fields, formats, then style
		// info.
		writePivotFields(source, decorator, writerContext);
		writeRCFields(true, source, decorator);
		writeLineItems(true, source, decorator, writerContext);
		writeRCFields(false, source, decorator);
		writeLineItems(false, source, decorator, writerContext);
		writePageFields(source, decorator);
		writeDataFields(source, decorator, writerContext);
		writePivotTableFormats(source, decorator, writerContext);
		writePivotTableStyleInfo(source, decorator);
		
		RWPivotCache cache = source.getCache();
		// m_cacheRW is registered to write the cache under the pivot cache relationship. The file
		// name uses the one-based cache number, so cache index 0 becomes
		// pivotCacheDefinition1.xml.
		writerContext.addRelatedWrite(m_cacheRW, cache, Constants.RELATIONSHIP_PIVOT_CACHE_DEFINITION, "../pivotCache/pivotCacheDefinition"
				+ (cache.getIndex() + 1) + ".xml");

		// Closes the root element after the related write has been registered.
		decorator.finishDocument();

	}
}
