package com.f1j.data.query;

import com.f1j.util.Array;

/**
 * no-op sorting algorithm.
 */
public class NullSortAlgorithm extends BaseSortAlgorithm {


    public NullSortAlgorithm(SortingModelComparison comp) {
        super(comp);
    }


    public void sort(Array model) {
        // intentionally leaves the model unchanged
    }
}
