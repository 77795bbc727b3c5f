/*
 * Carries a task's ID, type, locale and user name, and the report documents the task holds a
 * reference on. Each reference is released by calling removeRef with this task's ID.
 * removeJREMDocumentRef does that for one tracked document and drops it from the list.
 * destroyDocRefs does it for every tracked entry and then empties the list.
 */
package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of the JREMContext concept.
 * 
 * @see IJREMContext
 * 
 * 
 */
public class JREMContext implements IJREMContext 
{
	private Locale locale;
	private String userName;
	private int taskType;
	private int taskID;
	protected List<IJREMReportDocument> documentRefs = new ArrayList<IJREMReportDocument>();
	
	public JREMContext(int taskID, int taskType)
	{
		this.taskID = taskID;
		this.taskType = taskType;
	}
	
	public int getTaskID()
	{
		return this.taskID;
	}
	
	/**
	 * @see IJREMContext#getLocale()
	 */
	public Locale getLocale() 
	{
		return this.locale;
	}

	public void setLocale(Locale locale) 
	{
		this.locale = locale;
	}
	
	public String getUserName() 
	{
		return userName;
	}

	public void setUserName(String userName) 
	{
		this.userName = userName;
	}

	/**
	 * @see IJREMContext#getTaskType()
	 */
	public int getTaskType() 
	{
		return this.taskType;
	}
	
	public void addJREMDocument(IJREMReportDocument docRef)
	{
		// Null is ignored, but the same document may be added more than once, and each entry later
		// gets its own removeRef call.
		if (docRef != null)
			this.documentRefs.add(docRef);
	}
	
	/**
	 * Releases the reference without removing the document from documentRefs, so destroyDocRefs
	 * will still call removeRef for it again.
	 */
	public void decreaseJREMDocumentRef(IJREMReportDocument docRef)
	{
		if (docRef != null)
		{
			docRef.removeRef( this.taskID );
		}
	}
	
	public void removeJREMDocumentRef(IJREMReportDocument docRef)
	{
		// Documents not added through addJREMDocument are ignored; List.remove drops only the
		// first matching entry.
		if (docRef != null && this.documentRefs.contains(docRef))
		{
			docRef.removeRef( this.taskID );//this might destroy the doc.
			this.documentRefs.remove(docRef);
		}
	}
	
	public void destroyDocRefs()
	{
		if (this.documentRefs != null && this.documentRefs.size() > 0)
		{
			for (IJREMReportDocument docRef : documentRefs)
			{
				docRef.removeRef( this.getTaskID() );//this might destroy the doc.			
			}
		}
		this.documentRefs.clear();
	}

}
