/*
 * Holds the settings for a cube extraction run, so that a subclass can carry it out: columns,
 * filters, sort criteria, query, formatters, component and property maps and the target output
 * stream. Each setter only stores the reference it is given, with no copy or check. dumpTask reads
 * back the stored columns and maps to build a text summary of the task.
 */
package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.Map;

/**
 * This class defined the base cube data extraction task.
 * extract data in to specified outputstream
 *  
 */
public abstract class CubeExtractionTaskBase extends ReportDocumentOperationTask
        implements ICubeExtractionTask
{
    protected String[] columnNames = null;
    /**
     * No code in this class assigns the schema, so getResultSetSchema returns null unless a
     * subclass fills it in.
     */
    protected ResultSetMetaData resultSetSchema = null;
    protected OutputStream outputStream = null;
    
    protected Map component = null; 
    protected Map properties = null; 
    
    protected FilterCondition[] filterConditionList = null;
    protected SortCriteria[] sortCriteriaList = null;
    /**
     * Only records whether the stream was handed over with ownership; nothing in this class closes
     * or writes to the stream.
     */
    protected boolean ownOutputStream = false;
    protected Object query;
    protected Map columnFormatter = null;
    
    /**
     * @param engine the engine instance
     */
    public CubeExtractionTaskBase( IReportEngine engine )
    {
        // Passes the fixed code 15 to ReportDocumentOperationTask; the other constructor passes
        // the same code.
        super( engine, 15 );
    }

    /**
     * @param engine the engine instance
     */
    public CubeExtractionTaskBase( IReportEngine engine, boolean backward )
    {
        super( engine, 15, backward );
    }
    
    /**
     * {@inheritDoc}
     */
    public void setComponent( Map component )
    {
    	this.component = component;
    }


    /**
     * {@inheritDoc}
     */
    public void setProperties( Map properties )
    {
    	this.properties = properties;
    }

    /**
     * {@inheritDoc}
     */
    public void setColumns( String[] columnNames )
    {
    	this.columnNames = columnNames;
    }

    /**
     * {@inheritDoc}
     */ 
    public ResultSetMetaData getResultSetSchema( )
    {
    	return this.resultSetSchema;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setOutputStream(  java.io.OutputStream outputStream )
    {
    	// Delegates with false, so a stream set through this overload is recorded as not owned by
    	// the task.
    	setOutputStream( outputStream, false );
    }

    /**
     * {@inheritDoc}
     */
    public void setOutputStream(  java.io.OutputStream outputStream, 
    							  boolean ownOutputStream )
    {
    	this.outputStream = outputStream;
    	this.ownOutputStream = ownOutputStream;
    }

    /**
     * {@inheritDoc}
     */
    public void setFilter( FilterCondition[] filterConditionList )
    {
		this.filterConditionList = filterConditionList;
    }

    /**
     * {@inheritDoc}
     */
    public void setSortCriteria( SortCriteria[] sortCriteriaList )
    {
    	this.sortCriteriaList = sortCriteriaList;
    }
    
    /**
     * @return the object presentation of the task 
     */
    public String dumpTask( )
    {
    	// line seperator
    	String lineSp = System.getProperty( "line.separator" );
    	
    	String taskStr = ""; 

		String columnNamesStr = "";
    	// Builds a header line and then one name per line, with no separator after the last name;
    	// for columns A and B it gives the header and a line break, then A, a line break, then B.
    	if ( columnNames != null && columnNames.length > 0 ) {
    		columnNamesStr = "column Names length=" + columnNames.length 
    						 + lineSp; 
    		for ( int i=0; i<columnNames.length; i++) {
    			columnNamesStr += ( i > 0 ? lineSp : "" ) + columnNames[ i ];
    		}
    	}
    	
    	// Without a report file the summary is empty, even when columns were set.
    	if( reportFile == null )
    		return taskStr;

  
    	return ( reportFile.getFileInfo( ) + lineSp + dumpTaskGeneralInfo() + 
    			 lineSp + columnNamesStr + lineSp +
    			 "component:" +  dumpMapData( component ) + lineSp + 
    			 "properties:" + dumpMapData( properties ) 
    			 );
    }
    
    /**
     * {@inheritDoc}
     */
    public void setQuery(Object query)
    {
    	this.query = query;
    }

    public void setFomatter(Map formatter)
    {
    	this.columnFormatter = formatter;
    }
}
