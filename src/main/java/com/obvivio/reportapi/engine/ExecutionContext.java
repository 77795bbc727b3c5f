package com.obvivio.reportapi.engine;

/**
 * A static class that hold the contextual information for a specific running
 * thread.
 */
public class ExecutionContext {
	/**
	 * Each thread sees only its own values. A thread reads null until it sets a value itself.
	 */
	static ThreadLocal volumeName = new ThreadLocal();
	static ThreadLocal authID = new ThreadLocal();
	static ThreadLocal workingFolder = new ThreadLocal();

	/**
	 * set the value of volumeName
	 * 
	 * @param value
	 *            the value to set
	 */
	public static void setVolumeName(String value) {
		volumeName.set(value);
	}

	/**
	 * @return the volume ID associated with the current thread
	 */
	public static String getVolumeName() {
		return (String) volumeName.get();
	}

	/**
	 * set the value of authID
	 * 
	 * @param value
	 *            the value to set
	 */
	public static void setAuthID(String value) {
		authID.set(value);
	}

	/**
	 * @return the authentication ID assoicated with the current thread
	 */
	public static String getAuthID() {
		return (String) authID.get();
	}

	/**
	 * set the value of the working folder
	 * 
	 * @param value
	 *            the value to set
	 */
	public static void setWorkingFolder(String value) {
		workingFolder.set(value);
	}

	/**
	 * @return the working folder assoicated with the current thread
	 */
	public static String getWorkingFolder() {
		return (String) workingFolder.get();
	}

	/**
	 * reset the data
	 */
	public static void resetAll() {
		// Clears all three values to null. On reused threads, this stops the next piece of work
		// from inheriting the previous context.
		volumeName.set(null);
		authID.set(null);
		workingFolder.set(null);

	}


}
