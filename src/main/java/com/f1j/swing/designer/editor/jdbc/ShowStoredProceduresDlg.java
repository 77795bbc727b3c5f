package com.f1j.swing.designer.editor.jdbc;

import com.f1j.util.Group;

import java.awt.Component;

public class ShowStoredProceduresDlg extends ShowSchemaObjsDlg {

	ShowStoredProceduresDlg(Component parent, Group group, 
			ShowSchemaObjsDlgController controller,
			boolean supportsCatalogs, boolean hasPackages) {
		
		// Multiple selection is never offered for procedures. Catalogs and packages follow the
		// caller's flags.
		super(parent, group, controller, false, supportsCatalogs, hasPackages, false);
	}
}
