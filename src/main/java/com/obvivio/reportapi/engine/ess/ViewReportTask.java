/*
 * Renders a report document into a temporary stream in doPrepare, then copies that stream to the
 * task output in doTask. doPrepare opens the document through the engine's document helper and
 * takes its lock. It applies system parameters and then any caller parameters, picks a save type
 * from the output format or output file type, and saves through a ThreadedFileSave. doTask runs
 * doPrepare itself when no temp stream exists yet, writes the stream unless canceled, and releases
 * it in its finally block. Cancellation is a flag plus task states 4 and 5, checked between steps;
 * cancel() also stops a save that is still running.
 */
package com.obvivio.reportapi.engine.ess;

import com.obvivio.io.TempOutputStream;
import com.obvivio.reportapi.engine.IReportEngine;
import com.obvivio.reportapi.engine.IViewReportTask;
import com.obvivio.reportapi.engine.ReportParameterValue;
import com.obvivio.reportapi.engine.TaskInfo;
import com.obvivio.reportapi.engine.ViewReportTaskBase;
import com.obvivio.reportapi.enginemanager.JREMException;
import com.obvivio.reportapi.enginemanager.ReportEngineManager;
import com.obvivio.repository.file.IInputRepositoryFile;
import com.obvivio.util.Logger;
import com.f1j.ss.DocumentType;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.util.Group;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Renders a report document into the requested output format (pdf, xlsx, sov or xls).
 */
public class ViewReportTask extends ViewReportTaskBase implements IViewReportTask
{

  static private final Logger logger = Logger.getPackageLogger(ViewReportTask.class);

  /**
   * The cast requires the manager to hand back a ViewReportTask for this taskInfo. A null userACL
   * leaves the base class's ACL untouched.
   */
  static public IViewReportTask create(
      ReportEngineManager   man,
      TaskInfo              taskInfo,
      Group                 group,
      List                  userACL) throws JREMException
  {
    ViewReportTask task = (ViewReportTask) man.newTask(taskInfo);

    task.m_group = group;
    if(userACL!=null)
      task.setUserACL(userACL);

    return task;
  }


  /**
   * Passed to createDocumentHelper when the document is opened.
   */
  private Group m_group;
  /**
   * Holds the rendered output between doPrepare and doTask; null means not yet prepared or already
   * released.
   */
  private TempOutputStream m_osTempStream = null;

  public ViewReportTask(IReportEngine engine)
  {
    super(engine, true);
  }

  /**
   * Non-null only while a save runs, so cancel() can reach it from another thread.
   */
  private ThreadedFileSave m_docSave = null;
  @Override
  public void doPrepare() throws JREMException
  {
    // The token is closed by logEndTask in the outer finally, whichever way the method exits.
    String logToken = TaskHelper.logStartTask("ViewReportTask.doPrepare()",  reportFile, outputFile, outputFormat);
    try {
      if (isCanceled())
              return;
      ESSReportEngine essReportEngine = (ESSReportEngine)reportEngine;
      IInputRepositoryFile inputFile = null;
      if (reportFile != null)
      {
        inputFile = reportFile;
      }
      else
      {
        logger.severe("No input file.");
      }
      if (inputFile != null)
      {
        // Set to the negation of save(); when true, both releaseLock and docHelper.release below
        // are skipped.
        boolean lockReleased = false;
        ESSReportEngine.DocumentHelper docHelper = essReportEngine.createDocumentHelper(m_group, inputFile, getUserACL(), 2, null, null);

        try
        {
          if (isCanceled())
                  return;
          // The lock is held while parameters are set and the book is saved, and is released in
          // the matching finally.
          docHelper.getDocument().getLock();
          try
          {
            if (isCanceled())
                    return;
            ReportParameterCollection paraCol = docHelper.getDocument().getBook().getReportParameterCollection();

            // Caller parameters are applied after the system parameters, on the same collection.
            essReportEngine.getTaskHelper().updateSystemParamsForViewReportTask(paraCol, this, inputFile);

            if (parameters != null)
            {
              for (Iterator it=parameters.iterator(); it.hasNext();)
              {
                ReportParameterValue paraValue = (ReportParameterValue)it.next();
                essReportEngine.getTaskHelper().setParameter(paraCol, paraValue, getLocale(), false , true);
              }
            }

            if (isCanceled())
                    return;

            // Each format matches either outputFormat or the output file's type, ignoring case,
            // and pdf is tested first. So format "pdf" with a file type of "xlsx" still gives a
            // PDF, and a null format with no output file falls back to the Excel 97 view.
            boolean isPDF = "pdf".equalsIgnoreCase(outputFormat) || (outputFile != null && "pdf".equalsIgnoreCase(outputFile.getFileType()));
            // Support output formats xlsx and sov as well.
            boolean isXlsx = "xlsx".equalsIgnoreCase(outputFormat) || (outputFile != null && "xlsx".equalsIgnoreCase(outputFile.getFileType()));
            boolean isSov = "sov".equalsIgnoreCase(outputFormat) || (outputFile != null && "sov".equalsIgnoreCase(outputFile.getFileType()));
            DocumentType saveAsDocType = null;
            if (isPDF)
            {
              saveAsDocType = DocumentType.PDF_REPORT_VIEW;
            }
            else if (isXlsx)
            {
              saveAsDocType = DocumentType.OPEN_XML_REPORT_VIEW;
            }
            else if (isSov)
            {
              saveAsDocType = DocumentType.ACTUATE_10_REPORT_VIEW;
            }
            else
            {
              saveAsDocType = DocumentType.EXCEL_97_REPORT_VIEW;
            }
            try{
              // use temp stream instead of output stream until process succeeds
              m_docSave = new ThreadedFileSave(docHelper, createTempOutputStream(), saveAsDocType);
              lockReleased = !m_docSave.save();
            }
            finally
            {
              // Cleared after the save so a later cancel() does not reach a save that has already
              // finished.
              m_docSave = null;
            } // end finally
          }
          finally
          {
            if(lockReleased == false)
              docHelper.getDocument().releaseLock();
          }
        }
        finally
        {
          if(lockReleased == false)
            docHelper.release();
        }
      }
    }
    catch (Throwable e)
    {
      // Partial output is discarded before the failure is rethrown as a JREMException with code
      // 17030.
      releaseTempOutputStream();
      TaskHelper.throwJREMException(this, logger, "doPrepare", 17030, e);
    }
    finally
    {
      TaskHelper.logEndTask(logToken);
    }
  }

  private TempOutputStream createTempOutputStream() throws IOException
  {
    // One temp stream per prepare; a second doPrepare without a release trips this when assertions
    // are enabled.
    assert (m_osTempStream == null);

    m_osTempStream = new TempOutputStream();

    // The workspace path comes first, then the ess.engine.tmp.folder system property; if both are
    // blank, the stream keeps its own default location.
    String tmpFolder = getWorkspace().getPhysicalPath();
    if(tmpFolder==null || tmpFolder.trim().length()==0)
      tmpFolder = System.getProperty("ess.engine.tmp.folder", null);

    if(logger.isFine())
      logger.fine("createTempOutputStream(" + tmpFolder + ')');

    if(tmpFolder!=null && tmpFolder.trim().length()>0)
      m_osTempStream.setTempPath(new File(tmpFolder));

    return m_osTempStream;
  }

  private void releaseTempOutputStream()
  {
    if(m_osTempStream!=null)
    {
      try
      {
        m_osTempStream.release();
      }
      catch(Throwable c)
      {
        logger.logException(c);
      }

      m_osTempStream = null;
    }
  }

  @Override
  public void doTask() throws JREMException
  {
    String logToken = TaskHelper.logStartTask("ViewReportTask.doTask()",  reportFile, outputFile, outputFormat);
    try {
      if (isCanceled())
              return;

      // Lets callers skip a separate doPrepare call.
      if(m_osTempStream==null)
        doPrepare();

      if(!isCanceled())
        m_osTempStream.writeTo(output);
    }
    catch (Throwable e)
    {
      TaskHelper.throwJREMException(this, logger, "doTask", 17030, e);
    }
    finally
    {
      // Runs on every path, so each prepared stream is written at most once.
      releaseTempOutputStream();
      TaskHelper.logEndTask(logToken);
    }
  }

  @Override
  public String toString()
  {
    return super.toString()+"\n"+TaskHelper.formatTask("View",  reportFile, outputFile, outputFormat);
  }

  private boolean m_bCanceled = false;

  private boolean isCanceled()
  {
    // Besides the local flag, taskState values 4 and 5 also count as canceled.
    return m_bCanceled || taskState==4 || taskState==5;
  }

    @Override
    public void cancel()
  {
    // Set before anything else, so isCanceled checks in doPrepare stop at their next step.
    m_bCanceled = true;

    String logToken = TaskHelper.logStartTask("Cancel",  reportFile, outputFile, outputFormat);
    try
    {
      super.cancel();
      // Read into a local once, because doPrepare nulls the field in its finally and a second read
      // could see null.
      ThreadedFileSave docSave = m_docSave;
      if (docSave != null)
      {
        docSave.cancel();
        m_docSave = null;
      }
    }
    finally
    {
      TaskHelper.logEndTask(logToken);
    }
  }

}
