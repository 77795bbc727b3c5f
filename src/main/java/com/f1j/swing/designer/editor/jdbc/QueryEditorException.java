/*
 * Defines a query-editor exception whose one predefined type, backed by a resource string, reports
 * that data could not be loaded from the database.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.util.F1Exception;

public class QueryEditorException extends F1Exception
{

    public static final EType CANNOT_LOAD_DATA_FROM_DATABASE = new EType( Resources.class, 1073741896 );

    public QueryEditorException( EType type )
    {
        super( type );
    }

}
