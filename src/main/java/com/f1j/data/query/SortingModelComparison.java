package com.f1j.data.query;

//  Gives the sorting model that a sort algorithm sorts into.

public interface SortingModelComparison
{
	public SortingModel getNewSortingModel();
}
