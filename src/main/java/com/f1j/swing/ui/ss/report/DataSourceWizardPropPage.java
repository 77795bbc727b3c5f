/*
 * Second wizard page. It holds a card-layout panel with one sub-panel per source type and shows
 * the card that matches the type stored in the shared DataSourceWizardData. initPage picks
 * m_currentPanel, and both advance (Next) and the test connection button forward to that panel.
 * The test button sits in a named optional panel of the wizard, which is shown each time the page
 * finishes initialising.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.source.JDBCPropertyModel;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.designer.DataExplorerPreferences;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.Wizard;
import com.f1j.swing.tools.WizardData;
import com.f1j.util.Group;
import com.f1j.util.RscDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A wizard page representing origin of datasource
 */
class DataSourceWizardPropPage extends DataSourceWizardPage 
{
	/**
	 * Name of the optional panel holding the test connection button
	 */
	public static final String OPTIONAL_PANEL_NAME = "proppage";
	
    // Data members - panels
    private JPanel m_propPanel;
    private JDBCWizardPropPanel m_JDBCPanelWizard;
    private FlatFilePanel m_flatFilePanel;
    private OdaPanel m_odaPanel;
    private ODA3WizardPropPanel m_odaPanelWizard;
    private ExamplesPanel m_examplesPanel;
    private DataSourceWizardPropPagePanel m_currentPanel;
    private JButton m_testConnectionButton;
    
    /**
     * Each call returns a new Logger instance.
     */
    public static Logger getLogger() {
        return new Logger();
    }    
    
    /**
     * Creates a new instance of the form
     * @param wizard the parent wizard
     */
    public DataSourceWizardPropPage( Wizard wizard )
    {
        super(wizard, Resources.lockAndGetResources(wizard.getGroup()), 1073742141 );
    }

    @Override
    public JComponent createCustomControl(RscDialog parent) {
        switch(parent.m_nID){
        // Only the control with this id receives the card panel; any other id falls through to the
        // base class. All five sub-panels share one locked Resources object.
        case 1073873180:
            Group group = getWizard().getGroup();
            Resources res = Resources.lockAndGetResources(group);
        	// The JDBC panel edits the wizard data's JDBC edit handler through a property model.
        	// That model takes its initial driver template and its show-unavailable-drivers flag
        	// from DataExplorerPreferences.
        	m_JDBCPanelWizard = new JDBCWizardPropPanel(this, res, 
                    new JDBCPropertyController( 
                            new JDBCPropertyModel(group, getDSWizData().getJDBCSourceEditHandler(), 
                                    DataExplorerPreferences.getPreferences().getInitialDriverTemplate(), 
                                    DataExplorerPreferences.getPreferences().isShowUnavailableDrivers()), false));                        
            m_flatFilePanel = new FlatFilePanel(this, res);
        	m_odaPanel         = new OdaPanel(this, res, getDSWizData().getJBook());
            m_odaPanelWizard = new ODA3WizardPropPanel(this, res);
        	m_examplesPanel         = new ExamplesPanel(this, res);
        	
            // Card keys come from Type.toString: JDBC gives "0", FILE "2", ODA "3", ODA3 "4" and
            // Example "0example". The suffix is what keeps the Example card apart from the JDBC
            // card, because both types hold the value 0.
            m_propPanel = new JPanel(new CardLayout());
            m_propPanel.add(m_JDBCPanelWizard, DataSourceWizardData.JDBC.toString());
            m_propPanel.add(m_flatFilePanel, DataSourceWizardData.FILE.toString());
            m_propPanel.add(m_odaPanelWizard, DataSourceWizardData.ODA3.toString());
            m_propPanel.add(m_odaPanel, DataSourceWizardData.ODA.toString());
            m_propPanel.add(m_examplesPanel, DataSourceWizardData.Example.toString());

            return m_propPanel;
        default:
            return super.createCustomControl(parent);
        }
    }
    
    @Override
    protected void initLayout(){
        super.initLayout();
            
        // The button is wired to this page's actionPerformed and placed on the west side of the
        // optional panel.
        m_testConnectionButton = new JButton(getResources().getString(1073742144));
        m_testConnectionButton.addActionListener(this);
        
        JPanel buttonsPanel = new JPanel(new BorderLayout());
        buttonsPanel.add(m_testConnectionButton, BorderLayout.WEST);
        
        getWizard().addOptionalPanel(OPTIONAL_PANEL_NAME, buttonsPanel);
    }
    
    @Override
    protected void afterInitPage() throws Throwable {
        super.afterInitPage();
     
        // Runs after each page init, so the test button panel reappears every time this page is
        // entered.
        getWizard().showOptionalPanel(OPTIONAL_PANEL_NAME);
    }
    
    @Override
    protected void initPage(WizardData data) throws Throwable {
        super.initPage(data);
        
        ImageIcon icon = new ImageIcon(getResources().getImageData(1073742137));
        getWizard().setHeading(getResources().getString(1073742133), 
                getResources().getString(1073742134), icon);
        
        DataSourceWizardData.Type type = getDSWizData().getType();
        
        // Example has to be tested before the switch, because its value 0 would otherwise land in
        // the JDBC case.
        if(type.equals(DataSourceWizardData.Example)){
        	m_currentPanel = m_examplesPanel;
        }
        else{
	        // For a value other than 0, 2, 3 or 4, m_currentPanel and the button visibility stay
	        // as they were.
	        switch(type.getValue()){
		        case 0:
		        	// The test button is shown for JDBC, file and ODA sources and hidden for ODA3.
		        	// The Example branch leaves its visibility as the previous pass set it.
		        	m_testConnectionButton.setVisible(true);
		            m_currentPanel = m_JDBCPanelWizard;
		            break;        
		        case 2:
		        	m_testConnectionButton.setVisible(true);
		        	m_currentPanel = m_flatFilePanel;
		        	break;
		        case 3:
		    	    // The ODA and ODA3 panels are refreshed through update before they become
		    	    // current.
		    	    m_odaPanel.update();
		        	m_testConnectionButton.setVisible(true);
		            m_currentPanel = m_odaPanel;
		        	break;
		        case 4:
		            m_odaPanelWizard.update();
		            m_testConnectionButton.setVisible(false);
		            m_currentPanel = m_odaPanelWizard;
		            break;
	        }
        }
        

        ((CardLayout)m_propPanel.getLayout()).show(m_propPanel, type.toString());
    }
    
    @Override
    protected boolean advance() throws Throwable {
        boolean advance = true;
        // advance always returns true. A failure in set() propagates as a Throwable instead of
        // blocking the page through the return value.
        m_currentPanel.set();

        return advance;
    }
    
    @Override
    protected boolean canFinish() {
        // Finishing is allowed on this page unconditionally.
        return true;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == m_testConnectionButton) {
            // The current panel stores its values, runs the test and reports the result itself.
            m_currentPanel.testConnection();
        }
        else {
            super.actionPerformed(e);
        }
    }  
    
    /*-----------------------------------------------------. 
    | Test Case API                                        | 
    `-----------------------------------------------------*/
    
    public class TestCaseAPI extends ContainerImpl.TestCaseAPIImpl{
        /**
         * These queries compare the current panel by identity. isODA matches the ODA3 panel, not
         * m_odaPanel.
         */
        public boolean isJDBC(){
            return m_currentPanel == m_JDBCPanelWizard;
        }
        
        public boolean isODA(){
            return m_currentPanel == m_odaPanelWizard;
        }
        
        public boolean isFlatFile(){
        	return m_currentPanel == m_flatFilePanel;
        }
        
        public JButton getTestButton(){
            return m_testConnectionButton;
        }
        
        @Override
        public JComponent getControlFromId(int id) {
            JComponent control = null;
            try{
                // The current panel is searched first. A Throwable is logged only when assertions
                // are enabled, and a null result falls back to the base lookup.
                control = m_currentPanel.getControl(id);
            } catch (Throwable t) {
                assert Debug.logException(t, "Assert is OK in this case.");
            }
            return control == null ? super.getControlFromId(id) : control;
        }
    }
    
    
    @Override
    protected com.f1j.swing.tools.TestCaseAPI createTestCaseAPI(){
        return new TestCaseAPI();
    }   
}
