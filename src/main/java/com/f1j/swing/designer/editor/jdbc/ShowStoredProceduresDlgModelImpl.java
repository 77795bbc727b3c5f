/*
 * Model for choosing a stored procedure: procedures are listed from the current source package,
 * and a chosen one becomes the query's stored procedure. Package support is asked of the JDBC
 * info, and the helper saves both the schema and the package.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.ProcedureInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

class ShowStoredProceduresDlgModelImpl extends ShowSchemaObjsDlgModelImpl {

	// - IMPLEMENTATION DATA ----------------------------------------------------

	private JDBCQueryDef m_storedProcQueryModel;

	// - PUBLIC INTERFACE -------------------------------------------------------

	ShowStoredProceduresDlgModelImpl(JDBCQueryDef model) {

		super(model, false);
	}

	/**
	 * Reads the package from the same query definition as getModel, through the lazy accessor.
	 */
	public PackageInfo getPackage() {
		return getStoredProcQueryModel().getCurrentSourcePackage();
	}

	public boolean supportsPackages() {

		try {
			return getModel().getJDBCInfo().supportsPackages();
		} catch (SQLException exc) {
			return false;
		}
	}

	public void addSchemaObj(Object o) {
		
		// Null and non-ProcedureInfo arguments are ignored.
		if (o != null && o instanceof ProcedureInfo) {
			ProcedureInfo pi = (ProcedureInfo)o;
			getStoredProcQueryModel().setStoredProcedure(pi);
		}
	}

	/**
	 * Empty string for null or non-procedure input; otherwise the procedure's remarks as the JDBC
	 * info gives them.
	 */
	public String getDescription(Object o) {

		String ret = "";
		if (o != null && o instanceof ProcedureInfo) {
			ret = ((ProcedureInfo)o).getRemarks();
		}
		return ret;
	}

	public Collection getCurrentSchemaObjs(boolean checkInDBOnly) throws SQLException {

		// When false, the current schema is refreshed before reading; true reads without a
		// refresh.
		if (!checkInDBOnly) {
			getModel().getJDBCInfo().refresh(getSchema());
		}
		// Procedures are read for the current package, not for the schema that was just refreshed.
		ProcedureInfo[] procs = getModel().getJDBCInfo().getProcedures(getPackage());
		return Arrays.asList(procs);
	}

	public SchemaObjsHelper getSchemaObjsHelper(CatalogInfo catalog, 
			SchemaInfo schema, PackageInfo pkg) throws SQLException {
		
		return new ProcedureObjsHelper(catalog, schema, pkg);
	}

	// - PRIVATE INTERFACE ------------------------------------------------------

	private JDBCQueryDef getStoredProcQueryModel() {

		// Filled on first use from getModel, so it refers to the same query definition.
		if (m_storedProcQueryModel == null) {
			m_storedProcQueryModel = getModel();
		}
		return m_storedProcQueryModel;
	}

	// - PRIVATE CLASSES --------------------------------------------------------

	private class ProcedureObjsHelper extends SchemaObjsHelperImpl {

		// - PUBLIC INTERFACE ---------------------------------------------------

		public ProcedureObjsHelper(CatalogInfo newCatalog, SchemaInfo newSchema,
				PackageInfo newPackage) throws SQLException {
			
			super(newCatalog, newSchema, newPackage);
		}

		public Object[] getSchemaObjs() {
			try {
				ProcedureInfo[] objs = 
					getModel().getJDBCInfo().getProcedures(getNewPackage());
				return objs;
			} catch (Exception exc) {
				// Any exception while listing yields an empty array, so the dialog shows no
				// procedures instead of failing.
				return new Object[0];
			}
		}
		
		public void saveIntoModel() {
			
			super.saveIntoModel();
			// The package is written only after the base class has set the schema.
			setPackage(getNewPackage());
		}
	}
}
