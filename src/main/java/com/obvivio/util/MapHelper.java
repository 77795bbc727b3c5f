/*
 * Serializes a string map as a count followed by key, presence byte and, when present, the value;
 * the two methods must stay symmetric.
 */
package com.obvivio.util;

import java.util.Map;

public class MapHelper {
    public static void readStringMap(Reader in, Map<String, String> map) throws Exception {
        int iPairs = in.getInt();
        while (iPairs-- > 0) {
            String strName = in.getString();
            // Any byte other than 1 means null and no value string is read; a count of zero or
            // less reads nothing.
            boolean bHasValue = in.getByte() == 1;
            map.put(strName, bHasValue ? in.getString() : null);
        }
    }

    public static void writeStringMap(Writer out, Map<String, String> map) throws Exception {
        out.putInt(map.size());
        
        for (String strKey : map.keySet()) {
            String strValue = map.get(strKey);
            out.putString(strKey);
            out.putByte(strValue != null ? (byte) 1 : (byte) 0);
            if (strValue != null) {
                out.putString(strValue);
            }
        }
    }
}
