/*
 * Protects the whole workbook with an optional password, or unprotects it when it is already
 * protected, following the same flow as the sheet dialog but with no per-action options.
 * initLayout takes the password field that createCustomControl made, validateInput has a non-empty
 * password typed again and warns about characters above 0x7e, and set applies the protection.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.AccessDeniedException;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.PasswordDlg;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProtectWorkbookDlg extends Dialog
{
    JTextField m_txtPassword;

    public ProtectWorkbookDlg(JBook book)
    {
	super(book, true, 1073741916);
    }
    
    /**
     * Only the password ID gets a special control, a 24-column JPasswordField; every other ID is
     * built by the base dialog.
     */
    public JComponent createCustomControl(RscDialog pdlg)
    {
	JComponent ctl = null;
    
	if(pdlg.m_nID == 1073872989)
	{
            ctl = new JPasswordField(24);
	}
	else
	{
	    ctl = super.createCustomControl(pdlg);
	}
	
	return ctl;
    }
    
    protected void initLayout()
    {
        super.initLayout();
        m_txtPassword = getJTextField(1073872989);
    }
    
    protected JComponent getFocusControl()
    {
	return m_txtPassword;
    }
    
    /**
     * The typed text is passed as is; no flags are gathered from the user, and the third argument
     * is fixed.
     */
    public void set() throws Throwable
    {
	m_jBook.setBookProtection(true, m_txtPassword.getText(), Integer.MIN_VALUE);
    }

    /**
     * As in the sheet dialog, a protected workbook is unprotected instead of showing the dialog. A
     * password prompt appears only when a password is set, and cancelling keeps the protection.
     * Here an F1Exception is only logged, and only when assertions are enabled; nothing is shown
     * to the user.
     */
    public void show()
    {
	try
	{
	    if(m_jBook.isBookProtected())
	    {
		if(m_jBook.isBookPasswordProtected())
		{
		    String strMsg = getImplString(1073741918);
		    String strCaption = getImplString(1073741826);

		    String pw = PasswordDlg.getPassword(this, m_jBook.getBook().getGroup(), strMsg, null, strCaption);

		    if (pw != null)
		    {
			try
			{
			    m_jBook.setBookProtection(false, pw, 0);
			}
			catch (AccessDeniedException a)
			{
			    showError(a);
			}
		    }
		}
		else
		{
		    m_jBook.setBookProtection(false, null, 0);
		}

		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSED));
	    }
	    else
	    {
		super.show();
	    }
	}
	catch (F1Exception f)
	{
	    assert Debug.logExceptionAndAssert(f);
	}
    }

    /**
     * An empty password skips every check. A cancelled re-entry or a declined warning ends in
     * throwSilentException, and a mismatch raises the resource error.
     */
    protected void validateInput() throws Throwable
    {   
	String pw = m_txtPassword.getText();
	
	if(pw != null && pw.length() > 0)
	{
	    String strMsg = getImplString(1073741917);

	    // caption of the password confirmation window
	    String strCaption = getImplString(1073741827);
	    
	    String pw2 = PasswordDlg.getPassword(this, m_jBook.getBook().getGroup(), strMsg, null, strCaption);
    
	    if(pw2 == null)
		throwSilentException();
	    if(!pw.equals(pw2))
		throwRscException(1073741914);
            
	    char[] cInvalid = new char[pw.length()];
            pw.getChars(0, pw.length(), cInvalid, 0);
    
	    // warn about characters outside the printable ASCII range
	    boolean bShow = false;
	    // The scan stops at the first character above 0x7e; characters at or below it never
	    // trigger the warning.
	    for (int i = 0 ; i < pw.length(); i++)  
	    {
		if (cInvalid[i] > 0x7e)
		{
		    bShow = true;
		    break;
		}
	    }
		    
	    if (bShow)
	    {
		String strM = getResources().getString(1073741915);
		if (showConfirm(strM) != JOptionPane.OK_OPTION)
		    throwSilentException();
	    }
	}
    }
}
