/*
 * Builds a pivot at F1 over a nine-row sales list in A1:C9 and reads its body back as text. The
 * tests check the sums, sorting by label, by sum and by average, refreshing after edits, and round
 * trips through files of type 11 and 19. Each test starts from a fresh BookModel and calls pivot()
 * first, because that helper both writes the list and places Region, Product and Sales in the row,
 * column and data areas. Expected strings come from rows(), so any change to the pivot's position
 * or size must be matched there. TrialSwitch is turned off before each test and back on after it.
 */
package com.f1j.ss.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.ss.BookModel;
import com.f1j.util.InvalidDataException;
import com.f1j.util.TrialSwitch;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A pivot range built over a list: refreshed after a change, sorted, saved as an Excel 97 and an
 * Open XML file, and left working by a change that is refused.
 */
public class PivotRangeTest {

    /**
     * A fresh folder for each test holds the written files, and JUnit removes it afterwards.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * A header row and eight records. East Apples appears twice (10 and 5) and West Apples twice
     * (30 and 1), so the pivot must add them rather than show one entry.
     */
    private static final String[][] LIST = {
        {"Region", "Product", "Sales"}, {"East", "Apples", "10"}, {"East", "Pears", "20"},
        {"West", "Apples", "30"}, {"West", "Pears", "40"}, {"East", "Apples", "5"},
        {"North", "Pears", "7"}, {"West", "Apples", "1"}, {"North", "Apples", "2"}};

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        // Restored after each test so the switch is on again for whatever runs next.
        TrialSwitch.on();
    }

    /** The pivot's rows from its row labels down to the grand total, columns F to I. */
    private static String rows(BookModel model) throws Exception {
        StringBuilder text = new StringBuilder();
        // Rows 2 to 5 hold the three region rows and the grand-total row; pivot rows 0 and 1 are
        // not compared. Columns 5 to 8 are F to I: the label, Apples, Pears and the row total.
        // Before any edit, the East row reads East|15|20|35.
        for (int row = 2; row <= 5; row++) {
            for (int col = 5; col <= 8; col++)
                text.append(model.getFormattedText(row, col)).append(col < 8 ? "|" : "\n");
        }
        return text.toString();
    }

    /** The list in A1:C9 with a pivot at F1: Region in rows, Product in columns, Sum of Sales. */
    private static PivotRange pivot(BookModel model) throws Exception {
        // Row 0 of LIST is the header, so the list fills A1:C9 and its header texts become the
        // field names looked up below.
        for (int row = 0; row < LIST.length; row++)
            for (int col = 0; col < 3; col++)
                model.setEntry(row, col, LIST[row][col]);
        // A1:C9 is selected before the definition is fetched, the order every test here follows
        // when it wants a definition.
        model.setSelection(0, 0, 8, 2);
        PivotRangeModel pivots = model.getPivotRangeModel();
        PivotRangeDef def = pivots.getPivotRangeDef();
        def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);
        // Sheet 0, row 0, column 5 puts the pivot's top-left corner at F1, which is why rows()
        // reads from column 5.
        def.setLocation(model.getBook().getSheet(0), 0, 5);
        PivotRange pivot = pivots.applyPivotRangeDef(def);
        // Fields are looked up by the list's header text, so renaming a header in LIST breaks
        // these lookups.
        pivot.getArea(PivotRange.EArea.row).addField(pivot.getField("Region"));
        pivot.getArea(PivotRange.EArea.column).addField(pivot.getField("Product"));
        pivot.getArea(PivotRange.EArea.data).addField(pivot.getField("Sales"));
        return pivot;
    }

    @Test
    public void sumsSalesByRegionAndProductRefreshesAndSavesAsXlsAndXlsx() throws Exception {
        BookModel model = BookModel.Factory.create();
        PivotRange pivot = pivot(model);

        // East Apples is 10+5=15, Pears 20, total 35. North is 2, 7, 9. West Apples is 30+1=31,
        // Pears 40, total 71. The last line holds the column totals 48, 67 and 115 under an empty
        // label.
        assertEquals("East|15|20|35\nNorth|2|7|9\nWest|31|40|71\n|48|67|115\n", rows(model));

        // Row 1, column 2 is East's first Apples sale, 10, now 100. After pivot.refresh(), East
        // Apples becomes 105, East 125, Apples 138 and the grand total 205.
        model.setEntry(1, 2, "100");
        pivot.refresh();
        String refreshed = "East|105|20|125\nNorth|2|7|9\nWest|31|40|71\n|138|67|205\n";
        assertEquals(refreshed, rows(model));

        // Type 11 is written as pivot.xls and 19 as pivot.xlsx. Each file is read into a new
        // model, which must hold one pivot with the refreshed numbers and Product still in the
        // column area.
        for (short type : new short[] {11, 19}) {
            File file = new File(m_folder.getRoot(), type == 11 ? "pivot.xls" : "pivot.xlsx");
            model.write(file.getPath(), type);
            BookModel back = BookModel.Factory.create();
            back.read(file.getPath());
            assertEquals(1, back.getBook().getSheet(0).getPivotRangeCount());
            assertEquals(refreshed, rows(back));
            PivotRange read = back.getBook().getSheet(0).getPivotRange(0);
            assertEquals("Product", read.getArea(PivotRange.EArea.column).getField(0).getName());
        }
    }

    @Test
    public void sortsTheRegionsDescendingAndBySumOfSalesAlsoReadFromXlsx() throws Exception {
        BookModel model = BookModel.Factory.create();
        Field region = pivot(model).getField("Region");
        FieldSettings settings = region.getFieldSettings();
        settings.setAutoSortOption(FieldSettings.EAutoSortOption.eDescending);
        region.setFieldSettings(settings);
        // Descending by label gives West, North, East.
        assertEquals("West|31|40|71\nNorth|2|7|9\nEast|15|20|35\n|48|67|115\n", rows(model));

        // the summary's name, as the empty resource tables give it
        settings.setAutoSortField("Sales");
        // The same settings object, now holding both the descending option and a sort field, is
        // applied again. The regions then order by their totals 71, 35 and 9 instead of by name,
        // so North and East swap.
        region.setFieldSettings(settings);
        assertEquals("West|31|40|71\nEast|15|20|35\nNorth|2|7|9\n|48|67|115\n", rows(model));

        // read back from .xlsx, the sort by the summary still orders a refresh
        File file = new File(m_folder.getRoot(), "sorted.xlsx");
        model.write(file.getPath(), (short) 19);
        BookModel back = BookModel.Factory.create();
        back.read(file.getPath());
        // After the read, East's first Apples sale becomes 100 and the refresh lifts East to 125,
        // above West's 71. East moving to the top shows the sort by sum survived the file.
        back.setEntry(1, 2, "100");
        back.getBook().getSheet(0).getPivotRange(0).refresh();
        assertEquals("East|105|20|125\nWest|31|40|71\nNorth|2|7|9\n|138|67|205\n", rows(back));
    }

    @Test
    public void sortsTheRegionsByAverageOfSales() throws Exception {
        BookModel model = BookModel.Factory.create();
        PivotRange pivot = pivot(model);
        // North's sum lies between East's and West's, its average above both
        model.setEntry(8, 2, "50");
        Field sales = pivot.getArea(PivotRange.EArea.data).getField(0);
        SummaryFieldSettings average = sales.getSummaryFieldSettings();
        average.setFunction(BaseFieldSettings.EFunctionType.eAverage);
        average.setName("Average");
        sales.setSummaryFieldSettings(average);
        // The averages are East (10, 20, 5) 11.67, West (30, 40, 1) 23.67 and North (50, 7) 28.5.
        // An ascending sort by sum would give East, North, West, so East, West, North after the
        // refresh proves the sort uses the average.
        pivot.refresh();
        Field region = pivot.getField("Region");
        FieldSettings settings = region.getFieldSettings();
        settings.setAutoSortOption(FieldSettings.EAutoSortOption.eAscending);
        // The sort field is the data field's own name, taken after the rename rather than written
        // out.
        settings.setAutoSortField(sales.getName());
        region.setFieldSettings(settings);
        String order = "";
        // Rows 2 to 4 of column F hold the three region labels; the total row below them is left
        // out.
        for (int row = 2; row <= 4; row++)
            order += model.getFormattedText(row, 5) + " ";
        assertEquals("East West North ", order);
    }

    @Test
    public void keepsTheAfternoonTimesOfADateFieldReadFromXlsx() throws Exception {
        BookModel model = BookModel.Factory.create();
        String[] entries = {"When", "Sales", "1/2/2020 15:30", "10", "1/3/2020 9:15", "20"};
        // Entries fill two columns: i / 2 gives the row and i % 2 the column, so When lands in
        // A1:A3 and Sales in B1:B3.
        for (int i = 0; i < entries.length; i++)
            model.setEntry(i / 2, i % 2, entries[i]);
        com.f1j.ss.CellFormat format = model.getCellFormat(0, 9, 9, 0, 9, 9);
        format.number().setCustomFormat("m/d/yyyy h:mm");
        // The custom format with hours and minutes goes on the two When entries in A2:A3.
        model.setCellFormat(format, 0, 1, 0, 0, 2, 0);
        model.setSelection(0, 0, 2, 1);
        PivotRangeModel pivots = model.getPivotRangeModel();
        PivotRangeDef def = pivots.getPivotRangeDef();
        def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);
        def.setLocation(model.getBook().getSheet(0), 0, 5);
        PivotRange pivot = pivots.applyPivotRangeDef(def);
        pivot.getArea(PivotRange.EArea.row).addField(pivot.getField("When"));
        pivot.getArea(PivotRange.EArea.data).addField(pivot.getField("Sales"));
        File file = new File(m_folder.getRoot(), "dates.xlsx");
        model.write(file.getPath(), (short) 19);

        // sorting the read pivot lays its items out again from the cache read from the file
        BookModel back = BookModel.Factory.create();
        back.read(file.getPath());
        Field when = back.getBook().getSheet(0).getPivotRange(0).getField("When");
        FieldSettings settings = when.getFieldSettings();
        settings.setAutoSortOption(FieldSettings.EAutoSortOption.eDescending);
        when.setFieldSettings(settings);
        // The later entry, at 9:15, comes first in descending order. The 15:30 item keeps its
        // afternoon hour in its text after the read and the new layout.
        assertEquals("1/3/2020 9:15", back.getFormattedText(2, 5));
        assertEquals("1/2/2020 15:30", back.getFormattedText(3, 5));
    }

    @Test
    public void aRefusedChangeLeavesAPivotThatSavesAndRefreshes() throws Exception {
        BookModel model = BookModel.Factory.create();
        pivot(model);
        // F3, a cell inside the pivot, is selected before the definition is fetched, so the edit
        // below is a change to that pivot.
        model.setSelection(2, 5, 2, 5);
        PivotRangeDef def = model.getPivotRangeModel().getPivotRangeDef();
        // Z100 holds no data, so applying this definition must throw InvalidDataException.
        def.getDataSourceInfo().setList("$Z$100");
        try {
            model.getPivotRangeModel().applyPivotRangeDef(def);
            fail("a list without data was applied");
        } catch (InvalidDataException expected) {
        }
        // After the refusal, writing and then refreshing must still work, and the refresh gives
        // the same East 105 numbers as the first test.
        model.write(new File(m_folder.getRoot(), "refused.xlsx").getPath(), (short) 19);
        model.setEntry(1, 2, "100");
        model.getBook().getSheet(0).getPivotRange(0).refresh();
        assertEquals("East|105|20|125\nNorth|2|7|9\nWest|31|40|71\n|138|67|205\n", rows(model));
    }

    /**
     * The timeout fails the test after ten seconds instead of letting a search for a free default
     * name run on.
     */
    @Test(timeout = 10000)
    public void aDefaultNameIsOneNoPivotOnTheSheetHas() throws Exception {
        BookModel model = BookModel.Factory.create();
        pivot(model);
        model.setSelection(0, 0, 8, 2);
        PivotRangeDef def = model.getPivotRangeModel().getPivotRangeDef();
        def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);
        // The second pivot goes at M1 (row 0, column 12) over the same list, so the sheet now
        // holds two pivots.
        def.setLocation(model.getBook().getSheet(0), 0, 12);
        PivotRangeImpl second = PivotRangeImpl.fromAPI(model.getPivotRangeModel().applyPivotRangeDef(def));
        // The lock is held only around the name lookup.
        second.getLock();
        // No pivot on the sheet, the second one included, may already carry the default name it
        // reports.
        assertNull(second.getSheet().getPivotRangeImpl(second.getDefaultName()));
        second.releaseLock();
    }

    @Test
    public void aListWhoseNameIsGoneReadsAsNoListAndSavesAsXlsx() throws Exception {
        BookModel model = BookModel.Factory.create();
        pivot(model);
        // The defined name covers the same A1:C9 list. The pivot is pointed at it by name before
        // the name is deleted, so the saved pivot refers to a list name that no longer exists.
        model.setDefinedName("Data", "$A$1:$C$9");
        model.setSelection(2, 5, 2, 5);
        PivotRangeDef def = model.getPivotRangeModel().getPivotRangeDef();
        def.getDataSourceInfo().setList("Data");
        model.getPivotRangeModel().applyPivotRangeDef(def);
        model.deleteDefinedName("Data");
        File file = new File(m_folder.getRoot(), "named.xls");
        model.write(file.getPath(), (short) 11);
        BookModel back = BookModel.Factory.create();
        back.read(file.getPath());
        back.setSelection(2, 5, 2, 5);
        // Read back from the .xls file, the pivot's list string is empty, and the .xlsx write
        // after it must not throw.
        assertEquals("", back.getPivotRangeModel().getPivotRangeDef().getDataSourceInfo().getListString());
        back.write(new File(m_folder.getRoot(), "named.xlsx").getPath(), (short) 19);
    }

    @Test
    public void aDeletedCalculatedFieldSaysItIsDeleted() throws Exception {
        BookModel model = BookModel.Factory.create();
        PivotRange pivot = pivot(model);
        // The field object returned when the calculated field is added must report itself deleted
        // once that field is removed by name.
        Field twice = pivot.addCalculatedField("Twice", "=Sales*2");
        pivot.deleteCalculatedField("Twice");
        assertTrue(twice.isDeleted());
    }
}
