/*
 * Orders SetCompareInfo entries by their lists of sort values, compared position by position, with
 * the result's sign set by a per-position direction. Each entry pairs a key and an
 * OrderedRecordSet with sort values, which setSortValues must supply before the entry is compared.
 * Values are compared in the context of the group passed to the constructor.
 */
package com.f1j.ss.matrix;

import com.f1j.util.Group;

import java.util.Comparator;

class SetComparer implements Comparator<SetComparer.SetCompareInfo> {
    private final int[] m_sortDirection;
    private final Group m_group;

    SetComparer(int[] sortDirection, Group group) {
        m_sortDirection = sortDirection;
        m_group = group;
    }

    public int compare(SetCompareInfo o1, SetCompareInfo o2) {
        Token.ValueList row1 = o1.getSortValues();
        Token.ValueList row2 = o2.getSortValues();

        // The loop runs over row1's values, so row2 and m_sortDirection need at least as many
        // entries. The first unequal position decides: cmp 1 with direction -1 gives -1, which
        // reverses that key. If all values are equal, the result is 0.
        for (int i = 0; i < row1.size(); i++) {
            int cmp = row1.get(i).compareTo(row2.get(i), m_group);
            if (cmp != 0) {
                return cmp * m_sortDirection[i];
            }
        }
        return 0;
    }

    static class SetCompareInfo {
        private final Token.Value m_key;
        private final OrderedRecordSet m_set;

        /**
         * This is null until setSortValues is called, and compare would then throw
         * NullPointerException.
         */
        private Token.ValueList m_sortValues;

        SetCompareInfo(Token.Value key, OrderedRecordSet set) {
            m_key = key;
            m_set = set;
        }

        void setSortValues(Token.ValueList values) {
            m_sortValues = values;
        }

        Token.Value getKey() {
            return m_key;
        }

        OrderedRecordSet getSet() {
            return m_set;
        }

        Token.ValueList getSortValues() {
            return m_sortValues;
        }
    }
}
