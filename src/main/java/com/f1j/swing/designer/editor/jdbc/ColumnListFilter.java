/*
 * Decides which list entries survive the text filter of a column list. Columns taking part in any
 * join condition of the query and the table entry are always kept, and other entries fall back to
 * the wildcard text match.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.swing.tools.FilteredListWildcardFilter;

/**
 * Filter for filtering a column list used in SQL Query Editor.
 */
class ColumnListFilter extends FilteredListWildcardFilter
{
    private JDBCQueryDef m_queryDef;

    ColumnListFilter(JDBCQueryDef queryDef)
    {
        m_queryDef = queryDef;
    }

    @Override
    protected boolean match(Object element)
    {
        if (element instanceof ColumnReference) {
            ColumnReference colRef = (ColumnReference)element;
            for (JoinCondition joinCond : m_queryDef.getJoinConditions()) {
                // Columns are compared by identity, so only the very column objects held by the
                // join conditions match.
                if (joinCond.getLeftColumn() == colRef || joinCond.getRightColumn() == colRef) {
                    return true;
                }
            }
        } else if (element instanceof TableReference) {
            return true;
        }
        return super.match(element);
    }


}
