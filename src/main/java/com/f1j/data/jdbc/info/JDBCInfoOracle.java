/*
 * Adjusts JDBCInfoImpl for Oracle: it reports one empty-named catalog with catalog support off,
 * packages and named result sets on, SQL built with begin/end blocks and := instead of a call
 * statement, and quotes required for lower-case names. It also recognises REF CURSOR output
 * parameters and rewrites slashes in search patterns.
 */
package com.f1j.data.jdbc.info;

import com.f1j.util.StringHelpers;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class JDBCInfoOracle extends JDBCInfoImpl
{
	/********************************************
	 *
	 * Constructor
	 *
	 * @param connection
	 *
	 *******************************************/
	public JDBCInfoOracle(Connection connection)
	{
		super( connection );
	}
	
	
	/********************************************
	 *
	 * Return a new CatalogInfo object.
	 * Oracle has no table catalogs, so return the empty string one.
	 *
	 * @see com.f1j.data.jdbc.info.JDBCInfoImpl#getCatalogs()
	 *
	 *******************************************/
	public CatalogInfo[] getCatalogs() throws SQLException
	{
		// A fresh one-element array on each call, so code that walks catalogs still visits exactly
		// one entry.
		return new CatalogInfo[] { new CatalogInfoImpl( "" )};
	}
	
	
	/**
	 * True only for an out, in-out, return or result parameter whose type is Types.OTHER and whose
	 * type name equals REF CURSOR ignoring case; an IN parameter of that type gives false.
	 */
	boolean isCursorType(int parameterType, int sqlType, String sqlTypeName)
	{
		boolean isOutputType = parameterType == DatabaseMetaData.procedureColumnOut  ||
							   parameterType == DatabaseMetaData.procedureColumnInOut  ||
							   parameterType == DatabaseMetaData.procedureColumnReturn  ||
							   parameterType == DatabaseMetaData.procedureColumnResult;
		return (
				isOutputType &&
				sqlType == java.sql.Types.OTHER &&
				StringHelpers.equalsIgnoreCase( sqlTypeName, "REF CURSOR",true));
	}


	public boolean usesSQLDateOrTime()
	{
		return false;
	}

	public boolean requiresQuotesForLowerCase()
	{
		return true;
	}

	public boolean supportsPackages()
	{
		return true;
	}

	public boolean supportsCatalogs()
	{
		return false;
	}
	
	public boolean usesBeginAndEndTagsInSQL()
	{
		return true;
	}

	public boolean usesColonEqualsInSQL()
	{
		return true;
	}

	public boolean usesCallStatementInSQL()
	{
		// Oracle uses begin -> end blocks instead of a call statement.
		return false;
	}


	public boolean supportsNamedResultSets()
	{
		return true;
	}
	
	
	/**
	 * Doubles each slash followed by a character other than _ or %: A/B becomes A//B, A/_B is
	 * unchanged, and a slash at the very end is not matched. A null pattern throws at indexOf.
	 */
	protected String scrubSearchPattern(String searchPattern)
	{
		if (-1 == searchPattern.indexOf('/') ) { return searchPattern; }
		
        Pattern pattern = Pattern.compile("(/[^_%])");
        Matcher matcher = pattern.matcher(searchPattern);
        
        StringBuffer sb = null;
        boolean result = false;
        while (matcher.find())
        {
        	result = true;
        	if (null == sb) { sb = new StringBuffer();}
        	matcher.appendReplacement(sb, "/$1");
        }

        if (result)
        {
        	// Add the last segment of input to the StringBuffer
        	matcher.appendTail(sb);
        	searchPattern = sb.toString();
        }


		return searchPattern;
	}
}
