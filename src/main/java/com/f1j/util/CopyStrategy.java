/*
 * Chooses how each kind of member is handled in six object-graph operations: new instance,
 * pre-copy, destination-copy registration, copy, init and dispose. Each CopyStrategy instance maps
 * five member categories (peculiar, identity, full, borrowed, borrowed final) to one of nine
 * stateless CopyMethod instances. A caller asks the strategy for the method that fits a member's
 * category, then calls that method's assign, clone or copy overload with the value read from
 * (peculiar), the member's current value (full) and a CopyInfo. The compiler picks the overload
 * from the member's static type: primitive, 1D array, cloneable or copyable object, shareable
 * object, or container. Only the identity choice looks at the CopyInfo, and three strategies
 * switch on its isUndo flag there.
 */
package com.f1j.util;

/**
 * Defines a characteristic for selecting algorithms of particular {@code copy}
 * functions. Each strategy supplies the {@link CopyMethod} used for peculiar, identity,
 * full, borrowed and borrowed final members.
 */
public abstract class CopyStrategy {

    /**
     * Returns {@code true} a given strategy is the {@literal}strategy of
     * {@code newInstance} method(s).
     *
     *@return {@code true} a given strategy is the {@literal}strategy of
     * {@code newInstance} method(s)
     */
    public
    boolean
    isNewInstance() {
        // Only NewInstanceCopyStrategy overrides this to return true. Each of the six strategies
        // overrides exactly one of these is-methods, so a caller can test which operation a
        // strategy belongs to without comparing instances.
        return false;
    }


    /**
     * Returns {@code true} a given strategy is the {@literal}strategy of
     * {@code preCopy} method(s).
     *
     *@return {@code true} a given strategy is the {@literal}strategy of
     * {@code preCopy} method(s)
     */
    public
    boolean
    isPreCopy() {
        // Only PreCopyCopyStrategy returns true. It maps categories to methods exactly as the
        // new-instance strategy does, so this flag is the only way a caller can tell the two
        // apart.
        return false;
    }


    /**
     * Returns {@code true} a given strategy is the {@literal}strategy of
     * {@code setDstCopy} method(s).
     *
     *@return {@code true} a given strategy is the {@literal}strategy of
     * {@code setDstCopy} method(s)
     */
    public
    boolean
    isSetDstCopy() {
        // Only SetDstCopyCopyStrategy returns true; every other strategy inherits this false.
        return false;
    }


    /**
     * Returns {@code true} a given strategy is the {@literal}strategy of
     * {@code copy} method(s).
     *
     *@return {@code true} a given strategy is the {@literal}strategy of
     * {@code copy} method(s)
     */
    public
    boolean
    isCopy() {
        // Only CopyCopyStrategy returns true; every other strategy inherits this false.
        return false;
    }


    /**
     * Returns {@code true} a given strategy is the {@literal}strategy of
     * {@code init} method(s).
     *
     *@return {@code true} a given strategy is the {@literal}strategy of
     * {@code init} method(s)
     */
    public
    boolean
    isInit() {
        // Only InitCopyStrategy returns true; every other strategy inherits this false.
        return false;
    }


    /**
     * Returns {@code true} a given strategy is the {@literal}strategy of
     * {@code dispose} method(s).
     *
     *@return {@code true} a given strategy is the {@literal}strategy of
     * {@code dispose} method(s)
     */
    public
    boolean
    isDispose() {
        // Only DisposeCopyStrategy returns true; every other strategy inherits this false.
        return false;
    }


    /**
     * One algorithm for moving a member's value between the source (peculiar) and the target
     * member (full). The constructor is private, so the only subclasses are the nine nested ones
     * below, each held in one static final instance. Clone overloads return the value the caller
     * should store back into the member: full unchanged, peculiar itself, a new object or null.
     * Copy overloads work on full in place and return nothing, so they can also serve members that
     * are never reassigned.
     */
    public abstract static class CopyMethod {

        // Fields ---------------------------------------------------------------------------

        private final boolean m_bAssign;

        // Constructors ---------------------------------------------------------------------

        private
        CopyMethod(final boolean bAssign) {
            // m_bAssign is true only for CopyCopyMethod and AssignCopyMethod. It decides, in the
            // base assign and array clone methods, whether the source value is taken or the
            // member's current value is kept.
            m_bAssign = bAssign;
        }


        // Methods --------------------------------------------------------------------------

        // Primitive types

        public
        Object
        assign(final Object _peculiar, final Object _full, final CopyInfo info) {
            // With assertions enabled, passing a CopyableConst here fails. Such values have their
            // own clone overload, which can dispose or clone them rather than assign them plainly.
            assert ! (_peculiar instanceof CopyableConst);
            // Takes the source only when m_bAssign is set. For example, assign("a", "b", info)
            // returns "a" under the copy and assign methods and "b" under every other method
            // except GetDstCopyCopyMethod, which overrides this to throw.
            return m_bAssign ? _peculiar : _full;
        }


        /**
         * Same selection rule for each primitive overload below. With _peculiar 3 and _full 9,
         * s_copy and s_assign return 3, s_getDstCopy throws, and the remaining six methods return
         * 9, which leaves the member unchanged.
         */
        public boolean assign(
                final boolean _peculiar,
                final boolean _full,
                final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        byte
        assign(final byte _peculiar, final byte _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        short
        assign(final short _peculiar, final short _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        char
        assign(final char _peculiar, final char _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        int
        assign(final int _peculiar, final int _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        long
        assign(final long _peculiar, final long _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        float
        assign(final float _peculiar, final float _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        public
        double
        assign(final double _peculiar, final double _full, final CopyInfo info) {
            return m_bAssign ? _peculiar : _full;
        }


        // 1D arrays
        public
        Object[]
        shallowClone(
                final Object[] _peculiar,
                final Object[] _full,
                final CopyInfo info) {
            // Arrays of CopyableConst are rejected when assertions are on, because copying their
            // references shallowly would skip the per-element clone or dispose handling those
            // objects get.
            assert ! (_peculiar instanceof CopyableConst[]);
            // When assigning, builds a new array through Helpers.shallowClone, so the target does
            // not share the source array object. AssignCopyMethod overrides this to return the
            // source array itself, and GetDstCopyCopyMethod throws, so CopyCopyMethod is the only
            // method that reaches the Helpers branch.
            return m_bAssign ? Helpers.shallowClone(_peculiar, info) : _full;
        }


        /**
         * Primitive arrays follow the same rule: a fresh copy from Helpers.clone when m_bAssign is
         * set, otherwise the current array. As with Object arrays, only CopyCopyMethod actually
         * reaches the clone branch, because AssignCopyMethod and GetDstCopyCopyMethod override
         * every array overload.
         */
        public byte[] clone(
                final byte[] _peculiar,
                final byte[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        public
        short[]
        clone(
                final short[] _peculiar,
                final short[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        public
        char[]
        clone(
                final char[] _peculiar,
                final char[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        public int[] clone(
                final int[] _peculiar,
                final int[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        public long[] clone(
                final long[] _peculiar,
                final long[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        public float[] clone(
                final float[] _peculiar,
                final float[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        public double[] clone(
                final double[] _peculiar,
                final double[] _full,
                final CopyInfo info) {
            return m_bAssign ? Helpers.clone(_peculiar) : _full;
        }


        /**
         * The clone overloads from here to the end of the abstract group are implemented by each
         * subclass. Java picks the overload from the static bound of T, so a type that implements
         * several of these interfaces can make a call ambiguous unless the caller casts to the one
         * it means.
         */
        public abstract
        <T extends PublicCloneable>
        T clone(T _peculiar, T _full, CopyInfo info);


        public abstract
        <T extends CopyableConst>
        T clone(T _peculiar, T _full, CopyInfo info);


        public abstract
        <T extends Copyable>
        T clone(T _peculiar, T _full, CopyInfo info);


        public abstract
        <T extends ShareableConst>
        T clone(T _peculiar, T _full, CopyInfo info);


        public abstract
        <T extends Shareable>
        T clone(T _peculiar, T _full, CopyInfo info);


        /**
         * The container overloads come in pairs, a clone form that may return a new container and
         * a copy form that changes full in place. Most subclasses route the shared variant to the
         * plain one through a cast.
         */
        public abstract
        AbstractContainer
        clone(
                AbstractContainer peculiar,
                AbstractContainer full,
                CopyInfo info);


        public abstract
        AbstractSharedContainer
        clone(
                AbstractSharedContainer peculiar,
                AbstractSharedContainer full,
                CopyInfo info);


        public abstract
        void
        copy(
                AbstractContainer peculiar,
                AbstractContainer full,
                CopyInfo info);


        public abstract
        void
        copy(
                AbstractSharedContainer peculiar,
                AbstractSharedContainer full,
                CopyInfo info);


        public abstract
        <T extends CopyableContainer>
        T clone(
                T peculiar,
                T full,
                CopyInfo info);


        public abstract
        <T extends ShareableContainer>
        T clone(
                T peculiar,
                T full,
                CopyInfo info);


        public abstract
        <T extends CopyableContainer>
        void
        copy(
                T peculiar,
                T full,
                CopyInfo info);


        public abstract
        <T extends ShareableContainer>
        void
        copy(
                T peculiar,
                T full,
                CopyInfo info);


        /**
         * Routes typed collections to the CopyableContainer overload by casting, so subclasses
         * only implement the container form. The result is cast back to T unchecked.
         */
        public
        <T extends CopyableCollection<T, E>, E extends Copyable<E, E>>
        T clone(
                T peculiar,
                T full,
                CopyInfo info) {
            return (T) clone((CopyableContainer) peculiar, (CopyableContainer) full, info);
        }


        /**
         * Same routing for shareable collections, through the ShareableContainer overload.
         */
        public
        <T extends ShareableCollection<T, E>, E extends Shareable<E, E, E>>
        T clone(
                T peculiar,
                T full,
                CopyInfo info) {
            return (T) clone((ShareableContainer) peculiar, (ShareableContainer) full, info);
        }


        /**
         * In-place counterpart that sends a CopyableCollection to the CopyableContainer copy form
         * of the current subclass.
         */
        public
        <T extends CopyableCollection<T, E>, E extends Copyable<E, E>>
        void
        copy(
                final T peculiar,
                final T full,
                final CopyInfo info) {
            copy((CopyableContainer) peculiar, (CopyableContainer) full, info);
        }


        /**
         * In-place counterpart that sends a ShareableCollection to the ShareableContainer copy
         * form of the current subclass.
         */
        public
        <T extends ShareableCollection<T, E>, E extends Shareable<E, E, E>>
        void
        copy(
                final T peculiar,
                final T full,
                final CopyInfo info) {
            copy((ShareableContainer) peculiar, (ShareableContainer) full, info);
        }


        /**
         * Base form does nothing. NewInstanceCopyMethod and SetDstCopyCopyMethod keep it,
         * CopyCopyMethod and DisposeCopyMethod override it to act, and GetDstCopyCopyMethod
         * overrides it to throw.
         */
        public
        <T extends Copyable>
        void
        copy(
                final T peculiar,
                final T full,
                final CopyInfo info) {
        }


        /**
         * Base behaviour for const shareables: records full as the destination copy of the source.
         * NewInstanceCopyMethod and SetDstCopyCopyMethod inherit this unchanged, and
         * CopyCopyMethod calls it through super.
         */
        public
        <T extends ShareableConst>
        void
        copy(
                final T peculiar,
                final T full,
                final CopyInfo info) {
            // A null source has nothing to register against, so the call is skipped. full may be
            // null here and is passed on as it is.
            if (peculiar != null) {
                peculiar.setDstCopy(full, info);
            }
        }


        /**
         * Same registration for mutable shareables. CopyCopyMethod calls this through super before
         * copying contents into full.
         */
        public
        <T extends Shareable>
        void
        copy(
                final T peculiar,
                final T full,
                final CopyInfo info) {
            if (peculiar != null) {
                peculiar.setDstCopy(full, info);
            }
        }


        /**
         * Shared instance returned by the full method of the new-instance and pre-copy strategies,
         * and by their identity method during undo.
         */
        private static final CopyMethod s_newInstance = new NewInstanceCopyMethod();


        /**
         * Builds the target's structure without copying values. Copyable and Shareable members get
         * a fresh instance from the source after the old one is disposed. Containers are created
         * with deepNewInstance or preallocated to fit the source. Primitives and arrays keep full,
         * because m_bAssign is false.
         */
        private static final class NewInstanceCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            NewInstanceCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Immutable cloneables are not re-created in this method; the current member value
                // is handed back unchanged.
                return full;
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // CopyableConst members are likewise left as they are here.
                return full;
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // The old target value is disposed before the replacement is made. The caller must
                // store the returned object in place of full, since full is not returned.
                Helpers.dispose(full, info);
                return Helpers.newInstance(peculiar, info);
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Throws for any ShareableConst. Under the new-instance and pre-copy strategies
                // such a member therefore has to fall into a category mapped to another method;
                // the message names borrowed members.
                throw new UnsupportedOperationException("ShareableConst only allowed for borrowed members");
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Same dispose-then-recreate order as for Copyable, this time for shareable
                // members.
                Helpers.dispose(full, info);
                return Helpers.newInstance(peculiar, info);
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    AbstractContainer full,
                    final CopyInfo info) {
                // Three cases. (null, null) gives null. (c, null) gives c.deepNewInstance(info), a
                // new container. (null, f) clears f and keeps the same object. (c, f) preallocates
                // f for c's contents without copying them. The result is always full, possibly
                // newly created.
                if (full == null) {
                    full = peculiar == null ? null : (AbstractContainer) peculiar.deepNewInstance(info);
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.preallocateForCopy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Shared containers are handled exactly like plain ones, through a cast. Unlike
                // the copy and borrowed methods, no destination-copy assertion is made here.
                return (AbstractSharedContainer) clone((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                // full is dereferenced unchecked when peculiar is non-null, so the caller must
                // supply a target whenever there is a source. When both are null nothing happens.
                if (peculiar != null) {
                    full.preallocateForCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Delegates to the AbstractContainer form through a cast, so shared containers get
                // the same preallocate or clear step.
                copy((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    T full,
                    final CopyInfo info) {
                // Same three-way logic as the AbstractContainer form. For example, a null full and
                // a non-null peculiar give peculiar.deepNewInstance(info), cast unchecked to T.
                if (full == null) {
                    full = peculiar == null ? null : (T) peculiar.deepNewInstance(info);
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.preallocateForCopy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // ShareableContainer values take the CopyableContainer path; the result is cast
                // back to T.
                return (T) clone((CopyableContainer) peculiar, (CopyableContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // In place: preallocates full for the source, or clears full when there is no
                // source. A non-null peculiar with a null full throws on the dereference.
                if (peculiar != null) {
                    full.preallocateForCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Delegates to the CopyableContainer copy form through a cast.
                copy((CopyableContainer) peculiar, (CopyableContainer) full, info);
            }
        }


        /**
         * Shared instance used for peculiar members by four strategies, for identity members
         * outside undo, and for every owned category in the set-dst-copy strategy.
         */
        private static final CopyMethod s_setDstCopy = new SetDstCopyCopyMethod();


        /**
         * Leaves every value where it is and only records mappings. Where a shareable source
         * exists, full is registered as its destination copy, so later lookups for that source can
         * find the target object. Non-shareable objects and plain containers pass through
         * untouched.
         */
        private static final class SetDstCopyCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            SetDstCopyCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Plain cloneables are not registered and are returned unchanged.
                return full;
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Copyable values are returned unchanged, with no registration.
                return full;
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Same rejection as in NewInstanceCopyMethod, so a ShareableConst owned member
                // can't take part in a set-dst-copy step.
                throw new UnsupportedOperationException("ShareableConst only allowed for borrowed members");
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Registers through Helpers.setDstCopy, without a null check here, then returns
                // full. The member keeps its current object and only the mapping changes.
                Helpers.setDstCopy(peculiar, full, info);
                return full;
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                // Plain containers have no destination-copy slot, so they pass through untouched.
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Shared containers register full as their destination copy when a source exists.
                // The returned value is always full, so the member itself is never replaced.
                if (peculiar != null) {
                    peculiar.setDstCopy(full, info);
                }
                return full;
            }


            /**
             * Nothing to do in place for plain containers under this method.
             */
            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {}


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // In-place form of the same registration, for members that are not reassigned.
                if (peculiar != null) {
                    peculiar.setDstCopy(full, info);
                }
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Copyable containers are returned unchanged, with no registration.
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Shareable containers register full against the source when one exists, just as
                // shared containers do.
                if (peculiar != null) {
                    peculiar.setDstCopy(full, info);
                }
                return full;
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                if (peculiar != null) {
                    // In-place registration for shareable containers; a null source is skipped.
                    peculiar.setDstCopy(full, info);
                }
            }
        }


        /**
         * Shared instance returned by the copy strategy for full members, and for identity members
         * during undo.
         */
        private static final CopyMethod s_copy = new CopyCopyMethod();


        /**
         * Copies values from the source into the target. m_bAssign is true, so primitives take the
         * source value and arrays are copied afresh through Helpers. Objects and containers are
         * cloned, copied into an existing target, or cleared when the source is null, depending on
         * what already exists.
         */
        private static final class CopyCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            CopyCopyMethod() {
                super(true);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Cloneables are always replaced by a fresh clone of the source. full is ignored
                // and is not disposed here.
                return Helpers.clone(peculiar);
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // CopyableConst targets are disposed before the clone of the source is returned,
                // and the caller stores that clone in their place.
                Helpers.dispose(full, info);
                return Helpers.clone(peculiar, info);
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    T full,
                    final CopyInfo info) {
                // Copies into the existing target only. A null full stays null, because no
                // instance is created here; under the new-instance strategy's full method,
                // NewInstanceCopyMethod does create one for Copyable members.
                if (full != null) {
                    full.copy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException("ShareableConst only allowed for borrowed members");
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Handled wholly by Helpers.makeCloneAndDispose with both the source and the
                // current target.
                return Helpers.makeCloneAndDispose(peculiar, full, info);
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    AbstractContainer full,
                    final CopyInfo info) {
                // (c, null) gives c.clone(info), a new container. (null, f) clears f. (c, f)
                // copies c's contents into f with f.copy and keeps f's identity. (null, null)
                // stays null.
                if (full == null) {
                    full = peculiar == null ? null : (AbstractContainer) peculiar.clone(info);
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.copy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // If the source already has a destination copy registered for this CopyInfo, the
                // target being written must be that same object. This keeps the copy step
                // consistent with mappings made through setDstCopy.
                assert (! peculiar.hasDstCopy(info) || ((full == peculiar.getDstCopy(info))));
                return (AbstractSharedContainer) clone((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                // In-place copy; full must be non-null whenever peculiar is, since it is
                // dereferenced unchecked.
                if (peculiar != null) {
                    full.copy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Shared containers reuse the AbstractContainer copy form through a cast; this
                // in-place form makes no destination-copy assertion.
                copy((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    T full,
                    final CopyInfo info) {
                if (full == null) {
                    // A missing target becomes a clone of the source, cast unchecked to T.
                    // Otherwise the existing target is cleared or overwritten in place.
                    full = peculiar == null ? null : (T) peculiar.clone(info);
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.copy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Same registration-consistency assertion as for shared containers, before the
                // value is handled as a CopyableContainer.
                assert (! peculiar.hasDstCopy(info) || ((full == peculiar.getDstCopy(info))));
                return (T) clone((CopyableContainer) peculiar, (CopyableContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // In-place copy or clear; full must exist whenever the source does.
                if (peculiar != null) {
                    full.copy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Delegates to the CopyableContainer copy form through a cast.
                copy((CopyableContainer) peculiar, (CopyableContainer) full, info);
            }


            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                super.copy(peculiar, full, info);
                // Copies the source into full in place, or clears full when the source is null.
                // Nothing happens when both are null.
                if (peculiar != null) {
                    full.copy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Only the base registration runs; the contents of a const shareable are not
                // copied into full.
                super.copy(peculiar, full, info);
            }


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // The base method first records full as the source's destination copy, so the
                // mapping is already in place while full.copy runs. After that the contents are
                // copied, or full is cleared when there is no source.
                super.copy(peculiar, full, info);
                if (peculiar != null) {
                    full.copy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }
        }


        /**
         * Shared instance returned by the copy strategy for borrowed members.
         */
        private static final CopyMethod s_getDstCopy = new GetDstCopyCopyMethod();


        /**
         * Handles borrowed members while copying. A shareable value is replaced by whatever
         * destination copy Helpers.getDstCopy finds for its source, and containers are rebuilt
         * shallowly or directly. Every assign, array and non-shareable object overload throws, so
         * a borrowed member under the copy strategy must be a shareable or a container.
         */
        private static final class GetDstCopyCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            GetDstCopyCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            // Primitive types

            @Override
            public
            Object
            assign(
                    final Object peculiar,
                    final Object full,
                    final CopyInfo info) {
                // Every primitive and Object assign overload below throws
                // UnsupportedOperationException, replacing the base rule that would have kept
                // full.
                throw new UnsupportedOperationException();
            }


            @Override
            public
            boolean
            assign(
                    final boolean _peculiar,
                    final boolean _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            byte
            assign(
                    final byte _peculiar,
                    final byte _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            short
            assign(
                    final short _peculiar,
                    final short _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            char
            assign(
                    final char _peculiar,
                    final char _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            int
            assign(
                    final int _peculiar,
                    final int _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            long
            assign(
                    final long _peculiar,
                    final long _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            float
            assign(
                    final float _peculiar,
                    final float _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            double
            assign(
                    final double _peculiar,
                    final double _full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            // 1D arrays
            @Override
            public
            Object[]
            shallowClone(
                    final Object[] peculiar,
                    final Object[] full,
                    final CopyInfo info) {
                // Array forms throw as well, including the Object array shallow clone.
                throw new UnsupportedOperationException();
            }


            @Override
            public
            byte[]
            clone(
                    final byte[] peculiar,
                    final byte[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            short[]
            clone(
                    final short[] peculiar,
                    final short[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            char[]
            clone(
                    final char[] peculiar,
                    final char[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            int[]
            clone(
                    final int[] peculiar,
                    final int[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            long[]
            clone(
                    final long[] peculiar,
                    final long[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            float[]
            clone(
                    final float[] peculiar,
                    final float[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            double[]
            clone(
                    final double[] peculiar,
                    final double[] full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Cloneable, CopyableConst and Copyable values also throw; only shareables and
                // containers are supported in this method.
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // full is ignored. The borrowed reference is pointed at the object
                // Helpers.getDstCopy returns for the source under this CopyInfo.
                return Helpers.getDstCopy(peculiar, info);
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Same lookup for mutable shareables; the caller stores the returned object in the
                // borrowed member.
                return Helpers.getDstCopy(peculiar, info);
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    AbstractContainer full,
                    final CopyInfo info) {
                // Containers are copied shallowly. A missing target becomes
                // peculiar.shallowClone(info), an existing one is cleared or receives shallowCopy,
                // and a null source with a null target gives null.
                if (full == null) {
                    full = peculiar == null ? null : (AbstractContainer) peculiar.shallowClone(info);
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.shallowCopy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Asserts that any registered destination copy of the source is the target before
                // reusing the shallow AbstractContainer path.
                assert (! peculiar.hasDstCopy(info) || ((full == peculiar.getDstCopy(info))));
                return (AbstractSharedContainer) clone((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                // In-place shallow copy or clear; full must exist whenever the source does.
                if (peculiar != null) {
                    full.shallowCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Same assertion, then the in-place AbstractContainer form.
                assert (! peculiar.hasDstCopy(info) || ((full == peculiar.getDstCopy(info))));
                copy((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    T full,
                    final CopyInfo info) {
                // Copyable containers use directClone and directCopy here instead of the shallow
                // forms used for AbstractContainer and ShareableContainer.
                if (full == null) {
                    full = peculiar == null ? null : (T) peculiar.directClone(info);
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.directCopy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Unlike the shared-container forms, this assertion tolerates a null source by
                // checking it first.
                assert (peculiar == null || ! peculiar.hasDstCopy(info) || ((full == peculiar.getDstCopy(info))));
                // The parameter is final, so a local is needed to replace a null target with a new
                // container.
                T _full = full;
                if (_full == null) {
                    // Shareable containers are cloned or copied shallowly, like AbstractContainer
                    // and unlike the direct forms used for CopyableContainer.
                    _full = peculiar == null ? null : (T) peculiar.shallowClone(info);
                } else if (peculiar == null) {
                    _full.clear();
                } else {
                    _full.shallowCopy(peculiar, info);
                }
                return _full;
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                if (peculiar != null) {
                    // In-place direct copy, or clear when there is no source; full must exist
                    // whenever the source does.
                    full.directCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Null-tolerant registration assertion, followed by an in-place shallow copy or
                // clear.
                assert (peculiar == null || ! peculiar.hasDstCopy(info) || ((full == peculiar.getDstCopy(info))));
                if (peculiar != null) {
                    full.shallowCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // In-place copy of shareable or copyable objects is not supported for borrowed
                // members; only the clone lookup above is.
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }
        }


        /**
         * Shared instance returned by the init strategy for every category except borrowed final.
         */
        private static final CopyMethod s_assign = new AssignCopyMethod();


        /**
         * Initialises a target by taking the source's references. m_bAssign is true, so primitives
         * take the source value. Arrays and objects are returned as the same instances, and most
         * objects dispose the previous target first. Containers adopt the source object itself
         * when there is no target, and otherwise copy into it with directCopy.
         */
        private static final class AssignCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            AssignCopyMethod() {
                super(true);
            }


            // Methods --------------------------------------------------------------------------

            // 1D arrays
            @Override
            public
            Object[]
            shallowClone(
                    final Object[] peculiar,
                    final Object[] full,
                    final CopyInfo info) {
                // The array is not copied, so after assignment the target and the source hold the
                // same array object.
                return peculiar;
            }


            @Override
            public
            byte[]
            clone(
                    final byte[] peculiar,
                    final byte[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            short[]
            clone(
                    final short[] peculiar,
                    final short[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            char[]
            clone(
                    final char[] peculiar,
                    final char[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            int[]
            clone(
                    final int[] peculiar,
                    final int[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            long[]
            clone(
                    final long[] peculiar,
                    final long[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            float[]
            clone(
                    final float[] peculiar,
                    final float[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            double[]
            clone(
                    final double[] peculiar,
                    final double[] full,
                    final CopyInfo info) {
                return peculiar;
            }


            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Cloneables are shared by reference and the old value is not disposed.
                return peculiar;
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // The old target is disposed, then the caller stores the source instance itself;
                // no copy is made.
                Helpers.dispose(full, info);
                return peculiar;
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return peculiar;
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Const shareables are disposed here too, while DisposeCopyMethod leaves them
                // untouched.
                Helpers.dispose(full, info);
                return peculiar;
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return peculiar;
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    AbstractContainer full,
                    final CopyInfo info) {
                // (c, null) makes the target the very same container c. (null, f) clears f. (c, f)
                // directly copies c into f, so f keeps its own identity.
                if (full == null) {
                    full = peculiar;
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.directCopy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Shared containers follow the AbstractContainer path through a cast.
                return (AbstractSharedContainer) clone((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                if (peculiar != null) {
                    // In-place direct copy, or clear when there is no source; full must be
                    // non-null whenever the source is.
                    full.directCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Delegates to the AbstractContainer copy form through a cast.
                copy((AbstractContainer) peculiar, (AbstractContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    T full,
                    final CopyInfo info) {
                if (full == null) {
                    // Same adoption rule as for AbstractContainer: with no target, the source
                    // container object itself becomes the value.
                    full = peculiar;
                } else if (peculiar == null) {
                    full.clear();
                } else {
                    full.directCopy(peculiar, info);
                }
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Shareable containers take the CopyableContainer path; the result is cast back to
                // T.
                return (T) clone((CopyableContainer) peculiar, (CopyableContainer) full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                if (peculiar != null) {
                    // In-place direct copy for copyable containers, or clear when there is no
                    // source.
                    full.directCopy(peculiar, info);
                } else if (full != null) {
                    full.clear();
                }
            }


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Delegates to the CopyableContainer copy form through a cast.
                copy((CopyableContainer) peculiar, (CopyableContainer) full, info);
            }


            /**
             * Plain objects and shareables are not changed in place by this method; only the clone
             * forms above act on them.
             */
            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}
        }


        /**
         * Shared instance returned by the set-dst-copy strategy for borrowed members.
         */
        private static final CopyMethod s_borrowedSetDstCopy = new BorrowedSetDstCopyCopyMethod();


        /**
         * Registration step for borrowed members. Every value is returned unchanged, and only
         * shared and shareable containers register full as the source's destination copy. It
         * differs from SetDstCopyCopyMethod in accepting ShareableConst and in not registering
         * plain Shareable objects.
         */
        private static final class BorrowedSetDstCopyCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            BorrowedSetDstCopyCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // A borrowed const shareable is accepted and left as it is, where
                // SetDstCopyCopyMethod would throw.
                return full;
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Borrowed shareable objects are not registered in this method; the current value
                // is returned.
                return full;
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // Registers through Helpers.setDstCopy without a null check here and keeps the
                // current container.
                Helpers.setDstCopy(peculiar, full, info);
                return full;
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {}


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                // In-place registration for shared containers; the member's value is not touched.
                Helpers.setDstCopy(peculiar, full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Shareable containers are registered the same way, and full is returned
                // unchanged.
                Helpers.setDstCopy(peculiar, full, info);
                return full;
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // In-place registration for shareable containers.
                Helpers.setDstCopy(peculiar, full, info);
            }


            /**
             * The object copy forms are no-ops, so borrowed objects in this step are neither
             * copied nor registered in place.
             */
            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}
        }


        /**
         * Shared instance for categories that an operation leaves alone, for example borrowed
         * members in the new-instance and pre-copy strategies and most categories in the dispose
         * strategy.
         */
        private static final CopyMethod s_null = new NullCopyMethod();


        /**
         * Leaves the member untouched: every clone form returns full, every copy form is empty,
         * and the inherited assign and array forms return full because m_bAssign is false.
         */
        private static final class NullCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            NullCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {}


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                return full;
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}
        }


        /**
         * Shared instance returned by five strategies for borrowed final members; the init
         * strategy uses s_null instead.
         */
        private static final CopyMethod s_borrowedFinal = new BorrowedFinalCopyMethod();


        /**
         * Handles borrowed members that are not reassigned. Every clone form and every container
         * copy form throws, because a clone form returns a value the caller would have to store.
         * Only the in-place copy forms for objects remain usable, and among those only the
         * shareable ones do anything. The inherited assign and array forms return full.
         */
        private static final class BorrowedFinalCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            BorrowedFinalCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                throw new UnsupportedOperationException();
            }


            /**
             * In-place copy of a borrowed copyable is a no-op.
             */
            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Registers only the first time. If the source already has a destination copy for
                // this CopyInfo, it must be this same target. For example, two calls with the same
                // full leave one registration in place, while a second call with a different full
                // fails the assertion when assertions are on.
                if (peculiar != null) {
                    if (! peculiar.hasDstCopy(info)) {
                        peculiar.setDstCopy(full, info);
                    } else
                        assert full == peculiar.getDstCopy(info);
                }
            }


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Mutable shareables are forwarded to another copy overload through a cast to
                // SharedConst.
                copy((SharedConst) peculiar, (SharedConst) full, info);
            }
        }


        /**
         * Shared instance returned by the dispose strategy for identity and full members.
         */
        private static final CopyMethod s_dispose = new DisposeCopyMethod();


        /**
         * Disposes owned target values through Helpers.dispose and hands back full. Cloneables and
         * const shareables are left untouched, and primitives and arrays keep full through the
         * inherited forms. The returned value is the same object that was just disposed, so
         * callers decide whether to keep it.
         */
        private static final class DisposeCopyMethod extends CopyMethod {

            // Constructors ---------------------------------------------------------------------

            DisposeCopyMethod() {
                super(false);
            }


            // Methods --------------------------------------------------------------------------

            @Override
            public
            <T extends PublicCloneable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Cloneables are not disposed by this method.
                return full;
            }


            @Override
            public
            <T extends CopyableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // The target is disposed but still returned, and the member's reference is not
                // replaced.
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            <T extends Copyable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            <T extends ShareableConst>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // Const shareables are neither disposed nor changed, matching the empty in-place
                // form below.
                return full;
            }


            @Override
            public
            <T extends Shareable>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            AbstractContainer
            clone(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                // Containers of every kind are disposed in both clone and copy forms; the source
                // is ignored throughout.
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            AbstractSharedContainer
            clone(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            void
            copy(
                    final AbstractContainer peculiar,
                    final AbstractContainer full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
            }


            @Override
            public
            void
            copy(
                    final AbstractSharedContainer peculiar,
                    final AbstractSharedContainer full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
            }


            @Override
            public
            <T extends CopyableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            <T extends ShareableContainer>
            T
            clone(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
                return full;
            }


            @Override
            public
            <T extends CopyableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
            }


            @Override
            public
            <T extends ShareableContainer>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                Helpers.dispose(full, info);
            }


            @Override
            public
            <T extends Copyable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // In-place dispose for copyable objects; the source is not read.
                Helpers.dispose(full, info);
            }


            @Override
            public
            <T extends ShareableConst>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {}


            @Override
            public
            <T extends Shareable>
            void
            copy(
                    final T peculiar,
                    final T full,
                    final CopyInfo info) {
                // In-place dispose for mutable shareables; const shareables, above, are skipped.
                Helpers.dispose(full, info);
            }
        }
    }


    /**
     * Returns the single new-instance strategy created when the class is initialised.
     */
    public
    static
    CopyStrategy
    getNewInstanceMethodStrategy() {
        return s_newInstanceStrategy;
    }


    /**
     * Created once at class initialisation, and the getter above always returns this same object.
     */
    private static CopyStrategy s_newInstanceStrategy = new NewInstanceCopyStrategy();

    /**
     * Mapping: peculiar to s_setDstCopy, identity to s_newInstance in undo and s_setDstCopy
     * otherwise, full to s_newInstance, borrowed to s_null, borrowed final to s_borrowedFinal.
     * Owned members get fresh instances, source-side members only register, and borrowed ones stay
     * untouched.
     */
    private static final class NewInstanceCopyStrategy extends CopyStrategy {

        // Constructors ---------------------------------------------------------------------

        private
        NewInstanceCopyStrategy() {}


        // Methods --------------------------------------------------------------------------

        @Override
        public
        boolean
        isNewInstance() {
            return true;
        }


        @Override
        public
        CopyMethod
        peculiar() {
            // Peculiar members are only registered as destination copies here, never re-created.
            return CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        identity(final CopyInfo info) {
            // During undo, identity members are re-created like full members; otherwise they are
            // only registered. For example, an info whose isUndo is true gives s_newInstance, and
            // false gives s_setDstCopy.
            return info.isUndo() ? CopyMethod.s_newInstance : CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        full() {
            // Full members get new instances or preallocated containers built from the source.
            return CopyMethod.s_newInstance;
        }


        @Override
        public
        CopyMethod
        borrowed() {
            // Borrowed members are left exactly as they are during this operation.
            return CopyMethod.s_null;
        }


        @Override
        public
        CopyMethod
        borrowedFinal() {
            // Borrowed final members go through BorrowedFinalCopyMethod, where only the in-place
            // shareable forms do anything.
            return CopyMethod.s_borrowedFinal;
        }
    }


    /**
     * Returns the single pre-copy strategy.
     */
    public
    static
    CopyStrategy
    getPreCopyMethodStrategy() {
        return s_preCopyStrategy;
    }


    /**
     * Created once at class initialisation.
     */
    private static CopyStrategy s_preCopyStrategy = new PreCopyCopyStrategy();

    /**
     * Maps every category to the same methods as the new-instance strategy, including the undo
     * switch for identity; it differs only in answering true to isPreCopy.
     */
    private static final class PreCopyCopyStrategy extends CopyStrategy {

        // Constructors ---------------------------------------------------------------------

        private
        PreCopyCopyStrategy() {}


        // Methods --------------------------------------------------------------------------

        @Override
        public
        boolean
        isPreCopy() {
            return true;
        }


        @Override
        public
        CopyMethod
        peculiar() {
            return CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        identity(final CopyInfo info) {
            // Same undo switch as the new-instance strategy: s_newInstance in undo, s_setDstCopy
            // otherwise.
            return info.isUndo() ? CopyMethod.s_newInstance : CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        full() {
            return CopyMethod.s_newInstance;
        }


        @Override
        public
        CopyMethod
        borrowed() {
            return CopyMethod.s_null;
        }


        @Override
        public
        CopyMethod
        borrowedFinal() {
            return CopyMethod.s_borrowedFinal;
        }
    }


    /**
     * Returns the single set-dst-copy strategy.
     */
    public
    static
    CopyStrategy
    getSetDstCopyMethodStrategy() {
        return s_setDstCopyStrategy;
    }


    /**
     * Created once at class initialisation.
     */
    private static CopyStrategy s_setDstCopyStrategy = new SetDstCopyCopyStrategy();

    /**
     * Registration-only strategy: peculiar, identity and full all map to s_setDstCopy, borrowed to
     * s_borrowedSetDstCopy and borrowed final to s_borrowedFinal. No mapping creates, copies or
     * disposes a value, except that borrowed final clone forms throw.
     */
    private static final class SetDstCopyCopyStrategy extends CopyStrategy {

        // Constructors ---------------------------------------------------------------------

        private
        SetDstCopyCopyStrategy() {}


        // Methods --------------------------------------------------------------------------

        @Override
        public
        boolean
        isSetDstCopy() {
            return true;
        }


        @Override
        public
        CopyMethod
        peculiar() {
            return CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        identity(final CopyInfo info) {
            // Ignores the CopyInfo, so identity members are registered whether or not this is an
            // undo.
            return CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        full() {
            return CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        borrowed() {
            // Borrowed members register only when they are shared or shareable containers.
            return CopyMethod.s_borrowedSetDstCopy;
        }


        @Override
        public
        CopyMethod
        borrowedFinal() {
            return CopyMethod.s_borrowedFinal;
        }
    }


    /**
     * Returns the single copy strategy.
     */
    public
    static
    CopyStrategy
    getCopyMethodStrategy() {
        return s_copyStrategy;
    }


    /**
     * Created once at class initialisation.
     */
    private static CopyStrategy s_copyStrategy = new CopyCopyStrategy();

    /**
     * Mapping: peculiar to s_setDstCopy, identity to s_copy in undo and s_setDstCopy otherwise,
     * full to s_copy, borrowed to s_getDstCopy, borrowed final to s_borrowedFinal. Owned values
     * are copied, and borrowed shareables are looked up through the destination-copy mapping.
     */
    private static final class CopyCopyStrategy extends CopyStrategy {

        // Constructors ---------------------------------------------------------------------

        private
        CopyCopyStrategy() {}


        // Methods --------------------------------------------------------------------------

        @Override
        public
        boolean
        isCopy() {
            return true;
        }


        @Override
        public
        CopyMethod
        peculiar() {
            return CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        identity(final CopyInfo info) {
            // For example, an undo copy writes identity members with CopyCopyMethod, while a
            // normal copy only registers them as destination copies.
            return info.isUndo() ? CopyMethod.s_copy : CopyMethod.s_setDstCopy;
        }


        @Override
        public
        CopyMethod
        full() {
            // Full members are copied, cloned or cleared by CopyCopyMethod.
            return CopyMethod.s_copy;
        }


        @Override
        public
        CopyMethod
        borrowed() {
            // Borrowed members are redirected through Helpers.getDstCopy when shareable and
            // shallow or direct copied when containers; other borrowed types throw under this
            // method.
            return CopyMethod.s_getDstCopy;
        }


        @Override
        public
        CopyMethod
        borrowedFinal() {
            return CopyMethod.s_borrowedFinal;
        }
    }


    /**
     * Returns the single init strategy.
     */
    public
    static
    CopyStrategy
    getInitMethodStrategy() {
        return s_initStrategy;
    }


    /**
     * Created once at class initialisation.
     */
    private static CopyStrategy s_initStrategy = new InitCopyStrategy();

    /**
     * Init maps peculiar, identity, full and borrowed all to s_assign, which adopts source
     * references, and maps borrowed final to s_null. None of its choices depends on the CopyInfo.
     */
    private static final class InitCopyStrategy extends CopyStrategy {

        // Constructors ---------------------------------------------------------------------

        private
        InitCopyStrategy() {}


        // Methods --------------------------------------------------------------------------

        @Override
        public
        boolean
        isInit() {
            return true;
        }


        @Override
        public
        CopyMethod
        peculiar() {
            return CopyMethod.s_assign;
        }


        @Override
        public
        CopyMethod
        identity(final CopyInfo info) {
            // Identity members are assigned from the source whether or not this is an undo.
            return CopyMethod.s_assign;
        }


        @Override
        public
        CopyMethod
        full() {
            return CopyMethod.s_assign;
        }


        @Override
        public
        CopyMethod
        borrowed() {
            // Borrowed members are also assigned by reference, unlike in every other strategy.
            return CopyMethod.s_assign;
        }


        @Override
        public
        CopyMethod
        borrowedFinal() {
            // Borrowed final members are left untouched, so BorrowedFinalCopyMethod's throwing
            // clone forms are never reached through init.
            return CopyMethod.s_null;
        }
    }


    /**
     * Returns the single dispose strategy.
     */
    public
    static
    CopyStrategy
    getDisposeMethodStrategy() {
        return s_disposeStrategy;
    }


    /**
     * Created once at class initialisation.
     */
    private static CopyStrategy s_disposeStrategy = new DisposeCopyStrategy();

    /**
     * Only owned members are disposed: identity and full map to s_dispose, while peculiar,
     * borrowed and borrowed final map to s_null and stay untouched.
     */
    private static final class DisposeCopyStrategy extends CopyStrategy {

        // Constructors ---------------------------------------------------------------------

        private
        DisposeCopyStrategy() {}


        // Methods --------------------------------------------------------------------------

        @Override
        public
        boolean
        isDispose() {
            return true;
        }


        @Override
        public
        CopyMethod
        peculiar() {
            return CopyMethod.s_null;
        }


        @Override
        public
        CopyMethod
        identity(final CopyInfo info) {
            // Identity members are disposed whatever the CopyInfo says.
            return CopyMethod.s_dispose;
        }


        @Override
        public
        CopyMethod
        full() {
            return CopyMethod.s_dispose;
        }


        @Override
        public
        CopyMethod
        borrowed() {
            // Borrowed members are not disposed, since s_null leaves them as they are.
            return CopyMethod.s_null;
        }


        @Override
        public
        CopyMethod
        borrowedFinal() {
            return CopyMethod.s_null;
        }
    }


    // Constructors -------------------------------------------------------------------------

    private
    CopyStrategy() {}


    // Methods ------------------------------------------------------------------------------

    public abstract CopyMethod peculiar();


    /**
     * The only category choice that takes a CopyInfo. The new-instance, pre-copy and copy
     * strategies switch on info.isUndo here, and the other three ignore it.
     */
    public abstract CopyMethod identity(CopyInfo info);


    /**
     * Method for members fully owned by the object: s_newInstance, s_setDstCopy, s_copy, s_assign
     * or s_dispose, depending on the strategy.
     */
    public abstract CopyMethod full();


    /**
     * Method for borrowed members; it varies widely between strategies, from untouched (s_null) to
     * lookup (s_getDstCopy) to plain assignment (s_assign).
     */
    public abstract CopyMethod borrowed();


    /**
     * Method for borrowed final members: s_borrowedFinal everywhere except init and dispose, which
     * use s_null.
     */
    public abstract CopyMethod borrowedFinal();
}
