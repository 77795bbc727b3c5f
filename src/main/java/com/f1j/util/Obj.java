/*
 * Gives mutable objects a cloning scheme built from two steps: newInstance makes an object of the
 * same class and copy fills it from the source. clone is final and goes through _clone, which
 * asserts that newInstance returned exactly the caller's class before copying into it.
 * assertValidImpl hands Validator.assertImpl the class together with each method name and its
 * parameter-type array. InnerAdapter forwards the Mutable operations to the enclosing Obj,
 * unwrapping and wrapping adapters on the way.
 */
package com.f1j.util;

public class Obj extends ObjConst implements Mutable {

    // -- CTOR --

    public Obj() {
    }

    protected Obj(Obj srcObj, CopyInfo copier) {
        super(srcObj, copier);
    }

    // -- INTERFACE --

    static Class[] s_cloneArgs = new Class[] { CopyInfo.class };
    /**
     * Parameter types matching copy(Const, CopyInfo) and newInstance(CopyInfo), passed to the
     * Validator checks.
     */
    static Class[] s_copyArgs = new Class[] { Const.class, CopyInfo.class };
    static Class[] s_newInstanceArgs = new Class[] { CopyInfo.class };

    protected boolean assertValidImpl() {
        assert super.assertValidImpl();
        assert Obj.assertValidImpl(this);
        assert Validator.assertImpl(getClass(), "_clone", s_cloneArgs,
                Obj.class);
        return true;
    }

    public static boolean assertValidImpl(Mutable mutable) {
        assert Validator.assertImpl(mutable.getClass(), "copy", s_copyArgs);
        assert Validator.assertImpl(mutable.getClass(), "newInstance",
                s_newInstanceArgs);
        return true;
    }

    // -- MUTABLE --

    public void clear() {
    }

    /**
     * Nothing to copy at this level; the assert rejects copying an object onto itself.
     */
    public void copy(Const c, CopyInfo copier) {
        assert c != this;
    }

    /**
     * The base newInstance throws UnsupportedOperationException, so every cloned class must supply
     * its own; the assert catches a newInstance inherited from a parent that returns the parent's
     * class.
     */
    protected Const _clone(CopyInfo copier) {
        Mutable obj = newInstance(copier);
        assert obj.getClass() == getClass() : "clone() expected "
                + getClass() + " but got " + obj.getClass()
                + " from newInstance()";
        obj.copy(this, copier);
        return obj;
    }

    public final Const clone(CopyInfo copier) {
        return _clone(copier);
    }

    public Mutable newInstance(CopyInfo copier) {
        throw new UnsupportedOperationException();
    }

    public void shrink() {
    }

    // -- INNER ADAPTER --

    protected abstract class InnerAdapter extends ObjConst.InnerAdapter
            implements Mutable {

        private Obj getObj() {
            return Obj.this;
        }

        public void clear() {
            Obj.this.clear();
        }

        public Mutable newInstance(CopyInfo copier) {
            // Wraps the new outer object with fromOuter so callers receive an adapter rather than
            // the bare Obj.
            return (Mutable) fromOuter(Obj.this.newInstance(copier));
        }

        public void copy(Const c, CopyInfo copier) {
            // Unwraps the source adapter to its Obj before copying; a null source is passed on as
            // null.
            Obj.this.copy(c == null ? null : ((Obj.InnerAdapter) c).getObj(),
                    copier);
        }

        public void shrink() {
            Obj.this.shrink();
        }
    }
}
