/*
 * Routes a model's copy lifecycle through one overridable copyEx, keyed by the CopyStrategy it
 * receives. Each final hook below turns into a copyEx call, and the base copyEx hands copy,
 * set-destination and dispose back to ModelImpl's versions; it does nothing for new-instance or
 * precopy. A subclass overriding copyEx without calling super.copyEx skips ModelImpl's handling of
 * those steps.
 */
package com.f1j.mvc;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyStrategy;
import com.f1j.util.Mutable;
import com.f1j.util.SharedConst;

/**
 * A model whose new-instance, precopy, copy, set-destination and dispose all reach copyEx with a
 * CopyStrategy naming the operation, as SharedObjEx does for a plain shared object.
 */
public abstract class ModelImplEx extends ModelImpl
{
	protected ModelImplEx()
	{
	}

	protected ModelImplEx(ModelImplEx src, CopyInfo ci)
	{
		super(src, ci);
	}

	@Override
	protected final Mutable sharedNewInstance(final CopyInfo copyInfo)
	{
		// Whatever newInstanceEx returns must be a ModelImplEx, or this cast fails.
		final ModelImplEx newInstance = (ModelImplEx)newInstanceEx(copyInfo);
		// The new instance is filled by its own copyEx, with this model as the source.
		newInstance.copyEx(this, copyInfo, CopyStrategy.getNewInstanceMethodStrategy());
		return newInstance;
	}

	protected Mutable newInstanceEx(final CopyInfo copyInfo)
	{
		return super.sharedNewInstance(copyInfo);
	}

	@Override
	protected final void onSetDstCopy(final SharedConst dstCopy, final CopyInfo copyInfo, boolean transposeIndex)
	{
		// Only transposing registrations go through the destination's copyEx.
		if (transposeIndex && dstCopy != null)
			((ModelImplEx)dstCopy).copyEx(this, copyInfo, CopyStrategy.getSetDstCopyMethodStrategy());
		else
			super.onSetDstCopy(dstCopy, copyInfo, transposeIndex);
	}

	/**
	 * Lets the destination's copyEx run the source's inherited onSetDstCopy, since super cannot be
	 * called on another object.
	 */
	private void superOnSetDstCopy(final SharedConst dstCopy, final CopyInfo copyInfo, boolean transposeIndex)
	{
		super.onSetDstCopy(dstCopy, copyInfo, transposeIndex);
	}

	@Override
	protected final void precopy(final Const other, CopyInfo copyInfo)
	{
		copyEx(other, copyInfo, CopyStrategy.getPreCopyMethodStrategy());
	}

	@Override
	protected final void sharedCopy(final Const other, CopyInfo copyInfo)
	{
		copyEx(other, copyInfo, CopyStrategy.getCopyMethodStrategy());
	}

	@Override
	protected final void sharedDispose()
	{
		// dispose has no CopyInfo, so one is borrowed here.
		CopyInfo copyInfo = CopyInfo.getCopyInfo();
		try
		{
			copyEx(this, copyInfo, CopyStrategy.getDisposeMethodStrategy());
		}
		finally
		{
			copyInfo.release();
		}
	}

	/**
	 * For set-destination, this is the destination and other the source; the source's handler is
	 * passed this with transposeIndex true.
	 */
	protected void copyEx(final Const other, final CopyInfo copyInfo, CopyStrategy itsDoingIt)
	{
		if (itsDoingIt.isCopy())
			super.sharedCopy(other, copyInfo);
		else if (itsDoingIt.isSetDstCopy())
			((ModelImplEx)other).superOnSetDstCopy(this, copyInfo, true);
		else if (itsDoingIt.isDispose())
			super.sharedDispose();
	}
}
