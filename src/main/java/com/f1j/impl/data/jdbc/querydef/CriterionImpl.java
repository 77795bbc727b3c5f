/*
 * Holds one criterion of a query definition: a criterion string and a non-negative level, both
 * checked by an assertion at construction. It is reached through two inner views, a public
 * Criterion facade and an RWCriterion view, one instance of each per object, which fromAPI and
 * fromRW map back to the owner by casting. Copies are made by newInstance through the copy
 * constructor, and copy transfers both fields before calling the base copy.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.Criterion;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;

final class CriterionImpl extends CopyableImpl<CriterionImpl> {

	
    /**
     * Casts to the private API class, so a Criterion from any other source raises
     * ClassCastException; null maps to null.
     */
    final static CriterionImpl fromAPI(Criterion criterion) 
    		throws ClassCastException {

        return (criterion == null 
                ? null
                : ((API) criterion).getImpl());
    }
    
    final static CriterionImpl fromRW(RWCriterion criterion) 
    		throws ClassCastException {

        return (criterion == null
        		? null 
                : ((RW) criterion).getImpl());
    }
    
    // ---
    
    private class RW implements RWCriterion {

        private final CriterionImpl getImpl() {
            return CriterionImpl.this;
        }
        
        public String getCriterionString() {
            return getImpl().m_criterionString;
        }
        
        public int getLevel() {
        	return getImpl().m_level;
        }
    }
    
    private class API implements Criterion {
        
        private CriterionImpl getImpl() {
            return CriterionImpl.this;
        }
        
        public String getCriterionString() {
            return getImpl().getCriterionString();
        }
        
        public int getLevel() {
        	return getImpl().getLevel();
        }
    }
    
    CriterionImpl(String criterionString, int level) {
        super();
        // The check runs only when assertions are enabled; otherwise a null string or negative
        // level is stored as given.
        assert(level >= 0 && criterionString != null);
        m_criterionString = criterionString;
        m_level = level;
    }
    
    /**
     * Leaves both fields at their defaults; copy is what fills them from the original.
     */
    protected CriterionImpl(CriterionImpl origCriterion, CopyInfo info) {
        super(origCriterion, info);
    }
    public CriterionImpl newInstance(CopyInfo info) {
        return new CriterionImpl(this, info);
    }
    
    public void copy(CriterionImpl origCriterion, CopyInfo info) {
        m_criterionString = origCriterion.m_criterionString;
        m_level = origCriterion.m_level;
        super.copy(origCriterion, info);
    }
    /**
     * With null info, equality is identity; otherwise two criteria are equal when their strings
     * match null-aware and their levels are equal.
     */
    public boolean equals(CriterionImpl criterion, CopyInfo info) {
        if (info == null) {
            return this == criterion;
        }
        
        return criterion != null &&
        	(m_criterionString == null ? criterion.m_criterionString == null : m_criterionString.equals(criterion.m_criterionString)) &&
        	m_level == criterion.m_level;
    }
    
    Criterion getAPI() {
        return m_api;
    }
    
    RWCriterion getRW() {
        return m_rw;
    }
    
    final String getCriterionString() {
        return m_criterionString;
    }
    
    final int getLevel() {
    	return m_level;
    }
    
    // ---
    
    private final API m_api = new API();
    private final RW m_rw = new RW();

    private String m_criterionString;
    private int m_level;
}
