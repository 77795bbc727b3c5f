package com.f1j.util.enums;

/** An adapter wrapper for arbitrary enum types.
 *
 * <p>Custom annotations, {@link PublishOrdinal}, {@link PublishName}, and {@link UnpublishName},
 * may be attached to enums creating a published ordinal or name for each enum.  These annotations do not affect Java's
 * enum methods (e.g., {@link Enum#ordinal}, {@link Enum#name}, a {@code switch()} statement, etc.).</p>
 *
 * @param <E> The underlying enum type.
 * 
 * @see PublishName
 * @see PublishOrdinal
 * @see UnpublishName
 * @see IntentionalOrder
 * @see EnumAnnotationError
 * 
 * @see EnumClassAdapter
 * @see EnumAdapterMap
 */
public final class EnumAdapter<E extends Enum>
{
    private final E m_enum;

    private Integer m_publishedOrdinal;

    private String m_publishedName;


    EnumAdapter(E e)
    {
        m_enum = e;

        // Default to no ordinal.
        m_publishedOrdinal = null;

        // Default to Enum's actual name().
        m_publishedName = m_enum.name();
    }


    void publishOrdinal(int publishedOrdinal)
    {
        m_publishedOrdinal = publishedOrdinal;
    }


    void publishName(String publishedName)
    {
        m_publishedName = publishedName;
    }


    void unpublishName()
    {
        m_publishedName = null;
    }


    /** Return the underlying enum that this adapter represents.
     *
     * @return The underlying enum that this adapter represents.
     */
    public E getEnumValue()
    {
        return m_enum;
    }


    /** Return true if the underlying enum has a published ordinal.
     * 
     * @return true if the underlying enum has a published ordinal.
     * 
     * @see PublishOrdinal
     */
    public boolean hasPublishedOrdinal()
    {
        return m_publishedOrdinal != null;
    }

    
    /** Get the published ordinal for this enum value.
     * 
     * @return The published ordinal for this enum value.
     * 
     * @throws EnumAdapterException if {@link #hasPublishedOrdinal()} returns {@code false}.
     * 
     * @see PublishOrdinal
     */
    public int getPublishedOrdinal()
    {
        if (m_publishedOrdinal == null)
        {
            throw new EnumAdapterException("No published ordinal");
        }

        return m_publishedOrdinal;
    }


    /** Return true if the underlying enum has a published name.
     *
     * @return {@code true} if the underlying enum has a published name.  The default behavior is {@code true}, and it
     *         is possible to suppress this behavior explicitly with the {@link UnpublishName} annotation.
     * 
     * @see PublishName
     * @see UnpublishName
     */
    public boolean hasPublishedName()
    {
        return m_publishedName != null;
    }


    /** Get the published name for this enum value.
     *
     * @return The published name for this enum value.  The default behavior is to use the enum value's {@link Enum#name()}.
     *         The {@link PublishName} annotation allows the user to customize the published name, and the
     *         {@link UnpublishName} annotation suppresses the published name.
     *
     * @throws EnumAdapterException if {@link #hasPublishedName()} returns {@code false}.
     * 
     * @see #hasPublishedName()
     * @see PublishName
     * @see UnpublishName
     */
    public String getPublishedName()
    {
        if (m_publishedName == null)
        {
            throw new EnumAdapterException("No published name");
        }
        
        return m_publishedName;
    }
}
