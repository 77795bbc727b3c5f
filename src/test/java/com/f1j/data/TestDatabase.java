package com.f1j.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Assume;

/**
 * Test helper: the PostgreSQL database that .ci/run starts. The connection settings come from the
 * system properties f1j.test.db.host, .port, .name, .user and .password, with the local defaults
 * that .ci/run sets up.
 */
public final class TestDatabase {

    public static final String URL = "jdbc:postgresql://" + System.getProperty("f1j.test.db.host", "localhost") + ":"
            + System.getProperty("f1j.test.db.port", "5432") + "/" + System.getProperty("f1j.test.db.name", "f1j_test");
    public static final String USER = System.getProperty("f1j.test.db.user", "f1j_test");
    public static final String PASSWORD = System.getProperty("f1j.test.db.password", "f1j_test");

    private TestDatabase() {
    }

    /** A connection to the database; without a server there the calling test is skipped. */
    public static Connection connect() {
        try {
            return DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (SQLException e) {
            Assume.assumeNoException("no PostgreSQL server at " + URL, e);
            return null;
        }
    }
}
