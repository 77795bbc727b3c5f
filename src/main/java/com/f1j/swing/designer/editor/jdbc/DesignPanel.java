/*
 * Abstract panel contract: build components, bind to a query definition, release it, and report
 * whether pending edits closed.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.JDBCQueryDef;

import javax.swing.JPanel;

abstract class DesignPanel extends JPanel {
    protected abstract void initComponents();

    protected abstract void init(JDBCQueryDef queryDef);

    protected abstract void cleanup();

    protected abstract boolean closePendingEdits();
}
