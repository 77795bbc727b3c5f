/*
 * Base for the task that saves a transient report: it stores the output file, passes 13 to the
 * parent constructor, and dumps file and general task info.
 */
package com.obvivio.reportapi.engine;

import com.obvivio.repository.file.IOutputRepositoryFile;

public abstract class SaveTransientReportTaskBase extends
		ReportDocumentOperationTask implements ISaveTransientReportTask {
	protected IOutputRepositoryFile outputFile = null;
	protected String transientFileName = null;

	public void setOutputFile(IOutputRepositoryFile outputFile) {
		this.outputFile = outputFile;
	}
	public SaveTransientReportTaskBase(IReportEngine engine) {
		super(engine, 13);
	}

	/**
	 * dump the task info
	 */
	public String dumpTask() {
		String newLine = System.getProperty("line.separator");
		// A null file gives an empty string, but the line separators are still emitted.
		return ((outputFile == null) ? "" : outputFile.getFileInfo())
				+ newLine + ((reportFile == null) ? "" : reportFile.getFileInfo())
				+ newLine + dumpTaskGeneralInfo();
	}
}
