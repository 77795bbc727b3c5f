package com.f1j.data.query;

import com.obvivio.util.DataType;
import com.f1j.util.Copyable;
import com.f1j.util.F1Exception;

/** Parameters associated with a query to a database.
 */
public interface OdaParameter<T extends OdaParameter<T>> 
    extends Copyable<T, T>
{
    /** The index of this parameter in a parameterized query. */
    public int getIndex();
    
    /** The name of this parameter. */
    public String getName();
    
    /** The definition of the input parameter.*/    
    public QueryInput getInput();
       
    /** The definition of the output parameter.*/
    public QueryOutput getOutput();

    /**
     * Replaces the input definition. hasValue and getValue read from it, so setting null clears
     * the value.
     */
    public void setInput(QueryInput input);
    
    /**
     * Replaces the output definition that release and copy act on.
     */
    public void setOutput(QueryOutput output);

    /** Determines if data is associated with this parameter.*/
    public boolean hasValue();
    
    /** Gets the current value of this parameter.*/
    public String getValue() throws F1Exception;

    /**
     * The data type used for this parameter's value.
     */
    public DataType getType();

    /** Return whether this parameter is exported by the ultimate source (ODA). */
    public boolean isExported();
}
