/*
 * Shows a tree table model as a table whose rows are the rows the JTree currently shows, each row
 * standing for the node at that tree row. Column count, names and classes come straight from the
 * tree table model, while values and editing go through the node found for a row. Expanding or
 * collapsing the tree refreshes the table at once, and changes to the model refresh it later on
 * the event thread.
 */
package com.f1j.swing.tools;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a tree table model as a table: the rows are the rows the tree shows, so they change as
 * the tree expands and collapses and as the model changes.
 */
public class TreeTableModelAdapter extends AbstractTableModel
{
	public static final long serialVersionUID = 1L;

	private final JTree m_tree;
	private final TreeTableModel m_treeTableModel;

	public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree)
	{
		m_tree = tree;
		m_treeTableModel = treeTableModel;

		// Expansion has already changed the tree's rows when these fire, so the table can be
		// refreshed right away.
		tree.addTreeExpansionListener(new TreeExpansionListener()
		{
			public void treeExpanded(TreeExpansionEvent event)
			{
				fireTableDataChanged();
			}

			public void treeCollapsed(TreeExpansionEvent event)
			{
				fireTableDataChanged();
			}
		});

		// The tree updates its rows on the same events, so the table follows once it has.
		treeTableModel.addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesInserted(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeNodesRemoved(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}

			public void treeStructureChanged(TreeModelEvent e)
			{
				delayedFireTableDataChanged();
			}
		});
	}

	/**
	 * Posts the refresh to the event queue, and every change refreshes the whole table, whichever
	 * nodes it touched.
	 */
	private void delayedFireTableDataChanged()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				fireTableDataChanged();
			}
		});
	}

	/**
	 * A row outside the tree's shown rows has no path, so a null node is passed on to the model.
	 */
	private Object nodeForRow(int row)
	{
		TreePath path = m_tree.getPathForRow(row);
		return path == null ? null : path.getLastPathComponent();
	}

	public int getColumnCount()
	{
		return m_treeTableModel.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return m_treeTableModel.getColumnName(column);
	}

	public Class getColumnClass(int column)
	{
		return m_treeTableModel.getColumnClass(column);
	}

	/**
	 * Collapsing a node with three shown children lowers this count by three.
	 */
	public int getRowCount()
	{
		return m_tree.getRowCount();
	}

	public Object getValueAt(int row, int column)
	{
		return m_treeTableModel.getValueAt(nodeForRow(row), column);
	}

	public boolean isCellEditable(int row, int column)
	{
		return m_treeTableModel.isCellEditable(nodeForRow(row), column);
	}

	public void setValueAt(Object value, int row, int column)
	{
		m_treeTableModel.setValueAt(value, nodeForRow(row), column);
	}
}
