package com.f1j.swing.tools;

import com.f1j.util.ClassMapper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTable that uses a JTree as the renderer (and editor) for the cells
 * in a particular column.
 *
 * To provide a hierarchical view of the records in your model
 * assign a class that implements a TreeTableModel to TreeTable class
 *
 */

public class TreeTable extends JTable {

    protected TreeTableCellRenderer tree;
    private TreeTableModel m_treeTableModel;
    private final boolean m_bFixedRowHeight;

    public TreeTable( TreeTableModel treeTableModel, TreeCellRenderer treeCellRenderer,
        boolean bFixedRowHeight ) 
    {
        
        m_bFixedRowHeight = bFixedRowHeight;
        tree = new TreeTableCellRenderer( treeTableModel );
        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        // A tree row height of 0 lets the tree's renderer size each row.
        if ( !m_bFixedRowHeight ) {
            tree.setRowHeight( 0 );
        }
        if ( treeCellRenderer != null ) {
            tree.setCellRenderer( treeCellRenderer );
        }
        m_treeTableModel = treeTableModel;       
        super.setModel( new TreeTableModelAdapter( m_treeTableModel, tree ) );

        getTableHeader().setReorderingAllowed( false );

        // Force the JTable and JTree to share their row selection models.
        ListToTreeSelectionModelWrapper selectionWrapper = 
            new ListToTreeSelectionModelWrapper();
        // The table and the tree share a single-selection model.
        selectionWrapper.setSelectionMode(
            DefaultTreeSelectionModel.SINGLE_TREE_SELECTION );
        tree.setSelectionModel( selectionWrapper );
        setSelectionModel( selectionWrapper.getListSelectionModel() );

        // Install the tree editor renderer and editor.
        try {
            // If the class lookup throws, the tree renderer and editor are not installed and
            // construction goes on.
            setDefaultRenderer( ClassMapper.forName( "com.f1j.swing.tools.TreeTableModel" ), tree );
            setDefaultEditor( ClassMapper.forName( "com.f1j.swing.tools.TreeTableModel" ), 
                new TreeTableCellEditor() );
        } catch( Exception e ) { }
        setShowGrid( false );
        setIntercellSpacing( new Dimension( 0, 0 ) );

        // Default row Height.
        if( m_bFixedRowHeight && ( tree.getRowHeight() < 1 ) ) {
            // for Row Height to be consistent with the JTable size
            setRowHeight( 18 );
        }
    }

    /**
     * The height is 19 pixels per row, so 10 rows give 190 pixels. The width is kept.
     */
    public void setVisibleRowCount( int nRowCount ) {
        setPreferredScrollableViewportSize(
            new Dimension (
                getPreferredScrollableViewportSize().width, 
                19 * nRowCount ) );        
    }
    
    /**
     * This is valid only for variable row heights. The assertion runs only when assertions are
     * enabled.
     */
    void setOffsetCalculator( OffsetCalculator oc ) {
        assert( m_bFixedRowHeight == false ) 
            : "Attempted to set the offset calculator on a fixed row height Tree Table";
        tree.setOffsetCalculator( oc );
    }

    protected Object nodeForRow( int row ) {
        TreePath path = tree.getPathForRow( row );
        if (path != null) {
            return path.getLastPathComponent();
        }
        else {
            return null;
        }
    }

    /**
     * Going through 1 makes setting 0 an actual change, so the tree recomputes its variable row
     * heights. Setting 0 while it is already 0 would change nothing.
     */
    public void updateTree() {
        if ( ( !m_bFixedRowHeight ) && ( tree != null ) ) {
            tree.setRowHeight( 1 );
            tree.setRowHeight( 0 );
        }
    }
    
    /**
     * The tree is still null when JTable's constructor calls updateUI.
     */
    public void updateUI() {
        super.updateUI();
        if ( tree != null ) {
            tree.updateUI();
        }
        // Use the tree's default foreground and background colors in the
        // table.
        LookAndFeel.installColorsAndFont( this,
                "Tree.background",
                "Tree.foreground",
                "Tree.font" );
    }

    public TreeTableModel getTreeTableModel() {
        return m_treeTableModel;
    }

    /*
     * Make sure the UI never tries to paint the editor of the tree
     * column: reports no editing row while that column is edited.
     */
    public int getEditingRow() {
    	// This also reports -1 when the class lookup fails.
    	try {
    		return (getColumnClass(editingColumn) ==
				ClassMapper.forName( "com.f1j.swing.tools.TreeTableModel" ) ? 
				-1 : editingRow ); 
    	} catch( Exception e ) {
	    	return -1;
	    }
    }

    
    /*
     * A positive row height is applied to the table. If the tree's row
     * height differs, it is set to the table's row height for fixed
     * row heights, or to 0 (variable row heights) otherwise.
     */  
    public void setRowHeight( int rowHeight ) {
        // A non-positive height is not applied to the table. This method and the tree's
        // setRowHeight call each other, and the inequality checks end the loop. With fixed
        // heights, setRowHeight(20) with the tree at 18 sets the tree to 20, and the tree then
        // sees the table already at 20. With variable heights, the tree goes to 0 and does not
        // call back.
        if( rowHeight > 0 ) {
            super.setRowHeight( rowHeight );
        }
        if( ( tree != null ) && ( tree.getRowHeight() != rowHeight ) ) {
            tree.setRowHeight( m_bFixedRowHeight ? getRowHeight() : 0 ); //invalidate
        }
    }  

    /**
     * Per-row heights apply only in variable mode and only for positive values that differ from
     * the current height.
     */
    public void setRowHeight( int row, int rowHeight ) {
        if( ( m_bFixedRowHeight == false )
            && ( rowHeight > 0 ) 
            && ( getRowHeight( row ) != rowHeight )
            ) {
            super.setRowHeight( row, rowHeight );
        }
    }  
    
    public JTree getTree() {
        return tree;
    }
    
    /**
     * A TableCellRenderer that displays a JTree.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
        protected int visibleRow;
        private OffsetCalculator m_offCalc;

        public TreeTableCellRenderer( TreeModel model) {
             super(model);
        }

        public void updateUI() {
            super.updateUI();
            // Make the tree's cell renderer use the table's cell selection
            // colors.
            TreeCellRenderer tcr = getCellRenderer();
            if (tcr instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer dtcr = ((DefaultTreeCellRenderer)tcr);
                dtcr.setTextSelectionColor(UIManager.getColor
                                           ("Table.selectionForeground"));
                dtcr.setBackgroundSelectionColor(UIManager.getColor
                                           ("Table.selectionBackground"));
            }
        }
        
        /*
         * With fixed row heights, keeps the table's row height in step with the tree's.
         */  
        public void setRowHeight( int rowHeight ) {
            super.setRowHeight( rowHeight );
            if( m_bFixedRowHeight && ( TreeTable.this != null ) 
                && ( TreeTable.this.getRowHeight() != rowHeight ) 
                ) {
                // The tree's resulting height is passed back. In variable mode nothing is passed
                // back, so the table's per-row heights are kept.
                TreeTable.this.setRowHeight( getRowHeight() );
            }
        }  


        /**
         * The tree is always placed at y 0 with the table's full height. paint then shifts it to
         * the row being drawn.
         */
        public void setBounds( int x, int y, int w, int h ) {
            // No need to translate, since the TreeCellRenderer
            // will have JTable paint it at the correct position.
            // Also, always paint the full height, to make sure 
            // the editor is not clipped.
            super.setBounds( x, 0, w, TreeTable.this.getHeight() );
        }

        public void paint( Graphics g ) {
            // This shifts the full-height tree up so the current row lands in the cell. With fixed
            // 18-pixel rows, row 3 moves up 54 pixels. With variable heights, an OffsetCalculator
            // must supply the offset.
            g.translate( 0, -( m_offCalc != null 
                ? m_offCalc.getOffset( visibleRow ) : visibleRow * getRowHeight() ) );
            super.paint(g);
        }

        /*
         * TableCellRenderer method.
         * Overridden to update the visible row.
         */
        public Component getTableCellRendererComponent( JTable table,
                                                               Object value,
                                                               boolean isSelected,
                                                               boolean hasFocus,
                                                               int row, int column) {
            if(isSelected)
                setBackground(table.getSelectionBackground());
            else
                setBackground(table.getBackground());

            // The same component renders every row, so the row is stored for paint.
            visibleRow = row;
            return this;
        }

        void setOffsetCalculator( OffsetCalculator oc ) {
            m_offCalc = oc;
        }
    }

    /**
     * Editor for the tree column.
     */
    public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {


        /*
         * TableCellEditor
         */
        public Component getTableCellEditorComponent( JTable table,
                                                      Object value,
                                                      boolean isSelected,
                                                      int r, int c ) {
            return tree;
        }


        /*
         * TableCellEditor
         */
        public boolean isCellEditable( java.util.EventObject e ) {
            // A mouse event is re-sent to the tree, with x made relative to the tree column's left
            // edge, so expand handles respond. The tree column is the rightmost column of class
            // TreeTableModel. y is kept as is because the tree spans the table from y 0. This
            // method always returns false, so the column never enters editing.
            if ( e instanceof MouseEvent ) {
                for ( int counter = getColumnCount() - 1; counter >= 0; counter-- ) {
                    try {
                        if ( getColumnClass( counter ) ==
			    ClassMapper.forName( "com.f1j.swing.tools.TreeTableModel" ) ) {
                            MouseEvent me     = ( MouseEvent )e;
                            MouseEvent newME  = new MouseEvent
                                (TreeTable.this.tree, me.getID(),
                                 me.getWhen(), me.getModifiers(),
                                 me.getX() - getCellRect(0, counter, true).x,
                                 me.getY(), me.getClickCount(),
                                 me.isPopupTrigger() );
                            tree.dispatchEvent( newME );
                            break;
                        }
                    } catch ( Exception ex ) {
                    }
                }
            }
            return false;
        }
    }


    /**
     * ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel
     * to listen for changes in the ListSelectionModel it maintains. Once
     * a change in the ListSelectionModel happens, the paths in the TreeSelectionModel
     * are set to be the same as the paths in the ListSelectionModel.
     */
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {
	/** Set to true when we are updating the ListSelectionModel. */
	protected boolean                       updatingListSelectionModel;

	public ListToTreeSelectionModelWrapper() {
	    super();
	    getListSelectionModel().addListSelectionListener
		                        (createListSelectionListener());
	}

	/**
	 * Returns the list selection model. ListToTreeSelectionModelWrapper
	 * listens for changes to this model and updates the selected paths
	 * accordingly.
	 */
	ListSelectionModel getListSelectionModel() {
	    return listSelectionModel;
	}

	/**
	 * This is overriden to set <code>updatingListSelectionModel</code>
	 * and message super. This is the only place DefaultTreeSelectionModel
	 * alters the ListSelectionModel.
	 */
	public void resetRowSelection() {
	    // The flag keeps the list-model update from re-entering this method or
	    // updateSelectedPathsFromSelectedRows.
	    if(!updatingListSelectionModel) {
		updatingListSelectionModel = true;
		try {
		    super.resetRowSelection();
		}
		finally {
		    updatingListSelectionModel = false;
		}
	    }
	    // Notice how we don't message super if
	    // updatingListSelectionModel is true. If
            // updatingListSelectionModel is true, it implies the
	    // ListSelectionModel has already been updated and the
	    // paths are the only thing that needs to be updated.
	}

	/**
	 * Creates and returns an instance of ListSelectionHandler.
	 */
	protected ListSelectionListener createListSelectionListener() {
	    return new ListSelectionHandler();
	}

	/**
	 * If <code> updatingListSelectionModel</code> is false, this will
	 * reset the selected paths from the selected rows in the list
	 * selection model.
	 */
	protected void updateSelectedPathsFromSelectedRows() {
	    // Paths are rebuilt from the selected rows between min and max, skipping rows that have no
	    // path. An empty selection, where min is -1, leaves the paths unchanged.
	    if(!updatingListSelectionModel) {
		updatingListSelectionModel = true;
		try {
		    // This is way expensive, ListSelectionModel needs an
		    // enumerator for iterating.
		    int min = listSelectionModel.getMinSelectionIndex();
		    int max = listSelectionModel.getMaxSelectionIndex();

		    if(min != -1 && max != -1) {
			clearSelection();
			for(int counter = min; counter <= max; counter++) {
			    if(listSelectionModel.isSelectedIndex(counter)) {
                                TreePath            selPath = tree.getPathForRow
				                             (counter);

				if(selPath != null)
				    addSelectionPath(selPath);
			    }
			}
		    }
		}
		finally {
		    updatingListSelectionModel = false;
		}
	    }
	}

	/**
	 * Class responsible for calling updateSelectedPathsFromSelectedRows
	 * when the selection of the list changes.
	 */

	class ListSelectionHandler implements ListSelectionListener {
	    public void valueChanged(ListSelectionEvent e) {
		updateSelectedPathsFromSelectedRows();
	    }
	}
    }
    
    /**
     * Gives the pixel offset of a row from the top of the tree, for use with variable row heights.
     */
    public interface OffsetCalculator {
            public int getOffset( int row );
    }

}
