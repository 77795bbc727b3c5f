/*
 * Extends the shared font base with a face name, an optional theme scheme-font reference, a
 * never-used flag and an optional FontBasis of sizing values. The name and the scheme reference
 * are linked. Explicit name setters and full setFont calls clear the scheme reference, while
 * getName(ThemeSource) resolves a set scheme through the theme and stores the result as the name.
 * Copying, equality and hashing cover the added fields on top of the base class. An inner adapter
 * exposes the same font through RWFont by delegating each call to the outer instance.
 */
package com.f1j.impl.drawing.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.Helpers;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.CloneableShareableConst;
import com.f1j.util.CopyInfo;
import com.f1j.util.Group;
import com.f1j.util.RWBase;

import java.util.Locale;

public class Font extends AbstractFont<Font> implements CloneableShareableConst<Font, Font>
{
	private String m_name;

	private SchemeFontValue m_schemeFont;

	private boolean  m_bNeverEverUse  = false;

	private FontBasis m_basis;


	public void setNeverEverUsed(boolean neverEverUse)
	{
		m_bNeverEverUse = neverEverUse;
	}

	public boolean isNeverEverUsed()
	{
		return m_bNeverEverUse;
	}

	public Font() {}
	public Font(Group grp) { super(grp); }
	public Font(com.f1j.impl.paint.DC dc) { super(dc); }
	public Font(Group grp, String fontName, int fontHeight,
			boolean bBold, boolean bItalic)
	{
		// Starts with the window-text color, the four remaining flags off, and the character set
		// taken from the group.
		super(UIColor.windowText,
				bBold, bItalic, false, false, false, false,
				fontHeight, getCharSet(grp));
		m_name = fontName;
	}
	protected Font(Font src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
	}

	@Override
	protected Font sharedNewInstance(CopyInfo copyInfo)
	{
		return new Font(this, copyInfo);
	}

	@Override
	public boolean equals(Font other, CopyInfo copyInfo)
	{
		// Names are compared without regard to case, and the scheme font is compared by reference
		// rather than with equals.
		return
		// important: use getClass (not instanceof) to guarantee that the classes are equal.
		// This is determined at runtime.
		getClass() == other.getClass() && super.equals(other, copyInfo) &&
		m_name.equalsIgnoreCase(other.m_name)
			&& m_schemeFont == other.m_schemeFont
			&& m_bNeverEverUse == other.m_bNeverEverUse
			&& Helpers.equals(m_basis, other.m_basis, copyInfo)
		;
	}

	@Override
	public int hashCode()
	{
		// The name is lower-cased with the root locale so that names equal under the
		// case-insensitive comparison in equals also hash alike.
		return super.hashCode() +
		m_name.toLowerCase(Locale.ROOT).hashCode() +
		((m_schemeFont==null)?0:m_schemeFont.hashCode()) +
		Helpers.getInteger(
		m_bNeverEverUse) +
		((m_basis==null)?0:m_basis.hashCode())
		;
	}

	@Override
	protected void sharedCopy(Font src, CopyInfo copyInfo)
	{
		assert( src.m_name != null );
		m_name         = src.m_name;

		m_schemeFont   = src.m_schemeFont;

		m_bNeverEverUse = src.m_bNeverEverUse;

		// An existing basis is overwritten in place rather than replaced, and a new one is
		// created, owned by this font, only if none exists. A source without a basis clears this
		// font's basis. The base class state is copied last.
		if( src.m_basis == null )
			m_basis = null;
		else
		{
			if( m_basis == null ) { m_basis = new FontBasis(this); }
			m_basis.copy( src.m_basis, copyInfo );
		}

		super.sharedCopy(src, copyInfo);
	}

	public void setFont(int iHeight, String szFaceName,
			boolean bBold, boolean bItalic)
	{
		setFont(iHeight, bBold, bItalic, UnderlineStyle.NONE, false, false, false, UIColor.windowText, szFaceName, 0);
	}
	@Override
	public void setFont(AbstractFont src)
	{
		_setFont(src);
		// A Font source carries over its scheme reference. Any other font supplies only its name,
		// and the scheme reference is dropped.
		if( src instanceof Font )
		{
			Font srcFont = (Font)src;
			m_name       = srcFont.m_name;
			m_schemeFont = srcFont.m_schemeFont;
		}
		else
		{
			m_name       = src.getName();
			m_schemeFont = null;
		}
	}
	@Override
	public void setFont(int height, boolean bold, boolean italic, UnderlineStyle uline,
			boolean strikeout, boolean outline, boolean shadow, ColorImpl color, String name, int charSet)
	{
		_setFont(height, bold, italic, uline, strikeout, outline, shadow, color, charSet);
		m_name = name;
		// The name passed here counts as explicit, so any scheme reference is cleared.
		m_schemeFont = null;
	}

	@Override
	public String getName()
	{
		return m_name;
	}

	@Override
	public void setName(String name)
	{
		m_name = name;
		m_schemeFont = null; // if setting a specific name, it can no longer be the built-in scheme
	}

	public SchemeFontValue getSchemeFont()
	{
		return m_schemeFont;
	}

	@Override
	public int getFamily()
	{
		int	family = super.getFamily();

		// derive the generic family from well-known generic font names
		if( family == 0 &&
			m_name       != null )
		{
			if (m_name       .equalsIgnoreCase("Serif"))
				family = 1;
			else if (m_name       .equalsIgnoreCase("SansSerif") ||
					m_name       .equalsIgnoreCase("Sans Serif") ||
					m_name       .equalsIgnoreCase("sans-serif"))
				family = 2;
			else if (m_name       .equalsIgnoreCase("Monospaced") ||
					m_name       .equalsIgnoreCase("Monospace"))
				family = 3;
			else if (m_name       .equalsIgnoreCase("Cursive"))
				family = 4;
			else if (m_name       .equalsIgnoreCase("Fantasy"))
				family = 5;
		}

		return family;
	}
	public String getName(ThemeSource themeSource)
	{
		// With a scheme reference set, every call looks the name up in the theme and stores it in
		// m_name, so a later plain getName() returns the last resolved name. Without a scheme
		// reference, the stored name is returned unchanged.
		if( m_schemeFont != null )
			m_name = themeSource.getTheme().getFontName(m_schemeFont, themeSource.getGroup());
		return m_name;
	}

	public void setSchemeFont(SchemeFontValue scheme, ThemeSource themeSource)
	{
		m_schemeFont = scheme;
		// Resolves the name at once, so getName() matches the new scheme.
		getName(themeSource);
	}

	public FontBasis getFontBasis()
	{
		return m_basis;
	}

	public FontBasis createFontBasis()
	{
		// Always resets the basis, creating it first if needed. Because init reads this font's
		// twips height, set the height before calling.
		if( ! isFontBasis() )
			m_basis = new FontBasis(this);
		m_basis.init();
		return m_basis;
	}

	public void clearFontBasis()
	{
		m_basis = null;
	}

	public void initFontBasis()
	{
		if( isFontBasis() )
			m_basis.init();
	}

	public boolean isFontBasis()
	{
		return m_basis != null;
	}

	public static Font fromRWFont(final RWFont rwFont)
	{
		// The RWFont must come from getRWFont; any other implementation makes the cast throw
		// ClassCastException.
		return ((RWFontImpl)rwFont).getFont();
	}

	public RWFont getRWFont(final RWBase rwBase)
	{
		// Each call returns a new adapter, and all of them act on this same font.
		return new RWFontImpl(rwBase);
	}

	private class RWFontImpl extends RWBase implements RWFont
	{
		@Override
		public int getIndex()
		{
			return Font.this.getIndexerIndex();
		}

		RWFontImpl(final RWBase rwBase)
		{
			super(rwBase);
		}

		private Font getFont()
		{
			return Font.this;
		}

		@Override
		public void init(boolean isBold, int charset, boolean isItalic,
				String name, boolean isOutline, boolean isShadow,
				boolean isStrikethru, int heightInTwips, boolean isUnderline)
		{
			Font.this.setBold( isBold );
			Font.this.setCharSet( charset );
			Font.this.setItalic( isItalic );
			Font.this.setOutline( isOutline );
			Font.this.setShadow( isShadow );
			Font.this.setStrikeout( isStrikethru );
			Font.this.setHeightTwips( heightInTwips );
			Font.this.setUnderline( isUnderline ? UnderlineStyle.SINGLE : UnderlineStyle.NONE);
			// Unlike setName, this assigns the name directly and so keeps any scheme reference.
			// The underline flag maps to a single underline or none.
			Font.this.m_name = name;
		}

		@Override
		public void setName(String name)
		{
			Font.this.setName(name);
		}
		@Override
		public String getName()
		{
			return Font.this.getName();
		}

		@Override
		public void setColor(ColorImpl color)
		{
			Font.this.setColor(color);
		}
		@Override
		public ColorImpl getColor()
		{
			return Font.this.getColor();
		}

		@Override
		public void setBold(boolean bold)
		{
			Font.this.setBold(bold);
		}
		@Override
		public boolean isBold()
		{
			return Font.this.isBold();
		}

		@Override
		public void setItalics(boolean italic)
		{
			Font.this.setItalic(italic);
		}
		@Override
		public boolean isItalics()
		{
			return Font.this.isItalic();
		}

		@Override
		public void setStrikethrough(boolean strikethrough)
		{
			Font.this.setStrikeout(strikethrough);
		}
		@Override
		public boolean isStrikethrough()
		{
			return Font.this.isStrikeout();
		}

		@Override
		public void setSize(int sizeTwips)
		{
			Font.this.setHeightTwips(sizeTwips);
		}
		@Override
		public int getSize()
		{
			return Font.this.getHeightTwips();
		}

		@Override
		public void setUnderlineStyle(UnderlineStyle style)
		{
			Font.this.setUnderline(style);
		}
		@Override
		public UnderlineStyle getUnderlineStyle()
		{
			return Font.this.getUnderline();
		}

		@Override
		public void setCharset(int charSet)
		{
			Font.this.setCharSet(charSet);
		}
		@Override
		public int getCharset()
		{
			return Font.this.getCharSet();
		}

		@Override
		public SchemeFontValue getSchemeFont()
		{
			return Font.this.m_schemeFont;
		}
		@Override
		public void setSchemeFont(SchemeFontValue schemeFont)
		{
			// Sets the reference directly, without resolving a name or changing the stored one.
			Font.this.m_schemeFont = schemeFont;
		}

		@Override
		public boolean isOutline()
		{
			return Font.this.isOutline();
		}
		@Override
		public void setOutline( boolean bOutline )
		{
			Font.this.setOutline( bOutline );
		}

		@Override
		public boolean isShadow()
		{
			return Font.this.isShadow();
		}
		@Override
		public void setShadow( boolean bShadow )
		{
			Font.this.setShadow( bShadow );
		}

		@Override
		public int getFamily()
		{
			return Font.this.getFamily();
		}
		@Override
		public void setFamily( int iGenericFamily )
		{
			Font.this.setFamily( iGenericFamily );
		}
	}

	@Override
	public String toString()
	{
		// The name and scheme details are appended inside an assert statement, so with assertions
		// disabled only the base class's text is returned.
		final IndirectValue<String> result = new IndirectValue<String>( super.toString() );
		assert new Debug.AssertBlock()
		{
			@Override
			protected void run()
			{
				result.set( result.get()
					+ "\r\nFont(m_name=" + Font.this.m_name
					+ ", m_schemeFont=" + Font.this.m_schemeFont + ")" );
			}
		}.result();
		return result.get();
	}
}
