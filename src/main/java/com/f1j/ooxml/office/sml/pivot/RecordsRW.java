/*
 * Reads and writes the pivot cache records document, where each r element is one record holding
 * one value per cache field. Reading walks the children of each r in order and pairs the nth child
 * with cache field n. It either looks up an existing item by index (x) or makes a new typed item
 * from the v attribute, then adds it to that field with addRecord. Writing reverses this, emitting
 * x with the item index for fields that have shared items and a typed element otherwise.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.Constants;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.SheetRW;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.pivot.RWCacheField;
import com.f1j.ss.pivot.RWCacheItem;
import com.f1j.ss.pivot.RWCacheRecord;
import com.f1j.ss.pivot.RWPivotCache;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;
import java.util.Calendar;

public class RecordsRW
	extends AbstractSmlRW<RWPivotCache, RWPivotCache, RecordsRW.Element, RecordsRW.Attribute>
{
	public static enum Element
	{
		pivotCacheRecords,
		r,
		b,
		d,
		e,
		m,
		n,
		s,
		x
	}

	public static enum Attribute
	{
		count,
		v
	}


	/**
	 * Default namespace plus the r prefix, passed to the base class together with the records
	 * content type.
	 */
	public static final NamespaceMap s_namespaceMap = new NamespaceMap(
		"http://schemas.openxmlformats.org/spreadsheetml/2006/main"
		).add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");


	// CONSTRUCT:
	public RecordsRW()
	{
		super(s_namespaceMap, Element.class, Attribute.class,
				Constants.CONTENT_SML_PIVOT_CACHE_RECORDS_XML);
	}


	@Override
	protected RWPivotCache read(RWPivotCache cache, ReaderDecorator<Element, Attribute> decorator,
			ReaderContext context) throws Throwable
	{
		assert cache != null;

		// count is required: -1 remains when it is absent and the file is rejected; with
		// assertions enabled the value must also equal the record count the cache already reports.
		int expectedCount = -1;
		for(Attribute attribute : decorator.attributes(Attribute.count))
		{
			expectedCount = decorator.getInt();
		}
		assert expectedCount == cache.getRecordCount();
		if(expectedCount < 0)
		{
			throw new InvalidFileException();
		}

		for(Element row : decorator.childElements(Element.r))
		{
			readRow(cache, decorator, context);
		}
		return cache;
	}


	private void readRow(RWPivotCache cache,
			ReaderDecorator<Element, Attribute> decorator, ReaderContext context)
			throws InvalidFileException, XMLException, IOException
	{
		// field advances once per child element of any kind, so values must appear in cache field
		// order with none skipped.
		int field = 0;
		for(Element element : decorator.childElements())
		{
			RWCacheField cacheField = cache.getField(field++);
			RWCacheItem item = null;
			switch(element)
			{
			case x:
				int index = -1;
				for(Attribute attribute : decorator.attributes(Attribute.v))
				{
					index = decorator.getInt();
				}
				// x must carry a non-negative v, which is used as an index into the field's items
				// through getItem.
				if(index < 0)
				{
					throw new InvalidFileException();
				}
				item = cacheField.getItem(index);
				break;
			case n:
				// NaN stands for a missing v here, so an n without v is rejected.
				double numberValue = Double.NaN;
				for(Attribute attribute : decorator.attributes(Attribute.v))
				{
					numberValue = decorator.getDouble();
				}
				if(Double.isNaN(numberValue))
				{
					throw new InvalidFileException();
				}
				item = cacheField.makeNumber(numberValue);
				break;
			case s:
				String xmlString = null;
				for(Attribute attribute : decorator.attributes(Attribute.v))
				{
					xmlString = decorator.getText();
				}
				if(xmlString == null)
				{
					throw new InvalidFileException();
				}
				item = cacheField.makeString(xmlString);
				break;
			case d:
				Calendar dateTime = null;
				for(Attribute attribute : decorator.attributes(Attribute.v))
				{
					dateTime = decorator.getDate();
				}
				if(dateTime == null)
				{
					throw new InvalidFileException();
				}
				item = cacheField.makeDate(dateTime);
				break;
			case b:
				// A b without v reads as false instead of failing, unlike x, n, s, d and e.
				boolean booleanValue = false;
				for(Attribute attribute : decorator.attributes(Attribute.v))
				{
					booleanValue = decorator.getBoolean();
				}
				item = cacheField.makeBoolean(booleanValue);
				break;
			case m:
				// m creates a blank item and reads no attribute.
				item = cacheField.makeBlank();
				break;
			case e:
				String errorCode = null;
				for(Attribute attribute : decorator.attributes(Attribute.v))
				{
					errorCode = decorator.getText();
				}
				if(errorCode == null)
				{
					throw new InvalidFileException();
				}
				// The error text is mapped through the SheetRW.ErrorValue adapter to its published
				// ordinal.
				item = cacheField.makeError(context.getEnumAdapter(
						SheetRW.ErrorValue.class, errorCode).getPublishedOrdinal());
				break;
			}
			// A child element outside the handled kinds leaves item null and rejects the file.
			if(item == null)
			{
				throw new InvalidFileException();
			}
			cacheField.addRecord(item);
		}
	}


	@Override
	protected void write(RWPivotCache cache,
			WriterDecorator<Element, Attribute> decorator, WriterContext context)
			throws Throwable
	{
		decorator.startDocument(Element.pivotCacheRecords);
		int recordCount = cache.getRecordCount();
		decorator.writeAttribute(Attribute.count, recordCount);
		for(int r = 0; r < recordCount; ++r)
		{
			decorator.startElement(Element.r);
			RWCacheRecord record = cache.getRecord(r);
			// One value is written per base field for each record.
			int numFields = cache.getNumBaseFields();
			for(int index = 0; index < numFields; ++index)
			{
				RWCacheField field = cache.getField(index);
				RWCacheItem item = record.getItem(index);
				// Fields with shared items store only the item's index as x, which readRow
				// resolves back with getItem.
				if(field.hasSharedItems())
				{
					decorator.startElement(Element.x);
					decorator.writeAttribute(Attribute.v, item.getIndex());
					decorator.finishElement();
				}
				else
				{
					write(item, decorator);
				}
			}
			decorator.finishElement();
		}
		decorator.finishDocument();
	}


	/**
	 * Chooses the element from the item's type by a fixed order of checks and writes its value as
	 * v; a blank item gets an m element with no attribute.
	 */
	private void write(RWCacheItem item, WriterDecorator<Element, Attribute> decorator)
			throws IOException, XMLException
	{
		Element element;
		if(item.isNumber())
			element = Element.n;
		else if(item.isString())
			element = Element.s;
		else if(item.isDate())
			element = Element.d;
		else if(item.isBoolean())
			element = Element.b;
		else if(item.isBlank())
			element = Element.m;
		else if(item.isError())
			element = Element.e;
		else
		{
			// An item of no known type fails here when assertions are on, and otherwise is written
			// as an e element without a v attribute.
			assert(false) : "Unsupported cache item type!";
			element = Element.e;
		}
		decorator.startElement(element);
		if(item.isNumber())
			decorator.writeAttribute(Attribute.v, item.getNumberValue());
		else if(item.isString())
			decorator.writeAttribute(Attribute.v, item.getStringValue());
		else if(item.isDate())
			decorator.writeAttribute(Attribute.v, item.getDateValue());
		else if(item.isBoolean())
			decorator.writeAttribute(Attribute.v, item.getBooleanValue());
		else if(item.isBlank())
		{ /* intentionally blank */ }
		else if(item.isError())
			decorator.writeAttribute(Attribute.v, item.getErrorValue());
		decorator.finishElement();
	}
}
