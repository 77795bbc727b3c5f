package com.f1j.ss.matrix;

import java.util.BitSet;
import java.util.HashMap;

// Multi-purpose set of positive integers that is not uniform in memory, Sets are implemented are:
// - HybridSet - flexible and efficient for general cases (below)
// - Complement - used when all possible values are included, but a subset are excluded
// - Normal - used when subset is unconstrained
class OrderedRecordSet {

	/*
	 * OrderedRecordSet is a set of positive integers that allows:
	 * 
	 * 	1) memory efficiency - Only stores main set or the inverse, switching as necessary (by storing the rows to exclude) 
	 * 		(such has the case when a user hides every row in a Matrix except for 1 or 2)
	 * 
	 * 	2) fast and efficient (O(1)) operations (add, remove, getNext, getPrevious) for general case
	 * 
	 * 	3) strictly ordered - adding or removing a value does not change the set's order
	 * 
	 */
	
	private NumberSet m_numberSet;
	
	/**
	 * A new set starts as an empty Normal.
	 */
	OrderedRecordSet() {
		m_numberSet = new Normal();
	}
	
	/**
	 * Holds every value from 1 to maxValue as a Complement with nothing excluded. A maxValue of 0
	 * gives an empty set.
	 */
	static OrderedRecordSet createUniversalSet(int maxValue) {
		OrderedRecordSet newSet = new OrderedRecordSet();
		newSet.m_numberSet = new Complement(maxValue);
		return newSet;
	}
	
	OrderedRecordSet deepCopy() {
		OrderedRecordSet newSet = new OrderedRecordSet();
		newSet.m_numberSet = m_numberSet.deepCopy();
		return newSet;
	}

	int getCount() {
		return m_numberSet.getCount();
	}
	
	int getFirst() {
		return m_numberSet.getFirst();
	}
	
	int getLast() {
		return m_numberSet.getLast();
	}
	
	int getNext(int row) {
		return m_numberSet.getNext(row);
	}
	
	int getPrevious(int row) {
		return m_numberSet.getPrevious(row);
	}
	
	private boolean contains(int row) {
		return m_numberSet.contains(row);
	}
	
	/**
	 * Values must be positive because every NumberSet uses 0 to mean "no value". A value already
	 * present is ignored, and a new value always becomes the last one in iteration order.
	 */
	void add(int row) {
		assert row > 0 : "assertion: Value must be greater than 0";
		
		if (!(m_numberSet instanceof Normal)) {
			
			// If we have a Complement and this this value is bigger than all the
			// values in the set, then append the value
			Complement complement = (Complement)m_numberSet;
			// A Complement only accepts a value above its current last, since Complement.add
			// requires row > getLast() and row <= m_max.
			if (row > complement.getLast()) {
				complement.add(row);
			}
			else {
				// If Complement already contains the value, return
				if (complement.contains(row))
					return;
				
				// if we reach this point we must be appending a value that is not the
				// new highest.  so we must create a new Normal with all possible values plus
				// another slot to spare, then append everything back in the set (except for this
				// new value) and finally append the new value (it will be added to the right spot).
				// Note this is expensive so hopefully rarely invoked.
				// 
				// Note that for the purpose of AutoFilter, if users hide rows at the bottom of a
				// list and then hide a row in the middle it will be very slow.
				Normal normal = new Normal(complement.getCount() + 10);

				// This walks the set while m_numberSet is still the Complement, so values are
				// copied in their existing order. The swap to the Normal happens only after the
				// copy.
				OrderedRecordSet.Iterator iter = new Iterator();
				while (iter.hasNext()) {
					normal.append(iter.next());
				}
				
				// finally add the new value
				normal.append(row);
				m_numberSet = normal;
			}
		}
		else {
			Normal normal = (Normal)m_numberSet;
			normal.append(row);
			
			// After each append, the Normal may rebuild its arrays if too many values have spilled
			// into the HashMap.
			optimizeGrow();
		}
	}
	
	void remove(int row) {
		assert row > 0 : "assertion: Value must be greater than 0";
		m_numberSet.remove(row);
		
		// A removal can turn a sparse Complement into a Normal, or shrink a Normal's arrays.
		optimizeShrink();
	}
	
	/**
	 * Values of otherSet that are already present are skipped. The rest follow this set's values,
	 * in otherSet's order.
	 */
	void addAll(OrderedRecordSet otherSet) {
		if (m_numberSet instanceof Normal) {
			// TODO: this is slow, need a smarter way
			Iterator iter = otherSet.iterator();
			while (iter.hasNext()) {
				add(iter.next());
			}
		}
		else if (otherSet.getCount() > 0) {
			// Needs to preserve order
			
			// First create a Normal with the room for otherSet and this set.
			// Then append everything back and create a new Normal of combined set values
			// Because we are creating a new array of the exact set size we can be certain
			// we will not need to call optimizeShrink
			int totalBitsToAlloc = m_numberSet.getCount() + otherSet.getCount();
			// The capacity is the sum of both counts even when the sets overlap, because append
			// drops duplicates.
			Normal normal = new Normal(totalBitsToAlloc);

			// This iterates this set, meaning the Complement, before m_numberSet is replaced.
			Iterator iter = new OrderedRecordSet.Iterator();
			while (iter.hasNext()) {
				normal.append(iter.next());
			}

			Iterator otherIter = otherSet.iterator();
			while (otherIter.hasNext()) {
				normal.append(otherIter.next());
			}
			
			m_numberSet = normal;
		}
	}
	
	/**
	 * Values not in this set are ignored. Any single remove may switch the representation partway
	 * through the loop.
	 */
	void removeAll(OrderedRecordSet otherSet) {
		// TODO: smart way
		Iterator iter = otherSet.iterator();
		while (iter.hasNext()) {
			remove(iter.next());
		}
	}
	
	/**
	 * Iterator.remove steps back before deleting, so the loop continues with the value after the
	 * deleted one.
	 */
	void retainAll(OrderedRecordSet otherSet) {
		Iterator iter = iterator();
		
		while (iter.hasNext()) {
			if (!otherSet.contains(iter.next()))
				iter.remove();
		}
		
	}
	
	Iterator iterator() {
		return new Iterator();
	}
	
	private void optimizeGrow() {
		assert m_numberSet instanceof Normal : "assertion: can't grow a Complement";
		Normal normal = (Normal)m_numberSet;
		normal.optimizeGrow();
	}
	
	private void optimizeShrink() {
		if (m_numberSet instanceof Complement) {
			Complement complement = (Complement)m_numberSet;
			// For example, with m_max 1000 and count 150, 150 < 200 and 150 > 100, so the set
			// switches to a Normal holding 150 values. A count of 80 stays a Complement.
			int MIN_COMPLEMENT_SHRINK_SIZE = 100;
			int COMPLEMENT_SHRINK_RATIO = 5;
			// Trigger moving from Complement to Normal when set count is less than 20% of max values
			// and set count isn't too small yet (MIN_COMPLEMENT_SHRINK_SIZE) 
			if (complement.getCount() < complement.m_max / COMPLEMENT_SHRINK_RATIO &&
					complement.getCount() > MIN_COMPLEMENT_SHRINK_SIZE) {
				
				// Here we create a Normal and only append set rows to it, not all possible values.
				// We iterate in the order that Complement wants us to, so we order is always preserved
				Normal normal = new Normal(m_numberSet.getCount());
				Iterator iter = iterator();
				while (iter.hasNext()) {
					normal.append(iter.next());
				}
		
				m_numberSet = normal;
			}
		}
		else {
			// A Normal drops its arrays at two or fewer values, or compacts them when they are
			// oversized.
			m_numberSet.optimizeShrink();
		}
	}
	
	
	@Override
	public String toString() {
		// The output is comma separated in iteration order, for example "3, 1, 7". An empty set
		// gives an empty string.
		StringBuffer buff = new StringBuffer();
		
		OrderedRecordSet.Iterator iter = iterator();
		while(iter.hasNext()) {
			int current = iter.next();
			buff.append(current);
			
			if (iter.hasNext())
				buff.append(", ");
		}
		
		return buff.toString();
	}

	/**
	 * getFirst, getLast, getNext and getPrevious return 0 when there is no such value.
	 */
	private interface NumberSet {
		NumberSet deepCopy();
		
		int getCount();
		int getFirst();
		int getLast();
		int getPrevious(int row);
		int getNext(int row);
		
		boolean contains(int row);
		
		void remove(int row);
		void optimizeShrink();
		
		// Note we do not provide add() or append() because it is not general enough.
		// Users add to a NumberSet directly using since they know how to add/append efficiently
	}

	// Used for the typical case of an unconstrained set.  Works through HybridSet.
	private static class Normal implements NumberSet {

		private HybridSet m_hybridSet;
		
		public Normal() {
			m_hybridSet = new HybridSet();
		}
		
		public Normal(int maxValue) {
			m_hybridSet = new HybridSet(maxValue);
		}
		
		@Override
		public Normal deepCopy() {
			Normal newNormal = new Normal();
			newNormal.m_hybridSet = m_hybridSet.deepCopy();
			return newNormal;
		}
		
		@Override
		public int getCount() {
			return m_hybridSet.getSize();
		}

		@Override
		public int getFirst() {
			return m_hybridSet.getFirst();
		}

		@Override
		public int getLast() {
			return m_hybridSet.getLast();
		}

		@Override
		public int getPrevious(int row) {
			return m_hybridSet.getPrevious(row);
		}

		@Override
		public int getNext(int row) {
			return m_hybridSet.getNext(row);
		}
		
		@Override
		public boolean contains(int row) {
			return m_hybridSet.contains(row);
		}
		
		public void append(int row) {
			m_hybridSet.append(row);
		}
		
		@Override
		public void remove(int row) {
			m_hybridSet.remove(row);
		}

		@Override
		public void optimizeShrink() {
			m_hybridSet.optimizeShrink();
		}
		
		public void optimizeGrow() {
			m_hybridSet.optimizeGrow();
		}
	}
	
	// We use a Complement of a Set when we predict it's more efficient.  
	// Complements have a HybridSet (or BitSet) that keep track of the values
	// NOT in the set, so it is possible that HybridSet only keeps track of
	// a few numbers.
	// Whenever the HybridSet (used to store excluded values) size gets too
	// large we convert to BitSet, which is more memory efficient.
	private static class Complement implements NumberSet {
		
		// Use for exclude rows
		private HybridSet m_hybridSet;
		/**
		 * Excluded values live in at most one of m_hybridSet and m_bitSet, and both null means
		 * nothing is excluded. Bit row-1 stands for value row.
		 */
		private BitSet m_bitSet;
		
		// max values and the number if stored values
		private int m_max;
		private int m_count;
		
		/**
		 * These are the lowest and highest included values, or 0 when the set is empty. contains()
		 * treats anything outside m_first..m_last as absent.
		 */
		private int m_first;
		private int m_last;
		
		public Complement(int allValuesSize) {
			// available values go from 1 to allValuesSize
			assert allValuesSize >= 0 : "assertion: invalid Complement size";
			
			m_count = allValuesSize;
			m_max = allValuesSize;
			// An empty universe has no first value, so 0.
			m_first = (allValuesSize < 1) ? 0 : 1;
			m_last = m_max;
		}
		
		@Override
		public Complement deepCopy() {
			Complement newComplement = new Complement(m_max);
			newComplement.m_first = m_first;
			newComplement.m_last = m_last;
			newComplement.m_count = m_count;

			if (m_hybridSet != null) {
				newComplement.m_hybridSet = m_hybridSet.deepCopy();
			}

			if (m_bitSet != null) {
				newComplement.m_bitSet = (BitSet) m_bitSet.clone();
			}

			return newComplement;
		}
		
		@Override
		public int getCount() {
			return m_count;
		}

		@Override
		public int getFirst() {
			return m_first;
		}

		@Override
		public int getLast() {
			return m_last;
		}

		@Override
		public int getPrevious(int row) {
			if (row <= m_first)
				return 0;
			
			// A row past the end still gets m_last as its predecessor.
			if (row > m_last)
				return m_last;
			
			// determine if its in the hybridset or bitset
			if (m_hybridSet != null) {
				// The scan is linear in the run of excluded values just below row, and stops at 1.
				for (int i = row - 1; i > 0; i--) {
					if (!m_hybridSet.contains(i)) {
						return i;
					}
				}
			}
			else if (m_bitSet != null) {
				for (int i = row - 1; i > 0; i--) {
					if (!m_bitSet.get(i - 1)) {
						return i;
					}
				}
			}
			else {
				// nothing excluded, so the values from m_first to m_last are contiguous
				return row - 1;
			}
			
			return 0;
		}

		@Override
		public int getNext(int row) {
			// getNext(0) on a non-empty set returns m_first, which the Iterator relies on to
			// start.
			if (row >= m_last)
				return 0;
			
			if (row < m_first)
				return m_first;
			
			// determine if its in the hybridset or bitset
			if (m_hybridSet != null) {
				for (int i = row + 1; i <= m_last; i++) {
					if (!m_hybridSet.contains(i)) {
						return i;
					}
				}
			}
			else if (m_bitSet != null) {
				for (int i = row + 1; i <= m_last; i++) {
					// if inside of bitset, it is excluded, so skip
					if (!m_bitSet.get(i - 1)) {
						return i;
					}
				}
			}
			else {
				return row + 1;
			}
			return 0;
		}
		
		@Override
		public boolean contains(int row) {
			// Values greater than last must not have been appended since Complements
			// are ordered, so they are not contained
			if (row >= m_first && row <= m_last) {
				if (m_hybridSet != null) {
					return !m_hybridSet.contains(row);
				}
				else if (m_bitSet != null) {
					assert row <= m_bitSet.size() : "assertion: checking value beyond BitSet size";
					return !m_bitSet.get(row - 1);
				}
				else {
					return true;
				}
			}
			return false;
		}
		
		// add() is more strict than remove() in that row must be greater than the set's last value
		// Complements are strictly ordered (to guarantee add()/remove() cost is the same)
		// The added value is removed from the HybridSet or BitSet that is backing it
		public void add(int row) {
			
			// Adding a value that is already included does nothing.
			if (!contains(row)) {
				
				assert row > getLast() && row <= m_max :
					"assertion: adding this value to Complement can cause corruption";
			
				// update the hybridset or bitset
				if (m_hybridSet != null) {
					m_hybridSet.remove(row);
				}
				else if (m_bitSet != null) {
					m_bitSet.clear(row - 1);
				}
				
				// add only extends the set upward. The new row becomes m_last, and also m_first if
				// the set was empty.
				m_last = row;
				if (m_first == 0)
					m_first = row;
				
				m_count++;
			}
		}
		
		@Override
		public void remove(int row) {
			if (contains(row)) {
				assert row <= m_max :
					"assertion: attempting to remove an invalid value from the Complement set";

				// Moving an end uses the linear scans, so removing an end value costs time
				// proportional to the run of excluded values next to it.
				if (row == m_first) {
					m_first = getNext(m_first);
				}
				if (row == m_last) {
					m_last = getPrevious(m_last);
				}
				
				if (m_hybridSet == null && m_bitSet == null) {
					// The first exclusion creates the HybridSet lazily.
					m_hybridSet = new HybridSet();
				}
				
				// update hybridset or bitset
				if (m_hybridSet != null) {
					m_hybridSet.append(row);
				}
				else {
					m_bitSet.set(row - 1);
				}
						
				m_count--;
				// This may move the exclusions to a BitSet. Nothing ever moves them back.
				optimizeShrink();	
			}
		}

		@Override
		public void optimizeShrink() {
			/* 
			 * Once the excluded values make up a large part of the range, a BitSet
			 * is cheaper than a HybridSet, so the exclusions are moved over to one.
			 */
			
			// m_hybridSet setting to null means we are already in BitSet mode
			if (m_hybridSet == null) {
 				return;
			}
			
			// Before the check, the HybridSet may enlarge its arrays if its HashMap overflow has
			// grown.
			m_hybridSet.optimizeGrow();
			
			// For example, with m_max 1000, more than 100 excluded values switches to a 1000-bit
			// BitSet. With m_max at 50 or less it never switches.
			int shrinkTriggeredPercent = 10; // The percent of values that makes it more beneficial to be using a bit set versus a hybrid set.
			int minShrinkSize = 50; // Below a certain number it isn't worth shrinking
			// If our m_hybridset size (excluded values) is above 10% of total and m_max is above 50, convert to bit set
			if ( m_hybridSet.getSize() > (m_max * ((double)shrinkTriggeredPercent * .01)) && m_max > minShrinkSize) {
				// create bitset
				m_bitSet = new BitSet(m_max);

				// Walks the excluded values through the linked order, where 0 ends the walk.
				int val = m_hybridSet.getFirst();

				while (val != 0) {
					m_bitSet.set(val - 1);
					val = m_hybridSet.getNext(val);
				}
				
				m_hybridSet = null;
			}
		}
	}

	// HybridSet implementation of an ordered set of positive integers. 
	// The goal here is Set size matters.  
	// If size is 1, no allocations.  
	// If size is 2, no allocations.
	// Above 2, hashArray/linkArray arrays are created.
	
	// In more detail, the HybridSet has 3 states - "Simple 2-number storage", "Array storage", and "Hybrid Array/HashMap storage"
	// - Initial state ("Simple 2-number storage") has no initial size and stores the first and last value of the set in m_first/m_last.  
	// Note if Set has size 1 then m_last = m_first.  From empty to size 2 
	// the set uses no additional memory than required for m_first/m_last and member variables.
	// - Second state ("Array storage") is when the set grows beyond state 1.  At this point we
	// create hash and link arrays of size kDefaultSize
	// - We move to third state when values collide in the hash array.  we use the
	// HashMap to handle overflow
	// 
	// This HybridSet implementation differs from normal use Lists/Sets because 
	// - HybridSet is strictly ordered.  Elements are inserted into Normal set based
	// on insertion order.
	// - Operations add(), remove(), getNext(), getPrevious() are O(1) (when used in a loop).
	// Thanks to linkarray we can seamlessly hum through the set  
	// - The underlying hashArray uses modulus to create a hash, so its size is important.
	private static class HybridSet {
		
		/**
		 * The array length used when arrays are first created on the third value, and the minimum
		 * length for resize.
		 */
		private static final int kDefaultSize = 10;
		
		// return value for these represents no value present
		private int m_first = 0;
		private int m_last = 0;
		private int m_size = 0;
		
		// Hash arrays for storing int values
		// hashArray stores raw values in an array,
		//	hashed by val % arrayLength. 
		// linkArray stores previous val:next val in long format (for space savings), 
		private int[] m_hashArray = null;
		/**
		 * Each link packs previous into the upper 32 bits and next into the lower 32, with 0
		 * meaning no neighbour. For example, previous 5 and next 9 gives (5L << 32) | 9. Since
		 * values are positive, 0 also marks an empty hash slot.
		 */
		private long[] m_linkArray = null;
		
		// If hash values collide we use hybridHash for them.  We don't create hybrid set unless
		// we have to
		private HashMap<Integer, Long> m_hybridHash = null;


		public HybridSet() {
			this(kDefaultSize);
		}
		
		/**
		 * Arrays are preallocated only for maxValue above 10; otherwise they appear on the third
		 * append. Above 1000, the HashMap is presized to a tenth of maxValue.
		 */
		public HybridSet(int maxValue) {
			// Make sure we don't allocate less than minimum size
			if (maxValue < kDefaultSize) {
				maxValue = kDefaultSize;
			}
			
			// If we are above minimum size, make arrays
			if (maxValue > kDefaultSize) {
				m_hashArray = new int[maxValue];
				m_linkArray = new long[maxValue];
				
				// HashMap storage is used when maxValue is large
				if (maxValue > 1000) {
					m_hybridHash = new HashMap<Integer, Long>(maxValue / 10);
				}
			}
		}
		
		/**
		 * Starts from the default constructor, which allocates no arrays, then clones whatever
		 * structures exist.
		 */
		public HybridSet deepCopy() {
			HybridSet newHybridSet = new HybridSet();

			newHybridSet.m_first = m_first;
			newHybridSet.m_last = m_last;
			newHybridSet.m_size = m_size;

			if (m_hashArray != null) {
				newHybridSet.m_hashArray = m_hashArray.clone();
			}

			if (m_linkArray != null) {
				newHybridSet.m_linkArray = m_linkArray.clone();
			}

			if (m_hybridHash != null) {
				newHybridSet.m_hybridHash = new HashMap<>(m_hybridHash);
			}

			return newHybridSet;
		}
		
		public int getFirst() {
			return m_first;
		}
		
		public int getLast() {
			return m_last;
		}

		public int getSize() {
			return m_size;
		}
		
		/**
		 * Without a link (two values, no arrays), the only value other than the first is m_last,
		 * and its previous is m_first.
		 */
		public int getPrevious(int row) {
			if (row == m_first)
				return 0;
			
			long longVal = getLinkValue(row);
			if (longVal != 0)
				return (int)(longVal >>> 32);
			else if (row == m_last)
				return m_first;
			else
				return 0;
		}

		/**
		 * getNext(0) yields m_first, so iteration can start from 0.
		 */
		public int getNext(int row) {
			if (row == 0)
				return m_first;
			
			if (row == m_last)
				return 0;
			
			long longVal = getLinkValue(row);
			if (longVal != 0)
				return (int)(longVal);
			else if (row == m_first)
				return m_last;
			else
				return 0;
		}
		
		public boolean contains(int row) {
			// Middle values always have a nonzero link because both neighbours are positive. The
			// ends are compared directly.
			return (row == m_first || row == m_last || getLinkValue(row) != 0);
		}

		public void optimizeGrow() {
			/*
			 * This is like Java Vector handling arrays and resizing them, except this handles
			 * mixed mode (HashArray and HashMap).  If we reach a point where the
			 * size of our HashMap exceeds 50% or more of hashArray size, we are hopping between 
			 * HashMap to Array as we scan the linked list.  So we resize the array to
			 * twice the set size.
			 */
			int MIN_SIZE_BEFORE_GROWING = 30;
			
			// Don't even worry about growing unless we have 30 values
			if (m_size > MIN_SIZE_BEFORE_GROWING && m_hybridHash != null && m_hybridHash.size() > (m_hashArray.length / 2)) {
				
				// For example, size 40 with 60 overflow entries and array length 100: 60 > 50, so
				// the arrays are rebuilt with length 80.
				int sizeToAlloc = m_size * 2;
				resize(sizeToAlloc);
			}
		}

		public void optimizeShrink() {
			// If size is 2 or less, delete the arrays
			if (m_size <= 2) {
				m_hashArray = null;
				m_linkArray = null;
				m_hybridHash = null;
				return;
			}
				
			// If the hashArray is taking up too much memory and we have it well
			// below its reserved max, might be time to shrink
			if (m_hashArray != null && m_hashArray.length > 30 &&
					m_hashArray.length > m_size * 3) {
				// For example, size 20 with array length 100: 100 > 60, so the arrays are rebuilt
				// at length 10 (the floor in resize), and colliding values move into the HashMap.
				int sizeToAlloc = (int) (m_size * 0.5);
				resize(sizeToAlloc);
			}
		}

		/*
	     * Append this row to the end of the linked list. Values already
	     * in the set are ignored.
	     */
		public void append(int row) {
			assert row > 0 : "assertion: Value must be greater than 0";
			
			if (contains(row))
				return;

			// If current size is 0 then set row and return
			if (m_size == 0) {
				m_first = m_last = row;
				m_size = 1;

				return;
			}
			else if (m_size == 1) {
				
				// we now have 2 values so make this our last value
				m_last = row;
				m_size = (m_first == m_last) ? 1 : 2;
				return;
			}
			else if (m_size == 2) {

				// If moving up to 3 set then just do the simple case because the
				// get/set routines rely on m_hashArray/m_linkArray
				if (m_hashArray == null) {
					// Arrays left by the constructor or an earlier resize are kept.
					m_hashArray = new int[kDefaultSize];
					m_linkArray = new long[kDefaultSize];
				}
				
				// re init first and last, and add the rows manually
				int tempFirst = m_first;
				int tempLast = m_last;
				
				// Resetting lets arrayAppend build links for all three values in the order first,
				// last, row.
				m_size = 0;
				m_first = 0;
				m_last = 0;

				arrayAppend(tempFirst);
				arrayAppend(tempLast);
				arrayAppend(row);
			}
			else {
				arrayAppend(row);
			}
		}

		// Stores the row in the hashArray (or hybridHash on collision) and links it
		// after the current last element
		private void arrayAppend(int row) {
			assert m_hashArray != null && m_linkArray != null : "assertion: hashArray/linkArray is null";
			assert m_hashArray.length == m_linkArray.length : "assertion: hashArray/linkArray have different lengths";

			// Calculate the modulus, the hash array index derived from this formula
			// will be shared with the other row values that have 
			// the same row % hashArray length value
			int modulus = calculateHash(row);
			
			// If the space in the hashArray is empty, store the value there and
			// throw the current last in the linkArray
			if (m_hashArray[modulus] == 0) {
				m_hashArray[modulus] = row;
				// The new tail links back to the old last and has no next.
				m_linkArray[modulus] = ((long)m_last) << 32;
			}
			else {
				// hash exists, init it if necessary and use hybridhash
				if (m_hybridHash == null)
					m_hybridHash = new HashMap<Integer, Long>();

				// A value whose slot is taken by another value goes into the HashMap. That is why
				// getLinkValue checks the HashMap first.
				Long newLong = (long)m_last << 32;
				m_hybridHash.put(row, newLong);
			}
			
			if (m_first == 0)
				m_first = row;
			
			if (m_last != 0) {
				// Points the old tail forward to the new row. This is skipped when the set was
				// empty.
				setNext(m_last, row);
			}
			
			m_last = row;
			m_size++;
		}

		public void remove(int row) {
			assert row > 0 : "assertion: Value must be greater than 0";
			
			if (!contains(row))
				return;
			
			if (m_size == 1) {
				m_size = 0;
				m_first = 0;
				m_last = 0;
			}
			else if (m_size == 2) {
				assert row == m_first || row == m_last : "assertion: corrupted Set, not first/last";
				
				m_size = 1;			
				// The remaining value becomes both first and last, and the arrays are dropped since
				// one value needs no links.
				m_last = m_first = (m_first == row) ? m_last : m_first;
				m_hashArray = null;
				m_linkArray = null;
				m_hybridHash = null;
			}
			else {
				assert m_hashArray != null && m_linkArray != null : "assertion: hashArray/linkArray is null";
				assert m_hashArray.length == m_linkArray.length : "assertion: hashArray/linkArray have different lengths";

				int modulus = calculateHash(row);

				// Delete this row's link in the hashArray, but grab it's value so
				// the link can be preserved
				long longVal = 0;
				if (m_hashArray[modulus] == row) {
					m_hashArray[modulus] = 0;
					longVal = m_linkArray[modulus];
					m_linkArray[modulus] = 0;
				}
				// If not in hashArray, maybe in HybridMap?
				else if (m_hybridHash != null && m_hybridHash.containsKey(row)) {
					longVal = m_hybridHash.remove(row);
				}
				else {
					assert false : "assertion: Shouldn't be here, value wasn't found in hashArray or hybridHash";
				}

				// A previous of 0 means row was first, and a next of 0 means it was last. setNext
				// and setPrevious then update m_first or m_last instead of a link.
				int next = (int) (longVal);
				int previous = (int) (longVal >>> 32);

				// Connect the prev->next
				setNext(previous, next);
				setPrevious(next, previous);
				m_size--;
			}
			
		}
		
		private void setPrevious(int row, int previous) {
			assert m_hashArray != null && m_linkArray != null : "assertion: hashArray/linkArray is null";
			
			// Row 0 stands for the end of the list, so setPrevious(0, p) makes p the new last.
			if (row == 0) {
				m_last = previous;
				return;
			}
			
			int modulus = calculateHash(row);

			// If at same row index
			if (m_hashArray[modulus] == row) {
				
				// keep lower 32 bits (next), and shift previous into the upper 32 bits
				m_linkArray[modulus] = (m_linkArray[modulus] & 0xFFFFFFFFl) |
						(((long)previous) << 32);
			}
			else if (m_hybridHash != null && m_hybridHash.containsKey(row)) {
				long prevNext = m_hybridHash.get(row);
				prevNext = (prevNext & 0xFFFFFFFFl) | (((long)previous) << 32);
				m_hybridHash.put(row, prevNext);
			}
			
		}
		
		private void setNext(int row, int next) {
			assert m_hashArray != null && m_linkArray != null : "hashArray/linkArray is null";
			
			// Row 0 stands for the start of the list, so setNext(0, n) makes n the new first.
			if (row == 0) {
				m_first = next;
				return;
			}
			
			int modulus = calculateHash(row);
			
			// If at same row index
			if (m_hashArray[modulus] == row) {
				m_linkArray[modulus] = (m_linkArray[modulus] & 0xFFFFFFFF00000000l) | next;
			}
			else if (m_hybridHash != null && m_hybridHash.containsKey(row)) {
				long prevNext = m_hybridHash.get(row);
				prevNext = (prevNext & 0xFFFFFFFF00000000l) | next;
				m_hybridHash.put(row, prevNext);
			}
		}
		
		private void resize(int sizeToAlloc) {
			
			if (sizeToAlloc < kDefaultSize)
				sizeToAlloc = kDefaultSize;
			
			// Values are re-appended in list order into fresh arrays, so order is kept. Only the
			// arrays are copied back, because m_first, m_last and m_size do not change.
			HybridSet newHybridSet = new HybridSet();
			
			newHybridSet.m_hashArray = new int[sizeToAlloc];
			newHybridSet.m_linkArray = new long[sizeToAlloc];
			
			if (sizeToAlloc > 1000) {
				newHybridSet.m_hybridHash = new HashMap<Integer, Long>(sizeToAlloc / 10);
			}
			
			// The loop reads links from this set's old arrays, so those arrays may only be
			// replaced after it finishes.
			int currentRow = m_first;
			while (currentRow != 0) {
				newHybridSet.arrayAppend(currentRow);
				currentRow = getNext(currentRow);
			}
			
			// copy what is necessary over to this object

			m_hashArray = newHybridSet.m_hashArray;
			m_linkArray = newHybridSet.m_linkArray;
			m_hybridHash = newHybridSet.m_hybridHash;
		}
		
		private long getLinkValue(int row) {
			// if row val in hashmap/hybridset
			if (m_hybridHash != null && m_hybridHash.containsKey(row)) {
				return m_hybridHash.get(row);
			}
			
			long linkValue = 0;
			if (m_hashArray != null) {
				int modulus = calculateHash(row);
				
				// If at same row index
				if (m_hashArray[modulus] == row) {
					linkValue = m_linkArray[modulus];
				}
			}
			return linkValue;
		}
		
		// Calculates the hash index in the hashArray.
		// The formula is here: row % m_hashArray.length, which guarantees
		// the resulting modulus is less than the length.
		private int calculateHash(int row) {
			assert m_hashArray != null : "assertion: Why is hash array null?";
			// Rows are positive, so the index falls in 0..length-1. For example, row 23 with
			// length 10 maps to slot 3.
			return row % m_hashArray.length;
		}
	}
	
	// simple (traditional) iterator interface, remove() deletes the current value
	class Iterator {
		
		/**
		 * 0 is the position before the first value, and next() from 0 returns the first value.
		 */
		private int m_row = 0;
		
		boolean hasNext() {
			// On an empty set getLast() is 0, so hasNext is false immediately.
			return (m_row != getLast());
		}

		int next() {
			m_row = getNext(m_row);
			return m_row;
		}
		
		void remove() {
			if (m_row != 0) {
				int toDelete = m_row;
				// Stepping back first lets the following next() return the value after the deleted
				// one. Deleting the first value leaves m_row at 0, so next() returns the new
				// first.
				m_row = getPrevious(m_row);
				
				OrderedRecordSet.this.remove(toDelete);
			}
		}
	}

}
