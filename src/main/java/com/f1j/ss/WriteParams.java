package com.f1j.ss;

/**
 * Parameters that control how a book is written: the document type and, where set, the code page
 * that maps internal Unicode to external 8 bit codes. Setters return this, so calls can be chained.
 */
public class WriteParams
{
    /**
     * The type of file (see <code>Constants</code>).
     */
    final short m_eFileType;

    /**
     * 0 keeps the code page of the document's save options.
     */
    int m_nCodePage;

    /**
     * Writes the current document format.
     */
    public WriteParams()
    {
        m_eFileType = DocumentType.CURRENT_FORMAT.getOldFileType();
    }

    /**
     * @param fileFormatCode the type of file (see <code>Constants</code>)
     */
    public WriteParams(short fileFormatCode)
    {
        m_eFileType = fileFormatCode;
    }

    public WriteParams setCodePage(int nCodePage)
    {
        m_nCodePage = nCodePage;
        return this;
    }

    DocumentType getDocumentType()
    {
        return DocumentType.fromOldFileType(m_eFileType);
    }

    /**
     * Returns a copy of the document's save options, with this code page where one is set.
     */
    DocumentSaveOptionsImpl getDocumentSaveOptions(Document document)
    {
        final DocumentSaveOptionsImpl options = DocumentSaveOptionsImpl.fromAPI(document.getDocumentSaveOptions());
        if (m_nCodePage != 0)
            options.setCodePage(m_nCodePage);
        return options;
    }

    DocumentSaveCallback getDocumentSaveCallback()
    {
        return new DocumentSaveCallback();
    }
}
