/*
 * Creates two tables in the test database, then wraps the connection in proxies so that its
 * metadata reports the user name "public". A legacy query definition gets both tables with empty
 * catalog and schema, updateTables runs, and every table must then carry schema "public" and be
 * valid. The finally block releases the lock, turns TrialSwitch back on, drops the tables and
 * closes the real connection.
 */
package com.f1j.impl.data.jdbc.querydef;

import static org.junit.Assert.assertEquals;

import com.f1j.data.TestDatabase;
import com.f1j.data.jdbc.querydef.ETableType;
import com.f1j.data.source.JDBC;
import com.f1j.ss.BookModel;
import com.f1j.util.TrialSwitch;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;

import org.junit.Test;

/**
 * A legacy query definition's tables, stored without catalog and schema, move to the source's
 * default schema when the definition is synchronized.
 */
public class JDBCQueryDefImplTest {

    @Test
    public void everyLegacyTableMovesToTheDefaultSchema() throws Exception {
        Connection real = TestDatabase.connect();
        try (Statement statement = real.createStatement()) {
            // "if not exists" lets the test run again when an earlier run left the tables behind.
            statement.execute("create table if not exists legacy_a (id integer)");
            statement.execute("create table if not exists legacy_b (id integer)");
        }
        // The user's name is the default schema; a user named as the public schema owns the tables.
        DatabaseMetaData metaData = real.getMetaData();
        // Only getUserName is replaced; every other metadata call is forwarded to the real
        // metadata by reflection.
        DatabaseMetaData publicUser = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {DatabaseMetaData.class},
                (proxy, method, args) -> method.getName().equals("getUserName") ? "public" : method.invoke(metaData, args));
        // The connection proxy hands out the altered metadata and forwards everything else, so
        // statements and lookups still reach the test database.
        Connection connection = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class},
                (proxy, method, args) -> method.getName().equals("getMetaData") ? publicUser : method.invoke(real, args));
        TrialSwitch.off();
        BookModel book = BookModel.Factory.create();
        book.getLock();
        try {
            JDBC source = (JDBC) book.getDataSourceCollection().factory("DB1", 0);
            source.setConnection(connection);
            JDBCQueryDefImpl def = new JDBCQueryDefImpl(source, "Q", false, null, null);
            RWJDBCQueryDef rw = def.getRW();
            rw.setLegacy(true);
            // Empty catalog and schema strings give the tables no schema before synchronizing.
            rw.addTable("", "", "legacy_a", "legacy_a", ETableType.TABLE, true);
            rw.addTable("", "", "legacy_b", "legacy_b", ETableType.TABLE, true);
            def.updateTables();
            for (RWTableReference table : rw.getTables())
                assertEquals("public." + table.getName() + " true", table.getSchema() + "." + table.getName() + " " + table.isValid());
        } finally {
            book.releaseLock();
            TrialSwitch.on();
            try (Statement statement = real.createStatement()) {
                // One statement drops both tables.
                statement.execute("drop table legacy_a, legacy_b");
            }
            real.close();
        }
    }
}
