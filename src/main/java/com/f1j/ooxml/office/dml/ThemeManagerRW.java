/*
 * Reads and writes the theme manager part, which holds no theme data itself. Reading hands the
 * supplied theme to ThemeRW, which fills it from the part reached through the theme relationship.
 * Writing emits only an empty a_themeManager root.
 */
package com.f1j.ooxml.office.dml;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.util.xml.NamespaceMap;

public class ThemeManagerRW extends AbstractDmlRW<RWTheme, RWTheme, ThemeManagerRW.Element, ThemeManagerRW.Attribute> {
    private static final NamespaceMap s_namespaceMap = new NamespaceMap().add("a", "http://schemas.openxmlformats.org/drawingml/2006/main");

    public enum Element {
        a_themeManager
    }

    public enum Attribute {

    }

    public ThemeManagerRW() {
        super(s_namespaceMap, Element.class, Attribute.class, Constants.CONTENT_THEME_MANAGER_XML);
    }

    @Override
    protected RWTheme read(RWTheme theme, ReaderDecorator<Element, Attribute> decorator, ReaderContext context) throws Throwable {
        // The caller must supply the theme. ThemeRW fills it in place, and this part's own
        // decorator is never used.
        assert theme != null : "Theme is null and shouldn't be.";
        new ThemeRW(null).read(theme, context.getRelatedContext(Constants.RELATIONSHIP_THEME));
        return theme;
    }

    @Override
    protected void write(RWTheme theme, WriterDecorator<Element, Attribute> decorator, WriterContext context) throws Throwable {
        decorator.startDocument(Element.a_themeManager);
        decorator.finishDocument();
    }
}
