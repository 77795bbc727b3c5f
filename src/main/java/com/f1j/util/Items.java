package com.f1j.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items that AutoFill steps through, such as the names of the months, kept as the text
 * of the whole list with its items split off by the separator.
 */
public class Items extends Obj
{
    /** the text of the whole list */
    public char[] m_items = new char[0];

    private final WeightTable m_wt;
    private final CharToken m_separator;
    private String[] m_list = new String[0];

    public Items(WeightTable wt, CharToken separator)
    {
        m_wt = wt;
        m_separator = separator;
    }

    /**
     * Sets the list from its text, in which the items are split by the separator.
     */
    public void setItems(String text)
    {
        m_items = text.toCharArray();
        List<String> list = new ArrayList<String>();
        int nStart = 0;
        for (int i = 0; i <= m_items.length; i++)
        {
            if (i == m_items.length || m_wt.getParseWeight(m_items[i]) == m_separator.m_nWeight)
            {
                String item = new String(m_items, nStart, i - nStart).trim();
                if (item.length() > 0)
                    list.add(item);
                nStart = i + 1;
            }
        }
        m_list = list.toArray(new String[list.size()]);
    }

    public int getNrItems()
    {
        return m_list.length;
    }

    public String getItem(int i)
    {
        return m_list[i];
    }

    /**
     * Tells whether the text is the item at i, regardless of case.
     */
    public boolean equalsItem(CharSequence text, int i)
    {
        return text != null && m_list[i].equalsIgnoreCase(text.toString().trim());
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new Items(m_wt, m_separator);
    }

    @Override
    public void copy(Const src, CopyInfo copyInfo)
    {
        super.copy(src, copyInfo);
        setItems(new String(((Items) src).m_items));
    }
}
