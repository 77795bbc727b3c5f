package com.f1j.data;

import com.f1j.util.NameSpace;
import com.f1j.util.Shared;

/**
 * A data set whose name lives in the book's data set name space, so that what refers to the
 * data set can keep its name object and follow renames.
 */
public interface SharedDataSet extends DataSet, Shared
{
    public NameSpace.Name getShareableName();
}
