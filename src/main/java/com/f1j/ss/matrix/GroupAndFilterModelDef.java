/*
 * Immutable holder for a shared data set, a groups string, and a flag saying whether the group is
 * used for the sheet name; the two-argument constructor sets the flag to true. isEmpty looks only
 * at the groups string, so a def with a data set but null or empty groups counts as empty.
 * newInstance maps the data set through Helpers.getDstCopy with the given CopyInfo, keeps a null
 * data set null, and reuses the string and flag.
 */
package com.f1j.ss.matrix;

import com.f1j.data.SharedDataSet;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.StringHelpers;

class GroupAndFilterModelDef extends Obj {

    /*
     * Used to represent an empty group and filter model def.  Similar to
     * "null" instance.
     */
    static final GroupAndFilterModelDef EMPTY_GROUP_DEF = new GroupAndFilterModelDef(null, null);

    private final SharedDataSet m_dataSet;
    private final String m_groups;
    private final boolean m_useGroupForSheetName;

    GroupAndFilterModelDef(SharedDataSet dataSet, String group) {
        this(dataSet, group, true);
    }

    GroupAndFilterModelDef(SharedDataSet dataSet, String group, boolean useGroupForSheetName) {
        m_dataSet = dataSet;
        m_groups = group;
        m_useGroupForSheetName = useGroupForSheetName;
    }

    public boolean isEmpty() {
        return StringHelpers.isNullOrEmpty(m_groups);
    }

    SharedDataSet getDataSet() {
        return m_dataSet;
    }

    String getGroups() {
        return m_groups;
    }

    boolean useGroupForSheetName() {
        return m_useGroupForSheetName;
    }

    public Mutable newInstance(final CopyInfo copyInfo) {
        return new GroupAndFilterModelDef(
            (m_dataSet != null) ? Helpers.getDstCopy(m_dataSet, copyInfo) : null,
            getGroups(),
            m_useGroupForSheetName
        );
    }

}
