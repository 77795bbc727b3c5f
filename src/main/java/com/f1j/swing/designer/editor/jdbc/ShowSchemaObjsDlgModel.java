/*
 * Defines what the schema-object dialog reads and writes: the current catalog, schema and package,
 * flags for which of these the database offers, picker models for choosing them, and the objects
 * in the current scope. To save a choice, a caller asks for a SchemaObjsHelper for the proposed
 * catalog, schema and package, reads its object list, then calls saveIntoModel.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.swing.tools.FilteredPickerModel;

import java.sql.SQLException;
import java.util.Collection;

interface ShowSchemaObjsDlgModel {

	// methods for using the model
	public CatalogInfo getCatalog();
	public SchemaInfo getSchema();
	public Collection getCurrentSchemaObjs() throws SQLException;
	/**
	 * When checkInDBOnly is false, the implementations here refresh the current schema before
	 * listing; when it is true they read without refreshing.
	 */
	public Collection getCurrentSchemaObjs(boolean checkInDBOnly) throws SQLException;
	public void addSchemaObj(Object obj);
	public PackageInfo getPackage();
	public String getDescription(Object obj);
	public boolean supportsMultiSelect();
	public boolean supportsCatalogs();
	public boolean hasCatalogs();
	public boolean hasSchemas();
	public boolean supportsPackages();
	public boolean hasPackages();
	public FilteredPickerModel getCatalogPickerModel();
	public FilteredPickerModel getSchemaPickerModel();
	public FilteredPickerModel getPackagePickerModel();

	// methods for saving the model
	public SchemaObjsHelper getSchemaObjsHelper(CatalogInfo catalog,
		SchemaInfo schema, PackageInfo pkg) throws SQLException;

	public interface SchemaObjsHelper {

		public Collection getSchemaObjsList();
		public void saveIntoModel();
	}
}
