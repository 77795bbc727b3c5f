/*
 * Filters GrantId objects, keeping those whose GrantTable holds exactly the field set given at
 * construction; any other object makes select throw ClassCastException.
 */
package com.f1j.data.query.cache.security;

import com.obvivio.util.Collections;
import com.f1j.data.GrantExpressionImpl;

class FieldSetGrantIdSelector implements Collections.Selector {
    public FieldSetGrantIdSelector(GrantExpressionImpl.FieldSet fieldSet) {
        m_fieldSet = fieldSet;
    }
    public boolean select(Object object) {
        final com.f1j.data.query.cache.security.GrantId role = (com.f1j.data.query.cache.security.GrantId) object;
        final com.f1j.data.query.cache.security.GrantTable table = role.getTable();
        final GrantExpressionImpl.FieldSet fieldSet = table.getFieldSet();
        // Reference comparison: an equal but distinct field set is rejected.
        return fieldSet == m_fieldSet;
    }
    private final GrantExpressionImpl.FieldSet m_fieldSet;
}
