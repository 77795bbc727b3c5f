/*
 * Merges sorted iterators with a comparator and keeps duplicates, finishing once no buffers
 * remain. Each step emits the smaller peeked head among the buffers. advanceIterator skips heads
 * toward a hint. getUnion and getIntersection build further merges over m_buffers with the same
 * comparator: the union reuses these rules without duplicates, and the intersection emits only
 * values present in every buffer.
 */
package com.obvivio.util;

import com.f1j.util.Array;

import java.util.Comparator;
import java.util.Iterator;

public class MergeSortIterator
        extends AbstractMergeSortIterator
{
    protected MergeSortIterator(Array array, Comparator comparator) {
        super(array, comparator);
    }

    public MergeSortIterator(Iterator iterator, Comparator comparator) {
        super(iterator, comparator);
    }

    protected boolean doneIterating() {
        return getNumBuffers( ) == 0;
    }

    protected boolean wantsDuplicates() {
        return true;
    }

    protected Collections.PeekableIterator selectNextIterator(Collections.PeekableIterator i, Collections.PeekableIterator i1) {
        // Arguments are compared as (i1, i), so on a tie i is kept; only a strictly smaller head
        // in i1 wins.
        int cmp = compare(i1.peek(), i.peek());
        if(cmp < 0)
            return i1;
        else
            return i;
    }

    protected boolean checkClearIterator(Object lowest, Object current) {
        return true;
    }

    protected void advanceIterator(Collections.PeekableIterator i, Hint advanceToHint) {
        // Skips heads below the hint, and also heads equal to it when the hint consumes: with
        // heads 1,3,3,5 and hint 3, it stops at the first 3 when not consuming and at 5 when
        // consuming.
        while(i.hasNext() && (advanceToHint.isConsume() ? compare(i.peek(), advanceToHint.getHint()) <= 0 : compare(i.peek(), advanceToHint.getHint()) < 0)) {
            i.next();
        }
    }

    /**
     * Handles computation and return of the total collection.
     *
     * @return the total collection
     */
    public Iterator getUnion( )
    {
        return new UnionIterator(m_buffers, getComparator());
    }

    /**
     * Handles computation and return of the intersection of the collection.
     *
     * @return the intersection of the collection
     */
    public Iterator getIntersection( )
    {
        return new IntersectionIterator(m_buffers, getComparator());
    }

    private class IntersectionIterator
            extends AbstractMergeSortIterator
    {

        /**
         * Buffer count at construction; doneIterating reports true as soon as getNumBuffers
         * differs from it.
         */
        private final int m_originalNumBuffers;

        private IntersectionIterator(Array buffers, Comparator keyComparator) {
            super(buffers, keyComparator);
            m_originalNumBuffers = buffers.getSize();
        }

        protected Collections.PeekableIterator selectNextIterator(Collections.PeekableIterator i, Collections.PeekableIterator i1) {
            // When i's head is larger, i1 is advanced up to that head without consuming it.
            // Example: heads i=5 and i1=3 move i1 to its first value of at least 5. If i1 runs
            // out, there is no match.
            if(compare(i.peek(), i1.peek()) > 0)
            {
                setHint(i.peek(), false);
                advanceIterator(i1, getHint());
                if(!i1.hasNext())
                    return null;
            }
            // i1 passed i's head, for example 7 against 5, so the hint becomes i1's head and no
            // iterator is selected this round.
            if(compare(i.peek(), i1.peek()) < 0)
            {
                setHint(i1.peek(), false);
                return null;
            }
            // Heads are equal here, so i1's copy is dropped and only i's element is emitted for
            // this match.
            i1.next();
            return i;

        }

        protected void selectNextIterator(Hint hintHolder) {
            // Repeats selection until a matching iterator is held in m_iterator or the buffer
            // count has changed.
            while(!doneIterating() && m_iterator == null)
                super.selectNextIterator(hintHolder);
        }


        protected boolean selectNextIteratorFromBuffer(int i, Hint hintHolder) {
            super.selectNextIteratorFromBuffer(i, hintHolder);
            // Reports true when no iterator was selected or the buffer count changed.
            return m_iterator == null || doneIterating();
        }


        protected boolean doneIterating() {
            return m_originalNumBuffers != getNumBuffers();
        }

        protected boolean wantsDuplicates() {
            return false;
        }

        protected boolean checkClearIterator(Object lowest, Object current) {
            return true;
        }


        protected void advanceIterator(Collections.PeekableIterator i, Hint advanceToHint) {
            MergeSortIterator.this.advanceIterator(i, advanceToHint);
        }
    }

    private class UnionIterator extends AbstractMergeSortIterator
    {


        private UnionIterator(Array buffer, Comparator keyComparator) {
            super(buffer, keyComparator);
        }

        protected boolean doneIterating() {
            return MergeSortIterator.this.doneIterating();
        }

        protected boolean wantsDuplicates() {
            return false;
        }

        protected Collections.PeekableIterator selectNextIterator(Collections.PeekableIterator i1, Collections.PeekableIterator i2) {
            return MergeSortIterator.this.selectNextIterator(i1, i2);
        }

        protected boolean checkClearIterator(Object lowest, Object current) {
            return MergeSortIterator.this.checkClearIterator(lowest, current);
        }

        protected void advanceIterator(Collections.PeekableIterator i, Hint advanceToHint) {
            MergeSortIterator.this.advanceIterator(i, advanceToHint);
        }
    }
}
