/*
 * Represents one named formula in a workbook: its name text, an optional owning sheet, a parsed
 * formula and a set of flags. validateName checks a name with the group's string parser and
 * reports each bad character to a handler. makeValidName uses that report to replace the
 * characters with '_', and isValidName stops at the first one. A built-in name is stored as a
 * one-character string whose char is its index into m_builtinNames, and getName maps it back.
 * setFormula and clearFormula stamp a new change count from the book's related books, and each
 * name assignment re-runs checkForColumnName to decide whether references need parentheses.
 */
package com.f1j.ss;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CollateInfo;
import com.f1j.util.Const;
import com.f1j.util.DateTime;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Mutable;
import com.f1j.util.ParseConstants;
import com.f1j.util.RWBase;
import com.f1j.util.Reader;
import com.f1j.util.SharedIndexObj;
import com.f1j.util.StringComparator;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueFormat;

public class DefinedName extends SharedIndexObj implements CalcFormulaContainer, ParseConstants {
	/**
	 * The change count starts at (char) -1, which is 65535; sharedCopy restores the same value on
	 * undo rollback.
	 */
	DefinedName(com.f1j.ss.BookImpl book) {
		m_book = book;
		m_iLastChangeCount = (char) -1;
	}

	/**
	 * Returns 0 for any index at or past the end, so callers can look ahead without a bounds
	 * check; for "AB", charAt(2) gives 0.
	 */
	char charAt(int i) {
		return i < m_name.length() ? m_name.charAt(i) : 0;
	}

	/**
	 * Accepts weights the table calls letters, plus '_', '\\' and two special negative weights.
	 */
	private static boolean isValidNameStartChar(com.f1j.util.WeightTableBase wt,
			short chWeight) {
		return wt.isLetter(chWeight) || chWeight == '_' || chWeight == '\\'
				|| chWeight == -4 || chWeight == -3;
	}

	/**
	 * Later characters also allow digits, '.', '?' and combining characters on top of the start
	 * set.
	 */
	private static boolean isValidNameChar(com.f1j.util.WeightTableBase wt,
			short chWeight) {
		return wt.isLetterOrDigit(chWeight) || chWeight == '_'
				|| chWeight == '.' || chWeight == '\\'
				|| chWeight == '?' || chWeight == -4
				|| chWeight == -3
				|| wt.isCombiningChar(chWeight);
	}

	/**
	 * Receives each invalid character's index; returning true continues the scan and false ends
	 * it.
	 */
	private interface DefinedNameValidatorHandler {
		boolean onInvalidChar(int index, char ch);
	}

	/**
	 * A name that starts with "_xlnm." or is accepted by cvtRCNr is rejected as a whole. Otherwise
	 * the first character is checked with the start rule and each later one with the
	 * name-character rule. The parser borrowed from the group is released on every path.
	 */
	private static boolean validateName(com.f1j.util.Group group, String name,
			DefinedNameValidatorHandler handler) {
		com.f1j.util.StringParser sp = group.getStringParser(name);
		AreaParser areaParser = new AreaParser();
		boolean isValid = true;
		TCell tcell = new TCell();

		// Every character is reported, so makeValidName turns "_xlnm.X" into seven underscores.
		if (name.startsWith("_xlnm.")) {
			// error
			isValid = false;
			for (int i = 0; i < name.length(); i++) {
				if (!handler.onInvalidChar(i, name.charAt(i))) {
					break;
				}
			}
		} else if (areaParser.cvtRCNr(sp, tcell)) {
			// error
			isValid = false;
			for (int i = 0; i < name.length(); i++) {
				if (!handler.onInvalidChar(i, name.charAt(i))) {
					break;
				}
			}
		} else {
			// check each character
			com.f1j.util.WeightTableBase wt = sp.m_wt;
			boolean isOkToContinue = true;

			// make sure the first character can start a name
			// (a letter, '_' or '\').
			short chWeight = sp.getNextWeight();

			if (name.length() == 0 || !isValidNameStartChar(wt, chWeight)) {
				isValid = false;
				// An empty name is invalid, but the handler is never called for it, so
				// makeValidName returns "" unchanged.
				isOkToContinue = name.length() > 0
						&& handler.onInvalidChar(0, name.charAt(0));
			}

			if (isOkToContinue) {
				// now check the rest of the string for invalid character
				int i = 1;
				// Starts at 1 because index 0 was checked with the stricter start rule. Each later
				// character is weighed alone with getParseWeight rather than read through the
				// parser.
				while (i < name.length()) {
					char ch = name.charAt(i);
					if (!isValidNameChar(wt, wt.getParseWeight(ch))) {
						// error
						isValid = false;
						if (!handler.onInvalidChar(i, ch)) {
							break;
						}
					}
					i++;
				}
			}
		}

		group.release(sp);

		return isValid;
	}

	public static String makeValidName(com.f1j.util.Group group, String name) {
		// Each reported index is overwritten in place, so the repaired name always keeps the
		// input's length.
		final StringBuffer buf = new StringBuffer(name);
		validateName(group, name, new DefinedNameValidatorHandler() {
			public boolean onInvalidChar(int i, char ch) {
				buf.setCharAt(i, '_');
				return true; // keep checking for name chars
			}
		});
		return buf.toString();
	}

	public static boolean isValidName(com.f1j.util.Group group, String name) {
		// Returns at the first bad character, because the handler answers false.
		return validateName(group, name, new DefinedNameValidatorHandler() {
			public boolean onInvalidChar(int i, char ch) {
				return false; // stop checking!
			}
		});
	}

	public static final int kParseFlags = 1085440;
	/**
	 * The position in this array is the char stored for a built-in name. The order must match the
	 * e* constants 0 to 13 and kNrBuiltinNames.
	 */
	private static final String[] m_builtinNames = { "Consolidate_Area",
			"Auto_Open", "Auto_Close", "Extract", "Database", "Criteria",
			"Print_Area", "Print_Titles", "Recorder", "Data_Form",
			"Auto_Activate", "Auto_Deactivate", "Sheet_Title",
			"_FilterDatabase" };
	final BookImpl m_book;
	public CalcFormula m_formula;
	public Value m_value;
	/**
	 * Change counts are kept as char, so the setters truncate to 16 bits; 65537 is stored as 1.
	 */
	private char m_iLastChangeCount;
	private char m_iLastChangeCountChecked;
	boolean m_hit;
	public SheetImpl m_sheet;
	int m_nFuncGroup;
	byte m_bKey;
	private String m_name;
	private boolean m_bRequiresParens;
	boolean m_bHidden;
	boolean m_bFunc;
	boolean m_bRun;
	boolean m_bProc;
	boolean m_bCalcExp;
	boolean m_bBuiltIn;
	boolean m_bNotesFX;
	boolean m_bParameter;
	boolean m_bOutputParam;
	boolean m_bVirtual;
	boolean m_bStripParameter;

	/**
	 * Compared against eDatabase, 16388 and 1 to choose how the formula text is rendered.
	 */
	short m_sType;

	public static final int kNrBuiltinNames = 14;

	public static final short eConsolidate_Area = 0;
	public static final short eAuto_Open = 1;
	public static final short eAuto_Close = 2;
	public static final short eExtract = 3;
	public static final short eDatabase = 4;
	public static final short eCriteria = 5;
	public static final short ePrint_Area = 6;
	public static final short ePrint_Titles = 7;
	public static final short eRecorder = 8;
	public static final short eData_Form = 9;
	public static final short eAuto_Activate = 10;
	public static final short eAuto_Deactivate = 11;
	public static final short eSheet_Title = 12;
        public static final short e_FilterDatabase = 13;
	/**
	 * Return the Defined Name Type.
	 * 
	 * @return a short containing the Type of the defined name.
	 */
	public short getType() {
		return m_sType;
	}

	public int getLastChangeCount() {
		return m_iLastChangeCount;
	}

	public void setLastChangeCount(int modCount) {
		m_iLastChangeCount = (char) modCount;
	}

	public int getLastChangeCountChecked() {
		return m_iLastChangeCountChecked;
	}

	public void setLastChangeCountChecked(int modCount) {
		m_iLastChangeCountChecked = (char) modCount;
	}

	/**
	 * The new instance is bound to the destination copy of this name's book.
	 */
	protected Mutable sharedNewInstance(com.f1j.util.CopyInfo dstInfo) {
		return new DefinedName((BookImpl) m_book.getDstCopy(dstInfo));
	}

	/**
	 * Not an ordering: returns 0 when the flags, function group, key, sheet identity, formula
	 * presence and case-insensitive name all match and the formulas are equal, and 1 otherwise.
	 */
	public int compare(Const obj) {
		DefinedName dst = (DefinedName) obj;
		int diff = m_bHidden == dst.m_bHidden && m_bFunc == dst.m_bFunc
				&& m_bRun == dst.m_bRun && m_bProc == dst.m_bProc
				&& m_bCalcExp == dst.m_bCalcExp && m_bBuiltIn == dst.m_bBuiltIn
				&& m_bNotesFX == dst.m_bNotesFX
				&& m_bParameter == dst.m_bParameter
				&& m_bStripParameter == dst.m_bStripParameter
				&& m_bVirtual == dst.m_bVirtual
				&& m_bOutputParam == dst.m_bOutputParam
				&& m_nFuncGroup == dst.m_nFuncGroup && m_bKey == dst.m_bKey
				&& m_sheet == dst.m_sheet
				&& m_formula != null == (dst.m_formula != null)
				&& m_book.getGroup().equalsIgnoreCase(m_name, dst.m_name) ? 0
				: 1;
		// Formula equality is tested only when both formulas are present, because presence was
		// already required to match.
		if (diff == 0 && m_formula != null && !m_formula.equals(dst.m_formula)) {
			diff = 1;
		}
		return diff;
	}

	/**
	 * Orders by collated name, then by sheet. For equal names, a sheet-scoped name sorts before a
	 * book-level name (null sheet), and two sheet-scoped names are ordered by collated sheet name.
	 */
	public int compare(Const obj, CollateInfo dstInfo) {
		DefinedName dst = (DefinedName) obj;
		StringComparator sc = dstInfo.getGroup().getStringComparator();
		int diff = sc.compare(m_name.toCharArray(), m_name.length(), dst.m_name
				.toCharArray(), dst.m_name.length(), true);
		if (diff == 0) {
			if (m_sheet == null) {
				diff = dst.m_sheet == null ? 0 : 1;
			} else {
				diff = dst.m_sheet == null ? -1 : sc.compare(m_sheet
						.getName().toCharArray(), m_sheet.getName().length(),
						dst.m_sheet.getName()
								.toCharArray(), dst.m_sheet.getName().length(),
								true);
			}
		}
		return diff;
	}

	protected void sharedCopy(Const src, com.f1j.util.CopyInfo dstInfo) {
		DefinedName dst = (DefinedName) src;
		CopyInfo cInfo = (CopyInfo) dstInfo;
		// An undo rollback resets the change count and invalidates recalculation across related
		// books so that dependents are recomputed.
		if (dstInfo.isUndoRollback()) {
			m_iLastChangeCount = (char) -1;
			getBook().m_relatedBooks.invalidateRecalc();
		}
		m_bHidden = dst.m_bHidden;
		m_bFunc = dst.m_bFunc;
		m_bRun = dst.m_bRun;
		m_bProc = dst.m_bProc;
		m_bCalcExp = dst.m_bCalcExp;
		m_bBuiltIn = dst.m_bBuiltIn;
		m_nFuncGroup = dst.m_nFuncGroup;
		m_bKey = dst.m_bKey;
		m_bNotesFX = dst.m_bNotesFX;
		m_bParameter = dst.m_bParameter;
		m_bStripParameter = dst.m_bStripParameter;
		m_sType = dst.m_sType;
		m_bVirtual = dst.m_bVirtual;
		m_bOutputParam = dst.m_bOutputParam;
		BookImpl dstbook = null;

		// The formula is cloned through the copy info, so references follow the destination book.
		m_formula = dst.m_formula != null ? dst.m_formula.clone(cInfo) : null;

		String newName = dst.m_name;
		m_name = null;
		int desiredNrUnique = 2;

		while (dstbook != null && !m_bBuiltIn) {
			if (dstbook.findDefinedName(newName) != null) {
				// name is already taken, so append '_' and a unique number
				char[] ca = dst.m_name.toCharArray();
				int i = ca.length;
				while (i > 0 && Character.isDigit(ca[i - 1])) {
					--i;
				}
				if (i > 0 && ca[i - 1] == '_') {
					--i;
				}
				newName = new String(ca) + "_" + desiredNrUnique++;
			} else {
				break;
			}
		}
		m_name = newName;
		// The sheet is mapped to its destination copy, and book-level names stay null.
		m_sheet = dst.m_sheet == null ? null : (SheetImpl) dst.m_sheet
				.getDstCopy(dstInfo);
		// Runs after m_name is set, because the check reads the new name.
		checkForColumnName();
	}

	public BookImpl getBook() {
		return m_book;
	}

	/**
	 * Falls back to this name when the book finds no better match for the same name and sheet.
	 */
	public DefinedName getBestDefinedName(SheetImpl sh) {
		DefinedName bestDefinedName = m_book.findBestDefinedName(getName(), sh);
		if (bestDefinedName == null) {
			return this;
		} else {
			return bestDefinedName;
		}
	}

	/**
	 * For database-typed names, the unparsed formula text is read as a number using the locale's
	 * thousands and decimal separators and returned as a JDBC escape date string. Other types
	 * return what getFormula returns.
	 */
	public String getQueryFormula(BookImpl book, int row, int col,
			BasicLocaleInfo biLocaleInfo) {
		String strFormula = book.m_cache.getCalcEngine()
				.unparse(m_formula, book, null, row, col, biLocaleInfo)
				.toString();

		if (m_sType == eDatabase || m_sType == 16388) {
			StringParser sp = book.m_group.getStringParser(strFormula);
			sp.clipDouble(biLocaleInfo.m_ctThousandsSeparator,
					biLocaleInfo.m_ctDecimalSeparator);
			double d = sp.m_nDouble;
			book.m_group.release(sp);
			DateTime dt = null;
			dt = new DateTime();
			dt.numberToDateTime(d, 0);
			return dt.dateToJDBCEscape();
		} else {
			return getFormula(book, row, col, biLocaleInfo);
		}
	}

	public String getUnparsedFormula(BookImpl book, int row, int col,
			BasicLocaleInfo biLocaleInfo) {
		String strFormula = "";
		if (m_formula != null) {
			strFormula = book.m_cache.getCalcEngine()
					.unparse(m_formula, book, null, row, col, biLocaleInfo)
					.toString();
			// For type 1 the first and last characters are dropped, so a five-character result
			// keeps its middle three; a result of one character or fewer is kept as is.
			if (m_sType == 1 && strFormula.length() > 1) {
				strFormula = strFormula.substring(1, strFormula.length() - 1);
			}
		}
		return strFormula;
	}

	/*
	 * A utility function for formatting Excel date/time values
	 */
	private String formatDateTimeValue(double value) {
		StringBuffer buf = new StringBuffer();

		if (DateTime.hasDisplayableDateComponent(value)) {
			buf.append(formatValue(value, m_book.getStyleSheetImpl()
					.getStandardValueFormat(14)));
		}
		if (DateTime.hasValidTimeComponent(value)) {
			if (buf.length() > 0) {
				buf.append(' ');
			}
			buf.append(formatValue(value, m_book
					.getStyleSheetImpl()
					.getStandardValueFormat(
							m_book.getGroup()
									.getExtendedLocaleInfo()
									.getPreferredTimeFormatIndex(true))));
		}
		return buf.length() > 0 ? buf.toString() : null;
	}

	/*
	 * A utility function for formatting a numeric value with the given format
	 */
	private String formatValue(double value, ValueFormat format) {
		FormatBuffer fb = new FormatBuffer();
		if (format != null
				&& format.getType() != 9) {
			Value val = new Value();
			val.setValue(value);
			format.format(m_book.getGroup(), val, fb);
		}
		return fb.toString();
	}

	/**
	 * Works like getUnparsedFormula, except that database-typed names are shown as formatted
	 * date/time text when formatDateTimeValue finds a date or time part.
	 */
	public String getFormula(BookImpl book, int row, int col,
			BasicLocaleInfo biLocaleInfo) {
		String strFormula = "";
		if (m_formula != null) {
			strFormula = book.m_cache.getCalcEngine()
					.unparse(m_formula, book, null, row, col, biLocaleInfo)
					.toString();

			if (m_sType == 1) {
				if (strFormula.length() > 1) {
					strFormula = strFormula.substring(1, strFormula.length()
							- 1);
				}
			} else if (m_sType == eDatabase || m_sType == 16388) {
				StringParser sp = book.m_group.getStringParser(strFormula);
				sp.clipDouble(biLocaleInfo.m_ctThousandsSeparator,
						biLocaleInfo.m_ctDecimalSeparator);
				double d = sp.m_nDouble;
				book.m_group.release(sp);

				String inDateTime = null;
				inDateTime = formatDateTimeValue(d);
				if (inDateTime != null) {
					strFormula = inDateTime;
				}
			}
		}
		return strFormula;
	}

	public final CalcFormula getFormula() {
		return m_formula;
	}

	/**
	 * For a built-in name, the first stored char is the index; an index of 14 or more, possible
	 * for names stored through setNameDirect, yields "UnsupportedBuiltinName".
	 */
	public String getName() {
		String retval;

	    if (m_bBuiltIn) {
	    	if (m_name.charAt(0) < 14) {
				retval = m_builtinNames[m_name.charAt(0)];
			} else {
				retval = "UnsupportedBuiltinName";
			}
		} else {
			retval = m_name;
		}
		return retval;
	}

	public final String getNameDirect() {
		return m_name;
	}

	/**
	 * A built-in name gets the "_xlnm." prefix, so index 6 yields "_xlnm.Print_Area".
	 */
	public final String getNameWithBuiltInPrefix() {
		String name = getName();
		if (m_bBuiltIn) {
			name = "_xlnm." + name;
		}
		return name;
	}

	public SheetImpl getSheet() {
		return null;
	}

	/**
	 * Book-level names report -1.
	 */
	public int getSheetNumber() {
		return m_sheet == null ? -1 : m_sheet.getSheetNumber();
	}

	public final boolean requiresParens() {
		return m_bRequiresParens;
	}

	/**
	 * Hashes the raw stored name with each char upper-cased, so "ab" and "AB" match: 'A' gives 65,
	 * then 31*65+66 = 2081. A built-in name hashes by its one-char index, not its display name.
	 */
	public int hashCode() {
		int r = 0;
		if (m_name != null) {
			int nameLen = m_name.length();
			for (int i = 0; i < nameLen; ++i) {
				r = 31 * r + Character.toUpperCase(m_name.charAt(i));
			}
		}
		return r;
	}

	/**
	 * The formula is parsed in the context of the given sheet and cell. The formula is replaced,
	 * and a new change count drawn, only when the parse returns an object other than the current
	 * one.
	 */
	public void setFormula(BookImpl book, SheetImpl sheet, int row, int col,
			String strFormula, BasicLocaleInfo biLocaleInfo) throws F1Exception {
		CalcFormula p = book.m_cache.getCalcEngine().parse(strFormula, // string
				// to
				// parse
				book, // book it's in
				sheet, // sheet it's in
				row, // row it's in
				col, // col it's in
				36864, // parse flags
				null, // return error here
				biLocaleInfo);
		if (p != m_formula) {
			m_formula = p;
			setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
		}
	}

	public void setFormula(CalcFormula f) {
		if (f != m_formula) {
			m_formula = f;
			setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
		}
	}

	/**
	 * A new change count is drawn only when a formula was actually removed.
	 */
	public void clearFormula() {
		if (m_formula != null) {
			m_formula = null;
			setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
		}
	}

	public void setName(String name) throws F1Exception {
		setName(name, false);
	}

	/**
	 * An untrusted name that fails isValidName is rejected through throwF1Exception with code 31.
	 * A case-insensitive match against the built-in table replaces the name with a one-char string
	 * holding the index; "print_area" becomes char 6 with m_bBuiltIn set.
	 */
	void setName(String name, boolean trustedName) throws F1Exception {
		if (!trustedName && !isValidName(m_book.getGroup(), name)) {
			throwF1Exception((short) 31);
		}

		m_bBuiltIn = false;
		char ch = 0;
		while (ch < kNrBuiltinNames) {
			if (m_book.getGroup().equalsIgnoreCase(name, m_builtinNames[ch])) {
				char arr[] = { ch };
				name = new String(arr);
				m_bBuiltIn = true;
				break;
			}
			ch++;
		}
		m_name = name;
		checkForColumnName();
	}

	/**
	 * Stores the name as given, with no validation and no built-in mapping.
	 */
	public final void setNameDirect(String name) {
		m_name = name;
		checkForColumnName();
	}

	/**
	 * Unlike setFormula, leaves the change count untouched.
	 */
	public CalcFormula swapFormula(CalcFormula formula) {
		CalcFormula old = m_formula;
		m_formula = formula;

		return old;
	}

	public final boolean hasChangeCount() {
		return true;
	}

	public boolean isHidden() {
		return m_bHidden;
	}

	public void setHidden(boolean hidden) {
		// Marks the book modified; the setters that take a Reader only assign their field.
		m_book.modified(false);
		m_bHidden = hidden;
	}

	public void setBuiltIn(boolean builtIn, Reader reader) {
		m_bBuiltIn = builtIn;
	}

	public void setHidden(boolean hidden, Reader reader) {
		m_bHidden = hidden;
	}

	public boolean isFunction() {
		return m_bFunc;
	}

	public void setFunction(boolean function, Reader reader) {
		m_bFunc = function;
	}

	public void setFunctionGroup(int grp, Reader reader) {
		m_nFuncGroup = grp;
	}

	public void setProc(boolean proc, Reader reader) {
		m_bProc = proc;
	}

	public boolean isRun() {
		return m_bRun;
	}

	/**
	 * Names longer than four characters never need parentheses. Without a book, parentheses are
	 * assumed. Otherwise they are needed when cvtCNr parses the name as a column, that is, when it
	 * returns 0 or more.
	 */
	private void checkForColumnName() {
		// quick and dirty "column name check."
		// just look for 1, 2, or 3 alpha characters that fit within
		// the range of reasonable column names (i.e. A1 - IV65536.)
		// anything longer than 4 will be assumed to not be a column
		// name.
		if (m_name.length() > 4) {
			m_bRequiresParens = false;
		} else if (m_book == null) {
			//
			// Without a book the name can't be checked; this is very
			// coarse, but it's better to use parens than not.
			//
			m_bRequiresParens = true;

		} else {
			StringParser sp = m_book.getGroup().getStringParser(m_name);
			long tcell = AreaParser.cvtCNr(sp);
			m_bRequiresParens = tcell >= 0;
			m_book.getGroup().release(sp);
		}
	}

	/**
	 * The index must be 0 to 13; it is not range-checked.
	 */
	static String getBuiltinName(int idx) {
		String retval = m_builtinNames[idx];
		return retval;
	}

	RWDefinedName getRWDefinedName(RWBase base) {
		return new RWDefinedNameImpl(base);
	}

	/**
	 * Adapter for the file reader and writer that forwards to the enclosing name. Its setName goes
	 * through setNameDirect, so loaded names skip validation and built-in mapping.
	 */
	private class RWDefinedNameImpl extends RWBase implements RWDefinedName {
		RWDefinedNameImpl(RWBase base) {
			super(base);

		}

		public void setSheet(RWSheet sheet) {
			DefinedName.this.m_sheet = SheetImpl.fromRWSheet(sheet);
		}

		public void setBuiltIn(boolean builtIn) {
			DefinedName.this.setBuiltIn(builtIn, m_reader);
		}

		public void setName(String name) {
			DefinedName.this.setNameDirect(name);
		}

		public boolean gotName() {
			return DefinedName.this.getNameDirect() != null;
		}

		public void setHidden(boolean hidden) {
			DefinedName.this.setHidden(hidden, m_reader);
		}

		public void setFunction(boolean function) {
			DefinedName.this.setFunction(function, m_reader);
		}

		public void setFunctionGroup(int grp) {
			DefinedName.this.setFunctionGroup(grp, m_reader);
		}

		public void setProc(boolean proc) {
			DefinedName.this.setProc(proc, m_reader);
		}

		public void setFormula(RWFormula formula) {
			// The formula must be an RWFormulaImpl, or the cast throws ClassCastException.
			DefinedName.this.setFormula(((RWFormulaImpl) formula).getFormula());
		}

		public RWSheet getSheet() {
			// Returns null for book-level names.
			return DefinedName.this.m_sheet == null ? null : DefinedName.this.m_sheet.getRWSheet(this);
		}

		public boolean isBuiltIn() {
			return DefinedName.this.isBuiltIn();
		}

		public String getName() {
			return DefinedName.this.getNameDirect();
		}

		public boolean isHidden() {
			return DefinedName.this.isHidden();
		}

		public RWFormula getFormula() {
			return new RWFormulaImpl(DefinedName.this.m_book.getCalcEngine(), DefinedName.this.getFormula(), this);
		}

		public boolean isStripped() {
			return DefinedName.this.isStripped();
		}
	}

        /**
         * The sheet is compared by identity. equals compares the display name, so a built-in name
         * matches "Print_Area", while equalsDirect compares the raw stored string.
         */
        boolean equals(String name, Sheet sheet) {
            return m_sheet == sheet && m_book.getGroup().equalsIgnoreCase(getName(), name);
        }

        boolean equalsDirect(String name, Sheet sheet) {
            return m_sheet == sheet && m_book.getGroup().equalsIgnoreCase(getNameDirect(), name);
        }
        
        /**
         * The formula is evaluated at row 0, column 0. If the resulting region has no sheet it is
         * cleared again, so callers see either a sheet-bound region or an empty one.
         */
        void evaluate(com.f1j.ss.SheetImpl sheet, com.f1j.ss.Region region) {
            region.clear();
            if (m_formula != null) {
                    sheet.m_book.m_cache.getCalcEngine().evaluate(m_formula, sheet, 0, 0, false).getRegion(region);
                    if (region.m_sheet == null) {
                            region.clear();
                    }
            }
        }

        /**
         * Listed only when the name is non-empty, has a formula, is not hidden and, if built-in,
         * has an index inside the table.
         */
        public boolean showInDlg() {
		return m_name.length() > 0
				&& m_formula != null
				&& (!m_bBuiltIn || m_name.charAt(0) < kNrBuiltinNames)
				&& !m_bHidden;
	}

	/**
	 * The output flag counts only when the parameter flag is also set; isStripped follows the same
	 * rule.
	 */
	public boolean isOutputParameter() {
		return m_bParameter && m_bOutputParam;
	}

	public void setOutputParameter(boolean bOutputParam) {
		this.m_bOutputParam = bOutputParam;
	}

	public boolean isParameter() {
		return m_bParameter;
	}

	public boolean isSystemParameter() {
			 // A system parameter is a parameter whose stored name begins with "AC_".
			 return (m_bParameter && (m_name.startsWith("AC_")));
	}

	public boolean isStripped() {
		return m_bParameter && m_bStripParameter;
	}

	public boolean isVirtual() {
		return m_bVirtual;
	}

	public void setStripped(boolean strip) {
		m_bStripParameter = strip;
	}

        // The string representation of the data range is stored here
        private String m_strDataRange = null;
        public String getDataRange() {
            return m_strDataRange;
        }
        public void setDataRange(String rangeName) {
            m_strDataRange = rangeName;
        }
        /**
         * True once any range string has been set, including an empty one.
         */
        public boolean isDataRange() {
            return m_strDataRange != null;
        }

        public boolean isBuiltIn() { 
            return m_bBuiltIn; 
        }
}
