package com.f1j.ss;

import com.f1j.util.AbstractContainer;
import com.f1j.util.Const;
import com.f1j.util.Group;
import com.f1j.util.GroupLocal;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.StringParser;

import java.util.ArrayList;

/**
 * What the books of one group share: the list of the group's books, their calc engine and the
 * clipboard of cut and copied cells. It hands out a null copy info of its own to each clone. Every
 * group has one cache, made on first use.
 */
public class Cache extends Obj implements AbstractContainer
{
    private static final GroupLocal<Cache> s_caches = new GroupLocal<Cache>()
    {
        protected Cache initialValue(Group group)
        {
            return new Cache(group);
        }
    };

    private final Group m_group;
    private final ArrayList<BookImpl> m_books = new ArrayList<BookImpl>();

    /**
     * The engine of the group's books, made by getCalcEngine on first use.
     */
    public CalcEngine m_calcEngine;

    public final Clipboard m_clipboard = new Clipboard();

    /**
     * The book listener of the view the user works in, or null.
     */
    public BookListener m_currentBookListener;

    private Cache(Group group)
    {
        m_group = group;
    }

    public static Cache getCache(Group group)
    {
        return s_caches.get(group);
    }

    public CalcEngine getCalcEngine()
    {
        if (m_calcEngine == null) {
            com.f1j.calc.CalcEngine calcEngine = new com.f1j.calc.CalcEngine();
            calcEngine.init(this, m_group);
            m_calcEngine = calcEngine;
        }
        return m_calcEngine;
    }

    public BookListener getCurrentBookListener()
    {
        return m_currentBookListener;
    }

    public CopyInfo getNullCopyInfo()
    {
        return CopyInfo.createNullCopyInfo();
    }

    public void add(BookImpl book)
    {
        if (!m_books.contains(book)) {
            m_books.add(book);
        }
    }

    /**
     * A book that leaves the group no longer takes part in the engine's external references.
     */
    public void remove(BookImpl book)
    {
        if (m_books.remove(book)) {
            invalidateSupBooks();
        }
    }

    public boolean contains(BookImpl book)
    {
        return m_books.contains(book);
    }

    public int getBookCount()
    {
        return m_books.size();
    }

    public BookImpl getBook(int index)
    {
        return m_books.get(index);
    }

    /**
     * Returns the book of the group with this name, in any case, or null.
     */
    public BookImpl findBook(String name)
    {
        if (name == null) {
            return null;
        }
        for (BookImpl book : m_books) {
            if (book.getName() != null && m_group.equalsIgnoreCase(book.getName(), name)) {
                return book;
            }
        }
        return null;
    }

    /**
     * Returns the book named by the text that is left in source; the cursor does not move.
     */
    public BookImpl findBook(StringParser source)
    {
        return findBook(source.getString(source.m_nNext, source.m_nLength - source.m_nNext));
    }

    /**
     * The engine's references to other books are worked out again.
     */
    public void invalidateSupBooks()
    {
        if (m_calcEngine != null) {
            ((com.f1j.calc.CalcEngine) m_calcEngine).invalidateSupBooks();
        }
    }

    /**
     * Queues a pass of the engine that lets go of what no book uses any more.
     */
    public void scheduleGC()
    {
        if (m_calcEngine != null) {
            m_calcEngine.scheduleGC();
        }
    }

    /**
     * The range of cells last cut or copied in the group, until a paste of a cut, a change or a
     * cancel ends it. Its mode is 0 when empty, 1 after a copy and 2 after a cut.
     */
    // ---------------------------------------------------------------- copying

    /*
     * A cache belongs to its group and is shared by the group's books, so copying a book does not
     * copy it: the copy keeps the cache of its own group. Each copy method therefore leaves the
     * destination as it is, and each clone gives this same cache.
     */

    public Mutable newInstance(com.f1j.util.CopyInfo info)
    {
        return this;
    }

    public Mutable deepNewInstance(com.f1j.util.CopyInfo info)
    {
        return this;
    }

    public void copy(Const src, com.f1j.util.CopyInfo info)
    {
    }

    public void preallocateForCopy(Const src, com.f1j.util.CopyInfo info)
    {
    }

    public void shallowCopy(Const src, com.f1j.util.CopyInfo info)
    {
    }

    public Const shallowClone(com.f1j.util.CopyInfo info)
    {
        return this;
    }

    public void directCopy(Const src, com.f1j.util.CopyInfo info)
    {
    }

    public Const directClone(com.f1j.util.CopyInfo info)
    {
        return this;
    }

    public void deepClear()
    {
    }

    public static class Clipboard
    {
        private int m_nMode;
        private SheetImpl m_sheet;
        private int m_nRow1;
        private int m_nCol1;
        private int m_nRow2;
        private int m_nCol2;
        private View m_ssView;

        public void copy(SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
        {
            set(1, sheet, nRow1, nCol1, nRow2, nCol2);
        }

        public void cut(SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
        {
            set(2, sheet, nRow1, nCol1, nRow2, nCol2);
        }

        private void set(int nMode, SheetImpl sheet, int nRow1, int nCol1, int nRow2, int nCol2)
        {
            m_nMode = nMode;
            m_sheet = sheet;
            m_nRow1 = nRow1;
            m_nCol1 = nCol1;
            m_nRow2 = nRow2;
            m_nCol2 = nCol2;
            m_ssView = null;
        }

        public void cancel()
        {
            m_nMode = 0;
            m_sheet = null;
            m_ssView = null;
        }

        public int getMode()
        {
            return m_nMode;
        }

        /**
         * -1 when empty, else the frame the painter draws around the range: 0 for a copy, and 1
         * for a cut, whose bit 1 adds an inner ring.
         */
        public int getState()
        {
            return m_nMode - 1;
        }

        public SheetImpl getSheet()
        {
            return m_sheet;
        }

        public int getRow1()
        {
            return m_nRow1;
        }

        public int getCol1()
        {
            return m_nCol1;
        }

        public int getRow2()
        {
            return m_nRow2;
        }

        public int getCol2()
        {
            return m_nCol2;
        }

        public int getNrRows()
        {
            return m_nRow2 - m_nRow1 + 1;
        }

        public int getNrCols()
        {
            return m_nCol2 - m_nCol1 + 1;
        }

        /**
         * The view the cells were cut in.
         */
        public void setSSView(View view)
        {
            m_ssView = view;
        }
    }
}
