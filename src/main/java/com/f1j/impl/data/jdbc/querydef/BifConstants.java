package com.f1j.impl.data.jdbc.querydef;

/**
 * Contains constants that identify sub-records.
 */
class BifConstants {
    // Don't add constants to this class in order to allocate new numbers!  Use
    // com.f1j.ss.BifRecords instead.


    // Query field types.

    static final short QUERY_FIELD_COLUMN  = 1;
    /**
     * Tags are written by BifWriter.writeFields and matched in BifReader.readField.
     */
    static final short QUERY_FIELD_TABLE   = 2;
    static final short QUERY_FIELD_LITERAL = 3;
}
