package com.f1j.ss;

import com.f1j.util.CharBuffer;
import com.f1j.util.ValueFormat;

/**
 * Takes the rows of a consolidation, such as a pivot cache filled from a range.
 */
public interface ConsolidationConsumer
{
    public void done(boolean keepEntries);

    public void putBoolean( int cacheField, boolean value );

    public void putDateTime( int cacheField, double value );

    public void putDateTime( int cacheField, java.util.Date value );

    public void putDouble( int cacheField, double value );

    public void putEmpty( int cacheField );

    public void putError( int cacheField, int value );

    public void putText( int cacheField, CharBuffer value );

    public boolean requiresLabels();

    public void start(int dataFields);

    /**
     * Starts with the field names and, where wantsValueFormats, the number format of each field.
     */
    public void start( CharBuffer fieldNames[], ValueFormat valueFormats[] );

    public void startRow();

    public void startRow( CharBuffer rowLabel );

    public boolean wantsColLabels();

    public boolean wantsRowLabels();

    public boolean wantsValueFormats();
}
