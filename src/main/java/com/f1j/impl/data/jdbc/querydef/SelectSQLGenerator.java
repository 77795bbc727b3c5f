package com.f1j.impl.data.jdbc.querydef;

import com.obvivio.util.Debug;
import com.f1j.data.jdbc.querydef.EAggregateType;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.ESortType;
import com.f1j.data.query.ParamParserImpl;
import com.f1j.util.Group;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * SQLGenerator implementation for generic SQL select.
 */
class SelectSQLGenerator extends AbstractSQLGenerator
{
	private boolean m_metaDataOnly;
	private final ConditionParser m_conditionParser;
	protected final String m_clauseSeparator;
	
	private boolean m_useTimeStampOnly;

	/**
	 * Construct a new SelectSQLGenerator object using a JDBCQueryDef as a object model. The
	 * generator object stores a reference to the model object.
	 * 
	 * @param model
	 *            JDBCQueryDef object which provides the model for SQL generation
	 */
	public SelectSQLGenerator(JDBCQueryDefImpl model, Group group, boolean metaDataOnly)
	{
		super(model);
		m_conditionParser = new ConditionParser(group);
		m_metaDataOnly = metaDataOnly;
		String clauseSeparatorTemp;
		try
		{
			clauseSeparatorTemp = m_model.getJDBCInfo().noNewlinesInSQL() ? " " : "\n";
		}
		catch (SQLException e)
		{
			Debug.logException(e);
			clauseSeparatorTemp = " ";
		}
		m_clauseSeparator = clauseSeparatorTemp;
		try
		{
			m_useTimeStampOnly = !m_model.getJDBCInfo().usesSQLDateOrTime();
		}
		catch (SQLException e)
		{
			m_useTimeStampOnly = false;
			Debug.logException(e);
		}
	}

	public String generateSQL(Group group)
	{
		if (m_model.getFields().size() == 0) return null;
		StringBuffer retval = new StringBuffer();
		retval.append(generateSelectClause());
		retval.append(generateFromClause());
		if (!m_metaDataOnly) retval.append(generateWhereClause());
		retval.append(generateGroupByClause());
		if (!m_metaDataOnly) retval.append(generateHavingClause());
		if (!m_metaDataOnly) retval.append(generateOrderByClause());
		return retval.toString();
	}

	/**
	 * Generate the SELECT clause for the SQL statement.
	 * 
	 * @return the SELECT clause for the query def
	 */
	private String generateSelectClause()
	{
		StringBuffer retval = new StringBuffer();
		retval.append("SELECT ");
		TermSeparator termSeparator = new TermSeparator(", ");
		for (QueryFieldImpl qfield : m_model.getFields())
		{
			if (qfield.isShown())
			{
				retval.append(termSeparator.get());
				retval.append(generateFieldSelectTerm(qfield));
			}
		}
		return retval.toString();
	}

	/**
	 * Generate the FROM clause for the SQL statement, preceded by the clause separator.
	 * 
	 * @return the FROM clause for the query def
	 */
	private String generateFromClause()
	{
		if (m_model.getTables().size() == 0) return "";
		StringBuffer retval = new StringBuffer();
		retval.append(m_clauseSeparator).append("FROM ");
		TermSeparator termSeparator = new TermSeparator(", ");
		for (TableReferenceImpl table : m_model.getTables())
		{
			if (!m_model.isOuterJoinTable(table))
			{
				retval.append(termSeparator.get());
				retval.append(m_nameHelper.formatTable(table));
			}
		}
		Iterator graphIterator = createJoinGraphList().iterator();
		while(graphIterator.hasNext())
		{
			retval.append(termSeparator.get());
			retval.append(generateOuters((JoinGraph) graphIterator.next()));
		}
		return retval.toString();
	}
	
	private String generateOuters(JoinGraph graph)
	{
		StringBuffer retval = new StringBuffer();
		List path = graph.traverseBreadthFirst();
		// the path should have at least two nodes, but if there are none
		// this graph contained path is incomplete
		if(path.size() > 0)
		{
			// opening parentheses first, then the path, then " }"
			retval.append("");
			for(int j = 0; j < path.size() - 2; j++)
			{
				retval.append('(');
			}
			//	while not at the end of the path:
			//		get next node
			Iterator pathIterator = path.iterator();
			boolean firstInRange = true;
			while(pathIterator.hasNext())
			{
				//			if first node:
				//				append name
				//			else
				//				append join
				TableReferenceImpl nextTable = (TableReferenceImpl) pathIterator.next();
				// join conditions the source of the next predicate, if there is one
				List conditions = graph.getValue(nextTable);
				String tname = m_nameHelper.formatTable(nextTable);
				if(firstInRange)
				{
					retval.append(tname);
					firstInRange = false;
				}
				else
				{
					JoinConditionImpl joinCondition = (JoinConditionImpl) conditions.get(0);
					// we support only LEFT and RIGHT outer joins, so the join is
					// RIGHT if not LEFT
					if(joinCondition.getType() == EJoinType.LEFT)
					{
						retval.append(" LEFT OUTER JOIN ");
					} 
					else
					{
						retval.append(" RIGHT OUTER JOIN ");
					}
					retval.append(tname).append("");
					Iterator cpi = conditions.iterator();
					TermSeparator separator = new TermSeparator(" AND ");
					while(cpi.hasNext())
					{
						joinCondition = (JoinConditionImpl) cpi.next();
						retval.append(separator.get());
						retval.append(m_nameHelper.formatColumn(joinCondition.getLeftColumn()));
						retval.append(' ').append(joinCondition.getOperator().getString()).append(' ');
						retval.append(m_nameHelper.formatColumn(joinCondition.getRightColumn()));
					}
					// two cases where right-paren can appear: 
					// -- there is already another left-paren
					// -- at end of string of conditions
					// so are there more items
					if(pathIterator.hasNext())
					{
						retval.append(')');
					}
				}
			}
			retval.append(" }");
		}
		return retval.toString();
	}

	/**
	 * Create an ordered list of join graphs which represent the scopes of dependence of outer
	 * join conditions. If an outer join between tables A and B is followed by a join
	 * from table B to table C, A B and C must all be included in a single OJ clause.
	 * Unrelated outer joins must be represented as independent OJ clauses.
	 * 
	 * @return a List of JoinGraph objects representing scopes of OJ dependence
	 */
	private List createJoinGraphList()
	{
		Iterator i = getJoinConditionList().iterator();
		ArrayList retval = new ArrayList();
		while(i.hasNext())
		{
			JoinConditionImpl joinConditionImpl = (JoinConditionImpl) i.next();
			if(joinConditionImpl.getType().isOuter())
			{
				TableReferenceImpl leftTable = joinConditionImpl.getLeftColumn().getTable();
				TableReferenceImpl rightTable = joinConditionImpl.getRightColumn().getTable();
				JoinGraph jg = getJoinGraph(retval, leftTable);
				List joinPredicateList;
				if(jg.contains(rightTable))
				{
					joinPredicateList = jg.getValue(rightTable);
				}
				else
				{
					joinPredicateList = new ArrayList();
					jg.put(leftTable, rightTable, joinPredicateList);
				}
				joinPredicateList.add(joinConditionImpl);
			}
		}
		return retval;
	}
	
	private JoinGraph getJoinGraph(List listOfGraphs, TableReferenceImpl fromTable)
	{
		JoinGraph retval = null;
		Iterator i = listOfGraphs.iterator();
		while(i.hasNext())
		{
			JoinGraph join = (JoinGraph) i.next();
			if(join.contains(fromTable))
			{
				retval = join;
				break;
			}
		}
		if(retval == null)
		{
			retval = new JoinGraph();
			retval.put(null, fromTable, null);
			listOfGraphs.add(retval);
		}
		return retval;
	}
	
	private List getJoinConditionList()
	{
		List retval = new ArrayList();
		List outers = new ArrayList();
		Set s = new HashSet();
		Iterator ii = m_model.getJoinConditions().iterator();
		while(ii.hasNext())
		{
			JoinConditionImpl next = (JoinConditionImpl) ii.next();
			s.add(next.getRightColumn().getTable());
		}
		ii = m_model.getJoinConditions().iterator();
		while(ii.hasNext())
		{
			JoinConditionImpl next = (JoinConditionImpl) ii.next();
			
			if(s.contains(next.getLeftColumn().getTable()))
			{
				outers.add(next);
			}
			else
			{
				retval.add(next);
			}
		}
		retval.addAll(outers);
		return retval;
	}
	
	/**
	 * Generate the WHERE clause for the SQL statement, preceded by the clause separator.
	 * 
	 * @return the WHERE clause for the query def
	 */
	private String generateWhereClause()
	{
		StringBuffer retval = new StringBuffer();
		TermSeparator termSeparator = new TermSeparator(" AND ");
		// first process the inner join conditions
		for (JoinConditionImpl joinCondition : m_model.getJoinConditions())
		{
			if (joinCondition.getType() == EJoinType.INNER)
			{
				retval.append(termSeparator.get());
				retval.append(generateJoinWhereTerm(joinCondition.getLeftColumn()));
				retval.append(joinCondition.getOperator().getString());
				retval.append(generateJoinWhereTerm(joinCondition.getRightColumn()));
			}
		}
		// then field criteria of non-aggregated fields
		String nonAggregated = generateFieldCriteria(false);
		if (nonAggregated != null && nonAggregated.trim().length() > 0)
		{
			retval.append(termSeparator.get()).append(nonAggregated);
		}
		return (retval.length() > 0) ? m_clauseSeparator + "WHERE " + retval : "";
	}

	/**
	 * Comprise field criteria constraints into a condition list.
	 * 
	 * @param generatePredicates
	 *            if true return only the aggregate predicates (for use in HAVING)
	 * @return a condition list representing the field constraints
	 */
	private String generateFieldCriteria(boolean generatePredicates)
	{
		int criterionDepth = m_model.getMaxCriterionLevelCount();
		StringBuffer statementCriteria = new StringBuffer();
		TermSeparator levelSeparator = new TermSeparator("");
		for (int i = 0; i <= criterionDepth; i++)
		{
			StringBuffer criteriaForLevel = new StringBuffer();
			TermSeparator fieldSeparator = new TermSeparator(" AND ");
			int nCriteriaInLevel = 0;
			for (QueryFieldImpl qfield : m_model.getFields())
			{
				// aggregated fields only for HAVING, the others only for WHERE
				if ((qfield.isAggregatedFunction() && generatePredicates) ||
					(!qfield.isAggregatedFunction() && !generatePredicates))
				{
					String criteria = generateCriteria(qfield, qfield.getCriterion(i));
					if (criteria != null && criteria.trim().length() > 0)
					{
						nCriteriaInLevel++;
						criteriaForLevel.append(fieldSeparator.get()).append(criteria);
					}
				}
			}
			if (nCriteriaInLevel > 0)
			{
				// if there is more than one criterion at this level, 
				// enclose them in parentheses
				if (nCriteriaInLevel > 1)
				{
					statementCriteria.append(levelSeparator.get()).append('(').append(criteriaForLevel).append(')');
				}
				else
				{
					// if only one, don't enclose in parentheses
					statementCriteria.append(levelSeparator.get()).append(criteriaForLevel);
				}
			}
		}
		return statementCriteria.toString();
	}

	private String generateCriteria(QueryFieldImpl qfield, CriterionImpl criterionImpl)
	{
		StringBuffer retval = new StringBuffer();
		if (criterionImpl != null && criterionImpl.getCriterionString() != null
				&& criterionImpl.getCriterionString().length() > 0)
		{
			retval.append('(');
			String formattedFieldName = m_nameHelper.formatField(qfield);
			String criterionString = criterionImpl.getCriterionString();
			if (!qfield.isLiteral())
			{
				criterionString = new ParamParserImpl(false).convertAdhocParameters(criterionString, formattedFieldName);
			}
			retval.append(m_conditionParser.parseCondition(criterionString, formattedFieldName, getSQLType(qfield)));
			retval.append(')');
		}
		return retval.toString();
	}

	private int getSQLType(QueryFieldImpl qfield)
	{
		int type = Types.NULL;
		if (qfield.isLiteral())
		{
			type = Types.NULL;
		}
		else if (qfield.isColumn())
		{
			ColumnReferenceImpl columnImpl = qfield.getColumn();
			if (m_useTimeStampOnly && (columnImpl.getSQLType() == Types.TIME || columnImpl.getSQLType() == Types.DATE))
			{
				type = Types.TIMESTAMP;
			}
			else
			{
				type = columnImpl.getSQLType();
			}
		}
		else
		{
			assert qfield.isWildcard();
		}
		return type;
	}

	/**
	 * Generate the GROUP BY clause for the SQL statement, preceded by the clause separator.
	 * 
	 * @return the GROUP BY clause for the query def
	 */
	private String generateGroupByClause()
	{
		StringBuffer retval = new StringBuffer();
		TermSeparator termSeparator = new TermSeparator(", ");
		for (QueryFieldImpl qfield : m_model.getFields())
		{
			if (qfield.getAggregateType() == EAggregateType.GROUP)
			{
				retval.append(termSeparator.get()).append(m_nameHelper.formatField(qfield));
			}
		}
		return (retval.length() > 0) ? m_clauseSeparator + "GROUP BY " + retval : "";
	}

	/**
	 * Generate the HAVING clause for the SQL statement, preceded by the clause separator.
	 * 
	 * @return the HAVING<!-- --> clause for the query def
	 */
	private String generateHavingClause()
	{
		String aggregatedFields = generateFieldCriteria(true);
		return (aggregatedFields.length() > 0) ? m_clauseSeparator + "HAVING " + aggregatedFields : "";
	}
	
	protected String generateOrderByClause()
	{
		StringBuffer retval = new StringBuffer();
		TermSeparator termSeparator = new TermSeparator(", ");
		for (QueryFieldImpl qfield : m_model.getFields())
		{
			if (qfield.getSortType() != ESortType.NONE)
			{
				retval.append(termSeparator.get()).append(m_nameHelper.formatField(qfield));
				if (qfield.getSortType() == ESortType.DESCENDING)
				{
					retval.append(" DESC");
				}
			}
		}
		return (retval.length() > 0) ? m_clauseSeparator + "ORDER BY " + retval : "";
	}

	/**
	 * Generate a term in the SELECT clause representing a field in the query def.
	 * 
	 * @param qfield
	 *            the field for which to generate the SELECT clause term
	 * @return the term for the field in the SELECT clause
	 */
	private String generateFieldSelectTerm(QueryFieldImpl qfield)
	{
		StringBuffer retval = new StringBuffer(m_nameHelper.formatField(qfield));
		String alias = m_nameHelper.formatString(qfield.getAlias());
		if (alias != null && alias.length() > 0) retval.append("").append(alias);
		return retval.toString();
	}

	private String generateJoinWhereTerm(ColumnReferenceImpl column)
	{
		return m_nameHelper.formatColumn(column);
	}
}
