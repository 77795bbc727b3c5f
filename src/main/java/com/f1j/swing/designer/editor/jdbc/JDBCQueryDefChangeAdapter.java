/*
 * Implements every query-change callback as an empty method, so a listener only overrides the
 * events it reacts to. The two field grid models in this package build their listeners on it. The
 * grid data model overrides six callbacks, and the row header model overrides only queryModified.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.JDBCQueryDefChangeListener;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;

/**
 * 	An empty implementation of {@link JDBCQueryDefChangeListener} for easier
 * 	overriding of selected methods.
 */
public class JDBCQueryDefChangeAdapter implements JDBCQueryDefChangeListener {
	/**
	 * Each callback ignores its argument and returns at once; an override does not need to call
	 * super.
	 */
	@Override
	public void queryModified() {}

	@Override
	public void tableAdded(TableReference table) {}

	@Override
	public void tableRemoved(TableReference table) {}

	@Override
	public void tableUpdated(TableReference table) {}

	@Override
	public void columnUpdated(ColumnReference column) {}

	@Override
	public void joinConditionAdded(JoinCondition join) {}

	@Override
	public void joinConditionRemoved(JoinCondition join) {}

	@Override
	public void joinConditionUpdated(JoinCondition join) {}

	@Override
	public void fieldAdded(QueryField field) {}

	@Override
	public void fieldRemoved(QueryField field) {}

	@Override
	public void fieldMoved(QueryField field) {}

	@Override
	public void fieldUpdated(QueryField field) {}

	@Override
	public void tableSynchronized(TableReference table) {}

	@Override
	public void procedureSynchronized(ProcedureReference proc) {}
	
}
