/*
 * Turns a grouped result set into XML text and hands it to registered text listeners.
 * getRowListener returns an adapter that feeds an inner row listener and a set of per-level
 * GroupListeners. The row listener copies each row's field values into m_fieldValues. The
 * GroupListeners open and close group elements and write the buffered row when a row level ends. A
 * RangeListener brackets each range: at the start it starts the XML writer and the range element.
 * At the end it closes both, fires a text event with the buffered characters, and clears the row
 * buffer. The protected start, end and onField hooks are empty or minimal here, and subclasses
 * fill them in.
 */
package com.f1j.data.adapter;

import com.f1j.data.query.FieldValue;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.ResultListener;
import com.f1j.data.query.Row;
import com.f1j.data.query.RowListener;
import com.f1j.data.query.TextListener;
import com.f1j.data.query.TextListenerList;
import com.f1j.data.query.TextSource;
import com.f1j.ss.report.GroupedRowsetAdapter;
import com.f1j.ss.report.GroupingLevel;
import com.f1j.ss.report.GroupingModel;
import com.f1j.ss.report.LevelNode;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.CharToken;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.SharedObj;
import com.f1j.xml.StreamXMLMaker;
import com.f1j.xml.XMLMaker;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.Reader;

public class RsmlGenerator extends SharedObj implements TextSource
{
	/**
	 * Classifies a field type code by bit masks, checked in order. Bits in 0x300 give boolean.
	 * Low-byte bits give double for codes 32 and 16, and number otherwise. Bits in 0x3c000 give
	 * number, and anything else gives text. For example, for 32: 32 & 0x300 is 0 and 32 & 0xff is
	 * 32, so the result is double.
	 */
	public static String getTypeName(int iType)
	{
		String strType = TYPE_TEXT;
		if ((iType & 0x300) != 0)
		{
			strType = TYPE_BOOLEAN;
		}
		else if ((iType & 0xff) != 0)
		{
			// the two floating point field types
			if (iType == 32 || iType == 16)
				strType = TYPE_DOUBLE;
			else
				strType = TYPE_NUMBER;
		}
		else if ((iType & 0x3c000) != 0)
		{
			strType = TYPE_NUMBER;
		}
		return strType;
	}

	public static final String TYPE_TEXT = "text";
	public static final String TYPE_NUMBER = "number";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_DOUBLE = "double";

	protected static final String ZERO_LENGTH_STRING = "";

	/**
	 * Scratch buffer for number formatting, cleared before each use. Callers must take its text
	 * before the next formatting call.
	 */
	protected final CharBuffer m_buf = new CharBuffer();

	protected QueryMetaData m_metaData;

	private Group m_group;
	private GroupingModelInfo m_groupingModelInfo;
	private XMLMaker m_xmlMaker;
	private GroupingModel m_groupingModel;
	/**
	 * Values of the most recent row. It is null until the first row of a range arrives and is
	 * reset at the range end.
	 */
	private FieldValue[] m_fieldValues;
	private String[] m_strTypes;
	/**
	 * Created once, under the group lock, and then reused for every number.
	 */
	private CharToken m_ctEngDecimalSeparator = null;

	private CharArrayWriter m_caw = null;
	/**
	 * Holds the finished XML only while the text event fires, and is null before and after.
	 */
	private char[] m_charArray = null;
	private final TextListenerList m_textListeners = new TextListenerList(this);

	protected boolean m_bEnableGrouping = true;
	protected boolean m_bIncludeLabel = true;
	protected boolean m_bIncludeTableName = true;
	protected boolean m_bEncodeFloatingPoint = true;
	protected boolean m_bShowFloatingPointValues = false;
	protected boolean m_bTrimStringValues = true;
	protected boolean m_bPretty = false;

	public RsmlGenerator(Group group, GroupingModelInfo groupingModelInfo)
	{
		m_group = group;
		m_groupingModelInfo = groupingModelInfo;
	}

	public void setPretty(boolean bPretty)
	{
		m_bPretty = bPretty;
	}

	public void setEnableGrouping(boolean bEnableGrouping)
	{
		m_bEnableGrouping = bEnableGrouping;
	}

	public void setEncodeFloatingPoint(boolean bOn)
	{
		m_bEncodeFloatingPoint = bOn;
	}

	public void setIncludeLabel(boolean bOn)
	{
		m_bIncludeLabel = bOn;
	}

	public void setIncludeTableName(boolean bOn)
	{
		m_bIncludeTableName = bOn;
	}

	public void setShowFloatingPointValues(boolean bOn)
	{
		m_bShowFloatingPointValues = bOn;
	}

	public void setTrimStringValues(boolean bTrim)
	{
		m_bTrimStringValues = bTrim;
	}

	// text source methods
	public void addListener(TextListener listener)
	{
		m_textListeners.addListener(listener);
	}

	public void removeListener(TextListener listener)
	{
		m_textListeners.removeListener(listener);
	}

	public Reader getReader()
	{
		// Only meaningful while a listener handles the text event, because the array is cleared as
		// soon as listeners return.
		return new CharArrayReader(m_charArray);
	}

	public char[] getChars()
	{
		return m_charArray;
	}

	public void close()
	{
		// no-op
	}

	public ResultListener getRowListener()
	{
		// Wires the adapter to this generator: rows go to the row listener, and the rowset
		// listener builds the per-level group listeners from the shared grouping model.
		return new GroupedRowsetAdapter()
		{
			protected Group getGroup()
			{
				return RsmlGenerator.this.getGroup();
			}

			protected GroupingLevel getRangeGroupingLevel()
			{
				return RsmlGenerator.this.getGroupingModel().getRangeNode();
			}

			protected RowListener createRowBinder()
			{
				return RsmlGenerator.this.createRowListener();
			}

			protected GroupedRowsetAdapter.RowsetListener createRowsetListener()
			{
				return RsmlGenerator.this.createRangeListener(RsmlGenerator.this.getGroupingModel());
			}
		};
	}

	protected XMLMaker getXMLMaker() throws F1Exception
	{
		// Created on first use, either after construction or after the previous range closed it.
		// m_bPretty is read only here, so setPretty takes effect on the next writer.
		if (m_xmlMaker == null)
		{
			m_caw = new CharArrayWriterExt();
			m_xmlMaker = new StreamXMLMaker(m_caw, m_bPretty);
		}
		return m_xmlMaker;
	}

	private void closeXMLMaker() throws F1Exception
	{
		// The writer is closed before its buffer is read, so all pending output is in the array.
		m_xmlMaker.close();
		m_xmlMaker = null;
		m_charArray = m_caw.toCharArray();
		m_caw = null;
		m_textListeners.fireTextEvent();
		// Listeners must copy the text during the event, because the array is released here.
		m_charArray = null;
	}

	protected Group getGroup()
	{
		return m_group;
	}

	protected GroupingModelInfo getGroupingModelInfo()
	{
		return m_groupingModelInfo;
	}

	private GroupingModel getGroupingModel()
	{
		// Built once from the group and grouping info. Later calls, including later ranges, share
		// it.
		if (m_groupingModel == null)
		{
			m_groupingModel = new GroupingModel(m_group, m_groupingModelInfo);
		}
		return m_groupingModel;
	}

	protected void startRange() throws F1Exception
	{
		getXMLMaker().startElement("range");
	}

	protected void endRange() throws F1Exception
	{
		getXMLMaker().endElement();
	}

	protected void startData(QueryMetaData metaData) throws F1Exception
	{
	}

	protected void endData() throws F1Exception
	{
	}

	protected void startGroup(String strName, int iFieldIndex, FieldValue fv) throws F1Exception
	{
	}

	protected void endGroup(String strName) throws F1Exception
	{
	}

	protected void startRow() throws F1Exception
	{
		getXMLMaker().startElement("row");
	}

	protected void endRow() throws F1Exception
	{
		getXMLMaker().endElement();
	}

	protected void onField(int iFieldIndex, FieldValue fv) throws F1Exception
	{
	}

	private String getString(double fVal)
	{
		m_buf.clear();
		// Formatting through the group happens under its lock. The finally block releases the lock
		// even if formatting fails.
		m_group.getLock();
		try
		{
			if (m_ctEngDecimalSeparator == null)
			{
				// decimal separator token fixed to '.'
				m_ctEngDecimalSeparator = new CharToken(m_group, 1073807362, '.');
			}
			m_group.append(fVal, m_buf, m_ctEngDecimalSeparator);
		}
		finally
		{
			m_group.releaseLock();
		}
		return fixString(m_buf.toString());
	}

	protected String fixString(String str)
	{
		// A null becomes the empty string. Other strings are trimmed only when trimming is on.
		if (str == null)
		{
			str = ZERO_LENGTH_STRING;
		}
		else if (m_bTrimStringValues)
		{
			str = str.trim();
		}
		return str;
	}

	protected String getString(FieldValue fv)
	{
		// Dates are checked first and written as their Excel serial number, so a date never takes
		// the plain string path.
		if (fv.isDate())
			return getString(fv.getExcelDate(getGroup()));
		if (fv.isFloatingPoint())
			return getString(fv.getDouble());
		else if (fv.isBoolean())
			return (fv.getBoolean() ? "true" : "false");
		else if (fv.isNull())
			return ZERO_LENGTH_STRING;
		else
			return fixString(fv.getString());
	}

	private void onRow() throws F1Exception
	{
		// No row has been received in this range, so nothing is written.
		if (m_fieldValues != null)
		{
			startRow();
			try
			{
				for (int i = 0; i < m_fieldValues.length; i++)
				{
					FieldValue fv = m_fieldValues[i];
					onField(i, fv);
				}
			}
			finally
			{
				// endRow runs even if a field throws, which keeps the row element closed.
				endRow();
			}
		}
	}

	protected String getTypeName(String strName)
	{
		// Requires m_metaData to be set; the name is looked up to get its index.
		return getTypeName(m_metaData.getFieldType(m_metaData.findFieldName(strName)));
	}

	protected String getColumnType(int iFieldIndex)
	{
		// Built once from the current metadata and reused for every later call.
		if (m_strTypes == null)
		{
			m_strTypes = new String[m_metaData.getFieldCount()];
			for (int i = 0; i < m_strTypes.length; ++i)
			{
				m_strTypes[i] = getTypeName(m_metaData.getFieldName(i));
			}
		}
		return m_strTypes[iFieldIndex];
	}

	protected void outputColumnType(int iFieldIndex) throws F1Exception
	{
		String strType = getColumnType(iFieldIndex);
		// Text columns get no type attribute, and double is reported as number.
		if (!strType.equals(TYPE_TEXT))
		{
			if (strType.equals(TYPE_DOUBLE))
			{
				strType = TYPE_NUMBER; // doubles are output as plain numbers
			}
			getXMLMaker().addElementAttribute("type", strType);
		}
	}

	public void setMetaData(QueryMetaData metaData)
	{
		m_metaData = metaData;
	}

	public QueryMetaData getMetaData()
	{
		return m_metaData;
	}

	private RowListener createRowListener()
	{
		return new RowListener()
		{
			public void onRow(Row row) throws F1Exception
			{
				// On the first row of a range, adopt the row's metadata if none is set, open the
				// data section, and size the buffer to the field count.
				if (m_fieldValues == null)
				{
					if (getMetaData() == null)
					{
						setMetaData(row.getMetaData());
					}
					startData(getMetaData());
					m_fieldValues = new FieldValue[getMetaData().getFieldCount()];
				}
				// Overwrites the buffer with this row. The row level's end event writes it out.
				for (int i = 0; i < m_fieldValues.length; i++)
				{
					m_fieldValues[i] = row.getFieldValue(i);
				}
			}

			public void onEnd() throws F1Exception
			{
				// Even a range with no rows gets a matched startData and endData pair.
				if (m_fieldValues == null)
				{
					startData(getMetaData());
				}
				endData();
			}
		};
	}

	private class RangeListener implements GroupedRowsetAdapter.RowsetListener
	{

		private RangeListener(GroupingModel groupingModel)
		{
			Array groupArray = groupingModel.createGroupArray();
			for (int i = 0; i < groupArray.getSize(); ++i)
			{
				String strMetadataName;
				// Between the first and last entries, entry i maps to group info i-1; for example,
				// entry 1 uses group 0's key name. The end entries get no key name, so their
				// lookup falls back to the level name.
				if (i == 0 || i == groupArray.getSize() - 1)
				{
					strMetadataName = null;
				}
				else
				{
					strMetadataName = getGroupingModelInfo().getGroupInfo(i - 1).getKeyName();
				}
				createGroupListener((LevelNode) groupArray.getObject(i), strMetadataName);
			}
		}

		public void onStart() throws F1Exception
		{
			getXMLMaker().start();
			startRange();
		}

		public void onEnd() throws F1Exception
		{
			endRange();
			closeXMLMaker();
			// Clearing the buffer makes the next range's first row call startData again.
			m_fieldValues = null;
		}

	}

	private RangeListener createRangeListener(GroupingModel groupingModel)
	{
		return new RangeListener(groupingModel);
	}

	private class GroupListener implements GroupingLevel.Listener
	{
		private final String m_strGroup;
		private final String m_strMetaDataName;
		private final boolean m_bIsRow;
		private final boolean m_bIsGroup;
		/**
		 * A value of -1 means the index is not yet resolved.
		 */
		private int m_iGroupIndex = -1;

		private GroupListener(LevelNode node, String strMetaDataName)
		{
			m_strGroup = node.getName();
			m_bIsRow = node.isRowGroup();
			// Only levels that are neither the row level nor the range level produce group
			// elements.
			m_bIsGroup = !m_bIsRow && !node.isRangeGroup();
			m_strMetaDataName = strMetaDataName;
			node.addListener(this);
		}

		private int getGroupIndex()
		{
			if (m_iGroupIndex == -1)
			{
				// Tries the key field name first, then the level name. The index found is cached
				// for later calls.
				if (m_strMetaDataName != null)
				{
					m_iGroupIndex = m_metaData.findFieldName(m_strMetaDataName);
				}
				if (m_iGroupIndex == -1)
				{
					m_iGroupIndex = m_metaData.findFieldName(m_strGroup);
				}
			}
			return m_iGroupIndex;
		}

		public void onBeginGroup() throws F1Exception
		{
			if (m_bIsGroup && m_bEnableGrouping)
			{
				// Reads the key from the buffered row, so the buffer must already hold the current
				// row when a group begins.
				startGroup(m_strGroup, getGroupIndex(), m_fieldValues[getGroupIndex()]);
			}
		}

		public void onEndGroup() throws F1Exception
		{
			// The row level's end writes the buffered row, while group levels close their element.
			if (m_bIsRow)
			{
				onRow();
			}
			else if (m_bIsGroup && m_bEnableGrouping)
			{
				endGroup(m_strGroup);
			}
		}

	}

	private GroupListener createGroupListener(LevelNode node, String strMetadataName)
	{
		return new GroupListener(node, strMetadataName);
	}

}
