package com.f1j.util;

/**
 * A number format, such as 0.00 or mm/dd/yyyy: up to four sections separated by the locale's
 * section separator, each a SingleFormat. Without conditions the first section is for positive
 * numbers, the second for negative ones, the third for zero and a text section for text; with
 * conditions the first section whose condition a number meets is used.
 *
 * A format that cannot be parsed keeps its text in m_cbBadFormat, which is written back as it
 * was; it formats values as General. The standard formats carry their standard id.
 */
public class ValueFormat extends ShareableSetElement<ValueFormat>
{
    private static final int kMaxSections = 4;

    /** the file locale, in which the General format is read */
    private static final int kFileLocale = 1610612736;

    private SingleFormat[] m_sections = new SingleFormat[0];
    /** the standard id, or -1 */
    private final int m_nStandardIndex;
    private final boolean m_bHidden;
    private boolean m_bCustom;

    /** whether a standard format that holds no currency symbol still counts as a currency one */
    public boolean m_bAssumeCurrencyType;
    /** the text of a format that could not be parsed, or null */
    public CharBuffer m_cbBadFormat;

    public ValueFormat()
    {
        this(-1, false);
    }

    /**
     * A standard format, with its standard id and whether it is hidden from the user.
     */
    public ValueFormat(int nStandardIndex, boolean bHidden)
    {
        m_nStandardIndex = nStandardIndex;
        m_bHidden = bHidden;
    }

    protected ValueFormat(ValueFormat src, CopyInfo info)
    {
        super(src, info);
        m_nStandardIndex = src.m_nStandardIndex;
        m_bHidden = src.m_bHidden;
    }

    @Override
    protected ValueFormat sharedNewInstance(CopyInfo info)
    {
        return new ValueFormat(this, info);
    }

    @Override
    protected void sharedCopy(ValueFormat src, CopyInfo info)
    {
        super.sharedCopy(src, info);
        m_sections = new SingleFormat[src.m_sections.length];
        for (int i = 0; i < m_sections.length; i++)
            m_sections[i] = (SingleFormat) src.m_sections[i].clone(info);
        m_bCustom = src.m_bCustom;
        m_bAssumeCurrencyType = src.m_bAssumeCurrencyType;
        m_cbBadFormat = src.m_cbBadFormat == null ? null : new CharBuffer(src.m_cbBadFormat.toString());
    }

    @Override
    public void clear()
    {
        super.clear();
        m_sections = new SingleFormat[0];
        m_cbBadFormat = null;
    }

    // -- KIND --

    public boolean isStandard()
    {
        return m_nStandardIndex >= 0;
    }

    public int getStandardIndex()
    {
        return m_nStandardIndex;
    }

    public boolean isHidden()
    {
        return m_bHidden;
    }

    /**
     * Tells whether the format was added to a style sheet as one of its own, not a standard one.
     */
    public boolean isCustom()
    {
        return m_bCustom;
    }

    public void setCustom()
    {
        m_bCustom = true;
    }

    /**
     * Returns the type of the first section, one of SingleFormat's types; General if there is
     * none.
     */
    public short getType()
    {
        return m_sections.length == 0 ? SingleFormat.eGeneralType : m_sections[0].m_eType;
    }

    public boolean isDateOrTime()
    {
        return m_sections.length > 0 && (m_sections[0].m_bIsDate || m_sections[0].m_bIsTime);
    }

    /**
     * Tells whether the format shows a time and no date.
     */
    public boolean isTime()
    {
        return m_sections.length > 0 && m_sections[0].m_bIsTime && !m_sections[0].m_bIsDate;
    }

    /**
     * Tells whether a section of the format shows numbers in a color.
     */
    public boolean isColor()
    {
        for (SingleFormat section : m_sections)
        {
            if (section.m_bIsColor)
                return true;
        }
        return false;
    }

    /**
     * Tells whether the format shows positive numbers in parentheses.
     */
    public boolean isParens()
    {
        return m_sections.length > 0 && m_sections[0].m_bParens;
    }

    // -- PARSE AND UNPARSE --

    /**
     * Reads the format from the parser, with the symbols of the locale. Returns false if it
     * cannot be read; errPos, if given, then gets the place where reading stopped.
     */
    public boolean parse(Group group, StringParser parser, int[] errPos, BasicLocaleInfo localeInfo)
    {
        clear();
        FormatSymbols fs = FormatSymbols.getFormatSymbols(group, localeInfo);
        SingleFormat[] sections = new SingleFormat[kMaxSections];
        int n = 0;
        boolean bOk = true;
        do
        {
            SingleFormat section = new SingleFormat();
            if (n == kMaxSections || !section.parse(group, parser, localeInfo))
            {
                bOk = false;
                break;
            }
            sections[n++] = section;
        }
        while (parser.clipChar(fs.m_ctSeparator));
        if (bOk && !parser.atEnd())
            bOk = false;
        if (!bOk)
        {
            if (errPos != null)
                errPos[0] = parser.m_nNext;
            return false;
        }
        m_sections = new SingleFormat[n];
        System.arraycopy(sections, 0, m_sections, 0, n);
        return true;
    }

    public boolean parse(Group group, CharBuffer text, int[] errPos, BasicLocaleInfo localeInfo)
    {
        StringParser parser = group.getStringParser(text);
        try
        {
            return parse(group, parser, errPos, localeInfo);
        }
        finally
        {
            group.release(parser);
        }
    }

    /**
     * Writes the format as text, with the symbols of the locale.
     */
    public void unparse(Group group, BasicLocaleInfo localeInfo, CharBuffer output)
    {
        if (m_cbBadFormat != null)
        {
            output.append(m_cbBadFormat.toString());
            return;
        }
        FormatSymbols fs = FormatSymbols.getFormatSymbols(group, localeInfo);
        for (int i = 0; i < m_sections.length; i++)
        {
            if (i > 0)
                output.append(fs.m_ctSeparator);
            m_sections[i].unparse(group, output, localeInfo);
        }
    }

    public void unparse(Group group, BasicLocaleInfo localeInfo, FormatBuffer output)
    {
        unparse(group, localeInfo, (CharBuffer) output);
    }

    public String unparse(Group group, BasicLocaleInfo localeInfo)
    {
        CharBuffer output = new CharBuffer();
        unparse(group, localeInfo, output);
        return output.toString();
    }

    /**
     * Writes the format as text, with the symbols of the group's locale.
     */
    public String unparse(Group group)
    {
        return unparse(group, group.getBasicLocaleInfo());
    }

    // -- FORMAT --

    /**
     * Shows the value as the format says, in a buffer reset first; an empty value shows as no
     * text. Returns false if it cannot be shown; the buffer then holds what the section put there
     * for that case.
     */
    public boolean format(Group group, Value value, FormatBuffer formatBuffer)
    {
        formatBuffer.resetFormat();
        if (value.m_eType == Value.eEmpty)
            return true;
        SingleFormat[] sections = getSectionsOrGeneral(group);
        if (value.m_eType == Value.eText)
        {
            SingleFormat text = findTextSection(sections);
            if (text == null)
            {
                formatBuffer.clear();
                if (value.m_text != null)
                    formatBuffer.append(value.m_text);
                return true;
            }
            return text.format(group, value, this, formatBuffer);
        }
        int i = chooseSection(sections, value);
        if (i == 1 && sections[1].m_eOperator == SingleFormat.eNoOp && value.m_nNumber < 0)
        {
            Value positive = new Value(value);
            positive.m_nNumber = -value.m_nNumber;
            return sections[1].format(group, positive, this, formatBuffer);
        }
        return sections[i].format(group, value, this, formatBuffer);
    }

    /**
     * Rounds the number of the value to the precision the format shows.
     */
    public void setPrecisionAsDisplayed(Group group, Value value)
    {
        SingleFormat[] sections = getSectionsOrGeneral(group);
        if (value.m_eType == Value.eText)
            return;
        sections[chooseSection(sections, value)].setPrecisionAsDisplayed(group, value);
    }

    /**
     * Returns the index of the section a number is shown with.
     */
    private static int chooseSection(SingleFormat[] sections, Value value)
    {
        int nNumeric = sections.length;
        if (findTextSection(sections) == sections[nNumeric - 1] && nNumeric > 1)
            --nNumeric;
        if (sections[0].m_eOperator != SingleFormat.eNoOp)
        {
            for (int i = 0; i < nNumeric; i++)
            {
                if (sections[i].meetsCriteria(value))
                    return i;
            }
            return nNumeric - 1;
        }
        double n = value.m_nNumber;
        if (n < 0 && nNumeric >= 2)
            return 1;
        if (n == 0 && nNumeric >= 3)
            return 2;
        return 0;
    }

    private static SingleFormat findTextSection(SingleFormat[] sections)
    {
        for (SingleFormat section : sections)
        {
            if (section.m_eType == SingleFormat.eStringType)
                return section;
        }
        return null;
    }

    /**
     * Returns the sections, or those of General for a format that has none.
     */
    private SingleFormat[] getSectionsOrGeneral(Group group)
    {
        if (m_sections.length > 0)
            return m_sections;
        ValueFormat general = new ValueFormat();
        BasicLocaleInfo localeInfo = group.getBasicLocaleInfo(kFileLocale);
        StringParser parser = group.getStringParser(FormatSymbols.getFormatSymbols(group, localeInfo).m_stGeneral.toString());
        try
        {
            general.parse(group, parser, null, localeInfo);
        }
        finally
        {
            group.release(parser);
        }
        return general.m_sections;
    }

    // -- EQUALITY --

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof ValueFormat))
            return false;
        ValueFormat other = (ValueFormat) o;
        if (m_cbBadFormat != null || other.m_cbBadFormat != null)
            return m_cbBadFormat != null && other.m_cbBadFormat != null
                && m_cbBadFormat.toString().equals(other.m_cbBadFormat.toString());
        if (m_sections.length != other.m_sections.length)
            return false;
        for (int i = 0; i < m_sections.length; i++)
        {
            if (!m_sections[i].equals(other.m_sections[i]))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        if (m_cbBadFormat != null)
            return m_cbBadFormat.toString().hashCode();
        int h = m_sections.length;
        for (SingleFormat section : m_sections)
            h = h * 31 + section.hashCode();
        return h;
    }

    // -- READING AND WRITING --

    /**
     * Returns the view of this format that readers and writers see.
     */
    public RWValueFormat getRWValueFormat(RWBase owner)
    {
        return new RWValueFormatImpl(owner);
    }

    /**
     * Returns the format a reader's or writer's view stands for.
     */
    public static ValueFormat fromRWValueFormat(RWValueFormat rw)
    {
        return rw == null ? null : ((RWValueFormatImpl) rw).getValueFormat();
    }

    private final class RWValueFormatImpl extends RWBase implements RWValueFormat
    {
        RWValueFormatImpl(RWBase owner)
        {
            super(owner);
        }

        ValueFormat getValueFormat()
        {
            return ValueFormat.this;
        }

        public int getIndex()
        {
            return getIndexerIndex();
        }
    }
}
