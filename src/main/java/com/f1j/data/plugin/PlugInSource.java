package com.f1j.data.plugin;

/**
 * The data source a data plug-in makes. Its settings are saved with the book as bytes that only
 * it reads.
 */
public interface PlugInSource
{
    /**
     * Returns the name of the kind of source, as shown in the designer.
     */
    public String getTypeString();

    /**
     * Returns a line that tells the settings of the source, as shown in the designer.
     */
    public String getDetailString();

    /**
     * Returns the settings of the source, to be saved with the book; null for none.
     */
    public byte[] write() throws Exception;

    /**
     * Sets the source from settings write gave; null for none.
     */
    public void read(byte[] settings) throws Exception;
}
