package com.f1j.ss.filter;

import com.f1j.util.Disposable;

/**
 * Reader/Writer interface for the filter of one AutoFilter column. Operations are the codes
 * 0 (none) and 1 to 6 for &lt;, =, &lt;=, &gt;, &lt;&gt; and &gt;=; values are given as text.
 */
public interface RWFilter extends Disposable
{
  /**
   * Loads a custom filter of up to two conditions.
   */
  public void initializeCustomFilter(int filterOp1, int filterOp2, String criteria1, String criteria2, boolean isAnd);

  /**
   * Loads a top ten filter; criteria is the threshold value found when it was last applied.
   */
  public void initializeTop10Filter(String criteria, boolean isTop, boolean isPercent, int itemCount);

  /**
   * Loads a filter that shows the rows equal to either value; a null value stands for blanks.
   */
  public void initializeFilterCriteriaValues(String filterCriteria1, String filterCriteria2);

  public boolean isTopTenFilter();

  public String getFirstFilterValue();

  public String getSecondFilterValue();

  public boolean isPercent();

  public boolean isTop();

  public int getTopValue();

  public int getFirstOperation();

  public int getSecondOperation();

  /**
   * True when the column holds the first condition's value.
   */
  public boolean columnContainsFirstValue();

  /**
   * True when the column holds the second condition's value.
   */
  public boolean columnContainsSecondValue();

  public boolean isShowAll();

  /**
   * True when both conditions must be met.
   */
  public boolean isAndOperation();
}
