package com.f1j.data.plugin;

/**
 * The parameters a book gives the data sources and data sets that read its data, such as the
 * report parameters.
 */
public interface ParameterCollection
{
}
