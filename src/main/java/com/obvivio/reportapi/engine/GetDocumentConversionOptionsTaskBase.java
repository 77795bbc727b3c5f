package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * this class is the base of get conversion options task 
 *  
 */
public abstract class GetDocumentConversionOptionsTaskBase extends Task
        implements IGetDocumentConversionOptionsTask
{
    protected String outputFormat = null;
    /**
     * Stays null until it is assigned, so getConversionParameters can return null.
     */
    protected ArrayList<DocumentConversionOption> conversionOptions = null;

	/**
	 * Constructor of task getting conversion options
	 * @param engine  the engine instance 
	 */
	public GetDocumentConversionOptionsTaskBase( IReportEngine engine )
	{
        super( engine, 12 );

	}

	/**
	 * Gets the conversion options for the operation set in the task.
	 * See DocumentConversionOption
	 */
	public List getConversionParameters(  )
	{
		return this.conversionOptions;
	}

	public void setOutputFormat( String outputFormat )
	{
		this.outputFormat = outputFormat;
	}
	
	public String getOutputFormat( )
	{
		return this.outputFormat; 
	}
	
	public String dumpTask( )
	{
		// line seperator
		String lineSp = System.getProperty( "line.separator" );
		// A null output format prints as empty, giving "outputFormat=".
		String taskStr = "outputFormat=" + ( ( this.outputFormat == null )?
				"": this.outputFormat );

		return taskStr + lineSp + dumpTaskGeneralInfo( ) + lineSp;
	}
}
