/*
 * Checks that a sort column added through the wizard data's sort model is still there after
 * getFieldModel is called. A temporary two-row CSV file becomes a file data source with a query. A
 * new data range on sheet 0 uses that query, and the wizard data is pointed at the range while the
 * book is locked.
 */
package com.f1j.swing.ui.ss.report;

import static org.junit.Assert.assertEquals;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.query.ESortType;
import com.f1j.data.source.File;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.ss.BookModel;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.TrialSwitch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The report range wizard keeps the choices made on its pages until it builds the range.
 */
public class RRWizardDataTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void aSortChosenOnTheSortPageIsStillThereForTheNextPage() throws Exception {
        Path file = Files.createTempFile("sales", ".csv");
        try {
            // Two rows of three comma-separated fields each.
            Files.write(file, "1,North,100.5\n2,South,200.25\n".getBytes(StandardCharsets.UTF_8));
            JBook jBook = new JBook();
            BookModel book = jBook.getBookModelImpl();
            book.getLock();
            RRWizardData data = new RRWizardData(jBook);
            try {
                // The cast assumes the factory returns a file source for this type code.
                File source = (File) book.getDataSourceCollection().factory("sales", 2);
                source.setFilePath(file.toString());
                DataRangeCollection ranges = book.getDataRangeCollection(0);
                DataRange range = ranges.factory("Range1", 1, 1);
                ranges.setDataQuery(range, source.getDataQueryCollection().factory("Sales"));
                data.setDataRange(range);
            } finally {
                book.releaseLock();
            }
            // Adds a descending sort on the first column the query offers.
            SortingAndGroupingCollection sorts = data.getSortModel();
            sorts.addSortColumn(sorts.getAllColumns()[0], ESortType.Descending, false);
            // The returned field model is ignored; only the sort state after this call matters.
            data.getFieldModel();
            // getSortModel is called again, so the assertion sees what the data holds after
            // getFieldModel rather than the earlier local reference.
            assertEquals(1, data.getSortModel().getSortItems().length);
        } finally {
            // The temporary file is deleted even when the test fails.
            Files.delete(file);
        }
    }
}
