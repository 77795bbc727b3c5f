package com.f1j.impl.drawing.paint;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.Helpers;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableArrayList;
import com.f1j.util.CopyableImpl;
import com.f1j.util.Group;

/**
 * A manager for Font objects in a line of a shape.
 * Holds a list of font objects and the character positions they
 * apply from.  The first run must start at position 0.
 *
 * This mechanism is used to handle rich text, where different fonts are used
 * for different parts of the text.
 */
public class MFTextRuns extends CopyableImpl<MFTextRuns>
{
    //If no font requested use this one to avoid leaving it null:
    static private Font s_defaultFont = new Font((Group) null, "SansSerif", 200, false, false);

    /**
     * A  FontItem and its start position.
     */
    private class FontItem extends CopyableImpl<FontItem>
    {
        private Font m_font;
        private int m_pos; //Offset from start of string at which this Font begins to be used.

        protected FontItem(FontItem parent, CopyInfo info) { super(parent, info); }
        public FontItem(Font font, int pos) { m_font = font; m_pos=pos; }

        @Override
        public FontItem newInstance(CopyInfo info) { return new FontItem(this, info); }
        @Override
        public void copy(FontItem src, CopyInfo info)
        {
            // With no CopyInfo the Font reference is shared. Otherwise Helpers supplies the
            // destination's copy.
            m_font = (null == info) ? src.m_font : Helpers.getDstCopy(src.m_font, info);
            m_pos = src.m_pos;
        }
        @Override
        public boolean equals(FontItem oth, CopyInfo info)
        {
            return this == oth || (oth != null && this.m_pos == oth.m_pos &&
                           Helpers.equals(this.m_font, oth.m_font));
        }
        @Override
        public int hashCode()
        {
            // Combines the same fields that equals compares, so equal items hash alike.
            return m_pos + (this.m_font != null ? this.m_font.hashCode() : 0);
        }
        //You can modify the current Font when you obtain it.  Try not to!
        public void setFont(Font f) { m_font = f; }
        public Font getFont() { return m_font; }
        public void setPos(int pos) { m_pos=pos; }
        public int getPos() { return m_pos; }
        public void offsetPos(int num) { m_pos+=num; }
        @Override
        public String toString()
        {
            IndirectValue<String> result = new IndirectValue<String>(super.toString());
            // The detailed text is built only when assertions are enabled. Otherwise the inherited
            // toString result is returned.
            assert new Debug.AssertBlock()
            {
                @Override
                protected void run()
                {
                    result.set("Font:"+m_font +" Position:"+m_pos);
                }
            }.result();
            return result.get();
        }
    }

    private final CopyableArrayList<FontItem> m_items = new CopyableArrayList<FontItem>();

    public MFTextRuns()
    {
        super();
    }
    protected MFTextRuns(MFTextRuns parent, CopyInfo info)
    {
        super(parent, info);
    }
    @Override
    public MFTextRuns newInstance(CopyInfo info) { return new MFTextRuns(this, info);}

    @Override
    public void copy(MFTextRuns src, CopyInfo info)
    {
        m_items.copy(src.m_items, info);
    }

    /**
     * Returns the index of the last run starting at or before pos, so runs starting at 0, 5 and 9
     * give 1 for pos 7, 2 for pos 9 and 2 for pos 20. This needs a non-empty list whose first run
     * starts at 0; otherwise pos 0 could yield -1.
     */
    public int findIndexForPosition(final int pos)
    {
        assert !m_items.isEmpty() && m_items.get(0).getPos() == 0;
        for (int i = 0; i < m_items.size(); i++)
        {
            if (m_items.get(i).getPos() > pos)
                return i - 1;
        }
        return m_items.size() - 1;
    }

    private void delete(final int index) { m_items.remove(index); }
    private void insert(final int index, final Font font, final int pos)
    {
        m_items.add(index, new FontItem(font, pos));
    }

    private boolean equalsAndSet(int index, Font font)
    {
        FontItem item = m_items.get(index);
        // An identity match needs no change. A value-equal but different Font is swapped in so
        // that later identity checks hit. font must be non-null here.
        if (item.getFont() == font)
            return true; //already right
        boolean eq = font.equals(item.getFont()); //could be eq value as diff font!
        if (eq)
            item.setFont(font);
        return eq;
    }
    public boolean setFont(Font font)
    {
        if (font == null)
            font = s_defaultFont;
        // Keeps the current state only when it is already a single run at 0 with an equal font.
        // Any other state collapses to one run, and true reports the change.
        if (m_items.size() != 1 || m_items.get(0).getPos() != 0 || !equalsAndSet(0, font))
        {
            clear();
            m_items.add(new FontItem(font, 0));
            return true;
        }
        return false;
    }

    /**
     * Add a Font at an offset.  You should *only* do this on a newly-created MFTextRuns!
     * @param font
     * @param pos
     */
    public void addFont(Font font, int pos)
    {
        //Assert silliness: assuming more than one run, then don't repeat run "0"
        assert m_items.isEmpty()|| pos > m_items.get(m_items.size()-1).getPos() : "Added bogus text run"; //Assuming runs are consecutive!
        // These ordering checks run only with assertions enabled. Callers must add positions that
        // start at 0 and strictly increase.
        assert !m_items.isEmpty()|| pos == 0 : "The first added pos must be zero";
        m_items.add(new FontItem(font, pos));
    }

    /**
     * Set a Font for the single character at pos.
     *
     * @param font
     * @param pos  Position in string
     * @param end Runs starting at or after this position are removed.
     * @return true if the runs changed.
     */
    private boolean setFont(Font font, final int pos, final int end)
    {
        assert pos >= 0;
        if (font == null)
            font = s_defaultFont;
        if (m_items.size() == 0)
        {
            m_items.add(new FontItem(font, 0));
        }
        else
        {
            int insertAt = findIndexForPosition(pos);
            // Holds the font that covered pos before this change, so it can be restored from pos+1
            // onward.
            Font oldFont = getFont(insertAt);
            // The character already uses this font, so the runs stay as they are.
            if (equalsAndSet(insertAt, font))
                return false;
            FontItem item = m_items.get(insertAt);
            // Splits the covering run when pos falls inside it. When pos is its start, the font is
            // replaced in place.
            if (item.getPos() != pos)
            {
                insertAt++;
                insert(insertAt, font, pos);
            }
            else
            {
                item.setFont(font);
            }
            insertAt++;
            //Now this font is made, make one to end it.  Assumed it ends *next* character given sorted "pos":
            if ((insertAt >= m_items.size()) || (m_items.get(insertAt).getPos() != pos+1))
            {
                // Starting from one run (0,A), setting B at 3 gives (0,A),(3,B),(4,A).
                insert(insertAt, oldFont, pos+1);
            }
            //After set, remove consecutive runs with equal fonts and runs at or past end.
            for (int i = m_items.size()-1; i > 0; --i) //Backwards so we can mod list.
                if (m_items.get(i).getFont().equals(m_items.get(i-1).getFont())
                    || m_items.get(i).getPos() >= end)
                    delete(i);
        }
        return true;
    }

    public int[] getPositions()
    {
        assert m_items.size() > 0;
        final int ans[] = new int[m_items.size()];
        for (int i = 0; i < m_items.size(); ++i) ans[i] = m_items.get(i).getPos();
        return ans;
    }

    /**
     * Set a Font for the subsequent characters of the string.
     *
     * @param font
     * @param pos Number of characters up to this point (in Java unicode characters).
     * @param length Number of characters starting at pos that should use this font.
     * @param end Runs starting at or after this position are removed.
     */
    public boolean setFont(final Font font, final int pos, final int length, final int end)
    {
        assert pos >= 0 && length > 0;
        boolean ret = false;
        // Applies the font one character at a time. The result is true if any character changed.
        for (int i = pos; i < pos+length; ++i)
        {
            if (setFont(font, i, end))
                ret = true;
        }
        return ret;
    }

    public boolean setFonts(final Font[] fonts, final int[] positions)
    {
        assert fonts != null && positions != null && fonts.length == positions.length;
        boolean ret = false;
        // A different run count rebuilds the list. An equal count updates each run in place, so
        // unchanged runs keep their objects.
        if (fonts.length != m_items.size())
        {
            clear();
            for (int i = 0; i < fonts.length; ++i)
            {
                m_items.add(new FontItem(fonts[i], positions[i]));
            }
            ret = true;
        }
        else 
        {
            for (int i = 0; i < fonts.length; ++i)
            {
                FontItem item = m_items.get(i);
                if ( (!equalsAndSet(i, fonts[i]) )
                    || item.getPos() != positions[i] )
                {
                    item.setFont(fonts[i]);
                    item.setPos(positions[i]);
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean remove(final int pos, final int length)
    {
        // A single run covers any length of text, so removal leaves it untouched.
        if (getNumFonts() <= 1 || length < 1) return false;
        int removeFromIndex = findIndexForPosition(pos); //At or inside.  If at, we need to increment it.
        int removeToIndex = findIndexForPosition(pos + length); // at or inside.  If inside, we need to increment it.
        // Runs after the removed range move left by length.
        for (int i = removeToIndex+1; i < getNumFonts(); ++i)
            m_items.get(i).offsetPos(-length);
        // The range crosses at least one run start. Runs strictly inside it are deleted, and the
        // run at the end of the range is shifted back.
        if (removeFromIndex != removeToIndex) //inside.  So:
        {
            // if this doesn't change, bias start downwards:
            final FontItem item = m_items.get(removeToIndex);
            item.setPos(pos);
            // If the shifted run now starts at or before the run at the start of the range, that
            // earlier run is superseded and is deleted as well.
            if (item.getPos() <= m_items.get(removeFromIndex).getPos())
                --removeFromIndex;
            for (int i = removeToIndex-1; i > removeFromIndex; i--) //Backwards so we can mod list.
            {
                delete(i);
            }
        }
        return true;
    }

    public boolean insert(final int pos, final int length)
    {
        if (getNumFonts() <= 1 || length < 1) return false;
        // Text inserted at a run's start joins that run. With starts 0, 5, 9, inserting 2
        // characters at 5 or 6 gives 0, 5, 11.
        for (int i = findIndexForPosition(pos) + 1; i < getNumFonts(); ++i)
        {
            m_items.get(i).offsetPos(length);
        }
        return true;
    }

    @Override
    public boolean equals(MFTextRuns arg, CopyInfo info)
    {
        return arg != null && m_items.equals(arg.m_items, info);
    }

    @Override
    public int hashCode() { return m_items.hashCode(); }

    @Override
    public void clear() { m_items.clear(); }
    @Override
    public boolean isEmpty() { return m_items.isEmpty(); }

    public int getNumFonts() { return m_items.size(); }

    public Font getFont(int index) { return m_items.get(index).getFont(); }
    public void setFont(int index, Font font) { m_items.get(index).setFont(font); }
    public int getFontPos(int index) { return m_items.get(index).getPos(); }
    @Override
    public String toString()
    {
        IndirectValue<String> result = new IndirectValue<String>(super.toString());
        assert new Debug.AssertBlock()
        {
            @Override
            protected void run()
            {
                String val = "";
                if (m_items == null)
                {
                    val += "Fonts:null";
                }
                else
                {
                    val += "Fonts: " + m_items.size();
                    for (int i = 0; i < m_items.size(); i++)
                        val += "\n   " + i + ") " + m_items.get(i).toString();
                }
                result.set(val);
            }
        }.result();
        return result.get();
    }

    public boolean set(final MFTextRuns r)
    {
        if (this.equals(r))
            return false;
        // A null CopyInfo makes each copied item share the source's Font objects rather than
        // copying them.
        m_items.copy(r.m_items, null);
        return true;
    }

    /**
     * Remove runs whose font repeats the font of the preceding run.
     */
    public void cleanup()
    {
        for (int i = m_items.size()-1; i > 0; --i) //Backwards so we can mod list.
        {
            if (m_items.get(i).getFont().equals(m_items.get(i-1).getFont()))
                delete(i);
        }
    }
    /**
     * As above, after first removing all runs starting at or after pos.
     */
    public void cleanup(int pos)
    {
        // A pos of 0 or less deletes every run, including the one at 0, and leaves the list empty.
        for (int i = m_items.size()-1; i >= 0 && m_items.get(i).getPos() >= pos; --i) //Backwards so we can mod list.
        {
            delete(i);
        }
        cleanup();
    }
}
