/*
 * Wizard page for choosing the data set that feeds the listing. The choice is either the default
 * data set, taken from the location sheet or else from the book, or one picked from a combo of
 * every data set in the book's query master collection. initPage loads the combo and then sets the
 * radio buttons from the listing model's current data set. The radio buttons switch the enabling
 * through actionPerformed. advance writes the choice back to the model.
 */
package com.f1j.swing.ui.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.query.Alias;
import com.f1j.ss.Sheet;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public class WizardDataSet extends WizardPage {
	
    private JRadioButton m_defaultButton;
    private JRadioButton m_specifyButton;
    private JComboBox m_dataSetBox;
        
    WizardDataSet(ListingWizard wizard) {
        super(wizard, 1073741859);
    }
    
    protected void initLayout() {
        super.initLayout();
        m_defaultButton = getJRadioButton(1073872904);
        m_specifyButton = getJRadioButton(1073872905);
        m_dataSetBox = getJComboBox(1073872906);
    }
    
    protected void initPage(com.f1j.swing.tools.WizardData wizardData) throws Throwable
	{
	    super.initPage(wizardData);
	    
	    // Later passes reuse the combo entries already loaded.
	    if (isFirstTimeInit()) {
	        populateQueryDropdown();
        }
	    
	    // A null data set here selects the default branch below.
	    DataSet dataSet = getMatrixRangeListingDef().getDataSet();

        setBackButton(false);
        setNextButton(true);
        setFinishButton(true);
        
        // With no data sets the page cannot proceed. Both radio buttons are cleared and disabled,
        // and the wizard's Next and Finish are switched off, overriding the setNextButton and
        // setFinishButton calls just above.
        if (m_dataSetBox.getItemCount() == 0) {
            
            m_defaultButton.setSelected(false);
            m_specifyButton.setSelected(false);

            m_defaultButton.setEnabled(false);
            m_specifyButton.setEnabled(false);
            m_dataSetBox.setEnabled(false);
            
            getWizard().setNext(false);
            getWizard().setFinish(false);

        } else if (getMatrixRangeListingDef().getDataSet() == null) {
            
            m_defaultButton.setSelected(true);
            setToDefault();
            
        } else {
            
            setSelectedItem(dataSet);
            m_specifyButton.setSelected(true);
            setToSpecify();
        }
    }
    
    /**
     * Shows the default data set in the combo, without letting the user change it. The location
     * sheet's default takes precedence over the book's. If neither exists, the combo keeps its
     * current selection.
     */
    private void setToDefault() {

        Sheet sheet = getMatrixRangeListingDef().getLocationSheet();           
        
        DataSet defaultDataSet = sheet != null? sheet.getDefaultDataSet() : null;
        if (defaultDataSet == null) {
            defaultDataSet = getJBook().getBook().getDefaultDataSet();
        }
        
        if (defaultDataSet != null) {
            setSelectedItem(defaultDataSet);
        }
        m_dataSetBox.setEnabled(false);
        // The specify option is offered only when the combo has entries to choose from.
        m_specifyButton.setEnabled(m_dataSetBox.getItemCount() > 0);
    }
    
    private void setToSpecify() {
    	// An empty combo stays disabled even in specify mode.
    	m_dataSetBox.setEnabled(m_dataSetBox.getItemCount() > 0);
    	m_specifyButton.setEnabled(true);
    }
        
    private void populateQueryDropdown()
    {
        m_dataSetBox.removeAllItems();
        
        // Each data set is wrapped in a DataSetItem so the combo shows query and name text and can
        // match entries by query and name.
        for (Iterator it = getJBook().getBook().getDataQueryMasterCollection().getAllDataSets(); it.hasNext();) {
            m_dataSetBox.addItem(new DataSetItem((DataSet) it.next()));
        }
    }
    
    private void setSelectedItem(DataSet dataSet) {
        // A new wrapper still selects the existing entry, because DataSetItem.equals compares query
        // and data set names.
        m_dataSetBox.setSelectedItem(new DataSetItem(dataSet));
    }
    
	/**
	 * Only the two radio buttons are handled. Events from any other source are ignored.
	 */
	public void actionPerformed(ActionEvent ae)
	{
	    Object src = ae.getSource();
	    
	    if (src == m_defaultButton) {
	        setToDefault();
	    } else if (src == m_specifyButton) {
	        setToSpecify();
	    }
	}

	/**
	 * The listing model is updated only after the superclass allows the page to advance.
	 */
	protected boolean advance() throws Throwable
	{
	    if (!super.advance()) {
	        return false;
	    }
	    
	    boolean question;
	    if (m_defaultButton.isSelected()) {
	        // Storing null records the default choice rather than a specific data set.
	        question = getMatrixRangeListingDef().setDataSet(null);
	    } else {
            DataSetItem item = (DataSetItem) m_dataSetBox.getSelectedItem();
            if (item != null) {
                question = getMatrixRangeListingDef().setDataSet(item.getDataSet());
            } else {
                // A specify choice with nothing selected in the combo is stored the same way as
                // the default.
                question = getMatrixRangeListingDef().setDataSet(null);
            }
        }
	    
        // A true result from setDataSet triggers a rebuild of the metadata pages.
        if (question) {
            getListingWizard().reInitMetaDataPages();
        }
	    
	    return true;
	}
	
	/**
	 * Combo entry that pairs a data set with a query name. The query name is set only when the
	 * data set is an Alias, and is null otherwise.
	 */
	private static class DataSetItem {
	    
	    private final String m_queryName;
	    private final DataSet m_dataSet;
	    
	    DataSetItem(DataSet dataSet) {
	        m_dataSet = dataSet;
	        m_queryName = m_dataSet instanceof Alias ? ((Alias) m_dataSet).getQuery() : null;
	    }
	    
	    public DataSet getDataSet() {
	        return m_dataSet;
	    }
	    
	    @Override
        public String toString() {
	        // For example, an alias on query Q named Sales shows as Q:Sales, while a data set that
	        // is not an alias shows as Sales.
	        return m_queryName != null ? m_queryName+':'+m_dataSet.getName() : m_dataSet.getName();
	    }
	    
		@Override
		public boolean equals(Object obj) {

			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;			
			DataSetItem other = (DataSetItem) obj;			
			// Compares by query and name, so data sets from different queries with the same name
			// are distinct.
			return (m_queryName == null ? other.m_queryName == null : m_queryName.equals(other.m_queryName))
					&& (StringHelpers.equals(m_dataSet.getName(), other.m_dataSet.getName())); 
		}

		@Override
		public int hashCode() {
			return m_dataSet != null ? m_dataSet.hashCode() : 0;
		}

	}
	
    /**
     * Gives tests a hook that selects a data set programmatically.
     */
    protected TestCaseAPI createTestCaseAPI() {
        return new TestCaseAPIImpl();
    }
	
    class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl {
        
        /**
         * Enables the combo first through setToSpecify, then selects the entry whose query and
         * name match.
         */
        void setSelectedQuery(DataSet dataSet) {
            setToSpecify();
            setSelectedItem(dataSet);
        }
        
    }

}
