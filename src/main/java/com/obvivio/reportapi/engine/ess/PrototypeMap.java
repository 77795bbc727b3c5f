package com.obvivio.reportapi.engine.ess;

import com.f1j.ss.Document;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prototypes leave the LRU cache only by eviction into m_deletionMap; nothing here removes them
 * from the cache directly.
 */
public class PrototypeMap {
	// This is an LRU (least recently used) map of Prototypes. The prototypes are
	// returned via get() so that they can be processed. When any processing is
	// done, a user must release it (via a release()). When the LRU cache grows
	// beyond its maximum size, the eldest Prototype is moved into the deletion
	// map instead of being destroyed. A released Prototype that is found in the
	// deletion map is destroyed and, if that succeeds, removed from the deletion map.

	// When a Prototype is requested via get() and it is not in the LRU cache, we
	// search for it in the deletion map and move it back into the LRU cache.
	
	private final LRUMap m_map;
	private final HashMap m_deletionMap;
	private int m_maxSize;
	
	// Write access to the cache is not synchronized here; this includes get(),
	// which may write to the cache.
	public PrototypeMap() {
		m_map = new LRUMap();
		m_deletionMap = new HashMap();
		m_maxSize = 10;
	}
	
	//
	// Note: this method is not synchronized...we expect the caller to do this
	// synchronization.
	public Prototype get(final String name) {
		// A hit in the LRU cache also moves the entry to the most recently used end, because the
		// map is access-ordered.
		Prototype pt = (Prototype)m_map.get(name);
		if (pt == null) {
			pt = (Prototype)m_deletionMap.get(name);
			if (pt != null) {
				// If m_maxSize is 0 or less, insert() stores nothing, so the prototype is returned
				// but held in neither map.
				m_deletionMap.remove(name);
				
				// insert() the prototype into the LRU cache so that it can
				// be used again...
				insert(name, pt);
			}
		}
		return pt;
	}
	
	// This release() method is not synchronized and thus relies on the caller to
	// synchronize.
	public void release(final Document doc) {
		// A copy shares its prototype's file, whose path is the name the prototype is held under.
		Object extension = doc.getFile().getPath();
		Prototype proto = (Prototype)m_map.get(extension);

		boolean fromDeletion = false;
		if (proto == null) {
			proto = (Prototype)m_deletionMap.get(extension);
			assert (proto != null);
			fromDeletion = true;
		}
		proto.release(doc);
	
		if (fromDeletion) {
			if (proto.destroy()) {
				// not in the deletion map any more...we destroyed it!
				m_deletionMap.remove(extension);
			}
		}
	}
	
	//
	// Note: this method is not synchronized...we expect the caller to do this
	// synchronization.
	// name must be the path of the prototype's file, as Document.getFile() gives it, so that
	// release() can find the prototype of a copy.
	public void insert(final String name, final Prototype proto) {
		// A max size of 0 or less turns caching off, and the prototype is not stored.
		if (m_maxSize > 0)
			m_map.put(name, proto);
	}
	
	public void setMaxSize(final int size) {
		// The new size takes effect on the next put, which evicts at most one entry.
		m_maxSize = size; 
	}

	public int getSize() {
		return m_map.size();
	}
	
	public TestAPI getTestAPI() {
		return new TestAPI();
	}
	
	public class TestAPI {
		public HashMap getDeletionMap() {
			return m_deletionMap;
		}
	}
	
	/**
	 * This class is the Map itself, derived from a LinkedHashMap so that
	 * we get access ordering.
	 */
	private class LRUMap extends LinkedHashMap {
		LRUMap() {
			// The third argument, true, selects access order rather than insertion order, which
			// gives the LRU behaviour.
			super(m_maxSize, 0.75f, true);
		}

		/**
		 * Here we override the method that gets called on insertion--
		 * if there are too many elements in the LRUMap, we place the
		 * eldest members into a deletion list (the prototype is not destroyed
		 * because somebody probably still has a pointer to it).
		 */
		@Override
		protected boolean removeEldestEntry(final Map.Entry eldest) {
			// This runs after each put, so at most one entry is evicted per insertion. For
			// example, with a max size of 10, the 11th put moves the eldest entry to the deletion
			// map.
			boolean delete = (size() > m_maxSize);
			if (delete) {
				m_deletionMap.put(eldest.getKey(), eldest.getValue());
			}
			return delete;
		}
	}
}
