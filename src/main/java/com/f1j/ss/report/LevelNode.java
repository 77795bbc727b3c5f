package com.f1j.ss.report;

import com.f1j.data.query.GroupingModelInfo;
import com.f1j.ss.CalcFieldValue;
import com.f1j.ss.CalcIdentifier;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.SharedObj;
import com.f1j.util.StringToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A level of a grouping model: the range (a GroupNode without parent), a group (a GroupNode) or
 * the detail rows (the RowNode). Each level but the row level has one inner level, its first
 * child.
 */
public abstract class LevelNode extends SharedObj implements GroupingLevel, GroupingModel.Group
{
    /**
     * Visits levels; returns false to stop the walk.
     */
    protected interface Visitor
    {
        public boolean onVisit(LevelNode node);
    }

    private StringToken m_name;
    private GroupNode m_parent;
    /** Not copied: the listeners belong to a run of the report. */
    private ArrayList m_listeners = new ArrayList();
    private GroupIdentifierImpl m_identifier;

    protected LevelNode(LevelNode other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    protected LevelNode(StringToken name, GroupNode parent)
    {
        m_name = name;
        m_parent = parent;
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        LevelNode otherNode = (LevelNode)other;
        super.sharedCopy(other, copyInfo);
        m_name = otherNode.m_name;
        m_parent = Helpers.getDstCopy(otherNode.m_parent, copyInfo);
    }

    // =============================================
    // GroupingLevel INTERFACE
    // =============================================

    public String getName()
    {
        return m_name.toString();
    }

    StringToken getNameToken()
    {
        return m_name;
    }

    void setName(StringToken name)
    {
        m_name = name;
    }

    /**
     * Whether the name is this level's, ignoring case, as formulas and the report XML name it.
     */
    protected boolean equalsInternalName(String name)
    {
        return getName().equalsIgnoreCase(name);
    }

    public GroupNode getParent()
    {
        return m_parent;
    }

    void setParent(GroupNode parent)
    {
        m_parent = parent;
    }

    public LevelNode getParentNode()
    {
        return m_parent;
    }

    public LevelNode getFirstChildNode()
    {
        return (LevelNode)getFirstChild();
    }

    public boolean isRangeGroup()
    {
        return false;
    }

    public boolean isRowGroup()
    {
        return false;
    }

    public boolean isFirstGroup()
    {
        return m_parent != null && m_parent.isRangeGroup();
    }

    public boolean isOuterTo(final GroupingLevel other)
    {
        return other != this && !visit(new Visitor() {
            public boolean onVisit(LevelNode node)
            {
                return node != other;
            }
        }, GroupingModel.Group.EPosition.Inner);
    }

    public boolean isInnerTo(GroupingLevel other)
    {
        return other != this && other.isOuterTo(this);
    }

    public CalcIdentifier getCalcIdentifier()
    {
        if (m_identifier == null)
            m_identifier = new GroupIdentifierImpl();
        return m_identifier;
    }

    public void addListener(Listener listener)
    {
        m_listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        m_listeners.remove(listener);
    }

    public void beginGroup(String name) throws F1Exception
    {
        Object[] listeners = m_listeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((Listener)listeners[i]).onBeginGroup();
    }

    public void endGroup(String name) throws F1Exception
    {
        Object[] listeners = m_listeners.toArray();
        for (int i = 0; i < listeners.length; i++)
            ((Listener)listeners[i]).onEndGroup();
    }

    // =============================================
    // LevelNode INTERFACE
    // =============================================

    /**
     * Visits this level and then, for an inner position, the levels inside it, innermost last;
     * for an outer position, the levels around it, outermost last. Returns false if the visitor
     * stopped the walk.
     */
    protected abstract boolean visit(Visitor visitor, GroupingModel.Group.EPosition position);

    /** The level of that name at or inside this one, or null. */
    protected abstract LevelNode findGroup(String name);

    /** The level of that name, ignoring case, at or inside this one, or null. */
    protected abstract LevelNode findGroupInternal(String name);

    /**
     * The levels from this one in to the row level and back out again, as the bands of a range
     * stand: headers, the detail, then footers.
     */
    public Iterator getRoundTripIterator()
    {
        final ArrayList nodes = new ArrayList();
        for (LevelNode node = this; node != null; node = node.getFirstChildNode())
            nodes.add(node);
        for (int i = nodes.size() - 1; --i >= 0;)
            nodes.add(nodes.get(i));
        return new Iterator() {
            private int m_next = 0;

            public boolean hasNext()
            {
                return m_next < nodes.size();
            }

            public Object next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                return nodes.get(m_next++);
            }

            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** The model the level belongs to, kept by the range level. */
    GroupingModel getModel()
    {
        return m_parent == null ? null : m_parent.getModel();
    }

    // =============================================
    // Extension INTERFACE
    // =============================================

    abstract RowNode getRowNode();

    public boolean isDetailRow()
    {
        return false;
    }

    public boolean isMoveSupported()
    {
        return false;
    }

    public boolean isMoveEnabled(GroupingModel.Group.EPosition position)
    {
        return false;
    }

    /**
     * A group can go outside any level but the range level, and inside any level but the row
     * level.
     */
    public boolean isInsertGroupEnabled(GroupingModel.Group.EPosition position)
    {
        return position.isOuter() ? !isRangeGroup() : !isRowGroup();
    }

    // =============================================
    // COMMAND INTERFACE
    // =============================================

    /**
     * Checks that a group can be inserted here; the level that holds the new group inserts it.
     */
    public GroupingModel.Group insertGroup(GroupingModelInfo.GroupInfo groupInfo,
            GroupingModel.Group.EPosition position) throws F1Exception
    {
        if (!isInsertGroupEnabled(position))
            throw new F1Exception((short) 2);
        GroupingModel model = getModel();
        if (model != null)
            model.checkNewGroupName(groupInfo.getName());
        return null;
    }

    public boolean isDeleteSupported()
    {
        return false;
    }

    public void delete() throws F1Exception
    {
        throw new F1Exception((short) 2);
    }

    public void move(GroupingModel.Group.EPosition position) throws F1Exception
    {
        throw new F1Exception((short) 2);
    }

    /**
     * The identifier by which formulas name this level.
     */
    private class GroupIdentifierImpl implements GroupingLevel.GroupIdentifier
    {
        public GroupingLevel getGroupingLevel()
        {
            return LevelNode.this;
        }

        public StringToken getUnparsedToken()
        {
            return m_name;
        }

        public void unparse(CharBuffer buf)
        {
            buf.append(m_name.m_chars);
        }

        /** A level stays itself when the data extensions are fixed up. */
        public CalcIdentifier getFixup()
        {
            return this;
        }

        /** A level stands for rows, not for a field value. */
        public CalcFieldValue getBoundValue()
        {
            return null;
        }
    }
}
