package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

import java.util.List;
import java.util.Map;

/**
 * This interface must be implemented for the Java server to run the 
 * "View Prepared Report" task.
 * 
 * 
 */
public interface IViewReportTask extends IReportDocumentOperationTask, IStreamOutputTask
{
	/**
	 * Set the report design. This method is for progressive viewing.	
	 * 
	 * @param designObject the report design
	 */
	public void setReportDesign( Object designObject );
	
	/**
	 * Set the report view handle of the ReportDesignHandle. This method is 
	 * for progressive viewing.
	 * 
	 * @param handle the view handle
	 * 
	 */
	public void setReportViewHandle( ReportViewHandle handle );
	
	/**
	 * Get the report job info.
	 * 
	 * @return the report job info
	 * 
	 */
	public ReportJobInfo getReportJobInfo();
	
	/**
	 * Set the report job info.
	 * 
	 * @param info the report job info
	 * 
	 */
	public void setReportJobInfo( ReportJobInfo info );
	
	/**
	 * Set the parameters.
	 * 
	 * @param parameters parameter list
	 */
	public void setParameters( List parameters );
	
	/**
	 * Set the output format.
	 * 
	 * @param format output format
	 */
	public void setOutputFormat( String format );
	
	/**
	 * Set the output page number. If null, use the default start page. If it's digit, use a 
	 * specified page number. If it's "first", use the first page. If it's "last", use the 
	 * last page. If it's in ":num" format, use a the next specified page. Valid values are ":next" or ":previous".
	 * 
	 * @param page output page number
	 */
	public void setPage( String page );
	
	/**
	 * Set the page range to be generated
	 * 
	 * @param pageRange output page range
	 */
	public void setPageRange( String pageRange );
	
	/** This method must be called before calling read method.
	 * 
	 * @param viewingProps key is the report extension interface constants representing the viewing property, 
	 * 	value is the object value
	 */
	public void setViewingProperties( Map viewingProps ); 
	
	/**
	 * Get the output properties.
	 * 
	 * @return output properties
	 */
	public Map<String, java.lang.Object> getOutputProperties();
		
	/**
	 * Get the report view handle.
	 * 
	 * @return the report view handle
	 */	
	public ReportViewHandle getReportViewHandle( );
	
	
	/**
	 * Sets the connection handle for the subscription. This is used to authenticate 
	 * the subscription (email)
	 * 
	 * @param connectionHandle connection handle for the subscription
	 */
	public void setConnectionHandle( String connectionHandle );
	
	/**
	 * Gets the connection handle for the subscription. This is used to authenticate 
	 * the subscription (email)
	 *  
	 * @return connection handle for the subscription
	 */
	public String getConnectionHandle( );
	
	/**
	 * Set the execution status report output stream. 
	 * The output file may be placed into a temporary folder. The engine should ensure that the 
	 * output file is destroyed when the task ends.
	 * 
	 * @param outputFile output file of report generation
	 */
	public void setOutputFile( IOutputRepositoryFile outputFile );
	
	/**
	 * Get the output file.
	 * 
	 * @return file output file of report generation
	 */
	public IOutputRepositoryFile getOutputFile();
	
	/** This method sets the printer name.
	 * 
	 * @param printerName the name of the printer
	 * 
	 */
	public void setPrinterName( String printerName );
	
	
	/**
	 *  This method sets the printer options.
	 * 
	 * @param printerOptions Map which includes the printer options used to setup printing.
	 */
	public void setPrinterOptions( Map<String, Object> printerOptions );
	
	
	/**
	 * Set the metadata filter.
	 * 
	 * @param vectorMetadataFilter the metadata filter
	 */
	public void setMetaDataFilter( Object vectorMetadataFilter );
	
	/**
	 * Get ServerContext for the view report generate report task .
	 * 
	 * @return ServerContext
	 */
	public ServerContext getServerContext();

	/**
	 * Set this noPersistView flag of the running page level security task. So engine will switch to non-persist view when set true.
	 * 
	 * @param isAsynchronousJob
	 */
	public void setIsAsynchronousJob( boolean isAsynchronousJob );
	
	/**
	 * Get if use non-persist view.
	 * 
	 * @return the IsAsynchronousJob flag
	 */
	public boolean getIsAsynchronousJob( );
	
	/**
	 * Unlike the flags above, this has no matching setter in this interface; each implementation
	 * decides the answer.
	 */
	public boolean isPLSEnabled();
}
