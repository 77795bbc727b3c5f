package com.f1j.data.source;

import com.f1j.def.Definition;

/**
 * The definition of a data source: what a source of a given type needs to connect to its data,
 * under the data source's name.
 */
public interface DataSourceDef extends Definition
{
   public String getName();

   public void setName(String name);
}
