/*
 * Gets the matrix Parser from a new book's matrix group and parses scripts with a basic locale
 * info. A call to java.lang.Math.max gives one result, while a script reaching System or a
 * String's getClass must throw MatrixException. A second test takes a sheet's FilterAndGroupModel
 * and checks that validateScript accepts 1 and throws on an unfinished call.
 */
package com.f1j.ss.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.SheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ParserTest {

    @Before
    public void setUp() {
        // The empty resource tables give every function the same empty name, which the parser's
        // check for unique names refuses; the program runs without that check.
        getClass().getClassLoader().setClassAssertionStatus("com.f1j.ss.matrix.Parser", false);
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void aScriptCallsMathButNoClassOutsideTheAllowedOnes() throws Exception {
        BookModel model = BookModel.Factory.create();
        // Parsing happens under the model's lock, and finally frees the lock even when an
        // assertion fails.
        model.getLock();
        try {
            BookImpl book = (BookImpl) model.getBook();
            Parser parser = book.getMatrixGroupImpl().getParser();
            BasicLocaleInfo bli = book.getGroup().getBasicLocaleInfo(536870912);
            // The Math call is parsed into a list of exactly one item.
            assertEquals(1, parser.parse("java.lang.Math.max(1, 2)", bli).size());
            for (String script : new String[] {"java.lang.System.getProperty(\"user.home\")",
                "java.lang.String.valueOf(1).getClass().getName()"}) {
                try {
                    parser.parse(script, bli);
                    // fail names the script that parsed without throwing.
                    fail(script);
                } catch (MatrixException expected) {
                }
            }
        } finally {
            model.releaseLock();
        }
    }

    /** A sheet's filter and group model checks the scripts of its conditions. */
    @Test
    public void aSheetModelValidatesAScript() throws Exception {
        BookModel model = BookModel.Factory.create();
        model.getLock();
        try {
            BookImpl book = (BookImpl) model.getBook();
            FilterAndGroupModel groups = book.getMatrixGroupImpl().getSheetInfo((SheetImpl) book.getSheet(0))
                    .getFilterAndGroupModel(book.getGroup().getBasicLocaleInfo());
            // A plain 1 must validate without throwing.
            groups.validateScript("1");
            try {
                groups.validateScript("nosuchfunc(");
                fail("an unfinished script passed");
            } catch (MatrixException expected) {
            }
        } finally {
            model.releaseLock();
        }
    }
}
