/*
 * Marker for read-write access to query definitions, adding no members.
 */
package com.f1j.impl.data.query;

import com.f1j.impl.def.RWDefinition;

public interface RWDataQueryDef extends RWDefinition
{
}
