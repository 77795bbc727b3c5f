/*
 * Lets the controller drive the dialog view: report control changes, show the catalog, schema or
 * package picker for a model, close, and give its Group.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.swing.tools.FilteredPickerModel;
import com.f1j.util.Group;

public interface ShowSchemaObjsView {

	public void onControlChange(ShowSchemaObjsDlgController.ControlID controlID, boolean shift, Object value);
	public void showCatalogPicker(FilteredPickerModel model);
	public void showSchemaPicker(FilteredPickerModel model);
	public void showPackagePicker(FilteredPickerModel model);
	public void close();
	public Group getGroup();
}
