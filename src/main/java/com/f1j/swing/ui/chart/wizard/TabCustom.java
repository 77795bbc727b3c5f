package com.f1j.swing.ui.chart.wizard;

import com.f1j.chart.ChartModel;
import com.f1j.chart.Templates;
import com.f1j.swing.tools.ScrollList;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

class TabCustom extends Tab {

    /** Label for invalid chart type that is shown in place of the sample chart */
    private JLabel      m_lblInvalidType;

    /** List containing all user defined custom types */
    private ScrollList  m_lstType;

    /**
     * Description area for current user defined type.
     */
    private ScrollText  m_txtDescription;

    /**
     * Reference to the templates object used to load/save/etc. templates for this
     * document.
     */
    private Templates   m_templates;

    TabCustom(TabDialog dialog) throws F1Exception {
        // The templates are captured once, and the label is sized from the sample that the super
        // constructor created.
        super(dialog, 1073741997);
        m_templates = getChartModel().getTemplates();
        m_lblInvalidType = createCustomLabel(1073741844, getSample());
    }
    
    /*
     * @see IRscDlgClient.IInitLayout#initLayout()
     */
    protected void initLayout() {
        super.initLayout();

        // The list holds the custom format names as Strings.
        m_lstType = getScrollList(String.class, 1073873180);
        m_txtDescription = getScrollText(1073873185);
        m_txtDescription.setEnabled(false);
        m_txtDescription.getTextArea().setWrapStyleWord(true);
    }

    /*
     * @see IRscDlgClient#createCustomControl(RscDialog)
     */
    public JComponent createCustomControl(RscDialog rscDlg) {
        // The sample chart and the invalid-type label are the two custom controls; updateSample
        // shows one or the other.
        switch (rscDlg.m_nID) {
            case 1073873182:     return getSample();
            case 1073873186:     return m_lblInvalidType;
        }
        return super.createCustomControl(rscDlg);
    }

    /**
     * -1 matches the list's no-selection value, so the first real selection always triggers an
     * update.
     */
    private int m_iListIndex = -1;
    /*
     * @see com.f1j.util.RscDialog#valueChanged(ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent e) {
        // prevent extra work from repeated list valueChanged notifications
        int iIndex = m_lstType.getSelectedIndex();
        if (m_iListIndex != iIndex) {
            m_iListIndex = iIndex;
            updateSample();
            super.valueChanged(e);
        }
    }

    /*
     * @see RscDialog#becomingActive()
     */
    protected boolean becomingActive() {
        if (!super.becomingActive()) {
            return false;
        }

        // enable ok button and display selected custom type
        getDialog().getOkButton().setEnabled(m_lstType.getSelectedIndex() > -1);
        updateSample();
        return true;
    }

    /*
     * @see RscDialog#getFocusControl()
     */
    protected JComponent getFocusControl() {
        // set focus control to the list
        return m_lstType.getList();
    }

    /*
     * @see IRscDlgClient#init()
     */
    public void init() throws Throwable {
        fillCustomList();
    }
    
    /*
     * @see IRscDlgClient#set()
     */
    public void set() throws Throwable {
    }
          
    // *** Private methods ************************************************* // 
    /**
     *  Retrieves the user-defined custom types from the template database
     *  and displays them in the dialog box.
     */
    private void fillCustomList() {
        try {
            // With no custom formats the list is empty and nothing is selected. updateSample then
            // hides the sample and disables OK. Errors are logged only when assertions are
            // enabled; otherwise they are silently dropped.
            int iCount = m_templates.getCustomFormatCount();
            Vector vItems = new Vector(iCount);
            for (int i = 0; i < iCount; i++) {
                vItems.addElement(m_templates.getCustomFormatName(i));
            }

            // add the items to the dialog
            m_lstType.setItems(vItems);
            if (iCount > 0) {
                m_lstType.setSelectedIndex(0);
            }
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
        }
    }

    /**
     * Updates the sample control with the selected user defined
     * subtype.
     */
    private void updateSample() {
        try {
            int iCustomIndex = m_lstType.getSelectedIndex();
            ChartModel chartModel;
            // The template is applied to the sample's own chart model, not to the document's
            // model.
            if (iCustomIndex >= 0) {
                chartModel = getSample().getChartModel();
                chartModel.applyTemplate(m_templates.getCustomFormatTemplate(iCustomIndex));
                
                // set the description label for the new custom type
                m_txtDescription.setText(m_templates.getCustomFormatDescription(iCustomIndex));

                // show the sample again if it was hidden before
                if (!getSample().isVisible()) {
                    // The label and sample swap only when the visibility actually changes, and OK
                    // follows the sample's visibility.
                    m_lblInvalidType.setVisible(false);
                    getSample().setVisible(true);
                    getDialog().getOkButton().setEnabled(true);
                    checkValidate();
                }
            } else if (getSample().isVisible()) {
                // Without a selection, the invalid-type label replaces the sample.
                m_lblInvalidType.setVisible(true);
                getSample().setVisible(false);
                getDialog().getOkButton().setEnabled(false);
                checkValidate();
            }
        } catch (F1Exception e) {
            assert Debug.logExceptionAndAssert(e);
            m_lblInvalidType.setVisible(true);
            getSample().setVisible(false);
            getDialog().getOkButton().setEnabled(false);
            checkValidate();
        }
    }
}
