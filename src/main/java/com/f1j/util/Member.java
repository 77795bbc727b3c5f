package com.f1j.util;

/**
 * An object that belongs to a group. The group tells it when it joins and leaves.
 */
public interface Member
{
    Group getGroup();

    /**
     * Sets the group this member belongs to, or null when it leaves its group.
     */
    void setGroup(Group group);
}
