/*
 * Rebuilds a ScriptSelection from a script command string; the constructor parses at once, and
 * getSelection() returns null if the string does not fit. The first command must be a context
 * whose left identifier names a single, non-leaf row or column section. An optional nested context
 * names a group section from the other area. The first identifier that names a size-one section in
 * the other area then picks the cell.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.BookImpl;
import com.f1j.ss.TCell;

class ScriptSelectionParser
{
    private final ParseOnlyCallback m_parseCallback = new ParseOnlyCallback();
    private final BookImpl m_bookImpl;
    private final String m_commandString;
    private ScriptSelection m_selection;

    ScriptSelectionParser(BookImpl bookImpl, String commandString)
    {
        assert(bookImpl!=null);
        
        m_bookImpl = bookImpl;
        // A null command is parsed as an empty string.
        m_commandString =  (commandString != null) ? commandString.trim() : "" ;
        parse(); 
    }
    
    ScriptSelection getSelection()
    {
        return m_selection;
    }
    
    private void parse()
    {
        Commands commands = null;
        MatrixRangeImpl matrixRangeImpl = null;
        try
        {
            // The lock is released in finally, so it is also freed when parsing throws; a
            // MatrixException leaves the selection null.
            m_bookImpl.getLock();
            m_bookImpl.getMatrixGroupImpl().parseCallbackCommands( m_commandString, m_bookImpl.getGroup().getBasicLocaleInfo(), m_parseCallback);
            commands = m_parseCallback.getCommands();
            matrixRangeImpl = m_parseCallback.getMatrixRange();
        }
        catch (MatrixException me)
        {
            return;
        }
        finally
        {
            m_bookImpl.releaseLock();
        }
        if (commands == null || matrixRangeImpl == null)
        {
            return;
        }

        if (commands.getCommandList().size() < 1)
        {
            return;
        }
        Token token = commands.getCommandList().get(0);
        if (!token.isContext())
        {
            return;
        }
        Token.Context context = (Token.Context) token;
        Token.Identifier leftIdentifier = (Token.Identifier) context.getLeft();
        SectionImpl leftSection = matrixRangeImpl.getRows().find(leftIdentifier.getName());
        if (leftSection == null)
        {
            leftSection = matrixRangeImpl.getColumns().find(leftIdentifier.getName());
        }
        if (leftSection == null || (leftSection.getSize() > 1) || leftSection.isLeaf())
        {
            return;
        }
        SectionImpl groupSection = null;
        Token rightToken = context.getRight();
        if (rightToken.isContext())
        {
            context = (Token.Context) rightToken;
            leftIdentifier = (Token.Identifier) context.getLeft();
            // The group section is looked up in the area opposite leftSection and may be null.
            groupSection = (leftSection.isInRowArea()) ? matrixRangeImpl.getColumns().find(leftIdentifier.getName()) : matrixRangeImpl.getRows().find(leftIdentifier.getName());
            rightToken = context.getRight();
        }
        SectionImpl oppositeSection = null;
        Token.TokenList identifierList = rightToken.findTokens(Token.Identifier.class);
        // The loop stops at the first size-one match. If there is none, oppositeSection keeps the
        // last lookup, which may be a larger section or null.
        for (int i = 0; i < identifierList.size(); i++)
        {
            leftIdentifier = (Token.Identifier) identifierList.get(i);
            oppositeSection = (leftSection.isInRowArea()) ? matrixRangeImpl.getColumns().find(leftIdentifier.getName()) : matrixRangeImpl.getRows().find(leftIdentifier.getName());
            if (oppositeSection != null && (oppositeSection.getSize() == 1)  )
            {
                break;
            }
        }
        if (oppositeSection == null)
        {
            return;
        }
        // Whichever section lies in the row area supplies the row, and the other supplies the
        // column, each taken from its first index.
        int row = (leftSection.isInRowArea()) ? leftSection.getFirstRC() : oppositeSection.getFirstRC();
        int col = (leftSection.isInRowArea()) ? oppositeSection.getFirstRC() : leftSection.getFirstRC();
        m_selection =  new ScriptSelection(matrixRangeImpl, oppositeSection.isInRowArea(), groupSection, new TCell(row, col));
    }
    
}
