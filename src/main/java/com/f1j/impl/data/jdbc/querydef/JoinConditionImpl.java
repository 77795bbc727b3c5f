/*
 * Holds one join between two column references inside a query definition and counts each column as
 * used while the join holds it. Two facades wrap the same state: API is the public, validating
 * view, and RW is a read-only view whose column getters return null once the join is removed.
 * Setters notify the owning query definition only when a value actually changes. After kill
 * releases both columns and marks the join dead, checkState throws and inQueryDef returns false.
 * Copies follow the CopyableImpl protocol: newInstance builds an empty shell, then copy fills it.
 */
package com.f1j.impl.data.jdbc.querydef;

import com.f1j.data.jdbc.querydef.BadJoinConditionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.EJoinOperator;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.util.CopyInfo;
import com.f1j.util.CopyableImpl;
import com.f1j.util.Helpers;

final class JoinConditionImpl extends CopyableImpl<JoinConditionImpl>
{
	/**
	 * Each facade is created once per instance, so fromAPI and fromRW can cast a facade back and
	 * reach its owner through getImpl.
	 */
	private final API m_api = new API();
	private final RW m_rw = new RW();

	private EJoinType m_type;
	private EJoinOperator m_operator;
	private ColumnReferenceImpl m_left;
	private ColumnReferenceImpl m_right;
	private JDBCQueryDefImpl m_queryDef;
	/**
	 * Only kill sets this flag, and nothing here clears it, so a removed join stays unusable.
	 */
	private boolean m_dead = false;	// true if removed

	// package methods
	static JoinConditionImpl fromAPI(JoinCondition jc)
		throws ClassCastException
	{
		// A JoinCondition that was not built by this class fails the cast with ClassCastException.
		return jc == null ? null : ((API)jc).getImpl();
	}

	static JoinConditionImpl fromRW(RWJoinCondition jc)
		throws ClassCastException
	{
		return jc == null ? null : ((RW)jc).getImpl();
	}

	// constructor
	JoinConditionImpl(
		JDBCQueryDefImpl queryDef,
		ColumnReferenceImpl left,
		ColumnReferenceImpl right,
		EJoinType type,
		EJoinOperator operator,
		boolean referenced)
	{
		assert queryDef != null && left != null && right != null;

		m_queryDef = queryDef;
		m_left = left;
		// The referenced flag is passed through here, while the setters and kill always use true
		// when they adjust counts.
		m_left.incrementReferenceCount(referenced);
		m_right = right;
		m_right.incrementReferenceCount(referenced);
		m_type = type;
		m_operator = operator;
	}

	// copy constructor required by Copyable protocol
	protected JoinConditionImpl(JoinConditionImpl template, CopyInfo info)
	{
		super(template, info);
		/* nothing to do here -- m_left and m_right are copied by copy() */
	}

	// instantiator required by CopyableImpl
	public JoinConditionImpl newInstance(CopyInfo info)
	{
		return new JoinConditionImpl(this, info);
	}

	// copy helper required by CopyableImpl
	public void copy(JoinConditionImpl template, CopyInfo info)
	{
		m_type = template.m_type;
		m_operator = template.m_operator;

		// References are remapped after super.copy through getDstCopy, so the copy points at the
		// destination counterparts of the columns and query definition, not at the template's
		// objects.
		super.copy(template, info);

		m_left = Helpers.getDstCopy(template.m_left, info);
		m_right = Helpers.getDstCopy(template.m_right, info);
		m_queryDef = Helpers.getDstCopy(template.m_queryDef, info);
	}

	// equality helper required by CopyableImpl
	public boolean equals(JoinConditionImpl template, CopyInfo info)
	{
		// Without CopyInfo there is no mapping between the two objects, so only identity counts as
		// equal.
		if (info == null)
			return this == template;

		return template != null
			// We don't compare m_dead flags
			&& this.m_type == template.m_type
			&& this.m_operator == template.m_operator
			&& Helpers.getDstCopy(this.m_left, info) == template.m_left 	// test pointers
			&& Helpers.getDstCopy(this.m_right, info) == template.m_right 	// test pointers
			&& Helpers.getDstCopy(this.m_queryDef, info) == template.m_queryDef;	// test pointers
	}

	API getAPI()
	{
		return m_api;
	}

	RWJoinCondition getRW()
	{
		return m_rw;
	}

	EJoinType getType()
	{
		return m_type;
	}

	void setType(EJoinType type)
	{
		// When the type is unchanged, the query definition is not notified.
		if (m_type != type)
		{
			m_type = type;
			m_queryDef.joinConditionUpdated(this);
		}
	}

	EJoinOperator getOperator()
	{
		return m_operator;
	}

	void setOperator(EJoinOperator operator)
	{
		if (m_operator != operator)
		{
			m_operator = operator;
			m_queryDef.joinConditionUpdated(this);
		}
	}

	ColumnReferenceImpl getLeftColumn()
	{
		return m_left;
	}

	void setLeftColumn(ColumnReferenceImpl column)
	{
		if (m_left != column)
		{
			// The old column is released before the new one is counted, and either may be null.
			if (m_left != null)
				m_left.decrementReferenceCount(true);

			m_left = column;

			if (m_left != null)
				m_left.incrementReferenceCount(true);

			m_queryDef.joinConditionUpdated(this);
		}
	}

	ColumnReferenceImpl getRightColumn()
	{
		return m_right;
	}

	void setRightColumn(ColumnReferenceImpl column)
	{
		if (m_right != column)
		{
			if (m_right != null)
				m_right.decrementReferenceCount(true);

			m_right = column;

			if (m_right != null)
				m_right.incrementReferenceCount(true);

			m_queryDef.joinConditionUpdated(this);
		}
	}

	void swapColumns()
	{
		// The same two columns stay referenced, so swapping leaves reference counts as they are.
		ColumnReferenceImpl tmp = m_left;

		m_left = m_right;
		m_right = tmp;

		m_queryDef.joinConditionUpdated(this);
	}

	/**
	 * m_queryDef is kept so that checkState can still fetch its error message after removal.
	 */
	void kill()
	{
		// decrease references
		if (m_left != null)
		{
			m_left.decrementReferenceCount(true);
			m_left = null;
		}

		if (m_right != null)
		{
			m_right.decrementReferenceCount(true);
			m_right = null;
		}

		m_dead = true;
	}

	boolean inQueryDef(JDBCQueryDef queryDef)
	{
		// The query definition is compared by identity.
		return !m_dead					// alive
			&& queryDef == m_queryDef;	// correct querydef
	}

	void checkState()
		throws IllegalStateException
	{
		if (m_dead)
			throw new IllegalStateException(m_queryDef.getResourceString(1073741838));
	}

	private class RW implements RWJoinCondition
	{
		private JoinConditionImpl getImpl()
		{
			return JoinConditionImpl.this;
		}

		public EJoinType getType()
		{
			return m_type;
		}

		public EJoinOperator getOperator()
		{
			return m_operator;
		}

		public RWColumnReference getLeftColumn()
		{
			return m_left != null ? m_left.getRW() : null;
		}

		public RWColumnReference getRightColumn()
		{
			return m_right != null ? m_right.getRW() : null;
		}
	}

	private final class API implements JoinCondition
	{
		private JoinConditionImpl getImpl()
		{
			return JoinConditionImpl.this;
		}

		//////////////////
		// property accessors
		//////////////////

		public EJoinType getType()
		{
			return getImpl().getType();
		}

		public void setType(EJoinType type)
			throws BadJoinConditionException
		{
			// checkState runs first, so a removed join throws IllegalStateException before
			// validation touches the nulled columns.
			checkState();
			// verify syntax
			m_queryDef.validateJoinCondition(getImpl(), m_left, m_right, type);
			// do action
			getImpl().setType(type);
		}

		public EJoinOperator getOperator()
		{
			return getImpl().getOperator();
		}

		public void setOperator(EJoinOperator operator)
		{
			checkState();
			getImpl().setOperator(operator);
			// operator cannot affect syntax
		}

		public ColumnReference getLeftColumn()
		{
			checkState();
			// Without the preceding checkState, a removed join would dereference a null column
			// here.
			return getImpl().getLeftColumn().getAPI();
		}

		public void setLeftColumn(ColumnReference left)
			throws BadJoinConditionException
		{
			checkState();
			// A null argument becomes a null impl, and the query definition's validation decides
			// whether that is allowed.
			ColumnReferenceImpl leftImpl = ColumnReferenceImpl.fromAPI(left);
			// verify syntax
			m_queryDef.validateJoinCondition(getImpl(), leftImpl, m_right, m_type);
			// do action
			getImpl().setLeftColumn(leftImpl);
		}

		public ColumnReference getRightColumn()
		{
			checkState();
			return getImpl().getRightColumn().getAPI();
		}

		public void setRightColumn(ColumnReference right)
			throws BadJoinConditionException
		{
			checkState();
			ColumnReferenceImpl rightImpl = ColumnReferenceImpl.fromAPI(right);
			// verify syntax
			m_queryDef.validateJoinCondition(getImpl(), m_left, rightImpl, m_type);
			// do action
			getImpl().setRightColumn(rightImpl);
		}

		public void swapColumns()
			throws BadJoinConditionException, IllegalStateException
		{
			checkState();
			// verify syntax
			m_queryDef.validateJoinCondition(getImpl(), m_right, m_left, m_type);
			// do action
			getImpl().swapColumns();
		}
	}
}
