/*
 * Table-picking dialog whose constructors both pass false for packages to the shared dialog, along
 * with the caller's catalog flag; the shorter form supplies the multi-select flag itself.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.util.Group;

import java.awt.Component;

class ShowTablesDlg extends ShowSchemaObjsDlg {

	ShowTablesDlg(Component parent, Group group, 
			ShowSchemaObjsDlgController controller, boolean supportsCatalogs) {
		
		// This form always allows multiple selection.
		this(parent, group, controller, true, supportsCatalogs);
	}

	ShowTablesDlg(Component parent, Group group, 
			ShowSchemaObjsDlgController controller, boolean supportsMultiSelect,
			boolean supportsCatalogs) {

		super(parent, group, controller, supportsMultiSelect, supportsCatalogs, false, true);
	}

}
