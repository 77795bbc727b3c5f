package com.obvivio.reportapi.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The object presentation of a report parameter: a field with the parameter's group, column,
 * cascading parent and, for a struct or table parameter, the definitions of its fields. A table
 * parameter also carries its rows, each a list of {@link NameValuePair} cells.
 */
public class ReportParameter extends FieldDefinition
{
	protected String groupName = null;
	protected String cascadingParentName = null;
	protected String columnName = null;
	protected int columnType = 0;
	protected boolean isAdHoc = false;
	protected boolean isPassword = false;
	protected boolean dynamicSelectionList = false;
	protected ArrayList<FieldDefinition> recordDefinition = null;
	protected List tableValue = null;

	public ReportParameter()
	{
		
	}

	public String getGroupName() {
		return this.groupName;
	}

	public void setGroupName(String value) {
		this.groupName = value;
	}

	public void setCascadingParentName(String value) {
		this.cascadingParentName = value;
	}

	public void setColumnName(String value) {
		this.columnName = value;
	}

	public void setColumnType(int value) {
		this.columnType = value;
	}

	public void setIsAdHoc(boolean value) {
		this.isAdHoc = value;
	}

	public void setIsPassword(boolean value) {
		this.isPassword = value;
	}

	public void setDynamicSelectionList(boolean value) {
		this.dynamicSelectionList = value;
	}

	public void setRecordDefinition(ArrayList<FieldDefinition> value) {
		this.recordDefinition = value;
	}

	public List getTableValue() {
		return this.tableValue;
	}

	public void setTableValue(List value) {
		this.tableValue = value;
	}
}
