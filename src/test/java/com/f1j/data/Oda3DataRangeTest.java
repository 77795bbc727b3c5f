/*
 * Builds an ODA 3 flat-file data source and data set over a CSV file in a temporary folder, binds
 * the data set to a data range at A1 and refreshes. The checks are that the file's rows fill the
 * range and that a query on a missing file fails with the file's name in the error. Each call of
 * refresh makes a new book, so the two tests share no book state.
 */
package com.f1j.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.data.query.Oda3DataSet;
import com.f1j.data.source.Oda3Source;
import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;
import com.obvivio.data.oda3.DataSetDef;
import com.obvivio.data.oda3.DataSourceDef;
import com.obvivio.data.oda3.Driver;
import com.obvivio.data.oda3.Framework;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ODA 3 data set of the flat-file driver, on the Eclipse platform the build lays out, fills a
 * data range.
 */
public class Oda3DataRangeTest {

    /**
     * This is the driver's data source id; the data set id appends ".dataSet" to it.
     */
    private static final String FLAT_FILE = "org.eclipse.datatools.connectivity.oda.flatfile";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private BookModel m_book;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        // The file holds a line of names, a line of types and three records.
        Files.write(new File(m_folder.getRoot(), "people.csv").toPath(),
            "name,age\nSTRING,INT\nAnn,31\nBob,42\nCyd,27\n".getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    private void refresh(String query) throws Exception {
        m_book = BookModel.Factory.create();
        Map<String, String> properties = new HashMap<String, String>();
        // HOME points the driver at the temporary folder, and the two YES properties go with the
        // file's names line and types line.
        properties.put("HOME", m_folder.getRoot().getPath());
        properties.put("INCLCOLUMNNAME", "YES");
        properties.put("INCLTYPELINE", "YES");
        // The lock is held only while the source, data set and range are built, is released in
        // finally even if one throws, and the refresh runs after it.
        m_book.getLock();
        try {
            Oda3Source source = (Oda3Source) m_book.getDataSourceCollection().factory("files", 4);
            source.setDef(new DataSourceDef("files", FLAT_FILE, properties, null));
            Oda3DataSet dataSet = (Oda3DataSet) source.getDataQueryCollection().factory("people");
            dataSet.setDef(new DataSetDef("people", FLAT_FILE + ".dataSet", query, null, null, null));
            DataRangeCollection ranges = m_book.getDataRangeCollection(0);
            DataRange range = ranges.factory("people", 0, 0);
            // With field names on, row 0 gets the column names and the records start at row 1.
            range.setIncludeFieldNames(true);
            ranges.setDataQuery(range, dataSet);
        } finally {
            m_book.releaseLock();
        }
        m_book.getDataSourceCollection().refresh();
    }

    @Test
    public void flatFileDataSetFillsDataRange() throws Exception {
        boolean listed = false;
        // The framework must list the flat-file driver before any query relies on it.
        for (Iterator it = Framework.getInstance().getExtensionsIterator(); it.hasNext();)
            listed |= FLAT_FILE.equals(((Driver) it.next()).getDataSourceID());
        assertTrue(listed);

        refresh("select name, age from people.csv");
        assertEquals("name", m_book.getText(0, 0, 0));
        assertEquals("age", m_book.getText(0, 0, 1));
        String[] names = { "Ann", "Bob", "Cyd" };
        double[] ages = { 31, 42, 27 };
        for (int i = 0; i < 3; i++) {
            // Record i sits in row i+1, with the name in column 0 and the age in column 1.
            assertEquals(names[i], m_book.getText(0, i + 1, 0));
            assertEquals(ages[i], m_book.getNumber(0, i + 1, 1), 0);
        }
    }

    @Test
    public void missingFileIsReported() throws Exception {
        try {
            refresh("select x from nosuch.csv");
            fail();
        } catch (Exception e) {
            // fail throws an AssertionError, which this Exception catch does not take, so only a
            // refresh error reaches here, and its text must name the missing file.
            assertTrue(e.toString(), e.toString().contains("nosuch.csv"));
        }
    }
}
