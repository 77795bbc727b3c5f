/*
 * Tracks which format properties are "used" and which are "defined" as two 64-bit masks, where
 * each EProperty contributes its own mask bits. Subclasses supply createAPI, which both
 * constructors call to build the public FormatBase facade, and validateProperty, which the checked
 * getters and setters call before they touch the masks. The inner API class forwards each facade
 * call to its owning instance, and fromAPI maps a facade back to that instance. The setters keep
 * every defined bit also used. The checkDefineProp family merges values from several sources into
 * one combined defined state.
 */
package com.f1j.util;

public abstract class FormatBaseImpl<T extends FormatBaseImpl<T, TAPI>, TAPI extends FormatBase> extends CopyableImpl<T> {
    protected final TAPI m_api;
    /**
     * Mask of used properties; every setter that sets a define bit also sets the bit here, and
     * every setter that clears a bit here also clears the define bit.
     */
    private long m_iUseFlags;
    private long m_iDefineFlags;
    protected final FormatHolder m_formatHolder;

    public boolean isUndefined() {
        return m_iDefineFlags == 0;
    }

    public boolean isUndefined(FormatBase.EProperty eProperty) {
        return !isDefined(eProperty);
    }

    /**
     * An invalid property yields false instead of an exception; the Debug call sits inside an
     * assert, so it only logs when assertions are enabled.
     */
    public boolean isUsed(FormatBase.EProperty eProperty) {
        try {
            validateProperty(eProperty);
            return isUseProp(eProperty);
        } catch (InvalidArgumentException e) {
            assert Debug.logExceptionAndAssert(e);
            return false;
        }
    }

    public void setUndefined(FormatBase.EProperty eProperty) throws InvalidArgumentException {
        setDefined(eProperty, false);
    }

    public void undefineAll() {
        setDefined(false);
    }

    public void setUsed(FormatBase.EProperty eProperty, boolean isUse) {
        setUseProp(eProperty, isUse);
    }

    public void useAll() {
        setAllUsed(true);
    }

    public boolean isDefined() {
        return m_iDefineFlags != 0;
    }

    public boolean isDefined(FormatBase.EProperty eProperty) {
        try {
            validateProperty(eProperty);
            return isDefineProp(eProperty);
        } catch (InvalidArgumentException e) {
            assert Debug.logExceptionAndAssert(e);
            return false;
        }
    }

    public boolean isDefineProp(FormatBase.EProperty eProperty) {
        return isDefineAnyProp(eProperty.getMask());
    }

    /**
     * True when any bit of the mask is defined, so a mask built by getMask from three properties
     * reports true if just one of them is defined.
     */
    public boolean isDefineAnyProp(long lProperty) {
        return (m_iDefineFlags & lProperty) != 0;
    }

    public boolean isUsed() {
        return m_iUseFlags != 0;
    }

    /**
     * ORs the masks together; an empty array gives 0, which every "any" test reports as false and
     * which makes setDefineProp change nothing.
     */
    public long getMask(FormatBase.EProperty[] prop) {
        long mask = 0;

        for (FormatBase.EProperty curProp : prop) {
            mask |= curProp.getMask();
        }

        return mask;
    }

    public boolean isUseProp(FormatBase.EProperty eProperty) {
        return isUseAnyProp(eProperty.getMask());
    }

    private boolean isUseAnyProp(long lProperty) {
        return (m_iUseFlags & lProperty) != 0;
    }

    public FormatBaseImpl(FormatHolder formatHolder) {
        m_formatHolder = formatHolder;
        // createAPI runs inside the base constructor, before any subclass field initializers, so
        // implementations may rely on m_formatHolder but not on subclass fields.
        m_api = createAPI();
    }

    public FormatBaseImpl(T src, CopyInfo copyInfo) {
        super(src, copyInfo);
        // The holder is mapped through copyInfo to its destination copy rather than shared with
        // the source.
        m_formatHolder = Helpers.getDstCopy(src.m_formatHolder, copyInfo);
        m_api = createAPI();
    }

    public void init() {
        m_iDefineFlags = m_iUseFlags = 0;
    }

    protected abstract TAPI createAPI();

    public final TAPI getAPI() {
        return m_api;
    }

    public final Group getGroup() {
        return m_formatHolder.getGroup();
    }

    public void copy(T src, CopyInfo copyInfo) {
        // The raw cast is needed because Java does not allow access to private fields through the
        // type variable T.
        m_iUseFlags = ((FormatBaseImpl) src).m_iUseFlags;
        m_iDefineFlags = ((FormatBaseImpl) src).m_iDefineFlags;
        super.copy(src, copyInfo);
    }

    /**
     * Only the two masks are compared; the holder, the API object and any subclass values play no
     * part.
     */
    public boolean equals(T other, CopyInfo copyInfo) {
        return m_iUseFlags == ((FormatBaseImpl) other).m_iUseFlags
            && m_iDefineFlags == ((FormatBaseImpl) other).m_iDefineFlags;
    }

    public int hashCode() {
        // Folds each 64-bit mask to 32 bits by XORing its high and low halves, then XORs the two
        // results.
        return (int)(m_iUseFlags >>> 32) ^ (int)m_iUseFlags ^ (int)(m_iDefineFlags >>> 32) ^ (int)m_iDefineFlags;
    }

    public boolean equalsFormat(T other, CopyInfo copyInfo) {
        if (this == other) {
            return true;
        }
        return equals(other, copyInfo);
    }

    /**
     * Non-static, so each facade is bound to the FormatBaseImpl that created it; fromAPI reaches
     * back through getFormatBaseImpl.
     */
    protected class API implements FormatBase {
        @Override
        public boolean isDefined() {
            return FormatBaseImpl.this.isDefined();
        }

        @Override
        public boolean isUsed() {
            return FormatBaseImpl.this.isUsed();
        }

        @Override
        public boolean isUndefined() {
            return FormatBaseImpl.this.isUndefined();
        }

        @Override
        public boolean isUndefined(FormatBase.EProperty eProperty) {
            return FormatBaseImpl.this.isUndefined(eProperty);
        }

        @Override
        public boolean isUsed(FormatBase.EProperty eProperty) {
            return FormatBaseImpl.this.isUsed(eProperty);
        }

        @Override
        public void setUndefined(FormatBase.EProperty eProperty) throws InvalidArgumentException {
            FormatBaseImpl.this.setUndefined(eProperty);
        }

        @Override
        public void undefineAll() {
            FormatBaseImpl.this.undefineAll();
        }

        @Override
        public void useAll() {
            FormatBaseImpl.this.useAll();
        }

        @Override
        public Group getGroup() {
            return FormatBaseImpl.this.getGroup();
        }

        FormatBaseImpl getFormatBaseImpl() {
            return FormatBaseImpl.this;
        }
    }

    public void setAllDefined(boolean isDefined) {
        if (isDefined) {
            // Long.MAX_VALUE sets the low 63 bits of both masks, so defining everything also marks
            // everything used.
            m_iDefineFlags = m_iUseFlags = Long.MAX_VALUE;
        } else {
            // Use bits are left as they are; only definitions are dropped.
            m_iDefineFlags = 0;
        }
    }

    public void setAllUsed(boolean isUse) {
        if (isUse) {
            m_iUseFlags = Long.MAX_VALUE;
        } else {
            // Un-using everything also undefines everything, keeping defined bits a subset of used
            // ones.
            m_iDefineFlags = m_iUseFlags = 0;
        }
    }

    public void setDefined(boolean isDefined) {
        setAllDefined(isDefined);
    }

    public void setDefined(
        FormatBase.EProperty eProperty,
        boolean isDefined
    ) throws InvalidArgumentException {
        validateProperty(eProperty);
        setDefineProp(eProperty, isDefined);
    }

    public void setDefineProp(FormatBase.EProperty eProperty, boolean isDefine) {
        setDefineProp(eProperty.getMask(), isDefine);
    }

    /**
     * Defining also sets the use bit; undefining leaves the use bit alone.
     */
    private void setDefineProp(long lProperty, boolean isDefine) {
        if (isDefine) {
            m_iUseFlags |= lProperty;
            m_iDefineFlags |= lProperty;
        } else {
            m_iDefineFlags &= ~lProperty;
        }
    }

    // a used property whose values differ becomes undefined; an unused one becomes used and defined
    private boolean checkDefineProp(
        long lProperty,
        PropertyComparator propertyComparator,
        Object obj1,
        Object obj2,
        boolean isDefined
    ) {
        // Returns true only when the property is set fresh, meaning isDefined was false or the
        // property was not yet used. Example: first source, unused, becomes used and defined and
        // returns true; a second source with a different value clears the define bit and returns
        // false; a third source finds it undefined, skips the comparison and it stays undefined.
        if (isDefined && isUseAnyProp(lProperty)) {
            if (isDefineAnyProp(lProperty) && !propertyComparator.isEqual(obj1, obj2)) {
                setDefineProp(lProperty, false);
            }

            return false;
        } else {
            setDefineProp(lProperty, true);
            return true;
        }
    }

    private boolean checkDefineProp(long lProperty, boolean isEqual, boolean isDefined) {
        // Equality is already known, so constant comparators stand in and the objects are passed
        // as null.
        return checkDefineProp(lProperty, isEqual ? s_compareTrue : s_compareFalse, null, null, isDefined);
    }

    public boolean checkDefineProp(
        FormatBase.EProperty eProperty,
        Object obj1,
        Object obj2,
        boolean isDefined
    ) {
        return checkDefineProp(eProperty.getMask(), s_compareByValue, obj1, obj2, isDefined);
    }

    public boolean checkDefinePropByRef(
        FormatBase.EProperty eProperty,
        Object obj1,
        Object obj2,
        boolean isDefined
    ) {
        // Compares identity instead of equals.
        return checkDefineProp(eProperty.getMask(), obj1 == obj2, isDefined);
    }

    public boolean checkDefineAnyProp(
        FormatBase.EProperty[] props,
        Object obj1,
        Object obj2,
        boolean isDefined
    ) {
        // With several properties in one mask, the tests pass if any bit matches, while defining
        // or undefining changes all the bits together.
        return checkDefineProp(getMask(props), s_compareByValue, obj1, obj2, isDefined);
    }

    public boolean checkDefineAnyPropByRef(
        FormatBase.EProperty[] props,
        Object obj1,
        Object obj2,
        boolean isDefined
    ) {
        return checkDefineProp(getMask(props), obj1 == obj2, isDefined);
    }

    public <T extends Enum<T>> boolean checkDefineProp(
        FormatBase.EProperty eProperty,
        T value1,
        T value2,
        boolean isDefined
    ) {
        // Enum constants are single instances, so reference comparison is enough.
        return checkDefinePropByRef(eProperty, value1, value2, isDefined);
    }

    public boolean checkDefineProp(
        FormatBase.EProperty eProperty,
        int value1,
        int value2,
        boolean isDefined
    ) {
        // The primitives are compared with == before the call, so nothing is boxed.
        return checkDefineProp(eProperty.getMask(), value1 == value2, isDefined);
    }

    public boolean checkDefineProp(
        FormatBase.EProperty eProperty,
        short value1,
        short value2,
        boolean isDefined
    ) {
        return checkDefineProp(eProperty.getMask(), value1 == value2, isDefined);
    }

    public boolean checkDefineProp(
        FormatBase.EProperty eProperty,
        boolean value1,
        boolean value2,
        boolean isDefined)
    {
        return checkDefineProp(eProperty.getMask(), value1 == value2, isDefined);
    }

    public void setUndefined(FormatBase.EProperty eProperty, boolean isDefine) throws InvalidArgumentException {
        // Passing true undefines the property and passing false defines it.
        setDefined(eProperty, !isDefine);
    }

    public abstract void validateProperty(FormatBase.EProperty eProperty) throws InvalidArgumentException;

    public void setUsed(boolean isUse) {
        setAllUsed(isUse);
    }

    public void setUseProp(FormatBase.EProperty eProperty, boolean isUse) {
        final long lProperty = eProperty.getMask();

        if (isUse) {
            m_iUseFlags |= lProperty;
        } else {
            m_iUseFlags &= ~lProperty;
            // Un-using a property also undefines it.
            m_iDefineFlags &= ~lProperty;
        }
    }

    public static FormatBaseImpl<?, FormatBase> fromAPI(FormatBase api) {
        // Null maps to null; any FormatBase that is not this class's API throws
        // ClassCastException.
        return api == null ? null : (FormatBaseImpl<?, FormatBase>)((FormatBaseImpl.API)api).getFormatBaseImpl();
    }

    private static abstract class PropertyComparator {
        abstract boolean isEqual(Object obj1, Object obj2);
    }

    /**
     * Null-aware equality: two nulls are equal, and a null and a non-null are unequal.
     */
    private static final PropertyComparator s_compareByValue = new PropertyComparator() {
        boolean isEqual(Object obj1, Object obj2) {
            return obj1 == null ? obj2 == null : obj1.equals(obj2);
        }
    };

    /**
     * Constant comparators used when equality was decided by the caller.
     */
    private static final PropertyComparator s_compareTrue = new PropertyComparator() {
        boolean isEqual(Object obj1, Object obj2) {
            return true;
        }
    };

    private static final PropertyComparator s_compareFalse = new PropertyComparator() {
        boolean isEqual(Object obj1, Object obj2) {
            return false;
        }
    };
}
