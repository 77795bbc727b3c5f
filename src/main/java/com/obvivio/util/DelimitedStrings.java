package com.obvivio.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Class that parses delimited strings like CSV ( or any delimiter)
 * and is accessible as a set of delimited Strings.
 *
 */

public class DelimitedStrings {

    final Enumeration m_values;

    public DelimitedStrings(String s) {
        this(s, ",");
    }

    public DelimitedStrings(String s, String delimiters) {
        // Each character of delimiters is a separator and empty tokens are skipped, so "a,,b"
        // yields two strings.
        m_values = new StringTokenizer(s, delimiters);
    }

    public boolean hasMoreStrings() {
        return m_values.hasMoreElements();
    }

    public String next() {
        return ((String)m_values.nextElement()).trim();
    }

    public Properties getAsProperties() {
        Properties p =  new Properties();
        while (hasMoreStrings()) {
            DelimitedStrings ds2 = new DelimitedStrings(next(), "=");
            // Each token splits on '=' and both sides are trimmed: "a = 1" maps a to 1. A token
            // without '=' throws NoSuchElementException.
            p.setProperty(ds2.next(), ds2.next());
        }
        return p;
    }
}
