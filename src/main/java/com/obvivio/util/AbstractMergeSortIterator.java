package com.obvivio.util;

import com.f1j.util.Array;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Merges sorted buffers into one sorted iteration. Each buffer is a peekable iterator over
 * elements in the comparator's order. Subclasses decide which buffer gives the next element,
 * whether duplicates are kept and when the iteration ends.
 */
public abstract class AbstractMergeSortIterator
        implements Iterator
{
    /**
     * The buffers that may still hold elements. A buffer is dropped once it runs dry.
     */
    protected final Array m_buffers;

    /**
     * The buffer chosen to give the next element, or null if none is chosen yet.
     */
    protected Collections.PeekableIterator m_iterator;

    private final Comparator m_comparator;
    private final Hint m_hint = new Hint();

    /**
     * @param buffers the peekable iterators to merge
     * @param comparator the order of the elements
     */
    protected AbstractMergeSortIterator(Array buffers, Comparator comparator) {
        m_buffers = buffers;
        m_comparator = comparator;
    }

    /**
     * @param iterator gives the sorted iterators to merge
     * @param comparator the order of the elements
     */
    public AbstractMergeSortIterator(Iterator iterator, Comparator comparator) {
        this(new Array(Collections.PeekableIterator.class), comparator);
        while(iterator.hasNext())
            m_buffers.add(new Collections.PeekableIterator((Iterator)iterator.next()));
    }

    protected abstract boolean doneIterating();

    protected abstract boolean wantsDuplicates();

    /**
     * @return the buffer whose head comes next of the two, or null if neither may give it
     */
    protected abstract Collections.PeekableIterator selectNextIterator(Collections.PeekableIterator i, Collections.PeekableIterator i1);

    /**
     * @return true if the buffer that gave lowest must be chosen anew before current is taken
     */
    protected abstract boolean checkClearIterator(Object lowest, Object current);

    protected abstract void advanceIterator(Collections.PeekableIterator i, Hint advanceToHint);

    public Comparator getComparator() {
        return m_comparator;
    }

    protected int compare(Object o, Object o1) {
        return m_comparator.compare(o, o1);
    }

    protected int getNumBuffers() {
        return m_buffers.getSize();
    }

    protected Hint getHint() {
        return m_hint;
    }

    protected void setHint(Object hint, boolean consume) {
        m_hint.set(hint, consume);
    }

    /**
     * Chooses the buffer to give the next element, going through the buffers until one of them
     * ends the selection.
     */
    protected void selectNextIterator(Hint hintHolder) {
        m_iterator = null;
        int i = 0;
        while(i < getNumBuffers())
        {
            int numBuffers = getNumBuffers();
            if(selectNextIteratorFromBuffer(i, hintHolder))
                break;
            // A dropped buffer leaves the next one at the same index
            if(numBuffers == getNumBuffers())
                i++;
        }
    }

    /**
     * Advances buffer i to the hint, drops it if it ran dry and otherwise weighs it against the
     * buffer chosen so far.
     *
     * @return true to end the selection
     */
    protected boolean selectNextIteratorFromBuffer(int i, Hint hintHolder) {
        Collections.PeekableIterator buffer = (Collections.PeekableIterator)m_buffers.getObject(i);
        if(hintHolder.getHint() != null)
            advanceIterator(buffer, hintHolder);
        if(!buffer.hasNext())
        {
            m_buffers.delete(i, 1);
            return false;
        }
        if(m_iterator == null)
            m_iterator = buffer;
        else
            m_iterator = selectNextIterator(m_iterator, buffer);
        return false;
    }

    public boolean hasNext() {
        if(m_iterator == null && !doneIterating())
            selectNextIterator(m_hint);
        if(doneIterating())
            m_iterator = null;
        return m_iterator != null;
    }

    public Object next() {
        if(!hasNext())
            throw new NoSuchElementException();
        Object result = m_iterator.next();
        if(wantsDuplicates())
            setHint(null, false);
        else
            setHint(result, true);
        if(!m_iterator.hasNext() || checkClearIterator(result, m_iterator.peek()))
            m_iterator = null;
        return result;
    }
}
