/*
 * Gathers the distinct non-default cell formats of a template into named styles when it is built.
 * A cell visitor collects the formats in the order they are met, and each one becomes a Style
 * named S1, S2 and so on. toXml joins the XML of all styles, and getStyleForFormat finds a
 * format's style by identity.
 */
package com.f1j.ss.report;

import com.f1j.ss.BookImpl;
import com.f1j.ss.Cell;
import com.f1j.ss.styles.Format;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

public class StyleCollection {
	private Vector m_styles = new Vector();
    private TemplateModel m_template;

    StyleCollection(TemplateModel template) {
	    // Kept in the order cells are visited, so style numbers follow that order; it is final so
	    // the anonymous visitor can add to it.
	    final Vector formats = new Vector();
        /* visitor collects all formats != default format */
        template.visit(new CellVisitor() {
            public boolean onStartRow(int rowNr) { return true;}
            public boolean onEndRow(int rowNr) { return true;}
            public boolean onCell(int rowNr, int colNr, Cell cellView) {
                // Null cells and default formats are skipped. Duplicates are detected by
                // reference, so two equal but distinct Format objects become two styles.
                if (cellView != null && formatDiffersFromDefault(cellView.getFormat()))
                    if (!contains(formats, cellView.getFormat()))
                        formats.add(cellView.getFormat());
                return true;
            }
        });
        // Numbering starts at 1, so the third collected format becomes style "S3".
        int cntFormat = 1;
	    for(Enumeration e = formats.elements(); e.hasMoreElements();) {
	        Format f = (Format)e.nextElement();
	        BookImpl book = template.getBook();
	        // Every style gets the same book group and the book's style sheet as its palette
	        // source.
	        m_styles.add(new Style("S"+Integer.toString(cntFormat++), f, book.getGroup(), book.getStyleSheetImpl()));
        }
	    m_template = template;
    }
	
    public DocumentFragment toXml(Document document) {
        DocumentFragment result = document.createDocumentFragment();
		for(Enumeration e = m_styles.elements(); e.hasMoreElements();) {
			Style s = (Style)e.nextElement();
            result.appendChild(s.toXml(document));
		}
        return result;
    }
    
    public Style getStyleForFormat(Format f) {
		for(Enumeration e = m_styles.elements(); e.hasMoreElements();) {
			Style s = (Style)e.nextElement();
			// Identity comparison; a format that was never collected, such as a default one,
			// yields null.
			if (f == s.getFormat()) return s;
		}
    	return null;
    }
    
    public Enumeration styles() {
    	return m_styles.elements();
    }

    public TemplateModel getTemplate() {
        return m_template;
    }

    private static boolean formatDiffersFromDefault(Format format) {
        // A format counts as default only when none of these use flags is set.
        return format.isUseAlignmentAndWrap() ||
               format.isUseBorder() ||
               format.isUseFont() ||
               format.isUseFormat() ||
               format.isUseLockedAndHidden() ||
               format.isUseFill();
    }

    private static boolean contains(Vector vector, Object object) {
        for(Enumeration e = vector.elements(); e.hasMoreElements();) {
            if (object ==  e.nextElement())
                return true;
        }
        return false;
    }
}
