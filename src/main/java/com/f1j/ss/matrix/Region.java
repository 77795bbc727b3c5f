/*
 * Collects cell ranges per sheet name and writes them out as one reference text with the locale's
 * list separator between ranges. Each add call stores a one-cell range as an int[4] of row1, col1,
 * row2, col2 in the list for its sheet. unparse first merges neighbouring ranges in place, rows
 * before columns, and then writes each range as a quoted sheet prefix, a start corner and, when
 * needed, ":" and an end corner. Sheets are visited in HashMap key order, so their order in the
 * text is not fixed.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.BookImpl;
import com.f1j.util.BasicLocaleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Region 
{
    /**
     * A row or column equal to this value is written with only the other coordinate, as a whole
     * column or whole row.
     */
    public static final int NONVAL = -99;
    private static final int ROW1 = 0;
    private static final int COL1 = 1;
    private static final int ROW2 = 2;
    private static final int COL2 = 3;

    private final BookImpl m_book;
    /**
     * Keyed by sheet name, and the key may be null. Each value holds int[4] ranges indexed by the
     * ROW1, COL1, ROW2 and COL2 constants.
     */
    private final HashMap<String, ArrayList<int[]>> m_ranges = new HashMap<>();

    Region(BookImpl book)
    {
        m_book = book;
    }

    void add(String sheetName, int row, int col) 
    {
        // A single cell is stored as a range whose two corners are equal, so the meld passes can
        // later grow it.
        add(sheetName, row, col, row, col);
    }
    
    private void add(String sheetName, final int row1, final int col1, final int row2, final int col2)
    {
        final int[] range = new int[4];
        range[ROW1] = row1;
        range[ROW2] = row2;
        range[COL1] = col1;
        range[COL2] = col2;

        ArrayList<int[]> list = m_ranges.get(sheetName);
        if (list == null)
        {
            list = new ArrayList<>(30);
            m_ranges.put(sheetName, list);
        }
        list.add(range);
    }

    //--- formatting ---------------------------------------------------------------------------

    @Override
    public String toString() 
    {
        return unparse(m_book.getGroup().getBasicLocaleInfo());
    }

	public String unparse(final BasicLocaleInfo bli)
	{
		final StringBuffer buf = new StringBuffer();
		// The separator is added whenever the buffer already holds text, so it also falls between
		// ranges of different sheets.
		final char ch = bli.m_ctListSeparator.m_ch;

		for (final String sheetName : m_ranges.keySet()) 
		{
			// The stored list is merged in place and stays merged after unparse returns. Example
			// with cells (0,0), (1,0), (0,1) and (1,1): the row passes give rows 0-1 in column 0
			// and rows 0-1 in column 1, and the column pass then joins these into rows 0-1,
			// columns 0-1.
			final ArrayList lst = m_ranges.get(sheetName);

			while (meldRows(lst));
			while (meldCols(lst));
			
			final Iterator it = lst.iterator();

			while (it.hasNext()) 
			{
				final int[] range = (int[]) it.next();

				if (buf.length() > 0)
				{
					buf.append(ch);
				}

				boolean qualified = false;

				// Each apostrophe in the sheet name is doubled inside the quotes, so Q1's becomes
				// 'Q1''s'!, and a qualified range uses absolute coordinates.
				if (sheetName != null) 
				{
					buf.append("'");
					buf.append(sheetName.replace("'", "''"));
					buf.append("'!");

					qualified = true;
				}

				buf.append(getRangeText(range[ROW1], range[COL1], qualified));
				
				// The end corner is skipped only for a single cell that has both coordinates set.
				if (range[ROW1] == NONVAL || range[COL1] == NONVAL || range[ROW1] != range[ROW2] || range[COL1] != range[COL2])
				{
					buf.append(":");
					buf.append(getRangeText(range[ROW2], range[COL2], qualified));
				}
			}
		}
		return buf.toString();
	}
    
	/**
	 * When a row is NONVAL, row 0 is passed with its absolute flag off, and when a column is
	 * NONVAL, column 0 is passed the same way.
	 */
	private String getRangeText(int row, int col, final boolean absolute)
	{
		String rangeText;

		if (row == NONVAL) 
		{
			rangeText = m_book.formatRCNr(0, col, false, absolute);
		} 
		else if (col == NONVAL) 
		{
			rangeText = m_book.formatRCNr(row, 0, absolute, false);
		} 
		else 
		{
			rangeText = m_book.formatRCNr(row, col, absolute, absolute);
		}
		return rangeText;
	}

    /**
     * For each range r1, later ranges with the same column span that start right after r1 ends or
     * end right before it starts are folded into r1. Ranges before j are not checked again after
     * r1 grows, so the caller repeats this until it returns false.
     */
    private boolean meldRows(final ArrayList ranges)
    {
        boolean meldAny = false;
        for (int i = 0; i < ranges.size(); i++) 
		{
            final int[] r1 = (int[]) ranges.get(i);

            int j = i + 1;
            while (j < ranges.size()) 
			{
                final int[] r2 = (int[]) ranges.get(j);

                if (r1[COL1] != r2[COL1] || r1[COL2] != r2[COL2]) 
				{
                    j++;
                    continue;
                }
                // Example: if r1 covers rows 2-3 and r2 covers rows 4-6, r1 becomes rows 2-6.
                if (r1[ROW2] + 1 == r2[ROW1]) 
				{
                    r1[ROW2] = r2[ROW2];
					// j is not advanced because removing r2 shifts the next range into slot j.
					ranges.remove(j);
                    meldAny = true;
                    continue;
                }
                if (r2[ROW2] + 1 == r1[ROW1]) 
				{
                    r1[ROW1] = r2[ROW1];
					ranges.remove(j);

                    meldAny = true;
                    continue;
                }
                j++;
            }
        }
        return meldAny;
    }

    /**
     * Works like meldRows across columns and needs an identical row span, so it can join the
     * column strips that meldRows has built.
     */
    private boolean meldCols(final ArrayList ranges)
    {
        boolean meldAny = false;
        for (int i = 0; i < ranges.size(); i++) 
		{
            final int[] r1 = (int[]) ranges.get(i);

            int j = i + 1;
            while (j < ranges.size()) 
			{
                final int[] r2 = (int[]) ranges.get(j);

                if (r1[ROW1] != r2[ROW1] || r1[ROW2] != r2[ROW2]) 
				{
                    j++;
                    continue;
                }
                if (r1[COL2] + 1 == r2[COL1]) 
				{
                    r1[COL2] = r2[COL2];
					ranges.remove(j);
                    meldAny = true;
                    continue;
                }
                if (r2[COL2] + 1 == r1[COL1]) 
				{
                    r1[COL1] = r2[COL1];
					ranges.remove(j);
					meldAny = true;
                    continue;
                }
                j++;
            }
        }
        return meldAny;
    }
}
