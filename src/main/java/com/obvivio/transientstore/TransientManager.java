package com.obvivio.transientstore;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the transient store: the folders and files that tasks and engines create under one root
 * folder, each found by its id (its path below the root) until it expires.
 */
public class TransientManager
{
	private static TransientManager s_instance = null;

	private File rootFolder = null;
	private int defaultExpiration = 0; // seconds
	private long maxStoreSize = 0; // kilobytes
	private final Map items = new HashMap();
	private int idCounter = 0;

	private TransientManager()
	{
	}

	public static synchronized TransientManager getInstance()
	{
		if (s_instance == null)
			s_instance = new TransientManager();
		return s_instance;
	}

	/**
	 * Sets the store up.
	 * 
	 * @param rootPath the folder that holds the store; it must exist
	 * @param expiration the seconds a new item lives before it expires
	 * @param maxSize the largest size of the store, in kilobytes
	 * @throws TransientConfigurationException
	 */
	public synchronized void initTransientManager(String rootPath, int expiration, int maxSize)
		throws TransientConfigurationException
	{
		File root = new File(rootPath);
		if (!root.isDirectory())
			throw new TransientConfigurationException(rootPath + " does not exist or is not a directory");
		if (expiration < 0 || maxSize < 0)
			throw new TransientConfigurationException("Negative expiration or store size");
		rootFolder = root;
		defaultExpiration = expiration;
		maxStoreSize = maxSize;
	}

	/**
	 * @return whether initTransientManager has set the store up
	 */
	public synchronized boolean isInitialized()
	{
		return rootFolder != null;
	}

	/**
	 * Creates a workspace: a new folder below the root that lives for the default expiration.
	 * 
	 * @param prefix the start of the folder's name
	 * @return the workspace
	 * @throws TransientConfigurationException if the store is not set up, full or the folder
	 *             cannot be made
	 */
	public synchronized IWorkspace createWorkspace(String prefix) throws TransientConfigurationException
	{
		if (rootFolder == null)
			throw new TransientConfigurationException("The transient store is not initialized");
		purge();
		if (sizeOf(rootFolder) / 1024 > maxStoreSize)
			throw new TransientConfigurationException("The transient store exceeds " + maxStoreSize + " KB");
		File folder;
		do
		{
			folder = new File(rootFolder, prefix + (++idCounter));
		}
		while (folder.exists());
		if (!folder.mkdirs())
			throw new TransientConfigurationException("Can't create " + folder.getAbsolutePath());
		Workspace workspace = new Workspace(folder.getName(), folder);
		workspace.expireIn(defaultExpiration);
		items.put(workspace.getId(), workspace);
		return workspace;
	}

	/**
	 * @param id the item's id
	 * @return the item, or null when there is none or it has expired
	 */
	public synchronized ITransientItem getTransientItem(String id)
	{
		purge();
		return (ITransientItem) items.get(id);
	}

	/**
	 * @param logicalPath the path of a file
	 * @return true when the file lies in the transient store
	 */
	public static boolean isTransientFile(String logicalPath)
	{
		File root = getInstance().rootFolder;
		if (root == null || logicalPath == null)
			return false;
		return new File(logicalPath).getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator);
	}

	/**
	 * Deletes the items that have expired.
	 */
	private void purge()
	{
		for (Iterator it = items.values().iterator(); it.hasNext();)
		{
			Workspace workspace = (Workspace) it.next();
			if (workspace.isExpired())
			{
				delete(workspace.folder);
				it.remove();
			}
		}
	}

	private static long sizeOf(File file)
	{
		if (!file.isDirectory())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			size += sizeOf(children[i]);
		return size;
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		file.delete();
	}

	private class Workspace implements IWorkspace
	{
		private final String id;
		private final File folder;
		private long expirationTime; // milliseconds

		private Workspace(String id, File folder)
		{
			this.id = id;
			this.folder = folder;
		}

		public String getId()
		{
			return id;
		}

		public String getPhysicalPath()
		{
			return folder.getAbsolutePath();
		}

		/**
		 * An item that expires now is deleted at once; later ones at the next look-up.
		 */
		public void expireIn(int seconds)
		{
			synchronized (TransientManager.this)
			{
				expirationTime = System.currentTimeMillis() + seconds * 1000L;
				if (seconds <= 0)
					purge();
			}
		}

		public void noExpiration()
		{
			synchronized (TransientManager.this)
			{
				expirationTime = Long.MAX_VALUE;
			}
		}

		private boolean isExpired()
		{
			return System.currentTimeMillis() >= expirationTime;
		}
	}
}
