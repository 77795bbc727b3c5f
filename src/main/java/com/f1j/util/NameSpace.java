package com.f1j.util;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * A set of names, each made once and shared by all who use it. Names are compared without
 * regard to case. A name can be renamed and removed; whoever listens to the name space through
 * a ListenerMediator is told. An alias is a second name for a name. When the name space is
 * written, each name's index is its place in the list, and an alias follows the name it stands
 * for.
 */
public class NameSpace extends SharedObj implements EventSource
{
    /**
     * Told when a name is added, removed or changed.
     */
    public interface NameListener extends EventListener
    {
        /**
         * The event of a name space.
         */
        public static class Event extends EventObject
        {
            public Event(NameSpace source)
            {
                super(source);
            }
        }

        void onNameAdded(Event event, Object name);

        void onNameRemoved(Event event, Object name);

        void onNameChanged(Event event, Object name);
    }

    /**
     * A name of the name space.
     */
    public static class Name extends SharedIndexObj implements com.f1j.util.Name
    {
        private final NameSpace m_nameSpace;
        private String m_strName;
        private boolean m_bRemoved;
        private final List<Alias> m_aliases = new ArrayList<Alias>();

        protected Name(NameSpace nameSpace, String strName)
        {
            m_nameSpace = nameSpace;
            m_strName = strName;
        }

        public String getName()
        {
            return m_bRemoved ? null : m_strName;
        }

        public String getLastKnownName()
        {
            return m_strName;
        }

        public StringToken getTokenizedName()
        {
            return new StringToken(m_nameSpace.m_group, m_strName);
        }

        /**
         * Returns the name an alias stands for, or null for a name that is no alias.
         */
        public Name getOriginal()
        {
            return null;
        }

        /**
         * Renames the name.
         * @throws InvalidNameException if the new name is empty or taken by another name
         */
        public void rename(String strName) throws InvalidNameException
        {
            if (strName.equals(m_strName))
                return;
            Name other = m_nameSpace.find(strName);
            if (other != null && other != this || strName.length() == 0)
                throw new InvalidNameException();
            m_strName = strName;
            m_nameSpace.fire(NameEvent.eChanged, this);
        }

        /**
         * Gives the name another text while a document is read, without telling the listeners.
         */
        public void set(String strName, Reader reader)
        {
            assert Reader.Auditor.verify(reader, NameSpace.class);
            m_strName = strName;
        }

        /**
         * Adds an alias of this name.
         * @throws InvalidNameException if the alias is empty or taken
         */
        public Alias addAlias(String strAlias, boolean bMakeUnique) throws InvalidNameException
        {
            if (bMakeUnique)
                strAlias = m_nameSpace.makeFreeName(strAlias);
            m_nameSpace.validate(strAlias);
            Alias alias = new Alias(m_nameSpace, strAlias, this);
            m_nameSpace.addName(alias);
            return alias;
        }

        public List<Alias> getAliases()
        {
            return m_aliases;
        }

        public NameSpace getNameSpace()
        {
            return m_nameSpace;
        }

        /**
         * Takes the name out of its name space; getName then gives null.
         */
        public void invalidate()
        {
            m_nameSpace.remove(this);
        }

        /**
         * Puts an invalidated name back into its name space.
         */
        public void revert()
        {
            if (m_bRemoved)
            {
                m_bRemoved = false;
                m_nameSpace.addName(this);
            }
        }

        public Alias findAlias(String strAlias)
        {
            for (Alias alias : m_aliases)
            {
                if (alias.getLastKnownName().equalsIgnoreCase(strAlias))
                    return alias;
            }
            return null;
        }

        public int getAliasCount()
        {
            return m_aliases.size();
        }

        public Alias getAlias(int index)
        {
            return m_aliases.get(index);
        }

        public void removeAlias(String strAlias)
        {
            Alias alias = findAlias(strAlias);
            if (alias != null)
                m_nameSpace.remove(alias);
        }

        @Override
        protected Mutable sharedNewInstance(CopyInfo copyInfo)
        {
            return new Name(m_nameSpace, m_strName);
        }

        public boolean isAlias()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return m_strName;
        }
    }

    /**
     * A second name for a name of the name space.
     */
    public static class Alias extends Name
    {
        private final Name m_original;

        protected Alias(NameSpace nameSpace, String strName, Name original)
        {
            super(nameSpace, strName);
            m_original = original;
        }

        @Override
        public Name getOriginal()
        {
            return m_original;
        }

        @Override
        public boolean isAlias()
        {
            return true;
        }

        /**
         * Takes the alias out of its name space; the name it stands for stays.
         */
        public void remove()
        {
            getNameSpace().remove(this);
        }
    }

    /** the changes the listeners are told of */
    private enum NameEvent { eAdded, eRemoved, eChanged }

    private final class NameListenerList extends MediatedListenerList
    {
        private NameEvent m_kind;
        private Object m_name;

        NameListenerList()
        {
            super(NameListener.class);
        }

        @Override
        protected void notifyListener(EventListener listener, EventObject event)
        {
            NameListener.Event e = (NameListener.Event) event;
            switch (m_kind)
            {
                case eAdded:
                    ((NameListener) listener).onNameAdded(e, m_name);
                    break;
                case eRemoved:
                    ((NameListener) listener).onNameRemoved(e, m_name);
                    break;
                default:
                    ((NameListener) listener).onNameChanged(e, m_name);
            }
        }
    }

    private final Group m_group;
    private final List<Name> m_names = new ArrayList<Name>();
    private final NameListenerList m_listeners = new NameListenerList();

    public NameSpace(Group group)
    {
        m_group = group;
    }

    protected NameSpace(NameSpace src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
        m_group = src.m_group;
    }

    public MediatedListenerList getListenerList()
    {
        return m_listeners;
    }

    private void fire(NameEvent kind, Name name)
    {
        m_listeners.m_kind = kind;
        m_listeners.m_name = name;
        try
        {
            m_listeners.notifyAll(new NameListener.Event(this));
        }
        catch (F1Exception e)
        {
            assert Debug.logException(e);
        }
    }

    private void addName(Name name)
    {
        m_names.add(name);
        if (name.getOriginal() != null)
            name.getOriginal().m_aliases.add((Alias) name);
        fire(NameEvent.eAdded, name);
    }

    /**
     * Returns the name, adding it if it is not there yet.
     * @throws InvalidNameException if the name is empty
     */
    public Name add(String strName) throws InvalidNameException
    {
        return add(strName, false);
    }

    /**
     * Returns the name, adding it if it is not there yet; with bMakeUnique, a new name made from
     * it that no name has yet is added.
     * @throws InvalidNameException if the name is empty
     */
    public Name add(String strName, boolean bMakeUnique) throws InvalidNameException
    {
        if (strName == null || strName.length() == 0)
            throw new InvalidNameException();
        if (bMakeUnique)
            strName = makeFreeName(strName);
        else
        {
            Name name = find(strName);
            if (name != null)
                return name;
        }
        Name name = new Name(this, strName);
        addName(name);
        return name;
    }

    public Name add(StringToken token) throws InvalidNameException
    {
        return add(token.toString());
    }

    /**
     * Adds a name like the other, under a name no name has yet.
     */
    public Name addAndMakeUnique(Name other)
    {
        // The other name is never empty, so add's check is not needed.
        Name name = new Name(this, makeFreeName(other.getLastKnownName()));
        addName(name);
        return name;
    }

    /**
     * Adds a name as it was written: nOriginal is the index of the name it is an alias of, or
     * -1.
     */
    public Name addDirect(String strName, int nOriginal)
    {
        Name name = nOriginal < 0 ? new Name(this, strName) : new Alias(this, strName, get(nOriginal));
        name.setLegacyNewIndex(m_names.size());
        addName(name);
        return name;
    }

    /**
     * Removes the name, and its aliases with it.
     */
    public void remove(Name name)
    {
        if (!m_names.remove(name))
            return;
        for (Alias alias : new ArrayList<Alias>(name.m_aliases))
            remove(alias);
        if (name.getOriginal() != null)
            name.getOriginal().m_aliases.remove(name);
        name.m_bRemoved = true;
        fire(NameEvent.eRemoved, name);
    }

    /**
     * Returns the name, or null.
     */
    public Name find(String strName)
    {
        if (strName == null)
            return null;
        for (Name name : m_names)
        {
            if (name.m_strName.equalsIgnoreCase(strName))
                return name;
        }
        return null;
    }

    public Name find(StringToken token)
    {
        return find(token.toString());
    }

    /**
     * Returns the name at the index.
     */
    public Name get(int index)
    {
        return m_names.get(index);
    }

    public int getCount()
    {
        return m_names.size();
    }

    public Iterable<Name> getNames()
    {
        return new ArrayList<Name>(m_names);
    }

    /**
     * Adds and returns a name no name has yet: strBase if it is free, else strBase followed by
     * the first number that makes it free.
     */
    public Name createFreeName(String strBase)
    {
        Name name = new Name(this, makeFreeName(strBase));
        addName(name);
        return name;
    }

    private String makeFreeName(String strBase)
    {
        if (find(strBase) == null)
            return strBase;
        for (int n = 1; ; n++)
        {
            String strName = strBase + n;
            if (find(strName) == null)
                return strName;
        }
    }

    /**
     * Checks that the name can be added as a new name.
     * @throws InvalidNameException if it is empty or taken
     */
    public void validate(String strName) throws InvalidNameException
    {
        if (strName == null || strName.length() == 0 || find(strName) != null)
            throw new InvalidNameException();
    }

    /**
     * Numbers the names in their order, which puts each alias after its name, for writing.
     */
    public void prepareForWrite()
    {
        for (int i = 0; i < m_names.size(); i++)
            m_names.get(i).setLegacyNewIndex(i);
    }

    /**
     * Makes this name space hold copies of the names of src; each copy is recorded as the copy
     * of its name, so that what refers to a name is pointed at its copy. A name of this name space
     * that is recorded already as the copy of a name, as one that its holder keeps when copied
     * onto, is that name's copy and takes its text.
     */
    public void copy(NameSpace src, CopyInfo copyInfo)
    {
        m_names.clear();
        for (Name name : src.m_names)
        {
            Name original = name.getOriginal() == null ? null : find(name.getOriginal().m_strName);
            Name recorded = original == null ? (Name) name.getDstCopy(copyInfo) : null;
            Name copy = recorded != null && recorded != name ? recorded
                : original == null ? new Name(this, name.m_strName) : new Alias(this, name.m_strName, original);
            copy.m_strName = name.m_strName;
            copy.m_aliases.clear();
            if (original != null)
                original.m_aliases.add((Alias) copy);
            m_names.add(copy);
            name.setDstCopy(copy, copyInfo);
        }
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new NameSpace(this, copyInfo);
    }

    @Override
    protected void sharedCopy(Const src, CopyInfo copyInfo)
    {
        super.sharedCopy(src, copyInfo);
        copy((NameSpace) src, copyInfo);
    }
}
