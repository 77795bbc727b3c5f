package com.f1j.ss;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.RWBase;

/**
 * The cells of one row of a sheet, indexed by column. m_cells is the backing array itself, so
 * m_cells[col] may be read directly for any col below getColCount(); unused columns hold null.
 */
public class Row extends com.f1j.util.Array<Cell>
{
	/**
	 * Typed view of the base storage, refreshed whenever the base array is replaced.
	 */
	public Cell[] m_cells;

	final SheetImpl m_sheet;

	public Row(SheetImpl sheet)
	{
		super(Cell.class);
		m_sheet = sheet;
	}

	public Mutable newInstance(CopyInfo copyInfo)
	{
		return new Row(m_sheet);
	}

	protected void setObjects(Object[] objects)
	{
		super.setObjects(objects);
		m_cells = (Cell[]) objects;
	}

	/**
	 * The cell at col, or null when there is none or col lies past the row.
	 */
	public final Cell getCell(int col)
	{
		return getObject(col);
	}

	/**
	 * The column must already be within the row; see checkCell and growCells.
	 */
	public final void setCell(int col, Cell cell)
	{
		assert col < getSize();
		m_cells[col] = cell;
	}

	/**
	 * Makes room for a cell at col.
	 */
	public final void checkCell(int col)
	{
		growCells(col);
	}

	/**
	 * Makes the row long enough to hold a cell at col.
	 */
	public final void growCells(int col)
	{
		growCells(col, false);
	}

	/**
	 * As above; with bExact no spare room is reserved past col.
	 */
	public final void growCells(int col, boolean bExact)
	{
		if (col >= getSize())
			setSize(col + 1, bExact);
	}

	/**
	 * The number of columns the row holds, cells or not.
	 */
	public final int getColCount()
	{
		return getSize();
	}

	/**
	 * The first column holding a cell, or -1.
	 */
	public final int getCell1()
	{
		int col = getFirst();
		return col < getSize() && col >= 0 && m_cells[col] != null ? col : -1;
	}

	/**
	 * The last column holding a cell, or -1.
	 */
	public final int getCell2()
	{
		return getLast();
	}

	/**
	 * The first column whose cell holds a value, or -1. Cells that carry only a format are passed
	 * over.
	 */
	public final int getFirstDataCol()
	{
		int size = getSize();
		for (int col = 0; col < size; col++)
		{
			if (m_cells[col] != null && !m_cells[col].isEmpty())
				return col;
		}
		return -1;
	}

	/**
	 * The last column whose cell holds a value, or -1.
	 */
	public final int getLastDataCol()
	{
		for (int col = getSize() - 1; col >= 0; col--)
		{
			if (m_cells[col] != null && !m_cells[col].isEmpty())
				return col;
		}
		return -1;
	}

	/**
	 * True when the row reaches as far as col2 and holds a cell in col1..col2.
	 */
	public final boolean containsColumns(int col1, int col2)
	{
		if (col2 >= getSize())
			return false;
		for (int col = col1; col <= col2; col++)
		{
			if (m_cells[col] != null)
				return true;
		}
		return false;
	}

	/**
	 * Reader/writer view of this row. A view given for recycling is pointed at this row instead of
	 * making a new one.
	 */
	RWRow getRWRow(RWRow recycle, RWBase base)
	{
		if (recycle instanceof RWRowImpl)
		{
			((RWRowImpl) recycle).m_row = this;
			return recycle;
		}
		return new RWRowImpl(this, base);
	}

	private static final class RWRowImpl extends RWBase implements RWRow
	{
		Row m_row;

		RWRowImpl(Row row, RWBase base)
		{
			super(base);
			m_row = row;
		}

		public void putCell(int cellCol, RWCell cell)
		{
			m_row.growCells(cellCol);
			m_row.m_cells[cellCol] = Cell.fromRWCell(cell);
		}

		/**
		 * Every cell of the row is held as an object, so there is nothing left to instantiate.
		 */
		public void prepareForWrite()
		{
		}

		public int getSize()
		{
			return m_row.getSize();
		}

		public int getCell1()
		{
			return m_row.getCell1();
		}

		public int getCell2()
		{
			return m_row.getCell2();
		}

		public RWCell getCell(RWCell dispose, int col)
		{
			Cell cell = m_row.getCell(col);
			return cell == null ? null : cell.getRWCell(dispose, this);
		}

		/**
		 * The writers pass the first and last column of a run of cells that is to share one
		 * formula; each cell of the run is marked.
		 */
		public void setSharedFormula(int col1, int col2)
		{
			for (int col = col1; col <= col2; col++)
			{
				Cell cell = m_row.getCell(col);
				if (cell != null)
					cell.setSharedFormula();
			}
		}
	}

	/**
	 * The rows of a sheet, indexed by row number.
	 */
	public static class Array extends com.f1j.util.Array<Row>
	{
		public Array()
		{
			super(Row.class);
		}

		public Mutable newInstance(CopyInfo copyInfo)
		{
			return new Array();
		}

		/**
		 * An undo copy of a region allocates no rows beforehand: SheetImpl.copyEx saves the rows
		 * of the region that are not allocated yet.
		 */
		public void preallocateForCopy(Const src, CopyInfo copyInfo)
		{
			if (!(copyInfo instanceof com.f1j.ss.CopyInfo && ((com.f1j.ss.CopyInfo) copyInfo).isUndoRegion()))
				super.preallocateForCopy(src, copyInfo);
		}

		protected void setObjects(Object[] objects)
		{
			super.setObjects(objects);
			m_items = (Row[]) objects;
		}

		public Row get(int index)
		{
			assert index < getSize();
			return m_items[index];
		}

		/**
		 * Releases the spare room of every row and then of the array.
		 */
		public void shrinkArrayOfArrays()
		{
			int size = getSize();
			for (int i = 0; i < size; i++)
			{
				if (m_items[i] != null)
					m_items[i].shrink();
			}
			shrink();
		}

		private Row[] m_items;
	}
}
