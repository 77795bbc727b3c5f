/*
 * Extends the generic font format with a theme font kept beside the plain font name. Choosing a
 * theme font looks its name up in the holder's theme and sets that name, while setting a plain
 * name clears the theme font, so the two stay consistent. A typeface list of scheme fonts followed
 * by installed fonts is built once and reused by the lookup methods. Fonts spanning several runs
 * are gathered by one set call followed by add calls, which keep the theme font defined only while
 * the merged fonts agree on it. The inner API class forwards public calls to the enclosing
 * instance.
 */
package com.f1j.impl.drawing.paint;

import com.f1j.drawing.paint.FontFormat;
import com.f1j.drawing.paint.Typeface;
import com.f1j.drawing.theme.ThemeFont;
import com.f1j.impl.drawing.color.SchemeColor;
import com.f1j.impl.drawing.color.ThemeColorPickerLayout;
import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.drawing.theme.ColorSchemeImpl;
import com.f1j.impl.drawing.theme.ThemeHelpers;
import com.f1j.impl.drawing.theme.ThemeImpl;
import com.f1j.impl.drawing.theme.ThemeSource;
import com.f1j.impl.drawing.theme.TypefaceImpl;
import com.f1j.impl.paint.AbstractFont;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.SystemColorImpl;
import com.f1j.mvc.ModelAdapter;
import com.f1j.office.CompatibilityMode;
import com.f1j.paint.color.ColorPickerLayout;
import com.f1j.util.CopyInfo;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

public abstract class FontFormatImpl<T extends FontFormatImpl<T, TAPI>, TAPI extends FontFormat> extends com.f1j.impl.paint.FontFormatImpl<T, TAPI> implements ThemeSource {
   /**
    * Chosen theme font, or null when the name is a plain font name.
    */
   private ThemeFont m_themeFont;
   /**
    * Typeface cache, null until initTypefaces first runs and never rebuilt afterwards.
    */
   private Typeface[] m_typefaces;

   protected FontFormatImpl(T impl, CopyInfo info) {
      super(impl, info);
   }

   public FontFormatImpl(FormatHolder holder) {
      super(holder);
   }

   public void setName(String name) {
      this.setThemeFont(null);
      super.setName(name);
   }

   public ThemeFont getThemeFont() {
      return this.m_themeFont;
   }

   /**
    * A non-null theme font is resolved to a name through the holder's theme and group. The field
    * is assigned only after setName, because setName resets it to null; a null argument just
    * clears it. Either way the property is marked defined.
    */
   public void setThemeFont(ThemeFont themeFont) {
      if (themeFont != null) {
         SchemeFontValue value = ThemeHelpers.schemeFontAPI2Impl(themeFont);
         this.setName(((FormatHolder)this.m_formatHolder).getTheme().getFontName(value, this.getGroup()));
      }

      this.m_themeFont = themeFont;
      this.setDefineProp(FontFormat.eThemeFont, true);
   }

   public SchemeFontValue getSchemeFont() {
      return ThemeHelpers.schemeFontAPI2Impl(this.m_themeFont);
   }

   public void setSchemeFont(SchemeFontValue value) {
      if (value != null) {
         this.setName(((FormatHolder)this.m_formatHolder).getTheme().getFontName(value, this.getGroup()));
      }

      this.m_themeFont = ThemeHelpers.schemeFontImpl2API(value);
      this.setDefineProp(FontFormat.eThemeFont, true);
   }

   public void set(SchemeFontValue value, String name, boolean bold, ColorImpl color, boolean italic, boolean outline, boolean shadow, int charSet, int sz, boolean bStrikethrough, UnderlineStyle underline, boolean define) {
      ThemeFont themeFont = ThemeHelpers.schemeFontImpl2API(value);
      // The theme font is stored only when checkDefineProp accepts the change; the name is passed
      // on regardless.
      if (this.checkDefineProp(FontFormat.eThemeFont, this.m_themeFont, themeFont, define)) {
         this.m_themeFont = themeFont;
      }

      // a scheme font takes its name from the theme
      super.set(value == null ? name : ((FormatHolder)this.m_formatHolder).getTheme().getFontName(value, this.getGroup()), bold, color, italic, outline, shadow, charSet, sz, bStrikethrough, underline, define);
   }

   // Theme fonts come first, followed by the installed fonts.
   private void initTypefaces() {
      // Scheme fonts fill indexes 0 to values.length-1, named from the theme at build time;
      // installed fonts follow. With two scheme values and three installed fonts, the array has
      // five entries and the installed fonts sit at 2, 3 and 4.
      if (this.m_typefaces == null) {
         ThemeImpl theme = ((FormatHolder)this.m_formatHolder).getTheme();
         Group group = this.getGroup();
         SchemeFontValue[] values = SchemeFontValue.values();
         String[] availableFontNames = ModelAdapter.getInstance(group).getAvailableFontNames();
         this.m_typefaces = new Typeface[availableFontNames.length + values.length];

         int i;
         SchemeFontValue value;
         for(i = 0; i < values.length; ++i) {
            value = values[i];
            this.m_typefaces[i] = (new TypefaceImpl(group, value, theme.getFontName(value, group))).getAPI();
         }

         for(i = 0; i < availableFontNames.length; ++i) {
            this.m_typefaces[values.length + i] = (new TypefaceImpl(group, (SchemeFontValue)null, availableFontNames[i])).getAPI();
         }
      }

   }

   public Typeface[] getAvailableTypefaces() {
      this.initTypefaces();
      // Hands out a copy so callers cannot alter the cache.
      return this.m_typefaces.clone();
   }

   public Typeface getTypeface() {
      this.initTypefaces();
      Typeface[] typefaces = this.m_typefaces;
      int count = typefaces.length;

      for(int i = 0; i < count; ++i) {
         Typeface typeface = typefaces[i];
         // Needs a case-insensitive name match and the very same theme font reference, so a scheme
         // entry and an installed font of the same name stay distinct; null when nothing matches.
         if (typeface.getName().equalsIgnoreCase(this.getName()) && typeface.getThemeFont() == this.m_themeFont) {
            return typeface;
         }
      }

      return null;
   }

   public void setTypeface(Typeface typeface) {
      // The typeface must not be null. Scheme entries go through setThemeFont so the name follows
      // the theme.
      if (typeface.getThemeFont() == null) {
         this.setName(typeface.getName());
      } else {
         this.setThemeFont(typeface.getThemeFont());
      }

   }

   public Typeface spoofTypeface(String name) {
      this.initTypefaces();
      Typeface[] typefaces = this.m_typefaces;
      int count = typefaces.length;

      for(int i = 0; i < count; ++i) {
         Typeface typeface = typefaces[i];
         // Matches on toString() rather than getName(); a miss makes a plain typeface for the name
         // without adding it to the cache.
         if (typeface.toString().equalsIgnoreCase(name)) {
            return typeface;
         }
      }

      return (new TypefaceImpl(this.getGroup(), (SchemeFontValue)null, name)).getAPI();
   }

   public void add(AbstractFont font) {
      super.add(font);

      try {
         ThemeFont themeFont = font instanceof Font ? ThemeHelpers.schemeFontImpl2API(((Font)font).getSchemeFont()) : null;
         // Once a name is in use, the theme font stays defined only if it already was and this
         // font has the same theme font; otherwise this font's theme font is adopted. Non-Font
         // arguments count as having none.
         if (this.isUseProp(FontFormat.eName)) {
            this.setDefineProp(FontFormat.eThemeFont, this.isDefineProp(FontFormat.eThemeFont) && this.m_themeFont == themeFont);
         } else {
            this.setThemeFont(themeFont);
         }
      } catch (Throwable e) {
         // Failures are swallowed and logged only when assertions are enabled, since the call sits
         // inside an assert.
         assert Debug.logException(e);
      }

   }

   public void add(Font font, MFTextRuns runs) {
      // A null or empty run list falls back to the single font; nothing happens when that is null
      // too.
      if (runs != null && runs.getNumFonts() >= 1) {
         for(int i = 0; i < runs.getNumFonts(); ++i) {
            this.add(runs.getFont(i));
         }
      } else if (font != null) {
         this.add(font);
      }

   }

   public void combine(com.f1j.impl.paint.FontFormatImpl impl) throws F1Exception {
      super.combine(impl);
      // A format of the base class has no theme font field, so null is used for it.
      if (impl.isDefined() && impl.isDefined(FontFormat.eThemeFont)) {
         this.setThemeFont(impl instanceof FontFormatImpl ? ((FontFormatImpl)impl).m_themeFont : null);
      }

   }

   public void get(AbstractFont font) {
      super.get(font);
      // The holder supplies the theme the scheme font is resolved against.
      if (this.isUsed() && font instanceof Font && this.isDefined(FontFormat.eThemeFont)) {
         ((Font)font).setSchemeFont(ThemeHelpers.schemeFontAPI2Impl(this.m_themeFont), (ThemeSource)this.m_formatHolder);
      }

   }

   public void set(AbstractFont font) {
      super.set(font);

      try {
         if (font instanceof Font) {
            this.setThemeFont(ThemeHelpers.schemeFontImpl2API(((Font)font).getSchemeFont()));
         }
      } catch (Throwable e) {
         assert Debug.logException(e);
      }

   }

   public void set(Font font, MFTextRuns runs) {
      // The first run seeds the values and the rest are merged into them.
      if (runs != null && runs.getNumFonts() >= 1) {
         this.set(runs.getFont(0));

         for(int i = 1; i < runs.getNumFonts(); ++i) {
            this.add(runs.getFont(i));
         }
      } else if (font != null) {
         this.set(font);
      }

   }

   public void set(Font font, MFTextRuns runs, int start, int end) {
      if (runs != null && runs.getNumFonts() >= 1) {
         if (runs.getNumFonts() == 1) {
            this.set(runs.getFont(0));
         } else {
            // Positions are inclusive and each is mapped to its run, so a run covering several
            // positions is merged once per position; for start 3 and end 5, the run at 3 seeds and
            // the runs at 4 and 5 are merged.
            this.set(runs.getFont(runs.findIndexForPosition(start)));

            for(int pos = start + 1; pos <= end; ++pos) {
               this.add(runs.getFont(runs.findIndexForPosition(pos)));
            }
         }
      } else if (font != null) {
         this.set(font);
      }

   }

   public void values2Indexes() {
   }

   public static FontFormatImpl<?, FontFormat> fromAPI(FontFormat format) {
      // Only works for the inner API class; any other FontFormat fails the cast.
      return format == null ? null : ((FontFormatImpl.API)format).getFontFormatImpl();
   }

   public ThemeImpl getTheme() {
      return ((FormatHolder)this.m_formatHolder).getTheme();
   }

   public ColorSchemeImpl getColorScheme() {
      return ((FormatHolder)this.m_formatHolder).getColorScheme();
   }

   public class API extends com.f1j.impl.paint.FontFormatImpl<T, TAPI>.API implements FontFormat {
      public API() {
         super();
      }

      FontFormatImpl getFontFormatImpl() {
         return FontFormatImpl.this;
      }

      public ColorPickerLayout getTextColorPickerLayout() {
         CompatibilityMode compatibilityMode = FontFormatImpl.this.m_formatHolder.getCompatibilityMode();
         // Passes window text and dark 1 as the system and scheme colors; whether custom colors
         // are supported depends on the compatibility mode.
         return ThemeColorPickerLayout.getColorPickerLayout(compatibilityMode, this.getGroup(), FontFormatImpl.this, SystemColorImpl.windowText, SchemeColor.dark1, Compatibility.supportsCustomFontColor(compatibilityMode)).getAPI();
      }

      public ThemeFont getThemeFont() {
         return FontFormatImpl.this.getThemeFont();
      }

      public void setThemeFont(ThemeFont font) {
         FontFormatImpl.this.setThemeFont(font);
      }

      public Typeface[] getAvailableTypefaces() {
         return FontFormatImpl.this.getAvailableTypefaces();
      }

      public Typeface getTypeface() {
         return FontFormatImpl.this.getTypeface();
      }

      public void setTypeface(Typeface typeface) {
         FontFormatImpl.this.setTypeface(typeface);
      }

      public Typeface spoofTypeface(String name) {
         return FontFormatImpl.this.spoofTypeface(name);
      }
   }

   public static class Final extends FontFormatImpl<FontFormatImpl.Final, FontFormat> {
      public Final(FormatHolder holder) {
         super(holder);
      }

      protected FontFormat createAPI() {
         return new FontFormatImpl.API();
      }
   }
}
