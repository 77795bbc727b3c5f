package com.f1j.swing.ui.ss.report;

import com.obvivio.data.oda.OdaParam;
import com.obvivio.util.DataType;
import com.f1j.data.jdbc.querydef.ExternalParameter;
import com.f1j.impl.data.ParameterRef;
import com.f1j.impl.data.jdbc.querydef.ExternalParameterImpl;
import com.f1j.impl.data.jdbc.querydef.StoredProcParser;
import com.f1j.impl.data.oda.OdaParameterValue;
import com.f1j.swing.tools.data.DataParamComboBox;
import com.f1j.swing.tools.data.EditableComboBoxEditor;
import com.f1j.util.Group;
import com.f1j.util.RscBase;
import com.f1j.util.RscDialog;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Shows the ODA query's parameters in a table, one row per entry of the design model's parameter
 * refs. Input parameters can be bound to an external parameter or a literal (column 4), output
 * parameters to a defined name (column 5), and any parameter can be marked for export (column 3).
 */
public class DataQueryOdaParameterTab extends DataQueryOdaTab implements ActionListener
{
	/** Maps the SQL types with the resource ids of the strings that are displayed in this tab's
	 * table about their values. */
	private static Map<Integer, Integer> s_mapSQLTypeToString;

	/**
	 * Any SQL type code missing from this map is shown with the fallback string in getTypeValue.
	 * The last two keys are raw type codes with no java.sql.Types constant.
	 */
	static
	{
		s_mapSQLTypeToString = new HashMap<Integer, Integer>();

		s_mapSQLTypeToString.put(Types.DOUBLE, 		1073741946);
		s_mapSQLTypeToString.put(Types.FLOAT,   	1073741947);
		s_mapSQLTypeToString.put(Types.REAL,    	1073741948);
		s_mapSQLTypeToString.put(Types.DECIMAL,    	1073741949);
		s_mapSQLTypeToString.put(Types.INTEGER,   	1073741950);
		s_mapSQLTypeToString.put(Types.NUMERIC,		1073741951);
		s_mapSQLTypeToString.put(Types.SMALLINT,	1073741952);
		s_mapSQLTypeToString.put(Types.BIGINT,   	1073741953);
		s_mapSQLTypeToString.put(Types.TINYINT,		1073741954);
		s_mapSQLTypeToString.put(Types.DATE,    	1073741955);
		s_mapSQLTypeToString.put(Types.TIME,    	1073741956);
		s_mapSQLTypeToString.put(Types.TIMESTAMP,   1073741957);
		s_mapSQLTypeToString.put(Types.CHAR,    	1073741958);
		s_mapSQLTypeToString.put(Types.VARCHAR,   	1073741959);
		s_mapSQLTypeToString.put(Types.LONGVARCHAR,	1073741960);
		s_mapSQLTypeToString.put(Types.BOOLEAN,    	1073741961);
		s_mapSQLTypeToString.put(2147483645,		1073741962);
		s_mapSQLTypeToString.put(2147483644,		1073741963);
	}

	private InputDataTable m_inputDataTable;

	private boolean m_editing;

	/**
	 * A simple constructor.
	 * @param dlg the containing dialog.
	 */
	public DataQueryOdaParameterTab(DataQueryOdaDlg dlg)
	{
		super(dlg, 1073741940);
	}

	@Override
	public JComponent createCustomControl(RscDialog dialog)
	{
		JComponent component;

		// Only the control with this ID gets the parameter table. m_inputDataTable stays null
		// until this control is created, and updateParameters depends on it.
		switch (dialog.m_nID)
		{
			case 1073873043:
				JScrollPane scrollPane = new JScrollPane();
				// The scroll pane, not the table, is returned as the control. The table is handed
				// the pane when it is constructed.
				m_inputDataTable = new InputDataTable(getGroup(), scrollPane);
				component = scrollPane;
				break;
			default:
				component = super.createCustomControl(dialog);
				break;
		}
		return component;
	}

	/**
	 * Used to let the tab present the parameters in a consistent state.
	 */
	public void updateParameters()
	{
		((InputDataTable.InputTableModel)m_inputDataTable.getModel()).init();
	}

	/**
	 * This panel's implementation of the DataParamModel.  It provides the necessary informat to the EditableComboBox used.
	 */
	private class DataParamOdaEditorModel implements DataParamComboBox.DataParamModel
	{
		@Override
		public Group getGroup()
		{
			return DataQueryOdaParameterTab.this.getGroup();
		}

		@Override
		public int getCurrentRow()
		{
			// This is the row whose editor was requested last, or -1 if no editor has been
			// requested yet.
			return m_inputDataTable.getCurrentRow();
		}

		@Override
		public ParameterRef getParameterReference(int nIndex)
		{
			// nIndex is a table row. Rows map one to one onto the design model's parameter refs,
			// in list order.
			return (ParameterRef)getDesignModel().getParameterRefs().get(nIndex);
		}

		@Override
		public List<ExternalParameter> getExternalParameters()
		{
			return getDesignModel().getExternalParameters();
		}

		public List<String> getDefinedNames()
		{
			return getDesignModel().getDefinedNames();
		}

		@Override
		public void setExternalParameter(ParameterRef parameterRef, DataType type, String sParameterName, 
				boolean bIsDefaultValueSet, String sDefaultValue, boolean bAllowNull, boolean bAllowBlank)
		{
			// The new parameter is bound to the ref and also appended to the design model's list,
			// so the next column 4 editor lists it. No existing parameter is looked up by name
			// first, so each call appends another entry.
			ExternalParameterImpl impl = 
					new ExternalParameterImpl(type, sParameterName,	bIsDefaultValueSet, 
							sDefaultValue, bAllowNull, bAllowBlank, false);
			((OdaParameterValue)parameterRef).setExternalParameter(impl.getAPI());
			getDesignModel().getExternalParameters().add(impl.getAPI());
		}

		@Override
		public String getCreateParameterString()
		{
			// This string is always added as the last item of the column 4 combo, after the
			// external parameters.
			return getResources().getString(1073741941);
		}

		@Override
		public boolean isEditing()
		{
			// Set by ComboBoxKeyListener on any typed key, and cleared only through resetEditing.
			return m_editing;
		}

		@Override
		public void resetEditing()
		{
			m_editing = false;
		}

		@Override
		public boolean supportsLiteralInputs()
		{
			// With this returning true, column 4 accepts free text, which setValueAt stores as a
			// literal.
			return true;
		}
	}

	/**
	 * Used to determine when the user starts editing the ComboBox in the table.
	 */
	private class ComboBoxKeyListener extends KeyAdapter
	{
		/** {@inheritDoc} */
		@Override
		public void keyTyped(KeyEvent e)
		{
			m_editing = true;
			super.keyTyped(e);
		}
	}

	/**
	 * Listens to the focus events in the Pattern ComboBox fields in order to highlight the contents
	 *  of that field when that happens.
	 */
	private class ComboBoxFocusListener extends FocusAdapter
	{
		/**
		 * @param e a FocusEvent
		 */
		@Override
		public void focusGained(FocusEvent e)
		{
			// Selecting all on focus means typing replaces the current value instead of adding to
			// it.
			if (e.getSource() instanceof JTextComponent)
			{
				JTextComponent field = (JTextComponent)e.getSource();

				field.selectAll();
			}
		}
	}

	/**
	 * This classe will model the table used to assign values to the Report Input Parameters
	 * which will fill the outside ones.
	 */
	private class InputDataTable extends DataQueryOdaParamTable
	{
		/** The position of the row the user last interacted with. */
		private int m_curRowPos;
		private DataParamOdaEditorModel m_dpModel;
		private DataParamComboBox m_reportParamCombo;
		private EditableComboBoxEditor m_reportParamEditor;
		private DataParamComboBox m_definedNameParamCombo;
		private EditableComboBoxEditor m_definedNameParamEditor;
		private TableRenderer m_renderer;
		private ExportRenderer m_exportRenderer;

		/**
		 * A simple constructor which will allocate the DataParamComboBox to interact with the table and the EditableComboBoxEditor.
		 * @param group
		 * @param pane the scroll pane holding this table.
		 */
		@SuppressWarnings("this-escape")
		public InputDataTable(Group group, JScrollPane pane)
		{
			super(pane);

			// contains the set of parameters that will be used to complete the combo box
			m_curRowPos = -1;
			// One model is shared by both combos and both editors, so getCurrentRow tells each of
			// them the row being edited.
			m_dpModel = new DataParamOdaEditorModel();

			// this will allow us to edit the REPORT PARAMETER column
			m_reportParamCombo = new DataParamComboBox(m_dpModel);
			configureTextField(m_reportParamCombo);
			m_reportParamCombo.addActionListener(DataQueryOdaParameterTab.this);
			m_reportParamEditor = new EditableComboBoxEditor(group, pane, m_dpModel, m_reportParamCombo, false);

			// this will allow us to edit RETURN COLUMN column
			m_definedNameParamCombo = new DataParamComboBox(m_dpModel);
			configureTextField(m_definedNameParamCombo);
			m_definedNameParamCombo.addActionListener(DataQueryOdaParameterTab.this);
			m_definedNameParamEditor = new EditableComboBoxEditor(group, pane, m_dpModel, m_definedNameParamCombo, true);
			
			// sets the row height on the table to accommodate combo boxes within
			setRowHeight((int)m_reportParamCombo.getPreferredSize().getHeight());

			// renderers for the report parameter, return and export columns
			m_renderer = new TableRenderer();
			m_exportRenderer = new ExportRenderer();
		}
		
		private void configureTextField(DataParamComboBox cbox)
		{
			// The cast assumes the combo's editor component is a JTextField.
			JTextField field = com.f1j.swing.tools.Dialog.getJTextField(cbox);

			field.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			field.addFocusListener(new ComboBoxFocusListener());
			field.addKeyListener(new ComboBoxKeyListener());
		}

		/**
		 * This will return the adequate cell renderer for the cells in the table.
		 * @param row the ranked position of the row.
		 * @param column the ranked position of the column.
		 */
		@Override
		public TableCellRenderer getCellRenderer(int row, int column)
		{
			// The column numbers here must agree with InputTableModel (getColumnClass,
			// isCellEditable, setValueAt) and with TableRenderer, which reads the export flag from
			// column 3.
			TableCellRenderer renderer = null;
			
			// 4: report parameter column, 5: return column, 3: export column
			if (column == 4 || column == 5)
				renderer = m_renderer;
			else if (column == 3)
				renderer = m_exportRenderer;
			else
				renderer = super.getCellRenderer(row, column);

			return renderer;
		}

		public int getCurrentRow()
		{
			return m_curRowPos;
		}

		@Override
		protected TableModel getParamTableModel()
		{
			return new InputTableModel(DataQueryOdaParameterTab.this.getResources());
		}
		
		@Override
		public TableCellEditor getCellEditor(int row, int column)
		{
			// Both combos are shared by every row, so they are emptied and refilled each time an
			// editor is requested. Otherwise they would keep the items from the previous row.
			DataParamComboBox cbox = null;
			TableCellEditor ceditor = null;
			List list = new ArrayList();
			
			// The row is recorded for every column, before the editor is returned, so
			// DataParamOdaEditorModel.getCurrentRow sees it while the editor is active.
			m_curRowPos = row;

			if (column == 4)
			{
				cbox = m_reportParamCombo;
				list = m_dpModel.getExternalParameters();
				ceditor = m_reportParamEditor;
			}
			else if (column == 5)
			{
				cbox = m_definedNameParamCombo;
				list = m_dpModel.getDefinedNames();
				ceditor = m_definedNameParamEditor;
			}

			if (cbox != null)
			{
				cbox.removeAllItems();
				for (Object obj : list)
				{
					cbox.addItem(obj);
				}

				if (column == 4)
					cbox.addItem(m_dpModel.getCreateParameterString());

				return ceditor;
			}
			else
				return super.getCellEditor(row, column);
		}
		
		/**
		 * This will model the data for the table in this dialog according to the mode
		 * for the different parameters retrieved from the query.
		 */
		private class InputTableModel extends OdaParamTableModel
		{
			/**
			 * A simple constructor that will provide a basis for presenting the data to the table.
			 * @param resources the resources that provide the headers for each COLUMN in the table
			 */
			protected InputTableModel(RscBase resources)
			{
				super(resources);
			}

			/**
			 * Provides the class for the table column.  If its position is EXPORT it will be displayed as
			 * a boolean.  Otherwise it uses the super implementation.
			 * @param columnIndex the position of the column you're requesting the class representation of.
			 */
			@Override
			public Class<?> getColumnClass(int columnIndex)
			{
				Class<?> cls;

				// Declaring column 3 as Boolean lets the JTable use its default check box editor
				// for it.
				if (columnIndex == 3)
					cls = Boolean.class;
				else
					cls = super.getColumnClass(columnIndex);

				return cls;
			}
			
			/** {@inheritDoc} */
			@Override
			public boolean isCellEditable(int row, int column)
			{
				boolean bIsEditable = false;
				OdaParameterValue parameterValue = getDesignModel().getParameterRefs().get(row);

				// parameters that must be exported cannot be edited
				if (parameterValue.mustBeExported())
					return false;
				
				// The export column is always editable unless the parameter must be exported.
				// Columns 4 and 5 lock once export is checked, and columns 0 to 2 are never
				// editable.
				if (column == 3)
					bIsEditable = true;
				else if (column == 4)
				{
					//already exported or not input parameters cannot have this one set
					if (parameterValue.isInput() && !parameterValue.isExport())
						bIsEditable = true;
				}
				else if (column == 5)
				{
					//already exported or not output parameters cannot have this one set
					if (parameterValue.isOutput() && !parameterValue.isExport())
						bIsEditable = true;
				}

				return bIsEditable;
			}

			/**
			 * Used to update the table model.
			 */
			public void init()
			{
				// This makes the table re-read its columns as well as its rows, not only the cell
				// values.
				fireTableStructureChanged();
			}

			/**
			 * Returns how many rows are present in the table.
			 */
			@Override
			protected int getNumberOfRows()
			{
				return getDesignModel().getParameterRefs().size();
			}

			/**
			 * Returns this parameters distinct name.
			 * @param row the position of the row holding the parameter you want to retrieve the value for a particular column.
			 * @return this parameters distinct name.
			 */
			@Override
			protected Object getNameValue(int row)
			{
				return getDesignModel().getParameterRefs().get(row).getName();
			}

			/**
			 * Returns true when the parameter in this row must be exported.
			 * @param row the position of the row holding the parameter you want to retrieve the value for a particular column.
			 * @return true when the parameter in this row must be exported.
			 */
			@Override
			protected Object getExportValue(int row)
			{
				return getDesignModel().getParameterRefs().get(row).isExport();
			}

			/**
			 * Returns this parameters mode.
			 * @param row the position of the row holding the parameter you want to retrieve the value for a particular column.
			 * @return this parameters mode.
			 */
			@Override
			protected Object getModeValue(int row)
			{
				String sReturnMode;
				OdaParam.Mode mode = getDesignModel().getParameterRefs().get(row).getOdaParam().getMode();

				if (mode == OdaParam.Mode.OUT)
					sReturnMode = DataQueryOdaParameterTab.this.getResources().getString(1073741944);
				else if (mode == OdaParam.Mode.INOUT)
					sReturnMode = DataQueryOdaParameterTab.this.getResources().getString(1073741945);
				else
					// IN and any other mode
					sReturnMode = DataQueryOdaParameterTab.this.getResources().getString(1073741943);

				return sReturnMode;
			}

			/**
			 * Returns the type of this value.
			 * @param row the position of the row holding the parameter you want to retrieve the value for a particular column.
			 * @return the type of this value.
			 */
			@Override
			protected Object getTypeValue(int row)
			{
				int nSQLType = getDesignModel().getParameterRefs().get(row).getSQLType();
				// The int type code is boxed for the lookup. A code that is not in the map returns
				// null and falls through to the fallback string.
				Integer key = s_mapSQLTypeToString.get(nSQLType);
				String sRetVal;

				if (key != null)
				{
					sRetVal = DataQueryOdaParameterTab.this.getResources().getString(key.intValue());
				}
				else
				{
					sRetVal = DataQueryOdaParameterTab.this.getResources().getString(1073741964);
				}

				return sRetVal;
			}

			/**
			 * Returns what input this parameter referes to.
			 * @param row the position of the row holding the parameter you want to retrieve the value for a particular column.
			 * @return what input this parameter referes to.
			 */
			@Override
			protected Object getInputColumnValue(int row)
			{
				OdaParameterValue parameterValue = getDesignModel().getParameterRefs().get(row);
				ExternalParameter extParam = parameterValue.getExternalParameter();
				Object oReportParam;

				// An external parameter takes precedence over a literal. When neither is set, the
				// cell shows an empty string instead of null.
				if (extParam != null)
					oReportParam = extParam;
				else
				{
					String literal = parameterValue.getLiteral();
					if(literal != null)
						oReportParam = literal;
					else
						oReportParam = "";
				}

				return oReportParam;
			}

			/**
			 * Returns the output designator for this parameter.
			 * @param row the position of the row holding the parameter you want to retrieve the value for a particular column.
			 * @return the output designator for this parameter.
			 */
			@Override
			protected Object getOutputColumnValue(int row)
			{
				String sDefinedName = getDesignModel().getParameterRefs().get(row).getDefinedName();

				if (sDefinedName != null)
				{
					return sDefinedName;
				}
				else
					return "";
			}
			
			/**
			 * @param value the new value you are setting to an editable cell in the table.
			 * @param rowIndex the ranked position of the row in the table
			 * @param columnIndex the ranked position of the columns in the table
			 */
			@Override
			public void setValueAt(Object value, int rowIndex, int columnIndex)
			{
				// This is only checked when assertions are enabled. When they are off, values for
				// other columns match no branch below and are ignored.
				assert ((columnIndex == 4 || columnIndex == 3 || columnIndex == 5) != false) :
					"You can't edit this dude";

				OdaParameterValue parameterValue = getDesignModel().getParameterRefs().get(rowIndex);
				// A non-Boolean value in column 3 changes nothing. The whole table is refreshed
				// because TableRenderer draws columns 4 and 5 from the export flag.
				if (columnIndex == 3 && value instanceof Boolean)
				{
					boolean b = ((Boolean)value).booleanValue();

					if (parameterValue.isExport() != b)
					{
						parameterValue.setExport(b);
						DataQueryOdaParameterTab.this.setModified(true);
						fireTableDataChanged();
					}
				}
				else if (columnIndex == 4)
				{
					ExternalParameter extParam = parameterValue.getExternalParameter();
					if (value instanceof ExternalParameter)
					{
						ExternalParameter selectedParameter = (ExternalParameter)value;
						// Parameters are compared by identity, so a different but equal instance
						// is still set.
						if(selectedParameter != extParam)
						{
							parameterValue.setExternalParameter(selectedParameter);
						}
					}
					else if ((value != null) && (value instanceof String) && (StringHelpers.isNullOrEmpty((String)value) == false))
					{
						String stringValue = (String)value;
						// we've got a string...we need to treat it
						if(StoredProcParser.isInputParameter(stringValue))
						{
							// control to see if this is an external parameter
							boolean isExternal = false;
							String sExternalName = StoredProcParser.getInputNameFromParameter(stringValue);
							List<ExternalParameter> externalParameters = m_dpModel.getExternalParameters();
							// iterate to check if this is an external one
							for(ExternalParameter externalParameter : externalParameters)
							{
								if(sExternalName.equals(externalParameter.getName()))
								{
									isExternal = true;
									parameterValue.setExternalParameter(externalParameter);
									break;
								}
							}

							// if not external, then it is a report input parameter
							if(isExternal == false)
							{
								// If no external parameter has that name, a new one is created
								// from this parameter's SQL type and the extracted name, and any
								// literal is dropped.
								parameterValue.setExternalParameter(new ExternalParameterImpl(parameterValue.getSQLType(), 
										parameterValue.getSQLTypeName(), sExternalName).getAPI());
								parameterValue.setLiteral(null);
							}
						}
						else
						{
							// Plain text becomes a literal and drops any external binding.
							// Otherwise getInputColumnValue would keep showing the external
							// parameter.
							parameterValue.setExternalParameter(null);
							parameterValue.setLiteral(stringValue);
						}
					}
					else
					{
						// the user has removed a value in the field
						if (extParam != null)
							parameterValue.setExternalParameter(null);
						parameterValue.setLiteral(null);
					}
				}
				else if (columnIndex == 5)
				{
					parameterValue.setDefined((String)value);
				}
			}

			@Override
			public int getRowCount()
			{
				List paramsRefs = getDesignModel().getParameterRefs();
				// A null parameter list gives an empty table instead of an exception.
				return paramsRefs != null? paramsRefs.size(): 0;
			}
		}

		/**
		 * A simple cell render that shows "N/A" disabled for exported parameters.
		 */
		private class TableRenderer extends DefaultTableCellRenderer
		{
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)
			{
				Component comp;
				// The export flag comes from the table's column 3 value, which getExportValue
				// supplies as a Boolean.
				boolean bIsExport = ((Boolean)(getValueAt(row, 3))).booleanValue();

				if (bIsExport)
				{
					// For exported rows, columns 4 and 5 show this fixed text, disabled, whatever
					// value is bound.
					comp = super.getTableCellRendererComponent(table, "N/A", isSelected, hasFocus, row, column);
					comp.setEnabled(false);
				}
				else
				{
					comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// The renderer component is reused for every cell, so enabled must be reset
					// here. Otherwise cells drawn after an exported row would stay disabled.
					comp.setEnabled(true);
				}
				
				return comp;
			}
		}

		/**
		 * This renderer allows displaying cells with checkboxes.
		 */
		private class ExportRenderer extends JCheckBox implements TableCellRenderer, UIResource
		{
			/**
			 * This empty one-pixel border takes the same space as the focus border, so the check
			 * box does not shift when focus moves.
			 */
			private final Border m_noFocusBorder = new EmptyBorder(1, 1, 1, 1);

			/**
			 * a simple constructor which sets the horizontal alignment oo the renderer to center.
			 */
			public ExportRenderer()
			{
				super();
				setHorizontalAlignment(SwingConstants.CENTER);
				setBorderPainted(true);
			}

			/**
			 * This will display the table cell as a checkbox
			 * @param table the table parent of this cell
			 * @param value the value that will activate this cell as a checkbox
			 * @param isSelected if the cell is being selected
			 * @param hasFocus if it has focus
			 * @param row the row the cell belongs to
			 * @param column the column the cell belongs to
			 */
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,	int row, int column)
			{
				if (isSelected)
				{
					setForeground(table.getSelectionForeground());
					super.setBackground(table.getSelectionBackground());
				}
				else
				{
					setForeground(table.getForeground());
					setBackground(table.getBackground());
				}
				// A null value is drawn unchecked.
				setSelected((value != null && ((Boolean)value).booleanValue()));
				// Disabled when export is mandatory, which matches isCellEditable refusing every
				// column for that row.
				setEnabled(!getDesignModel().getParameterRefs().get(row).mustBeExported());

				if (hasFocus)
					setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
				else
					setBorder(m_noFocusBorder);

				// One check box draws every cell, so all of its state is set on each call.
				return this;
			}
		}
	}
}
