package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.CatalogInfo;
import com.f1j.data.jdbc.info.PackageInfo;
import com.f1j.data.jdbc.info.SchemaInfo;
import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Model for picking tables with multiple selection. Each chosen table is added to the query.
 */
class ShowTablesDlgModelImpl extends ShowSchemaObjsDlgModelImpl {

	// - PUBLIC INTERFACE -------------------------------------------------------

	ShowTablesDlgModelImpl(JDBCQueryDef model) {

		super(model, true);
	}

	public void addSchemaObj(Object o) {
		if (o != null && o instanceof TableInfo) {
			TableInfo ti = (TableInfo)o;
			// Values that are not TableInfo, including null, are ignored.
			getModel().addTable(ti, null);

		}
	}

	public String getDescription(Object o) {

		String ret = "";
		if (o != null && o instanceof TableInfo) {
			ret = ((TableInfo)o).getRemarks();
		}
		return ret;
	}
	
	public Collection getCurrentSchemaObjs(boolean checkInDBOnly) throws SQLException {

		if (!checkInDBOnly) {
			getModel().getJDBCInfo().refresh(getSchema());
		}
		TableInfo[] tableInfos = getModel().getJDBCInfo().getTables(getSchema());
        List objsList;

        // Data set cache only... We shouldn't allow this query to reference itself.
        if (getModel().isDataSetCacheQuery()) {
            objsList = getTablesHelper(tableInfos);
        } else {
            // Arrays.asList wraps the array, so this list has a fixed size.
            objsList = Arrays.asList(tableInfos);
        }

        return objsList;
	}

    // Copies the given TableInfos into a new ArrayList, leaving out the one named like the model.
    // Do not call this unless you're sure that it's a "data set cache" query.
    private ArrayList<TableInfo> getTablesHelper(TableInfo[] tableInfos) {
        // The name match is exact and case-sensitive. Every table with the model's name is
        // dropped, and the rest keep their order.
        assert getModel().isDataSetCacheQuery() : "This should only be called by query queries.";
        ArrayList<TableInfo> newList = new ArrayList<TableInfo>();
        for (TableInfo ti : tableInfos) {
            // If the model's name matches that of the dataset cache table name...
            // do not add it.
            if (!ti.getName().equals(getModel().getName())) {
                newList.add(ti);
            }
        }
        return newList;
    }

	public SchemaObjsHelper getSchemaObjsHelper(CatalogInfo catalog,
			SchemaInfo schema, PackageInfo pkg) throws SQLException {
		
		return new TablesHelperImpl(catalog, schema, pkg);
	}

	// - PRIVATE CLASSES --------------------------------------------------------

	private class TablesHelperImpl extends SchemaObjsHelperImpl {

		// - PUBLIC INTERFACE ---------------------------------------------------

		TablesHelperImpl(CatalogInfo newCatalog, SchemaInfo newSchema, 
				PackageInfo newPackage) throws SQLException {
			
			super(newCatalog, newSchema, newPackage);
		}

		Object[] getSchemaObjs() {
			try {
				TableInfo[] ret = getModel().getJDBCInfo().getTables(getNewSchema());
                if (getModel().isDataSetCacheQuery()) {
                    ArrayList<TableInfo> tiList = getTablesHelper(ret);
                    // Converted back to an array because getSchemaObjs returns Object[].
                    ret = tiList.toArray(new TableInfo[tiList.size()]);
                }
                return ret;
			} catch (SQLException exc) {
				// A metadata failure yields an empty array, so the picker shows no tables.
				return new Object[0];
			}
		}
	}
}
