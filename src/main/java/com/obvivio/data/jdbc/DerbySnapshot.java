/*
 * Backs up a Derby database by calling SYSCS_UTIL.SYSCS_BACKUP_DATABASE on a fresh connection from
 * the given DerbyConnectionInfo, and reports the outcome as text instead of throwing.
 */
package com.obvivio.data.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class DerbySnapshot
{
    public static Logger getLogger() { return new Logger(); }

    public static String snapshot(final DerbyConnectionInfo connInfo)
    {
        // Uses a fixed Windows-style backup folder when no path is given.
        return snapshot(connInfo, "C:\\DERBY\\BACKUP");
    }

    public static String snapshot(final DerbyConnectionInfo connInfo, String snapshotPath)
    {
        // The result always starts with this label and ends in SUCCESS or in FAILED with the
        // exception message; statement and connection are closed in nested finally blocks.
        final String snapshotOperation = "Snapshot: [" + snapshotPath + "]";
        try
        {
            final java.sql.Connection connection = connInfo.openDatabase();
            try
            {
                String callSql = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
                final CallableStatement stmt = connection.prepareCall(callSql);
                try
                {
                    stmt.setString(1, snapshotPath);
                    stmt.execute();
                    return snapshotOperation + " : " + "SUCCESS";
                }
                finally { stmt.close(); }
            }
            finally { connection.close(); }
        }
        catch(SQLException e)
        {
            getLogger().throwing(e);
            return snapshotOperation + " : " + "FAILED : exception:\n" + e.getMessage();
        }
    }
}
