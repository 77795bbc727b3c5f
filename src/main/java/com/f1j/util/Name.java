package com.f1j.util;

/**
 * A name, such as a name of a NameSpace or an identifier of a matrix script.
 */
public interface Name
{
    /**
     * Returns the name.
     */
    String getName();

    /**
     * Returns the name, or the last one it had if it has been removed from its name space.
     */
    String getLastKnownName();

    /**
     * Returns the name as a token, to be compared as the parsers compare names.
     */
    StringToken getTokenizedName();

    /**
     * Tells whether this is a second name for another name.
     */
    boolean isAlias();

    /**
     * A name that stands on its own, in no name space. It is copied along with its owner.
     */
    public static class Default extends CopyableImpl<Default> implements Name
    {
        private final Group m_group;
        private final CharBuffer m_name = new CharBuffer();

        public Default(Group group)
        {
            m_group = group;
        }

        public Default(Group group, String name)
        {
            this(group);
            setName(name);
        }

        public void setName(String name)
        {
            m_name.clear();
            if (name != null)
                m_name.append(name);
        }

        public void setName(CharBuffer name)
        {
            setName(name == null ? null : name.toString());
        }

        public CharBuffer getNameAsCharBuffer()
        {
            return m_name;
        }

        @Override
        public void clear()
        {
            m_name.clear();
        }

        @Override
        public Default newInstance(CopyInfo copyInfo)
        {
            return new Default(m_group);
        }

        @Override
        public void copy(Default src, CopyInfo copyInfo)
        {
            super.copy(src, copyInfo);
            setName(src.m_name.toString());
        }

        public String getName()
        {
            return m_name.toString();
        }

        public String getLastKnownName()
        {
            return getName();
        }

        public StringToken getTokenizedName()
        {
            return new StringToken(m_group, getName());
        }

        public boolean isAlias()
        {
            return false;
        }

        @Override
        public String toString()
        {
            return getName();
        }
    }
}
