/*
 * Stand-in for the data-tools design UI's manifest explorer, part of the Eclipse host platform,
 * which no package registry serves. Outside the Eclipse workbench no data source designer is
 * installed, so no data source has a designer id.
 */
package org.eclipse.datatools.connectivity.oda.design.ui.manifest;

public class UIManifestExplorer {

    private static final UIManifestExplorer s_instance = new UIManifestExplorer();

    public static UIManifestExplorer getInstance() {
        return s_instance;
    }

    public String getOdaDesignerId(String dataSourceId) {
        return null;
    }
}
