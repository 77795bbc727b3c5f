/*
 * Orders name/value pairs by value, then by name, with a null value or null name sorting before
 * any non-null one.
 */
package com.obvivio.util;

public abstract class NameValue implements Comparable<NameValue>
{

	
	public abstract String getValue( );
	public abstract String getName( );
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo( NameValue o )
	{
		int rc = 0;
		
		if( getValue() == null && o.getValue( ) != null )
		{
			rc = -1;
		}
		else if( o.getValue() == null && getValue( ) != null )
		{
			rc = 1;
		}
		else if( getValue() == null && o.getValue() == null )
		{
			rc = 0;
		}
		else
		{
			rc = getValue( ).compareTo( o.getValue( ) );
		}
		
		// The name decides only when the values tie, including both values null. Values null and
		// "a" give -1 without the names being looked at.
		if( rc == 0 )
		{
			if( getName() == null && o.getName( ) != null )
			{
				rc = -1;
			}
			else if( o.getName() == null && getName( ) != null )
			{
				rc = 1;
			}
			else if( getName() == null && o.getName() == null )
			{
				rc = 0;
			}
			else
			{
				rc = getName( ).compareTo( o.getName( ) );
			}
		}

		return rc;
	}
	
}
