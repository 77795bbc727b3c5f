/*
 * Edits one server profile through a working clone, so the caller's profile changes only when the
 * dialog is accepted. init fills the combo boxes with the values found across all saved profiles,
 * loads the clone's fields into the controls, then calls updateURL. updateURL and textUpdated push
 * control text into the clone without validation as the user types, with m_bInInit guarding
 * against re-entry. set validates the required fields, checks a changed name with isValidName, and
 * copies the clone back into the original. The destination and test buttons validate first, then
 * use the clone to browse the server or test the connection.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.deploy.DeployModel;
import com.f1j.deploy.profile.ServerProfile;
import com.f1j.deploy.profile.ServerProfiles;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.JPasswordField;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberTextField;
import com.f1j.util.RscDialog;
import com.f1j.util.StringArray;
import com.f1j.util.StringHelpers;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class DeployReportDetailsDlg extends DeployReportDlgBase {
    
    /**
     * m_profOld is the caller's profile and is written only by set; m_profNew is the clone that
     * every control edit goes into.
     */
    private ServerProfile m_profNew, m_profOld;
    
    private Label m_lblName;
    
    private JTextField m_edtName;
    
    private Label m_lblAppServer;
    
    private JComboBox m_cmbAppServer;
    
    private Label m_lblAppServerPort;
    
    private NumberTextField m_edtAppServerPort;
    
    private Label m_lblPath;
    
    private JComboBox m_cmbPath;

    private Label m_lblRepServer;
    
    private JComboBox m_cmbRepServer;
    
    private Label m_lblRepServerPort;
    
    private NumberTextField m_edtRepServerPort;

    private Label m_lblVolume;
    
    private JComboBox m_cmbVolume;

    private Label m_lblUser;
    
    private JTextField m_edtUser;
    
    private Label m_lblPassword;
    
    private JPasswordField m_edtPassword;
    
    private Label m_lblDestination;
    
    private JTextField m_edtDestination;

    private JButton m_btnDestination;
    
    DeployReportDetailsDlg(Component parent, JBook jbook, ServerProfile profile) {
        super(parent, jbook, 1073741996);
        m_profOld = profile;
        // If cloning throws, the exception is only logged when assertions are enabled, and
        // m_profNew stays null.
        try {
            m_profNew = profile.clone(getJBook().getBook().getNullCopyInfo());
        } 
        catch(Exception e) {
            assert(Debug.logException(e));
        }
    }
        
    /**
     * Builds the password field itself for its one control ID; any other ID returns null.
     */
    public JComponent createCustomControl(RscDialog ctrl) {
        switch (ctrl.m_nID) {
            case 1073873116:
                return m_edtPassword = new JPasswordField(20);
        }
        return null;
    }
    
    /**
     * Binds each control by resource ID; the password field is not looked up here because
     * createCustomControl already created it.
     */
    protected void initLayout() {
        super.initLayout();
        m_lblName = getLabel(1073872901);
        m_edtName = getJTextField(1073872902);
        m_lblAppServer = getLabel(1073873101);
        m_cmbAppServer = getJComboBox(1073873102);
        m_lblAppServerPort = getLabel(1073873103);
        m_edtAppServerPort = (NumberTextField)getCtrl(1073873104);
        m_lblPath = getLabel(1073873105);
        m_cmbPath = getJComboBox(1073873106);

        m_lblRepServer = getLabel(1073873107);
        m_cmbRepServer = getJComboBox(1073873108);
        m_lblRepServerPort = getLabel(1073873109);
        m_edtRepServerPort = (NumberTextField)getCtrl(1073873110);

        m_lblVolume = getLabel(1073873111);
        m_cmbVolume = getJComboBox(1073873112);

        m_lblUser = getLabel(1073873113);
        m_edtUser = getJTextField(1073873114);
        
        m_lblPassword = getLabel(1073873115);
        
        m_lblDestination = getLabel(1073873083);
        m_edtDestination = getJTextField(1073873084);
        m_btnDestination = getJButton(1073873085);
    }

    /**
     * True while init fills the controls or while updateURL runs, so change notifications raised
     * by setText or setSelectedItem do not start a nested update.
     */
    private boolean m_bInInit = false;
    
    private JButton m_btnTest;

    /**
     * The combo lists only offer suggestions; the clone's own values are selected afterwards even
     * if they are not in a list.
     */
    public void init() {
        m_bInInit = true;

        // get the list of values from the profiles
        m_cmbAppServer.removeAllItems();
        ServerProfiles profiles = getServerProfiles();
        if (profiles != null) {
            StringArray appServers  = new StringArray(null, true, false, false);
            StringArray appServerCtxPaths  = new StringArray(null, true, false, false);
            StringArray reportServers  = new StringArray(null, true, false, false);
            StringArray volumes = new StringArray(null, true, false, false);
            for (Iterator itor = profiles.iterator(); itor.hasNext();) {
                ServerProfile profile = (ServerProfile)itor.next();
                appServers.add(profile.getAppServer());
                appServerCtxPaths.add(profile.getAppServerCtxPath());
                reportServers.add(profile.getReportServer());
                volumes.add(profile.getVolumeName());
            }
            for (int i = 0; i < appServers.getSize(); i++) {
                m_cmbAppServer.addItem(appServers.getString(i));
            }
            for (int i = 0; i < appServerCtxPaths.getSize(); i++) {
                m_cmbPath.addItem(appServerCtxPaths.getString(i));
            }
            for (int i = 0; i < reportServers.getSize(); i++) {
                m_cmbRepServer.addItem(reportServers.getString(i));
            }
            for (int i = 0; i < volumes.getSize(); i++) {
                m_cmbVolume.addItem(volumes.getString(i));
            }
        }
        
        // initialize the fields
        m_edtName.setText(m_profNew.getName());
        m_cmbAppServer.setSelectedItem(m_profNew.getAppServer());
        m_cmbPath.setSelectedItem(m_profNew.getAppServerCtxPath());
        m_cmbRepServer.setSelectedItem(m_profNew.getReportServer());
        m_cmbVolume.setSelectedItem(m_profNew.getVolumeName());
        m_edtUser.setText(m_profNew.getUsername());
        m_edtPassword.setText(m_profNew.getPassword());
        String path = m_profNew.getReportServerPath();
        // A profile with no report server path shows "~" as its destination.
        if (path == null) {
            path = "~";
        }
        m_edtDestination.setText(path);

        // Ports are shown as plain decimal text, for example 8900 becomes "8900".
        m_edtAppServerPort.setText(Integer.toString(m_profNew.getAppServerPort()));
        m_edtRepServerPort.setText(Integer.toString(m_profNew.getReportServerPort()));

        // The flag must be cleared before updateURL, otherwise updateURL would return at once and
        // the clone would not be synced.
        m_bInInit = false;
        
        updateURL();
    }
    
    /**
     * A null text with a non-negative message ID throws DialogDataException for that control; a
     * negative ID, as passed when not validating, turns null into "".
     */
    private String getText(JTextField ctrl, int error) throws DialogDataException {
        String text = TabDialog.getText(ctrl);
        if (text == null && error >= 0) {
            throw new DialogDataException(ctrl, Resources.class, error);
        }
        return text == null ? "" : text;
    }
    
    private String getText(JComboBox ctrl, int error) throws DialogDataException {
        String text = TabDialog.getText(ctrl);
        if (text == null && error >= 0) {
            throw new DialogDataException(ctrl, Resources.class, error);
        }
        return text == null ? "" : text;
    }
    
    /**
     * When bValidate is true each required field passes its message ID, so the first null one
     * throws before anything is written to the clone; password and destination always pass -1 and
     * are optional.
     */
    private void  update(boolean bValidate) throws DialogDataException {

        String name = getText(m_edtName, (bValidate ? 1073742002 : -1));
        String appServer = getText(m_cmbAppServer, (bValidate ? 1073742003 : -1));
        String appServerPort = getText(m_edtAppServerPort, (bValidate ? 1073742004 : -1));
        String appServerPath = getText(m_cmbPath, (bValidate ? 1073742005 : -1));
        String repServer = getText(m_cmbRepServer, (bValidate ? 1073742006 : -1));
        String repServerPort = getText(m_edtRepServerPort, (bValidate ? 1073742007 : -1));
        String volume = getText(m_cmbVolume, (bValidate ? 1073742008 : -1));
        String user = getText(m_edtUser, (bValidate ? 1073742009 : -1));
        String password = getText(m_edtPassword, -1);
        String destination = getText(m_edtDestination, -1);
        
        // The name check runs only when the clone's name differs from the original's, so keeping a
        // profile's own name does not clash with itself.
        if (bValidate) {
            if (!StringHelpers.equals(m_profOld.getName(), m_profNew.getName(), true, false, true)) {
                if (!getServerProfiles().isValidName(m_profNew, name)) {
                    throw new DialogDataException(m_edtName, Resources.class, 1073742012);
                }
            }
        }
        
        // A failing setName is ignored so that the remaining fields are still written.
        try {
            m_profNew.setName(name);
        } 
        catch(Exception e) {}
        
        m_profNew.setAppServer(appServer);
        m_profNew.setAppServerCtxPath(appServerPath);
        // An empty port falls back to 8900 here and 8000 for the report server; "9070" becomes
        // 9070, while non-numeric text makes Integer.parseInt throw NumberFormatException.
        m_profNew.setAppServerPort(StringHelpers.isNullOrEmpty(appServerPort) ? 8900 : Integer.parseInt(appServerPort));
        m_profNew.setReportServer(repServer);
        m_profNew.setReportServerPath(destination);
        m_profNew.setReportServerPort(StringHelpers.isNullOrEmpty(repServerPort) ? 8000 : Integer.parseInt(repServerPort));
        m_profNew.setVolumeName(volume);
        m_profNew.setUsername(user);
        m_profNew.setPassword(password);
        
        // Browsing the destination needs a report server, port, volume and user, since the browser
        // connects with this profile.
        m_btnDestination.setEnabled(!StringHelpers.isNullOrEmpty(repServer) && !StringHelpers.isNullOrEmpty(repServerPort) && !StringHelpers.isNullOrEmpty(volume) && !StringHelpers.isNullOrEmpty(user));
         
        m_btnTest = getJButton(1073873118);

    }
    
    /**
     * Runs update(false) so partial input never raises an error; setting m_bInInit stops any
     * notification fired during the update from re-entering.
     */
    private void updateURL() {
        if (m_bInInit) {
            return;
        }
        
        m_bInInit = true;
        
        try {
            update(false);
        } 
        catch (DialogDataException e) {
            assert (Debug.logException(e));
            // swallow the exception here, we don't really care
        }
        finally {
            m_bInInit = false;
        }
    }
    
    // PUBLIC INTERFACE ========================================================
    public void set() throws Throwable {
        // Validation throws before the copy, so on bad input the original profile is left
        // unchanged.
        update(true);
            
        m_profOld.copy(m_profNew, null);    // copy the edited values back into the original profile
    }
    
    /**
     * Each button branch validates with update(true) before use, and any error is passed to
     * handleException instead of escaping.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == m_btnDestination) {
            updateURL();
            try {
                update(true);
                // The browser starts at the current destination text and receives the clone, so it
                // connects with the unsaved edits; a null path means nothing was chosen and the
                // text is kept.
                DeployReportBrowserDlg browserDlg = new DeployReportBrowserDlg(this, getJBook(), TabDialog.getText(m_edtDestination), m_profNew);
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
        else if (event.getSource() == m_btnTest) {
            try {
                update(true);
                // The connection test uses the clone's values without saving them into the
                // original profile.
                DeployReportTool.setConnectInfo(m_profNew);
                new DeployModel(DeployReportTool.getServer(), DeployReportTool.getAppServer()).test();
                showMessage(Resources.getResources(null).getString(1073742017));
            }
            catch (Throwable e) {
                handleException(e);
            }
        }

        // Resyncs the clone after any action, for example after the browser has written a new
        // destination into the text field.
        updateURL();
        
        super.actionPerformed(event);
    }

    /**
     * Each text change flows into the clone unvalidated through updateURL.
     */
    public void textUpdated() {
        updateURL();
    }
}
