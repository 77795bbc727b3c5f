package com.f1j.def;

import java.util.Properties;

/**
 * The public view of a definition: whether it was changed, and its custom properties, the
 * string pairs an application may keep with it.
 */
public interface Definition
{
    /**
     * Tells whether the definition was changed since it was last saved.
     */
    boolean isModified();

    /**
     * Sets a custom property.
     * @throws UnsupportedOperationException if the definition keeps no custom properties
     * @throws NullPointerException if key is null
     */
    void setCustomProperty(String key, String value) throws UnsupportedOperationException, NullPointerException;

    /**
     * Returns a custom property, or defaultValue when it is not set.
     * @throws UnsupportedOperationException if the definition keeps no custom properties
     * @throws NullPointerException if key is null
     */
    String getCustomProperty(String key, String defaultValue) throws UnsupportedOperationException, NullPointerException;

    /**
     * Returns the custom properties whose keys match the regular expression filterExpr.
     */
    Properties getCustomProperties(String filterExpr);
}
