/*
 * Checks number formatting through a book and through ValueFormat directly. An empty cell with the
 * 0.00 format shows no text, while the number 3 under that format shows 3.00. A FormatBuffer
 * reused from an accounting format to General keeps only the second text, with no leftover padding
 * spaces or fill character. Locale info built for en gives $, and for the UK gives £.
 */
package com.f1j.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.ss.BookModel;
import com.f1j.ss.CellFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Values shown through number formats: an empty value shows no text, a reused buffer keeps
 * nothing of the value shown before, and a locale without a currency shows the dollar sign.
 */
public class ValueFormatTest {

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void formatsShowTheirValuesAlone() throws Exception {
        BookModel model = BookModel.Factory.create();
        CellFormat format = model.getCellFormat(9, 9, 9, 9);
        format.number().setCustomFormat("0.00");
        // The format is applied to cells (0,0) through (1,0), but only (1,0) receives a number.
        model.setCellFormat(format, 0, 0, 1, 0);
        model.setNumber(1, 0, 3);
        assertEquals("", model.getFormattedText(0, 0));
        assertEquals("3.00", model.getFormattedText(1, 0));

        Group group = model.getBook().getGroup();
        BasicLocaleInfo localeInfo = group.getBasicLocaleInfo();
        ValueFormat accounting = new ValueFormat();
        ValueFormat general = new ValueFormat();
        FormatBuffer buffer = new FormatBuffer();
        // The parse and format calls run while holding the book's lock.
        model.getLock();
        try {
            // The asterisk adds a repeated fill character and the underscore adds a padding space,
            // which sets the buffer state that the General call must then clear.
            assertTrue(accounting.parse(group, new CharBuffer("* #,##0.00_)"), null, localeInfo));
            assertTrue(general.parse(group, new CharBuffer("General"), null, localeInfo));
            accounting.format(group, new Value(Value.eNumber, 3), buffer);
            // This writes into the same buffer the accounting call just used.
            general.format(group, new Value(Value.eText, new CharBuffer("fig")), buffer);
        } finally {
            model.releaseLock();
        }
        assertEquals("fig", buffer.toString());
        assertEquals(0, buffer.getSpaceCharCount());
        assertEquals(0, buffer.m_cFillChar);

        assertEquals("$", new BasicLocaleInfo(null, 9, 9, new java.util.Locale("en")).m_stCurrencySymbol.toString());
        assertEquals("£", new BasicLocaleInfo(null, 2057, 2057, java.util.Locale.UK).m_stCurrencySymbol.toString());
    }
}
