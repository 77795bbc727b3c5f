/*
 * Holds a drawing theme: a color scheme, a font scheme, a preview image, and OOXML format scheme,
 * object default and color list elements, plus picture fill images and their names. Instances are
 * created only by reading an OOXML theme stream or file with OOXMLThemeFileReader. Read failures
 * are logged, so a partly filled theme can still come back. Callers reach the theme through two
 * wrappers. A Theme API view bound to each instance offers read access and content comparison.
 * RWThemeImpl wrappers read and change the schemes and stored elements of this same instance in
 * place.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.drawing.theme.ColorScheme;
import com.f1j.drawing.theme.RWTheme;
import com.f1j.drawing.theme.Theme;
import com.f1j.impl.drawing.color.SchemeColorValue;
import com.f1j.impl.drawing.font.RWSchemeFontDef;
import com.f1j.impl.drawing.font.SchemeFontDef;
import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Debug;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.xml.stax.BasicElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ThemeImpl extends ThemeElement
	{
	private ColorSchemeImpl m_colorScheme;
	private FontSchemeImpl m_fontScheme;
	private byte[] m_image;

	/**
	 * Shared by every theme that has no image of its own; it is loaded on the first such getImage
	 * call and reused afterwards.
	 */
	private static byte[] m_defaultImage = null;

	/**
	 * The view is an inner object tied to this instance, so clone must replace it.
	 */
	private API m_api = new API();

	// OOXML format scheme, object defaults and color lists, kept as read
	private BasicElement m_formatSchemeElement;
	private BasicElement m_objectDefaults;
	private BasicElement m_extraColorList;
	private BasicElement m_customColorList;

	// picture fill images, by fill name
	private Map<String, byte[]> m_fillImages = new HashMap<String, byte[]>();

	// map to track the xml name of picture fills, key is fill id
	private Map<String, String> m_fillNames = new HashMap<String, String>();

	private ThemeImpl(ColorSchemeImpl colorScheme, FontSchemeImpl fontScheme)
		{
		m_colorScheme = colorScheme;
		m_fontScheme = fontScheme;
		}

	/**
	 * With ignoreName true, two themes with different names but equal color and font schemes
	 * compare equal; the API's isEqualTo uses this.
	 */
	private boolean equals(ThemeImpl that, boolean ignoreName)
		{
		return getClass() == that.getClass() &&
				(ignoreName || super.equals(that)) &&
				m_colorScheme.equals(that.m_colorScheme) &&
				m_fontScheme.equals(that.m_fontScheme);
		}

	public boolean equals(Object o)
		{
		// The null and class checks happen here because the private overload dereferences its
		// argument directly.
		return o != null && getClass() == o.getClass() && equals((ThemeImpl) o, false);
		}

	public int hashCode()
		{
		return super.hashCode() ^ m_colorScheme.hashCode() ^ m_fontScheme.hashCode();
		}

	public Object clone() throws CloneNotSupportedException
		{
		ThemeImpl ti = (ThemeImpl) super.clone();
		// super.clone copies the reference to the original's API view, which would still answer
		// for the original; a new inner instance binds the view to the clone.
		ti.m_api = ti.new API();
		// Schemes are cloned so that edits made through the clone's writer leave the original
		// untouched.
		ti.m_colorScheme = (ColorSchemeImpl) m_colorScheme.clone();
		ti.m_fontScheme = (FontSchemeImpl) m_fontScheme.clone();
		ti.m_formatSchemeElement = m_formatSchemeElement != null ? (BasicElement) m_formatSchemeElement.clone() : null;
		// These are new maps, but the image arrays they hold are the same objects as in the
		// original.
		ti.m_fillImages = new HashMap<String, byte[]>(m_fillImages);
		ti.m_fillNames = new HashMap<String, String>(m_fillNames);

		return ti;
		}

	public String toString()
		{
		return getName();
		}

	public static ThemeImpl getDefault(Group group, BasicLocaleInfo localeInfo)
		{
		// The theme content comes from a blob fetched with no group, while its name is a string
		// from the group's UI locale, so only the name is localized.
		byte[] blob = com.f1j.impl.drawing.theme.pvt.Resources.getResources(null).getBlob(1073741825);
		ThemeImpl ti = read(new ByteArrayInputStream(blob));
		ti.setName(com.f1j.impl.drawing.theme.pvt.Resources.getResources(group, localeInfo.m_lcidUI).getString(1073741824));
		return ti;
		}

	public static ThemeImpl getTheme(File inFile)
		{
		return read(inFile);
		}

	public String getFontName(SchemeFontValue fontName, Group group)
		{
		// Picks the font from the scheme definition for the script of the group's format locale;
		// the group must be non-null.
		return m_fontScheme.getSchemeFontDef(fontName).getFont(Locale.getScript(group.getFormatLocale()));
		}

	public ColorSchemeImpl getColorScheme()			{ return m_colorScheme; }

	public int getSchemeRGBA(SchemeColorValue scheme){ return m_colorScheme.getSchemeRGBA(scheme); }

	byte[] getImage(Group group)
		{
		// Once filled from the default, m_image points at the shared array until setImage replaces
		// it.
		if (m_image == null)
			{
			if (m_defaultImage == null)
				m_defaultImage = com.f1j.impl.drawing.theme.pvt.Resources.lockAndGetResources(group).getImageData(1073741826);
			m_image = m_defaultImage;
			}
		return m_image;
		}

	void setImage(byte[] image)						{ m_image = image; }

	private static ThemeImpl read(InputStream in)
		{
		// Both schemes start empty and are filled by the reader.
		ThemeImpl ti = new ThemeImpl(new ColorSchemeImpl(), new FontSchemeImpl());
		return read(ti, new OOXMLThemeFileReader(ti, in));
		}

	private static ThemeImpl read(File inFile)
		{
		ThemeImpl ti = new ThemeImpl(new ColorSchemeImpl(), new FontSchemeImpl());
		return read(ti, new OOXMLThemeFileReader(ti, inFile));
		}

	/**
	 * The reader is closed in the inner finally even when read throws. A failure in read or close
	 * is only logged, and the theme is returned as far as it got.
	 */
	private static ThemeImpl read(ThemeImpl ti, OOXMLThemeFileReader reader)
		{
		try
			{
			try
				{
				reader.read();
				}
			finally
				{
				reader.close();
				}
			}
		catch (Exception ex)
			{
			Debug.logException(ex);
			}
		return ti;
		}

	public Theme getAPI()							{ return m_api; }
	/**
	 * The cast means this accepts only views returned by getAPI; any other Theme implementation
	 * throws ClassCastException.
	 */
	public static ThemeImpl fromAPI(Theme t)		{ return t == null ? null : ((API) t).getThemeImpl(); }

	protected class API implements Theme
		{
		ThemeImpl getThemeImpl()					{ return ThemeImpl.this; }

		public String getName()						{ return ThemeImpl.this.getName(); }

		public ColorScheme getColorScheme()			{ return ThemeImpl.this.getColorScheme().getAPI(); }

		public boolean isEqualTo(Theme theme)		{ return ThemeImpl.this.equals(fromAPI(theme), true); }

		public byte[] getImage(Group group)			{ return ThemeImpl.this.getImage(group); }
		}

	public RWTheme getRWTheme(RWBase base)
		{
		return new RWThemeImpl(base);
		}

	public RWTheme getRWTheme(Reader reader)
		{
		return new RWThemeImpl(new RWBase(reader) {});
		}

	/**
	 * Every setter writes straight into the enclosing theme, so changes are visible through its
	 * API view and to anyone holding it.
	 */
	private final class RWThemeImpl extends RWBase implements RWTheme
		{
		private RWThemeImpl(RWBase base)		{ super(base); }

		public String getName()					{ return ThemeImpl.this.getName(); }
		public void setName(String name)		{ ThemeImpl.this.setName(name); }

		public ColorImpl getColorSchemeColor(SchemeColorValue scheme)
												{ return m_colorScheme.getColor(scheme); }
		public void setColorSchemeColor(SchemeColorValue scheme, ColorImpl color)
												{ ThemeImpl.this.m_colorScheme.setColor(scheme,color); }
		public String getColorSchemeName()		{ return m_colorScheme.getName(); }
		public void setColorSchemeName(String name)
												{ m_colorScheme.setName(name); }
		public String getFontSchemeName()		{ return m_fontScheme.getName(); }
		public void setFontSchemeName(String name)
												{ ThemeImpl.this.m_fontScheme.setName(name); }

		/**
		 * The new definition is not part of the theme until it is passed to setFontSchemeMajorFont
		 * or setFontSchemeMinorFont.
		 */
		public RWSchemeFontDef createSchemeFontDef(String latinFont, String eastAsianFont, String complexFont)
												{ return new SchemeFontDef(latinFont, eastAsianFont, complexFont).getRWSchemeFontDef(this); }
		public RWSchemeFontDef getMajorSchemeFontDef()
												{ return m_fontScheme.getSchemeFontDef(SchemeFontValue.MAJOR_FONT).getRWSchemeFontDef(this); }
		public RWSchemeFontDef getMinorSchemeFontDef()
												{ return m_fontScheme.getSchemeFontDef(SchemeFontValue.MINOR_FONT).getRWSchemeFontDef(this); }
		public void setFontSchemeMajorFont(RWSchemeFontDef rwsfd)
												{ ThemeImpl.this.m_fontScheme.setSchemeFontDef(SchemeFontDef.fromRW(rwsfd), SchemeFontValue.MAJOR_FONT); }
		public void setFontSchemeMinorFont(RWSchemeFontDef rwsfd)
												{ ThemeImpl.this.m_fontScheme.setSchemeFontDef(SchemeFontDef.fromRW(rwsfd), SchemeFontValue.MINOR_FONT); }

		public BasicElement getFormatSchemeElement()
												{ return m_formatSchemeElement; }
		public void setFormatSchemeElement(BasicElement formatSchemeElement)
												{ m_formatSchemeElement = formatSchemeElement; }
		public BasicElement getCustomColorList()
												{ return m_customColorList; }
		public void setCustomColorList(BasicElement customColorList)
												{ m_customColorList = customColorList; }
		public BasicElement getExtraColorList()
												{ return m_extraColorList; }
		public void setExtraColorList(BasicElement extraColorList)
												{ m_extraColorList = extraColorList; }
		public BasicElement getObjectDefaults()
												{ return m_objectDefaults; }
		public void setObjectDefaults(BasicElement objectDefaults)
												{ m_objectDefaults = objectDefaults; }
		public void setImage(byte[] image)		{ ThemeImpl.this.setImage(image); }
		/**
		 * Images are keyed by fill name and names by fill id, so resolving an id takes
		 * getPictureFillName and then getPictureFillImage.
		 */
		public void putPictureFillImage(String fillName, byte[] image)
												{ m_fillImages.put(fillName, image); }
		public byte[] getPictureFillImage(String fillName)
												{ return m_fillImages.get(fillName); }
		public void putPictureFillName(String fillId, String fillName)
												{ m_fillNames.put(fillId, fillName); }
		public String getPictureFillName(String fillId)
												{ return m_fillNames.get(fillId); }
		}
	}
