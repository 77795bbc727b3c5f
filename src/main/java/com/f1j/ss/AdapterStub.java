package com.f1j.ss;

import com.f1j.chart.ViewListener;
import com.f1j.drawing.ShapeImpl;
import com.f1j.imagex.EFormat;
import com.f1j.impl.drawing.paint.DC;
import com.f1j.impl.drawing.paint.ImageAdapter;
import com.f1j.impl.drawing.paint.ShapeAdapter;
import com.f1j.impl.drawing.paint.TextLayout;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.TextAreaListener;
import com.f1j.ui.drawing.FormControlButton;
import com.f1j.ui.drawing.FormControlComboBox;
import com.f1j.ui.drawing.FormControlListBox;
import com.f1j.ui.drawing.MFTextArea;

import java.nio.ByteBuffer;

/**
 * The adapter of a sheet view that is shown nowhere, such as the view a book keeps without a
 * window. It has no windowing system behind it, so it makes no text areas, controls, popups or
 * images and lays out no text; each call answers null.
 */
public class AdapterStub extends com.f1j.mvc.AdapterStub<DC> implements com.f1j.ss.mvc.Adapter
{
	public ImageAdapter createImageAdapter(ByteBuffer data, EFormat format)
	{
		return null;
	}

	public ShapeAdapter getShapeAdapter(ShapeImpl shape, Rect bounds)
	{
		return null;
	}

	public MFTextArea createMultiFontTextArea(TextAreaListener associate, int hScroll, boolean vScroll)
	{
		return null;
	}

	public TextLayout createTextLayout()
	{
		return null;
	}

	public EditBarTextArea createEditBarTextArea(EditBarListener listener)
	{
		return null;
	}

	public FormControlButton createFormControlButton()
	{
		return null;
	}

	public FormControlComboBox createFormControlComboBox()
	{
		return null;
	}

	public FormControlListBox createFormControlListBox()
	{
		return null;
	}

	public ComboBoxPopup createComboBoxPopup(FcComboBox.View view)
	{
		return null;
	}

	public ViewListener getChartViewListener()
	{
		return null;
	}
}
