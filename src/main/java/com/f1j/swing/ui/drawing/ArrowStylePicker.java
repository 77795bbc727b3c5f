/*
 * Popup picker for the style of the begin or end arrowhead of a LineFormat, chosen by
 * m_bBeginFormat. Inner Picker and Renderer panels build their ArrowStyle*Impl helpers on first
 * need, under the Group lock taken from the format. The outer control is fixed at 100 pixels wide
 * and is enabled from the line's current state.
 */
package com.f1j.swing.ui.drawing;

import com.f1j.drawing.LineFormat;
import com.f1j.stdgui.ui.drawing.ArrowStylePickerImpl;
import com.f1j.stdgui.ui.drawing.ArrowStyleRendererImpl;
import com.f1j.swing.common.Adapter;
import com.f1j.swing.common.Panel;
import com.f1j.swing.tools.PopupPicker;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class ArrowStylePicker extends PopupPicker
{
	LineFormat	m_lineFormat;
	boolean		m_bBeginFormat;

	ArrowStylePicker(LineFormat lineFormat, boolean bBeginFormat)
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
		// Enabled when the line is visible and the style property for the chosen end is in use.
		// Unlike the size picker, this does not depend on the current style value.
		setEnabled(m_lineFormat.isVisible() &&
			m_lineFormat.isUsed(m_bBeginFormat ?
					LineFormat.eBeginArrowheadStyle :
					LineFormat.eEndArrowheadStyle));
	}

	Group getGroup()
	{
		return m_lineFormat.getGroup();
	}

	class Picker extends Panel
	{
		ArrowStylePickerImpl m_picker;

		Picker(Adapter adapter)
		{
			super(adapter);
			adapter.setContainer(this);
		}

		public void checkPicker()
		{
			ArrowStylePicker.this.getGroup().getLock();
			try
			{
				// Created under the Group lock so the helper reads the LineFormat while the lock
				// is held; later calls reuse the same instance.
				if (m_picker == null)
					m_picker = new ArrowStylePickerImpl(adapter, m_lineFormat, m_bBeginFormat);
			}
			finally
			{
				ArrowStylePicker.this.getGroup().releaseLock();
			}
		}

		public void setVisible(boolean visible)
		{
			if (visible)
			{
				ArrowStylePicker.this.getGroup().getLock();
				try
				{
					// Makes sure the helper exists before the panel becomes visible; hiding the
					// panel skips this step.
					checkPicker();
				}
				finally
				{
					ArrowStylePicker.this.getGroup().releaseLock();
				}
			}
			super.setVisible(visible);
		}

		public Dimension getPreferredSize()
		{
			ArrowStylePicker.this.getGroup().getLock();
			try
			{
				checkPicker();
				return new Dimension(m_picker.m_view.getPreferredWidth(),
					m_picker.m_view.getPreferredHeight());
			}
			finally
			{
				ArrowStylePicker.this.getGroup().releaseLock();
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
		ArrowStyleRendererImpl m_renderer;

		Renderer(Adapter adapter)
		{
			super(adapter);
			adapter.setContainer(this);
		}

		public void checkRenderer()
		{
			ArrowStylePicker.this.getGroup().getLock();
			try
			{
				if (m_renderer == null)
					m_renderer = new ArrowStyleRendererImpl(adapter, m_lineFormat, m_bBeginFormat);
			}
			finally
			{
				ArrowStylePicker.this.getGroup().releaseLock();
			}
		}

		public void doLayout()
		{
			// The renderer helper is created before the first layout or paint, whichever comes
			// first.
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
