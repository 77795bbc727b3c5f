/*
 * Collects individual cells, keyed by sheet name, and renders them as one range reference string
 * joined by the locale's list separator. add records each cell as a one-cell rectangle of four
 * ints under its sheet. toString first merges vertically adjacent rectangles that have equal
 * column spans, then horizontally adjacent ones that have equal row spans, and formats each result
 * through the book model. The merging rewrites the stored lists in place, so any later add calls
 * extend the rectangles that were already merged.
 */
package com.f1j.ss.matrixscript;

import com.f1j.ss.BookModel;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class Region
{
    /**
     * Marker for a missing row or column. A rectangle holding it is always printed as two corners
     * joined by a colon, and getRangeText trims the formatted text for that coordinate.
     */
    public static final int NONVAL = -99;

    /**
     * Indexes into each four-int rectangle: the top-left row and column, then the bottom-right row
     * and column.
     */
    private static final int ROW1 = 0;
    private static final int COL1 = 1;
    private static final int ROW2 = 2;
    private static final int COL2 = 3;

    private final BookModel /*@ non_null @*/ m_book;
    private final HashMap m_ranges = new HashMap();

    Region(BookModel book)
    {
        m_book = book;
    }

    void add(final String sheetName, final int row, final int col)
    {
        int[] c = new int[4];

        c[ROW1] = c[ROW2] = row;
        c[COL1] = c[COL2] = col;
        ArrayList ranges = (ArrayList) m_ranges.get(sheetName);
        if (ranges == null) {
            ranges = new ArrayList(30);
            m_ranges.put(sheetName, ranges);
        }
        ranges.add(c);

    // note: starting ranges, that are neighbours, will be melded when the string is rendered
    }

    public String /*@ non_null @*/ toString()
    {
        StringBuffer buf = new StringBuffer();
        final char listSepChar = m_book.getBook().getGroup().getBasicLocaleInfo().m_ctListSeparator.m_ch;

        // A null sheet name is a valid HashMap key and produces references without a sheet prefix.
        for (String sheetName: (Set<String>) m_ranges.keySet()) {
            // Rows are merged until nothing changes before columns are, so cells (1,2), (2,2),
            // (1,3) and (2,3) first become two column strips over rows 1..2, then one rectangle
            // over rows 1..2 and columns 2..3.
            ArrayList sheetArea = (ArrayList) m_ranges.get(sheetName);

            while (meldRows(sheetArea));
            while (meldCols(sheetArea));

            Iterator it = sheetArea.iterator();

            while (it.hasNext()) {
                if (buf.length() > 0) {
                    buf.append(listSepChar);
                }

                int[] c = (int[]) it.next();
                boolean hasSheet = false;

                if (sheetName != null) {
                    buf.append("'");
                    // Single quotes inside the name are doubled, so a sheet named it's is written
                    // as 'it''s'!.
                    buf.append(sheetName.replace("'", "''"));
                    buf.append("'!");
                    hasSheet = true;
                }

                buf.append(getRangeText(c[ROW1], c[COL1], hasSheet));

                // A one-cell rectangle prints a single reference. Anything wider, taller or
                // containing NONVAL adds the second corner.
                if (c[ROW1] == NONVAL || c[COL1] == NONVAL || c[ROW1] != c[ROW2] || c[COL1] != c[COL2]) {
                    buf.append(":");
                    buf.append(getRangeText(c[ROW2], c[COL2], hasSheet));
                }
            }
        }

        return buf.toString();
    }

    private String getRangeText(int row, int col, boolean hasSheet)
    {
        String text;

        try {
            if (row == NONVAL) {
                text = m_book.formatRCNr(0, col, hasSheet);
                text = text.substring(0, text.length() - 1);
            } else if (col == NONVAL) {
                text = m_book.formatRCNr(row, 0, hasSheet);
                text = text.substring(1);
            } else {
                text = m_book.formatRCNr(row, col, hasSheet);
            }
        } catch (F1Exception e) {
            // A formatting failure is written into the output text rather than thrown.
            text = "??RANGE FORMAT ERROR??";
        }

        return text;
    }

    /**
     * Merges b into a when both cover the same columns and b starts on the row after a ends, or
     * ends on the row before a starts. After a removal j is not advanced, because the next element
     * has shifted into slot j. For example, a over rows 1..1 and b over rows 2..3 in the same
     * column become a over rows 1..3. Returns whether anything merged, so toString repeats the
     * pass until one changes nothing.
     */
    private boolean meldRows(ArrayList rows)
    {
        boolean done = false;

        for (int i = 0; i < rows.size(); i++) {
            int[] a = (int[]) rows.get(i);

            for (int j = i + 1; j < rows.size(); ) {
                int[] b = (int[]) rows.get(j);

                if (a[COL1] == b[COL1] && a[COL2] == b[COL2]) {
                    if (a[ROW2] + 1 == b[ROW1]) {
                        a[ROW2] = b[ROW2];
                        rows.remove(j);
                        done = true;
                        continue;
                    }

                    if (b[ROW2] + 1 == a[ROW1]) {
                        a[ROW1] = b[ROW1];
                        rows.remove(j);
                        done = true;
                        continue;
                    }
                }
                j++;
            }
        }

        return done;
    }

    /**
     * Works like meldRows with rows and columns swapped: it merges rectangles with equal row spans
     * whose column ranges touch.
     */
    private boolean meldCols(ArrayList cols)
    {
        boolean done = false;

        for (int i = 0; i < cols.size(); i++) {
            int[] a = (int[]) cols.get(i);

            for (int j = i + 1; j < cols.size(); ) {
                int[] b = (int[]) cols.get(j);

                if (a[ROW1] == b[ROW1] && a[ROW2] == b[ROW2]) {
                    if (a[COL2] + 1 == b[COL1]) {
                        a[COL2] = b[COL2];
                        cols.remove(j);
                        done = true;
                        continue;
                    }

                    if (b[COL2] + 1 == a[COL1]) {
                        a[COL1] = b[COL1];
                        cols.remove(j);
                        done = true;
                        continue;
                    }
                }
                j++;
            }
        }

        return done;
    }
}
