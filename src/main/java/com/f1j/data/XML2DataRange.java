package com.f1j.data;

import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.util.Array;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.F1NumberFormatException;
import com.f1j.util.Group;
import com.f1j.util.StringParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a DRML document into data ranges. The range element's attributes give the range
 * format, each row element a row of the ranges and each cell element a cell; every row and cell
 * is written into all the ranges at once. Subclasses handle further elements through their own
 * child handlers.
 */
public class XML2DataRange
{
	protected final XML2Format m_XML2Format = new XML2Format();

	protected ChildElementHandler m_rangeChildHandler = null;
	protected ChildElementHandler m_rowChildHandler = null;

	/**
	 * The ranges being written; set by onStart.
	 */
	protected DataRangeArray m_dataRanges = null;

	public XML2DataRange()
	{
	}

	/**
	 * Hands each element child of a parent element to onElement, in document order. Text and
	 * other nodes are passed over.
	 */
	public abstract class ChildElementHandler
	{
		public ChildElementHandler()
		{
		}

		public void doChildren(Element parent) throws F1Exception, F1NumberFormatException
		{
			for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node.getNodeType() == Node.ELEMENT_NODE)
					onElement(parent, (Element) node);
			}
		}

		public abstract void onElement(Element parent, Element elem) throws F1Exception, F1NumberFormatException;
	}

	/**
	 * The children of the range element: a row element becomes a row of every range, a
	 * defined-name element a name of every range. Other elements are ignored.
	 */
	public class RangeChildHandler extends ChildElementHandler
	{
		public RangeChildHandler()
		{
			super();
		}

		public void onElement(Element rangeElem, Element elem) throws F1Exception, F1NumberFormatException
		{
			String local = elem.getNodeName();
			if (local.equals("row"))
			{
				m_dataRanges.startRows();
				onRow(elem);
				m_dataRanges.endRows();
			}
			else if (local.equals("defined-name"))
			{
				onDefinedName(elem);
			}
		}
	}

	/**
	 * The children of a row element: each cell element becomes a cell of every range, spanning
	 * as many columns as its merge-horizontal attribute says. Other elements, such as the row's
	 * conditions, are ignored here.
	 */
	public class RowChildHandler extends ChildElementHandler
	{
		public RowChildHandler()
		{
			super();
		}

		public void onElement(Element rowElem, Element cellElem) throws F1Exception, F1NumberFormatException
		{
			if (cellElem.getNodeName().equals("cell"))
			{
				int hSpan = m_XML2Format.m_integer.check(cellElem, "merge-horizontal") ? m_XML2Format.m_integer.m_value : 1;
				m_dataRanges.startCells(hSpan);
				onCell(rowElem, cellElem);
				m_dataRanges.endCells();
			}
		}
	}

	/**
	 * The ranges a document is written into. Each call does the same to every range.
	 */
	public class DataRangeArray
	{
		protected final DataRangeImpl[] m_ranges;

		public DataRangeArray(final Array a)
		{
			m_ranges = new DataRangeImpl[a.getSize()];
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i] = (DataRangeImpl) a.getObject(i);
		}

		public int getSize()
		{
			return m_ranges.length;
		}

		/**
		 * Starts every range, then builds its range format from the range element.
		 */
		public void startRanges(Element rangeElem, boolean bDataLocal, boolean bAttributeLocal) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
			{
				DataRangeImpl range = m_ranges[i];
				range.setRangeDataLocal(bDataLocal);
				range.setRangeAttributeLocal(bAttributeLocal);
				range.startRange();
				m_XML2Format.buildRangeFormat(range, rangeElem);
			}
		}

		public void endRanges() throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].endRange();
		}

		public void startRows() throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].startRow();
		}

		public void endRows() throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].endRow();
		}

		public void buildRowFormats(Element rowElem) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_XML2Format.buildRowFormat(m_ranges[i], rowElem);
		}

		public void startCells(int hSpan) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].startCell(hSpan, 1);
		}

		public void endCells() throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].endCell();
		}

		public void buildCellFormats(Element cellElem) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_XML2Format.buildCellFormat(m_ranges[i], cellElem);
		}

		public void setCellsAsText(CharBuffer text) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setCellAsText(text);
		}

		/**
		 * The text is entered as typed into a cell, so that it may become a number, date or
		 * logical value.
		 */
		public void setCells(String entry) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setCell(entry);
		}

		public void setCells(double number) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setCell(number);
		}

		public void setCells(boolean value) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setCell(value);
		}

		public void setFormulas(String formula) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setFormula(formula);
		}

		public void setCellHyperlinks(String hyperlink, int type, String toolTip) throws F1Exception
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setCellHyperlink(hyperlink, type, toolTip);
		}

		public void setDefinedNames(String name, String value)
		{
			for (int i = 0; i < m_ranges.length; i++)
				m_ranges[i].setDefinedName(name, value);
		}
	}

	/**
	 * Writes the document into the ranges, a DataRangeImpl each.
	 */
	public void refresh(Document doc, Array ranges) throws F1Exception
	{
		doRefresh(doc, ranges);
	}

	protected void doRefresh(Document doc, Array ranges) throws F1Exception, F1NumberFormatException
	{
		// Colors, patterns and borders parsed from numbers are kept only while one document is
		// written.
		XML2Format.onStart();
		try
		{
			onStart(doc, newDataRangeArray(ranges));
			onRange(doc.getDocumentElement());
			onEnd();
		}
		finally
		{
			XML2Format.onEnd();
		}
	}

	protected DataRangeArray newDataRangeArray(final Array ranges)
	{
		return new DataRangeArray(ranges);
	}

	protected ChildElementHandler getRangeChildHandler()
	{
		if (m_rangeChildHandler == null)
			m_rangeChildHandler = new RangeChildHandler();

		return m_rangeChildHandler;
	}

	protected ChildElementHandler getRowChildHandler()
	{
		if (m_rowChildHandler == null)
			m_rowChildHandler = new RowChildHandler();

		return m_rowChildHandler;
	}

	/**
	 * Starts the ranges. The range element's data-local and attribute-local attributes say
	 * whether the data and the formulas and value formats are written in the book's locale
	 * rather than the fixed one; the rest of its attributes, and its condition children, give the
	 * range format.
	 */
	protected void onStart(Document document, DataRangeArray ranges) throws F1Exception, F1NumberFormatException
	{
		m_dataRanges = ranges;
		Element rangeElem = document.getDocumentElement();
		boolean bDataLocal = m_XML2Format.m_boolean.check(rangeElem, "data-local") && m_XML2Format.m_boolean.m_value;
		boolean bAttributeLocal = m_XML2Format.m_boolean.check(rangeElem, "attribute-local") && m_XML2Format.m_boolean.m_value;
		m_XML2Format.setRangeAttributeLocal(bAttributeLocal);
		ranges.startRanges(rangeElem, bDataLocal, bAttributeLocal);
	}

	protected void onRange(Element rngElem) throws F1Exception, F1NumberFormatException
	{
		getRangeChildHandler().doChildren(rngElem);
	}

	protected void onEnd() throws F1Exception
	{
		m_dataRanges.endRanges();
	}

	/**
	 * The row's attributes and conditions go into the row format before its cells are written.
	 */
	protected void onRow(Element rowElem) throws F1Exception, F1NumberFormatException
	{
		m_dataRanges.buildRowFormats(rowElem);
		getRowChildHandler().doChildren(rowElem);
	}

	/**
	 * A value format on the cell or on its row says how the cell's value is to be shown.
	 */
	protected void onCell(Element rowElem, Element cellElem) throws F1Exception, F1NumberFormatException
	{
		boolean hasValueFormatStyle = m_XML2Format.hasValueFormatStyle(cellElem) || m_XML2Format.hasValueFormatStyle(rowElem);
		onCell(rowElem, cellElem, hasValueFormatStyle);
	}

	/**
	 * Builds the cell format, then writes the cell's formula or, without one, its text as the
	 * type attribute says: text, boolean, or a number (a double may be base-32 encoded); a typed
	 * number that does not read as one is entered as typed. An untyped cell with a value format,
	 * or in a range that sets no formats, is entered as typed, so that dates, times and
	 * percentages become values that a format shows; otherwise it is a number where its text
	 * reads as one and text where not, as the range's formats would hide what the entry found.
	 * A hyperlink comes last.
	 */
	protected void onCell(Element rowElem, Element cellElem, boolean hasValueFormatStyle) throws F1Exception, F1NumberFormatException
	{
		m_dataRanges.buildCellFormats(cellElem);

		if (m_XML2Format.m_string.check(cellElem, "formula"))
		{
			onFormula(m_XML2Format.m_string.m_value);
		}
		else
		{
			String type = cellElem.getAttribute("type");
			String text = cellElem.getTextContent();
			Double number;
			if (text.length() == 0)
				m_dataRanges.setCellsAsText((CharBuffer) null);
			else if (type.equals("text"))
				m_dataRanges.setCellsAsText(new CharBuffer(text));
			else if (type.equals("boolean"))
				m_dataRanges.setCells(XML2Format.getBoolean(text.trim()));
			else if (type.length() == 0 && (hasValueFormatStyle || !m_dataRanges.m_ranges[0].isSetValueFormat()))
				m_dataRanges.setCells(text);
			else if ((number = parseNumber(text.trim(), type.equals("double"))) != null)
				m_dataRanges.setCells(number.doubleValue());
			else if (type.length() == 0)
				m_dataRanges.setCellsAsText(new CharBuffer(text));
			else
				m_dataRanges.setCells(text);
		}

		if (m_XML2Format.m_string.check(cellElem, "hlink"))
			onHyperlink(cellElem, m_XML2Format.m_string.m_value);
	}

	protected void onFormula(String formulaStr) throws F1Exception
	{
		m_dataRanges.setFormulas(formulaStr);
	}

	/**
	 * The link type is named as the hyperlink type map names it, or given as its number; an
	 * unknown or missing type is -1.
	 */
	private void onHyperlink(Element cellElem, String hyperlink) throws F1Exception
	{
		int type = -1;
		if (m_XML2Format.m_string.check(cellElem, "hlink-type") || m_XML2Format.m_string.check(cellElem, "hlinkType"))
		{
			type = HyperlinkImpl.HyperlinkTypeMap.getInstance().lookup(m_XML2Format.m_string.m_value);
			if (type == -1 && m_XML2Format.m_integer.check(m_XML2Format.m_string.m_value))
				type = m_XML2Format.m_integer.m_value;
		}
		String toolTip = null;
		if (m_XML2Format.m_string.check(cellElem, "hlink-tooltip") || m_XML2Format.m_string.check(cellElem, "hlinkTooltip"))
			toolTip = m_XML2Format.m_string.m_value;
		m_dataRanges.setCellHyperlinks(hyperlink, type, toolTip);
	}

	private void onDefinedName(Element elem)
	{
		if (m_XML2Format.m_string.check(elem, "name"))
			m_dataRanges.setDefinedNames(m_XML2Format.m_string.m_value, elem.getTextContent());
	}

	/**
	 * Reads the text as a number in the data's locale, or, when encoded, as a base-32 encoded
	 * double ending in '='. Returns null when the whole text does not read so.
	 */
	private Double parseNumber(String text, boolean bEncoded)
	{
		DataRangeImpl range = m_dataRanges.m_ranges[0];
		Group group = range.getBook().getGroup();
		group.getLock();
		try
		{
			StringParser sp = group.getStringParser(text);
			try
			{
				if (bEncoded && text.endsWith("=") && sp.clipBase32EncodedDouble() && sp.atEnd())
					return Double.valueOf(sp.m_nDouble);

				BasicLocaleInfo bli = range.getRangeDataLocal()
					? group.getBasicLocaleInfo()
					: group.getBasicLocaleInfo(1073807362);
				if (sp.clipDouble(bli.m_ctDecimalSeparator) && sp.atEnd())
					return Double.valueOf(sp.m_nDouble);
				return null;
			}
			finally
			{
				group.release(sp);
			}
		}
		finally
		{
			group.releaseLock();
		}
	}
}
