/*
 * Fills a data range at B2 with the same two rows, given as a delimited text file, an input
 * stream, an XML document, and a text file set up through merged properties. One shared helper
 * checks every case. Each source's query is bound to the range before the book's sources are
 * refreshed, and the book's lock is held from setUp to tearDown.
 */
package com.f1j.data;

import static org.junit.Assert.assertEquals;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rows of a delimited text file, of a stream and of an XML document come into a data range.
 */
public class FileDataRangeTest {

    /**
     * Two rows of id, region and amount with no header line, so the first record lands on the
     * range's first row.
     */
    private static final String CSV = "1,North,100.5\n2,South,200.25\n";

    private BookModel m_book;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_book = BookModel.Factory.create();
        m_book.getLock();
    }

    @After
    public void tearDown() {
        // setUp may stop before the book is made, and the null check avoids a second failure on a
        // null book.
        if (m_book != null)
            m_book.releaseLock();
        TrialSwitch.on();
    }

    /** Binds a query of the source to a data range at B2, refreshes and checks the rows. */
    private void refreshAndCheck(Source source) throws Exception {
        // Every source here gets a query named Sales.
        refreshAndCheck(source.getDataQueryCollection().factory("Sales"));
    }

    private void refreshAndCheck(DataQuery query) throws Exception {
        DataRangeCollection ranges = m_book.getDataRangeCollection(0);
        ranges.setDataQuery(ranges.factory("Range1", 1, 1), query);
        m_book.getDataSourceCollection().refresh();
        // The range's top-left cell is row 1, column 1, so the first record's id is read there;
        // column 2 holds the region, column 3 the amount, and row 2 the second record. Row 3 must
        // stay empty, which shows that no extra row or header came in.
        assertEquals(1, m_book.getNumber(1, 1), 0);
        assertEquals("North", m_book.getText(1, 2));
        assertEquals(200.25, m_book.getNumber(2, 3), 0);
        assertEquals("", m_book.getText(3, 2));
    }

    @Test
    public void aDelimitedTextFileFillsADataRange() throws Exception {
        Path file = Files.createTempFile("sales", ".csv");
        try {
            Files.write(file, CSV.getBytes(StandardCharsets.UTF_8));
            File source = (File) m_book.getDataSourceCollection().factory("sales", 2);
            source.setFilePath(file.toString());
            refreshAndCheck(source);
        } finally {
            // The temporary file is deleted whether or not the checks pass.
            Files.delete(file);
        }
    }

    @Test
    public void aStreamFillsADataRange() throws Exception {
        InputStream source = (InputStream) m_book.getDataSourceCollection().factory("sales", 5);
        source.setInputStream(new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)));
        refreshAndCheck(source);
    }

    @Test
    public void anXmlDocumentFillsADataRange() throws Exception {
        // Each row element carries one record and each cell element one field, in the order the
        // checks expect.
        String xml = "<range><row><cell>1</cell><cell>North</cell><cell>100.5</cell></row>"
                + "<row><cell>2</cell><cell>South</cell><cell>200.25</cell></row></range>";
        DOM source = (DOM) m_book.getDataSourceCollection().factory("sales", 6);
        source.setDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        refreshAndCheck(source);
    }

    @Test
    public void aMergedTextFileWithABlankTextQualifierFillsADataRange() throws Exception {
        Path file = Files.createTempFile("sales", ".csv");
        try {
            Files.write(file, CSV.getBytes(StandardCharsets.UTF_8));
            Properties props = new Properties();
            // Keys under datasource.sales describe a source named sales, and the helper then finds
            // a query of the same name on it.
            props.setProperty("datasource.sales.file", file.toString());
            props.setProperty("datasource.sales.filetype", "TEXT");
            props.setProperty("datasource.sales.characterdelimiter", ",");
            // The text qualifier is a single blank, and the file must still split into the same
            // cells.
            props.setProperty("datasource.sales.textqualifier", " ");
            MergeProperties.doMerge(props, (BookImpl) m_book.getBook());
            refreshAndCheck(m_book.getDataSourceCollection().find("sales").getDataQueryCollection().find("sales"));
        } finally {
            Files.delete(file);
        }
    }
}
