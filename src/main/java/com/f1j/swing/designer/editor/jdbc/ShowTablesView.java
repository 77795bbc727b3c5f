/*
 * Same view callbacks as ShowSchemaObjsView, minus the package picker: control changes, catalog
 * and schema pickers, closing, and the view's Group.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.swing.tools.FilteredPickerModel;
import com.f1j.util.Group;

public interface ShowTablesView {

	public void onControlChange(ShowSchemaObjsDlgController.ControlID controlID, boolean shift, Object value);
	public void showCatalogPicker(FilteredPickerModel model);
	public void showSchemaPicker(FilteredPickerModel model);
	public void close();
	public Group getGroup();
}
