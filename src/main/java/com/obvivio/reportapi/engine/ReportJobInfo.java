package com.obvivio.reportapi.engine;

/**
 * The job that a report generation or view runs for, as the server's job queue describes it.
 */
public class ReportJobInfo
{
	private String jobID = null;
	private String jobName = null;
	private String headline = null;
	private long maximumVersion = 0;
	private boolean isPersistent = false;

	public String getJobID( )
	{
		return jobID;
	}

	public void setJobID( String jobID )
	{
		this.jobID = jobID;
	}

	public String getJobName( )
	{
		return jobName;
	}

	public void setJobName( String jobName )
	{
		this.jobName = jobName;
	}

	public String getHeadline( )
	{
		return headline;
	}

	public void setHeadline( String headline )
	{
		this.headline = headline;
	}

	/**
	 * @return the largest number of versions of the output file kept
	 */
	public long getMaximumVersion( )
	{
		return maximumVersion;
	}

	public void setMaximumVersion( long maximumVersion )
	{
		this.maximumVersion = maximumVersion;
	}

	/**
	 * @return whether the output is saved in the repository rather than the transient store
	 */
	public boolean getIsPersistent( )
	{
		return isPersistent;
	}

	public void setIsPersistent( boolean isPersistent )
	{
		this.isPersistent = isPersistent;
	}
}
