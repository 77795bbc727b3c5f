package com.obvivio.reportapi.engine;

/**
 * A task that writes its result to an output stream.
 */
public interface IStreamOutputTask extends ITask
{
	/**
	 * Sets the stream the result is written to; the caller keeps ownership of it.
	 */
	public void setOutputStream( java.io.OutputStream outputStream );
}
