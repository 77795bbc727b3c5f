package com.f1j.swing.designer.editor.jdbc;

import com.f1j.util.Group;

import java.awt.Component;

public class ShowStoredProceduresDlg extends ShowSchemaObjsDlg {

	ShowStoredProceduresDlg(Component parent, Group group, 
			ShowSchemaObjsDlgController controller,
			boolean hasSchemas, boolean hasPackages) {
		
		// Catalogs are never offered for procedures. Schemas and packages follow the caller's
		// flags.
		super(parent, group, controller, false, hasSchemas, hasPackages, false);
	}
}
