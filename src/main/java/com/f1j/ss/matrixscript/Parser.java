package com.f1j.ss.matrixscript;

import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Group;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class Parser
{
    // PRIVATE MEMBERS
    private final char[] /*@ non_null @*/
            m_src;
    private int m_index;
    private HashMap /*@ non_null @*/
            m_parsedTokens;
    private char m_decimalSeparator;
    private char m_listSeparator;

    // instances are only created by the static entry points
    private Parser(final String src, final char decimalSeparator, final char listSeparator)
    {
        m_decimalSeparator = decimalSeparator;
        m_listSeparator = listSeparator;
        m_src = src.toCharArray();
        m_index = 0;
        m_parsedTokens = new HashMap();
    }

    /**
     * Translates a string with wildcard characters ? and * into a case insensitive regular expression.
     *
     * Characters "~", "?", "*" and "@" can be escaped by prepending "~". If marks are allowed, an unescaped "@"
     * character marks a group in the string.
     *
     * @param str the string with the wildcard characters
     * @param allowMarks does an unescaped "@" mark a group
     * @return an expression pattern
     */
    public static Pattern createRegExPattern(String str, boolean allowMarks)
            throws MatrixScriptException
    {
        Parser parser = new Parser(str, '\u0000', '\u0000');
        StringBuffer buf = new StringBuffer();
        char ch = parser.nextChar();
        while (true) {
            if (ch == 0) {
                break;
            }

            if (ch == '?') {
                buf.append('.');
                ch = parser.nextChar();

                continue;
            }

            if (ch == '*') {
                buf.append(".*");
                ch = parser.nextChar();

                continue;
            }

            if (ch == '@' && allowMarks) {
                buf.append("(.*)");
                ch = parser.nextChar();

                continue;
            }
            
            if (ch == '~') {
                ch = parser.nextChar();
                if (ch != '?' && ch != '*' && ch != '~' && ch != '@') {
                    throw new MatrixScriptException(1073742004);
                }
            }

            buf.append("\\");
            buf.append("u");
            String hex = Integer.toHexString(ch);
            buf.append("0000".substring(hex.length()));
            buf.append(hex);

            ch = parser.nextChar();
        }

        int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

        return Pattern.compile(buf.toString(), flags);
    }

    /**
     * Parses an input string as a MatrixScript statement.
     *
     * @param src the input string
     * @param group the group object
     *
     * @return a collection of tokens
     *
     * @throws com.f1j.ss.matrixscript.MatrixScriptException any problem
     */
    public static ArrayList /*@ non_null @*/ parseStatement(final String src, final Group group) throws MatrixScriptException
    {
        BasicLocaleInfo loc = group.getBasicLocaleInfo();
        char decimalSeparator = loc.m_ctDecimalSeparator.m_ch;
        char listSeparator = loc.m_ctListSeparator.m_ch;
        Parser parser = new Parser(src, decimalSeparator, listSeparator);

        ArrayList tokens = new ArrayList();
        int startIndex = 0;

        try {
            Token token = parser.getExpression();

            while (!token.isType(0)) {
                tokens.add(token);
                token = parser.getExpression();
            }
        } catch (MatrixScriptException e) {
            String cleanSrc = new String(parser.m_src, startIndex, parser.m_index);
            final int maxLen = 80;

            if (cleanSrc.length() > maxLen) {
                cleanSrc = "..." + cleanSrc.substring(cleanSrc.length() - maxLen);
            }

            throw new MatrixScriptException(e, 1073741983,
                    cleanSrc);
        }

        return tokens;
    }

    /**
     * Is the parameter string a MatrixScript reserved word
     *
     * @param src the string to check
     *
     * @return true if the string is a reserved word
     */
    public static boolean isReservedWord(final String src)
    {
        String temp = src.toLowerCase();

        return temp.equals("true") || temp.equals("false") || temp.equals("parent") || temp.equals("in") || temp.equals("and")
               || temp.equals("or") || temp.equals("xor") || temp.equals("not") || temp.equals("like");
    }

    private Token /*@ non_null @*/ getExpression() throws MatrixScriptException
    {
        // ignore list separators, that do not indicate a new statement
        while (peekToken().isType(30)) {
            nextToken();
        }

        return getBooleanExpression();
    }

    private Token /*@ non_null @*/ getBooleanExpression() throws MatrixScriptException
    {
        Token token = peekToken();

        if (token.isType(0)) {
            return token;
        }

        Token head = token = getComparisonExpression();

        while (true) {
            token = peekToken();
            if (!token.isBooleanOp()) {
                break;
            }
            token = nextToken();
            token.addArg(head);

            head = token;
            token = getComparisonExpression();

            if (token.isType(0)) {
                throw new MatrixScriptException(1073741984,
                        head.getTypeAsString());
            }

            head.addArg(token);
        }

        return head;
    }

    private Token /*@ non_null @*/ getComparisonExpression() throws MatrixScriptException
    {
        Token token = peekToken();
        if (token.isType(0)) {
            return token;
        }

        Token head = token = getConcatExpression();

        token = peekToken();

        if (token.isComparisonOp()) {
            token = nextToken();
            token.addArg(head);

            head = token;
            token = getConcatExpression();

            if (token.isType(0)) {
                throw new MatrixScriptException(1073741985,
                        head.getTypeAsString());
            }

            head.addArg(token);
        }

        return head;
    }

    private Token /*@ non_null @*/ getConcatExpression() throws MatrixScriptException
    {
        Token token = peekToken();
        if (token.isType(0)) {
            return token;
        }

        Token head = token = getMath1Expression();

        while (true) {
            token = peekToken();
            if (!token.isType(25)) {
                break;
            }
            token = nextToken();
            token.addArg(head);

            head = token;
            token = getMath1Expression();

            if (token.isType(0)) {
                throw new MatrixScriptException(1073741986);
            }
            head.addArg(token);
        }

        return head;
    }

    private Token /*@ non_null @*/ getMath1Expression() throws MatrixScriptException
    {
        Token token = peekToken();

        if (token.isType(0)) {
            return token;
        }

        Token head = token = getMath2Expression();
        token = peekToken();

        while (true) {
            if (!token.isType(15) && !token.isType(16)) {
                break;
            }
            token = nextToken();
            token.addArg(head);

            head = token;
            token = getMath2Expression();

            if (token.isType(0)) {
                throw new MatrixScriptException(1073741987,
                        head.getTypeAsString(), head.isType(15) ? "+" : "-");
            }
            head.addArg(token);
            token = peekToken();
        }

        return head;
    }

    private Token /*@ non_null @*/ getMath2Expression() throws MatrixScriptException
    {
        Token token = peekToken();

        if (token.isType(0)) {
            return token;
        }

        Token head = token = getAtomicExpression();
        token = peekToken();

        while (true) {
            if (!token.isType(17) && !token.isType(18)) {
                break;
            }
            token = nextToken();
            token.addArg(head);

            head = token;
            token = getAtomicExpression();

            if (token.isType(0)) {
                throw new MatrixScriptException(1073741987,
                        head.getTypeAsString(), head.isType(17) ? "*" : "/");
            }
            head.addArg(token);
            token = peekToken();
        }

        return head;
    }

    private Token /*@ non_null @*/ getAtomicExpression() throws MatrixScriptException
    {
        Token token = nextToken();

        if (token.isValueType()) {
            if (token.isType(6)) {
                if (peekToken().isType(26)) //...col1:col2 ?
                {
                    Token range = nextToken();
                    range.addArg(token);
                    range.addArg(getAtomicExpression());
                    token = range;
                }
            }
        } else if (token.isType(27)) {
            token = getExpression();

            if (token.isType(0)) {
                throw new MatrixScriptException(1073741988);
            }

            if (!nextToken().isType(28)) {
                throw new MatrixScriptException(1073741989);
            }
        } else if (token.isType(15)) {
            Token unaryExpr = new Token((short) 19);

            unaryExpr.addArg(getAtomicExpression());
            token = unaryExpr;
        } else if (token.isType(16)) {
            Token unaryExpr = new Token((short) 20);

            unaryExpr.addArg(getAtomicExpression());
            token = unaryExpr;
        } else if (token.isType(24)) {
            token.addArg(getComparisonExpression());
        } else if (token.isType(28)) {
            throw new MatrixScriptException(1073741990);
        } else if (token.isType(29)) {
            throw new MatrixScriptException(1073741991);
        } else {
            throw new MatrixScriptException(1073741992);
        }

        return token;
    }

    private Token /*@ non_null @*/ nextToken() throws MatrixScriptException
    {
        char ch = nextChar();

        while (true) { //while skipping stuff

            while (Character.isWhitespace(ch)) {
                ch = nextChar();
            }

            // skip /* */ comments ?
            if ((ch == '/') && (peekChar() == '*')) {
                nextChar();
                while (ch != 0) {
                    ch = nextChar();
                    if (ch == '*' && peekChar() == '/') {
                        nextChar();
                        break;
                    }
                }
                if (ch == 0) {
                    throw new MatrixScriptException(1073741993);
                } else {
                    ch = nextChar();
                }
            } else if ((ch == '/') && (peekChar() == '/')) {
                // skip // comments ?
                while (ch != 0 && ch != 0xa) {
                    ch = nextChar();
                }
            } else {
                break;
            }
        }

        if (ch == 0x0) {
            return new Token((short) 0);
        }

        if (Character.isLetter(ch) || ch == '_') {
            StringBuffer ident = new StringBuffer();

            ident.append(ch);
            ch = peekChar();

            while (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.') {
                ch = nextChar();
                ident.append(ch);
                ch = peekChar();
            }

            String text = ident.toString();

            if (text.endsWith(".")) {
                throw new MatrixScriptException(1073741994, text);
            }

            text = text.toLowerCase();

            if (text.equals("true")) {
                return new Token(true);
            } else if (text.equals("false")) {
                return new Token(false);
            } else if (text.equals("in")) {
                return new Token((short) 13);
            } else if (text.equals("and")) {
                return new Token((short) 21);
            } else if (text.equals("or")) {
                return new Token((short) 22);
            } else if (text.equals("xor")) {
                return new Token((short) 23);
            } else if (text.equals("not")) {
                return new Token((short) 24);
            } else if (text.equals("like")) {
                return new Token((short) 14);
            }

            // a plain identifier unless an opening parenthesis follows
            if (!peekToken().isType(27)) {
                return new Token((short) 6, text);
            }

            // function call
            nextToken(); // consume peeked token

            ArrayList args = new ArrayList();

            Token head = peekToken();

            while (true) {
                if (head.isType(28) || head.isType(0)) {
                    break;
                }

                args.add(getExpression());

                head = peekToken();
            }

            head = nextToken();

            if (!head.isType(28)) {
                throw new MatrixScriptException(1073741995, text);
            }

            return new Token(text, args);
        }

        if (ch == '[') {
            StringBuffer ident = new StringBuffer();

            ch = nextChar();

            while (ch != 0) {
                if (ch == ']') {
                    if (ident.length() == 0) {
                        throw new MatrixScriptException(1073741996);
                    } else {
                        return new Token((short) 6, ident.toString().toLowerCase());
                    }
                }
                if (ch == '[') {
                    throw new MatrixScriptException(1073741997);
                }
                ident.append(ch);
                ch = nextChar();
            }

            throw new MatrixScriptException(1073741998);
        }

        if (Character.isDigit(ch) || (ch == m_decimalSeparator && Character.isDigit(peekChar()))) {
            StringBuffer digits = new StringBuffer();

            digits.append(ch);
            ch = peekChar();

            while (Character.isDigit(ch) || ch == m_decimalSeparator) {
                ch = nextChar();
                digits.append(ch);
                ch = peekChar();
            }

            String text = digits.toString();
            NumberFormat numberForm = NumberFormat.getInstance(Locale.US);

            try {
                return new Token(numberForm.parse(text.replace(m_decimalSeparator, '.')).doubleValue());
            } catch (ParseException e) {
                throw new MatrixScriptException(1073741999, text);
            }
        }

        if (ch == '*') {
            return new Token((short) 17);
        }

        if (ch == '/') {
            return new Token((short) 18);
        }

        if (ch == '-') {
            return new Token((short) 16);
        }

        if (ch == '+') {
            return new Token((short) 15);
        }

        if (ch == '&') {
            return new Token((short) 25);
        }

        if (ch == '"') {
            // slurp the string of text until the next " char
            StringBuffer text = new StringBuffer();

            ch = nextChar();

            while (ch != 0) {
                if (ch == '"') {
                    if (peekChar() == '"') // "" convert to " ?
                    {
                        nextChar(); // at next '"'
                    } else // closing '"' hit
                    {
                        return new Token(text.toString());
                    }
                }
                text.append(ch);
                ch = nextChar();
            }

            throw new MatrixScriptException(1073742000);
        }

        if (ch == 0x27) {
            // slurp the string of text until the next ' char
            StringBuffer text = new StringBuffer();

            ch = nextChar();

            while (ch != 0) {
                if (ch == 0x27) {
                    if (peekChar() == 0x27) // '' convert to ' ?
                    {
                        nextChar(); // at next '\''
                    } else // closing '\''  hit ?
                    {
                        return new Token(text.toString());
                    }
                }
                text.append(ch);
                ch = nextChar();
            }

            throw new MatrixScriptException(1073742001);
        }

        if (ch == '(') {
            return new Token((short) 27);
        }

        if (ch == ')') {
            return new Token((short) 28);
        }

        if (ch == '{') {
            ArrayList /*@ non_null @*/ list = new ArrayList();

            Token head = peekToken();

            while (true) {
                if (head.isType(29) || head.isType(0)) {
                    break;
                }

                list.add(getExpression());

                head = peekToken();
            }

            if (!nextToken().isType(29)) {
                throw new MatrixScriptException(1073742002);
            }

            return new Token(list);
        }

        if (ch == '}') {
            return new Token((short) 29);
        }

        if (ch == '=') {
            if (peekChar() == '=') {
                nextChar();
            }

            return new Token((short) 7);
        }

        if (ch == '>') {
            if (peekChar() == '=') {
                nextChar();

                return new Token((short) 12);
            }

            return new Token((short) 9);
        }

        if (ch == '<') {
            char follChar = peekChar();

            if (follChar == '>') {
                nextChar();

                return new Token((short) 8);
            } else if (follChar == '=') {
                nextChar();

                return new Token((short) 11);
            }

            return new Token((short) 10);
        }

        if (ch == '!') {
            if (peekChar() == '=') {
                nextChar();

                return new Token((short) 8);
            }
        }

        if (ch == m_listSeparator) {
            return new Token((short) 30);
        }

        if (ch == ':') {
            return new Token((short) 26);
        }

        throw new MatrixScriptException(1073742003, Character.toString(ch));
    }

    private Token /*@ non_null @*/ peekToken() throws MatrixScriptException
    {
        // tokens are cached by their start position
        Integer key = new Integer(m_index);
        Token token = (Token) m_parsedTokens.get(key);
        if (token == null) {
            int indexBak = m_index;
            token = nextToken();
            m_index = indexBak;
            m_parsedTokens.put(key, token);
        }
        return token;
    }

    private char nextChar()
    {
        if (m_index >= m_src.length) {
            return 0;
        }

        return m_src[m_index++];
    }

    private char peekChar()
    {
        if (m_index >= m_src.length) {
            return 0;
        }

        return m_src[m_index];
    }
}
