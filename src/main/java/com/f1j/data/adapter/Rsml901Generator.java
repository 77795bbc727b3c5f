/*
 * Writes query results as nested group and field XML elements, and labels each group with a level
 * path built from per-depth position counters. startGroup and endGroup must come in matched pairs.
 * startGroup advances the counter at the current depth and then descends one level. endGroup
 * resets the counter one level deeper and then ascends. Floating-point values are always written
 * in readable form, because the constructor turns encoding off and setEncodeFloatingPoint ignores
 * its argument.
 */
package com.f1j.data.adapter;

import com.f1j.data.jdbc.QualifiedName;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.xml.XMLMaker;

public class Rsml901Generator extends RsmlGenerator
{
	/**
	 * One counter per grouping level. Entry d counts the groups started at depth d under the
	 * current parent.
	 */
	private final int[] m_iGroupPositions;
	/**
	 * Current nesting depth, from 0 up to the group count.
	 */
	private int m_iGroupIndex = 0;
	/**
	 * Set by the first top-level startGroup. Until then, endGroup calls write nothing.
	 */
	private boolean m_bGotStartGroup = false;
	private final boolean m_bIs9xOrLaterQuery;

	public Rsml901Generator(Group group, boolean bIs9xOrLaterQuery, GroupingModelInfo groupingModelInfo)
	{
		super(group, groupingModelInfo);
		m_bEncodeFloatingPoint = false;
		m_bIs9xOrLaterQuery = bIs9xOrLaterQuery;
		m_iGroupPositions = new int[groupingModelInfo.getGroupCount()];
	}

	public void setEncodeFloatingPoint(boolean bOn)
	{
		// encoding is not supported -- floating point values are always output in human readable form
	}

	protected void startGroup(String strTable, int iFieldIndex, FieldValue value) throws F1Exception
	{
		if (!m_bGotStartGroup && m_iGroupIndex == 0)
		{
			m_bGotStartGroup = true;
		}
		++m_iGroupPositions[m_iGroupIndex];
		++m_iGroupIndex;
		XMLMaker xmlb = getXMLMaker();
		xmlb.startElement("group");

		String strTableName = QualifiedName.getTableName(strTable, null, null);
		String strColumn = QualifiedName.getColumnName(strTable, null, null);

		if (m_bIncludeLabel && strColumn != null)
		{
			xmlb.addElementAttribute("label", strColumn);
		}
		StringBuffer sb = new StringBuffer();
		// The level path joins the counters for depths 0 to depth-1. For example, the first
		// subgroup of the second top-level group has counters [2,1], which gives "_2_1".
		for (int i = 0; i < m_iGroupIndex; ++i)
		{
			sb.append('_');
			sb.append(String.valueOf(m_iGroupPositions[i]));
		}
		xmlb.addElementAttribute("level", sb.toString());
		xmlb.addElementAttribute("name", strColumn);
		if (strTableName != null)
		{
			xmlb.addElementAttribute("table", strTableName);
		}
		xmlb.addElementAttribute("value", getString(value));
	}

	protected void endGroup(String strTable) throws F1Exception
	{
		if (m_bGotStartGroup)
		{
			// After a start at the deepest level, the depth equals the array length, so there is
			// no child counter to reset.
			if (m_iGroupIndex < m_iGroupPositions.length)
			{
				// Restarts child numbering, so the next parent's first child is numbered 1 again.
				m_iGroupPositions[m_iGroupIndex] = 0;
			}
			--m_iGroupIndex;
			// More ends than starts. The depth is clamped and the generator waits for a new
			// top-level start.
			if (m_iGroupIndex < 0)
			{
				m_iGroupIndex = 0;
				m_bGotStartGroup = false;
			}
			getXMLMaker().endElement();
		}
	}

	protected void onField(int iFieldIndex, FieldValue v) throws F1Exception
	{
		XMLMaker xmlb = getXMLMaker();
		String strName = m_metaData.getFieldName(iFieldIndex);
		String strTable = QualifiedName.getTableName(strName, null, null);
		// For 9.x-or-later queries the full field name is kept and the table attribute is left
		// out.
		String strColumn = m_bIs9xOrLaterQuery ? strName : QualifiedName.getColumnName(strName, null, null);
		xmlb.startElement("field");
		if (m_bIncludeLabel && m_metaData.getFieldName(iFieldIndex) != null)
		{
			xmlb.addElementAttribute("label", strColumn);
		}
		xmlb.addElementAttribute("name", strColumn);
		if (strTable != null && !m_bIs9xOrLaterQuery)
		{
			xmlb.addElementAttribute("table", strTable);
		}
		// Must come after startElement and before the value, because it adds an attribute to the
		// open field element.
		outputColumnType(iFieldIndex);
		xmlb.addElementValue(getString(v));
		xmlb.endElement();
	}
}
