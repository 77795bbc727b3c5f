package com.f1j.impl.data.jdbc.querydef;

/**
 * Read view of one criterion. Its level is its index in the owning field's criterion list.
 */
public interface RWCriterion {
    /**
     * Gets the criterion string.
     * 
     * @return criterion
     */
    String getCriterionString();

    /**
     * Gets the level of the criterion.
     * 
     * @return level
     */
    int getLevel();
}
