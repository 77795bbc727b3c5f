/*
 * Singleton sentinel for null. It equals itself, null, and any object whose toString is the marker
 * string.
 */
package com.obvivio.util;

public class Null {
	
	private static final Null INSTANCE = new Null();
	private static final String NULL_VALUE = "$AC_NULL$";
	
	private Null( ) {
		
	}
	
	public String toString( ) {
		return NULL_VALUE;
	}
	
	public boolean equals( Object o ) {
		return o == this || o == null || NULL_VALUE.equals( o.toString( ) );
	}
	
	public static Object get( Object o )
	{
		return o == null ? INSTANCE : o;
	}
	
	public static String getString( Object o )
	{
		// Null and the sentinel both map to the marker string; other objects use their own
		// toString.
		return INSTANCE.equals( o ) ? NULL_VALUE : o.toString( );
	}
}
