/*
 * A selection inside a data range, given as a set of row sections and a set of column sections. It
 * can be pointed at a section or an extent and can take command text. It can also get or set cell
 * merging and border formats. Changes that break range rules declare RuleConflictException.
 */
package com.f1j.ss.datarange;

import com.f1j.ss.AccessDeniedException;
import com.f1j.ss.CellFormat;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.util.Lockable;

public interface Range extends Lockable
{
  public SectionSet getRowSet();
  public SectionSet getColSet();

  public void setSection(Section parent, boolean emptyIsAllChildren);
  
  public void setExtent(Section extent);

  public void setCommands(String commands) throws AccessDeniedException, com.f1j.ss.DataConflictException, InvalidArgumentException, SelectionException;
  
  public boolean isMergeCells() throws com.f1j.util.SelectionException;
  public void setMergeCells(boolean merge) throws com.f1j.util.SelectionException, RuleConflictException;

  public CellFormat getBorderFormat(boolean outerBorders) throws com.f1j.util.SelectionException;
  public void setBorderFormat(CellFormat borderFormat) throws com.f1j.util.SelectionException, RuleConflictException;
  public void clearBorderFormat() throws com.f1j.util.SelectionException;
  

}
