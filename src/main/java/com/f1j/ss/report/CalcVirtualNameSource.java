package com.f1j.ss.report;

import com.f1j.ss.AreaParser;
import com.f1j.ss.CalcFieldValue;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSourceImpl;
import com.f1j.ss.Region;
import com.f1j.ss.TArea;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.StringParser;
import com.f1j.util.StringToken;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The virtual names used by the formulas of a template. A virtual name is the address of a
 * template cell, such as C3, and stands for every cell stamped from it. When template cells move,
 * fixup gives each moved name its new address, which formulas take through getFixup, and
 * resetFixups then makes the new names the names of the source.
 */
class CalcVirtualNameSource extends CalcIdentifierSourceImpl
{
    private TemplateModel m_template;
    private final ArrayList m_names = new ArrayList();

    CalcVirtualNameSource(TemplateModel template)
    {
        m_template = template;
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new CalcVirtualNameSource(Helpers.getDstCopy(m_template, copyInfo));
    }

    public void copy(Const other, CopyInfo copyInfo)
    {
        super.copy(other, copyInfo);
        m_names.clear();
        ArrayList names = ((CalcVirtualNameSource)other).m_names;
        for (int i = 0; i < names.size(); i++)
            m_names.add(new Name(((Name)names.get(i)).m_name));
    }

    /** Sources of the same template are one source. */
    public boolean equals(Const o)
    {
        return o instanceof CalcVirtualNameSource && ((CalcVirtualNameSource)o).m_template == m_template;
    }

    protected Enumeration getElements()
    {
        return new Vector(m_names).elements();
    }

    /** Adds the name, unless the source has it already. */
    void add(StringToken name)
    {
        if (find(name) == null)
            m_names.add(new Name(name));
    }

    /**
     * A name the source does not have yet is taken when all the text left in parser is the
     * address of one cell; the parser is then moved to its end.
     */
    protected CalcIdentifier parseToken(int iRow, int iCol, StringParser parser, Enumeration elements)
    {
        CalcIdentifier id = super.parseToken(iRow, iCol, parser, elements);
        if (id != null)
            return id;
        int start = parser.m_nNext;
        AreaParser cell = new AreaParser();
        if (!isCell(cell, parser))
        {
            parser.m_nNext = start;
            return null;
        }
        StringToken name = new StringToken(m_template.getGroup(), getAddress(cell.getRow1(), cell.getCol1()));
        add(name);
        return find(name);
    }

    /** A name the source does not have yet is taken when it is the address of one cell. */
    public CalcIdentifier findToken(StringToken name)
    {
        if (isCell(new AreaParser(), m_template.getBook().getGroup().getStringParser(name.toString())))
            add(name);
        return find(name);
    }

    /** A name without a grouping is taken in the grouping level of the band of its cell. */
    public CalcIdentifier findParent(int iRow, int iCol, CalcIdentifier id)
    {
        AreaParser cell = new AreaParser();
        isCell(cell, m_template.getBook().getGroup().getStringParser(id.getUnparsedToken().toString()));
        return m_template.getCalcGroupingLevel(cell.getRow1(), cell.getCol1());
    }

    /** Whether all the text left in parser is the address of one cell, which cell then holds. */
    private static boolean isCell(AreaParser cell, StringParser parser)
    {
        return cell.cvtArea(parser, true) && parser.atEnd() && cell.getRow1() == cell.getRow2()
                && cell.getCol1() == cell.getCol2();
    }

    private String getAddress(int row, int col)
    {
        Region address = new Region();
        address.add(row, col);
        return address.areasToText(m_template.getBook().getGroup().getBasicLocaleInfo(536870912)).toString();
    }

    private Name find(StringToken name)
    {
        for (int i = 0; i < m_names.size(); i++)
        {
            if (((Name)m_names.get(i)).m_name.equals(name))
                return (Name)m_names.get(i);
        }
        return null;
    }

    /**
     * Gives the names of the cells of sourceRange their addresses in targetRange; with deleteOp the
     * names of those cells are dropped. Returns whether a name changed.
     */
    boolean fixup(TArea sourceRange, TArea targetRange, int sheetIndex, boolean deleteOp)
    {
        boolean bChanged = false;
        for (int i = 0; i < m_names.size(); i++)
        {
            Name name = (Name)m_names.get(i);
            AreaParser cell = new AreaParser();
            if (!cell.cvtArea(m_template.getBook().getGroup().getStringParser(name.m_name.toString()), true))
                continue;
            if (!sourceRange.contains(cell.getRow1(), cell.getCol1()))
                continue;
            bChanged = true;
            name.m_bFixed = true;
            if (deleteOp)
            {
                name.m_fixup = null;
                continue;
            }
            String text = getAddress(cell.getRow1() + targetRange.getRow1() - sourceRange.getRow1(),
                                     cell.getCol1() + targetRange.getCol1() - sourceRange.getCol1());
            name.m_fixup = new Name(new StringToken(m_template.getGroup(), text));
        }
        return bChanged;
    }

    /**
     * Makes the fixed names the names of the source.
     */
    void resetFixups()
    {
        for (int i = m_names.size(); i-- > 0;)
        {
            Name name = (Name)m_names.get(i);
            if (!name.m_bFixed)
                continue;
            if (name.m_fixup == null)
                m_names.remove(i);
            else
                m_names.set(i, name.m_fixup);
        }
    }

    /**
     * A virtual name of the template.
     */
    private static class Name implements VirtualName
    {
        final StringToken m_name;
        boolean m_bFixed;
        Name m_fixup;

        Name(StringToken name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name.toString();
        }

        public StringToken getUnparsedToken()
        {
            return m_name;
        }

        public void unparse(CharBuffer buf)
        {
            buf.append(m_name.m_chars);
        }

        /** The name a fixup gave, null when its cell was deleted; else the name itself. */
        public CalcIdentifier getFixup()
        {
            return m_bFixed ? m_fixup : this;
        }

        public CalcFieldValue getBoundValue()
        {
            return null;
        }
    }
}
