package com.f1j.ss.report;

import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidFileException;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The defined names whose regions lie in a template, with those regions, so that the names can
 * be set back to the template after a run. A sheet level name is held as "Sheet1!Name".
 */
public class NameRegionMap extends Obj
{
    private BookImpl m_book;
    private SheetImpl m_sheet;
    private final ArrayList m_names = new ArrayList();
    private final ArrayList m_regions = new ArrayList();

    public NameRegionMap(BookImpl book, SheetImpl sheet)
    {
        m_book = book;
        m_sheet = sheet;
    }

    /**
     * Reads the names as write put them: their count, then for each its name, the count of its
     * areas and the corners of each area.
     */
    public NameRegionMap(BookImpl book, SheetImpl sheet, BifBookReader in) throws InvalidFileException, IOException
    {
        this(book, sheet);
        int count = in.getInt();
        if (count < 0)
            throw new IOException("Invalid defined name record");
        for (int i = 0; i < count; i++)
        {
            String name = in.readString();
            Region region = new Region(sheet);
            for (int areas = in.getInt(); areas-- > 0;)
            {
                int row1 = in.getInt();
                int col1 = in.getInt();
                int row2 = in.getInt();
                int col2 = in.getInt();
                region.add(row1, col1, row2, col2);
            }
            addDefinedName(name, region);
        }
    }

    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new NameRegionMap(Helpers.getDstCopy(m_book, copyInfo), Helpers.getDstCopy(m_sheet, copyInfo));
    }

    public void copy(Const other, CopyInfo copyInfo)
    {
        NameRegionMap otherMap = (NameRegionMap)other;
        super.copy(other, copyInfo);
        m_names.clear();
        m_regions.clear();
        for (int i = 0; i < otherMap.m_names.size(); i++)
            addDefinedName((String)otherMap.m_names.get(i), new Region((Region)otherMap.m_regions.get(i)));
    }

    public void addDefinedName(String name, Region region)
    {
        m_names.add(name);
        m_regions.add(region);
    }

    /**
     * The names whose regions hold the cell; empty when none does.
     */
    public String[] getNamesForCell(int row, int col)
    {
        ArrayList names = new ArrayList();
        for (int i = 0; i < m_regions.size(); i++)
        {
            if (((Region)m_regions.get(i)).contains(row, col))
                names.add(m_names.get(i));
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    /**
     * Points each name at its region again.
     */
    public void setNames() throws F1Exception
    {
        for (int i = 0; i < m_names.size(); i++)
        {
            Region region = (Region)m_regions.get(i);
            String formula = region.areasToText(m_sheet.getGroup().getBasicLocaleInfo(536870912), true, true,
                m_sheet, null).toString();
            m_book.setDefinedName((String)m_names.get(i), formula, 0, 0);
        }
    }

    public void write(BifBookWriter out) throws Exception
    {
        out.putInt(m_names.size());
        for (int i = 0; i < m_names.size(); i++)
        {
            out.writeString((String)m_names.get(i));
            Region region = (Region)m_regions.get(i);
            out.putInt(region.getAreaCount());
            for (int a = 0; a < region.getAreaCount(); a++)
            {
                TAreaConst area = region.getAreaConst(a);
                out.putInt(area.getRow1());
                out.putInt(area.getCol1());
                out.putInt(area.getRow2());
                out.putInt(area.getCol2());
            }
        }
    }

    public void delete()
    {
        m_names.clear();
        m_regions.clear();
    }
}
