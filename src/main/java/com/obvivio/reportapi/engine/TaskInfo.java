package com.obvivio.reportapi.engine;

/**
 * A task type and the file type it runs on.
 */
public class TaskInfo
{
	private final int taskType;
	private final String fileType;

	/**
	 * @param taskType the {@link ITask task type}
	 * @param fileType the file type, such as "soi"
	 */
	public TaskInfo( int taskType, String fileType )
	{
		this.taskType = taskType;
		this.fileType = fileType;
	}

	public int getTaskType()
	{
		return taskType;
	}

	public String getFileType()
	{
		return fileType;
	}
}
