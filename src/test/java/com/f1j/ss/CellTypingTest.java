package com.f1j.ss;

import static org.junit.Assert.assertEquals;

import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Entries typed into a workbook component's cells: the first key starts the edit, the edit bar's
 * editor takes the rest, and ending the edit enters it.
 */
public class CellTypingTest {

    @Before
    public void trialOff() {
        TrialSwitch.off();
    }

    @After
    public void trialOn() {
        TrialSwitch.on();
    }

    private static void type(JBook jBook, int row, String text) throws Exception {
        jBook.setActiveCell(row, 0);
        Controller controller = jBook.getSSController();
        jBook.getLock();
        try {
            controller.keyTyped(null, text.charAt(0));
            controller.getCellEditInfo().getCurCellEdit().replaceSelection(text.substring(1));
            controller.endEdit(true, false);
        } finally {
            jBook.releaseLock();
        }
    }

    @Test
    public void aTypedValueAndFormulaAreStored() throws Exception {
        JBook jBook = new JBook();
        jBook.getLock();
        try {
            // The edit bar that the view makes when it is laid out on screen.
            new EditBar(jBook.getSSController());
        } finally {
            jBook.releaseLock();
        }
        type(jBook, 0, "12");
        type(jBook, 1, "=A1*2+1");
        assertEquals("12", jBook.getEntry(0, 0));
        assertEquals("=A1*2+1", jBook.getEntry(1, 0));
        assertEquals(25, jBook.getNumber(1, 0), 0);
        type(jBook, 2, "(12");
        assertEquals("(12", jBook.getEntry(2, 0));
    }
}
