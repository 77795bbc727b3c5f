package com.obvivio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Some convenience funtions for processes..
 */
public class ProcessHelper {

	/** Execute a command and wait for it to complete.
	 * The process output and error streams are read and discarded.
	 * @param command Command to execute.
	 * @return TRUE if command returned 0, assumes command is OK.
	 */
	public static boolean execute(String command) {
		try {
			Process p = Runtime.getRuntime().exec(command);
			// Both pipes are drained on their own threads, so the child cannot block on a full
			// output or error buffer while waitFor is pending.
			Thread threadIn = startReader(p.getInputStream());
			Thread threadErr = startReader(p.getErrorStream());
			
			p.waitFor();
			// Joining makes sure both streams are fully read and closed before returning.
			threadIn.join();
			threadErr.join();

			return p.exitValue() == 0;
		} catch (IOException e) {
			Debug.logException(e);
		} catch (InterruptedException e) {
			Debug.logException(e);
		}
		// Reached on I/O failure or interruption, so false covers those as well as a nonzero exit.
		return false;
	}

	private static Thread startReader(final InputStream in) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					while (reader.readLine() != null)
						;
				} catch (IOException e) {
				}
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		});
		thread.start();
		return thread;
	}
}
