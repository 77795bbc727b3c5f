/*
 * Pairs a style name with a cell format and the group and palette source needed to write that
 * format out. toXml emits one "style" element with a name attribute, then lets XML2Format add the
 * format's settings to that element.
 */
package com.f1j.ss.report;

import com.f1j.data.XML2Format;
import com.f1j.impl.paint.color.PaletteSource;
import com.f1j.ss.styles.Format;
import com.f1j.util.Group;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

public final class Style {
    private String m_name;
    private Format m_format;
    private Group m_group;
    private PaletteSource m_paletteSource;
	
	public Style(String name, Format format, Group group, PaletteSource palSrc)
    {
        m_name = name;
        m_format = format;
        m_group = group;
        m_paletteSource = palSrc;
    }

    public String getName() {
        return m_name;
	}
	
    public Format getFormat() {
        return m_format;
	}
	
    public Group getGroup() {
        return m_group;
}

    public PaletteSource getPaletteSource() {
        return m_paletteSource;
    }
    
    /**
     * The element is wrapped in a fragment so callers can append it straight into a larger
     * document; the name attribute is set before the format details are written into the same
     * element.
     */
    public DocumentFragment toXml(Document document) {
        DocumentFragment result = document.createDocumentFragment();
        Element styleElement = document.createElement("style");
        result.appendChild(styleElement);
        styleElement.setAttribute("name", m_name);
        XML2Format.toXml(m_group, m_format, styleElement, m_paletteSource);
        return result;
    }
}
