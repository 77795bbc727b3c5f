package com.f1j.swing.ui.ss.report;

import com.f1j.deploy.profile.ServerProfiles;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.JobListener;

import java.awt.Component;

/**
* Base class for the report deployment dialogs. This essentially sets up the session listener
* model.
*/
public class DeployReportDlgBase extends Dialog {
    
    protected DeployReportDlgBase(Component parent, JBook jbook, int resource) {
        super(parent, jbook, resource);
    }

    protected DeployReportDlgBase(Component parent, JBook jbook, int resource, int nIDText) {
        super(parent, jbook, resource, nIDText);
    }

    /**
     * Each show installs a new session listener, and dispose releases it.
     */
    public void show() {
        DeployReportTool.setSessionListener(new JobListener(this, getAdapter(), getImplString(1073742042), getImplString(1073742043)));
        super.show();
    }
    
    /**
     * Releases the DeployReportTool session listener before the dialog
     * is disposed.
     */
    public void dispose() {
        DeployReportTool.releaseSessionListener();
        super.dispose();
    }
    
    /**
     * On failure the error is shown and a freshly created profile set is returned instead of the
     * stored one.
     */
    protected ServerProfiles getServerProfiles() {
        try {
            return DeployReportTool.getServerProfiles();
        }
        catch(Throwable e) {
            handleException(e);
        }
        
        // if there was an error return a default here
        return DeployReportTool.createServerProfiles();

    }
}
