package com.f1j.swing.tools;

import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.util.Group;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.event.EventListenerList;

/**
 * Swing panel showing a grid picker. The subclass supplies the group and the PickerImpl, which is
 * built on first use (its model is usually set in the subclass constructor, after this one). A
 * choice made in the picker is passed on to the action listeners.
 */
public abstract class Picker extends Panel
{
	public static final long serialVersionUID = 1L;

	protected Picker()
	{
		constructLate(new PickerAdapter());
	}

	protected abstract Group getGroup();

	/**
	 * Builds the picker on the adapter; the impl registers its view and controller with it.
	 */
	protected abstract PickerImpl createPicker(Adapter adapter);

	/**
	 * Builds the picker impl once, under the group lock.
	 */
	protected void checkPicker()
	{
		getGroup().getLock();
		try
		{
			if (m_picker == null)
				m_picker = createPicker(adapter);
		}
		finally
		{
			getGroup().releaseLock();
		}
	}

	protected PickerImpl.View getPickerView()
	{
		checkPicker();
		return (PickerImpl.View)adapter.getView();
	}

	public void addNotify()
	{
		checkPicker();
		super.addNotify();
	}

	public void paint(Graphics g)
	{
		checkPicker();
		super.paint(g);
	}

	public Dimension getPreferredSize()
	{
		getGroup().getLock();
		try
		{
			PickerImpl.View view = getPickerView();
			return new Dimension(view.getPreferredWidth(), view.getPreferredHeight());
		}
		finally
		{
			getGroup().releaseLock();
		}
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	public void addActionListener(ActionListener listener)
	{
		m_listeners.add(ActionListener.class, listener);
	}

	/**
	 * The command is the action command of the events this picker sends.
	 */
	public void addActionListener(ActionListener listener, String command)
	{
		m_command = command;
		addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		m_listeners.remove(ActionListener.class, listener);
	}

	/**
	 * Tells the action listeners that the picker's choice changed.
	 */
	protected void fireActionPerformed()
	{
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, m_command);
		Object[] listeners = m_listeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ActionListener.class)
				((ActionListener)listeners[i + 1]).actionPerformed(e);
		}
	}

	/**
	 * Asks for a color with the Swing color chooser. Returns its RGB, or -1 when cancelled.
	 */
	static int showColorDialog(java.awt.Component parent, String title, int rgba)
	{
		Color color = JColorChooser.showDialog(parent, title, new Color(rgba));
		return color == null ? -1 : color.getRGB() & 0x00FFFFFF;
	}

	/**
	 * The adapter of a picker shown in place: there is no popup to close.
	 */
	public class PickerAdapter extends Adapter implements PickerImpl.PickerAdapter
	{
		public static final long serialVersionUID = 1L;

		public boolean isPopup()
		{
			return false;
		}

		public void notifyChanged()
		{
			Picker.this.repaint();
			Picker.this.fireActionPerformed();
		}

		public void hidePopup()
		{
		}

		public int showColorDialog(String title, int rgba)
		{
			return Picker.showColorDialog(Picker.this, title, rgba);
		}
	}

	private transient PickerImpl m_picker;
	private String m_command;
	private final EventListenerList m_listeners = new EventListenerList();
}
