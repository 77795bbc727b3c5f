/*
 * Runs a visual SELECT query designer on top of a JDBC query definition. It builds the
 * select-specific design panel, turns menu and toolbar commands into model edits or dialogs, and
 * keeps layout state as string custom properties on the model. Table frame positions, per-table
 * sort flags and field column widths all use keys made of a common prefix, a fixed key part, and a
 * table id or field index. init registers a change listener so that tables added later get
 * automatic joins, and cleanup removes that listener before the base cleanup runs. The nested
 * command listener runs commands and also reports their enabled, visible and checked state for
 * nearly the same set of ids.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.info.TableInfo;
import com.f1j.data.jdbc.querydef.BadJoinConditionException;
import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.EJoinType;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.JDBC;
import com.f1j.swing.designer.DataExplorerPreferences;
import com.f1j.swing.designer.editor.EditorListener;
import com.f1j.swing.tools.ChainedCommandListener;
import com.f1j.swing.tools.CommandUI;
import com.f1j.util.Debug;

import java.awt.Component;
import java.awt.Rectangle;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SelectQueryEditor extends QueryEditor
{
    /**
     * Key fragments placed after getCustomPropertyPrefix(). A stored key is prefix plus fragment
     * plus a table id or field index, so renaming a fragment makes properties already saved in
     * query definitions unreadable here.
     */
    private static String TABLE_SORT_KEY = "TableSorted.";
    private static String TABLE_LOCATION_KEY = "TableLocation.";
    private static String FIELD_WIDTH_KEY = "FieldWidth.";

    /**
     * One shared instance, so the object added in init is the same one removed in cleanup.
     */
    private final QueryDefListener m_queryDefListener = new QueryDefListener();
    
    
    public SelectQueryEditor( JDBCQueryDef jdbcQueryDef, EditorListener<JdbcQuery> editorListener, JDBC jdbc, JdbcQuery query )
        
    {
        super( jdbcQueryDef, editorListener, jdbc, query );
    }

    /**
     * The four popup methods differ only in the first id passed to showPopupMenu; the second id
     * and the x, y position relative to component are passed through unchanged.
     */
    void showContextMenu( Component component, int x, int y )
    {
        showPopupMenu( component, x, y, 1073741847, 1073741856 );
    }

    void showTableMenu( Component component, int x, int y )
    {
        showPopupMenu( component, x, y, 1073741853, 1073741856 );
    }

    void showColumnMenu( Component component, int x, int y )
    {
        showPopupMenu( component, x, y, 1073741855, 1073741856 );
    }

    void showJoinMenu( Component component, int x, int y )
    {
        showPopupMenu( component, x, y, 1073741850, 1073741856 );
    }

    /**
     * Show the join editor.
     * 
     * @param condition 
     *        A join condition to edit, or <TT>null</TT> to create a new join.
     */
    void showJoinDlg( JoinCondition condition )
    {
        try
        {
            // The dialog gets this editor as owner. Any exception from building or showing it is
            // logged rather than propagated to the command handler.
            JoinDlg dlg = new JoinDlg( this, condition );
            dlg.show();
        }
        catch( Exception e )
        {
            getLogger().logException( e );
        }
    }
    
    /**
     * Returns true at once when both columns report the same SQL type. When the types differ, it
     * returns true only if the user answers Yes; answering No or closing the dialog returns false.
     */
    boolean checkJoinType( ColumnReference col1, ColumnReference col2 )
    {
        boolean isCompatibleTypes = true;

        if ( col1.getSQLType() != col2.getSQLType() )
        {
            int answer = JOptionPane.showConfirmDialog( this, getResources().getString( 1073741887 ), getApplicationName(), JOptionPane.YES_NO_OPTION );
            if ( answer != JOptionPane.YES_OPTION )
            {
                isCompatibleTypes = false;
            }
        }

        return isCompatibleTypes;
    }
    
    /**
     * The model's join type for the two tables is changed only on a Yes answer, and only then does
     * this return true. Otherwise the model is left untouched.
     */
    boolean updateJoinTypeMismatch( TableReference leftTable, TableReference rightTable, EJoinType joinType )
    {
    	boolean joinTypeCorrect = false;
        
        int answer = JOptionPane.showConfirmDialog( this, getResources().getString( 1073741891 ), getApplicationName(), JOptionPane.YES_NO_OPTION );
        if ( answer == JOptionPane.YES_OPTION )
        {
        	getJDBCModel().updateJoinType( leftTable, rightTable, joinType );
        	
        	joinTypeCorrect = true;
        }
        
        return joinTypeCorrect;
    }
    
    /**
     * Returns null when no location is stored for the table, or when the stored text does not
     * parse as four comma-separated integers.
     */
    Rectangle getTableLocation( TableReference table )
    {
        assert table != null;
        
        Rectangle location = null;
        String value = getJDBCModel().getCustomProperty( getTableLocationKey( table ), null );
        if ( value != null )
        {
            location = rectFromString( value );
        }
        return location;
    }
    
    /**
     * A null location passes null as the value, the same form setFieldWidth and clearFieldWidths
     * use to drop a key. Example: Rectangle(10, 20, 150, 100) is stored as "10,20,150,100".
     */
    void setTableLocation( TableReference table, Rectangle location )
    {
        String value = null;
        if ( location != null )
        {
            value = rectToString( location );
        }
        getJDBCModel().setCustomProperty( getTableLocationKey( table ), value );
    }
    
    Map<Integer, Integer> getFieldWidths()
    {
        // Every property matched by this pattern becomes one index-to-width entry.
        Properties props = getJDBCModel().getCustomProperties( getCustomPropertyPrefix() + FIELD_WIDTH_KEY + ".*" );

        Map<Integer, Integer> fieldWidths = new HashMap();
        for ( Object keyObj : props.keySet() )
        {
            String key = keyObj.toString();
            // The field index is the text after the last dot. A key ending in "FieldWidth.3" with
            // value "120" yields the entry 3 -> 120. A key whose suffix or value is not an integer
            // is logged and skipped, and the remaining entries are still read.
            int dotPos = key.lastIndexOf( '.' );
            try
            {
                int index = Integer.parseInt( key.substring( dotPos + 1 ) );
                int width = Integer.parseInt( props.getProperty( key ) );
                fieldWidths.put( index, width );
            }
            catch ( Exception e )
            {
                Debug.logException( e );
            }
        }
        return fieldWidths;
    }
    
    /**
     * Returns 0 when no width is stored or the stored text is not an integer. Zero is also the
     * value setFieldWidth treats as no width.
     */
    int getFieldWidth( int fieldIndex )
    {
        String value = getJDBCModel().getCustomProperty( getCustomPropertyPrefix() + FIELD_WIDTH_KEY + Integer.toString( fieldIndex ), null );
        int width = 0;
        try
        {
            if( value != null ) width = Integer.parseInt( value );
        }
        catch ( Exception e )
        {
            Debug.logException( e );
        }
        return width;
    }
    
    void clearFieldWidths()
    {
        // Uses the same pattern as getFieldWidths and sets each matched key to null, so
        // getFieldWidth returns 0 for every index afterwards.
        Properties props = getJDBCModel().getCustomProperties( getCustomPropertyPrefix() + FIELD_WIDTH_KEY + ".*" );

        Set<Object> keys = props.keySet();
        for ( Object keyObj : keys )
        {
            String key = (String)keyObj;
            getJDBCModel().setCustomProperty( key, null );
        }
    }
    
    void setFieldWidth( int fieldIndex, int width )
    {
        String key = getCustomPropertyPrefix() + FIELD_WIDTH_KEY + Integer.toString( fieldIndex );
        // A zero or negative width removes the key instead of storing it. Example:
        // setFieldWidth(2, 80) stores "80" under prefix + "FieldWidth.2", while setFieldWidth(2,
        // 0) removes that key.
        if( width <= 0 )
        {
            getJDBCModel().setCustomProperty( key, null );
        }
        else
        {
            getJDBCModel().setCustomProperty( key, Integer.toString( width ) );
        }
    }
    
    private String getTableLocationKey( TableReference table )
    {
        assert table != null;
        
        String tableName;
        // A non-empty alias wins; otherwise the table name is used. Two references to the same
        // table with different aliases therefore keep separate locations.
        if ( table.getAlias() != null && table.getAlias().length() > 0 )
        {
            tableName = table.getAlias();
        }
        else
        {
            tableName = table.getName();
        }
        // Example: a reference with alias "o" maps to prefix + "TableLocation.o"; without an alias
        // it maps to prefix plus the table name.
        return getCustomPropertyPrefix() + TABLE_LOCATION_KEY + tableName;
    }
    
    /**
     * Reads values in the x, y, width, height order that rectToString writes. Fewer than four
     * tokens or a non-numeric token raises an exception, which yields null. Tokens after the
     * fourth are ignored.
     */
    private Rectangle rectFromString( String value )
    {
        Rectangle rect = null;
        try
        {
            final String delims = ",";
            StringTokenizer tokens = new StringTokenizer( value, delims );
            int x = Integer.parseInt( tokens.nextToken() );
            int y = Integer.parseInt( tokens.nextToken() );
            int width = Integer.parseInt( tokens.nextToken() );
            int height = Integer.parseInt( tokens.nextToken() );
            rect = new Rectangle( x, y, width, height );
        }
        catch ( Exception e )
        {
            rect = null;
        }
        return rect;
    }
    
    /**
     * Writes the four fields separated by commas with no spaces, which is the exact form
     * rectFromString tokenizes.
     */
    private String rectToString( Rectangle rect )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( rect.x ).append( "," );
        sb.append( rect.y ).append( "," );
        sb.append( rect.width ).append( "," );
        sb.append( rect.height );
        return sb.toString();
    }

    
    //
    //  QueryEditor overrides
    //
    
    protected DesignPanel createDesignPanel()
    {
        // getSelectDesignPanel casts the base class's panel to SelectDesignPanel, and that cast
        // holds only because this factory returns one.
        return new SelectDesignPanel( this );
    }
    
    protected void init()
    {
        super.init();
        // The listener is registered before the deferred table dialog can run, so tables picked in
        // that first dialog also get automatic joins.
        getJDBCModel().addChangeListener( m_queryDefListener );
        // Only a designer-built query (not custom SQL) with no tables opens the table picker.
        // invokeLater queues the picker on the event thread, so it runs after init and the current
        // event have returned.
        if ( !getJDBCModel().isCustomSQL() && getJDBCModel().getTables().size() == 0 )
        {
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    showTableDlg();
                }
            } );
        }
    }

    protected void cleanup()
    {
        // After removal, tables added to the model no longer trigger addAutomaticJoins through
        // this editor.
        getJDBCModel().removeChangeListener( m_queryDefListener );
        super.cleanup();
    }
    
    protected void createCommandListener( com.f1j.swing.tools.CommandListener listener )
    {
        // The incoming listener becomes the parent of the nested CommandListener. Ids that
        // _onCommand reports as not handled are left to the parent.
        CommandListener commandListener = new CommandListener( listener );
        super.createCommandListener( commandListener );
    }
    
    
    private void showTableDlg()
    {
        // Catalog support reported by the dialog model is passed to the dialog constructor. Tables
        // chosen in the dialog reach the model through the controller rather than through this
        // method.
        ShowSchemaObjsDlgModel showTablesDlgModel = new ShowTablesDlgModelImpl( getJDBCModel() );
        ShowTablesDlgController controller = new ShowTablesDlgController( showTablesDlgModel );
        ShowTablesDlg dlg = new ShowTablesDlg( this, getGroup(), controller, showTablesDlgModel.supportsCatalogs() );
        dlg.show();
    }

    private void showReplaceTableDlg()
    {
        // Nothing happens if no table is selected, if the dialog is canceled, or if no replacement
        // table was chosen.
        TableReference oldTable = getSelectedTable();
        if ( oldTable != null )
        {
            ReplaceTableDlgModelImpl replaceTableDlgModel = new ReplaceTableDlgModelImpl( getJDBCModel() );
            ReplaceTableDlgController controller = new ReplaceTableDlgController( replaceTableDlgModel );
            ReplaceTableDlg dlg = new ReplaceTableDlg( this, getGroup(), controller, replaceTableDlgModel.supportsCatalogs() );
            dlg.show();
            if ( !dlg.wasCanceled() )
            {
                TableInfo newTableInfo = dlg.getSelectTableInfo();
                if ( newTableInfo != null )
                {
                    // The old location is saved and cleared while the model swaps the table. It is
                    // then written back under the key computed from oldTable after the update.
                    Rectangle location = getTableLocation( oldTable );
                    setTableLocation( oldTable, null );                                       // So that the new frame is not added with the old location
                    getJDBCModel().updateTable( oldTable, newTableInfo );
                    setTableLocation( oldTable, location );
                }
            }
        }
    }

    private void showReorderFieldsDlg()
    {
        ReorderFieldsDlg dlg = new ReorderFieldsDlg( this );
        dlg.show();
    }

    private SelectDesignPanel getSelectDesignPanel()
    {
        // The cast is valid given createDesignPanel above.
        return (SelectDesignPanel)getDesignPanel();
    }

    private TableReference getSelectedTable()
    {
        // These selection getters delegate to the design panel. Each command case checks their
        // result for null, which means nothing is selected.
        return getSelectDesignPanel().getSelectedTable();
    }
    
    private TableFrame getSelectedTableFrame()
    {
        return getSelectDesignPanel().getSelectedTableFrame();
    }
    
    private JoinCondition getSelectedJoinCondition()
    {
        return getSelectDesignPanel().getSelectedJoinCondition();
    }
    
    private QueryField getSelectedField()
    {
        return getSelectDesignPanel().getSelectedField();
    }
    
    private void addAutomaticJoins( TableReference newTable )
    {
        // Runs from QueryDefListener.tableAdded unless the user preference suppresses automatic
        // joins. A column of the new table is joined to a column of an existing table when the
        // names are equal (case-sensitive), the SQL types are equal, and at least one side is a
        // primary key. Example: adding ORDERS with CUSTOMER_ID, when CUSTOMERS has a primary key
        // CUSTOMER_ID of the same type, adds one join.
        if ( !DataExplorerPreferences.getPreferences().isSuppressAutoJoin() )
        {
            // Look for matching column names.
            for ( TableReference oldTable : getJDBCModel().getTables() )
            {
                // The identity check skips the new table itself when getTables already lists it.
                if ( oldTable != newTable )
                {
                    for ( ColumnReference oldCol : oldTable.getColumns() )
                    {
                        ColumnReference newCol = findColumn( newTable, oldCol.getName() );
                        if ( newCol != null && oldCol.getSQLType() == newCol.getSQLType()
                                && ( oldCol.isPrimaryKey() || newCol.isPrimaryKey() ) )
                        {
                            try
                            {
                                // If the model rejects a join, the stack trace is printed only
                                // when assertions are enabled, because the call sits inside
                                // assert. The remaining columns are still tried.
                                getJDBCModel().addJoinCondition( oldCol, newCol );
                            }
                            catch ( BadJoinConditionException e )
                            {
                                assert Debug.printStackTrace( e );
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the first column whose name matches exactly, or null for a null name or when nothing
     * matches.
     */
    private ColumnReference findColumn( TableReference newTable, String name )
    {
        if ( name == null )
        {
            return null;
        }
        for ( ColumnReference col : newTable.getColumns() )
        {
            if ( name.equals( col.getName() ) )
            {
                return col;
            }
        }
        return null;
    }
    
    
    private String getTableSortedKey( TableReference table )
    {
        // Built from getTableID, so two aliases of one table keep separate sort flags.
        return getCustomPropertyPrefix() + TABLE_SORT_KEY + getTableID( table );
    }
    
    private void setTableSorted( TableReference table, boolean isSorted )
    {
        // Only the unsorted state is stored: sorting writes null for the key, and unsorted writes
        // "false". Because isTableSorted reads a missing key as "true", tables default to sorted.
        getJDBCModel().setCustomProperty( getTableSortedKey( table ), ( ( isSorted ) ? null : Boolean.FALSE.toString() ) );
    }
    
    boolean isTableSorted( TableReference table )
    {
        // Boolean.valueOf returns true only for the text "true" in any letter case; any other
        // stored text reads as unsorted.
        return Boolean.valueOf( getJDBCModel().getCustomProperty( getTableSortedKey( table ), Boolean.TRUE.toString() ) );
    }
    
    /**
     * As with the location key, an empty alias falls back to the table name here.
     */
    private String getTableID( TableReference table )
    {
        String id = table.getAlias(); 
        if ( id == null || id.length() == 0 ) 
        {
            id = table.getName();
        }
        return id;
    }
    
    
    /**
     * Pairs _onCommand, which performs actions, with _updateCommandUI, which reports menu state.
     * Both switch on the same command ids, except that a few ids appear in only one of them.
     */
    private class CommandListener extends ChainedCommandListener
    {
        public CommandListener( com.f1j.swing.tools.CommandListener parent )
        {
            super( parent );
        }
        
        public boolean _onCommand( int commandID, int msg, Component comp )
        {
            boolean bHandled = true;
            
            // For every id except 1073741833, closePendingEdits must succeed first; the
            // short-circuit skips that call for that one id. When closePendingEdits fails, the
            // command is still reported as handled, although nothing runs.
            if ( ( commandID == 1073741833 ) || closePendingEdits() )
            {
                switch ( commandID )
                {
                    case 1073741833:
                    {
                        bHandled = false;      // Let the class further up perform its functionality
                        break;
                    }
                    
                    case 1073741824:
                    {
                        showTableDlg();
                        break;
                    }
                    
                    case 1073741852:
                    {
                        showReplaceTableDlg();
                        break;
                    }
                    
                    case 1073741825:
                    {
                        showJoinDlg( null );
                        break;
                    }

                    case 1073741848:
                    {
                        // Editing or removing a join acts only on the join selected in the design
                        // panel, and does nothing without one.
                        JoinCondition jc = getSelectedJoinCondition();
                        if ( jc != null )
                        {
                            showJoinDlg( jc );
                        }
                        break;
                    }
                    
                    case 1073741849:
                    {
                        JoinCondition jc = getSelectedJoinCondition();
                        if ( jc != null )
                        {
                            getJDBCModel().removeJoinCondition( jc );
                        }
                        break;
                    }
                    
                    case 1073741829:
                    {
                        TableReference table = getSelectedTable();
                        if ( table != null )
                        {
                            getJDBCModel().removeTable( table );
                        }
                        break;
                    }
                    
                    case 1073741854:
                    {
                        // Each column selected in the selected frame is added as a field, in array
                        // order. No action is taken when no frame is selected.
                        TableFrame frame = getSelectedTableFrame();
                        if ( frame != null )
                        {
                            ColumnReference[] cols = frame.getSelectedColumns();
                            for ( ColumnReference col : cols )
                            {
                                getJDBCModel().addField( col );
                            }
                        }
                        break;
                    }
                    
                    case 1073741846:
                    {
                        QueryField field = getSelectedField();
                        if ( field != null )
                        {
                            getJDBCModel().removeField( field );
                        }
                        break;
                    }
                    
                    case 1073741826:
                    {
                        // Toggles aggregation. _updateCommandUI disables turning it on while a
                        // wildcard field exists.
                        getJDBCModel().setUsingAggregation( !getJDBCModel().isUsingAggregation() );
                        break;
                    }

                    case 1073741827:
                    {
                        showReorderFieldsDlg();
                        break;
                    }
                    
                    case 1073741843:
                    {
                        getJDBCModel().setSuppressTables( !getJDBCModel().isSuppressTables() );
                        break;
                    }
                    
                    case 1073741828:
                    {
                        // The frame's new sort state is also stored, so isTableSorted returns the
                        // same value for this table.
                        TableFrame frame = getSelectedTableFrame();
                        if ( frame != null )
                        {
                            boolean isSorted = !frame.isSorted();
                            frame.setSorted( isSorted );
                            setTableSorted( frame.getTable(), isSorted );
                        }
                        
                        break;
                    }
                    
                    case 1073741851:
                    {
                        TableReference tableRef = getSelectedTable();
                        if ( tableRef != null )
                        {
                            try
                            {
                                // A SQLException while synchronizing is shown to the user as a
                                // message dialog and is not logged.
                                getJDBCModel().synchronizeTable( tableRef );
                            }
                            catch ( SQLException ex )
                            {
                                JOptionPane.showMessageDialog( SelectQueryEditor.this, 
                                        getResources().getString( 1073741897 ) );
                            }
                        }
                        break;
                    }

                    default:
                    {
                        bHandled = false;      // Let the class further up perform its functionality
                        break;
                    }
                }
            }
            else
            {
                bHandled = true;      // Don't let other handlers perform their functionality.
            }
            
            return ( bHandled );
        }
        
        /**
         * Fills in enabled, visible and, where relevant, checked for ids this editor owns and
         * returns true. For any other id it returns false and leaves commandUI unchanged.
         */
        public boolean _updateCommandUI( CommandUI commandUI, Component component )
        {
            switch ( commandUI.m_nID )
            {
                case 1073741824:
                {
                    commandUI.m_bEnabled = isDesignerActive();
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741852:
                {
                    commandUI.m_bEnabled = isDesignerActive() && getSelectedTable() != null;
                    commandUI.m_bVisible = true;
                    break;
                }

                case 1073741844:
                {
                    // This id is disabled and hidden in this editor.
                    commandUI.m_bEnabled = false;
                    commandUI.m_bVisible = false;
                    break;
                }
                
                case 1073741829:
                {
                    commandUI.m_bEnabled = isDesignerActive() && getSelectedTable() != null;
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741825:
                {
                    // A new join needs at least two tables in the query.
                    commandUI.m_bEnabled = isDesignerActive() && getJDBCModel().getTables().size() > 1;
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741848:
                case 1073741849:
                {
                    commandUI.m_bEnabled = isDesignerActive() && getSelectedJoinCondition() != null;
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741854:
                {
                    TableFrame frame = getSelectedTableFrame();
                    commandUI.m_bEnabled = isDesignerActive() && frame != null && frame.getSelectedColumns().length > 0;
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741846:
                {
                    commandUI.m_bEnabled = isDesignerActive() && getSelectedField() != null;
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741826:
                {
                    // Prevent aggregating queries with select *
                    commandUI.m_bEnabled = isDesignerActive() && 
                                           ( !hasWildCard() || getJDBCModel().isUsingAggregation() );
                    commandUI.m_bVisible = true;
                    commandUI.m_bChecked = getJDBCModel().isUsingAggregation();
                    break;
                }

                case 1073741827:
                {
                    // Reordering is offered only when there are at least two fields.
                    commandUI.m_bEnabled = isDesignerActive() && getJDBCModel().getFields().size() > 1;
                    commandUI.m_bVisible = true;
                    break;
                }
                
                case 1073741843:
                {
                    commandUI.m_bEnabled = isDesignerActive();
                    commandUI.m_bVisible = true;
                    commandUI.m_bChecked = getJDBCModel().isSuppressTables();
                    break;
                }
                
                case 1073741828:
                {
                    TableFrame frame = getSelectedTableFrame();
                    commandUI.m_bEnabled = isDesignerActive() && frame != null;
                    commandUI.m_bVisible = true;
                    commandUI.m_bChecked = ( frame != null && frame.isSorted() );
                    break;
                }

                 case 1073741851:
                 {
                     // Enablement depends on the selected frame, while _onCommand acts on
                     // getSelectedTable; both come from the same design panel.
                     TableFrame frame = getSelectedTableFrame();
                     commandUI.m_bEnabled = isDesignerActive() && frame != null;
                     commandUI.m_bVisible = true;
                     break;
                 }
                
                default:
                {
                    return ( false );      // Not a handled command
                }
            }
            
            return ( true );      // A handled command
        }

        private boolean hasWildCard()
        {
            // Stops at the first wildcard field. Returns false when the field list is empty.
            boolean hasWildCard = false;

            for ( QueryField field : getJDBCModel().getFields() )
            {
                if ( field.isWildcard() )
                {
                    hasWildCard = true;
                    break;
                }
            }

            return hasWildCard;
        }
    }    
    
    /**
     * Only tableAdded is overridden; every other change callback keeps the adapter's behavior.
     */
    private class QueryDefListener extends JDBCQueryDefChangeAdapter
    {
        public void tableAdded( TableReference table )
        {
            // Each table the model reports as added goes through the automatic-join check.
            addAutomaticJoins( table );
        }
    }
}
