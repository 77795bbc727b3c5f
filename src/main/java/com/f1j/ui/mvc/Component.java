package com.f1j.ui.mvc;

import com.f1j.impl.paint.Rectangle;

import java.awt.Dimension;

/**
 * A part of the user interface that the views lay out and destroy, whatever the platform: a
 * view, a text area, a scrollbar or a menu.
 */
public interface Component
{
	public void getBounds(Rectangle rect);

	public void setBounds(int x, int y, int width, int height);

	/**
	 * Sets the bounds and clips the component to the rectangle left, top, right, bottom.
	 */
	public void setBoundsWithClip(int x, int y, int width, int height, int left, int top, int right, int bottom);

	public Dimension getPreferredSize();

	public void requestFocus();

	public void destroy();
}
