/*
 * Merge-sorts Index elements by their own compareTo, with null placed before any non-null value,
 * and bases the clear check on consecutive Index values.
 */
package com.obvivio.util;

import java.util.Comparator;
import java.util.Iterator;

public class MergeSortIndexIterator
        extends MergeSortIterator
{
	
	private static class IndexComparator
	    implements Comparator
	{
		public int compare(Object o, Object o1) {
	        if(o == null)
	            return o1 == null ? 0 : -1;
	        if(o1 == null)
	            return o == null ? 0 : 1;
	        assert o instanceof Index;
	        assert o1 instanceof Index;
			
			return ((Comparable)o).compareTo(o1);
		}
	}


    public MergeSortIndexIterator(Iterator iterator) {
        super(iterator, new IndexComparator());
    }


    protected boolean checkClearIterator(Object lowest, Object current) {
        assert lowest instanceof Index;
        assert current instanceof Index;
        int lowIndex = ((Index)lowest).get();
        int nextIndex = ((Index)current).get();
        // True unless current directly follows lowest: lowest 4 with current 5 gives false, and
        // current 7 gives true.
        return nextIndex != lowIndex + 1;
    }
}
