package com.f1j.ss.matrixscript;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Token
 *
 * A token is created by the MatrixScript parser which is used to build
 * the intermediate tree. The template classes uses the tokens to filter
 * a DataTable and calculate values.
 *
 */
public class Token
    implements Comparable {

    /**
     * Token
     *
     * Initializes an empty token.
     */
    public Token() {
    }

    /**
     * Token
     *
     * The magic constructor for use with operators and keywords. It can also
     * be used for text and context tokens
     *
     * @param type The type of token to create.
     * @param value The text value for text tokens.
     */
    public Token(short type, Object value) {

        // A function keeps its name as the value and starts with an empty argument list. A list
        // token uses the value itself as its list, or an empty list when the value is null, and
        // has no value. Other tokens get a small list
        // for operands.
        m_type = type;

        if (type == FUNCTION) { // Function tokens store the function name
            m_value  = value;
            m_list   = new ArrayList();
        } else if (type == LIST) { // List tokens store a list of tokens
            m_list = (value != null) ? (ArrayList) value : new ArrayList();
        } else { // Other tokens only store a value
            m_value  = value;
            m_list   = new ArrayList(2);
        }
    }

    /**
     * Token
     *
     * Creates a simple initialized token from the specified type.
     *
     * @param type The type of token to create.
     */
    public Token(short type) {
        this(type, null);
    }

    /**
     * Token
     *
     * Creates a new text token.
     *
     * @param text The text that the token will represent.
     */
    public Token(String text) {
        // Text, number and boolean tokens leave the child list null, so addArg cannot be used on
        // them and getList returns null.
        m_type = TEXT;
        m_value = text;
    }

    /**
     * Token
     *
     * Creates a new numeric token
     *
     * @param num The corresponding double value of the token
     */
    public Token(Double num) {
        m_type = NUMBER;
        m_value = num;
    }

    /**
     * Token
     *
     * Creates a numeric token.
     *
     * @param num The double value of the numeric token.
     */
    public Token(double num) {
        m_type = NUMBER;
        // All numbers are held as Double, because compareTo and Row's values depend on that type.
        m_value = new Double(num);
    }

    /**
     * Token
     *
     * Creates a numeric token.
     *
     * @param num The integer value of the numeric token.
     */
    public Token(int num) {
        m_type = NUMBER;
        m_value = new Double(num);
    }

    /**
     * Token
     *
     * Creates a new boolean token
     *
     * @param val The corresponding boolean value of the token
     */
    public Token(Boolean val) {
        m_type = BOOLEAN;
        m_value = val;
    }

    /**
     * Token
     *
     * Creates a token from a boolean value.
     *
     * @param val The corresponding boolean value of the token
     */
    public Token(boolean val) {
        m_type = BOOLEAN;
        m_value = Boolean.valueOf(val);
    }

    /**
     * Token
     *
     * Constructor for list tokens
     *
     * @param list A list of tokens
     */
    public Token(ArrayList list) {

        m_type = LIST;
        m_list = list;
    }

    /**
     * Token
     *
     * Creates a function token and assigns the specified arguments
     *
     * @param fname The name of the function
     * @param args A list of arguments to this function
     */
    public Token(String fname, ArrayList args) {

        m_type  = FUNCTION;
        m_value = fname;
        // The argument list is stored as given, so later changes by the caller show in the token.
        m_list  = args;
    }

    /**
     * copy
     *
     * Creates a copy of this token and all its children. The type, value
     * and null flag are copied and the child list is copied deeply.
     *
     * @return A copy of this token.
     */
    public Token copy() {
        // The value object is shared with the copy. Only the child list is rebuilt, and every
        // child must be a Token. A null list stays null.
        Token token = new Token();

        token.m_type = m_type;
        token.m_value = m_value;
        token.m_nullValue = m_nullValue;

        if (m_list != null) {
            int size = m_list.size();

            token.m_list = new ArrayList(size);

            for (Iterator it = m_list.iterator(); it.hasNext();) {
                Token child = ((Token) it.next()).copy();
                token.m_list.add(child);
            }
        }
        return token;
    }

    /**
     * getType
     *
     * Returns the token's type.
     *
     * @return Returns the token's type.
     */
    public short getType() {
        return m_type;
    }

    /**
     * isType
     *
     * Returns true if the token has the specified type
     *
     * @return boolean
     */
    public boolean isType(int type) {
        return (type == m_type);
    }

    /**
     * isSameType
     *
     * Returns true if the specified token is of the same type as this token.
     *
     * @return boolean
     */
    public boolean isSameType(Token t) {
        return t.isType(m_type);
    }

    /**
     * getValue
     *
     * Returns the value of this token.
     *
     * @return Returns the value of this token.
     */
    public Object getValue() {
        return m_value;
    }

    /**
     * addArg
     *
     *  Adds a new argument to this token. The method is only useful
     *  on function tokens.
     */
    public void addArg(Token token) {
        // The token must have been created with a list, for example as a function, operator or
        // list token.
        m_list.add(token);
    }

    /**
     * getArg
     *
     * Returns the argument with the index.
     *
     * @return Token
     */
    public Token getArg(int pos) {
        return (Token) m_list.get(pos);
    }

    /**
     * getList
     *
     * Returns the list that this token contains
     *
     * @return ArrayList with child nodes
     */
    public ArrayList getList() {
        // The live list is returned, so changes to it alter this token.
        return (m_list);
    }

    /**
     * setNull
     *
     * Sets this as null if the specified value is true.
     *
     * @param nullValue
     */
    public void setNull(boolean nullValue) {
        // The flag is independent of the value. Null placeholders keep a typed value so they can
        // still be compared and printed.
        m_nullValue = nullValue;
    }

    /**
     * isNull
     *
     * Returns true if this is a null token
     *
     * @return boolean
     */
    public boolean isNull() {
        return (m_nullValue);
    }

    /**
     * isValueType
     *
     * Returns true if the type of this token is used to represent a constant
     * value.
     *
     * @return boolean
     */
    public boolean isValueType() {

        // These are operand types: values, lists, calls and identifiers, as opposed to operators
        // and punctuation.
        switch (m_type) {
            case NUMBER  :
            case BOOLEAN :
            case TEXT    :
            case LIST    :
            case FUNCTION    :
            case IDENTIFIER  : {
                return (true);
            }
        }
        return (false);
    }

    /**
     * isMathOp
     *
     * Returns true if the type of this token is a mathematical operator.
     *
     * @return boolean
     */
    public boolean isMathOp() {

        switch (m_type) {
            case PLUS     :
            case MINUS    :
            case DIVIDE   :
            case MULTIPLY : {
                return (true);
            }
        }
        return (false);
    }

    /**
     * isUnaryOp
     *
     * Returns trus if this is a unary operator
     *
     * @return boolean
     */
    public boolean isUnaryOp() {
        return ((m_type == POSITIVE) || (m_type == NEGATIVE) || (m_type == NOT));
    }

    /**
     * isBinaryOp
     *
     * Returns true if this is a binary operator.
     *
     * @return boolean
     */
    public boolean isBinaryOp() {
        // The comparison, concatenation, math and context-separator operators, plus AND, OR and
        // XOR, count as binary. The unary signs do not.
        return ((isComparisonOp()) || (m_type == CONCAT) || (isMathOp()) || (m_type == CONTEXT) || ((isBooleanOp()) && (!(m_type == NOT))));
    }

    /**
     * isComparisonOp
     *
     * Returns true if this is a comparison operator.
     *
     * @return boolean
     */
    public boolean isComparisonOp() {

        switch (m_type) {
            case EQUALS       :
            case NOTEQUALS    :
            case GREATER      :
            case GREATEREQUAL :
            case LESSER       :
            case LESSEREQUAL  :
            // IN and LIKE are classed as comparisons along with the relational operators.
            case IN           :
            case LIKE         : {
                return (true);
            }
        }
        return (false);
    }

    /**
     * isBooleanOp
     *
     * Returns truw if this is a boolean (logical) operator
     *
     * @return boolean
     */
    public boolean isBooleanOp() {
        return ((m_type == AND) || (m_type == OR) || (m_type == XOR));
    }

    /**
     * getTypeAsString
     *
     * Returns the type of this token as a string.
     */
    public String getTypeAsString() {

        String type = null;
        // Every constant from 0 to 30 has a case. A type outside that range yields null, so a new
        // constant needs its own case here.
        switch (m_type) {
            case EMPTY      :
                type = "EMPTY";
                break;
            case NUMBER      : {
                type = "NUMBER";
                break;
            }
            case TEXT        : {
                type = "TEXT";
                break;
            }
            case BOOLEAN     : {
                type = "BOOLEAN";
                break;
            }
            case FUNCTION    : {
                type = "FUNCTION";
                break;
            }
            case IDENTIFIER  : {
                type = "IDENTIFIER";
                break;
            }
            case LIST        : {
                type = "LIST";
                break;
            }
            case EQUALS      : {
                type = "EQUALS";
                break;
            }
            case NOTEQUALS   : {
                type = "NOTEQUALS";
                break;
            }
            case GREATER     : {
                type = "GREATER";
                break;
            }
            case GREATEREQUAL: {
                type = "GREATEREQUAL";
                break;
            }
            case LESSER      : {
                type = "LESSER";
                break;
            }
            case LESSEREQUAL : {
                type = "LESSEREQUAL";
                break;
            }
            case IN          : {
                type = "IN";
                break;
            }
            case LIKE        : {
                type = "LIKE";
                break;
            }
            case CONCAT      : {
                type = "CONCAT";
                break;
            }
            case PLUS        : {
                type = "PLUS";
                break;
            }
            case MINUS       : {
                type = "MINUS";
                break;
            }
            case MULTIPLY    : {
                type = "MULTIPLY";
                break;
            }
            case DIVIDE      : {
                type = "DIVIDE";
                break;
            }
            case POSITIVE    : {
                type = "POSITIVE";
                break;
            }
            case NEGATIVE    : {
                type = "NEGATIVE";
                break;
            }
            case AND         : {
                type = "AND";
                break;
            }
            case OR          : {
                type = "OR";
                break;
            }
            case XOR         : {
                type = "XOR";
                break;
            }
            case CONTEXT     : {
                type = "CONTEXT";
                break;
            }
            case NOT         : {
                type = "NOT";
                break;
            }
            case LPAREN      : {
                type = "LPAREN";
                break;
            }
            case RPAREN      : {
                type = "RPAREN";
                break;
            }
            case RBRACE      : {
                type = "RBRACE";
                break;
            }
            case COMMA       : {
                type = "COMMA";
                break;
            }
        } // End switch( m_type )
        return type;
    }

    /**
     * toString
     *
     * Returns a string representation of this token and any of its children.
     *
     * @return String
     */
    public String toString() {

        String result = getTypeAsString();
        if ((m_list != null) && (m_list.size() > 0)) {
            result += "[";
            for (int i = 0; i < m_list.size(); i++) {
                Token tt = (Token) m_list.get(i);
                if (i != 0)
                    result += ",";
                result += tt;
            }
            result += "]";
        }
        // For example, a SUM function with arguments 1 and 2 prints as
        // "FUNCTION[NUMBER(1.0),NUMBER(2.0)](SUM)".
        if (m_value != null)
            result = result + "(" + m_value.toString() + ")";
        return (result);
    }

    /**
     * hashCode
     *
     * Need to override this when you also override equals.
     *
     * @return int
     */
    public int hashCode() {
        // This is the sum of the same fields that equals compares, so equal tokens hash alike.
        int hc = m_type;
        if (m_value != null)
            hc += m_value.hashCode();
        if (m_list != null)
            hc += m_list.hashCode();
        return (hc);
    }

    public boolean equals(Object o) {
        // The argument must be a Token. The null flag is not compared, so a null text placeholder
        // equals a real empty text token.
        Token t = (Token) o;
        if (m_type != t.m_type)
            return (false);
        boolean result = true;
        if (m_value != null)
            result &= (m_value.equals(t.m_value));
        else
            result &= (t.m_value == null);
        if (m_list != null)
            result &= (m_list.equals(t.m_list));
        return (result);
    }

    /**
     * compareTo
     *
     * Only text, number and boolean tokens of the same type can be compared.
     * Booleans are ordered false < true. String values are sorted
     * alphabetically. Empty strings are equal to an empty string and less
     * than all other strings.
     *
     *   Token     |   This    |  Other    | Result
     * ------------+-----------+-----------+-------
     *  Type       | Token     | Token     |
     * ------------+-----------+-----------+-------
     *  Different  | any       | any       | ClassCastException
     *  String     | smaller   | larger    | This < Other
     *  String     | identical | identical | This = Other
     *  String     | larger    | smaller   | This > Other
     *  Boolean    | false     | true      | This < Other
     *  Boolean    | identical | identical | This = Other
     *  Boolean    | true      | false     | This > Other
     *  Number     | smaller   | larger    | This < Other
     *  Number     | identical | identical | This = Other
     *  Number     | larger    | smaller   | This > Other
     *
     * @param obj The other token to compare with
     * @return The result of the comparison as specified above.
     * @throws ClassCastException If the tokens being compared are not of the
     *          same type or can not be compared.
     */
    public int compareTo(Object obj)
        throws ClassCastException {

        Token t = (Token) obj;

        // Only tokens of the same type can be compared
        if (!isSameType(t)) {
            throw new ClassCastException(
                "Can not compare "
                    + getTypeAsString()
                    + " to "
                    + t.getTypeAsString());
        }
        // Perform the compare
        int result;
        // Text is ordered by String.compareTo, which is case-sensitive code-unit order, so "Z"
        // sorts before "a". Numbers follow Double.compareTo, where NaN is greater than every other
        // value. The null flag is ignored, so null placeholders compare as "", 0 or false.
        if (m_type == TEXT) {
            String ls = (String) m_value;
            result = ls.compareTo((String) t.m_value);
        } else if (m_type == NUMBER) {
            Double ld = (Double) m_value;
            result = ld.compareTo((Double) t.m_value);
        } else if (m_type == BOOLEAN) {
            boolean first =  ((Boolean) m_value).booleanValue();
            if (first == ((Boolean) t.m_value).booleanValue()) {
                result = 0;
            } else if (first) {
                result = 1;
            } else {
                result = -1;
            }
        } else {
            throw new ClassCastException(
                "The type " + getTypeAsString() + " is not comparable");
        }

        return result;
    }

    /**
     * This is the default type: a token from the no-arg constructor stays EMPTY until its type is
     * set.
     */
    public static final short EMPTY          = 0;
    // template tokens
    public static final short LIST           = 1; // list of tokens
    public static final short TEXT           = 2; // constant text value token
    public static final short NUMBER         = 3; // numeric token (double)
    public static final short BOOLEAN        = 4; // boolean token (true/false)
    public static final short FUNCTION       = 5; // function token
    public static final short IDENTIFIER     = 6; // column/section identifier token

    // Shared tokens
    public static final short EQUALS         = 7; // comparison operator =
    public static final short NOTEQUALS      = 8; // comparison operator <>
    public static final short GREATER        = 9; // comparison operator >
    public static final short LESSER         = 10; // comparison operator <
    public static final short LESSEREQUAL    = 11; // comparison operator <=
    public static final short GREATEREQUAL   = 12; // comparison operator >=
    public static final short IN             = 13; // comparison operator IN()
    public static final short LIKE           = 14; // comparison operator LIKE
    public static final short PLUS           = 15; // binary mathematical operator
    public static final short MINUS          = 16; // binary mathematical operator
    public static final short MULTIPLY       = 17; // binary mathematical operator
    public static final short DIVIDE         = 18; // binary mathematical operator
    public static final short POSITIVE       = 19; // unary mathematical operator
    public static final short NEGATIVE       = 20; // unary mathematical operator
    public static final short AND            = 21; // binary boolean operator
    public static final short OR             = 22; // binary boolean operator
    public static final short XOR            = 23; // binary boolean operator
    public static final short NOT            = 24; // unary boolean operator
    public static final short CONCAT         = 25; // binary concatenation operator
    public static final short CONTEXT        = 26; // binary (context separator) operator
    public static final short LPAREN         = 27; // left parenthesis
    public static final short RPAREN         = 28; // right parenthesis
    public static final short RBRACE         = 29; // right brace
    public static final short COMMA          = 30; // comma

    private short m_type; // The token's type
    private Object m_value; // The object that this token represents
    private ArrayList m_list; // The list of child nodes or arguments
    /**
     * The flag defaults to false, so tokens are non-null unless setNull(true) is called.
     */
    private boolean m_nullValue; // True if this is a null token
}
