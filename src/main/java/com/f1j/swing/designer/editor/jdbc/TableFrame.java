package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.designer.Colors;

import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.InternalFrameUI;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * A JInternalFrame that represents the display of a table in the JDBC query editor
 */
final class TableFrame extends JInternalFrame implements InternalFrameListener
{
	/**
	 * Key under which UIManager maps this component to TableFrameUI.
	 */
	private static final String UICLASSID = "ess.TableFrameUI";
	
	/**
	 * Runs when the class is initialized, before any instance calls updateUI, so the lookup for
	 * UICLASSID always finds TableFrameUI.
	 */
	static
	{
		UIManager.put(UICLASSID, TableFrameUI.class.getName());
	}

	private final SelectQueryEditor	  m_editor;
	private ColumnList					  m_list;
	private TableReference				  m_table;
	private MouseListener				  m_tableMouseListener = new MouseListener(false);
	private MouseListener				  m_columnMouseListener = new MouseListener(true);
	private KeyListener				  	  m_keyListener = new KeyListener();
	

	/**
	 * The frame is resizable but not closable, maximizable or iconifiable. The title is the table
	 * ID.
	 */
	TableFrame(SelectQueryEditor editor, TableReference table)
	{
		// Construct internal frame
		super(table.getID(), true, false, false, false);
		
		m_editor = editor;
		m_table = table;
		
		// Create a list panel for the table columns
		m_list = new ColumnList(m_editor, table);
		
		// Add the list panel to the frame
		getContentPane().add(m_list);

		// Set the border according to the table's validity
		tableSynchronized();

		// Set the tool tip
		String tooltip = getTableTooltip(table);
		// Goes through the override below, so the title pane gets the same tooltip as the frame.
		setToolTipText(tooltip);

		// Make table frame focusable
		setFocusable(true);
	}

	@Override
	public String getUIClassID()
	{
		return UICLASSID;
	}

	void init()
	{
		// Initialize the column list panel
		m_list.init();
		
		// Add mouse listener to frame
		this.addMouseListener(m_tableMouseListener);
		this.addKeyListener(m_keyListener);
		
		// Add this as the frame listener
		this.addInternalFrameListener(this);
		
		// Add column mouse listener to list
		m_list.getJList().addMouseListener(m_columnMouseListener);
		
		// Add the mouse listener to the title pane
		hookTitlePane();
	}
	
	void cleanup()
	{
		// Remove the mouse listener
		removeMouseListener(m_tableMouseListener);
		m_list.getJList().removeMouseListener(m_columnMouseListener);
		removeKeyListener(m_keyListener);
		
		// Remove this as frame listener
		removeInternalFrameListener(this);
		
		// Cleanup column list
		m_list.cleanup();
		
		// Remove the mouse listener from the title pane
		unhookTitlePane();
	}
	
	@Override
	public void setToolTipText(String toolTip)
	{
		// Set for the frame
		super.setToolTipText(toolTip);
		
		// Get title pane
		JComponent titlePane = getTitlePane();
		if (titlePane != null)
			// Set tool tip for title pane
			titlePane.setToolTipText(toolTip);
	}
	
	/**
	 * JInternalFrame's constructor calls this before this class's field initializers run. The
	 * listeners are still null then, so hook and unhook do nothing on that first call. Later
	 * calls, such as a look-and-feel change, move the listeners to the new title pane.
	 */
	@Override
	public void setUI(InternalFrameUI ui)
	{
		// Remove mouse listener, unless this is the first call from super JInternalFrame 
		unhookTitlePane();
		
		super.setUI(ui);
		
		// Add the mouse listener to new title pane
		hookTitlePane();
	}

	public TableReference getTable()
	{
		return m_table;
	}

	ColumnReference[] getSelectedColumns()
	{
		// Every element must be a ColumnReference, or arraycopy throws ArrayStoreException. The
		// result is never null.
		Object[] selObjects = m_list.getSelectedValues();
		if (selObjects != null)
		{
			ColumnReference[] selColumns = new ColumnReference[selObjects.length];
			System.arraycopy(selObjects, 0, selColumns, 0, selColumns.length);
			return selColumns;
		}
		else
			return new ColumnReference[0];
	}
	
	void addAdjustmentListener(AdjustmentListener listener)
	{
		m_list.addAdjustmentListener(listener);
	}
	
	void removeAdjustmentListener(AdjustmentListener listener)
	{
		m_list.removeAdjustmentListener(listener);
	}
	
	void addColumnDataListener(ListDataListener listener)
	{
		m_list.getJList().getModel().addListDataListener(listener);
	}
	
	void removeColumnDataListener(ListDataListener listener)
	{
		m_list.getJList().getModel().removeListDataListener(listener);
	}
	
	boolean isSorted()
	{
		return m_list.isSorted();
	}

	void setSorted(boolean value)
	{
		m_list.setSorted(value);
	}
	
	int getColumnYOffset(ColumnReference column)
	{
		ListModel listModel = m_list.getJList().getModel();
		for (int index = 0; index < listModel.getSize(); index++)
		{
			// Identity match. A column not in the list yields 0.
			if (listModel.getElementAt(index) == column)
				return getYOffset(index);
		}
		return 0;
	}
	
	void tableSynchronized()
	{
		// An invalid table gets a 3-pixel invalid-colored outline. The title pane's matte border
		// leaves the bottom at 0 so there is no line between the title and the list.
		if (m_table.isValid())
		{
			// Use a thin border
			setBorder(BorderFactory.createLineBorder(Colors.borderColor(), 1));
			// Set the default border for title pane
			setTitlePaneBorder(null);
		}
		else
		{
			// Use a thick invalid-colored border
			setBorder(BorderFactory.createLineBorder(Colors.invalidColor(), 3));
			// Set a thick border for title pane (top and sides only)
			setTitlePaneBorder(BorderFactory.createMatteBorder(3, 3, 0, 3, Colors.invalidColor()));
		}
	}

	void tableUpdated()
	{
		// Update the frame title
		setTitle(m_table.getID());
		
		// Update the tool tips only
		String tooltip = getTableTooltip(m_table);

		// Set the tool tip
		setToolTipText(tooltip);
	}
	
	/**
	 * Implementation of InternalFrameListener interface
	 */
	public void internalFrameActivated(InternalFrameEvent e)
	{
		// Request focus so that the frame receives key events
		requestFocus();
	}

	public void internalFrameClosed(InternalFrameEvent e)
	{
		// Cleanup
		m_list.cleanup();
	}

	public void internalFrameClosing(InternalFrameEvent e)
	{
		// Do nothing
	}

	/**
	 * Clears the list selection, so selected columns show only in the active frame.
	 */
	public void internalFrameDeactivated(InternalFrameEvent e)
	{
		// Clear selection in the list
		m_list.getJList().clearSelection();
	}

	public void internalFrameDeiconified(InternalFrameEvent e)
	{
		// Do nothing
	}

	public void internalFrameIconified(InternalFrameEvent e)
	{
		// Do nothing
	}

	public void internalFrameOpened(InternalFrameEvent e)
	{
		// Do nothing
	}

	
	/**
	 * Both listener checks cover the setUI call made from the JInternalFrame constructor, before
	 * the fields are set.
	 */
	private void hookTitlePane()
	{
		JComponent titlePane = getTitlePane();
		// If we have a title pane, hook the mouse listener
		if ((titlePane != null) &&
			(m_tableMouseListener != null) && (m_keyListener != null))
		{
			titlePane.addMouseListener(m_tableMouseListener);
			titlePane.addKeyListener(m_keyListener);
		}
	}

	private void unhookTitlePane()
	{
		JComponent titlePane = getTitlePane();
		// If we have a title pane, remove the mouse listener
		if ((titlePane != null) &&
			(m_tableMouseListener != null) && (m_keyListener != null))
			{
				titlePane.removeMouseListener(m_tableMouseListener);
				titlePane.removeKeyListener(m_keyListener);
			}
	}

	/**
	 * Compute appropriate y-location based on the item index
	 */
	private int getYOffset(int cellIndex)
	{
		// Initialize with list top edge
		int yMinDesktop = m_list.getLocationOnScreen().y - getLocationOnScreen().y;
		
		// Compute list bottom edge
		int yMaxDesktop = yMinDesktop + m_list.getBounds().height;

		// Offset of the item within the list
		int yDesktop = yMinDesktop + m_list.getYOffset(cellIndex);
	
		// Clamp to the list's top and bottom edges
		if (yDesktop < yMinDesktop)
			yDesktop = yMinDesktop;
		else if (yDesktop > yMaxDesktop)
			yDesktop = yMaxDesktop;
		
		return yDesktop;
	}
	
	/**
	 * Get access to the title pane (may be null)
	 */
	private JComponent getTitlePane()
	{
		JComponent titlePane = null;
		
		// Get the UI
		InternalFrameUI frameUI = this.getUI();
		if (frameUI instanceof BasicInternalFrameUI)
		{
			// Get north pane (title pane) from BasicInternalFrameUI
			BasicInternalFrameUI basicFrameUI = (BasicInternalFrameUI) frameUI;
			titlePane = basicFrameUI.getNorthPane();
		}
		
		return titlePane;
	}

	private void setTitlePaneBorder(Border border)
	{
		// Get title pane
		JComponent titlePane = getTitlePane();
		
		// If we have a title pane, set the border
		if (titlePane != null)
		{
			titlePane.setBorder(border);
		}
	}
	
	/**
	 * Builds catalog.schema.name and omits empty parts, e.g. catalog "", schema "dbo", name "T"
	 * gives "dbo.T". A null table gives "". The catalog and schema must not be null.
	 */
	private String getTableTooltip(TableReference table)
	{
		StringBuilder tooltip = new StringBuilder();
		if (table != null)
		{
			// Prefix with catalog (if any)
			if (table.getCatalog().length() > 0)
			{
				tooltip.append(table.getCatalog());
				tooltip.append(".");
			}
			
			// Prefix with schema (if any)
			if (table.getSchema().length() > 0)
			{
				tooltip.append(table.getSchema());
				tooltip.append(".");
			}
			
			// Append the table name
			tooltip.append(table.getName());
		}
		
		return tooltip.toString();
	}
	
	/**
	 * Inner class to handle mouse presses and popups
	 */
	private class MouseListener extends MouseAdapter
	{
		private final boolean m_isColumnList;

		public MouseListener(boolean isColumnList)
		{
			super();
			m_isColumnList = isColumnList;
		}

		/**
		 * Focus goes to the pressed component so key events such as Delete reach it.
		 */
		@Override
		public void mousePressed(MouseEvent e)
		{
			// Make sure frame requests focus
			e.getComponent().requestFocusInWindow();
			
			// Handle popups
			doPopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			// Handle popups
			doPopup(e);
		}
		
		/**
		 * Called on both press and release because the platform decides which one is the popup
		 * trigger.
		 */
		private void doPopup(MouseEvent e)
		{
			if ( e.isPopupTrigger()) 
			{
				if (m_isColumnList)
					m_editor.showColumnMenu(e.getComponent(), e.getX(), e.getY());
				else
					m_editor.showTableMenu(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
	
	/**
	 * Inner class to handle key events
	 */
	private class KeyListener extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			// Delete removes this frame's table from the query model.
			if (e.getKeyCode() == KeyEvent.VK_DELETE)
				m_editor.getJDBCModel().removeTable(m_table);
		}
	}
	
}
