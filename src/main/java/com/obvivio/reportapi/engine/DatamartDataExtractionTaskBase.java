/*
 * Stores the parameters of a datamart extraction so that a subclass can act on them: data object
 * and its type, query definition, columns, filters, sort order, row window, distinct flag, return
 * and job types, format options, formatters and output stream. Setters keep the given references
 * without copying, so arrays and maps passed in stay shared with the caller. extractedData and
 * resultSets are only read back through getters and stay null unless a subclass assigns them.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.enginemanager.JREMException;

import java.io.OutputStream;
import java.util.Map;

/**
 * this class is the base of data extraction task  
 *  
 */
public abstract class DatamartDataExtractionTaskBase extends ReportDocumentOperationTask
		implements IDatamartDataExtractionTask {
	protected Object[] resultSets = null;
	/**
	 * Boxed, so it stays null, as distinct from any number, until setMaxRows is called; startRow
	 * works the same way with setStartRow.
	 */
	protected Integer maxRows;
	protected Integer startRow;
	protected Object extractedData = null;
	protected int jobType;
	protected int returnType;
	protected Object query;
	protected String[] columns;
	protected String dataObject;	
	protected FilterCondition[] filterConditionList;
	protected SortCriteria[] sortCriteriaList;
	protected boolean distinct = false;
	
	protected Map options = null;
	protected OutputStream outputStream = null;
	protected boolean ownOutputStream = false;
	/**
	 * Starts at 1 rather than 0, so a task whose setExtractionDataSourceType is never called still
	 * holds 1.
	 */
	protected int dataExtrationSourceType = 1;
	protected Map columnFormatter = null;
	protected String dataObjectType;
	protected boolean isExtractCubeData = false;
	public DatamartDataExtractionTaskBase( IReportEngine engine )
	{
		super( engine, 19 );
	}
	public Object[] getResultSetMetaData( )
	{
		return this.resultSets;
	}
	
	public void doTask( ) throws JREMException
	{
		
	}
	
	public String dumpTask( )
	{
		// line seperator
		String lineSp = System.getProperty( "line.separator" );

		// Returns an empty string without a report file; otherwise only the file info and the
		// general task info go into the summary, and none of the extraction settings do.
		if( reportFile == null )
			return "";

		return reportFile.getFileInfo( ) + lineSp + dumpTaskGeneralInfo( ); 
		
	}

	/**
	 * @return the extracted data
	 */
	public Object getExractedData( )
	{
		return this.extractedData;
	}

	public void setMaxRows( Integer maxRows )
	{
		this.maxRows = maxRows;
	}

	public void setStartRow( Integer startRow )
	{
		this.startRow = startRow;
	}
	
	public void setJobType( int jobType )
	{
		this.jobType = jobType;
	}
	
	public void setQueryDefinition( Object query )
	{
		this.query = query;
	}

	public void setColumns( String[] columns )
	{
		this.columns = columns;
	}

	/**
	 * Sets the name and its type together, so this class offers no way to set one without the
	 * other.
	 */
	public void setDataObject( String dataObject, String dataObjectType )
	{
		this.dataObject = dataObject;
		this.dataObjectType = dataObjectType;
	}

	public void setDistinctValuesOnly( boolean distinct )
	{
		this.distinct = distinct;
	}
	
	public void setFilter( FilterCondition[] filterConditionList )
	{
		this.filterConditionList = filterConditionList;
	}

	public void setSortCriteria( SortCriteria[] sortCriteriaList )
	{
		this.sortCriteriaList = sortCriteriaList;
	}
	
	/**
	 * Sets the format extraction options for the task.
	 */
	public void setExtarctionOptions( Map formatOption )
	{
		this.options = formatOption;
	}

	/**
	 * Sets the output stream for the extracted data and whether the task
	 * owns that stream.
	 */
	public void setOutputStream( OutputStream outputStream, 
								 boolean ownOutputStream)
	{
		this.outputStream = outputStream;
		this.ownOutputStream = ownOutputStream;
	}

	/**
	 * Sets the output stream for the source data service provider to place 
	 * extracted data. The caller is responsible for closing the stream.
	 */
	public void setOutputStream (  OutputStream outputStream )
	{
		setOutputStream( outputStream, false );
	}
	
	public void setDataReturnType( int returnType )
	{
		this.returnType = returnType;
	}

	public void setIsCubeDataExtraction( boolean isExtractCubeData )
	{
		this.isExtractCubeData = isExtractCubeData;
	}

	public void setExtractionDataSourceType( int dataExtrationSourceType )
	{
		this.dataExtrationSourceType = dataExtrationSourceType;
	}

	public void setFomatter(Map formatter)
	{
		this.columnFormatter = formatter;
	}

	
}
