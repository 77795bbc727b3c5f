package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.io.OutputStream;
import java.util.Properties;

/**
 * this class is the base of get report embeded components service  
 *  
 */
public abstract class GetEmbeddedComponentTaskBase extends ReportDocumentOperationTask 
				implements IGetEmbeddedComponentTask
{
    protected OutputStream output = null;
    protected ReportViewHandle handle = null;
    protected Properties properties = null;
    /**
     * Records whether the task, rather than the caller, owns the output stream. It defaults to
     * false.
     */
    protected boolean ownOutputStream = false;
    
	/**
	 * @param engine  the engine instance 
	 */
	public GetEmbeddedComponentTaskBase( IReportEngine engine )
	{
        super( engine, 7 );
	}

	/**
	 * @param engine  the engine instance 
	 */
	public GetEmbeddedComponentTaskBase( IReportEngine engine,
            							 boolean backward )
	{
        super( engine, 7, backward );
	}

	/**
	 * Sets the output stream for service provider to place the embedded object 
	 * content.
	 */
	public void setOutputStream(  OutputStream output )
	{
		// The one-argument form leaves ownership with the caller.
		setOutputStream( output, false );	
	}

	/**
	 * Sets the output stream for the embedded object content and whether
	 * the task owns that stream.
	 */
	public void setOutputStream(  OutputStream output, 
								  boolean ownOutputStream )
	{
	    this.output = output;
	    this.ownOutputStream = ownOutputStream;
	}

	/**
	 * Sets the view handle and the report file to which this embedded
	 * component belongs.
	 * @param handle the report view handle
	 * @param reportFile the report to which this embedded component belongs
	 */
	public void setViewHandle( ReportViewHandle handle,
							   IInputRepositoryFile reportFile ) 
	{
	    // Unlike setFile, this method assigns reportFile without calling setWorkingFolder.
	    this.handle = handle;
		this.reportFile = reportFile;
	}
	public void setFile( IInputRepositoryFile reportFile ) {
	    // The field is assigned first, and then setWorkingFolder receives the same file. A null
	    // file is passed on as it is.
	    this.reportFile = reportFile;
    	this.setWorkingFolder( reportFile );
	}

    /**
     * Sets the component properties for the task which used to retrieve 
     * the object. The properties depend on the component type
     * @param properties The properties needed to retrieve the object
     */		
	public void setComponentProperties( Properties properties )
	{
	    // The properties are stored by reference, not copied.
	    this.properties = properties;
	}

	/**
	 * @return the object presentation of the task 
	 */
	public String dumpTask( )
	{
		// line seperator
		String lineSp = System.getProperty( "line.separator" );

		// With no report file the dump is empty.
		if( reportFile == null )
			return "";

		// Null properties print as an empty string after "properties:".
		String taskStr = ( reportFile.getFileInfo( ) + lineSp + 
						   dumpTaskGeneralInfo( ) + lineSp + 
						   "properties:" + 
							((this.properties == null )? 
								"": this.properties.toString( ) )
							);

		return taskStr;
	}
}
