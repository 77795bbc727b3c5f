/*
 * Extends TArea so that each edge is a row or column index plus a short offset within that row or
 * column. An edge can be packed into one int, with the index in the high 16 bits and the offset in
 * the low 16 bits. normalize, offsetFromInts and the Rect conversions work on these packed ints,
 * so adding to the offset carries into the index. The double-based set turns fractional positions
 * into offsets: 1/256 of a row and 1/1024 of a column.
 */
package com.f1j.ss;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.impl.paint.Rect;
import com.f1j.util.Const;

/**
  * An area specifying rows and columns and their offsets into them.
  * @exclude
  */ 

public class PosRange extends TArea
{
	/**
	 * Offset units per row: a fractional row of 2.75 becomes row 2 with offset 192.
	 */
	public static final double kRowUnits = 256.0d;
	/**
	 * Offset units per column: a fractional column of 3.25 becomes column 3 with offset 256.
	 */
	public static final double kColUnits = 1024.0d;

	public short	m_nR1;    // row 1 offset
	public short	m_nC1;    // column 1 offset
	public short	m_nR2;    // row 2 offset
	public short	m_nC2;    // column 2 offset


	/**
	 * Compares whole packed edges, so an index tie is settled by the offsets.
	 */
	@Override
	public void normalize()
	{
		int r1, c1;

		if ((r1 = getTopAsInt()) > getBottomAsInt())
		{
			setTopFromInt(getBottomAsInt());
			setBottomFromInt(r1);
		}

		if ((c1 = getLeftAsInt()) > getRightAsInt())
		{
			setLeftFromInt(getRightAsInt());
			setRightFromInt(c1);
		}
	}

	/**
	 * Stores the end as one past the given row and column with every offset zero. An area ending
	 * at row 5 becomes row 6, offset 0, which right() and bottom() read back as row 5.
	 */
	@Override
	public void set(int row1, int col1, int row2, int col2)
	{
		super.set(row1, col1, row2+1, col2+1);
		m_nC2 = m_nR2 = m_nC1 = m_nR1 = 0;
	}

	/**
	  * @exclude
	  */
	@Override
	public String toString()
	{
		// Starts with TArea's text. The detailed text with offsets replaces it only when the
		// assert statement runs, which happens only with assertions enabled.
		IndirectValue<String> result = new IndirectValue<String>(super.toString());
		
		assert new Debug.AssertBlock()
		{
			@Override
			protected void run() 
			{
				result.set("posRange("+ getRow1() + ":" + m_nR1 + ", " +
							getCol1() + ":" + m_nC1 + ", " +
							getRow2() + ":" + m_nR2 + ", " +
							getCol2() + ":" + m_nC2 +	")");
			}
		}.result();
		return result.get();
	}

	void copy(PosRange posRange)
	{
		super.copy(posRange);
		m_nR1 = posRange.m_nR1;
		m_nC1 = posRange.m_nC1;
		m_nR2 = posRange.m_nR2;
		m_nC2 = posRange.m_nC2;
	}

	@Override
	public void copy(Const posRange, com.f1j.util.CopyInfo copyInfo)
	{
		// The argument must be a PosRange; any other type fails the cast.
		this.copy((PosRange)posRange);
	}

	void copyFromRect(Rect rect)
	{
		setTopFromInt(rect.top);
		setLeftFromInt(rect.left);
		setBottomFromInt(rect.bottom);
		setRightFromInt(rect.right);
	}

	void copyToRect(Rect rect)
	{
		rect.top    = getTopAsInt();
		rect.left   = getLeftAsInt();
		rect.bottom = getBottomAsInt();
		rect.right  = getRightAsInt();
	}

    /**
     * Masking with 0xFFFF stops a negative offset from sign-extending into the index bits. For
     * example, row 3 with offset 128 packs to 0x00030080.
     */
    int getTopAsInt()
    { return (getRow1() << 16) | (m_nR1 & 0xFFFF); }

    int getLeftAsInt()
    { return (getCol1() << 16) | (m_nC1 & 0xFFFF); }

    int getBottomAsInt()
    { return (getRow2() << 16) | (m_nR2 & 0xFFFF); }

    int getRightAsInt()
    { return (getCol2() << 16) | (m_nC2 & 0xFFFF); }

    /**
     * The unsigned shift takes the index from the high 16 bits, and the short cast keeps the low
     * 16 bits as the offset.
     */
    void setTopFromInt(int top)
    { setRow1(top >>> 16); m_nR1 = (short)top; }

    void setLeftFromInt(int left)
    { setCol1(left >>> 16); m_nC1 = (short)left; }

    void setBottomFromInt(int bottom)
    { setRow2(bottom >>> 16); m_nR2 = (short)bottom; }

    void setRightFromInt(int right)
    { setCol2(right >>> 16); m_nC2 = (short)right; }

    /**
     * The deltas are in packed units, so an offset that overflows 16 bits moves to the next index.
     * For example, row 3 with offset 0xFF00 plus 0x200 gives row 4 with offset 0x100.
     */
    void offsetFromInts(int top, int left)
    {
        setTopFromInt(getTopAsInt() + top);
        setBottomFromInt(getBottomAsInt() + top);

        setLeftFromInt(getLeftAsInt() + left);
        setRightFromInt(getRightAsInt() + left);
    }

	/**
	 * Takes columns before rows, unlike the int overloads. Each pair is first swapped so that
	 * start is not greater than end.
	 */
	void set(double col1, double row1, double col2, double row2)
	{
		double	dTemp;
		int		nTemp;

		if (row1 > row2)
		{
			dTemp = row1;
			row1 = row2;
			row2 = dTemp;
		}
		if (col1 > col2)
		{
			dTemp = col1;
			col1 = col2;
			col2 = dTemp;
		}

		// Out-of-range input is ignored and the range stays unchanged. The column limit is 1<<15
		// and the row limit is 1<<30.
		if (row1 >= 0 && row2 < (1<<30) && col1 >= 0 && col2 < (1<<15))
		{
			// Calls TArea.set directly to skip this class's override, which would add one to the
			// end indexes. The truncated values are the whole rows and columns.
			super.set((int)row1, (int)col1, (int)row2, (int)col2);

			// The offset is the fractional part scaled by the units. For example, row1 2.75 minus
			// row 2 is 0.75, and 0.75 × 256 = 192.
			nTemp = (int)(kRowUnits * (row1 - super.getRow1()));
			m_nR1 = (short)nTemp;

			nTemp = (int)(kRowUnits * (row2 - super.getRow2()));
			m_nR2 = (short)nTemp;

			nTemp = (int)(kColUnits * (col1 - super.getCol1()));
			m_nC1 = (short)nTemp;

			nTemp = (int)(kColUnits * (col2 - super.getCol2()));
			m_nC2 = (short)nTemp;
		}
	}

	/**
	 * Stores indexes and offsets exactly as given, with no end adjustment.
	 */
	void set(int row1, short nR1, int col1, short nC1,
             int row2, short nR2, int col2, short nC2)
	{
		super.set(row1, col1, row2, col2);
		m_nR1 = nR1;
		m_nC1 = nC1;
		m_nR2 = nR2;
		m_nC2 = nC2;
	}

	/**
	 * Overloads equals rather than overriding equals(Object). All four indexes and all four
	 * offsets must match.
	 */
	boolean equals(PosRange posRange)
	{
		return(	getRow1() == posRange.getRow1() && m_nR1 == posRange.m_nR1 &&
				getRow2() == posRange.getRow2() && m_nR2 == posRange.m_nR2 &&
				getCol1() == posRange.getCol1() && m_nC1 == posRange.m_nC1 &&
				getCol2() == posRange.getCol2() && m_nC2 == posRange.m_nC2);
	}

    /**
     * Sets this range to the combined range of two given ranges
     * @param range1 The first range
     * @param range2 The second range
     */
    public void union(PosRange range1, PosRange range2)
    {
		// Each edge takes the outer value of the two ranges: the smaller start and the larger end.
		// The index is compared first and the offset only on a tie. For example, starts 2:512 and
		// 2:100 give 2:100.
		assert !isReadOnly();

        if (range1.getCol1() < range2.getCol1())
        {
			this.setCol1(range1.getCol1());
            m_nC1 = range1.m_nC1;
        }
        else if (range1.getCol1() == range2.getCol1())
        {
            if (range1.m_nC1 < range2.m_nC1)
                m_nC1 = range1.m_nC1;
            else
                m_nC1 = range2.m_nC1;

			this.setCol1(range2.getCol1());
        }
        else
        {
            m_nC1 = range2.m_nC1;
			this.setCol1(range2.getCol1());
        }

        if (range1.getCol2() > range2.getCol2())
        {
			this.setCol2(range1.getCol2());
            m_nC2 = range1.m_nC2;
        }
        else if (range1.getCol2() == range2.getCol2())
        {
            if (range1.m_nC2 > range2.m_nC2)
                m_nC2 = range1.m_nC2;
            else
                m_nC2 = range2.m_nC2;

			this.setCol2(range2.getCol2());
        }
        else
        {
            m_nC2 = range2.m_nC2;
			this.setCol2(range2.getCol2());
        }

        if (range1.getRow1() < range2.getRow1())
        {
			this.setRow1(range1.getRow1());
            m_nR1 = range1.m_nR1;
        }
        else if (range1.getRow1() == range2.getRow1())
        {
            if (range1.m_nR1 < range2.m_nR1)
                m_nR1 = range1.m_nR1;
            else
                m_nR1 = range2.m_nR1;

			this.setRow1(range2.getRow1());
        }
        else
        {
            m_nR1 = range2.m_nR1;
			this.setRow1(range2.getRow1());
        }

        if (range1.getRow2() > range2.getRow2())
        {
            m_nR2 = range1.m_nR2;
			this.setRow2(range1.getRow2());
        }
        else if (range1.getRow2() == range2.getRow2())
        {
            if (range1.m_nR2 > range2.m_nR2)
                m_nR2 = range1.m_nR2;
            else
                m_nR2 = range2.m_nR2;

			this.setRow2(range2.getRow2());
        }
        else
        {
            m_nR2 = range2.m_nR2;
			this.setRow2(range2.getRow2());
        }
    }

	/*
	 * Right and bottom edges as anchor indexes; a zero offset means the
	 * range ends at the previous column or row.
	 */
	@Override
	protected long right()
	{ return AnchorIndex.makeRight(((m_nC2 == 0) ? (super.getCol2() - 1) : super.getCol2())); 
	 }

	@Override
	protected long bottom()
	{ return AnchorIndex.makeBottom(((m_nR2 == 0) ? (super.getRow2() - 1) : super.getRow2())); 
	}
}
