package com.obvivio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** An ordered version of Properties that preserves original order.
 * 
 * The elements are kept in an OrderedMap instead of the inherited Hashtable.
 * 
 */
public class OrderedProperties extends Properties {

	/** Ordered Map of properties.  Do NOT directly access the tree elements,
	 * 	use Properties methods instead. */
	private OrderedMap m_map = new OrderedMap();

	/** Construct an empty property list with no default values. */
    public OrderedProperties() {
    	// No defaults, so getProperty never falls back and returns null for keys that are not set
    	// here.
    	this(null);
    }

	/** Construct an Properties instance backed by defaults.
	 * @param defaults Properties of defaults.
	 */
	public OrderedProperties(Properties defaults) {
		super(defaults);
	}
    
    public void list(PrintStream out) {
    	// PrintWriter buffers, so the flush is what gets the listing onto the stream. The writer
    	// is not closed, so the caller's stream stays open.
    	PrintWriter writer = new PrintWriter(out);
    	list(writer);
    	writer.flush();
    }
    
    public void list(PrintWriter out) {
	    out.println("-- listing properties --");
	    // The listing shows defaults merged with this object's own entries, each key once, with
	    // own values winning.
	    OrderedProperties o = new OrderedProperties();
	    copyToWithDefaults(o);
	    // Keys must be Strings here, or the cast fails while iterating.
	    for (String k : (Set<String>) o.keySet()) {
	        out.println(k + "=[" + o.getProperty(k) + ']');
	    }
    }

    public synchronized int hashCode() {
    	// Entries are stored in m_map, so size, lookup, hashing and iteration must all read from
    	// it rather than from the inherited table.
    	return m_map.hashCode();
    }
 
    public synchronized int size() {
    	return m_map.size();
    }
    
    public synchronized void clear() {
        m_map.clear();
    }

    public synchronized boolean isEmpty() {
        return size() == 0;
    }
    
    public synchronized Object clone() {
    	// The shallow super.clone would share m_map. Giving the clone its own copy keeps puts on
    	// either object separate.
    	OrderedProperties rtn = (OrderedProperties) super.clone();
    	rtn.m_map = (OrderedMap) m_map.clone();
    	if (defaults != null)
    		rtn.defaults = (Properties) defaults.clone();

    	return rtn;
    }
    
    public synchronized boolean contains(Object value) {
        return m_map.containsValue(value);
    }

    public synchronized boolean containsKey(Object key) {
        return m_map.containsKey(key);
    }

    public Collection values() {
        return m_map.values();
    }

    public synchronized Enumeration elements() {
        // Enumerations wrap the map's iterators, so they follow m_map's order.
        return new IteratorEnumerator(values().iterator());
    }

    public synchronized Enumeration keys() {
        return new IteratorEnumerator(keySet().iterator());
    }
    
    public Set entrySet() {
        return m_map.entrySet();
    }

    public Set keySet() {
        return m_map.keySet();
    }

    public synchronized Object get(Object key) {
        return m_map.get(key);
    }

    public synchronized Object remove(Object key) {
        return m_map.remove(key);
    }
    
    public synchronized Object put(Object key, Object value) {
        return m_map.put(key, value);
    }

    /* Copies the defaults first, then this object's own entries over them.
     */
    private synchronized void copyToWithDefaults(Map o) {
	    // Defaults go in first so that this object's own entries overwrite them.
	    if (defaults != null)
	        o.putAll(defaults);
	    o.putAll(this);
    }
    
   /** Search this Properties object, then defaults
    * (if defaults is not null).
    *
    * @param key Key lookup.
    * @return Property retrieved from properties or defaults.
    */
    public String getProperty(String key) {
       Object o = get(key);
       // Non-String values count as absent, so the lookup falls through to defaults.
       String rtn = (o instanceof String) ? (String) o : null;
		return rtn == null && defaults != null ? defaults.getProperty(key) : rtn;
    }

   /** Enumerates the node this Properties object, 
    * then the defaults
    * (if defaults is not null).
    *
    * @return Enumeration of property keys.
    */    
    public Enumeration propertyNames() {
        // Keys from defaults are inserted before this object's own keys. A key present in both
        // appears once.
        Properties o = new OrderedProperties();
        copyToWithDefaults(o);
        return o.keys();
    }

}
