package com.f1j.ss.report.xsl;

import com.f1j.ss.report.Band;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;

/**
 * A piece of the generated XSL that is built for one band of the template.
 */
abstract class Fragment
{
    protected Document m_document;
    protected DocumentFragment m_docFragment;
    protected Band m_band;

    /**
     * Starts a new, empty fragment in the document for the band; subclasses fill it and return it.
     */
    public DocumentFragment build(Document doc, Band b)
    {
        m_document = doc;
        m_band = b;
        m_docFragment = doc.createDocumentFragment();
        return m_docFragment;
    }
}
