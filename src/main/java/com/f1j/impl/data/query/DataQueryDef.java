/*
 * Self-typed definition contract for data queries, adding only name lookup.
 */
package com.f1j.impl.data.query;

import com.f1j.impl.def.Definition;

public interface DataQueryDef<T extends DataQueryDef<T>> extends Definition<T>
{
   public String getName();
}
