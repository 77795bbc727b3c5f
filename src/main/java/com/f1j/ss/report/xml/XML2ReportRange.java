/*
 * Reads version "1000" report-range XML into one or more spreadsheet data ranges, extending the
 * base data-range reader with row and cell skipping, named styles, named conditional formats,
 * formula groups and per-column settings. doRefresh picks the first range as the default range,
 * turns auto-recalc off and hands parsing to the base class, whose range handler is
 * RangeChildHandler here. onStart only stores the document and ranges; the base start runs later
 * through onStart2, once the "groups" element has built the FormulaFactory. Style and conditional
 * elements fill two name-keyed tables, and each row and cell then applies them to every target
 * range through DataRangeArray.
 */
package com.f1j.ss.report.xml;

import com.f1j.data.CellFormat;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.XML2DataRange;
import com.f1j.data.XML2Format;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.ss.Book;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.Cell;
import com.f1j.ss.ConditionalFormat;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TCell;
import com.f1j.util.Array;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.F1NumberFormatException;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringToken;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XML2ReportRange extends XML2DataRange
{
	/**
	 * Built only when the outermost group element has been fully walked; onBeginGroup, onFormula
	 * and the virtual-names step in onCell call it and so need a "groups" element earlier in the
	 * range.
	 */
	protected FormulaFactory  m_formulaFactory=null;
	/**
	 * Style name to CellFormat, filled by onStyle and emptied at each refresh; a repeated name
	 * keeps its first definition.
	 */
	protected Hashtable       m_styleElements=new Hashtable();
	/**
	 * Conditional name to an array of up to three ConditionalFormat entries, trimmed to the count
	 * actually built; only non-empty names are stored, so a lookup with an empty key returns null.
	 */
	protected Hashtable       m_condElements=new Hashtable();

	public XML2ReportRange(){
		super();
	}

	public class RangeChildHandler extends XML2DataRange.RangeChildHandler 
	{
		public RangeChildHandler(){
			super();
		}

		/**
		 * Report-specific elements are recognised only when the range's version attribute is
		 * "1000"; every other version, and any unknown element name, goes to the base handler. For
		 * "groups", onStart2 runs right after the groups are read, so the base start sees a ready
		 * FormulaFactory.
		 */
		public void onElement(Element rangeElem,Element elem) throws F1Exception,F1NumberFormatException{
			String version=rangeElem.getAttribute("version");
			if (version.equals("1000")) {  // Report ranges
				String local=elem.getNodeName();
				if (local.equals("row")) {
					// Empty rows from the skip attribute are emitted before the base class writes
					// this row.
					if (m_XML2Format.m_integer.check(elem,"skip")) {
						onSkipRow(m_XML2Format.m_integer.m_value);
					}
					super.onElement(rangeElem,elem);
				} else if (local.equals("begin-group")) {
					if (m_XML2Format.m_string.check(elem,"name")) {
						onBeginGroup(m_XML2Format.m_string.m_value);
					}
				} else if (local.equals("style")) {
					onStyle(elem);
				} else if (local.equals("groups")) {
					onGroups(elem);
					onStart2();
				} else if (local.equals("conditionals")) {
					onConditionals(elem);
				} else if (local.equals("column")) {
					onColumn(elem);
				} else {
					super.onElement(rangeElem,elem);
				}
			} else {   // Unrecognized version
				super.onElement(rangeElem,elem);
			}
		}
	}

	protected class RowChildHandler extends XML2DataRange.RowChildHandler
	{
		/** Constructor
		 */
		protected RowChildHandler(){
			super();
		}
		public void onElement(Element rowElem,Element cellElem) throws F1Exception,F1NumberFormatException{
			// Blank cells from the skip attribute are written first, so the cell itself lands
			// after them.
			if (m_XML2Format.m_integer.check(cellElem,"skip")) {
				onSkipCell(m_XML2Format.m_integer.m_value);
			}
			super.onElement(rowElem,cellElem);
		}

	}
	/**
	 * Walks nested group elements recursively, keeping each named group's token, virtual-ranges
	 * and virtual-range-references in three lists at the same index; unnamed groups are not
	 * recorded but their children are still walked.
	 */
	protected class GroupChildHandler extends XML2DataRange.ChildElementHandler 
	{
		private final ArrayList m_groupNames=new ArrayList();
		private final ArrayList m_groupVirtualRanges=new ArrayList();
		private final ArrayList m_groupVirtualRangeReferences=new ArrayList();
		private Element m_outerElement=null;
		protected GroupChildHandler(){
			super();
		}
		public void onElement(Element groupsElem,Element elem) throws F1Exception,F1NumberFormatException{
			assert m_defaultDataRange != null;

			String groupName=elem.getAttribute("name");
			if (groupName.length()>0) {
				m_groupNames.add(new StringToken(
					m_defaultDataRange.getBook().getGroup(),
					groupName
				));
				m_groupVirtualRanges.add(elem.getAttribute("virtual-ranges"));
				m_groupVirtualRangeReferences.add(elem.getAttribute("virtual-range-references"));
			}

			// The first element seen is the outermost one; nested calls find the field set and
			// pass by, so only the outermost call, after doChildren returns, sees every group name
			// and builds the factory. doRefresh drops this handler, so each refresh starts with
			// the field null.
			if (m_outerElement==null)
				m_outerElement=elem;

			doChildren(elem);

			if (m_outerElement==elem) {
				m_formulaFactory=new FormulaFactory(
					m_defaultDataRange.getSheet(),
					m_groupNames
				);

				declareVirtualNames();
				declareVirtualNameReferences();
				// Resolution is relative to the formula-origin parsed in onRange, or (0,0) when
				// the range had none.
				m_formulaFactory.beginVirtualRefResolution(getRangeOrigin());
			}
		}
		/**
		 * Entries whose virtual-ranges attribute is empty are skipped; getAttribute gives an empty
		 * string for a missing attribute.
		 */
		private void declareVirtualNames(){
			int size=m_groupNames.size();
			for (int i=0;i<size;i++) {
				String virtualNames=(String)m_groupVirtualRanges.get(i);
				if (virtualNames.length()>0) {
					StringToken groupName=(StringToken)m_groupNames.get(i);
					m_formulaFactory.declareVirtualNames(groupName.toString(),virtualNames);
				}
			}
		}
		private void declareVirtualNameReferences(){
			int size=m_groupNames.size();
			for (int i=0;i<size;i++) {
				String virtualNameReferences=(String)m_groupVirtualRangeReferences.get(i);
				if (virtualNameReferences.length()>0) {
					StringToken groupName=(StringToken)m_groupNames.get(i);
					m_formulaFactory.declareVirtualNameReferences(groupName.toString(),virtualNameReferences);
				}
			}
		}
	}
	public class ConditionalsChildHandler extends XML2DataRange.ChildElementHandler 
	{
		public ConditionalsChildHandler(){
			super();
		}

		public void onElement(Element condsElem,Element elem) throws F1Exception,F1NumberFormatException{
			if (elem.getNodeName().equals("conditional")) {
				onConditional(elem);
			}
		}
	}
	private GroupChildHandler m_groupChildHandler=null;
	private XML2DataRange.ChildElementHandler m_conditionalsChildHandler=null;
	private boolean m_rowHasValueFormatStyle = false;

	protected XML2DataRange.ChildElementHandler getConditionalsHandler()
	{
		if (m_conditionalsChildHandler==null) {
			m_conditionalsChildHandler=new ConditionalsChildHandler();
		}

		return m_conditionalsChildHandler;
	}
	/**
	 * Each method repeats one operation on every range in the array, so one XML description fills
	 * all target ranges alike.
	 */
	public class DataRangeArray extends XML2DataRange.DataRangeArray{
		public DataRangeArray(final Array a){
			super(a);
		}
		public void setFormulas(CalcFormula formula) throws F1Exception{
			int size=getSize();
			for (int i=0;i<size;i++) {
				m_ranges[i].setFormula(formula);
			}
		}
		public void setCells(MFCharBuffer cell) throws F1Exception{
			int size=getSize();
			for (int i=0;i<size;i++) {
				m_ranges[i].setCell(cell);
			}
		}

		public void buildRowStyles(CellFormat format) throws F1Exception{
			int size=getSize();
			for (int i=0;i<size;i++) {
				m_ranges[i].getRowFormat().copy(format,XML2ReportRange.this.getBook().getNullCopyInfo());
			}
		}

		/**
		 * Copies entry by entry, so formatsTo must have at least as many slots as formatsFrom;
		 * copy info is chosen for each source and target sheet pair.
		 */
		private void copyConditionalFormats(ConditionalFormat[] formatsFrom, ConditionalFormat[] formatsTo){
			int size=formatsFrom.length;
			for (int i=0;i<size;i++) {
				formatsTo[i].copy(
					formatsFrom[i],
					getCopyInfo(formatsFrom[i].getSheet(), formatsTo[i].getSheet())
				);
			}
		}

		public void buildRowConditionalFormats(ConditionalFormat[] format) throws F1Exception{
			ConditionalFormat[] formatsTo;
			int size=getSize();
			for (int i=0;i<size;i++) {
				DataRangeImpl range=m_ranges[i];
				formatsTo=range.getRowConditionalFormats();
				copyConditionalFormats(format,formatsTo);
				// Records how many of the range's row conditional slots now hold formats, e.g. 2
				// when the named conditional built two conditions.
				range.setRowConditionalFormatUsed(format.length);
			}
		}

		public void buildCellStyles(CellFormat format) throws F1Exception{
			int size=getSize();
			for (int i=0;i<size;i++) {
				m_ranges[i].getCellFormat().copy(format,XML2ReportRange.this.getBook().getNullCopyInfo());
			}
		}

		public void buildCellConditionalFormats(ConditionalFormat[] format) throws F1Exception{
			ConditionalFormat[] formatsTo;
			int size=getSize();
			for (int i=0;i<size;i++) {
				DataRangeImpl range=m_ranges[i];
				formatsTo=range.getCellConditionalFormats();
				copyConditionalFormats(format,formatsTo);
				range.setCellConditionalFormatUsed(format.length);
			}
		}

		public void insertRowPageBreaks()
		{
			int size=getSize();
			for (int i=0;i<size;i++) {
				m_ranges[i].insertRowPageBreak();
			}
		}
		/**
		 * col is relative to each range's first column: col 2 in a range starting at column 5 sets
		 * column 7.
		 */
		public void setColumnWidth(int col,int width) throws F1Exception
		{
			int size=getSize();
			int dstCol;
			for (int i=0;i<size;i++) {
				DataRangeImpl range=m_ranges[i];
				dstCol=range.getRange().getCol1() + col;
				// convert per range from the original width, not from an already converted one
				int colWidth=width;
				if (!range.getBook().isColWidthInTwips()) {
					colWidth=range.getBook().convertColWidth(width,false);
				}
				range.getSheet().setColWidth(dstCol,dstCol,colWidth,false);
			}
		}
		public void setColumnOutlineLevel(int col,int level)
			throws F1Exception
		{
			int size=getSize();
			int dstCol;
			for (int i=0;i<size;i++) {
				DataRangeImpl range=m_ranges[i];
				dstCol=range.getRange().getCol1() + col;
				range.getSheet().setColOutlineLevel(dstCol,dstCol,level,false);
			}
		}
		public void setColumnOutlineCollapsed(int col,boolean collapsed) throws F1Exception
		{
			int size=getSize();
			for (int i=0;i<size;i++) {
				DataRangeImpl range=m_ranges[i];
				range.setColumnOutlineCollapsed(range.getRange().getCol1() + col,collapsed);
			}
		}
		public void setColumnHidden(int col,boolean hidden) throws F1Exception
		{
			int size=getSize();
			int dstCol;
			for (int i=0;i<size;i++) {
				DataRangeImpl range=m_ranges[i];
				dstCol=range.getRange().getCol1() + col;
				range.getSheet().setColHidden(dstCol,dstCol,hidden);
			}
		}
		/**
		 * Only adds breaks; a false value leaves existing breaks alone.
		 */
		public void setColumnPageBreak(int col,boolean pageBreak) throws F1Exception
		{
			if (pageBreak) {
				int size=getSize();
				int dstCol;
				for (int i=0;i<size;i++) {
					DataRangeImpl range=m_ranges[i];
					dstCol=range.getRange().getCol1() + col;
					range.getSheet().addColPageBreak(dstCol);
				}
			}
		}
	}

	private DataRangeArray m_reportRanges=null;

	/**
	 * Zero-based origin for virtual reference resolution, overwritten in place by setRangeOrigin.
	 */
	private final TCell m_rangeOrigin = new TCell(0,0);
	/**
	 * Cached copy info with the sheet pair it was made for; see getCopyInfo.
	 */
	private CopyInfo m_copyInfo;
	private SheetImpl m_copyInfoFrom;
	private SheetImpl m_copyInfoTo;
	protected TCell getCurrentCell()
	{
		// A new TCell on each call, taken from the default range's current row and column.
		return new TCell(getDefaultDataRange().getCurrentRow(), getDefaultDataRange().getCurrentColumn());
	}
	protected ChildElementHandler getGroupChildHandler()
	{
		assert m_defaultDataRange != null;
		if (m_groupChildHandler==null)
			m_groupChildHandler=new GroupChildHandler();

		return m_groupChildHandler;
	}
	protected ChildElementHandler getRangeChildHandler()
	{
		assert m_defaultDataRange != null;
		if (m_rangeChildHandler==null)
			m_rangeChildHandler=new RangeChildHandler();

		return m_rangeChildHandler;
	}
	protected ChildElementHandler getRowChildHandler()
	{
		assert m_defaultDataRange != null;
		if (m_rowChildHandler==null)
			m_rowChildHandler=new RowChildHandler();

		return m_rowChildHandler;
	}
	protected void onRange(Element rngElem) throws F1Exception,F1NumberFormatException
	{
		// Parsed before the base handles the range, so the origin is in place when the groups
		// element starts resolution.
		if (m_XML2Format.m_string.check(rngElem,"formula-origin")) {
			setRangeOrigin(
				parseCellReference(m_XML2Format.m_string.m_value)
			);
		}
		super.onRange(rngElem);
	}
	/**
	 * Accepts only the absolute form "$COLUMN$ROW", in any letter case, and returns a zero-based
	 * cell. "$b$12" becomes "$B$12": B gives column 2 and the row is 12, so the result is row 11,
	 * column 1. "$AA$3" gives column 1*26+1=27, so row 2, column 26.
	 */
	private TCell parseCellReference(final String s) throws F1Exception{
		int col=0,row=0;
		int index=0;

		final int STATE_ABORT=-1;
		final int STATE_COL=0,STATE_ROW=1;
		String myS = s.toUpperCase();
		// Strings shorter than four characters, or without a leading '$', abort at once.
		int state=(myS.length()<4 || myS.charAt(index)!='$')
			? STATE_ABORT
			: STATE_COL;
		int letters=0;
		char c;
		while (state>=0 && ++index<myS.length()) {
			switch(state)
			{
			case STATE_COL:
				c=myS.charAt(index);
				if(c>='A' && c<='Z'){
					col=col*26+(c-'A'+1);
					letters++;
				}else if(c=='$' && letters>0){
					state=STATE_ROW;
					letters=0;
				}else{
					state=STATE_ABORT;
				}
				break;
			case STATE_ROW:
				c=myS.charAt(index);
				if(c>='0' && c<='9'){
					row=row*10+(c-'0');
				}else{
					state=STATE_ABORT;
				}
				break;
			}
		}
		// row<1 catches both a row of 0 and a string with no row digits, such as "$ABC", which
		// ends still in the column state.
		if (state<0 || row<1) {
			throw new F1Exception((short) 7);
		}

		row--; col--;
		return new TCell(row,col);
	}

	/**
	 * Null when the element has no style attribute or the name was not defined by an earlier style
	 * element.
	 */
	private CellFormat getStyleElement(Element elem){
		CellFormat format=null;
		String key=elem.getAttribute("style");

		if (!StringHelpers.isNullOrEmpty(key)) {
			format=getStyle(key);
		}
		return format;
	}
	protected void onRow(Element elem) throws F1Exception,F1NumberFormatException{
		assert m_defaultDataRange != null;
		if(m_XML2Format.m_string.check(elem,"begin-group")){
			onBeginGroup(m_XML2Format.m_string.m_value);
		}
		CellFormat format=getStyleElement(elem);
		m_rowHasValueFormatStyle = false;
		if (format!=null)  {
			// Remembered for every cell in this row so a cell without its own value format still
			// counts as having one.
			m_rowHasValueFormatStyle = format.isValueFormatDefined();
			m_reportRanges.buildRowStyles(format);
		}

		// get row conditional formats
		ConditionalFormat[] cf=getConditional(elem.getAttribute("conditional"));
		if (cf!=null)
			m_reportRanges.buildRowConditionalFormats(cf);

		// A break is added only when the attribute is present and true.
		if (m_XML2Format.m_boolean.check(elem,"page-break") && m_XML2Format.m_boolean.m_value)
			m_reportRanges.insertRowPageBreaks();

		super.onRow(elem);
	}
	protected void onCell(Element rowElem,Element cellElem) throws F1Exception,F1NumberFormatException{
		assert m_defaultDataRange != null;
		if (m_XML2Format.m_string.check(cellElem,"begin-group")) {
			onBeginGroup(m_XML2Format.m_string.m_value);
		}
		// Virtual names are tied to the current cell before the base class writes it.
		if (m_XML2Format.m_string.check(cellElem,"virtual-names")) {
			m_formulaFactory.accumulate(
				getCurrentCell(),
				m_XML2Format.m_string.m_value
			);
		}
		// True when either the row style or the cell style defines a value format; this flag goes
		// to the base three-argument onCell.
		boolean hasValueFormatStyle = m_rowHasValueFormatStyle;
		CellFormat format=getStyleElement(cellElem);
		if (format!=null) {
			if (!hasValueFormatStyle) {
				hasValueFormatStyle = format.isValueFormatDefined();
			}
			m_reportRanges.buildCellStyles(format);
		}

		// get cell conditional format
		String key=cellElem.getAttribute("conditional");
		if (!StringHelpers.isNullOrEmpty(key)) {
			ConditionalFormat[] cf=getConditional(key);
			if (cf!=null)
				m_reportRanges.buildCellConditionalFormats(cf);
		}

		onCell(rowElem, cellElem,hasValueFormatStyle);

		// Formatted text is parsed with the font of the default range's current cell and, when
		// present, replaces the cell contents in every range.
		MFCharBuffer formattedText = m_formattedTextParser.parse(cellElem,getCurrentCellFont());
		if (formattedText!=null) {
			m_reportRanges.setCells(formattedText);
		}
	}

	protected void onFormula(String formulaStr) throws F1Exception
	{
		// One formula built at the current cell by the factory is set into every target range.
		CalcFormula formula = m_formulaFactory.addFormula(
			getCurrentCell(),
			m_XML2Format.m_string.m_value
		);
		m_reportRanges.setFormulas(formula);
	}

	protected void onEnd() throws F1Exception {
		// Closes the open group before the base finishes the range.
		if (m_formulaFactory!=null)
			m_formulaFactory.endGroup(null);
		super.onEnd();
	}
	protected void onGroups(Element groupsElem) throws F1Exception,F1NumberFormatException
	{
		getGroupChildHandler().doChildren(groupsElem);
	}
	/**
	 * The new format is initialised, filled from the element's attributes and tagged with the
	 * style name; an empty or already used name is ignored.
	 */
	private void onStyle(Element elem) throws F1Exception,F1NumberFormatException
	{
		String key=elem.getAttribute("name");
		if (key.length()>0 && getStyle(key)==null) {
			CellFormat format=new CellFormat(getBook());
			format.init();
			m_XML2Format.buildFormat(format,elem);
			format.setStyle(key);
			m_styleElements.put(key,format);
		}
	}
	protected void onConditionals(Element condsElem) throws F1Exception,F1NumberFormatException
	{
		getConditionalsHandler().doChildren(condsElem);
	}
	protected void onConditional(Element cond) throws F1Exception,F1NumberFormatException
	{
		String key=cond.getAttribute("name");
		if (key.length()>0 && getConditional(key)==null) {
			// Three slots are made; buildConditionalFormat returns how many it filled and the
			// array is cut to that size, e.g. a count of 2 keeps the first two.
			ConditionalFormat[] formatList=new ConditionalFormat[3];
			formatList[0]=new ConditionalFormat(getDefaultDataRange().getSheet());
			formatList[1]=new ConditionalFormat(getDefaultDataRange().getSheet());
			formatList[2]=new ConditionalFormat(getDefaultDataRange().getSheet());
			int count=m_XML2Format.buildConditionalFormat(
				formatList, cond,"condition");
			if (count<3) {
				ConditionalFormat[] buffer=formatList;
				formatList=new ConditionalFormat[count];
				for (int i=0;i<count;i++) {
					formatList[i]=buffer[i];
				}
			}
			m_condElements.put(key,formatList);
		}
	}
	protected void onColumn(Element colElem)
	{
		// A separate XML2Format is used, so the values held by the shared m_XML2Format are left as
		// they were.
		XML2Format f=new XML2Format();

		// skip moves the offset before the settings apply: with skip=2 on the first column, the
		// settings hit column 2 and the next column element starts at 3.
		m_colOffset+=f.m_integer.check(colElem,"skip") ? f.m_integer.m_value : 0;
		if (f.m_integer.check(colElem,"width")) {
			// Each setting catches its own F1Exception, so a failed width still lets outline,
			// hidden and page-break apply.
			try {
				m_reportRanges.setColumnWidth(m_colOffset,f.m_integer.m_value);
			} catch (F1Exception e) {}
		}
		if (f.m_integer.check(colElem,"outline")) {
			try {
				m_reportRanges.setColumnOutlineLevel(m_colOffset,f.m_integer.m_value);
			} catch (F1Exception e) {}
		}
		if (f.m_boolean.check(colElem,"collapsed")) {
			try {
				m_reportRanges.setColumnOutlineCollapsed(m_colOffset,f.m_boolean.m_value);
			} catch (F1Exception e) {}
		}
		if (f.m_boolean.check(colElem,"hidden")) {
			try {
				m_reportRanges.setColumnHidden(m_colOffset,f.m_boolean.m_value);
			} catch (F1Exception e) {}
		}
		if (f.m_boolean.check(colElem,"page-break")) {
			try {
				m_reportRanges.setColumnPageBreak(m_colOffset,f.m_boolean.m_value);
			} catch (F1Exception e) {}
		}
		// Each column element takes one column, whether or not it set anything.
		m_colOffset++;
	}

	private CellFormat getStyle(String key)
	{
		return ((CellFormat)m_styleElements.get(key));
	}
	private ConditionalFormat[] getConditional(String key)
	{
		return (ConditionalFormat[])m_condElements.get(key);
	}

	/**
	 * This method is used to skip cells.
	 * @throws F1Exception
	 * @param count int
	 */
	protected void onSkipCell(int count) throws F1Exception
	{
		// Each skipped cell is written as one cell with null text.
		while (count-->0) {
			m_reportRanges.startCells(1);
			m_reportRanges.setCellsAsText((CharBuffer)null);
			m_reportRanges.endCells();
		}
	}

	/**
	 * This method is used to skip rows in a range.
	 * @throws F1Exception
	 * @param count int
	 */
	protected void onSkipRow(int count) throws F1Exception
	{
		// Each skipped row is an empty start and end pair.
		while (count-->0) {
			m_reportRanges.startRows();
			m_reportRanges.endRows();
		}
	}

	protected void onBeginGroup(String name) throws F1Exception
	{
		// Needs m_formulaFactory, so a begin-group before any groups element fails here.
		m_formulaFactory.beginGroup(name);
	}

	protected XML2DataRange.DataRangeArray newDataRangeArray(final Array ranges){
		assert m_defaultDataRange != null;

		// Kept in a field so the report-specific row, cell and column steps can reach the same
		// array the base class fills.
		m_reportRanges=new DataRangeArray(ranges);
		return m_reportRanges;
	}

	protected DataRangeImpl getDefaultDataRange(){
		return m_defaultDataRange;
	}

	protected BookImpl getBook()
	{
		return getDefaultDataRange().getBook();
	}
	protected Font getCurrentCellFont()
	{
		// Null when no cell exists yet at the current position.
		Font f=null;
		TCell tcell=getCurrentCell();
		Cell cell=getDefaultDataRange().getSheet().getCell(tcell.getRow(),tcell.getCol());
		if (cell!=null) {
			f=cell.getFormat().getFont();
		}
		return f;
	}
	
	private void setRangeOrigin(TCell tcell)
	{
		m_rangeOrigin.copy(tcell);
	}
	private TCell getRangeOrigin()
	{
		return m_rangeOrigin;
	}

	private FormattedTextXmlParser m_formattedTextParser = null;

	private int m_colOffset = 0;

	private DataRangeImpl m_defaultDataRange=null;

	/**
	 * Stores the document and ranges and resets per-range state; the base start is deferred to
	 * onStart2, which runs on the "groups" element.
	 */
	protected void onStart(Document document,XML2DataRange.DataRangeArray ranges) throws F1Exception,F1NumberFormatException
	{
		assert m_defaultDataRange!=null;
		assert ranges.getSize()>0 :
			"XML2ReportRange onStart() called with no data ranges";
		m_document=document;
		m_dataRanges=ranges;
		m_formattedTextParser = new FormattedTextXmlParser(getBook());
		m_colOffset = 0;
	}
	private Document m_document;

	protected void onStart2() throws F1Exception,F1NumberFormatException{
		// Uses the values stored by onStart, so onStart must have run first.
		assert m_document!=null && m_dataRanges!=null && m_defaultDataRange!=null;
		super.onStart(m_document,m_dataRanges);
	}

	/**
	 * The first range becomes the default for sheet, book and current-cell lookups. Auto-recalc is
	 * off while cells are written; the finally block ends virtual reference resolution even on
	 * failure, restores the old setting and calls checkRecalc when it was off.
	 */
	protected void doRefresh(Document doc,Array ranges) throws F1Exception,F1NumberFormatException{
		Book book=((DataRangeImpl)ranges.getObject(0)).getBook();
		boolean autoRecalc=book.isAutoRecalc();

		try {
			book.setAutoRecalc(false);

			// Styles, conditionals and the group handler are reset so names from an earlier
			// refresh are not reused.
			m_styleElements.clear();
			m_condElements.clear();
			m_groupChildHandler=null;

			m_defaultDataRange=(DataRangeImpl)ranges.getObject(0);

			super.doRefresh(doc,ranges);

		} finally {
			if (m_formulaFactory!=null)
				m_formulaFactory.endVirtualRefResolution();
			book.setAutoRecalc(autoRecalc);
			if (!autoRecalc)
				book.checkRecalc();
		}
	}

	/**
	 * Same sheet uses the book's null copy info; different sheets get a new CopyInfo for the pair,
	 * cached until either sheet changes.
	 */
	private com.f1j.util.CopyInfo getCopyInfo(SheetImpl sheetFrom, SheetImpl sheetTo) {
		if(m_copyInfo==null || m_copyInfoFrom!=sheetFrom || m_copyInfoTo!=sheetTo){
			m_copyInfo=sheetFrom==sheetTo
				? getBook().getNullCopyInfo()
				: new CopyInfo(sheetTo, sheetFrom);
			m_copyInfoFrom=sheetFrom;
			m_copyInfoTo=sheetTo;
		}
		return m_copyInfo;
	}
}
