package com.obvivio.reportapi.enginemanager;

import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.ITask;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.transientstore.IWorkspace;
import com.obvivio.transientstore.TransientConfigurationException;
import com.obvivio.transientstore.TransientManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the report engines found below the JREM root and runs their tasks.
 * <p>
 * Each engine has a folder JREM_root/engines/name. Its file class.properties names the engine
 * class (class=...); the jar files of its lib folder are the engine's own classes. An engine gets
 * a workspace of the transient store; startup sets the store up in JREM_root/transient when no
 * one has before.
 */
public class ReportEngineManager
{
	private static Logger logger = Logger.getLogger(ReportEngineManager.class.getName());

	private static ReportEngineManager s_instance = null;

	private String jremRoot = null;
	private boolean initLog = false;
	private boolean started = false;

	private final List<IReportEngine> engines = new ArrayList<IReportEngine>();
	private final Map<Integer, ITask> registeredTasks = new HashMap<Integer, ITask>();
	private final List<ITask> executingTasks = new ArrayList<ITask>();
	private final ClassLoaderPool classLoaderPool = new ClassLoaderPool();
	private ExecutorService threadPool = null;

	/**
	 * Gives the class loader of an engine's lib folder to the tasks that run on one of its file
	 * types.
	 */
	public static class ClassLoaderPool
	{
		// engine lib jars by engine, and the loaders made of them by volume and file type
		private final Map<IReportEngine, URL[]> engineJars = new HashMap<IReportEngine, URL[]>();
		private final Map<String, URLClassLoader> loaders = new HashMap<String, URLClassLoader>();

		private synchronized void addEngine(IReportEngine engine, URL[] jars)
		{
			if (jars.length > 0)
				engineJars.put(engine, jars);
		}

		private synchronized boolean isEmpty()
		{
			return engineJars.isEmpty();
		}

		private synchronized void clear()
		{
			engineJars.clear();
			loaders.clear();
		}

		/**
		 * @return the loader of the jars of the engine that supports the file type, or null when
		 *         that engine has none
		 */
		public synchronized URLClassLoader getURLClassLoader(String volumeName, String fileType)
		{
			if (fileType == null)
				return null;
			String key = volumeName + "/" + fileType.toUpperCase();
			URLClassLoader loader = loaders.get(key);
			if (loader == null)
			{
				for (Iterator<IReportEngine> it = engineJars.keySet().iterator(); it.hasNext();)
				{
					IReportEngine engine = it.next();
					if (engine.isFileTypeSupported(fileType))
					{
						loader = new URLClassLoader(engineJars.get(engine),
								engine.getClass().getClassLoader());
						loaders.put(key, loader);
						break;
					}
				}
			}
			return loader;
		}
	}

	private ReportEngineManager()
	{
	}

	public static synchronized ReportEngineManager getInstance()
	{
		if (s_instance == null)
			s_instance = new ReportEngineManager();
		return s_instance;
	}

	/**
	 * Drops the manager, so that the next getInstance makes a new one.
	 */
	public static synchronized void DestroyInstance()
	{
		s_instance = null;
	}

	public void setJREMRoot(String root)
	{
		this.jremRoot = root;
	}

	/**
	 * @param initLog whether startup logs each engine it starts
	 */
	public void SetInitLog(boolean initLog)
	{
		this.initLog = initLog;
	}

	/**
	 * Loads, configures and starts every engine below JREM_root/engines.
	 * 
	 * @param configs the engine configurations; each engine gets the first one, or a new one when
	 *            there is none
	 * @throws JREMException when the JREM root has no engines or an engine can't be loaded
	 */
	public synchronized void startup(List<ReportEngineConfig> configs) throws JREMException
	{
		if (started)
			return;
		ReportEngineConfig config = (configs == null || configs.isEmpty())
				? new ReportEngineConfig()
				: configs.get(0);

		File[] engineDirs = (jremRoot == null) ? null : new File(jremRoot, "engines").listFiles();
		if (engineDirs == null)
			throw new JREMException(17001, "No engines in JREM root", String.valueOf(jremRoot),
					Locale.getDefault());
		// Started on its JREM root alone, the manager keeps its transient store below that root.
		TransientManager transientManager = TransientManager.getInstance();
		if (!transientManager.isInitialized())
		{
			File transientDir = new File(jremRoot, "transient");
			transientDir.mkdirs();
			try
			{
				transientManager.initTransientManager(transientDir.getPath(), 10000, Integer.MAX_VALUE);
			}
			catch (TransientConfigurationException e)
			{
				throw new JREMException(17001, transientDir.getPath(), e, Locale.getDefault());
			}
		}

		for (int i = 0; i < engineDirs.length; i++)
		{
			File classFile = new File(engineDirs[i], "class.properties");
			if (!classFile.isFile())
				continue;
			IReportEngine engine = loadEngine(engineDirs[i], classFile);
			engine.setReportEngineConfig(config);
			engine.setEngineRoot(engineDirs[i].getAbsolutePath());
			try
			{
				// The engine keeps its workspace for as long as it runs.
				IWorkspace workspace = TransientManager.getInstance().createWorkspace(
						engine.getEngineName());
				workspace.noExpiration();
				engine.setWorkspace(workspace);
			}
			catch (TransientConfigurationException e)
			{
				throw new JREMException(17001, engine.getEngineName(), e, Locale.getDefault());
			}
			engine.initialize();
			engine.startup();
			engines.add(engine);
			if (initLog)
				logger.info("Report engine " + engine.getEngineName() + " started from "
						+ engineDirs[i]);
		}
		threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		started = true;
	}

	private IReportEngine loadEngine(File engineDir, File classFile) throws JREMException
	{
		String className = null;
		try
		{
			Properties properties = new Properties();
			InputStream in = new FileInputStream(classFile);
			try
			{
				properties.load(in);
			}
			finally
			{
				in.close();
			}
			className = properties.getProperty("class");

			URL[] jars = getJars(new File(engineDir, "lib"));
			ClassLoader loader = (jars.length == 0)
					? getClass().getClassLoader()
					: new URLClassLoader(jars, getClass().getClassLoader());
			IReportEngine engine = (IReportEngine) Class.forName(className, true, loader)
					.newInstance();
			classLoaderPool.addEngine(engine, jars);
			return engine;
		}
		catch (Exception e)
		{
			throw new JREMException(17001, String.valueOf(className), e, Locale.getDefault());
		}
	}

	private static URL[] getJars(File libDir) throws MalformedURLException
	{
		List<URL> jars = new ArrayList<URL>();
		File[] files = libDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].getName().toLowerCase().endsWith(".jar"))
				jars.add(files[i].toURI().toURL());
		}
		return jars.toArray(new URL[jars.size()]);
	}

	/**
	 * Stops the thread pool and the engines.
	 * 
	 * @param force whether running tasks are interrupted at once
	 * @param timeout the milliseconds to wait for running tasks before they are interrupted
	 */
	public synchronized void shutdown(boolean force, long timeout)
	{
		if (!started)
			return;
		if (force)
		{
			threadPool.shutdownNow();
		}
		else
		{
			threadPool.shutdown();
			try
			{
				if (!threadPool.awaitTermination(timeout, TimeUnit.MILLISECONDS))
					threadPool.shutdownNow();
			}
			catch (InterruptedException e)
			{
				threadPool.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
		for (int i = 0; i < engines.size(); i++)
		{
			IReportEngine engine = engines.get(i);
			engine.shutdown();
			if (engine.getWorkspace() != null)
				engine.getWorkspace().expireIn(0);
		}
		engines.clear();
		classLoaderPool.clear();
		started = false;
	}

	/**
	 * Creates and initializes a task on the engine that supports it.
	 * 
	 * @throws JREMException when no engine supports the task
	 */
	public ITask newTask(TaskInfo taskInfo) throws JREMException
	{
		IReportEngine engine = null;
		synchronized (this)
		{
			for (int i = 0; i < engines.size() && engine == null; i++)
			{
				if (engines.get(i).isTaskSupported(taskInfo))
					engine = engines.get(i);
			}
		}
		if (engine == null)
			throw new JREMException(17003, taskInfo.getFileType(),
					ITask.taskTypeNames[taskInfo.getTaskType()], Locale.getDefault());

		ITask task;
		switch (taskInfo.getTaskType())
		{
			case 1 :
				task = engine.createReportGenerationTask();
				break;
			case 2 :
				task = engine.createViewReportTask();
				break;
			case 3 :
				task = engine.createGetTOCTask();
				break;
			case 4 :
				task = engine.createGetReportParameterTask();
				break;
			case 5 :
				task = engine.createGetParameterPickListTask();
				break;
			case 6 :
				task = engine.createDataExtractionTask();
				break;
			case 7 :
				task = engine.createGetEmbeddedComponentTask();
				break;
			case 8 :
				task = engine.createGetPageCountTask();
				break;
			case 10 :
				task = engine.createGetResultSetMetaDataTask();
				break;
			case 11 :
				task = engine.createGetReportDesignTask();
				break;
			case 12 :
				task = engine.createGetReportConversionOptionsTask();
				break;
			case 13 :
				task = engine.createSaveTransientReportTask();
				break;
			case 14 :
				task = engine.createGetDataExtractionFormatsTask();
				break;
			case 15 :
				task = engine.createCubeExtractionTask();
				break;
			case 17 :
				task = engine.createGadgetGenerationTask();
				break;
			case 18 :
				task = engine.createGetBookmarkTask();
				break;
			case 19 :
				task = engine.createDatamartDataExtractionTask();
				break;
			default :
				task = engine.createTask(taskInfo);
				break;
		}
		if (task == null)
			throw new JREMException(17031, ITask.taskTypeNames[taskInfo.getTaskType()],
					engine.getEngineName(), Locale.getDefault());
		task.initialize();
		return task;
	}

	public synchronized void registerTask(ITask task)
	{
		registeredTasks.put(Integer.valueOf(task.getTaskID()), task);
	}

	/**
	 * @param soapRequestID the SOAP request the task ran for, only logged
	 */
	public synchronized void unregisterTask(int taskID, String soapRequestID)
	{
		if (registeredTasks.remove(Integer.valueOf(taskID)) != null && logger.isLoggable(Level.FINEST))
			logger.finest("Task " + taskID + " of request " + soapRequestID + " unregistered");
	}

	/**
	 * Queues a task for execution in the thread pool.
	 * 
	 * @return false when the manager is not started
	 */
	public synchronized boolean assignTask(final ITask task)
	{
		if (!started)
			return false;
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					task.execute();
				}
				catch (JREMException e)
				{
					logger.log(Level.WARNING, e.getLocalizedMessage(), e);
				}
			}
		});
		return true;
	}

	public synchronized void addTaskToExecListInThreadpool(ITask task)
	{
		if (!executingTasks.contains(task))
			executingTasks.add(task);
	}

	public synchronized void removeTaskFromExecListInThreadpool(ITask task)
	{
		executingTasks.remove(task);
	}

	/**
	 * @return true when an engine has jars of its own in its lib folder
	 */
	public boolean classLoaderPoolEnabled()
	{
		return !classLoaderPool.isEmpty();
	}

	public ClassLoaderPool getClassLoaderPool()
	{
		return classLoaderPool;
	}
}
