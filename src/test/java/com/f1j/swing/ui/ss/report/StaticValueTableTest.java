/*
 * Checks how the static value table model handles its default flag. After a row above the old
 * default is deleted, marking a new row as default clears the old one. Reloading values that carry
 * no default leaves none set.
 */
package com.f1j.swing.ui.ss.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.f1j.ss.report.ParameterDefinition.SelectionValue;

import org.junit.Test;

/**
 * The static values of a parameter keep exactly one default through deletes and reloads.
 */
public class StaticValueTableTest {

    /**
     * Loads the values into a model with Default, Value and Display columns, then adds the model's
     * fake row.
     */
    private static StaticValueTable.StaticValueTableModel load(SelectionValue... values) {
        StaticValueTable.StaticValueTableModel model =
            new StaticValueTable.StaticValueTableModel(new String[] { "Default", "Value", "Display" });
        model.setSelectionValues(values);
        model.addFakeRow();
        return model;
    }

    /**
     * Returns one default flag per value from getSelectionValues. The two-element expected result
     * below shows that the fake row is not among them.
     */
    private static boolean[] defaults(StaticValueTable.StaticValueTableModel model) {
        SelectionValue[] values = model.getSelectionValues();
        boolean[] result = new boolean[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].isDefault();
        return result;
    }

    @Test
    public void aNewDefaultAfterDeletingARowAboveTheOldOneReplacesIt() {
        StaticValueTable.StaticValueTableModel model = load(new SelectionValue(false, null, "a"),
            new SelectionValue(false, null, "b"), new SelectionValue(true, null, "c"));
        // Removing a moves c, the default, from row 2 to row 1.
        model.removeRow(0);
        // Row 0 now holds b. Making it the default must clear c, which gives true, false.
        model.setDefaultRow(0);
        assertArrayEquals(new boolean[] { true, false }, defaults(model));
    }

    @Test
    public void valuesLoadedWithoutADefaultHaveNone() {
        // The first load carries a default, so the reload below must clear it.
        StaticValueTable.StaticValueTableModel model = load(new SelectionValue(true, null, "a"));
        model.setSelectionValues(new SelectionValue[] { new SelectionValue(false, null, "b") });
        assertFalse(model.isDefaultSet());
    }
}
