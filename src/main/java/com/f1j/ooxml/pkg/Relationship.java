/*
 * Immutable value for one package relationship: its ID, its relationship type, its target and
 * whether that target lies outside the package. RelationshipsRW builds these when reading, storing
 * internal targets as canonicalized package paths and external targets exactly as read.
 */
package com.f1j.ooxml.pkg;

import com.f1j.ooxml.RelationshipType;

public final class Relationship
{
    private final String m_id;
    private final RelationshipType m_type;
    private final String m_target;
    private final boolean m_hasExternalTarget;

    public Relationship(final String id, final RelationshipType type, final String target, final boolean hasExternalTarget)
    {
        m_id = id;
        m_type = type;
        m_target = target;
        m_hasExternalTarget = hasExternalTarget;
    }

    public String getID()
    {
        return m_id;
    }

    public RelationshipType getType()
    {
        return m_type;
    }

    public String getTarget()
    {
        return m_target;
    }

    public boolean hasExternalTarget()
    {
        return m_hasExternalTarget;
    }
}
