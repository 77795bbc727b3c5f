package com.obvivio.reportapi.engine;

/**
 * Service of the server that collects usage data.
 */
public interface IMonitorService
{
	/**
	 * @param key the kind of data
	 * @param value the data
	 */
	public void update( String key, String value );
}
