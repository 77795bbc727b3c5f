package com.f1j.ss.filter;

/**
 * The rows left by the filters of an AutoFilter other than the one whose drop-down is built: each
 * extract keeps only the rows that the earlier ones selected too. Hidden rows are tested as well,
 * since the filters are applied here afresh.
 */
class AutoFilterPopupList extends DatabaseImpl
{
  private int[] m_rows;
  private int m_count;
  private int m_iNext;

  AutoFilterPopupList()
  {
    setShowHiddenItems(true);
  }

  /**
   * Starts over with every row shown.
   */
  void init()
  {
    m_rows = null;
    m_count = 0;
    m_iNext = 0;
  }

  /**
   * True while no filter has been applied since init().
   */
  boolean isShowAllRows()
  {
    return m_rows == null;
  }

  boolean hasMoreRows()
  {
    return m_rows != null && m_iNext < m_count;
  }

  int getNextRow()
  {
    return m_rows[m_iNext++];
  }

  /**
   * Both row lists are ascending, so they are merged to their intersection.
   */
  public void done(int count, int[] rows)
  {
    if(m_rows == null)
    {
      m_rows = new int[count];
      System.arraycopy(rows, 0, m_rows, 0, count);
      m_count = count;
    }
    else
    {
      int n = 0;
      for(int i = 0, j = 0; i < m_count && j < count;)
      {
        if(m_rows[i] < rows[j]) i++;
        else if(m_rows[i] > rows[j]) j++;
        else
        {
          m_rows[n++] = m_rows[i];
          i++;
          j++;
        }
      }
      m_count = n;
    }
    m_iNext = 0;
  }
}
