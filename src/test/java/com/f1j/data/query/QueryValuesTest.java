/*
 * Each test works on a fresh book whose lock is taken in setUp and released in tearDown, with
 * TrialSwitch off meanwhile. The tests build literals, report parameters, CacheValue objects and
 * calculated fields directly and check their conversions, comparisons and parsing without running
 * a query.
 */
package com.f1j.data.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.f1j.ss.BookModel;
import com.f1j.ss.report.ReportParameter;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.TrialSwitch;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Values that queries bind and cache: parameter text read as numbers, cached field values
 * compared and shown, and calculated field expressions parsed when the field is made.
 */
public class QueryValuesTest {

    /**
     * Created and locked for each test; tearDown checks for null because setUp can throw before
     * the field is set.
     */
    private BookModel m_book;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_book = BookModel.Factory.create();
        m_book.getLock();
    }

    @After
    public void tearDown() {
        if (m_book != null)
            m_book.releaseLock();
        TrialSwitch.on();
    }

    @Test
    public void decimalTextOfALiteralOrAReportParameterReadsAsTheWholeNumber() throws Exception {
        // The literal is typed EDouble but given as text, so getDouble must parse all of "12.5",
        // giving 12.5 rather than 12.
        QueryInputLiteralImpl literal = new QueryInputLiteralImpl(m_book.getBook().getGroup(), "12.5",
                ReportParameter.EType.EDouble);
        assertEquals(12.5, literal.getDouble(), 0);
        // This parameter is declared EString, yet getValueNumber must still turn its text value
        // "12.5" into 12.5.
        ReportParameter parameter = m_book.getBook().getReportParameterCollection().factory("pRate", null,
                ReportParameter.EType.EString, "12.5", true, false, false, false, false, false);
        parameter.setValue("12.5");
        assertEquals(12.5, parameter.getValueNumber(), 0);
    }

    @Test
    public void cachedValuesCompareByValueAndTextMatchesOnlyText() {
        // A BigDecimal 0.1 and a double 0.1 must compare as equal (0), although the double is not
        // exactly one tenth.
        assertEquals(0, CacheValue.createCacheValue(new BigDecimal("0.1")).compare(CacheValue.createCacheValue(0.1)));
        // A float 0.1 widened to double would print as 0.10000000149011612; the cached value must
        // still show "0.1".
        assertEquals("0.1", CacheValue.createCacheValue(0.1f).getString(null));
        // Text "5" and the number 5 are different values, and so are the text "null" and the value
        // made with no argument.
        assertFalse(CacheValue.createCacheValue("5").equals(CacheValue.createCacheValue(5)));
        assertFalse(CacheValue.createCacheValue("null").equals(CacheValue.createCacheValue()));
        // Resetting a text value with a null buffer leaves it with empty text.
        CacheValue text = CacheValue.resetCacheValue(CacheValue.createCacheValue("North"), (com.f1j.util.CharBuffer) null);
        assertEquals("", text.getString(null));
    }

    @Test
    public void cachedTextComparesWithAnyDateAsWithACachedDate() {
        // 86400000 milliseconds is one day after the epoch.
        CacheValue date = CacheValue.createCacheDateValue(86400000L);
        // The proxy answers getString with the cached date's text and isDate with true, and every
        // other method with Boolean.FALSE, so it is a date FieldValue that is not a CacheValue.
        FieldValue other = (FieldValue) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { FieldValue.class }, (proxy, method, args) -> method.getName().equals("getString")
                        ? date.getString(null) : method.getName().equals("isDate") ? Boolean.TRUE : Boolean.FALSE);
        CacheValue text = CacheValue.createCacheValue(date.getString(null));
        // Comparing the text with the cached date and with the proxy (through the overload that
        // takes a group) must give the same result.
        assertEquals(text.compare((FieldValue) date), text.compare(other, m_book.getBook().getGroup()));
    }

    @Test
    public void anExpressionThatDoesNotParseMakesNoField() throws Exception {
        // As in ParserTest: the empty resource tables give every function the same empty name.
        getClass().getClassLoader().setClassAssertionStatus("com.f1j.ss.matrix.Parser", false);
        DataQueryImpl query = (DataQueryImpl) m_book.getDataSourceCollection().factory("sales", 5)
            .getDataQueryCollection().factory("Sales");
        BasicLocaleInfo bli = m_book.getBook().getGroup().getBasicLocaleInfo();
        try {
            // "1+(" has an unclosed bracket, so addField must throw; the catch takes any
            // Exception, and fail runs only if nothing was thrown.
            query.getCalculatedFields().addField("Bad", "1+(", bli);
            fail("a field was made of an expression that does not parse");
        } catch (Exception e) {
        }
        // A failed parse must leave no field behind under that name.
        assertNull(query.findCalculatedField("Bad"));

        query.getCalculatedFields().addField("Sum", "1+2", bli);
        // The expression comes back formatted as "1 + 2", and renaming returns the field under its
        // new name with the expression unchanged.
        assertEquals("1 + 2", query.renameCalculatedField("Sum", "Total").getExpression());
    }
}
