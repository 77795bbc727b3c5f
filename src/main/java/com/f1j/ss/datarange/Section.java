/*
 * A named node in a data range's row or column section tree. Its children are reached by index or
 * by alias, and it carries a full name, a grant expression, an auto-size flag and command text.
 */
package com.f1j.ss.datarange;

import com.f1j.data.GrantExpression;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.F1UnsupportedOperationException;
import com.f1j.util.InvalidIndexException;

public interface Section extends AbstractSection
{
  public String getName();
  public void setName(String name) throws com.f1j.util.InvalidNameException, F1UnsupportedOperationException;
  public String getFullName();

  public int getChildCount();
  public Section getChildAt(int index);
  /**
   * getChild(int) declares InvalidIndexException, while getChildAt(int) declares no checked
   * exception.
   */
  public Section getChild(int index) throws InvalidIndexException;
  public Section getChild(String childalias) throws InvalidNameException;

  public void shrinkAt(int removeStart);

  public void setGrantExpression(GrantExpression when);
  public GrantExpression getGrantExpression();

  public boolean isAutoSized();
  public void setAutoSize(boolean autosized);

  public void setCommands(String commands) throws InvalidArgumentException, SelectionException;
  public String getCommands();

  public int getIndex();
}
