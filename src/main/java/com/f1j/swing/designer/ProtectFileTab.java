/*
 * Edits one set of password protection for a document save: the open password, the modify password
 * and, in the advanced form, the encryption type. Each tab is one page of the protect-file dialog.
 * The basic form reads its starting values from the Protection object it is given. The advanced
 * form starts with these values null and relies on initAdvanced to copy them from a basic tab,
 * since initLayout reads the Protection object. When the tab is left, becomingInActive runs
 * validateInput, which asks the user to retype any changed password. It then runs set, which
 * copies the field text into the cached values and writes them to the Protection object only when
 * something differs, raising the modified flag.
 */
package com.f1j.swing.designer;

import com.f1j.ss.DocumentEncryption;
import com.f1j.ss.DocumentSaveOptions;
import com.f1j.stdgui.designer.Resources;
import com.f1j.swing.tools.PasswordDlg;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.Group;
import com.f1j.util.Locale;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.Document;

public class ProtectFileTab extends Tab
{
    private JTextField            m_txtOpenPassword;
    private JTextField            m_txtSavePassword;
    private JButton               m_btnAdvanced;
    private ScrollList            m_lstEncryptionType;

    /**
     * These are the last accepted values, compared with the field text to tell whether a password
     * changed; a field left empty is stored as null rather than as an empty string.
     */
    private String                            m_openPassword;
    private String                            m_savePassword;
    private DocumentEncryption                m_encryption;
    private DocumentSaveOptions.Protection    m_protectionOptions;
    /**
     * Fixed at construction; it decides whether initLayout builds the encryption list or the
     * Advanced button.
     */
    private final boolean                     m_isAdvanced;
    /**
     * Raised when set() writes a change to the Protection object, or copied from the other tab by
     * initAdvanced; isModified combines it with the superclass flag.
     */
    private boolean                           m_isModified;

    public ProtectFileTab(TabDialog tabDialog, boolean isAdvanced, int tabName, DocumentSaveOptions.Protection protectionOptions)
    {
        // The advanced and basic forms load different layout resources.
        super(tabDialog, isAdvanced ? 1073741977 : 1073741976, tabName);
        // Only the basic form reads the Protection object here; an advanced tab leaves these
        // fields null until initAdvanced fills them.
        if (!isAdvanced)
        {
            m_protectionOptions = protectionOptions;
            m_openPassword = protectionOptions.getOpenPassword();
            m_savePassword = protectionOptions.getModifyPassword();
            m_encryption = protectionOptions.getDocumentEncryption();
        }
        m_isAdvanced = isAdvanced;
    }

    private ProtectFileTabDlg getProtectFileTabDlg()
    {
        return (ProtectFileTabDlg) getDialog();
    }

    private Group getDesignFrameGroup()
    {
        getProtectFileTabDlg().getDesigner();
        return DesignFrame.getGroup();
    }

    public void actionPerformed (ActionEvent e)
    {
        // The Advanced button exists only in the basic form, so in the advanced form this compares
        // against null and every event goes to the superclass.
        if (e.getSource() == m_btnAdvanced)
        {
            getProtectFileTabDlg().launchAdvancedDialog();
        }
        else
        {
            super.actionPerformed(e);
        }
    }

    public void initAdvanced(ProtectFileTab protectFileTab)
    {
        // Copies working values, including passwords not yet written to the Protection object, so
        // edits carry over into the advanced dialog; the same method copies them back when that
        // dialog closes.
        m_protectionOptions = protectFileTab.m_protectionOptions;
        m_openPassword = protectFileTab.m_openPassword;
        m_savePassword = protectFileTab.m_savePassword;
        m_encryption = protectFileTab.m_encryption;
        m_isModified = protectFileTab.isModified();
    }

    public JComponent createCustomControl (RscDialog dlg)
    {
        JComponent result;
        switch (dlg.m_nID)
        {
            // Both password fields are built as the length-limited PasswordField; every other
            // control is left to the superclass.
            case 1073872923:
            case 1073872925:
                result = new PasswordField();
                break;
            default:
                result = super.createCustomControl(dlg);
        }
        return result;
    }

    /**
     * A masked field 18 columns wide that refuses any edit that would leave more than 15
     * characters.
     */
    class PasswordField extends JPasswordField
    {
        public PasswordField()
        {
            super(18);
        }

        public void replaceSelection (String content)
        {
            Document doc = getDocument();
            if (doc != null)
            {
                int length = 0;
                if (getSelectedText() != null)
                    length = getSelectedText().length();

                // The resulting length is the current length plus the inserted text minus the
                // selection it replaces: with 14 characters, 2 selected and 3 typed, 14 + 3 - 2 =
                // 15 is allowed, while a result of 16 beeps and changes nothing.
                if (doc.getLength() + content.length() - length > 15)
                {
                    getToolkit().beep();
                }
                else
                {
                    super.replaceSelection(content);
                }
            }
        }
    }

    protected void initLayout()
    {
        super.initLayout();
        // The fields are filled from the cached values, so an advanced tab shows the passwords
        // copied by initAdvanced rather than those stored in the Protection object.
        m_txtOpenPassword = getJTextField(1073872923); 
        m_txtSavePassword = getJTextField(1073872925);
        m_txtOpenPassword.setText(m_openPassword);
        m_txtSavePassword.setText(m_savePassword);
        if (m_isAdvanced)
        {
            m_lstEncryptionType = getScrollList(String.class, 1073872930);
            getResourceManager().addScrollListItems(m_lstEncryptionType, 1073741993);
            // Index 0 stands for WEAK and index 1 for any other encryption;
            // updateCurrentProtectionOptions maps them back the same way, with 1 becoming EXCEL97.
            m_lstEncryptionType.setSelectedIndex(m_protectionOptions.getDocumentEncryption() == DocumentEncryption.WEAK ? 0 : 1);
        }
        else
        {
            m_btnAdvanced = getJButton(1073872926);
            // Either locale matching on its own is enough to hide the button, which leaves no way
            // to open the advanced dialog from this tab.
            if ((getDesignFrameGroup().getFormatLocale() & 0x3ff800) == 430080 || 
                    (Locale.getDefault() & 0x3ff800) == 430080)
                m_btnAdvanced.setVisible(false);
        }
    }

    public boolean isModified()
    {
        return super.isModified() || m_isModified;
    }

    protected JComponent getFocusControl()
    {
        return m_txtOpenPassword;
    }

    public void set() throws Throwable
    {
        // Order matters: the cached values must be refreshed from the controls before they are
        // compared with the Protection object and written to it.
        updateCurrentProtectionOptions();
        updateOriginalProtectionOptions();
    }

    private void updateCurrentProtectionOptions()
    {
        //Try to get the password only if it has changed from what was already set
        if (m_openPassword == null || !m_openPassword.equals(m_txtOpenPassword.getText()))
        {
            // Empty text becomes null, so clearing a field removes that password when it is
            // written out.
            String pwd = m_txtOpenPassword.getText();
            m_openPassword = (pwd != null && pwd.length() > 0) ? pwd : null;
        }

        if (m_savePassword == null || !m_savePassword.equals(m_txtSavePassword.getText()))
        {
            String pwd = m_txtSavePassword.getText(); 
            m_savePassword = (pwd != null && pwd.length() > 0) ? pwd : null;
        }

        // Only the advanced form has the encryption list; the basic form keeps whatever encryption
        // it read or was copied.
        if (m_isAdvanced)
        {
            m_encryption = m_lstEncryptionType.getSelectedIndex() == 0 ? DocumentEncryption.WEAK : DocumentEncryption.EXCEL97;
        }
    }

    private boolean equals (String s, String other)
    {
        // This comparison treats two nulls as equal, and null never equals a non-null string.
        return (s == null && other == null) || (s != null && s.equals(other));
    }

    private void updateOriginalProtectionOptions()
    {
        // && binds tighter than ||, so a changed encryption type only counts when an open password
        // is set; any detected change writes all three values.
        if (!equals(m_openPassword, m_protectionOptions.getOpenPassword()) ||
                !equals(m_savePassword, m_protectionOptions.getModifyPassword()) || 
                m_encryption != m_protectionOptions.getDocumentEncryption() && m_openPassword != null)
        {
            m_protectionOptions.setOpenPassword(m_openPassword);
            m_protectionOptions.setModifyPassword(m_savePassword);
            m_protectionOptions.setDocumentEncryption(m_encryption);
            m_isModified = true;
        }
    }

    protected void validateInput() throws Throwable
    {
        //check if they are trying to change the password.  If so make them type it twice.
        String dialogTitle, prompt;

        String openPwd = m_txtOpenPassword.getText();
        // Confirmation is requested only for a non-empty password that differs from the cached
        // one, so once set() has stored it, leaving the tab again with the same text does not
        // prompt.
        if (openPwd != null && openPwd.length() > 0 && !openPwd.equals(m_openPassword))
        {
            dialogTitle = getImplString(1073741981);
            prompt = dialogTitle + ":";

            String confirmedPwd = PasswordDlg.getPassword(this, getDesignFrameGroup(), dialogTitle, null, prompt);

            // A null answer from the confirmation dialog is taken as a cancel, and SilentException
            // aborts validation.
            if (confirmedPwd == null)
                throw new com.f1j.swing.tools.Dialog.SilentException();

            // A mismatch reports an error tied to the open-password field and stops before the
            // modify password is checked.
            if (!openPwd.equals(confirmedPwd))
                throwDialogDataException(m_txtOpenPassword, Resources.class, 1073741927);
        }

        String savePwd = m_txtSavePassword.getText();
        if (savePwd != null && savePwd.length() > 0 && !savePwd.equals(m_savePassword))
        {
            dialogTitle = getImplString(1073741982);
            prompt = dialogTitle + ":";
            String confirmedMPwd = PasswordDlg.getPassword(this, getDesignFrameGroup(), dialogTitle, null, prompt);

            if (confirmedMPwd == null)
                throw new com.f1j.swing.tools.Dialog.SilentException();

            // This uses the same mismatch message as the open password, tied to the
            // modify-password field.
            if (!savePwd.equals(confirmedMPwd))
                throwDialogDataException(m_txtSavePassword, Resources.class, 1073741927);
        }
    }
    protected boolean becomingInActive()
    {
        try
        {
            // Validation must pass before set() runs, so no unconfirmed password reaches the
            // Protection object; any throwable from either step goes to handleException and false
            // is returned.
            validateInput();
            set();
            return true;
        }
        catch (Throwable t)
        {
            handleException(t);
            return false;
        }
    }
}
