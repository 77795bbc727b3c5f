/*
 * setUp fills A1:C9 with a header row and eight records on a fresh model before each test. The
 * tests then filter that list with an auto filter or an advanced filter, whose criteria they write
 * in column E. shownRows reports which of sheet rows 2 to 9 are still visible, and the extract
 * tests read the copied cells in columns G to I.
 */
package com.f1j.ss.filter;

import static org.junit.Assert.assertEquals;

import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The auto filter and the advanced filter, in place and extracted, over a list in A1:C9.
 */
public class DataFilterTest {

    /**
     * LIST row i is sheet row i+1: the header goes in row 1 and the records in rows 2 to 9.
     */
    private static final String[][] LIST = {
        {"Region", "Product", "Sales"}, {"East", "Apples", "10"}, {"East", "Pears", "20"},
        {"West", "Apples", "30"}, {"West", "Pears", "40"}, {"East", "Apples", "5"},
        {"North", "Pears", "7"}, {"West", "Apples", "1"}, {"North", "Apples", "2"}};

    private BookModel m_model;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        // A new model each time, so hidden rows or copied cells never carry over from one test to
        // the next.
        m_model = BookModel.Factory.create();
        for (int row = 0; row < LIST.length; row++)
            for (int col = 0; col < 3; col++)
                m_model.setEntry(row, col, LIST[row][col]);
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    /** The sheet row numbers, from 1, of the records on show. */
    private String shownRows() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Only the eight record rows are checked, and each is reported from 1; for example index 1
        // gives "2".
        for (int row = 1; row <= 8; row++)
            if (!m_model.isRowHidden(row))
                rows.append(rows.length() > 0 ? " " : "").append(row + 1);
        return rows.toString();
    }

    @Test
    public void autoFilterShowsTheRowsThatMeetEachColumnsCriteria() throws Exception {
        AutoFilter autoFilter = m_model.getRange(0, 0, 8, 2).autoFilter();
        // Region East matches records at indexes 1, 2 and 5, so sheet rows 2, 3 and 6 stay shown.
        autoFilter.getFilter(0).apply("East");
        assertEquals("2 3 6", shownRows());
        // Adding Sales >= 10 keeps 10 and 20 and hides the East row with 5.
        autoFilter.getFilter(2).apply(">=10");
        assertEquals("2 3", shownRows());
        autoFilter.getFilter(0).showAll();
        // After column A is cleared, this Sales filter shows 30 and 40, the two highest values, in
        // rows 4 and 5.
        autoFilter.getFilter(2).apply(true, 2, false);
        assertEquals("4 5", shownRows());
        autoFilter.getFilter(2).showAll();
        assertEquals("2 3 4 5 6 7 8 9", shownRows());
    }

    @Test
    public void advancedFilterInPlaceHidesTheRecordsOutsideTheCriteria() throws Exception {
        // E1:E2 form the criteria range, with Region as its heading and West as its value.
        m_model.setEntry(0, 4, "Region");
        m_model.setEntry(1, 4, "West");
        m_model.getRange(0, 0, 8, 2).advancedFilter(m_model.getRange(0, 4, 1, 4), false, false, null);
        // The West records at indexes 3, 4 and 7 stay shown, as sheet rows 4, 5 and 8.
        assertEquals("4 5 8", shownRows());
    }

    @Test
    public void advancedFilterCopiesTheMatchingRecordsUnderTheExtractNames() throws Exception {
        m_model.setEntry(0, 4, "Sales");
        // Sales >= 20 matches the records with 20, 30 and 40.
        m_model.setEntry(1, 4, ">=20");
        for (int col = 0; col < 3; col++)
            m_model.setEntry(0, 6 + col, LIST[0][col]);
        m_model.getRange(0, 0, 8, 2).advancedFilter(m_model.getRange(0, 4, 1, 4), false, true,
            m_model.getRange(0, 6, 0, 8));

        String[][] copied = {{"East", "Pears", "20"}, {"West", "Apples", "30"}, {"West", "Pears", "40"}, {"", "", ""}};
        for (int row = 0; row < copied.length; row++)
            for (int col = 0; col < 3; col++)
                assertEquals(copied[row][col], m_model.getText(row + 1, 6 + col));
        // An extract hides nothing, and the list itself must stay unchanged.
        assertEquals("2 3 4 5 6 7 8 9", shownRows());
        for (int row = 0; row < LIST.length; row++)
            for (int col = 0; col < 3; col++)
                assertEquals(LIST[row][col], m_model.getText(row, col));
    }

    @Test
    public void aUniqueExtractToSomeColumnsListsEachOfTheirValuesOnce() throws Exception {
        m_model.setEntry(0, 4, "Sales");
        // Sales > 0 matches all eight records.
        m_model.setEntry(1, 4, ">0");
        m_model.setEntry(0, 6, "Region");
        m_model.getRange(0, 0, 8, 2).advancedFilter(m_model.getRange(0, 4, 1, 4), true, true, m_model.getRange(0, 6, 0, 6));
        String[] regions = {"Region", "East", "West", "North", ""};
        // Only the Region heading is in G1, so just that column is copied, each region once, in
        // order of first appearance; G5 stays empty.
        for (int row = 0; row < regions.length; row++)
            assertEquals(regions[row], m_model.getText(row, 6));
    }
}
