/*
 * Protects the current sheet with an optional password and a set of allowed actions, or removes
 * the protection when the sheet is already protected. createCustomControl supplies a password
 * field and a scrolling checkbox list for two resource IDs. initLayout then fetches these controls
 * and fills the list, and init loads each checkbox from one bit of the sheet's protection flags.
 * actionPerformed keeps the locked and unlocked selection boxes consistent, validateInput has the
 * password confirmed, and set packs the boxes back into the same bits before protecting the sheet.
 */
package com.f1j.swing.ui.ss;

import com.obvivio.util.Debug;
import com.f1j.ss.AccessDeniedException;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.PasswordDlg;
import com.f1j.swing.tools.ScrollListCheckBox;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ProtectSheetDlg extends Dialog
{
    /**
     * Holds the JPasswordField made in createCustomControl, which is a JTextField subclass, so
     * getText returns the typed password.
     */
    JTextField m_txtPassword;

    JCheckBox  m_chkProtectSheet;
    JCheckBox  m_chkSelectLockedCells;
    JCheckBox  m_chkSelectUnlockedCells;
    JCheckBox  m_chkFormatCells;
    JCheckBox  m_chkFormatColumns;
    JCheckBox  m_chkFormatRows;
    JCheckBox  m_chkInsertColumns;
    JCheckBox  m_chkInsertRows;
    JCheckBox  m_chkInsertHyperlinks;
    JCheckBox  m_chkDeleteColumns;
    JCheckBox  m_chkDeleteRows;
    JCheckBox  m_chkSort;
    JCheckBox  m_chkUseAutoFilter;
    JCheckBox  m_chkUsePivotRangeReports;
    JCheckBox  m_chkEditObjects;

    public ProtectSheetDlg(JBook book)
    {
	super(book, true, 1073741896);
    }

    /**
     * The password ID gets a 24-column JPasswordField and the list ID gets a ScrollListCheckBox;
     * initLayout depends on both, since it fetches them by the same IDs and casts the list.
     */
    public JComponent createCustomControl(RscDialog pdlg)
    {
	JComponent ctl = null;

	if(pdlg.m_nID == 1073872989)
	{
            ctl = new JPasswordField(24);
	}
	else if(pdlg.m_nID == 1073872994)
	{
	    ctl = new ScrollListCheckBox();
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
        m_chkProtectSheet = getJCheckBox(1073872990);
        
        ScrollListCheckBox lbx = (ScrollListCheckBox)getResourceManager().getCtl(1073872994);
        lbx.setVisibleRows(10);
        
        // Only the two cell-selection boxes get this dialog as listener, because actionPerformed
        // ties them together; the other boxes need no reaction.
        m_chkSelectLockedCells = lbx.addItem(getImplString(1073741897));
	m_chkSelectLockedCells.addActionListener(this);
        
        m_chkSelectUnlockedCells = lbx.addItem(getImplString(1073741898));
	m_chkSelectUnlockedCells.addActionListener(this);
        
        m_chkFormatCells = lbx.addItem(getImplString(1073741899));
        m_chkFormatColumns = lbx.addItem(getImplString(1073741900));
        m_chkFormatRows = lbx.addItem(getImplString(1073741901));
        m_chkInsertColumns = lbx.addItem(getImplString(1073741902));
        m_chkInsertRows = lbx.addItem(getImplString(1073741903));
        m_chkInsertHyperlinks = lbx.addItem(getImplString(1073741904));
        m_chkDeleteColumns = lbx.addItem(getImplString(1073741905));
        m_chkDeleteRows = lbx.addItem(getImplString(1073741906));
        m_chkSort = lbx.addItem(getImplString(1073741908));
        m_chkUseAutoFilter = lbx.addItem(getImplString(1073741909));
        m_chkUsePivotRangeReports = lbx.addItem(getImplString(1073741910));
        m_chkEditObjects = lbx.addItem(getImplString(1073741911));
    }
    
    public void init()
    {
        // set initial checkbox values
        m_chkProtectSheet.setSelected(true);
        // Each box maps to one bit that set() writes back. For example, flags 0x4C00 check
        // select-locked (0x400), select-unlocked (0x4000) and sort (0x800), and leave the rest
        // clear.
        int protectionFlags = m_jBook.getBook().getSheet(m_jBook.getSheet()).getProtectionFlags();
        m_chkSelectLockedCells.setSelected((protectionFlags & 0x400) != 0);
        m_chkSelectUnlockedCells.setSelected((protectionFlags & 0x4000) != 0);
        m_chkFormatCells.setSelected((protectionFlags & 0x4) != 0);
        m_chkFormatColumns.setSelected((protectionFlags & 0x8) != 0);
        m_chkFormatRows.setSelected((protectionFlags & 0x10) != 0);
        m_chkInsertColumns.setSelected((protectionFlags & 0x20) != 0);
        m_chkInsertRows.setSelected((protectionFlags & 0x40) != 0);
        m_chkInsertHyperlinks.setSelected((protectionFlags & 0x80) != 0);
        m_chkDeleteColumns.setSelected((protectionFlags & 0x100) != 0);
        m_chkDeleteRows.setSelected((protectionFlags & 0x200) != 0);
        m_chkSort.setSelected((protectionFlags & 0x800) != 0);
        m_chkUseAutoFilter.setSelected((protectionFlags & 0x1000) != 0);
        m_chkUsePivotRangeReports.setSelected((protectionFlags & 0x2000) != 0);
        m_chkEditObjects.setSelected((protectionFlags & 0x1) != 0);
    }

    /**
     * Checking select-locked also checks select-unlocked, and unchecking select-unlocked also
     * clears select-locked, so clicks cannot leave locked allowed while unlocked is not. The OK
     * button stays enabled only while the protect box is checked. Any other source goes to the
     * base dialog.
     */
    public void actionPerformed(ActionEvent e)
    {
	Object src = e.getSource();
	
	if(src == m_chkSelectLockedCells)
	{
	    if(m_chkSelectLockedCells.isSelected())
	    {
		m_chkSelectUnlockedCells.setSelected(true);
	    }
	}
	else if(src == m_chkSelectUnlockedCells)
	{
	    if(!m_chkSelectUnlockedCells.isSelected())
	    {
		m_chkSelectLockedCells.setSelected(false);
	    }
	}
	else if(src == m_chkProtectSheet)
	{
	    getOkButton().setEnabled(m_chkProtectSheet.isSelected());
	}
	else
	{
	    super.actionPerformed(e);
	}
    }

    protected JComponent getFocusControl()
    {
	return m_txtPassword;
    }
    
    /**
     * Builds the flag word from the boxes with the same bits init reads. For example,
     * select-locked, select-unlocked and sort give 0x400 | 0x4000 | 0x800 = 0x4C00, which is
     * passed with the typed password to protect the current sheet.
     */
    public void set() throws Throwable
    {
	int nSheet = m_jBook.getSheet();

	int nFlags = 0;
	
	if(m_chkSelectLockedCells.isSelected())
	    nFlags |= 0x400;
	if(m_chkSelectUnlockedCells.isSelected())
	    nFlags |= 0x4000;
	if(m_chkFormatCells.isSelected())
	    nFlags |= 0x4;
	if(m_chkFormatColumns.isSelected())
	    nFlags |= 0x8;
	if(m_chkFormatRows.isSelected())
	    nFlags |= 0x10;
	if(m_chkInsertColumns.isSelected())
	    nFlags |= 0x20;
	if(m_chkInsertRows.isSelected())
	    nFlags |= 0x40;
	if(m_chkInsertHyperlinks.isSelected())
	    nFlags |= 0x80;
	if(m_chkDeleteColumns.isSelected())
	    nFlags |= 0x100;
	if(m_chkDeleteRows.isSelected())
	    nFlags |= 0x200;
	if(m_chkSort.isSelected())
	    nFlags |= 0x800;
	if(m_chkUseAutoFilter.isSelected())
	    nFlags |= 0x1000;
	if(m_chkUsePivotRangeReports.isSelected())
	    nFlags |= 0x2000;
	if(m_chkEditObjects.isSelected())
	    nFlags |= 0x1;

	m_jBook.setSheetProtection(nSheet, true, m_txtPassword.getText(), nFlags);
    }

    /**
     * On a protected sheet the dialog is never shown; the sheet is unprotected instead. For a
     * password-protected sheet the password is asked for. Cancelling returns null and leaves the
     * protection in place, and a wrong password raises AccessDeniedException, which is shown.
     * Without a password the protection is removed at once.
     */
    public void show()
    {
	int nSheet = m_jBook.getSheet();

	try
	{
	    if(m_jBook.isSheetProtected(nSheet))
	    {
		if(m_jBook.isSheetPasswordProtected(nSheet))
		{
		    String strMsg = getImplString(1073741913);
		    String strCaption = getImplString(1073741826);
		    
		    String pw = PasswordDlg.getPassword(this, m_jBook.getBook().getGroup(), strMsg, null, strCaption);
		    
		    if (pw != null)
		    {
			try
			{
			    m_jBook.setSheetProtection(nSheet, false, pw, 0);
			}
			catch (AccessDeniedException a)
			{
			    showError(a);
			}
		    }
		}
		else
		{
		    m_jBook.setSheetProtection(nSheet, false, null, 0);
		}
		
		// A WINDOW_CLOSED event is sent through the window's own handler, so its close handling
		// runs even though the dialog was never made visible.
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSED));
	    }
	    else
	    {
		super.show();
	    }
	}
	catch (F1Exception f)
	{
	    // The assert means the log call runs only with assertions enabled. The error is
	    // always shown to the user.
	    assert Debug.logExceptionAndAssert(f);
	    showError(f);
	}
    }
    
    /**
     * An empty password skips every check. Otherwise the password must be typed again: cancelling
     * aborts silently, and a mismatch raises the resource error.
     */
    protected void validateInput() throws Throwable
    {   
	String pw = m_txtPassword.getText();
	
	if(pw != null && pw.length() > 0)
	{
	    String strMsg = getImplString(1073741912);
	    String strCaption = getImplString(1073741827);
	    
	    String pw2 = PasswordDlg.getPassword(this, m_jBook.getBook().getGroup(), strMsg, null, strCaption);
    
	    if(pw2 == null)
		throw new SilentException();
	    if(!pw.equals(pw2))
		throwRscException(1073741914);
                        
	    // The scan stops at the first character above 0x7e, the tilde. For example, "pässwort"
	    // stops at 'ä', which is 0xE4, and a confirmation is then asked for. Only this upper bound
	    // is tested.
	    char[] cInvalid = new char[pw.length()];
            pw.getChars(0, pw.length(), cInvalid, 0);
    
	    // warn about characters outside the printable ASCII range
	    boolean bShow = false;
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
		// Any answer other than OK aborts silently, so the sheet is not protected.
		if (showConfirm(strM) != JOptionPane.OK_OPTION)
		    throw new SilentException();
	    }
	}
    }
}
