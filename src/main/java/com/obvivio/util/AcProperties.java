package com.obvivio.util;

import java.util.Properties;

/**
 * Properties with typed access. Lists of values are stored as one comma-separated string.
 */
public class AcProperties extends Properties {

    public AcProperties() {
    }

    /** @return the value of key, or null if there is none. */
    public String getString(String key) {
        return getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    /** Sets the value of key. A null value removes the key. */
    public void setString(String key, String value) {
        if (value == null)
            remove(key);
        else
            setProperty(key, value);
    }

    /**
     * @return the value of key, or defaultValue if there is none
     * @throws NumberFormatException if the value is not an integer
     */
    public int getInteger(String key, int defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void setInteger(String key, int value) {
        setProperty(key, String.valueOf(value));
    }

    /** @return true if the value of key is "true" in any case, or defaultValue if there is none. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public void setBoolean(String key, boolean value) {
        setProperty(key, String.valueOf(value));
    }

    /** @return the comma-separated values of key, an empty array if there is none. */
    public String[] getStrings(String key) {
        String value = getProperty(key);
        if (value == null)
            return new String[0];
        java.util.List strings = new java.util.ArrayList();
        for (DelimitedStrings ds = new DelimitedStrings(value); ds.hasMoreStrings(); )
            strings.add(ds.next());
        return (String[]) strings.toArray(new String[strings.size()]);
    }

    /** Stores the values as one comma-separated string. A null array removes the key. */
    public void setStrings(String key, String[] values) {
        if (values == null) {
            remove(key);
            return;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(values[i]);
        }
        setProperty(key, sb.toString());
    }

    /**
     * @return the comma-separated integers of key, an empty array if there is none
     * @throws NumberFormatException if a value is not an integer
     */
    public int[] getIntegers(String key) {
        String[] strings = getStrings(key);
        int[] rtn = new int[strings.length];
        for (int i = 0; i < strings.length; i++)
            rtn[i] = Integer.parseInt(strings[i]);
        return rtn;
    }

    /** Stores the integers as one comma-separated string. A null array removes the key. */
    public void setIntegers(String key, int[] values) {
        if (values == null) {
            remove(key);
            return;
        }
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++)
            strings[i] = String.valueOf(values[i]);
        setStrings(key, strings);
    }
}
