package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.util.Group;

/**
 * Derivation of the generic SQL generator that accomodates the stricter
 * Informix RDBMS.
 */
public class SelectSQLGeneratorInformix extends SelectSQLGenerator
{
	/**
	 * Construct a new SelectSQLGeneratorInformix object using a JDBCQueryDef
	 * as a object model. The generator object stores a reference to the
	 * model object.
	 * 
	 * @param model JDBCQueryDef object which provides the model for SQL generation
	 * @param group Group object for implicit input data
	 */
	SelectSQLGeneratorInformix(JDBCQueryDefImpl model, Group group, boolean metaDataOnly)
	{
		super(model, group, metaDataOnly);
	}
	
	/**
	 * Override super's version to change the behavior which collected sort
	 * terms. Informix doesn't accept sort terms which are aggregates or
	 * literals so they're replaced by their ordinal SELECT clause position.
	 * Normal terms are still the field in the order of definition. Only
	 * shown fields are sorted on.
	 * 
	 * @return the ORDER BY clause sorting on SELECT positions 
	 * */
	protected String generateOrderByClause()
	{
		StringBuffer retval = new StringBuffer();
        TermSeparator termSeparator = new TermSeparator(", ");
        int idx = 0;
        for (QueryFieldImpl qfield : m_model.getFields())
        {
            boolean shown = qfield.isShown();
            if (shown) idx++;
            if (qfield.getSortType() != ESortType.NONE && shown)
            {
            	// if term is aggregate or literal, use ordinal 
            	// position in SELECT clause
            	if (qfield.isAggregatedFunction() || qfield.isLiteral())
            	{
            		retval.append(termSeparator.get()).append(idx);
            	}
            	else
            	{
            		retval.append(termSeparator.get()).append(m_nameHelper.formatField(qfield));
            	}
                if (qfield.getSortType() == ESortType.DESCENDING)
                {
                    retval.append(" DESC");
                }
            }            
        }
        return (retval.length() > 0) ? m_clauseSeparator + "ORDER BY " + retval : "";
	}
    
}
