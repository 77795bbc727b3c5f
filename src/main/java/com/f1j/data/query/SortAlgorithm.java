package com.f1j.data.query;

import com.f1j.util.Array;
import com.f1j.util.CollateInfo;

//  Sorts an array of rows into the order of a sorting model.
//
//  @see BaseSortAlgorithm

public interface SortAlgorithm
{
	// The options of comparing in the order of a sorting model.
	public static class CollateInfoImpl extends CollateInfo
	{
		private final SortingModel m_sortingModel;

		public CollateInfoImpl(SortingModel sortingModel)
		{
			m_sortingModel = sortingModel;
		}
	}

	// Get the sorting model sorted into.
	public SortingModel getSortingModel();

	// Sort the array.
	public void sort(Array model);
}
