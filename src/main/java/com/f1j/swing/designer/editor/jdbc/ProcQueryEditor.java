package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import com.f1j.swing.designer.editor.EditorListener;
import com.f1j.swing.tools.ChainedCommandListener;
import com.f1j.swing.tools.CommandUI;

import java.awt.Component;

/**
 * Editor for a local stored proc query.
 * 
 */
public class ProcQueryEditor extends QueryEditor {

    /**
     * Creates a new instance of ProcQueryEditor
     */
    public ProcQueryEditor(JDBCQueryDef data, EditorListener<JdbcQuery> listener, JDBC source, JdbcQuery matchingQuery) {
        super(data, listener, source, matchingQuery);
    }

    @Override
    protected DesignPanel createDesignPanel() {
        return new StoredProcDesignPanel(this);
    }

    /**
     * Create CommandListener
     * 
     * @param chain Parent CommandListener
     */
    @Override
    protected void createCommandListener(com.f1j.swing.tools.CommandListener chain) {
        // Wraps the incoming chain with this editor's listener before handing it to the base
        // class.
        chain = new CommandListener(chain);

        super.createCommandListener(chain);
    }

    final JDBCQueryDef getQueryModel() {
        // Assumes the model is a JDBCQueryDef; any other model throws ClassCastException.
        return (JDBCQueryDef) getModel();
    }

    /**
     * Hides the unused New* commands and consumes commands while edits cannot be closed.
     */
    private class CommandListener extends ChainedCommandListener {

        public CommandListener(com.f1j.swing.tools.CommandListener chain) {
            super(chain);
        }

        /**
         * Consumes the command if the pending edits could not be closed.
         * 
         * @param commandID The command identifier.
         * @return true if the command was consumed.
         */
        @Override
        public boolean _onCommand(int commandID, int codeNotify, Component ctrl) {
            // Returning false lets the command continue down the chain. Returning true stops it
            // while edits remain open.
            if (!closePendingEdits()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Hide the New* elements that are not used
         * 
         * @param ui The command UI to update.
         * @return true if the command UI was handled.
         */
        @Override
        public boolean _updateCommandUI(CommandUI ui, Component ctrl) {
            boolean retval;

            // The listed command IDs are hidden and reported as handled. All other IDs fall
            // through to the chain.
            switch (ui.m_nID) {
            case 1073741824:
            case 1073741825:
            case 1073741826:
            case 1073741827:
            case 1073741828:
            case 1073741829:
                ui.m_bVisible = false;
                retval = true;
                break;
            default:
                retval = false;
                break;
            }

            return retval;
        }

    }
}
