/*
 * Holds the operation type and the execution and viewing parameter lists of a report parameter
 * request, and returns those lists with grouped parameters kept together. The two lists are not
 * assigned here. The getters pass each list through groupParameters, which builds a fresh list on
 * every call and returns null when its list is unset. getAllParameters instead concatenates both
 * lists without grouping. The two pick-list flags are only stored here, and dumpTask renders the
 * report file, operation type and both lists, or an empty string when no report file is set.
 */
package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for "Get Report Parameter" task implementations.
 * 
 * 
 */
public abstract class GetReportParameterTaskBase extends ReportDocumentOperationTask
												 implements IGetReportParameterTask
{
	/**
	 * Null until setOperationType is called; dumpTask prints it as empty text then.
	 */
	protected Integer operationType = null;
	protected ArrayList executionParam = null;
	protected ArrayList viewingParam = null;
	protected boolean paramsWithDynamicPickListOnly = false;
	protected boolean withoutDynamicPickList = false;
	
	public GetReportParameterTaskBase( IReportEngine engine )
	{
		super( engine, 4 );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetReportParameterTask#setOperationType(int)
	 */
	public void setOperationType( int operationType )
	{
		this.operationType = new Integer( operationType );
	}
    
	/**
	 * @see com.obvivio.reportapi.engine.IGetReportParameterTask#getExecutionParameters()
	 */
	public List getExecutionParameters()
	{
		return this.groupParameters( this.executionParam );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetReportParameterTask#getViewingParameters()
	 */
	public List getViewingParameters()
	{
		return this.groupParameters( this.viewingParam );
	}

	/**
	 * Keeps the parameters in order but moves the members of each named group
	 * together, at the position of the group's first member. Data types 6 and 7
	 * are never grouped.
	 */
	private List groupParameters( List list )
	{
		if ( list == null )
			return null;			
		HashMap groups = new HashMap( );
		// Holds ungrouped parameters in place and, for each group, one shared list placed where
		// the group first appears; the second loop flattens it.
		ArrayList compoundList = new ArrayList( );
	
		Iterator iter3 = list.iterator( );
		while( iter3.hasNext( ) )
		{
			ReportParameter para = (ReportParameter)iter3.next( );
			int dataType = para.getDataType( );
			if ( dataType != 6
					&& dataType != 7 )
			{
				String groupName = para.getGroupName( );
				if ( groupName == null || groupName.length( ) <= 0 )
					compoundList.add( para );
				else
				{
					// Example: A (no group), B (group g), C (type 6, group g), D (group g) gives
					// compoundList [A, [B, D], C] and a result of A, B, D, C. Group names match
					// exactly, and an empty name counts as no group.
					List paras = (List) groups.get( groupName );
					if ( paras == null )
					{
						paras = new ArrayList( );
						groups.put( groupName, paras );
						// The group's list enters compoundList only when first created, so later
						// members join it there rather than at their own positions.
						compoundList.add( paras );
					}
					paras.add( para );
				}
			}
			else
			{
				compoundList.add( para );
			}
		}

		List resultList = new ArrayList( );	    		
		Iterator iter = compoundList.iterator( );
		while( iter.hasNext( ) )
		{
			Object para = iter.next( );
			if ( para instanceof List )
				resultList.addAll( (List) para );
			else
				resultList.add( (ReportParameter) para );
		}
		return resultList;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetReportParameterTask#getAllParameters()
	 */
	public List getAllParameters()
	{
		// Execution parameters come first, then viewing parameters; either may be unset, and with
		// both unset the result is an empty list, never null.
		ArrayList rlt = new ArrayList();
		if (executionParam != null)
			rlt.addAll( executionParam );
		if (viewingParam != null)
			rlt.addAll( viewingParam );
		return rlt;
	}
	
	public void setParamsWithPickListOnly( boolean value )
	{
		this.paramsWithDynamicPickListOnly = value;
	}

	public void setWithoutDynamicPickList( boolean withoutDynamicPickList )
    {
        this.withoutDynamicPickList = withoutDynamicPickList;
    }

    public String dumpTask()
	{
		String endl = System.getProperty("line.separator");		
		
		String result = "operationType=" + (operationType == null ? "" : operationType.toString());

		return this.reportFile == null ? "" : ( this.reportFile.getFileInfo() 
								+ endl + result + endl
								+ this.dumpTaskGeneralInfo() + endl
								+ "viewingParam:" + dumpListData(this.viewingParam)
								+ "executionParam:" + dumpListData(this.executionParam) );		
	}	

}
