package com.f1j.ss;

import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;

/**
 * BookView controls several properties of a Book's Excel-like "book view". A BookView is
 * particularly associated with a specific window in a user interface. A given Book
 * can have multiple views--for example, when it is displayed in multiple windows.<br>
 * 
 * BookView.getBook returns the Book whose settings the view affects.
 * 
 * <p>
 * Typical BookView uses are:
 * </p>
 * <ul>
 * <li>Getting the active sheet (getActiveSheet());</li>
 * <li>Getting book selection information (getSelectedSheetCount())</li>
 * <li>Ungrouping all selected sheets (ungroupSheets())</li>
 * </ul>
 * 
 * @see Sheet
 * @see SheetView
 * @see Book
 */
public interface BookView extends Lockable
{

  /**
   * Returns the number of sheets currently selected.
   * 
   * @return number of sheets currently selected.
   * 
   * @see #getActiveSheet()
   */
  public int getSelectedSheetCount();

  /**
   * Returns the active sheet.
   * 
   * @return the active sheet
   * */
  public Sheet getActiveSheet();

  /**
   * Returns the active sheet view.
   * 
   * @return The active sheet view.
   */
  public SheetView getActiveSheetView();

  /**
   * Returns the Book associated with this view.
   * 
   * @return the Book associated with this view.
   * 
   * @see Book
   */
  public Book getBook();

  /**
   * Returns the sheet view given a sheet.
   * 
   * @param sheet
   *          The sheet for which the view is obtained.
   * 
   * @return the sheet view given a sheet.
   * 
   * @see SheetView
   */
  public SheetView getSheetView(Sheet sheet) throws InvalidArgumentException;

  /**
   * Returns the sheet view given a sheet index.
   * 
   * @param index
   *          The sheet index for which the view is obtained.
   * 
   * @return the sheet view given a sheet index.
   * 
   * @see SheetView
   */
  public SheetView getSheetView(int index) throws InvalidIndexException;

  /**
   * Select all the sheets in the book.
   * 
   * @see #ungroupSheets()
   */
  public void selectAllSheets();

  /**
   * Ungroups the selected sheets.
   * 
   * @see #selectAllSheets()
   */
  public void ungroupSheets();

  /**
   * Sets the rectangle of the view's window.
   */
  public void setWindowRectangle(int x, int y, int width, int height);

}
