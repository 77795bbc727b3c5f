package com.f1j.calc;

import com.obvivio.util.Debug;
import com.f1j.ss.Bif;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BifRecords;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcConsolidationRange;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcReader;
import com.f1j.ss.CalcWriter;
import com.f1j.ss.DefinedName;
import com.f1j.ss.OldExternSheet;
import com.f1j.ss.SheetImpl;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.IndexArray;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;
import com.f1j.util.ValueArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

//--------------------------------------------------------------------------------------------------
class Reader extends PostfixPtr implements CalcReader, CalcWriter, BifRecords {

	/**
	 * Static and so shared by every Reader; each constructor sets its error code again and wraps
	 * it in the #N/A chain that prepareFormula writes in place of formulas whose tokens must be
	 * dropped.
	 */
	private static final com.f1j.util.Value naValue = new com.f1j.util.Value();

	private CalcEngine m_calcEngine;
	private FormulaBuilder m_formulaBuilder;
	/**
	 * Function lists for the locale picked in the constructor; readExternName searches them when
	 * resolving add-in names.
	 */
	private FuncLists m_fl;

	/**
	 * File dialect code: 1 and 4 select the narrowest row and column masks, 2 and 5 the middle
	 * ones, 2, 3 and 5 set BIFF8 layout, and 3 alone also sets F17.
	 */
	private short m_eRWType;
	private boolean m_bViewRole;
	/**
	 * While reading, m_iEndTok ends the formula tokens in m_postfix and m_iEndArrayTok ends the
	 * array constants stored after them; after prepareFormula, m_iEndTok is the token length that
	 * getPostfixSize reports.
	 */
	private int m_iEndTok, m_iEndArrayTok;
	/**
	 * Bytes written by prepareFormula including array constant data appended after the tokens.
	 */
	private int m_iTotalSize;
	/**
	 * Number of legacy extern entries numbered by setIndexesForWriting when writing one sheet's
	 * tables; writeExternSheets writes it as the record count and writes nothing when it is zero.
	 */
	private int m_iOldExternSheetCount;

	private Token m_NATokenChain;

	/**
	 * Formulas read by readFormulas in file order, looked up by getFormulaFromIndex; stays null
	 * until readFormulas sees a positive count.
	 */
	private Formula[] m_formulas;

	/**
	 * Scratch value reused for every constant token and error replacement passed to the builder.
	 */
	private com.f1j.util.Value m_val;
	/**
	 * m_curSupBook is the supbook that readExternName attaches names to; m_curSharedSupBook is the
	 * engine-table supbook that the last readSupBook resolved to.
	 */
	private SupBook m_curSupBook, m_curSharedSupBook;
	/**
	 * Local tables indexed by position in the file; m_oldExternSheets is addressed 1-based by
	 * formulas, so getOldExternSheet subtracts one.
	 */
	private IndexArray m_supBooks, m_externSheets, m_oldExternSheets;
	/**
	 * Sheet whose old-format extern entries m_oldExternSheets currently holds; a call for another
	 * sheet clears the table first.
	 */
	private SheetImpl m_curSheetForExternSheets;
	private ExternSheet m_curExternSheet;
	private OldExternSheet m_curOldExternSheet;
	
	/**
	 * Each local slot holds the engine-table entry that makeNew returned, so a file index in a
	 * vref or field token maps straight to the engine object.
	 */
	private IndexArray m_sharedFields, m_sharedGroupings, m_sharedVNames, m_sharedVRefs;
	
	/**
	 * Count of formulas given new indexes by setIndexesForWriting for a whole-book write;
	 * writeFormulas writes nothing while it is zero.
	 */
	private int	m_iFormulaCount;
	
//--------------------------------------------------------------------------------------------------
	public Mutable newInstance(CopyInfo ci) {
		// Reader is not copyable; both Mutable methods throw UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	
	
//--------------------------------------------------------------------------------------------------
	public void copy(Const mine, CopyInfo ci) {
		throw new UnsupportedOperationException();
	}
	
		
//--------------------------------------------------------------------------------------------------
	Reader(CalcEngine calcEngine, BookImpl book, short eRWType, boolean bViewRole) {
		
		m_calcEngine = calcEngine;
		
		// The builder is kept for the Reader's lifetime and reused by every readFormula call,
		// which restarts it with startTokens.
		m_formulaBuilder = calcEngine._getFormulaBuilder();
		
		// Default locale for function names; types 1, 2 and 3 replace it with fixed values, every
		// other type keeps it.
		int uiLocale = calcEngine.m_group.getUILocale();
		
		// function names of some file types are stored in a fixed language
		switch(eRWType) {
			case 1: uiLocale = 1073745120; break;
			case 2: uiLocale = 1073748288; break;
			case 3: uiLocale = 1073749312; break;
		}
		
		// The chosen locale decides which function list is used to resolve add-in function names.
		m_fl = FuncLists.getFuncLists(calcEngine.m_group, uiLocale);
		
		this.m_book = book;
		this.m_eRWType = eRWType;
		// The non-short-circuit | evaluates every operand, so the assignment to m_bF17 always
		// runs; BIFF8 is true for types 2, 3 and 5, F17 only for 3.
		m_bBiff8 = (eRWType == 2) | (eRWType == 5) | (m_bF17 = (eRWType == 3));
		this.m_bViewRole = bViewRole;
		
		m_val = new com.f1j.util.Value();
		
		// Defaults kept for types with no case below, such as 3: a 30-bit row mask and 15-bit
		// column mask with no high bits; these inherited fields drive the reference encoding and
		// decoding.
		m_iRowMask = 0x3FFFFFFF;
		m_iColMask = 0x7FFF;
		m_iRowHighBits = m_iColHighBits = 0;
		
		switch (eRWType) {
			case 1:
			case 4:
				// Types 1 and 4 use a 14-bit row mask and an 8-bit column mask.
				m_iRowMask = 0x3FFF;
				m_iColMask = 0xFF;
				m_iRowHighBits = 0xFFFFE000;
				m_iColHighBits = 0xFFFFFF80;
				break;
			case 2:
			case 5:
				// Types 2 and 5 use a 16-bit row mask and the same 8-bit column mask.
				m_iRowMask = 0xFFFF;
				m_iColMask = 0xFF;
				m_iRowHighBits = 0xFFFF8000;
				m_iColHighBits = 0xFFFFFF80;
				break;
		}
		
		// Error code 7 is the value the #N/A chain carries; setting the static value here means
		// every Reader rewrites the same object.
		naValue.setError((short) 7);
		// One-token chain with attribute 0 that prepareFormula switches to when a token's delete
		// flags match.
		m_NATokenChain = new TokenValue(naValue, 0);
	}
	

//--------------------------------------------------------------------------------------------------
  	private int getAttributes() {
    	// Always returns 0, so every token built while reading gets no attributes.
    	int iAttr = 0;
    	return iAttr;
	}	
	

//**************************************************************************************************
  	// CalcReader interface
	
	
//--------------------------------------------------------------------------------------------------
	public CalcFormula getFormulaFromIndex(int iFormula, int iFlags) {
		// iFormula indexes the array built by readFormulas; an index past its end throws
		// ArrayIndexOutOfBoundsException, and a null array throws NullPointerException.
		Formula f = m_formulas[iFormula];
		// Flag 0x8000 is the same array-iterator flag readFormula tests before finishing a
		// formula.
		if ((iFlags & 0x8000) != 0)
			f = m_formulaBuilder.checkArrayIterator(f);
		return f;
	}
	

//--------------------------------------------------------------------------------------------------
	public byte[] getPostfix() { return m_postfix; }


//--------------------------------------------------------------------------------------------------
	public int getPostfixSize() { return m_iEndTok; }


//--------------------------------------------------------------------------------------------------
	public int getTotalSize() { return m_iTotalSize; }


//--------------------------------------------------------------------------------------------------
	public boolean hadUnsupportedFeature() { return m_bHadUnsupportedFeature; }
	
	
//--------------------------------------------------------------------------------------------------
	// Returns 0 if written unchanged, 1 if flagged tokens were kept, 2 if the formula was replaced by #N/A
	public int prepareFormula(CalcFormula calcFormula, int iRowRef, int iColRef, int iFlags, int iLostFuncWriteFlags) {
		// Starts at 0 and is raised to 1 or 2 when a token matches the lost-function flags.
		int iPreparedFormula = 0;

		// The inherited offsets and flags tell each token's write() which cell relative references
		// are measured from.
		m_iRowOffset = iRowRef;
		m_iColOffset = iColRef;
		m_iFlags = iFlags;

		// The buffer is allocated once and reused; checkSize grows it as tokens need room.
		if (m_postfix == null)
			m_postfix = new byte[1024];

		// The separate array-constant buffer is emptied so only this formula's arrays are appended
		// after its tokens.
		if (m_arrayPostfix != null)
      		m_arrayPostfix.m_iOffset = 0;

		Formula formula = (Formula)calcFormula;
		// Writing always starts at offset 0 of the shared buffer.
		m_iOffset = 0;

		// always-calc marker, not written to F17 files
    	if (formula.isAlwaysCalc() && !m_bF17)
      		putInt(0x119);

		
		// Tokens form a singly linked list followed through m_next until it ends.
		Token thisToken = formula.m_firstToken;

		for(;;) {
			// For flagged tokens (i.e. array formulas displayed as non-array)
			// create array token chain for postfix
			if ((iLostFuncWriteFlags & thisToken.getWriteFlags()) != 0) {
		  		// When delete flags match, everything written so far, including the always-calc
		  		// marker, is discarded by resetting both offsets, and writing continues from the
		  		// #N/A chain instead of the original tokens.
		  		if ((iLostFuncWriteFlags & thisToken.getWriteDeleteFlags()) != 0) {
		  			thisToken = m_NATokenChain;
		  			m_iOffset = 0;
		  			if (m_arrayPostfix != null)
		      			m_arrayPostfix.m_iOffset = 0;
		  			iPreparedFormula = 2;
				} else
		  			iPreparedFormula = 1;
			}

			// need 256 bytes to be sure that it is possible to write any token
			checkSize(256);

			// The token encodes itself through this object's put methods; checkGotos is handed the
			// following token, which is null after the last one.
			thisToken.write(this);
			checkGotos(thisToken.m_next);

			// Write out any remaining parens
			int	 nParens = thisToken.getParens();
			while (nParens-- > 0)
				putByte(21);

			if ((thisToken = thisToken.m_next) == null)
				break;
		}

		// Both sizes equal the token length before any arrays are appended; for 10 token bytes and
		// 12 array bytes, getPostfixSize gives 10 and getTotalSize 22.
		m_iTotalSize = m_iEndTok =  m_iOffset;

		// Array constants go after the tokens, the layout readFormula expects between m_iEndTok
		// and m_iEndArrayTok.
		if (m_arrayPostfix != null && m_arrayPostfix.m_iOffset > 0) {
			int  iArraySize = m_arrayPostfix.m_iOffset;

			checkSize(iArraySize);
			putBytes(m_arrayPostfix.m_postfix, iArraySize);
			m_iTotalSize += iArraySize;
		}

		return(iPreparedFormula);
	}


//--------------------------------------------------------------------------------------------------
	public void readExternName(String str, boolean bBuiltIn, int iSupSheet) {
		// Builds an extern name for the current supbook; for add-in supbooks the name is looked up
		// as an add-in function, and a found function with a local resource id takes its localized
		// name instead of the file's string.
		ExternName ext = new ExternName(m_calcEngine);
		ext.m_bBuiltin = bBuiltIn;
		if (m_curSupBook.m_bRefersToAddin) {
			Func f = Func.findAddin(m_fl, str, m_calcEngine.m_group);
			ext.m_addin = f;
			if (f != null && f.m_nIDLocal >= 0)
				ext.m_name = Resources.getResources(m_calcEngine.m_group).getString(f.m_nIDLocal);
			else ext.m_name = str;
		} else
			ext.m_name = str;
		// Stored sheet index; both writers emit it plus one.
		ext.m_iSheet = iSupSheet;
		// BIFF8 appends the name to the local supbook, so its file position indexes it, and
		// records its slot in the shared supbook's list; older files instead add a slot to the
		// current old extern sheet mapping the name's position to its index in the supbook, so
		// readExternSheet for that entry must come first.
		if (m_bBiff8) {
			m_curSupBook.m_externNames.add(ext);
			ext.setLegacyNewIndex( m_curSharedSupBook.m_externNames.makeNewIndex(ext) );
		} else {
			m_curOldExternSheet.newExtName();
			m_curOldExternSheet.m_extNameIndex[m_curOldExternSheet.m_nExtNames - 1] = (short) m_curSupBook.m_externNames.makeNewIndex(ext);
		}
	}
	
	
//--------------------------------------------------------------------------------------------------
	public void readExternSheet(int iCount, int iSuper, int iSupBook, int iSupFirst, int iSupLast) {
		// BIFF8 extern sheet table; iSupBook indexes the local supbooks, so readSupBook must have
		// run for it.
		if (m_externSheets == null)
			m_externSheets = new IndexArray(ExternSheet.class);
		m_externSheets.setSize(iCount, true);
		ExternSheet ext;
		SupBook supBook = (SupBook)m_supBooks.getObject(iSupBook);
		// Non-negative sheet numbers are translated to the shared supbook's sheet indexes set in
		// readSupBook, e.g. local sheet 2 becomes 5 when the shared supbook lists that name at 5;
		// negative values pass through unchanged.
		if (supBook.m_supSheets.getSize() > 0) {
			if (iSupFirst >= 0)
				iSupFirst = supBook.getSupSheet(iSupFirst).getLegacyNewIndex();
			if (iSupLast >= 0)
				iSupLast = supBook.getSupSheet(iSupLast).getLegacyNewIndex();
		}
		m_externSheets.setObject(iSuper, ext = new ExternSheet(supBook, iSupFirst, iSupLast)); 
		// The local entry's legacy index points at the engine extern sheet over the translated
		// range, which readFormula follows for 3-D tokens.
		ext.setLegacyNewIndex(m_calcEngine.makeExternSheet(m_calcEngine.getSupBook(supBook.getLegacyNewIndex()), iSupFirst, iSupLast).getLegacyNewIndex());
	}

	
//--------------------------------------------------------------------------------------------------
	public SheetImpl getSheetFromOldIndex(int iSuper) {
		// iSuper is 1-based, as formulas store it.
		OldExternSheet oes = getOldExternSheet(iSuper);
		
		return m_book.findSheet(oes.m_sheetName);
	}
	
	
//--------------------------------------------------------------------------------------------------
	public void readExternSheet(SheetImpl sh, int iSupSheet, OldExternSheet old) {
		// Old-format extern entry for sheet sh; entries accumulate in call order and formulas
		// refer to them by 1-based position.
		if (m_oldExternSheets == null)
			m_oldExternSheets = new IndexArray(OldExternSheet.class);
		// If we are reading a new sheet we need to clear out the old supBook and
		// supSheet entries because they need to be re-created with this new sheet:
		if (m_curSheetForExternSheets != sh)
			m_oldExternSheets.clear();
		m_curSheetForExternSheets = sh;
		m_curOldExternSheet = old;

		if (iSupSheet < 0) iSupSheet = -2;//#REF
		
		// Types 4 and 2 give a supbook for this book, 58 an add-in supbook with no book, and any
		// other type a supbook for the named book, with type 0 meaning this book.
		switch (old.m_eType) {
			case 4:
			case 2:
				m_curSupBook = m_calcEngine.makeSupBook(m_book, false, null, m_book);
				old.m_nSupBook = m_curSupBook.getLegacyNewIndex();
				old.m_nSupSheet = iSupSheet;
				break;
			case 58:
			    m_curSupBook = m_calcEngine.makeSupBook(null, true, null, m_book);
				old.m_nSupBook = m_curSupBook.getLegacyNewIndex();
			    old.m_nSupSheet = iSupSheet;
				break;
			default:
				// Either reuse or create new supBook for external book name:
				BookImpl book = old.m_eType == 0 ? m_book : m_calcEngine.m_cache.findBook(old.m_bookName);
				m_curSupBook = m_calcEngine.makeSupBook(book, false, old.m_bookName, m_book);
				old.m_nSupBook = m_curSupBook.getLegacyNewIndex();

			    // Create a new supSheet for another book:
				old.m_nSupSheet = (book == m_book) ? iSupSheet : m_curSupBook.makeSheet(old.m_sheetName);
				break;
		}
		
		// Always create usage to index here even if with funny last sheet(-2)
		m_oldExternSheets.add(old);
	}


//--------------------------------------------------------------------------------------------------
	public CalcFormula readFormula(byte[] postfix, int iOffset, int iSize, int iArraySize, SheetImpl shRef, int iRowRef, int iColRef, int iFlags) {
		// Locals keep the engine and builder reachable in the catch block.
		CalcEngine calcEngine = m_calcEngine;
		FormulaBuilder formulaBuilder = m_formulaBuilder;
		
		try {
			// The formula is parsed in place in the caller's buffer; for iOffset 0, iSize 10 and
			// iArraySize 22, tokens occupy bytes 0 to 9 and array constants 10 to 21.
			m_postfix = postfix;
			m_iOffset = iOffset;
			m_iEndTok = iOffset + iSize;
			m_iEndArrayTok  = iOffset + iArraySize;
			m_iRowOffset = iRowRef;
			m_iColOffset = iColRef;
			m_iFlags = iFlags;
	
			short iToken, iTokBase;
			int nArrayRefRow1 = 0, nArrayRefCol1 = 0, nArrayRefRow2 = 0, nArrayRefCol2 = 0;
			boolean bArrayRef;
	
			// Flag 0x4000 or a leading byte of 1 marks an array formula; the leading form carries
			// the array's area reference, which is consumed here and kept for setArrayRange.
			bArrayRef = (m_iFlags & 0x4000)!=0;
			if (getByte(0)==1) {
				bArrayRef = true;
				skip(1);
				skip(getRef(0, true, false));
				nArrayRefRow1 = m_iRow1;
				nArrayRefCol1 = m_iCol1;
				nArrayRefRow2 = m_iRow2;
				nArrayRefCol2 = m_iCol2;
			}
	
			// array constants are stored after the formula tokens
			int  iEndTok = m_iEndTok;
	
			// The builder is shared across calls, so it is restarted before each formula.
			formulaBuilder.startTokens(bArrayRef);
	
			// Old-format 3-D prefix state: token 26 sets it, token 27 clears it, and name tokens
			// between them use it.
			m_curOldExternSheet = null;
	
			tokens:
			while (m_iOffset < m_iEndTok) {
				// iToken keeps the full code passed to the builder, while the switch tests the
				// base that getTokenBase derives.
				iToken = getToken();
				iTokBase = getTokenBase(iToken);
				switch(iTokBase) {
					
				case 21:
					formulaBuilder.putTokenParen();
					break;
					
				case 22:
					formulaBuilder.putToken((short) 22, getAttributes(), 1);
					break;
					
				case 23:
					getString(m_val.makeEmptyText(16), false);
					formulaBuilder.putTokenValue(m_val, getAttributes());
					break;
					
				case 29:
					m_val.setValue(getByte()!=0);
					formulaBuilder.putTokenValue(m_val, getAttributes());
					break;
					
				case 30:
					m_val.setValue(getWord());
					formulaBuilder.putTokenValue(m_val, getAttributes());
					break;
					
				case 31:
					m_val.setValue(getDouble());
					formulaBuilder.putTokenValue(m_val, getAttributes());
					break;
					
				case 28:
					m_val.setExcelError(getByte());
					formulaBuilder.putTokenValue(m_val, getAttributes());
					break;
					
				case 25:
					{
						int bType = getByte();
						int nGoto = getWord();
						// The option byte selects the form: bit 0x10 a sum, 0 or bit 0x08 a goto,
						// bit 0x02 IF, bit 0x04 CHOOSE, whose jump table of nGoto+1 words is
						// skipped, e.g. 8 bytes for nGoto 3; other patterns add no token.
						if ((bType & 0x0010)!=0 )
							formulaBuilder.putTokenSum(1, getAttributes());
						else if (bType==0 || (bType & 0x0008)!=0)
							formulaBuilder.putTokenGoto();
						else if ((bType & 0x0002) != 0) {
							// IF() (either with or without ELSE)
							formulaBuilder.putTokenIf();
						} else if ((bType & 0x0004)!=0) {
							// CHOOSE function
							formulaBuilder.putTokenChoose();
							// skip jump table
							skip((nGoto+1)*2);
						}
					}
					break;
					
				case 26:
					{
						// Opens an old-format 3-D block: the sheet index at offset 6 selects both
						// the old extern entry and the engine extern sheet the following name
						// token uses.
						assert(m_curOldExternSheet == null);
						int  iSupSheet = getShort(6);
						m_curOldExternSheet = getOldExternSheet(iSupSheet);
						m_curExternSheet = convert3d(iSupSheet, iSupSheet, iSupSheet);
						skip(10);
					}
					break;
					
				case 27:
					// Closes the 3-D block and skips its 4 bytes.
					assert(m_curOldExternSheet != null);
					m_curOldExternSheet = null;
					skip(4);
					break;
					
				case 33:
					// Fixed-argument function: the function id is read and its argument count is
					// left to the builder.
					formulaBuilder.putTokenFunc(getShort(), iToken, getAttributes());
					break;
					
				case 34:
					{
						int count = getByte();
						int iFuncID = getWord();
			  	// An unknown id gets a placeholder Func named "#FUNC!" constructed before the
			  	// token is built, so the formula still parses.
			  	if (Func.getFunc(iFuncID) == null)
			  		new Func("#FUNC!", -1, true, iFuncID, 0, 30, (short)-1);
			  	formulaBuilder.putTokenFuncVar(iFuncID, count, iToken, getAttributes());
					}
					break;
					
				case 35:
					{
						ExternName extName;
						Token ptg = null;
						// Name indexes are 1-based in the file; inside an old-format 3-D block the
						// index maps through the extern sheet's name table to an extern name whose
						// token copies the operand class bits of iToken, otherwise it names a
						// defined name of this book.
						int  iName = getWord(0) - 1;
						if (!m_bBiff8) {
							skip(14);
							if (m_curOldExternSheet != null) {
								extName = m_curExternSheet.m_supBook.getExternName(m_curOldExternSheet.m_extNameIndex[iName]);
								ptg = new TokenName3d(m_curExternSheet, null, extName, (short) 57, getAttributes());
								ptg.setOperandType((short) (iToken&0x60));
							}
						} else
							skip(4);
						
						formulaBuilder.putToken(ptg==null? new TokenName(m_book.makeDefinedName(iName), iToken, getAttributes()) : ptg, 1);
					}
					break;

				// Array constant: the token's 7 bytes are skipped and its values read from the
				// array area, advancing iEndTok past them.
				case 32:
					skip(7);
					ValueArray valueArray = new ValueArray();
					
					iEndTok = getArray(iEndTok, valueArray);
					
					formulaBuilder.putTokenArray(valueArray, false, iToken, getAttributes());
					break;
					
				// Falls through to 37 with the code lowered by 8 and getRef's third argument true.
				case 45:
					iToken -= 8;
				case 37:
					skip(getRef(0, true, iTokBase==45));
					formulaBuilder.putTokenArea(m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative, iToken, getAttributes());
					break;
					
				case 38:
				case 39:
				case 40:
				case 41:
				case 46:
				case 47:
					// These tokens are skipped by size and add nothing to the formula.
					skip(getTokenSize(iTokBase));
					break;
					
				case 44:
					iToken -= 8;
				case 36:
					skip(getRef(0, false, iTokBase == 44));
					formulaBuilder.putTokenRef(m_iRow1, m_iCol1, m_bRow1Relative, m_bCol1Relative, iToken, getAttributes());
					break;
					
				case 58:
				case 59:
					{
						boolean  bArea = iTokBase == 59;
						int iSheetRef = getShort(0);
						ExternSheet externSheet;
						int  iRRef = 2, iCell = 2;
						// Older files carry three sheet shorts at offsets 0, 10 and 12 with
						// reference data at 14; BIFF8 carries a table index at 0 with data at 2.
						if (!m_bBiff8) {
							externSheet = convert3d((short)iSheetRef, getShort(10), getShort(12));
							iRRef = iCell = 14;
						} else {
							// A BIFF8 index with no local table or entry falls back to an extern
							// sheet over sheet 0 of this book.
							if (m_externSheets != null && (externSheet = (ExternSheet)m_externSheets.getObject(iSheetRef)) != null)
								externSheet = calcEngine.getExternSheet(externSheet.getLegacyNewIndex());
							else
								externSheet = calcEngine.makeExternSheet(calcEngine.makeSupBook(m_book, false, null, m_book), 0, 0);
						}
						// getRef's third argument is true unless flag 0x2000 is set.
						int nSize = getRef(iCell, bArea, (m_iFlags & 0x2000) == 0);
						skip(iRRef + nSize);
						if (bArea)
							formulaBuilder.putTokenArea3d(externSheet, m_iRow1, m_iCol1, m_iRow2, m_iCol2, m_bRow1Relative, m_bCol1Relative, m_bRow2Relative, m_bCol2Relative, iToken, getAttributes());
						else
							formulaBuilder.putTokenRef3d(externSheet, m_iRow1, m_iCol1, m_bRow1Relative, m_bCol1Relative, iToken, getAttributes());
					
					}
					break;
					
				case 57: // externName
					{
						int iSheetRef = getShort(0);
						int iNameRef;
						DefinedName lotName = null;
						ExternName  extName = null;
						ExternSheet externSheet;
						// Older files keep a 1-based name index at offset 10; a positive sheet
						// reference maps it through that old extern entry's name table into its
						// supbook, and otherwise the name belongs to this book.
						if (!m_bBiff8) {
							iNameRef = getWord(10) - 1;
							skip(24);
							if (iSheetRef > 0) {
								OldExternSheet old = getOldExternSheet(iSheetRef);
								SupBook supBook = calcEngine.getSupBook(old.m_nSupBook);
								iNameRef = old.m_extNameIndex[iNameRef];
								externSheet = calcEngine.makeExternSheet(supBook, -2, -2);
							} else {
								externSheet = convert3d(-1, -2, -2);
							}
						} else {
							// BIFF8 keeps the name index at offset 2; names of other books are
							// moved from local to shared numbering through the local extern name's
							// legacy index.
							iNameRef = getWord(2) - 1;
							skip(6);
							externSheet = (ExternSheet)m_externSheets.getObject(iSheetRef);
							if (externSheet.m_supBook.m_book != m_book)
								iNameRef = externSheet.m_supBook.getExternName(iNameRef).getLegacyNewIndex();
							externSheet = calcEngine.getExternSheet(externSheet.getLegacyNewIndex());
						}
			  			// A name in this book becomes a defined name, any other an extern name;
			  			// exactly one of the two is set.
			  			if (externSheet.m_supBook.m_book == m_book)
			    			lotName = m_book.makeDefinedName(iNameRef);
			  			else
			    			extName = externSheet.m_supBook.getExternName(iNameRef);
			  			assert(((lotName != null) != (extName != null)));
			  			formulaBuilder.putToken(new TokenName3d(externSheet, lotName, extName, iToken, getAttributes()), 1);
					}
					break;
					
				case 42:
				case 43:
				case 60:
				case 61:
					// BIFF8 sizes come from getTokenSize, older files use 3, 6, 17 or 20 bytes;
					// each token is replaced by a constant of error code 4.
					skip(m_bBiff8 ? getTokenSize(iTokBase) : (iTokBase==42 ? 3 : (iTokBase==43 ? 6 : (iTokBase==60 ? 17 : 20))));
					m_val.setError((short) 4);
					formulaBuilder.putTokenValue(m_val, getAttributes());
					break;

				case 2176:
					// Index extension with a 4-byte payload.
					formulaBuilder.putTokenIndexExtension(getInt(), getAttributes());
					break;

				case 2464:
					{
						SharedVRef vref;
						int nVrefRef = getWord();
					  	// Out-of-range vref indexes, negative included, pass a null vref to the
					  	// builder.
					  	if (nVrefRef < 0 || nVrefRef >= m_sharedVRefs.getSize())
					  		vref = null;
					  	else
					  		vref = (SharedVRef)m_sharedVRefs.getObject(nVrefRef);
					  	formulaBuilder.putTokenVRef(vref, iToken, getAttributes());
					}
					break;

				case 2688:
					{
						SharedIdentifier vname;
						int	 nFieldRef = getWord();
						
					  	// Out-of-range field indexes pass a null identifier, as for vrefs.
					  	if (nFieldRef < 0 || nFieldRef >= m_sharedFields.getSize())
					  		vname = null;
					  	else
					  		vname = (SharedIdentifier)m_sharedFields.getObject(nFieldRef);
					  	formulaBuilder.putTokenQueryField(vname, iToken, getAttributes());
					}
					break;

				default:
					// operators: try each matching Op until one is accepted
					for (Op pOp = Op.m_firstOp; pOp != null; pOp = pOp.m_nextOp) {
						if (pOp.m_eOpToken == iToken) {
							try {
								formulaBuilder.putToken(pOp, getAttributes());
								continue tokens;
							} catch(Throwable th) {}
						}
	                }
				
					// Hopeless
					assert(actrace("Got bad formula r" + (m_iRowOffset+1) + "c" + (m_iColOffset+1)));
					// When no operator accepts, the builder restarts and the whole formula becomes
					// a single value of error code 8; the remaining tokens are ignored.
					formulaBuilder.startTokens(bArrayRef);
					m_val.setError((short) 8);
			  		formulaBuilder.putTokenValue(m_val, 0);
			  		
					// ignore the rest of this expression
			  		break tokens;
				}
			}
	
			if ((m_iFlags & 0x8000)!=0)
				formulaBuilder.checkArrayIterator();
			
			// finishTokens must follow the last token; the array range and recalc invalidation are
			// applied to its result.
			Formula f = (Formula)formulaBuilder.finishTokens();
			
			if (bArrayRef)
				f.setArrayRange(calcEngine, nArrayRefRow1, nArrayRefCol1, nArrayRefRow2, nArrayRefCol2);
			
			// Formulas that always calculate mark the book for recalculation.
			if (f.isAlwaysCalc())
				calcEngine.invalidateRecalc(m_book);
			
			return(f);

		}
		catch(Throwable excp) {
			// Any throwable, including the Errors getArray throws for malformed constants, turns
			// the formula into a single error-8 value, so a bad formula does not stop the read.
			assert actrace("Got bad formula r" + (m_iRowOffset+1) + "c" + (m_iColOffset+1) + " e=" + excp);
			assert logException(excp);
			formulaBuilder.startTokens(false);							// attempt to recover
			m_val.setError((short) 8);
	  		formulaBuilder.putTokenValue(m_val, 0);
			return formulaBuilder.finishTokens();
		}
	}
	

//--------------------------------------------------------------------------------------------------
	public void readFormulas(final BifBookReader bkReader) throws Exception {
		BifBookReader bkReader1 = bkReader;
		// Layout: an int count, then for each formula a word of postfix size, a word of total byte
		// count and those bytes, the layout writeFormulas produces.
		int formulasSize = bkReader1.getInt();
		
		if (formulasSize > 0) {
			int postfixSize, fmlaTokensSize;
			
			// The buffer starts at 384 bytes and is replaced only when a formula is larger, so it
			// is reused across formulas.
			byte [] tokens = new byte[384];
			ArrayList formulas = new ArrayList();
			for (int i=0; i<formulasSize; ++i) {
				postfixSize = bkReader1.getWord();
				if ((fmlaTokensSize = bkReader1.getWord()) > tokens.length)
					tokens = new byte[fmlaTokensSize];
				bkReader1.get(tokens, 0, fmlaTokensSize);
				// Formulas here are read without a sheet, at cell 0,0 and with no flags.
				formulas.add((Formula)readFormula(tokens, 0, postfixSize, fmlaTokensSize, null, 0, 0, 0));
			}
			m_formulas = (Formula[])formulas.toArray(new Formula[formulas.size()]);
		}
	}

	
//--------------------------------------------------------------------------------------------------
	public void readSharedField(String str) {
		// The local slot holds whatever the engine table's makeNew returns, so local position i
		// resolves to that engine entry.
		if (m_sharedFields == null)
			m_sharedFields = new IndexArray(SharedIdentifier.class);
		SharedIdentifier ident = new SharedIdentifier(new StringToken(m_calcEngine.m_group, str));
		m_sharedFields.add(m_calcEngine.m_sharedFields.makeNew(ident));
		m_calcEngine.invalidateSharedFields();
	}

	
//--------------------------------------------------------------------------------------------------
	public void readSharedGrouping(String str) {
		if (m_sharedGroupings == null)
			m_sharedGroupings = new IndexArray(SharedIdentifier.class);
		// Same pattern as shared fields, against the engine's grouping table.
		SharedIdentifier ident = new SharedIdentifier(new StringToken(m_calcEngine.m_group, str));
		m_sharedGroupings.add(m_calcEngine.m_sharedGroupings.makeNew(ident));
		m_calcEngine.invalidateSharedGroupings();
	}

	
//--------------------------------------------------------------------------------------------------
	public void readSharedVName(String str) {
		if (m_sharedVNames == null)
			m_sharedVNames = new IndexArray(SharedIdentifier.class);
		// Same pattern, against the engine's virtual-name table.
		SharedIdentifier ident = new SharedIdentifier(new StringToken(m_calcEngine.m_group, str));
		m_sharedVNames.add(m_calcEngine.m_sharedVirtualNames.makeNew(ident));
		m_calcEngine.invalidateSharedVirtualNames();
	}
	
	
//--------------------------------------------------------------------------------------------------
	public void readSharedVRef(int iGrouping, int iVName) {
		if (m_sharedVRefs == null)
			m_sharedVRefs = new IndexArray(SharedVRef.class);
		// Indexes refer to groupings and virtual names read earlier; a negative index means none.
		SharedIdentifier grouping = iGrouping < 0 ? null : (SharedIdentifier)m_sharedGroupings.getObject(iGrouping);
		SharedIdentifier vname = iVName < 0 ? null : (SharedIdentifier)m_sharedVNames.getObject(iVName);
		SharedVRef vref = new SharedVRef(grouping, vname, m_calcEngine);
		m_sharedVRefs.add(m_calcEngine.m_sharedVRefs.makeNew(vref));
	}
	
	
//--------------------------------------------------------------------------------------------------
	public void readSupBook(boolean bThisBook, boolean bAddin, String book, String[] sheetNames) {
		// Builds a local supbook in file order; readExternName and readExternSheet rely on
		// m_curSupBook and m_supBooks set here.
		if (m_supBooks == null)
			m_supBooks = new IndexArray(SupBook.class);
		SupBook supBook = new SupBook(m_calcEngine);
		supBook.m_bRefersToAddin = bAddin;
		supBook.setName(book);

		// If not using addin, look up this or another book
		if (!bAddin)
			supBook.m_book = bThisBook ? m_book : m_calcEngine.m_cache.findBook(book);
		
		int nSheets = sheetNames!=null? sheetNames.length : 0;
		for (int i=0; i<nSheets; i++) {
			assert(sheetNames != null);
			// Local sheets are numbered by their position in sheetNames.
			SupSheet ss = new SupSheet(m_calcEngine, sheetNames[i]);
			supBook.m_supSheets.add(ss);
			ss.setLegacyNewIndex(i);
		}

		// The engine table may return an index whose supbook is not the one just built; that
		// shared supbook is used from here on and records this book as dependant.
		int newIndex = m_calcEngine.m_supBooks.makeNewIndex(supBook);
		supBook.setLegacyNewIndex(newIndex);
		m_curSharedSupBook = m_calcEngine.getSupBook(newIndex);
		m_curSharedSupBook.addDependantBook(m_book);

		// map the sheets onto the sheet indexes of the shared supBook
		if (m_curSharedSupBook != supBook) {
			for (int i = 0; i < nSheets; ++i) {
				SupSheet supSheet = supBook.getSupSheet(i);
				supSheet.setLegacyNewIndex(m_curSharedSupBook.findSheetIndex(supSheet.m_sheetName));
			}
		}

		// The local table keeps the local supbook, so readExternSheet can still translate its
		// sheet indexes.
		m_supBooks.add(m_curSupBook = supBook);
		m_calcEngine.invalidateSupBooks();
	}


//--------------------------------------------------------------------------------------------------
	public int getExternSheetIndex(final SheetImpl sh) {
		// Returns the shared supbook's legacy sheet index plus one, the 1-based form formulas use;
		// the assert block checks the lookups only when assertions are on.
		final int iSheet = sh.getSheetNumber();
		assert(new Debug.AssertBlock() {
			protected void run() {
				SupBook supBook = m_calcEngine.findSupBook(sh.m_book);
				assert(supBook != null);
				SupSheet supSheet = supBook.getSupSheet(iSheet);
				assert(supSheet != null && supSheet.isLegacyNewIndexDefined());
			}
		}.result());
		
		return m_calcEngine.findSupBook(sh.m_book).getSupSheet(iSheet).getLegacyNewIndex() + 1;
	}


//--------------------------------------------------------------------------------------------------
	private void setIndexesForWriting(SheetImpl sh, boolean bAllSheets) {
		
		CalcEngine calcEngine = m_calcEngine;
		
		boolean bGotDefinedName = false;
		
		// The condition holds for each name with isRun() true and for every name when neither
		// bAllSheets nor sh is given; in that case extern sheets are made for each sheet of this
		// book.
		int i = m_book.getDefinedNameCount();
		while (i-- > 0)
			if (m_book.getDefinedName(i).isRun() || !(bAllSheets || sh != null)) {
				
				// make extern sheet indexes for all sheets
				bGotDefinedName = true;
				for (int j=0; j<m_book.getSheetCount(); j++)
					calcEngine.makeExternSheet(m_book, j, j, m_book);
			}
		
		m_calcEngine.checkEverything();
		
		// The flag is read again by the single-sheet numbering and writeExternSheets, so only what
		// happens after this point sets it.
		calcEngine.m_bNeedMissingSheetEXTERNSHEET = false; // clear flag from check just done
		
		// Every table is reset to unused so the visit below marks only entries that current
		// formulas and names reach.
		calcEngine.m_formulas.setNewIndexToUnused();
		calcEngine.m_supBooks.setNewIndexToUnused();
		calcEngine.m_externSheets.setNewIndexToUnused();
		
		calcEngine.m_sharedFields.setNewIndexToUnused();
		calcEngine.m_sharedGroupings.setNewIndexToUnused();
		calcEngine.m_sharedVirtualNames.setNewIndexToUnused();
		calcEngine.m_sharedVRefs.setNewIndexToUnused();
		
		
		try {
			m_book.visitAllFormulas
				(true, // bVisitDefinedNames,
				 true, // bVisitFormulas,
				 sh,
				 bAllSheets,
				 false, // bRecalcOnly
				 false, // bAllCalcables,
				 (short) 1);
		} catch (InterruptedException e) {
			logExceptionAndAssert(e);
		}
		
		// The per-sheet extern sheets made above are marked used even if no formula reached them.
		if (bGotDefinedName)
			for (i=0; i< m_book.getSheetCount(); i++)
				calcEngine.findExternSheet(calcEngine.findSupBook(m_book), i, i).setUsedIndexFlag();
		
		// Whole-book numbering: used extern sheets pull in their supbooks, used supbooks renumber
		// names and sheets, and the formula count for writeFormulas is taken.
		if (bAllSheets) {
			i = calcEngine.getExternSheetCount();
			while (i-- > 0) {
				ExternSheet externSheet = calcEngine.getExternSheet(i);
				if (externSheet.isUsedIndexFlag()) 
					externSheet.m_supBook.setUsedIndexFlag();
			}
			i = calcEngine.getSupBookCount();
			while (i-- > 0) {
				SupBook supBook = calcEngine.getSupBook(i);
				if (supBook.isUsedIndexFlag()) {
					supBook.m_externNames.setNewUsedIndexes(0);
					supBook.m_supSheets.setNewUsedIndexes(supBook.m_supSheets.getSize());
				}
			}
			m_iFormulaCount = calcEngine.m_formulas.setNewUsedIndexes();
			calcEngine.m_supBooks.setNewUsedIndexes(0);
			calcEngine.m_externSheets.setNewUsedIndexes(0);
		} else {
			// Single-sheet numbering shares one counter across used supbooks and their used
			// sheets, starting at 1 when the missing-sheet entry is needed; a used supbook with
			// two used sheets then gets 1, 2 and 3 and the count becomes 4.
			m_iOldExternSheetCount = calcEngine.m_bNeedMissingSheetEXTERNSHEET ? 1 : 0;
			for (int k=0; k <m_calcEngine.getSupBookCount(); k++) {
				SupBook supBook = m_calcEngine.getSupBook(k);
					if (supBook.isUsedIndexFlag())
	    			supBook.setLegacyNewIndex(m_iOldExternSheetCount++);
					for (int j=0; j<supBook.getSupSheetCount(); j++) {
						SupSheet supSheet = supBook.getSupSheet(j);
						if (supSheet.isUsedIndexFlag())
		    			supSheet.setLegacyNewIndex(m_iOldExternSheetCount++);
					}
					supBook.m_externNames.setNewUsedIndexes(0);
			}
		}

		// Any used shared identifier or vref marks an unsupported feature unless the target is F17
		// outside the view role; the flags accumulate through |=.
		m_bHadUnsupportedFeature |= calcEngine.m_sharedFields.setNewUsedIndexes(0) >0 && (m_bViewRole || !m_bF17); 
		m_bHadUnsupportedFeature |= calcEngine.m_sharedGroupings.setNewUsedIndexes(0) >0 && (m_bViewRole || !m_bF17); 
		m_bHadUnsupportedFeature |= calcEngine.m_sharedVirtualNames.setNewUsedIndexes(0) >0 && (m_bViewRole || !m_bF17); 
		m_bHadUnsupportedFeature |= calcEngine.m_sharedVRefs.setNewUsedIndexes(0) >0 && (m_bViewRole || !m_bF17); 
	}
		
	
//**************************************************************************************************
	// CalcWriter interface
	
	
//--------------------------------------------------------------------------------------------------
	public void prepareAllTablesForWrite() {
		// Numbers all tables for a whole-book write before writeFormulas and writeSupBooks run.
		setIndexesForWriting(null, true);
	}


//--------------------------------------------------------------------------------------------------
	public void startSheet(SheetImpl sh) {}


//--------------------------------------------------------------------------------------------------
	public void writeConsolidationRange(final BifBookWriter writer, CalcConsolidationRange range) throws Exception {
		// The range writes itself; the cast requires ranges created by this package.
		final ConsolidationRange cr = (ConsolidationRange)range;
	
		cr.write(writer, range);
	}


//--------------------------------------------------------------------------------------------------
	public void writeExternSheets(final SheetImpl sh, final BifBookWriter writer) throws Exception {
		int i, j, k;
		char c;
		CharBuffer src = new CharBuffer();
		StringParser p;

		// Numbers the single-sheet tables, which sets m_iOldExternSheetCount and decides which
		// entries below have indexes.
		setIndexesForWriting(sh, false); // NOTE: does external sheets too

		if (m_iOldExternSheetCount <= 0)
			return;

		p = m_book.getGroup().getStringParser();
		
		// Records follow the numbering order of setIndexesForWriting: the optional missing-sheet
		// entry, then for each supbook its own entry followed by its sheets, so positions match
		// assigned indexes.
		writer.start(22);
		writer.putShort((short) m_iOldExternSheetCount);
		writer.write();
		
		if (m_calcEngine.m_bNeedMissingSheetEXTERNSHEET) {
			writer.start(23);

			writer.put((byte) 1);
			writer.put((byte) 4);
			writer.write();
		}
		
		for (j = 0; j < m_calcEngine.getSupBookCount(); ++j) {
			src.clear();
			SupBook supBook = m_calcEngine.getSupBook(j);
			boolean bInternal = supBook.m_book == m_book;
			boolean bWriteRequired = supBook.isLegacyNewIndexDefined();
			if ( bWriteRequired )
				writer.start(23);
			if ( supBook.m_bRefersToAddin ) {
				if ( bWriteRequired ) {
					// Addin ref consists of 01 3A
					writer.put((byte) 1);
					writer.put((byte) 58);
					writer.write();
				}
			} else if (bInternal) {
				if ( bWriteRequired ) {
					// Write super-sheet for internal refs with 01 04
					writer.put((byte) 1);
					writer.put((byte) 4);
					writer.write();
				}
			} else {
				// Encodes the book path: a drive "X:" becomes \1 and the upper-case letter, a
				// leading double separator \1 and '@', a single leading separator \2, inner
				// separators \3, "../" becomes \4 and "./" is dropped; e.g. "C:\dir\book.xls"
				// gives \1 C dir \3 [book.xls].
				p.init(supBook.getName());
	        
				// Path
				c = p.getNextCharWithoutAdvance();
				int  iStartSheet = 0;
				if ((c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') && p.getCharFromOffset(1) == ':') {
					// Drive
					src.append('\1');
					src.append(Character.toUpperCase(c));
					p.m_nNext += 2;
					if (p.getNextCharWithoutAdvance() == '\\')
						p.advance();
					// iStartSheet tracks the end of the last path control, where '[' is inserted
					// before the file name.
					iStartSheet = src.length();
				}
				else if(isPathSeparator(c))	{
					if (isPathSeparator(p.getCharFromOffset(1))) {
						// another computer
						src.append((char) 1);
						src.append('@');
						p.m_nNext += 2;
					} else {
						// root
						src.append((char) 2);
						p.advance();
					}
					iStartSheet = src.length();
				}

				// Filename
				while ((c = p.getNextChar()) != '\0') {
					if (isPathSeparator(c)) {
						src.append((char) 3); // directory separator
						iStartSheet = src.length();
					} else if (c == '.' && p.getNextCharWithoutAdvance() == '.' 
							&& isPathSeparator(p.getCharFromOffset(1))) {
						src.append((char) 4); // up-level directory token
						p.m_nNext += 2;
						iStartSheet = src.length();
					} else if (c == '.' && isPathSeparator(p.getNextCharWithoutAdvance()))
						p.advance();
					else
						src.append(c);
				}
				src.insert('[', iStartSheet);
				src.append(']');
				if ( bWriteRequired ) {
					// prepareString limits the text to 254 and returns its written length, which
					// with one added precedes a type byte of 1.
					k = writer.prepareString(src, 254);
					writer.put((byte) (k + 1));
					writer.put((byte) 1);
					writer.writeString();
					writer.write();
				}
			}
			// Saves the book part so each sheet name is appended and cut back, giving
			// "[book.xls]Sheet1" and so on.
			int  l = src.length();
			// Sheets:
			for (i = 0; i < supBook.getSupSheetCount(); i++) {
				SupSheet supSheet = supBook.getSupSheet(i);
				if (! supSheet.isLegacyNewIndexDefined())
					continue;
				writer.start(23);
				// The sheet being written refers to itself with the fixed short 0x201; other
				// internal sheets use type byte 3 and external ones type 1 with the length byte
				// one larger.
				if (!bInternal || sh==null || i!=sh.getSheetNumber()) {
					src.append(supSheet.m_sheetName);
					k = writer.prepareString(src, 254);
					writer.put((byte) (k + (bInternal ? 0 : 1)));
					writer.put((byte) (bInternal ? 3 : 1));
					writer.writeString();
					src.truncate(l);
				} else
					writer.putShort((short) 0x201);
				writer.write();
			}

			for (i = 0; i < supBook.getExternNameCount(); i++) {
				ExternName extName = supBook.getExternName(i);
				if (extName.isLegacyNewIndexDefined()) {
					int iWritten;
					writer.start(35);
					// Each name gets its builtin flag, sheet plus one, a zero shortcut and up to
					// 255 characters; without a formula it gets a 2-byte token 28 with byte 23,
					// which readFormula reads as an error constant.
					writer.putShort((short) (extName.m_bBuiltin ? 1 : 0));
					writer.putShort((short) (extName.m_iSheet + 1));
					// Keyboard shortcut
					writer.putShort((short) 0);
					writer.put((byte) writer.prepareString(extName.m_name, 0xFF));
					writer.writeString();
					if ((iWritten = writer.prepareFormula(extName.m_formula, 0, 0, 0)) > 0) {
						writer.putShort((short) iWritten);
						writer.writeFormula();
					} else {
						writer.putShort((short) 2);
						writer.put((byte) 28);
						writer.put((byte) 23);
					}
					writer.write();
				}
			}
		}

		m_book.getGroup().release(p);
	}


//--------------------------------------------------------------------------------------------------
	public void writeFormulas(final BifBookWriter writer) throws Exception {
		int prepareRetVal;
		// Writes only formulas given a legacy index; the engine table is walked bucket by bucket,
		// following each bucket's chain through m_next.
		if (m_iFormulaCount > 0) {
			writer.start(63475);
			writer.putInt(m_iFormulaCount);
			int fz = m_calcEngine.m_formulas.m_iSize;
			Formula[] oArr = m_calcEngine.m_formulas.m_formulas; 
			Formula oi;
			for (int i=0; i<fz; ++i) {
				for (oi=oArr[i]; oi!=null; oi=oi.m_next) {
					if (oi.isLegacyNewIndexDefined()) {
						prepareRetVal = writer.prepareFormula(oi, 0, 0, 0);
						assert(prepareRetVal > 0);
						// The postfix size and total length precede the bytes, matching the two
						// words readFormulas reads.
						writer.putShort((short) prepareRetVal);
						writer.putShort((short) writer.m_nTotalLen);
						writer.writeFormula();
					}
				}
			}			
			writer.write();
		}			
	}

	
//--------------------------------------------------------------------------------------------------
	public void writeSupBooks(final BifBookWriter writer) throws Exception {
		int i, k;
		char j;
		SupBook supBook;
		ExternSheet externSheet;
		
		StringParser p = m_book.getGroup().getStringParser();

		CalcEngine calcEngine = m_calcEngine;
		for (i=0; i<calcEngine.getSupBookCount(); i++) {
			supBook = calcEngine.getSupBook(i);
			if (!supBook.isLegacyNewIndexDefined())
				continue;

			// Supbook records are BIFF8: this book writes its sheet count and bytes 1 and 4, an
			// add-in one sheet and bytes 1 and 58, another book its sheet count, encoded path and
			// sheet names.
			m_iEndTok = 0;
			writer.start(430);
			if (supBook.m_book == m_book) { // this book
				writer.putShort((short) m_book.getSheetCount());
				writer.put((byte) 1);
				writer.put((byte) 4);
			} else if (supBook.m_bRefersToAddin) {
				// addin - is 1 sheet
				writer.putShort((short) 1);
				writer.put((byte) 1);
				writer.put((byte) 58);
			} else {
				// other book
				CharBuffer szBookPath = writer.m_cb;

				// Unlike writeExternSheets, the path starts with \1, has no brackets, a separator
				// becomes \2 only at position 0, and a drive followed by a backslash consumes
				// three characters.
				p.init(supBook.getName());

				// Create Unicode string of book path, with sheet names after
				szBookPath.init('\1');

				while (!p.atEnd()) {
					j = p.getNextCharWithoutAdvance();
					if (isPathSeparator(j)) {
						if (p.getCharFromOffset(1) == j) {
						// \\ another computer
							szBookPath.append('\1');
							szBookPath.append('@');
							p.advance();
						} else if (p.m_nNext == 0)
							szBookPath.append('\2');
						else
							szBookPath.append('\3');
						p.advance();
					} else if (j == '.' && (p.m_nNext == 0 
							|| isPathSeparator(p.getCharFromOffset(-1)) 
							|| p.getCharFromOffset(-1) == ':') && p.getCharFromOffset(1) == '.' 
							&& isPathSeparator(p.getCharFromOffset(2))) {
						// Directory up one level
						szBookPath.append('\4');
						p.m_nNext += 3;
					} else if ((j >= 'A' && j <= 'Z' || j >= 'a' && j <= 'z')
						&& p.getCharFromOffset(1) == ':') {
						// Drive
						szBookPath.append('\1');
						szBookPath.append(Character.toUpperCase(j));
						p.m_nNext += p.getCharFromOffset(2) == '\\' ? 3 : 2;
					} else {
						// Just a character
						szBookPath.append(j);
						p.advance();
					}
				}

				// First sheet is path with brackets where necessary
				writer.putShort((short) supBook.m_supSheets.getSize());
				writer.writeString(szBookPath);

				for (k=0; k<supBook.m_supSheets.getSize(); k++)
					writer.writeString(supBook.getSupSheet(k).m_sheetName);
			}
			writer.write();

			// External names
			for (k=0; k<supBook.getExternNameCount(); k++) {
				ExternName extName = supBook.getExternName(k);
				if (extName.isLegacyNewIndexDefined()) {
					int iWritten;
					writer.start(35);
					// For F1 files, resolved add-in names are written under the function's US
					// name.
					String exportName = supBook.m_bRefersToAddin && writer.isF1File() && (extName.m_addin != null) ? new String(extName.m_addin.m_nameUS) : extName.m_name;
					writer.putShort((short) Bif.b2i(extName.m_bBuiltin));
					// Not functional
					writer.putInt(0);
					writer.put((byte) writer.prepareString(exportName, 0xFF));
					writer.writeString();
					if ((iWritten = writer.prepareFormula(extName.m_formula, 0, 0, 0)) > 0) {
						writer.putShort((short)iWritten);
						writer.writeFormula();
					} else if (supBook.m_bRefersToAddin)
						writer.putShort((short)0);
					else {
						writer.putShort((short)2);
						writer.put((byte)28);
						writer.put((byte)23);
					}
					writer.write();
				}
			}
		}

		// Check how many external sheets we will write:
		for (k=i=0; i<calcEngine.getExternSheetCount(); i++)
			if (calcEngine.getExternSheet(i).isLegacyNewIndexDefined())
				k++;
		if (k > 0) {
			writer.start(23);
			writer.putShort((short) k);
			for (i=0; i<calcEngine.getExternSheetCount(); i++) {
				externSheet = calcEngine.getExternSheet(i);
				if (!externSheet.isLegacyNewIndexDefined())
					continue;

				supBook = externSheet.m_supBook;
				writer.putShort((short) supBook.getLegacyNewIndex());
				k = externSheet.m_iSupSheet1;
				// The first pass writes the first sheet and the second the last; non-negative
				// sheets of other books are translated to legacy indexes, while this book's
				// indexes are written as stored.
				for (int iRef=0; iRef<2; iRef++) {
					if (supBook.m_book != m_book && k >= 0) {
						assert(supBook.getSupSheet(k).isLegacyNewIndexDefined());
						k = supBook.getSupSheet(k).getLegacyNewIndex();
					}
					writer.putShort((short) k);
					k = externSheet.m_iSupSheet2;
				}
			}
			writer.write();
		}

		m_book.getGroup().release(p);
	}


//--------------------------------------------------------------------------------------------------
	public void writeSharedFields(final BifBookWriter writer) throws Exception {
		// Each used identifier is written as its own record: writers older than version 11 use one
		// shared record with subtype 1, newer writers a dedicated record.
		assert(m_bF17);
		CalcEngine calcEngine = m_calcEngine;
		
		for (int i=0; i<calcEngine.getSharedFieldCount(); ++i) {
			SharedIdentifier ident = calcEngine.getSharedField(i);
			if (ident.isLegacyNewIndexDefined()) {
				if (writer.getF1Version() < Bif.kF1WriteVersion11) {
					writer.start(63454);
					writer.putShort((short) 1);
				} else {
					writer.start(63459);
				}
			
				writer.writeString(ident.m_stName.toString());
				writer.write();
			}
		}
	}

	
//--------------------------------------------------------------------------------------------------
	public void writeSharedGroupings(final BifBookWriter writer) throws Exception {
		// Same scheme as shared fields with subtype 2 for older writers.
		assert(m_bF17);
		CalcEngine calcEngine = m_calcEngine;
		
		for (int i=0; i<calcEngine.getSharedGroupingCount(); ++i) {
			SharedIdentifier ident = calcEngine.getSharedGrouping(i);
			if (ident.isLegacyNewIndexDefined()) {
				if (writer.getF1Version() < Bif.kF1WriteVersion11) {
					writer.start(63454);
					writer.putShort((short) 2);
				} else {
					writer.start(63458);
				}
				writer.writeString(ident.m_stName.toString());
				writer.write();
			}
		}
	}

	
//--------------------------------------------------------------------------------------------------
	public void writeSharedVNames(final BifBookWriter writer) throws Exception {
		// Same scheme with subtype 3 for older writers.
		assert(m_bF17);
		CalcEngine calcEngine = m_calcEngine;
		
		for (int i=0; i<calcEngine.getSharedVirtualNameCount(); ++i) {
			SharedIdentifier ident = calcEngine.getSharedVirtualName(i);
			if (ident.isLegacyNewIndexDefined()) {
				if (writer.getF1Version() < Bif.kF1WriteVersion11) {
					writer.start(63454);
					writer.putShort((short) 3);
				} else {
					writer.start(63457);
				}
				writer.writeString(ident.m_stName.toString());
				writer.write();
			}
		}
	}

	
//--------------------------------------------------------------------------------------------------
	public void writeSharedVRefs(final BifBookWriter writer) throws Exception {
		// Same scheme with subtype 4; each vref writes its grouping and name legacy indexes,
		// 0xffff standing for none.
		assert(m_bF17);
		CalcEngine calcEngine = m_calcEngine;
		
		for (int i=0; i<calcEngine.getSharedVRefCount(); ++i) {
			SharedVRef vref = calcEngine.getSharedVRef(i);
			if (vref.isLegacyNewIndexDefined()) {
				if (writer.getF1Version() < Bif.kF1WriteVersion11) {
					writer.start(63454);
					writer.putShort((short) 4);
				} else
					writer.start(63456);
				writer.putShort((short)(vref.m_grouping==null?0xffff:vref.m_grouping.getLegacyNewIndex()));
				writer.putShort((short)(vref.m_name==null?0xffff:vref.m_name.getLegacyNewIndex()));
				writer.write();
			}
		}
	}

	
//**************************************************************************************************
// Remaining methods
	
	
//--------------------------------------------------------------------------------------------------
	// Reads the array constant stored at iOffset; returns the offset following it.
	private int getArray(int iOffset, ValueArray array) {
	  	
		int i, j, iSaveToken, iLength;
		int nRows, nCols;
	  
		// Saves the token position, reads the constant at iOffset, and restores the position on
		// success.
		iSaveToken = m_iOffset;
		m_iOffset = iOffset;
      	// BIFF8 stores columns minus one and rows minus one, e.g. byte 2 and word 1 give 3 columns
      	// and 2 rows; older files store columns with 0 meaning 256 and rows directly.
      	nCols = getByte() + 1;
    	nRows = getWord() + 1;
    	
    	if (!m_bBiff8) {
			if (--nCols == 0)
				nCols = 256;
			--nRows;
    	}

    	// Requires at least one byte per value before the array end; a failing check throws an
    	// Error that readFormula turns into an error formula.
    	if (nRows <= 0 || nCols <= 0 || m_iOffset+nRows*nCols > m_iEndArrayTok) {
			if (s_bIsDebugging)
				throw new Error("Bad array nRows=" + nRows + " nCols=" + nCols);
			throw new Error();
		}
    	
    	array.setSize(nRows, nCols);
    	
    	for (i=0; i<nRows; i++) {
    		com.f1j.util.Value[] row = array.getRow(i);
    		for (j=0; j<nCols; j++) {
    			com.f1j.util.Value value = row[j];
		      	// Each value starts with a type byte: 1 a double, 2 a string, 4 a boolean and 16
		      	// an error code, the last two padded by 7 bytes; any other type throws.
		      	switch((short) getByte()) {
		      	case 1: value.setValue(getDouble()); break;
		      	case 2: getString(value.makeEmptyText(0), true); break;
		      	case 4: value.setValue(getByte()!=0); m_iOffset += 7; break;
			  	case 16: value.setExcelError(getByte()); m_iOffset += 7; break;
				default:
					if (s_bIsDebugging)
		        		throw new Error("Bad array nRows=" + nRows + " nCols=" + nCols + " type=" + getByte(-1));
	    			throw new Error();
		      	}
    		}
    	}

		iLength = m_iOffset;
		// Checked again after reading, since strings and padding can run past the end.
		if (iLength > m_iEndArrayTok) {
			if (s_bIsDebugging)
				throw new Error("Bad array nRows=" + nRows + " nCols=" + nCols + " nOffset=" + iLength + " m_iEndArrayTok=" + m_iEndArrayTok);
			throw new Error();
		}
		
		m_iOffset = iSaveToken;
		// The returned offset is where the next array constant starts.
		return iLength;
	}

	
//--------------------------------------------------------------------------------------------------
	private OldExternSheet getOldExternSheet(int iSheet) {
		// iSheet is 1-based; 0 gives index -1.
		return (OldExternSheet)m_oldExternSheets.getObject(iSheet-1);
	}
	
	
//--------------------------------------------------------------------------------------------------
	private ExternSheet convert3d(int iSheet1, int iSheet2, int iSheet3) {
		SupBook book;
		// A negative first index means this book with iSheet2 and iSheet3 as given; otherwise
		// iSheet2 is replaced by the first entry's sheet and iSheet3 by the third entry's.
		if (iSheet1 < 0) {
			book = m_calcEngine.makeSupBook(m_book, false, null, m_book);
		} else {
			OldExternSheet oldSheet = getOldExternSheet(iSheet1);
			book = m_calcEngine.getSupBook(oldSheet.m_nSupBook);
			iSheet2 = oldSheet.m_nSupSheet;
			iSheet3 = getOldExternSheet(iSheet3).m_nSupSheet;
		}
		int swap;
		// The range is made ascending, e.g. 5 and 2 become 2 and 5.
		if (iSheet2 > iSheet3) {
			swap = iSheet2;
			iSheet2 = iSheet3;
			iSheet3 = swap;
		}
		return m_calcEngine.makeExternSheet(book, iSheet2, iSheet3);
	}
	
	
//--------------------------------------------------------------------------------------------------
	public CalcConsolidationRange readConsolidationRange(final BifBookReader reader, boolean bSpanGlobalPage)
		throws InvalidFileException, IOException {
		
		// Record 81 gives an area, with one-byte columns before read version 7 and two-byte ones
		// after; record 82 a file string; record 437 a single character after which 3 bytes are
		// skipped; any other record returns null.
		boolean bExcel4 = reader.getF1Version() < Bif.kF1ReadVersion7;
		
		ConsolidationRange range;
		switch(reader.getRecordType()) {
	
		case 81:
			{
				final int rowStart = reader.readRow();
				final int rowEnd = reader.readRow();
				final int colStart = bExcel4 ? reader.get()&0xff :  reader.getShort()&0xff;
				final int colEnd = bExcel4 ? reader.get()&0xff :  reader.getShort()&0xff;
				range = new ConsolidationRange(m_calcEngine, rowStart, colStart, rowEnd, colEnd, bSpanGlobalPage);
			}
			break;
			
		case 82:
			{
				final String strFile = reader.readString();
				range = new ConsolidationRange(m_calcEngine, (short) 1, strFile, bSpanGlobalPage);
			}
			break;
			
		case 437:
			{
				final String strDir = String.valueOf((char)(reader.get()&0xFF));
				reader.skip(3);
				range = new ConsolidationRange(m_calcEngine, (short) 2, strDir, bSpanGlobalPage);
			}
			break;
			
		default:
			assert(false);
			return null;
		}
	
		final short sizePath = reader.getShort();
		String srcPath = "";
		if (sizePath > 0)
			srcPath = reader.readString(sizePath);
		
		CharBuffer book = null, sheet = new CharBuffer();
		boolean bInArray = false;
		int start = 0, len = srcPath.length();
	
		if (len > 0) {
			// The first character picks the form: 2, 3 or 4 copy the rest as the sheet, 0 and 0x3a
			// give nothing, 1 starts an encoded path, and any other value copies the whole string.
			switch((short)srcPath.charAt(start++)) {
			default: start--;
			case 2: case 3: case 4: // start + 1
				sheet.append(srcPath, start, len - start);
				break;
			case 0: case 0x3a: break;
			case 1:
				{
					char ac;
					while(start < len) {
						switch(ac = srcPath.charAt(start++)) {
						// Decodes the path: \1 x becomes "x:\", \2 and \3 add a separator, \4 adds
						// "..", 5 to 9 are ignored, and text inside brackets ends the book part;
						// e.g. \1 \1 C dir \3 [b.xls] S1 gives book "C:\dir" + separator + "b.xls"
						// and sheet "S1".
						case 1: // drive
							sheet.append(srcPath.charAt(start++));
							sheet.append(':');
							sheet.append('\\');
							continue;
	
						case 5: case 6: case 7: case 8: case 9:
							continue;
	
						case 2: // root
						case 3: // sep
							break;
						case 4: // up one level
							sheet.append("..");
							break;
	
						default:
							sheet.append(ac);
							continue;
						case '[':
							// A second '[' or one after the book part ends is malformed.
							if (bInArray || book != null)
								throw new InvalidFileException();
							bInArray = true;
							continue;
	
						case ']':
							if (bInArray) {
								book = sheet;
								sheet = new CharBuffer();
								bInArray = false;
							}
							continue;
						}
						// path separator after root, separator and up-level tokens
						ac = sheet.getLastChar();
						if (!isPathSeparator(ac) && ac != '[')
							sheet.append(File.separatorChar);
					}
					// With no brackets the whole path is the book and there is no sheet.
					if (book == null) {
						book = sheet;
						sheet = null;
					}
				}
				break;
			}
		}
	
		// An empty sheet part means none.
		if (sheet != null && sheet.length() == 0)
			sheet = null;
		
		range.finishRead(m_calcEngine, m_book, reader.getSheet(), book==null? null : book.toString(), sheet==null? null : sheet.toString());
		
		// The range is stored in the engine table and the table's entry is returned.
		return (ConsolidationRange)m_calcEngine.m_consolidationRanges.makeNew(range);
	}


//--------------------------------------------------------------------------------------------------
	public void finishGlobals() throws InvalidFileException {
		// Called after global records; every stored range finishes with no sheet, from the last to
		// the first.
		int i = m_calcEngine.m_consolidationRanges.getSize();
		while (i-- > 0)
			((ConsolidationRange)m_calcEngine.m_consolidationRanges.getObject(i)).initAfterRead(m_calcEngine, m_book, null);
	}


//--------------------------------------------------------------------------------------------------
	public void finishSheet(SheetImpl sheet) throws InvalidFileException {
		// Called after each sheet; every stored range is given that sheet.
		int i = m_calcEngine.m_consolidationRanges.getSize();
		while (i-- > 0)
			((ConsolidationRange)m_calcEngine.m_consolidationRanges.getObject(i)).initAfterRead(m_calcEngine, m_book, sheet);
	}
}
