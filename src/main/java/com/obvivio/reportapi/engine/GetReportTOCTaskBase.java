/*
 * Collects the inputs of a table-of-contents request: a view handle, a copy of the viewing
 * parameters, an output stream, a recursion flag and a component map. The values are only stored
 * here. They are read back through GetReportViewHandle or through dumpTask, which lists the report
 * file, the parameters and the component, or returns an empty string when no report file is set.
 */
package com.obvivio.reportapi.engine;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for "Get Report Table-Of-Contents" task implementations.
 * 
 * 
 */
public abstract class GetReportTOCTaskBase extends ReportDocumentOperationTask
										   implements IGetReportTOCTask
{
	protected ReportViewHandle viewHandle = null;
	protected ArrayList parameters = null;
	protected OutputStream output = null;
	protected boolean recursiveFlag = false;
	protected Map component = null;

	public GetReportTOCTaskBase( IReportEngine engine )
	{
		super( engine, 3 );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetReportTOCTask#setReportViewHandle(ReportViewHandle)
	 */
	public void setReportViewHandle( ReportViewHandle handle )
	{
		this.viewHandle = handle;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetReportTOCTask#setViewingParameters(List)
	 */
	public void setViewingParameters( List parameters )
	{
		// The list is copied shallowly, so later edits to the caller's list do not reach this
		// task; null clears it.
		if ( parameters != null )
			this.parameters = new ArrayList( parameters );
		else
			this.parameters = null;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetReportTOCTask#setOutput(OutputStream)
	 */
	public void setOutput( OutputStream output )
	{
		this.output = output;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetReportTOCTask#GetReportViewHandle()
	 */
	public ReportViewHandle GetReportViewHandle()
	{
		return viewHandle;
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetReportTOCTask#setRecursiveFlag(boolean)
	 */
	public void setRecursiveFlag( boolean recursiveFlag )
	{
		this.recursiveFlag = recursiveFlag;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetReportTOCTask#setComponent(Map)
	 */
	public void setComponent( Map component )
	{
		// Unlike the parameters, the map is kept by reference, so the caller's later changes show
		// through.
		this.component = component;
	}	

	public String dumpTask()
	{
		String endl = System.getProperty("line.separator");		
		
		return this.reportFile == null ? "" : ( this.reportFile.getFileInfo() 
								+ endl + this.dumpTaskGeneralInfo() + endl
								+ "viewingParam:" + dumpListData(this.parameters) + endl
								+ "component:" + dumpMapData(this.component));		
	}	
}
