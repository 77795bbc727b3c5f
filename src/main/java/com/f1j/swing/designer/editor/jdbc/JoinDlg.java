/*
 * Lets the user create a join between a column of one query table and a column of another, or edit
 * the existing join passed to the constructor. init fills both table boxes from the query's
 * tables, selects the existing join's tables and columns when there is one, loads each column box
 * from its table, and sets the join-type buttons from the query's join type for that pair.
 * validateInput lets the editor veto the column pair. set then writes the choice back, either by
 * updating the existing join or by adding a new EQUALS join.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.BadJoinConditionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.tools.Dialog;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

/**
 * Dialog for defining a join
 */
class JoinDlg extends Dialog {
	private final SelectQueryEditor m_editor;
	
	private final JDBCQueryDef m_model;

    /**
     * Null means the dialog creates a new join. set() may replace it when it rebuilds a join after
     * a failed edit.
     */
    private JoinCondition m_join;
   
	private JComboBox m_cboLeftTable;

	private JComboBox m_cboLeftCol;

	private JComboBox m_cboRightTable;

	private JComboBox m_cboRightCol;

	private JRadioButton m_btnInnerJoin;

	private JRadioButton m_btnLeftJoin;

	private JRadioButton m_btnRightJoin;
	
	public JoinDlg(SelectQueryEditor editor, JoinCondition join) {
		super(editor, 
              null, 
              editor.getGroup(), 
              editor.getResources(),
              true,
              1073741858,
              1073741858);
		m_editor = editor;
		m_model = m_editor.getJDBCModel();
		m_join = join;
	}
    
    public void init() {
        // The title resource depends on whether a new join is being created or an existing one
        // edited.
        setTitle(m_join == null ? 
                 m_editor.getResources().getString(1073741859) : 
                 m_editor.getResources().getString(1073741860));   

        m_cboLeftTable = getJComboBox(1073872907);
        m_cboLeftCol   = getJComboBox(1073872909);
        m_cboRightTable = getJComboBox(1073872911);
        m_cboRightCol   = getJComboBox(1073872913);
                
        m_btnInnerJoin  = getJRadioButton(1073872915);
        m_btnLeftJoin   = getJRadioButton(1073872917);
        m_btnRightJoin  = getJRadioButton(1073872919);
        
        // Each table box gets its own model instance, because a DefaultComboBoxModel holds the
        // selection and a shared one would make both boxes select the same table.
        m_cboLeftTable.setModel(getTableComboBoxModel());
        m_cboRightTable.setModel(getTableComboBoxModel());
        if (m_join != null) {
        	// Tables are selected before the column boxes are loaded, because loadColumnComboBox
        	// builds each list from the current table selection. A table that is not in the list
        	// leaves the selection unchanged.
        	m_cboLeftTable.setSelectedItem(m_join.getLeftColumn().getTable());
        	m_cboRightTable.setSelectedItem(m_join.getRightColumn().getTable());
        }
        loadColumnComboBox(m_cboLeftTable, m_cboLeftCol);
        loadColumnComboBox(m_cboRightTable, m_cboRightCol);
        if (m_join != null) {
            // Columns can only be selected once their lists are loaded.
            m_cboLeftCol.setSelectedItem(m_join.getLeftColumn());
            m_cboRightCol.setSelectedItem(m_join.getRightColumn());        	
        }
        initJoinType();
        
        // The listeners are attached last, so the programmatic selections above do not trigger
        // reloads that would overwrite the chosen columns and join type.
        m_cboLeftTable.addItemListener(new TableItemListener(m_cboLeftTable, m_cboLeftCol));
        m_cboRightTable.addItemListener(new TableItemListener(m_cboRightTable, m_cboRightCol));
    }
    
    @Override
	protected void validateInput() throws Throwable {
        ColumnReference leftCol = (ColumnReference)m_cboLeftCol.getSelectedItem();
        ColumnReference rightCol = (ColumnReference)m_cboRightCol.getSelectedItem();

        // checkJoinType decides whether the two columns may be joined. On refusal a
        // SilentException is thrown, which carries no message of its own.
        if (!m_editor.checkJoinType(leftCol, rightCol)) {
        	throw new SilentException();
        }
    }
    
    /**
     * Updates the join based on the contents of the dialog. Should only
     * be called when the dialog has passed its {@link #validateInput()}
     * test.
     */
    public void set() throws Throwable {
        ColumnReference leftCol = (ColumnReference)m_cboLeftCol.getSelectedItem();
        ColumnReference rightCol = (ColumnReference)m_cboRightCol.getSelectedItem();
        if (m_join != null) {
	        // if the columns are swapped from the existing join
	        if ((leftCol == m_join.getRightColumn()) && (rightCol == m_join.getLeftColumn())) {
	            // swap the columns instead of deleting & adding to avoid losing join operator
		    	m_join.swapColumns();
		    	m_join.setType(getSelectedJoinType());
	        } else {
		    	// remember existing state (in case of exception)
	    		ColumnReference oldLeftCol = m_join.getLeftColumn();
	    		ColumnReference oldRightCol = m_join.getRightColumn();
	    		EJoinType oldType = m_join.getType();
	    		EJoinOperator op = m_join.getOperator();
	    		try {
	    			m_join.setLeftColumn(leftCol);
	    			m_join.setRightColumn(rightCol);
	    			m_join.setType(getSelectedJoinType());
		    	} catch (BadJoinConditionException e) {
		    		// The join is rebuilt only if some setter already took effect: it is removed,
		    		// a new join with the saved columns, type and operator is added, and m_join is
		    		// pointed at the new object before the exception is passed on.
		    		if (	oldLeftCol != m_join.getLeftColumn() ||
		    				oldRightCol != m_join.getRightColumn() ||
		    				oldType != m_join.getType() ||
		    				op != m_join.getOperator()) {
		    			m_model.removeJoinCondition(m_join);
		    			m_join = m_model.addJoinCondition(oldLeftCol, oldRightCol, oldType, op);
		    		}
		    		throw e;	// re-throw exception due to error
		    	} catch (IllegalStateException e) {
		    	    assert false : "Program error: join should not be dead here";
		    	    throw e;
		    	}
	        }
        } else {
	    	// A new join always starts with the EQUALS operator.
	    	m_model.addJoinCondition(leftCol, rightCol, getSelectedJoinType(), EJoinOperator.EQUALS);	        
        }
    }
    
	private ComboBoxModel getTableComboBoxModel() {
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        // Lists the query's tables in the order getTables returns them.
        List<TableReference> tables = m_model.getTables();
        for (TableReference table : tables) {
            comboBoxModel.addElement(table);
        }
        return comboBoxModel;
	}
	
    /**
     *  Loads the column combo box based on the selected table of the table 
     *  combo box
     */
    private void loadColumnComboBox(JComboBox tableCombo, JComboBox columnCombo) {
        // With no table selected, the column box gets an empty model.
        TableReference table = (TableReference) tableCombo.getSelectedItem();
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        if (table != null) {
            List<ColumnReference> columns = table.getColumns();
            Iterator<ColumnReference> it = columns.iterator();
            while(it.hasNext()) {
                ColumnReference column = it.next();
                comboBoxModel.addElement(column);
            }
        }
        columnCombo.setModel(comboBoxModel);
    }
    
	/**
     *  Populate join type radio buttons of the selected join pair of tables 
     */
    private void initJoinType() {
        TableReference table1 = (TableReference)m_cboLeftTable.getSelectedItem();
        TableReference table2  = (TableReference)m_cboRightTable.getSelectedItem();
        // The query supplies the join type for the selected pair. A type other than the three
        // known ones leaves the radio buttons as they were.
        EJoinType type = m_model.getJoinType(table1, table2);
        setSelectedJoinType(type);
    }
    
    private EJoinType getSelectedJoinType() {
    	// INNER is the fallback when neither the left nor the right button is selected.
    	if (m_btnLeftJoin.isSelected()) {
    		return EJoinType.LEFT;
    	} else if (m_btnRightJoin.isSelected()) {
    		return EJoinType.RIGHT;
    	} else {
    		return EJoinType.INNER;
    	}
    }
    
	private void setSelectedJoinType(EJoinType type) {
		if (type == EJoinType.INNER) {
			m_btnInnerJoin.setSelected(true);
		} else if (type == EJoinType.LEFT) {
			m_btnLeftJoin.setSelected(true);
		} else if (type == EJoinType.RIGHT) { 
			m_btnRightJoin.setSelected(true);
		}
	}

    // --------------------------------------------------------------------
    // Inner class implementing listeners
    // --------------------------------------------------------------------  
    
    /**
     *  Listener for switching the content of the Column combo box upon table 
     *  combo box selection change. 
     */
    private class TableItemListener implements ItemListener {
    	private final JComboBox m_tableCombo;
        private final JComboBox m_columnCombo;

        public TableItemListener(JComboBox tableCombo, JComboBox columnCombo) {
            m_tableCombo = tableCombo;
            m_columnCombo = columnCombo;
        }

        /**
         * JComboBox sends a deselect and a select event for each change, and each event reloads
         * the columns and join type from the current selection.
         */
        public void itemStateChanged(ItemEvent e) {
            loadColumnComboBox(m_tableCombo, m_columnCombo);
            initJoinType();
        }
    }
}
