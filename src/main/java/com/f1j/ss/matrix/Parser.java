/*
 * Turns expression text into lists of Token trees, and turns wildcard patterns into
 * case-insensitive regular expressions. The constructor builds lookup tables of reserved words and
 * function names in local, neutral and old-style forms. Each entry point points m_reservedWords
 * and m_functions at one set and fills m_bli with the separators to use. The private parse then
 * borrows a StringParser from the group and runs a recursive-descent ladder from boolean through
 * comparison, concatenation, additive and multiplicative levels down to atomic terms. nextToken
 * reads the raw tokens and peekToken caches one token of lookahead per position. The current
 * parser, locale info and lookahead cache live in fields, so they belong to one parse at a time.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.DocumentHelper;
import com.f1j.ss.matrix.pvt.Resources;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Debug;
import com.f1j.util.Locale;
import com.f1j.util.Name;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

public class Parser
{
    /**
     * Character sequences are held as short arrays because the StringParser clip calls used here
     * take shorts; s_comment marks a line comment that runs to the end of the line.
     */
    private final short[] s_comment = { '/', '/' };
    private final short[] s_notEqual = { '!', '=' };
    private final short[] s_and = { '&', '&' };
    private final short[] s_or = { '|', '|' };
    /**
     * Extra characters accepted by clipStringToken at the start of a name and inside it; allowing
     * '.' inside lets a dotted Java path such as a.b.c arrive as one token, which getJavaMember
     * later splits.
     */
    private final short[] s_legalStartChars = { '_' };
    private final short[] s_legalChars = { '_', '.' };

    private final MatrixGroupImpl m_matrixGroup;
    /**
     * Points at one of the three reserved-word tables below; it stays null until parse with locale
     * info or parseOldStyle assigns it, and nextToken dereferences it.
     */
    private HashMap<StringToken, Integer> m_reservedWords = null;
    /**
     * Local words are read from the group's core resources, neutral ones from a fixed resource
     * set, and old-style ones are literal English; all three map to the same IDs.
     */
    private HashMap<StringToken, Integer> m_reservedWordsLocal = new HashMap<StringToken, Integer>();
    private HashMap<StringToken, Integer> m_reservedWordsNeutral = new HashMap<StringToken, Integer>();
    private HashMap<StringToken, Integer> m_reservedWordsOldStyle = new HashMap<StringToken, Integer>();
    /**
     * Points at the local, neutral or old-name table for the current parse; getFunction reads it
     * first and needs it set beforehand.
     */
    private HashMap<StringToken, Functions.FunctionDefinition> m_functions = null;
    private HashMap<StringToken, Functions.FunctionDefinition> m_functionsLocal = new HashMap<StringToken, Functions.FunctionDefinition>();
    private HashMap<StringToken, Functions.FunctionDefinition> m_functionsNeutral = new HashMap<StringToken, Functions.FunctionDefinition>();
    private HashMap<StringToken, Functions.FunctionDefinition> m_functionsOld = new HashMap<StringToken, Functions.FunctionDefinition>();
    /**
     * Alternate names are consulted by getFunction as a last fallback whatever table m_functions
     * points at.
     */
    private HashMap<StringToken, Functions.FunctionDefinition> m_functionsAlternate = new HashMap<StringToken, Functions.FunctionDefinition>();

    /**
     * Borrowed from the group at the start of a parse and released and nulled in a finally block,
     * so it is non-null only while parsing.
     */
    private StringParser m_parser;
    /**
     * Lookahead cache keyed by character offset in the current buffer; it is recreated for each
     * parse because offsets from another buffer would hit the wrong tokens.
     */
    private HashMap<Integer, Token> m_parsedTokens;
    /**
     * Supplies the list separator and decimal separator that nextToken and getExpression match
     * against.
     */
    private BasicLocaleInfo m_bli;
    /**
     * True only while parseOldStyle runs; an unknown name(args) then becomes a MacroDeclaration
     * instead of a Java member lookup.
     */
    private boolean m_conversion = false;
    /**
     * True only inside parseMacroTemplate; every name(args) then becomes a MacroDeclaration even
     * when a function of that name exists.
     */
    private boolean m_parsingMacroTemplate = false;

    /**
     * The tables are built once here; registerFunctions asserts that the group's Functions already
     * exist, so the group must create them before the Parser.
     */
    Parser(MatrixGroupImpl matrixGroup)
    {
        m_matrixGroup = matrixGroup;
        registerReservedWords();
        registerFunctions();
    }
    
    private StringToken getStringToken(String text)
    {
        // Tokens are bound to the book's group and serve as map keys, so every table lookup relies
        // on StringToken equality for that group.
        return new StringToken(m_matrixGroup.getBook().getGroup(), text);
    }

    /**
     * Each table maps a word's text to its ID, and the same IDs are used in all three, so the
     * switch in nextToken works whichever table is current.
     */
    private void registerReservedWords()
    {
        // true, false, parent, in, and, or, xor, not, like
        int[] reservedIDs = new int[] 
        {
            1073741824,
            1073741825,
            1073741826,
            1073741827,
            1073741828,
            1073741829,
            1073741830,
            1073741831,
            1073741832,
        };
        
        Resources coreResources = m_matrixGroup.getCoreResources();
        for( int reservedID : reservedIDs )
            m_reservedWordsLocal.put(getStringToken(coreResources.getString(reservedID)),  reservedID);
 
        // The neutral table reads the same IDs from a different resource set, so the same word ID
        // can be matched by its text in either the local or the neutral form.
        coreResources = getCoreResources(1415342);
        for( int reservedID : reservedIDs )
            m_reservedWordsNeutral.put(getStringToken(coreResources.getString(reservedID)), reservedID);


        // Old-style words are fixed literals used only through parseOldStyle.
        m_reservedWordsOldStyle.put(getStringToken("true"), 1073741824);
        m_reservedWordsOldStyle.put(getStringToken("false"), 1073741825);
        m_reservedWordsOldStyle.put(getStringToken("parent"), 1073741826);
        m_reservedWordsOldStyle.put(getStringToken("in"), 1073741827);
        m_reservedWordsOldStyle.put(getStringToken("and"), 1073741828);
        m_reservedWordsOldStyle.put(getStringToken("or"), 1073741829);
        m_reservedWordsOldStyle.put(getStringToken("xor"), 1073741830);
        m_reservedWordsOldStyle.put(getStringToken("not"), 1073741831);
        m_reservedWordsOldStyle.put(getStringToken("like"), 1073741832);
    }    

    private Resources getCoreResources(int nLCID)
    {
        return Resources.getResources(m_matrixGroup.getBook().getGroup(), nLCID);
    }

    /**
     * A non-deprecated definition is registered under its local and neutral names; any definition
     * with an old name or alternate names is also registered under them. Duplicates are only
     * caught by assertions; with assertions off, a later definition silently replaces the earlier
     * entry in that map.
     */
    private void registerFunctions()
    {
        assert m_matrixGroup.getFunctions() != null : "assertion: Functions should be instantiated before Parser";

        for (Iterator it = m_matrixGroup.getFunctions().getSystemFunctions(); it.hasNext(); )
        {
            Functions.FunctionDefinition definition = (Functions.FunctionDefinition) it.next();

            Object previous;

            StringToken token;

            // deprecated functions keep only their old and alternate names
            if (!definition.isDeprecated())
            {
                Resources resources = m_matrixGroup.getCoreResources();

                token = definition.getName(resources);
                previous = m_functionsLocal.put(token, definition);
                assert previous == null : "assertion: two (local) functions with same name, " + token.toString();

                resources = getCoreResources(1415342);
                token = definition.getName(resources);
                previous = m_functionsNeutral.put(token, definition);
                assert previous == null : "assertion: two (neutral) functions with same name, " + token.toString();
            }

            token = definition.getOldName();
            if (token != null)
            {
                previous = m_functionsOld.put(token, definition);
                assert previous == null : "assertion: two (old) functions with same old name, " + token.toString();
            }

            String[] names = definition.getAlternateNames();
            
            if( names != null )
            {
                for( String name : names )
                {
                    token = getStringToken(name);

                    previous = m_functionsAlternate.put( token, definition );
                    assert previous == null : "assertion: two alternate function names with same name, " + name;
                }
            }
        }
    }

    /**
     * Only the local and neutral tables are checked; old names, alternate names and macro names
     * are not counted as used here.
     */
    boolean isFunctionNameUsed(StringToken id)
    {
        return m_functionsLocal.containsKey(id) || m_functionsNeutral.containsKey(id);
    }

    /**
     * Resolution order is the current table, then the macros by tokenized shared name (first match
     * wins), then alternate names; a macro sharing a system function's current-table name is
     * therefore never returned.
     */
    private Functions.FunctionDefinition getFunction(StringToken id)
    {
        Functions.FunctionDefinition func = m_functions.get(id);

        if (func == null)
        {
            int cnt = m_matrixGroup.getMacroCount();
            for (int i=0; i<cnt; i++)
            {
                MacroImpl macro = m_matrixGroup.getMacro(i);
                if (macro.getSharedName().getTokenizedName().equals(id))
                {
                    func = macro.getMacroDefinition();
                    break;
                }
            }

            if (func == null)
            {
            	func = m_functionsAlternate.get(id);
            }
        }
        return func;
    }

    private Functions.UserFunctionDefinition createUserDefinedJavaFunction(JavaReflection.Member member)
    {
        return m_matrixGroup.getFunctions().createUserDefinedJavaFunction(member);
    }

    /**
     * Goes through the same lookup order as getFunction, so nextToken can test first and then
     * fetch the same definition.
     */
    private boolean doesFunctionExist(StringToken id)
    {
        return getFunction(id) != null;
    }

    Pattern createRegExPattern(CharBuffer cb, boolean atWildcard) throws MatrixException
    {
        m_parser = m_matrixGroup.getBook().getGroup().getStringParser(cb);

        try
        {
            m_bli = m_matrixGroup.getBook().getGroup().getBasicLocaleInfo(536870912);

            StringBuffer sb = new StringBuffer();
            char c = m_parser.getNextChar();
            while(c != '\0')
            {
                // Each wildcard branch reads the next character and continues, so it never reaches
                // the literal-escape code below.
                if (c == '?')
                {
                    sb.append('.');
                    c = m_parser.getNextChar();
                    continue;
                }
                else if (c == '*')
                {
                    sb.append(".*");
                    c = m_parser.getNextChar();
                    continue;
                }
                else if (c == '@' && atWildcard)
                {
                    sb.append("(.*)");
                    c = m_parser.getNextChar();
                    continue;
                }
                else if (c == '~')
                {
                    c = m_parser.getNextChar();
                    // After ~ only the four wildcard characters are accepted; the escaped
                    // character then falls through and is emitted as a literal rather than a
                    // wildcard.
                    if (c != '?' && c != '*' && c != '~' && c != '@')
                    {
                        throw new MatrixException(1073741900);
                    }
                }

                // every other character is matched literally as a unicode escape
                sb.append('\\');
                sb.append('u');
                String str = Integer.toHexString(c);
                sb.append("0000".substring(str.length()));
                sb.append(str);
                c = m_parser.getNextChar();
            }
            // Case-insensitive matching with Unicode case folding, so "abc" also matches "ABC".
            return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        finally
        {
            m_bli = null;
            // The borrowed parser goes back to the group even when the escape check throws.
            m_matrixGroup.getBook().getGroup().release(m_parser);
            m_parser = null;
        }
    }

    /**
     * Selects the old-style tables and enables conversion mode for one parse. The flag is reset in
     * finally, but m_reservedWords and m_functions keep pointing at the old-style tables until the
     * next entry point reassigns them.
     */
    Token.TokenList parseOldStyle(CharBuffer cb) throws MatrixException
    {
        m_reservedWords = m_reservedWordsOldStyle;
        m_functions = m_functionsOld;

        m_bli = m_matrixGroup.getBook().getGroup().getBasicLocaleInfo(536870912);

        m_conversion = true;
        try
        {
            return parse(cb);
        }
        finally
        {
            m_conversion = false;
        }
    }

    Token.MacroDeclaration parseMacroTemplate(String macroTemplate, BasicLocaleInfo bli) throws MatrixException
    {
        return parseMacroTemplate(new CharBuffer(macroTemplate), bli);
    }

    /**
     * The flag forces name(args) into a MacroDeclaration, and the whole text must yield exactly
     * one token that is one; anything else, such as two declarations or a bare number, throws.
     */
    Token.MacroDeclaration parseMacroTemplate(CharBuffer macroTemplate, BasicLocaleInfo bli) throws MatrixException
    {
        m_parsingMacroTemplate = true;
        try
        {
            Token.TokenList tokens = parse(macroTemplate, bli);
            if(tokens.size() != 1
                    || !tokens.get(0).isMacroDeclaration())
            {
                throw new MatrixException(1073741852);
            }
            return (Token.MacroDeclaration) tokens.get(0);
        }
        finally
        {
            m_parsingMacroTemplate = false;
        }
    }

    /**
     * Returns a token only when the whole input is one name with optional surrounding whitespace:
     * " abc " gives abc, while "a b" leaves text behind and gives null.
     */
    private StringToken createStringToken(StringParser stringParser)
    {
        stringParser.clipWhiteSpace();
        StringToken stringToken = stringParser.clipStringToken(s_legalStartChars, s_legalChars);
        stringParser.clipWhiteSpace();
        if(!stringParser.atEnd())
            stringToken = null;
        return stringToken;
    }

    StringToken createStringToken(String str)
    {
        // The parser is borrowed from the group and returned in finally whatever createStringToken
        // does.
        StringParser stringParser = m_matrixGroup.getBook().getGroup().getStringParser(str);
        try
        {
            return createStringToken(stringParser);
        }
        finally
        {
            m_matrixGroup.getBook().getGroup().release(stringParser);
        }
    }

    StringToken createStringToken(CharBuffer cb)
    {
        StringParser stringParser = m_matrixGroup.getBook().getGroup().getStringParser(cb);
        try
        {
            return createStringToken(stringParser);
        }
        finally
        {
            m_matrixGroup.getBook().getGroup().release(stringParser);
        }
    }


    public Token.TokenList parse(String expr, BasicLocaleInfo bli) throws MatrixException
    {
        return parse(new CharBuffer(expr), bli);
    }

    /**
     * Internal UI locales parse against the neutral tables, all others against the local ones.
     * When parsing fails while the document is being designed and the UI locale ID matches the
     * value tested, every line is turned into an error comment and the text is parsed again, so "a
     * +\nb" becomes "//??ERROR??a +\n//??ERROR??b" and is kept as two comments.
     */
    Token.TokenList parse(CharBuffer cb, BasicLocaleInfo bli) throws MatrixException
    {

        m_bli = bli;
        if (Locale.isAnyInternalLocale(m_bli.m_lcidUI))
        {
            m_functions = m_functionsNeutral;
            m_reservedWords = m_reservedWordsNeutral;
        }
        else
        {
            m_functions = m_functionsLocal;
            m_reservedWords = m_reservedWordsLocal;
        }

        try
        {
            return parse(cb);
        }
        catch (MatrixException e)
        {
            // while designing, an unparsable expression is kept as commented-out lines
            if (bli.m_lcidUI == 1073741824 && DocumentHelper.isDesigning(m_matrixGroup.getBook().getDocument()))
            {
                String str = cb.toString();
                str = str.replaceAll("\\n", "\n//??ERROR??");
                str = "//??ERROR??" + str;

                cb = new CharBuffer(str);

                Debug.logException(e, "Parse error");

                // This retry calls the private parse directly, so a second failure propagates
                // instead of looping.
                return parse(cb);
            }
            throw e;
        }
    }

    /**
     * Alternates between collecting comments and reading expressions until an expression comes
     * back empty, which happens at end of input.
     */
    private Token.TokenList parse(CharBuffer cb) throws MatrixException
    {
        m_parsedTokens = new HashMap<Integer, Token>();
        m_parser = m_matrixGroup.getBook().getGroup().getStringParser(cb);
        try
        {
            Token.TokenList list = new Token.TokenList();
            try
            {
                list.addAll(getComments());
                Token expression = getExpression();
                while (!expression.isEmpty())
                {
                    list.add(expression);
                    list.addAll(getComments());
                    expression = getExpression();
                }
                return list;
            }
            catch (MatrixException e)
            {
                // m_chars up to m_nNext is the text consumed when the error arose; for 100
                // consumed characters the message carries "..." plus the last 80.
                String expr = new String(m_parser.m_chars, 0, m_parser.m_nNext);
                if (expr.length() > 80)
                {
                    expr = "..." + expr.substring(expr.length()-80);
                }
                throw new MatrixException(e, 1073741879, expr);
            }
        }
        finally
        {
            m_matrixGroup.getBook().getGroup().release(m_parser);
            m_parser = null;
        }
    }

    private Token.TokenList getComments()
    {
        Token.TokenList comments = new Token.TokenList();
        Token.Comment comment = nextComment();
        while (comment != null)
        {
            comments.add(comment);
            comment = nextComment();
        }
        return comments;
    }

    private boolean isReservedWord(StringToken str)
    {
        return m_reservedWords.containsKey(str);
    }

    /**
     * Any run of list separators before an expression is skipped, so with ',' as separator "a, b"
     * yields two top-level expressions and "f(a,,b)" gets two arguments.
     */
    private Token getExpression() throws MatrixException
    {
        while (m_parser.clipChar(m_bli.m_ctListSeparator))
            ;
        return getBooleanExpression();
    }


    /**
     * All operators that report isBooleanOp share this lowest level and group from the left: a op1
     * b op2 c becomes op2(op1(a, b), c). A missing right operand throws.
     */
    private Token getBooleanExpression() throws MatrixException
    {
        Token token = peekToken();
        if (token.isEmpty())
            return token;
        token = getComparisonExpression();
        for (;;)
        {
            if (!peekToken().isBooleanOp())
                return token;
            Token.BooleanOp booleanOp = (Token.BooleanOp)nextToken();
            booleanOp.setLeft(token);
            token = getComparisonExpression();
            if (token.isEmpty())
                throw new MatrixException(1073741880, booleanOp.getTypeAsString());
            booleanOp.setRight(token);
            token = booleanOp;
        }
    }

    /**
     * At most one comparison is taken: in a < b < c the second < is left unconsumed, and the next
     * expression read by parse fails on it in getAtomicExpression.
     */
    private Token getComparisonExpression() throws MatrixException
    {
        Token token = peekToken();
        if (token.isEmpty())
            return token;
        token = getConcatExpression();
        if (peekToken().isComparisonOp())
        {
            Token.ComparisonOp comparisonOp = (Token.ComparisonOp) nextToken();
            comparisonOp.setLeft(token);
            token = getConcatExpression();
            if (token.isEmpty())
                throw new MatrixException(1073741881, comparisonOp.getTypeAsString());
            comparisonOp.setRight(token);
            token = comparisonOp;
        }
        return token;
    }

    /**
     * Concatenation binds tighter than comparison and groups from the left: a & b & c becomes
     * Concat(Concat(a, b), c).
     */
    private Token getConcatExpression() throws MatrixException
    {
        Token token = peekToken();
        if (token.isEmpty())
            return token;
        token = getMath1Expression();
        while (peekToken().isConcat())
        {
            Token.Concat concat = (Token.Concat)nextToken();
            concat.setLeft(token);
            token = getMath1Expression();
            if (token.isEmpty())
                throw new MatrixException(1073741882);
            concat.setRight(token);
            token = concat;
        }
        return token;
    }

    /**
     * Plus and minus group from the left, so a - b + c becomes Plus(Minus(a, b), c); operands come
     * from the multiplicative level.
     */
    private Token getMath1Expression() throws MatrixException
    {
        Token token = peekToken();
        if (token.isEmpty())
            return token;

        token = getMath2Expression();
        Token next = peekToken();
        while (next.isPlus() || next.isMinus())
        {
            Token.MathOp op = (Token.MathOp) nextToken();
            op.setLeft(token);

            token = getMath2Expression();
            if (token.isEmpty())
            {
                throw new MatrixException(1073741883, op.getTypeAsString(), op.getOpSymbol(m_matrixGroup.getCoreResources()));
            }
            op.setRight(token);
            token = op;
            next = peekToken();
        }
        return token;
    }

    /**
     * Multiply and divide bind tighter than plus and minus: a + b * c puts Multiply(b, c) as the
     * right side of Plus.
     */
    private Token getMath2Expression() throws MatrixException
    {
        Token token = peekToken();
        if (token.isEmpty())
            return token;

        token = getAtomicExpression();

        Token next = peekToken();
        while (next.isMultiply() || next.isDivide())
        {
            Token.MathOp op = (Token.MathOp) nextToken();
            op.setLeft(token);
            token = getAtomicExpression();
            if (token.isEmpty())
            {
                throw new MatrixException(1073741883, op.getTypeAsString(), op.getOpSymbol(m_matrixGroup.getCoreResources()));
            }
            op.setRight(token);
            token = op;
            next = peekToken();
        }
        return token;
    }

    /**
     * Unary plus and minus take only one atomic operand, so -a*b becomes Multiply(Negative(a), b),
     * while not takes a whole comparison, so not a = b becomes Not(Equals(a, b)).
     */
    private Token getAtomicExpression() throws MatrixException
    {
        Token token = nextToken();
        // A name followed by ':' forms a Context whose right side is another atomic term, so a:b:c
        // nests to the right as Context(a, Context(b, c)).
        if (token.isIdentifier() && peekToken().isContext())
        {
            Token.Context context = (Token.Context) nextToken();
            context.setLeft(token);
            token = getAtomicExpression();
            context.setRight(token);
            return context;
        }
        else if (token.isValue() || token.isTokenList() || token.isIdentifier() || token.isFunctionCall() || token.isMacroDeclaration())
        {
            return token;
        }
        else if (token.isContext())
        {
            // A leading ':' must be followed by a name, which becomes a report parameter.
            if (!peekToken().isIdentifier())
                throw new MatrixException(1073741901);
            return new Token.ReportParameter((Token.Identifier) nextToken());
        }
        else if (token.isLParen())
        {
            // The inner text goes through the full ladder from the top, and the matching ')' must
            // follow or parsing fails.
            Token expr = getExpression();
            if (expr.isEmpty())
                throw new MatrixException(1073741884);
            Token.SubExpression subExpression = new Token.SubExpression(expr);
            token = nextToken();
            if (!token.isRParen())
                throw new MatrixException(1073741885);
            return subExpression;
        }
        else if (token.isPlus())
        {
            Token.Positive positive = new Token.Positive();
            positive.setExpression(getAtomicExpression());
            return positive;
        }
        else if (token.isMinus())
        {
            Token.Negative negative = new Token.Negative();
            negative.setExpression(getAtomicExpression());
            return negative;
        }
        else if (token.isNot())
        {
            Token.Not not = (Token.Not)token;
            token = getComparisonExpression();
            not.setExpression(token);
            return not;
        }
        else if (token.isRParen())
        {
            throw new MatrixException(1073741886);
        }
        else if (token.isRBrace())
        {
            throw new MatrixException(1073741887);
        }
        else
        {
            throw new MatrixException(1073741888);
        }
    }

    private Name.Default createName(StringToken id)
    {
        return new Name.Default(m_matrixGroup.getBook().getGroup(), id.toString());
    }

    /**
     * Returns null when no // follows the whitespace; otherwise the text from after // up to the
     * newline becomes the comment and the parser moves to the newline.
     */
    private Token.Comment nextComment()
    {
        m_parser.clipWhiteSpace();
        if (m_parser.clipString(s_comment))
        {
            int n = m_parser.findNewLine();
            Token.Comment comment = new Token.Comment(m_parser.getString(n - m_parser.m_nNext));
            m_parser.advanceTo(n);
            return comment;
        }
        return null;
    }

    /**
     * Comments met here are skipped rather than returned, so only comments between whole
     * expressions, collected by getComments, reach the token list. Order of the checks matters:
     * '-' and '+' are matched before clipDouble, so -5 is read as Minus then Number and becomes
     * Negative in getAtomicExpression.
     */
    private Token nextToken() throws MatrixException
    {
        m_parser.clipWhiteSpace();
        while (m_parser.clipString(s_comment))
        {
            int n = m_parser.findNewLine();
            m_parser.advanceTo(n);
            m_parser.clipWhiteSpace();
        }
        if (m_parser.atEnd())
            return Token.Empty.EMPTY;

        StringToken tok = m_parser.clipStringToken(s_legalStartChars, s_legalChars);
        if (tok != null)
        {
            // A name ending in '.', such as a., is rejected before any lookup.
            if (tok.m_weights[tok.length()-1] == '.')
            {
                throw new MatrixException(1073741890, tok.toString());
            }

            // Whitespace after the name is dropped so that f (x) is still read as a call.
            m_parser.clipWhiteSpace();
            if (isReservedWord(tok))
            {
                switch(m_reservedWords.get(tok).intValue())
                {
                    case 1073741824: return Token.Boolean.TRUE;
                    case 1073741825: return Token.Boolean.FALSE;
                    case 1073741827: return new Token.In();
                    case 1073741828: return new Token.And();
                    case 1073741829: return new Token.Or();
                    case 1073741830: return new Token.Xor();
                    case 1073741831: return new Token.Not();
                    case 1073741832: return new Token.Like();
                    // parent is returned as an ordinary identifier rather than an operator token.
                    case 1073741826:
                    {
                        return new Token.Identifier(createName(tok));
                    }
                    default:
                        assert false: "assertion: unknown reserved word";
                }
            }
            else if (m_parser.clipChar((short) '('))
            {
                // Arguments are read one expression at a time until ')', and end of input before
                // ')' throws with the function's name.
                Token.TokenList args = new Token.TokenList();
                m_parser.clipWhiteSpace();
                while (!m_parser.clipChar((short) ')'))
                {
                    if (m_parser.atEnd())
                        throw new MatrixException(1073741891, tok.toString());
                    args.add(getExpression());
                    m_parser.clipWhiteSpace();
                }
                
                // Order of choice: inside a macro template every call becomes a MacroDeclaration;
                // otherwise a known function or macro gives a FunctionCall; otherwise outside
                // conversion the name is tried as a Java member; in conversion it becomes a
                // MacroDeclaration.
                if (!m_parsingMacroTemplate && doesFunctionExist(tok))
                {
                	Functions.FunctionDefinition func = getFunction(tok);
                    Token.FunctionCall fc = new Token.FunctionCall(func);
                    for (Iterator it = args.iterator(); it.hasNext(); )
                    {
                        Token arg = (Token) it.next();
                        fc.addArg(arg);
                    }
                    return fc;
                }
                else if (!m_conversion && !m_parsingMacroTemplate)
                {

                    String funcName = tok.toString();
                    
                    if (funcName.indexOf('.') >= 0)
                    {
                        return getJavaMember(tok.toString(), args);
                    }

                    // For an undotted name, any failure of the Java lookup is reported as one
                    // error naming the function.
                    try
                    {
                        return getJavaMember(tok.toString(), args);
                    }
                    catch (Exception ex)
                    {
                        throw new MatrixException(1073742033, tok.toString());
                    }
                }
                else
                {
                    return new Token.MacroDeclaration(createName(tok), args);
                }
            }

            // A bare name is first tried as a Java field path; when that lookup throws a
            // MatrixException it is treated as a plain identifier.
            try
            {
                return getJavaMember(tok.toString(), null);
            }
            catch (MatrixException ex)
            {
                return new Token.Identifier(createName(tok));
            }
        }
        else if (m_parser.clipChar((short) '['))
        {
            int nLast = m_parser.findCharBeforeNewLine((short) ']');
            if (nLast >= 0 && m_parser.findCharBeforeIndex((short) '[', nLast) < 0)
            {
                if (nLast == m_parser.m_nLength)
                    throw new MatrixException(1073741892);
                tok = getStringToken(m_parser.getString(nLast-m_parser.m_nNext, true));
                return new Token.Identifier(createName(tok));
            }
            else
                throw new MatrixException(1073741893);
        }
        else if (m_parser.clipChar((short) '*'))
        {
            return new Token.Multiply();
        }
        else if (m_parser.clipChar((short) '/'))
        {
            return new Token.Divide();
        }
        else if (m_parser.clipChar((short) '-'))
        {
            return new Token.Minus();
        }
        else if (m_parser.clipChar((short) '+'))
        {
            return new Token.Plus();
        }
        else if (m_parser.clipDouble(m_bli.m_ctDecimalSeparator))
        {
            // A '.' right after the number is rejected when the locale's decimal separator is
            // something else, since the number has stopped before it.
            if (m_parser.clipChar((short) '.') && m_bli.m_ctDecimalSeparator.m_ch != '.')
                throw new MatrixException(1073741907, Character.toString(m_bli.m_ctDecimalSeparator.m_ch));
            return Token.Number.create(m_parser.m_nDouble);
        }
        else if (m_parser.clipString(s_and))
        {
            return new Token.And();
        }
        else if (m_parser.clipChar((short) '&'))
        {
            return new Token.Concat();
        }
        else if (m_parser.clipChar((short) '"'))
        {
            CharBuffer buf = new CharBuffer();
            for(;;)
            {
                int quote = m_parser.findChar((short) '"');
                if (quote < 0)
                    throw new MatrixException(1073741896);
                else
                    buf.append(m_parser.m_chars, m_parser.m_nNext, quote-m_parser.m_nNext);

                m_parser.advanceTo(quote+1);
                if (m_parser.clipChar((short) '"'))
                    buf.append('"');
                else
                    break;
            }
            return Token.Text.create(buf);
        }
        else if (m_parser.clipChar((short) '\''))
        {
            CharBuffer buf = new CharBuffer();
            for(;;)
            {
                int quote = m_parser.findChar((short) '\'');
                if (quote < 0)
                    throw new MatrixException(1073741897);
                else
                    buf.append(m_parser.m_chars, m_parser.m_nNext, quote-m_parser.m_nNext);

                m_parser.advanceTo(quote+1);
                if (m_parser.clipChar((short) '\''))
                    buf.append('\'');
                else
                    break;
            }
            return Token.Text.create(buf);
        }
        else if (m_parser.clipChar((short) '('))
        {
            return Token.Decoration.LPAREN;
        }
        else if (m_parser.clipChar((short) ')'))
        {
            return Token.Decoration.RPAREN;
        }
        else if (m_parser.clipChar((short) '{'))
        {
            // A brace list holds expressions up to '}' and is returned as a TokenList, which
            // getAtomicExpression accepts as a term.
            Token.TokenList list = new Token.TokenList();
            m_parser.clipWhiteSpace();
            while (!m_parser.clipChar((short) '}'))
            {
                if (m_parser.atEnd())
                    throw new MatrixException(1073741898);
                list.add(getExpression());
                m_parser.clipWhiteSpace();
            }
            return list;
        }
        else if (m_parser.clipChar((short) '}'))
        {
            return Token.Decoration.RBRACE;
        }
        else if (m_parser.clipChar((short) '='))
        {
            // '=' and '==' both give Equals.
            m_parser.clipChar((short) '=');
            return new Token.Equals();
        }
        else if (m_parser.clipChar((short) '>'))
        {
            if (m_parser.clipChar((short) '='))
                return new Token.GreaterEqual();
            else
                return new Token.Greater();
        }
        else if (m_parser.clipChar((short) '<'))
        {
            // The two-character forms <> and <= are tested before falling back to a plain <.
            if (m_parser.clipChar((short) '>'))
            {
                return new Token.NotEquals();
            }
            else if (m_parser.clipChar((short) '='))
                return new Token.LesserEqual();
            else
                return new Token.Lesser();
        }
        else if (m_parser.clipString(s_notEqual))
        {
            return new Token.NotEquals();
        }
        else if (m_parser.clipChar(m_bli.m_ctListSeparator))
        {
            return Token.Decoration.SEPARATOR;
        }
        else if (m_parser.clipChar((short) ':'))
        {
            return new Token.Context();
        }
        else if (m_parser.clipString(s_or))
        {
            return new Token.Or();
        }
        else if (m_parser.clipChar((short) '.'))
        {
            // A period token is what getChainedJavaCalls looks for after a Java call.
            return Token.Decoration.PERIOD;
        }
        else 
        {
            char c = m_parser.getNextChar();
            
            // A comma used where the locale expects a different separator gets a message naming
            // both characters.
            if (c == ',' && m_bli.m_ctListSeparator.m_ch != ',')
            {
                throw new MatrixException(1073741906, Character.toString(c), Character.toString(m_bli.m_ctListSeparator.m_ch));
            }
            
            throw new MatrixException(1073741899, Character.toString(c));
        }
    }

    // looks ahead one token, caching the result by parser position
    private Token peekToken() throws MatrixException
    {
        // The offset is restored after reading, so the peeked text is read again by the next
        // nextToken call. Each precedence level peeks at the same position, and the cache avoids
        // scanning it again; a peek at name(args) still parses the arguments and may resolve Java
        // members.
        Integer key = m_parser.m_nNext;
        Token token = m_parsedTokens.get(key);
        if (token == null)
        {
            int n = m_parser.m_nNext;
            token = nextToken();
            m_parser.m_nNext = n;
            m_parsedTokens.put(key, token);
        }
        return token;
    }

    /**
     * Grows a class name one dotted segment at a time, skipping prefixes that
     * JavaReflection.isAllowed rejects or Class.forName cannot load, and stops at the first prefix
     * that loads. Remaining middle segments become chained field reads. The last segment is a
     * field when there are no args, an instance method after a field chain, a constructor when
     * nothing follows the class, or a static method otherwise. Example: java.lang.Math.max(a, b)
     * loads java.lang.Math and resolves the static max with two arguments.
     */
    private Token.FunctionCall getJavaMember(String name, Token.TokenList args) throws MatrixException 
    {
        String[] tokens = name.split("\\.");
        Token.FunctionCall call = null;
        StringBuffer className = new StringBuffer();
        int i;
        Class klass = null;
        boolean found = false;
        
        // the longest dotted prefix is not searched; the first loadable prefix that a script may
        // name is the class
        for (i=0; i<tokens.length && !found; i++)
        {
            if (i>0) {
                className.append('.');
            }
            className.append(tokens[i]);
            if (!JavaReflection.isAllowed(className.toString())) {
                continue;
            }
            try
            {            
                klass = Class.forName(className.toString());
                found = true;
            }
            catch (ClassNotFoundException ex)
            {
                continue;
            }
        }
        
        // When no prefix loads, className holds every segment, so the error names the full dotted
        // text.
        if (klass == null) {
            throw new MatrixException(1073741909, className.toString());
        }
            
        // The for loop above increments i once more after a prefix loads, so i already indexes the
        // first segment after the class name.
        for (; i<tokens.length-1; i++)
        {
            JavaReflection.Field field = JavaReflection.findField(klass, tokens[i]);
            klass = field.getType();
            Functions.UserFunctionDefinition func = createUserDefinedJavaFunction(field);
            Token.FunctionCall funcCall = new Token.FunctionCall(func);
            
            if (call == null) {
                call = funcCall;
            } else {
                call.addChainedCall(funcCall);
            }
        }
        
        Token.FunctionCall funcCall = null;
        if (args == null)
        {
            // i equal to the segment count means the whole name was a class with no member to
            // read.
            if (i >= tokens.length)
            {
                throw new MatrixException(1073741905, klass.getName());
            }
            JavaReflection.Field field = JavaReflection.findField(klass, tokens[i]);
            klass = field.getType();
            Functions.UserFunctionDefinition func = createUserDefinedJavaFunction(field);
            funcCall = new Token.FunctionCall(func);

            if (call == null) {
                call = funcCall;
            } else {
                call.addChainedCall(funcCall);
            }
        }
        else if (call != null)
        {
            JavaReflection.Member method = JavaReflection.findMethod(klass, tokens[i], args.size());
            klass = method.getType();
            Functions.UserFunctionDefinition func = createUserDefinedJavaFunction(method);
            funcCall = new Token.FunctionCall(func);
            funcCall.setArgs(args);
            call.addChainedCall(funcCall);
        }
        else
        {
            JavaReflection.Member method;
            // A call whose name ends at the class, as in java.util.ArrayList(), resolves a
            // constructor with as many parameters as arguments.
            if (i == tokens.length) {
                method = JavaReflection.findConstructor(klass, args.size());
            } else {
                method = JavaReflection.findStaticMethod(klass, tokens[i], args.size());
                klass = method.getType();
            }
            Functions.UserFunctionDefinition func = createUserDefinedJavaFunction(method);
            call = new Token.FunctionCall(func);
            call.setArgs(args);
        }
        
        // klass now holds the type of the last resolved member, so any trailing .member(...) in
        // the text is resolved against it.
        Token.FunctionCall chainedCalls = getChainedJavaCalls(klass);
        
        if (chainedCalls != null)
        {
            call.addChainedCall(chainedCalls);
        }        
        return call;
    }
    
    /**
     * Returns null unless the next token is a period; otherwise reads one member name with
     * optional arguments, resolves it on klass and recurses on the member's type. A primitive type
     * cannot have members, so a period after one throws.
     */
    private Token.FunctionCall getChainedJavaCalls(Class klass) throws MatrixException {
        Token.FunctionCall funcCall = null;
        
        if (klass == null) {
            return null;
        }
        
        if (!peekToken().isPeriod()) {
            return null;
        }
        else if (klass.isPrimitive())
        {
            throw new MatrixException(1073741904, klass.getName());
        }
        
        nextToken();
        
        StringToken funcToken = m_parser.clipStringToken(s_legalStartChars, s_legalChars);
        
        if (funcToken == null)
        {
            throw new MatrixException(1073741902);
        }
        
        if (funcToken.m_weights[funcToken.length()-1] == '.')
        {
            throw new MatrixException(1073741890, funcToken.toString());
        }
        
        Token.TokenList args = new Token.TokenList();
        boolean isFunc = false;
 
        // Whitespace before '(' is allowed, so a name followed by (args) is taken as a method and
        // a name without them as a field.
        m_parser.clipWhiteSpace();
        if (m_parser.clipChar((short) '('))
        {
            isFunc = true;
            m_parser.clipWhiteSpace();
            while (!m_parser.clipChar((short) ')'))
            {
                if (m_parser.atEnd())
                    throw new MatrixException(1073741891, funcToken.toString());
                args.add(getExpression());
                m_parser.clipWhiteSpace();
            }
        }
        
        JavaReflection.Member member;
        if (isFunc) {
            member = JavaReflection.findMethod(klass, funcToken.toString(), args.size());
        } else {
            member = JavaReflection.findField(klass, funcToken.toString());
        }
        
        Functions.UserFunctionDefinition func = createUserDefinedJavaFunction(member);
        // The rest of the chain is resolved before this link's call is built, so recursion depth
        // grows with the length of the chain.
        Token.FunctionCall chainedCalls = getChainedJavaCalls(member.getType());
        funcCall = new Token.FunctionCall(func);
        funcCall.addChainedCall(chainedCalls);
        funcCall.setArgs(args);
        
        return funcCall;
    }
}
