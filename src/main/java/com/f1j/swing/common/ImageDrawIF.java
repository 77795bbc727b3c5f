package com.f1j.swing.common;

import java.awt.Graphics;

/**
 * Something an ImageEncoder can encode: it draws itself on the device context or the graphics
 * the encoder gives it. Each method returns whether it drew.
 */
public interface ImageDrawIF<DC extends com.f1j.impl.paint.DC>
{
	public boolean encodeDraw(DC dc);

	public boolean encodeDraw(Graphics g);
}
