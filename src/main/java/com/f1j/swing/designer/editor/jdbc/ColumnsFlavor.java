/*
 * Provides one shared data flavor for passing column arrays as local objects within the same JVM
 * during drag and drop. The instance is created once in the static initializer.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;

import java.awt.datatransfer.DataFlavor;

/**
 * Used by the drag and drop method used to add columns onto the column table.
 */
class ColumnsFlavor extends DataFlavor
{
    private static final ColumnsFlavor s_instance;
    static {
        // If creation fails, the instance stays null, and callers check for null before using it.
        ColumnsFlavor theInstance = null;
        try {
            theInstance = new ColumnsFlavor();
        } catch (ClassNotFoundException ex) {
            assert false : "Unexpected exception " + ex.toString();
        }
        s_instance = theInstance;
    }

    /**
     * Returns the singleton instance.
     */
    public static ColumnsFlavor getInstance()
    {
        return s_instance;
    }

    public ColumnsFlavor() throws ClassNotFoundException, IllegalStateException
    {
        super(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + ColumnReference.class.getName());
        // While the static initializer runs, the field is still null, so only that first
        // construction passes this check.
        if (s_instance != null) {
            throw new IllegalStateException("Cannot create more than one instance of ColumnsFlavor");
        }
    }
}
