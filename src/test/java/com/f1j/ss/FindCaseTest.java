package com.f1j.ss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Case in find and replace, SEARCH and criteria: it counts only where kMatchCase asks for it.
 */
public class FindCaseTest {
    private BookModel m_model;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_model = BookModel.Factory.create();
        m_model.setEntry(0, 0, "Fruit");
        m_model.setEntry(1, 0, "Apple");
        m_model.setEntry(2, 0, "apple pie");
        m_model.setEntry(3, 0, "APPLE");
        m_model.setEntry(4, 0, "pear");
        m_model.setSelection(1, 0, 4, 0);
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    /** Returns the rows that a search from the last row of the selection finds, in order. */
    private String found(int flags) throws Exception {
        m_model.setActiveCell(4, 0);
        String rows = "";
        for (FindReplaceInfo info = m_model.findNext("apple", flags); info != null && info.getRow() != 4;
                info = m_model.findNext("apple", flags, info)) {
            if (rows.contains(" " + info.getRow()))
                break;
            rows += " " + info.getRow();
        }
        return rows;
    }

    @Test
    public void caseCountsOnlyWhenAskedFor() throws Exception {
        assertEquals(" 1 2 3", found(0));
        assertEquals(" 2", found(FindReplaceInfo.kMatchCase));
        m_model.setActiveCell(4, 0);
        assertNull(m_model.findNext("APPLE PIE", FindReplaceInfo.kMatchCase));

        m_model.setEntry(0, 4, "Fruit");
        m_model.setEntry(1, 4, "app*");
        m_model.setFormula(0, 2, "DCOUNTA(A1:A5,1,E1:E2)");
        m_model.setFormula(1, 2, "SEARCH(\"B\",\"abc\")");
        assertEquals(3, m_model.getNumber(0, 2), 0);
        assertEquals(2, m_model.getNumber(1, 2), 0);

        m_model.setActiveCell(1, 0);
        FindReplaceInfo info = m_model.findNext("apple", 0);
        m_model.replace("apple", "pear", FindReplaceInfo.kReplaceAll, info);
        assertEquals("pear", m_model.getText(1, 0));
        assertEquals("pear pie", m_model.getText(2, 0));
        assertEquals("pear", m_model.getText(3, 0));
    }

    @Test
    public void aWildcardReplaceTakesTheWholeMatch() throws Exception {
        m_model.setActiveCell(2, 0);
        FindReplaceInfo info = m_model.findNext("a*e", 0);
        m_model.replace("a*e", "fig", FindReplaceInfo.kReplaceAll, info);
        assertEquals("fig pie", m_model.getText(2, 0));
    }
}
