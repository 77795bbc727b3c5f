/*
 * Writes one item element per RWItem; reading is done by FieldRW.readItems instead, so read here
 * only asserts. Each attribute is passed with a default equal to the starting value readItems
 * uses, so a written item reads back with the same values.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.sml.AbstractSmlRW;
import com.f1j.ooxml.office.sml.ReaderDecorator;
import com.f1j.ooxml.office.sml.WriterDecorator;
import com.f1j.ss.pivot.RWItem;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.xml.XMLException;

import java.io.IOException;

public class ItemRW extends AbstractSmlRW<RWItem, RWItem, ItemRW.Element, ItemRW.Attribute>
{
	public enum Element
	{
		item
	}

	public enum Attribute
	{
		n, t, h, s, sd, f, m, c, x, d, e
	}

	public ItemRW()
	{
		super(null, Element.class, Attribute.class);
	}

	/**
	 * An RWItem needs its type and cache index when it is made, so this path is unused and returns
	 * the item unchanged.
	 */
	@Override
	protected RWItem read(RWItem item, ReaderDecorator<Element, Attribute> rd, ReaderContext context) throws Throwable
	{
		assert (false) : "This should not be called.  The item can't be constructed until all info is read in, so field handles reading";
		return item;
	}

	private void writeAttributes(RWItem item, WriterDecorator<Element, Attribute> wd, WriterContext context)
			throws IOException, XMLException
	{
		wd.writeAttribute(Attribute.n, item.getUserCaption(), null);

		EnumAdapter typeAdapter = context.getEnumAdapter(Types.ST_ItemType.class, item.getType());
		// Data is the type readItems assumes when t is absent, so t is written only for other
		// types.
		if (typeAdapter.getEnumValue() != Types.ST_ItemType.data)
			wd.writeAttribute(Attribute.t, typeAdapter);

		wd.writeAttribute(Attribute.h, item.isHidden(), false);
		wd.writeAttribute(Attribute.s, item.isString(), false);
		wd.writeAttribute(Attribute.sd, item.isShowingDetail(), true);
		wd.writeAttribute(Attribute.f, item.isCalculated(), false);
		wd.writeAttribute(Attribute.m, item.isMissing(), false);
		wd.writeAttribute(Attribute.c, item.hasChildItems(), false);
		// -1 is the cache index readItems starts with, so items without one, such as non-data
		// items, carry no x attribute.
		wd.writeAttribute(Attribute.x, item.getCacheIndex(), -1);
		wd.writeAttribute(Attribute.d, item.isExpanded(), false);
		wd.writeAttribute(Attribute.e, item.allowsDrilling(), true);
	}

	@Override
	protected void write(RWItem item, WriterDecorator<Element, Attribute> wd, WriterContext context) throws Throwable
	{
		wd.startElement(Element.item);
		writeAttributes(item, wd, context);
		wd.finishElement();
	}
}
