package com.f1j.util;

/**
 * The options of a comparison: the group whose collation orders text, and whether case is
 * ignored. Without a group the default collation is used.
 */
public class CollateInfo {

    public Group m_group;
    public boolean m_bIgnoreCase = true;

    public CollateInfo() {
    }

    public CollateInfo(Group group) {
        m_group = group;
    }

    public Group getGroup() {
        return m_group;
    }
}
