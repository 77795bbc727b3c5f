/*
 * Flattens a matrix range's row and column section trees into two lists of non-leaf sections,
 * built once in the constructor. It then turns a list position back into a sum or subtotal command
 * for that section. Each list item holds the section's full name, which is used to build commands,
 * and an indented display name, which toString returns. A caller can therefore show the items
 * directly and pass the chosen index to generateSumCommand or generateSubtotalCommand.
 */
package com.f1j.ss.matrix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubtotalModel {

    private MatrixRange m_matrixRange;

    private List m_rowSectionList;

    private List m_colSectionList;

    /**
     * Constructor
     */
    public SubtotalModel( MatrixRange range )
    {
        m_rowSectionList = new ArrayList();
        m_colSectionList = new ArrayList();
        m_matrixRange = range;
        // The row list is built before the column list. Nothing rebuilds either list afterwards,
        // so positions stay valid for this object's lifetime.
        buildSections( m_rowSectionList, true );
        buildSections( m_colSectionList, false );
    }

    /**
     * builds the row/column sections
     */
    private void buildSections( List sectionList, boolean row )
    {
        // Starts at level 0 with the root's children, so the root section itself never appears in
        // a list.
        SectionImpl section = SectionImpl.fromAPI( row ? m_matrixRange.getRowRootSection() : m_matrixRange.getColumnRootSection() );
        loadChildren( 0, sectionList, section );
    }

    /**
     * generate sum command for the section at the given position
     * 
     * @return String
     */
    public String generateSumCommand( boolean row, int position )
    {
        // A negative position yields an empty string. A position at or past the list size is
        // passed on to List.get, which throws IndexOutOfBoundsException.
        return (position >= 0) ? m_matrixRange.getCommandBuilder().createSum( getQualifiedName( row, position ) ) : "";
    }

    /**
     * Generate Subtotal Command
     * 
     * @return String
     */
    public String generateSubtotalCommand( boolean row, int position, com.f1j.ss.matrix.MatrixCommandBuilder.Subtotal subtotal )
    {
        // Also returns an empty string when no subtotal kind is given.
        return (position >= 0 && subtotal != null) ? m_matrixRange.getCommandBuilder().createSubtotal( getQualifiedName( row, position ), subtotal ) : "";
    }

    /**
     * Fetches the QualifiedName
     * 
     * @return String
     */
    private String getQualifiedName( boolean row, int position )
    {
        // Position indexes the depth-first order that loadChildren produced.
        return ((SectionListItem) (row ? m_rowSectionList : m_colSectionList).get( position )).getQualifiedName();
    }

    /**
     * Indicates if has columns
     * 
     * @return boolean
     */
    public boolean hasCols()
    {
        return m_colSectionList.size() > 0;
    }

    /**
     * Indicates if has rows
     * 
     * @return boolean
     */
    public boolean hasRows()
    {
        return m_rowSectionList.size() > 0;
    }

    /**
     * gets the row sections
     * 
     * @return Iterator
     */
    public Iterator getRowSections()
    {
        return m_rowSectionList.iterator();
    }

    /**
     * gets the column sections.
     * 
     * @return Iterator
     */
    public Iterator getColSections()
    {
        return m_colSectionList.iterator();
    }

    // Collects the non-leaf sections depth-first, indenting display names by nesting level.
    private void loadChildren( int level, List sectionListStore, SectionImpl section )
    {
        for ( int i = 0, count = section.getChildCount(); i < count; i++ )
        {
            SectionImpl child = section.getChild( i );
            // Leaves are omitted, and a parent is added before its descendants. For a root child A
            // containing B, which contains only leaf C, the list holds "A" then "    B".
            if ( !child.isLeaf() )
            {
                sectionListStore.add( new SectionListItem( child.getFullName().toString(), makeDisplayName( level, child.getName().toString() ) ) );
                loadChildren( level + 1, sectionListStore, child );
            }
        }
    }

    private String makeDisplayName( int level, String name )
    {
        // Adds four spaces per level. At level 2, "Region" becomes eight spaces followed by
        // "Region".
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < level; i++ )
            sb.append( "    " );

        sb.append( name );
        return sb.toString();
    }

    /**
     * Pairs the qualified name used in commands with the indented label. toString returns the
     * label so a list widget can show it without extra code.
     */
    public static class SectionListItem
    {

        private final String m_qualifiedName;

        private final String m_name;

        /**
         * Constructor.
         */
        SectionListItem( String qualifiedName, String name )
        {
            m_qualifiedName = qualifiedName;
            m_name = name;
        }

        /**
         * Obtains the qualified name.
         * 
         * @return String
         */
        String getQualifiedName()
        {
            return m_qualifiedName;
        }

        /**
         * to string.
         * 
         * @return String
         */
        public String toString()
        {
            return m_name;
        }
    }
}
