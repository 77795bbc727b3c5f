package com.f1j.swing.designer.editor.jdbc;

import com.f1j.util.Group;

import java.awt.Component;

class ShowTablesDlg extends ShowSchemaObjsDlg {

	ShowTablesDlg(Component parent, Group group, 
			ShowSchemaObjsDlgController controller, boolean hasSchemas) {
		
		// This form always offers a catalog picker.
		this(parent, group, controller, true, hasSchemas);
	}

	ShowTablesDlg(Component parent, Group group, 
			ShowSchemaObjsDlgController controller, boolean hasCatalogs,
			boolean hasSchemas) {

		// Packages never apply to tables.
		super(parent, group, controller, hasCatalogs, hasSchemas, false, true);
	}

}
