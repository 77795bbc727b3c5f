package com.f1j.ss.matrix;

import com.f1j.ss.BookImpl;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * Matrix cell holding matrix-specific commands.
 */
public class Cell extends com.f1j.ss.Cell {

  ////////////////////////////////////////////////////////////////////////////
  // Members.
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Matrix row/column.
   */
  private int m_row;

  private int m_column;

  /**
   * Matrix-specific commands.
   */
  private Commands m_commands;

  ////////////////////////////////////////////////////////////////////////////
  // Constructor/copy methods.
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Constructs a cell whose commands are parsed from the specified text.
   */
  public Cell(final SheetImpl sheet, final MatrixRangeImpl range, final Format format, final int row, final int col, final String commands,
      final BasicLocaleInfo localeInfo) throws MatrixException {

    // Commands parsed with the locale id used when saving are not validated against the range.
    this(sheet, format, row, col);
    assert (range != null) : "assertion: MatrixRangeImpl is null";
    m_commands = new Commands(range.getBook().getMatrixGroupImpl(), commands, localeInfo);

    // Validate only for locales other than the book default.
    if (localeInfo.m_lcidUI != 1073741824)
    {
      m_commands.validateCellCommands(range);
    }
  }

  /**
   * Directly constructs a cell with the specified sheet and format.
   */
  Cell(final SheetImpl sheet, final Format format, final int row, final int col) {

    super(sheet, format);
    setBits((short) 128);
    m_row = row;
    m_column = col;
    m_commands = new Commands(getMatrixGroup());
  }

  /**
   * Copy constructor.
   */
  protected Cell(final Cell cell, final CopyInfo copyInfo) {
    // Row, column and commands start at their defaults here. copy() fills them in afterwards.
    super(cell, copyInfo);
    m_commands = new Commands(getMatrixGroup());
  }

  public Mutable newInstance(final CopyInfo copyInfo) {
    return new Cell(this, copyInfo);
  }

  /**
   * The commands are copied into this cell's own Commands object, so the two cells do not share
   * one.
   */
  public void copy(final Const other, final CopyInfo copyInfo) {
    final Cell rhs = (Cell) other;
    m_row = rhs.m_row;
    m_column = rhs.m_column;
    m_commands.copy(rhs.m_commands, copyInfo);
    super.copy(other, copyInfo);
  }

  // Override com.f1j.ss.Cell#copyCell().
  protected void copyCell(final com.f1j.ss.Cell other, final com.f1j.ss.CopyInfo copyInfo) {
    assert (other instanceof Cell);

    final Cell rhs = (Cell) other;
    m_row = rhs.m_row;
    m_column = rhs.m_column;
    m_commands.copy(rhs.m_commands, copyInfo);
    super.copyCell(other, copyInfo);
  }

  private MatrixGroupImpl getMatrixGroup() {
    return ((BookImpl) m_sheet.getBook()).getMatrixGroupImpl();
  }

  ////////////////////////////////////////////////////////////////////////////
  // Implementation -- Cell.
  ////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the matrix column.
   */
  public final int getCol() {
    return m_column;
  }

  /**
   * Returns the matrix row.
   */
  public final int getRow() {
    return m_row;
  }

  /**
   * Always calculate this cell.
   */
  public boolean isAlwaysCalc() {
    // Returning true makes this cell recalculate on every pass.
    return true;
  }

  /**
   * Set the row/column of the matrix formula.
   */
  public final void setRC(final int row, final int col) {
    m_row = row;
    m_column = col;
  }

  ////////////////////////////////////////////////////////////////////////////
  // Implementation -- matrix commands.
  ////////////////////////////////////////////////////////////////////////////

  // Sets the matrix commands.
  public void setCommands(final Commands commands) {
    // Stores the given reference without copying it.
    m_commands = commands;
  }

  // Returns the commands as text.
  public String getUnparsedCommands() {
    // Unparses the commands with the book's default locale info, using a space as the separator.
    return m_commands.unparse(getMatrixGroup().getBook().getGroup().getBasicLocaleInfo(), " ");
  }

  // Returns the matrix-specific commands.
  public Commands getMatrixCommands() {
    return m_commands;
  }
}
