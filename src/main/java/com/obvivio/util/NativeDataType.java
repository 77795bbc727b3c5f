/*
 * A data type identified by a required namespace and an integer code. The display name is used
 * only in toString, while equality and hashing depend on namespace and code alone.
 */
package com.obvivio.util;

public class NativeDataType implements Cloneable
{
    protected final String m_namespace;
    protected final String m_displayName;
    protected final int m_code;

    public NativeDataType( String namespace, int code, String displayName )
    {
        // The namespace is required; the display name may be null.
        if( namespace == null )
            throw new IllegalArgumentException( );
        m_namespace = namespace;
        m_code = code;
        m_displayName = displayName;
    }

    public String getNamespace()
    {
        return m_namespace;
    }

    public int getCode()
    {
        return m_code;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public Object clone()
    {
        try
        {
           return super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // Unreachable while the class implements Cloneable. The copy is shallow and shares the
            // final fields.
            throw new InternalError( );
        }
    }

    public String toString()
    {
        String namespace = getNamespace();
        // For example, namespace "sql" and code 4 with no display name print sql::<NO DISPLAY
        // NAME>(4).
        String display = getDisplayName() == null? "<NO DISPLAY NAME>" : getDisplayName();
        int code = getCode();
        return namespace + "::" + display + '(' + code + ')';
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if((o instanceof NativeDataType) ) {
            NativeDataType that = (NativeDataType)o;
            if(m_code != that.m_code)
                return false;
            if(m_namespace != null ? !m_namespace.equals(that.m_namespace) : that.m_namespace != null)
                return false;
            return true;
        } else {
            return false;
        }
    }

    public int hashCode()
    {
        short hashint = 29;
        // The hash works out to 29*29*namespaceHash + code. A namespace hash of 1 with code 4
        // gives 841 + 4 = 845.
        int result = hashint * (m_namespace != null ? m_namespace.hashCode() : 0);
        // the display name is not part of equals, so it must not affect the hash
        result = hashint * result;
        result += m_code;
        return result;
    }
}
