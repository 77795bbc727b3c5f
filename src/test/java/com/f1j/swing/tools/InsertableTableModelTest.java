package com.f1j.swing.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InsertableTableModelTest {

    /** Rows added after all rows went, hidden ones among them, are all shown. */
    @Test
    public void removingAllRowsForgetsTheHiddenRows() {
        InsertableTableModel model = new InsertableTableModel();
        model.addColumn("A", new Object[] {"a0", "a1", "a2"});
        model.hideRow(1);
        model.removeAllRows();
        assertEquals(0, model.getRowCount());
        model.addRow(new Object[] {"b0"});
        model.addRow(new Object[] {"b1"});
        assertEquals("b1", model.getValueAt(1, 0));
    }
}
