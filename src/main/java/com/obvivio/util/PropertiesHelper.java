package com.obvivio.util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PropertiesHelper {

   /** Get all properties having keys beginning with a specified string.
	* @param props Properties to search.
	* @param str Key prefix.
    * @return Properties with keys matching with the Prefix string.
    *   The matching prefix string is removed from the key.
    *   This method always creates a new Properties object.
    */
    public static Properties getSubset(Properties props, String str) {
        // Only the object's own keys are scanned, not those of its defaults.
        Properties rtn = new Properties();
        if (props != null) {
            for (Enumeration keys = props.keys(); keys.hasMoreElements(); ) {
                String key = ((String) keys.nextElement()).trim();
                int len = str == null ? 0 : str.length();
                // Example: with str "db", the key "db.url" becomes "url". "db." is skipped because
                // the remainder would be empty, and "dbx.url" is skipped because position 2 is not
                // '.'. Keys are trimmed before the test.
                if ( key.length() > len + 1 && key.charAt(len) == '.' && key.indexOf(str) == 0)
                    rtn.setProperty(key.substring(len + 1), props.getProperty(key));
            }
        }
        return rtn;
    }
        
   /** Add an Iterator of Association.Property objects to a Properties object.
    * @param p Properties to add items to.
    * @param it Interator of Association.Property objects to add to p.
    * @return 	The target <tt>p</tt> is returned to allow chaining.
    */
    public static Properties addAll(Properties p, Iterator it) {
    	// A null iterator leaves p unchanged. p must be non-null whenever there are items.
    	if (it != null) {
			while (it.hasNext()) {
			    // Note:  the property key/values should be Strings, but we'll safe-guard anyway.
				Association.Property prop = (Association.Property) it.next();
				p.setProperty(
					prop.key(),
					Null.get(prop.value()).toString());
			}
    	}
    	return p;
    }
    
   /** Add properties to the target Properties.  Override any existing properties with the same name.
    * @param p Properties to add items to.
    * @param addFrom Properties to add to addTo.
    * @return 	The target <tt>p</tt> is returned to allow chaining.
    */
    public static Properties addAll(Properties p, Properties addFrom) {
        // Passing true means values from addFrom replace existing ones in p.
        addAll(p, addFrom, true);
        return p;
    }
    
   /** Add properties to the target Properties.
    * @param p Properties to add items to.
    * @param addFrom Properties to add to addTo.
    * @param override Whether to override existing properties having the same name.
    */
    public static void addAll(Properties p, Properties addFrom, boolean override) {
    	// If either argument is null, nothing is done.
    	if (p != null && addFrom != null) {
			for (Enumeration keys = addFrom.keys(); keys.hasMoreElements(); ) {
			    String key = ((String) keys.nextElement()).trim();
			    // getProperty also consults p's defaults. With override false, a key that p only
			    // has through its defaults is not copied either.
			    if (override || p.getProperty(key) == null)
			        p.setProperty(key, addFrom.getProperty(key));
			}
    	}
    }
    
    /** Copy one properties object into another one.
     * @param to Destination, cleared before copy.  If null, return.
     * @param from Source.  If null, just clear to.
     * 
     */
     public static void copy(Properties to, Properties from) {
     	// The target is cleared even when from is null, so the result is an empty target.
     	if (to != null)
     		to.clear();     // clear anyway to support from = null!
    	if (from != null) {
	    	if (to == null)  // create valid object if not passed.
	    		to = new Properties();
    		addAll(to, from);
    	}
    }
    
   /** Complare two Properties objects for equality, true if all elements are equal.
    * 
    * Or-ordinary definition of compare, saves overhead on simple elments == comparision
    * being as fast as null pointer comparison, but prohibits null pointer comparison
    * when elements are not equal.
    * 
    * @param a 		Properties object to compare, NULL === NULL returns true.
    * @param b 		Properties object to compare.
    * @return 		TRUE if all elements are equal.
    */
    public static boolean compareEquals(Properties a, Properties b) {

    	// The same reference, including both null, is equal without looking at entries.
    	if (a != b) {
    		if (a == null || b == null || a.size() != b.size())
    			return false;

	    	// Equal sizes plus every key of a matching in b means both hold the same keys. Keys
	    	// must be Strings.
	    	for (Iterator i = a.keySet().iterator(); i.hasNext(); ) {
	    		String key = (String) i.next();

	    		if (!a.getProperty(key).equals(b.getProperty(key)))
	    			return false;
	    	}
	    }
    	return true;
    }
    
   /** Create a Collector that creates an Object[2] from a property key.
    * Values are key, value objects, value is NULL (transformed) if value was null.
    * 
    * <p>
    * This can be used in combination with a PatternSelector to select and format
    * items in a Properties object.
    * 
	* @param props Properties object to collect from.
	*
    * @return Collector that collects keys from a Properties object.
    *
    */
    public static Collections.Collector getArraysCollector(final Properties props) {
    	return new Collections.Collector() {
    		// The same array is returned by every collect call. Callers must copy it before the
    		// next call.
    		final Object[] m_values = new Object[2];
    		public Object collect(Object o) {
    			m_values[0] = o;
    			m_values[1] = Null.getString(props.getProperty(o.toString()));
    			return m_values;
    		}
    	};
    }

   /** Get a string for an Association list.
    *<pre>
    * One line for each property.
    *</pre>
    * @param p Properties to get description for.
    * @return Object description of a properties list.   
    */    
    public static Object getLogString(Properties p) {
    	Iterator it = Association.getProperties(p);
    	StringBuffer sb = new StringBuffer("Properties{");
    	while (it.hasNext())
    		sb.append(it.next().toString()).append('\n');

    	// Returns the StringBuffer itself. Callers get the text through toString().
    	return sb.append('}');
    }
    
	/** Create UnmodifiableMap that provides read-only access to a copy of the
	 * keys and values of the properties object.
	 * @param pProps Properties to read from.  May be null.
	 * @return Read-only map, empty if pProps is null.
	 */
	public static UnmodifiableMap<String,String> getUnmodifiableMapFromProperties(Properties pProps) {
		if (pProps == null)
			return new UnmodifiableMap<String,String>();
    	// The arrays are sized from size(), so the properties must not change while the copy runs.
    	// Only own entries are taken, not defaults. Keys and values must be Strings or the casts
    	// fail.
    	String[] keys = new String[pProps.size()];
    	String[] values = new String[pProps.size()];
    	int i = 0;
    	for (Map.Entry<Object,Object> entry : pProps.entrySet()) {
    		keys[i] = (String) entry.getKey();
    		values[i] = (String) entry.getValue();
    		i++;
    	}
		return new UnmodifiableMap<String,String>(keys, values);
	}
	
	/** Create properties object from a map, an OrderedProperties is created with values from the
	 * Map.  The OrderedProperties is used merely to maintain java collection interface to Properties object.
	 * Null values are not used in the properties.
	 * @param pMap Map to transfer values from.  Null values are ignored.
	 * @return Created OrderedProperties.
	 */
	public static Properties getPropertiesFromMap(Map<String,String> pMap) {
		// OrderedProperties keeps the map's iteration order. A null map gives an empty result, and
		// null values are skipped.
		Properties props = new OrderedProperties();
		if (pMap != null)
			for (Map.Entry<String,String> entry : pMap.entrySet())
				if (entry.getValue() != null)
					props.put(entry.getKey(), entry.getValue());
		return props;
	}
	
	/** Read a properties list from a reader: a count followed by key/value string pairs.
	 * The properties are added to the passed properties object.
	 * @param pReader Reader to get properties from.
	 * @param p Properties object to add values to.
	 * @throws Exception Errors raised by the reader.
	 */
	public static void readProperties(Reader pReader, Properties p) throws Exception {
		// This is the same layout writeProperties produces: a count, then key and value strings. A
		// count of zero or less reads nothing, and a repeated key keeps its last value.
		int size = pReader.getInt();
		while (size-- > 0) {
			String key = pReader.getString();
			String value = pReader.getString();
			p.setProperty(key, value);
		}
	}
	
	/** Write a properties to a writer: a count followed by key/value string pairs.
	 * @param pWriter Writer to put properties to.
	 * @param p Properties object to read values from.  If null, a zero properties object is written.
	 * @throws Exception Errors raised by the writer.
	 */
	public static void writeProperties(Writer pWriter, Properties p) throws Exception {
		// Writing a zero count lets readProperties read a null object back as empty.
		if (p == null) {
			pWriter.putInt(0);
		} else {
			// The count covers only own entries, matching the keys written below.
			pWriter.putInt(p.size());
			for (Iterator i = p.keySet().iterator(); i.hasNext(); ) {
				String key = (String) i.next();
				pWriter.putString(key);
				pWriter.putString(p.getProperty(key));
			}
		}
	}
	
}
