package com.f1j.ss.styles;

import com.f1j.util.RWIndexedSetElement;

/**
 * Interface to manipulate an individual entry in the differential 
 * format table in the stylesheet.
 */
public interface RWDifferentialFormat extends RWIndexedSetElement {
    /**
     * Sets an unsupported property for this differential format.
     * @param property the property to set
     * @param value the property value
     */
    public void setProperty(DifferentialProperty property, Object value);
    
    /**
     * Sets a property for this differential format. The property will only
     * be set if {@code oldValue == getProperty(property, oldValue.getClass())}.
     * @param <T> the property type
     * @param property the property to set
     * @param oldValue the value of the property to be replaced
     * @param newValue the new property value
     */
    public <T> void setProperty(DifferentialProperty property, T oldValue, T newValue);

    /**
     * Gets a property for this differential format. 
     * @param <T> the property type
     * @param property the property to get
     * @param cls the java class specifying the property type
     * @return the property value, or {@code null} if the property is not applied
     */
    public <T> T getProperty(DifferentialProperty property, Class<T> cls);
    
    /**
     * Tests for the application of a particular property in the format. 
     * The value of the property is not examined.
     * @param property the property to check
     * @return {@code true} if the property is applied in the format
     */
    public boolean appliesProperty(DifferentialProperty property);
    
    /**
     * Query if any properties of this format are applied. 
     * @return {@code true} if any properties of this format are applied
     */
    public boolean appliesAnyProperty();
}
