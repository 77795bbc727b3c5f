/*
 * Routes the copy hooks of ShareableImpl through one overridable method, copyEx, with a
 * CopyStrategy naming the operation under way. The new-instance, set-destination, pre-copy, copy
 * and dispose hooks are final and call copyEx. The base copyEx maps copy strategies to the
 * inherited copy, set-destination strategies to the source's inherited onSetDstCopy, and dispose
 * to the inherited dispose. A strategy that matches none of these three gets no action.
 */
package com.f1j.util;

public class ShareableImplEx<T extends ShareableImplEx<T>> extends ShareableImpl<T> {

  protected ShareableImplEx(ShareableImplEx that, CopyInfo ci) {
    super(that,ci);
  }
  
  public ShareableImplEx() {
  }

  @Override @SuppressWarnings("unchecked")
  protected final T sharedNewInstance(CopyInfo ci) {
    // The empty instance from newInstanceEx is filled by its own copyEx, with this as the source.
    T that = newInstanceEx(ci);
    that.copyEx((T) this, ci, CopyStrategy.getNewInstanceMethodStrategy());
    return that;
  }
  
  @SuppressWarnings("unchecked")
  protected T newInstanceEx(CopyInfo ci) {
    return super.sharedNewInstance(ci);
  }
  
  @Override
  protected final void onSetDstCopy(T dst, CopyInfo ci, boolean immediate) {
    // A non-immediate registration, such as one from the copy constructor, or a null destination
    // goes straight to the base hook. Otherwise the destination's copyEx runs, and the base copyEx
    // hands the call back to the source.
    if (!immediate || dst == null) {
      super.onSetDstCopy(dst, ci, immediate);
    } else {
      dst.copyEx((T)this, ci, CopyStrategy.getSetDstCopyMethodStrategy());
    }
  }
  
  /**
   * This private bridge lets copyEx reach the inherited hook, because onSetDstCopy is final here.
   */
  private void superOnSetDstCopy(T dst, CopyInfo ci, boolean immediate) {
    super.onSetDstCopy(dst, ci, immediate);
  }

  @Override
  protected final void precopy(T src, CopyInfo ci) {
    copyEx(src, ci, CopyStrategy.getPreCopyMethodStrategy());
  }

  @Override
  protected final void sharedCopy(T src, CopyInfo ci) {
    copyEx(src, ci, CopyStrategy.getCopyMethodStrategy());
  }
  
  @Override @SuppressWarnings("unchecked")
  protected final void sharedDispose() {
    // Dispose gets its own CopyInfo, which is released in finally even if copyEx throws.
    CopyInfo nci = CopyInfo.getCopyInfo();
    try {
      copyEx((T)this, nci, CopyStrategy.getDisposeMethodStrategy());
    } finally {
      nci.release();
    }
  }
  
  protected void copyEx(T src, CopyInfo ci, CopyStrategy strategy) {
    if (strategy.isCopy())
      super.sharedCopy(src, ci);
    else if (strategy.isSetDstCopy())
      ((ShareableImplEx<T>)src).superOnSetDstCopy((T)this, ci, true);
    else  if (strategy.isDispose())
      super.sharedDispose();
  }

}
