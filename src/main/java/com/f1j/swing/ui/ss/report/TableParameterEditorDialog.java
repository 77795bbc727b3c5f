package com.f1j.swing.ui.ss.report;

import com.f1j.ss.report.ReportParameter;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.EPropertyEditorType;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Defines and manages the dialog that appears when the table
 * parameter value button is pressed. This dialog manages the value
 * of a ReportParameter table.
 */

public class TableParameterEditorDialog extends Dialog
{
	/**
	 * Adds a row to the table
	 */
	private JButton m_btnAdd;
	/**
	 * Removes the selected row
	 */
	private JButton m_btnDelete;
	/**
	 * The table of parameter values
	 */
	private Table m_tabParameters;
	/**
	 * The parameter reference
	 */
	private final ReportParameter m_rp;
	/**
	 * The current values
	 */
	private String[][] m_strValues;
	/**
	 * The column headings
	 */
	private final String[] m_strHeadings;
	/**
	 * The default values
	 */
	private final String[] m_strDefaults;
	/**
	 * The NULL value
	 */
	private String m_strNull;

	/**
	 * With null strValues, init loads the rows from the parameter; otherwise it shows the given
	 * rows.
	 */
	public TableParameterEditorDialog (Component comp, JBook jBook, ReportParameter rp, String[][] strValues)
	{
		super (comp, jBook, 1073742103);
		setResizable (true);
		m_rp = rp;
		m_strHeadings = getHeadings ();
		m_strDefaults = getDefaults ();
		m_strValues = strValues;
	}

	/**
	 * Extracts the table headers from the parameter
	 * @return The header array
	 */
	private String [] getHeadings ()
	{
		String [] head = new String [m_rp.getTableColumnCount ()];
		for (int i = 0; i < head.length; i++)
		{
			// Falls back to the parameter name when there is no display name.
			head[i] = m_rp.getTableParameter (i).getDisplayName ();
			if (head[i] == null)
			{
				head[i] = m_rp.getTableParameter (i).getName ();
			}
		}
		return head;
	}

	/**
	 * Extracts the column default values from the parameter
	 * @return The default value array
	 */
	private String [] getDefaults ()
	{
		String [] head = new String [m_rp.getTableColumnCount ()];
		for (int i = 0; i < head.length; i++)
		{
			// A null default becomes "", so added rows never start with null defaults.
			head[i] = m_rp.getTableParameter (i).getFormattedDefaultValueLocal ();
			if (head[i] == null)
			{
				head[i] = "";
			}
		}
		return head;
	}


	/**
	 * Creates a wrapped JTable in a JScrollPane
	 * @param rscd The resource dialog that contains the control
	 * @return The control
	 */
	public JComponent createCustomControl(RscDialog rscd)
	{
		// Only the control with this id becomes the parameter table. Every other id goes to the
		// base class.
		if (rscd.m_nID == 1073872980)
		{
			m_tabParameters = new Table (getJBook (), m_strHeadings, m_rp);
			JScrollPane scr = new JScrollPane (m_tabParameters);
			m_tabParameters.setScrollPane (scr);
			m_tabParameters.setWidths ();
			return scr;
		}
		return super.createCustomControl (rscd);
	}

	/**
	 * Initialize form controls
	 */
	protected void initLayout ()
	{
		super.initLayout ();
		m_btnAdd = getJButton (1073873080);
		m_btnDelete = getJButton (1073872945);
		// Text standing for a null value, passed to the editor input and output conversions.
		m_strNull = getImplString (1073742122);
	}

	/**
	 * Fills the table with the current values
	 */
	public void init()
	{
		if (m_strValues == null)
		{
			int rows = m_rp.getTableRowCount ();
			int cols = m_rp.getTableColumnCount ();		
			// One buffer is refilled for each row before addRow.
			String [] item = new String [cols];
			for (int i = 0; i < rows; i++)
			{
				for (int j = 0; j < cols; j++)
				{
					item[j] = m_rp.getTableParameter(j).getImpl().getEditorInputValue(m_rp.getFormattedTableValueLocal(i,j), m_strNull);
				}
				m_tabParameters.addRow (item);
			}
		}
		else
		{
			int rows = m_strValues.length;
			int cols = m_rp.getTableColumnCount ();		
			String [] item = new String [cols];
			for (int i = 0; i < rows; i++)
			{
				// Each saved row needs at least cols entries, or arraycopy throws.
				System.arraycopy (m_strValues [i], 0, item, 0, cols);
				m_tabParameters.addRow (item);
			}
		}
		updateButtons ();
	}
	
	/**
	 * Determines is a row is empty
	 * @param iRow The row to examine
	 * @return True if nothing is entered on the given row
	 */
	private boolean isRowEmpty (int iRow)
	{
		int iCols = m_rp.getTableColumnCount ();
		for (int i = 0; i < iCols; i++)
		{
			// A row counts as empty only when every cell is null.
			String strItem = m_tabParameters.getStringAt (iRow, i);
			if (strItem != null)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gets the number of non empty rows
	 * @return Then number of non empty rows
	 */
	private int getNonEmptyRowCount ()
	{
		int iRows = m_tabParameters.getRowCount ();
		int iItems = 0;
		for (int i = 0; i < iRows; i++)
		{
			if (!isRowEmpty (i))
			{
				iItems++;
			}
		}
		return iItems;
	}
	
	/**
	 * Validates the table and stores its values
	 */
	public void set() throws Throwable
	{
		// Ends any cell edit before the values are read.
		m_tabParameters.stopEditing ();

		int iCols = m_rp.getTableColumnCount ();
		int iRows = m_tabParameters.getRowCount ();
		int iRow = 0;
		// iRow and iCol live outside the try so the catch can name the failing cell.
		int iCol = 0; /* for error message */
		// Sized to the non-empty rows. j counts only those rows, so empty rows are dropped: 3 rows
		// with one empty give 2 rows.
		String [][] astr = new String [getNonEmptyRowCount ()][iCols];	
		try
		{
			int j = 0;
			for (iRow = 0; iRow < iRows; iRow++)
			{
				if (!isRowEmpty (iRow))
				{
					for (iCol = 0; iCol < iCols; iCol++)
					{
						astr [j][iCol] = m_rp.getTableParameter (iCol).getImpl().getEditorOutputValue(m_tabParameters.getStringAt (iRow,iCol,false),m_strNull);

						// Each value is validated by storing it into the column parameter. Each
						// column therefore ends up holding its last non-empty row's value.
						// m_strValues changes only if every cell passes.
						m_rp.getTableParameter (iCol).setValueLocalEx(astr[j][iCol]);
					}
					j++;
				}
			}
			m_strValues = astr;
		}
		catch (F1Exception ex)
		{
			String str = m_tabParameters.getStringAt (iRow, iCol);
			if (str == null)
			{
				// A null cell shows as "" in the error message.
				str = "";
			}
			throw new DialogDataException (m_tabParameters, RscBase.formatString (getImplString (1073742105), str, m_strHeadings[iCol]));
		}
	}

	/**
	 * Gets the items
	 * @return The items
	 */
	String [][] getItems ()
	{
		return m_strValues;
	}

	/**
	 * Implementation of ActionListener interface
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object obj = ev.getSource ();
		if (obj == m_btnAdd)
		{
			// A new row starts with each column's default value.
			m_tabParameters.addRow (m_strDefaults);
		}
		else if (obj == m_btnDelete)
		{
			m_tabParameters.deleteRow ();
		}
		// The buttons are refreshed after every action, before the base dialog handles it.
		updateButtons ();
		super.actionPerformed (ev);
	}


	private void updateButtons ()
	{
		m_btnDelete.setEnabled (m_tabParameters.canDeleteRow ());
	}

		
	/**
	 * The table model for the parameter values.
	 */
	private static class TableModel extends DataTableModel
	{
		/**
		 * Constructs a table model
		 * @param strHeading	the column headings
		 */
		private TableModel(String[] strHeading)
		{
			super (strHeading);
		}

	}



	/**
	 * A JTable specialization
	 */
	private static class Table extends DataTable
	{
		/**
		 * Constructs the table
		 * @param jBook The JBook
		 * @param head The heading data
		 * @param rp The report parameter for the table
		 */
		private Table (JBook jBook, String[] head, ReportParameter rp)
		{
			super (new TableModel (head), true);
			FontMetrics fm = getFontMetrics (getFont ());
			
			EPropertyEditorType[] types = new EPropertyEditorType [rp.getTableColumnCount ()];
			
			for (int i = 0; i < types.length; i++)
			{
				// Each column is at least as wide as its heading text.
				setMinWidth (i, fm.stringWidth (head[i]));
				types[i] = EPropertyEditorType.getEditorType (rp.getTableParameter (i));

				// The column's static selection values are passed to its editor, as an empty array
				// when there are none.
				Iterator it = rp.getTableParameter (i).getStaticSelListIterator ();
				List list = new ArrayList();
				while (it.hasNext ())
				{
					list.add (((ReportParameter.ValueDisplayText)it.next ()).getValue ());
				}
				
				addEditor (types[i].getEditorComponent (jBook, null, (String[])list.toArray (new String [list.size ()])), i);
			}
		}


		/**
		 * Adds a row to the table
		 * @param strItem	The current string value
		 */
		private void addRow (String[] strItem)
		{
			stopEditing ();
			((TableModel) getModel ()).addRow (strItem);
			// The new row is last. It is selected, and editing its first cell is deferred with
			// invokeLater until after the current event.
			int iRow = getRowCount () - 1;
			getSelectionModel ().setSelectionInterval (iRow, iRow);
			SwingUtilities.invokeLater (new EditCell (this, iRow, 0));
		}


		/**
		*  Removes the selected row
		*/
		private void deleteRow ()
		{
			stopEditing ();
			// Without a selection nothing is deleted.
			if (getSelectedRow () >= 0)
			{
				((TableModel) getModel ()).removeRow (getSelectedRow ());
			}
		}

		/**
		 * Indicates whether a row can be deleted
		 * @return True if row can be deleted
		 */
		private boolean canDeleteRow ()
		{
			// The upper bound rejects a selection left beyond the last row.
			return getSelectedRow () >= 0 && getSelectedRow () < getRowCount (); 
		}
	}

	/**
	 * Opens edit cell
	 */
	private static class EditCell implements Runnable
	{
		private final Table m_table;
		private final int m_iRow;
		private final int m_iColumn;

		private EditCell (Table tab, int iRow, int iCol)
		{
			m_table = tab;
			m_iRow = iRow;
			m_iColumn = iCol;
		}

		public void run ()
		{
			// Starts editing, focuses the editor and fills it with the cell value
			m_table.editCellAt (m_iRow, m_iColumn);
			TableCellEditor editor = m_table.getCellEditor (m_iRow, m_iColumn);
			if (editor instanceof DefaultCellEditor)
			{
				Component c = ((DefaultCellEditor) editor).getComponent ();
				c.requestFocus ();
				if (c instanceof JTextField)
				{
					JTextField jtf = (JTextField) c;
					// Shows the cell text and selects it all, so typing replaces it.
					jtf.setText (m_table.getStringAt (m_iRow, m_iColumn));
					jtf.selectAll ();
				}
				else if (c instanceof JComboBox)
				{
					((JComboBox) c).setSelectedItem (m_table.getStringAt (m_iRow, m_iColumn));
				}
			}
		}
	}



	/**
	 * This function is used to override API's for testing
	 */
	protected TestCaseAPI createTestCaseAPI ()
	{
		return new TestCaseAPIImpl ();
	}
	
	/**
	 * Implements TestCaseAPI
	 */
	class TestCaseAPIImpl extends com.f1j.swing.tools.Dialog.TestCaseAPIImpl
	{
		void editCellAt(int iRow, int iCol){
			// Writes "Editing" into the cell first, so the editor opens showing that text.
			m_tabParameters.setValueAt( "Editing", iRow, iCol);

			SwingUtilities.invokeLater (new EditCell (m_tabParameters, iRow, iCol));
		}
	}
	

}
