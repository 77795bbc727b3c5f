package com.f1j.swing.tools;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A tree node dragged within the application. It is given in its own flavor, which tells what
 * kind of node it is, and in NODE_FLAVOR, as any node. Flavors of local objects are told apart by
 * their names, since their MIME types are the same.
 */
public class TransferableNode implements Transferable
{
	public static final DataFlavor NODE_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "TreeNode");

	private final Object m_node;
	private final DataFlavor[] m_flavors;

	public TransferableNode(Object node, DataFlavor flavor)
	{
		m_node = node;
		m_flavors = new DataFlavor[] { flavor, NODE_FLAVOR };
	}

	/**
	 * Whether the flavor is among the flavors, by name as well as by type.
	 */
	public static boolean isContainsFlavor(DataFlavor[] flavors, DataFlavor flavor)
	{
		for (int i = 0; i < flavors.length; i++)
			if (flavors[i].equals(flavor)
				&& String.valueOf(flavors[i].getHumanPresentableName()).equals(flavor.getHumanPresentableName()))
				return true;
		return false;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return m_flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return isContainsFlavor(m_flavors, flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return m_node;
	}
}
