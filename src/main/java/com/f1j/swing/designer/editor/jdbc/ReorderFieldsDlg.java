package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.tools.Dialog;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;

/***************************************************************************
 * This class is a dialog that shows the current set of fields in a select
 * query in a ScrollList, allowing the user to select items and move them up
 * and down to change their order.
 **************************************************************************/
class ReorderFieldsDlg
	extends Dialog
{
	//=======================================================================
	// Class data
	//=======================================================================
	private static final String WILDCARD = "*";


	//=======================================================================
	// Member data
	//=======================================================================
	private JButton      m_btnMoveUp;
	private JButton      m_btnMoveDown;
	private ScrollList   m_lstColumns;
	private final JDBCQueryDef   m_model;						// model being edited


	//=======================================================================
	// Constructor
	//=======================================================================
	public ReorderFieldsDlg(SelectQueryEditor editor)
	{
		// 1073741861: resource id of the reorder fields dialog template
		super(editor, null, editor.getGroup(), editor.getResources(), 
				true, 1073741861, 1073741861);
		setSaveSize(true);
		setResizable(true);
		m_model = editor.getJDBCModel();
	}


	//=======================================================================
	// Overridden methods
	//=======================================================================
	/***********************************************************************
	 * Sets up the column list and loads it from the model
	 **********************************************************************/
	public void init()
	{
		m_lstColumns = getScrollList(String.class, 1073872924);
		m_lstColumns.setAutoscrolls(true);
		
		//
		//	Load the scroll list from the model
		//
		for (QueryField field : m_model.getFields())
		{
			// The holder keeps the QueryField for set() and supplies the text shown in the list
			// through toString().
			m_lstColumns.getModel().addElement(new QueryFieldHolder(field));
		}
	}

	/***********************************************************************
	 * Updates the model with the new ordering
	 **********************************************************************/
	public void set()
		throws Throwable
	{
		DefaultListModel model = m_lstColumns.getModel();
		for (int i = 0; i < model.size(); i++)
		{
			// Applies the list order to the model one field at a time, from index 0 upward, so
			// field i is moved to position i.
			m_model.moveField(QueryFieldHolder.class.cast(model.get(i)).getField(), i);
		}
	}
	
	/***********************************************************************
	 * Create a JButton with the specified image
	 * 
	 * @param dialog -- RscDialog in which params will be found
	 * @param imageId -- ID of the image shown on the button
	 **********************************************************************/
	private JButton getButton(RscDialog dialog, int imageId)
	{
	    JButton rc = new JButton(RscImageFactory.getImageIcon(dialog.m_rscBase, imageId));
	    Dimension dim = rc.getPreferredSize ();
	    // Making the width equal the height gives a square button sized to fit its image.
	    dim.width = dim.height;
	    rc.setPreferredSize(dim);
	    return rc;
	}

	/***********************************************************************
	* Create custom controls for the dialog template
	* 
	* @param dialog -- RscDialog who is requesting the create
	* @return created control
	*/    
	public JComponent createCustomControl(RscDialog dialog)
	{
	    switch (dialog.m_nID)
	    {
	        case 1073872926:	// move up button
	            m_btnMoveUp = getButton (dialog, 1073741862);
	            return m_btnMoveUp;
	
	        case 1073872927:	// move down button
	            m_btnMoveDown = getButton (dialog, 1073741863);
	            return m_btnMoveDown;
	
	        default:
	            // Any other control ID in the template is created by the base dialog.
	            return super.createCustomControl (dialog);
	    }
	}
	
	/***********************************************************************
	 * Called when the dialog receives an actionPerformed event
	 * 
	 * @param event     user action event
	 **********************************************************************/
	public void actionPerformed (ActionEvent event)
	{
	    if (event.getSource () == m_btnMoveUp)
	        moveSelectionUp ();
	    else if (event.getSource () == m_btnMoveDown)
	        moveSelectionDown ();
	    
	    // The base dialog still receives every event, including move-button clicks.
	    super.actionPerformed (event);
	}


	//=======================================================================
	// Private methods
	//=======================================================================
	/***********************************************************************
	 * Moves selected items in the list one space up
	 **********************************************************************/
	private void moveSelectionUp()
	{
		int[] indices = m_lstColumns.getSelectedIndices();
		if (indices != null && indices.length > 0)
		{
			// Both the bounds check and the loop below rely on ascending order.
			Arrays.sort(indices);
			// If the topmost selected row is already at row 0, nothing moves, so the selected rows
			// keep their spacing.
			if (indices[0] > 0)
			{
				// Ascending order moves each row into the slot just above it before the next row
				// follows. For example, selection {2,3} becomes {1,2}.
				for (int i = 0; i < indices.length; i++)
				{
					QueryFieldHolder holder = (QueryFieldHolder)m_lstColumns.getModel().remove(indices[i]);
					// The pre-decrement also updates indices, so the moved rows are reselected
					// below.
					m_lstColumns.getModel().insertElementAt(holder, --indices[i]);
				}
				m_lstColumns.setSelectedIndices(indices);
				m_lstColumns.ensureIndexIsVisible(indices[0]);
			}
		}
	}

	/***********************************************************************
	 * Moves selected items in the list one space down
	 **********************************************************************/
	private void moveSelectionDown()
	{
		int[] indices = m_lstColumns.getSelectedIndices();
		if (indices != null && indices.length > 0)
		{
			Arrays.sort(indices);
			// If the last selected row is already at the bottom, nothing moves.
			if (indices[indices.length - 1] < m_lstColumns.getModel().size() - 1)
			{
				// Descending order keeps a moved row from displacing a selected row below it. For
				// example, {3,4} in a list of six becomes {4,5}.
				for (int i = indices.length - 1; i >= 0; i--)
				{
					QueryFieldHolder holder = (QueryFieldHolder)m_lstColumns.getModel().remove(indices[i]);
					m_lstColumns.getModel().insertElementAt(holder, ++indices[i]);
				}
				m_lstColumns.setSelectedIndices(indices);
				m_lstColumns.ensureIndexIsVisible(indices[0]);
			}
		}
	}


	//=======================================================================
	// Miscellaneous inner classes
	//=======================================================================
	/***********************************************************************
	 * Wraps a QueryField for display in the scroll list.
	 **********************************************************************/
	private class QueryFieldHolder
	{
		private final QueryField m_field;
		
		public QueryFieldHolder(QueryField field)
		{
			// toString() dereferences the field, so it must not be null.
			assert field != null;
			m_field = field;
		}
		
		public QueryField getField()
		{
			return m_field;
		}
		
		@Override
		public String toString()
		{
			String ret;
			// An alias takes precedence over the table-qualified column name.
			if (m_field.getAlias() != null)
				ret = m_field.getAlias();
			else if (m_field.isWildcard())
				ret = getTableName() + "." + WILDCARD;
			else if (m_field.isColumn())
				ret = getTableName() 
					+ "." + m_field.getColumn().getName();
			else
			{
				// Only a field that is neither a wildcard nor a column reaches this branch. With
				// assertions off, the list shows "???".
				assert false : "Corrupt QueryField object";
				ret = "???";
			}
			return ret;
		}

		private TableReference getTable()
		{
			TableReference ret = null;
			if (m_field.isWildcard())
				ret = m_field.getTable();
			else if (m_field.isColumn())
				ret = m_field.getColumn().getTable();
			else
				assert false : "Should not call getTable() with a literal field";
			return ret;
		}
		
		private String getTableName()
		{
			// The table alias is preferred; a null or empty alias falls back to the table's own
			// name.
			String tableName = getTable().getAlias();
			if (tableName == null || tableName.length() == 0)
				tableName = getTable().getName();
			return tableName;
		}
	}
}
