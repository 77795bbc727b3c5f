/*
 * Read-write access to a definition's raw custom property map.
 */
package com.f1j.impl.def;

import java.util.HashMap;

public interface RWDefinition
{
   public HashMap<String,String> getCustomProperties();
   public void setCustomProperties(HashMap<String,String> customProperty);
}
