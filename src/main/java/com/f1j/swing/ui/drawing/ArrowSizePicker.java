/*
 * Popup picker for the length of one arrowhead of a LineFormat, the begin one or the end one as
 * m_bBeginFormat selects. createPicker and createRenderer return inner panels that build their
 * ArrowSize*Impl helpers on first need, while holding the lock of the format's Group. The outer
 * control is fixed at 100 pixels wide, and checkUsed enables or disables it from the format's
 * current state.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.stdgui.ui.drawing.ArrowSizePickerImpl;
import com.f1j.stdgui.ui.drawing.ArrowSizeRendererImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.PopupPicker;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class ArrowSizePicker extends PopupPicker
{
	LineFormat	m_lineFormat;
	/**
	 * Selects the arrowhead being edited: true for the begin arrowhead, false for the end one.
	 * Both helpers receive the same value.
	 */
	boolean		m_bBeginFormat;

	ArrowSizePicker(LineFormat lineFormat, boolean bBeginFormat)
	{
		m_lineFormat = lineFormat;
		m_bBeginFormat = bBeginFormat;
	}

	public Panel createPicker(Adapter adapter)
	{
		return new Picker(adapter);
	}

	public Component createRenderer(Adapter adapter)
	{
		return new Renderer(adapter);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		// Only the width is forced; the height comes from the superclass. getMinimumSize and
		// getMaximumSize return this same value, so a layout can neither stretch nor shrink the
		// control.
		d.width = 100;
		return d;
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	void checkUsed()
	{
		// Enabled only when the line is visible, its arrowhead length is in use, and the arrowhead
		// style is either undefined or not none; with no arrowhead there is no length to pick.
		boolean bUsed = m_lineFormat.isVisible();
		if (bUsed)
		{
			if (m_bBeginFormat)
			{
				bUsed = m_lineFormat.isUsed(LineFormat.eBeginArrowheadLength) &&
						(m_lineFormat.isUndefined(LineFormat.eBeginArrowheadStyle) ||
						 m_lineFormat.getBeginArrowheadStyle() != LineFormat.eArrowheadNone);
			}
			else
			{
				bUsed = m_lineFormat.isUsed(LineFormat.eEndArrowheadLength) &&
						(m_lineFormat.isUndefined(LineFormat.eEndArrowheadStyle) ||
						 m_lineFormat.getEndArrowheadStyle() != LineFormat.eArrowheadNone);
			}
		}

		setEnabled(bUsed);
	}

	Group getGroup()
	{
		return m_lineFormat.getGroup();
	}

	class Picker extends Panel
	{
		ArrowSizePickerImpl	m_picker;

		Picker(Adapter adapter)
		{
			super(adapter);
			adapter.setContainer(this);
		}

		public void checkPicker()
		{
			ArrowSizePicker.this.getGroup().getLock();
			try
			{
				// Built once, on the first call from setVisible(true) or getPreferredSize, and
				// reused after that.
				if (m_picker == null)
					m_picker = new ArrowSizePickerImpl(adapter, m_lineFormat, m_bBeginFormat);
			}
			finally
			{
				ArrowSizePicker.this.getGroup().releaseLock();
			}
		}

		public void setVisible(boolean visible)
		{
			if (visible)
			{
				ArrowSizePicker.this.getGroup().getLock();
				try
				{
					checkPicker();
				}
				finally
				{
					ArrowSizePicker.this.getGroup().releaseLock();
				}
			}
			super.setVisible(visible);
		}

		public Dimension getPreferredSize()
		{
			ArrowSizePicker.this.getGroup().getLock();
			try
			{
				checkPicker();
				// The size comes from the helper's view, so checkPicker must run first to make
				// m_picker non-null.
				return new Dimension(m_picker.m_view.getPreferredWidth(),
					m_picker.m_view.getPreferredHeight());
			}
			finally
			{
				ArrowSizePicker.this.getGroup().releaseLock();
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
	}

	class Renderer extends Panel
	{
		ArrowSizeRendererImpl m_renderer;

		Renderer(Adapter adapter)
		{
			super(adapter);
			adapter.setContainer(this);
		}

		public void checkRenderer()
		{
			ArrowSizePicker.this.getGroup().getLock();
			try
			{
				if (m_renderer == null)
					m_renderer = new ArrowSizeRendererImpl(adapter, m_lineFormat, m_bBeginFormat);
			}
			finally
			{
				ArrowSizePicker.this.getGroup().releaseLock();
			}
		}

		public void doLayout()
		{
			checkRenderer();
			super.doLayout();
		}

		public void paint(Graphics g)
		{
			checkRenderer();
			super.paint(g);
		}
	}
}
