/*
 * Describes one input field as a plain holder with getters and setters: name, display name, help
 * text, data type, default value, control type, a list of selectable name/value entries and
 * several yes/no flags. The flags are Boolean objects that stay null until their setter runs, so a
 * caller can tell a flag that was never set apart from one set to false.
 */
package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The object presentation of a field
 *  
 */
public class FieldDefinition 
{
    protected String name = null;
    protected String displayName = null;
	protected String helpText = null;
	protected int dataType = 0;
    protected Boolean isHidden = null;
    protected String defaultValue = null;
    protected Boolean isDefaultValueNull = null;
    protected Boolean allowEmtpyValue = null;
    protected Boolean allowNullValue = null;
    protected Boolean isRequired = null;
    protected ArrayList selectNameValueList = null;
    protected int controlType = 0;

	public FieldDefinition()
	{
		
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}
    
    public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(String value) {
		this.displayName = value;
	}
	
	public String getHelpText() {
		return this.helpText;
	}
	
	public void setHelpText(String value) {
		this.helpText = value;
	}

	public int getDataType() {
		return this.dataType;
	}

	public void setDataType(int value) {
		this.dataType = value;
	}

    public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String value) {
		this.defaultValue = value;
   	}

    public Boolean getIsDefaultValueNull() {
 		return this.isDefaultValueNull;
 	}

 	/**
 	 * Takes a primitive, so once this is called the flag can no longer be set back to null.
 	 */
 	public void setIsDefaultValueNull(boolean value) {
 	    this.isDefaultValueNull = new Boolean(value);
    }
 	
    public Boolean getAllowEmtpyValue() {
 		return this.allowEmtpyValue;
 	}

 	public void setAllowEmptyValue(boolean value) {
 	    this.allowEmtpyValue = new Boolean(value);
    }

    public Boolean getAllowNullValue() {
		return this.allowNullValue;
	}

	public void setAllowNullValue(boolean value) {
	    this.allowNullValue = new Boolean(value);
   }
    	
    public Boolean getIsHidden() {
		return this.isHidden;
	}

	public void setIsHidden(boolean value) {
	    this.isHidden = new Boolean(value);
    }

    public Boolean getIsRequired() {
		return this.isRequired;
	}

	public void setIsRequired(boolean value) {
	    this.isRequired = new Boolean(value);
    }
    
	/**
	 * Returns the stored list itself, so changes made by the caller alter this definition; it is
	 * null only before setSelectNameValueList has been called.
	 */
	public List getSelectNameValueList() {
		return this.selectNameValueList;
	}

	public void setSelectNameValueList(List value) {
		// Copies the given list so that later changes to the caller's list do not show through; a
		// null argument yields an empty list rather than null.
		if(value != null)
			this.selectNameValueList = new ArrayList(value);
		else
			this.selectNameValueList = new ArrayList();
   	}

	public int getControlType() {
		return this.controlType;
	}

	public void setControlType(int value) {
		this.controlType = value;
    }
}
