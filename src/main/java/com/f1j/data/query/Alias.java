package com.f1j.data.query;

import com.f1j.data.DataSet;

/**
 * The Alias object is defined as a reference to another query
 * and stored separately from Query objects to avoid infinite
 * loops. Retrieve an Alias using the XL_ALIAS() macro function. 
 *
 * This interface is only relevant when using Java.
 *
 * @see com.f1j.data.XL_ALIAS
 */
public interface Alias extends DataSet {

    /**
     * Get the Query that the Alias points to.
     * You can assign any alias to reference another query.
     * This function gives you access to the assigned query.
     * @return the Alias' Query as a String.
     */
    String getQuery();
}
