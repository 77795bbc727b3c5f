package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.designer.Colors;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * Panel that contains the graphical components of a select query, i.e. the
 * table canvas and the field canvas.
 */
class SelectDesignPanel
	extends DesignPanel
{
	private final SelectQueryEditor		m_editor;
	private final JSplitPane			m_splitPane;
	private final TablePane				m_tablePane;
	private final FieldPanel			m_fieldPanel;
	/**
	 * The default divider position, in pixels, is used when no location is stored or the stored
	 * text is not an integer.
	 */
	private static int					DEFAULT_SPLITTER_LOCATION = 200;
	/**
	 * The editor's custom property prefix is prepended to this key, so each editor keeps its own
	 * stored location.
	 */
	private static String				SPLITTER_LOCATION_KEY = "SplitterLocation"; 
	
	/**
	 * The constructor builds (but does not fully initialize) all the members
	 * of the panel.
	 */
	SelectDesignPanel(SelectQueryEditor editor)
	{
		m_editor = editor;
		m_tablePane = new TablePane(editor);
		m_fieldPanel = new FieldPanel(editor);
		// Continuous layout redraws both panes while the divider is being dragged.
		m_splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, 
				m_tablePane, m_fieldPanel);
	}
	

	/**
	 * Initializes panel components like their look and feel and layout in the
	 * panel.
	 */
	protected void initComponents()
	{
		// Set up split pane
		m_splitPane.setDividerSize(7);
		// The stored location is applied before the listener is attached, so this initial set is
		// not written back to the model.
		m_splitPane.setDividerLocation(getSplitterLocation());
		m_splitPane.setBorder(BorderFactory.createEmptyBorder());
		m_splitPane.addPropertyChangeListener(new SplitterListener());
		m_splitPane.setBackground(Colors.toolbarBackgroundColor());
		
		setBorder(BorderFactory.createEmptyBorder());
		
		m_tablePane.initComponents();
		m_fieldPanel.initComponents();
		
		setLayout(new BorderLayout());
		add(m_splitPane, BorderLayout.CENTER);
	}
	
	/**
	 * Initializes the table pane and the field panel from the model.
	 * 
	 * @param	model		Model to get data from
	 */
	protected void init(JDBCQueryDef model)
	{
		m_tablePane.init();
		m_fieldPanel.init(model);
	}
    
	
	/**
	 * Performs whatever cleanup is necessary to ensure complete disassociation
	 * between the views and the model.
	 */
	protected void cleanup()
	{
		m_tablePane.cleanup();
		m_fieldPanel.cleanup();
	}

	
	/**
	 * To be superclass-compatible, just delegates to the FieldPanel.
	 */
	protected boolean closePendingEdits()
	{
		return m_fieldPanel.closePendingEdits();
	}

	
	/**
	 * Delegates to the TablePane.
	 * 
 	 * @return    the currently selected table
	 */
	TableReference getSelectedTable()
	{
		return m_tablePane.getSelectedTable();
	}


	/**
	 * Delegates to the TablePane.
	 * 
 	 * @return    the currently selected table frame
	 */
	TableFrame getSelectedTableFrame()
	{
		return m_tablePane.getSelectedTableFrame();
	}


	/**
	 * Delegates to the TablePane.
	 * 
 	 * @return    the currently selected join
	 */
	JoinCondition getSelectedJoinCondition()
	{
		return m_tablePane.getSelectedJoinCondition();
	}


	/**
	 * Delegates to the FieldPanel.
	 * 
	 * @return	the currently selected field 
	 */
	QueryField getSelectedField()
	{
		return m_fieldPanel.getSelectedField();
	}
	
	/**
	 * Gets the location of the splitter from the custom properties of the
	 * model.
	 * 
	 * @return Splitter position
	 */
	private int getSplitterLocation()
	{
		int returnVal;
		String locString = m_editor.getJDBCModel().getCustomProperty(
				m_editor.getCustomPropertyPrefix() + SPLITTER_LOCATION_KEY, 
				Integer.toString(DEFAULT_SPLITTER_LOCATION));
		try
		{
			// For example, a stored "250" gives 250, while a value like "abc" falls back to 200.
			returnVal = Integer.parseInt(locString);
		}
		catch (NumberFormatException exc)
		{
			returnVal = DEFAULT_SPLITTER_LOCATION;
		}
		return returnVal;
	}
	
	
	/**
	 * Puts the location of the splitter in the custom properties of the
	 * model.
	 * 
	 * @param loc Splitter position
	 */
	private void setSplitterLocation(int loc)
	{
		m_editor.getJDBCModel().setCustomProperty(
				m_editor.getCustomPropertyPrefix() + SPLITTER_LOCATION_KEY,
				Integer.toString(loc));
	}
	
	
	private class SplitterListener
		implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Only divider moves are saved, and each move writes the new position into the model's
			// custom properties.
			if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY))
				SelectDesignPanel.this.setSplitterLocation(
						m_splitPane.getDividerLocation());
		}
	}
}
