package com.obvivio.util;

import com.f1j.util.CharBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * This class provides numerous static methods for working with collections
 * of objects.  It is intended to augment the functionality built into
 * java.util.Collections.
 */
public class Collections
{
    /**
     * Maps one element to a result. CollectIterator, and through it Combiner, treats a null result
     * as "skip this element", so a collector cannot yield null as a real value.
     */
    public interface Collector<C,E> { public C collect(E element); }

    /**
     * The Selector interface represents an object used in the course of
     * selecting or rejecting elements from a collection.
     */
    public interface Selector
    {
        /**
         * A Selector that matches every item unconditionally.
         */
        public static final Selector
            SELECT_ALL = new Selector()
            {
                public boolean select( Object item ) { return true; }
            };

        /**
         * Alias for SELECT_ALL
         */
        public static final Selector
            REJECT_NONE = SELECT_ALL;

        /**
         * A Selector that never matches anything.
         */
        public static final Selector
            REJECT_ALL = new Selector()
            {
                public boolean select( Object item ) { return false; }
            };

        /**
         * Alias for REJECT_ALL
         */
        public static final Selector
            SELECT_NONE = REJECT_ALL;

        /**
         * Decides whether the item matches.
         * @return true if the object is selected.
         */
        public boolean select( Object item );

        /**
         * Base for selectors that wrap another selector. A null inner selector is replaced by
         * SELECT_ALL, so a decorator built on null matches everything.
         */
        public static class Decorator implements Selector
        {
            private final Selector m_selector;

            public Decorator( final Selector selector )
            {
                this.m_selector = Collections.getSelector( selector );
            }

            protected Selector getSelector() { return this.m_selector; }

            public boolean select( final Object item )
            {
                return getSelector().select( item );
            }
        }

        public static class Or extends Selector.Decorator
        {
            final Selector m_selector;

            /**
             * The first selector goes through Decorator and a null one becomes SELECT_ALL; the
             * second is stored as given.
             */
            public Or( final Selector selector1, final Selector selector2 )
            {
                super( selector1 );
                this.m_selector = selector2;
            }

            public boolean select( final Object item )
            {
                // Short-circuits: the second selector is consulted only when the first rejects the
                // item, so side effects in the second (such as a Count) run only for those items.
                return super.select( item )
                    ? true : this.m_selector.select( item );
            }
        }

        public static class And extends Selector.Decorator
        {
            final Selector m_selector;

            public And( final Selector selector1, final Selector selector2 )
            {
                super( selector1 );
                this.m_selector = selector2;
            }

            public boolean select( final Object item )
            {
                // The second selector runs only for items the first accepts. With a null first
                // selector this behaves like the second selector alone.
                return super.select( item )
                    ? this.m_selector.select( item ) : false;
            }
        }

        /**
         * Counts the items its selector accepts while passing the decision through unchanged.
         * Rejected items leave the counter alone.
         */
        public static class Count extends Selector.Decorator
        {
            private final Index m_count;

            public Count( final Selector selector, final Index counter )
            {
                super( selector );
                this.m_count = counter;
            }

            public boolean select( final Object item )
            {
                final boolean selected = super.select( item );

                // The counter advances only as items are actually tested, so a lazy SelectIterator
                // must be drained, for example with visit(), before the count is complete.
                if( selected )
                    this.m_count.increment();

                return selected;
            }
        }

        /**
         * Turns a Selector into a Collector: selected items pass through unchanged and rejected
         * ones become null. CollectIterator then drops them, so a selected null item is dropped as
         * well.
         */
        public static class Collect implements Collector
        {
            private final Selector m_selector;

            public Collect( final Selector selector )
            {
                this.m_selector = Collections.getSelector( selector );
            }

            protected Selector getSelector() { return this.m_selector; }

            public Object collect( final Object object )
            {
                return this.getSelector().select( object )
                    ? object : null;
            }
        }
    }

    /**
     * Provides a simple check to ensure a collection is not null.
     *
     * @param collection the collection to check
     *
     * @return A valid collection that either was passed in, or if it was null,
     *      a valid empty collection object.
     */
    public static <E> Collection<E>
        getCollection( final Collection<E> collection )
    {
        // The empty fallback is a new ArrayList on every call. Items added to it are not seen by
        // the caller's null reference.
        return
            ( collection != null )
                ? collection
                : new ArrayList<E>( 0 );
    }

    /**
     * Provides a simple check to ensure an iterator is not null.
     *
     * @param iter the iterator to check
     *
     * @return A valid iterator that either was passed in, or if it was null,
     *      a valid EmptyIterator
     */
    public static <E> java.util.Iterator<E>
        getIterator( final java.util.Iterator<E> iter )
    {
        return
            ( iter != null )
                ? iter
                : new EmptyIterator<E>();
    }

    /**
     * Provides an iterator over a collection that may be null.
     *
     * @param collection the collection to iterate
     *
     * @return An iterator over the collection, or if it was null,
     *      a valid EmptyIterator
     */
    public static <E> java.util.Iterator<E>
        getIterator( final Collection<E> collection )
    {
        return
            ( collection != null )
                ? collection.iterator()
                : new EmptyIterator<E>();
    }

    /**
     * Provides a simple check to ensure a collection is not null.
     *
     * @param collection the list to check
     *
     * @return A valid list that either was passed in, or if it was null,
     *      a valid empty ArrayList object.
     */
    public static <E> ArrayList<E>
        getArrayList( final ArrayList<E> collection )
    {
        // The cast holds in both branches, because the null fallback in getCollection is itself an
        // ArrayList.
        return (ArrayList<E>)getCollection( collection );
    }

    /**
     * Provides a simple check to ensure a Selector is not null.
     *
     * @param selector the selector implementation to check
     *
     * @return A valid Selector.  Either the one that was passed in, or if it
     *              was null, a valid SELECT_ALL Selector.
     */
    public static Selector getSelector( final Selector selector )
    {
        return
            ( selector != null )
                ? selector
                : Selector.SELECT_ALL;
    }

    /**
     * BaseIterator is a placeholder class for creating iterators that don't
     * support {@link java.util.Iterator#remove()}.
     */
    public static abstract class BaseIterator<E> implements java.util.Iterator<E>
    {
        /**
         * This iterator doesn't support removal.
         */
        public void remove() { throw new UnsupportedOperationException(); }
    }

    /**
     * Allows you to wrap a normal java.util.Iterator in a way that doesn't
     * permit {@link java.util.Iterator#remove} operations.
     */
    public static class ReadOnlyIterator<E> extends BaseIterator<E>
    {
        /**
         * A remove() call on this wrapper throws instead of reaching the wrapped iterator.
         */
        protected java.util.Iterator<E> m_iter;

        public ReadOnlyIterator( final java.util.Iterator<E> iter )
        {
            m_iter = iter;
        }

        public boolean hasNext() { return m_iter.hasNext(); }
        public E next() { return m_iter.next(); }
    }

    /**
     * The EmptyIterator permits the client extra freedom by allowing certain
     * methods to return an iterator instance regardless of whether the
     * underlying collection is null or not.
     */
    public static class EmptyIterator<E> extends BaseIterator<E>
    {
        /**
         * EmptyIterator holds no state, so one raw instance can be shared by every caller
         * regardless of element type.
         */
        private static final java.util.Iterator s_instance = new EmptyIterator();

        /**
         * Returns the shared singleton instance.
         */
        public static java.util.Iterator getInstance() { return s_instance; }

        public boolean hasNext() { return false; }
        public E next() { throw new NoSuchElementException(); }
    }

    /**
     * This abstract Iterator implementation allows us to omit the code used to
     * buffer the String object being built.
     */
    abstract static public class StringCollectIterator
        extends Extent.Iterator
    {
        /**
         * Buffer reused for every String built by this iterator.
         */
        private final CharBuffer m_buf = new CharBuffer();

        protected CharBuffer getCharBuffer() { return m_buf; }

        /**
         * The shared buffer is cleared before each index, so text appended for an earlier element
         * never leaks into this one. appendToBuf must write the whole value for idx.
         */
        protected Object getObject( int idx )
        {
            m_buf.clear();
            appendToBuf( idx );
            return m_buf.toString();
        }

        abstract protected void appendToBuf( int idx );
    }

    /**
     * This abstract Iterator implementation is used to make writing Iterators
     * that wrap other Iterators easier. It will allow you to build a
     * match-iterator that only returns a subset of elements from another
     * Iterator.
     *
     * This can also be used as a way to apply a transformation to the
     * collected elements if you implement <code>match()</code> to return true
     * for all instances.
     */
    abstract public static class WrappedIterator<E> extends BaseIterator<E>
    {
        /**
         * Never null: a null source is replaced by an EmptyIterator.
         */
        protected final java.util.Iterator<E> m_elements;
        /**
         * One-element look-ahead filled by hasNext(). Null means "nothing buffered", which is why
         * null can never be returned as an element.
         */
        protected E m_next = null;

        protected WrappedIterator( java.util.Iterator<E> elements )
        {
            this.m_elements = Collections.getIterator( elements );
        }

        /**
         * WrappedIterators do not support the remove operation.
         */
        public void remove() { throw new UnsupportedOperationException(); }

        public boolean hasNext()
        {
            // Repeated hasNext() calls fetch from the source only once; the buffered element is
            // kept until next() hands it out.
            if( m_next == null )
            {
                m_next = findNext();
                return m_next != null;
            }
            else
                return true;
        }

        public E next()
        {
            // next() does not search on its own. Each call must be preceded by a hasNext() that
            // returned true, or it throws even when matching elements remain.
            if( m_next == null ) throw new NoSuchElementException();
            E result = m_next;
            m_next = null;
            return result;
        }

        /** @return the next matching element, or null if there are no more */
        private E findNext()
        {
            E next = null;
            // Null candidates and non-matching ones both leave next null, so the loop keeps
            // pulling. Null source elements are therefore always skipped.
            while( m_elements.hasNext() && next == null )
            {
                // Each call consumes exactly one source element, so a getNextElement override must
                // not call m_elements.next() itself.
                next = getNextElement();
                if( !match( next ) )
                    next = null;
            }
            return next;
        }

        /**
         * Override this method to do the matching logic. This method will be
         * used to match objects from the internal java.util.Iterator used
         * at each step when this iterator is used via the WrappedIterator
         * interface.
         */
        protected abstract boolean match( Object candidate );

        /**
         * Subclasses can override this method to apply a transformation to
         * the collected element before it is presented to the match method.
         * The default implementation is to just return the next element.
         */
        protected E getNextElement() { return m_elements.next(); }
    }

    /**
     * This iterator implementation allows you to match and peek.
     */
    public static class PeekableIterator<E> extends WrappedIterator<E>
    {
        public PeekableIterator( java.util.Iterator<E> elements )
        {
            super(elements);
        }

        /**
         * Always match, since we merely want to get "peek" access to the
         * source Iterator via our implementation of a WrappedIterator
         * subclass.
         */
        protected boolean match( Object candidate ) { return true; }

        /**
         * This method provides one-step look-ahead.  It doesn't actually
         * advance the iterator.
         *
         * @return The element buffered by the last call to
         * <code>hasNext()</code>, or null if none is buffered.
         */
        protected E peek() { return m_next; }
    }

    /**
     * Generic Iterator class to iterate over arrays of generic types.
     */
    public static class ArrayIterator<E> extends BaseIterator<E>
    {
        private final E[] m_array;
        private int m_index;

        public ArrayIterator( final E[] array )
        {
            this.m_array = array;
            this.m_index = 0;
        }

        public boolean hasNext()
        {
            // A null array behaves like an empty one.
            return ( null != this.m_array &&
                     this.m_index < this.m_array.length );
        }

        public E next()
        {
            if ( null != this.m_array &&
                 this.m_index < this.m_array.length )
            {
                // Post-increment returns the current slot and then advances. For a two-element
                // array this yields index 0, then index 1, and then hasNext() is false.
                return this.m_array[this.m_index++];
            }

            throw new NoSuchElementException();
        }
    }

    /**
     * Iterates a list from last to first
     */
    public static class ReverseIterator<E> extends BaseIterator<E>
    {
        final List<E> m_list;

        /**
         * Position of the next element to return; it counts down, and iteration ends once it drops
         * below zero.
         */
        int m_index;

        /**
         * Produces an Iterator object that will iterate over a list
         * from back to front.
         *
         * @param collection a list of objects
         *
         * @see java.util.List
         */
        public ReverseIterator( final List<E> collection )
        {
            // Starts at the last index. An empty list gives -1, so hasNext() is false at once.
            this( collection, collection.size() - 1 );
        }

        /**
         * Produces an Iterator object that will iterate over a list
         * from the specified index back to the first element.
         *
         * @param collection a list of objects
         * @param index the index in the list where iteration should start
         */
        public ReverseIterator( final List<E> collection, final int index )
        {
            this.m_list = (List<E>)Collections.getCollection( collection );
            // The index is not checked against the list size. Starting at index 2 yields elements
            // 2, 1 and 0.
            this.m_index = index;
        }

        public boolean hasNext()
        {
            return this.m_index >= 0;
        }

        public E next()
        {
            // Read the element first, then step back one position.
            return this.m_list.get( this.m_index-- );
        }
    }

    /**
     *
     * SortedIterator uses a {@link java.util.TreeSet} to assure that
     * iterated objects are sorted. The {@link java.util.Comparator} used to
     * maintain the sorted elements is the one passed to the constructor.
     *
     * The sorting is performed during construction.
     */
    public static class SortedIterator<E> extends BaseIterator<E>
    {
        final java.util.Iterator<E> m_sortedIterator;

        /**
         * Produces a SortedIterator used to iterate through the element of
         * another java.util.Iterator and sort them based on their collating
         * sequence.  Note the elements should all be of identical types for
         * this to work properly.  The original Iterator is consumed
         * completely.
         *
         * @param iter a java.util.Iterator positioned at the first element
         *             you wish to include in the iteration.
         * @param compare the comparator implementation which will be used to
         * sort iterated objects.
         *
         * @see java.util.Comparator
         */
        public SortedIterator( final java.util.Iterator<E> iter,
                               final Comparator<E> compare )
        {
            // TreeSet keeps only one of any elements the comparator reports as equal (compare
            // returns 0), so duplicates collapse. A null comparator falls back to natural
            // ordering.
            final TreeSet<E> set = new TreeSet<E>( compare );

            // Populate the TreeSet
            Collections.addAll( set, iter );

            // The source has been fully consumed at this point. Changes to the source after
            // construction are not seen.
            m_sortedIterator = set.iterator();
        }

        /**
         * Produces a SortedIterator used to iterate through the elements of
         * a java.util.Enumeration and sort them based on their collating
         * sequence.  Note the elements should all be of identical types for
         * this to work properly.
         *
         * @param enumeration a java.util.Enumeration positioned at the first
         *             element you wish to include in the iteration.
         * @param compare the comparator implementation which will be used to
         * sort iterated objects.
         *
         * @see java.util.Comparator
         */
        public SortedIterator( final Enumeration<E> enumeration, final Comparator<E> compare )
        {
            // Collections.addAll for an Enumeration has no null check, so the enumeration must not
            // be null.
            final TreeSet<E> set = new TreeSet<E>( compare );

            // Populate the TreeSet
            Collections.addAll( set, enumeration );

            m_sortedIterator = set.iterator();
        }

        public boolean hasNext()
        {
            return this.m_sortedIterator.hasNext();
        }

        public E next()
        {
            return this.m_sortedIterator.next();
        }
    }

    /**
     * This iterator class allows an Iterator (source) and Collector (op) to
     * be used together in order to iterate over a set of objects. It uses a
     * look ahead buffer to skip objects for which the Collector returns null.
     */
    public static class CollectIterator<C,E> extends BaseIterator<C>
    {
        private final java.util.Iterator<E> m_elements;
        private final Collector<C,E> m_collector;
        /**
         * Look-ahead buffer. Null means empty, which matches the collector's "skip" signal.
         */
        private C m_next = null;


        public CollectIterator( final java.util.Iterator<E> elements,
                                final Collector<C,E>  collector )
        {
            // Only checked when assertions are enabled. Otherwise a null argument fails later, on
            // the first hasNext() call.
            assert elements != null && collector != null
                : "A CollectIterator must have both an input iterator and collector";
            m_elements = elements;
            m_collector = collector;
        }

        public boolean hasNext()
        {
            if( m_next == null ) m_next = findNext();
            return m_next != null;
        }

        public C next()
        {
            // Unlike WrappedIterator, next() fills the look-ahead itself, so calling it without a
            // prior hasNext() still works.
            if( hasNext() == false )
                throw new NoSuchElementException();

            final C element = m_next;
            m_next = null;
            return element;
        }

        private C getNextElement()
        {
            return m_collector.collect( m_elements.next() );
        }

        private C findNext()
        {
            C next = null;
            // Elements the collector maps to null are skipped. Each pass consumes one source
            // element.
            while( m_elements.hasNext() && next == null )
            {
                next = getNextElement();

                if( next == null )
                continue;

                return next;
            }
            return null;
        }
    }

    /** This class implements a Selector interface based on a collection. */
    static public class ListSelector implements Selector
    {
        private final Collection m_list;
        public ListSelector( final Collection list )
        {
            // Keeps a reference to the given collection rather than a copy, so later changes to it
            // change what is selected. A null collection selects nothing.
            this.m_list = Collections.getCollection( list );
        }

        public ListSelector( final java.util.Iterator i )
        {
            // Drains the iterator into a private list. A null iterator leaves the list empty, so
            // nothing is selected.
            this.m_list = Collections.addAll( new ArrayList(1), i );
        }

        public boolean select( Object item )
        {
            // Membership uses the element's equals(), so matching is by equality, not identity.
            return this.m_list.contains( item );
        }
    }

    /**
     * This class supports selecting objects based on some criteria
     * supported by the Selector implementation you provide.
     *
     * This class is very useful for filtering Lists by scanning all
     * <U>candidate</U> objects and applying matching criteria to determine
     * which to include/exclude.  This iterative approach is less efficient
     * than directly iterating over objects through some sort of index for
     * Collections of more than a few objects.  However this <U>is</U> a
     * convenient way to filter the Collection without actually removing
     * objects.
     */
    public static class SelectIterator<E> extends WrappedIterator<E>
    {
        final Selector m_selector;

        /**
         * Create a new SelectIterator using a subclassed Selector
         *
         * @param elements the iterator being <U>filtered</U>
         * @param selector An implementation of {@link Selector} to be applied
         */
        public SelectIterator( java.util.Iterator<E> elements, Selector selector )
        {
            super(elements);
            // A null selector becomes SELECT_ALL, so the iterator then passes every non-null
            // element.
            this.m_selector = Collections.getSelector( selector );
        }

        protected boolean match(Object candidate)
        {
            return this.m_selector.select(candidate);
        }
    }


    /**
     * This class supports rejecting objects based on some criteria
     * supported by the Selector implementation you provide.  Every object
     * is matched against the underlying selector; if it matches, it is not
     * returned as part of the iteration.  This is useful for determining
     * what is missing from collections that you can only retrieve via
     * iteration.
     *
     * Warning: Like the SelectIterator, this iterative approach is less
     * efficient than directly iterating over Objects through some sort of
     * index for Collections of more than a few objects.  However this
     * <U>is</U> a convenient way to filter the Collection without actually
     * removing objects.
     */
    public static class RejectIterator<E> extends SelectIterator<E>
    {
        public RejectIterator( java.util.Iterator<E> elements,
                               Selector selector )
        {
            super( elements, selector );
        }

        protected boolean match( Object candidate )
        {
            // Inverts the selector. Because a null selector means SELECT_ALL, rejecting with null
            // removes every element.
            return super.match( candidate ) == false;
        }
    }

    /**
     * This class supports selecting objects based on matching their
     * <CODE>toString()</CODE> method result against a given String.
     */
    public static class StringSelector implements Selector
    {
        /**
         * This is the object being compared against.  However this may not
         * be a String.  Casting will be provided through the getString()
         * method.
         */
        protected final Object m_object;

        /**
         * Retrieves the casted object as a string or null if the object
         * the StringSelector was initialized with was null.
         */
        protected String getString()
        {
            return ( m_object == null ) ? null : m_object.toString();
        }

        /**
         * Create a new Selector using a String
         *
         * @param object Typically this should be a String object, but it
         *     doesn't have to be.  If it isn't, the object's toString()
         *     method will be used as the comparison.
         */
        public StringSelector( Object object )
        {
            this.m_object = object;
        }

        /**
         * This implementation does a case sensitive matching against whole
         * collected Strings.  If you wish a different matching strategy then
         * you should consider subclassing StringSelector.
         *
         * Note Case is significant.
         */
        public boolean select( Object item )
        {
            // An item is compared through its toString() result; a null item is passed on as a
            // null string.
            final boolean itemIsNull = ( item == null );

            // A null comparison string only matches a null item
            if( getString() == null )
                return itemIsNull;

            // With a non-null pattern, a null item reaches doCompare as null. In the base class
            // equals(null) is false, so the null item is not selected.
            return doCompare( itemIsNull ? null : item.toString() );
        }

        /**
         * Subclasses should override this method to implement other types of
         * matching strategies.
         *
         * @return true if the item should be selected
         */
        public boolean doCompare( String itemString )
        {
            return getString().equals( itemString );
        }
    }

    public static class PrefixSelector extends StringSelector
    {
        public PrefixSelector( String desiredPrefix )
        {
            super( desiredPrefix );
        }

        public boolean doCompare( String itemString )
        {
            return itemString != null && itemString.startsWith( getString() );
        }
    }

    public static class SuffixSelector extends StringSelector
    {
        public SuffixSelector( String desiredSuffix )
        {
            super( desiredSuffix );
        }

        public boolean doCompare( String itemString )
        {
            return itemString != null && itemString.endsWith( getString() );
        }
    }

    public static class SubstringSelector extends StringSelector
    {
        public SubstringSelector( String desiredSubstring )
        {
            super( desiredSubstring );
        }

        public boolean doCompare( String itemString )
        {
            return itemString != null && itemString.indexOf( getString() ) >= 0;
        }
    }

    public static class CaseInsensitiveStringSelector extends StringSelector
    {
        public CaseInsensitiveStringSelector( Object object )
        {
            super( object );
        }

        public boolean doCompare( String itemString )
        {
            // equalsIgnoreCase(null) returns false, so a null item never matches a non-null
            // pattern.
            return getString().equalsIgnoreCase( itemString );
        }
    }

    public static class StringCollector<E> implements Collector<String,E>
    {
        public String collect( E element )
        {
            // Null elements map to null, which CollectIterator treats as "skip", so collectStrings
            // omits null elements.
            return ( element == null )
                       ? null
                       : element.toString();

        }
    }

    public static class CaseSensitiveCollector extends Selector.Collect
    {
        public CaseSensitiveCollector( Object object )
        {
            // Collects the item itself, not its string, when its toString() exactly equals the
            // string form of object.
            super( new StringSelector( object ) );
        }
    }

    public static class CaseInsensitiveCollector extends Selector.Collect
    {
        public CaseInsensitiveCollector( Object object )
        {
            super( new CaseInsensitiveStringSelector( object ) );
        }
    }

    /**
     * Visits all objects in a collection.
     */
    static public void visit( final java.util.Iterator o )
    {
        // Pulls every element and discards it. This is useful for lazy iterators whose selectors
        // act as they go, such as a SelectIterator over a Count. A null iterator is ignored.
        if( o != null )
            while( o.hasNext() ) o.next();
    }

    static public <E> java.util.Iterator
        iterator( final E[] array )
    {
        return ( java.util.Iterator )new ArrayIterator<E>( array );
    }


    /**
     * Constructs a list of objects based on the contents of the
     * <CODE>o</CODE> Iterator.
     */
    static public <E> List<E>
        makeList( final java.util.Iterator<E> o )
    {
        // A null iterator yields a new empty list rather than null.
        final List<E> list = new ArrayList<E>();

        if( o != null )
            while( o.hasNext() )
                list.add( o.next() );

        return list;
    }

    /**
     * This method allows you to add items to a Collection using an Iterator.
     *
     * @param collection the collection which the iterator items will be added to
     * @param iter the java.util.Iterator that contains the items to be added
     *
     * @return the Collection passed in with the items from the Iterator
     *         added.
     */
    static public <E> Collection<E>
        addAll( final Collection<E> collection, final java.util.Iterator<E> iter )
    {
        // The collection must not be null. A null iterator leaves it unchanged.
        if( iter != null )
            while( iter.hasNext() )
                collection.add( iter.next() );

        return collection;
    }

    /**
     * This method allows you to remove items from a Collection using an Iterator.
     *
     * @param collection the collection which the iterator items will be removed from
     * @param iter the java.util.Iterator that contains the items to be removed
     *
     * @return the Collection passed in with the items from the Iterator removed.
     */
    static public <E> Collection<E>
        removeAll( final Collection<E> collection, final java.util.Iterator<E> iter )
    {
        if( iter != null )
            while( iter.hasNext() )
                collection.remove(iter.next());

        return collection;
    }

    /**
     * Copy objects from Iterator into a Collection.  This method uses a
     * selector to decide if each object in the original Iterator should be
     * included in the Collection.
     *
     * @param collection a Collection object to add elements to
     * @param iter an java.util.Iterator of elements that you wish to copy
     *          from.
     * @param selector an implementation object used to determine which
     *          objects should be copied from the originating iterator.
     *
     * @return the Collection passed in.
     */
    static public <E> Collection<E>
        addAll( Collection<E> collection, java.util.Iterator<E> iter, Selector selector )
    {
        // The select iterator is lazy. It is drained here, so the selector runs once for each
        // source element at this point.
        return
            addAll(collection, select( iter, selector ));
    }

    /**
     * This method allows you to add items to a Collection using an Enumeration.
     *
     * @param collection the collection which the enumerated items will be added to
     * @param enumeration the java.util.Enumeration that contains the items to be added
     *
     * @return the Collection passed in with the items from the Enumeration
     *         added.
     */
    static public <E> Collection<E>
        addAll(
                final Collection<E> collection,
                final Enumeration<E> enumeration)
    {
        // There is no null check here: a null enumeration throws.
        while(enumeration.hasMoreElements())
            collection.add(enumeration.nextElement());
        return collection;
    }

    /**
     * This method allows you to iterate backwards through a java.util.Iterator.
     *
     * @param iter the java.util.Iterator to produce reverse results for
     */
    static public <E> java.util.Iterator<E>
        reverse( final java.util.Iterator<E> iter )
    {
        // Buffers the whole source before reversing it, so the source is fully consumed. A null
        // source gives an empty iterator.
        return new ReverseIterator<E>( (ArrayList<E>)addAll( new ArrayList<E>(), iter ));
    }

    /**
     * Use a Collector to collect objects from a source iterator
     */
    static public <C,E> java.util.Iterator<C>
        collect( java.util.Iterator<E> elements,
                 Collector<C,E> collector )
    {
        return new CollectIterator<C,E>( elements, collector );
    }

    static public <E> java.util.Iterator<String>
        collectStrings( final java.util.Iterator<E> elements )
    {
        return collect( elements, new StringCollector<E>() );
    }

    /**
     * Determines if a collection contains at least one item for a
     * particular Selection criteria
     *
     * @param theIter a java.util.Iterator representing a collection of items.
     * @param selector a Selector selection criteria implementation.
     *
     * @return true if the collection contains at least one matching object.
     */
    static public boolean detect( final java.util.Iterator theIter,
                                  final Selector selector )
    {
        // Stops at the first match, leaving the iterator just past it. Neither argument is
        // null-checked.
        while ( theIter.hasNext() )
        {
            final Object nextObj = theIter.next();

            if( selector.select( nextObj ) )
                return true;
        }

        return false;
    }

    /**
     * Returns an Iterator to do the actual selection of Objects.
     */
    static public <E> java.util.Iterator<E>
        select( java.util.Iterator<E> elements, Selector selector )
    {
        return new SelectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        select( java.util.Iterator<E> elements, String comparator, boolean caseInsensitive )
    {
        // A null comparator string builds a selector that matches only null items.
        Selector selector = caseInsensitive
                                ? (Selector)new CaseInsensitiveStringSelector(
                                        comparator ) :
                                            new StringSelector( comparator );

        return new SelectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        selectWithPrefix( java.util.Iterator<E> elements, String sContains )
    {
        PrefixSelector selector = new PrefixSelector( sContains );
        return new SelectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        selectWithSuffix( java.util.Iterator<E> elements, String sContains )
    {
        SuffixSelector selector = new SuffixSelector( sContains );
        return new SelectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        selectWithSubstring( java.util.Iterator<E> elements, String sContains )
    {
        SubstringSelector selector = new SubstringSelector( sContains );
        return new SelectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        reject( java.util.Iterator<E> elements, Selector selector )
    {
        return new RejectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        reject( java.util.Iterator<E> elements, String comparator, boolean caseInsensitive )
    {
        Selector selector = caseInsensitive
                                ? (Selector)new CaseInsensitiveStringSelector(
                                        comparator ) :
                                            new StringSelector( comparator );

        return new RejectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        rejectWithPrefix( java.util.Iterator<E> elements, String comparator )
    {
        PrefixSelector selector = new PrefixSelector( comparator );
        return new RejectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        rejectWithSuffix( java.util.Iterator<E> elements, String comparator )
    {
        SuffixSelector selector = new SuffixSelector( comparator );
        return new RejectIterator<E>( elements, selector );
    }

    static public <E> java.util.Iterator<E>
        rejectWithSubstring( java.util.Iterator<E> elements, String comparator )
    {
        SubstringSelector selector = new SubstringSelector( comparator );
        return new RejectIterator<E>( elements, selector );
    }

    /**
     * Compare two iterators for equality.
     *
     * @return true if both iterators contain same objects in same order.
     */
    static public boolean equals( java.util.Iterator i1, java.util.Iterator i2 )
    {
        if (i1 == null && i2 == null)
        {
            return true;
        }

        if (i1 == null || i2 == null)
        {
            return false;
        }

        // Both iterators advance in step and stop at the first unequal pair. Whatever is consumed
        // stays consumed.
        while( i1.hasNext() && i2.hasNext() )
        {
            Object o1 = i1.next();
            Object o2 = i2.next();
            if( ( o1 == null ) ? ( o2 != null ) : ( o1.equals( o2 ) == false ) )
                return false;
        }

        // Unequal lengths compare as different: [a, b] against [a] fails here because i1 still has
        // b.
        return (!i1.hasNext() && !i2.hasNext());
    }

    public interface Combiner
    {
        Collector collector();
        java.util.Iterator iterator();
    }
}
