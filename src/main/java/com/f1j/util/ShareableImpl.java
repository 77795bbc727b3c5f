/*
 * Base for objects that keep, per CopyInfo copy context, a destination copy of themselves and
 * support creating, copying and disposing under that context. Each public Shareable method passes
 * this and one static callback to the matching static operation inherited from ShareableHelper.
 * The callback sends those operations back to the protected hooks below, which subclasses
 * override. When isOptimized is true for a context, newInstance returns this and copy skips a
 * source that reports it.
 */
package com.f1j.util;

public class ShareableImpl<T extends ShareableImpl<T>>
    extends ShareableHelper<T>  implements Shareable<T,T,T> {
  
  /**
   * Passing false marks this registration as not immediate, so an onSetDstCopy override is told
   * the new object is still being built.
   */
  protected ShareableImpl(ShareableImpl that, CopyInfo ci) {
    super(that, ci);
    // - Register this as the destination copy of that for ci.
    if (ci != null) that.setDstCopy(this, ci, false);
  }  
  
  public ShareableImpl() {
  }
  
  /**
   * One instance serves every object; each method forwards to the same-named hook on the object it
   * is given, and getHelper returns that object itself because it is a ShareableHelper.
   */
  private static ShareableHelper.Callback<ShareableImpl, ShareableImpl> s_sharedCallback =
    new ShareableHelper.Callback<ShareableImpl, ShareableImpl>()
    {
      public ShareableHelper getHelper(ShareableImpl shareable) {
        return shareable;
      }
      public void onSetDstCopy(ShareableImpl shareable, ShareableImpl dst, CopyInfo ci, boolean immediate) {
        shareable.onSetDstCopy(dst, ci, immediate);
      }
      public ShareableImpl sharedNewInstance(ShareableImpl shareable, CopyInfo ci) {
        return shareable.sharedNewInstance(ci);
      }
      public void sharedDispose(ShareableImpl shareable) {
        shareable.sharedDispose();
      }
      public void sharedCopy(ShareableImpl src, ShareableImpl shareable, CopyInfo ci) {
        shareable.sharedCopy(src, ci);
      }
      public ShareableImpl makeDstCopy(ShareableImpl shareable, CopyInfo ci) {
        return shareable.makeDstCopy(ci);
      }
      public boolean hasDstCopyOnDemand(ShareableImpl shareable, CopyInfo ci) {
        return shareable.hasDstCopyOnDemand(ci);
      }
      // Any helper path that asks for a borrowing client fails here with
      // UnsupportedOperationException.
      public SharedConst getBorrowingClient(ShareableImpl shareable) {
        throw new UnsupportedOperationException();
      }
      public void precopy(ShareableImpl src, ShareableImpl shareable, CopyInfo ci) {
        shareable.precopy(src, ci);
      }
    }
  ;

// *** Shareable interface implementation ***
  
  @Override
  public final boolean hasDstCopy(CopyInfo ci) {
    return hasDstCopy(this, ci, s_sharedCallback);
  }
  
  @Override @SuppressWarnings("unchecked")
  public T getDstCopy(CopyInfo ci) {
    return (T) getDstCopy(this, ci, s_sharedCallback);
  }
  
  /**
   * In an optimized context the only destinations allowed are this or null, and a null there is
   * dropped without touching the helper.
   */
  protected final void setDstCopy(T dst, CopyInfo ci, boolean immediate) {
    assert(!isOptimized(ci) || dst == this ||  dst == null);
    if (dst != null || !isOptimized(ci))
      setDstCopy(this, dst, ci, immediate, s_sharedCallback);
  }
  
  @Override
  public final void setDstCopy(T dst, CopyInfo ci) {
    setDstCopy(dst, ci, true);
  }

  protected void onSetDstCopy(T dst, CopyInfo ci, boolean immediate) {
  }
  
  /**
   * Default false; returning true makes newInstance return this and makes copy skip this object
   * when it is the source.
   */
  protected boolean isOptimized(CopyInfo ci) {
    return false;
  }

  @SuppressWarnings("unchecked")  
  protected T sharedNewInstance(CopyInfo ci) {
    return super.newInstance(ci);
  }
  
  @Override  @SuppressWarnings("unchecked")
  public final T newInstance(CopyInfo ci) {
    return isOptimized(ci) ? (T)this : (T)newInstance(this, ci, s_sharedCallback);
  }
  
  @Override @SuppressWarnings("unchecked")
  protected final T _clone(CopyInfo ci) {
    return super._clone(ci);
  }
  
  @Override
  public final void copy(T src, CopyInfo ci) {
    // The check is on the source, not on this object.
    if (!src.isOptimized(ci))
      copy(src, this, src, ci, s_sharedCallback);
  }
  
  @Override
  public final void dispose() {
    dispose(this, s_sharedCallback);
  }
  
  // -- The following methods are callback methods
  
  protected void sharedCopy(T src, CopyInfo ci) {
    super.copy(src, ci);
  }
  
  /**
   * Default does nothing; reached through the callback's precopy.
   */
  protected void precopy(T src, CopyInfo ci) {}
  
  protected void sharedDispose() {
    super.dispose();
  }
  
  protected boolean hasDstCopyOnDemand(CopyInfo ci) {
    return false;
  }
  
  /**
   * Default throws UnsupportedOperationException; reached through the callback's makeDstCopy.
   */
  protected T makeDstCopy(CopyInfo ci) {
    throw new UnsupportedOperationException();
  }

}
