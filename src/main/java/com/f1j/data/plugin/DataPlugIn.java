package com.f1j.data.plugin;

import java.util.Locale;

/**
 * A data plug-in: a kind of data source that is not built in, which a plug-in jar (listed in
 * its plugin.xml) adds. A book's plug-in data source gets its source from the plug-in.
 */
public interface DataPlugIn
{
    /**
     * Returns the name of the kind of data source, in the given locale.
     */
    public String getPlugInName(Locale locale);

    /**
     * Returns a new, empty source of this kind.
     */
    public PlugInSource createPlugInSource();
}
