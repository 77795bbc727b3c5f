package com.f1j.ss.pivot;

import static org.junit.Assert.assertEquals;

import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A pivot range built over a list, refreshed after a change and saved as an Excel 97 file.
 */
public class PivotRangeTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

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
        TrialSwitch.on();
    }

    /** The pivot's rows from its row labels down to the grand total, columns F to I. */
    private static String rows(BookModel model) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int row = 2; row <= 5; row++) {
            for (int col = 5; col <= 8; col++)
                text.append(model.getFormattedText(row, col)).append(col < 8 ? "|" : "\n");
        }
        return text.toString();
    }

    @Test
    public void sumsSalesByRegionAndProductRefreshesAndSavesAsXls() throws Exception {
        BookModel model = BookModel.Factory.create();
        for (int row = 0; row < LIST.length; row++)
            for (int col = 0; col < 3; col++)
                model.setEntry(row, col, LIST[row][col]);
        model.setSelection(0, 0, 8, 2);
        PivotRangeModel pivots = model.getPivotRangeModel();
        PivotRangeDef def = pivots.getPivotRangeDef();
        def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);
        def.setLocation(model.getBook().getSheet(0), 0, 5);
        PivotRange pivot = pivots.applyPivotRangeDef(def);
        pivot.getArea(PivotRange.EArea.row).addField(pivot.getField("Region"));
        pivot.getArea(PivotRange.EArea.column).addField(pivot.getField("Product"));
        pivot.getArea(PivotRange.EArea.data).addField(pivot.getField("Sales"));

        assertEquals("East|15|20|35\nNorth|2|7|9\nWest|31|40|71\n|48|67|115\n", rows(model));

        model.setEntry(1, 2, "100");
        pivot.refresh();
        String refreshed = "East|105|20|125\nNorth|2|7|9\nWest|31|40|71\n|138|67|205\n";
        assertEquals(refreshed, rows(model));

        File file = new File(m_folder.getRoot(), "pivot.xls");
        model.write(file.getPath(), (short) 11);
        BookModel back = BookModel.Factory.create();
        back.read(file.getPath());
        assertEquals(1, back.getBook().getSheet(0).getPivotRangeCount());
        assertEquals(refreshed, rows(back));
    }
}
