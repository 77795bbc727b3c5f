/*
 * setUp gives each test a fresh book model that stays locked until tearDown releases it, with
 * Parser assertions turned off as in ParserTest. One test checks that a data range created with a
 * query returns that same query as its default data set. The other checks that a second created
 * range is a different object and that the first keeps its starting row.
 */
package com.f1j.ss.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookModel;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.util.TrialSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Data ranges made through a book model's data range model. */
public class MatrixRangeModelImplTest {

    private BookModel m_model;

    @Before
    public void setUp() {
        // As in ParserTest: the empty resource tables give every function the same empty name.
        getClass().getClassLoader().setClassAssertionStatus("com.f1j.ss.matrix.Parser", false);
        TrialSwitch.off();
        m_model = BookModel.Factory.create();
        // The lock covers the whole test and is released in tearDown.
        m_model.getLock();
    }

    @After
    public void tearDown() {
        m_model.releaseLock();
        TrialSwitch.on();
    }

    @Test
    public void aCreatedDataRangeReadsItsQuery() throws Exception {
        DataQuery query = m_model.getDataSourceCollection().factory("sales", 5).getDataQueryCollection().factory("Sales");
        // assertSame requires the very query object passed in, not an equal one.
        assertSame(query, m_model.getDataRangeModel().createDataRange(0, 2, 1, 5, 4, query).getDefaultDataSet());
    }

    @Test
    public void aSecondCreatedDataRangeLeavesTheFirstInPlace() throws Exception {
        DataRangeModel ranges = m_model.getDataRangeModel();
        DataRange first = ranges.createDataRange(0, 2, 1, 5, 4, null);
        // The second range starts at 10, after the first's 2 to 5 in the same argument places.
        assertNotSame(first, ranges.createDataRange(0, 10, 1, 13, 4, null));
        // The first range's second argument, 2, is still its row1 after the second range is
        // created.
        assertEquals(2, first.getBounds().getRow1());
    }
}
