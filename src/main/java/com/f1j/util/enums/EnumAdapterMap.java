package com.f1j.util.enums;

import com.f1j.util.MirroredSingletonMap;

import java.util.IdentityHashMap;
import java.util.Map;

/** A container for {@link EnumClassAdapter} instances.  Each enum class is assigned a unique EnumClassAdapter which 
 * explicitly map's the enum class's explicit ordinal and name overrides.  See the {@link PublishOrdinal},
 * {@link PublishName}, and {@link UnpublishName} annotations for more information.
 *
 * <p>Instances use a mirror of a shared singleton map, so the EnumClassAdapter for each enum class is
 * created from the shared map rather than per instance.</p>
 *
 * @see EnumAdapter
 * @see EnumClassAdapter
 */
public class EnumAdapterMap
{
    private static final MirroredSingletonMap<Class<? extends Enum>, EnumClassAdapter<? extends Enum>> s_singletonClassAdapterMap
        = new MirroredSingletonMap<Class<? extends Enum>, EnumClassAdapter<? extends Enum>>()
    {
        @Override
        protected Map<Class<? extends Enum>, EnumClassAdapter<? extends Enum>> createMap()
        {
            return new IdentityHashMap<Class<? extends Enum>, EnumClassAdapter<? extends Enum>>();
        }

        @Override
        protected EnumClassAdapter<? extends Enum> createValue(Class<? extends Enum> key)
        {
            return new EnumClassAdapter(key);
        }
    };


    private final Map<Class<? extends Enum>, EnumClassAdapter<? extends Enum>> m_classAdapterMap
        = s_singletonClassAdapterMap.createMirror();

    
    /** Get the {@link EnumClassAdapter} for the given enum class.
     * 
     * @param <E>         The enum type.
     * @param enumClass   The enum class used to lookup the {@code EnumClassAdapter}.
     * 
     * @return The EnumClassAdapter for the given enum class.
     */
    public <E extends Enum> EnumClassAdapter<E> getClassAdapter(Class<E> enumClass)
    {
        return (EnumClassAdapter<E>)m_classAdapterMap.get(enumClass);
    }

    
    /** Get the {@link EnumAdapter} for the given enum value.
     * 
     * @param <E>   The enum type.
     * @param e     The enum value used to lookup the {@code EnumAdapter}.
     * 
     * @return The EnumAdapter for the given enum value.
     */
    public <E extends Enum> EnumAdapter<E> getAdapter(E e)
    {
        EnumClassAdapter<E> classAdapter = (EnumClassAdapter<E>)m_classAdapterMap.get(e.getDeclaringClass());
        return classAdapter.getEnumAdapter(e);
    }


    /** Get the {@link EnumAdapter} for the enum value given its class (as a parameterized Class instance) and 
     * published name.
     * 
     * @param <E>            The enum type.
     * @param enumClass      The enum class.
     * @param publishedName  The published name of the desired enum instance.
     * 
     * @return The EnumAdapter for the enum value given its class (as a parameterized Class instance) and published 
     *         name.
     * 
     * @throws EnumAdapterException if the {@code publishedName} is not found in {@code enumClass}.
     */
    public <E extends Enum> EnumAdapter<E> getAdapter(Class<E> enumClass, String publishedName)
    {
        return this.getClassAdapter(enumClass).getEnumAdapter(publishedName);
    }


    /** Get the {@link EnumAdapter} for the enum value given its class (as a parameterized Class instance) and published 
     * ordinal.
     * 
     * @param <E>              The enum type.
     * @param enumClass        The enum class.
     * @param publishedOrdinal The published ordinal of the desired enum instance.
     * 
     * @return The EnumAdapter for the enum value given its class (as a parameterized Class instance) and published 
     *         ordinal.
     * 
     * @throws EnumAdapterException if the {@code publishedOrdinal} is not found in {@code enumClass}.
     * 
     * @throws EnumAdapterException if {@code enumClass} has no {@link PublishOrdinal} or {@link IntentionalOrder}
     *         annotations.
     */
    public <E extends Enum> EnumAdapter<E> getAdapter(Class<E> enumClass, int publishedOrdinal)
    {
        return (EnumAdapter<E>)m_classAdapterMap.get(enumClass).getEnumAdapter(publishedOrdinal);
    }
}
