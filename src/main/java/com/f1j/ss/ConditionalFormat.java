/*
 * Holds one conditional-format rule of a sheet: a type (cell comparison or formula), a comparison
 * operator, up to two parsed formulas and a differential format pooled in the book's style sheet.
 * Text setters parse under the book lock, and getters unparse for a given row and column.
 * meetsCriteria evaluates the formulas at a cell position and decides whether the rule matches,
 * and addToFormat overlays the rule's font, border, fill and number properties onto a Format. The
 * order of setter calls matters: setType resets the operator, and setOperator only keeps a value
 * while the type is eTypeCell. The nested RW class reads and writes the same fields directly.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.styles.Border;
import com.f1j.ss.styles.DifferentialFormat;
import com.f1j.ss.styles.DifferentialFormatBuilder;
import com.f1j.ss.styles.DifferentialFormatChanger;
import com.f1j.ss.styles.DifferentialProperty;
import com.f1j.ss.styles.DifferentialPropertyFamily;
import com.f1j.ss.styles.ExtendedFormat;
import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.ss.styles.Fill;
import com.f1j.ss.styles.Format;
import com.f1j.ss.styles.PatternFill;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.ss.styles.SingleBorder;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RWBase;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;
import java.util.Iterator;

public class ConditionalFormat extends CopyableImpl<ConditionalFormat>
{
	/**
	 * Type codes: setType chooses the default operator from these, and meetsCriteria matches only
	 * for eTypeCell or eTypeFormula, so any other value yields false.
	 */
	public static final short eTypeNone 					= 0;
	public static final short eTypeCell 					= 1;
	public static final short eTypeFormula 					= 2;

	/**
	 * Operator codes, read only for eTypeCell rules; Between and NotBetween use both formulas,
	 * while the others compare against formula1 alone.
	 */
	public static final short eOperatorNone                 = 0;	
	public static final short eOperatorBetween              = 1;
	public static final short eOperatorNotBetween           = 2;
	public static final short eOperatorEqual                = 3;
	public static final short eOperatorNotEqual             = 4;
	public static final short eOperatorGreaterThan          = 5;
	public static final short eOperatorLessThan             = 6;
	public static final short eOperatorGreaterThanOrEqual   = 7;
	public static final short eOperatorLessThanOrEqual      = 8;
	
	// Ephemereal (non-persistent):
	private transient Value         m_value1;
	/**
	 * Both values are created lazily from the calc engine inside meetsCriteria and then reused on
	 * later calls instead of being reallocated.
	 */
	private transient Value         m_value2;
	// Persistent:
	private short                   m_eType;
	private short                   m_eOperator;
	/**
	 * The holder objects are final, but the formula inside them is replaced by the setters, by
	 * copy, by swapFormula and by the RW view.
	 */
	public final CalcFormulaContainerImpl   m_formula1 = new CalcFormulaContainerImpl();
	public final CalcFormulaContainerImpl   m_formula2 = new CalcFormulaContainerImpl();
	
	/**
	 * getBook dereferences this, so every method that takes the book lock needs the sheet set
	 * first.
	 */
	private SheetImpl       m_sheet;
	/**
	 * The setters in this class pass the format through the style sheet's addIfNew, so the
	 * instance can be shared; replace it with a new DifferentialFormat rather than changing it in
	 * place.
	 */
	private DifferentialFormat      m_format;
	
	/**
	 * Casts to SheetImpl, so a Sheet of any other implementation throws ClassCastException here.
	 */
	public ConditionalFormat(Sheet sheet)
	{
		this((SheetImpl)sheet);
	}
	
	/**
	 * Used by newInstance; the source and copy info go to the parent constructor.
	 */
	protected ConditionalFormat(ConditionalFormat src, com.f1j.util.CopyInfo info)
	{
		super(src, info);
	}
	
	private BookImpl getBook() {
		return m_sheet.m_book;
	}
	
	public SheetImpl getSheet() {
		return m_sheet;
	}

	/**
	 * True exactly in the cases where meetsCriteria evaluates formula2: a cell-type rule with
	 * Between or NotBetween.
	 */
	public boolean hasFormulal2() {
		return (m_formula2 != null) && (m_eType == eTypeCell) && ((m_eOperator == eOperatorBetween) || (m_eOperator == eOperatorNotBetween));
	}
	
	/**
	 * Builds a new CellFormat from the differential format under the book lock. It then marks the
	 * four border sides, five font attributes and three fill properties as used, and allows
	 * undefined values, so callers see these properties even when the rule leaves them unset.
	 */
	public CellFormat getCellFormat() {
		BookImpl bookimpl = getBook();
		bookimpl.getLock();
		CellFormat result;
		
		try {
			result = new DifferentialFormatBuilder().buildCellFormat(null, getBook(), m_format);
		
			// We need to indicate which props we intend to use.
			result.setUndefinedAlwaysAllowed(true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderBottom, true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderLeft, true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderRight, true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderTop, true);
			result.getFontFormat().setUseProp(FontFormat.eBold, true);
			result.getFontFormat().setUseProp(FontFormat.eItalic, true);
			result.getFontFormat().setUseProp(FontFormat.eStrikethrough, true);
			result.getFontFormat().setUseProp(FontFormat.eUnderline, true);
			result.getFontFormat().setUseProp(FontFormat.eColor, true);
			result.getFillFormat().setUseProp(FillFormat.eFillType, true);
			result.getFillFormat().setUseProp(FillFormat.eForeColor, true);
			result.getFillFormat().setUseProp(FillFormat.eBackColor, true);
		} 
		finally {
			bookimpl.releaseLock();
		}
		return result;
	}
	
	/**
	 * Same as getCellFormat but builds an ExtendedFormatImpl, uses the fill constants from the
	 * styles FillFormat (pattern, pattern color, fill color) and returns the API wrapper; it does
	 * not call setUndefinedAlwaysAllowed.
	 */
	public ExtendedFormat getExtendedFormat() {
		ExtendedFormatImpl result;
		
		BookImpl bookimpl = getBook();
		bookimpl.getLock();
		try {
			result = new DifferentialFormatBuilder().buildExtendedFormat(null, getBook(), m_format);
			
			// We need to indicate which props we intend to use.
			result.getBorderFormat().setUseProp(BorderFormat.eBorderBottom, true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderLeft, true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderRight, true);
			result.getBorderFormat().setUseProp(BorderFormat.eBorderTop, true);
			result.getFontFormat().setUseProp(FontFormat.eBold, true);
			result.getFontFormat().setUseProp(FontFormat.eItalic, true);
			result.getFontFormat().setUseProp(FontFormat.eStrikethrough, true);
			result.getFontFormat().setUseProp(FontFormat.eUnderline, true);
			result.getFontFormat().setUseProp(FontFormat.eColor, true);
			result.getFillFormat().setUseProp(com.f1j.ss.styles.FillFormat.ePattern, true);
			result.getFillFormat().setUseProp(com.f1j.ss.styles.FillFormat.ePatternColor, true);
			result.getFillFormat().setUseProp(com.f1j.ss.styles.FillFormat.eFillColor, true);
			return result.getAPI();
		}
		finally {
			bookimpl.releaseLock();
		}
	}
	
	/**
	 * Returns null when no formula is set; otherwise row and col are passed to unparse as the
	 * position the text is produced for. The non-Local getters ask the group for locale info with
	 * a fixed flag, while the Local ones use its default locale info.
	 */
	public String getFormula1(int row, int col) {
		BookImpl book = getBook();
		book.getLock();
		
		try {
			return (m_formula1.m_formula != null) ? book.getCalcEngine().unparse(m_formula1.m_formula, book, null, row, col, book.getGroup().getBasicLocaleInfo(536870912)).toString() : null;
		} 
		finally {
			book.releaseLock();
		}
	}
	
	public String getFormula1Local(int row, int col) {
		BookImpl book = getBook();
		book.getLock();
		
		try {
			return (m_formula1.m_formula != null) ? book.getCalcEngine().unparse(m_formula1.m_formula, book, null, row, col, book.getGroup().getBasicLocaleInfo()).toString() : null;
		} 
		finally {
			book.releaseLock();
		}
	}
	
	/**
	 * Same as getFormula1, reading formula2 instead.
	 */
	public String getFormula2(int row, int col) {
		BookImpl book = getBook();
		book.getLock();
		
		try {
			return (m_formula2.m_formula != null) ? book.getCalcEngine().unparse(m_formula2.m_formula, book, null, row, col, book.getGroup().getBasicLocaleInfo(536870912)).toString() : null;
		} 
		finally {
			book.releaseLock();
		}
	}
	
	public String getFormula2Local(int row, int col) {
		BookImpl book = getBook();
		book.getLock();
		
		try {
			return (m_formula2.m_formula != null) ? book.getCalcEngine().unparse(m_formula2.m_formula, book, null, row, col, book.getGroup().getBasicLocaleInfo()).toString() : null;
		} 
		
		finally {
			book.releaseLock();
		}
	}
	
	public short getType() {
		return m_eType;
	}
	
	public short getOperator() {
		return m_eOperator;
	}

	/**
	 * Builds a fresh differential format from the cell format and then swaps it for the pooled
	 * equal instance, so the old m_format object is never edited.
	 */
	public void setCellFormat(CellFormat cellFormat) throws F1Exception {
		BookImpl bookimpl = getBook();
		bookimpl.getLock();
		
		try {
			m_format = new DifferentialFormat();
			new DifferentialFormatChanger().applyCellFormat(cellFormat, bookimpl, m_format);
			m_format = bookimpl.getStyleSheetImpl().addIfNew(m_format);
		}
		finally {
			bookimpl.releaseLock();
		}
	}
	
	/**
	 * Same flow as setCellFormat, converting the API ExtendedFormat to its implementation first.
	 */
	public void setExtendedFormat(ExtendedFormat extendedFormat) throws F1Exception {
		BookImpl bookimpl = getBook();
		bookimpl.getLock();
		
		try {
			m_format = new DifferentialFormat();
			new DifferentialFormatChanger().applyExtendedFormat(ExtendedFormatImpl.fromAPI(extendedFormat), bookimpl, m_format);
			m_format = bookimpl.getStyleSheetImpl().addIfNew(m_format);
		}
		finally {
			bookimpl.releaseLock();
		}
	}
	
	/**
	 * Parses text the way a typed entry is treated. A null entry gives null. Unless forced to text
	 * parsing, a date/time string becomes a number formula; otherwise the text is parsed as a
	 * formula. If that throws InvalidArgumentException, non-empty text is retried wrapped in
	 * double quotes, so text such as abc that does not parse is stored as the string constant
	 * "abc".
	 */
	protected CalcFormula parseEntry(String entry, int row, int col) throws F1Exception {
		
		BookImpl book = getBook();
		CalcFormula result = null;

		book.getLock();
		try {
			if (entry != null) {
		         Group group = book.getGroup();
		         BasicLocaleInfo localeInfo;

		         localeInfo = group.getBasicLocaleInfo();
		         
		         StringParser stringparser = group.getStringParser(entry);
		         // When clipChar reports true, the date check is skipped and parse errors are
		         // rethrown below instead of falling back to a quoted string.
		         boolean bForceTextParse = stringparser.clipChar((short)61);
		         
		         try {
		            if (!bForceTextParse && group.tmpDateTime.stringToDateTime(group, stringparser, null)) {
		               if (group.tmpDateTime.dateTimeToNumber()) {
		                  result = book.m_cache.getCalcEngine().numberToFormula(group.tmpDateTime.m_nNumber);
		               }
		               else {
		                  // The date read consumed input without producing a number, so the parser
		                  // is rewound before the formula parse starts.
		                  stringparser.restart();
		               }
		            }
		            
		            if (result == null) {
		               result = book.m_cache.getCalcEngine().parse(stringparser, book, null, row, col, 8192, null, localeInfo);
		            }
		         }
		         catch (InvalidArgumentException ex) {
		            if (bForceTextParse) {
		               throw ex;
		            }

		            // An empty entry gets no quoted retry, so the result stays null.
		            if (entry.length() > 0) {
		               stringparser.init('"' + entry + '"');
		               result = book.m_cache.getCalcEngine().parse(stringparser, book, null, row, col, 8192, null, localeInfo);
		            } 
		         }
		         finally {
		            // Hands the parser back to the group on every path, including when an
		            // exception propagates.
		            group.release(stringparser);
		         }
		      }
		}
		finally {
			book.releaseLock();
		}
		return result;
	}

	/**
	 * Stores whatever parseEntry returns, so a null string clears formula1.
	 */
	public void setEntry1(String str, int row, int col) throws F1Exception {
		getBook().getLock();
		
		try {
			m_formula1.m_formula = parseEntry(str, row, col);
		}
		finally {
			getBook().releaseLock();
		}
	}
	
	public void setEntry2(String str, int row, int col) throws F1Exception {
		
		getBook().getLock();
		
		try {
			m_formula2.m_formula = parseEntry(str, row, col);
		}
		finally {
			getBook().releaseLock();
		}
	}
	
	/**
	 * A strict formula parse with a different flag value from parseEntry: no date detection and no
	 * quoted fallback, so parse errors propagate. Null text gives null.
	 */
	protected CalcFormula parseFormula(String fml, int row, int col, BasicLocaleInfo localeInfo) throws F1Exception {
		BookImpl bookimpl = getBook();
		bookimpl.getLock();
		
		try {
			CalcFormula result = (fml != null) ? bookimpl.m_cache.getCalcEngine().parse(fml, bookimpl, null, row, col, 12288, null, localeInfo) : null;
			
			return result;
		} 
		finally {
			bookimpl.releaseLock();
		}
	}
	
	/**
	 * Each of the four formula setters pairs a formula slot with either the flagged locale info or
	 * the default one, mirroring the getters.
	 */
	public void setFormula1(String fml, int row, int col) throws F1Exception {
		BookImpl book = getBook();
	    book.getLock();
	    
	    try {
	    	m_formula1.m_formula = parseFormula(fml, row, col, book.getGroup().getBasicLocaleInfo(536870912));
	    }
	    finally {
	    	book.releaseLock();
	    }
	}
	
	public void setFormula1Local(String fml, int row, int col) throws F1Exception {
		BookImpl book = getBook();
		book.getLock();
	    
	    try {
	    	m_formula1.m_formula = parseFormula(fml, row, col, book.getGroup().getBasicLocaleInfo());
	    }
	    finally {
	    	book.releaseLock();
	    }
	}
	
	public void setFormula2(String fml, int row, int col) throws F1Exception {
		BookImpl book = getBook();
	    book.getLock();
	    
	    try {
	    	m_formula2.m_formula = parseFormula(fml, row, col, book.getGroup().getBasicLocaleInfo(536870912));
	    }
	    finally {
	    	book.releaseLock();
	    }
	}
	
	public void setFormula2Local(String fml, int row, int col) throws F1Exception {
		BookImpl book = getBook();
	    book.getLock();
	    
	    try {
	    	m_formula2.m_formula = parseFormula(fml, row, col, book.getGroup().getBasicLocaleInfo());
	    }
	    finally {
	    	book.releaseLock();
	    }
	}
	
	/**
	 * An unchanged value is ignored. For eTypeCell the operator is stored; for any other type it
	 * is forced to eOperatorNone. For example, on a formula rule setOperator(eOperatorGreaterThan)
	 * leaves eOperatorNone.
	 */
	public void setOperator(short operator) {
		if (operator != m_eOperator) {
			switch(m_eType) {
			case eTypeCell:
				m_eOperator = operator;
				break;
			case eTypeFormula:
			default:
				m_eOperator = eOperatorNone;
				break;
			}
		}
	}
	
	/**
	 * Only an actual type change resets the operator: eTypeFormula gives None, while eTypeCell or
	 * any unknown code gives Between. Calling setType after setOperator therefore discards the
	 * chosen operator.
	 */
	public void setType(short type) {
		if (type != m_eType) {
			m_eType = type;
			switch (m_eType) {
				case eTypeFormula:
					m_eOperator = eOperatorNone;
					break;
				 case eTypeCell:
				 default:
					m_eOperator = eOperatorBetween;
					break;
			}
		}
	}
	
	/**
	 * A rule counts as empty when it has no formulas, or when its format applies none of the
	 * number, font, border or fill families.
	 */
	public boolean isEmpty() {
		if (m_formula1.m_formula == null && m_formula2.m_formula == null) {
			return true;
		}
		else if (!(
				m_format.appliesFamily(DifferentialPropertyFamily.NUMBER) ||
				m_format.appliesFamily(DifferentialPropertyFamily.FONT) ||
				m_format.appliesFamily(DifferentialPropertyFamily.BORDER) ||
				m_format.appliesFamily(DifferentialPropertyFamily.FILL))) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public ConditionalFormat newInstance(com.f1j.util.CopyInfo info) {
		return new ConditionalFormat(this, info);
	}
	
	/**
	 * Formulas are deep-cloned with the local copy info, while the sheet and format are mapped
	 * through getDstCopy after the parent copy has run.
	 */
	public void copy(ConditionalFormat src, com.f1j.util.CopyInfo info) {
		CopyInfo srcInfoLocal = CopyInfo.getCopyInfo(info, null);
		
		m_eType = src.m_eType;
		m_eOperator = src.m_eOperator;
		m_formula1.m_formula = (src.m_formula1.m_formula != null) ? src.m_formula1.m_formula.clone(srcInfoLocal) : null;
		m_formula2.m_formula = (src.m_formula2.m_formula != null) ? src.m_formula2.m_formula.clone(srcInfoLocal) : null;
		
		super.copy(src, info);
		
		m_sheet = Helpers.getDstCopy(src.m_sheet, info);
		m_format = Helpers.getDstCopy(src.m_format, info);
		
		return;
	}

	/**
	 * Clones the rule, then replaces the clone's format with a clone of it, so the returned
	 * instance holds its own DifferentialFormat object.
	 */
	public ConditionalFormat makeAPIInstance() {
		ConditionalFormat result = clone(getBook().getNullCopyInfo());
		
		result.m_format = result.m_format.clone(getBook().getNullCopyInfo());
		
		return result;
	}
	
	/**
	 * The formulas are compared by reference, not by content; the format is compared with equals
	 * using the copy info.
	 */
	public boolean equals(ConditionalFormat other, com.f1j.util.CopyInfo info) {
		return (getClass() == other.getClass() &&
				m_eType == other.m_eType &&
				m_eOperator == other.m_eOperator &&
				m_formula1.m_formula == other.m_formula1.m_formula &&
				m_formula2.m_formula == other.m_formula2.m_formula &&
				m_format.equals(other.m_format, info));
	}
	
	/**
	 * Returns false when there is no calc engine. Otherwise it evaluates formula1 at row and col.
	 * A cell-type rule compares the cell with that result, and a null cell never matches. A
	 * formula-type rule ignores the cell and uses the logical value of the result.
	 */
	boolean meetsCriteria(Cell cell, int row, int col) {
		
		boolean bMeets = false;
		CalcEngine engine = getBook().m_cache.getCalcEngine();
		
		if (engine != null) {
			// The scratch value is created once per rule and then overwritten by copy on each
			// evaluation.
			if (m_value1 == null) {
				m_value1 = (Value)engine.getValue();
			}
			
			if (m_formula1.m_formula != null) {
				((CalcValue)m_value1).copy(engine.evaluate(m_formula1.m_formula, m_sheet, row, col, true));
			}
				
			switch(m_eType) {
			case eTypeCell:
				if (cell != null) {
					int compare1 = cell.compare(m_value1);
					
					switch(m_eOperator) {
					case eOperatorBetween:
					case eOperatorNotBetween:
						if (m_value2 == null) {
							m_value2 = (Value)engine.getValue();
						}
						if (m_formula2.m_formula != null) {
							((CalcValue)m_value2).copy(engine.evaluate(m_formula2.m_formula, m_sheet, row, col, true));
						}
				
					// The compare2 step runs only inside the Between/NotBetween case, after
					// formula2 has been evaluated.
					int compare2 = cell.compare(m_value2);
					
					// Inclusive and independent of bound order: with bounds 10 and 1 and a cell of
					// 5, compare1 < 0 and compare2 > 0, so the second clause matches. A cell of 10
					// gives compare1 == 0 and also matches.
					bMeets = ((compare1 >= 0 && compare2 <= 0) || (compare2 >= 0 && compare1 <= 0));
					
					if (m_eOperator == eOperatorNotBetween) {
						bMeets = !bMeets;
					}
					break;
					
					case eOperatorEqual:
						if (compare1 == 0)
						{
							bMeets = true;
						}
						break;
				
					case eOperatorNotEqual:
						if (compare1 != 0)
						{
							bMeets = true;
						}
						break;
				
					case eOperatorGreaterThan:
						if (compare1 > 0)
						{
							bMeets = true;
						}
						break;
				
					case eOperatorLessThan:
						if (compare1 < 0)
						{
							bMeets = true;
						}
						break;
				
					case eOperatorGreaterThanOrEqual:
						if (compare1 >= 0)
						{
							bMeets = true;
						}
						break;
				
					case eOperatorLessThanOrEqual:
						if (compare1 <= 0)
						{
							bMeets = true;
						}
						break;
					}
				}
				break;
				
			case eTypeFormula:
				// The formula result decides alone, converted to a logical value with the group's
				// settings.
				bMeets = m_value1.getLogical(getBook().getGroup());
				break;
			}
		}
		
		return bMeets;
	}

	/**
	 * On the first font property, clones the format's font, installs the clone on the format and
	 * caches it in itemFont, so later font properties edit that same copy rather than the original
	 * object.
	 */
	private Font checkFont(Format format, IndirectValue<Font> itemFont) {
		if (itemFont.get() == null) {
			itemFont.set(format.getFont().clone(getBook().getNullCopyInfo()));
			format.setFont(itemFont.get());
		}
		
		return itemFont.get();
	} 
	
	/**
	 * Same lazy clone-and-install pattern as checkFont, applied to the border.
	 */
	private Border checkBorder(Format format, IndirectValue<Border> itemBorder) {
		if (itemBorder.get() == null) {
			itemBorder.set(format.getBorder().clone(getBook().getNullCopyInfo()));
			format.setBorder(itemBorder.get());
		}
		
		return itemBorder.get();
	}
	
	/**
	 * Also runs when the cached fill is null, on the first call. It installs a PatternFill made
	 * from a clone of the format's fill and reuses it from then on.
	 */
	private PatternFill checkPattern(Format format, IndirectValue<Fill> itemFill) {
		if (!(itemFill.get() instanceof PatternFill)) {
			itemFill.set(format.getFill().clone(getBook().getNullCopyInfo()).makePatternFill());
			format.setFill(itemFill.get());
		}
		
		return (PatternFill)itemFill.get();
	}
	
	/**
	 * Walks the properties the differential format sets. Font and border edits go to copies
	 * installed on the format. Fill colors are collected and applied only after the loop, once the
	 * pattern type is final. Because checkPattern runs after the loop regardless, every call
	 * leaves a PatternFill copy on the format.
	 */
	void addToFormat(Format format) {
		IndirectValue<Font> itemFont = new IndirectValue<Font>();
		IndirectValue<Border> itemBorder = new IndirectValue<Border>();
		IndirectValue<Fill> itemFill = new IndirectValue<Fill>();
		boolean bSupported;
		Iterator<DifferentialProperty> iter;
		
		ColorImpl foreColor = null;
		ColorImpl backColor = null;
		
		for (iter = m_format.propertySet().iterator(); iter.hasNext();) {
			DifferentialProperty property = iter.next();
		
		    bSupported = true;
		    
		    switch (property) {
			    case NUMBER_FORMAT:
			    	format.setValueFormat(m_format.getProperty(property, ValueFormat.class));
			    	// The number format is applied but flagged as unsupported, which matches
			    	// isSupportedProperty returning false for it.
			    	bSupported = false;
			    	break;
				case FONT_BOLD:
					checkFont(format, itemFont).setBold(m_format.getProperty(property, Boolean.class));
					break;
				case FONT_ITALIC:
					checkFont(format, itemFont).setItalic(m_format.getProperty(property, Boolean.class));
					break;
				case FONT_STRIKETHROUGH:
					checkFont(format, itemFont).setStrikeout(m_format.getProperty(property, Boolean.class));
					break;
				case FONT_UNDERLINE:
					checkFont(format, itemFont).setUnderline(m_format.getProperty(property, UnderlineStyle.class));
					break;
				case FONT_COLOR:
					checkFont(format, itemFont).setColor(m_format.getProperty(property, ColorImpl.class));
					break;
				case BORDER_TOP:
					checkBorder(format, itemBorder).setTop(m_format.getProperty(property, SingleBorder.class));
					break;
				case BORDER_LEFT:
					checkBorder(format, itemBorder).setLeft(m_format.getProperty(property, SingleBorder.class));
					break;
				case BORDER_BOTTOM:
					checkBorder(format, itemBorder).setBottom(m_format.getProperty(property, SingleBorder.class));
					break;
				case BORDER_RIGHT:
					checkBorder(format, itemBorder).setRight(m_format.getProperty(property, SingleBorder.class));
					break;
				case FILL_PATTERN:
					setFillPatternType(checkPattern(format, itemFill), m_format.getProperty(property, PatternImpl.class));
					break;
				case FILL_FOREGROUND_COLOR:
					// Colors are held back because a later FILL_PATTERN change to or from SOLID
					// swaps the two fill colors.
					foreColor = m_format.getProperty(property, ColorImpl.class);
					break;
				case FILL_BACKGROUND_COLOR:
					backColor = m_format.getProperty(property, ColorImpl.class);
					break;
				default:
					assert !isSupportedProperty(property);
					bSupported = false;
					break;
			}
		    
		    assert !bSupported || isSupportedProperty(property);
		}
		
		// Apply BG color to pattern fill type if it is 'None'
		if (backColor != null && checkPattern(format, itemFill).getPatternType() == PatternImpl.NONE) {
			setFillPatternType(checkPattern(format, itemFill), PatternImpl.SOLID);
		}
		
		// For SOLID the rule's background color goes into the foreground slot and its foreground
		// color into the background slot. For example, SOLID with only backColor red sets the fill
		// foreground to red.
		if (checkPattern(format, itemFill).getPatternType() == PatternImpl.SOLID) {
			setFillColors(checkPattern(format, itemFill), backColor, foreColor);
		}
		else {
			setFillColors(checkPattern(format, itemFill), foreColor, backColor);
		}
	}
	
	/**
	 * Moving into or out of SOLID swaps the colors first. For example, a fill with foreground blue
	 * and background white becomes foreground white and background blue when set to SOLID.
	 */
	private void setFillPatternType(PatternFill fill, PatternImpl patternType) {
		assert (fill != null);
		
		boolean wasSolid = fill.getPatternType() == PatternImpl.SOLID;
		boolean isSolid = patternType == PatternImpl.SOLID;
		if (wasSolid != isSolid) {
			swapFillColors(fill);
		}
		fill.setPatternType(patternType);
	}
	
	private void swapFillColors(PatternFill fill) {
		ColorImpl fgColor = fill.getForegroundColor();
		fill.setForegroundColor(fill.getBackgroundColor());
		fill.setBackgroundColor(fgColor);
	}
	
	/**
	 * A null color leaves that slot as the fill already had it.
	 */
	private void setFillColors(PatternFill fill, ColorImpl fg, ColorImpl bg) {
		assert (fill != null);
		
		if (fg != null) {
			fill.setForegroundColor(fg);
		}
		
		if (bg != null) {
			fill.setBackgroundColor(bg);
		}
	}
	
	/**
	 * Lists the twelve properties addToFormat handles as supported: five font, four border and
	 * three fill. NUMBER_FORMAT and any others return false.
	 */
	public static boolean isSupportedProperty(DifferentialProperty property) {
		switch (property) {
	     case FONT_BOLD:
	     case FONT_ITALIC:
	     case FONT_STRIKETHROUGH:
	     case FONT_UNDERLINE:
	     case FONT_COLOR:
	     case BORDER_TOP:
	     case BORDER_LEFT:
	     case BORDER_BOTTOM:
	     case BORDER_RIGHT:
	     case FILL_PATTERN:
	     case FILL_FOREGROUND_COLOR:
	     case FILL_BACKGROUND_COLOR:
	       return true;
	     default:
	       return false;
	    } 
	}
	
	/**
	 * Returns the base string unless assertions are enabled, in which case the block also unparses
	 * both formulas at row 0, column 0 with the default locale.
	 */
	public String toString() {
	    final IndirectValue<String> result = new IndirectValue<String>(super.toString());
	    
	    assert new Debug.AssertBlock() {
	      protected void run() {
	    	 String formula1Text = "";
	         String formula2Text = "";
	         BookImpl book = getBook();
	         
	         if (m_formula1.m_formula != null) {
	        	 formula1Text = book.getCalcEngine().unparse(m_formula1.m_formula, book, null, 0, 0, book.getGroup().getBasicLocaleInfo()).toString();
	         }
	         
	         if (m_formula2.m_formula != null) {
	        	 formula2Text = book.getCalcEngine().unparse(m_formula2.m_formula, book, null, 0, 0, book.getGroup().getBasicLocaleInfo()).toString();
	         }
	         	         
	         result.set("ConditionalFormatConditions:\n" + 
	                 " m_eType=" + ((m_eType == eTypeCell) ? "Cell" : (m_eType == eTypeFormula) ? "Formula" : "Unknown") + "\n" +
	                 " m_eOperator=" + m_eOperator +
	                 "\n m_formula1.m_formula=" + formula1Text +
	                 "\n m_formula2.m_formula=" + formula2Text);
	      }
	    }
	    .result();
	    return result.get();
	  }
	
	/**
	 * Calls setUsed on each formula that is present; absent formulas are skipped.
	 */
	public void setFormulasAsUsed() {
		if (m_formula1.m_formula != null) {
			m_formula1.m_formula.setUsed();
		}
		if (m_formula2.m_formula != null) {
			m_formula2.m_formula.setUsed();
		}
	}

	public void hitIndexer() {
		m_format.hitIndexer();
	}
	
	/**
	 * Defaults to a cell rule with Between and a pooled empty differential format; m_sheet is
	 * assigned before getBook is reached.
	 */
	ConditionalFormat(SheetImpl sheet)
	{
		m_eType = eTypeCell;
		m_eOperator = eOperatorBetween;
		m_sheet = sheet;
		m_format = getBook().getStyleSheetImpl().addIfNew(new DifferentialFormat());
		return;
	}
	
	DifferentialFormat getDifferentialFormat() {
		return m_format;
	}
	
	void setDifferentialFormat(DifferentialFormat format) {
		// Stores the pooled equal instance rather than the argument itself.
		m_format = getBook().getStyleSheetImpl().addIfNew(format);
	}

	/**
	 * Checks only the operator: Between and NotBetween need both formulas, and every other code,
	 * including None and unknown values, needs formula1.
	 */
	boolean isValid()
	{
		boolean bValid = true;
		
		switch(m_eOperator) {
		case eOperatorBetween:
		case eOperatorNotBetween:
			if (m_formula1.m_formula == null || m_formula2.m_formula == null) {
				bValid = false;
			}
			break;
			
		case eOperatorNone:
		case eOperatorEqual:
		case eOperatorNotEqual:
		case eOperatorGreaterThan:
		case eOperatorLessThan:
		case eOperatorGreaterThanOrEqual:
		case eOperatorLessThanOrEqual:
		default:
			if (m_formula1.m_formula == null) {
				bValid = false;
			}
			break;
		}
		
		return bValid;
	}
	
	RWConditionalFormat getRWConditionalFormat(RWConditionalFormat dst, RWBase parent)
	{
	    // Reuses dst when given, rebinding it to this rule, and otherwise creates a new view under
	    // parent.
	    return ConditionalFormat.RWConditionalFormatImpl.newInstance(dst, this, parent);
	}

	/**
	 * An inner class, so getSheet always returns the owning rule's sheet. No change count is kept:
	 * hasChangeCount is false and setLastChangeCount does nothing.
	 */
	public class CalcFormulaContainerImpl implements CalcFormulaContainer{
		public CalcFormula m_formula;

		public CalcFormula getFormula() {
			return m_formula;
		}

		public SheetImpl getSheet() {
			return ConditionalFormat.this.m_sheet;
		}

		/**
		 * Installs the new formula and returns the previous one, which may be null.
		 */
		public CalcFormula swapFormula(CalcFormula formula) {
			CalcFormula tmp = m_formula;
			m_formula = formula;
			return tmp;
		}

		public boolean hasChangeCount() {
			return false;
		}

		public void setLastChangeCount(int changeCount) {

		} 
	}
	
	/**
	 * A thin view that calls the rule's setters or assigns its fields directly, without taking the
	 * book lock. setDifferentialFormat stores the converted format directly, not through addIfNew.
	 */
	static final class RWConditionalFormatImpl extends RWBase implements RWConditionalFormat
	{
	  private ConditionalFormat m_format;
	  
	  static RWConditionalFormatImpl newInstance(RWConditionalFormat dst, ConditionalFormat src, RWBase parent)
	  {
	    // A non-null dst must be an RWConditionalFormatImpl, because it is cast before being
	    // rebound.
	    return (dst == null) ? new RWConditionalFormatImpl(src, parent) : ((RWConditionalFormatImpl)dst).init(src);
	  }
	  
	  private RWConditionalFormatImpl(ConditionalFormat source, RWBase parent)
	  {
	    super(parent);
	    init(source);
	  }
	  
	  private RWConditionalFormatImpl init(ConditionalFormat source)
	  {
	    m_format = source;
	    return this;
	  }
	  
	  ConditionalFormat getConditionalFormat()
	  {
	    return this.m_format;
	  }

	  public void setOperator(short operator) {
		  m_format.setOperator(operator);
	  }

	  public void setType(short type) {
		  m_format.setType(type);
	  }

	  public void setFormula1(RWFormula formula) throws F1Exception {
		  // Takes the parsed formula out of the RWFormulaImpl argument, so any other RWFormula
		  // type fails the cast.
		  m_format.m_formula1.m_formula = ((RWFormulaImpl)formula).getFormula();
	  }
	  
	  public void setFormula2(RWFormula formula) throws F1Exception {
		  m_format.m_formula2.m_formula = ((RWFormulaImpl)formula).getFormula();
	  }
	  
	  /**
	   * Each call wraps the stored formula in a new RWFormulaImpl, and returns null when no
	   * formula is set.
	   */
	  public RWFormula getFormula1() {
		  if (m_format.m_formula1.m_formula == null) {
			  return null;
		  }
		  else {
			  return new RWFormulaImpl(m_format.getBook().getCalcEngine(), m_format.m_formula1.m_formula, this);
		  }
	  }

	  public RWFormula getFormula2() {
		  if (m_format.m_formula2.m_formula == null) {
			  return null;
		  }
		  else {
			  return new RWFormulaImpl(m_format.getBook().getCalcEngine(), m_format.m_formula2.m_formula, this);
		  }
	  }

	  public short getOperator() {
		  return m_format.getOperator();
	  }

	  public short getType() {
		  return m_format.getType();
	  }

	  public void setDifferentialFormat(RWDifferentialFormat format) {
		  m_format.m_format = DifferentialFormat.fromRWDifferentialFormat(format);
	  }

	  public RWDifferentialFormat getDifferentialFormat() {
		  return m_format.m_format.getRWDifferentialFormat(this);
	  }
	}
}
