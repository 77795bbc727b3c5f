/*
 * Gives selection-list pairs value equality over both name and value, so equality-based
 * collections treat two pairs with the same fields as one entry. hashCode adds the field hashes
 * with null counting as 0, which keeps it consistent with equals. Only instances of this subclass
 * compare equal, so a base NameValuePair with the same fields does not.
 */
package com.obvivio.reportapi.engine.ess;

public class NameValuePair
extends com.obvivio.reportapi.engine.NameValuePair
{
	public NameValuePair()
	{
		super();
	}

	public NameValuePair(
		String _name,
		String _value)
	{
		super(_name, _value);
	}

	/**
	 * Swapping name and value gives the same hash, but equals still separates such pairs.
	 */
	public int hashCode()
	{
		int hashCode = 0;

		if( name != null )
			hashCode += name.hashCode();
		if( value != null )
			hashCode += value.hashCode();

		return hashCode;
	}

	public boolean equals(
		Object obj)
	{
		// Each null field matches only a null field on the other pair, and a non-null field is
		// compared with String equals.
		if( obj instanceof com.obvivio.reportapi.engine.ess.NameValuePair )
		{
			com.obvivio.reportapi.engine.ess.NameValuePair rhs =
				(com.obvivio.reportapi.engine.ess.NameValuePair)obj;

			if( name == null )
			{
				if( value == null )
					return rhs.name == null && rhs.value == null;
				else
					return rhs.name == null && value.equals(rhs.value);
			}
			else
			{
				if( value == null )
					return name.equals(rhs.name) && rhs.value == null;
				else
					return name.equals(rhs.name) && value.equals(rhs.value);
			}

		}

		return false;
	}
}
