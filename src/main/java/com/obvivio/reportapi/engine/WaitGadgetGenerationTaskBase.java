package com.obvivio.reportapi.engine;

import com.obvivio.reportapi.engine.dataType.GenerationStatus;
import com.obvivio.reportapi.enginemanager.JREMException;

/**
 * This abstract class is mainly a workaround for dashboard gadet in pdf of the report set.
 * Since it is a named item in the dashboard in the report set, it needs to be an standlone
 * process, while it really doesn't do any real work, it waits for the dashboard task to
 * generate the gadget.
 * After dashboard generation is done, each gadget task will be a standalone item in the
 * heap file.
 */
public abstract class WaitGadgetGenerationTaskBase extends Task
		implements
			IWaitGadgetGenerationTask
{
    /** transient dashboard file */
    protected String inputFile = null;
    
    /** gadget name */
    protected String gadgetName = null;
    
    /** gadget generation time out in second */
    protected int timeout = 0;
    
    /** gadget generation status */
    protected GenerationStatus gadgetGenerationStatus = GenerationStatus.INITIAL;
    
    /** dashboard generation status */
    protected boolean dashboardGenerationDone = false;
    
	public WaitGadgetGenerationTaskBase( IReportEngine engine )
	{
		super( engine, 17 );
	}

    /**
     * Sets gadget name of the gadget to wait for
     * 
     * @param gadgetName gadget name
     */    
    public void setGadgetName(String gadgetName)
    {
        this.gadgetName = gadgetName;
    }        
    
    /**
     * Sets the transient file which contains the gadget
     * 
     * @param inputFile transient file
     */
	public void setInputFile( String inputFile )
	{
		this.inputFile = inputFile;
	}

	/* (non-Javadoc)
	 * @see com.obvivio.reportapi.engine.Task#doTask()
	 */
	public void doTask( ) throws JREMException
	{
	}
	
   public String dumpTask( )
    {
      System.getProperty( "line.separator" );
      // A gadget name or input file that is null shows up as the text "null".
      String retVal = "Gadget " + gadgetName + " from transient dashbaord file: " + inputFile;
      
      // Only FINISHED counts as done. Every other status, including the starting INITIAL, is
      // reported as not ready for rendering.
      if ( gadgetGenerationStatus.equals(  GenerationStatus.FINISHED) )
      {
    	  retVal += " generation is done.";
      }
      else
      {
    	  retVal += " is not ready for rendering.";
      }
      
      return retVal;
    }
   
   /**
    * Sets the timeout of this task
    * 
    * @param timeout timeout value in second
    */
   public void setTimeOut( int timeout )
   {
	   // The value is stored as given, with no range check. The default is 0.
	   this.timeout = timeout;
   }
   
   /**
    * Returns the gadget generation status
    * 
    * @return status
    */
   public GenerationStatus getGadgetGenerationStatus( )
   {
	   return gadgetGenerationStatus;
   }
   
   /**
    * Returns if dashboard generation is done
    * 
    * @return true if it is done. Otherwise, false.
    */
   public boolean isDashboardGenerationDone( )
   {
	   return dashboardGenerationDone;
   }	
}
