/*
 * Reads and writes a DrawingML theme part to and from an RWTheme model. Reading walks the root's
 * children and dispatches on the Element enum. Scheme colors are parsed through a shared ColorRW.
 * Font scheme typefaces become RWSchemeFontDef objects. The format scheme, custom color list,
 * extra color scheme list and object defaults are kept as raw BasicElement trees and replayed
 * verbatim on write. Inside the format scheme, two inner callbacks intercept blip elements:
 * reading loads the embedded picture-fill image through its relationship id, and writing schedules
 * that image as a related part once per id.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.drawing.font.RWSchemeFontDef;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.DisposableWrapper;
import com.f1j.util.InvalidFileException;
import com.f1j.util.xml.ElemAttrReadCallback;
import com.f1j.util.xml.ElemAttrWriteCallback;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;
import com.f1j.util.xml.XMLReader;
import com.f1j.util.xml.XMLWriter;
import com.f1j.util.xml.stax.BasicAttribute;
import com.f1j.util.xml.stax.BasicElement;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * One RWTheme serves as the model for both reading and writing. The enum constant names double as
 * the XML element names, and writeElements depends on that match.
 */
public class ThemeRW extends
		AbstractDmlRW<RWTheme, RWTheme, ThemeRW.Element, ThemeRW.Attribute>
{
	public ThemeRW(final PaletteSource p_paletteSource)
	{
		// The namespace map binds prefix "a" to the DrawingML main namespace, and the part is
		// registered under the theme content type.
		super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_THEME_XML);
		// The palette source goes into the ColorRW, which reads and writes every scheme color in
		// this class.
		m_colorRW = new ColorRW(p_paletteSource);
	}

	/**
	 * Precondition: the caller supplies an existing theme; the method fills it in place and
	 * returns that same instance. Child elements are handled in document order, and absent ones
	 * leave the model's values untouched.
	 */
	@Override
	protected RWTheme read(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader,
			final ReaderContext p_context) throws Throwable
	{
		assert p_model != null : "Theme is null and shouldn't be.";
		// The filtered iteration yields only the name attribute; inside the loop, getText returns
		// that attribute's value.
		for (final Attribute attr : p_reader.attributes(Attribute.name))
		{
			assert attr == Attribute.name;
			p_model.setName(p_reader.getText());
		}

		// must not throw an exception if an element is missing
		for (final Element elem : p_reader.childElements())
		{
			// Only these four children are consumed at this level; any other constant hits the
			// empty default and contributes nothing.
			switch (elem)
			{
			case a_themeElements:
				readThemeElements(p_model, p_reader, p_context);
				break;
			case a_custClrLst:
				readCustomColorList(p_model, p_reader);
				break;
			case a_extraClrSchemeLst:
				readExtraColorSchemeList(p_model, p_reader);
				break;
			case a_objectDefaults:
				readObjectDefaults(p_model, p_reader);
				break;
			default:
			}
		}

		return p_model;
	}

	/**
	 * The color, font and format schemes can appear in any order here, and a missing one is simply
	 * not read.
	 */
	private void readThemeElements(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader,
			final ReaderContext p_context) throws XMLException,
			AccessDeniedException, InvalidFileException, IOException
	{
		// must not throw an exception if an element is missing
		for (final Element elem : p_reader.childElements())
		{
			switch (elem)
			{
			case a_clrScheme:
				readColorScheme(p_model, p_reader, p_context);
				break;
			case a_fontScheme:
				readFontScheme(p_model, p_reader);
				break;
			case a_fmtScheme:
				readFormatScheme(p_model, p_reader, p_context);
				break;
			default:
			}
		}
	}

	/**
	 * Each of the twelve scheme slots is filled independently, so the XML order of the color
	 * children does not matter on read, though the writer uses a fixed order.
	 */
	private void readColorScheme(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader,
			final ReaderContext p_context) throws AccessDeniedException,
			InvalidFileException, XMLException, IOException
	{
		for (final Attribute attr : p_reader.attributes(Attribute.name))
		{
			assert attr == Attribute.name;
			p_model.setColorSchemeName(p_reader.getText());
		}

		// A child element not matched below leaves its slot as it was in the model.
		for (final Element elem : p_reader.childElements())
		{
			Object color;
			final DisposableWrapper value;

			switch (elem)
			{
			// Every case follows the same steps: ColorRW reads the current element with a null
			// model and a sub-context, and returns a DisposableWrapper whose value is cast to
			// ColorImpl and stored under the matching SchemeColorValue.
			case a_accent1:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.ACCENT_1,
						(ColorImpl) color);
				break;
			case a_accent2:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.ACCENT_2,
						(ColorImpl) color);
				break;
			case a_accent3:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.ACCENT_3,
						(ColorImpl) color);
				break;
			case a_accent4:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.ACCENT_4,
						(ColorImpl) color);
				break;
			case a_accent5:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.ACCENT_5,
						(ColorImpl) color);
				break;
			case a_accent6:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.ACCENT_6,
						(ColorImpl) color);
				break;
			case a_dk1:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.DARK_1,
						(ColorImpl) color);
				break;
			case a_dk2:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.DARK_2,
						(ColorImpl) color);
				break;
			case a_folHlink:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.FOLLOWED_HYPERLINK,
						(ColorImpl) color);
				break;
			case a_hlink:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.HYPERLINK,
						(ColorImpl) color);
				break;
			case a_lt1:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.LIGHT_1,
						(ColorImpl) color);
				break;
			case a_lt2:
				value =
					(DisposableWrapper)m_colorRW.read ( null,
							p_context.getSubContext ( ) );
				color = value.value;

				p_model.setColorSchemeColor(SchemeColorValue.LIGHT_2,
						(ColorImpl) color);
				break;
			default:
			}
		}
	}

	/**
	 * The major and minor fonts each become their own RWSchemeFontDef, built by readSchemeFont
	 * from the current element's children.
	 */
	private void readFontScheme(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader)
			throws XMLException, InvalidFileException
	{
		for (final Attribute attr : p_reader.attributes(Attribute.name))
		{
			assert attr == Attribute.name;
			p_model.setFontSchemeName(p_reader.getText());
		}

		for (final Element elem : p_reader.childElements())
		{
			switch (elem)
			{
			case a_majorFont:
				p_model.setFontSchemeMajorFont(readSchemeFont(p_model, p_reader));
				break;
			case a_minorFont:
				p_model.setFontSchemeMinorFont(readSchemeFont(p_model, p_reader));
				break;
			default:
			}
		}
	}

	/**
	 * Collects the latin, ea and cs typefaces. The first font child freezes them into a
	 * definition, so those three must come before any font child, or initializeFontDefinition
	 * throws. Any typeface seen after that point is collected but not used. For example, latin
	 * "X", ea "", cs "" and then font script "S" typeface "Y" gives a definition with latin X, no
	 * east Asian or complex script face, and one script entry S to Y.
	 */
	private RWSchemeFontDef readSchemeFont(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader)
			throws XMLException, InvalidFileException
	{
		// Stays null until the first font child or the fallback after the loop creates it; later
		// font children reuse the same object.
		RWSchemeFontDef def = null;
		String complexScript = null;
		String eastAsian = null;
		String latin = null;

		for (final Element elem : p_reader.childElements())
		{
			switch (elem)
			{
			case a_cs:
				complexScript = readFontTypeface(p_reader);
				break;
			case a_ea:
				eastAsian = readFontTypeface(p_reader);
				break;
			case a_font:
				def =
						readFont(p_model, p_reader, def, complexScript, eastAsian,
								latin);
				break;
			case a_latin:
				latin = readFontTypeface(p_reader);
				break;
			default:
			}
		}

		// no a_font children, create from the collected typefaces
		if (def == null)
		{
			// With no font children, the three typefaces are still required, so a scheme font
			// without them throws here.
			def = initializeFontDefinition(p_model, complexScript, eastAsian, latin);
		}

		return def;
	}

	/**
	 * All three typefaces must be non-null, meaning each element was present with a typeface
	 * attribute, or InvalidFileException is thrown. Empty strings become null before creation.
	 * Note that the factory takes latin, east Asian and complex script in the reverse of this
	 * method's parameter order.
	 */
	private RWSchemeFontDef initializeFontDefinition(final RWTheme p_model,
			String complexScript, String eastAsian, String latin)
			throws InvalidFileException
	{
		RWSchemeFontDef def;

		if ((complexScript != null) && (eastAsian != null) && (latin != null))
		{
			// empty string means null
			if (complexScript.length() == 0)
			{
				// The writer emits null typefaces as an empty attribute, so this conversion makes
				// a write-then-read round trip give null back.
				complexScript = null;
			}
			if (eastAsian.length() == 0)
			{
				eastAsian = null;
			}
			if (latin.length() == 0)
			{
				latin = null;
			}

			// Arguments are passed in latin, east Asian, complex script order, matching the
			// factory rather than this method's parameter list.
			def = p_model.createSchemeFontDef(latin, eastAsian, complexScript);
		}
		else
		{
			throw new InvalidFileException();
		}

		return def;
	}

	private RWSchemeFontDef readFont(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader,
			RWSchemeFontDef def, final String complexScript,
			final String eastAsian, final String latin) throws XMLException,
			InvalidFileException
	{
		// Only the first font child reaches this branch; later calls get the definition built
		// here.
		if (def == null)
		{
			def = initializeFontDefinition(p_model, complexScript, eastAsian, latin);
		}

		String script = null;
		String typeface = null;

		// Either attribute may be missing, in which case null is passed on to setInit unchanged.
		for (final Attribute attr : p_reader.attributes())
		{
			switch (attr)
			{
			case script:
				script = p_reader.getText();
				break;
			case typeface:
				typeface = p_reader.getText();
				break;
			default:
			}
		}

		// Adds the one script-to-typeface entry from this font element to the shared definition.
		def.setInit(script, typeface);

		return def;
	}

	/**
	 * Returns the typeface attribute's value, which is an empty string if the attribute is empty.
	 * It returns null only when the attribute is absent, and initializeFontDefinition treats that
	 * null as a missing element.
	 */
	private String readFontTypeface(
			final ReaderDecorator<Element, Attribute> p_reader)
			throws XMLException
	{
		for (final Attribute attr : p_reader.attributes(Attribute.typeface))
		{
			assert attr == Attribute.typeface;
			return p_reader.getText();
		}

		return null;
	}

	private void readFormatScheme(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader,
			final ReaderContext p_context) throws XMLException,
			InvalidFileException, IOException, AccessDeniedException
	{
		// The whole fmtScheme subtree is captured as raw elements. The callback steps in only for
		// blips under a blipFill, so picture-fill images are loaded while the tree is read.
		final BasicElement elem =
				p_reader.readAttributesAndElements(Element.a_fmtScheme.name(),
						new PictureFillReadCallback(p_model, p_context));

		p_model.setFormatSchemeElement(elem);
	}

	private void readCustomColorList(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader)
			throws XMLException, InvalidFileException, IOException,
			AccessDeniedException
	{
		// Kept as an opaque tree under its element name, so writeElements can later map that name
		// back through Element.valueOf.
		final BasicElement elem =
				p_reader.readAttributesAndElements(Element.a_custClrLst.name());
		p_model.setCustomColorList(elem);
	}

	private void readExtraColorSchemeList(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader)
			throws XMLException, InvalidFileException, IOException,
			AccessDeniedException
	{
		final BasicElement elem =
				p_reader.readAttributesAndElements(Element.a_extraClrSchemeLst
						.name());
		p_model.setExtraColorList(elem);
	}

	private void readObjectDefaults(final RWTheme p_model,
			final ReaderDecorator<Element, Attribute> p_reader)
			throws XMLException, InvalidFileException, IOException,
			AccessDeniedException
	{
		final BasicElement elem =
				p_reader.readAttributesAndElements(Element.a_objectDefaults.name());
		p_model.setObjectDefaults(elem);
	}

	/**
	 * Elements appear in the output in the order of the calls below. The three raw lists are
	 * written only when the model holds a tree for them.
	 */
	@Override
	protected void write(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer,
			final WriterContext p_context) throws Throwable
	{
		p_writer.startDocument(Element.a_theme);

		p_writer.writeAttribute(Attribute.name, p_model.getName());

		// The theme elements are always written, since their color and font scheme parts have no
		// null check.
		writeThemeElements(p_model, p_writer, p_context);
		writeObjectDefaults(p_model, p_writer);
		writeExtraColorSchemeList(p_model, p_writer);
		writeCustomColorList(p_model, p_writer);

		p_writer.finishDocument();
	}

	/**
	 * Writes the color, font and format schemes in that fixed order inside a single themeElements
	 * wrapper.
	 */
	private void writeThemeElements(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer,
			final WriterContext p_context) throws XMLException, IOException,
			XMLStreamException
	{
		p_writer.startElement(Element.a_themeElements);

		writeColorScheme(p_model, p_writer, p_context);
		writeFontScheme(p_model, p_writer);
		writeFormatScheme(p_model, p_writer, p_context);

		p_writer.finishElement();
	}

	/**
	 * All twelve slots are always written, in the order dark 1, light 1, dark 2, light 2, accents
	 * 1 to 6, hyperlink, then followed hyperlink. Each model color is wrapped in a
	 * DisposableWrapper so ColorRW gets the same wrapper type it returns on read.
	 */
	private void writeColorScheme(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer,
			final WriterContext p_context) throws XMLException, IOException
	{
		DisposableWrapper value;

		p_writer.startElement(Element.a_clrScheme);
		p_writer.writeAttribute(Attribute.name, p_model.getColorSchemeName());

		// Each block opens the slot element, lets ColorRW write the color content inside it with a
		// sub-context, and then closes the slot.
		p_writer.startElement(Element.a_dk1);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.DARK_1 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_lt1);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.LIGHT_1 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_dk2);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.DARK_2 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_lt2);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.LIGHT_2 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_accent1);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.ACCENT_1 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_accent2);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.ACCENT_2 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_accent3);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.ACCENT_3 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_accent4);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.ACCENT_4 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_accent5);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.ACCENT_5 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_accent6);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.ACCENT_6 ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_hlink);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.HYPERLINK ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		p_writer.startElement(Element.a_folHlink);
		value =
			new DisposableWrapper ( p_model.getColorSchemeColor (
					SchemeColorValue.FOLLOWED_HYPERLINK ) );
		m_colorRW.write(value, p_context.getSubContext());
		p_writer.finishElement();

		// close color scheme
		p_writer.finishElement();
	}

	/**
	 * Major comes before minor. Both use the same typeface-then-font layout, and the two helpers
	 * differ only in the wrapping element.
	 */
	private void writeFontScheme(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException
	{
		p_writer.startElement(Element.a_fontScheme);
		p_writer.writeAttribute(Attribute.name, p_model.getFontSchemeName());

		final RWSchemeFontDef major = p_model.getMajorSchemeFontDef();
		writeMajorFont(major, p_writer);

		final RWSchemeFontDef minor = p_model.getMinorSchemeFontDef();
		writeMinorFont(minor, p_writer);

		p_writer.finishElement();
	}

	/**
	 * The latin, ea and cs elements are always emitted before the font entries, which is the order
	 * readSchemeFont needs to build the definition on read.
	 */
	private void writeMajorFont(final RWSchemeFontDef p_def,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException
	{
		p_writer.startElement(Element.a_majorFont);

		String typeface;

		typeface = p_def.getLatinFont();
		writeFontTypeface(Element.a_latin, typeface, p_writer);

		typeface = p_def.getEastAsianFont();
		writeFontTypeface(Element.a_ea, typeface, p_writer);

		typeface = p_def.getComplexScriptFont();
		writeFontTypeface(Element.a_cs, typeface, p_writer);

		writeFont(p_def, p_writer);

		p_writer.finishElement();
	}

	private void writeMinorFont(final RWSchemeFontDef p_def,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException
	{
		p_writer.startElement(Element.a_minorFont);

		String typeface;

		typeface = p_def.getLatinFont();
		writeFontTypeface(Element.a_latin, typeface, p_writer);

		typeface = p_def.getEastAsianFont();
		writeFontTypeface(Element.a_ea, typeface, p_writer);

		typeface = p_def.getComplexScriptFont();
		writeFontTypeface(Element.a_cs, typeface, p_writer);

		writeFont(p_def, p_writer);

		p_writer.finishElement();
	}

	/**
	 * A null typeface is written as an empty attribute instead of leaving the element out, because
	 * the reader treats a missing element as invalid. For example, a null east Asian font gives ea
	 * with typeface "", which reads back as null.
	 */
	private void writeFontTypeface(final Element p_element,
			String p_typeface, final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException
	{
		p_writer.startElement(p_element);

		if (p_typeface == null)
		{
			p_typeface = "";
		}

		p_writer.writeAttribute(Attribute.typeface, p_typeface);

		p_writer.finishElement();
	}

	/**
	 * Writes one font element per locale the definition reports; each carries that locale as its
	 * script and the name looked up for it as its typeface.
	 */
	private void writeFont(final RWSchemeFontDef p_def,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException
	{
		for (final String name : p_def.getFontLocales())
		{
			p_writer.startElement(Element.a_font);
			p_writer.writeAttribute(Attribute.script, name);
			p_writer.writeAttribute(Attribute.typeface, p_def.getFontName(name));
			p_writer.finishElement();
		}
	}

	/**
	 * The write callback mirrors the read callback: it takes over each blip so its image part is
	 * scheduled alongside the theme.
	 */
	private void writeFormatScheme(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer,
			final WriterContext p_context) throws XMLException, XMLStreamException
	{
		writeElements(p_model.getFormatSchemeElement(), p_writer,
				new PictureFillWriteCallback(p_model, p_context));
	}

	private void writeObjectDefaults(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException, XMLStreamException
	{
		writeElements(p_model.getObjectDefaults(), p_writer, null);
	}

	private void writeExtraColorSchemeList(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException, XMLStreamException
	{
		writeElements(p_model.getExtraColorList(), p_writer, null);
	}

	private void writeCustomColorList(final RWTheme p_model,
			final WriterDecorator<Element, Attribute> p_writer)
			throws XMLException, XMLStreamException
	{
		writeElements(p_model.getCustomColorList(), p_writer, null);
	}

	/**
	 * A null tree writes nothing, which is how absent optional lists are skipped. Otherwise the
	 * stored name must match an Element constant exactly, or valueOf throws
	 * IllegalArgumentException.
	 */
	private void writeElements(final BasicElement p_elem,
			final WriterDecorator<Element, Attribute> p_writer,
			final ElemAttrWriteCallback p_callback) throws XMLException,
			XMLStreamException
	{
		if (p_elem != null)
		{
			final Element elem = Element.valueOf(p_elem.getName());

			p_writer.startElement(elem);
			// Attributes and descendants go out in the DrawingML main namespace, and the callback,
			// if any, may take over individual elements.
			p_writer.writeAttributesAndElements(p_elem,
					"http://schemas.openxmlformats.org/drawingml/2006/main",
					p_callback);
			// Closed by raw prefix and local name, matching the stored tree rather than the enum.
			p_writer.finishRawElement(p_elem.getPrefix(),
					p_elem.getNameWithoutPrefix());
		}
	}

	/**
	 * Holds the theme and reader context so that blip images met inside the format scheme can be
	 * read into the same theme.
	 */
	private class PictureFillReadCallback implements ElemAttrReadCallback
	{
		private final RWTheme m_theme;
		private final ReaderContext m_context;

		private PictureFillReadCallback(final RWTheme p_theme,
				final ReaderContext p_context)
		{
			super();
			m_theme = p_theme;
			m_context = p_context;
		}

		/**
		 * Returns a rebuilt blip element, with its attributes and child subtrees, only for a blip
		 * whose parent is a blipFill. In every other case it returns null.
		 */
		@Override
		public BasicElement handleElement(final XMLReader<?, ?> p_reader,
				final BasicElement p_parent, final String p_lastBranch)
				throws XMLException, InvalidFileException, IOException,
				AccessDeniedException
		{
			if (BLIP_FILL_ELEM_NAME.equals(p_parent.getName())
					&& (BLIP_ELEM_NAME.equals(p_lastBranch)))
			{
				// start a_blip element
				final BasicElement imgElem = new BasicElement(p_lastBranch);

				// read blip attributes
				for (final String name : p_reader.rawAttributes())
				{
					// Every attribute is copied into the rebuilt element, so the writer can emit
					// it again.
					final BasicAttribute attr =
							new BasicAttribute(name, p_reader.getRawText());
					imgElem.addAttribute(attr);
					// The embed value is a relationship id. It both names the related context to
					// open and is passed to the image reader. Every blip carrying one triggers a
					// read, even when several share an id.
					if (BLIP_EMBED_ATTR_NAME.equals(name))
					{
						// read picture fill image
						new PictureFillImageRW(attr.getValue()).read(m_theme,
								m_context.getRelatedContext(attr.getValue()));
					}
				}

				// read blip children
				for (final String name : p_reader.rawChildElements())
				{
					// Children are copied as raw subtrees without further interpretation.
					final BasicElement elem =
							p_reader.readAttributesAndElements(name);
					imgElem.addChildElement(elem);
				}

				// end a_blip element
				return imgElem;
			}
			return null;
		}
	}

	/**
	 * Scheduling of images for blips is kept per instance, and writeFormatScheme creates a new
	 * instance for each write, so duplicate tracking spans exactly one format scheme.
	 */
	private class PictureFillWriteCallback implements ElemAttrWriteCallback
	{
		/**
		 * Prefix joined to the theme's picture-fill name to give the related image part's target
		 * path.
		 */
		private static final String FILL_IMAGE_PATH = "../media/";

		private final RWTheme m_theme;
		private final WriterContext m_context;
		/**
		 * Embed ids already scheduled. If two blips share the id "rId3", only the first adds a
		 * related write, and the second just writes its attributes.
		 */
		private final Set<String> m_finishedEmbedRels = new HashSet<String>();

		private PictureFillWriteCallback(final RWTheme p_theme,
				final WriterContext p_context)
		{
			super();
			m_theme = p_theme;
			m_context = p_context;
		}

		/**
		 * Returns true after writing a blip in full; returns false for anything else, which this
		 * callback leaves unwritten.
		 */
		@Override
		public boolean handleElement(final XMLWriter p_writer,
				final BasicElement p_elem, final String p_ns)
				throws XMLException, XMLStreamException
		{
			// The element is matched by name alone, unlike the reader, which also checks for a
			// blipFill parent.
			if (BLIP_ELEM_NAME.equals(p_elem.getName()))
			{
				// start a_blip element
				p_writer.startRawElement(p_elem.getPrefix(),
						p_elem.getNameWithoutPrefix(),
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");

				// write relationship NS
				p_writer.writeNameSpace(BLIP_EMBED_ATTR_PREFIX,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");

				// write blip attrs
				for (int i = 0; i < p_elem.getAttributeCount(); ++i)
				{
					// Every blip attribute is written in the relationships namespace, not only
					// embed.
					final BasicAttribute attr = p_elem.getAttribute(i);
					final String name = attr.getName();
					final String value = attr.getValue();

					// write relationship attr
					p_writer.writeAttribute(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships",
							name, value);

					// write picture fill image
					if (BLIP_EMBED_ATTR_NAME.equals(name)
							&& !m_finishedEmbedRels.contains(value))
					{
						// Schedules the image part with the sml image relationship type. The id is
						// then recorded in the set below so that later blips sharing it skip this
						// step.
						final PictureFillImageRW rw = new PictureFillImageRW(value);
						final String name2 =
								FILL_IMAGE_PATH + m_theme.getPictureFillName(value);
						m_context.addRelatedWrite(rw, m_theme,
								com.f1j.ooxml.office.sml.Constants.RELATIONSHIP_IMAGE,
								name2);
						m_finishedEmbedRels.add(value);
					}
				}

				// write blip children
				for (int i = 0; i < p_elem.getChildElementCount(); ++i)
				{
					// Children are written in the namespace passed to the callback, the same as
					// for ordinary elements.
					final BasicElement elem = p_elem.getChildElement(i);
					p_writer.startRawElement(elem.getPrefix(),
							elem.getNameWithoutPrefix(), p_ns);
					p_writer.writeAttributesAndElements(elem, p_ns);
					p_writer.finishRawElement(elem.getPrefix(),
							elem.getNameWithoutPrefix());
				}

				// end a_blip element
				p_writer.finishRawElement(p_elem.getPrefix(),
						p_elem.getNameWithoutPrefix());
				return true;
			}

			return false;
		}

	}

	/**
	 * Names match how the reader labels elements: the prefix and local name joined by an
	 * underscore, as the enum constants are.
	 */
	private static final String BLIP_FILL_ELEM_NAME = "a_blipFill";
	private static final String BLIP_ELEM_NAME = "a_blip";
	private static final String BLIP_EMBED_ATTR_NAME = "embed";
	private static final String BLIP_EMBED_ATTR_PREFIX = "r";

	/**
	 * Only the "a" prefix is mapped; the relationships namespace is declared per blip by the write
	 * callback.
	 */
	private static final NamespaceMap s_namespaceMap = new NamespaceMap().add("a",
			"http://schemas.openxmlformats.org/drawingml/2006/main");

	/**
	 * Each constant is spelled as prefix, underscore, local name. The reader dispatches on these
	 * constants, and writeElements looks them up by the stored element name.
	 */
	public static enum Element
	{
		a_theme,

		a_themeElements,

		a_clrScheme, a_accent1, a_accent2, a_accent3, a_accent4, a_accent5, a_accent6, a_dk1, a_dk2, a_folHlink, a_hlink, a_lt1, a_lt2,

		a_fontScheme, a_majorFont, a_minorFont, a_cs, a_ea, a_latin, a_font,

		a_fmtScheme,

		a_custClrLst, a_extraClrSchemeLst, a_objectDefaults
	}

	/**
	 * The only attributes read directly. All others survive only inside the raw element trees.
	 */
	public static enum Attribute
	{
		name, typeface, script
	}

	/**
	 * One instance serves all twelve scheme colors for both read and write, each time with a fresh
	 * sub-context.
	 */
	private final ColorRW m_colorRW;

}
