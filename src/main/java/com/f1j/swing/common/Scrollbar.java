package com.f1j.swing.common;

import com.f1j.impl.paint.Rectangle;
import com.f1j.ui.mvc.AbstractBoundedRangeModel;

import javax.swing.JScrollBar;

/**
 * Swing scrollbar of a view, made by the Swing adapter. It takes its range from the view's
 * scrollbar model, which is a Swing range model, so moving the thumb scrolls the view.
 */
public class Scrollbar extends JScrollBar implements com.f1j.ui.mvc.Scrollbar
{
	public static final long serialVersionUID = 1L;

	public Scrollbar(boolean bVertical)
	{
		super(bVertical ? VERTICAL : HORIZONTAL);
		// the view keeps the focus
		setFocusable(false);
	}

	public void setScrollbarModel(AbstractBoundedRangeModel model)
	{
		setModel(model);
	}

	public void getBounds(Rectangle r)
	{
		java.awt.Rectangle rect = getBounds();
		r.setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth,
		int clipHeight)
	{
		// the clip is ignored
		setBounds(x, y, width, height);
	}

	/**
	 * The scrollbar lets go of the view's model.
	 */
	public void destroy()
	{
		setModel(new javax.swing.DefaultBoundedRangeModel());
	}
}
