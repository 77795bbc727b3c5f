/*
 * Provides an abstract Swing editor for a JDBC query definition, letting the user build the query
 * either in a design panel supplied by a subclass or as hand-written SQL text, with a card layout
 * switching between the two pages. createEditor picks a select or stored-procedure subclass and
 * then calls initComponents before init: the first builds the toolbars and pages, the second
 * registers a change listener on the definition and loads it into the design panel. Model changes,
 * page switches and applies all refresh the toolbars, the custom-SQL button and the SQL text
 * through updateUIInfo. A document listener writes typed SQL back into the model, but only while
 * the definition is in custom-SQL mode. _apply saves into an existing JdbcQuery or creates one on
 * the data source, and asks the user how to get metadata when the handler reports that a query run
 * is needed.
 */
package com.f1j.swing.designer.editor.jdbc;

import com.f1j.data.jdbc.querydef.ColumnReference;
import com.f1j.data.jdbc.querydef.EntryPoint;
import com.f1j.data.jdbc.querydef.JDBCQueryDef;
import com.f1j.data.jdbc.querydef.JDBCQueryDefChangeListener;
import com.f1j.data.jdbc.querydef.JDBCQueryDefinitionHandler;
import com.f1j.data.jdbc.querydef.JoinCondition;
import com.f1j.data.jdbc.querydef.ProcedureReference;
import com.f1j.data.jdbc.querydef.QueryField;
import com.f1j.data.jdbc.querydef.TableReference;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.query.QueryRequiredException;
import com.f1j.data.source.JDBC;
import com.f1j.def.Definition;
import com.f1j.stdgui.designer.editor.jdbc.Resources;
import com.f1j.swing.designer.Colors;
import com.f1j.swing.designer.editor.Editor;
import com.f1j.swing.designer.editor.EditorListener;
import com.f1j.swing.tools.ChainedCommandListener;
import com.f1j.swing.tools.CommandUI;
import com.f1j.swing.tools.JToolBar;
import com.f1j.swing.tools.MenuResourceManager;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.ScrollText;
import com.f1j.swing.tools.ToolBarResourceManager;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.RscBase;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class QueryEditor extends Editor<JdbcQuery>
{
    /**
     * Returns null when the definition is neither a select nor a stored-procedure query. The order
     * initComponents then init matters, because init attaches the model to the design panel that
     * initComponents creates.
     */
    public static QueryEditor createEditor( JDBCQueryDef queryDef, JDBC jdbc, 
                                            EditorListener<JdbcQuery> listener, JdbcQuery query )
    {
        QueryEditor editor = null;
        if ( queryDef.isSelectQuery() )
        {
            editor = new SelectQueryEditor( queryDef, listener, jdbc, query );
        }
        else if ( queryDef.isStoredProcQuery() )
        {
            editor = new ProcQueryEditor( queryDef, listener, jdbc, query );
        }

        if ( editor != null )
        {
            editor.initComponents();
            editor.init();
        }

        return editor;
    }

    /**
     * Either datasource or query may be null, but not both (see _apply). A given query is updated
     * in place on apply; without one, apply creates a new query on datasource.
     */
    protected QueryEditor( JDBCQueryDef queryDef, EditorListener<JdbcQuery> listener, JDBC datasource, JdbcQuery query )
    {
        super( queryDef, listener );
        m_source = datasource;
        m_query = query;
        m_menuResourceManager = new MenuResourceManager( getGroup(), getResources());
    }

    public boolean isModified()
    {
        return getModel().isModified();
    }

    /**
     * The resources are looked up by group on every call rather than held in a field.
     */
    public final RscBase getResources()
    {
        return Resources.lockAndGetResources( getGroup());
    }

    @Override
    protected com.obvivio.util.Logger getLogger()
    {
        return s_logger;
    }

    /**
     * These IDs match the apply, reset and close cases in CommandListener._updateCommandUI, so the
     * two places must be changed together.
     */
    @Override
    protected int getApplyCommandResourceID()
    {
        return 1073741834;
    }

    @Override
    protected int getResetCommandResourceID()
    {
        return 1073741833;
    }

    @Override
    protected int getCloseCommandResourceID()
    {
        return 1073741835;
    }

    @Override
    protected int getCloseConfirmResourceID()
    {
        return 1073741885;
    }

    /**
     * Commits the edit. Custom SQL is copied into the model, the definition is saved into m_query
     * or turned into a new query on m_source, and the UI is refreshed. Returns the query, or null
     * when an error message was shown.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    protected JdbcQuery _apply()
    {
        try
        {
            // In custom-SQL mode the text area holds the SQL, so its current text is written into
            // the model before the model is saved.
            if ( getJDBCModel().isCustomSQL())
            {
                getJDBCModel().setCustomSQL( m_sqlText.getText());
            }

            assert m_query != null || m_source != null : "Should have a JDBC or a JdbcQuery";

            // With assertions disabled, having neither a query nor a source makes apply return
            // null without changing anything.
            if ( null == m_query  && null == m_source )
            {
                return null;
            }

            try
            {
                // The first attempt uses ERROR_IF_QUERY_NEEDED, so if getting metadata would need
                // the query to run, a QueryRequiredException hands the choice to the user below.
                if ( null != m_query )
                {
                    m_definitionHandler.saveQuery( m_query, getJDBCModel(), DataQueryImpl.MetaDataMode.ERROR_IF_QUERY_NEEDED );
                }
                else
                {
                    m_query = m_definitionHandler.createQuery( m_source, getJDBCModel(), 
                                                               DataQueryImpl.MetaDataMode.ERROR_IF_QUERY_NEEDED );
                }
            }
            catch ( QueryRequiredException e )
            {
                int option = OptionPane.showConfirmDialog( m_mainPanel, 
                                                           getResources().getString( 1073741903 ),
                                                           getResources().getString( 1073741902 ),
                                                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE );
                // YES selects RUN_QUERY_DIRECTLY; NO, or closing the dialog, selects
                // USE_CACHE_ONLY for the retry.
                boolean runDirectly = ( JOptionPane.YES_OPTION == option );

                // When no query was given, one with the definition's name is looked up in the
                // source's query collection. If it is found, the definition is saved into it
                // instead of creating another query.
                m_query = ( null != m_query ) ? m_query : (JdbcQuery) m_source.getDataQueryCollection().find( getJDBCModel().getName());
                
                if ( null != m_query )
                {
                    m_definitionHandler.saveQuery( m_query, getJDBCModel(), 
                                                   runDirectly ? DataQueryImpl.MetaDataMode.RUN_QUERY_DIRECTLY 
                                                               : DataQueryImpl.MetaDataMode.USE_CACHE_ONLY );
                }
                else
                {
                    m_query = m_definitionHandler.createQuery( m_source, getJDBCModel(), 
                                                     runDirectly ? DataQueryImpl.MetaDataMode.RUN_QUERY_DIRECTLY 
                                                                 : DataQueryImpl.MetaDataMode.USE_CACHE_ONLY );
                }
            }
        }
        catch ( Exception e )
        {
            // An F1Exception with error code 92 is not reported. Control falls through to
            // updateUIInfo and returns whatever m_query holds at that point.
            boolean F1Weirdness = (e instanceof F1Exception ) && ((F1Exception) e).getError() == 92;
            if ( !F1Weirdness )
            {
                assert getLogger().logException( e );
                showErrorMessage( getResources().getString( 1073741901 ) + e.getMessage());
                return null;
            }
        }

        updateUIInfo();

        return m_query;
    }

    /**
     * Returns the definition to show after a reset. That is the model itself when it is
     * unmodified; the model reset in place, keeping its select or procedure kind, when no query
     * exists yet; or a definition reloaded from m_query with the current external parameters and
     * defined names.
     */
    @Override
    protected Definition _reset()
    {
        // an unmodified query def has nothing to reset
        if ( !getJDBCModel().isModified())
        {
            return getJDBCModel();
        }

        JDBCQueryDef result = getJDBCModel();

        if ( null == m_query )
        {
            getJDBCModel().reset( getJDBCModel().isStoredProcQuery());
        }
        else
        {
            try
            {
                result = EntryPoint.getDefinitionHandler()
                    .loadQuery( m_query, getJDBCModel().getExternalParameters(), getJDBCModel().getDefinedNames(), false, false );
            }
            catch ( Exception e )
            {
                // If loading fails, the error is shown and the current, still-modified model is
                // returned.
                showErrorMessage( getResources().getString( 1073741900 ) + e.getMessage());
            }
        }

        return result;
    }

    @Override
    public boolean closePendingEdits()
    {
        return m_designPanel.closePendingEdits();
    }

    /**
     * Wraps the given listener so this editor's own command IDs reach CommandListener, which
     * returns false for any ID it does not handle.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    protected void createCommandListener( com.f1j.swing.tools.CommandListener listener )
    {
        super.createCommandListener( new CommandListener( listener ));
    }

    protected abstract DesignPanel createDesignPanel();

    /**
     * Builds a card layout holding the design panel and an SQL page (an edit button above a
     * monospace text area), each card keyed by its localized title, with a row of left and right
     * toolbars above it. Listeners are attached only after the text area and button exist, and
     * super.initComponents runs last.
     */
    @SuppressWarnings( "unchecked" )
    @Override
    protected void initComponents()
    {
        m_switcherDesignItem = getResources().getString( 1073741904 );
        m_switcherSQLItem = getResources().getString( 1073741905 );

        m_mainPanelLayout = new CardLayout();
        m_mainPanel = new JPanel( m_mainPanelLayout );
        // The top edge is left out, so the toolbar panel's line border is the only line between
        // the toolbars and the page.
        m_mainPanel.setBorder( BorderFactory.createMatteBorder( 0, 1, 1, 1, Colors.borderColor()));

        m_designPanel = createDesignPanel();
        m_designPanel.initComponents();
        m_mainPanel.add( m_designPanel, m_switcherDesignItem );

        Box sqlPanel = new Box( BoxLayout.Y_AXIS );
        sqlPanel.setBackground( Colors.background());
        Box editButtonPanel = new Box( BoxLayout.X_AXIS );
        editButtonPanel.setBackground( Colors.background());
        m_editCustomButton = JComponentSizeHelper.createButtonFixedToPreferredSize( getResources().getString( 1073741906 ));
        editButtonPanel.add( m_editCustomButton );
        editButtonPanel.add( Box.createHorizontalGlue());

        m_sqlText = new ScrollText( "", 20, 20 );
        m_sqlText.setBorder( BorderFactory.createEmptyBorder());
        m_sqlText.setFont( MONOSPACE_FONT );

        sqlPanel.add( editButtonPanel );
        sqlPanel.add( m_sqlText );

        m_mainPanel.add( sqlPanel, m_switcherSQLItem );

        ToolBarResourceManager toolBarLoader = new ToolBarResourceManager( getGroup(), getResources());
        m_leftToolbar = createToolBar( toolBarLoader, 1073741832, ToolBarResourceManager.Alignment.left );
        m_rightToolbar = createToolBar( toolBarLoader, 1073741836, ToolBarResourceManager.Alignment.right );

        // The close button gets a fixed size only when the right toolbar contains it as a
        // JComponent.
        Component closeButton = m_rightToolbar.getComponentById( 1073741835 );
        if ( null != closeButton && closeButton instanceof JComponent )
        {
            JComponentSizeHelper.fixSize( com.f1j.swing.designer.Editor.CLOSE_BUTTON_DIMENSION, (JComponent) closeButton );
        }
        
        Box toolBarPanel = Box.createHorizontalBox();
        toolBarPanel.setBackground( Colors.toolbarBackgroundColor());
        toolBarPanel.setOpaque( true );
        toolBarPanel.setBorder( new LineBorder( Colors.borderColor()));
        toolBarPanel.add( m_leftToolbar );
        toolBarPanel.add( Box.createGlue());
        toolBarPanel.add( m_rightToolbar );

        add( toolBarPanel );
        add( m_mainPanel );

        m_sqlText.addDocumentListener( m_customSQLListener );
        m_editCustomButton.addActionListener( new CustomSQLButtonListener());

        // A definition already in custom-SQL mode opens on the SQL card. Otherwise CardLayout
        // shows the first card added, which is the design panel.
        if ( getJDBCModel().isCustomSQL())
        {
            switchToSQL();
        }

        super.initComponents();
    }

    @Override
    protected void init()
    {
        super.init();
        // This listener is removed again in cleanup. The design panel must receive the model
        // before updateUIInfo reads it.
        getJDBCModel().addChangeListener( m_queryDefListener );

        m_designPanel.init( getJDBCModel());

        updateUIInfo();
    }

    @Override
    protected void cleanup()
    {
        getJDBCModel().removeChangeListener( m_queryDefListener );
        m_designPanel.cleanup();
        super.cleanup();
    }

    /**
     * Brings the controls in line with the model. The edit button is enabled only when the
     * definition is not custom SQL and not a data-set cache query, and the text area is editable
     * only in custom-SQL mode.
     */
    void updateUIInfo()
    {
        m_leftToolbar.updateUIInfo();
        m_rightToolbar.updateUIInfo();

        boolean editCustomSQL = getJDBCModel().isCustomSQL();

        m_editCustomButton.setEnabled( !editCustomSQL && !getJDBCModel().isDataSetCacheQuery());
        m_sqlText.setEditable( editCustomSQL );

        // If the model notifies while the document listener is writing typed text, this refresh
        // runs inside that document event. Swing does not allow a document to be changed during
        // its own notification, so the text is left as the user typed it.
        if ( !m_customSQLListener.isInEvent())
        {
            // setCustomSQLText suppresses the listener, so regenerated SQL is never stored back as
            // custom SQL.
            setCustomSQLText( getJDBCModel().getSQLText( getGroup()));
        }
    }

    /**
     * The design page counts as active when its card is visible, since CardLayout hides every
     * other card.
     */
    protected boolean isDesignerActive()
    {
        return m_designPanel.isVisible();
    }

    /**
     * Nothing is shown when the manager returns no menu for menuID.
     */
    protected void showPopupMenu( Component component, int x, int y, int menuID, int textID )
    {
        JPopupMenu popupMenu = m_menuResourceManager.createPopupMenu( getCommandListener(), menuID, textID );
        if ( popupMenu != null )
        {
            popupMenu.show( component, x, y );
        }
    }

    protected void showErrorMessage( String message )
    {
        JOptionPane.showMessageDialog( this, message, getResources().getString( 1073741886 ),
                JOptionPane.ERROR_MESSAGE );
    }

    String getCustomPropertyPrefix()
    {
        return "F1QueryEditor.";
    }

    /**
     * The design panel is rebuilt from the model each time, because the model may have been reset
     * or edited while the SQL page was showing.
     */
    private void switchToDesign()
    {
        m_designPanel.cleanup();
        m_designPanel.init( getJDBCModel());
        m_mainPanelLayout.show( m_mainPanel, m_switcherDesignItem );
    }

    private void switchToSQL()
    {
        m_mainPanelLayout.show( m_mainPanel, m_switcherSQLItem );
    }

    /**
     * Every caller relies on the model being a JDBCQueryDef; with assertions disabled, any other
     * model fails at the cast.
     */
    protected JDBCQueryDef getJDBCModel()
    {
        assert getModel() instanceof JDBCQueryDef;
        return (JDBCQueryDef) getModel();
    }

    protected DesignPanel getDesignPanel()
    {
        return m_designPanel;
    }
    
    public void handleError(String message)
    {
        showErrorMessage(message);    
    }

    private final MenuResourceManager m_menuResourceManager;

    private final JDBCQueryDefinitionHandler m_definitionHandler = EntryPoint.getDefinitionHandler();

    /**
     * Used to create a query while m_query is null. After the first successful apply, m_query
     * holds the created query, and later applies save into it.
     */
    private JDBC m_source;
    private JdbcQuery m_query;

    private final EditorQueryDefListener m_queryDefListener = new EditorQueryDefListener();
    private final CustomSQLDocumentListener m_customSQLListener = new CustomSQLDocumentListener();

    private JToolBar m_leftToolbar;
    private JToolBar m_rightToolbar;
    private JPanel m_mainPanel;
    private CardLayout m_mainPanelLayout;
    private String m_switcherSQLItem;
    private String m_switcherDesignItem;
    private ScrollText m_sqlText;
    private JButton m_editCustomButton;
    private DesignPanel m_designPanel;

    private static final com.obvivio.util.Logger s_logger = new Logger();

    /**
     * Field initializers run during construction, before createEditor calls initComponents, so the
     * font is ready when the SQL text area is built.
     */
    private final Font MONOSPACE_FONT = new Font( Locale.getFixedCharWidthFont( getGroup().getUILocale()), Font.PLAIN, 12 );

    /**
     * Handles this editor's command IDs. _onCommand returns true when it handled the command, and
     * _updateCommandUI returns true when it set the state.
     */
    private class CommandListener extends ChainedCommandListener
    {
        public CommandListener( com.f1j.swing.tools.CommandListener parentCommandListener )
        {
            super( parentCommandListener );
        }

        @Override
        public boolean _onCommand( int id, int parameter, Component commandChain )
        {
            boolean result = true;

            switch ( id )
            {
            case 1073741837:
                try
                {
                    // A failed synchronize shows an error, but the command still counts as
                    // handled.
                    getJDBCModel().synchronize();
                }
                catch ( SQLException e )
                {
                    showErrorMessage( getResources().getString( 1073741897 ));
                }
                break;
            // Going back to the design page from custom SQL throws away the hand-written SQL. The
            // user must confirm with OK, which resets the model while keeping its select or
            // procedure kind; Cancel stays on the SQL page.
            case 1073741838:
                if ( !isDesignerActive())
                {
                    if ( getJDBCModel().isCustomSQL())
                    {
                        Toolkit.getDefaultToolkit().beep();
                        int option = OptionPane.showConfirmDialog( QueryEditor.this, getResources().getString( 1073741894 ),
                                getApplicationName(), JOptionPane.OK_CANCEL_OPTION );
                        if ( option == JOptionPane.OK_OPTION )
                        {
                            getJDBCModel().reset( getJDBCModel().isStoredProcQuery());
                            switchToDesign();
                        }
                    }
                    else
                    {
                        switchToDesign();
                    }
                }

                updateUIInfo();

                break;
            // Switching to the SQL page does not change the mode. The text stays read-only until
            // the edit button turns on custom SQL.
            case 1073741839:
                if ( isDesignerActive())
                {
                    switchToSQL();
                }

                updateUIInfo();

                break;
            case 1073741840:
                showOptionsDialog();
                break;
            default:
                result = false;
            }

            return result;
        }

        /**
         * Synchronize is enabled only on the design page. The two page commands are checked by
         * which card is visible. Apply and reset are enabled only while the model is modified, and
         * the remaining listed IDs are always visible and enabled.
         */
        @Override
        public boolean _updateCommandUI( CommandUI info, Component commandChain )
        {
            boolean result = true;
            switch ( info.m_nID )
            {
            case 1073741837:
                info.m_bEnabled = isDesignerActive();
                info.m_bVisible = true;
                break;
            case 1073741838:
                info.m_bVisible = true;
                info.m_bEnabled = true;
                info.m_bChecked = isDesignerActive();
                break;
            case 1073741839:
                info.m_bVisible = true;
                info.m_bEnabled = true;
                info.m_bChecked = !isDesignerActive();
                break;
            case 1073741834:
            case 1073741833:
                info.m_bVisible = true;
                info.m_bEnabled = getJDBCModel().isModified();
                break;
            case 1073741830:
            case 1073741832:
            case 1073741836:
            case 1073741840:
            case 1073741835:
                info.m_bVisible = true;
                info.m_bEnabled = true;
                break;
            default:
                result = false;
            }
            return result;
        }
    }

    /**
     * While in custom-SQL mode, writes the text area's contents into the model after every insert
     * or removal. changedUpdate reports only attribute changes, so it copies nothing. m_suppressed
     * blocks writes during programmatic setText, and m_inEvent tells updateUIInfo that a model
     * change came from typing.
     */
    private class CustomSQLDocumentListener implements DocumentListener
    {
        @Override
        public void changedUpdate( DocumentEvent e )
        {
            assert !m_inEvent;
        }

        @Override
        public void insertUpdate( DocumentEvent e )
        {
            assert !m_inEvent;
            update();
        }

        @Override
        public void removeUpdate( DocumentEvent e )
        {
            assert !m_inEvent;
            update();
        }

        private void update()
        {
            m_inEvent = true;
            if ( !m_suppressed && getJDBCModel().isCustomSQL())
            {
                getJDBCModel().setCustomSQL( m_sqlText.getText());
            }
            m_inEvent = false;
        }

        public void setSuppressed( boolean suppressed )
        {
            m_suppressed = suppressed;
        }

        public boolean isInEvent()
        {
            return m_inEvent;
        }

        private boolean m_suppressed = false;
        private boolean m_inEvent = false;
    }

    /**
     * Turning on custom SQL beeps and asks for OK or Cancel. On OK, the SQL currently shown
     * becomes the custom SQL, so hand editing starts from the displayed statement.
     */
    private class CustomSQLButtonListener implements ActionListener
    {
        public void actionPerformed( ActionEvent e )
        {
            if ( !getJDBCModel().isCustomSQL())
            {
                Toolkit.getDefaultToolkit().beep();
                int option = OptionPane.showConfirmDialog( QueryEditor.this, getResources().getString( 1073741895 ),
                        getApplicationName(), JOptionPane.OK_CANCEL_OPTION );

                if ( option == JOptionPane.OK_OPTION )
                {
                    getJDBCModel().setCustomSQL( m_sqlText.getText());
                }
            }
        }
    }

    /**
     * Only queryModified changes the UI. Every other notification only logs inside an assert, so
     * it does nothing when assertions are disabled.
     */
    private class EditorQueryDefListener implements JDBCQueryDefChangeListener
    {
        public void queryModified()
        {
            updateUIInfo();
            assert getLogger().fine( "queryModified" );
        }

        public void tableAdded( TableReference tableReference )
        {
            assert getLogger().fine( "tableAdded: " + tableReference );
        }

        public void tableRemoved( TableReference tableReference )
        {
            assert getLogger().fine( "tableRemoved: " + tableReference );
        }

        public void tableUpdated( TableReference tableReference )
        {
            assert getLogger().fine( "tableUpdated: " + tableReference );
        }

        public void columnUpdated( ColumnReference columnReference )
        {
            assert getLogger().fine( "columnUpdated: " + columnReference );
        }

        public void joinConditionAdded( JoinCondition joinCondition )
        {
            assert getLogger().fine( "joinConditionAdded: " + joinCondition );
        }

        public void joinConditionRemoved( JoinCondition joinCondition )
        {
            assert getLogger().fine( "joinConditionRemoved: " + joinCondition );
        }

        public void joinConditionUpdated( JoinCondition joinCondition )
        {
            assert getLogger().fine( "joinConditionUpdated: " + joinCondition );
        }

        public void fieldAdded( QueryField queryField )
        {
            assert getLogger().fine( "fieldAdded: " + queryField );
        }

        public void fieldRemoved( QueryField queryField )
        {
            assert getLogger().fine( "fieldRemoved: " + queryField );
        }

        public void fieldMoved( QueryField queryField )
        {
            assert getLogger().fine( "fieldMoved: " + queryField );
        }

        public void fieldUpdated( QueryField queryField )
        {
            assert getLogger().fine( "fieldUpdated: " + queryField );
        }

        public void tableSynchronized( TableReference tableReference )
        {
            assert getLogger().fine( "tableSynchronized: " + tableReference );
        }
        
        public void procedureSynchronized(ProcedureReference procRef)
        {
            assert getLogger().fine( "procedureSynchronized: " + procRef );
        }
        
    }

    /**
     * A 2-pixel strut is inserted at index 0 to pad the toolbar's leading edge. A null result from
     * the loader is returned unchanged.
     */
    private JToolBar createToolBar( ToolBarResourceManager toolBarLoader, int resourceID, ToolBarResourceManager.Alignment alignment )
    {
        JToolBar toolbar = toolBarLoader.createToolBar( getCommandListener(), resourceID, false, false, true, alignment );
        if ( toolbar != null )
        {
            toolbar.add( Box.createHorizontalStrut( 2 ), 0 );
        }
        return toolbar;
    }

    private void showOptionsDialog()
    {
        OptionsDlg optionsDialog = new OptionsDlg( this, getGroup(), getJDBCModel());
        optionsDialog.show();
    }
    
    /**
     * Returns true when the JDBC metadata call throws SQLException, so callers then treat the
     * database as supporting schemas.
     */
    protected boolean safeSupportsSchemas()
        {
            boolean retVal = true;
            try
            {
                retVal = getJDBCModel().getJDBCInfo().supportsSchemas();
            }
            catch ( SQLException e )
            {
                assert Debug.printStackTrace( e );
                //just return true
            }
            return retVal;
        }

    /**
     * setText fires document events, and suppressing the listener around it keeps generated SQL
     * from being written back into the model as custom SQL.
     */
    private void setCustomSQLText( String sqlText )
    {
        m_customSQLListener.setSuppressed( true );
        m_sqlText.setText( sqlText );
        m_customSQLListener.setSuppressed( false );
    }
}
