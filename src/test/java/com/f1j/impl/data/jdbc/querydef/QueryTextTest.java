/*
 * Checks two query-text parsers: ConditionParser puts the quoted column before a criterion and
 * keeps a trailing AND as typed, and StoredProcParser splits each call argument at the bar into
 * input and output names.
 */
package com.f1j.impl.data.jdbc.querydef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;

import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QueryTextTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void aCriterionEndingInAKeywordIsKeptAsTyped() throws Exception {
        ConditionParser parser = new ConditionParser(BookModel.Factory.create().getBook().getGroup());
        // The column text "X" in quotes goes before the criterion with no space between, giving
        // "X"> 5 AND.
        assertEquals("\"X\"> 5 AND", parser.parseCondition("> 5 AND", "\"X\"", Types.INTEGER));
    }

    @Test
    public void aStoredProcedureArgumentWithAnEmptyInputNameHasOnlyAnOutput() {
        // In ":a|x" the input is a; in ":|y" the input name is empty, so the input value is null
        // and only the output y remains.
        StoredProcParser.ParsedParameterInfo[] params = StoredProcParser.parse("{call proc(:a|x, :|y)}");
        assertEquals(2, params.length);
        assertEquals("a", params[0].getInputParameterValue());
        assertNull(params[1].getInputParameterValue());
        assertEquals("y", params[1].getOutputParameterValue());
    }
}
