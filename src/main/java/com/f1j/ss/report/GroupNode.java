package com.f1j.ss.report;

import com.f1j.data.query.GroupInfoModifier;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.StringToken;

/**
 * A level with an inner level: a group, keyed on a field of the rows, or the range level, which
 * has no parent and holds the grouping model.
 */
class GroupNode extends LevelNode {
	private LevelNode m_child;
	/** The group's name, key and sort; null for the range level. */
	private GroupingModelInfo.GroupInfo m_groupInfo;
	/** The model, held by the range level only. */
	private GroupingModel m_model;

	protected GroupNode(GroupNode other, CopyInfo copyInfo) {
		super(other, copyInfo);
	}

	/** Makes the range level of the model. */
	GroupNode(StringToken name, GroupingModel model) {
		super(name, null);
		m_model = model;
	}

	GroupNode(StringToken name, GroupNode parent, GroupingModelInfo.GroupInfo groupInfo) {
		super(name, parent);
		m_groupInfo = new GroupingModelInfoImpl.GroupInfoImpl(groupInfo);
	}

	// =============================================
	// Mutable INTERFACE
	// =============================================

	@Override
	public Mutable sharedNewInstance(CopyInfo copyInfo) {
		return new GroupNode(this, copyInfo);
	}

	@Override
	public void sharedCopy(Const other, CopyInfo copyInfo) {
		GroupNode otherNode = (GroupNode)other;
		super.sharedCopy(other, copyInfo);
		m_model = Helpers.getDstCopy(otherNode.m_model, copyInfo);
		m_groupInfo = otherNode.m_groupInfo == null ? null
				: new GroupingModelInfoImpl.GroupInfoImpl(otherNode.m_groupInfo);
		m_child = Helpers.clone(otherNode.m_child, copyInfo);
	}

	// =============================================
	// GroupingLevel INTERFACE
	// =============================================

	public GroupingLevel getFirstChild() {
		return m_child;
	}

	void setChild(LevelNode child) {
		m_child = child;
	}

	public boolean isRangeGroup() {
		return getParent() == null;
	}

	public GroupingLevel getInnermostGroup() {
		return m_child.getInnermostGroup();
	}

	protected boolean visit(LevelNode.Visitor visitor, GroupingModel.Group.EPosition position) {
		if (!visitor.onVisit(this))
			return false;
		if (position.isInner())
			return m_child.visit(visitor, position);
		return isRangeGroup() ? true : getParentNode().visit(visitor, position);
	}

	// =============================================
	// LevelNode INTERFACE
	// =============================================

	protected LevelNode findGroup(String name) {
		return getName().equals(name) ? this : m_child.findGroup(name);
	}

	@Override
	protected LevelNode findGroupInternal(String name) {
		return equalsInternalName(name) ? this : m_child.findGroupInternal(name);
	}

	GroupingModel getModel() {
		return isRangeGroup() ? m_model : super.getModel();
	}

	GroupingModelInfo.GroupInfo getGroupInfo() {
		return m_groupInfo;
	}

	// =============================================
	// GroupingModelInfo INTERFACE
	// =============================================

	public boolean isGroupInfoSupported() {
		return !isRangeGroup();
	}

	public GroupInfoModifier getGroupInfoModifier() {
		if (isRangeGroup())
			return null;
		return new GroupInfoModifier() {

			public GroupingModelInfo.GroupInfo getGroupInfo() {
				// A copy; it reaches the group only through setGroupInfo.
				return new GroupingModelInfoImpl.GroupInfoImpl(m_groupInfo);
			}

			public void setGroupInfo(GroupingModelInfo.GroupInfo groupInfo) throws F1Exception {
				GroupingModel model = getModel();
				if (!getName().equals(groupInfo.getName()))
					model.checkNewGroupName(groupInfo.getName());
				// The listeners are told before the change, while the group has its old name.
				model.fireGroupChanged(GroupNode.this, groupInfo);
				m_groupInfo = new GroupingModelInfoImpl.GroupInfoImpl(groupInfo);
				setName(model.makeName(groupInfo.getName()));
			}

			public boolean isDataBindingValid(GroupingModelInfo.GroupInfo groupInfo) {
				return getModel().isDataBindingValid(groupInfo);
			}
		};
	}

	public boolean isSortingModelInfoSupported() {
		return false;
	}

	public SortingModelInfoModifier getSortingModelInfoModifier() {
		return null;
	}

	// =============================================
	// Extension INTERFACE
	// =============================================

	RowNode getRowNode() {
		return m_child.getRowNode();
	}

	public boolean isMoveSupported() {
		return !isRangeGroup();
	}

	/**
	 * A group moves inside its inner group, or outside its outer group, but never past the row
	 * or range level.
	 */
	public boolean isMoveEnabled(GroupingModel.Group.EPosition position) {
		if (isRangeGroup())
			return false;
		return position.isInner() ? !m_child.isRowGroup() : !getParent().isRangeGroup();
	}

	// =============================================
	// COMMAND INTERFACE
	// =============================================

	/**
	 * An inner group goes between this level and its inner level; an outer one between this
	 * level and its outer level.
	 */
	public GroupingModel.Group insertGroup(GroupingModelInfo.GroupInfo groupInfo,
			GroupingModel.Group.EPosition position) throws F1Exception {
		super.insertGroup(groupInfo, position);
		if (position.isOuter())
			return getParent().insertGroup(groupInfo, GroupingModel.Group.EPosition.Inner);
		GroupingModel model = getModel();
		GroupNode node = new GroupNode(model.makeName(groupInfo.getName()), this, groupInfo);
		node.m_child = m_child;
		m_child.setParent(node);
		m_child = node;
		model.fireGroupInserted(node);
		return node;
	}

	public boolean isDeleteSupported() {
		return !isRangeGroup();
	}

	public void delete() throws F1Exception {
		if (!isDeleteSupported())
			super.delete();
		GroupingModel model = getModel();
		GroupNode parent = getParent();
		parent.m_child = m_child;
		m_child.setParent(parent);
		model.fireGroupDeleted(this);
	}

	/**
	 * Swaps the group with its inner group (Inner) or its outer group (Outer).
	 */
	public void move(GroupingModel.Group.EPosition position) throws F1Exception {
		if (!isMoveEnabled(position))
			super.move(position);
		GroupingModel model = getModel();
		GroupNode outer = position.isInner() ? this : getParent();
		GroupNode inner = (GroupNode)outer.m_child;
		GroupNode parent = outer.getParent();
		// parent - outer - inner - child becomes parent - inner - outer - child
		outer.m_child = inner.m_child;
		inner.m_child.setParent(outer);
		inner.m_child = outer;
		outer.setParent(inner);
		inner.setParent(parent);
		parent.m_child = inner;
		model.fireGroupMoved(this, position);
	}
}
