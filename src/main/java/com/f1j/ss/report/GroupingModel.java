package com.f1j.ss.report;

import com.f1j.ss.CalcEngine;
import com.f1j.data.BifReader;
import com.f1j.data.query.GroupInfoModifier;
import com.f1j.data.query.GroupingModelInfo;
import com.f1j.data.query.GroupingModelInfoImpl;
import com.f1j.data.query.SortingModelInfo;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.ss.BifBookReader;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcIdentifierSourceImpl;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.InvalidNameException;
import com.f1j.util.ListenerList;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringToken;

import java.io.IOException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

/**
 * The grouping of a report range as a chain of levels: the range level, one level for each group,
 * outermost first, and the row level. Listeners hear of the groups inserted, deleted, moved and
 * changed through the levels.
 */
public class GroupingModel extends SharedObj
{
    /** The names of the range level and the row level. */
    public static final String RANGE_NAME = "Range";
    public static final String ROW_NAME = "Detail";

    /**
     * A level as the commands of the banding guide see it.
     */
    public interface Group
    {
        /**
         * Where a group goes relative to another: inside it or around it.
         */
        public static class EPosition extends F1Enum
        {
            private EPosition(int i) { super((short)i); }

            public static final EPosition Inner = new EPosition(0);
            public static final EPosition Outer = new EPosition(1);

            public boolean isInner() { return this == Inner; }
            public boolean isOuter() { return this == Outer; }
        }

        public String getName();
        public boolean isRangeGroup();
        public boolean isRowGroup();
        public boolean isDetailRow();

        public boolean isGroupInfoSupported();
        public GroupInfoModifier getGroupInfoModifier();
        public boolean isSortingModelInfoSupported();
        public SortingModelInfoModifier getSortingModelInfoModifier();

        public boolean isInsertGroupEnabled(EPosition position);
        public Group insertGroup(GroupingModelInfo.GroupInfo groupInfo, EPosition position) throws F1Exception;
        public boolean isMoveSupported();
        public boolean isMoveEnabled(EPosition position);
        public void move(EPosition position) throws F1Exception;
        public boolean isDeleteSupported();
        public void delete() throws F1Exception;
    }

    /**
     * Told of the changes to the groups of a model. A change is told before it is made; the other
     * events after.
     */
    public interface Listener extends EventListener
    {
        public void onGroupInserted(GroupingModel model, Group group);
        public void onGroupDeleted(GroupingModel model, Group group);
        public void onGroupMoved(GroupingModel model, Group group, Group.EPosition position);
        public void onGroupChanged(GroupingModel model, Group group, GroupingModelInfo.GroupInfo groupInfo);
    }

    /**
     * Enumerates the identifiers of grouping levels.
     */
    public static class Enumeration implements java.util.Enumeration
    {
        private final java.util.Enumeration m_levels;

        public Enumeration(java.util.Enumeration levels)
        {
            m_levels = levels;
        }

        public boolean hasMoreElements()
        {
            return m_levels.hasMoreElements();
        }

        public Object nextElement()
        {
            return ((GroupingLevel)m_levels.nextElement()).getCalcIdentifier();
        }
    }

    private com.f1j.util.Group m_group;
    private GroupNode m_rangeNode;
    private ResultSetModel m_namespace;
    /** Not copied: a copy has its own listeners. */
    private ListenerList m_listeners = new ModelListenerList();

    protected GroupingModel(GroupingModel other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    /**
     * A model of the groups of the info, and its detail sorting.
     */
    public GroupingModel(com.f1j.util.Group group, GroupingModelInfo groupingModelInfo)
    {
        m_group = group;
        build(makeName(RANGE_NAME), makeName(ROW_NAME), groupingModelInfo);
    }

    /**
     * A model of the named groups, outermost first. With bWithRangeAndRow the list starts with
     * the name of the range level and ends with that of the row level.
     */
    public GroupingModel(com.f1j.util.Group group, List groupNames, boolean bWithRangeAndRow)
    {
        m_group = group;
        int first = bWithRangeAndRow ? 1 : 0;
        int end = groupNames.size() - (bWithRangeAndRow ? 1 : 0);
        GroupingModelInfoImpl info = new GroupingModelInfoImpl();
        for (int i = first; i < end; i++)
            addGroup(info, groupInfo(groupNames.get(i).toString(), null));
        build(bWithRangeAndRow ? makeName(groupNames.get(0).toString()) : makeName(RANGE_NAME),
              bWithRangeAndRow ? makeName(groupNames.get(end).toString()) : makeName(ROW_NAME),
              info);
    }

    /**
     * Reads the names of the levels as write put them; the groups take their keys and sorting
     * from the query's grouping where it has a group of the same name.
     */
    public GroupingModel(ResultSetModel fields, boolean localNameConsts, BifReader reader, CalcEngine calcEngine,
                         GroupingModelInfo queryGroupingModelInfo) throws IOException, F1Exception
    {
        m_group = fields.getGroup();
        BifBookReader in = reader.getBifBookReader();
        int count = in.getInt();
        if (count < 2)
            throw new IOException("Invalid grouping record");
        String[] names = new String[count];
        String[] keys = new String[count];
        for (int i = 0; i < count; i++)
        {
            names[i] = in.readString();
            keys[i] = in.readString();
        }
        GroupingModelInfoImpl info = new GroupingModelInfoImpl();
        for (int i = 1; i < count - 1; i++)
        {
            GroupingModelInfo.GroupInfo queryInfo = findGroupInfo(queryGroupingModelInfo, names[i]);
            GroupingModelInfo.GroupInfo groupInfo = groupInfo(names[i], StringHelpers.toNullIfPossible(keys[i]));
            if (queryInfo != null)
                groupInfo.setSortInfo(queryInfo.getSortInfo());
            addGroup(info, groupInfo);
        }
        if (queryGroupingModelInfo != null)
            info.applyDetailSortingModelInfo(queryGroupingModelInfo.getDetailSortingModelInfo());
        build(makeName(names[0]), makeName(names[count - 1]), info);
        setNamespace(fields);
    }

    public Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new GroupingModel(this, copyInfo);
    }

    public void sharedCopy(Const other, CopyInfo copyInfo)
    {
        GroupingModel otherModel = (GroupingModel)other;
        super.sharedCopy(other, copyInfo);
        m_group = otherModel.m_group;
        m_rangeNode = Helpers.clone(otherModel.m_rangeNode, copyInfo);
        m_namespace = Helpers.getDstCopy(otherModel.m_namespace, copyInfo);
    }

    /**
     * Writes the name and key of each level, outermost first.
     */
    void write(BifBookWriter out) throws Exception
    {
        Array levels = createGroupArray();
        out.putInt(levels.getSize());
        for (int i = 0; i < levels.getSize(); i++)
        {
            LevelNode node = (LevelNode)levels.getObject(i);
            out.writeString(node.getName());
            GroupingModelInfo.GroupInfo groupInfo = node instanceof GroupNode ? ((GroupNode)node).getGroupInfo() : null;
            out.writeString(groupInfo == null || groupInfo.getKeyName() == null ? "" : groupInfo.getKeyName());
        }
    }

    private void build(StringToken rangeName, StringToken rowName, GroupingModelInfo info)
    {
        m_rangeNode = new GroupNode(rangeName, this);
        GroupNode parent = m_rangeNode;
        int count = info == null ? 0 : info.getGroupCount();
        for (int i = 0; i < count; i++)
        {
            GroupingModelInfo.GroupInfo groupInfo = info.getGroupInfo(i);
            GroupNode node = new GroupNode(makeName(groupInfo.getName()), parent, groupInfo);
            parent.setChild(node);
            parent = node;
        }
        RowNode row = new RowNode(rowName, parent);
        parent.setChild(row);
        if (info != null)
            row.setSortingModelInfo(info.getDetailSortingModelInfo());
    }

    StringToken makeName(String name)
    {
        return new StringToken(m_group, name);
    }

    /**
     * Adds the group to the info; a group whose name the info already has is left out.
     */
    private static void addGroup(GroupingModelInfo info, GroupingModelInfo.GroupInfo groupInfo)
    {
        try
        {
            info.add(groupInfo);
        }
        catch (InvalidNameException e)
        {
            assert com.f1j.util.Debug.logException(e);
        }
    }

    private static GroupingModelInfo.GroupInfo groupInfo(String name, String keyName)
    {
        GroupingModelInfo.GroupInfo groupInfo = new GroupingModelInfoImpl.GroupInfoImpl();
        groupInfo.setName(name);
        groupInfo.setKeyName(keyName);
        return groupInfo;
    }

    private static GroupingModelInfo.GroupInfo findGroupInfo(GroupingModelInfo info, String name)
    {
        for (int i = 0, count = info == null ? 0 : info.getGroupCount(); i < count; i++)
        {
            if (name.equals(info.getGroupInfo(i).getName()))
                return info.getGroupInfo(i);
        }
        return null;
    }

    public LevelNode getRangeNode()
    {
        return m_rangeNode;
    }

    /**
     * The levels, from the range level to the row level.
     */
    public Array createGroupArray()
    {
        Array levels = new Array(LevelNode.class);
        for (LevelNode node = m_rangeNode; node != null; node = node.getFirstChildNode())
            levels.add(node);
        return levels;
    }

    /**
     * The levels as formulas name them.
     */
    public CalcIdentifierSource createCalcGroupingSource()
    {
        return new CalcIdentifierSourceImpl() {
            protected java.util.Enumeration getElements()
            {
                java.util.Vector levels = new java.util.Vector();
                for (LevelNode node = m_rangeNode; node != null; node = node.getFirstChildNode())
                    levels.add(node);
                return new Enumeration(levels.elements());
            }
        };
    }

    /**
     * The fields the groups are keyed on.
     */
    public void setNamespace(ResultSetModel fields)
    {
        m_namespace = fields;
    }

    boolean isDataBindingValid(GroupingModelInfo.GroupInfo groupInfo)
    {
        String key = groupInfo.getKeyName();
        return key != null && m_namespace != null && m_namespace.getFieldIndex(key) >= 0;
    }

    /**
     * A new group needs a name that no level has, ignoring case.
     */
    void checkNewGroupName(String name) throws F1Exception
    {
        if (StringHelpers.isNullOrEmpty(name, true) || m_rangeNode.findGroupInternal(name) != null)
            throw new InvalidNameException(InvalidNameException.eGeneric, new String[] { name });
    }

    public ListenerList getListenerList()
    {
        return m_listeners;
    }

    /**
     * Rebuilds the groups from the info; the range and row levels keep their names.
     */
    public void applyGroupingModelInfo(GroupingModelInfo groupingModelInfo)
    {
        build(m_rangeNode.getNameToken(), m_rangeNode.getRowNode().getNameToken(), groupingModelInfo);
    }

    public void applyDetailSortingModelInfo(SortingModelInfo sortingModelInfo)
    {
        m_rangeNode.getRowNode().setSortingModelInfo(sortingModelInfo);
    }

    void fireGroupInserted(final Group group) throws F1Exception
    {
        m_listeners.notifyAll(new Event() {
            void notify(Listener listener) { listener.onGroupInserted(GroupingModel.this, group); }
        });
    }

    void fireGroupDeleted(final Group group) throws F1Exception
    {
        m_listeners.notifyAll(new Event() {
            void notify(Listener listener) { listener.onGroupDeleted(GroupingModel.this, group); }
        });
    }

    void fireGroupMoved(final Group group, final Group.EPosition position) throws F1Exception
    {
        m_listeners.notifyAll(new Event() {
            void notify(Listener listener) { listener.onGroupMoved(GroupingModel.this, group, position); }
        });
    }

    void fireGroupChanged(final Group group, final GroupingModelInfo.GroupInfo groupInfo) throws F1Exception
    {
        m_listeners.notifyAll(new Event() {
            void notify(Listener listener) { listener.onGroupChanged(GroupingModel.this, group, groupInfo); }
        });
    }

    private abstract class Event extends EventObject
    {
        Event()
        {
            super(GroupingModel.this);
        }

        abstract void notify(Listener listener);
    }

    private static class ModelListenerList extends ListenerList
    {
        protected void notifyListener(EventListener listener, EventObject event)
        {
            ((Event)event).notify((Listener)listener);
        }
    }
}
