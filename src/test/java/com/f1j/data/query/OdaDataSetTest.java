/*
 * Builds a book holding an ODA data set whose only setting is its command, saves it in the current
 * format and as an Excel 97 report view, then reads the current-format file back and checks that
 * the command survived the round trip. TrialSwitch is turned off before the test and back on after
 * it, so the book is made and saved with it off.
 */
package com.f1j.data.query;

import static org.junit.Assert.assertEquals;

import com.f1j.ss.BookModel;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentType;
import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ODA data set that has no meta data yet is saved with its book.
 */
public class OdaDataSetTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void aDataSetWithoutMetaDataSavesAndReadsBack() throws Exception {
        Document document = new Document((Group) null);
        BookModel book = BookModel.Factory.create(document.getBook());
        // The data source and data set are made while the book's lock is held, and the finally
        // releases the lock even if the cast below fails.
        book.getLock();
        try {
            // The cast makes the test fail with ClassCastException if the factory gives back a
            // data query that is not an OdaDataSet.
            OdaDataSet dataSet = (OdaDataSet) book.getDataSourceCollection().factory("oda", 3)
                .getDataQueryCollection().factory("Sales");
            dataSet.setCommand("select 1");
        } finally {
            book.releaseLock();
        }
        File file = new File(m_folder.getRoot(), "oda.vts");
        document.fileSaveCopyAs(file, DocumentType.CURRENT_FORMAT, null);
        // The report-view copy is never read back; this save only has to finish without throwing.
        document.fileSaveCopyAs(new File(m_folder.getRoot(), "view.xls"), DocumentType.EXCEL_97_REPORT_VIEW, null);

        // The new Document reads only the saved file, so the command can only come back if the
        // save wrote it.
        BookModel read = BookModel.Factory.create(new Document(null, file, null).getBook());
        assertEquals("select 1", ((OdaDataSet) read.getDataSourceCollection().get()[0].getDataQueryCollection()
            .find("Sales")).getCommand());
    }
}
