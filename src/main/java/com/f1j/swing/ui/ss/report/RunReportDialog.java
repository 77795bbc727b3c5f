/*
 * Builds a modal-style dialog that shows a report's run-time, view-time and system parameters in
 * three scrollable tabs, plus a checkbox and note about refreshing queries versus using cached
 * data. The constructor reads all labels from the resource group, lays out rows top to bottom in a
 * vertical box, and hands sizing and placement to a size persister. The Model supplies the
 * parameter lists, the cache state and any validation errors. OK checks those errors before hiding
 * the dialog and saving, and Cancel only hides it. The refresh checkbox writes its state back to
 * the model and re-runs the note logic, which picks the note text from the cache state.
 */
package com.f1j.swing.ui.ss.report;

import com.f1j.data.DataCacheStatus;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.designer.LafHelper;
import com.f1j.swing.tools.ComponentNameSetter;
import com.f1j.swing.tools.OptionPane;
import com.f1j.swing.tools.WindowSizePersister;
import com.f1j.swing.tools.donebuttons.CancelCallback;
import com.f1j.swing.tools.donebuttons.OkCallback;
import com.f1j.swing.tools.donebuttons.OkCancelFactory;
import com.f1j.swing.tools.layout.BoxHelper;
import com.f1j.swing.tools.layout.Constants;
import com.f1j.swing.tools.layout.JComponentSizeHelper;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * The "Run Report" dialog.
 */
public class RunReportDialog extends JDialog {
    
    /**
     * Must be assigned before Controls is built, because the Controls constructor reads the
     * parameter lists from it.
     */
    private final Model m_model;
    private final Controls m_controls;
    private final JLabel m_refreshQueriesNote = new JLabel();
    /**
     * The four note texts are chosen among by updateNoteText; the two invalid-values strings below
     * are used only by the OK handler.
     */
    private final String m_strNoteNoCache;
    private final String m_strNoteQueriesNotRun;
    private final String m_strNoteDataSourceChanged;
    private final String m_strNoteDataSetChanged;
    private final String m_invalidValuesDialogTitle;
    private final String m_invalidValuesMessage;

    /**
     * Source of everything the dialog shows and the sink for its results: parameter element lists
     * per tab, cache and refresh state, validation errors, and the save step.
     */
    public interface Model {
        Iterator getRunTimeParameterElements( );
        Iterator getSystemParameterElements( );
        Iterator getViewTimeParameterElements( );
        boolean needToRefreshQueries( );
        void setAlwaysRefresh( boolean refresh );
        void save( );
        DataCacheStatus.CacheStatus getCacheStatus( ) throws F1Exception;
        Iterator getErrors( );
        void invalidateParameterDependants( );
        boolean allowCachingChoice( );
        boolean cacheIsCurrent( );
    }

    
    /**
     * Inner, non-static class so its constructor can reach m_model; its public fields are the
     * dialog's widgets, which are also passed to ComponentNameSetter.
     */
    public class Controls {
        public final JCheckBox m_refreshQueriesCheckBox = new JCheckBox( "<empty>" );
        public final JTabbedPane m_tabbedPane = new JTabbedPane();
        public final ParameterPopulator m_runTimeControl;
        public final ParameterPopulator m_viewTimeControl;
        public final ParameterPopulator m_systemControl;
        
        private Controls( Group propertiesGroup ) {
            m_runTimeControl = new ParameterPopulator( m_model.getRunTimeParameterElements(), propertiesGroup );
            m_viewTimeControl = new ParameterPopulator( m_model.getViewTimeParameterElements(), propertiesGroup );
            m_systemControl = new ParameterPopulator( m_model.getSystemParameterElements(), propertiesGroup );
        }
    }



    /**
     * Wraps a tab's contents in a borderless, transparent scroll pane so the tab background shows
     * through; a scroll arrow moves 30 pixels and a track click moves 90.
     */
    private JComponent scrollTabControl(Component tabControl) {
        JScrollPane result = new JScrollPane(tabControl) ;
        result.setOpaque(false);
        result.getViewport().setOpaque(false);
        result.setBorder(null) ;

        result.getVerticalScrollBar().setBlockIncrement(90) ;
        result.getHorizontalScrollBar().setBlockIncrement(90) ;

        result.getVerticalScrollBar().setUnitIncrement(30) ;
        result.getHorizontalScrollBar().setUnitIncrement(30) ;

        return result ;
    }



    private class Ok implements OkCallback {
        public void oked( ) {
            // Joins all model errors with newlines between them and none at the end, e.g. errors
            // "A" and "B" give "A\nB"; an empty iterator leaves the string empty.
            String errors = "";
            for (Iterator errIter = m_model.getErrors(); errIter.hasNext(); ){
                if ( errors.length() != 0 ) {
                    errors += '\n';
                }
                errors += (String) errIter.next();
            }
            // On any error the dialog stays open and only the message box is shown, so the user
            // can correct values.
            if ( errors.length() != 0 ) {
                String errMsg = m_invalidValuesMessage + '\n' + errors ;
                OptionPane.showMessageDialog(
                    RunReportDialog.this,
                    errMsg,
                    m_invalidValuesDialogTitle,
                    JOptionPane.ERROR_MESSAGE
                   );
            }
            else {
                // Saves only after validation passes, then invalidates dependants only when at
                // least one of the three tabs reports a modified value.
                RunReportDialog.this.setVisible( false );
                m_model.save( );
                if ( m_controls.m_runTimeControl.getModified( )
                        || m_controls.m_viewTimeControl.getModified( )
                        || m_controls.m_systemControl.getModified( ) ) {
                    m_model.invalidateParameterDependants( );
                }
            }
        }
    }



    private class Cancel implements CancelCallback {
        public void cancelled( ) {
            RunReportDialog.this.setVisible( false );
        }
    }



    /**
     * The checkbox is shown only when the model allows a caching choice, and the note only when
     * that choice is allowed and refresh is off. The note text is updated only when refresh is
     * off, with a current cache taking precedence over either reset reason. For example, refresh
     * off, cache not current and status CACHE_RESET_FOR_SOURCE_CHANGE give the data-source-changed
     * note.
     */
    private void updateNoteText( ) throws F1Exception {
        m_controls.m_refreshQueriesCheckBox.setVisible( m_model.allowCachingChoice( ) );
        m_refreshQueriesNote.setVisible( m_model.allowCachingChoice( )
                && m_controls.m_refreshQueriesCheckBox.isSelected( ) == false );
        if (m_controls.m_refreshQueriesCheckBox.isSelected() == false) {	
            DataCacheStatus.CacheStatus cacheStatus = m_model.getCacheStatus( );
            if (m_model.cacheIsCurrent( )) {
                m_refreshQueriesNote.setText( m_strNoteQueriesNotRun );
            }
            else if (cacheStatus == DataCacheStatus.CacheStatus.CACHE_RESET_FOR_QUERY_CHANGE) {
                m_refreshQueriesNote.setText( m_strNoteDataSetChanged );
            }
            else if (cacheStatus == DataCacheStatus.CacheStatus.CACHE_RESET_FOR_SOURCE_CHANGE) {
                m_refreshQueriesNote.setText( m_strNoteDataSourceChanged );
            }
            else {
                m_refreshQueriesNote.setText( m_strNoteNoCache );
            }
        }
    }



    private class RefreshCheckActionListener implements ActionListener {
        public void actionPerformed( ActionEvent e ) {
            // The model is updated first so the note logic sees the new refresh setting. The
            // checked F1Exception is wrapped because actionPerformed cannot declare it.
            m_model.setAlwaysRefresh( m_controls.m_refreshQueriesCheckBox.isSelected() );
            try {
                updateNoteText( );
            }
            catch (F1Exception exc) {
                throw new UndeclaredThrowableException( exc );
            }
        }
    }
    
    

    public RunReportDialog( Model model, Frame parent, Group propertiesGroup ) throws F1Exception {
        super( parent );
        m_model = model;
        // Must follow the m_model assignment, since Controls reads the parameter iterators from
        // the model.
        m_controls = new Controls( propertiesGroup );
        RscBase sr = Resources.lockAndGetResources( propertiesGroup );
        m_strNoteNoCache = sr.getString( 1073742208 );
        m_strNoteQueriesNotRun = sr.getString( 1073742212 );
        m_strNoteDataSourceChanged = sr.getString( 1073742209 );
        m_strNoteDataSetChanged = sr.getString( 1073742210 );
        m_invalidValuesDialogTitle = sr.getString( 1073742213 );
        m_invalidValuesMessage = sr.getString( 1073742214 );
        JLabel runTimeParametersNote = new JLabel( sr.getString( 1073742217 ) );
        JLabel viewTimeParametersNote = new JLabel( sr.getString( 1073742218 ) );
        setTitle(sr.getString( 1073742203 ));
        m_controls.m_refreshQueriesCheckBox.setText(sr.getString( 1073742207 ));
        m_controls.m_refreshQueriesCheckBox.addActionListener( new RefreshCheckActionListener( ) );
        setContentPane(LafHelper.getInstance().createDialogContentPaneWithBoxLayout( BoxLayout.Y_AXIS )) ;

        m_controls.m_tabbedPane.add(sr.getString( 1073742204 ), scrollTabControl(m_controls.m_runTimeControl)) ;
        m_controls.m_tabbedPane.add(sr.getString( 1073742205 ), scrollTabControl(m_controls.m_viewTimeControl)) ;
        m_controls.m_tabbedPane.add(sr.getString( 1073742206 ), scrollTabControl(m_controls.m_systemControl)) ;

        getContentPane().add(m_controls.m_tabbedPane) ;
        getContentPane().add(Box.createVerticalStrut(Constants.getInstance().getSpacing())) ;
        JComponent refreshQueriesRow = BoxHelper.collectHorizontal(new Component[] {
                m_controls.m_refreshQueriesCheckBox,
                null,
        }  ) ;
        JComponentSizeHelper.fixHeightToPreferred(refreshQueriesRow) ;
        getContentPane().add( refreshQueriesRow ) ;
        getContentPane().add(Box.createVerticalStrut(Constants.getInstance().getSpacing())) ;
        // Gives the label a line of text before its row's height is fixed to its preferred size,
        // so the row is measured with text rather than an empty label.
        m_refreshQueriesNote.setText( "                                                                                                                                             " );
        JComponent refreshQueriesNoteRow = BoxHelper.collectHorizontal(new Component[] {
                m_refreshQueriesNote,
                null,
        }  ) ;
        JComponentSizeHelper.fixHeightToPreferred(refreshQueriesNoteRow) ;
        updateNoteText( );
        // setSelected does not fire an ActionEvent, so the listener does not run here; the
        // following updateNoteText call is what syncs the note with the model's initial refresh
        // state.
        m_controls.m_refreshQueriesCheckBox.setSelected( m_model.needToRefreshQueries( ) );
        updateNoteText( );
        getContentPane().add( refreshQueriesNoteRow );
        getContentPane().add(Box.createVerticalStrut(Constants.getInstance().getSpacing())) ;
        JComponent runTimeParametersNoteRow = BoxHelper.collectHorizontal(new Component[] {
                runTimeParametersNote,
                null,
        }  ) ;
        JComponentSizeHelper.fixHeightToPreferred(runTimeParametersNoteRow) ;
        getContentPane().add( runTimeParametersNoteRow );
        getContentPane().add(Box.createVerticalStrut(Constants.getInstance().getSpacing())) ;
        JComponent viewTimeParametersNoteRow = BoxHelper.collectHorizontal(new Component[] {
                viewTimeParametersNote,
                null,
        }  ) ;
        JComponentSizeHelper.fixHeightToPreferred(viewTimeParametersNoteRow) ;
        getContentPane().add( viewTimeParametersNoteRow );
        getContentPane().add(Box.createVerticalStrut(Constants.getInstance().getSpacing())) ;
        // OK and Cancel route to the Ok and Cancel callbacks above; both hide the dialog rather
        // than dispose it.
        getContentPane().add( OkCancelFactory.createRightAligned( this, new Ok( ), new Cancel( ), propertiesGroup, false ) );
        Point location = parent.getLocation( );
        // The default position is the parent's top-left corner shifted 20 pixels right and down,
        // passed to the persister with a default size of 500 by 375.
        location.translate( 20, 20 );
        // Packs after all rows are added, so preferred sizes reflect the final content before the
        // size persister takes over.
        pack( );
        ComponentNameSetter.setAllComponentNames( m_controls );
        WindowSizePersister.manage( getClass().getName( ), this, location, new Dimension( 500, 375 ) );
    }
}
