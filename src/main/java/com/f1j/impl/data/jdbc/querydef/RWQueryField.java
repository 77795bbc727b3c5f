/*
 * Describes one field of a query: whether it is a column, wildcard or literal, its table, alias,
 * sorting, aggregation, visibility and criteria, with setCriterion setting a criterion at an
 * index.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.ESortType;

import java.util.List;

public interface RWQueryField 
{
	boolean isColumn();
	boolean isWildcard();
	boolean isLiteral();
	RWColumnReference getColumn();
	RWTableReference getTable();
	String getLiteral();
	String getAlias();
	boolean isAggregateAlias();
	ESortType getSortType();
	EAggregateType getAggregateType();
	boolean isShown();
	List<RWCriterion> getCriteria();
	RWCriterion setCriterion(String string, int index);
}
