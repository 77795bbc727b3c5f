/*
 * Static helpers over a book's report parameter collection. They look up a parameter by its name
 * or its ODA name, and pick a free name for a new ODA-bound parameter, renaming clashing
 * parameters as they go. They also copy server authentication and request ids, and a local server
 * URI, from well-known report parameters into the given property sets.
 */
package com.f1j.impl.data.oda;

import com.f1j.ss.BookImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.report.ReportParameterImpl;
import com.f1j.util.StringHelpers;

import java.util.Properties;

public class OdaUtils 
{

	  /**
	   * Each parameter whose ODA name matches is renamed by changeODAName, with the flags choosing
	   * which prefixes are applied; non-matching parameters are left alone.
	   */
	  public static void fixParameterNames( ReportParameterCollection paramCollection, String oda1Name,
					  boolean useDataSourceName, boolean useDataSetName )
	  {
	    ReportParameter[] array = paramCollection.get();
	    for ( int i = 0; i < array.length; i++ )
	    {
	      ReportParameterImpl parameter = array[i].getImpl();
	      if ( parameter.isODAMatch( oda1Name ) )
	      {
	        parameter.changeODAName( useDataSourceName, useDataSetName );
	      }
	    }
	  }

	  public static ReportParameter findReportParameter( ReportParameterCollection paramCollection, String odaName )
	  {
	    // direct find the parameter via name
	    ReportParameter reportParam = paramCollection.findParameter( odaName );
	    if ( reportParam != null )
	    {
	      return reportParam;
	    }

	    // search via ODA name attribute; only the first parameter
	    // with a matching ODA name is returned
	    ReportParameter[] array = paramCollection.get();
	    // Reached only when no parameter has odaName as its name; the array order decides which
	    // match wins.
	    for ( int i = 0; i < array.length; i++ )
	    {
	      ReportParameterImpl rp = array[i].getImpl();
	      if ( rp.isODAMatch( odaName ) )
	      {
	        return array[i];
	      }
	    }

	    return null;
	  }
	  
      /**
       * Tries odaName, then dsName_odaName, then dsrcName_dsName_odaName. For example, with
       * odaName "id", dataset "Orders" and source "Db", the candidates are "id", "Orders_id" and
       * "Db_Orders_id".
       */
      public static String getParameterName(ReportParameterCollection paramCollection, String odaName, String dsName, String dsrcName)
      {
        if (findReportParameter( paramCollection, odaName) == null)
        {
          return odaName;
        }

        // Use:
        // - pref#2: DataSet name + '_' + Param Name
        // - pref#3: DataSource name + '_' + (DataSet Name + '_' + Param Name)
        String testName = dsName + '_' + odaName;

        // Consider existing parameter with same ODA name
        if (paramCollection.findParameter( testName) == null)
        {
          // Existing parameters bound to the same ODA name get the data set prefix first; the
          // lookup is then repeated because that rename may itself take testName.
          fixParameterNames( paramCollection, odaName, false, true );
          if (paramCollection.findParameter( testName) == null)
          {
            return testName;
          }
        }
        
        // Consider last resort
        testName =
          dsrcName + '_' + testName;
        if (paramCollection.findParameter( testName) == null)
        {
          fixParameterNames( paramCollection, odaName, true, true );
          if (paramCollection.findParameter( testName) == null)
          {
            return testName;
          }
        }
        
        // Returned even when this name is already taken.
        return testName;
      } 
        
      public static void setServerOdaProperties( BookImpl book, Properties serverProps, Properties requestProps )
      {
        // Boolean.valueOf yields false for a missing property, so none of the server values are
        // copied unless UseServerAuthId is set to "true".
        if (Boolean.valueOf(serverProps.getProperty("UseServerAuthId"))  )
        {
	        ReportParameterCollection reportParams = book.getReportParameterCollection();
            ReportParameter serverAuthTokenRP = reportParams.findParameter( "AC_SERVER_AUTH_ID" ); //$NON-NLS-1$
            ReportParameter reqIdRP = reportParams.findParameter( "AC_SERVER_REQ_ID" ); //$NON-NLS-1$
            // Both ids are written only when both parameters exist; a null formatted value becomes
            // an empty string.
            if ( serverAuthTokenRP != null && reqIdRP != null )
	        {
		        String authId = serverAuthTokenRP.getFormattedValue();
		        String reqId = reqIdRP.getFormattedValue();
	            
		        serverProps.setProperty( "ServerAuthId", authId != null ? authId : "" ); //$NON-NLS-1$ //$NON-NLS-2$
		        requestProps.setProperty( "ServerRequestId", reqId != null ? reqId : "" ); //$NON-NLS-1$ //$NON-NLS-2$
	        }
        	
            ReportParameter ipParam = reportParams.findParameter( "AC_SERVERSOAP_IPADDRESS" );
            ReportParameter portParam = reportParams.findParameter( "AC_SERVERSOAP_PORTNUMBER" );
            try
            {
            	String ip = StringHelpers.toNullIfPossible(ipParam != null ? ipParam.getFormattedValue() : null, true );
            	// If the port text does not parse as an integer, NumberFormatException skips the
            	// URI entirely.
            	int port = Integer.parseInt( StringHelpers.toNullIfPossible( portParam != null ? portParam.getFormattedValue() : null, true ));
            	
            	// Requires a non-null address and a positive port, e.g. port 0 sets nothing.
            	if ( ip != null && port > 0 )
            	{
            		serverProps.setProperty( "LocalServerUri", "http://" + ip + ":" + port);
            	}
            }
            catch( NumberFormatException ex )
            {
            }
        }
	  }
}
