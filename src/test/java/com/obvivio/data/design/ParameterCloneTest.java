/*
 * Checks that cloning an output or input parameter gives the clone its own field list. A field
 * added to the clone must not appear in the original, which keeps the one field it had before
 * cloning.
 */
package com.obvivio.data.design;

import static org.junit.Assert.assertEquals;

import java.util.Iterator;

import org.junit.Test;

public class ParameterCloneTest {

    @Test
    public void fieldAddedToOutputParameterCloneStaysOutOfOriginal() {
        OutputParameter original = new OutputParameter(false);
        original.addField(new OutputParameter(true));
        ((OutputParameter) original.clone()).addField(new OutputParameter(true));
        int count = 0;
        // The output parameter's fields are counted by walking its field iterator, since this test
        // reads no count getter for that type.
        for (Iterator i = original.getFieldIterator(); i.hasNext(); i.next())
            count++;
        assertEquals(1, count);
    }

    @Test
    public void fieldAddedToInputParameterCloneStaysOutOfOriginal() {
        InputParameter original = new InputParameter(false);
        original.addField(new InputParameter(true));
        ((InputParameter) original.clone()).addField(new InputParameter(true));
        assertEquals(1, original.getFieldCount());
    }
}
