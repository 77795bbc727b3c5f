/*
 * Writes an rsml document: a metadata section that describes the group nesting and the non-key row
 * columns, followed by a data section of nested group elements and rows. The base class drives the
 * calls. This class opens rsml in startRange, opens metadata and data in startData, and closes
 * data in endData, while the inherited endRange closes rsml. Group key columns are written once on
 * their group element and skipped in rows, unless grouping is disabled. Floating-point fields may
 * be written base-32 encoded, depending on the inherited encoding flags.
 */
package com.f1j.data.adapter;

import com.f1j.data.query.FieldValue;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.QueryMetaData;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.xml.XMLMaker;

public class Rsml930Generator extends RsmlGenerator
{
	/**
	 * Holds, per field index, whether that field is a group key. It is built on first use from
	 * m_metaData and then kept.
	 */
	private boolean[] m_bGroups;

	public Rsml930Generator(Group group, GroupingModelInfo groupingModelInfo)
	{
		super(group, groupingModelInfo);
	}

	public void startRange() throws F1Exception
	{
		XMLMaker xmlb = getXMLMaker();
		xmlb.startElement("rsml");
		xmlb.addElementAttribute("version", "10.0.0");
	}

	protected void startData(QueryMetaData metaData) throws F1Exception
	{
		outputMetaData(metaData);
		XMLMaker xmlb = getXMLMaker();
		xmlb.startElement("data");
	}

	private void outputMetaData(QueryMetaData metaData) throws F1Exception
	{
		XMLMaker xmlb = getXMLMaker();
		xmlb.startElement("metadata");

		GroupingModelInfo groupingModelInfo = getGroupingModelInfo();

		// gather group level information
		final int iGroupCount = groupingModelInfo.getGroupCount();
		// Each group element is left open so that later groups and the row description nest inside
		// it. For example, two groups give metadata > group > group > row, and the closing loop
		// below ends them.
		for (int iGroup = 0; iGroup < iGroupCount; ++iGroup)
		{
			xmlb.startElement("group");
			GroupingModelInfo.GroupInfo groupInfo = groupingModelInfo.getGroupInfo(iGroup);
			xmlb.addElementAttribute("name", groupInfo.getName());
			xmlb.addElementAttribute("field", groupInfo.getKeyName());
			// Describes the key field and its type inside the group element. Only this inner field
			// element is closed here.
			xmlb.startElement("field");
			xmlb.addElementAttribute("name", groupInfo.getKeyName());
			xmlb.addElementAttribute("type", getTypeName(groupInfo.getKeyName()));
			xmlb.endElement();
		}

		// gather metadata information
		xmlb.startElement("row");
		final int iColumnCount = metaData.getFieldCount();
		for (int i = 0; i < iColumnCount; ++i)
		{
			// Key columns already appear in the group descriptions, so the row lists only the
			// remaining columns.
			if (!isGroupColumn(i))
			{
				xmlb.startElement("field");
				xmlb.addElementAttribute("name", metaData.getFieldName(i));
				xmlb.addElementAttribute("type", getColumnType(i));
				xmlb.endElement();
			}
		}
		xmlb.endElement(); // row

		// close off grouping tags
		for (int iGroup = 0; iGroup < iGroupCount; ++iGroup)
		{
			xmlb.endElement(); // group
		}
		xmlb.endElement(); // metadata
	}

	protected void endData() throws F1Exception
	{
		getXMLMaker().endElement();
	}

	protected void startGroup(String string, int iFieldIndex, FieldValue value) throws F1Exception
	{
		getXMLMaker().startElement("group");
		// The key value comes first inside the group element, ahead of its subgroups and rows.
		outputField(iFieldIndex, value);
	}

	protected void endGroup(String string) throws F1Exception
	{
		getXMLMaker().endElement();
	}

	private boolean isGroupColumn(String strColumn)
	{
		for (int i = getGroupingModelInfo().getGroupCount() - 1; i >= 0; --i)
		{
			// A column counts as a key only on an exact name match with some group's key name.
			if (getGroupingModelInfo().getGroupInfo(i).getKeyName().equals(strColumn))
				return true;
		}
		return false;
	}

	protected boolean isGroupColumn(int iFieldIndex)
	{
		// With grouping off, no column counts as a key, so rows carry every field.
		if (m_bEnableGrouping)
		{
			if (m_bGroups == null)
			{
				m_bGroups = new boolean[m_metaData.getFieldCount()];
				for (int i = 0; i < m_bGroups.length; ++i)
				{
					m_bGroups[i] = isGroupColumn(m_metaData.getFieldName(i));
				}
			}
			return m_bGroups[iFieldIndex];
		}
		else
		{
			return false;
		}
	}

	private String getEncodedString(FieldValue v)
	{
		if (v.isNull())
			return ZERO_LENGTH_STRING;
		// Shares m_buf with the base class's number formatting. Clearing it first drops any
		// earlier content.
		m_buf.clear();
		m_buf.appendBase32Encoded(v.getDouble());
		return fixString(m_buf.toString());
	}

	protected void onField(int iFieldIndex, FieldValue v) throws F1Exception
	{
		if (!isGroupColumn(iFieldIndex))
		{
			outputField(iFieldIndex, v);
		}
	}

	private void outputField(int iFieldIndex, FieldValue v) throws F1Exception
	{
		XMLMaker xmlb = getXMLMaker();
		xmlb.startElement("field");
		// Encoding applies only when it is enabled and the field type is one of the two
		// floating-point codes. When the readable form is also wanted, it goes in a value
		// attribute.
		if (m_bEncodeFloatingPoint && isEncodeFloatingPoint(iFieldIndex))
		{
			if (m_bShowFloatingPointValues)
			{
				xmlb.addElementAttribute("value", getString(v));
			}
			xmlb.addElementValue(getEncodedString(v));
		}
		else
		{
			xmlb.addElementValue(getString(v));
		}
		xmlb.endElement();
	}

	private boolean isEncodeFloatingPoint(int iFieldIndex)
	{
		int iType = m_metaData.getFieldType(iFieldIndex);
		// the two floating point field types
		return (iType == 32 || iType == 16);
	}
}
