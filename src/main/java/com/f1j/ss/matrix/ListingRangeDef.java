/*
 * Declares the settings a listing range is built from: query metadata, layout and style names,
 * detail fields, sorts with a group flag, subtotal columns with a function and format, and a
 * detail subtotal flag.
 */
package com.f1j.ss.matrix;

import com.f1j.data.query.QueryMetaData;

public interface ListingRangeDef {
	
	/**
	 * ListingRangeBuilder finds a subtotal by comparing getColumn with a field name, ignoring
	 * case.
	 */
	interface Subtotal {
		String getColumn();
		
		MatrixCommandBuilder.Subtotal getFunction();
		
		String getFormat();
	}

	public abstract QueryMetaData getQueryMetaData();
	
	public abstract void setQueryMetaData(QueryMetaData qmd);
	
	public abstract String getLayout();
	
	public abstract void setLayout(String layout);	
	
	public abstract String getStyle();

	public abstract void setStyle(String style);

	public abstract void addSubtotalColumn(String column, MatrixCommandBuilder.Subtotal subtotal, String format);
	
	public abstract Subtotal[] getSubtotalColumns();

	public abstract void setDetailFields(String[] details);
	
	public abstract String[] getDetailFields();

	public abstract void addSort(String name, boolean group, MatrixCommandBuilder.Sort sort);
	
	public abstract MatrixCommandBuilder.SortDef[] getSorts();

	abstract boolean isDetailSubtotals();

	public abstract void setDetailSubtotals(boolean detailSubtotals);
}
