/*
 * Creates the rendering helpers that drawing code uses: image adapters built from raw bytes in a
 * given format, shape adapters bound to a shape and its bounds, multi-font text areas tied to a
 * listener, and text layouts.
 */
package com.f1j.drawing.mvc;

import com.f1j.drawing.ShapeImpl;
import com.f1j.imagex.EFormat;
import com.f1j.impl.drawing.paint.ImageAdapter;
import com.f1j.impl.drawing.paint.ShapeAdapter;
import com.f1j.impl.drawing.paint.TextLayout;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.TextAreaListener;
import com.f1j.ui.drawing.MFTextArea;

import java.nio.ByteBuffer;

public interface Adapter
{
	public ImageAdapter createImageAdapter(ByteBuffer data , EFormat format);
	public ShapeAdapter getShapeAdapter(ShapeImpl shape, Rect bounds);
	public MFTextArea createMultiFontTextArea(TextAreaListener associate, int hScroll, boolean vScroll);
	public TextLayout createTextLayout();
}
