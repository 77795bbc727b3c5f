package com.obvivio.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
* A Combiner selects elements from a collection, removes the selected
* elements from that collection and collects a derived object for each
* of them.  The selected elements are available through
* {@link #iterator()}.
*/
abstract public class Combiner
    implements Collections.Combiner,
               Collections.Collector,
               Collections.Selector
{

    /**
     * Non-null results of collect() for the selected items, in source order. getNext() consumes
     * them from the front.
     */
    private final ArrayList m_collected = new ArrayList();
    /**
     * Every selected source element, including those whose collect() result was null. It can
     * therefore hold more entries than m_collected, and it grows across calls to selectFrom.
     */
    private final ArrayList m_selected = new ArrayList();
    protected Collections.Selector m_selector;

    public Iterator iterator() { return m_selected.iterator(); }

    abstract public Collections.Collector collector();

    public boolean select( Object item )
    {
        // With no selector set, every item is selected.
        return ( m_selector == null || m_selector.select( item ));
    }

    protected Object getNext()
    {
        // Takes from the front. An empty list throws IndexOutOfBoundsException.
        return m_collected.remove( 0 );
    }

    private Collections.Collector getCollector()
    {
        return new Collections.Collector()
        {
            public Object collect( Object item )
            {
                if( select( item ) )
                {
                    m_selected.add( item );
                    return Combiner.this.collect( item );
                }
                return null;
            }
        };

    }

    public Combiner selectFrom( Collection elems, Collections.Selector sel )
    {
        // Replaces any selector from an earlier call. Passing null selects every element.
        m_selector = sel;

        // The collecting pass must finish before the removal below: removing from elems while its
        // iterator is open would disturb the traversal.
        Collections.addAll(
                        m_collected,
                        Collections.collect(
                                elems.iterator(), getCollector()));

        //Remove all that have been selected.
        elems.removeAll( m_selected );

        return this;
    }
}
