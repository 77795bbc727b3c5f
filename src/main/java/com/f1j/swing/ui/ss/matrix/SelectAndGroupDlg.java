/*
 * Tabbed dialog whose filter tab and group tab share one FilterAndGroupModel. Both tabs are
 * registered as DataSetChangeListeners. When the user picks a different DataSet in the combo,
 * actionPerformed hands it to the model and passes the model's boolean result to every listener.
 * init fills the combo with a default entry first and then every DataSet of the book. It raises
 * m_isIniting meanwhile, so combo events fired during filling do not reach the model.
 * setCommandsText refreshes the sample labels from the model's generated text.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.matrix.FilterAndGroupModel;
import com.f1j.ss.matrix.InvalidDataException;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;

/**
 * 
 * This is the controller for the Select &amp; group dialog
 * 
 *
 */
public class SelectAndGroupDlg extends TabDialog {

    /** The index of the tab selected by default, and displayed to the user. */
    private int m_defaultIndex = 0;
    private final FilterAndGroupModel m_groupModel;
    private Label m_sampleFilter;
    private Label m_sampleGroup;
    private Label m_sampleSheet;
    private JComboBox m_dataSetCombo;
    private final List m_dataSetChangeListenerList = new ArrayList();
    /** Indicates whether we are initing. */
    private boolean m_isIniting;
    /** The name of the last DataSet selected. */
    private String m_lastDataSetName;

    private final GroupTab m_groupTab;

    /**
     * Standard Dialog constructor.
     * 
     * @param book The owner book.
     * @param groupModel The model edited by this dialog.
     * @param gotoGroup Whether the group tab is shown first.
     */
    public SelectAndGroupDlg (JBook book, FilterAndGroupModel groupModel, boolean gotoGroup)
            throws Exception {

        super(book, book.getAdapter(), book.getBook().getGroup(), 1073741876, 1073741876);
        m_groupModel = groupModel;

        // Index 1 is the group tab and 0 the filter tab, matching the addTab order below.
        m_defaultIndex = gotoGroup ? 1 : 0;

        FilterTab filterTab = new FilterTab(this, m_groupModel);
        m_groupTab = new GroupTab(this, m_groupModel);

        addTab(filterTab);
        addTab(m_groupTab);

        // Listeners are notified in registration order: the filter tab first, then the group tab.
        addDataSetChangeListener(filterTab);
        addDataSetChangeListener(m_groupTab);
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        m_sampleFilter = getLabel(1073872934);
        m_sampleGroup = getLabel(1073872935);
        m_sampleSheet = getLabel(1073872936);
        m_dataSetCombo = getJComboBox(1073872932);
    }

    /**
     * The sheet label is only refreshed when the model is for a sheet; otherwise it keeps its
     * previous text.
     */
    void setCommandsText() {
        m_sampleFilter.setText(m_groupModel.generateSelect());
        m_sampleGroup.setText(m_groupModel.generateGroup());
        if (m_groupModel.isForSheet()) {
            m_sampleSheet.setText(m_groupModel.generateSheet());
        }
    }

    /** Fills the DataSet combo box and selects the model's current DataSet. */
    @Override
    public void init() throws Throwable {
        super.init();

        // Stays true while the combo is filled and selected, so actionPerformed ignores the events
        // those calls fire.
        m_isIniting = true;

        DataSet d = m_groupModel.getDataSet();
        String name = d != null ? d.getName() : null;
        // Position 0 is the default entry, which is why index starts at 1. For example, with sets
        // A, B, C and the model on B, B sits at 2 and 2 is selected.
        m_dataSetCombo.addItem(new Wrappers.DataSetWrapper(getResourceString(1073741878)));

        int indexToSelect = 0;
        int index = 1;
		for (Iterator iter = getBookModel().getBook().getDataQueryMasterCollection().getAllDataSets(); iter.hasNext();) {
			DataSet dataSet = (DataSet) iter.next();
            m_dataSetCombo.addItem(new Wrappers.DataSetWrapper(dataSet));
            // If the model has no DataSet (name null) or nothing matches, indexToSelect stays 0.
            // If names repeat, the last match wins.
            if (dataSet.getName().equals(name))
                indexToSelect = index;
            index++;
        }
        m_dataSetCombo.setSelectedIndex(indexToSelect);
        // Remembering the shown text lets actionPerformed skip a later event that reselects the
        // same entry.
        m_lastDataSetName = m_dataSetCombo.getSelectedItem().toString();
        m_groupTab.init();

        m_isIniting = false;
    }

    @Override
    protected UndoableEdit createUndoableEdit() throws F1Exception {
        return null;
    }


    /** Notifies all DataSetChangeListeners. */
    public void fireOnDataSetChanged(boolean ANotModify) {
        for (Iterator iterator = m_dataSetChangeListenerList.iterator(); iterator.hasNext();) {
            DataSetChangeListener dataSetChangeListener = (DataSetChangeListener)iterator.next();
            dataSetChangeListener.onDataSetChanged(ANotModify);
        }
    }

    /**
     * Adds a DataSetChangeListener.
     * @param dataSetChangeListener The DataSetChangeListener to add.
     */
    public void addDataSetChangeListener(DataSetChangeListener dataSetChangeListener) {
        m_dataSetChangeListenerList.add(dataSetChangeListener);
    }

    /**
     * Component actionPerformed method.
     * @param ae The associated ActionEvent.
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Changes are detected by comparing display text, so two entries with the same text count
        // as no change.
        if (ae.getSource() == m_dataSetCombo && !m_isIniting && !StringHelpers.equals(m_lastDataSetName, m_dataSetCombo.getSelectedItem().toString())) {
            try {
                // Recorded before the model call. If setDataSet throws InvalidDataException, the
                // new name stays recorded and no listener is notified.
                m_lastDataSetName = m_dataSetCombo.getSelectedItem().toString();
                Wrappers.DataSetWrapper dsWrap = (Wrappers.DataSetWrapper)m_dataSetCombo.getSelectedItem();
                DataSet ds = dsWrap.getDataSet();
                // The model's return value goes unchanged to every listener as ANotModify.
                boolean ANotModify = m_groupModel.setDataSet(ds);
                fireOnDataSetChanged(ANotModify);
            } catch (InvalidDataException e) {
                assert(false):"The UI shouldn't allow an invalid dataset to be set";
            }
        }
        // Runs for every event, including handled combo changes.
        super.actionPerformed(ae);
    }

    /**
     * Listener for changing DataSets.
     * 
     */
    interface DataSetChangeListener {
        public void onDataSetChanged(boolean Anotmodify);
    }

    @Override
    protected int getDefaultIndex() {
        return m_defaultIndex;
    }

    @Override
    protected boolean applyClicked() {
        // The base class result is discarded, so this always reports true.
        super.applyClicked();

        return true;
    }

    @Override
    protected void setDefaultIndex(int defaultIndex) {
        m_defaultIndex = defaultIndex;
    }
}
