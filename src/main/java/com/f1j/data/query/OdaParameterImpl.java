package com.f1j.data.query;

import com.obvivio.data.oda.OdaParam;
import com.obvivio.util.DataType;
import com.obvivio.util.PropertiesHelper;
import com.obvivio.util.UnmodifiableMap;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;

import java.util.Properties;

/** Implements DataQuery's representation of parameters associated with a query to a database.
 */
public abstract class OdaParameterImpl<T extends OdaParameterImpl<T>> 
    extends CopyableImpl<T>
    implements OdaParameter<T>
{
    /** Creates a parameter that can be use in a query to a data source.*/
    public OdaParameterImpl(Properties attributes, QueryInput input, QueryOutput output, boolean isExported)
    {
        // Wrap the properties in an unmodifiable map wrapper to guarantee that changes will not be made after this point.
        m_attributes = PropertiesHelper.getUnmodifiableMapFromProperties(attributes);

        // Input and output are stored as given, not cloned. Only the attributes are wrapped.
        this.m_input = input;
        this.m_output = output;
        this.m_isExported = isExported;
    }

    /**
     * Leaves the fields unset; copy fills in input, output and attributes.
     */
    public OdaParameterImpl(OdaParameterImpl source, CopyInfo cp) 
    {
        super(source, cp);
    }

    // releases the input and output from the data query
    public void release(DataQuery dq)
    {
        // Each side is released only when it is present, so a pure input or pure output parameter
        // is fine.
        if (m_input != null)
            m_input.release(dq);
        if (m_output != null)
            m_output.release(dq);
    }

    /** The index of this parameter in a parameterized query. */
    public abstract int getIndex();
    
    /** The name of this parameter. */
    public abstract String getName();
    
    /** The definition of the input parameter.*/    
    public QueryInput getInput()
    {
        return m_input;
    }
       
    /** The definition of the output parameter.*/
    public QueryOutput getOutput()
    {
        return m_output;
    }

    public void setInput(QueryInput input)
    {
        m_input = input;
    }

    public void setOutput(QueryOutput output)
    {
        m_output = output;
    }
    
   /** Determines if data is associated with this parameter.*/
    public boolean hasValue() {return m_input != null && m_input.hasValue();}
    
    /** Gets the current value of this parameter.*/
    public String getValue() throws F1Exception
    {
        // Without an input there is no value, and null is returned.
        return m_input != null ? m_input.getString() : null;
    }
    
    /** The mode of this parameter. */
    public abstract OdaParam.Mode getMode();
    
    /** How the value is nullablility determined. */
    public abstract OdaParam.Nullable getNullable();
    
    /** The Multiview type of this parameter. */
    public abstract DataType getType();

    /** The native type as understood by the driver and data source. */
    public abstract String getTypeName();

    /** The numeric precision of this parameter */
    public abstract int getPrecision();

    /** The numeric scale of this parameter. */
    public abstract int getScale();

    public String getDefaultValue()
    {
        // Prefers "defaultScalarValue" and falls back to the first list entry. For example,
        // attributes {defaultValues.values;0=5} give "5", and null is returned if neither key is
        // set.
        return m_attributes.get("defaultScalarValue") == null ? 
        						m_attributes.get("defaultValues.values;0") :
        						m_attributes.get("defaultScalarValue");
    }

    /** Return whether this parameter is exported by the ultimate source (ODA). */
    public boolean isExported()
    {
        return m_isExported;
    }

    /**
     * Builds a new Properties each time, so edits to it never reach this parameter.
     */
    public Properties getAttributes() {return PropertiesHelper.getPropertiesFromMap(m_attributes);}

	public void copy(T src, CopyInfo cp) 
	{
		// Input and output are cloned for each copy. The attributes map is shared because it
		// cannot be modified.
		m_input = Helpers.clone(src.m_input, cp);
		m_output = Helpers.clone(src.m_output, cp);

        m_attributes = src.m_attributes; // Immutable
        m_isExported = src.m_isExported;

        // The base class copy runs after these fields are set.
        super.copy(src, cp);
        
	}
	
    protected QueryInput m_input;
    protected QueryOutput m_output;
    //immutable aspects
    protected UnmodifiableMap<String, String> m_attributes;
    protected boolean m_isExported;
}
