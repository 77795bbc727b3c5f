package com.obvivio.util.ref;

/**
 * Reads another getter and falls back to a fixed default whenever that getter gives null.
 */
public class DefaultedGetter
    implements Getter
{
    private final Getter m_getter;
    private final Object m_default;

    /**
     * @param getter the getter to read first
     * @param defaultValue the value returned when the getter gives null
     */
    public DefaultedGetter(Getter getter, Object defaultValue)
    {
        m_getter = getter;
        m_default = defaultValue;
    }

    public Object get()
    {
        Object value = m_getter.get();
        return value != null ? value : m_default;
    }
}
