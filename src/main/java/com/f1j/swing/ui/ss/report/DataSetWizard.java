package com.f1j.swing.ui.ss.report;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.source.Source;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Wizard;
import com.f1j.swing.tools.WizardData;
import com.f1j.swing.tools.WizardPage;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Wizard that creates a data set (query) on a data source of the book: the source, when none is
 * given, and the name of the data set. Its query is then defined in the data set's editor.
 */
public class DataSetWizard extends Wizard {

    /**
     * @param parent the frame the wizard is shown over
     * @param jBook the book that holds the data sources
     * @param source the data source of the new data set, or null to choose one
     */
    public DataSetWizard(Component parent, JBook jBook, Source source) {
        super(parent, jBook.getAdapter(), true);
        m_jBook = jBook;
        m_source = source;
    }

    @Override
    protected WizardData createWizardData() {
        WizardData wizardData = new WizardData(this);
        // The only page can finish at once.
        wizardData.setBack(false);
        wizardData.setNext(false);
        wizardData.setFinish(true);
        wizardData.setCancel(true);

        wizardData.initWizardPages(1);
        wizardData.insertWizardPage(0, new NamePage());
        return wizardData;
    }

    /**
     * Creates the data set on the chosen source.
     */
    @Override
    public void set() throws Throwable {
        m_source.getDataQueryCollection().factory(m_strName);
    }

    private final JBook m_jBook;
    private Source m_source;
    private String m_strName;

    /**
     * The source and the name of the data set.
     */
    private class NamePage extends WizardPage {
        NamePage() {
            super(DataSetWizard.this, Resources.lockAndGetResources(m_jBook.getBook().getGroup()), 1073742159);
        }

        @Override
        protected void initLayout() {
            super.initLayout();
            m_cboSource = getJComboBox(1073873156);
            m_edtName = getJTextField(1073872902);
        }

        @Override
        protected void initPage(WizardData wd) throws Throwable {
            super.initPage(wd);
            if (isFirstTimeInit()) {
                m_sources = m_jBook.getDataSourceCollection().get();
                m_cboSource.removeAllItems();
                for (int i = 0; i < m_sources.length; i++) {
                    m_cboSource.addItem(m_sources[i].getName());
                    if (m_sources[i] == m_source)
                        m_cboSource.setSelectedIndex(i);
                }
                // A given source is fixed.
                m_cboSource.setEnabled(m_source == null);
                if (m_source == null && m_sources.length > 0)
                    m_cboSource.setSelectedIndex(0);
                updateName();
            }
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (e.getSource() == m_cboSource)
                updateName();
            else
                super.actionPerformed(e);
        }

        /**
         * Offers a free name of the chosen source while the user has typed none.
         */
        private void updateName() {
            int index = m_cboSource.getSelectedIndex();
            if (index >= 0 && TabDialog.getText(m_edtName) == null)
                m_edtName.setText(m_sources[index].getDataQueryCollection().generateName());
        }

        @Override
        protected boolean advance() throws Throwable {
            int index = m_cboSource.getSelectedIndex();
            if (index < 0)
                throw new DialogDataException(m_cboSource, Resources.class, 1073741909);
            DataQueryCollection queries = m_sources[index].getDataQueryCollection();
            String name = TabDialog.getText(m_edtName);
            if (name == null || !queries.isNameValid(name))
                throw new DialogDataException(m_edtName, Resources.class, 1073742026);
            m_source = m_sources[index];
            m_strName = name;
            return true;
        }

        private JComboBox m_cboSource;
        private JTextField m_edtName;
        private Source[] m_sources = new Source[0];
    }
}
