/*
 * Puts a JTree in a scroll pane, backed by a DefaultTreeModel whose root is a mutable node
 * labelled "JTree". Callers build the tree by adding children to the node from getTreeRoot and
 * react through selection listeners on the JTree.
 */
package com.f1j.swing.tools;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ScrollTree extends JScrollPane
{
    private   JTree m_tree;
    private   MutableTreeNode m_root;

    public ScrollTree()
    {
	m_root = new DefaultMutableTreeNode("JTree");
        m_tree = new JTree(new DefaultTreeModel(m_root));
        setViewportView(m_tree);
    }

    public void addTreeSelectionListener(TreeSelectionListener listener)
    {
        m_tree.addTreeSelectionListener(listener);
    }

    public TreeModel getTreeModel()
    {
        return m_tree.getModel();
    }

    public MutableTreeNode getTreeRoot()
    {
	return m_root;
    }

    public TreeSelectionModel getSelectionModel()
    {
	return m_tree.getSelectionModel();
    }

    public void setRootVisible(boolean rootVisible)
    {
        m_tree.setRootVisible(rootVisible);
    }

    public void setShowsRootHandles(boolean showsRootHandles)
    {
        m_tree.setShowsRootHandles(showsRootHandles);
    }

    public void clearTree()
    {
	// Builds a fresh root and model; roots or models fetched earlier still refer to the old tree,
	// while selection listeners stay attached to the same JTree.
	m_root = new DefaultMutableTreeNode("JTree");
        m_tree.setModel(new DefaultTreeModel(m_root));
    }
    
    public void makeVisible(TreePath path)
    {
	m_tree.makeVisible(path);
    }

    public void setCellRenderer(TreeCellRenderer x)
    {
        m_tree.setCellRenderer(x);
    }

}
