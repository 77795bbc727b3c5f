package com.obvivio.data.jdbc;

/** Colloects arguments forcing them to the STRING type.
 */
public class StringArgumentsCollector extends ArgumentsCollector {
    public StringArgumentsCollector(int column) {
        super(column);
        // Replaces every handler set up by the superclass, so every entry uses m_stringHandler.
        for (int i = 0; i < m_typeHandlers.length; ++i)
            m_typeHandlers[i] = m_stringHandler;
    }
}
