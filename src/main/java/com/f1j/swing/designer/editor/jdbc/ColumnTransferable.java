/*
 * Wraps an array of columns for drag and drop and offers it under the single ColumnsFlavor. When
 * that flavor could not be created, no flavor is offered and every data request fails.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Data transfer representation of columns in the column list for use in drag
 * and drop.
 */
class ColumnTransferable implements Transferable
{
    private final ColumnReference m_transferData[];

    ColumnTransferable(ColumnReference transferData[])
    {
        // The array is stored as given, so the receiver gets this same array object.
        m_transferData = transferData;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return ColumnsFlavor.getInstance() != null ?
            new DataFlavor[] {ColumnsFlavor.getInstance()} : new DataFlavor[0];
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return ColumnsFlavor.getInstance() != null && ColumnsFlavor.getInstance()
            .equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        if (ColumnsFlavor.getInstance() != null && ColumnsFlavor.getInstance().equals(
            flavor))
        {
            return m_transferData;
        } else {
            // Any other flavor, including null, is refused with the standard exception.
            throw new UnsupportedFlavorException(flavor);
        }
    }

}
