/*
 * Stores a component map and a list of result set metadata for a metadata request, under this task
 * kind's fixed type code; dumpTask reports the component's objectId beside the report file.
 */
package com.obvivio.reportapi.engine;

import java.util.List;
import java.util.Map;

public abstract class GetResultSetMetaDataTaskBase extends ReportDocumentOperationTask
												   implements IGetResultSetMetaDataTask
{
	protected Map component = null;
	protected java.util.List<ResultSetMetaData> vectorResultSetSchema = null;
	
	public GetResultSetMetaDataTaskBase( IReportEngine engine )
	{
		super( engine, 10 );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetResultSetMetaDataTask#setComponent(Map)
	 */
	public void setComponent( Map component )
	{
		this.component = component;
	}	

	/**
	 * @see com.obvivio.reportapi.engine.IGetResultSetMetaDataTask#setVectorResultSetSchema(List)
	 */
	public void setVectorResultSetSchema(java.util.List<ResultSetMetaData> vectorResultSetSchema )
	{
		this.vectorResultSetSchema = vectorResultSetSchema;
	}	
	
	public String dumpTask()
	{
		String endl = System.getProperty("line.separator");		
		String componentStr = "";

		// The value under objectId is cast to String, so a value of another type throws
		// ClassCastException, and a missing key leaves componentStr null, printed as
		// objectId=null.
		if ( this.component != null )
			componentStr = (String)this.component.get("objectId");
		
		return this.reportFile == null ? "" : ( this.reportFile.getFileInfo() 
								+ endl + "objectId=" + componentStr + endl + this.dumpTaskGeneralInfo() );		
	}	
}
