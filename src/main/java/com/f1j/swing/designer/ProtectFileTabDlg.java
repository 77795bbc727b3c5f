/*
 * Shows two ProtectFileTab pages, one bound to the design protection and one to the view
 * protection of the same save options, with the Apply button hidden. A basic tab's Advanced button
 * calls launchAdvancedDialog, which swaps this dialog for an advanced one seeded with the current
 * tab values, then copies their values back.
 */
package com.f1j.swing.designer;

import com.f1j.ss.DocumentSaveOptions;
import com.f1j.util.F1Exception;

public class ProtectFileTabDlg extends TabDialog
{
    /**
     * Being static, the default tab index is shared by every instance of this dialog.
     */
    static int m_iDefaultIndex = 0;

    private DocumentSaveOptions                    m_saveOptions;

    public ProtectFileTabDlg (DesignFrame parent, DocumentSaveOptions saveOptions) throws F1Exception
    {
        this(parent, false, saveOptions);
    }

    public ProtectFileTabDlg (DesignFrame parent, boolean isAdvanced, DocumentSaveOptions saveOptions)
    {
        super(parent, true, 1073741980);

        getApplyButton().setEnabled(false);
        getApplyButton().setVisible(false);
        m_saveOptions = saveOptions;
        addTab(new ProtectFileTab(this, isAdvanced, 1073741978, saveOptions.designProtection()));
        addTab(new ProtectFileTab(this, isAdvanced, 1073741979, saveOptions.viewProtection()));
    }

    private ProtectFileTab getDesignTab()
    {
        return (ProtectFileTab) getTab(0);
    }

    private ProtectFileTab getViewTab()
    {
        return (ProtectFileTab) getTab(1);
    }

    private void initAdvanced(ProtectFileTabDlg dlg)
    {
        getDesignTab().initAdvanced(dlg.getDesignTab());
        getViewTab().initAdvanced(dlg.getViewTab());
    }

    public void launchAdvancedDialog()
    {
        setVisible(false);
        // The same save options are passed, so both dialogs edit the same Protection objects;
        // after setVisible returns, this dialog's tabs take the advanced tabs' values and this
        // dialog is disposed.
        ProtectFileTabDlg dlg = new ProtectFileTabDlg(getDesigner(), true, m_saveOptions);
        dlg.initAdvanced(this);
        dlg.setVisible(true);
        initAdvanced(dlg);
        dispose();
    }

    protected int getDefaultIndex()
    {
        return m_iDefaultIndex;
    }

    protected void setDefaultIndex (int i)
    {
        m_iDefaultIndex = i;
    }
}
