/*
 * Puts four booleans into a BooleanValues column, then walks its iterator and checks both the
 * reported size and each value in order. The last two values are false, so the test shows that
 * false rows at the end are still counted and returned.
 */
package com.f1j.data.query.cache;

import static org.junit.Assert.assertEquals;

import com.f1j.data.query.CacheValue;
import com.f1j.data.query.FieldValue;
import com.f1j.ss.BookModel;
import com.f1j.util.QualifiedName;
import com.f1j.util.TrialSwitch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A cached boolean column gives back the values that were put into it.
 */
public class BooleanValuesTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private BookModel m_book;

    @Before
    public void setUp() throws Exception {
        TrialSwitch.off();
        m_book = BookModel.Factory.create();
    }

    @After
    public void tearDown() {
        TrialSwitch.on();
    }

    @Test
    public void iterationYieldsEveryStoredRowIncludingTrailingFalseValues() throws Exception {
        // The column is named "flag" qualified by the temporary folder's path, which the rule
        // deletes after the test.
        BooleanValues values = new BooleanValues(m_book.getBook().getGroup(),
                QualifiedName.create("flag", QualifiedName.create(m_folder.getRoot().getPath(), null)));
        values.put(CacheValue.createCacheValue(false));
        values.put(CacheValue.createCacheValue(true));
        values.put(CacheValue.createCacheValue(false));
        values.put(CacheValue.createCacheValue(false));

        List<Boolean> read = new ArrayList<>();
        // The raw Iterator yields Object, so each item is cast to FieldValue before getBoolean is
        // read.
        for (Iterator it = values.iterator(); it.hasNext();)
            read.add(((FieldValue) it.next()).getBoolean());
        // The size must be 4, counting the two false values at the end.
        assertEquals(4, values.getSize());
        assertEquals(java.util.Arrays.asList(false, true, false, false), read);
        // close runs only after the asserts pass, so a failing assert leaves the column unclosed.
        values.close();
    }
}
