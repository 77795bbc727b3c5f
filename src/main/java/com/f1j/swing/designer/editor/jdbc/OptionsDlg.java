package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.swing.tools.Dialog;
import com.f1j.util.Debug;
import com.f1j.util.Group;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JCheckBox;

/**
 * query options ui.
 */
public class OptionsDlg extends Dialog {

    private final JDBCQueryDef m_queryDef;
    private JCheckBox m_suppressCatalogsChk;
    private JCheckBox m_suppressSchemasChk;
    private JCheckBox m_suppressPackagesChk;
    private JCheckBox m_suppressTablesChk;

    private final ButtonListener m_checkListener = new ButtonListener();

    /**
     * Creates new OptionsDlg
     * 
     * @param parent parent window
     * @param c run-time resources
     * @param queryDef query to edit
     */
    public OptionsDlg(Component parent, Group c, JDBCQueryDef queryDef) {
        super(parent, null, c, Resources.lockAndGetResources(c), true, 1073741857, 1073741857);
        m_queryDef = queryDef;
    }

    /**
     * Cache UI components
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        m_suppressCatalogsChk = getCheckBox(1073872896);
        m_suppressSchemasChk = getCheckBox(1073872897);
        m_suppressPackagesChk = getCheckBox(1073872898);
        m_suppressTablesChk = getCheckBox(1073872899);

        // One listener serves all four boxes. It ignores which box fired and reapplies every
        // cascade rule from the current states.
        m_suppressCatalogsChk.addActionListener(m_checkListener);
        m_suppressSchemasChk.addActionListener(m_checkListener);
        m_suppressPackagesChk.addActionListener(m_checkListener);
        m_suppressTablesChk.addActionListener(m_checkListener);
    }

    @Override
    protected void afterInitLayout() {
        super.afterInitLayout();
        // Runs after layout so hiding boxes can be followed by pack(), which shrinks the dialog to
        // the visible ones.
        m_suppressCatalogsChk.setVisible(safeSupportsCatalogs());
        m_suppressSchemasChk.setVisible(safeSupportsSchemas());
        // Packages apply only to stored procedure queries and tables only to other queries.
        m_suppressPackagesChk.setVisible(m_queryDef.isStoredProcQuery() && safeSupportsPackages());
        m_suppressTablesChk.setVisible(!m_queryDef.isStoredProcQuery());
        pack();
    }

    /**
     * Set UI components to the opened queries settings
     */
    @Override
    public void init() throws Throwable {
        super.init();

        m_suppressCatalogsChk.setSelected(m_queryDef.isSuppressCatalogs());
        m_suppressSchemasChk.setSelected(m_queryDef.isSuppressSchemas());
        m_suppressPackagesChk.setSelected(m_queryDef.isSuppressPackages());
        m_suppressTablesChk.setSelected(m_queryDef.isSuppressTables());
    }

    /**
     * Set opened queries settings from UI components
     */
    @Override
    public void set() throws Throwable {
        // All four flags are written even for hidden boxes. Those keep the values loaded in
        // init().
        m_queryDef.setSuppressCatalogs(m_suppressCatalogsChk.isSelected());
        m_queryDef.setSuppressSchemas(m_suppressSchemasChk.isSelected());
        m_queryDef.setSuppressPackages(m_suppressPackagesChk.isSelected());
        m_queryDef.setSuppressTables(m_suppressTablesChk.isSelected());
    }

    /**
     * @return whether data source supports "Catalogs"
     */
    private boolean safeSupportsCatalogs() {
        // If the metadata call throws, the box stays visible. The stack trace prints only when
        // assertions are enabled, and the assert never fails it.
        try {
            return m_queryDef.getJDBCInfo().supportsCatalogs();
        } catch (SQLException e) {
            assert (Debug.printStackTrace(e));
        }
        return true;
    }

    /**
     * @return whether data source supports "Schemas"
     */
    private boolean safeSupportsSchemas() {
        try {
            return m_queryDef.getJDBCInfo().supportsSchemas();
        } catch (SQLException e) {
            assert (Debug.printStackTrace(e));
        }
        return true;
    }

    /**
     * @return whether data source supports "Packages"
     */
    private boolean safeSupportsPackages() {
        try {
            return m_queryDef.getJDBCInfo().supportsPackages();
        } catch (SQLException e) {
            assert (Debug.printStackTrace(e));
        }
        return true;
    }

    /**
     * Option side-effects. i.e. selecting suppress tables will also select suppress schemas.
     */
    private class ButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() instanceof JCheckBox) {
                final boolean isSelected = ((JCheckBox) event.getSource()).isSelected();

                propagateSelection(isSelected);
            }
        }

        /**
         * Applies the side-effects for option selections
         * 
         * @param isSelected true if the source option was selected, false if it was de-selected.
         */
        private void propagateSelection(boolean isSelected) {
            // Selecting cascades outward: tables or packages, then schemas, then catalogs. Schemas
            // are set before the catalogs check so one click applies the whole chain. Suppressed
            // schemas always implies suppressed catalogs.
            if (isSelected) {
                // if suppress tables is selected, suppress schemas as well
                if (m_suppressTablesChk.isSelected() && !m_queryDef.isStoredProcQuery()) {
                    m_suppressSchemasChk.setSelected(true);
                }

                // if suppress packages is selected, suppress schemas as well
                if (m_suppressPackagesChk.isSelected() && m_queryDef.isStoredProcQuery()) {
                    m_suppressSchemasChk.setSelected(true);
                }

                // if suppress schemas is selected, suppress catalogs as well
                if (m_suppressSchemasChk.isSelected()) {
                    m_suppressCatalogsChk.setSelected(true);
                }
            } else {
                // if suppress catalogs is not selected, deselect suppress schemas as well
                if (!m_suppressCatalogsChk.isSelected()) {
                    m_suppressSchemasChk.setSelected(false);
                }

                // if suppress schemas is not selected, deselect suppress packages or tables as well
                if (!m_suppressSchemasChk.isSelected()) {
                    if (m_queryDef.isStoredProcQuery()) {
                        m_suppressPackagesChk.setSelected(false);
                    } else {
                        m_suppressTablesChk.setSelected(false);
                    }
                }
            }
        }
    }
}
