/*
 * Modal dialog that collects a name and a description, and then asks the owning tab to create a
 * format from them when the dialog's values are set.
 */
package com.f1j.swing.ui.chart.wizard;

import com.f1j.stdgui.ui.chart.Resources;
import com.f1j.swing.tools.ScrollText;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 *  Create format dialog.
 * 
 *  @see    TabUser
 */
class CreateDlg extends Dialog {
    private ScrollText  m_txtDescription;
    private JTextField  m_txtName;
    private TabUser     m_tabUser;

    public CreateDlg(TabUser tab) {
        // Opens modally over the tab's panel. The tab is kept so that set() can pass the entered
        // text to it.
        super(tab.getPanel(), true, 1073741937);
        m_tabUser = tab;
    }

    /*
     * @see IRscDlgClient#initLayout()
     */
    protected void initLayout() {
        super.initLayout();
        m_txtName = getJTextField(1073873131);
        m_txtDescription = getScrollText(1073873179);
    }

    /*
     * @see RscDialog#getFocusControl()
     */
    protected JComponent getFocusControl() {
        return m_txtName;
    }

    /*
     * @see IRscDlgClient#set()
     */
    public void set() throws Throwable {

        /*
         * Any failure to create the format is reported against the name field.
         */
        try {
            m_tabUser.createFormat(m_txtName.getText(),m_txtDescription.getText());
        } catch (Throwable t) {
            // The caught throwable is not passed on. Only the resource message is raised, and it
            // is tied to m_txtName so that this field is the one flagged.
            throwDialogDataException(m_txtName, Resources.class, 1073741938);
        }
    }
}
