package com.f1j.ss;

import com.obvivio.io.InputStream;
import com.f1j.io.ARL;
import com.f1j.util.Group;

import java.io.IOException;

/**
 * Reads a workbook of eSpreadsheet 11 or later that is not held in a container: a stream of the
 * records themselves. Such a stream starts with the BOF record of the native layout, whose data
 * starts with the letters "Ac"; the reader takes the version and the type of the document from
 * it. The stream belongs to the caller.
 */
class AcDocumentReader extends AbstractDocumentReader
{
    private final Document m_document;
    private final Group m_group;
    private final InputStream m_stream;

    /**
     * Reads into a new book of the document, in the given group.
     */
    AcDocumentReader(Document document, Group group, InputStream is, ARL workingFile,
        DocumentOpenCallback documentOpenCallback)
    {
        super((BookImpl) null, documentOpenCallback);
        m_document = document;
        m_group = group;
        m_stream = is;
    }

    /**
     * Reads into the given book.
     */
    AcDocumentReader(BookImpl book, InputStream is, ARL workingFile,
        DocumentOpenCallback documentOpenCallback)
    {
        super(book, documentOpenCallback);
        m_document = book.getDocument();
        m_group = book.getGroup();
        m_stream = is;
    }

    /**
     * Whether the first n bytes of buf start a BOF record (type 0x0809) whose data starts with
     * "Ac".
     */
    static boolean isActuateFile(byte[] buf, int n)
    {
        return n >= 6 && buf[0] == 0x09 && buf[1] == 0x08 && buf[4] == 'A' && buf[5] == 'c';
    }

    DocumentType read()
        throws Exception
    {
        if (m_book != null) {
            readInto(m_book);
            return m_documentType;
        }
        // A new book holds its group's lock while it is read, and leaves the group when the read
        // fails.
        BookImpl book = new BookImpl(m_document, m_group, false);
        Group group = book.getGroup();
        group.getLock();
        try {
            readInto(book);
        } catch (Exception e) {
            book.quitGroup();
            throw e;
        } finally {
            group.releaseLock();
        }
        m_book = book;
        return m_documentType;
    }

    /**
     * The reader starts as for an eSpreadsheet 11 workbook, the first version of the layout, and
     * the BOF record tells the rest. A book that fails to read is reset to an empty book.
     */
    private void readInto(BookImpl book)
        throws Exception
    {
        boolean bReset = true;
        try {
            book.init(false, true);
            BifBookReader reader = new BifBookReader(book, m_stream,
                m_documentOpenCallback.getCacheStream(), false, DocumentType.ESPREADSHEET_11_WORKBOOK,
                m_documentOpenCallback, null, getFileRecoveryCookie());
            try {
                m_documentType = reader.read();
                book.invalidateAll();
                bReset = false;
            } finally {
                reader.releaseStream();
            }
        } finally {
            if (bReset)
                book.init(true, false);
        }
    }

    /**
     * The stream is the caller's, so there is nothing to let go of.
     */
    void close()
        throws Exception
    {
    }

    InputStream getOtherStream(String elementName) throws IOException
    {
        // The records are the whole document; no other stream is offered.
        return null;
    }
}
