package com.f1j.swing.tools;

import javax.swing.tree.TreeModel;

/**
* TreeTableModel is the model used by a TreeTable. It extends TreeModel
* to add methods for getting information about the set of columns each
* node in the TreeTable may have.
*
*/

public interface TreeTableModel extends TreeModel {
        /**
        * Returns the number of columns associated with this model.
        */
        int getColumnCount();

        /**
        * Returns the name for column number <code>column</code>.
        */
        String getColumnName( int column );
        
        /**
        * Returns Class for the columns renderer
        */
        Class getColumnClass( int column );

        /**
        * Returns the value to be displayed for node <code>node</code>,
        * at column number <code>column</code>.
        */
        Object getValueAt( Object node, int column );
	
	/**
        * Returns true if the value of node <code>node</code>,
        * at column number <code>column</code> editable.
        */
        boolean isCellEditable( Object node, int column );

        
        /**
        * Sets the value for node <code>object</code>
        * at column number <code>column</code>, if it is editable.
        * This method does nothing if the column is not editable in this row
        */
        void setValueAt( Object value, Object object, int column );

}
