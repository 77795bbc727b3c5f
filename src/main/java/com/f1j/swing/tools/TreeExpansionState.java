/*
 * Collects TreePaths with addPath, and restore expands each of them on the JTree given at
 * construction. The paths live in a HashSet, so an equal path added twice is stored once and
 * expansion order is unspecified.
 */
package com.f1j.swing.tools;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreeExpansionState {
    
    private final Set expandedPaths = new HashSet();
    private final JTree m_jTree;

    TreeExpansionState( JTree jTree ) {
	    m_jTree = jTree;
    }
    
    public void addPath( TreePath path ) {
        expandedPaths.add( path );
    }

    public void restore() {
        for ( Iterator expandedPathIter = expandedPaths.iterator();
            expandedPathIter.hasNext(); ) {
            TreePath treePath = ( TreePath )expandedPathIter.next();
            m_jTree.expandPath( treePath );
        }
    }

}
