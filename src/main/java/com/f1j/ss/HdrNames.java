package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.ObjectArray;

/**
 * The header texts a sheet shows in place of row numbers or column letters, indexed by row (or
 * column). Rows without a text hold null.
 */
class HdrNames extends ObjectArray<String>
{
	HdrNames()
	{
		super(String.class, new TextStrategy());
	}

	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new HdrNames();
	}

	/**
	 * Texts need no new instances before a copy: the copy itself sizes the list.
	 */
	public void preallocateForCopy(Const src, CopyInfo copyInfo)
	{
	}

	/**
	 * A text cannot change, so a deep copy holds the same texts.
	 */
	private static class TextStrategy extends StrategyImpl
	{
		public void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
		{
			shallowCopy(srcObjs, dstObjs, nMinSize, srcArray, nCurSize, copyInfo);
		}
	}

	/**
	 * The text of row (column) nRC, or null.
	 */
	String getName(int nRC)
	{
		return getObject(nRC);
	}

	/**
	 * A null name clears the text; the caller shrinks the list afterwards.
	 */
	void setName(int nRC, String name)
	{
		if (name == null && nRC >= getSize())
			return;
		growSize(nRC + 1);
		setObject(nRC, name);
	}

	/**
	 * Copies the texts of nSrcCount rows (columns) from nSrcRC in src into nFirstRC..nLastRC,
	 * repeating them when the destination is longer.
	 */
	void copyNames(int nFirstRC, int nLastRC, HdrNames src, int nSrcRC, int nSrcCount)
	{
		for (int nRC = nFirstRC; nRC <= nLastRC; nRC++)
			setName(nRC, src.getName(nSrcRC + (nRC - nFirstRC) % nSrcCount));
		shrink();
	}
}
