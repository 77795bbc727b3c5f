/*
 * Reports a data problem in a dialog, tied to the control it concerns. The message comes from one
 * of four sources: a resource reference, an F1Exception, another Throwable, or plain text. Each
 * constructor calls the matching init overload, which sets the control and clears the other three
 * sources. The message getters check the sources in a fixed order and fall back to Throwable's own
 * message. Calling setGroup makes getLocalizedMessage() localize the resource reference against
 * that group.
 */
package com.f1j.swing.tools;

import com.obvivio.util.Debug;
import com.f1j.stdgui.tools.Resources;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.ResourceStringRef;

import javax.swing.JComponent;

/**
 * A problem with the data in the dialog has occured.
 */
public class DialogDataException extends Throwable 
    { 
    /**
     * The control the problem belongs to; setComponent asserts that it is non-null.
     */
    private JComponent		m_ctl;
    private F1Exception		m_f1Exception;
    private Throwable 		m_exThrowable;
    private ResourceStringRef	m_rsr;
    private String		m_strText;
    /**
     * Stays null until setGroup is called.
     */
    private Group 		m_group;

    public DialogDataException(JComponent ctl, Class clazz, int nres) 
	{
	init(ctl, clazz, nres);
	} // DialogDataException

    public DialogDataException(JComponent ctl, String sText) 
	{
	init(ctl, sText);
	} // DialogDataException

    public DialogDataException(JComponent ctl, F1Exception ex) 
	{
	init(ctl, ex);
	} // DialogDataException

    public DialogDataException(JComponent ctl, Throwable t) 
	{
	init(ctl, t);
	} // DialogDataException

    /**
     * Logs the wrapped cause, if there is one, instead of this object's own stack trace.
     */
    public void printStackTrace() 
	{
	if (m_f1Exception != null)
	    Debug.logException(m_f1Exception);
	else if (m_exThrowable != null)
	    Debug.logException(m_exThrowable);
	else 
	    super.printStackTrace();
	}

    public void setGroup(Group group) 
	{
	m_group = group;
	}

    public JComponent getComponent()
	{
	return m_ctl;
	}

    public F1Exception getF1Exception()
	{
	// Check isF1Exception first; with assertions disabled this returns null for the other message
	// sources.
	assert (m_f1Exception != null);
	return m_f1Exception;
	}

    public Throwable getThrowable()
	{
	// Check isThrowable first, as with getF1Exception.
	assert (m_exThrowable != null);
	return m_exThrowable;
	}

    public String getMessage()
	{
	return m_rsr != null 
	    ? m_rsr .toString()
	    : (m_f1Exception != null 
		? m_f1Exception.getMessage()
		: (m_exThrowable != null)
		    ? m_exThrowable.getMessage()
		    : (m_strText != null)
			? m_strText	    
			: super.getMessage());
	}

    public String getLocalizedMessage()
	{
	// Once a group is set, this defers to getLocalizedMessage(group), so the resource text is
	// localized against that group.
	return m_group != null 
	    ? getLocalizedMessage(m_group)
	    : (m_rsr != null 
		? m_rsr.toLocalizedString()
		: (m_f1Exception != null 
		    ? m_f1Exception.getLocalizedMessage()
		    : (m_exThrowable != null)
			? m_exThrowable.getLocalizedMessage()
			: (m_strText != null)
			    ? m_strText
			    : super.getLocalizedMessage()));
	}

    public String getLocalizedMessage(Group group)
	{
	return m_rsr != null 
	    ? m_rsr.toLocalizedString(group)
	    : (m_f1Exception != null 
		? m_f1Exception.getLocalizedMessage()
		: (m_exThrowable != null)
		    ? m_exThrowable.getLocalizedMessage()
		    : (m_strText != null)
			? m_strText
			: super.getLocalizedMessage());
	}

    public void init(JComponent ctl, Class clazz, int nres)
	{
	setComponent(ctl);
	m_f1Exception = null;
	m_exThrowable = null;
	m_strText = null;
	// nres is looked up as a resource id relative to clazz.
	m_rsr = new ResourceStringRef(clazz, nres);
	}

    public void init(JComponent ctl, String sText)
	{
	assert sText != null;
	setComponent(ctl);
	m_f1Exception = null;
	m_exThrowable = null;
	m_strText = sText;
	m_rsr = null;
	}

    public void init(JComponent ctl, F1Exception ex)
	{
	assert ex != null;
	setComponent(ctl);
	m_f1Exception = ex;
	m_exThrowable = null;
	m_strText = null;
	m_rsr = null;
	}

    public void init(JComponent ctl, Throwable t)
	{
	assert t != null;
	setComponent(ctl);
	m_exThrowable = t;
	m_f1Exception = null;
	m_strText = null;
	m_rsr = null;
	}

    /**
     * Helper method for specifying a standard "invalid range" message box.
     */
    public void init(ToolsDialog dlg, JComponent ctl, int nMin, int nMax)
	{
	// Builds the range message from a resource with two arguments. For example, nMin 1 and nMax 10
	// are passed as the strings "1" and "10".
	init(ctl, 
	     dlg.getToolsResources()
		.formatString(1073741865, 
			      String.valueOf(nMin), 
			      String.valueOf(nMax)));
	}

    public boolean isF1Exception()
	{
	return m_f1Exception != null;
	}

    public boolean isThrowable()
	{
	return m_exThrowable != null;
	}

    public void setComponent(JComponent ctl)
	{
	assert ctl != null;
	m_ctl = ctl;
	}

    /**
     * Lets the range helper in init get its resources from the dialog.
     */
    public interface ToolsDialog
	{
	Resources getToolsResources();
	}
    }
