/*
 * Wraps a vector of JDBC identifiers as a Transferable with exactly one data flavor, so it can
 * travel through a drag or clipboard transfer and be read back only under that flavor.
 */
package com.f1j.swing.ui.ss.report;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
 * Transfer for jdbc id's.
 */

public class JdbcIdTransfer implements Transferable {

    public static final DataFlavor kJdbcIdFlavor = new DataFlavor(JdbcIdVector.class, "Jdbc Identifier Vector");
    private static final DataFlavor kJdbcIdFlavorArray[] = { kJdbcIdFlavor };
    private final JdbcIdVector m_idVec;

    public JdbcIdTransfer(JdbcIdVector a_jdbcIdVec)
    {
        m_idVec = a_jdbcIdVec;
    }


    public DataFlavor[] getTransferDataFlavors() {
        return kJdbcIdFlavorArray;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return ( flavor.equals(kJdbcIdFlavor) );
    }


    /**
     * Returns the same vector the transfer was built with; any other flavor throws
     * UnsupportedFlavorException.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if ( isDataFlavorSupported(flavor) )
            return m_idVec;
        throw new UnsupportedFlavorException(flavor);
    }

    public static class JdbcIdVector extends Vector {
    }
}
