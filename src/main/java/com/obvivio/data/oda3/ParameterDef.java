/*
 * Holds one parameter definition: its name, its in/out mode and two read-only attribute maps,
 * basic and input, keyed by the names Oda3XPathEvaluator builds. Lookups try the basic map first
 * and fall back to the input map; the default value comes only from the input map.
 */
package com.obvivio.data.oda3;

import com.obvivio.util.PropertiesHelper;
import com.obvivio.util.UnmodifiableMap;

import java.util.Map;
import java.util.Properties;

/**
 * Holds the parameter name and attributes in Maps.
 * This class is immutable.
 */

public class ParameterDef {

    // Basic design
    public static final String DEFAULT_VALUE = "defaultScalarValue"; //$NON-NLS-1$
    /**
     * Matches the key Oda3XPathEvaluator makes for the first child element of a complex element:
     * child name, dot, grandchild name, semicolon, index 0.
     */
    public static final String DEFAULT_FIRST_MULTIVALUE = "defaultValues.values;0"; //$NON-NLS-1$
    public static final String GROUP = "Group"; //$NON-NLS-1$
    public static final String IS_REQUIRED = "IsRequired"; //$NON-NLS-1$
    public static final String IS_PASSWORD = "IsPassword"; //$NON-NLS-1$
    public static final String IS_HIDDEN = "IsHidden"; //$NON-NLS-1$
    public static final String SELECT_VALUE_LIST = "SelectValueList"; //$NON-NLS-1$
    public static final String RECORD_DEFINITION = "RecordDefinition"; //$NON-NLS-1$
    // Used for parameters with dynamic values
    public static final String DYNAMIC_CONDITION = "DynamicCondition"; //$NON-NLS-1$
    public static final String DYNAMIC_VALUE_LIST = "DynamicValueList"; //$NON-NLS-1$

    /** Name of the parameter */
    private final String m_name;

    /** Whether the parameter is an IN or OUT parameter */
    private final String m_inputOutput;

    /** Parameter's basic attributes */
    private final UnmodifiableMap<String, String> m_attributes;

    /** Parameter Input attributes */
    private final UnmodifiableMap<String, String> m_inputAttributes;

    /**
     * Builds the maps from Properties through PropertiesHelper, for callers holding attributes in
     * that form.
     */
    public ParameterDef( String name, String inputOutput, Properties attributes, Properties inputAttributes ) {
	m_name = name;
	m_inputOutput = inputOutput;
	m_attributes = PropertiesHelper.getUnmodifiableMapFromProperties( attributes );
	m_inputAttributes = PropertiesHelper.getUnmodifiableMapFromProperties( inputAttributes );
    }

    public ParameterDef( String name, String inputOutput, Map<String, String> attributes, Map<String, String> inputAttributes ) {
	m_name = name;
	m_inputOutput = inputOutput;
	m_attributes = new UnmodifiableMap<String, String>( attributes );
	m_inputAttributes = new UnmodifiableMap<String, String>( inputAttributes );
    }

    public String getName( ) { return m_name; }

    /**
     * A key found in the basic attributes hides the same key in the input attributes; the result
     * is null if neither has it.
     */
    public String getAttribute( String attributeName ) {
	String value = m_attributes.get( attributeName );
	if (value == null) {
		value = m_inputAttributes.get(attributeName);
	}
	return value;
    }

    public boolean getBooleanAttribute( String attributeName ) {
	String value = getAttribute( attributeName );
	// Missing attributes read as false, and Boolean.valueOf gives true only for "true" in any
	// letter case, so "yes" or "1" also give false.
	return (value != null) ? Boolean.valueOf( value ).booleanValue( ) : false;
    }

    public String getInputOutput( ) { return m_inputOutput; }

    public Properties getBasicAttributes() {
    	return PropertiesHelper.getPropertiesFromMap(m_attributes);
    }

    public Properties getInputAttributes() {
    	return PropertiesHelper.getPropertiesFromMap(m_inputAttributes);
    }

    /**
     * Prefers the scalar default; when that key is absent, returns the first of the multiple
     * default values, or null if neither key exists.
     */
    public String getDefaultValue() {
		return (m_inputAttributes.containsKey(DEFAULT_VALUE)) ? m_inputAttributes.get(DEFAULT_VALUE)
																					: m_inputAttributes.get(DEFAULT_FIRST_MULTIVALUE);
    }

}
