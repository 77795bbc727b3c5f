package com.f1j.swing.tools;

import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Base of the choosers of formats, such as the font, alignment and fill choosers: a panel of a
 * dialog laid out from a resource of the tools, with a sample that shows the format chosen. The
 * sample is the custom control of the resource; a chooser paints it in paintSample and has it
 * repainted by updateCtrls when the user changes a control.
 */
public abstract class BaseChooser extends ContainerImpl
{
	public static final long serialVersionUID = 1L;

	private final Sample m_sample = new Sample();

	protected BaseChooser(Container parent, int nIDLayout, int nIDText)
	{
		super(parent, parent.getToolsResources());
		setResources(nIDLayout, nIDText);
	}

	@Override
	public void initLayout()
	{
		super.initLayout();
	}

	/**
	 * The sample, for the custom control the resource does not name otherwise.
	 */
	@Override
	public JComponent createCustomControl(RscDialog rscDialog)
	{
		return m_sample;
	}

	public Sample getSample()
	{
		return m_sample;
	}

	/**
	 * Shows the controls' format again in the sample.
	 */
	protected void updateCtrls()
	{
		m_sample.repaint();
	}

	/**
	 * Paints the format chosen in the sample, under the adapter's lock.
	 */
	protected abstract void paintSample(Graphics g);

	/**
	 * The control that shows the format chosen.
	 */
	public class Sample extends JComponent
	{
		public static final long serialVersionUID = 1L;

		/**
		 * Sets the size of the sample, in pixels.
		 */
		public void setSampleDimensions(int width, int height)
		{
			Dimension size = new Dimension(width, height);
			setPreferredSize(size);
			setMinimumSize(size);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			getAdapter().getLock();
			try
			{
				paintSample(g);
			}
			finally
			{
				getAdapter().releaseLock();
			}
		}
	}
}
