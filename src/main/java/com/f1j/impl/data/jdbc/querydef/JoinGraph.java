package com.f1j.impl.data.jdbc.querydef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tree of table references rooted at the first table put. Each non-root table keeps the join
 * conditions linking it to its parent.
 */
class JoinGraph {

	// m_childmap maps node -> list of its child nodes
	private final Map<TableReferenceImpl, List<TableReferenceImpl>> m_childmap = new HashMap<>();

	// m_valuemap maps child node -> parent node join conditions
	private final Map<TableReferenceImpl, List<JoinConditionImpl>> m_valuemap = new HashMap<>();

	private TableReferenceImpl m_root;


	void put(TableReferenceImpl parentTable, TableReferenceImpl childTable, List<JoinConditionImpl> value)
	{
		assert (childTable != null) : "The childTable node should be non-null";
		// Each table appears at most once, which keeps this a tree and lets the traversal end.
		assert (!m_childmap.containsKey(childTable)) : "You cannot add a childTable is already in the graph";

		if (m_root == null)
		{
			// If we don't have a root define one.
			assert (parentTable == null) : "The parentTable should be null when defining a root";
			m_root = childTable;
			// Only the root starts with a list. Other tables get a null placeholder until their
			// first child is added.
			m_childmap.put(childTable, new ArrayList<TableReferenceImpl>());
		}
		else
		{
			assert (parentTable != null) : "If there is a root present, the parentTable must be non-null";
			assert (m_childmap.containsKey(parentTable)) : "The specified parentTable must already exist in the graph";
			// If we have a root look up the list of children on the parent
			List<TableReferenceImpl> parentList = m_childmap.get(parentTable);
			if (parentList == null)
			{
				parentList = new ArrayList<>();
				m_childmap.put(parentTable, parentList);
			}
			// add the child to the parent
			parentList.add(childTable);
			// add the childTable as a place holder in the childmap
			m_childmap.put(childTable, null);
		}

		if (value != null)
			m_valuemap.put(childTable, value);
	}

	public boolean contains(TableReferenceImpl key)
	{
		return m_childmap.containsKey(key);
	}

	List<JoinConditionImpl> getValue(TableReferenceImpl key)
	{
		return m_valuemap.get(key);
	}

	@SuppressWarnings("rawtypes")
	List traverseBreadthFirst()
	{
		LinkedList queue = new LinkedList();
		List bf = new ArrayList();

		// An empty graph yields a single null entry.
		queue.add(m_root);
		while (!queue.isEmpty())
		{
			TableReferenceImpl node = (TableReferenceImpl)queue.removeFirst();
			queue.addAll(getChildren(node));
			// Parents come before children. For example, root A with children B and C, and D under
			// B, gives A, B, C, D.
			bf.add(node);
		}
		return bf;
	}

	private List<TableReferenceImpl> getChildren(TableReferenceImpl node)
	{
		List<TableReferenceImpl> list = m_childmap.get(node);
		// Leaves hold null, so a fresh empty list stands in for them.
		return (list == null) ? new ArrayList<TableReferenceImpl>() : list;
	}
}
