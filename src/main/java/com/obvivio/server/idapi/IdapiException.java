/*
 * An exception whose message is looked up in the Resources string table by resource id. Zero to
 * three substitution values fill the %1, %2 and %3 markers in that string.
 */
package com.obvivio.server.idapi;

import com.f1j.util.Group;

public class IdapiException extends Exception
{
	public IdapiException(int id) 
	{
		super(Resources.lockAndGetResources(new Group(), 1415342).getString(id));
	}
	
	/**
	 * Values are placed in argument order, so each caller must follow the marker order of the
	 * chosen string, e.g. server name for %1 and port for %2.
	 */
	public IdapiException(int id, String substitution) 
	{
		super(Resources.lockAndGetResources(new Group(), 1415342).formatString(id, substitution));
	}
	
	public IdapiException(int id, String substitution1, String substitution2) 
	{
		super(Resources.lockAndGetResources(new Group(), 1415342).formatString(id, substitution1, substitution2));
	}
	
	public IdapiException(int id, String substitution1, String substitution2, String substitution3) 
	{
		super(Resources.lockAndGetResources(new Group(), 1415342).formatString(id, substitution1, substitution2, substitution3));
	}
}
