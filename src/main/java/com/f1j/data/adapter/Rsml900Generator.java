package com.f1j.data.adapter;

import com.f1j.data.jdbc.QualifiedName;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.xml.XMLMaker;

/**
 * Writes RSML of schema version 900: rows of fields, each "field" element named by its column
 * and table, with no groups and no labels.
 */
public class Rsml900Generator extends RsmlGenerator
{
	public Rsml900Generator(Group group, GroupingModelInfo groupingModelInfo)
	{
		super(group, groupingModelInfo);
	}

	protected void onField(int iFieldIndex, FieldValue v) throws F1Exception
	{
		XMLMaker xmlb = getXMLMaker();
		String strName = m_metaData.getFieldName(iFieldIndex);
		String strTable = QualifiedName.getTableName(strName, null, null);
		xmlb.startElement("field");
		xmlb.addElementAttribute("name", QualifiedName.getColumnName(strName, null, null));
		if (strTable != null)
		{
			xmlb.addElementAttribute("table", strTable);
		}
		outputColumnType(iFieldIndex);
		xmlb.addElementValue(getString(v));
		xmlb.endElement();
	}
}
