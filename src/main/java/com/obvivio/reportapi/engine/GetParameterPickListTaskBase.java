/*
 * Holds the inputs of a parameter pick-list request on top of the shared Task lifecycle, and hands
 * back the pick list and total count. A caller sets the file, group and parameter names, preceding
 * values, filter and paging values through the setters. setFile also sets the task's working
 * folder from the file. paramPickList and totalCount are read through the getters but are not
 * assigned here, so they keep null and 0 unless a subclass sets them. dumpTask renders the request
 * as text, or an empty string until a file is set.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IInputRepositoryFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for "Get Parameter Pick List" task implementations.
 * 
 * 
 */
public abstract class GetParameterPickListTaskBase extends Task
		implements IGetParameterPickListTask
{
	/**
	 * Set by setFile; dumpTask prints nothing while this is null.
	 */
	protected IInputRepositoryFile inputFile = null;
	protected String groupName = null;
	protected String parameterName = null;
	/**
	 * Filled only as a copy in setPrecedingValues; dumpTask expects every element to be a
	 * ReportParameterValue.
	 */
	protected ArrayList precedingValues = null;
	protected ArrayList paramPickList = null;
	protected String filter = null;
	protected long startIndex = 0;
	/**
	 * Starts at -1 and, like startIndex, is only stored here; no code in this class checks its
	 * range.
	 */
	protected long fetchSize = -1;
	/**
	 * Boxed so that null can mean never set; setCountLimit autoboxes the long it receives.
	 */
	protected Long countLimit = null;
	protected long totalCount = 0;
	protected boolean appendBlank = true;
	
	public GetParameterPickListTaskBase( IReportEngine engine )
	{
		// Passes this task kind's fixed type code to Task.
		super( engine, 5 );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setFile(IInputRepositoryFile)
	 */
	public void setFile( IInputRepositoryFile file ) 
	{
		this.inputFile = file;
		setWorkingFolder( file );
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setGroupName(String)
	 */
	public void setGroupName( String groupName )
	{
		this.groupName = groupName;
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setParameterName(String)
	 */
	public void setParameterName( String parameterName )
	{
		this.parameterName = parameterName;
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setPrecedingValues(List)
	 */
	public void setPrecedingValues( List precedingValues )
	{
		// The list is copied, so later changes to the caller's list do not alter this task's
		// values; the copy is shallow, so the element objects are still shared. Null clears any
		// earlier values.
		if (precedingValues != null )
			this.precedingValues = new ArrayList( precedingValues );
		else
			this.precedingValues = null;
	}

	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#getParameterPickList()
	 */
	public List getParameterPickList()
	{
		return paramPickList;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setFilter(String)
	 */
	public void setFilter( String filter )
	{
		this.filter = filter;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setStartIndex(long)
	 */
	public void setStartIndex( long startIndex )
	{
		this.startIndex = startIndex;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setFetchSize(long)
	 */
	public void setFetchSize( long fetchSize )
	{
		this.fetchSize = fetchSize;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#setCountLimit(long)
	 */
	public void setCountLimit( long countLimit )
	{
		this.countLimit = countLimit;
	}
	
	/**
	 * @see com.obvivio.reportapi.engine.IGetParameterPickListTask#getTotalCount()
	 */
	public long getTotalCount()
	{
		return totalCount;
	}
	
	public String dumpTask()
	{
		String endl = System.getProperty("line.separator");
		
		String result = "groupName=" + groupName + endl
						+ " paraName="+ parameterName + endl;
		
		// With two preceding values a and b this appends " preceding value[0]=a preceding
		// value[1]=b" on one line; an empty list and a null list both give "preceding value is
		// null".
		if (precedingValues != null)
		{
			int count = precedingValues.size();
			if (count > 0)
			{
				int i = 0;
				while(i < count)
				{
					// A list element of any other type makes this cast throw ClassCastException.
					ReportParameterValue parameter = (ReportParameterValue)precedingValues.get(i);
				
					result += " preceding value[" + i + "]=" 
						+ parameter.getValue();
					i ++;
				}
			}
			else
			{
				result += "preceding value is null";
			}
		}
		else
		{
			result += "preceding value is null";
		}
		
		// The text built above is discarded when no file is set, so the result is then empty
		// rather than partial.
		return inputFile == null ? "" : (inputFile.getFileInfo() + endl + dumpTaskGeneralInfo() + endl + result );		
	}

	public void setAppendBlank(boolean value)
	{
		this.appendBlank = value;
	}
}
