/*
 * A stroke that returns the given shape unchanged instead of outlining it.
 */
package com.f1j.swing.common;

import java.awt.Shape;
import java.awt.Stroke;

public class LineStroke implements Stroke
{
	public Shape createStrokedShape(Shape p)
	{
		return p;
	}
}
