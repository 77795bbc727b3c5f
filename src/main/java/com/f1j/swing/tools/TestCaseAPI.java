package com.f1j.swing.tools;

import javax.swing.JComponent;

/**
 * What automated tests reach of a dialog: its controls by resource id, and the last message it
 * would have shown, which it keeps instead of showing it while a test runs.
 */
public interface TestCaseAPI
{
	public JComponent getControlFromId(int nID);

	public void setMessage(String strMessage);

	public String getMessage();

	public void setThrowable(Throwable t);

	public Throwable getThrowable();
}
