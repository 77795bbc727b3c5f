/*
 * Lets the user pick a saved server profile, choose a destination folder and deployment options,
 * and deploy the open workbook to a report server. init loads the profile names and the last-used
 * options from DataExplorerPreferences, and update enables the controls according to whether a
 * profile is selected and shows that profile's stored destination. Add, Modify and Delete change
 * the shared ServerProfiles collection, using DeployReportDetailsDlg for editing, and writeProfile
 * saves it through DeployReportTool. set records the options in the preferences, optionally stores
 * the destination as the profile's default, asks before overwriting, deploys the report bytes,
 * then closes and shows a success message.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.deploy.DeployModel;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.deploy.profile.ServerProfiles;
import com.f1j.ss.BookImpl;
import com.f1j.ss.DocumentSaveCallback;
import com.f1j.ss.DocumentType;
import com.f1j.swing.designer.DataExplorerPreferences;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.OptionPane;
import com.f1j.util.RscBase;
import com.f1j.util.StringHelpers;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Dialog used to deploy a report to a report server. It displays a
 * list of defined server settings, allows modification, new creation
 * and deletion of those server settings, saves them to a persistent 
 * store so that they are available next time.
 */
public class DeployReportDlg extends DeployReportDlgBase {
    
    private JComboBox m_cmbName;
    
    private JButton m_btnAdd;
    
    private JButton m_btnModify;
    
    private JButton m_btnDelete;
    
    private Label m_lblDestination;
    
    private JTextField m_edtDestination;
    
    private JButton m_btnDestination;
    
    private JCheckBox m_cbxDefaultDestination;
    
    private JRadioButton m_rdbDeployOnly;
    
    private JRadioButton m_rdbDeployPreview;
    
    private JRadioButton m_rdbDeployShow;
    
    private JRadioButton m_rdbReplace;
    
    private JRadioButton m_rdbCreate;
    
    private JCheckBox m_cbxWarning;
    
    private JCheckBox m_cbxCopyAttributes;
    
    private JComboBox m_cmbLocale;
    
    /**
     * Set by init from getServerProfiles and used when listing, creating and adding profiles.
     */
    private ServerProfiles m_profiles;
    
    /**
     * The sole Constructor here. 
     *
     * @param jbook the JBook holding the report to deploy.
     *
     */
    public DeployReportDlg(JBook jbook) {
        super(jbook, jbook, 1073741995);
    }
    
    protected void initLayout() {
        super.initLayout();
        
        m_cmbName = getJComboBox(1073873078);
        m_btnAdd = getJButton(1073873080);
        m_btnModify = getJButton(1073873081);
        m_btnDelete = getJButton(1073872945);
        m_lblDestination = getLabel(1073873083);
        m_edtDestination = getJTextField(1073873084);
        m_btnDestination = getJButton(1073873085);
        m_cbxDefaultDestination = getJCheckBox(1073873087);
        m_rdbDeployOnly = getJRadioButton(1073873089);
        m_rdbDeployPreview = getJRadioButton(1073873090);
        m_rdbDeployShow = getJRadioButton(1073873091);
        m_rdbReplace = getJRadioButton(1073873093);
        m_rdbCreate = getJRadioButton(1073873094);
        m_cbxWarning = getJCheckBox(1073873095);
        m_cbxCopyAttributes = getJCheckBox(1073873096);
        m_cmbLocale = getJComboBox(1073873099);
        // These two controls from the resource layout stay hidden in this dialog.
        getCtrl(1073873088).setVisible(false);
        getCtrl(1073873097).setVisible(false);
    }
    
    /**
     * Clears and refills the name list in the collection's iteration order; callers reselect the
     * wanted name afterwards.
     */
    private void initProfiles() {
        m_cmbName.removeAllItems();
        for (Iterator itor = m_profiles.iterator(); itor.hasNext();) {
            ServerProfile profile = (ServerProfile)itor.next();
            m_cmbName.addItem(profile.getName());
        }
    }
    
    /**
     * A stored option outside 0 to 2, or a version outside 0 to 1, leaves the radio buttons as the
     * layout set them; the warning box is usable only while Replace is selected.
     */
    public void init() {
        m_profiles = getServerProfiles();
        initProfiles();
        
        DataPipesGuiPreferences prefs = DataExplorerPreferences.getPreferences();

        if (prefs.getDeployCurrentProfile() != null) {
            m_cmbName.setSelectedItem(prefs.getDeployCurrentProfile());
        }
        
        switch(prefs.getDeployOption()) {
            case 0:
                m_rdbDeployOnly.setSelected(true);
                break;
            case 1:
                m_rdbDeployPreview.setSelected(true);
                break;
            case 2:
                m_rdbDeployShow.setSelected(true);
                break;
            default:
        }
        
        switch(prefs.getDeployVersion()) {
            case 0:
                m_rdbReplace.setSelected(true);
                break;
            case 1:
                m_rdbCreate.setSelected(true);
                break;
            default:
        }

        m_cbxWarning.setSelected(prefs.isDeployWarning());
        m_cbxWarning.setEnabled(m_rdbReplace.isSelected());
        m_cbxCopyAttributes.setSelected(prefs.isDeployCopy());
        
        update();
    }

    /**
     * Returns null when the name combo has no text, otherwise looks the profile up by name in the
     * current collection.
     */
    private ServerProfile getProfile() {
        String name = TabDialog.getText(m_cmbName);
        return name == null ? null : getServerProfiles().get(name);
    }
    

    /**
     * Every option is enabled only while a profile name is selected, and the warning box also
     * needs Replace. The destination shows the profile's stored path with the default box ticked,
     * or "~" with the box cleared when there is no profile or no stored path.
     */
    private void update() {
        
        boolean b = TabDialog.getText(m_cmbName) != null;
        m_btnModify.setEnabled(b);
        m_btnDelete.setEnabled(b);
        m_btnDestination.setEnabled(b);
        m_lblDestination.setEnabled(b);
        m_edtDestination.setEnabled(b);
        m_btnDestination.setEnabled(b);
        m_cbxDefaultDestination.setEnabled(b);
        m_rdbDeployOnly.setEnabled(b);
        m_rdbDeployPreview.setEnabled(b);
        m_rdbDeployShow.setEnabled(b);
        m_rdbReplace.setEnabled(b);
        m_rdbCreate.setEnabled(b);
        m_cbxWarning.setEnabled(b && m_rdbReplace.isSelected());
        m_cbxCopyAttributes.setEnabled(b);
        m_cmbLocale.setEnabled(b);
         
        DataPipesGuiPreferences prefs = DataExplorerPreferences.getPreferences();
        assert prefs != null;
        
        ServerProfile profile = getProfile();
        if (profile == null) { // combo list is empty or selected is empty
            m_edtDestination.setText("~");
            m_cbxDefaultDestination.setSelected(false);
        }
        else {
            String pserv = profile.getReportServerPath();
            if (StringHelpers.isNullOrEmpty(pserv, true)) {
                m_edtDestination.setText("~");
                m_cbxDefaultDestination.setSelected(false);
            }
            else {
                m_edtDestination.setText(pserv);
                m_cbxDefaultDestination.setSelected(true);
            }
        }
    }
        
    public void set() throws Throwable {

        String destination = TabDialog.getText(m_edtDestination);
        if (destination == null) {
            destination = "";
        }
        
        // Without a selected profile, deployment stops with an error message before any connection
        // is set up.
        if (getProfile() == null) {
            throw new Throwable(getImplString(1073742019));
        }
        DeployReportTool.setConnectInfo(getProfile());
        DeployModel model = new DeployModel(DeployReportTool.getServer(), DeployReportTool.getAppServer());
        
        // Deploy Only is 0, Preview 1 and Show 2; Replace gives version 0 and anything else gives
        // 1.
        int deployMode = 0;
        if (m_rdbDeployPreview.isSelected()) {
            deployMode = 1;
        }
        else if (m_rdbDeployShow.isSelected()) {
            deployMode = 2;
        }
        
        int deployVersion = 1;
        if (m_rdbReplace.isSelected()){
            deployVersion = 0;
        }
        
        // The warning counts only while its box is enabled, that is while Replace is chosen.
        boolean bWarning = (m_cbxWarning.isEnabled() && m_cbxWarning.isSelected());
        boolean bCopy = m_cbxCopyAttributes.isSelected();
        
        
        ServerProfile profile = getProfile();
        // With the default box ticked, the destination is stored in the profile and all profiles
        // are saved before deploying.
        if (m_cbxDefaultDestination.isSelected()) {
            profile.setReportServerPath(destination);
            DeployReportTool.setServerProfiles();
        }
        
        // Options are recorded before the overwrite prompt and the deploy, so they are kept even
        // if the user cancels or deployment fails.
        DataPipesGuiPreferences prefs = DataExplorerPreferences.getPreferences();
        prefs.setDeployCurrentProfile(profile.getName());
        prefs.setDeployOption(deployMode);
        prefs.setDeployVersion(deployVersion);
        prefs.setDeployWarning(bWarning);
        prefs.setDeployCopy(bCopy);
        
        
        // CONVERT DEPLOYMODE BITMAP
        int mode;
        // Turns the option index into a single bit: 0 becomes 1, 1 becomes 2 and 2 becomes 4.
        switch (deployMode) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 4;
                break;
            default:
                mode = 2;
                break;
        }
        
        
        // GET DOC NAME
        String reportName = ((BookImpl)getJBook().getBook()).getRealName();
        // Strips the text after the last dot and ensures a ".sox" ending, so "Sales.xls" becomes
        // "Sales.sox", "report" becomes "report.sox" and "a.sox.xls" becomes "a.sox".
        int dot = reportName.lastIndexOf('.');
        reportName = dot >= 0 ? reportName.substring(0, dot) : reportName;
        if (!reportName.toLowerCase().endsWith(".sox")) {
            reportName += ".sox";
        }
                
        // WARN IF REPORT WILL OVERWRITE
        if (bWarning && model.fileExists(destination, reportName) ) {
            // The prompt names the folder only when the destination is non-empty. Answer 1 returns
            // without deploying, answer 2 throws SilentException, and any other answer goes on to
            // deploy.
            switch (OptionPane.showConfirmDialog(this,
                    destination.length() > 0
                    ? RscBase.formatString( getImplString(1073742023), reportName, destination, profile.getVolumeName())
                    : RscBase.formatString( getImplString(1073742024), reportName, profile.getVolumeName()),
                    getJBook().getApplicationName(),
                    1, 3))
            {
                case 1:
                    return;
                case 2:
                    throw new com.f1j.swing.tools.Dialog.SilentException();
                default:
                    break;
            }
        }
        

        
        // TRY DEPLOYMENT
        try {
            // The report bytes are built from the current document, Replace maps to the overwrite
            // flag, and the locale is fixed to "en_US". A failure is rethrown with the report name
            // in front of the original message, so the dialog stays open and no success message
            // appears.
            model.deploy(destination, reportName,
                    getJBook().getBook().getDocument().fileSaveCopyAsByteArray(DocumentType.ACTUATE_10_REPORT_EXECUTABLE, new DocumentSaveCallback()),
                    deployVersion == 0, bCopy, "en_US", mode);
        }
        catch(Throwable e) {
            // PASS THE MESSAGE UP TO BE DISPLAYED BELOW
            throw new Exception(RscBase.formatString( getImplString(1073742025), reportName) + " - " + e.getLocalizedMessage());
        }
        
        // Closing first also releases the DeployReportTool session listener before the success
        // message is shown.
        dispose();
                
        showMessage(destination.length() > 0
                ? RscBase.formatString( getImplString(1073742021), reportName, destination, profile.getVolumeName())
                : RscBase.formatString( getImplString(1073742022), reportName, profile.getVolumeName()));
                
    }
        
    /**
     * Picks the first name the collection accepts from the base text plus a counter, so base+"1"
     * is tried, then base+"2", and so on. The current destination becomes the profile's default.
     * The new profile is not yet in the collection; Add inserts it only after the details dialog
     * is accepted.
     */
    private ServerProfile createProfile() {
        ServerProfile profile = m_profiles.createProfile();
        
        String base = getImplString(1073742013);
        int itemCounter = 0;
        // test the name in the profiles
        String uniqueName;
        do {
            uniqueName = base + Integer.toString(++itemCounter);
        } while (!m_profiles.isValidName(profile, uniqueName));
        
        profile.setName(uniqueName);
        
        // set the preferred destination
        profile.setReportServerPath(TabDialog.getText(m_edtDestination));
        
        return profile;
    }
    
    /**
     * Saves every profile; given a profile, it also rebuilds the name list and reselects that
     * profile. Save errors go to handleException.
     */
    private void writeProfile(ServerProfile profile) {
        try {
            DeployReportTool.setServerProfiles();
            if (profile != null) {
                initProfiles();
                m_cmbName.setSelectedItem(profile.getName());
                update();
            }
        }
        catch(Throwable e) {
            handleException(e);
        }
    }
    
    public void actionPerformed(ActionEvent event) {
        
        Object source = event.getSource();
        
        if (source == m_rdbReplace || source == m_rdbCreate) {
            m_cbxWarning.setEnabled(m_rdbReplace.isSelected());
        }
        else if (source == m_btnAdd) {
            ServerProfile profile = createProfile();
            DeployReportDetailsDlg dlgDetails = new DeployReportDetailsDlg(this, getJBook(), profile);
            dlgDetails.show();
            if (!dlgDetails.wasCanceled()) {
                m_profiles.add(profile);
                writeProfile(profile);
            }
        }
        else if (source == m_btnModify) {
            ServerProfile profile = getProfile();
            DeployReportDetailsDlg dlgDetails = new DeployReportDetailsDlg(this, getJBook(), profile);
            dlgDetails.show();
            if (!dlgDetails.wasCanceled()) {
                writeProfile(profile);
            }
        }
        else if (source == m_btnDelete) {
            // After removing and saving, the next name is selected, or the new last one when the
            // removed item was at the end: removing index 2 of three leaves two, so index 1 is
            // selected; removing the only item gives -1, which leaves nothing selected.
            ServerProfile profile = getProfile();
            if (profile != null) {
                getServerProfiles().remove(profile.getName());
                writeProfile(null);
                int index = m_cmbName.getSelectedIndex();
                m_cmbName.removeItemAt(index);
                if (index >= m_cmbName.getItemCount()) {
                    index = m_cmbName.getItemCount()-1;
                }
                m_cmbName.setSelectedIndex(index);
                update();
            }
        }
        else if (source == m_btnDestination) {
            try {
                // The browser starts at the current destination text and connects with the
                // selected profile; a null path leaves the text unchanged.
                DeployReportBrowserDlg browserDlg = new DeployReportBrowserDlg(this, getJBook(), TabDialog.getText(m_edtDestination), getProfile());
                browserDlg.show();
                String path = browserDlg.getPath();
                if (path != null) {
                    m_edtDestination.setText(path);
                }
            }
            catch (Throwable e) {
                handleException(e);
            }
        }
        else if (source == m_cmbName) {
            update();
        }
        
        super.actionPerformed(event);
    }
    
    /**
     * The default box is ticked only while the field text exactly equals the selected profile's
     * non-empty stored path.
     */
    public void textUpdated() {
        // check the default destination box when the entered path matches the profile's
        
        ServerProfile profile = getProfile();
        if (profile == null) {
            m_cbxDefaultDestination.setSelected(false);
        }
        else {
            String pserv = profile.getReportServerPath();
            if (StringHelpers.isNullOrEmpty(pserv, true)) {
                m_cbxDefaultDestination.setSelected(false);
            }
            else {
                String dest = TabDialog.getText(m_edtDestination);
                if (dest == null) {
                    m_cbxDefaultDestination.setSelected(false);
                }
                else {
                    m_cbxDefaultDestination.setSelected(dest.equals(pserv));
                }
            }
        }
        
    }
}
