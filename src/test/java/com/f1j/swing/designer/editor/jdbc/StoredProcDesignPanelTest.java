/*
 * Checks that the stored-procedure design panel drops its table selection and any open cell edit
 * when the query definition switches to a procedure with fewer arguments. The test creates two
 * procedures in the test database and builds a JDBC source and query definition bound to a new
 * book. It finds both procedures through the catalog, schema and package metadata, then runs the
 * panel through init, cleanup and init again. The book's lock is held during the panel work, and
 * the finally block releases it, restores the trial check, drops both procedures and closes the
 * connection.
 */
package com.f1j.swing.designer.editor.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.f1j.data.TestDatabase;
import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.JDBCInfo;
import com.f1j.data.jdbc.info.ProcedureInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.data.jdbc.querydef.EntryPoint;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.source.JDBC;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.util.Group;
import com.f1j.util.TrialSwitch;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

public class StoredProcDesignPanelTest {

    /** Another procedure's arguments replace the rows with no selection or edit left on the old ones. */
    @Test
    public void anotherProcedureLeavesNoSelectionOrEditOnTheOldRows() throws Exception {
        // The empty resource tables give no column headings, which the panel asserts against.
        getClass().getClassLoader().setClassAssertionStatus(StoredProcDesignPanel.class.getName(), false);
        Connection connection = TestDatabase.connect();
        try (Statement statement = connection.createStatement()) {
            // With three arguments, sp_three gives the first table a row 2 to select and edit.
            // sp_one has a single argument, so its rows replace those and no row 2 remains.
            statement.execute("create or replace procedure sp_three(inout a int, inout b int, inout c int) language sql as 'select 1, 2, 3'");
            statement.execute("create or replace procedure sp_one(a int) language sql as 'select 1'");
        }
        // Switched off before the book is created, and switched back on in the finally block so
        // later tests see the check in force.
        TrialSwitch.off();
        BookModel book = BookModel.Factory.create();
        book.getLock();
        try {
            // The cast assumes the factory returns a JDBC source for this type code.
            JDBC source = (JDBC) book.getDataSourceCollection().factory("DB1", 0);
            source.setConnection(connection);
            JDBCQueryDef def = EntryPoint.getDefinitionHandler().newQueryDef(source, "Q", true, new ArrayList<>(), new ArrayList<>());
            ProcedureInfo three = null, one = null;
            JDBCInfo info = def.getJDBCInfo();
            SchemaInfo publicSchema = null;
            CatalogInfo catalog = null;
            // Keeps only the catalog whose name equals the connection's current catalog. If none
            // matches, catalog stays null and is passed to getSchemas as it is.
            for (CatalogInfo each : info.getCatalogs())
                if (each.getName().equals(connection.getCatalog()))
                    catalog = each;
            for (SchemaInfo schema : info.getSchemas(catalog))
                if (schema.getName().equals("public"))
                    publicSchema = schema;
            // Only the first package of the public schema is searched. Either procedure variable
            // stays null if its name is not found there.
            for (ProcedureInfo procedure : info.getProcedures(info.getPackages(publicSchema)[0])) {
                if (procedure.getName().equals("sp_three"))
                    three = procedure;
                else if (procedure.getName().equals("sp_one"))
                    one = procedure;
            }
            // sp_three is set before the panel is built, so the first init shows its argument
            // rows.
            def.setStoredProcedure(three);
            // The editor takes the book's group, as the Designer's needs a screen.
            StoredProcDesignPanel panel = new StoredProcDesignPanel(new ProcQueryEditor(def, null, source, null) {
                @Override
                public Group getGroup() {
                    return ((BookImpl) book.getBook()).getGroup();
                }
            });
            panel.initComponents();
            panel.init(def);
            // Expects the panel's last child to be a scroll pane whose view is the JTable. The
            // same table object is asserted on after the second init, so the panel must keep
            // reusing it.
            JTable table = (JTable) ((JScrollPane) panel.getComponent(panel.getComponentCount() - 1)).getViewport().getView();
            table.setRowSelectionInterval(2, 2);
            // Opening an editor on row 2 leaves edit state on a row that sp_one's table will not
            // have.
            table.editCellAt(2, 5);
            def.setStoredProcedure(one);
            // cleanup runs after the procedure is switched and before init reads the new one.
            panel.cleanup();
            panel.init(def);
            assertEquals(-1, table.getSelectedRow());
            assertFalse(table.isEditing());
        } finally {
            book.releaseLock();
            TrialSwitch.on();
            try (Statement statement = connection.createStatement()) {
                // Both procedures are dropped by their argument signatures in one statement.
                statement.execute("drop procedure sp_three(int, int, int), sp_one(int)");
            }
            connection.close();
        }
    }
}
