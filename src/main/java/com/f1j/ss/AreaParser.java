/*
 * Parses an A1-style cell reference or range from a StringParser's weight array and advances its
 * m_nNext cursor past the text it accepts. cvtArea reads one endpoint with cvtRCNr(p, 0), an
 * optional ':', '.' or '..' separator, and a second endpoint with cvtRCNr(p, 1); cvtCNr and cvtRNr
 * read the letters and digits. Each endpoint is stored at its index in m_rows, m_cols and
 * m_rcNrFlags, and on success the bounds go to set.
 */
package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.Mutable;
import com.f1j.util.StringParser;
import com.f1j.util.WeightTableBase;

public class AreaParser extends TArea
{
	public boolean cvtArea(StringParser p, TArea ta, boolean normalize)
	{
        boolean parsed = cvtArea(p, normalize);

        if (parsed)
        {
            ta.copy(this);
        }

		return parsed;
	}

	public boolean cvtArea(StringParser p, boolean normalize)
	{
		short        ch;
        int          x, y;
        boolean      hasColon = false;
		boolean      success = false;
        // Restored at the end on any failure.
        int          startPos = p.m_nNext;
		WeightTableBase wt = p.m_wt;

		m_bGotArea = false;

		if (cvtRCNr(p, 0))
		{
			// Cursor just after the first endpoint; if no second endpoint follows, parsing rewinds
			// here so the separator stays unread.
			x = p.m_nNext;

			if ((!p.atEnd() &&
                ((ch = p.m_weights[p.m_nNext]) == (short)':' || ch == (short)'.')))
			{
				p.m_nNext++;

				if (!p.atEnd())
				{
                    // A '.' followed by another '.' is consumed as a '..' separator; a lone '.'
                    // sets hasColon, which later rejects it for whole-row or whole-column ranges.
                    if (ch == (short)'.')
                    {
                        if (p.m_weights[p.m_nNext] == (short)'.')
                        {
                            p.m_nNext++;
                        }
                        else
                        {
                            hasColon = true;
                        }
                    }

					if (cvtRCNr(p, 1))
					{
					    if (normalize)
						{
                            // Puts the smaller row first and moves each absolute-row bit with its
                            // row: the XOR of the flags masked to kRowAbs is the bit that differs,
                            // so flags 2 and 0 become 0 and 2.
                            if (m_rows[0] > m_rows[1])
                            {
                                y = m_rows[0];
                                m_rows[0] = m_rows[1];
                                m_rows[1] = y;

                                y = (m_rcNrFlags[0] ^ m_rcNrFlags[1]) & kRowAbs;

                                m_rcNrFlags[0] ^= y;
                                m_rcNrFlags[1] ^= y;
                            }

                            if (m_cols[0] > m_cols[1])
                            {
                                y = m_cols[0];
                                m_cols[0] = m_cols[1];
                                m_cols[1] = y;

                                y = (m_rcNrFlags[0] ^ m_rcNrFlags[1]) & kColAbs;

                                m_rcNrFlags[0] ^= y;
                                m_rcNrFlags[1] ^= y;
                            }
						}

						m_bGotArea = true;
					}
				}
			}

			// Without a second endpoint, a single cell is accepted and copied into part 1, but a
			// lone whole row or whole column is not.
			if (!m_bGotArea)
            {
                if ((m_rcNrFlags[0] & (kWholeRow | kWholeCol)) == 0)
                {
				    m_rcNrFlags[1] = m_rcNrFlags[0];
                    m_rows [1]= m_rows[0];
                    m_cols [1]= m_cols[0];
                    p.m_nNext = x;

                    success = true;
                }
            }
            else if ((m_rcNrFlags[0] & (kWholeRow | kWholeCol)) == (m_rcNrFlags[1] & (kWholeRow | kWholeCol)))
			{
                // whole row/col ranges may not use a single "." as separator
                if (!hasColon || ((m_rcNrFlags[0] & (kWholeRow | kWholeCol)) == 0))
                    success = true;
            }

			if (success)
                set(m_rows[0], m_cols[0], m_rows[1], m_cols[1]);
		}

        if (!success)
        {
            p.m_nNext = startPos;
        }

		return success;
	}

	public boolean cvtRCNr(StringParser p, TCell tc)
	{
		// Only a single cell gives true; an area, whole row or whole column gives false.
		boolean res = cvtArea(p, false);

		if (m_bGotArea || ((m_rcNrFlags[0] & (kWholeRow | kWholeCol)) != 0))
            res = false;
        
		if (res)
		{
            tc.m_nRow = getRow1();
            tc.m_nCol = getCol1();
		}

		return res;
	}

    public boolean isCol1Relative()
    {
        return ((m_rcNrFlags[0] & kColAbs) == 0);
    }

    public boolean isCol2Relative()
    {
        return ((m_rcNrFlags[1] & kColAbs) == 0);
    }

    public boolean isArea()
    {
        return m_bGotArea;
    }

    public boolean isRow1Relative()
    {
        return ((m_rcNrFlags[0] & kRowAbs) == 0);
    }

    public boolean isRow2Relative()
    {
        return ((m_rcNrFlags[1] & kRowAbs) == 0);
    }

/** implementation **/

   	boolean cvtRCNr(StringParser p, int nPart)
	{
		WeightTableBase wt = p.m_wt;
		int      startPos = p.m_nNext;
        int      x, y, flags = 0;
		boolean      success = false, canAbs;

		// If no column letters follow this '$', it applies to the row.
		canAbs = p.clipChar((short)'$');

		if ((x = cvtCNr(p)) >= 0)
		{
			if (canAbs)
            {
				flags |= kColAbs;
            }

			canAbs = p.clipChar((short)'$');
		}
		else 
		{
            // No column letters means a whole-row reference such as '3'.
            flags |= kWholeRow | kColAbs;
		}

		if ((y = cvtRNr(p)) >= 0)
		{
			if (canAbs)
				flags |= kRowAbs;
		}
		else
		{
			// A '$' after the column with no row digits after it drops the column, so text like
			// 'A$' does not parse.
			if (canAbs)
				x = -1;

            flags |= kWholeCol | kRowAbs;
		}

		if ((x >= 0) || (y >= 0))
		{
			short next = p.getNextWeightWithoutAdvance();

			// The reference must not run into a name character, so 'A1B' or 'A1!' fails.
			if (!wt.isLetterOrDigit(next) &&
				(next != (short)'_') &&
				(next != (short)'\\') &&
				(next != (short)'?') &&
				(next != (short)'!') &&
				!wt.isCombiningChar(next))
			{
				success = true;

				m_rcNrFlags[nPart] = (byte)flags;
				// A missing row or column becomes 0 in the first endpoint and the largest value in
				// the second, so 'C:C' spans every row.
				m_rows[nPart] = y >= 0 ? y : nPart == 0 ? 0 : 1073741823;
				m_cols[nPart] = x >= 0 ? x : nPart == 0 ? 0 : 32767;
			}
		}

        if (!success) p.m_nNext = startPos;

		return success;
	}

	final static int cvtCNr(StringParser p)
	{
		long     x, y;
		int      nPosCol;
		WeightTableBase wt = p.m_wt;

		// Reads uppercase letters only; 'AB' gives 1*26+2 = 28, returned as column 27.
		for (nPosCol = p.m_nNext, x = 0L; nPosCol < p.m_nLength; nPosCol++)
		{
			if (p.m_weights[nPosCol] > (short)'Z' ||
				p.m_weights[nPosCol] < (short)'A')
				break;
			//
			// column letters form a base-26 number whose digits count from 1,
			// so we have to add 1 to every digit
			//
			x = x * 26L + (p.m_weights[nPosCol] - (short)'A' + 1L);
		}

		// With no letters or a value above 32768, the cursor stays put and -1 is returned.
		if (x > 0L && x <= 32768L)
		{
			p.m_nNext = nPosCol;
		}
		else
		{
			x = 0L;
		}

		return (int)x - 1;
	}

	final static int cvtRNr(StringParser p)
	{
		int             x = -1;

		// Row as zero-based, or -1 when no number in range is read.
		if (p.clipIntWithoutSign(1, 1073741824))
			x = p.m_nInt - 1;

		return x;
	}

	byte[] m_rcNrFlags     = new byte[2];
	int[] m_rows          = new int[2];
	int[] m_cols          = new int[2];
    boolean      m_bGotArea;

    static final int kWholeRow = 8;
    static final int kWholeCol = 4;
    static final int kRowAbs = 2;
    static final int kColAbs = 1;


    public Mutable newInstance(com.f1j.util.CopyInfo info)
    {
        throw new java.lang.UnsupportedOperationException();
    }

    public void copy(Const c, com.f1j.util.CopyInfo info)
    {
        throw new java.lang.UnsupportedOperationException();
    }
}
