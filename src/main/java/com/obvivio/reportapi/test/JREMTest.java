/*
 * Drives the report engine manager singleton through a load run: it sets a fixed root and init
 * logging, starts it, submits 2000 parameter tasks built from one TaskInfo, waits, then shuts the
 * engine down and destroys the singleton.
 */
package com.obvivio.reportapi.test;

import com.obvivio.reportapi.engine.IGetReportParameterTask;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JREMTest
{
	private static Logger logger = Logger.getLogger(JREMTest.class.getName());

	public static void main(String[] args)
	{		
		// The root and logging settings are applied before startup, which receives null.
		ReportEngineManager jrem = ReportEngineManager.getInstance();
		jrem.setJREMRoot("D:\\Program Files\\Actuate9\\iServer\\JavaReportAPI");
		jrem.SetInitLog(true);
		try 
		{
			jrem.startup(null);
			
			int runCount = 2000;		
			TaskInfo taskInfo = new TaskInfo(4, "rptdesign");
			for (int i = 0; i < runCount ; i++)
			{
				// Each task comes from the same singleton held in jrem and reuses the single
				// TaskInfo built above.
				IGetReportParameterTask task = (IGetReportParameterTask) ReportEngineManager
									.getInstance().newTask(taskInfo);
				try
				{
					task.submit();
				}
				catch (JREMException jre)
				{
					// error 17006 is only logged; any other error aborts the run
					if (jre.getErrorCode() == 17006)
					{
						logger.warning(jre.getMessage());
					}
					else
					{
						// A rethrown error skips the sleep below; the shutdown and the
						// singleton teardown still run in the finally block.
						throw jre;
					}
				}
			}
			
			// Waits eight seconds after the last submit before the finally block shuts the engine
			// down.
			Thread.sleep(8000);
		} 
		catch (JREMException jre)
		{
			logger.log(Level.SEVERE, jre.getMessage(), jre );
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Error detected!", e);
		}
		finally
		{
			try
			{
				jrem.shutdown(false,7000);
						
				// Runs only after shutdown returns; an exception from shutdown skips it and is
				// logged.
				ReportEngineManager.DestroyInstance();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Error detected!", e);
			}
		}
	}
}
