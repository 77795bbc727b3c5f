/*
 * Implements the dialog model over a JDBCQueryDef, reading and writing the current source catalog,
 * schema and package through that query definition and its JDBC info. Capability checks catch
 * SQLException and answer false, so a failing connection hides catalogs, schemas and packages
 * instead of throwing. Picker models are inner classes that list catalogs, the schemas of the
 * current catalog, or the packages of the current schema, and re-read them after a refresh of that
 * scope. SchemaObjsHelperImpl resolves a proposed catalog, schema and package against the database
 * in its constructor, builds its object list lazily, and writes the schema back on save.
 * Subclasses supply the object kind, the add step and the description text.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.swing.tools.AbstractFilteredPickerDlgModel;
import com.f1j.swing.tools.FilteredPickerModel;
import com.f1j.swing.tools.progress.ProgressNotifier;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

abstract public class ShowSchemaObjsDlgModelImpl implements ShowSchemaObjsDlgModel {

	// - IMPLEMENTATION DATA ----------------------------------------------------

	private final JDBCQueryDef m_model;
	/**
	 * Fixed at construction and reported unchanged by supportsMultiSelect.
	 */
	private final boolean m_supportsMultiSelect;

	// - PUBLIC INTERFACE -------------------------------------------------------

	ShowSchemaObjsDlgModelImpl(JDBCQueryDef model, boolean supportsMulti) {

		m_model = model;
		m_supportsMultiSelect = supportsMulti;
	}

	public CatalogInfo getCatalog() {
		return m_model.getCurrentSourceCatalog();
	}

	public SchemaInfo getSchema() {
		return m_model.getCurrentSourceSchema();
	}

	public PackageInfo getPackage() {
		return null;
	}

	public boolean supportsMultiSelect() {
		return m_supportsMultiSelect;
	}

	/**
	 * Any SQLException from the JDBC info counts as no catalog support.
	 */
	public boolean supportsCatalogs() {

		try {
			return m_model.getJDBCInfo().supportsCatalogs();
		} catch (SQLException exc) {
			return false;
		}
	}

	public boolean hasCatalogs() {

		try {
			// Checked first so that a driver without catalog support is never asked for its
			// catalog list.
			if (!supportsCatalogs()) {
				return false;
			}
			CatalogInfo[] catalogs = m_model.getJDBCInfo().getCatalogs();
			// Counts as having catalogs unless the array is null or empty, or holds a single entry
			// with an empty name: one catalog named "" gives false, one named A gives true, and
			// two entries give true whatever their names.
			return (catalogs != null && catalogs.length > 0 && (catalogs.length != 1 || !catalogs[0].getName().equals("")));
		} catch (SQLException exc) {
			return false;
		}
	}

	public boolean hasSchemas() {

		try {
			SchemaInfo[] schemas = m_model.getJDBCInfo().getSchemas(m_model.getCurrentSourceCatalog());
			// Same rule as hasCatalogs, applied to the schemas of the current source catalog; no
			// support check is made first.
			return (schemas != null && schemas.length > 0 && (schemas.length != 1 || !schemas[0].getName().equals("")));
		} catch (SQLException exc) {
			return false;
		}
	}

	/**
	 * The base answer is false, so hasPackages returns false without querying the database unless
	 * a subclass overrides this.
	 */
	public boolean supportsPackages() {
		return false;
	}

	public boolean hasPackages() {

		try {
			if (!supportsPackages()) {
				return false;
			}
			PackageInfo[] packages = m_model.getJDBCInfo().getPackages(
				m_model.getCurrentSourceSchema());
			// True for one or more packages; an empty array gives false.
			return (packages.length <= 0 ? false : true);

		} catch (SQLException exc) {
			return false;
		}
	}

	/**
	 * A new picker is built on each call, so no list state is shared between pickers.
	 */
	public FilteredPickerModel getCatalogPickerModel() {
		
		return new CatalogPicker();
	}

	public FilteredPickerModel getSchemaPickerModel() {
		
		return new SchemaPicker();
	}

	public Collection getCurrentSchemaObjs() throws SQLException {
		
		// Passing true means the subclasses here skip their refresh of the current schema.
		return getCurrentSchemaObjs(true);
	}
	
	public FilteredPickerModel getPackagePickerModel() {
		
		return new PackagePicker();
	}

	// - PROTECTED INTERFACE ----------------------------------------------------

	protected JDBCQueryDef getModel() {
		return m_model;
	}

	// - PRIVATE INTERFACE ------------------------------------------------------

	private void setSchema(SchemaInfo newSchema) {

		// Writes straight to the query definition; saveIntoModel passes the schema that the helper
		// already resolved.
		assert(newSchema != null) : "Tried to set the schema to null";

		m_model.setCurrentSourceSchema(newSchema);
	}

	/**
	 * Package-private so helper subclasses can write the chosen package after the schema, as
	 * ProcedureObjsHelper.saveIntoModel does.
	 */
	void setPackage(PackageInfo newPackage) {

		if (m_model instanceof JDBCQueryDef) {
			m_model.setCurrentSourcePackage(newPackage);
		} else {
			assert(false) : "tried to set a package in a SELECT query def";
		}
	}

	// Finds the named schema in the catalog, falling back to the first one.
	private SchemaInfo getSchema(CatalogInfo catalog, String schemaName)
			throws SQLException {

		assert(catalog != null) : "The call to getSchema should not be passed a "
			+ "null catalog";
		assert(schemaName != null) : "The call to getSchema should not be passed "
			+ "a null schema";
		// A name matching no schema, such as "X" against [A, B], yields A; an empty array yields
		// null, and the ret == null test stops the loop at the first match, so a duplicate name
		// resolves to its earliest entry.
		SchemaInfo[] schemas = m_model.getJDBCInfo().getSchemas(catalog);
		SchemaInfo ret = null;
		if (schemas.length > 0) {
			for (int i = 0; ret == null && i < schemas.length; i++) {
				if (schemaName.equals(schemas[i].getName())) {
					ret = schemas[i];
				}
			}
			if (ret == null) {
				ret = schemas[0];
			}
		}
		return ret;
	}

	// Finds the named package in the schema, falling back to the first one.
	private PackageInfo getPackage(SchemaInfo schema, String packageName)
			throws SQLException {

		assert(schema != null) : "The call to getPackage should not be passed a "
			+ "null schema";
		assert(packageName != null) : "The call to getPackage should not be "
			+ "passed a null package name";
		// Same lookup as getSchema: the first match by name wins, an unknown name falls back to
		// the first package, and a schema with no packages yields null.
		PackageInfo[] packages = m_model.getJDBCInfo().getPackages(schema);
		PackageInfo ret = null;
		if (packages.length > 0) {
			for (int i = 0; ret == null && i < packages.length; i++) {
				if (packageName.equals(packages[i].getName())) {
					ret = packages[i];
				}
			}
			if (ret == null) {
				ret = packages[0];
			}
		}
		return ret;
	}

	// - PRIVATE CLASSES -------------------------------------------------------

	private class PackagePicker extends AbstractFilteredPickerDlgModel {

		// - PUBLIC INTERFACE ---------------------------------------------------

		public PackagePicker() {
		}

		/**
		 * Lists the packages of the current source schema at the time of the call; the notifier is
		 * not used.
		 */
		public Collection init(ProgressNotifier notifier) throws SQLException {
			return Arrays.asList(m_model.getJDBCInfo().getPackages(
				ShowSchemaObjsDlgModelImpl.this.getSchema()));
		}

		public Collection refresh(ProgressNotifier notifier) throws SQLException {
			// Asks the JDBC info to refresh the current schema before its packages are read again.
			ShowSchemaObjsDlgModelImpl.this.m_model.getJDBCInfo().refresh(
				ShowSchemaObjsDlgModelImpl.this.getSchema());
			return Arrays.asList(m_model.getJDBCInfo().getPackages(
				ShowSchemaObjsDlgModelImpl.this.getSchema()));
		}
	}

	// - PRIVATE CLASSES -------------------------------------------------------

	private class SchemaPicker extends AbstractFilteredPickerDlgModel {

		// - PUBLIC INTERFACE ---------------------------------------------------

		public SchemaPicker() {
		}

		public Collection init(ProgressNotifier notifier) throws SQLException {

			// Schemas come from the current source catalog as it stands when the picker loads, not
			// when the picker was created.
			return Arrays.asList(m_model.getJDBCInfo().getSchemas(ShowSchemaObjsDlgModelImpl.this.getCatalog()));
		}


		public Collection refresh(ProgressNotifier notifier) throws SQLException {

			// Refreshes the current catalog first so that the re-read schema list reflects the
			// database.
			ShowSchemaObjsDlgModelImpl.this.m_model.getJDBCInfo().refresh(
				ShowSchemaObjsDlgModelImpl.this.getCatalog());
			return Arrays.asList(
				m_model.getJDBCInfo().getSchemas(ShowSchemaObjsDlgModelImpl.this.getCatalog()));
		}
	}

	// - PRIVATE CLASSES -------------------------------------------------------

	private class CatalogPicker extends AbstractFilteredPickerDlgModel {

		// - PUBLIC INTERFACE ---------------------------------------------------

		public CatalogPicker() {
		}

		public Collection init(ProgressNotifier notifier) throws SQLException {

			return Arrays.asList(m_model.getJDBCInfo().getCatalogs());
		}

		public Collection refresh(ProgressNotifier notifier) throws SQLException {
			
			// Refresh with no argument covers the whole JDBC info before the catalogs are read
			// again.
			ShowSchemaObjsDlgModelImpl.this.m_model.getJDBCInfo().refresh();
			return Arrays.asList(m_model.getJDBCInfo().getCatalogs());
		}
	}

	// - PRIVATE CLASSES -------------------------------------------------------

	abstract class SchemaObjsHelperImpl implements SchemaObjsHelper {

		// - IMPLEMENTATION DATA ----------------------------------------------------

		private Collection m_newSchemaObjs;
		/**
		 * The proposed catalog, or the current source catalog when none was proposed.
		 */
		private final CatalogInfo m_newCatalog;
		/**
		 * When a catalog was proposed, this holds that catalog's schema with the proposed schema's
		 * name, else its first schema, or null if it has none. Otherwise it holds the proposed
		 * schema unchanged.
		 */
		private final SchemaInfo m_newSchema;
		/**
		 * Looked up by name within m_newSchema when both are non-null; otherwise it holds the
		 * proposed package as given, which may be null.
		 */
		private final PackageInfo m_newPackage;

		// - PUBLIC INTERFACE -------------------------------------------------------

		SchemaObjsHelperImpl(CatalogInfo newCatalog, SchemaInfo newSchema, 
				PackageInfo newPackage) throws SQLException {

			// 1) Without a new catalog, use the value of getCatalog().
			m_newCatalog = (newCatalog != null ? newCatalog : 
				ShowSchemaObjsDlgModelImpl.this.getCatalog());
			
			// 2) If there was a new catalog, then we have to redo the schemas.
			// Otherwise, just drop in the new stuff.
			m_newSchema = (newCatalog != null ? 
				ShowSchemaObjsDlgModelImpl.this.getSchema(newCatalog, newSchema.getName()) : 
				newSchema);
			
			// 3) If there was a valid new schema, then we have to redo the packages.
			// Otherwise, just drop in the new stuff.
			m_newPackage = (m_newSchema == null || newPackage == null ? 
				newPackage : 
				ShowSchemaObjsDlgModelImpl.this.getPackage(m_newSchema, newPackage.getName()));
		}
		
		/**
		 * Supplies the objects in the resolved scope; a null result is passed on by
		 * getSchemaObjsList.
		 */
		abstract Object[] getSchemaObjs();
		
		public Collection getSchemaObjsList() {
			
			// The list is built once and cached; a null from getSchemaObjs leaves the cache unset,
			// so the next call queries again.
			if (m_newSchemaObjs == null) {
				Object[] objs = getSchemaObjs();
				m_newSchemaObjs = (objs != null ? Arrays.asList(objs) : null);
			}
			return m_newSchemaObjs;
		}

		/**
		 * Only the schema is written back here. The resolved catalog is exposed through
		 * getNewCatalog but not stored, and subclasses write the package.
		 */
		public void saveIntoModel() {
			
			assert(m_newSchema != null || m_newPackage != null) : "There should " +
				"be a new package or a new schema at this point.  They shouldn't " +
				"both be null. Check constructor";
			// A null schema leaves the model's current schema as it was.
			if (m_newSchema != null) {
				ShowSchemaObjsDlgModelImpl.this.setSchema(m_newSchema);
			}
		}
		
		CatalogInfo getNewCatalog() {
			
			return m_newCatalog;
		}
		
		SchemaInfo getNewSchema() {
			
			return m_newSchema;
		}
		
		PackageInfo getNewPackage() {
			
			return m_newPackage;
		}
	}
}
