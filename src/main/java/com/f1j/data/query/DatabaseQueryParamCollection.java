package com.f1j.data.query;

import com.f1j.util.F1Exception;

//  The parameters of a database query, by index or, for named parameters, by name.
//
//  @see DatabaseQueryParamCollectionImpl

public interface DatabaseQueryParamCollection
{
// ---------------------------- Public ----------------------------

	// Add an input parameter. The flags are those of ParameterFlags.
	public void addInputParameter(int nIndex, int nType, String sValue) throws F1Exception;
	public void addInputParameter(int nIndex, int nType, String sValue, String sParamName) throws F1Exception;
	public void addInputParameter(int nIndex, int nParamFlags, int nType, String sValue, String sColumn) throws F1Exception;
	public void addInputParameter(int nIndex, int nParamFlags, int nType, String sValue, String sColumn, String sParamDefinedName) throws F1Exception;

	// Number of input and output parameters.
	public int getInputParameterCount();
	public int getOutputParameterCount();

	// Find a parameter by name or by index.
	public DatabaseQueryParameter getNamedParameter(String sName);
	public DatabaseQueryParameter getParameter(int nIndex);

	// All the parameters, in order.
	public DatabaseQueryParameter[] get();

	// Remove a parameter by index or by name.
	public void removeParameter(int Index);
	public void removeParameter(String Name);

	// Remove all the parameters.
	public void clear();

	// The output parameter.
	public void setOutputParameterInfo(int nIndex, int actionType);
	public void setOutputParameterInfo(int nIndex, int actionType, String name);
	public DatabaseQueryParameter getOutputParameter();
	public void clearOutputParameterInfo();

	// Which parameters there are.
	public boolean isContainsInputParameters();
	public boolean isContainsOutputParameters();
	public boolean isContainsOutputParameter();
	public boolean isParameterUsed(String sParamName);
	public boolean isParameterRequired(String sParamName);
}
