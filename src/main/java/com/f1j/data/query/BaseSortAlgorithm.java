/*
 * Abstract base for sort algorithms that holds the comparison supplying sorting models, plus
 * collate info built once from the model that comparison returned at construction.
 */
package com.f1j.data.query;

public abstract class BaseSortAlgorithm implements SortAlgorithm
{
  private final SortingModelComparison m_sortingModelComparison;
  private final SortAlgorithm.CollateInfoImpl m_collateInfo;

  BaseSortAlgorithm (SortingModelComparison comparison)
  {
    m_sortingModelComparison = comparison;
    m_collateInfo = new SortAlgorithm.CollateInfoImpl (
       m_sortingModelComparison.getNewSortingModel ());
  }

  public SortingModel getSortingModel ()
  {
    // Asks the comparison again on each call rather than reusing the model given to the collate
    // info.
    return m_sortingModelComparison.getNewSortingModel ();
  }

  protected SortingModelComparison getSortingModelComparison ()
  {
    return m_sortingModelComparison;
  }

  protected SortAlgorithm.CollateInfoImpl getCollateInfo ()
  {
    return m_collateInfo;
  }
}
