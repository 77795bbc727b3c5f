/*
 * Stored-procedure variant of the dialog controller: loading texts come from resource lookups, and
 * a choice adds the single selected procedure, then closes the dialog.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.swing.tools.FilteredListEvent;

public class ShowStoredProceduresDlgController extends ShowSchemaObjsDlgController {

	ShowStoredProceduresDlgController(ShowSchemaObjsDlgModel model) {

		super(model);
	}

	protected String getLoadingString() {
		return m_rsc.getString(1073741917);
	}

	protected String getLoadingTaskString() {
		return m_rsc.getString(1073741916);
	}

	public void choiceMade(FilteredListEvent e) {
		
		assert(e != null) : "Sent a null event to choiceMade";
		add(e.getFilteredList().getSelectedValue());
		close();
	}
}
