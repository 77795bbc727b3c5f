package com.f1j.swing.designer.editor.jdbc;

/**
 * Exception to show that data could not be retrieved from database.
 */
@SuppressWarnings("serial")
public class CannotRetrieveDataException extends QueryEditorException {

    /**
     * Simple constructor.
     */
    public CannotRetrieveDataException()
    {
        // The message key comes from QueryEditorException; no cause or other detail is attached.
        super(CANNOT_LOAD_DATA_FROM_DATABASE);
    }
}
