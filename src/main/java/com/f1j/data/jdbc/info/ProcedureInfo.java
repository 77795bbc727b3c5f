package com.f1j.data.jdbc.info;

public interface ProcedureInfo
{
	String getName();
	
	String getQualifiedName();
	
	PackageInfo getPackage();
	
	short getType();
	
	String getRemarks();
	
	/**
	 * Distinguishes overloads that share one name.
	 */
	public int getOverloadVersion();

	/**
	 * Return whether this procedure has a return value
	 * @return whether this procedure has a return value
	 */
	boolean hasReturnType();

	/**
	 * Return how many parameters this procedure has
	 * @return number of parameters
	 */
	int getParameterCount();

	/**
	 * The implementation returns the same text as toString.
	 */
	String getSignature();
}
