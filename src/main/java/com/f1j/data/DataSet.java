package com.f1j.data;

/**
 * A set of data a book can show: a data query, or an alias of one.
 */
public interface DataSet
{
    /**
     * Returns the name of the data set, unique among the data sets of its book.
     */
    public String getName();
}
