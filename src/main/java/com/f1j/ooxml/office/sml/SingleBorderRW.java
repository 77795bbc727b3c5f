/*
 * Reads and writes one border side as a style attribute plus a color child, with the color
 * defaulting to the automatic border color. On read, an element with neither style nor color gives
 * a wrapper holding null or a none-style border, chosen by the constructor flag. On write, a none
 * style writes neither attribute nor color.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ss.styles.BorderStyleImpl;
import com.f1j.ss.styles.RWBorder;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.TwoWayEnumAndEnumMap;

/**
 * Read and write BorderStyles from the SpreadsheetML application role.
 * 
 */
public class SingleBorderRW extends AbstractSmlRW<DisposableWrapper<SingleBorder>, DisposableWrapper<SingleBorder>, SingleBorderRW.Element, SingleBorderRW.Attribute>
{
	public enum Element {color};

	public enum Attribute {style};

	/**
	 * Converts between file style values and in-memory styles; read uses it forward and write uses
	 * reverse().
	 */
	private static final TwoWayEnumAndEnumMap<Types.ST_BorderStyle, BorderStyleImpl> s_borderStyleMap = TwoWayEnumAndEnumMap.makeTwinMap(Types.ST_BorderStyle.class, BorderStyleImpl.class); 

	private final ColorRW<Element> m_borderColorRW = new ColorRW<Element>(RWBorder.automaticColor, Element.color);
	private final boolean m_wantsNullForEmptyBorderElement;

	/**
	 * Creates a new reader/writer.
	 * @param wantNullForEmptyElement true if an empty element is to be interpreted as null, false if the no-border style is
	 * desired.
	 */
	public SingleBorderRW(boolean wantNullForEmptyElement)
	{
		super(null, Element.class, Attribute.class);
		m_wantsNullForEmptyBorderElement = wantNullForEmptyElement;
	}

	@Override
	protected DisposableWrapper<SingleBorder> read(DisposableWrapper<SingleBorder> context, ReaderDecorator<Element, Attribute> reader, ReaderContext readerContext) throws Throwable
	{
		// Starts at the constructor flag and is cleared by a style or a color, so an empty element
		// gives null when the flag is true, and a none-style border with automatic color when it
		// is false.
		boolean isNullBorder = m_wantsNullForEmptyBorderElement;
		Types.ST_BorderStyle style = Types.ST_BorderStyle.none;
		ColorImpl specifiedColor = RWBorder.automaticColor;
		SingleBorder border = null;

		for(Attribute attribute : reader.attributes(Attribute.style))
		{
			assert attribute == Attribute.style;
			style = reader.getEnum(Types.ST_BorderStyle.class);
			isNullBorder = false;
			break;
		}
		// Only the first color element is read
		for(Element child : reader.childElements(Element.color))
		{
			assert child == Element.color;
			// Only the first color child is read, and its unwrapped value replaces the automatic
			// default.
			specifiedColor = m_borderColorRW.read(null, readerContext.getSubContext()).value;
			isNullBorder = false;
			break;
		}

		if(!isNullBorder)
			border = new SingleBorder(s_borderStyleMap.get(style), specifiedColor);

		// Return null to signify not found when a border is empty
		return new DisposableWrapper<SingleBorder>(border);
	}

	@Override
	protected void write(DisposableWrapper<SingleBorder> wrapper, WriterDecorator<Element, Attribute> writer, WriterContext writerContext) throws Throwable
	{
		Types.ST_BorderStyle saveStyle = s_borderStyleMap.reverse().get(wrapper.value.getStyle());
		// A none style suppresses the color as well, so a color set on a none border is not
		// written.
		if(saveStyle != Types.ST_BorderStyle.none)
		{
			writer.writeAttribute(Attribute.style, saveStyle);
			m_borderColorRW.write(new DisposableWrapper<ColorImpl>(wrapper.value.getColor()), writerContext.getSubContext());
		}
	}
}
