package com.f1j.util.enums;

import com.f1j.util.F1InternalError;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/** This class maps the custom annotations ({@link PublishName}, {@link PublishOrdinal}) on the enum class into one
 *  EnumAdapter instance per enum class instance.
 * 
 * <p>The class constructor performs a number of validation tests, producing an {@link EnumAnnotationError} if 
 * annotations conflict or are otherwise inconsistent.</p>
 * 
 * <p>This class is also responsible for selecting the right data structures to map from the name or ordinal onto
 * the {@link EnumAdapter} that represents it.  If ordinals are small and dense, they are stored in an array; if they
 * are sparse, they are stored in a Hash.  This fact is hidden behind the getters.</p>
 *
 * @param <E> The underlying enum type.
 * 
 * @see EnumAdapter
 * @see EnumAdapterMap
 */
public final class EnumClassAdapter<E extends Enum>
{
    private final Class<E> m_enumClass;

    private final EnumAdapter<E>[] m_adapters;

    private final Map<String, EnumAdapter<E>> m_publishedNameMap = new HashMap<String, EnumAdapter<E>>();

    private final EnumAdapter<E>[] m_adaptersByPublishedOrdinal;

    private final Map<Integer, EnumAdapter<E>> m_publishedOrdinalMap;


    private EnumAdapter<E>[] newAdapterArray(int n)
    {
        // Generic arrays can't be created directly, so create the raw array reflectively and cast it
        return (EnumAdapter<E>[])Array.newInstance(EnumAdapter.class, n);
    }


    private E getEnumConstantFromField(Field field)
    {
        try
        {
            // It's OK to pass in null for the receiver because this will only be called on an enum constant.  If we can
            // get the field and it's an enum constant, the Field#get() will succeed.
            return (E)field.get(null);
        }
        catch (IllegalAccessException e)
        {
            // We already make sure that this is called only on enum constant members.  This situation should never 
            // happen, and if it does, it is a bug (either in this code or Java).
            throw new F1InternalError(e);
        }
    }


    EnumClassAdapter(Class<E> enumClass)
    {
        E[] enumConstants = enumClass.getEnumConstants();

        m_enumClass = enumClass;
        m_adapters = this.newAdapterArray(enumConstants.length);

        for (int i = 0; i < enumConstants.length; ++i)
        {
            E e = enumConstants[i];
            m_adapters[i] = new EnumAdapter<E>(e);
        }

        int minDefaultOrd = 0;
        int maxDefaultOrd = -1;

        // Throw an Error if the enum class isn't public.
        if ((enumClass.getModifiers() & Modifier.PUBLIC) == 0)
        {
            throw new EnumAnnotationError("enums used with the EnumAdapter framework must be public");
        }

        // If the enum class is intentional in its ordering, then apply this ordering (with base specified in the
        // annotation) to all instances; explicit @PublishOrdinal annotations override it below.
        IntentionalOrder intentionalOrder = enumClass.getAnnotation(IntentionalOrder.class);
        if (intentionalOrder != null)
        {
            final int ordinalBase = intentionalOrder.ordinalBase();

            for (int i = 0; i < m_adapters.length; ++i)
            {
                m_adapters[i].publishOrdinal(ordinalBase + i);
            }

            minDefaultOrd = ordinalBase;
            maxDefaultOrd = ordinalBase + m_adapters.length - 1;
        }

        // Loop through all declared fields in the enum class, configuring the EnumAdapter instances through their
        // setters, either from the @PublishOrdinal, @PublishName, or @UnpublishName annotations.
        for (Field field : enumClass.getDeclaredFields())
        {
            // Ignore anything other than field enum constants
            if (!field.isEnumConstant()) continue;

            // Since it's an enum constant field, we know the get() will succeed
            E e         = this.getEnumConstantFromField(field);
            PublishOrdinal annOrdinal   = field.getAnnotation(PublishOrdinal.class);
            PublishName    annName      = field.getAnnotation(PublishName.class);
            UnpublishName  annUnpublish = field.getAnnotation(UnpublishName.class);

            if(annName != null && annUnpublish != null)
            {
                throw new EnumAnnotationError(
                    "@PublishName and @UnpublishName conflict for " + enumClass.getName() + "." + field.getName());
            }

            if (annOrdinal != null)
            {
                int publishedOrdinal = annOrdinal.value();

                minDefaultOrd = Math.min(minDefaultOrd, publishedOrdinal);
                maxDefaultOrd = Math.max(maxDefaultOrd, publishedOrdinal);

                m_adapters[e.ordinal()].publishOrdinal(publishedOrdinal);
            }

            if (annName != null)
            {
                String publishedName = annName.value();
                m_adapters[e.ordinal()].publishName(publishedName);
            }
            else if(annUnpublish != null)
            {
                m_adapters[e.ordinal()].unpublishName();
            }
        }

        if (maxDefaultOrd < minDefaultOrd)
        {
            // No published ordinals.  A zero-length array makes every lookup fail the range check, and then an
            // EnumAdapterException is thrown.
            m_adaptersByPublishedOrdinal = this.newAdapterArray(0);
            m_publishedOrdinalMap = null;
        }
        else if (minDefaultOrd < 0 || maxDefaultOrd >= 3 * m_adapters.length)
        {
            // The published ordinals are negative or sparse, so use a map instead of an array.
            m_adaptersByPublishedOrdinal = null;
            m_publishedOrdinalMap = new HashMap<Integer, EnumAdapter<E>>();

            for (EnumAdapter<E> e : m_adapters)
            {
                // Only consider the EnumAdapters with published ordinals
                if (!e.hasPublishedOrdinal()) continue;

                // Fail if two instances expose the same published ordinal.
                if (null != m_publishedOrdinalMap.put(e.getPublishedOrdinal(), e))
                {
                    throw new EnumAnnotationError("Duplicate @PublishOrdinal annotations in " + enumClass.getName() + ": " + e.getPublishedOrdinal());
                }
            }
        }
        else
        {
            // The ordinals are non-negative and dense enough for an array.
            m_adaptersByPublishedOrdinal = this.newAdapterArray(maxDefaultOrd + 1);
            m_publishedOrdinalMap = null;

            for (EnumAdapter<E>e : m_adapters)
            {
                // Only consider the EnumAdapters with published ordinals
                if (!e.hasPublishedOrdinal()) continue;

                int publishedOrdinal = e.getPublishedOrdinal();

                // Fail if two instances expose the same published ordinal.
                if (m_adaptersByPublishedOrdinal[publishedOrdinal] != null)
                {
                    throw new EnumAnnotationError("Duplicate @PublishOrdinal annotations in " + enumClass.getName() + ": " + publishedOrdinal);
                }

                // Perform the assignment into the array 
                m_adaptersByPublishedOrdinal[publishedOrdinal] = e;
            }
        }

        // Fill up the map of Strings -> EnumAdapters so long as the names are unique, checking uniqueness in the
        // same pass.
        for (EnumAdapter<E> e : m_adapters)
        {
            // Only consider the EnumAdapters with published names
            if (!e.hasPublishedName()) continue;

            if (null != m_publishedNameMap.put(e.getPublishedName(), e))
            {
                throw new EnumAnnotationError("Duplicate @PublishName annotations in " + enumClass.getName() + ": " + e.getPublishedName());
            }
        }
    }


    /** Return the enum class instance for which this adapter was created.
     * 
     * @return The enum class instance for which this adapter was created.
     */
    public Class<E> getEnumClass()
    {
        return m_enumClass;
    }
    

    /** Maps the underlying enum value onto an EnumAdapter.
     * 
     * <p>A {@link NullPointerException} is thrown if {@code e} is {@code null}.</p>
     * 
     * @param e The enum value used to look up the {@code EnumAdapter}.
     * 
     * @return The EnumAdapter which is keyed by {@code e}.
     */
    public EnumAdapter<E> getEnumAdapter(E e)
    {
        return m_adapters[e.ordinal()];
    }


    /** Maps the published ordinal onto an EnumAdapter.
     * 
     * @param publishedOrdinal The published ordinal used to look up the {@code EnumAdapter}.
     * 
     * @return The EnumAdapter which is keyed by the {@code publishedOrdinal}.
     * 
     * @throws EnumAdapterException if {@code publishedOrdinal} doesn't match any of the EnumAdapters.
     */
    public EnumAdapter<E> getEnumAdapter(int publishedOrdinal)
    {
        EnumAdapter<E> adapter = null;

        if(m_adaptersByPublishedOrdinal == null)    // Using the map
        {
            adapter = m_publishedOrdinalMap.get(publishedOrdinal);
        }
        else    // Using the fast array
        {
            if (publishedOrdinal >= 0 && publishedOrdinal < m_adaptersByPublishedOrdinal.length)
            {
                adapter = m_adaptersByPublishedOrdinal[publishedOrdinal];
            }
        }

        if (adapter == null)
        {
            throw new EnumAdapterException("Published ordinal not found in " + m_enumClass + ":  " + publishedOrdinal);
        }

        return adapter;
    }


    /** Maps the published name onto an EnumAdapter.
     * 
     * @param publishedName The published name used to look up the {@code EnumAdapter}.
     * 
     * @return The EnumAdapter which is keyed by the {@code publishedName}.
     * 
     * @throws EnumAdapterException if the {@code publishedName} can't be matched to an {@code EnumAdapter}.
     */
    public EnumAdapter<E> getEnumAdapter(String publishedName)
    {
        EnumAdapter<E> adapter = m_publishedNameMap.get(publishedName);
        if (adapter == null)
        {
            throw new EnumAdapterException("Published name not found in " + m_enumClass + ":  " + publishedName);
        }
        
        return adapter;
    }


    /** Return a list of all EnumAdapter instances as they map to the current underlying enum.  This method can be 
      * used to publish the valid ordinals, names, etc.
     * 
     * <p>Note that the order of the EnumAdapters returned by this method is the same as the enum's constants returned
     * by {@link Class#getEnumConstants()}.</p>
     * 
     * @return A list of all EnumAdapter instances as they map to the current underlying enum.  This method can be
     *        used to publish the valid ordinals, names, etc.
     */
    public EnumAdapter<E>[] getEnumAdapterConstants()
    {
        return m_adapters.clone();
    }
}
