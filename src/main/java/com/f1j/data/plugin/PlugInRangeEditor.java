package com.f1j.data.plugin;

/**
 * The editor a data plug-in gives for the data ranges that show the data of its queries.
 */
public interface PlugInRangeEditor
{
}
