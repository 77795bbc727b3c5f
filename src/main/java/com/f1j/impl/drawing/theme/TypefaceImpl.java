/*
 * Identifies a typeface either by a theme scheme font or by a plain name, and offers a Typeface
 * API view carrying a display label. Typefaces with a scheme font compare by that value alone.
 * Those without one compare by name, ignoring case. The label is either the bare name or, for a
 * theme font, the name formatted into the localized headings or body string.
 */
package com.f1j.impl.drawing.theme;

import com.f1j.drawing.paint.Typeface;
import com.f1j.drawing.theme.ThemeFont;
import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.util.Group;
import com.f1j.util.enums.EnumHelpers;

public final class TypefaceImpl
	{
	private final SchemeFontValue m_schemeFont;
	private final String m_name;
	private final API m_api;

	public TypefaceImpl(Group group, SchemeFontValue sfv, String name)
		{
		m_schemeFont = sfv;
		m_name = name;
		m_api = new API(group, ThemeHelpers.schemeFontImpl2API(sfv));
		}

	public boolean equals(Object o)
		{
		if ( ! (o instanceof TypefaceImpl))
			return false;
		TypefaceImpl that = (TypefaceImpl) o;
		// Example: two MAJOR_FONT typefaces named "Calibri" and "Arial" are equal, while two plain
		// typefaces are equal only if their names match ignoring case.
		return m_schemeFont == that.m_schemeFont &&
				(m_schemeFont != null || m_name.equalsIgnoreCase(that.m_name));
		}

	public int hashCode()
		{
		// Lower-casing in the root locale keeps names that are equal ignoring case hashing alike
		// whatever the default locale is; scheme fonts hash by value to match equals.
		return m_schemeFont == null ? m_name.toLowerCase(java.util.Locale.ROOT).hashCode() : m_schemeFont.hashCode();
		}

	public Typeface getAPI()							{ return m_api; }
	public static TypefaceImpl fromAPI(Typeface api)	{ return ((API) api).getTypefaceImpl(); }

	private class API implements Typeface
		{
		private final ThemeFont m_themeFont;
		private final String m_label;

		API(Group group, ThemeFont themeFont)
			{
			m_themeFont = themeFont;
			if (themeFont == null)
				m_label = m_name;
			else
				{
				Resources res = Resources.getResources(group);
				// Every theme font other than HEADINGS gets the body font label.
				int messageId = themeFont == ThemeFont.HEADINGS ? Resources.rscHeadingsFont : Resources.rscBodyFont;
				m_label = res.formatString(messageId, m_name);
				}
			}

		TypefaceImpl getTypefaceImpl()					{ return TypefaceImpl.this; }

		public String getName()							{ return m_name; }

		public ThemeFont getThemeFont()					{ return m_themeFont; }

		public int compareTo(Typeface o)
			{
			TypefaceImpl that = fromAPI(o);
			// Scheme font values decide the order first; names, ignoring case, only break ties.
			int comp = EnumHelpers.compare(m_schemeFont, that.m_schemeFont, Integer.MAX_VALUE);
			if (comp == 0)
				comp = m_name.compareToIgnoreCase(that.m_name);
			return comp;
			}

		@Override
		public String toString()						{ return m_label; }

		@Override
		public boolean equals(Object o)
			{
			// Delegating to the outer objects keeps API view equality and hashing consistent with
			// TypefaceImpl's.
			return o instanceof API ? TypefaceImpl.this.equals(fromAPI((Typeface) o)) : false;
			}

		@Override
		public int hashCode()							{ return TypefaceImpl.this.hashCode(); }
		}
	}
