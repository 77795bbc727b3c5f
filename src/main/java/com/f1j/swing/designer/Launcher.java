/*
 * Registers with the native launcher so a startup request creates a new designer file, or opens
 * the file named in the request, on the Swing event thread.
 */
package com.f1j.swing.designer;

import javax.swing.SwingUtilities;

public class Launcher implements com.exe4j.Controller.StartupListener {
    /**
     * Until this runs, startup requests do not reach startupPerformed.
     */
    void register() {
        com.exe4j.Controller.registerStartupListener(this);
    }

    @Override
    public void startupPerformed(String _parameter) {
        if (_parameter == null || _parameter.length() == 0) {
            SwingUtilities.invokeLater(new Designer.NewFileAction());
        } else {
            // Strip the surrounding quotes from the file name
            if (_parameter.length() > 2) {
                _parameter = _parameter.substring(1, _parameter.length() - 1);
                SwingUtilities.invokeLater(new Designer.OpenFileAction(_parameter));
            }
        }
    }
}
