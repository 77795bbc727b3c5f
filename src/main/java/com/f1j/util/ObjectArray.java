/*
 * A growable array of object references backed by an Object[] whose runtime component type is
 * fixed at construction, with a logical size (m_nSize) kept apart from capacity. Growth and
 * shrinking go through setSize, which asks getNewMaxObjects for a capacity and reallocates through
 * the overridable newObjects and setObjects hooks, then reports the new size through onSetSize.
 * Copying between arrays goes through _copyImpl, which hands size choice and element transfer to a
 * Strategy. That Strategy is resolved per component class by ArrayStrategyFactory, from an
 * ArrayStrategy annotation or by searching superclass and interfaces, and cached per thread or per
 * Group and in a shared global map. The Enumeration and Iterator inner classes read the live
 * contents by index.
 */
package com.f1j.util;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ObjectArray<T> extends Obj implements AbstractContainer, Iterable<T>
{
    //--------- Interface and Implementations to Manage Array Expansion Strategy:

    public static interface Strategy
    {
        /**
         * Each constructor calls this to get the instance the array keeps, and asserts that the
         * result is non-null.
         */
        Strategy getInstanceCopy();
        /**
         * Returns the size the destination array is set to before elements are copied, given the
         * source size and the destination's current size.
         */
        int pickSize(int nSourceSize, int nCurSize, CopyInfo copyInfo);
        /**
         * nMinSize is the smaller of the destination's new size and the source size, so only that
         * many leading slots are valid to copy.
         */
        void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo);
        void shallowCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo);
    }

    /**
     * Fallback strategy: the copy takes the source's size, a shallow copy is a plain reference
     * copy, and a deep copy is unsupported.
     */
    public static class StrategyImpl implements Strategy
    {
        public StrategyImpl()
        {
            // assertValidImpl runs only when assertions are enabled, because the call sits inside
            // an assert; any Throwable it raises is logged rather than propagated.
            if (Validator.needsChecked(getClass()))
                {
                    try {
                        assert assertValidImpl();
                    }
                    catch (Throwable ex)
                        {
                            assert com.obvivio.util.Debug.logException(ex);
                        }
                }
        }

        private static Class[] s_getInstanceCopyArgs = new Class[0];
        protected boolean assertValidImpl()
        {
            assert Validator.assertImpl
                ( getClass(), "getInstanceCopy", s_getInstanceCopyArgs
                  , StrategyImpl.class);
            return true;
        }

        public Strategy getInstanceCopy()
        {
            // Returning this means every array given this strategy shares one instance.
            return this;
        }

        public int pickSize(int nSourceSize, int nCurSize, CopyInfo copyInfo)
        {
            return nSourceSize;
        }

        public void deepCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            throw new UnsupportedOperationException();
        }

        public void shallowCopy(Object[] srcObjs, Object[] dstObjs, int nMinSize, ObjectArray srcArray, int nCurSize, CopyInfo copyInfo)
        {
            // Copies references only; the destination then refers to the same element objects as
            // the source.
            System.arraycopy(srcObjs, 0, dstObjs, 0, nMinSize);
        }
    }

    /**
     * Set once in the constructor from getInstanceCopy and never replaced.
     */
    private final Strategy     m_strategy;

    //---------

    protected Object[] m_objects;
    /**
     * Logical element count, at most m_objects.length; it changes through setSizeDirect, except in
     * pop, which decrements it directly without calling onSetSize.
     */
    private int m_nSize;

    public ObjectArray(Class<? extends T> componentClass)
    {
        // The strategy comes from the calling thread's factory, so strategies cached by one
        // thread's lookups reach other threads only through the global map.
        this(componentClass, findStrategy(componentClass));
    }

    /**
     * Shares the source's strategy through getInstanceCopy and its component type, but starts with
     * a zero-length buffer and size 0.
     */
    public ObjectArray(ObjectArray src, CopyInfo copyInfo)
        //Note: This does NOT actually copy the elements, call something like copy() for that.
    {
        super(src, copyInfo);
        m_strategy = src.m_strategy.getInstanceCopy();
        assert m_strategy != null;
        // With no buffer yet, getNewMaxObjects(0, false) sees capacity 0 and returns 0, so a
        // zero-length array is allocated.
        preAllocate(src.m_objects.getClass().getComponentType(), 0);
    }

    public ObjectArray(Class componentClass, int nMinPrealloc)
    {
        this(componentClass, nMinPrealloc, findStrategy(componentClass));
    }

    public ObjectArray(Class componentClass, int nMinPrealloc, boolean grow)
    {
        this(componentClass, nMinPrealloc, findStrategy(componentClass), grow);
    }

    public ObjectArray(Class componentClass, Group group)
    {
        this(componentClass, findStrategy(componentClass, group));
    }

    public ObjectArray(Class componentClass, Strategy strategy)
    {
        this(componentClass, 0, strategy);
    }

    public ObjectArray(Class componentClass, int nMinPrealloc, Strategy strategy)
    {
        this(componentClass, nMinPrealloc, strategy, false);
    }

    /**
     * The strategy must be set before preAllocate, and preAllocate asserts that no buffer exists
     * yet. Example: nMinPrealloc 10 gives getNewMaxObjects(10, false) = max(0 + 4, 10) = 10 slots;
     * with grow true the size is 10 and every slot holds null.
     */
    public ObjectArray(Class componentClass, int nMinPrealloc, Strategy strategy, boolean grow)
    {
        m_strategy = strategy.getInstanceCopy();
        assert m_strategy != null;
        preAllocate(componentClass, nMinPrealloc);
        setSizeDirect(grow ? nMinPrealloc : 0);
    }

    //------------------------------------------------------------------------

    private static Strategy findStrategy(Class componentClass)
    {
        // Each thread's factory is created on first use as a snapshot of the global map.
        ArrayStrategyFactory factory = (ArrayStrategyFactory) ArrayStrategyFactory.s_byThread.get();
        return factory.findStrategy(componentClass);
    }

    private static Strategy findStrategy(Class componentClass, Group group)
    {
        // The factory for a Group is created by initialValue as a snapshot of the global map.
        ArrayStrategyFactory factory = (ArrayStrategyFactory) ArrayStrategyFactory.s_byGroup.get(group);
        return factory.findStrategy(componentClass);
    }


    private static class ArrayStrategyFactory
    {
        /**
         * Holds the shared cache; its monitor also guards every strategy resolution and the
         * creation of each per-thread or per-Group factory.
         */
        static ArrayStrategyFactory s_globalFactory = new ArrayStrategyFactory();

        static GroupLocal s_byGroup = new GroupLocal()
                {
                    // Copying the global map under its own lock keeps the copy from racing with
                    // the put into that map during resolution.
                    protected synchronized Object initialValue(Group group)
                    {
                        synchronized (s_globalFactory)
                            {
                                return new ArrayStrategyFactory(s_globalFactory);
                            }
                    }
                };

        static ThreadLocal s_byThread = new ThreadLocal()
                {
                    protected synchronized Object initialValue()
                    {
                        synchronized (s_globalFactory)
                            {
                                return new ArrayStrategyFactory(s_globalFactory);
                            }
                    }
                };

        /**
         * Maps component Class to Strategy; every read and write synchronizes on the map itself.
         */
        final HashMap m_map = new HashMap();
        /**
         * Shared by the global factory and all factories copied from it, because findStrategy
         * tells "no specific strategy" apart by reference identity with this object.
         */
        private final StrategyImpl m_strategyImpl;

        ArrayStrategyFactory()
        {
            m_strategyImpl = new StrategyImpl();
        }

        ArrayStrategyFactory(ArrayStrategyFactory globFactory)
        {
            m_map.putAll(globFactory.m_map);
            m_strategyImpl = globFactory.m_strategyImpl;
        }


        /**
         * Lookup order is the local map, then the global map, then an ArrayStrategy annotation on
         * the class, then a search of the supertypes. The result, including the fallback, is
         * stored in both the global and the local map, so each class is resolved once.
         */
        Strategy findStrategy(Class componentClass)
        {
            // A null class gets the fallback strategy and is not cached.
            if (componentClass == null)
                {
                    return m_strategyImpl;
                }

            try
                {
                    Strategy strategy;
                    synchronized (m_map)
                        {
                            strategy = (Strategy) m_map.get(componentClass);
                        }
                    if (strategy == null)
                        {
                            // The rest of resolution runs under the global lock. The recursive
                            // calls below take the same lock again, which Java monitors allow on
                            // the same thread.
                            synchronized (s_globalFactory)
                                {
                                    // The global factory already checked its own map above, so
                                    // only copied factories consult it here.
                                    if (this != s_globalFactory)
                                        {
                                            strategy = (Strategy) s_globalFactory.m_map.get(componentClass);
                                        }

                                    if (strategy == null)
                                        {
                                            com.f1j.util.ArrayStrategy arrayStrat = (com.f1j.util.ArrayStrategy)
                                                componentClass.getAnnotation(com.f1j.util.ArrayStrategy.class);
                                            if (arrayStrat != null)
                                                {
                                                    try {
                                                        // The annotation names a strategy class that is
                                                        // built through its no-argument constructor; any
                                                        // failure leaves strategy null, so the supertype
                                                        // search runs as if there were no annotation.
                                                        strategy = (Strategy) arrayStrat.value().newInstance();
                                                    }
                                                    catch (Throwable t)
                                                        {
                                                            strategy = null;
                                                        }
                                                }

                                            if (strategy == null)
                                                {
                                                    // Look up class graph looking for a strategy.  If a suitable
                                                    // one is found on a base class, but is also found on a
                                                    // more derived interface, use the strategy on the more derived
                                                    // class, provided that it is only inherited once.

                                                    Class lastWinner=null;

                                                    Class[] interfaces = componentClass.getInterfaces();

                                                    // i starting at interfaces.length selects the
                                                    // superclass first, then the interfaces are visited
                                                    // from last to first. With interfaces {A, B} the
                                                    // order is superclass, B, A.
                                                    for (int i=interfaces.length; i>=0; --i)
                                                        {
                                                            Class superClass = ((i < interfaces.length)
                                                                                ? interfaces[i]
                                                                                : componentClass.getSuperclass());
                                                            if (superClass != null)
                                                                {
                                                                    // This recursion resolves and caches a strategy for
                                                                    // each supertype as well.
                                                                    Strategy candidate = findStrategy(superClass);
                                                                    // Only a non-fallback strategy counts as a
                                                                    // candidate.
                                                                    if (candidate != m_strategyImpl)
                                                                        {
                                                                            Class candClass = candidate.getClass();
                                                                            // The type that declares the strategy class is
                                                                            // treated as the owner of that strategy and is
                                                                            // compared between candidates.
                                                                            Class candClass2 = candClass.getDeclaringClass();

                                                                            // The first candidate wins. A later one replaces it
                                                                            // when its owner is the same as, or a subtype of,
                                                                            // the current winner's owner, so the more derived
                                                                            // owner prevails. The current winner stays when its
                                                                            // owner is the more derived one. Unrelated owners
                                                                            // make the lookup ambiguous, and the exception is
                                                                            // rethrown unchecked below.
                                                                            if (strategy == null
                                                                                || (lastWinner.isAssignableFrom(candClass2)))
                                                                                {
                                                                                    strategy = candidate;
                                                                                    lastWinner = candClass2;
                                                                                }
                                                                            else
                                                                                {
                                                                                    if (!candClass2.isAssignableFrom(lastWinner))
                                                                                        {
                                                                                            throw new InstantiationException("Ambiguous Strategy implementations for " + componentClass.getName() + "  (Inherits from both "
                                                                                                                                 + candClass2.getName() + " and "
                                                                                                                                 + lastWinner.getName() + ")");
                                                                                        }
                                                                                }
                                                                        }
                                                                }
                                                        }

                                                    // With no candidate anywhere in the hierarchy, the
                                                    // fallback is used and cached, so later lookups skip
                                                    // the search.
                                                    if (strategy == null)
                                                        {
                                                            strategy = m_strategyImpl;
                                                        }
                                                }

                                            s_globalFactory.m_map.put(componentClass, strategy);
                                        }

                                    synchronized (m_map)
                                        {
                                            m_map.put(componentClass, strategy);
                                        }
                                }
                        }

                    return strategy;
                }
            catch (InstantiationException e)
                {
                    // InstantiationException is checked, so it is wrapped to leave findStrategy's
                    // signature free of it.
                    throw new UndeclaredThrowableException(e);
                }
        }
    }

    protected final Strategy getStrategy()
    {
        return m_strategy;
    }

    public Object[] getObjects()
    {
        // Returns the live buffer itself, whose length is the capacity rather than getSize().
        return m_objects;
    }

    /**
     * Builds a new array with the same component type and exactly getSize() elements.
     */
    public Object[] toArray()
    {
        Object[] objs = (Object[])
            java.lang.reflect.Array.newInstance(m_objects.getClass().getComponentType(), m_nSize);
        System.arraycopy(m_objects, 0, objs, 0, m_nSize);
        return objs;
    }

    /**
     * The duplicate check is by identity and runs only with assertions enabled. m_objects is read
     * after setSize because setSize may have replaced the buffer.
     */
    public int add(Object obj)
    {
        assert allowDups() || find(obj) < 0;
        int nPos = m_nSize;
        setSize(m_nSize + 1, false);
        m_objects[nPos] = obj;
        return nPos;
    }

    /**
     * Elements whose class is not assignable to the component type are skipped; the return value
     * counts only the elements actually appended.
     */
    public int addAll(Object[] objs)
    {
        Class compType = getComponentType();
        int nAdded = 0;

        for (int i = 0 ; i < objs.length; i++)
            {
                Object obj = objs[i];
                if (compType.isAssignableFrom(obj.getClass()))
                    {
                        add(obj);
                        nAdded++;
                    }
            }
        return nAdded;
    }

    public boolean allowDups()
    {
        return false;
    }

    /**
     * insert(int, int) opens a null gap at nIndex first, then the object is stored into that gap.
     */
    public void insert(Object obj, int nIndex)
    {
        assert allowDups() || find(obj) < 0;

        insert(nIndex, 1);
        m_objects[nIndex] = obj;
    }

    public void clear(int nIndex)
    {
        // note: this function may be called AFTER clear() so we MAYBE weren't expanded
        if (nIndex < m_nSize)
            {
                m_objects[nIndex] = null;
            }
    }

    public void clear(int nIndex, int nCount)
    {
        // Clips the range to capacity, not to size, and leaves the size unchanged. Example: with
        // capacity 8, clear(6, 5) nulls slots 6 and 7.
        int from = Math.min(nIndex, m_objects.length);
        int to = Math.min(from + nCount, m_objects.length);
        java.util.Arrays.fill( m_objects, from, to, null ) ;
    }

    public void clear()
    {
        // Unlike clearContents, this also swaps in a zero-length buffer. The next add then regrows
        // from capacity 0 to 4, because getGrowSize is 4 at size 0.
        setSizeDirect(0);
        if (m_objects.length > 0)
            {
                // Release references to item objects, for better GC
                setObjects(newObjects(0));
            }
    }

    public void deepClear()
    {
        throw new UnsupportedOperationException();
    }

    public void clearContents()
    {
        // Nulls every slot but keeps the current capacity.
        if (m_objects != null)
            java.util.Arrays.fill( m_objects, null ) ;
        setSizeDirect(0);
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        // The new array gets the same component type, but its strategy is looked up again from the
        // calling thread's factory rather than copied from this one; copyInfo is not used.
        return new ObjectArray<>(getComponentType() );
    }

    /** This kind of array can't create an instance of a "deep" clone. */
    public Mutable deepNewInstance(CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }

    /** This kind of array doesn't know how to prealloc for a separate deep Copy
     */
    public void preallocateForCopy(Const src, CopyInfo copyInfo)
    {
        throw new UnsupportedOperationException();
    }


    public boolean contains(Object obj)
    {
        // check for any identical objects, not just for equivalent obs
        for (int nIndex = 0; nIndex < m_nSize; ++nIndex)
            {
                // Compares by identity, so an equal but distinct object does not match.
                if (obj == m_objects[nIndex])
                    {
                        return true;
                    }
            }

        return false;
    }

    public boolean containsCopy(Object obj)
    {
        for (int nIndex = 0; nIndex < m_nSize; ++nIndex)
            {
                // Calls equals on obj, so obj must be non-null here, unlike findEquals.
                if (obj.equals(m_objects[nIndex]))
                    {
                        return true;
                    }
            }

        return false;
    }

    protected void _copyImpl(Const srcObj, CopyInfo copyInfo, boolean deep)
    {
        ObjectArray src = (ObjectArray) srcObj;
        assert getComponentType().isAssignableFrom(src.getComponentType());

        // An empty source releases this array's buffer through clear(). During an undo the
        // strategy path runs instead, and the default pickSize gives setSize(0, false), which
        // keeps the existing capacity.
        if (src.m_nSize == 0 && ! copyInfo.isUndo())
            {
                clear();
            }
        else
            {
                // Example with the default strategy: destination size 5 and source size 3 give a
                // new size of 3. setSize clears slots 3 and 4, and nMinQty is 3.
                int nNewSize = m_strategy.pickSize(src.m_nSize, m_nSize, copyInfo);
                setSize(nNewSize, false);
                int nMinQty = Math.min(m_nSize, src.m_nSize);

                if (deep)
                    {
                        m_strategy.deepCopy(src.m_objects, m_objects, nMinQty, src, m_nSize, copyInfo);
                    }
                else
                    {
                        m_strategy.shallowCopy(src.m_objects, m_objects, nMinQty, src, m_nSize, copyInfo);
                    }
            }
    }

    public final void copy(Const srcObj, CopyInfo copyInfo)
    {
        _copyImpl(srcObj, copyInfo, true);
    }

    public final void shallowCopy(Const srcObj, CopyInfo copyInfo)
    {
        _copyImpl(srcObj, copyInfo, false);
    }

    public final Const shallowClone(CopyInfo copyInfo)
    {
        ObjectArray copy = (ObjectArray) newInstance(copyInfo);
        copy.shallowCopy(this, copyInfo);
        return copy;
    }

    public void directCopy(Const srcObj, CopyInfo copyInfo)
    {
        ObjectArray src = (ObjectArray) srcObj;
        assert getComponentType().isAssignableFrom(src.getComponentType());

        // Bypasses the strategy: the size always matches the source and every reference is copied.
        setSize(src.getSize(), false);
        System.arraycopy(src.m_objects, 0, m_objects, 0, getSize());
    }

    public final Const directClone(CopyInfo copyInfo)
    {
        ObjectArray copy = (ObjectArray) newInstance(copyInfo);
        copy.directCopy(this, copyInfo);
        return copy;
    }


    public void delete(int nDel, int nCount)
    {
        assert nDel >= 0 && nCount >= 0 && nDel + nCount <= m_nSize;

        // Example: size 6 and delete(1, 2) move slots 3..5 down to 1..3, then null slots 4 and 5
        // (nClearStart = 4), leaving size 4.
        int nClearStart = m_nSize - nCount;

        for (int nIndex = nDel + nCount; nIndex < m_nSize; ++nIndex)
            {
                m_objects[nIndex - nCount] = m_objects[nIndex];
            }

        while (nClearStart < m_nSize)
            {
                m_objects[nClearStart++] = null;
            }

        setSizeDirect(m_nSize - nCount);
    }

    public int find(Object obj)
        // check for any identical objects, not just for equivalent obs
    {
        // A null argument yields -1 even when a null slot exists.
        if (obj != null)
            {
                for (int nIndex = 0; nIndex < m_nSize; ++nIndex)
                    {
                        if (obj == m_objects[nIndex])
                            {
                                return nIndex;
                            }
                    }
            }

        return -1;
    }

    /**
     * Same scan as find, but matches with equals.
     */
    public int findEquals(Object obj)
    {
        if (obj != null)
            {
                for (int nIndex = 0; nIndex < m_nSize; ++nIndex)
                    {
                        if (obj.equals(m_objects[nIndex]))
                            {
                                return nIndex;
                            }
                    }
            }
        return -1;
    }

    public Class<? extends T> getComponentType()
    {
        return (Class<? extends T>) m_objects.getClass().getComponentType();
    }

    public int getFirst()
    {
        // Gives the index of the first non-null slot within the size, or -1 if every slot is null
        // or the array is empty.
        int nRet = 0;
        while (nRet < m_nSize && m_objects[nRet] == null) nRet++;
        return nRet < m_nSize ? nRet : -1;
    }

    public int getLast()
    {
        int nRet = m_nSize - 1;
        while (nRet >= 0 && m_objects[nRet] == null) nRet--;
        return nRet;
    }

    public final T getObject(int nIndex)
    {
        // An index at or past the size yields null; a negative index throws.
        return nIndex >= m_nSize ? null : (T) m_objects[nIndex];
    }

    public final T getObjectFast(int nIndex)
    {
        // No check against the size, so slots between getSize() and the capacity can be read.
        return (T) m_objects[nIndex];
    }

    public final int getSize()
    {
        return m_nSize;
    }

    public void growSize(int nQty)
    {
        // Only ever enlarges the size; a smaller request is ignored.
        if (nQty > m_nSize)
            {
                setSize(nQty, false);
            }
    }

    public void insert(int nNdx, int nCount)
        // keep the original content but move elements to make room for nCount
        // new elements
    {
        // Example: size 4 and insert(1, 2) call move(1, 3, 3), which grows the size to 6, copies
        // slots 1..3 up to 3..5, and nulls slots 1 and 2.
        if (nNdx < m_nSize)
            {
                move(nNdx, nNdx + nCount, m_nSize - nNdx);
            }
        else
            {
                // When nNdx is at or past the end, the array is only extended; the slots up to
                // nNdx + nCount are left as they are.
                setSize(nNdx + nCount, false);
            }
    }

    public final boolean isEmpty()
    {
        return m_nSize == 0;
    }

    public void move(int nSrc, int nDst, int nCount)
        // descr: Rearrange the positions of a continuous range of elements in
        //        the array.  May only move up to the current array size.
    {
        // The count is clipped to the elements that exist from nSrc onward, and never goes below
        // 0.
        nCount = Math.max(0, Math.min(nCount, m_nSize - nSrc));

        if (nSrc < nDst)
            {
                growSize(nDst + nCount);
            }

        if (nSrc < m_nSize)
            {
                System.arraycopy(m_objects, nSrc, m_objects, nDst, nCount);
            }

        // Moving up clears the part of the source range that the copy did not overwrite.
        if (nSrc < nDst)
            {
                clear(nSrc, Math.min(nCount, nDst - nSrc));
            }
        else if (nSrc < (nDst + nCount))
            {
                // Moving down with overlap clears only the tail of the source beyond the
                // destination range. Example: move(3, 1, 4) clears slots 5 and 6. The size is not
                // reduced.
                clear(nDst + nCount, nSrc - nDst);
            }
        else
            {
                // Disjoint downward move: the whole source range is cleared. Example: move(4, 1,
                // 2) clears slots 4 and 5.
                clear(nSrc, nCount);
            }
    }

    public T pop()
    {
        Object ret = m_objects[--m_nSize];
        // Nulls the vacated slot so the array no longer references the popped object.
        m_objects[m_nSize] = null;
        return (T) ret;
    }

    public void preAllocate(Class componentClass, int nMinSize)
    {
        // Meant for constructors only: it requires that no buffer has been allocated yet.
        assert m_objects == null;

        int nMaxSize = getNewMaxObjects(nMinSize, false);
        Object[] objs = newObjects(componentClass, nMaxSize);
        setObjects(objs);

        setSizeDirect(0);
    }

    public void preAllocate(int nMinSize)
    {
        // Grows the capacity to at least nMinSize, then drops the logical contents to size 0.
        // Slots below nMinSize keep whatever references they held.
        setSize(nMinSize, false);
        setSizeDirect(0);
    }

    public void safePreAllocate(int nMinSize)
    {
        int oldSize = m_nSize;
        // Unlike preAllocate(int), the size and contents are kept and only the capacity is
        // enlarged.
        setSize(Math.max(nMinSize, oldSize), false);
        setSizeDirect(oldSize);
    }

    public void push(Object obj)
    {
        // Paired with pop, this makes the array usable as a stack whose top is the last slot.
        add(obj);
    }

    public void remove(Object obj)
    {
        // The absence check is an assertion only; without assertions a missing object is a silent
        // no-op.
        assert find(obj) >= 0;
        int index = find(obj);
        if (index >= 0)
            {
                delete(index, 1);
            }
    }

    public void reverse()
    {
        if (m_nSize > 1)
            {
                // Example: size 5 gives center 2 and swaps (0, 4) and (1, 3); the middle slot 2
                // stays in place.
                int center = m_nSize / 2;
                int high = m_nSize - 1;
                int low = 0;

                while (low < center)
                    {
                        Object temp = m_objects[low];
                        m_objects[low] = m_objects[high];
                        m_objects[high] = temp;
                        low++;
                        high--;
                    }
            }
    }

    public final void growAndSetObject(int nIndex, Object obj)
    {
        // Extends the size to include nIndex, leaving any skipped slots null.
        growSize(nIndex + 1);
        m_objects[nIndex] = obj;
    }

    public final void setObject(int nIndex, Object obj)
    {
        // The size does not change; nIndex must be within the capacity.
        m_objects[nIndex] = obj;
    }

    public int getGrowSize()
    {
        // The growth step is a sixth of the current size, clamped to 4..1024. Example: size 12
        // gives 4, size 60 gives 10, and size 12000 gives 1024.
        return Math.min(1024, Math.max(4, m_nSize / 6));
    }

    /**
     * When bExact is set, the capacity is exactly nSize. Otherwise the capacity never shrinks, and
     * it grows by at least getGrowSize. Example: capacity 60 at size 60 with a request for 61
     * gives 70, and a request for 100 gives 100.
     */
    protected final int getNewMaxObjects(int nSize, boolean bExact)
    {
        int nCurMax = (m_objects == null
                       ? 0
                       : m_objects.length);

        int nNewMax = nSize;
        if (!bExact)
            {
                if (nNewMax > nCurMax)
                    {
                        nNewMax = nCurMax + getGrowSize();
                        if (nNewMax < nSize)
                            {
                                nNewMax = nSize;
                            }
                    }
                else
                    {
                        nNewMax = nCurMax;
                    }
            }
        return nNewMax;
    }

    private void setSizeDirect(int size)
    {
        m_nSize = size;
        // Every size change except pop passes through here, so subclasses can react in onSetSize.
        onSetSize();
    }

    protected void onSetSize()
    { }

    public void setSize(int nSize, boolean bExact)
    {
        int nMaxObjects = (m_objects == null ? 0 : m_objects.length);
        int nNewMax = getNewMaxObjects(nSize, bExact);

        // Dropped slots are nulled first, so their references are released even when the buffer
        // itself is kept.
        if (nSize < m_nSize)
            {
                clear(nSize, m_nSize - nSize);
            }

        if (nNewMax != nMaxObjects)
            {
                // Growth copies the whole old buffer, so slots beyond the old size survive into
                // the new buffer.
                if (nNewMax > nMaxObjects)
                    {
                        Object[] objs = newObjects(nNewMax);
                        if( nMaxObjects > 0 )
                            System.arraycopy(m_objects, 0, objs, 0, nMaxObjects);
                        setObjects(objs);
                    }
                else
                    {
                        // A smaller capacity only arises with bExact. If allocating the smaller
                        // buffer runs out of memory, the larger buffer is kept and only the size
                        // changes.
                        if( nNewMax > 0 )
                            {
                                try {
                                    Object[] objs = newObjects(nNewMax);
                                    System.arraycopy(m_objects, 0, objs, 0, nNewMax);
                                    setObjects(objs);
                                }
                                catch( OutOfMemoryError oome ) { /* OK, temporary shrink. */ }
                            }
                        else
                            {
                                // A capacity of 0 here means nSize is 0, so clear() empties both
                                // the size and the buffer before the size is set again below.
                                clear();
                            }
                    }
            }

        setSizeDirect(nSize);
    }

    public void shrink()
        // if the last element(s) in a vector are empty make the vector smaller
    {
        int nSize; // temp--don't set m_nSize until setSize() actually succeeds
        // Scans down from the end past null slots. Example: size 5 with slots 3 and 4 null gives
        // 3, and setSize(3, true) then leaves a 3-slot buffer.
        for (nSize = m_nSize; nSize > 0 && m_objects[nSize - 1] == null; nSize--) {}

        if (nSize < m_nSize)
            {
                try {
                    setSize(nSize, true);
                }
                catch (Throwable t)
                    {
                        // Failures are logged only when assertions are on, and the array keeps its
                        // previous state.
                        assert logException
                            ( t
                              , "com.f1j.util.Array.shrink() got exception: " + t
                              );
                        // ignore this because shrinking is only a "nice"
                        // thing to do
                    }
            }
    }


    // Following methods are protected to allow subclasses to allocate alternate object arrays
    protected void setObjects(Object[] objects)
    {
        // The only assignment of m_objects, so every buffer replacement in this class passes
        // through this hook.
        m_objects = objects;
    }

    protected Object[] newObjects(int nCount)
    {
        // Takes the component type from the current buffer, so it needs m_objects to be non-null.
        // The type therefore stays fixed after construction.
        return newObjects( m_objects.getClass().getComponentType(), nCount ) ;
    }

    protected Object[] newObjects(Class componentClass, int nCount)
    {
        return (Object[]) java.lang.reflect.Array.newInstance(componentClass, nCount);
    }

    protected void copyItems(Object[] from, int nSrcIndex, int nDestIndex, int nCount)
        // transfers or copies objects by REFERENCE ONLY.  Note that the object
        // in the from array will also be referenced by the to array unless the
        // object is cleared or reference is overwritten
    {
        // Writes straight into this array's buffer without changing the size or growing it, so the
        // destination range must already fit within the capacity.
        if (nCount < 32)
            {
                while (nCount-- > 0)
                    {
                        m_objects[nDestIndex++] = from[nSrcIndex++];
                    }
            }
        else
            {
                System.arraycopy(from, nSrcIndex, m_objects, nDestIndex, nCount);
            }
    }


    public java.util.Enumeration getElements()
    {
        // Returns a raw Enumeration over the slots 0..getSize()-1.
        return new Enumeration();
    }

    protected class Enumeration implements java.util.Enumeration<T>
    {
        private int m_index = 0;

        public boolean hasMoreElements()
        {
            // Reads the live size on each call, so additions or deletions during a pass are seen,
            // and there is no concurrent-modification check.
            return m_index < getSize();
        }

        public T nextElement()
        {
            if (!hasMoreElements()) throw new NoSuchElementException();
            return getObject(m_index++);
        }
    }


    protected class Iterator implements java.util.Iterator<T>
    {
        private int m_index = 0;
        /**
         * Holds the element last returned by next, or null when there is nothing to remove.
         */
        private T m_current = null;

        public T next()
        {
            if (!hasNext())
                {
                    m_current = null;
                    throw new NoSuchElementException();
                }

            m_current = getObject(m_index++);
            return m_current;
        }

        public boolean hasNext()
        {
            return m_index < getSize();
        }

        public void remove()
        {
            // remove is refused before the first next, after a previous remove, and also when the
            // element last returned was itself null.
            if (m_current == null) throw new IllegalStateException();
            assert getObject(m_index - 1) == m_current;

            // Stepping the index back makes next return the element that shifted into the deleted
            // slot.
            delete(--m_index, 1);
            m_current = null;
        }
    }


    public java.util.Iterator<T> iterator()
    {
        return new Iterator();
    }



}
