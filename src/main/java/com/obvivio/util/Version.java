package com.obvivio.util;

/**
 * The version of the Java runtime, packed as major, minor and micro version and update number,
 * a byte each from the highest: 1.4.2_05 is 0x01040205, and 17.0.15 is 0x11000f00.
 */
public class Version
{
	private static final int s_jdkVersion = parse( System.getProperty( "java.version", "" ) );

	public static int getJDKVersion( )
	{
		return s_jdkVersion;
	}

	public static boolean isJava2orBetter( )
	{
		return s_jdkVersion >= 0x01020000;
	}

	public static boolean isJava1dot3orBetter( )
	{
		return s_jdkVersion >= 0x01030000;
	}

	public static boolean isJava1dot4orBetter( )
	{
		return s_jdkVersion >= 0x01040000;
	}

	/**
	 * The first four runs of digits of the version string; a missing one counts as 0, and each is
	 * held to a byte.
	 */
	static int parse( String version )
	{
		int packed = 0;
		String[] parts = version.split( "\\D+" );
		int taken = 0;
		for( int i = 0; i < parts.length && taken < 4; i++ )
		{
			if( parts[i].length( ) == 0 )
				continue;
			int n = java.lang.Math.min( Integer.parseInt( parts[i] ), 0xFF );
			packed |= n << ( 8 * ( 3 - taken ) );
			taken++;
		}
		return packed;
	}
}
