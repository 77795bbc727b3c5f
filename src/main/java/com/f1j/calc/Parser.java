/*
 * Turns formula text into a postfix token list through the calc engine's formula builder. parse
 * resets all per-call state from the flag bits and scans the first token. It then runs a recursive
 * precedence climb (parseOperator down to parseElement and parseFunc) that pulls tokens through
 * getNextToken and emits operands before their operators. Shared fields such as m_eCurToken,
 * m_curRange, m_val, m_curFunc and m_externSheet carry each scanned token's data from the scanner
 * to the emitter, so a token must be emitted before the next scan overwrites them. getParseResults
 * then returns the formula, or, when some low flag bits ask for it, reduces it to a reference or
 * region formula.
 */
package com.f1j.calc;

import com.f1j.ss.AreaParser;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcParseConstants;
import com.f1j.ss.DefinedName;
import com.f1j.ss.IndexExtension;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CharToken;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;
import com.f1j.util.ValueArray;
import com.f1j.util.ValueFormat;
import com.f1j.util.WeightTableBase;

/**
 * Converts a string to RPN tokens.
 */
class Parser extends Iterator implements CalcParseConstants {
    private int m_flags; // request flags
    /**
     * Set from flag bit 0x4000 and passed to startTokens; it also changes how fixOperandToken and
     * parseFunc pick operand classes.
     */
    private boolean m_bArrayFormula;
    private boolean m_bAddNames; // if Defined Names should be added if not existing
    /**
     * Set from flag bit 0x2000; it selects the default argument class (64 rather than 32) and the
     * starting trigger states, and only cell formulas try the bracketed field and '@' scanners.
     */
    private boolean m_bCellFormula;
    private boolean m_bWants3dRefs; // if non 3d cell references should be converted to 3d
    private boolean m_bWants3dNames; // if non 3d defined names should be converted to 3d
    private boolean m_bWantsAbsoluteRefs; // in 3d and 2d references
    private boolean m_bEncodeDoubles; // doubles may be given base32 encoded after "##"
    private short m_eGetArgType; // expected operand class of the current argument
    /**
     * Per-argument value from Func.getSpecial while inside parseFunc; when true, fixOperandToken
     * moves a value-class operand into the array class by adding 32. parseFunc resets it to false
     * when the call ends.
     */
    private boolean m_bSpecial;
    private short m_eCurToken; // current token id
    private int m_iGetArgSeparator; // 0 if not inside a function argument list, else the nesting depth
    private Op m_curOp; // the current operator
    private Func m_curFunc; // the current function
    /**
     * Set by findSupBook and kept in ascending order; -1 when a book found through the locator has
     * unknown sheets, -2 when the text named a whole book.
     */
    private int m_iCurSheet1; // currently referenced super sheet index 1
    private int m_iCurSheet2; // currently referenced super sheet index 2
    private short m_eCurError; // parse error, if any
    private ExternSheet m_externSheet; // the current external sheet
    private ValueFormat m_valueFormat; // automatically determined value format
    private boolean m_bValFormatFromRef; // valueFormat determined explicitly from a reference
    private DefinedName m_definedName; // the current defined name
    private ExternName m_externName; // the current external name
    private SharedIdentifier m_queryField; // the current query field identifier
    private SharedVRef m_vref; // the current vref
    private TArea m_curRange; // the current range
    private StringParser m_curInfix; // the infix source, which is consumed during parse
    /**
     * Same table as m_curInfix.m_wt, so weights read from the input and weights computed for names
     * and operators are comparable.
     */
    private WeightTableBase m_wt; // the weightTable
    private CharBuffer m_cb; // sheet name buffer
    /**
     * Holds the last scanned constant (number, string, boolean or error) until parseElement or the
     * array loop hands it to the builder; the next scan overwrites it.
     */
    private com.f1j.util.Value m_val; // storage for a constant
    // reusable property objects:
    private AreaParser m_rangeParser; // range parser
    private CalcEngine m_calcEngine; // the calculation engine
    private FormulaBuilder m_formulaBuilder; // the formula builder
    private BasicLocaleInfo m_bli;
    private FuncLists m_fl;
    /**
     * Chosen per parse call from the locale; getNextToken compares the list separator's weight,
     * and the array-literal loop compares the two array separators' weights.
     */
    private CharToken m_ctListSep;
    private CharToken m_ctArrayColSep; // Array column separator
    private CharToken m_ctArrayRowSep; // Array row separator
    private char[] m_listSepAsArray; // list separator as an array for weight table
    /**
     * Written after each operand or operator is emitted: 32 for references, names and reference
     * operators, 64 for constants and value operators, 96 for array literals. parseFunc checks it
     * against getNeedsReference.
     */
    private int m_eLastArgType; // operand class of the last parsed argument
    /**
     * When non-null, getNextToken still tries functions but skips the 3d, field, vref, range and
     * name scanners and asks this extension for index tokens instead. Array literals and functions
     * marked m_bNotInPivotRange are then rejected with error 18.
     */
    IndexExtension m_indexExtension;
    /**
     * Set per call; when non-null, a bracketed book name that is not open can still be resolved
     * through findSupBookUsingLocator, and names in such books become external names.
     */
    private BookLocator m_bookLocator;
    /**
     * One of eTriggerNone, eTrigger1 or eTrigger2. parseOperator and parseFunc change it around
     * each operand and restore it afterwards, and fixOperandToken reads it. It starts as eTrigger1
     * for non-cell formulas and eTriggerNone for cell formulas.
     */
    private int m_eTriggerA; // trigger for array operands
    /**
     * Starts true for non-cell formulas; parseFunc recomputes it for each argument, and
     * fixOperandToken uses it to move function tokens 65 and 66 into the array class.
     */
    private boolean m_bTriggerF; // trigger for function returning Array
    private static final int eTriggerNone = 0;
    private static final int eTrigger1 = 1;
    private static final int eTrigger2 = 2;
    /**
     * parse and parenthesised sub-expressions start here so that every operator level, from 9 down
     * to 0, is tried.
     */
    private static final int kMaxOperatorLevel = 9; // highest possible operator level

    Parser m_next;

    /**
     * Creates the reusable working objects once per Parser; each parse call loads its source into
     * m_curInfix with copy and resets the other state.
     */
    Parser(CalcEngine calcEngine) {
        m_calcEngine = calcEngine;
        m_curRange = new TArea();
        m_curInfix = new StringParser(m_calcEngine.m_group);
        m_wt = m_curInfix.m_wt;
        m_cb = new CharBuffer();

        m_val = new com.f1j.util.Value();
        m_rangeParser = new AreaParser();
    }

    /**
     * Keeps only the first error code of the current parse in m_eCurError; the exception itself
     * always carries eBadFormula, whatever code is passed.
     */
    private void throwError(short eError) throws InvalidArgumentException {
        if (m_eCurError == 0) m_eCurError = eError; // don't overwrite previous error
        throw new InvalidArgumentException(InvalidArgumentException.eBadFormula);
    }

    /**
     * Operators are put only after their operands have been put, which is what gives the builder
     * its postfix order.
     */
    private void putOperator(Op op) {
        m_formulaBuilder.putToken(op, getAttributes());
    }

    /**
     * Parses one formula. Bit 0x8000 requests checkArrayIterator on success, and bit 0x400000
     * turns any parse failure into a one-token formula holding an error value. The builder is
     * taken from the engine here and given back in finally on every path. formats[0], when given,
     * receives the value format detected along the way, which may be null.
     */
    Formula parse(StringParser source, int flags, ValueFormat formats[],
                  BookLocator bookLocator, BasicLocaleInfo bli)
            throws InvalidArgumentException {
        m_flags = flags;
        m_formulaBuilder = m_calcEngine._getFormulaBuilder();
        try {
            // init members
            m_valueFormat = null;
            m_bValFormatFromRef = false;
            m_bArrayFormula = (m_flags & 0x4000) != 0;
            m_formulaBuilder.startTokens(m_bArrayFormula);
            m_eCurError = 0;
            m_curInfix.copy(source);
            m_bookLocator = bookLocator;
            m_bCellFormula = (m_flags & 0x2000) != 0;
            m_bWants3dRefs = (m_flags & 0x100000) != 0;
            m_bWantsAbsoluteRefs = (m_flags & 0x200000) != 0;
            m_bWants3dNames = (m_flags & 0x10000) != 0;
            // Expected operand class at the top level: 64 for cell formulas, 32 otherwise;
            // parseFunc replaces it for each argument and restores it.
            m_eGetArgType = m_bCellFormula ? (short) 64 : (short) 32;
            m_bAddNames = (m_flags & 0x1000) != 0;
            m_bSpecial = false;
            m_bEncodeDoubles = (m_flags & 0x40000) != 0;
            m_bTriggerF = !m_bCellFormula;
            m_eTriggerA = m_bCellFormula ? eTriggerNone : eTrigger1;
            m_bli = bli;

            // separators of the formula locale, or fixed ones for internal locales
            if (!Locale.isAnyInternalLocale(m_bli.m_lcidFormat)) {
                m_ctListSep = m_bli.m_ctListSeparator;
                m_listSepAsArray = m_bli.m_listSepAsArray;
                m_ctArrayColSep = m_bli.m_ctArrayColSeparator;
                m_ctArrayRowSep = m_bli.m_ctArrayRowSeparator;
            } else {
                // Internal locales use ',' for lists and array columns and ';' for array rows,
                // whatever separators the locale info itself holds.
                m_ctListSep = m_ctArrayColSep = new CharToken(m_calcEngine.m_group, m_bli.m_lcidUI, ',');
                m_ctArrayRowSep = new CharToken(m_calcEngine.m_group, m_bli.m_lcidUI, ';');
                m_listSepAsArray = new char[1];
                m_listSepAsArray[0] = ',';
            }

            // Function names are matched against the lists for the UI locale id, not the format
            // locale.
            m_fl = FuncLists.getFuncLists(m_calcEngine.m_group, m_bli.m_lcidUI);
            // Zero means a list separator is not an argument separator; parseFunc raises it for
            // each argument list it enters.
            m_iGetArgSeparator = 0;
            // ok, parse now:
            if (getNextToken((short) 0)) {
                parseOperator(kMaxOperatorLevel);
                // parseOperator leaves the token after the expression in m_eCurToken. Only 16393,
                // which getNextToken sets when the input is used up, counts as a complete parse,
                // so trailing text such as an extra ')' fails.
                if (m_eCurToken == 16393) {
                    if ((m_flags & 0x8000) != 0) m_formulaBuilder.checkArrayIterator();
                    return getParseResults();
                }
            }
            // Also reached for empty text, where the first getNextToken returns false at once.
            throw new InvalidArgumentException(InvalidArgumentException.eBadFormula);
        }
        catch (InvalidArgumentException e) {
            assert Debug.printStackTrace(e); // diagnostic only
            // With bit 0x400000 the partly built tokens are discarded by restarting the builder,
            // and a single error constant is returned instead of the exception; finally still
            // reports the value format.
            if (m_formulaBuilder != null && (m_flags & 0x400000) != 0) {
                m_formulaBuilder.startTokens(m_bArrayFormula);
                m_val.setError((short) 8);
                m_formulaBuilder.putTokenValue(m_val, 0);
                return getParseResults();
            }
            throw e;
        }
        finally {
            if (m_formulaBuilder != null) m_calcEngine.release(m_formulaBuilder);
            m_formulaBuilder = null;
            // formats[0] is written even when an exception propagates.
            if (formats != null) formats[0] = m_valueFormat;
        }
    }

    /**
     * Same as the five-argument parse without a book locator, so bracketed book names that are not
     * open cannot be resolved through one.
     */
    Formula parse(StringParser source, int flags, ValueFormat formats[], BasicLocaleInfo bli)
            throws InvalidArgumentException {
        return parse(source, flags, formats, null, bli);
    }

    /**
     * Finishes the token list and, when any of the low eleven flag bits (0x7ff) are set, checks
     * it: bits 1, 2 and 4 admit a cell, 2 and 4 an area, 4 a region, 8 a constant and 0x10 base
     * token 32. A formula of an accepted shape is returned as is; anything else is evaluated at
     * the current sheet, row and column and rebuilt from its value. eGeneric is thrown when even
     * the value matches none of the requested kinds.
     */
    private Formula getParseResults() throws InvalidArgumentException {
        Formula formula = (Formula) m_formulaBuilder.finishTokens();
        if ((m_flags & 0x7ff) != 0) {
            // check whether the formula itself is acceptable as the requested result:
            search:
            {
                // Unless bit 0x800 is set, a formula starting with a name is accepted only when it
                // is names joined by operator token 16 in postfix order, as in N1 N2 16 N3 16; the
                // names are then evaluated to see what kind of reference they give.
                if (formula.m_firstToken.isNameToken() && (m_flags & 0x800) == 0) {
                    // accept a formula consisting only of defined names
                    for (Token tok = formula.m_firstToken.m_next; tok != null; tok = tok.m_next.m_next) {
                        // Steps two tokens at a time from the second token; each pair must be a
                        // name followed by token 16, or the block is left for the evaluation
                        // below.
                        if (!tok.isNameToken() || tok.m_next == null || tok.m_next.m_eToken != 16) break search;
                    }
                    // m_sheet and getRow/getCol come from the Iterator base and give the position
                    // the names are evaluated at.
                    Value value = (Value) m_calcEngine.evaluate(formula, m_sheet, getRow(), getCol(), false);
                    if (value.isCell()) {
                        if ((m_flags & 7) != 0)
                            return formula;
                    } else if (value.isArea() || value.isArea3d()) {
                        if ((m_flags & 6) != 0)
                            return formula;
                    } else if (value.isRegion() &&
                            (m_flags & 4) != 0)
                        return formula; // formula region
                } else if (formula.m_firstToken.m_next == null && formula.m_firstToken.isReference()) {
                    // accept expressions like "F1" or "A3:A4" or "K$3" or "$B$7:C$12" if:
                    if (formula.m_firstToken.isRefToken()) {
                        // it's a cell reference:
                        if ((m_flags & 7) != 0)
                            return formula;
                    } else if (formula.m_firstToken.isAreaToken()) {
                        // it's an area:
                        if ((m_flags & 6) != 0)
                            return formula;
                    } else if (formula.m_firstToken.getBaseToken() == 32) {
                        if ((m_flags & 0x10) != 0)
                            return formula;
                    } else if (formula.isConstant() && (m_flags & 8) != 0) {
                        return formula; // const result
                    }
                } else if (formula.m_firstToken.isReference() && (m_flags & 4) != 0) {
                    // test if the formula consists only of references:
                    for (Token tok = formula.m_firstToken.m_next; tok != null; tok = tok.m_next.m_next) {
                        // Walks the postfix list two tokens at a time and requires each pair to be
                        // references; any other token ends the check and leads to evaluation.
                        if (!tok.isReference() || tok.m_next == null || !tok.m_next.isReference()) break search;
                    }
                    return formula;
                }
            }
            // otherwise throw the built formula away and return the evaluated reference:
            m_calcEngine.release(m_formulaBuilder);
            m_formulaBuilder = null;
            // Evaluation turns, for example, a name that refers to B2:C4 into an area value, which
            // is rebuilt below as a plain area formula on that value's sheet.
            Value value = (Value) m_calcEngine.evaluate(formula, m_sheet, getRow(), getCol(), false);
            if (value.isCell()) {
                if ((m_flags & 7) != 0) {
                    // return single cell as reference
                    value.getArea(m_curRange);
                    // m_curRange holds no parse state any more and is reused as scratch space for
                    // the area.
                    return (Formula) m_calcEngine.areaToFormula(value.getSheet(), m_book, m_curRange);
                }
            } else if (value.isArea() || value.isArea3d()) {
                if ((m_flags & 6) != 0) {
                    // return range as reference
                    value.getArea(m_curRange);
                    return (Formula) m_calcEngine.areaToFormula(value.getSheet(), m_book, m_curRange);
                }
            } else if (value.isRegion() &&
                    (m_flags & 4) != 0) {
                // return region as formula
                Region region = value.getRegion();
                return (Formula) m_calcEngine.regionToFormula(value.getSheet(), m_book, region);
            }

            // A value of any other kind, such as a number, or of a kind the flags do not admit,
            // ends here.
            throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
        }
        return formula;
    }

    /**
     * Scans the token after an operator, where an operand must follow; a ')' or an argument
     * separator there means the operand is missing (error 1).
     */
    private void getNextOperand() throws InvalidArgumentException {
        getNextToken((short) 0);
        if (m_eCurToken == 16386 || m_eCurToken == 16387) throwError((short) 1);
    }

    /**
     * Precedence climbing from kMaxOperatorLevel down to 0, where an operand is a single element.
     * A prefix unary operator of this level recurses on its operand at the same level, so stacked
     * prefixes nest. Otherwise the left side is parsed one level down. While operators of this
     * level follow, postfix ones are put at once, and binary ones put their right operand (one
     * level down) before themselves. A chain a op b op c thus becomes a b op c op, which is
     * left-associative.
     */
    private void parseOperator(int level) throws InvalidArgumentException {
        if (m_eCurToken == 16388 && level == m_curOp.m_iOrder && m_curOp.m_bIsUnary) {
            Op op = m_curOp;
            getNextOperand();
            parseOperator(level);
            putOperator(op);
            // Operators with m_bRefOperands yield a reference (32), others a value (64); parseFunc
            // checks this against getNeedsReference.
            m_eLastArgType = op.m_bRefOperands ? 32 : 64;
        } else {
            if (level > 0) {
                parseOperator(level - 1);
            } else {
                // Operands inside operator expressions use eTrigger2 unless triggers are off;
                // restoring the saved state keeps sibling arguments unaffected.
                int tmp = m_eTriggerA;
                m_eTriggerA = m_eTriggerA == eTriggerNone ? eTriggerNone : eTrigger2;
                parseElement();
                m_eTriggerA = tmp;
            }
            while (m_eCurToken == 16388 && level == m_curOp.m_iOrder) {
                Op op = m_curOp;
                if (m_curOp.m_bIsPostUnary) {
                    putOperator(op);
                    m_eLastArgType = op.m_bRefOperands ? 32 : 64;
                    // getNextOpToken already consumed the postfix operator, and what follows comes
                    // after an operand, hence the 1.
                    getNextToken((short) 1);
                } else {
                    int tmp = m_eTriggerA;
                    m_eTriggerA = m_eTriggerA == eTriggerNone ? eTriggerNone : eTrigger2;
                    getNextOperand();
                    if (level > 0) {
                        parseOperator(level - 1);
                    } else {
                        parseElement();
                    }
                    m_eTriggerA = tmp;
                    putOperator(op);
                    m_eLastArgType = op.m_bRefOperands ? 32 : 64;
                }
            }
        }
    }

    // no token attributes are used
    private int getAttributes() {
        return 0;
    }

    /**
     * Takes the value format of the referenced cell, but only until one reference has supplied a
     * non-null format; later references are then ignored. getRange normally stores relative parts
     * as offsets, so the row is rebuilt by adding getRow() and masking: an offset of 0x3ffffffd
     * seen from row 5 gives (5 + 0x3ffffffd) & 0x3fffffff = 2. Columns use 0x7fff the same way.
     */
    private void setValFormatFromRef(SheetImpl sheet) {
        if (sheet != null && !m_bValFormatFromRef) {
            int row = m_rangeParser.isRow1Relative() ? (getRow() + m_curRange.getRow1()) & 0x3fffffff : m_curRange.getRow1();
            int col = m_rangeParser.isCol1Relative() ? (getCol() + m_curRange.getCol1()) & 0x7fff : m_curRange.getCol1();
            com.f1j.ss.Cell cell = sheet.getCell(row, col);
            if (cell != null) {
                m_valueFormat = cell.getValueFormat();
                m_bValFormatFromRef = m_valueFormat != null;
            }
        }
    }

    /**
     * Lets the function just scanned set the value format, but only while none is set yet; a later
     * reference can still replace it, since m_bValFormatFromRef stays false. Codes 18 and 19 are
     * resolved through the locale's preferred time format (with false and true), and a negative
     * code leaves the format null.
     */
    private void setValFormatFromFunc() {
        if (m_curFunc != null && m_valueFormat == null) {
            short theAutoValueFormat = m_curFunc.m_nAutoValFormat;
            switch (theAutoValueFormat) {
                case 18:
                    theAutoValueFormat = m_book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(false);
                    break;
                case 19:
                    theAutoValueFormat = m_book.getGroup().getExtendedLocaleInfo().getPreferredTimeFormatIndex(true);
                    break;
            }
            m_valueFormat = theAutoValueFormat >= 0 ? m_book.getStyleSheetImpl().getStandardValueFormat(theAutoValueFormat) : null;
        }
    }

    /**
     * Emits one operand from the current token and then scans the next token as one that follows
     * an operand. Ids at or above 16385 are punctuation and are switched on directly; lower ids go
     * through getTokenBase first. Each branch sets m_eLastArgType for the caller.
     */
    private void parseElement() throws InvalidArgumentException {
        boolean bGet = true;
        element:
        switch (m_eCurToken < 16385 ? getTokenBase(m_eCurToken) : m_eCurToken) {
            case 23:
            case 28:
            case 29:
            case 31:
                // constant value
                m_formulaBuilder.putTokenValue(m_val, getAttributes());
                m_eLastArgType = 64;
                break;

            case 33:
            case 34:
                // Must run before parseFunc, because scanning the arguments changes m_curFunc.
                setValFormatFromFunc();
                parseFunc();
                // parseFunc sets m_eLastArgType
                break;

            case 35:
                putName(false);
                m_eLastArgType = 32;
                break;

            case 36:
                // When absolute references are wanted, both relative flags are passed as false.
                m_formulaBuilder.putTokenRef(m_curRange.getRow1(), m_curRange.getCol1(), !m_bWantsAbsoluteRefs &&
                        m_rangeParser.isRow1Relative(), !m_bWantsAbsoluteRefs && m_rangeParser.isCol1Relative(),
                        m_eCurToken, getAttributes());
                m_eLastArgType = 32;
                setValFormatFromRef(m_sheet);
                break;

            case 37:
                m_formulaBuilder.putTokenArea(m_curRange.getRow1(), m_curRange.getCol1(),
                        m_curRange.getRow2(), m_curRange.getCol2(), !m_bWantsAbsoluteRefs && m_rangeParser.isRow1Relative(),
                        !m_bWantsAbsoluteRefs && m_rangeParser.isCol1Relative(), !m_bWantsAbsoluteRefs && m_rangeParser.isRow2Relative(),
                        !m_bWantsAbsoluteRefs && m_rangeParser.isCol2Relative(), m_eCurToken, getAttributes());
                m_eLastArgType = 32;
                setValFormatFromRef(m_sheet);
                break;

            case 57:
                putName(true);
                m_eLastArgType = 32;
                break;

            case 58:
            case 60:
                m_formulaBuilder.putTokenRef3d(m_externSheet, m_curRange.getRow1(), m_curRange.getCol1(),
                        !m_bWantsAbsoluteRefs && m_rangeParser.isRow1Relative(), !m_bWantsAbsoluteRefs &&
                        m_rangeParser.isCol1Relative(), m_eCurToken, getAttributes());
                m_eLastArgType = 32;
                // The extern sheet was set by getNext3dToken, or by getRange when 2d references
                // are turned into 3d ones.
                assert m_externSheet.m_supBook.m_book != null || m_bookLocator != null;
                // The format is read only when the referenced book is loaded and the first sheet
                // index is a real sheet; the -1 and -2 indices from findSupBook fail this range
                // check.
                if (m_externSheet.m_supBook.m_book != null && m_iCurSheet1 >= 0 &&
                        m_iCurSheet1 < m_externSheet.m_supBook.m_book.getSheetCount())
                    setValFormatFromRef(m_externSheet.m_supBook.m_book.getSheetImpl(m_iCurSheet1));
                break;

            case 59:
                m_formulaBuilder.putTokenArea3d(m_externSheet, m_curRange.getRow1(), m_curRange.getCol1(),
                        m_curRange.getRow2(), m_curRange.getCol2(), !m_bWantsAbsoluteRefs && m_rangeParser.isRow1Relative(),
                        !m_bWantsAbsoluteRefs && m_rangeParser.isCol1Relative(), !m_bWantsAbsoluteRefs && m_rangeParser.isRow2Relative(),
                        !m_bWantsAbsoluteRefs && m_rangeParser.isCol2Relative(), m_eCurToken, getAttributes());
                m_eLastArgType = 32;
                m_eLastArgType = 32;
                assert m_externSheet.m_supBook.m_book != null || m_bookLocator != null;
                if (m_externSheet.m_supBook.m_book != null && m_iCurSheet1 >= 0 &&
                        m_iCurSheet1 < m_externSheet.m_supBook.m_book.getSheetCount())
                    setValFormatFromRef(m_externSheet.m_supBook.m_book.getSheetImpl(m_iCurSheet1));
                break;

            case 2176:
                m_formulaBuilder.putTokenIndexExtension(m_eCurToken, m_indexExtension.getCurrentIndex(), getAttributes());
                m_eLastArgType = 64;
                break;

            case 2464:
                m_formulaBuilder.putTokenVRef(m_vref, m_eCurToken, getAttributes());
                m_eLastArgType = 32;
                break;

            case 2688:
                m_formulaBuilder.putTokenQueryField(m_queryField, m_eCurToken, getAttributes());
                m_eLastArgType = 64;
                break;

            case 16385:
                // Plain parentheses set the argument depth to zero, so a list separator inside
                // them is matched as operator token 16 in getNextOpToken, not as an argument
                // separator; the saved depth is restored after the ')'.
                int tmp = m_iGetArgSeparator;
                m_iGetArgSeparator = 0;
                getNextToken((short) 0);
                if (m_eCurToken == 16386) throwError((short) 1); // missing operand
                parseOperator(kMaxOperatorLevel);
                if (m_eCurToken != 16386) throwError((short) 2); // unexpected or missing comma
                m_formulaBuilder.putTokenParen();
                m_iGetArgSeparator = tmp;
                break;

            // A ')' or separator where an operand stands is neither emitted nor consumed, which
            // lets parseFunc accept empty arguments.
            case 16386:
            case 16387:
                bGet = false;
                break; // meaningless operands are just ignored

            // Array literal: constants are collected row by row into a ValueArray. Columns are
            // split by the array column separator and rows by the row separator, and every row
            // must be as long as the first. With ',' and ';', {1,2;3,4} gives a 2 by 2 array,
            // while {1,2;3} fails at the end of the second row with error 1.
            case 16392:
                if (m_indexExtension != null) throwError((short) 18);
                int nRows = 0, nCols1 = 0, nCols = 0;
                ValueArray array = new ValueArray();
                while (true) {
                    getNextToken((short) 0);
                    switch (m_eCurToken) {
                        case 23:
                        case 28:
                        case 29:
                        case 31:
                            // The array grows only when the next cell lies outside its current
                            // size: the first row widens it and each later row adds a row.
                            if (nRows >= array.getRowCount() || nCols >= array.getColCount())
                                array.setSize(nRows + 1, nCols + 1);
                            array.getValue(nRows, nCols).copy(m_val);
                            ++nCols;
                            m_curInfix.clipWhiteSpace();
                            // getNextWeight consumes the separator or '}' here; the next
                            // getNextToken then scans the next member.
                            short lastFormulaWeight = m_curInfix.getNextWeight();

                            if (lastFormulaWeight == m_ctArrayColSep.m_nWeight) {
                                continue; // another member of the current array row
                            }
                            if (lastFormulaWeight != m_ctArrayRowSep.m_nWeight && lastFormulaWeight != '}') {
                                throwError((short) 1); // '}' expected found something else
                                continue;
                            }
                            // The first finished row fixes the expected column count in nCols1;
                            // nRows counts finished rows.
                            if (nRows++ == 0) { // check length of current row against previous rows' length
                                nCols1 = nCols;
                            } else if (nCols != nCols1) {
                                throwError((short) 1);
                            }
                            if (lastFormulaWeight == '}') {
                                assert nRows == array.getRowCount() && nCols1 == array.getColCount();
                                // The array goes through fixOperandToken with class 64, so the
                                // context may move it into the array class.
                                m_formulaBuilder.putTokenArray(array, true /* bRelative */,
                                        fixOperandToken((short) 64), getAttributes());
                                m_eLastArgType = 96;
                                // Leaves the switch and continues at the final getNextToken, which
                                // reads whatever follows the '}'.
                                break element;
                            }
                            nCols = 0;
                            continue;
                        // Only constants may be array members; references, names and nested
                        // expressions are rejected.
                        default:
                            throwError((short) 1); // bad array member
                            return;
                    }
                }

            default:
                throwError((short) 1); // error operand expected
                break;
        }
        // Every consuming branch scans the following token as coming after an operand, so a blank
        // there can act as an operator.
        if (bGet) getNextToken((short) 1);
    }

    /**
     * The plain form wraps the current defined name. The external form also carries the SupBook
     * and the external name, and is used for names reached through a sheet prefix and for add-in
     * functions.
     */
    private void putName(boolean bExternal) {
        if (!bExternal) {
            m_formulaBuilder.putToken(new TokenName(m_definedName, m_eCurToken, getAttributes()), 1);
        } else {
            m_formulaBuilder.putToken(new TokenName3d(m_externSheet.m_supBook, m_definedName, m_externName, m_eCurToken,
                    getAttributes()), 1);
        }
    }

    /**
     * Parses the parenthesised argument list of m_curFunc, which getNextFuncToken or
     * getNextNameToken has just set, putting each argument before the function token. Function
     * number 255 takes any number of arguments; others are checked against m_nMinArgs and
     * m_nMaxArgs. The expected class, special flag and triggers are taken from the Func for each
     * argument and restored afterwards. m_curFunc is put back at the end because nested calls
     * overwrite it. Errors are 3 when no '(' follows, 2 for too many arguments or a missing ')',
     * and 7 for too few.
     */
    private void parseFunc() throws InvalidArgumentException {
        Func func = m_curFunc;
        boolean bVarArgs = (func.m_eFuncNum == 255);
        short eFuncNum = func.m_eFuncNum;
        short eStartParameterToken = m_eCurToken;
        int nParamCount = 0;
        // While the depth is non-zero, getNextToken reports the list separator as 16387.
        m_iGetArgSeparator++;
        short tmp2 = m_eGetArgType;
        if (m_indexExtension != null && func.m_bNotInPivotRange)
            throwError((short) 18);
        // The function scanners stop just before the '(', so this scan must yield 16385.
        if (!getNextToken((short) 0) || m_eCurToken != 16385) {
            throwError((short) 3);
        }
        while (true) {
            m_eGetArgType = func.getArgType(nParamCount + 1);
            m_bSpecial = func.getSpecial(nParamCount + 1);
            int tmpE = m_eTriggerA;
            // Aggregating arguments restart at eTrigger1; elsewhere eTrigger1 becomes eTrigger2
            // only inside array formulas.
            if (func.getAggregate(nParamCount + 1)) m_eTriggerA = eTrigger1;
            else if (m_eTriggerA == eTrigger1) m_eTriggerA = m_bArrayFormula ? eTrigger2 : eTrigger1;
            boolean tmpF = m_bTriggerF;
            m_bTriggerF = !m_bCellFormula || m_bArrayFormula &&
                    (tmpF || func.getAggregate(nParamCount + 1));
            // Functions of token type 2 turn both triggers off for their arguments.
            if (func.m_eTokenType == 2) {
                m_eTriggerA = eTriggerNone;
                m_bTriggerF = false;
            }

            if (!getNextToken((short) 0)) break;

            // A ')' right after '(' or after a separator. For F(1,) the first pass parses 1 and
            // stops on the separator; this pass then sees ')' with nParamCount 1, so it counts a
            // second argument and puts missing-argument token 22. For F() nParamCount is 0 and
            // nothing is put.
            if (m_eCurToken == 16386) {
                if (nParamCount != 0) {
                    ++nParamCount;
                    m_formulaBuilder.putToken((short) 22, getAttributes(), 1);
                }
                // Leaving the loop here lets the count check below raise error 7.
                if (!bVarArgs && nParamCount < func.m_nMinArgs) {
                    break;
                }
            } else {
                if (!bVarArgs && nParamCount == func.m_nMaxArgs) {
                    throwError((short) 2);
                } else {
                    // An empty argument before a separator, as in F(,1), gets a missing-argument
                    // token, but only if another argument may still follow.
                    if (m_eCurToken == 16387 && (bVarArgs || nParamCount + 1 < func.m_nMaxArgs)) {
                        // there is no parameter before this list separator -> leave a missing argument behind
                        m_formulaBuilder.putToken((short) 22, getAttributes(), 1);
                    } else {
                        parseOperator(kMaxOperatorLevel);
                    }
                    ++nParamCount;
                    // m_eLastArgType was just set by the operand or operator that ended the
                    // argument.
                    if (func.getNeedsReference(nParamCount) && m_eLastArgType != 32) throwError((short) 1);
                }
            }
            m_bTriggerF = tmpF;
            m_eTriggerA = tmpE;
            // Function numbers 1 and 100 get a control token after each argument: an If (for 1) or
            // Choose (for 100) token after the first, and a Goto token after each later one.
            if (eFuncNum == 1 || eFuncNum == 100) {
                if (nParamCount != 1) m_formulaBuilder.putTokenGoto();
                else if (eFuncNum == 1) m_formulaBuilder.putTokenIf();
                else m_formulaBuilder.putTokenChoose();

            }
            // Only a list separator continues the loop; anything else must be the closing ')'
            // checked below.
            if (m_eCurToken != 16387) break;
            else if (!bVarArgs && nParamCount == func.m_nMaxArgs) throwError((short) 2);
        }
        if (!bVarArgs) {
            if (nParamCount < func.m_nMinArgs) {
                throwError((short) 7);
            } else if (nParamCount > func.m_nMaxArgs) throwError((short) 2);
        }
        if (m_eCurToken != 16386) {
            throwError((short) 2);
        }
        // Functions with a fixed argument count get a plain function token; the others store the
        // argument count with the token.
        if (!bVarArgs && func.m_nMinArgs == func.m_nMaxArgs) {
            m_formulaBuilder.putTokenFunc(eFuncNum, eStartParameterToken, getAttributes());
            m_eLastArgType = func.getReturnType();
        } else {
            if (bVarArgs) {
                ++nParamCount; // the name token counts as an argument
            }
            m_formulaBuilder.putTokenFuncVar(eFuncNum, nParamCount, eStartParameterToken, getAttributes());
            m_eLastArgType = func.getReturnType();
        }

        m_eGetArgType = tmp2;
        m_bSpecial = false;
        m_iGetArgSeparator--;

        m_curFunc = func;
    }

    /**
     * Scans one token and records it in m_eCurToken, with its data in m_val, m_curRange, m_curOp,
     * m_curFunc or related fields, then adjusts its class with fixOperandToken. wLastWasOperand is
     * 1 right after an operand, where a blank may be an operator and numbers are not scanned, and
     * 0 where an operand is expected, where the identifier scanners run. At the end of input it
     * records 16393 and returns false. Text it cannot handle rewinds to the start and throws error
     * 1.
     */
    private boolean getNextToken(short wLastWasOperand) throws InvalidArgumentException {
        // nStart lets the blank-operator case and the error paths restart from where this scan
        // began.
        int nStart = m_curInfix.m_nNext;
        // a blank after an operand may be the intersection operator
        boolean ws = wLastWasOperand == 1 && m_curInfix.clipChar((short) ' ');
        m_curInfix.clipWhiteSpace();
        boolean bGot = true;
        short weight = m_curInfix.getNextWeightWithoutAdvance();
        scan:
        {
            // Numbers are tried first, and only where an operand is expected.
            if (wLastWasOperand == 0 && m_curInfix.clipDouble(m_bli.m_ctDecimalSeparator)) {
                m_val.setValue(m_curInfix.m_nDouble);
                m_eCurToken = 31;
            } else if ((weight == m_ctListSep.m_nWeight) && m_iGetArgSeparator != 0) {
                // The list separator is an argument separator only inside an argument list;
                // elsewhere it falls through to the operator scan.
                m_eCurToken = 16387;
                m_curInfix.advance();
            } else if (weight == '{') {
                m_eCurToken = 16392;
                m_curInfix.advance();
            } else if (weight == '(') {
                // After an operand, a blank before '(' becomes operator getOp(15); the scan
                // resumes right after that one blank, so the '(' is read next as a bracket.
                if (ws) {
                    m_eCurToken = 16388;
                    m_curOp = Op.getOp((short) 15);
                    m_curInfix.m_nNext = nStart + 1; // continue right after the blank
                } else {
                    m_eCurToken = 16385;
                    m_curInfix.advance();
                }
            } else if (weight == ')') {
                m_eCurToken = 16386;
                m_curInfix.advance();
            } else if (weight == '\"') {
                // String constant: doubled quotes stand for one quote. An unterminated string
                // gives error 5, and once more than 255 characters are collected the next one
                // gives error 6; both rewind to the opening quote.
                m_curInfix.advance();
                CharBuffer cb = m_val.makeEmptyText(0);
                while (true) {
                    weight = m_curInfix.getNextWeight();
                    if (weight == 0) {
                        m_curInfix.m_nNext = nStart;
                        throwError((short) 5);
                    } else if (weight == '\"') {
                        if (m_curInfix.getNextWeightWithoutAdvance() != '\"') {
                            m_eCurToken = 23;
                            break; // end of string
                        }
                        m_curInfix.advance(); // doubled quote stands for one quote
                    } else if (cb.length() > 255) { // string constant too long
                        m_curInfix.m_nNext = nStart;
                        throwError((short) 6);
                    }
                    // getNextWeight has already advanced, so offset -1 is the character just read;
                    // after a doubled quote it is the second quote.
                    cb.append(m_curInfix.getCharFromOffset(-1));
                }
            } else {
                // With encoded doubles enabled, '##' followed by a base32 double is a number;
                // otherwise the position goes back to the first '#' so the later scanners can try
                // it.
                if (m_bEncodeDoubles && weight == '#') {
                    int nTmp = m_curInfix.m_nNext++;
                    if (m_curInfix.clipChar((short) '#') && m_curInfix.clipBase32EncodedDouble()) {
                        m_val.setValue(m_curInfix.m_nDouble);
                        m_eCurToken = 31;
                        break scan;
                    }
                    m_curInfix.m_nNext = nTmp;
                }
                if (weight != 0) {
                    // A letter goes straight to the identifier scanners; any other character is
                    // first tried as an operator.
                    if (m_wt.isLetter(weight) || !getNextOpToken(wLastWasOperand)) {
                        if (wLastWasOperand == 0) {
                            // The first scanner to accept wins, in this order: functions, 3d
                            // references, fields, vrefs, plain references and names. The function
                            // scan runs even with an index extension.
                            if (getNextFuncToken()
                                    || m_indexExtension == null && getNext3dToken() // parse possible 3d reference
                                    || m_indexExtension == null && m_bCellFormula && getQueryFieldToken()
                                    || m_indexExtension == null && m_bCellFormula && getVRefToken()
                                    || m_indexExtension == null && getRange(false) // parse possible reference
                                    || m_indexExtension == null && getNextNameToken(m_book, null)) { // parse possible name
                                break scan;
                            }
                            if (m_indexExtension != null && m_indexExtension.getNextIndexToken(m_curInfix)) {
                                m_eCurToken = m_indexExtension.getCurrentTokenID();
                                break scan;
                            }
                            // Error constants are tried last; m_val parses the text itself.
                            if (m_val.getErrorToken(m_curInfix)) { // parse possible error token
                                m_eCurToken = 28;
                                break scan;
                            }
                        } else if (ws) {
                            // After an operand, a blank followed by anything that is not an
                            // operator also becomes the blank operator.
                            m_eCurToken = 16388;
                            m_curOp = Op.getOp((short) 15);
                            m_curInfix.m_nNext = nStart + 1; // continue right after the blank
                            break scan;
                        }
                        m_curInfix.m_nNext = nStart; // character this parser cannot handle
                        throwError((short) 1);
                        m_eCurToken = 16393;
                        bGot = false;
                    }
                } else {
                    m_eCurToken = 16393;
                    bGot = false;
                }
            }
        }
        // Every token passes through here, but only ids whose 0x60 bits equal 64 are changed.
        m_eCurToken = fixOperandToken(m_eCurToken);
        return bGot; // we got a token
    }

    /**
     * Adjusts the operand class (reference, value or array) of an operand token to the context
     * in which it is used.
     */
    private short fixOperandToken(short tokIn) {
        // Bits 0x60 of an id hold its class (32 reference, 64 value, 96 array), and adding or
        // subtracting 32 moves between them. Only value-class ids change. Outside plain cell
        // formulas, non-function tokens move to 96 under eTrigger2, for an array argument, with
        // m_bSpecial, or for a bare 64 under eTrigger1. Function tokens 65 and 66 move to 96 when
        // m_bTriggerF is set or an array-returning function fills an array argument. Under
        // eTrigger1, or for non-bare ids with triggers off, a reference argument moves the token
        // to 32.
        if ((tokIn & 0x60) == 64) { // value class operand
            final boolean custRV = (tokIn == 65) || (tokIn == 66);
            if (m_bCellFormula && !m_bArrayFormula) {
                // Plain cell formulas: an array argument moves the token to 96, a reference
                // argument to 32 (a bare 64 then becomes 96 or 64 by trigger), and a value
                // argument under eTrigger2 to 96. For example, cell token 68 from getRange becomes
                // 36 where a reference is expected and 100 where an array is expected.
                if (m_eGetArgType == 96 && (!custRV || m_curFunc.m_eReturnType == 96))
                    tokIn += 32;
                else if (m_eGetArgType == 32 && (!custRV || m_curFunc.m_eReturnType == 32)) {
                    if ((tokIn -= 32) == 32)
                        tokIn = m_eTriggerA != eTriggerNone ? (short) 96 : (short) 64;
                } else if (m_eGetArgType == 64 && !custRV && m_eTriggerA == eTrigger2)
                    tokIn += 32;
                else if (tokIn == 64) {
                    assert !custRV;
                    if (m_eTriggerA != eTriggerNone) tokIn = 96;
                }
            } else if (custRV
                    ? m_curFunc.m_eTokenType != 2 && (m_bTriggerF || m_eGetArgType == 96 && (m_curFunc.m_eReturnType == 96 || m_curFunc.m_eReturnType == 79))
                    : m_eTriggerA == eTrigger2 || m_eGetArgType == 96 || tokIn == 64 && m_eTriggerA == eTrigger1 || m_bSpecial)
                tokIn += 32;
            else if (m_eGetArgType == 32 && (!custRV || m_curFunc.m_eTokenType == 2) &&
                    (m_eTriggerA == eTriggerNone && tokIn != 64 || m_eTriggerA == eTrigger1))
                tokIn -= 32;
        }
        return tokIn;
    }

    /**
     * Tries to match an operator at the current position.
     * On success m_curOp and m_eCurToken are set and the operator is skipped.
     */
    private boolean getNextOpToken(final short wLastWasOperand) {
        // Walks the Op list in order and takes the first operator whose name matches here by
        // weight and whose unary flag fits the context: unary where an operand is expected,
        // non-unary after an operand. Because the first fit wins, the list order decides between
        // operators that share a prefix. Operator token 16 is spelled with the locale's list
        // separator instead of its own name.
        m_curOp = Op.m_firstOp;
        while (m_curOp != null) {
            char[] name = (m_curOp.m_eOpToken == 16) ? m_listSepAsArray : m_curOp.m_name;
            int i = 0;
            for (; i != name.length; ++i) {
                if (m_wt.getParseWeight(name[i]) != m_curInfix.getWeightFromOffset(i))
                    break;
            }
            if (i == name.length) {
                if ((wLastWasOperand == 0 ? m_curOp.m_bIsUnary : !m_curOp.m_bIsUnary)) {
                    m_curInfix.skip(i);
                    m_eCurToken = 16388;
                    return true;
                }
            }

            m_curOp = m_curOp.m_nextOp;
        }
        return false;
    }

    /**
     * Compares the rest of one built-in name from offset 1, the first weight having been checked
     * by the caller. After optional blanks, a '(' makes it a call: token 66 for variable-argument
     * functions, 65 otherwise, with the input left at the '('. Without '(', function numbers 34
     * and 35 become the boolean constants true and false, but only when no letter or digit follows
     * the name, so a longer identifier is left for later scanners.
     */
    private boolean getNextFuncToken(Func func, StringToken name) {
        int i = 1;
        short weight;
        for (; ; ++i) {
            weight = m_curInfix.getWeightFromOffset(i);
            if (i == name.m_weights.length) break;
            if (name.m_weights[i] != weight) return false;
        }
        boolean identCont = m_wt.isLetterOrDigit(weight);
        for (; m_curInfix.isWhiteSpaceAtOffset(i); ++i) ;
        if (m_curInfix.getWeightFromOffset(i) == '(') {
            m_curFunc = func;
            m_eCurToken = m_curFunc.m_bIsVarArgs ? (short) 66 : (short) 65;
            m_curInfix.skip(i);
            return true;
        } else if (!identCont) {
            if (func.m_eFuncNum == 34) {
                m_val.setValue(true);
                m_eCurToken = 29;
                m_curInfix.skip(i);
                return true;
            } else if (func.m_eFuncNum == 35) {
                m_val.setValue(false);
                m_eCurToken = 29;
                m_curInfix.skip(i);
                return true;
            }
        }
        return false;
    }

    /**
     * The built-in names must be grouped by ascending first weight. The scan passes over lower
     * weights, tries every entry of the matching group in order, and stops at the first greater
     * weight.
     */
    private boolean getNextFuncToken() {
        short wStartWeight = m_curInfix.getNextWeightWithoutAdvance();
        StringToken[] fts = m_fl.m_builtInNames;
        Func[] fs = m_fl.m_builtInFuncs;
        for (int i = 0; i < fts.length; ++i) {
            if (wStartWeight <= fts[i].m_weights[0]) {
                for (; i < fts.length; ++i) {
                    if (wStartWeight != fts[i].m_weights[0]) break;
                    if (getNextFuncToken(fs[i], fts[i])) return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Accepts a sheet name only when it is followed by '\0' or ':', so Sheet1 does not match the
     * start of Sheet10; a rejected match rewinds the parser.
     */
    private SupSheet clipSheet(SupBook book, StringParser source) {
        for (int ii = 0; ii < book.getSupSheetCount(); ++ii) {
            SupSheet sheet = book.getSupSheet(ii);
            int nStart = source.m_nNext;
            if (sheet != null && source.clipToken(sheet.m_sheetName)) {
                switch (source.getNextCharWithoutAdvance()) {
                    case '\0':
                    case ':':
                        return sheet;

                    default:
                        source.m_nNext = nStart;
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Finds or creates the SupBook for a book name with the help of the book locator.
     */
    private SupBook findSupBookUsingLocator(String name) {
        // Works only with a book locator, and returns null without one. An existing SupBook of
        // that name is reused. Otherwise a name that parses as an integer selects a book by
        // number: 0 gives a SupBook for the current book, and other numbers are asked of the
        // locator. Any other name gives a new SupBook under that name.
        SupBook supBook = null;
        if (m_bookLocator != null) {
            // First see if one already exists with this name
            supBook = m_calcEngine.findSupBook(name);
            if (supBook != null) return supBook;
            StringParser sp = m_calcEngine.m_group.getStringParser(name);
            try {
                // The name is either a book name or a book number
                if (sp.clipInt() == false) {
                    supBook = m_calcEngine.makeSupBook(null, false, name, m_book);
                } else {
                    if (sp.m_nInt == 0) {
                        supBook = m_calcEngine.makeSupBook(m_book, false, null, m_book);
                    } else if (m_bookLocator != null) {
                        supBook = m_bookLocator.findSupBook(sp.m_nInt);
                        if (supBook == null) return null;
                    }
                }
            }
            finally {
                // The group's StringParser is handed back even if a lookup throws.
                m_calcEngine.m_group.release(sp);
            }
        }
        return supBook;
    }

    /**
     * Returns the SupBook for an open book, creating it on first use and filling it with the
     * book's sheet names in sheet order, so clipSheet can find them.
     */
    private SupBook makeSupBook(BookImpl book) {
        SupBook supBook = m_calcEngine.findSupBook(book);
        if (supBook == null) {
            supBook = m_calcEngine.makeSupBook(book, false /* bAddIn */, null, m_book);
            for (int ii = 0; ii < book.getSheetCount(); ++ii) {
                supBook.makeSheet(book.getSheet(ii).getName());
            }
            m_calcEngine.checkSupBooks();
        }
        return supBook;
    }

    /**
     * Resolves the text before a '!', collected by getNext3dToken, into a SupBook and sets
     * m_iCurSheet1 and m_iCurSheet2. Accepted forms are [book]sheet, [book]sheet1:sheet2, sheet,
     * sheet1:sheet2, and a bare open book name without brackets. Returns null for an unclosed
     * bracket, a book that cannot be found, or an unknown sheet.
     */
    private SupBook findSupBook(StringParser source) {
        SupBook supBook = null;
        int nStart = source.m_nNext;
        int x = source.findChar((short) '[');
        boolean bookLocated = false;
        if (x >= 0) {
            source.getString(0, x);
            int x2 = source.findChar((short) ']');
            if (x2 < 0) return null;
            int nNameStart = x + 1;
            String s = source.getString(nNameStart, x2 - nNameStart);
            BookImpl book = m_calcEngine.m_cache.findBook(s);
            if (book != null) {
                supBook = makeSupBook(book);
            }
            if (supBook == null) {  // Didn't find active workbook so try locating it
                supBook = findSupBookUsingLocator(s);
                if (supBook == null) return null;  // Failed to locate workbook
                bookLocated = true;
            }
            source.m_nNext = x2 + 1;
        } else {
            supBook = makeSupBook(m_book);
        }
        SupSheet sheet1 = clipSheet(supBook, source);
        if (sheet1 == null) {
            if (bookLocated) {
                // We don't have any prior knowledge of what sheets may exist so skip this test
                m_iCurSheet2 = -1;
                m_iCurSheet1 = -1;
                return supBook;
            }
            BookImpl book;
            // Only when nothing was consumed can the whole text name an open book, which gives a
            // book-level reference with both indices -2.
            if (source.m_nNext == nStart && (book = m_calcEngine.m_cache.findBook(source)) != null) {
                m_iCurSheet1 = m_iCurSheet2 = -2;
                return makeSupBook(book);
            }
            return null;
        }
        SupSheet sheet2 = sheet1;
        // clipSheet stopped at ':' or the end, so what remains is ':' and a second sheet.
        if (!source.atEnd()) {
            assert source.getNextWeightWithoutAdvance() == ':';
            source.advance();
            sheet2 = clipSheet(supBook, source);
            if (sheet2 == null) return null;
        }
        supBook.m_supSheets.setNewIndexToIdentity();
        m_iCurSheet1 = sheet1.getLegacyNewIndex();
        m_iCurSheet2 = sheet2.getLegacyNewIndex();
        // Sheet spans are stored in ascending order, so a span gives the same indices whichever
        // direction it is written in.
        if (m_iCurSheet1 > m_iCurSheet2) {
            int tmp = m_iCurSheet1;
            m_iCurSheet1 = m_iCurSheet2;
            m_iCurSheet2 = tmp;
        }
        return supBook;
    }

    /**
     * Parses a cell or area reference into m_curRange. Without a sheet prefix, and with 3d
     * references wanted, it becomes a 3d reference on the current sheet. Ids are 68 for a cell and
     * 69 for an area, or 90 and 91 for the 3d forms.
     */
    private boolean getRange(boolean b3dRef) {
        // returns true if a range could be processed
        if (m_rangeParser.cvtArea(m_curInfix, m_curRange, true)) {
            if (!b3dRef && m_bWants3dRefs && m_sheet != null) {
                int i = m_sheet.getSheetNumber();
                m_externSheet = m_calcEngine.makeExternSheet(m_book, i, i, m_book);
                b3dRef = true;
            }
            m_eCurToken = b3dRef ? (short) 90 : (short) 68;
            // relative references are stored as offsets from the current cell
            if (!m_bWantsAbsoluteRefs) {
                if (m_rangeParser.isRow1Relative()) {
                    // Relative parts become offsets from the current cell, wrapped to 30 bits for
                    // rows and 15 for columns: row 2 seen from row 5 is stored as (2 - 5) &
                    // 0x3fffffff = 0x3ffffffd.
                    m_curRange.setRow1(m_curRange.getRow1() - getRow() & 0x3fffffff);
                }
                if (m_rangeParser.isCol1Relative()) {
                    m_curRange.setCol1(m_curRange.getCol1() - getCol() & 0x7fff);
                }
            }
            if (m_rangeParser.isArea()) {
                m_eCurToken = b3dRef ? (short) 91 : (short) 69;
                if (!m_bWantsAbsoluteRefs) {
                    if (m_rangeParser.isRow2Relative()) {
                        m_curRange.setRow2(m_curRange.getRow2() - getRow() & 0x3fffffff);
                    }
                    if (m_rangeParser.isCol2Relative()) {
                        m_curRange.setCol2(m_curRange.getCol2() - getCol() & 0x7fff);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Recognises a sheet prefix ending in '!' followed by a reference, a name or an error
     * constant. A quoted prefix may contain doubled quotes for one quote; an unquoted one ends at
     * the first character that needs quotes. The prefix text goes to findSupBook, and on any
     * failure the parser is rewound so the other scanners see the original text.
     */
    private boolean getNext3dToken() {
        boolean bGot = false;
        int nStart = m_curInfix.m_nNext;
        boolean bQuoted = m_curInfix.clipChar((short) '\'');
        short w;
        m_cb.clear();
        while (true) {
            w = m_curInfix.getNextWeight();
            if (bQuoted && w == '\'') {
                // After a closing quote, another quote is an escaped quote, '!' ends the prefix,
                // and anything else ends the scan without a match.
                if ((w = m_curInfix.getNextWeight()) == '\'') {
                    m_cb.append('\'');
                    continue;
                }
                if (w != '!') break;
                bQuoted = false;
            }

            if (!bQuoted) {
                if (w == '!') {
                    StringParser source = m_calcEngine.m_group.getStringParser(m_cb);
                    SupBook supBook = findSupBook(source);
                    m_calcEngine.m_group.release(source);
                    if (supBook != null) {
                        m_externSheet = m_calcEngine.makeExternSheet(supBook, m_iCurSheet1, m_iCurSheet2);
                        // a reference, else a name
                        bGot = getRange(true) || getNextNameToken(supBook.m_book, m_externSheet.m_supBook);
                        // An error constant after the prefix keeps the extern sheet and gets id
                        // 60.
                        if (!bGot && (bGot = m_val.getErrorToken(m_curInfix))) {
                            m_eCurToken = 60;
                        }
                    }
                    break;
                }
                if (m_wt.needsQuotes(w)) break;
            }

            // End of input without a '!' means this was not a 3d reference.
            if (w == 0) break;
            m_cb.append(m_curInfix.getCharFromOffset(-1));
        }
        if (!bGot) m_curInfix.m_nNext = nStart;
        return bGot;
    }

    /**
     * Matches a bracketed field such as [Amount], but only in cell formulas with a field source,
     * equal sheet indices and the engine not resolving data extensions. The text between the
     * brackets, trimmed of spaces, is sub-parsed by the field source and must be used up
     * completely. makeNew returns an existing equal entry or the object passed in, and the shared
     * fields are invalidated only in the second case.
     */
    private boolean getQueryFieldToken() {
        boolean bGot = false;
        int nStart = m_curInfix.m_nNext;
        if (m_curInfix.clipChar((short) '[') && getFieldSource() != null && m_iCurSheet1 == m_iCurSheet2 &&
                !m_calcEngine.isResolvingDataExtensions()) {
            m_curInfix.clipSpaces();
            int nFieldStart = m_curInfix.m_nNext, nFieldEnd = m_curInfix.findChar((short) ']');
            if (nFieldEnd > nFieldStart) {
                m_curInfix.m_nNext = nFieldEnd;
                nFieldEnd = m_curInfix.clipSpacesBackward();
                if (nFieldEnd > nFieldStart) {
                    int nStart2 = m_curInfix.m_nNext + 1;
                    m_curInfix.m_nNext = nFieldStart;
                    // beginSubParse limits the parser to the field text; endSubParse in finally
                    // restores the full text even if parseToken throws.
                    long lSwap = m_curInfix.beginSubParse(nFieldEnd);
                    try {
                        CalcIdentifier field = getFieldSource().parseToken(getRow(), getCol(), m_curInfix);
                        if (field != null && m_curInfix.atEnd()) {
                            SharedIdentifier shared = new SharedIdentifier(field.getUnparsedToken());
                            m_queryField = (SharedIdentifier) m_calcEngine.m_sharedFields.makeNew(shared);
                            if (m_queryField == shared) {
                                m_calcEngine.invalidateSharedFields();
                            }
                            m_eCurToken = 2688;
                            bGot = true;
                        }
                    }
                    finally {
                        m_curInfix.endSubParse(lSwap);
                        m_curInfix.m_nNext = nStart2;
                    }
                }
            }
        }
        // When no field was accepted, this overrides the position set in the finally block above.
        if (!bGot) m_curInfix.m_nNext = nStart;
        return bGot;
    }

    private boolean isValidNameFirstChar(short wtchOffset) {
        return m_calcEngine.isValidNameFirstChar(m_wt, wtchOffset);
    }

    private boolean isValidNameChar(short wtchOffset) {
        return m_calcEngine.isValidNameChar(m_wt, wtchOffset);
    }

    private boolean getVRefToken() {
        boolean bGot = false;
        int nStart = m_curInfix.m_nNext;
        if (m_curInfix.clipChar((short) '@') && !m_curInfix.atEnd() && getVirtualNameSource() != null && m_iCurSheet1 == m_iCurSheet2) {
            short w = m_curInfix.getNextWeightWithoutAdvance();
            if (isValidNameFirstChar(w) || w == '\'') {    // identifiers may be quoted
                CalcIdentifier grouping = null;
                int nEnd = m_curInfix.m_nNext + 1;
                //Check for quoted identifier
                int cnt = 0;
                boolean bQuoted = m_curInfix.clipChar((short) '\'');
                if (bQuoted) {
                    // Search for closing quote
                    while (nEnd < m_curInfix.m_weights.length && m_curInfix.m_weights[nEnd] != '\'' && m_curInfix.m_weights[nEnd] != 0) ++nEnd;
                    if (nEnd >= m_curInfix.m_weights.length || m_curInfix.m_weights[nEnd] != '\'') {
                        m_curInfix.m_nNext = nStart;
                        return false;
                    }
                    // cnt makes the '!' be looked for after the closing quote.
                    ++cnt;
                } else
                    while (isValidNameChar(m_curInfix.m_weights[nEnd])) ++nEnd;
                // A '!' right after the first identifier makes that identifier a grouping, which
                // must then be followed by a name.
                if (m_curInfix.m_weights[nEnd + cnt] == '!' && nEnd > m_curInfix.m_nNext) {
                    // Check for grouping domain
                    CalcIdentifierSource gsrc = getGroupingSource();
                    long lSwap = m_curInfix.beginSubParse(nEnd);
                    try {
                        grouping = (gsrc == null) ? null : gsrc.parseToken(getRow(), getCol(), m_curInfix);
                        if (!m_curInfix.atEnd()) {
                            grouping = null;
                        }
                    }
                    finally {
                        m_curInfix.endSubParse(lSwap);
                        // Parsing resumes after the '!' whether or not the grouping parsed.
                        m_curInfix.m_nNext = nEnd + cnt + 1;
                    }
                    // The name after a grouping is scanned as an unquoted identifier.
                    if (grouping != null) {
                        nEnd = m_curInfix.m_nNext;
                        for (boolean bValid = isValidNameFirstChar(m_curInfix.m_weights[nEnd]); bValid;
                                bValid = isValidNameChar(m_curInfix.m_weights[nEnd])) {
                            ++nEnd;
                        }
                        bQuoted = false;
                    }
                }
                // A quoted identifier without a grouping is not taken as a name, so the parser is
                // rewound below.
                if (nEnd > m_curInfix.m_nNext && !bQuoted) {
                    long lSwap = m_curInfix.beginSubParse(nEnd);
                    CalcIdentifier vname;
                    try {
                        vname = getVirtualNameSource().parseToken(getRow(), getCol(), grouping, m_curInfix);
                        if (!m_curInfix.atEnd()) {
                            vname = null;
                        }
                    }
                    finally {
                        m_curInfix.endSubParse(lSwap);
                        m_curInfix.m_nNext = nEnd;
                    }
                    if (vname != null) {
                        SharedIdentifier vref = null;
                        if (grouping != null) {
                            SharedIdentifier shared = new SharedIdentifier(grouping.getUnparsedToken());
                            vref = (SharedIdentifier) m_calcEngine.m_sharedGroupings.makeNew(shared);
                            // The shared sets are invalidated only when makeNew stored the object
                            // passed in, that is, when the entry is new.
                            if (shared == vref) {
                                m_calcEngine.invalidateSharedGroupings();
                            }
                        }
                        SharedIdentifier shared = new SharedIdentifier(vname.getUnparsedToken());
                        SharedIdentifier vname1 = (SharedIdentifier) m_calcEngine.m_sharedVirtualNames.makeNew(shared);
                        if (vname1 == shared) {
                            m_calcEngine.invalidateSharedVirtualNames();
                        }
                        SharedVRef vref1 = new SharedVRef(vref, vname1, m_calcEngine);
                        vref1 = (SharedVRef) m_calcEngine.m_sharedVRefs.makeNew(vref1);
                        m_vref = vref1;
                        m_calcEngine.fireCreateVRef(m_vref);
                        m_eCurToken = 2496;
                        bGot = true;
                    }
                }
            }
        }
        if (!bGot) m_curInfix.m_nNext = nStart;
        return bGot;
    }

    /**
     * Records a name in a book known only through the locator as an external name on its SupBook,
     * tied to the given sheet or to the whole book (-1), and sets id 89.
     */
    private void makeExternalNameToken(String name, SupBook supBook, SheetImpl sheet) {
        assert m_bookLocator != null;
        m_externName = new ExternName(m_calcEngine);
        m_externName.m_name = name;
        m_externName.m_iSheet = (sheet == null ? -1 : sheet.getSheetNumber());
        supBook.m_externNames.add(m_externName);
        m_eCurToken = 89;
    }

    /**
     * Matches a defined name, or an unknown name followed by '(' as an add-in function. Names
     * start with a letter, '_' or '\' and go on with letters, digits, combining characters, '_',
     * '.', '\' or '?', up to 255 characters; for Tax_Rate*2 the loop stops at '*' with i = 8.
     * supBook is non-null only behind a sheet prefix. Ids are 67 for a local name, 89 for a 3d or
     * external one, and 34 when the name is called.
     */
    private boolean getNextNameToken(BookImpl book, SupBook supBook) {
        assert book != null || supBook != null;
        boolean bGot = false;
        int i = 0;
        short w = m_curInfix.getNextWeightWithoutAdvance();
        if (w == '_' || w == '\\' || m_wt.isLetter(w)) {
            do {
                w = m_curInfix.getWeightFromOffset(++i);
            } while ((m_wt.isLetterOrDigit(w) || w == '_' || w == '.' || w == '\\' || w == '?' || m_wt.isCombiningChar(w)) && i < 255); // names are at most 255 characters
        }
        if (i != 0) {
            String strName = new String(m_curInfix.m_chars, m_curInfix.m_nNext, i);

            // determine the sheet
            SheetImpl sheet = m_sheet;
            // With 3d names wanted, an unprefixed name is treated as if the current sheet were
            // written as its prefix.
            if (supBook == null && m_bWants3dNames) {
                assert book == m_book;
                m_iCurSheet1 = m_iCurSheet2 = m_sheet.getSheetNumber();
                m_externSheet = m_calcEngine.makeExternSheet(book, m_iCurSheet1, m_iCurSheet1, m_book);
                supBook = m_externSheet.m_supBook;
            }
            // Behind a prefix, a name is looked up at sheet scope only when the prefix names a
            // single sheet of a loaded book; otherwise at book scope.
            if (supBook != null) {
                if (m_iCurSheet1 >= 0 && m_iCurSheet1 == m_iCurSheet2 && supBook.m_book != null) {
                    sheet = supBook.m_book.getSheetImpl(m_iCurSheet1);
                } else {
                    sheet = null;
                }
            }

            // do it:
            if (book == null && m_bookLocator != null) {
                assert m_bAddNames;
                makeExternalNameToken(strName, supBook, sheet);
                m_curInfix.skip(i);
                m_curInfix.clipWhiteSpace();
                bGot = true;
            } else {
                // With m_bAddNames an unknown name is created through setDefinedName and looked up
                // again.
                m_definedName = book.findBestDefinedName(strName, sheet);
                if (m_definedName == null && m_bAddNames) {
                    try {
                        boolean bIsBuiltIn = false;
                        // A '_xlnm.' prefix marks a built-in name; it is removed before the name
                        // is created, and the new name is flagged built-in afterwards.
                        if (strName.startsWith("_xlnm.")) {
                            strName = strName.replace("_xlnm.", "");
                            bIsBuiltIn = true;
                        }
                        book.setDefinedName(null, null, 0, 0, strName, null, book.getGroup().getBasicLocaleInfo(536870912));
                        m_definedName = book.findBestDefinedName(strName, sheet);
                        if (bIsBuiltIn)
                            m_definedName.setBuiltIn(true, null);
                    }
                    catch (F1Exception e) {
                        // If creation fails, m_definedName stays null and the text can only match
                        // as an add-in call.
                        assert Debug.printStackTrace(e);
                    }
                }
                if (m_definedName != null) {
                    m_curInfix.skip(i);
                    // 3d name
                    if (supBook != null) {
                        DefinedName definedName = m_definedName;
                        // A name in the formula's own book is referenced directly; a name in
                        // another book becomes an external name on that SupBook, and the
                        // defined-name field is cleared.
                        if (supBook.m_book == m_book) {
                            m_externName = null;
                        } else {
                            m_externName = supBook.makeExternName(book.getGroup(), strName, sheet == null ? -1 : sheet.getSheetNumber());
                            this.m_definedName = null;
                        }
                        // A book-level name (no sheet) is re-pointed to a book-level extern sheet
                        // (-2, -2) unless it already has one.
                        if (definedName.m_sheet == null && (m_externSheet.m_iSupSheet1 != -2 || m_externSheet.m_iSupSheet2 != -2))
                            m_externSheet = m_calcEngine.makeExternSheet(supBook.m_book, -2, -2, m_book);
                        m_eCurToken = 89;
                    } else {
                        m_eCurToken = 67;
                    }
                    bGot = true;
                    m_curInfix.clipWhiteSpace();
                    // A '(' after the name makes it a call. Behind a sheet prefix this is not
                    // accepted. Otherwise a known add-in gets an external name token, and any
                    // other name is put as a name token for the variable-argument function 255,
                    // whose argument count then includes that token.
                    if (m_curInfix.getNextWeightWithoutAdvance() == '(') {
                        if (supBook != null) {
                            bGot = false;
                        } else {
                            m_curFunc = Func.getAddin(m_fl, strName, m_calcEngine.m_group);
                            if (m_curFunc == null) {
                                m_curFunc = Func.m_funcs[255];
                                putName(false);
                            } else {
                                m_eCurToken = 57; // not to be put as a stand-alone token
                                m_externSheet = m_calcEngine.makeExternSheet(m_calcEngine.makeSupBook(null, true, "", m_book), -2, -2);
                                m_externName = m_externSheet.m_supBook.makeExternName(book.getGroup(), strName, -1);
                                m_definedName = null;
                                putName(true);
                            }
                        }
                        // Id 34 sends parseElement to parseFunc; the name token is already put, so
                        // the '(' starts the argument list.
                        m_eCurToken = 34;
                    }
                } else if (supBook == null) {
                    // An unknown name without a prefix is accepted only when it names an add-in
                    // function called with '('.
                    m_curInfix.skip(i);
                    m_curInfix.clipWhiteSpace();
                    if (m_curInfix.getNextWeightWithoutAdvance() == '(') {
                        m_curFunc = Func.getAddin(m_fl, strName, m_calcEngine.m_group);
                        if (m_curFunc != null) {
                            m_eCurToken = 57; // not to be put as a stand-alone token
                            m_externSheet = m_calcEngine.makeExternSheet(m_calcEngine.makeSupBook(null, true, "", m_book), -2, -2);
                            m_externName = m_externSheet.m_supBook.makeExternName(book.getGroup(), strName, -1);
                            m_definedName = null;
                            putName(true);
                            bGot = true;
                            m_eCurToken = 34;
                        }
                    }
                }
            }
        }
        return bGot;
    }
}
