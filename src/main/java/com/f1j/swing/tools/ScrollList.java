package com.f1j.swing.tools;

import com.f1j.util.Group;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A list in a scroll pane, holding items of type E. Items can be kept sorted, by their strings or
 * by a comparator; a double click on an item is reported to the double click listeners.
 */
public class ScrollList<E> extends JScrollPane
{
	public static final long serialVersionUID = 1L;

	/**
	 * Told when an item of the list is double clicked.
	 */
	public interface DoubleClickListener
	{
		public void doubleClicked(ScrollList list);
	}

	private final JList m_list;
	private DefaultListModel<E> m_model;
	private boolean m_bSorted;
	private Comparator<? super E> m_comparator;
	private final Vector m_doubleClickListeners = new Vector();

	public ScrollList()
	{
		this(new JList());
	}

	/**
	 * A scroll list around the list given; its model is replaced by the scroll list's own.
	 */
	public ScrollList(JList list)
	{
		super(list);
		m_list = list;
		m_model = new DefaultListModel<E>();
		m_list.setModel(m_model);
		m_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_list.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && m_list.locationToIndex(e.getPoint()) >= 0)
					fireDoubleClicked();
			}
		});
	}

	public JList getList()
	{
		return m_list;
	}

	public DefaultListModel<E> getModel()
	{
		return m_model;
	}

	/**
	 * The list shows the items of the model given from now on.
	 */
	public void setModel(DefaultListModel model)
	{
		m_model = model;
		m_list.setModel(model);
	}

	public void setSelectionMode(int selectionMode)
	{
		m_list.setSelectionMode(selectionMode);
	}

	public void ensureIndexIsVisible(int index)
	{
		m_list.ensureIndexIsVisible(index);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		m_list.setEnabled(b);
	}

	public void setVisibleRows(int nRows)
	{
		m_list.setVisibleRowCount(nRows);
	}

	/**
	 * Keeps the items sorted by their strings, in the collation of the group.
	 */
	public void setSorted(boolean bSorted, boolean bIgnoreCase, Group group)
	{
		m_bSorted = bSorted;
		final Comparator<String> strings = group.getStringComparator().getJavaStringComparator(bIgnoreCase);
		m_comparator = new Comparator<E>()
		{
			public int compare(E a, E b)
			{
				return strings.compare(String.valueOf(a), String.valueOf(b));
			}
		};
	}

	public void setComparator(Comparator<? super E> comparator)
	{
		m_comparator = comparator;
	}

	// items

	public int getItemCount()
	{
		return m_model.getSize();
	}

	@SuppressWarnings("unchecked")
	public E getItem(int index)
	{
		return m_model.getElementAt(index);
	}

	/**
	 * Adds the item, in its place if the list is sorted; returns its position.
	 */
	public int addItem(E item)
	{
		int pos = m_bSorted ? getInsertPos(item) : m_model.getSize();
		m_model.add(pos, item);
		return pos;
	}

	/**
	 * Inserts the item at the position given, sorted or not.
	 */
	public void addItem(E item, int index)
	{
		m_model.add(index, item);
	}

	@SuppressWarnings("unchecked")
	private int compare(E a, E b)
	{
		if (m_comparator != null)
			return m_comparator.compare(a, b);
		return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
	}

	@SuppressWarnings("unchecked")
	private int getInsertPos(E item)
	{
		int pos = m_model.getSize();
		while (pos > 0 && compare(m_model.getElementAt(pos - 1), item) > 0)
			pos--;
		return pos;
	}

	/**
	 * Replaces the items by those given.
	 */
	public void setItems(E[] items)
	{
		m_model.removeAllElements();
		for (int i = 0; i < items.length; i++)
			addItem(items[i]);
	}

	public void setItems(Collection<? extends E> items)
	{
		m_model.removeAllElements();
		for (E item : items)
			addItem(item);
	}

	@SuppressWarnings("unchecked")
	public List<E> getItems()
	{
		List<E> items = new ArrayList<E>();
		for (int i = 0; i < m_model.getSize(); i++)
			items.add(m_model.getElementAt(i));
		return items;
	}

	public void removeItem(E item)
	{
		m_model.removeElement(item);
	}

	public void removeItemAt(int index)
	{
		m_model.remove(index);
	}

	public void removeAllItems()
	{
		m_model.removeAllElements();
	}

	/**
	 * The position of the item, or -1.
	 */
	public int findItem(E item)
	{
		return m_model.indexOf(item);
	}

	/**
	 * The position of the first item shown as the string, or -1.
	 */
	public int findItemByString(String str, boolean bIgnoreCase)
	{
		for (int i = 0; i < m_model.getSize(); i++)
		{
			String item = String.valueOf(m_model.getElementAt(i));
			if (bIgnoreCase ? item.equalsIgnoreCase(str) : item.equals(str))
				return i;
		}
		return -1;
	}

	/**
	 * The position of the item, or -1.
	 */
	public int getItemPos(E item)
	{
		return findItem(item);
	}

	// selection

	public int getSelectedIndex()
	{
		return m_list.getSelectedIndex();
	}

	public void setSelectedIndex(int index)
	{
		if (index < 0)
			m_list.clearSelection();
		else
		{
			m_list.setSelectedIndex(index);
			m_list.ensureIndexIsVisible(index);
		}
	}

	@SuppressWarnings("unchecked")
	public E getSelectedItem()
	{
		return (E)m_list.getSelectedValue();
	}

	/**
	 * Selects the item; returns false, clearing the selection, if the list does not hold it.
	 */
	public boolean setSelectedItem(E item)
	{
		int index = findItem(item);
		setSelectedIndex(index);
		return index >= 0;
	}

	public int[] getSelectedIndices()
	{
		return m_list.getSelectedIndices();
	}

	public void setSelectedIndices(int[] indices)
	{
		m_list.setSelectedIndices(indices);
	}

	public void addListSelectionListener(ListSelectionListener listener)
	{
		m_list.addListSelectionListener(listener);
	}

	public void removeListSelectionListener(ListSelectionListener listener)
	{
		m_list.removeListSelectionListener(listener);
	}

	public void addDoubleClickListener(DoubleClickListener listener)
	{
		m_doubleClickListeners.addElement(listener);
	}

	private void fireDoubleClicked()
	{
		for (int i = m_doubleClickListeners.size(); i-- > 0;)
			((DoubleClickListener)m_doubleClickListeners.elementAt(i)).doubleClicked(this);
	}
}
