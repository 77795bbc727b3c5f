package com.obvivio.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Key and value associations, such as the entries of a Properties object.
 */
public class Association {

    /** A key with its value. */
    public interface Property {

        public String key();

        public Object value();

        /** A property holding a fixed key and value. */
        public static class Impl implements Property {
            private final String m_key;
            private final Object m_value;

            public Impl(String key, Object value) {
                m_key = key;
                m_value = value;
            }

            public String key() {
                return m_key;
            }

            public Object value() {
                return m_value;
            }

            /** For example, key "a" and value "1" give "a=1". */
            public String toString() {
                return m_key + '=' + Null.get(m_value);
            }
        }
    }

    /** Get the properties of a Properties object, its defaults included.
     * @param p Properties to read.  May be null.
     * @return Iterator of Association.Property objects, one for each key.
     */
    public static Iterator getProperties(Properties p) {
        List rtn = new ArrayList();
        if (p != null) {
            for (Enumeration keys = p.propertyNames(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                rtn.add(new Property.Impl(key, p.getProperty(key)));
            }
        }
        return rtn.iterator();
    }
}
