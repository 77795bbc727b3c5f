package com.f1j.impl.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

/** 
 * <b>For internal implementation use only.</b><p>
 * 
 * A Size contains a width and height.
 */
public class Size extends Obj
{
	/** horizontal size */
	public int cx;
    /** vertical size */
	public int cy;

    /** create unsized object */
	public Size()
    {
    }

    /** create described size object */
	public Size(int width, int height)
    {
		set(width, height);
    }

    // for Mutable interface
	public Mutable newInstance(CopyInfo copyInfo)
    {
		// Starts at 0 x 0; the Mutable copy then sets cx and cy.
		return new Size();
    }

	public void copy(Const src, CopyInfo copyInfo)
    {
		// Throws ClassCastException unless src is a Size.
		copy((Size) src);
    }

    /** copy from another size object */
	public void copy(Size size)
    {
		set(size.cx, size.cy);
    }

    /** set dimensions */
	public void set(int width, int height)
    {
		cx = width;
		cy = height;
    }

}
