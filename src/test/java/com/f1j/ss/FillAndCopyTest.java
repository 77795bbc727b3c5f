/*
 * Sets formulas in a fresh book, fills them right and down, and copies single cells into ranges,
 * checking each resulting entry's text. A second test cuts a middle square out of a TArea and
 * checks the strips that remain.
 */
package com.f1j.ss;

import static org.junit.Assert.assertEquals;

import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fill right and down and copyRange within a book: a copied formula's relative references keep
 * their distance from its cell, and formulas that refer to the source stay where they point.
 */
public class FillAndCopyTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void relativeReferencesMoveFromSourceToDestination() throws Exception {
        BookModel model = BookModel.Factory.create();
        // Arguments are row then column: K1 gets "=J1+1", N1 gets "=$J$1*J1", and A6 gets "=K1*2".
        model.setEntry(0, 10, "=J1+1");
        model.setEntry(0, 13, "=$J$1*J1");
        model.setEntry(5, 0, "=K1*2");
        model.setSelection(0, 10, 0, 12);
        // Filling K1:M1 right moves the relative J1 one column for each cell: L1 gets K1 and M1
        // gets L1.
        model.editCopyRight();
        assertEquals("=K1+1", model.getEntry(0, 11));
        assertEquals("=L1+1", model.getEntry(0, 12));
        model.setSelection(0, 13, 2, 13);
        // Filling N1:N3 down keeps the absolute $J$1 and moves J1 one row for each cell.
        model.editCopyDown();
        assertEquals("=$J$1*J2", model.getEntry(1, 13));
        assertEquals("=$J$1*J3", model.getEntry(2, 13));
        model.setEntry(1, 0, "=A1*10");
        // The destination comes first, then the source book and area, so A2's "=A1*10" is copied
        // to B2 as "=B1*10".
        model.copyRange(1, 1, 1, 1, model, 1, 0, 1, 0);
        assertEquals("=B1*10", model.getEntry(1, 1));
        // A one-cell source copied onto two cells fills each of them, giving C1 and D1.
        model.copyRange(1, 2, 1, 3, model, 1, 0, 1, 0);
        assertEquals("=C1*10", model.getEntry(1, 2));
        assertEquals("=D1*10", model.getEntry(1, 3));
        // A6 refers to K1, the fill's source, and it is unchanged.
        assertEquals("=K1*2", model.getEntry(5, 0));
    }

    @Test
    public void subtractingTheMiddleKeepsTheStripsOnAllFourSides() {
        // A 10 by 10 area minus the square from 3 to 5 leaves four pieces: the first covers rows 0
        // to 2 and the last rows 6 to 9.
        TArea[] pieces = new TArea(0, 0, 9, 9).subtract(new TArea(3, 3, 5, 5));
        assertEquals(4, pieces.length);
        assertEquals(2, pieces[0].getRow2());
        assertEquals(6, pieces[3].getRow1());
        assertEquals(9, pieces[3].getRow2());
    }
}
