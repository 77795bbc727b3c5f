/*
 * Field-button variant of the combo box form control, placed in a drawing whose client is a chart.
 * It paints a bevelled button with the field name in the chart label's font and color, then
 * optionally the inherited arrow button. getPreferredSize measures the same parts to size the
 * button. Construction uses type code 32767 and sets the model type to 2. Its Controller installs
 * a field-button mouser through the base factory hook.
 */
package com.f1j.ss;

import com.f1j.chart.ChartImpl;
import com.f1j.drawing.ClientAnchor;
import com.f1j.drawing.DrawingImpl;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.DC;
import com.f1j.impl.paint.Size;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.impl.paint.color.UIColor;
import com.f1j.util.CharBuffer;

/* In the case of a button, we only draw a (down) arrow
 * and some text, based on a combo box.
 */
public class FcFieldButton extends FcComboBox
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	////

	public final static int kTextMargin = 3;

	///////////////////////////////////////////////////////////////////////////
	// Member data
	////

	private boolean m_bShowArrow = true;

	/**
	 * Text drawn on the button; while it is null, paint draws only the bevel.
	 */
	private String m_strFieldName;

	///////////////////////////////////////////////////////////////////////////
	// Public methods
	////

	public FcFieldButton(SheetImpl ss, DrawingImpl dg, ClientAnchor anchor)
	{
		this(ss, dg, anchor, false);
	}

	public FcFieldButton(SheetImpl ss, DrawingImpl dg, ClientAnchor anchor, boolean bProtected)
	{
        super(ss, dg, anchor, (short) 32767, bProtected);
        // The model type is set after the base constructor has set up the model.
        FcComboBox.Model comboBoxModel = (FcComboBox.Model)getModel();
        comboBoxModel.setType(2);
	}

	public ChartImpl getChart()
	{
		// The drawing's client must be a ChartImpl, or the cast fails.
		return (ChartImpl)m_dg.getClient();
	}

	public String getFieldName()
	{
		return m_strFieldName;
	}

	public void getPreferredSize(DC dc, Size size)
	{
		ChartImpl chart = getChart();
		Font font = chart.getLabel().getFont();
		dc.setFont(font);

		int nArrowSize = 0;

		// The arrow allowance is one default row in device pixels plus one, or zero when hidden.
		// With an arrow of 18 + 1 and a text extent of 50, the width is 6 + 50 + 19 = 75.
		if (m_bShowArrow)
			nArrowSize = dc.twips2DeviceY(m_sheet.m_rowInfo.getDefSize()) + 1;

		int nTextWidth = kTextMargin * 2;
		String fieldName = getFieldName();
		size.cx = nTextWidth + dc.getTextExtentX(fieldName) + nArrowSize;
		// minimum text height of the label cell is 180% of the label font:
		size.cy = dc.twips2DeviceY(font.getHeightTwips() * 180 / 100);
	}

	public boolean isShowArrow()
	{
		return m_bShowArrow;
	}

	public void setFieldName(String fieldName)
	{
		m_strFieldName = fieldName;
	}

	public void setShowArrow(boolean bShowArrow)
	{
		m_bShowArrow = bShowArrow;
	}

	///////////////////////////////////////////////////////////////////////
	// Inner classes
	////

	public static class Controller extends FcComboBox.Controller
	{
		public Controller(View view)
		{
			super(view);
		}

		@Override
		public FcComboBox.ClickerMouser createClickerMouser()
		{
			// Called by the base Controller constructor, so this mouser replaces the combo box
			// one.
			return new FcFieldButton.ClickerMouser(this);
		}
	}

	public static class ClickerMouser extends FcComboBox.ClickerMouser
	{
		/**
		 * Each override only defers to the combo box mouser, so behaviour is identical.
		 */
		ClickerMouser(Controller controller)
		{
			super(controller);
		}

		@Override
		public boolean move()
		{
			return super.move();
		}

		@Override
		public boolean up()
		{
			return super.up();
		}

		@Override
		public boolean down()
		{
			return super.down();
		}

		@Override
		public boolean hit()
		{
			return super.hit();
		}
	}

	public static class View extends FcComboBox.View
	{
		///////////////////////////////////////////////////////////////////////
		// Member data
		////

		public static int kMargin = 2;

		/**
		 * Reused on every paint to hold the field name and its measured extent.
		 */
		private CharBuffer m_cb = new CharBuffer();
		private Size m_size = new Size();

		///////////////////////////////////////////////////////////////////////
		// Public methods
		////

		public View(FormControlView fcv)
		{
			super(fcv);
		}

		public ChartImpl getChart()
		{
			return getFcFieldButtonView().getChart();
		}

		@Override
		public Font getPaintFont()
		{
			// The chart label font replaces the UI font from the base constructor, both for the
			// name here and for paintText.
			return getChart().getLabel().getFont();
		}

		public ColorImpl getPaintFontColor()
		{
			return ColorImpl.createCompatiblePaletteColor(getChart().getLabel().getFontColorIndex());
		}

		@Override
		public boolean hit(int x, int y)
		{
			return super.hit(x, y);
		}

		@Override
		public void paint(DC dc, int x, int y, int width, int height)
		{
			// Draws a raised bevel: light highlight on the top and left edges, shadow on the
			// bottom and right, control color inside, then a dark shadow frame around it all.
			dc.fillWithColor(x + 1, y + 1, width - 1, 1, UIColor.controlLightHighlight);
			dc.fillWithColor(x + 1, y + 1, 1, height - 1, UIColor.controlLightHighlight);
			dc.fillWithColor(x + 1, y + height - 2, width - 2, 1, UIColor.controlShadow);
			dc.fillWithColor(x + width - 2, y + 1, 1, height - 2, UIColor.controlShadow);
			dc.fillWithColor(x + 2, y + 2, width - 4, height - 4, UIColor.control);
			dc.setFill(UIColor.controlDarkShadow);
			dc.frameRect(x, y, width, height);

			FcFieldButton fb = getFcFieldButtonView().getFcFieldButton();
			String fieldName = fb.getFieldName();
			// A null field name stops here, so neither text nor arrow is drawn.
			if (fieldName == null)
				return;

			dc.setFont(getPaintFont());
			dc.setTextColor(getPaintFontColor());

			m_cb.init(fieldName);
			dc.getTextExtent(m_cb, m_size);

			dc.saveClip();
			dc.setClipRect(x, y, width, height);
			// The baseline centres the measured text: height 20, text height 14 and ascent 11 give
			// y + 10 - 7 + 11 = y + 14. The clip keeps long names inside the button.
			dc.drawText(m_cb.getChars(), // string
						0, // first
						m_cb.getLength(), // count
						x + kTextMargin,
						y + height / 2 - m_size.cy / 2 + dc.getTextAscent());
			dc.restoreClip();

			if (fb.isShowArrow())
					super.paint(dc, x, y, width, height);
		}

		///////////////////////////////////////////////////////////////////////
		// Protected methods
		////

		@Override
		protected int getOffset()
		{
			// Shifts the arrow button one pixel up and left in the base placement formula, where
			// simple boxes add 1 instead.
			return -1;
		}

		@Override
		protected int getSimpleButtonSize()
		{
			// Leaves a margin inside the bevel: width 60, height 20 and a maximum of 17 give
			// min(58, 18, 17) = 17.
			return com.f1j.math.Math.min(getViewRect().getWidth() - kMargin,
							getViewRect().getHeight() - kMargin,
							getMaxSimpleSize());
		}

		///////////////////////////////////////////////////////////////////////
		// Private methods
		////

		private FcFieldButtonView getFcFieldButtonView()
		{
			// Valid only when the view was created by FcFieldButtonView.createView.
			return (FcFieldButtonView)m_fcv;
		}
	}
}
