/*
 * Runs JDBC queries on a sales table in a PostgreSQL database and checks that data ranges, a
 * pivot, saved copies, undo and redo, transactions and the source's connection handling all follow
 * the query's rows. Before each test, setUp rebuilds the table with two rows and makes a new
 * locked book. bindQuery then adds a JDBC source, a query and a data range at B2, and most tests
 * refresh the source collection to pull the rows in.
 */
package com.f1j.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.source.JDBC;
import com.f1j.ss.BookModel;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.Document;
import com.f1j.ss.DocumentType;
import com.f1j.ss.UndoableEdit;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeDef;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.util.InvalidDataException;
import com.f1j.util.TrialSwitch;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A JDBC query fills a data range from PostgreSQL, as .ci/run starts it; without a server there
 * the tests are skipped.
 */
public class JdbcDataRangeTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private Connection m_connection;
    private BookModel m_book;

    @Before
    public void setUp() throws Exception {
        // This must come first: without a server the test is skipped here, before any statement
        // runs.
        m_connection = TestDatabase.connect();
        try (Statement statement = m_connection.createStatement()) {
            // Dropping and recreating the table gives each test the same two rows, whatever
            // earlier tests inserted.
            statement.execute("drop table if exists sales");
            statement.execute("create table sales (id integer, region varchar(20), amount numeric(10,2))");
        }
        insert(1, "North", 100.5);
        insert(2, "South", 200.25);
        TrialSwitch.off();
        m_book = BookModel.Factory.create();
        m_book.getLock();
    }

    @After
    public void tearDown() throws Exception {
        // Each field is checked for null because setUp may stop partway, for instance when the
        // connection skips the test.
        if (m_book != null)
            m_book.releaseLock();
        TrialSwitch.on();
        if (m_connection != null)
            m_connection.close();
    }

    private void insert(int id, String region, double amount) throws SQLException {
        try (PreparedStatement statement = m_connection.prepareStatement("insert into sales values (?, ?, ?)")) {
            statement.setInt(1, id);
            statement.setString(2, region);
            statement.setDouble(3, amount);
            statement.executeUpdate();
        }
    }

    /** A query on a new JDBC source, with a data range at B2. */
    private DataSourceCollection bindQuery(String sql) throws Exception {
        DataSourceCollection sources = m_book.getDataSourceCollection();
        JDBC source = (JDBC) sources.factory("DB1", 0);
        source.set("org.postgresql.Driver", TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD, true);
        JdbcQuery query = (JdbcQuery) source.getDataQueryCollection().factory("Sales");
        query.setQuery(sql, false);
        DataRangeCollection ranges = m_book.getDataRangeCollection(0);
        // The range's top-left cell is row 1, column 1, and a record's fields go to columns 1 to 3
        // in select order.
        ranges.setDataQuery(ranges.factory("Range1", 1, 1), query);
        return sources;
    }

    @Test
    public void aSecondRefreshShowsAnInsertedRow() throws Exception {
        DataSourceCollection sources = bindQuery("select * from sales order by id");
        // After the first refresh, rows 1 and 2 hold the two records and row 3 is empty.
        sources.refresh();
        assertEquals("South", m_book.getText(2, 2));
        assertEquals(200.25, m_book.getNumber(2, 3), 0);
        assertEquals("", m_book.getText(3, 2));

        insert(3, "East", 300);
        // A second refresh runs the query again and the range grows to take the new third row.
        sources.refresh();
        assertEquals("East", m_book.getText(3, 2));
        assertEquals(300, m_book.getNumber(3, 3), 0);
    }

    @Test
    public void aQueryOnAMissingTableReportsTheDatabaseError() throws Exception {
        DataSourceCollection sources = bindQuery("select * from no_such_table");
        try {
            sources.refresh();
            fail("the refresh ran a query on a missing table");
        } catch (Exception e) {
            // The refresh may wrap the driver's error, so the loop walks the cause chain to the
            // first SQLException.
            Throwable cause = e;
            while (cause != null && !(cause instanceof SQLException))
                cause = cause.getCause();
            // The database's own message must name the missing table.
            assertTrue("not the database's error: " + e, cause != null && cause.getMessage().contains("no_such_table"));
        }
    }

    @Test
    public void aBookWithQueriesSavesAsAReportViewFromItsCopy() throws Exception {
        DataSourceCollection sources = bindQuery("select * from sales order by id");
        // A second query, which the copy of the first looks at while it is made.
        ((JdbcQuery) sources.get()[0].getDataQueryCollection().factory("Regions")).setQuery("select region from sales", false);
        sources.refresh();
        // The copy is saved as an Excel 97 report view into this file and read into a new book,
        // whose cells must keep the refreshed values.
        File file = new File(m_folder.getRoot(), "view.xls");
        ((BookModelImpl) m_book).getBook().getDocument().fileSaveCopyAs(file, DocumentType.EXCEL_97_REPORT_VIEW, null);

        BookModel read = BookModel.Factory.create(new Document(null, file, null).getBook());
        assertEquals("South", read.getText(2, 2));
        assertEquals(200.25, read.getNumber(2, 3), 0);
    }

    @Test
    public void aMapperOfAQueryWithNoColumnsReadsBackWithTheQuery() throws Exception {
        // The select list is empty, so the query has no columns.
        JdbcQuery query = (JdbcQuery) bindQuery("select from sales").get()[0].getDataQueryCollection().find("Sales");
        query.setFetchSize((short) 77);
        query.getMapper(0, true);
        File file = new File(m_folder.getRoot(), "mapper.vts");
        ((BookModelImpl) m_book).getBook().getDocument().fileSaveCopyAs(file, DocumentType.CURRENT_FORMAT, null);

        // In the copy read back, the query found by name must keep the fetch size of 77 and a
        // mapper at index 0.
        BookModel read = BookModel.Factory.create(new Document(null, file, null).getBook());
        JdbcQuery back = (JdbcQuery) read.getDataSourceCollection().get()[0].getDataQueryCollection().find("Sales");
        assertEquals(77, back.getFetchSize());
        assertTrue(back.getMapper(0) != null);
    }

    @Test
    public void aBookWithARefreshedQueryUndoesAndRedoesABookWideEdit() throws Exception {
        DataSourceCollection sources = bindQuery("select * from sales order by id");
        sources.refresh();
        // The global edit is taken before the sheet insert, so undo and redo act on that insert.
        UndoableEdit edit = UndoableEdit.getGlobalEdit(m_book.getSSView(), "");
        m_book.insertSheets(0, 1);
        edit.undo();
        // After undo, one sheet is left and the range's values are still on it.
        assertEquals(1, m_book.getNumSheets());
        assertEquals("South", m_book.getText(2, 2));
        edit.redo();
        assertEquals(2, m_book.getNumSheets());
        // Redo puts the new sheet at index 0, so the data is now on sheet 1, which is read with
        // the sheet as the first argument.
        assertEquals("South", m_book.getText(1, 2, 2));

        insert(3, "East", 300);
        sources.refresh();
        // A refresh after redo writes the new row to sheet 1, where the range now sits.
        assertEquals("East", m_book.getText(1, 3, 2));
    }

    @Test
    public void aRolledBackTransactionKeepsOneDataRange() throws Exception {
        DataSourceCollection sources = bindQuery("select * from sales order by id");
        sources.refresh();
        m_book.transactStart();
        m_book.setText(5, 5, "x");
        // The rollback must restore the blank cell and leave exactly one data range, not a
        // duplicate.
        m_book.transactRollback();
        assertEquals("", m_book.getText(5, 5));
        assertEquals(1, m_book.getDataRangeCollection(0).getSize());

        // The next transaction copies the query that the rollback kept.
        m_book.transactStart();
        m_book.setText(5, 5, "y");
        m_book.transactCommit();
        assertEquals("y", m_book.getText(5, 5));
        insert(3, "East", 300);
        // The range that survived the rollback and the commit still refreshes and takes the new
        // row.
        sources.refresh();
        assertEquals("East", m_book.getText(3, 2));
    }

    @Test
    public void aPivotOverTheQuerySumsItsRowsAndARefreshRunsItAgain() throws Exception {
        DataQuery query = bindQuery("select region, amount from sales").get()[0].getDataQueryCollection().find("Sales");
        PivotRangeModel pivots = m_book.getPivotRangeModel();
        PivotRangeDef def = pivots.getPivotRangeDef();
        // The pivot reads the query and is placed on sheet 0 at row 0, column 6.
        def.getDataSourceInfo().setDataQuery(query);
        def.setLocationType(PivotRangeDef.ELocationType.eExistingSheet);
        def.setLocation(m_book.getBook().getSheet(0), 0, 6);
        PivotRange pivot = pivots.applyPivotRangeDef(def);
        pivot.getArea(PivotRange.EArea.row).addField(pivot.getField("region"));
        pivot.getArea(PivotRange.EArea.data).addField(pivot.getField("amount"));
        insert(3, "North", 9.5);
        // North sums to 100.5 plus 9.5, which is 110, and South stays 200.25; labels are in column
        // 6 and sums in column 7, from row 2.
        pivot.refresh();
        assertEquals("North", m_book.getText(2, 6));
        assertEquals(110, m_book.getNumber(2, 7), 0);
        assertEquals("South", m_book.getText(3, 6));
        assertEquals(200.25, m_book.getNumber(3, 7), 0);

        // A change to a query on a missing column is refused; the pivot still refreshes from its own.
        JdbcQuery bad = (JdbcQuery) query.getDataSource().getDataQueryCollection().factory("Bad");
        bad.setQuery("select regio, amount from sales", false);
        // A cell inside the pivot is selected before its definition is read again.
        m_book.setSelection(2, 6, 2, 6);
        def = pivots.getPivotRangeDef();
        def.getDataSourceInfo().setDataQuery(bad);
        try {
            // Only InvalidDataException is expected; any other exception fails the test.
            pivots.applyPivotRangeDef(def);
            fail("a pivot took a query on a missing column");
        } catch (InvalidDataException e) {
        }
        insert(4, "South", 10);
        // South becomes 200.25 plus the new 10, which is 210.25.
        pivots.refresh(pivot);
        assertEquals(210.25, m_book.getNumber(3, 7), 0);
        // Writing the book with its pivot to both files must not throw.
        m_book.write(new File(m_folder.getRoot(), "pivot.xls").getPath(), (short) 11);
        m_book.write(new File(m_folder.getRoot(), "pivot.xlsx").getPath(), (short) 19);
    }

    @Test
    public void groupingOnAUniqueColumnTakesTheOtherColumnsOfItsTable() throws Exception {
        try (Statement statement = m_connection.createStatement()) {
            // The unique index is created before the query is bound and its metadata read.
            statement.execute("create unique index sales_id on sales (id)");
        }
        JdbcQuery query = (JdbcQuery) bindQuery("select id, region, amount from sales order by id").get()[0]
                .getDataQueryCollection().find("Sales");
        // With column 1 set as the grouping column, fields 1 and 2 must both report group 0.
        query.setGroupingColumns(new int[] {1});
        QueryMetaData metaData = query.getMetaData(false);
        assertEquals(0, metaData.getFieldGroup(1));
        assertEquals(0, metaData.getFieldGroup(2));
    }

    @Test
    public void aJdbcSourceKeepsAnEmptyConnectionFieldInItsPlace() throws Exception {
        JDBC source = (JDBC) m_book.getDataSourceCollection().factory("DB1", 0);
        // The string splits at semicolons into driver, database URL, user name and password. The
        // empty user field keeps its place, so the password stays secret instead of shifting into
        // the user name.
        source.setConnectionParameters("org.postgresql.Driver;" + TestDatabase.URL + ";;secret");
        assertEquals(TestDatabase.URL, source.getDatabase());
        assertEquals("", source.getUserName());
        assertEquals("secret", source.getPassword());
    }

    @Test
    public void aJdbcSourceClosesOnlyTheConnectionsItOpened() throws Exception {
        JDBC source = (JDBC) m_book.getDataSourceCollection().factory("DB1", 0);
        Connection own = TestDatabase.connect();
        // A connection handed in by the caller must still be open after the validity check.
        source.setConnection(own);
        assertTrue(source.isValid());
        assertFalse("a check closed the caller's own connection", own.isClosed());
        own.close();

        source.setConnection(null);
        source.set("org.postgresql.Driver", TestDatabase.URL, TestDatabase.USER, TestDatabase.PASSWORD, true);
        // This connection is opened by the source itself, and reset must close it.
        Connection opened = source.establishConnection();
        source.reset();
        assertTrue("a reset left the source's connection open", opened.isClosed());
    }
}
