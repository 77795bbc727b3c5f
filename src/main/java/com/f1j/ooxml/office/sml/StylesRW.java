/*
 * Maps the styles part to and from a style sheet in both directions, going through the sheet's
 * builders on the way in and its indexers on the way out. On reading, read walks the root's
 * children in file order and hands each list to a helper that creates items from the style sheet
 * and adds or sets them on the matching builder. Format readers then look up fonts, fills, borders
 * and value formats by id in those builders, so those lists must already have been read. On
 * writing, write emits the lists in schema order from indexers that prepareForWrite must have
 * started, and refers to each item by its index, with a negative index written as 0. The three
 * ColorRW fields and the built-in style id mapping are used by both directions.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.drawing.paint.RWFont;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.actuate.essml.EssFormatRW;
import com.f1j.ooxml.actuate.essml.EssStylesRW;
import com.f1j.ooxml.actuate.essml.RWEssFormat;
import com.f1j.ss.RWValidationRule;
import com.f1j.ss.styles.BuiltInStyleImpl;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ss.styles.RWBorder;
import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.ss.styles.RWFill;
import com.f1j.ss.styles.RWFormat;
import com.f1j.ss.styles.RWPatternFill;
import com.f1j.ss.styles.RWStyle;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.Group;
import com.f1j.util.InvalidFileException;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringParser;
import com.f1j.util.TwoWayEnumAndEnumMap;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

/**
 * Reads and writes the styles part: value formats, fonts, fills, borders, style and cell formats,
 * named styles, differential formats, the custom palette and the Actuate ext block.
 * <p>
 * Reading starts the style sheet's builders and fills them in the part's order, so that formats
 * refer to the fonts, fills, borders and value formats by the index they were read at. Writing
 * relies on the indexers prepareForWrite starts, and refers to each item by its index.
 */
public class StylesRW extends AbstractSmlRW<RWStyleSheet, RWStyleSheet, StylesRW.Element, StylesRW.Attribute>
{
	/**
	 * Each constant is an element that the reader switches on or the writer emits; start and end
	 * are read as left and right, and the constants after extLst are the children of a
	 * differential font.
	 */
	public enum Element
	{
		styleSheet, numFmts, numFmt, fonts, font, fills, fill, patternFill, fgColor, bgColor,
		borders, border, left, right, start, end, top, bottom, diagonal, vertical, horizontal,
		cellStyleXfs, cellXfs, xf, alignment, protection, cellStyles, cellStyle, dxfs, dxf,
		colors, indexedColors, rgbColor, extLst,
		// differential font properties
		b, i, strike, condense, extend, outline, shadow, u, vertAlign, sz, color, name, family, charset, scheme;
	}

	/**
	 * Attributes of the styles part; val is the single attribute of the differential font
	 * elements.
	 */
	public enum Attribute
	{
		count, numFmtId, formatCode, patternType, diagonalUp, diagonalDown, fontId, fillId, borderId, xfId,
		applyNumberFormat, applyFont, applyFill, applyBorder, applyAlignment, applyProtection,
		quotePrefix, pivotButton, horizontal, vertical, textRotation, wrapText, indent, relativeIndent,
		shrinkToFit, readingOrder, locked, hidden, name, builtinId, iLevel, customBuiltin, rgb, val;
	}

	/**
	 * Built from the main spreadsheet namespace and passed to the base class by the constructor.
	 */
	public static final NamespaceMap s_namespaceMap = new NamespaceMap(Constants.NAMESPACE_SML_MAIN);

	/**
	 * The pattern types are listed in the same order as the patterns.
	 */
	private static final TwoWayEnumAndEnumMap<Types.ST_PatternType, PatternImpl> s_patternMap =
		TwoWayEnumAndEnumMap.makeTwinMap(Types.ST_PatternType.class, PatternImpl.class);

	/**
	 * The built-in styles are numbered as in the file, except that ids 12 to 14, the emphasis
	 * styles, have no built-in style here, so Title, id 15, is the thirteenth built-in style.
	 */
	private static final int kFirstShiftedBuiltinId = 15;
	/**
	 * Worked through getBuiltInStyle: file ids 0 to 11 map straight to the built-in style with
	 * that ordinal, ids 12 to 14 map to none, and id 15 maps to ordinal 15 - 3 = 12.
	 */
	private static final int kBuiltinIdShift = 3;

	/**
	 * Each ColorRW is paired with the element it handles and the color that stands for automatic;
	 * these instances serve both reading and writing, for every fill and every differential
	 * format.
	 */
	private final ColorRW<Element> m_fgColorRW = new ColorRW<Element>(RWPatternFill.automaticForegroundColor, Element.fgColor);
	private final ColorRW<Element> m_bgColorRW = new ColorRW<Element>(RWPatternFill.automaticBackgroundColor, Element.bgColor);
	/**
	 * Used only for the color of differential fonts; plain fonts go through FontRW.
	 */
	private final ColorRW<Element> m_fontColorRW = new ColorRW<Element>(RWFont.automaticColor, Element.color);

	public StylesRW()
	{
		// The content type given here is the same one FontRW is built with when reading and
		// writing fonts.
		super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_SML_STYLES_XML);
	}

	/**
	 * Starts every builder, so a workbook without a styles part still has its defaults. The part
	 * numbers its fonts without the gap the BIFF numbering leaves at 4.
	 */
	@Override
	protected RWStyleSheet prepareForRead(RWStyleSheet styleSheet, ReaderContext context) throws Throwable
	{
		// Must run before read, because every list read goes through one of these builders.
		styleSheet.startBuilders(RWStyleSheet.ALL_SETS, false);
		// Returns the same sheet, which read then fills.
		return styleSheet;
	}

	/**
	 * Starts every indexer, so that the parts written before this one can refer to the style
	 * sheet's items by index, numbered as the part numbers them, not as BIFF does.
	 */
	public void prepareForWrite(RWStyleSheet styleSheet)
	{
		// write iterates these indexers and takes item indexes from them, so this has to run
		// before write.
		styleSheet.startIndexers(RWStyleSheet.ALL_SETS, false);
	}

	// region read

	@Override
	protected RWStyleSheet read(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		// Children are handled in file order. Formats look items up by the index they were read
		// at, so numFmts, fonts, fills and borders must come before cellStyleXfs and cellXfs, and
		// cellStyleXfs before cellStyles.
		for (Element e : reader.childElements())
		{
			switch (e)
			{
				case numFmts:
					readValueFormats(styleSheet, reader);
					break;
				case fonts:
					{
						// Fonts, fills, borders and differential formats are added in reading
						// order, so the third font element becomes the font with index 2.
						final FontRW fontRW = new FontRW(Constants.CONTENT_SML_STYLES_XML);
						for (Element f : reader.childElements(Element.font))
							styleSheet.getFontBuilder().add(fontRW.read(styleSheet.createFont(), context.getSubContext()));
					}
					break;
				case fills:
					for (Element f : reader.childElements(Element.fill))
						styleSheet.getFillBuilder().add(readFill(styleSheet, reader, context));
					break;
				case borders:
					for (Element f : reader.childElements(Element.border))
						styleSheet.getBorderBuilder().add(readBorder(styleSheet, reader, context));
					break;
				case cellStyleXfs:
					{
						// Style and cell formats are set at an explicit running index from 0
						// rather than added, so the index an xf gets is its position in its list.
						int index = 0;
						for (Element f : reader.childElements(Element.xf))
							styleSheet.getStyleFormatBuilder().set(index++, readFormat(styleSheet, reader, context));
					}
					break;
				case cellXfs:
					{
						int index = 0;
						for (Element f : reader.childElements(Element.xf))
							styleSheet.getCellFormatBuilder().set(index++, readFormat(styleSheet, reader, context));
					}
					break;
				case cellStyles:
					// Each cellStyle is tied to a style format that is already read, by its xfId.
					for (Element f : reader.childElements(Element.cellStyle))
						readStyle(styleSheet, reader);
					break;
				case dxfs:
					for (Element f : reader.childElements(Element.dxf))
						styleSheet.getDifferentialFormatBuilder().add(readDifferentialFormat(styleSheet, reader, context));
					break;
				case colors:
					readColors(styleSheet, reader);
					break;
				case extLst:
					// The whole extension list is handed to EssStylesRW with a sub-context.
					new EssStylesRW().read(styleSheet, context.getSubContext());
					break;
				default:
					// table styles and other parts are not kept
					break;
			}
		}
		return styleSheet;
	}

	/**
	 * Each numFmt is stored at its own numFmtId, so ids need not be contiguous: an entry with
	 * numFmtId 164 lands at index 164 of the value format builder.
	 */
	private void readValueFormats(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException
	{
		final RWSetBuilder<RWValueFormat> builder = styleSheet.getValueFormatBuilder();
		for (Element e : reader.childElements(Element.numFmt))
		{
			// -1 marks a missing id, since 0 is a valid id.
			int id = -1;
			String formatCode = null;
			for (Attribute a : reader.attributes())
			{
				switch (a)
				{
					case numFmtId:
						id = reader.getInt();
						break;
					case formatCode:
						formatCode = reader.getText();
						break;
				}
			}
			// A missing numFmtId or formatCode, or a negative id, fails the whole part.
			if (id < 0 || formatCode == null)
				throw new InvalidFileException();
			final RWValueFormat valueFormat = parseValueFormat(styleSheet, formatCode);
			// A code that does not parse is dropped, leaving that id unset in the builder.
			if (valueFormat != null)
				builder.set(id, valueFormat);
		}
	}

	/**
	 * Format codes are stored in the file's own locale, whatever the user's.
	 */
	private RWValueFormat parseValueFormat(RWStyleSheet styleSheet, String formatCode)
	{
		// The locale info is fetched with the same fixed code that writeValueFormat uses, so codes
		// read and written use one locale.
		final Group group = styleSheet.getGroup();
		final BasicLocaleInfo bli = group.getBasicLocaleInfo(1073741828);
		// The parser is borrowed from the group and released in finally, so it is returned even
		// when parsing throws.
		final StringParser sp = group.getStringParser(formatCode);
		try
		{
			return styleSheet.parseValueFormat(sp, bli);
		}
		finally
		{
			group.release(sp);
		}
	}

	/**
	 * Reads a fill. Only pattern fills are kept; a gradient fill reads as no fill.
	 */
	private RWFill readFill(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		// NONE is set before the loop, so a fill without a patternFill child keeps no pattern.
		final RWPatternFill fill = styleSheet.createPatternFill();
		fill.setPattern(PatternImpl.NONE);
		for (Element e : reader.childElements(Element.patternFill))
		{
			// A patternFill without patternType reads as none, mapped to a pattern through
			// s_patternMap.
			fill.setPattern(s_patternMap.get(reader.getEnum(Attribute.patternType, Types.ST_PatternType.none)));
			for (Element c : reader.childElements())
			{
				switch (c)
				{
					case fgColor:
						// The colors are read with a null target, and only the read value is kept
						// on the fill.
						fill.setForegroundColor(m_fgColorRW.read(null, context.getSubContext()).value);
						break;
					case bgColor:
						fill.setBackgroundColor(m_bgColorRW.read(null, context.getSubContext()).value);
						break;
				}
			}
		}
		return fill;
	}

	private RWBorder readBorder(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		final RWBorder border = styleSheet.createBorder();
		// A border without the diagonal attributes has both diagonals off.
		boolean diagonalUp = false, diagonalDown = false;
		for (Attribute a : reader.attributes())
		{
			switch (a)
			{
				case diagonalUp: diagonalUp = reader.getBoolean(); break;
				case diagonalDown: diagonalDown = reader.getBoolean(); break;
			}
		}
		border.setDiagonalUp(diagonalUp);
		border.setDiagonalDown(diagonalDown);
		// Built with false, unlike the differential reader, which uses true; one instance serves
		// every side of this border.
		final SingleBorderRW singleBorderRW = new SingleBorderRW(false);
		for (Element e : reader.childElements())
		{
			switch (e)
			{
				// start and end set the same sides as left and right, so if both appear the later
				// element wins. vertical and horizontal have no case here and are skipped.
				case left:
				case start:
					border.setLeft(singleBorderRW.read(null, context.getSubContext()).value);
					break;
				case right:
				case end:
					border.setRight(singleBorderRW.read(null, context.getSubContext()).value);
					break;
				case top:
					border.setTop(singleBorderRW.read(null, context.getSubContext()).value);
					break;
				case bottom:
					border.setBottom(singleBorderRW.read(null, context.getSubContext()).value);
					break;
				case diagonal:
					border.setDiagonal(singleBorderRW.read(null, context.getSubContext()).value);
					break;
			}
		}
		return border;
	}

	/**
	 * Reads a style or cell format. The parts it refers to must have been read before it; a part
	 * whose apply attribute is missing applies.
	 */
	private RWFormat readFormat(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		final RWFormat format = styleSheet.createFormat();
		// Ids default to 0, so an xf without fontId uses font 0, and one without xfId gets parent
		// 0.
		int valueFormatId = 0, fontId = 0, fillId = 0, borderId = 0, parentId = 0;
		boolean useValueFormat = true, useFont = true, useFill = true, useBorder = true, useAlignment = true, useProtection = true;
		for (Attribute a : reader.attributes())
		{
			switch (a)
			{
				case numFmtId: valueFormatId = reader.getInt(); break;
				case fontId: fontId = reader.getInt(); break;
				case fillId: fillId = reader.getInt(); break;
				case borderId: borderId = reader.getInt(); break;
				case xfId: parentId = reader.getInt(); break;
				case applyNumberFormat: useValueFormat = reader.getBoolean(); break;
				case applyFont: useFont = reader.getBoolean(); break;
				case applyFill: useFill = reader.getBoolean(); break;
				case applyBorder: useBorder = reader.getBoolean(); break;
				case applyAlignment: useAlignment = reader.getBoolean(); break;
				case applyProtection: useProtection = reader.getBoolean(); break;
				case quotePrefix: format.setQuotePrefix(reader.getBoolean()); break;
				case pivotButton: format.setIsPivotButton(reader.getBoolean()); break;
			}
		}

		// Alignment defaults: general, bottom, no rotation, no indent, no wrap, context order.
		short horizontal = 0, vertical = (short) Types.ST_VerticalAlignment.bottom.ordinal(), rotation = 0, readingOrder = 0;
		// The indent and wrap defaults match what writeFormat leaves out, so such values read back
		// unchanged.
		int indent = 0;
		boolean wrap = false;
		// Cells are locked and shown unless the format says otherwise.
		boolean locked = true, hidden = false;
		// Replaced only when the ext block yields a format; otherwise the sheet's default rule
		// goes with the value format.
		RWValidationRule rule = styleSheet.getDefaultValidationRule();

		for (Element e : reader.childElements())
		{
			switch (e)
			{
				case alignment:
					for (Attribute a : reader.attributes())
					{
						switch (a)
						{
							// Alignments are kept as the ordinal of the schema enum, cast to
							// short; writeFormat turns them back through values(), so the enum
							// order must not change.
							case horizontal: horizontal = (short) reader.getEnum(Types.ST_HorizontalAlignment.class).ordinal(); break;
							case vertical: vertical = (short) reader.getEnum(Types.ST_VerticalAlignment.class).ordinal(); break;
							// The rotation is read as an int and narrowed to short.
							case textRotation: rotation = (short) reader.getInt(); break;
							case wrapText: wrap = reader.getBoolean(); break;
							case indent: indent = reader.getInt(); break;
							case readingOrder: readingOrder = (short) reader.getInt(); break;
						}
					}
					break;
				case protection:
					for (Attribute a : reader.attributes())
					{
						switch (a)
						{
							case locked: locked = reader.getBoolean(); break;
							case hidden: hidden = reader.getBoolean(); break;
						}
					}
					break;
				case extLst:
					// The ext block is read into a new RWEssFormat; a null result leaves the
					// default rule in place.
					final RWEssFormat essFormat = new EssFormatRW().read(new RWEssFormat(styleSheet), context.getSubContext());
					if (essFormat != null)
						rule = essFormat.m_validationRule;
					break;
			}
		}

		// Ids are resolved only after all attributes are read, each through the builder filled by
		// the earlier lists.
		format.setValueFormat(styleSheet.getValueFormatBuilder().get(valueFormatId), rule, useValueFormat);
		format.setFont(styleSheet.getFontBuilder().get(fontId), useFont);
		format.setFill(styleSheet.getFillBuilder().get(fillId), useFill);
		format.setBorder(styleSheet.getBorderBuilder().get(borderId), useBorder);
		// A format read is not merged; the sheet's merged cells make their merged formats.
		format.setAlignment(horizontal, indent, wrap, vertical, rotation, false, readingOrder, useAlignment);
		format.setProtection(locked, hidden, useProtection);
		// The parent is stored as an index, not as a format.
		format.setParentFormatIndex(parentId);
		return format;
	}

	/**
	 * A cellStyle names a style format by xfId and is either a built-in style, chosen by
	 * builtinId, or a custom one, which needs a name.
	 */
	private void readStyle(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException
	{
		String name = null;
		int formatIndex = 0;
		// -1 marks a missing builtinId; getBuiltInStyle returns null for it, so the style is taken
		// as custom.
		int builtinId = -1;
		int level = 0;
		boolean hidden = false;
		boolean customBuiltin = false;
		for (Attribute a : reader.attributes())
		{
			switch (a)
			{
				case name: name = reader.getText(); break;
				case xfId: formatIndex = reader.getInt(); break;
				case builtinId: builtinId = reader.getInt(); break;
				case iLevel: level = reader.getInt(); break;
				case hidden: hidden = reader.getBoolean(); break;
				case customBuiltin: customBuiltin = reader.getBoolean(); break;
			}
		}

		// An id in the gap from 12 to 14 also gives null and is treated as a custom style, so it
		// needs a name.
		final BuiltInStyleImpl builtInStyle = getBuiltInStyle(builtinId);
		final RWStyle style;
		if (builtInStyle == null)
		{
			if (name == null)
				throw new InvalidFileException();
			style = styleSheet.createStyle(name);
		}
		else if (builtInStyle.hasLevels())
			// Levels are 0-based in the file and 1-based here.
			style = styleSheet.createStyle(builtInStyle, level + 1);
		else
			style = styleSheet.createStyle(builtInStyle);

		// setStyle may return null; the hidden and customBuiltin flags are set only on the format
		// it returns.
		final RWFormat format = styleSheet.setStyle(formatIndex, style);
		if (format != null)
		{
			format.setIsStyleHidden(hidden);
			format.setIsCustomBuiltin(customBuiltin);
		}
	}

	/**
	 * Unlike readFormat, no property has a default here: a property is set only when its element
	 * or attribute is present, and any other property stays unapplied.
	 */
	private RWDifferentialFormat readDifferentialFormat(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		final RWDifferentialFormat format = styleSheet.createDifferentialFormat();
		for (Element e : reader.childElements())
		{
			switch (e)
			{
				case font:
					readDifferentialFont(format, reader, context);
					break;
				case numFmt:
					// Only formatCode is read; numFmtId is ignored, and a code that does not parse
					// is dropped.
					for (Attribute a : reader.attributes(Attribute.formatCode))
					{
						final RWValueFormat valueFormat = parseValueFormat(styleSheet, reader.getText());
						if (valueFormat != null)
							format.setProperty(DifferentialProperty.NUMBER_FORMAT, valueFormat);
					}
					break;
				case fill:
					// patternType is optional here, so a patternFill without it leaves the pattern
					// unapplied and may still set its colors.
					for (Element p : reader.childElements(Element.patternFill))
					{
						for (Attribute a : reader.attributes(Attribute.patternType))
							format.setProperty(DifferentialProperty.FILL_PATTERN, s_patternMap.get(reader.getEnum(Types.ST_PatternType.class)));
						for (Element c : reader.childElements())
						{
							switch (c)
							{
								case fgColor:
									format.setProperty(DifferentialProperty.FILL_FOREGROUND_COLOR, m_fgColorRW.read(null, context.getSubContext()).value);
									break;
								case bgColor:
									format.setProperty(DifferentialProperty.FILL_BACKGROUND_COLOR, m_bgColorRW.read(null, context.getSubContext()).value);
									break;
							}
						}
					}
					break;
				case alignment:
					for (Attribute a : reader.attributes())
					{
						switch (a)
						{
							// Stored as ordinals cast to short, the same way readFormat stores
							// them, so writeDifferentialFormat can map them back.
							case horizontal: format.setProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL, (short) reader.getEnum(Types.ST_HorizontalAlignment.class).ordinal()); break;
							case vertical: format.setProperty(DifferentialProperty.ALIGNMENT_VERTICAL, (short) reader.getEnum(Types.ST_VerticalAlignment.class).ordinal()); break;
							case textRotation: format.setProperty(DifferentialProperty.ALIGNMENT_ROTATION, (short) reader.getInt()); break;
							case wrapText: format.setProperty(DifferentialProperty.ALIGNMENT_WRAP, reader.getBoolean()); break;
							case indent: format.setProperty(DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT, reader.getInt()); break;
							case relativeIndent: format.setProperty(DifferentialProperty.ALIGNMENT_RELATIVE_INDENT, reader.getInt()); break;
							case shrinkToFit: format.setProperty(DifferentialProperty.ALIGNMENT_SHRINK_TO_FIT, reader.getBoolean()); break;
							case readingOrder: format.setProperty(DifferentialProperty.ALIGNMENT_READING_ORDER, (short) reader.getInt()); break;
						}
					}
					break;
				case border:
					for (Attribute a : reader.attributes())
					{
						switch (a)
						{
							case diagonalUp: format.setProperty(DifferentialProperty.BORDER_DIAGONAL_UP, reader.getBoolean()); break;
							case diagonalDown: format.setProperty(DifferentialProperty.BORDER_DIAGONAL_DOWN, reader.getBoolean()); break;
						}
					}
					// An empty side element leaves that side as it is.
					final SingleBorderRW singleBorderRW = new SingleBorderRW(true);
					for (Element c : reader.childElements())
					{
						// Only side elements give a property; unlike readBorder, vertical and
						// horizontal are kept here.
						final DifferentialProperty property = getBorderProperty(c);
						if (property != null)
						{
							final SingleBorder side = singleBorderRW.read(null, context.getSubContext()).value;
							// A null side leaves the property unapplied.
							if (side != null)
								format.setProperty(property, side);
						}
					}
					break;
				case protection:
					for (Attribute a : reader.attributes())
					{
						switch (a)
						{
							case locked: format.setProperty(DifferentialProperty.PROTECTION_LOCKED, reader.getBoolean()); break;
							case hidden: format.setProperty(DifferentialProperty.PROTECTION_HIDDEN, reader.getBoolean()); break;
						}
					}
					break;
			}
		}
		return format;
	}

	/**
	 * Each child element present sets one font property; absent elements leave their property
	 * unapplied.
	 */
	private void readDifferentialFont(RWDifferentialFormat format, ReaderDecorator<Element, Attribute> reader, ReaderContext context) throws Throwable
	{
		for (Element e : reader.childElements())
		{
			switch (e)
			{
				// A boolean element without val is true.
				case b: format.setProperty(DifferentialProperty.FONT_BOLD, reader.getBoolean(Attribute.val, true)); break;
				case i: format.setProperty(DifferentialProperty.FONT_ITALIC, reader.getBoolean(Attribute.val, true)); break;
				case strike: format.setProperty(DifferentialProperty.FONT_STRIKETHROUGH, reader.getBoolean(Attribute.val, true)); break;
				case condense: format.setProperty(DifferentialProperty.FONT_CONDENSED, reader.getBoolean(Attribute.val, true)); break;
				case extend: format.setProperty(DifferentialProperty.FONT_EXTENDED, reader.getBoolean(Attribute.val, true)); break;
				case outline: format.setProperty(DifferentialProperty.FONT_OUTLINE, reader.getBoolean(Attribute.val, true)); break;
				case shadow: format.setProperty(DifferentialProperty.FONT_SHADOW, reader.getBoolean(Attribute.val, true)); break;
				// A u element without val reads as single underline.
				case u:
					format.setProperty(DifferentialProperty.FONT_UNDERLINE,
						FontRW.s_underlineStyleMap.get(reader.getEnum(Attribute.val, Types.ST_UnderlineValues.single)));
					break;
				case color:
					format.setProperty(DifferentialProperty.FONT_COLOR, m_fontColorRW.read(null, context.getSubContext()).value);
					break;
				// An sz of val 10.5 gives 210; the cast truncates, so 10.53 gives 210.6 and then
				// 210.
				case sz:
					// points, kept in twentieths of a point
					format.setProperty(DifferentialProperty.FONT_SIZE_TWIPS, (int) (reader.getDouble(Attribute.val) * 20));
					break;
				case name: format.setProperty(DifferentialProperty.FONT_NAME, reader.getText(Attribute.val)); break;
				case family: format.setProperty(DifferentialProperty.FONT_FAMILY, reader.getInt(Attribute.val)); break;
				case charset: format.setProperty(DifferentialProperty.FONT_CHARSET, reader.getInt(Attribute.val)); break;
				case scheme:
					format.setProperty(DifferentialProperty.FONT_SCHEME,
						FontRW.s_schemeFontMap.get(reader.getEnum(Attribute.val, Types.ST_FontScheme.class)));
					break;
				default:
					// vertAlign has no differential property
					break;
			}
		}
	}

	/**
	 * An rgbColor's position within indexedColors is its palette index, counted from 0. An
	 * rgbColor without rgb still advances the index and leaves that entry as it was. An rgb of
	 * FF00FF00 stores 0x00FF00.
	 */
	private void readColors(RWStyleSheet styleSheet, ReaderDecorator<Element, Attribute> reader) throws XMLException, InvalidFileException
	{
		for (Element e : reader.childElements(Element.indexedColors))
		{
			int index = 0;
			for (Element c : reader.childElements(Element.rgbColor))
			{
				for (Attribute a : reader.attributes(Attribute.rgb))
					// The alpha byte is dropped.
					styleSheet.setRGBPaletteValue(index, reader.getHexInt() & 0xFFFFFF);
				index++;
			}
		}
	}

	// endregion

	// region write

	@Override
	protected void write(RWStyleSheet styleSheet, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		// Lists are written in schema order. numFmts, cellStyles, dxfs and extLst are opened
		// provisionally, while fonts, fills, borders and both xf lists are always written with a
		// count.
		writer.startDocument(Element.styleSheet);

		writer.startProvisionalElement(Element.numFmts);
		// Each value format is written with its indexer index as numFmtId, the id that
		// readValueFormats will set it at.
		for (RWValueFormat valueFormat : styleSheet.getValueFormatIndexer())
			writeValueFormat(styleSheet, valueFormat, Element.numFmt, writer);
		writer.finishElement();

		writer.startElement(Element.fonts);
		// The count is the indexer size, matching the number of children written after it.
		writer.writeAttribute(Attribute.count, styleSheet.getFontIndexer().getSize());
		final FontRW fontRW = new FontRW(Constants.CONTENT_SML_STYLES_XML);
		for (RWFont font : styleSheet.getFontIndexer())
			fontRW.write(font, context.getSubContext());
		writer.finishElement();

		writer.startElement(Element.fills);
		writer.writeAttribute(Attribute.count, styleSheet.getFillIndexer().getSize());
		for (RWFill fill : styleSheet.getFillIndexer())
		{
			writer.startElement(Element.fill);
			// A fill that is not a pattern fill is written as an empty fill element, which
			// readFill reads back as no pattern.
			if (fill instanceof RWPatternFill)
				writePatternFill((RWPatternFill) fill, writer, context);
			writer.finishElement();
		}
		writer.finishElement();

		writer.startElement(Element.borders);
		writer.writeAttribute(Attribute.count, styleSheet.getBorderIndexer().getSize());
		for (RWBorder border : styleSheet.getBorderIndexer())
			writeBorder(border, writer, context);
		writer.finishElement();

		writer.startElement(Element.cellStyleXfs);
		writer.writeAttribute(Attribute.count, styleSheet.getStyleFormatIndexer().getSize());
		// Style formats are written without xfId; cell formats name their style format.
		for (RWFormat format : styleSheet.getStyleFormatIndexer())
			writeFormat(format, false, writer, context);
		writer.finishElement();

		writer.startElement(Element.cellXfs);
		writer.writeAttribute(Attribute.count, styleSheet.getCellFormatIndexer().getSize());
		for (RWFormat format : styleSheet.getCellFormatIndexer())
			writeFormat(format, true, writer, context);
		writer.finishElement();

		writer.startProvisionalElement(Element.cellStyles);
		// Styles come from the sheet's style list, not from an indexer.
		for (RWStyle style : styleSheet.getStyles())
			writeStyle(styleSheet, style, writer);
		writer.finishElement();

		writer.startProvisionalElement(Element.dxfs);
		for (RWDifferentialFormat format : styleSheet.getDifferentialFormatIndexer())
			writeDifferentialFormat(styleSheet, format, writer, context);
		writer.finishElement();

		// The palette is written only where it differs from the standard one.
		if (!styleSheet.isStandardPalette())
		{
			writer.startElement(Element.colors);
			writer.startElement(Element.indexedColors);
			// All 64 entries are written, with the alpha byte forced to FF because reading drops
			// it: the color 0x00FF00 is written as eight hex digits, FF00FF00.
			for (int index = 0; index < 64; index++)
			{
				writer.startElement(Element.rgbColor);
				writer.writeHexIntAttribute(Attribute.rgb, 0xFF000000 | styleSheet.getRGB(index), 8);
				writer.finishElement();
			}
			writer.finishElement();
			writer.finishElement();
		}

		// EssStylesRW writes the ext block inside a provisional extLst.
		writer.startProvisionalElement(Element.extLst);
		new EssStylesRW().write(styleSheet, context.getSubContext());
		writer.finishElement();

		writer.finishDocument();
	}

	/**
	 * Serves both the numFmts list and a differential format's numFmt. A negative index is written
	 * as 0, and the code is unparsed with the same locale code that parseValueFormat uses.
	 */
	private void writeValueFormat(RWStyleSheet styleSheet, RWValueFormat valueFormat, Element element, WriterDecorator<Element, Attribute> writer) throws XMLException
	{
		final Group group = styleSheet.getGroup();
		writer.startElement(element);
		writer.writeAttribute(Attribute.numFmtId, Math.max(valueFormat.getIndex(), 0));
		writer.writeAttribute(Attribute.formatCode, styleSheet.unparseValueFormat(valueFormat, group.getBasicLocaleInfo(1073741828)));
		writer.finishElement();
	}

	private void writePatternFill(RWPatternFill fill, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		writer.startElement(Element.patternFill);
		// patternType is written even for none, but the colors are written only for a pattern
		// other than NONE.
		writer.writeAttribute(Attribute.patternType, s_patternMap.reverse().get(fill.getPattern()));
		if (fill.getPattern() != PatternImpl.NONE)
		{
			writeColor(m_fgColorRW, fill.getForegroundColor(), RWPatternFill.automaticForegroundColor, context);
			writeColor(m_bgColorRW, fill.getBackgroundColor(), RWPatternFill.automaticBackgroundColor, context);
		}
		writer.finishElement();
	}

	/**
	 * An automatic color is left out, which reads back as automatic.
	 */
	private void writeColor(ColorRW<Element> colorRW, ColorImpl color, ColorImpl automaticColor, WriterContext context) throws Throwable
	{
		// A null color is also left out.
		if (color != null && !color.equals(automaticColor))
			colorRW.write(new DisposableWrapper<ColorImpl>(color), context.getSubContext());
	}

	private void writeBorder(RWBorder border, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		writer.startElement(Element.border);
		// The last argument matches the value readBorder takes when the attribute is absent.
		writer.writeAttribute(Attribute.diagonalUp, border.isDiagonalUp(), false);
		writer.writeAttribute(Attribute.diagonalDown, border.isDiagonalDown(), false);
		// The sides are written in the order of the schema, each even when it has no line.
		writeSingleBorder(Element.left, border.getLeft(), writer, context);
		writeSingleBorder(Element.right, border.getRight(), writer, context);
		writeSingleBorder(Element.top, border.getTop(), writer, context);
		writeSingleBorder(Element.bottom, border.getBottom(), writer, context);
		writeSingleBorder(Element.diagonal, border.getDiagonal(), writer, context);
		writer.finishElement();
	}

	private void writeSingleBorder(Element element, SingleBorder side, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		writer.startElement(element);
		// A null side still gets its empty element, as the schema order needs.
		if (side != null)
			new SingleBorderRW(false).write(new DisposableWrapper<SingleBorder>(side), context.getSubContext());
		writer.finishElement();
	}

	/**
	 * Writes a style format (cellFormat false) or a cell format, which names its style format.
	 */
	private void writeFormat(RWFormat format, boolean cellFormat, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		writer.startElement(Element.xf);
		// A missing item is written as 0, and so is a negative index.
		writer.writeAttribute(Attribute.numFmtId, format.getValueFormat() == null ? 0 : Math.max(format.getValueFormat().getIndex(), 0));
		writer.writeAttribute(Attribute.fontId, format.getFont() == null ? 0 : Math.max(format.getFont().getIndex(), 0));
		writer.writeAttribute(Attribute.fillId, format.getFill() == null ? 0 : Math.max(format.getFill().getIndex(), 0));
		writer.writeAttribute(Attribute.borderId, format.getBorder() == null ? 0 : Math.max(format.getBorder().getIndex(), 0));
		if (cellFormat)
			writer.writeAttribute(Attribute.xfId, format.getParentFormat() == null ? 0 : Math.max(format.getParentFormat().getIndex(), 0));
		writer.writeAttribute(Attribute.quotePrefix, format.isQuotePrefix(), false);
		writer.writeAttribute(Attribute.pivotButton, format.isPivotButton(), false);
		// The apply flags are written every time, with no default argument, since readFormat takes
		// a missing one as true.
		writer.writeAttribute(Attribute.applyNumberFormat, format.isUseValueFormat());
		writer.writeAttribute(Attribute.applyFont, format.isUseFont());
		writer.writeAttribute(Attribute.applyFill, format.isUseFill());
		writer.writeAttribute(Attribute.applyBorder, format.isUseBorder());
		writer.writeAttribute(Attribute.applyAlignment, format.isUseAlignment());
		writer.writeAttribute(Attribute.applyProtection, format.isUseProtection());

		writer.startProvisionalElement(Element.alignment);
		// General horizontal (ordinal 0) and bottom vertical are left out, matching readFormat's
		// defaults, so they read back unchanged.
		if (format.getHorizontalAlignment() != 0)
			writer.writeAttribute(Attribute.horizontal, Types.ST_HorizontalAlignment.values()[format.getHorizontalAlignment()]);
		if (format.getVerticalAlignment() != Types.ST_VerticalAlignment.bottom.ordinal())
			writer.writeAttribute(Attribute.vertical, Types.ST_VerticalAlignment.values()[format.getVerticalAlignment()]);
		// Each default given here matches the default readFormat starts from.
		writer.writeAttribute(Attribute.textRotation, format.getOrientation(), 0);
		writer.writeAttribute(Attribute.wrapText, format.isWrap(), false);
		writer.writeAttribute(Attribute.indent, format.getIndent(), 0);
		writer.writeAttribute(Attribute.readingOrder, format.getReadingOrder(), 0);
		writer.finishElement();

		writer.startProvisionalElement(Element.protection);
		// Locked defaults to true and hidden to false, as in readFormat.
		writer.writeAttribute(Attribute.locked, format.isLocked(), true);
		writer.writeAttribute(Attribute.hidden, format.isHidden(), false);
		writer.finishElement();

		writer.startProvisionalElement(Element.extLst);
		new EssFormatRW().write(format, context.getSubContext());
		writer.finishElement();

		writer.finishElement();
	}

	private void writeStyle(RWStyleSheet styleSheet, RWStyle style, WriterDecorator<Element, Attribute> writer) throws XMLException
	{
		// The name is written even for built-in styles; xfId is the index of the style's format,
		// with a negative index written as 0.
		final RWFormat format = styleSheet.getStyleFormat(style);
		writer.startElement(Element.cellStyle);
		writer.writeAttribute(Attribute.name, style.getName());
		writer.writeAttribute(Attribute.xfId, Math.max(format.getIndex(), 0));
		final BuiltInStyleImpl builtInStyle = style.getBuiltInStyle();
		if (builtInStyle != null)
		{
			writer.writeAttribute(Attribute.builtinId, getBuiltinId(builtInStyle));
			// Outline levels are 1-based here, so level 1 is written as iLevel 0, which readStyle
			// turns back into 1.
			if (builtInStyle.hasLevels())
				writer.writeAttribute(Attribute.iLevel, style.getOutlineLevel() - 1);
		}
		writer.writeAttribute(Attribute.hidden, format.isStyleHidden(), false);
		writer.writeAttribute(Attribute.customBuiltin, format.isCustomBuiltin(), false);
		writer.finishElement();
	}

	/**
	 * Only applied properties are written, each group in a provisional element, in the order font,
	 * numFmt, fill, alignment, protection, border.
	 */
	private void writeDifferentialFormat(RWStyleSheet styleSheet, RWDifferentialFormat format, WriterDecorator<Element, Attribute> writer, WriterContext context) throws Throwable
	{
		writer.startElement(Element.dxf);

		writer.startProvisionalElement(Element.font);
		writeBooleanProperty(format, DifferentialProperty.FONT_BOLD, Element.b, writer);
		writeBooleanProperty(format, DifferentialProperty.FONT_ITALIC, Element.i, writer);
		writeBooleanProperty(format, DifferentialProperty.FONT_STRIKETHROUGH, Element.strike, writer);
		writeBooleanProperty(format, DifferentialProperty.FONT_CONDENSED, Element.condense, writer);
		writeBooleanProperty(format, DifferentialProperty.FONT_EXTENDED, Element.extend, writer);
		writeBooleanProperty(format, DifferentialProperty.FONT_OUTLINE, Element.outline, writer);
		writeBooleanProperty(format, DifferentialProperty.FONT_SHADOW, Element.shadow, writer);
		if (format.appliesProperty(DifferentialProperty.FONT_UNDERLINE))
			writer.writeElement(Element.u, Attribute.val, FontRW.s_underlineStyleMap.reverse().get(format.getProperty(DifferentialProperty.FONT_UNDERLINE, UnderlineStyle.class)));
		if (format.appliesProperty(DifferentialProperty.FONT_COLOR))
			m_fontColorRW.write(new DisposableWrapper<ColorImpl>(format.getProperty(DifferentialProperty.FONT_COLOR, ColorImpl.class)), context.getSubContext());
		// 210 twentieths of a point are written as 10.5.
		if (format.appliesProperty(DifferentialProperty.FONT_SIZE_TWIPS))
			writer.writeElement(Element.sz, Attribute.val, format.getProperty(DifferentialProperty.FONT_SIZE_TWIPS, Integer.class) / 20.0);
		if (format.appliesProperty(DifferentialProperty.FONT_NAME))
			writer.writeElement(Element.name, Attribute.val, format.getProperty(DifferentialProperty.FONT_NAME, String.class));
		if (format.appliesProperty(DifferentialProperty.FONT_FAMILY))
			writer.writeElement(Element.family, Attribute.val, format.getProperty(DifferentialProperty.FONT_FAMILY, Integer.class).intValue());
		if (format.appliesProperty(DifferentialProperty.FONT_CHARSET))
			writer.writeElement(Element.charset, Attribute.val, format.getProperty(DifferentialProperty.FONT_CHARSET, Integer.class).intValue());
		if (format.appliesProperty(DifferentialProperty.FONT_SCHEME))
			writer.writeElement(Element.scheme, Attribute.val, FontRW.s_schemeFontMap.reverse().get(format.getProperty(DifferentialProperty.FONT_SCHEME, SchemeFontValue.class)));
		writer.finishElement();

		// Written with the value format's own index as numFmtId; readDifferentialFormat ignores
		// that id and parses only the code.
		if (format.appliesProperty(DifferentialProperty.NUMBER_FORMAT))
			writeValueFormat(styleSheet, format.getProperty(DifferentialProperty.NUMBER_FORMAT, RWValueFormat.class), Element.numFmt, writer);

		writer.startProvisionalElement(Element.fill);
		writer.startProvisionalElement(Element.patternFill);
		// An unapplied pattern writes no patternType, which readDifferentialFormat reads back as
		// unapplied.
		if (format.appliesProperty(DifferentialProperty.FILL_PATTERN))
			writer.writeAttribute(Attribute.patternType, s_patternMap.reverse().get(format.getProperty(DifferentialProperty.FILL_PATTERN, PatternImpl.class)));
		if (format.appliesProperty(DifferentialProperty.FILL_FOREGROUND_COLOR))
			m_fgColorRW.write(new DisposableWrapper<ColorImpl>(format.getProperty(DifferentialProperty.FILL_FOREGROUND_COLOR, ColorImpl.class)), context.getSubContext());
		if (format.appliesProperty(DifferentialProperty.FILL_BACKGROUND_COLOR))
			m_bgColorRW.write(new DisposableWrapper<ColorImpl>(format.getProperty(DifferentialProperty.FILL_BACKGROUND_COLOR, ColorImpl.class)), context.getSubContext());
		writer.finishElement();
		writer.finishElement();

		writer.startProvisionalElement(Element.alignment);
		// The stored short ordinals are turned back into schema enums through values().
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL))
			writer.writeAttribute(Attribute.horizontal, Types.ST_HorizontalAlignment.values()[format.getProperty(DifferentialProperty.ALIGNMENT_HORIZONTAL, Short.class)]);
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_VERTICAL))
			writer.writeAttribute(Attribute.vertical, Types.ST_VerticalAlignment.values()[format.getProperty(DifferentialProperty.ALIGNMENT_VERTICAL, Short.class)]);
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_ROTATION))
			writer.writeAttribute(Attribute.textRotation, format.getProperty(DifferentialProperty.ALIGNMENT_ROTATION, Short.class).intValue());
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_WRAP))
			writer.writeAttribute(Attribute.wrapText, format.getProperty(DifferentialProperty.ALIGNMENT_WRAP, Boolean.class).booleanValue());
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT))
			writer.writeAttribute(Attribute.indent, format.getProperty(DifferentialProperty.ALIGNMENT_ABSOLUTE_INDENT, Integer.class).intValue());
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_RELATIVE_INDENT))
			writer.writeAttribute(Attribute.relativeIndent, format.getProperty(DifferentialProperty.ALIGNMENT_RELATIVE_INDENT, Integer.class).intValue());
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_SHRINK_TO_FIT))
			writer.writeAttribute(Attribute.shrinkToFit, format.getProperty(DifferentialProperty.ALIGNMENT_SHRINK_TO_FIT, Boolean.class).booleanValue());
		if (format.appliesProperty(DifferentialProperty.ALIGNMENT_READING_ORDER))
			writer.writeAttribute(Attribute.readingOrder, format.getProperty(DifferentialProperty.ALIGNMENT_READING_ORDER, Short.class).intValue());
		writer.finishElement();

		// protection comes before border in a differential format
		writer.startProvisionalElement(Element.protection);
		if (format.appliesProperty(DifferentialProperty.PROTECTION_LOCKED))
			writer.writeAttribute(Attribute.locked, format.getProperty(DifferentialProperty.PROTECTION_LOCKED, Boolean.class).booleanValue());
		if (format.appliesProperty(DifferentialProperty.PROTECTION_HIDDEN))
			writer.writeAttribute(Attribute.hidden, format.getProperty(DifferentialProperty.PROTECTION_HIDDEN, Boolean.class).booleanValue());
		writer.finishElement();

		writer.startProvisionalElement(Element.border);
		if (format.appliesProperty(DifferentialProperty.BORDER_DIAGONAL_UP))
			writer.writeAttribute(Attribute.diagonalUp, format.getProperty(DifferentialProperty.BORDER_DIAGONAL_UP, Boolean.class).booleanValue());
		if (format.appliesProperty(DifferentialProperty.BORDER_DIAGONAL_DOWN))
			writer.writeAttribute(Attribute.diagonalDown, format.getProperty(DifferentialProperty.BORDER_DIAGONAL_DOWN, Boolean.class).booleanValue());
		// Sides go in schema order and include vertical and horizontal, which only differential
		// formats keep; an applied null side writes an empty element.
		for (Element side : new Element[] {Element.left, Element.right, Element.top, Element.bottom, Element.diagonal, Element.vertical, Element.horizontal})
		{
			final DifferentialProperty property = getBorderProperty(side);
			if (format.appliesProperty(property))
				writeSingleBorder(side, format.getProperty(property, SingleBorder.class), writer, context);
		}
		writer.finishElement();

		writer.finishElement();
	}

	/**
	 * Writes the element with an explicit val only when the property applies, so an unapplied
	 * property writes nothing.
	 */
	private void writeBooleanProperty(RWDifferentialFormat format, DifferentialProperty property, Element element, WriterDecorator<Element, Attribute> writer) throws XMLException
	{
		if (format.appliesProperty(property))
			writer.writeElement(element, Attribute.val, format.getProperty(property, Boolean.class).booleanValue());
	}

	// endregion

	/**
	 * @return the differential property of a border side element, or null for another element.
	 */
	private static DifferentialProperty getBorderProperty(Element element)
	{
		// Serves both reading and writing of differential borders; start and end read as left and
		// right, so writing always uses left and right.
		switch (element)
		{
			case left:
			case start:
				return DifferentialProperty.BORDER_LEFT;
			case right:
			case end:
				return DifferentialProperty.BORDER_RIGHT;
			case top: return DifferentialProperty.BORDER_TOP;
			case bottom: return DifferentialProperty.BORDER_BOTTOM;
			case diagonal: return DifferentialProperty.BORDER_DIAGONAL;
			case vertical: return DifferentialProperty.BORDER_VERTICAL;
			case horizontal: return DifferentialProperty.BORDER_HORIZONTAL;
			default: return null;
		}
	}

	/**
	 * @return the built-in style of a file's builtinId, or null for none.
	 */
	private static BuiltInStyleImpl getBuiltInStyle(int builtinId)
	{
		// Worked cases: id 5 gives styles[5], id 13 gives null, id 15 gives styles[12], and an id
		// beyond the built-in styles gives null.
		final BuiltInStyleImpl[] styles = BuiltInStyleImpl.values();
		if (builtinId < 0)
			return null;
		// 15 - 3 = 12, so ids 0 to 11 need no shift.
		if (builtinId < kFirstShiftedBuiltinId - kBuiltinIdShift)
			return builtinId < styles.length ? styles[builtinId] : null;
		if (builtinId < kFirstShiftedBuiltinId)
			return null;
		final int ordinal = builtinId - kBuiltinIdShift;
		return ordinal < styles.length ? styles[ordinal] : null;
	}

	private static int getBuiltinId(BuiltInStyleImpl builtInStyle)
	{
		// The inverse of getBuiltInStyle: ordinal 11 gives id 11 and ordinal 12 gives id 15, so
		// ids 12 to 14 are never written.
		final int ordinal = builtInStyle.ordinal();
		return ordinal < kFirstShiftedBuiltinId - kBuiltinIdShift ? ordinal : ordinal + kBuiltinIdShift;
	}
}
