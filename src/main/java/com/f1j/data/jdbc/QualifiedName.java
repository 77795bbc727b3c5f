/*
 * Holds a four-part database name (catalog, schema, table, column) and converts it to and from
 * text. The table part is a NameSpace.Name found in or copied through a namespace; the other parts
 * are plain strings. toString joins the present parts with dots and drives equals, hashCode and
 * compareTo. getStoredName builds a form separated and escaped with '!'. The static parseNames
 * splits a dotted, possibly quoted name into the four parts, using findIndexOf to skip separators
 * inside quotes and stripQuotes to remove enclosing quotes.
 */
package com.f1j.data.jdbc;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;

import java.io.Serializable;

public class QualifiedName extends SharedObj implements Serializable, Comparable
{
    public static final char DISPLAY_SEPARATOR = '.';
    /**
     * Used only by getStoredName; appendEscapedName applies the escaping rule.
     */
    protected static final char INTERNAL_SEPARATOR = '!';
    protected static final char INTERNAL_ESCAPE = '?';
    protected static final String DOUBLE_QUOTE_STRING = "\"";
    protected static final char DOUBLE_QUOTE_CHAR = '"';

    private final String m_strCatalog;
    private final String m_strSchema;
    private final NameSpace.Name m_table;
    private final String m_strColumn;

    /**
     * Slot order of the array that parseNames returns and that the String[] constructor reads.
     */
    private static final int kCatalogIndex = 0;
    private static final int kSchemaIndex = 1;
    private static final int kTableIndex = 2;
    private static final int kColumnIndex = 3;

    /**
     * Copy constructor for the SharedObj copy mechanism. The strings are reused as they are, while
     * the table reference goes through Helpers.getDstCopy with the same copier.
     */
    protected QualifiedName(QualifiedName theObj, CopyInfo theCopier)
    {
        super(theObj, theCopier);

        m_strCatalog = theObj.m_strCatalog;
        m_strSchema  = theObj.m_strSchema;

        m_table = Helpers.getDstCopy(theObj.m_table, theCopier);
        m_strColumn = theObj.m_strColumn;
    }

    public QualifiedName(String strCatalog, String strSchema, NameSpace.Name table, String strColumn)
    {
        m_strCatalog = strCatalog;
        m_strSchema  = strSchema;
        m_table = table;
        m_strColumn = strColumn;
    }

    /**
     * A null or empty table name leaves the table null. Otherwise the table is whatever ns.find
     * returns for it.
     */
    public QualifiedName(String strCatalog, String strSchema, String strTable, String strColumn, NameSpace ns)
    {
        m_strCatalog = strCatalog;
        m_strSchema  = strSchema;
        m_strColumn = strColumn;
        m_table = StringHelpers.isNullOrEmpty(strTable) ? null : ns.find(strTable);
    }

    /**
     * Builds a name with the same catalog, schema and table object, but a different column.
     */
    protected QualifiedName(QualifiedName theObj, String strColumn)
    {
        this(theObj.getCatalog(), theObj.getSchema(), theObj.m_table, strColumn);
    }

    /**
     * Expects at least four entries in the slot order of kCatalogIndex through kColumnIndex, as
     * parseNames produces.
     */
    protected QualifiedName(String[] strNames, NameSpace ns)
    {
        this(strNames[kCatalogIndex], strNames[kSchemaIndex], strNames[kTableIndex], strNames[kColumnIndex], ns);
    }

    public Mutable sharedNewInstance(CopyInfo theCopier)
    {
        return new QualifiedName(this, theCopier);
    }

    /**
     * Only delegates. All four fields are final and are set by the copy constructor that
     * sharedNewInstance calls.
     */
    public void sharedCopy(Const theSrcObj, CopyInfo theCopier)
    {
        super.sharedCopy(theSrcObj, theCopier);
    }

    /**
     * Two distinct QualifiedName objects are equal when their full toString forms match exactly,
     * including case. Any other type compares unequal.
     */
    public boolean equals(Const theObj)
    {
        boolean bEqual = (this == theObj);

        if (bEqual == false)
        {
            if (theObj instanceof QualifiedName)
                bEqual = toString().equals(theObj.toString());
            else
                bEqual = false;
        }

        return bEqual;
    }

    /**
     * Orders by the full dotted string, ignoring case, so "Dbo.T" and "dbo.t" compare as 0. A
     * non-QualifiedName argument fails the cast when assertions are off.
     */
    public int compareTo(Object theObj)
    {
        assert theObj instanceof QualifiedName : "Passed in a non-Qualified Name to Qualified Name compare method";
        QualifiedName theOtherName = (QualifiedName)theObj;

        return toString().compareToIgnoreCase(theOtherName.toString());
    }

    /**
     * Derived from the same string equals compares, so equal names always hash alike.
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        return toString(true, true, true, true);
    }

    /**
     * Joins the included, non-empty parts with '.', leaving out absent parts entirely. Example:
     * catalog null, schema "dbo", table "T", column "c" gives "dbo.T.c".
     */
    public String toString(boolean bIncludeCatalog, boolean bIncludeSchema, boolean bIncludeTable, boolean bIncludeColumn)
    {
        StringBuffer buff = new StringBuffer();

        boolean bNeedSep = false;
        if (bIncludeCatalog && StringHelpers.isNotNullOrEmpty(m_strCatalog))
        {
            buff.append(m_strCatalog);
            bNeedSep = true;
        }

        if (bIncludeSchema && StringHelpers.isNotNullOrEmpty(m_strSchema))
        {
            if (bNeedSep)
                buff.append(DISPLAY_SEPARATOR);
            else
                bNeedSep = true;

            buff.append(m_strSchema);
        }

        if (bIncludeTable && m_table != null)
        {
            if (bNeedSep)
                buff.append(DISPLAY_SEPARATOR);
            else
                bNeedSep = true;

            buff.append(getTable());
        }

        // The column is the last part, so bNeedSep no longer needs to be set.
        if (bIncludeColumn && StringHelpers.isNotNullOrEmpty(m_strColumn))
        {
            if (bNeedSep)
                buff.append(DISPLAY_SEPARATOR);

            buff.append(m_strColumn);
        }

        return buff.toString();
    }

    public String getCatalog()
    {
        return m_strCatalog;
    }

    public String getSchema()
    {
        return m_strSchema;
    }

    /**
     * Returns an empty string, not null, when there is no table, so callers can append it
     * directly.
     */
    public String getTable()
    {
        return (m_table == null) ? "" : m_table.getName();
    }

    public String getColumn()
    {
        return m_strColumn;
    }

    /**
     * True only when all four parts are absent or empty.
     */
    public boolean isEmpty()
    {
        return StringHelpers.isNullOrEmpty(m_strColumn) && (m_table == null) && StringHelpers.isNullOrEmpty(m_strSchema) && StringHelpers.isNullOrEmpty(m_strCatalog);
    }

    /**
     * Example: catalog null, schema "a!b", table "T", column null gives "a!!b!T". Empty parts are
     * skipped and leave no separator.
     */
    public String getStoredName()
    {
        StringBuffer buff = new StringBuffer();
        appendEscapedName(buff, m_strCatalog);
        appendEscapedName(buff, m_strSchema);
        appendEscapedName(buff, getTable());
        appendEscapedName(buff, m_strColumn);
        return buff.toString();
    }

    /**
     * Doubles every '!' inside a name. Before each non-first part it writes '!', plus '?' when
     * that part starts with '!' or '?'.
     */
    private static void appendEscapedName(StringBuffer buff, String strName)
    {
        if (!StringHelpers.isNullOrEmpty(strName))
        {
            int iLen = strName.length();

            if (buff.length() > 0)
            {
                buff.append(INTERNAL_SEPARATOR);
                if (strName.charAt(0) == INTERNAL_SEPARATOR || strName.charAt(0) == INTERNAL_ESCAPE)
                    buff.append(INTERNAL_ESCAPE);
            }

            for (int i = 0; i < iLen; ++i)
            {
                char c = strName.charAt(i);

                if (c == INTERNAL_SEPARATOR)
                    buff.append(INTERNAL_SEPARATOR);

                buff.append(c);
            }
        }
    }

    private static void swap(String[] strArray, int i, int j)
    {
        String strTemp = strArray[i];
        strArray[i] = strArray[j];
        strArray[j] = strTemp;
    }

    /**
     * Returns four slots, with unknown leading parts left null. Empty input leaves all four null.
     */
    protected static String[] parseNames(String strFullName, String strQuoteStart, String strQuoteEnd)
    {
        String[] result = new String [4];
        if (!StringHelpers.isNullOrEmpty(strFullName, true))
        {
            int iKnownPieces = 0;
            int iStart = 0;
            int iEnd = findIndexOf(strFullName, DISPLAY_SEPARATOR, strQuoteStart, strQuoteEnd);
            // At most three separators are used. In "a.b.c.d.e" the last piece is "d.e", dots
            // included.
            while (iEnd >= 0 && iKnownPieces < 3)
            {
                String strTempSubStr = strFullName.substring(iStart, iEnd);
                strTempSubStr = stripQuotes(strTempSubStr, strQuoteStart, strQuoteEnd);

                result[iKnownPieces++] = strTempSubStr;
                iStart = iEnd + 1;
                iEnd = findIndexOf(strFullName, DISPLAY_SEPARATOR, strQuoteStart, strQuoteEnd, iStart);
            }

            //first catch everything to the end
            String strTempSubStr = strFullName.substring(iStart);
            strTempSubStr = stripQuotes(strTempSubStr, strQuoteStart, strQuoteEnd);

            result[iKnownPieces++] = strTempSubStr;

            // right-justify the name pieces
            if (iKnownPieces < result.length)
            {
                // Example: "s.t.c" gives [s, t, c, null]. With a gap of 1, the swaps from the end
                // move it to [null, s, t, c], so a single name such as "emp" lands in the column
                // slot.
                int iGap = result.length - iKnownPieces;
                for (int i = iKnownPieces - 1; i >= 0; --i)
                    swap(result, i, i + iGap);
            }
        }

        return result;
    }

    /**
     * These accessors each reparse the whole name. Because pieces are right-justified,
     * getTableName("emp") returns null and getColumnName("emp") returns "emp".
     */
    public static String getCatalogName(String strFullName, String strQuoteStart, String strQuoteEnd)
    {
        return parseNames(strFullName, strQuoteStart, strQuoteEnd)[kCatalogIndex];
    }

    public static String getSchemaName(String strFullName, String strQuoteStart, String strQuoteEnd)
    {
        return parseNames(strFullName, strQuoteStart, strQuoteEnd)[kSchemaIndex];
    }

    public static String getTableName(String strFullName, String strQuoteStart, String strQuoteEnd)
    {
        return parseNames(strFullName, strQuoteStart, strQuoteEnd)[kTableIndex];
    }

    public static String getColumnName(String strFullName, String strQuoteStart, String strQuoteEnd)
    {
        return parseNames(strFullName, strQuoteStart, strQuoteEnd)[kColumnIndex];
    }

    /**
     * Routes any Const to equals(Const), which then requires a QualifiedName. Every other object
     * is unequal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Const)
            return equals((Const)obj);
        else
            return false;
    }

    private static final int FIND_STATE_SCAN = 0;
    private static final int FIND_STATE_INQUOTE = 1;

    private static int findIndexOf(String strParse, char cFind, String strQuoteStart, String strQuoteEnd)
    {
        return findIndexOf(strParse, cFind, strQuoteStart, strQuoteEnd, 0);
    }

    /**
     * Scans from iOffset with two states. While scanning, cFind returns its index; the custom
     * start quote, when both quote strings are non-empty, or a bare double quote switches to
     * in-quote until the matching end string appears. Example: in "\"a.b\".c" the dot at 2 is
     * skipped and 5 is returned; -1 means not found.
     */
    private static int findIndexOf(String strParse, char cFind, String strQuoteStart, String strQuoteEnd, int iOffset)
    {
        final int iLen = strParse.length();
        int iState = FIND_STATE_SCAN;
        String strQuoteEndCurrent = null;
        int iFoundIndex = -1;

        for (int i = iOffset; i < iLen && iFoundIndex == -1; ++i)
        {
            char cTest = strParse.charAt(i);

            switch (iState)
            {
                case FIND_STATE_SCAN:
                {
                    if (cTest == cFind)
                    {
                        iFoundIndex = i;
                    }
                    else if (StringHelpers.isNotNullOrEmpty(strQuoteStart) && StringHelpers.isNotNullOrEmpty(strQuoteEnd)
                             && strQuoteStart.regionMatches(0, strParse, i, strQuoteStart.length()))
                    {
                        iState = FIND_STATE_INQUOTE;
                        strQuoteEndCurrent = strQuoteEnd;
                    }
                    else if (cTest == DOUBLE_QUOTE_CHAR)
                    {
                        // plain double quotes are always recognised as quoting
                        iState = FIND_STATE_INQUOTE;
                        strQuoteEndCurrent = DOUBLE_QUOTE_STRING;
                    }
                    break;
                }
                case FIND_STATE_INQUOTE:
                {
                    if (strQuoteEndCurrent.regionMatches(0, strParse, i, strQuoteEndCurrent.length()))
                    {
                        iState = FIND_STATE_SCAN;
                        strQuoteEndCurrent = null;
                    }
                    break;
                }
            }
        }

        return iFoundIndex;
    }

    /**
     * Names shorter than three characters come back unchanged, so two bare double quotes stay as
     * they are. Otherwise the custom quotes are stripped when they wrap the name.
     */
    private static String stripQuotes(String strName, String strQuoteStart, String strQuoteEnd)
    {
        if (strName != null && strName.length() >= 3)
        {
            if (strQuoteStart != null && strQuoteEnd != null && strName.startsWith(strQuoteStart) && strName.endsWith(strQuoteEnd))
                strName = strName.substring(strQuoteStart.length(), strName.length() - strQuoteEnd.length());
            else if (!DOUBLE_QUOTE_STRING.equals(strQuoteStart) || !DOUBLE_QUOTE_STRING.equals(strQuoteEnd))
                return stripQuotes(strName, DOUBLE_QUOTE_STRING, DOUBLE_QUOTE_STRING);
        }

        return strName;
    }

    public static final String ALL_COLUMNS = "*";
}
