/*
 * Self-typed data source definition with a name and a change-reporting name setter.
 */
package com.f1j.impl.data.source;

import com.f1j.impl.def.Definition;

public interface DataSourceDef<T extends DataSourceDef<T>> extends Definition<T>
{
   public String getName();
   public boolean setName(String name);
}
