package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defined the base getting data extraction format task
 *  
 */
public abstract class GetDataExtractionFormatsTaskBase extends Task
        implements IGetDataExtractionFormatsTask
{
    /**
     * Created empty at construction, so getFormatList never returns null. It always returns this
     * same list.
     */
    protected List<DataExtractionFormat> formatList = 
							new ArrayList<DataExtractionFormat>( );
    
	/**
	 * Constructor of the class
	 * @param engine  the engine instance 
	 */
	public GetDataExtractionFormatsTaskBase( IReportEngine engine )
	{
        super( engine, 14 );
	}

	/**
	 * @return the output data extraction formats
	 */
	public List<DataExtractionFormat> getFormatList(  )
	{
		return this.formatList;
	}

}
