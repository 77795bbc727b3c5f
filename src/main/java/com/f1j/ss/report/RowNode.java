/*
 * Models a detail row as the innermost, childless level of a report's grouping tree. It keeps its
 * own sorting settings, which callers read as a copy and change through a modifier or a package
 * setter. Visits and group insertion both pass outward to the parent group. The row cannot be
 * moved or deleted, and new groups may only be added on its outer side.
 */
package com.f1j.ss.report;

import com.f1j.data.query.GroupInfoModifier;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.SortingModelInfoImpl;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.StringToken;

class RowNode extends LevelNode {
	/**
	 * Sorting settings belong to this node alone; sharedCopy fills them from another row, and the
	 * modifier below reads and replaces them.
	 */
	private final SortingModelInfo m_sortingModelInfo = new SortingModelInfoImpl();
	
	/**
	 * Sorting settings are not taken from other here; the field gets a fresh SortingModelInfoImpl,
	 * and sharedCopy copies the other row's settings into it.
	 */
	protected RowNode(RowNode other, CopyInfo copyInfo) {
		super(other, copyInfo);
	}

	public RowNode(StringToken name, GroupNode parent) {
		super(name, parent);
	}

	// =============================================
	// Mutable INTERFACE
	// =============================================

	@Override
	public Mutable sharedNewInstance(CopyInfo copyInfo) {
		return new RowNode(this, copyInfo);
	}
	
	@Override
	public void sharedCopy(Const other, CopyInfo copyInfo) {
		// The cast means other must be a RowNode, or a ClassCastException is thrown before
		// anything is copied.
		RowNode otherNode = (RowNode)other;
		m_sortingModelInfo.copy(otherNode.m_sortingModelInfo, copyInfo);
		super.sharedCopy(other, copyInfo);
	}

	// =============================================
	// GroupingLevel INTERFACE
	// =============================================
	
	public GroupingLevel getFirstChild() {
		// A detail row is a leaf, so it never has child levels.
		return null;
	}

	public boolean isRowGroup() {
		return true;
	}

	public boolean isFirstGroup() {
		// The row counts as first only when its parent is the range group itself, so no other
		// group sits between them.
		return getParent().isRangeGroup();
	}
	
	public GroupingLevel getInnermostGroup() {
		return this;
	}

	/**
	 * If the visitor rejects this row, the walk stops with false. For an Inner position it stops
	 * here with true, and otherwise it carries on up to the parent node.
	 */
	protected boolean visit(LevelNode.Visitor visitor, GroupingModel.Group.EPosition position) {
		if (visitor.onVisit(this))
			return position.isInner() ? true
					: getParentNode().visit(visitor, position);
		return false;
	}

	// =============================================
	// LevelNode INTERFACE
	// =============================================
	
	protected LevelNode findGroup(String name) {
		// Matches on the visible name; findGroupInternal below matches on the internal name
		// instead.
		return getName().equals(name) ? this : null;
	}

	@Override
	protected LevelNode findGroupInternal(String name) {
		return equalsInternalName(name) ? this : null;
	}


	// =============================================
	// GroupingModelInfo INTERFACE
	// =============================================

	public boolean isGroupInfoSupported() {
		// Rows carry no group info, so getGroupInfoModifier returns null to match.
		return false;
	}

	public GroupInfoModifier getGroupInfoModifier() {
		return null;
	}

	public boolean isSortingModelInfoSupported() {
		return true;
	}

	public SortingModelInfoModifier getSortingModelInfoModifier() {
		// getSortingModelInfo hands out a copy, so edits by the caller only reach this node
		// through applySortingModelInfo.
		return new SortingModelInfoModifier() {

			public SortingModelInfo getSortingModelInfo() {
				return new SortingModelInfoImpl(m_sortingModelInfo);
			}

			public void applySortingModelInfo(SortingModelInfo modelInfo) {
				m_sortingModelInfo.set(modelInfo);
			}
			
		};
	}


	void setSortingModelInfo(SortingModelInfo modelInfo) {
		m_sortingModelInfo.set(modelInfo);
	}


	// =============================================
	// Extension INTERFACE
	// =============================================

	RowNode getRowNode() {
		return this;
	}

	public boolean isDetailRow() {
		return true;
	}
	
	public boolean isMoveSupported() {
		return false;
	}

	public boolean isInsertGroupEnabled(GroupingModel.Group.EPosition position) {
		// Only outer insertion is allowed, and the base class rules must agree as well.
		return position.isOuter() && super.isInsertGroupEnabled(position);
	}


	// =============================================
	// COMMAND INTERFACE
	// =============================================

	public GroupingModel.Group insertGroup(GroupingModelInfo.GroupInfo groupInfo,
			GroupingModel.Group.EPosition position) throws F1Exception {
		// The base call's result is discarded; the group returned is the one the parent creates at
		// its Inner position.
		super.insertGroup(groupInfo, position);
		return getParent().insertGroup(groupInfo, GroupingModel.Group.EPosition.Inner);
	}

	/**
	 * Together with isMoveSupported, this keeps the detail row fixed in the tree.
	 */
	public boolean isDeleteSupported() {
		return false;
	}


}
