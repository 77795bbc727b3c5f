package com.obvivio.reportapi.engine.ess;

import com.obvivio.reportapi.engine.ess.ESSReportEngine.DocumentHelper;
import com.obvivio.util.Logger;
import com.f1j.ss.Book;
import com.f1j.ss.DocumentType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a document on a separate thread, so that the calling thread can wait
 * for it and the save can be canceled.
 */
class ThreadedFileSave implements Runnable
{
	private static final Logger logger = Logger.getPackageLogger(ThreadedFileSave.class);
	
	ThreadedFileSave(DocumentHelper helper, OutputStream os, DocumentType type)
	{
		m_docHelper = helper;
		m_os = os;
		m_docType = type;
		m_thread = new Thread(this);
	}
	
	/**
	 * Get the lock count so we can release all locks, and then restore.
	 */
	private int removeAllLocks()
	{
		int lockCounter = 0;
		
		Book book = m_docHelper.getDocument().getBook();
		while (book.hasLock()) 
		{
			lockCounter++;
			book.releaseLock();
		}
		
		return lockCounter;
	}
		
	/**
	 * This actually saves the document.
	 */
        @Override
	public void run()
	{	
		logger.fine("Enter run()");
		try
		{
			m_docHelper.getDocument().getLock();
			try
			{
				m_docHelper.getDocument().fileSaveAs(m_os, m_docType, m_docHelper.getDocumentSaveCallback());
			}
			catch (Throwable t)
			{
				m_exception = t;
			}
			finally
			{
				m_docHelper.getDocument().releaseLock();

				// Release any locks that are still held
				if (removeAllLocks() > 0)
				{
					logger.fine("Someone forgot to release a lock.");
				}
			}			
			setDone(false);
		}
		finally
		{
			logger.fine("Exit run()");
		}
	}
	
	/**
	 * This (graceful) cancels saving the document.
	 */
	void cancel()
	{
		logger.fine("Enter cancel()");
		try
		{
			// Marking done first lets save() return without waiting for cancelSave to finish.
			synchronized (this)
			{
				if (isDone())
				{
					return;
				}
				setDone(true); // Tell save to continue without waiting for the report to finish saving.
				// Before save() starts, it returns true and its caller releases the helper.
				if (m_callingThread == null)
				{
					return;
				}
			}
			CancelRunnable cancelSave = new CancelRunnable(m_docHelper);

			// This calls cancel save from within a seperate thread.

			Thread cancelThread = new Thread(cancelSave);
			cancelThread.start();
		}
		finally
		{
			logger.fine("Exit cancel()");
		}
	}
	
	/**
	 * Indicates if the document finished saving.
	 */
	private synchronized boolean isDone()
	{
		return m_bIsDone;
	}
	
	/**
	 * Indicates if the save operation was canceled.
	 */
	private synchronized boolean isCanceled()
	{
		return m_bIsCanceled;
	}
	
	/**
	 * Indicates that the save was done, and if we canceled.
	 */
	private synchronized void setDone(boolean bCanceled)
	{
		// Only the first call has effect, so a cancel after completion, or a completion after a
		// cancel, leaves the recorded outcome unchanged.
		if (!m_bIsDone)
		{
			if (logger.isFine())
			{
				logger.fine("Enter setDone(" + bCanceled + ")");
			}

			try
			{
				m_bIsDone = true;
				m_bIsCanceled = bCanceled;

				// Interrupt the calling thread so that it wakes up immediately.
				if (m_callingThread != null)
				{
					m_callingThread.interrupt();
				}
			}
			finally
			{
				if (logger.isFine())
				{
					logger.fine("Exit setDone(" + bCanceled + ")");
				}
			}
		}
	}

	
	/**
	 * Start the save, and not return until it's finished. We have to wait so that
	 * the appropriate cleanup occurs.
	 * @return false if we cancelled
	 */
	boolean save() throws Throwable
	{		
		// If the save is already done, for example canceled before it started, no thread is
		// started and true is returned.
		if (!isDone())
		{
			logger.fine("Enter save()");
			try
			{
				m_callingThread = Thread.currentThread();
				
				// The calling thread drops its locks so the save thread can take the document
				// lock. The count is restored in finally unless the save was canceled.
				int iLockCount = removeAllLocks();
				try
				{
					m_thread.start();
					try
					{
						// Wait until the save is done or canceled.
						while (!isDone())
						{
							Thread.sleep(500);
						}
					}
					catch (InterruptedException e)
					{
						logger.fine("Save() got interrupted");
					}
				}
				finally
				{
					// After a cancel the document is not locked again, because CancelRunnable
					// releases the helper.
					if (!isCanceled()) // After we cancel, we're not allowed to use the document.
					{
						Book book = m_docHelper.getDocument().getBook();
						for (int i = 0; i < iLockCount; i++)
						{
							book.getLock();
						}
					}
				}
				// Exceptions thrown on the save thread are rethrown on the calling thread.
				if (m_exception != null)
				{
					throw m_exception;
				}
			}
			finally
			{
				if (logger.isFine())
				{
					logger.fine("Exit save() - " + !isCanceled());
				}				
			}
			return !isCanceled();
		}
		
		return true;
	}
	
	private static class CancelRunnable implements Runnable
	{
		private CancelRunnable(DocumentHelper helper)
		{
			m_docHelper = helper;
		}
		
		public void run()
		{
			logger.fine("Enter cancelSave()");
			try
			{
				m_docHelper.getDocument().cancelSave();

				// Take and release the document lock.
				m_docHelper.getDocument().getLock();

				m_docHelper.getDocument().releaseLock(); // this frees up the lock


				try
				{
					m_docHelper.release();
				}
				catch (IOException ex)
				{
					logger.dumpDebugInfo(ex);
				}
			}
			finally
			{
				logger.fine("Exit cancelSave()");
			}
		}
		
		private final DocumentHelper m_docHelper;
	}
	
	private final DocumentHelper m_docHelper;
	private final OutputStream  m_os;
	private final DocumentType m_docType;
	private final Thread m_thread;
	private Thread m_callingThread;
        private Throwable m_exception = null;
	
	private boolean m_bIsDone = false; // Indicates if the document saved completely (or canceled).
	private boolean m_bIsCanceled = false; // Indicates if the document save operation was canceled.
}
