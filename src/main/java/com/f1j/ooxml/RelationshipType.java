package com.f1j.ooxml;

/**
 * The type URI of a package relationship. Two relationship types are equal when their URIs are.
 */
public final class RelationshipType {

    private final String m_uri;

    public RelationshipType(String uri) {
        assert uri != null;
        m_uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RelationshipType && ((RelationshipType) o).m_uri.equals(m_uri);
    }

    @Override
    public int hashCode() {
        return m_uri.hashCode();
    }

    @Override
    public String toString() {
        return m_uri;
    }
}
