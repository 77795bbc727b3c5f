/*
 * Covers two things. First, where Workspace puts the executable and the workspace folder for a
 * design file. Second, a full run of a workbook with two report ranges through ReportTaskHelper.
 * The run test fills a PostgreSQL table and saves the book as a report executable. It makes an
 * instance from the executable and a view from the instance, then reads both back and checks the
 * formula and the stamped rows. It ends by passing a folder as the executable and expecting a
 * JREMException caused by an IOException. tearDown shuts the ReportEngineManager down before
 * turning TrialSwitch back on.
 */
package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.source.JDBC;
import com.f1j.ss.BookModel;
import com.f1j.ss.DocumentOpenCallback;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.TrialSwitch;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs a workbook with two report ranges on the PostgreSQL database that .ci/run starts through
 * the ESS engine, as the Designer does: the executable (.sox) gives an instance (.soi), the
 * instance a view (.sov). Without a server there the test is skipped.
 */
public class ReportGenerationTest
{
    private static final String URL = "jdbc:postgresql://localhost/f1j_test";

    @Before
    public void setUp()
    {
        TrialSwitch.off();
    }

    @After
    public void tearDown()
    {
        ReportEngineManager.getInstance().shutdown(false, 1000);
        TrialSwitch.on();
    }

    @Test
    public void executableAndWorkspaceSitBesideTheDesign()
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), "Reports");
        File design = new File(dir, "Sales.sod");
        // Both paths come from the design's name, lower-cased and made absolute. Sales.sod in
        // Reports gives sales.sox and the folder sales.workspace beside it.
        assertEquals(new File(dir, "sales.sox").getAbsoluteFile(), Workspace.getExecutableFile(design));
        assertEquals(new File(dir, "sales.workspace").getAbsoluteFile(), Workspace.getWorkspaceDirectory(design));
    }

    @Test
    public void executableGivesInstanceAndView() throws Exception
    {
        Connection c = null;
        try
        {
            c = DriverManager.getConnection(URL, "f1j_test", "f1j_test");
        }
        catch (SQLException e)
        {
            // assumeNoException throws and skips the test, so c is set on every path past this
            // point.
            Assume.assumeNoException("no PostgreSQL server at " + URL, e);
        }
        try (Statement s = c.createStatement())
        {
            s.execute("drop table if exists report_sales");
            s.execute("create table report_sales (name varchar(20), amount int)");
            // a has 10 and b has 32. Ordered by name, a comes first; by name desc, b comes first.
            s.execute("insert into report_sales values ('a', 10), ('b', 32)");
        }
        // This connection only prepares the table; the report run connects through the PG source
        // set up below.
        c.close();
        BookModel book = BookModel.Factory.create();
        book.getLock();
        // A2 gets "a", D2 and D3 the two amounts, and D4 their sum, 42, which must survive into
        // the instance and the view.
        book.setText(0, 1, 0, "a");
        book.setNumber(0, 1, 3, 10);
        book.setNumber(0, 2, 3, 32);
        book.setFormula(0, 3, 3, "SUM(D2:D3)");
        JDBC source = (JDBC) book.getBook().getDataSourceCollection().factory("PG", 0);
        source.setDriverName("org.postgresql.Driver");
        source.setDatabase(URL);
        source.setUserName("f1j_test");
        source.setPassword("f1j_test");
        DataRangeCollection ranges = book.getBook().getSheet(0).getDataRangeCollection();
        String[] orders = { "name", "name desc" };
        for (int i = 0; i < 2; i++)
        {
            DataQuery query = source.getDataQueryCollection().factory("Sales" + i);
            ((DatabaseQuery) query).setQuery("select name, amount from report_sales order by " + orders[i], false);
            // Report0 covers F6:G6 and Report1 covers I6:J6, three columns to the right. Both read
            // the same table, in opposite orders.
            ranges.setDataQuery(ranges.createReportRange("Report" + i, 5, 5 + 3 * i, 5, 6 + 3 * i), query);
            book.setFormula(0, 5, 5 + 3 * i, "[name]");
            book.setFormula(0, 5, 6 + 3 * i, "[amount]");
        }
        // The lock is released before the book is saved and handed to the report helper.
        book.releaseLock();
        File dir = Files.createTempDirectory("report").toFile();
        File sox = new File(dir, "book.sox");
        File soi = new File(dir, "run.soi");
        File sov = new File(dir, "view.sov");
        book.getBook().getDocument().fileSaveCopyAs(sox, DocumentType.ACTUATE_10_REPORT_EXECUTABLE, new DocumentSaveCallback());

        // The helper gets the book's group and the temporary folder.
        ReportTaskHelper helper = ReportTaskHelper.getInstance(book.getBook().getGroup(), dir);
        ReportParameterCollection parameters = book.getBook().getReportParameterCollection();
        // An instance is made from the executable, then a view from the instance, both with the
        // book's parameter collection.
        helper.createInstance(sox, soi, null, new ArrayList(), parameters, new DocumentOpenCallback());
        helper.createView(soi, sov, new ArrayList(), parameters);
        for (File file : new File[] { soi, sov })
        {
            BookModel result = BookModel.Factory.create();
            result.read(file.getPath());
            // In both files, D4 is still 42, and F7 holds b with its 32 in G7, the second row of
            // Report0 (a then b). I6 holds b, the first row of Report1 ordered by name desc.
            assertEquals(42, result.getNumber(0, 3, 3), 0);
            assertEquals("b", result.getText(0, 6, 5));
            assertEquals(32, result.getNumber(0, 6, 6), 0);
            assertEquals("b", result.getText(0, 5, 8));
            if (file == soi)
            {
                // Only the instance is refreshed, under its own lock, and G6 must still hold a's
                // 10 afterwards.
                result.getLock();
                result.getBook().getDataSourceCollection().refresh();
                result.releaseLock();
                assertEquals(10, result.getNumber(0, 5, 6), 0);
            }
        }

        // A folder named like an executable must be refused.
        File folder = new File(dir, "folder.sox");
        folder.mkdir();
        try
        {
            helper.createInstance(folder, soi, null, new ArrayList(), parameters, new DocumentOpenCallback());
            fail("a folder ran as an executable");
        }
        catch (JREMException e)
        {
            // Both the error code and an IOException as the cause are checked, so a failure for
            // some other reason does not pass.
            assertEquals(17026, e.getErrorCode());
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
        }
    }
}
