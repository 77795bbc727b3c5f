package com.f1j.ooxml;

/**
 * The MIME content type of a package part, as listed in the content types part. Two content types
 * are equal when their strings are.
 */
public final class ContentType {

    private final String m_type;

    public ContentType(String type) {
        assert type != null;
        m_type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentType && ((ContentType) o).m_type.equals(m_type);
    }

    @Override
    public int hashCode() {
        return m_type.hashCode();
    }

    @Override
    public String toString() {
        return m_type;
    }
}
