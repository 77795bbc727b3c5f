/*
 * Converts a spreadsheet font to and from its XML form, using font as the wrapper in style parts
 * and rPr in shared-string rich text, where the face name is rFont rather than name. Reading walks
 * every child element, sets the matching property on the given RWFont and applies the colour last.
 * Writing emits only values that differ from the defaults. Two static maps translate the
 * scheme-font and underline enumerations in both directions.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ooxml.ContentType;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.TwoWayMap;

public class FontRW extends AbstractSmlRW<RWFont, RWFont, FontRW.Element, FontRW.Attribute>
{
	public enum Element
	{
		font, rPr, b, charset, color, condense, extend, family, i, outline, name, rFont, scheme, shadow, strike, sz, u, vertAlign;
	}
	
	public enum Attribute 
	{
		val;
	}
	
	/**
	 * Writes and reads the color child, using RWFont.automaticColor as its default.
	 */
	private final ColorRW<Element> m_fontColorRW = new ColorRW<>(RWFont.automaticColor, Element.color);
	final static TwoWayMap<Types.ST_FontScheme, SchemeFontValue> s_schemeFontMap;
	static
	{
		// The none scheme maps to null, so a font with no scheme font writes no scheme element.
		s_schemeFontMap = new TwoWayMap<Types.ST_FontScheme, SchemeFontValue>(
				new Types.ST_FontScheme[]{Types.ST_FontScheme.major, Types.ST_FontScheme.minor, Types.ST_FontScheme.none}, 
				new SchemeFontValue[]{SchemeFontValue.MAJOR_FONT, SchemeFontValue.MINOR_FONT, null});
	}
	
	final static TwoWayEnumAndEnumMap<Types.ST_UnderlineValues, UnderlineStyle> s_underlineStyleMap;
	static
	{
		// Pairs the XML underline values with UnderlineStyle constants by their enum definitions.
		s_underlineStyleMap = TwoWayEnumAndEnumMap.makeTwinMap(Types.ST_UnderlineValues.class, UnderlineStyle.class);
	}
	
	public FontRW(ContentType contentType)
	{
		super(null, FontRW.Element.class, FontRW.Attribute.class, contentType);
	}

	@Override
	public RWFont read(RWFont font, ReaderDecorator<Element, Attribute> reader, final ReaderContext readerContext) throws Throwable
	{
		// Starts as automatic, so a font with no color child is reset to automatic rather than
		// keeping its previous colour.
		ColorImpl color = RWFont.automaticColor;
		for(Element fontParts : reader.childElements())
		{
			switch(fontParts)
			{
				case b:
					// A bare b element with no val counts as true; the same default applies to i,
					// outline, shadow and strike.
					font.setBold(reader.getBoolean(Attribute.val, true));
					break;
				case charset:
					font.setCharset(reader.getInt(Attribute.val));
					break;
				case color:
					// Only the colour value is taken from the wrapper that the colour reader
					// returns.
					color = m_fontColorRW.read(null, readerContext.getSubContext()).value;
					break;
				// The condense, extend and vertAlign elements are consumed but have no effect on
				// the font.
				case condense: 
					break;
				case extend:
					break;
				case family:
					font.setFamily(reader.getInt(Attribute.val));
					break;
				case i:
					font.setItalics(reader.getBoolean(Attribute.val, true));
					break;
				case name:
				case rFont:
					font.setName(reader.getText(Attribute.val));
					break;
				case outline:
					font.setOutline(reader.getBoolean(Attribute.val, true));
					break;
				case scheme:
					font.setSchemeFont(s_schemeFontMap.get(reader.getEnum(Attribute.val, Types.ST_FontScheme.class)));
					break;
				case shadow:
					font.setShadow(reader.getBoolean(Attribute.val, true));
					break;
				case strike:
					font.setStrikethrough(reader.getBoolean(Attribute.val, true));
					break;
				case sz:
					// Sizes are held in twentieths of a point: sz val 11 becomes 220, and 10.5
					// becomes 210.
					font.setSize((int)(reader.getDouble(Attribute.val)*20));
					break;
				case u:
					// A u element without val means single underline.
					font.setUnderlineStyle(s_underlineStyleMap.get(reader.getEnum(Attribute.val, Types.ST_UnderlineValues.single)));
					break;
				case vertAlign:
					break;
				default:
					break;
				}
		}
		// Applied after the loop so that a colour read anywhere among the children wins.
		font.setColor(color);
		return font;
	}

	@Override
	public void write(RWFont font, WriterDecorator<Element, Attribute> root, final WriterContext writerContext) throws Throwable
	{
		{
			// The content type this instance was built with decides the wrapper element: rPr for
			// shared strings, font otherwise.
			if (getContentType().equals(Constants.CONTENT_SML_SHARED_STRINGS_XML))
				root.startElement(Element.rPr);
			else
				root.startElement(Element.font);
		}
		
		if (font.isBold())
		{
			root.startElement(Element.b);
			root.finishElement();
		}

		if (font.isItalics())
		{
			root.startElement(Element.i);
			root.finishElement();
		}
		
		final Types.ST_UnderlineValues underlineType = s_underlineStyleMap.reverse().get(font.getUnderlineStyle());
		// No underline writes no u element at all.
		if (underlineType != Types.ST_UnderlineValues.none)
		{
			root.startElement(Element.u);
			// Single is left implicit because reading defaults a missing val to single.
			if (underlineType != Types.ST_UnderlineValues.single)
				root.writeAttribute(Attribute.val, underlineType);			
			root.finishElement();
		}
		
		// Always written, converting back from twentieths, e.g. 220 becomes 11.0.
		root.writeElement(Element.sz, Attribute.val, font.getSize()/20.0);
	

		// Automatic colour is left out, matching the automatic default on read.
		if (!font.getColor().equals(RWFont.automaticColor))
			m_fontColorRW.write(new DisposableWrapper<>(font.getColor()), writerContext.getSubContext());
	
		// The face name element is always written: rFont for shared strings and name otherwise,
		// mirroring the read side, which accepts either.
		if (getContentType().equals(Constants.CONTENT_SML_SHARED_STRINGS_XML))
			root.writeElement(Element.rFont, Attribute.val, font.getName());
		else
			root.writeElement(Element.name, Attribute.val, font.getName());
		// A family or charset of 0 is omitted, which keeps these optional elements out of most
		// output.
		if (font.getFamily() != 0)
			root.writeElement(Element.family, Attribute.val, font.getFamily());
		if (font.getSchemeFont() != null)
			root.writeElement(Element.scheme, Attribute.val, s_schemeFontMap.reverse().get(font.getSchemeFont()));
		if (font.getCharset() != 0)
			root.writeElement(Element.charset, Attribute.val, font.getCharset());
		if (font.isStrikethrough())
		{
			root.startElement(Element.strike);
			root.finishElement();	
		}
		if (font.isOutline())
		{
			root.startElement(Element.outline);
			root.finishElement();	
		}
		if (font.isShadow())
		{
			root.startElement(Element.shadow);
			root.finishElement();	
		}
		root.finishElement();
	}
}
