package com.f1j.data.jdbc.querydef;

/**
 * The type of a table reference. Query defs are saved by ordinal: don't reorder the constants.
 */
public enum ETableType {
    TABLE,
    VIEW;

    /**
     * Maps a table type as TableInfo.getType gives it ("TABLE", "VIEW", ...) to a table type.
     * Anything but a view is a table.
     */
    public static ETableType fromSourceInfoTypeName(String typeName) {
        return "VIEW".equalsIgnoreCase(typeName) ? VIEW : TABLE;
    }
}
