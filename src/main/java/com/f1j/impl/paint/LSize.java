/*
 * Holds a mutable width and height pair as longs and plugs into the Obj copy framework, where
 * newInstance makes an empty size and copy reads from another LSize or a Size.
 */
package com.f1j.impl.paint;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

public class LSize extends Obj
{
	/**
	 * the width
	 */
	public long cx;

	/**
	 * the height
	 */
	public long cy;

	public LSize()
	{
	}

	public LSize(long nCX, long nCY)
	{
		set(nCX, nCY);
	}

	@Override
	public Mutable newInstance(CopyInfo aCopyInfo)
	{
		return new LSize();
	}

	@Override
	public void copy(Const aSource, CopyInfo aCopyInfo)
	{
		copy((LSize)aSource);
	}

	public void copy(LSize othrSize)
	{
		set(othrSize.cx, othrSize.cy);
	}

	public void copy(Size aSource)
	{
		set(aSource.cx, aSource.cy);
	}

	public void set(long nCX, long nCY)
	{
		cx = nCX;
		cy = nCY;
	}
}
