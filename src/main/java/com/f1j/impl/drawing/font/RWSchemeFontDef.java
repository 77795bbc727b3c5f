/*
 * Read-write view of a scheme font definition, exposing its script fonts and per-locale font names
 * and allowing initialization by locale.
 */
package com.f1j.impl.drawing.font;

import java.util.Set;

public interface RWSchemeFontDef
{
    void setInit(final String locale, final String name);
    String getLatinFont();
    String getEastAsianFont();
    String getComplexScriptFont();
    Set<String> getFontLocales();
    String getFontName(final String locale);
}
