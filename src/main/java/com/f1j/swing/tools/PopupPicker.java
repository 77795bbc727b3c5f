package com.f1j.swing.tools;

import com.f1j.stdgui.tools.PickerImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Button that shows the current choice through a renderer and drops a picker down below itself
 * when pressed. The subclass builds the renderer and the picker panel on the adapters given to it.
 * Action listeners hear of a choice made in the picker, not of the press that opens it.
 */
public abstract class PopupPicker extends JButton
{
	public static final long serialVersionUID = 1L;

	/** Width kept on the right for the drop-down arrow. */
	private static final int kArrowWidth = 14;

	protected PopupPicker()
	{
	}

	/**
	 * Builds the panel shown in the popup; its impl registers with the adapter.
	 */
	public abstract Panel createPicker(Adapter adapter);

	/**
	 * Builds the component that paints the current choice inside the button.
	 */
	public abstract Component createRenderer(Adapter adapter);

	public PopupPickerPopup createPopupPickerPopup()
	{
		return new PopupPickerPopup();
	}

	protected Component getRenderer()
	{
		if (m_renderer == null)
			m_renderer = createRenderer(new RendererAdapter());
		return m_renderer;
	}

	public void showPopup()
	{
		if (m_popup == null)
			m_popup = createPopupPickerPopup();
		m_popup.show(this, 0, getHeight());
	}

	/**
	 * A press opens the popup instead of telling the listeners.
	 */
	protected void fireActionPerformed(ActionEvent e)
	{
		if (isEnabled())
			showPopup();
	}

	/**
	 * The picker changed the choice: the renderer shows it and the listeners are told.
	 */
	protected void pickerChanged()
	{
		repaint();
		super.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
	}

	public Dimension getPreferredSize()
	{
		Insets insets = getInsets();
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(insets.left + insets.right + kArrowWidth + fm.getHeight() * 4,
			insets.top + insets.bottom + fm.getHeight() + 4);
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		Insets insets = getInsets();
		int w = getWidth() - insets.left - insets.right - kArrowWidth;
		int h = getHeight() - insets.top - insets.bottom;
		if (w > 0 && h > 0)
			SwingUtilities.paintComponent(g, getRenderer(), this, insets.left, insets.top, w, h);

		// drop-down arrow
		int cx = getWidth() - insets.right - kArrowWidth / 2;
		int cy = getHeight() / 2;
		g.setColor(isEnabled() ? getForeground() : UIManager.getColor("Button.disabledText"));
		g.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 2}, 3);
	}

	/**
	 * The popup holding the picker panel, which is built when the popup is first shown.
	 */
	public class PopupPickerPopup extends JPopupMenu
	{
		public static final long serialVersionUID = 1L;

		public PickerAdapter createPickerAdapter()
		{
			return new PickerAdapter();
		}

		public void show(Component invoker, int x, int y)
		{
			if (m_picker == null)
			{
				m_picker = createPicker(createPickerAdapter());
				add(m_picker);
			}
			super.show(invoker, x, y);
		}

		/**
		 * The adapter of the picker in the popup.
		 */
		public class PickerAdapter extends Adapter implements PickerImpl.PickerAdapter
		{
			public static final long serialVersionUID = 1L;

			public boolean isPopup()
			{
				return true;
			}

			public void notifyChanged()
			{
				pickerChanged();
			}

			public void hidePopup()
			{
				PopupPickerPopup.this.setVisible(false);
			}

			public int showColorDialog(String title, int rgba)
			{
				return Picker.showColorDialog(PopupPicker.this, title, rgba);
			}
		}

		private Panel m_picker;
	}

	/**
	 * The renderer draws itself enabled and focused as the button is.
	 */
	class RendererAdapter extends Adapter implements PickerImpl.RendererAdapter
	{
		public static final long serialVersionUID = 1L;

		public boolean isEnabled()
		{
			return PopupPicker.this.isEnabled();
		}

		public boolean hasFocus()
		{
			return PopupPicker.this.hasFocus();
		}
	}

	private transient Component m_renderer;
	private transient PopupPickerPopup m_popup;
}
