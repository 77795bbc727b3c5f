/*
 * Checks that a new book's first sheet has a non-empty code name, and that after two more sheets
 * are inserted all three sheet names are non-empty and unlike each other. It also checks that a
 * number, a text and a formula set on the book read back. A second test checks that a sheet
 * deletion the book refuses throws InvalidArgumentException and removes nothing. setUp turns the
 * trial switch off before each test, and tearDown turns it back on.
 */
package com.f1j.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.f1j.util.InvalidArgumentException;
import com.f1j.util.TrialSwitch;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NewBookTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void newBookHasDistinctSheetNamesAndKeepsValues() throws Exception {
        BookModel model = BookModel.Factory.create();
        assertFalse(model.getBook().getSheet(0).getCodeName().isEmpty());
        model.insertSheets(1, 2);
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < model.getNumSheets(); i++) {
            assertFalse(model.getSheetName(i).isEmpty());
            names.add(model.getSheetName(i));
        }
        // The set drops duplicates, so any two sheets sharing a name would bring this count below
        // 3.
        assertEquals(3, names.size());
        model.setNumber(0, 0, 0, 2.5);
        model.setText(0, 1, 0, "text");
        model.setFormula(0, 2, 0, "A1*4");
        // A1 holds 2.5 and the formula in A3 is A1*4, so the value is exactly 10 and the delta can
        // be 0.
        assertEquals(10, model.getNumber(0, 2, 0), 0);
        assertEquals("text", model.getText(0, 1, 0));
    }

    /** A sheet range running past the last sheet is refused and leaves every sheet in place. */
    @Test
    public void deletingSheetsPastTheLastSheetIsRefused() throws Exception {
        BookModel model = BookModel.Factory.create();
        model.insertSheets(1, 2);
        // The lock is taken before Book is called directly, and released in finally so that a
        // failed assertion still frees it.
        model.getLock();
        try {
            model.getBook().deleteSheets(2, 2);
            fail();
        } catch (InvalidArgumentException e) {
            // The book still has its three sheets, so the refusal came before any sheet was
            // removed.
            assertEquals(3, model.getBook().getSheetCount());
        } finally {
            model.releaseLock();
        }
    }
}
