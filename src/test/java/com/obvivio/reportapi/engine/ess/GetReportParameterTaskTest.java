/*
 * Checks that the parameter task reports a table parameter together with its rows. The test builds
 * a book with a table parameter, pTable, that has one string column, Region, and the rows North
 * and South. It saves the book as a report executable in a temporary folder and hands that file to
 * a task taken from the engine manager. The task reads the file through an anonymous repository
 * file backed directly by the saved file. The trial switch is off during each test and on again
 * afterwards, and the engine manager is shut down after each test.
 */
package com.obvivio.reportapi.engine.ess;

import static org.junit.Assert.assertEquals;

import com.f1j.ss.BookModel;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.swing.designer.ReportTaskHelper;
import com.f1j.util.TrialSwitch;
import com.obvivio.reportapi.engine.NameValuePair;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.repository.file.IInputRepositoryFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine reports the parameters of an executable.
 */
public class GetReportParameterTaskTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Before
    public void setUp() {
        TrialSwitch.off();
    }

    @After
    public void tearDown() {
        ReportEngineManager.getInstance().shutdown(false, 1000);
        TrialSwitch.on();
    }

    @Test
    public void aTableParameterIsReportedWithItsRows() throws Exception {
        BookModel book = BookModel.Factory.create();
        // The parameter collection is changed only between getLock and releaseLock, and the book
        // is saved after the lock is released.
        book.getLock();
        ReportParameterCollection parameters = book.getBook().getReportParameterCollection();
        ReportParameter table = parameters.factory("pTable", null, ReportParameter.EType.ETable, null, true, false, false, false, false, false);
        table.setTableParameters(new ReportParameter[] {
            parameters.factory("Region", null, ReportParameter.EType.EString, null, true, false, false, false, false, false) });
        // Each call adds one row with one value per column, so pTable ends with two rows: North,
        // then South.
        table.addTableValuesEx(new String[] { "North" });
        table.addTableValuesEx(new String[] { "South" });
        book.releaseLock();
        final File sox = new File(m_folder.getRoot(), "book.sox");
        book.getBook().getDocument().fileSaveCopyAs(sox, DocumentType.ACTUATE_10_REPORT_EXECUTABLE, new DocumentSaveCallback());

        // The helper is set up for the book's group and the temporary folder before the task is
        // created and run.
        ReportTaskHelper.getInstance(book.getBook().getGroup(), m_folder.getRoot());
        GetReportParameterTask task = (GetReportParameterTask) ReportEngineManager.getInstance()
            .newTask(ESSReportEngine.SOXParameterTask);
        task.setReportFile(new IInputRepositoryFile() {
            public InputStream getInputStream() { try { return new FileInputStream(sox); } catch (Exception e) { throw new RuntimeException(e); } }
            public String getPhysicalFilePath() { return sox.getPath(); }
            public long getSize() { return sox.length(); }
            public void close() {}
            public String getLogicalPath() { return sox.getPath(); }
            public void setLogicalPath(String logicalPath) {}
            public String getFileType() { return "sox"; }
            public boolean isTransient() { return false; }
            public String getFileInfo() { return sox.getPath(); }
        });
        task.doTask();

        // Each row comes back as a list of NameValuePair, one entry per column. rows.get(1) is the
        // second row, South, and get(0) is its only column, Region.
        for (Object parameter : task.getAllParameters()) {
            com.obvivio.reportapi.engine.ReportParameter reported = (com.obvivio.reportapi.engine.ReportParameter) parameter;
            if (reported.getName().equals("pTable")) {
                List rows = reported.getTableValue();
                assertEquals(2, rows.size());
                assertEquals("South", ((NameValuePair) ((List) rows.get(1)).get(0)).getValue());
                return;
            }
        }
        // This line is reached only when no reported parameter is named pTable, because a match
        // returns from inside the loop.
        throw new AssertionError("the table parameter was not reported");
    }
}
