/*
 * Declares what a design model offers: parameter references, external parameters, defined names, a
 * description and editable Properties, plus hooks to invoke a builder, commit and show property
 * editing.
 */
package com.f1j.impl.data.oda;

import com.f1j.data.jdbc.querydef.ExternalParameter;

import java.util.List;
import java.util.Properties;

public interface OdaDesignModel 
{
    public List<OdaParameterValue> getParameterRefs();
    public List<ExternalParameter> getExternalParameters();
    public List<String> getDefinedNames();
    public String getDescription();
    public boolean invokeBuilder() throws Exception;
    public void commit() throws Exception;
    public Properties getProperties();
    public void setProperties(Properties properties);
    public boolean showEditProperties();
}
