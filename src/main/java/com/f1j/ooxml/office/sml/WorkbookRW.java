/*
 * Maps a SpreadsheetML workbook part onto an RWBook and back. On read, the styles, shared strings
 * and theme parts are loaded first. Then each child element of the workbook is handed to a reader
 * for that element. Defined-name formulas are kept as text and parsed only after all sheets exist,
 * and then each sheet part is read through one of two SheetRW instances, one for worksheets and
 * one for chart sheets. On write, the book is prepared, the workbook elements are emitted in a
 * fixed order, and sheets, external links, pivot caches, shared strings, styles, theme and the VBA
 * project are registered as related parts on the writer context. The style sheet, value-format
 * builder and shared-string tables are held in fields and exposed through getSharedStringValue,
 * getValueFormat and makeSharedStringIndex, and the SheetRW instances receive this object when
 * they are constructed.
 */
package com.f1j.ooxml.office.sml;

import com.f1j.drawing.theme.RWTheme;
import com.f1j.impl.paint.Rect;
import com.f1j.ooxml.ReaderContext;
import com.f1j.ooxml.WriterContext;
import com.f1j.ooxml.office.dml.ThemeRW;
import com.f1j.ooxml.office.sml.pivot.PivotCacheRW;
import com.f1j.ooxml.pkg.Relationship;
import com.f1j.ss.DocumentSaveOptionsImpl;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.RWBook;
import com.f1j.ss.RWBookLocator;
import com.f1j.ss.RWBookView;
import com.f1j.ss.RWDefinedName;
import com.f1j.ss.RWExternalBook;
import com.f1j.ss.RWSheet;
import com.f1j.ss.pivot.RWPivotCache;
import com.f1j.ss.styles.RWStyleSheet;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.InvalidFileException;
import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWValueFormat;
import com.f1j.util.StringParser;
import com.f1j.util.enums.EnumAdapter;
import com.f1j.util.enums.IntentionalOrder;
import com.f1j.util.enums.PublishName;
import com.f1j.util.xml.NamespaceMap;
import com.f1j.util.xml.XMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Element and Attribute are the enum vocabularies that the decorators iterate on read and emit on
 * write for the workbook part.
 */
public class WorkbookRW extends
		AbstractSmlRW<RWBook, RWBook, WorkbookRW.Element, WorkbookRW.Attribute>
{

	/**
	 * The boolean selects chart-sheet mode. On read the sheet relationship's type picks between
	 * the two handlers; on write RWSheet.isChartSheet() picks.
	 */
	private final SheetRW m_sheetRW = new SheetRW(this, false);
	private final SheetRW m_chartSheetRW = new SheetRW(this, true);
	/**
	 * Used by readPivotCache and writePivotCaches, and exposed through getPivotCacheRW.
	 */
	private final PivotCacheRW m_pivotCacheRW = new PivotCacheRW(this);
	/**
	 * Also backs RWBookLocatorImpl, so a book lookup by index resolves against the external books
	 * this handler holds.
	 */
	private final ExternalLinkRW m_externalLinkRW = new ExternalLinkRW();
	/**
	 * The default namespace is SpreadsheetML main, and the "r" prefix is bound to the
	 * relationships namespace used for relationship id attributes.
	 */
	public final static NamespaceMap s_namespaceMap = new NamespaceMap(
			"http://schemas.openxmlformats.org/spreadsheetml/2006/main").add(
			"r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
	/**
	 * Filled by readDefinedNames with each name's raw formula text, which parseDefinedNameFormulas
	 * parses once every sheet exists.
	 */
	public final Map<RWDefinedName, String> m_definedNameMap = new HashMap<RWDefinedName, String>();
	/**
	 * Set in read from SharedStringsRW; getSharedStringValue depends on it, so it is usable only
	 * after read has loaded it.
	 */
	private RWSharedStrings m_readSharedStrings;
	/**
	 * Taken from the style sheet just read; getValueFormat indexes into it.
	 */
	private RWSetBuilder<RWValueFormat> m_valueFormatBuilder;
	/**
	 * Assigned in both read and write, so it refers to whichever book was processed last.
	 */
	private RWStyleSheet m_styleSheet;

	/**
	 * Taken from the book at the start of write; makeSharedStringIndex adds entries to it.
	 */
	private RWSharedStrings m_writeSharedStrings;

	/**
	 * Constant names equal the XML local names, so switch statements can dispatch on them
	 * directly.
	 */
	public static enum Element
	{
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, definedNames, definedName, calcPr, fileSharing, workbookProtection, pivotCache, pivotCaches, externalReference, externalReferences;
	}

	/**
	 * The grouping comments show which element each attribute belongs to; r_id is shared by sheet,
	 * pivotCache and externalReference, and cacheId and calcId are grouped together.
	 */
	public static enum Attribute
	{
		//fileVersion
		appName,
		//workbookPr
		codeName,
		//workbookView
		activeTab, autoFilterDateGrouping, firstSheet, minimized, showHorizontalScroll, showSheetTabs, showVerticalScroll, tabRatio, visibility, windowHeight, windowWidth, xWindow, yWindow,
		//sheet
		name, sheetId, r_id, state,
		//definedName
		function, functionGroupId, hidden, localSheetId, vbProcedure,
		//calcPr
		calcMode, calcOnSave, fullPrecision, iterate, iterateCount, iterateDelta,
		//fileSharing
		reservationPassword, userName,
		//workbookProtection
		lockStructure, lockWindows, workbookPassword,
		//pivotCache, calcPr
		cacheId, calcId;
	};

	/**
	 * readDefinedNames stores a built-in name as a one-character string whose character code is
	 * the constant's published ordinal, and writeDefinedNames maps that character back to the
	 * published name, such as "_xlnm.Print_Area".
	 */
	@IntentionalOrder
	static public enum BuiltInDefinedName
	{
		@PublishName("_xlnm.Consolidate_Area")
		Consolidate_Area, @PublishName("_xlnm.Auto_Open")
		Auto_Open, @PublishName("_xlnm.Auto_Close")
		Auto_Close, @PublishName("_xlnm.Extract")
		Extract, @PublishName("_xlnm.Database")
		Database, @PublishName("_xlnm.Criteria")
		Criteria, @PublishName("_xlnm.Print_Area")
		Print_Area, @PublishName("_xlnm.Print_Titles")
		Print_Titles, @PublishName("_xlnm.Recorder")
		Recorder, @PublishName("_xlnm.Data_Form")
		Data_Form, @PublishName("_xlnm.Auto_Activate")
		Auto_Activate, @PublishName("_xlnm.Auto_Deactivate")
		Auto_Deactivate, @PublishName("_xlnm.Sheet_Title")
		Sheet_Title, @PublishName("_xlnm._FilterDatabase")
		_FilterDatabase;

		/**
		 * Only the prefix is checked; the specific constant is resolved afterwards by the enum
		 * adapter using the full name.
		 */
		static boolean isBuiltInDefinedName(String name)
		{
			return name.startsWith("_xlnm."); //$NON-NLS-1$
		}
	}

	/**
	 * Installed on the book for the duration of read and during write, so that index-based
	 * external-book lookups reach m_externalLinkRW.
	 */
	private class RWBookLocatorImpl implements RWBookLocator
	{

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.f1j.ss.RWBookLocator#findBook(int)
		 */
		@Override
		public RWExternalBook findBook(int index)
		{
			return m_externalLinkRW.getBook(index);
		}

	}

	/**
	 * A workbook created this way gets the plain, non-macro content type.
	 */
	public WorkbookRW()
	{
		this(false);
	}

	/**
	 * macroEnabled only selects the content type passed to the superclass for the workbook part.
	 */
	public WorkbookRW(boolean macroEnabled)
	{
		super(
				s_namespaceMap,
				Element.class,
				Attribute.class,
				macroEnabled
						? Constants.CONTENT_SML_SHEET_MACRO_ENABLED_XML
						: Constants.CONTENT_SML_SHEET_MAIN_XML);
	}

	public PivotCacheRW getPivotCacheRW()
	{
		return m_pivotCacheRW;
	}

	@Override
	protected RWBook read(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator,
		ReaderContext context) throws Throwable
	{
		// Styles, shared strings and theme are read before any workbook element, so that later
		// sheet reads can resolve style, value-format and string indexes.
		assert (book != null);

		// Load various support items
		m_styleSheet = new StylesRW().read(
				book.getStyleSheet(),
				context.getRelatedContext(Constants.RELATIONSHIP_STYLES));
		m_valueFormatBuilder = m_styleSheet.getValueFormatBuilder();
		m_readSharedStrings = new SharedStringsRW().read(
				book.getSharedStrings(),
				context.getRelatedContext(Constants.RELATIONSHIP_SHARED_STRINGS));
		// The theme object comes from the style sheet and is read with that style sheet's palette
		// source.
		RWTheme theme = m_styleSheet.createTheme();
		new ThemeRW(m_styleSheet.getPaletteSource()).read(
				theme,
				context.getRelatedContext(Constants.RELATIONSHIP_THEME));
		// The locator must be in place before external references and formulas are handled; the
		// finally block removes it even if reading throws.
		book.setBookLocator(new RWBookLocatorImpl());

		try
		{
			// Stays null unless a sheets element appears, and that null is checked after the loop.
			List<String> sheetRelationshipIds = null;
			// Children are processed in document order. Element constants without a case here,
			// such as fileVersion, match no branch and are skipped.
			for (Element element : decorator.childElements())
			{
				switch (element)
				{
					case workbookPr:
						readWorkbookPr(book, decorator);
						break;
					case bookViews:
						readBookViews(book, decorator);
						break;
					case sheets:
						sheetRelationshipIds = readSheets(book, decorator, context);
						break;
					case definedNames:
						readDefinedNames(book, decorator, context);
						break;
					case calcPr:
						readCalcPr(book, decorator);
						break;
					case workbookProtection:
						readWorkbookProtection(book, decorator);
						break;
					case fileSharing:
						readFileSharing(book, decorator);
						break;
					case pivotCaches:
						readPivotCache(book, decorator, context);
						break;
					case externalReferences:
						readExternalReferences(book, decorator, context);
						break;
				}
			}

			// A workbook without a sheets element is rejected. An empty sheets element gives an
			// empty list and is accepted.
			if (sheetRelationshipIds == null)
			{
				throw new InvalidFileException();
			}

			// At this point all of the sheets have been made but the formulas for
			// defined names may reference cells on sheets prior to the 
			// defined names themselves so parsing must be done after 
			// all of the sheets are created.
			parseDefinedNameFormulas(book);

			// Position i lines up with the makeSheet(sheetNumber++) order in readSheets, so
			// relationship id i belongs to sheet i.
			for (int i = 0; i < sheetRelationshipIds.size(); i++)
			{
				Relationship relationShip = context.getRelationship(sheetRelationshipIds.get(i));
				ReaderContext readerContext = context.getRelatedContext(relationShip);
				RWSheet sheet = book.getSheet(i);
				// The relationship type, not anything on the sheet element, decides whether the
				// part is read as a chart sheet.
				if (relationShip.getType().equals(Constants.RELATIONSHIP_CHART_SHEET))
				{
					m_chartSheetRW.read(sheet, readerContext);
				}
				else
				{
					m_sheetRW.read(sheet, readerContext);
				}
			}
			// Called only after every sheet part has been read.
			book.finishRead();
		}
		finally
		{
			book.setBookLocator(null);
		}

		return book;
	}

	private void readWorkbookProtection(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator) throws XMLException,
		InvalidFileException
	{
		// lockStructure sets the top bit 0x80000000 and lockWindows sets 0x40000000;
		// writeWorkbookProtection tests the same bits.
		int flags = 0;
		short passwordHash = 0;
		for (Attribute attribute : decorator.attributes())
		{
			switch (attribute)
			{
				case lockStructure:
					if (decorator.getBoolean())
					{
						flags |= 0x80000000;
					}
					break;
				case lockWindows:
					if (decorator.getBoolean())
					{
						flags |= 0x40000000;
					}
					break;
				case workbookPassword:
					// The hex value is truncated to 16 bits. For example, "CC1A" is 52250, which
					// is stored as the short -13286; on write, masking with 0xFFFF turns it back
					// into "CC1A".
					passwordHash = (short)decorator.getHexInt();
					break;
				default:
					break;
			}
		}
		// Runs even when the element has no recognised attributes, giving zero flags and a zero
		// hash.
		book.setProtection(passwordHash, flags);
	}

	private void readFileSharing(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator) throws XMLException,
		InvalidFileException
	{
		for (Attribute attribute : decorator.attributes())
		{
			switch (attribute)
			{
				case reservationPassword:
					// The same 16-bit truncation as the workbookPassword hash applies here.
					book.setWriteReservationPassword((short)decorator.getHexInt());
					break;
				case userName:
					book.setWriteReservationUser(decorator.getText());
					break;
				default:
					break;
			}
		}
	}

	private void readCalcPr(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator) throws XMLException
	{
		// These defaults match the values that writeCalcPr omits, so an absent attribute reads
		// back as the value the writer skipped.
		Types.ST_CalcMode calcMode = Types.ST_CalcMode.auto;
		boolean calcOnSave = true;
		boolean fullPrecision = true;
		boolean iterate = false;
		int iterateCount = 100;
		double iterateDelta = .001;
		for (Attribute attribute : decorator.attributes())
		{
			switch (attribute)
			{
				case calcMode:
					calcMode = decorator.getEnum(Types.ST_CalcMode.class);
					break;
				case calcOnSave:
					calcOnSave = decorator.getBoolean();
					break;
				case fullPrecision:
					fullPrecision = decorator.getBoolean();
					break;
				case iterate:
					iterate = decorator.getBoolean();
					break;
				case iterateCount:
					iterateCount = decorator.getInt();
					break;
				case iterateDelta:
					iterateDelta = decorator.getDouble();
					break;
				default:
					break;
			}
		}
		// Any calc mode other than manual means automatic recalculation. fullPrecision is inverted
		// because the book stores precision-as-displayed.
		book.setCalcPr(
				calcMode != Types.ST_CalcMode.manual,
				calcOnSave,
				!fullPrecision,
				iterate,
				iterateCount,
				iterateDelta);
	}

	/**
	 * The break at the end of the loop body means only the first workbookView is used.
	 */
	private void readBookViews(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator) throws XMLException
	{
		// Only the first workbookView is used
		for (Element element : decorator.childElements(Element.workbookView))
		{
			int activeTab = 0;
			int firstSheet = 0;
			boolean minimized = false;
			boolean showSheetTabs = true;
			int tabRatio = 600;
			Types.ST_Visibility visibility = Types.ST_Visibility.visible;
			// A width or height of 100 applies only when the attribute is missing.
			int windowHeight = 100;
			int windowWidth = 100;
			int xWindow = 0;
			int yWindow = 0;
			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case activeTab:
						activeTab = decorator.getInt();
						break;
					case autoFilterDateGrouping:
						// ignored
						break;
					case firstSheet:
						firstSheet = decorator.getInt();
						break;
					case minimized:
						minimized = decorator.getBoolean();
						break;
					case showHorizontalScroll:
						// ignored
						break;
					case showSheetTabs:
						showSheetTabs = decorator.getBoolean();
						break;
					case showVerticalScroll:
						// ignored
						break;
					case tabRatio:
						tabRatio = decorator.getInt();
						break;
					case visibility:
						visibility = decorator.getEnum(Types.ST_Visibility.class);
						break;
					case windowHeight:
						windowHeight = decorator.getInt();
						break;
					case windowWidth:
						windowWidth = decorator.getInt();
						break;
					case xWindow:
						xWindow = decorator.getInt();
						break;
					case yWindow:
						yWindow = decorator.getInt();
						break;
				}
			}
			// The window rectangle is built from its origin plus its size. For example, xWindow
			// 120 with windowWidth 28800 gives a right edge of 28920. tabRatio is in thousandths,
			// so 600 becomes 0.6. Any visibility other than visible marks the view hidden.
			RWBookView bookView = book.getHeadlessBookView();
			bookView.init(
					xWindow,
					yWindow,
					xWindow + windowWidth,
					yWindow + windowHeight,
					activeTab,
					firstSheet,
					tabRatio / 1000.0,
					visibility != Types.ST_Visibility.visible,
					minimized,
					showSheetTabs ? (short)1 : (short)0);
			break;
		}

	}

	private void readWorkbookPr(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator) throws XMLException
	{
		for (Attribute attribute : decorator.attributes())
		{
			switch (attribute)
			{
				case codeName:
					book.setCodeName(decorator.getText());
					break;
				default:
					break;
			}
		}

	}

	private List<String> readSheets(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator,
		ReaderContext readerContext) throws InvalidFileException, XMLException,
		IOException
	{
		List<String> relationshipIds = new ArrayList<String>();

		int sheetNumber = 0;
		for (Element element : decorator.childElements(Element.sheet))
		{
			String name = null;
			// -1 is a sentinel meaning no sheetId has been seen yet.
			int id = -1;
			String r_id = null;
			// Defaults to the visible state when the sheet has no state attribute.
			EnumAdapter adapter = readerContext.getEnumAdapter(Types.ST_SheetState.visible);
			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case name:
						name = decorator.getText();
						break;
					case sheetId:
						// The file's 1-based sheetId is stored 0-based; sheetId "3" becomes 2.
						// writeSheets emits the sheet's position + 1 rather than this id.
						id = decorator.getInt() - 1;// +1 on write
						break;
					case r_id:
						r_id = decorator.getText();
						break;
					case state:
						adapter = decorator.getEnumAdapter(Types.ST_SheetState.class);
						break;
					default:
						break;
				}
			}
			// A missing name or r:id, or a sheetId below 1, makes the file invalid.
			if (name == null || id < 0 || r_id == null)
			{
				throw new InvalidFileException();
			}

			// Sheets are numbered in element order regardless of sheetId. The sheetId is used only
			// to register the sheet with m_sheetRW.
			RWSheet sheet = book.makeSheet(sheetNumber++);
			m_sheetRW.add(id, sheet);
			sheet.setName(name);
			// The hidden state is stored as the published ordinal of the ST_SheetState value.
			sheet.setHiddenState((short)adapter.getPublishedOrdinal());
			relationshipIds.add(r_id);
		}
		return relationshipIds;
	}

	private void readDefinedNames(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator,
		ReaderContext readerContext) throws InvalidFileException, XMLException,
		IOException
	{
		// Names are numbered sequentially in element order.
		int id = 0;
		for (Element element : decorator.childElements(Element.definedName))
		{
			assert (element == Element.definedName);
			RWDefinedName definedName = book.makeDefinedName(id++);
			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case name:
						String name = decorator.getText();
						if (BuiltInDefinedName.isBuiltInDefinedName(name))
						{
							// A built-in name becomes a single character whose code is the
							// BuiltInDefinedName published ordinal, and the name is flagged as
							// built in; writeDefinedNames reverses this.
							name = "" + (char)readerContext.getEnumAdapter(BuiltInDefinedName.class, name).getPublishedOrdinal(); //$NON-NLS-1$
							definedName.setBuiltIn(true);
						}
						definedName.setName(name);
						break;
					case localSheetId:
						// localSheetId is taken as the 0-based sheet index and passed to
						// makeSheet.
						definedName.setSheet(book.makeSheet(decorator.getInt()));
						break;
					case hidden:
						definedName.setHidden(decorator.getBoolean());
						break;
					case function:
						definedName.setFunction(decorator.getBoolean());
						break;
					case functionGroupId:
						definedName.setFunctionGroup(decorator.getInt());
						break;
					case vbProcedure:
						definedName.setProc(decorator.getBoolean());
						break;
				}
			}
			// A definedName element without a name attribute makes the file invalid.
			if (!definedName.gotName())
			{
				throw new InvalidFileException();
			}
			// The element text is the formula. It is stored unparsed because it may refer to
			// sheets that have not been created yet.
			decorator.getText(m_tmpBuf);
			m_definedNameMap.put(definedName, m_tmpBuf.toString());
		}
	}

	private void readPivotCache(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator,
		ReaderContext readerContext) throws AccessDeniedException,
		InvalidFileException, XMLException, IOException
	{
		List<String> ids = new ArrayList<String>();
		List<Integer> cacheIds = new ArrayList<Integer>();
		for (Element element : decorator.childElements(Element.pivotCache))
		{
			// -1 marks a missing cacheId; together with a missing r:id it rejects the file.
			int cacheId = -1;
			String r_id = null;
			for (Attribute attribute : decorator.attributes())
			{
				switch (attribute)
				{
					case r_id:
						r_id = decorator.getText();
						break;
					case cacheId:
						cacheId = decorator.getInt();
						break;
				}
			}

			if (cacheId < 0 || r_id == null)
			{
				throw new InvalidFileException();
			}
			// makePivotCache assigns the index. ids is padded with nulls so the relationship id
			// lands at that index; index 2 on an empty list gives [null, null, id].
			RWPivotCache pivotCache = book.makePivotCache();
			m_pivotCacheRW.add(cacheId, pivotCache);
			cacheIds.add(cacheId);

			//Preserve order at the moment, so be sure to add the cache at its corresponding postion.
			int index = pivotCache.getIndex();
			while (ids.size() <= index)
			{
				ids.add(null);
			}
			ids.set(index, r_id);
		}

		// Second pass: each cache is read through its relationship, and a null result from
		// PivotCacheRW.read drops the cache from both the book and the handler.
		for (int i = 0; i < ids.size(); i++)
		{
			RWPivotCache pivotCache = book.getPivotCache(i);
			ReaderContext pivotCacheContext = readerContext.getRelatedContext(ids.get(i));
			RWPivotCache result = m_pivotCacheRW.read(pivotCache, pivotCacheContext);
			if (result == null)
			{
				//We failed to read the pivot cache, so remove it from both the list of
				// pivotcaches and book
				book.removePivotCache(pivotCache);
				m_pivotCacheRW.removeCache(cacheIds.get(i));
			}
		}
	}

	private void readExternalReferences(
		RWBook book,
		ReaderDecorator<Element, Attribute> decorator,
		ReaderContext readerContext) throws AccessDeniedException,
		InvalidFileException, XMLException, IOException
	{
		// The link handler is given the book before any external link is read.
		m_externalLinkRW.setDependantBook(book);
		List<String> ids = new ArrayList<String>();
		// All relationship ids are gathered first, then one external book is made and read per id
		// in element order.
		for (Element element : decorator.childElements(Element.externalReference))
		{
			assert (element == Element.externalReference);
			String id = null;
			for (Attribute attribute : decorator.attributes(Attribute.r_id))
			{
				assert (attribute == Attribute.r_id);
				id = decorator.getText();
			}
			// An externalReference element without r:id makes the file invalid.
			if (id == null)
			{
				throw new InvalidFileException();
			}
			ids.add(id);
		}

		for (String id : ids)
		{
			RWExternalBook externalBook = book.makeExternalBook();
			m_externalLinkRW.read(externalBook, readerContext.getRelatedContext(id));
		}
	}

	private void parseDefinedNameFormulas(RWBook book) throws InvalidFileException
	{
		// Now since all the sheets should all be in place we can do
		// the formula parsing that was not done as we read the defined names
		// since formulas can reference cells in sheets that will not be
		// loaded when we hit a defined name formula the first time.
		BasicLocaleInfo basicLocaleInfo = book.getGroup().getBasicLocaleInfo(
				1073741828);
		StringParser stringParser;
		// Iteration follows HashMap order, not document order. Each parser is borrowed from the
		// group and released in the finally block even if parsing fails.
		for (RWDefinedName definedName : m_definedNameMap.keySet())
		{
			String formulaString = m_definedNameMap.get(definedName);
			if (formulaString != null && formulaString.length() > 0)
			{
				stringParser = null;
				try
				{
					stringParser = book.getGroup().getStringParser(formulaString);
					definedName.setFormula(book.parseFormula(stringParser, basicLocaleInfo));
				}
				catch (InvalidArgumentException iae)
				{
					// A single unparseable formula fails the whole read as an invalid file.
					throw new InvalidFileException(iae);
				}
				finally
				{
					if (stringParser != null)
					{
						book.getGroup().release(stringParser);
					}
				}
			}
			else
			{

				// Missing or empty text gives the book's null formula, and writeDefinedNames skips
				// names whose formula is null.
				definedName.setFormula(book.getNullFormula());
			}
		}
	}

	CharBuffer getSharedStringValue(int index)
	{
		// The index refers to the shared-string table loaded in read.
		return m_readSharedStrings.getSharedString(index).getBuf();
	}

	/**
	 * @return the value format at the given index
	 */
	public RWValueFormat getValueFormat(int index)
	{
		// The index refers to the value-format builder taken from the style sheet in read.
		return m_valueFormatBuilder.get(index);
	}

	/**
	 * @return the styleSheet
	 */
	public RWStyleSheet getStyleSheet()
	{
		return m_styleSheet;
	}

	@Override
	protected void write(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws Throwable
	{
		// The book and all of its formulas are prepared before any XML is emitted, and the styles
		// are prepared before sheets are registered.
		rwBook.prepareForWrite();
		rwBook.prepareAllFormulasForWrite();
		StylesRW stylesRW = new StylesRW();
		m_styleSheet = rwBook.getStyleSheet();
		stylesRW.prepareForWrite(m_styleSheet);
		// Must be set before sheets are written, because makeSharedStringIndex adds to this table.
		m_writeSharedStrings = rwBook.getSharedStrings();

		rwBook.setBookLocator(new RWBookLocatorImpl());

		// The calls below follow the child sequence that the SpreadsheetML schema requires for a
		// workbook: fileVersion, fileSharing, workbookPr, workbookProtection, bookViews, sheets,
		// externalReferences, definedNames, calcPr, pivotCaches.
		decorator.startDocument(Element.workbook);
		decorator.startElement(Element.fileVersion);
		decorator.writeAttribute(Attribute.appName, "Actuate e.Spreadsheet"); //$NON-NLS-1$
		decorator.finishElement();

		writeFileSharing(rwBook, decorator, context);
		writeWorkbookPr(rwBook, decorator);
		writeWorkbookProtection(rwBook, decorator);
		writeBookViews(rwBook, decorator, context);
		writeSheets(rwBook, decorator, context);
		writeExternalReferences(rwBook, decorator, context);
		writeDefinedNames(rwBook, decorator, context);
		writeCalcPr(rwBook, decorator);
		writePivotCaches(rwBook, decorator, context);
		decorator.finishDocument();

		// Support parts are registered after the workbook XML. The theme is produced again from
		// the style sheet through createTheme.
		context.addRelatedWrite(
				new SharedStringsRW(),
				m_writeSharedStrings,
				Constants.RELATIONSHIP_SHARED_STRINGS,
				"sharedStrings.xml"); //$NON-NLS-1$
		context.addRelatedWrite(
				stylesRW,
				m_styleSheet,
				Constants.RELATIONSHIP_STYLES,
				"styles.xml"); //$NON-NLS-1$
		context.addRelatedWrite(
				new ThemeRW(m_styleSheet.getPaletteSource()),
				m_styleSheet.createTheme(),
				Constants.RELATIONSHIP_THEME,
				"theme/theme1.xml"); //$NON-NLS-1$
		context.addRelatedWrite(
				new VBAProjectRW(),
				rwBook,
				Constants.RELATIONSHIP_VBA_PROJECT,
				"vbaProject.bin"); //$NON-NLS-1$

	}

	private void writeWorkbookProtection(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		// Nothing is written when protection is not enabled.
		if (rwBook.isProtectionEnabled())
		{
			final int flags = rwBook.getProtectionFlags();
			final short passwordHash = rwBook.getProtectionPassword();
			decorator.startElement(Element.workbookProtection);
			if ((flags & 0x80000000) != 0)
			{
				decorator.writeAttribute(Attribute.lockStructure, true);
			}
			if ((flags & 0x40000000) != 0)
			{
				decorator.writeAttribute(Attribute.lockWindows, true);
			}

			// A zero hash means no password. The hash is masked to unsigned 16 bits and padded to
			// 4 hex digits, so -13286 is written as "CC1A".
			if (passwordHash != 0)
			{
				decorator.writeHexIntAttribute(
						Attribute.workbookPassword,
						passwordHash & 0xFFFF,
						4);
			}
			decorator.finishElement();
		}
	}

	private void writeFileSharing(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws XMLException
	{
		// Write reservation comes from the save options rather than the book, and the book's own
		// values are overwritten here. Without a modify password they are cleared and no
		// fileSharing element is written.
		final DocumentSaveOptionsImpl.ProtectionImpl protection = context.getPackageRW().getDocumentSaveOptions().getDesignProtection();
		if (protection.getModifyPassword() == null)
		{
			// No Reservation Protection
			rwBook.setWriteReservationPassword((short)0);
			rwBook.setWriteReservationUser(null);
		}
		else
		{
			rwBook.setWriteReservationPassword(protection.getModifyPassword());
			rwBook.setWriteReservationUser(rwBook.getGroup().getUserName());
			decorator.startElement(Element.fileSharing);
			decorator.writeHexIntAttribute(
					Attribute.reservationPassword,
					rwBook.getWriteReservationPassword() & 0xFFFF,
					4);
			decorator.writeAttribute(Attribute.userName, rwBook.getWriteReservationUser());
			decorator.finishElement();
		}
	}

	private void writeCalcPr(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startProvisionalElement(Element.calcPr);
		final Types.ST_CalcMode calcMode = rwBook.isAutoRecalc() ? Types.ST_CalcMode.auto : Types.ST_CalcMode.manual;
		final boolean calcOnSave = rwBook.isRecalcBeforeSave();
		final boolean fullPrecision = !rwBook.isPrecisionAsDisplayed();
		final boolean iterate = rwBook.isIterationEnabled();
		final int iterateCount = rwBook.getIterationMax();
		final double iterateDelta = rwBook.getIterationMaxChange();
		decorator.writeAttribute(Attribute.calcId, 125725);
		// Each attribute below is written only when it differs from the default that readCalcPr
		// assumes; an iterateCount of 100 is omitted and 50 is written.
		if (calcMode != Types.ST_CalcMode.auto)
		{
			// auto is default
			decorator.writeAttribute(Attribute.calcMode, calcMode);
		}
		if (!calcOnSave)
		{
			// true is default
			decorator.writeAttribute(Attribute.calcOnSave, calcOnSave);
		}
		if (!fullPrecision)
		{
			// true is default
			decorator.writeAttribute(Attribute.fullPrecision, fullPrecision);
		}
		if (iterate)
		{
			// false is default
			decorator.writeAttribute(Attribute.iterate, iterate);
		}
		if (iterateCount != 100)
		{
			// 100 is default
			decorator.writeAttribute(Attribute.iterateCount, iterateCount);
		}
		// This is an exact double comparison; a value left at the read default .001 compares equal
		// and is omitted.
		if (iterateDelta != .001)
		{
			// .001 is default
			decorator.writeAttribute(Attribute.iterateDelta, iterateDelta);
		}
		decorator.finishElement();
	}

	private void writeBookViews(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws XMLException
	{
		decorator.startElement(Element.bookViews);
		decorator.startElement(Element.workbookView);

		// The view written is the one chosen by the save callback.
		RWBookView bookView = rwBook.getBookView(context.getPackageRW().getDocumentSaveCallback().getBookView());
		int activeSheet = bookView.getActiveSheetIndex();
		int firstSheet = bookView.getFirstShownSheetTab();
		boolean minimized = bookView.isIconic();
		boolean showSheetTabs = bookView.getShowTabs() != 0;
		// The ratio is converted back to thousandths with a truncating cast; 0.6 becomes 600,
		// which is the omitted default.
		int tabRatio = (int)(bookView.getSheetTabRatio() * 1000.);
		Types.ST_Visibility visibility = bookView.isHidden()
				? Types.ST_Visibility.hidden
				: Types.ST_Visibility.visible;
		Rect rect = bookView.getWindowRect();
		if (visibility != Types.ST_Visibility.visible)
		{
			decorator.writeAttribute(Attribute.visibility, visibility);
		}
		if (minimized)
		{
			decorator.writeAttribute(Attribute.minimized, minimized);
		}
		if (!showSheetTabs)
		{
			decorator.writeAttribute(Attribute.showSheetTabs, showSheetTabs);
		}
		// Position and size are always written, as the inverse of readBookViews building the right
		// and bottom edges from origin plus size.
		decorator.writeAttribute(Attribute.xWindow, rect.left);
		decorator.writeAttribute(Attribute.yWindow, rect.top);
		decorator.writeAttribute(Attribute.windowWidth, rect.getWidth());
		decorator.writeAttribute(Attribute.windowHeight, rect.getHeight());

		if (tabRatio != 600)
		{
			decorator.writeAttribute(Attribute.tabRatio, tabRatio);
		}
		if (firstSheet != 0)
		{
			decorator.writeAttribute(Attribute.firstSheet, firstSheet);
		}
		if (activeSheet != 0)
		{
			decorator.writeAttribute(Attribute.activeTab, activeSheet);
		}
		decorator.finishElement();
		decorator.finishElement();
	}

	private void writeWorkbookPr(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator) throws XMLException
	{
		decorator.startProvisionalElement(Element.workbookPr);

		final String codeName = rwBook.getCodeName();
		if (codeName != null && codeName.length() > 0)
		{
			decorator.writeAttribute(Attribute.codeName, codeName);
		}
		decorator.finishElement();

	}

	private void writeSheets(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws XMLException
	{
		decorator.startElement(Element.sheets);
		// Worksheets and chart sheets have separate counters for their part names. Sheets
		// [worksheet, chart, worksheet] become worksheets/sheet1.xml, chartsheets/sheet1.xml and
		// worksheets/sheet2.xml, with sheetIds 1, 2 and 3.
		int normalSheetNumber = 0;
		int chartSheetNumber = 0;
		for (int i = 0; i < rwBook.getSheetCount(); i++)
		{
			decorator.startElement(Element.sheet);

			RWSheet sheet = rwBook.getSheet(i);
			String r_id;
			if (sheet.isChartSheet())
			{
				r_id = context.addRelatedWrite(
						m_chartSheetRW,
						sheet,
						Constants.RELATIONSHIP_CHART_SHEET,
						"chartsheets/sheet" + (++chartSheetNumber) + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else
			{
				r_id = context.addRelatedWrite(
						m_sheetRW,
						sheet,
						Constants.RELATIONSHIP_WORKSHEET,
						"worksheets/sheet" + (++normalSheetNumber) + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The hidden state is mapped to ST_SheetState by its published ordinal, and the state
			// attribute is written only when it is not visible.
			EnumAdapter adapter = context.getEnumAdapter(Types.ST_SheetState.class, sheet.getHiddenState());
			decorator.writeAttribute(Attribute.name, sheet.getName());
			decorator.writeAttribute(Attribute.sheetId, i + 1);
			decorator.writeAttribute(Attribute.r_id, r_id);
			if (adapter.getEnumValue() != Types.ST_SheetState.visible)
			{
				decorator.writeAttribute(Attribute.state, adapter);
			}
			decorator.finishElement();
		}

		decorator.finishElement();

	}

	private void writeExternalReferences(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws XMLException
	{
		decorator.startProvisionalElement(Element.externalReferences);

		final int externalBookCount = rwBook.getExternalBookCount();
		for (int i = 0; i < externalBookCount; i++)
		{
			decorator.startElement(Element.externalReference);
			RWExternalBook externalBook = rwBook.getExternalBook(i);
			// Part numbers are 1-based positions, so external book i is stored in
			// externalLink(i+1).xml.
			String r_id = context.addRelatedWrite(
					m_externalLinkRW,
					externalBook,
					Constants.RELATIONSHIP_EXTERNAL_LINK,
					"externalLinks/externalLink" + (i + 1) + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			decorator.writeAttribute(Attribute.r_id, r_id);
			decorator.finishElement();
		}
		decorator.finishElement();
	}

	private void writeDefinedNames(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws XMLException
	{
		BasicLocaleInfo basicLocaleInfo = rwBook.getGroup().getBasicLocaleInfo(
				1073741828);
		decorator.startProvisionalElement(Element.definedNames);
		for (int i = 0; i < rwBook.getDefinedNameCount(); i++)
		{
			RWDefinedName definedName = rwBook.getDefinedName(i);
			// Stripped names and names with a null formula are left out entirely.
			if (!definedName.isStripped() && !definedName.getFormula().isNullFormula())
			{
				decorator.startElement(Element.definedName);

				RWSheet sheet = definedName.getSheet();
				if (sheet != null)
				{
					// Written as the sheet's number, which readDefinedNames passes back to
					// makeSheet.
					decorator.writeAttribute(Attribute.localSheetId, sheet	.getSheetNumber());
				}
				if (definedName.isBuiltIn())
				{
					// The first character's code, taken as 0 to 65535, is the published ordinal of
					// a BuiltInDefinedName, and its published name such as "_xlnm.Print_Area" is
					// written.
					decorator.writeAttribute(Attribute.name, context	.getEnumAdapter(BuiltInDefinedName.class, definedName
																												.getName()
																												.charAt(0)&0xFFFF)
																										.getPublishedName());
				}
				else
				{
					decorator.writeAttribute(Attribute.name, definedName.getName());
				}
				if (definedName.isHidden())
				{
					decorator.writeAttribute(Attribute.hidden, true);
				}

				// The formula text is produced with the same locale info that
				// parseDefinedNameFormulas uses on read.
				decorator.writeText(rwBook.unparseFormula(definedName.getFormula(), basicLocaleInfo));

				decorator.finishElement();
			}
		}
		decorator.finishElement();

	}

	private void writePivotCaches(
		RWBook rwBook,
		WriterDecorator<Element, Attribute> decorator,
		WriterContext context) throws XMLException
	{
		decorator.startProvisionalElement(Element.pivotCaches);
		for (int i = 0; i < rwBook.getPivotCacheCount(); i++)
		{
			decorator.startElement(Element.pivotCache);
			RWPivotCache pivotCache = rwBook.getPivotCache(i);
			// cacheId is written as the position i, which the assertion expects to equal the
			// cache's own index; part names are 1-based.
			assert (pivotCache.getIndex() == i);
			String r_id = context.addRelatedWrite(
					m_pivotCacheRW,
					pivotCache,
					Constants.RELATIONSHIP_PIVOT_CACHE_DEFINITION,
					"pivotCache/pivotCacheDefinition" + (i + 1) + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
			decorator.writeAttribute(Attribute.cacheId, i);
			decorator.writeAttribute(Attribute.r_id, r_id);
			decorator.finishElement();
		}
		decorator.finishElement();
	}

	int makeSharedStringIndex(CharBuffer charBuffer)
	{
		// Returns the index of an existing equal string or adds a new one. It is only meaningful
		// during write, after m_writeSharedStrings is set.
		return m_writeSharedStrings.addIfNew(charBuffer);
	}
}
