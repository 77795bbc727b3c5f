/*
 * Table variant of the dialog controller: loading texts come from resource lookups, and each
 * choice adds every selected table without closing the dialog.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.swing.tools.FilteredListEvent;

class ShowTablesDlgController extends ShowSchemaObjsDlgController {

	ShowTablesDlgController(ShowSchemaObjsDlgModel model) {

		super(model);
	}

	protected String getLoadingString() {
		return m_rsc.getString(1073741915);
	}

	protected String getLoadingTaskString() {
		return m_rsc.getString(1073741914);
	}

	public void choiceMade(FilteredListEvent e) {
		
		assert(e != null) : "Sent a null event to choiceMade";
		add(e.getFilteredList().getSelectedValues()); 
	}
}
