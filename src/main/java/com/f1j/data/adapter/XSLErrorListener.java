package com.f1j.data.adapter;

import com.f1j.util.LoggingObj;
import com.f1j.util.Message;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Class to handle XSLT errors.
 *
 */
public class XSLErrorListener implements ErrorListener
{
	/**
	 * Receives every error, fatal error and warning.
	 */
	LoggingObj m_lo;
	
	/**
	 * Construct XSL Error listener to handle errors from the XSLT transformation.
	 * It logs errors with help of parameter m_lo
	 * in this case it's Transformer who has logging functionality
	 * @param aLo - logging object
	 */
	public XSLErrorListener(LoggingObj aLo)
	{
		m_lo = aLo;
	}
	
	/* (non-Javadoc)
	 * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.TransformerException)
	 */
	public void error(TransformerException pE)
	{
		// Errors and warnings are only logged and never rethrown. The processor decides whether to
		// continue.
		m_lo.logMessage( new com.f1j.util.Message((short) 6, getRootLocationString(pE) + pE.getMessage()));
	}
	
	/**
	 * Logs a fatal transformation error.
	 * @param pE 
	 */
	public void fatalError(TransformerException pE)
	{
		// Fatal errors use code 7, the same code Transformer logs for its own transformer
		// failures.
		m_lo.logMessage( new com.f1j.util.Message((short) 7, getRootLocationString(pE) + pE.getMessage()));
	}

	/* (non-Javadoc)
	 * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.TransformerException)
	 */
	public void warning(TransformerException pE)
	{
		m_lo.logMessage( new com.f1j.util.Message((short) 8, getRootLocationString(pE) + pE.getMessage()));
	}
	
	/**
	 * Get the place of transformation exception in <code>TransformerException</code>.
	 * 
	 *  Note that some exceptions are wrapped up as the stack rises,
	 *  we walk the stack back to give the exception nearer the root.
	 * @param pE - exception.
	 * @return the location of the innermost located exception, or an empty string
	 */
	public static String getRootLocationString( Throwable pE )
	{
		// Walks the cause chain and overwrites the result at every level that has a location, so
		// the innermost location wins. For example, a TransformerException at [3,5] wrapping a
		// SAXParseException at 10:2 gives " 10:2: ".
		StringBuffer result = new StringBuffer("");
		Throwable reportingThrowable = pE;
		do
		{
			StringBuffer sbLevel = new StringBuffer();
			if (reportingThrowable instanceof SAXParseException)
			{
				sbLevel.append(' ');
				sbLevel.append(((SAXParseException)reportingThrowable).getLineNumber());
				sbLevel.append(':');
				sbLevel.append(((SAXParseException)reportingThrowable).getColumnNumber());
				sbLevel.append(": ");
				result = new StringBuffer(sbLevel.toString());
			}
			else if (reportingThrowable instanceof TransformerException)
			{
				SourceLocator locator = ((TransformerException)reportingThrowable).getLocator();
				if (null != locator)
				{
					sbLevel.append('[');
					sbLevel.append(locator.getLineNumber());
					sbLevel.append(',');
					sbLevel.append(locator.getColumnNumber());
					sbLevel.append("]: ");
					result = new StringBuffer(sbLevel.toString());
				}
			}
			// TransformerException is followed through getCause(), and SAXException through
			// getException(). Any other type ends the walk.
			if (reportingThrowable instanceof TransformerException)
				reportingThrowable = reportingThrowable.getCause();
			else if (reportingThrowable instanceof SAXException)
                reportingThrowable = ((SAXException) reportingThrowable).getException();
            else
                reportingThrowable = null;
        } 
        while (null != reportingThrowable);
        // Empty when no level carries a location, so callers can always prepend it to the message.
        return result.toString();
   }
}
