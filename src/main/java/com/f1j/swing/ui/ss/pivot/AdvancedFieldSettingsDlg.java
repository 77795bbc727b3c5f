/*
 * Edits the auto-sort and auto-show options of one pivot field's FieldSettings in a modal dialog.
 * initLayout looks up the controls by resource ID, init copies the settings into them and fills
 * the two field combo boxes, and the radio-button handlers enable or disable the dependent
 * controls as the user clicks. set writes every control back into the same FieldSettings object
 * and, if the dialog was opened for a Field, hands the settings back to that field.
 */
package com.f1j.swing.ui.ss.pivot;

import com.f1j.ss.pivot.Field;
import com.f1j.ss.pivot.FieldSettings;
import com.f1j.stdgui.ui.ss.pivot.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberWheel;
import com.f1j.swing.tools.TitlePanel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AdvancedFieldSettingsDlg extends Dialog
{
    /**
     * Opens in sort-and-top-ten mode for the field's current settings and keeps the field so set
     * can push the edited settings back to it. The assignment must follow the this(...) call,
     * because the other constructor sets m_field to null.
     */
    public AdvancedFieldSettingsDlg( JBook jbook, Field field )
    {
        this( jbook, field.getFieldSettings(), true );
        m_field = field;
    }
    
    /**
     * Edits a FieldSettings object directly, with no owning Field. When isSortAndTopTenOnly is
     * false, init hides the field-name panel as well as the page-field frame.
     */
    public AdvancedFieldSettingsDlg( JBook jbook,
                                     FieldSettings fieldSettings,
                                     boolean      isSortAndTopTenOnly )
    {
        super( jbook, true, 1073741872 );
        // The assertion only runs with assertions enabled; with them off, a null settings object
        // surfaces later as a NullPointerException in init.
        assert fieldSettings != null;
        
        m_fieldSettings    = fieldSettings;
        m_isSortAndTopTenOnly = isSortAndTopTenOnly;
        m_field = null;
    }
    
    @Override
    protected void initLayout()
    {
        super.initLayout();
        // Each control is fetched by its resource ID after the base layout has been built. init,
        // set and the handlers all use these fields, so initLayout must have run before any of
        // them.
        m_pnlField           = getJPanel( 1073872965 );
        m_lblField           = getLabel( 1073872967 );
        m_frmPageField       = getTitlePanel( 1073872968 );
        m_rdoRetrieve        = getJRadioButton( 1073872969 );
        m_rdoQuery           = getJRadioButton( 1073872970 );
        m_cbxDisablePivot    = getJCheckBox( 1073872971 );
        m_rdoAutoSortManual  = getJRadioButton( 1073872974 );
        m_rdoAutoSortAscending = getJRadioButton( 1073872975 );
        m_rdoAutoSortDescending = getJRadioButton( 1073872976 );
        m_rdoAutoSortDataSrcOrder = getJRadioButton( 1073872977 );
        m_cboAutoSortField   = getJComboBox( 1073872979 );
        m_rdoAutoShowOff     = getJRadioButton( 1073872981 );
        m_rdoAutoShowOn      = getJRadioButton( 1073872982 );
        m_cboAutoShow        = getJComboBox( 1073872985 );
        m_nbwAutoShow        = getNumberWheel( 1073872986 );
        m_cboAutoShowField   = getJComboBox( 1073872988 );
    }

    @Override
    public void init()
    {
        // In sort-and-top-ten mode the title comes from a resource string and the label shows the
        // settings' name. In both modes the page-field frame stays hidden.
        if( m_isSortAndTopTenOnly )
        {
            setTitle( Resources.getResources(getGroup()).getString( 1073741871 ) );
            m_lblField.setText( m_fieldSettings.getName() );
            m_frmPageField.setVisible( false );
        }
        else
        {
            m_pnlField.setVisible( false );
            m_frmPageField.setVisible( false );
        }

        FieldSettings.EAutoSortOption autoSort = m_fieldSettings.getAutoSortOption();
        // Only the button that matches the stored option is selected. The data-source-order button
        // is hidden, so an option other than these three leaves none of the visible sort buttons
        // selected.
        m_rdoAutoSortManual.setSelected( autoSort == FieldSettings.EAutoSortOption.eManual );
        m_rdoAutoSortAscending.setSelected( autoSort == FieldSettings.EAutoSortOption.eAscending );
        m_rdoAutoSortDescending.setSelected( autoSort == FieldSettings.EAutoSortOption.eDescending );
        m_rdoAutoSortDataSrcOrder.setVisible( false );

        boolean autoShowEnabled = m_fieldSettings.isAutoShowEnabled();
        m_rdoAutoShowOff.setSelected( autoShowEnabled == false );
        m_rdoAutoShowOn.setSelected( autoShowEnabled );
        // Index 0 means the settings show top items, and any other index means they do not. This
        // matches the test in set.
        m_cboAutoShow.setSelectedIndex( m_fieldSettings.isAutoShowingTopItems() ? 0 : 1 );
        m_nbwAutoShow.setValue( m_fieldSettings.getAutoShowItemCount() );

        String autoSortField = m_fieldSettings.getAutoSortField();

        String[] sortableDataFieldCaptions = m_fieldSettings.getAutoSortFields();
        // Fills the sort-field combo in the order returned and selects the caption equal to the
        // current sort field. If several captions match, the last one wins. A null or unmatched
        // sort field keeps whatever selection the combo made as items were added.
        for( int i = 0; i < sortableDataFieldCaptions.length; i++ )
        {
            m_cboAutoSortField.addItem( sortableDataFieldCaptions[i] );
            if( sortableDataFieldCaptions[i].equals( autoSortField ) )
                m_cboAutoSortField.setSelectedIndex( i );
        }

        String autoShowField = m_fieldSettings.getAutoShowField();

        String[] page_Fields = m_fieldSettings.getAutoShowFields();
        // Same fill-and-select pass as above, for the auto-show field combo.
        for( int i = 0; i < page_Fields.length; i++ )
        {
            m_cboAutoShowField.addItem( page_Fields[i] );
            if( page_Fields[i].equals( autoShowField ) )
                m_cboAutoShowField.setSelectedIndex( i );
        }
        // The enable states are computed only after both combos are filled, because updateAutoShow
        // disables the whole auto-show group when its field combo is empty.
        updateAutoSort();
        updateAutoShow();
    }

    @Override
    public void actionPerformed( ActionEvent actionEvent )
    {
        Object source = actionEvent.getSource();

        // Only the radio buttons that change which controls are enabled are handled here; every
        // other event source goes to the base class.
        if( source == m_rdoAutoShowOff || source == m_rdoAutoShowOn )
            updateAutoShow();
        else
        if(( source == m_rdoAutoSortManual )||( source == m_rdoAutoSortAscending )||( source == m_rdoAutoSortDescending ))
            updateAutoSort();
        else
            super.actionPerformed( actionEvent );
    }

    @Override
    public void set() throws Throwable
    {
        // Every control is written back whether or not it is enabled. A disabled control still
        // holds the value init loaded, so that value is stored unchanged.
        m_fieldSettings.setAutoShowEnabled( m_rdoAutoShowOn.isSelected() );
        m_fieldSettings.setAutoShowingTopItems( m_cboAutoShow.getSelectedIndex() == 0 );
        m_fieldSettings.setNumAutoShowItems( (int) m_nbwAutoShow.getValue() );
        // When nothing is selected the index is -1, and JComboBox.getItemAt returns null for it,
        // so an empty combo stores a null field.
        m_fieldSettings.setAutoShowField( (String) m_cboAutoShowField.getItemAt( m_cboAutoShowField.getSelectedIndex() ) );
        // The buttons are tested in order, and the first selected one decides the option. If none
        // is selected, the sort option is left as it was.
        if( m_rdoAutoSortManual.isSelected() )
            m_fieldSettings.setAutoSortOption( FieldSettings.EAutoSortOption.eManual );
        else
        if( m_rdoAutoSortAscending.isSelected() )
            m_fieldSettings.setAutoSortOption( FieldSettings.EAutoSortOption.eAscending );
        else
        if( m_rdoAutoSortDescending.isSelected() )
            m_fieldSettings.setAutoSortOption( FieldSettings.EAutoSortOption.eDescending );
        else
        if( m_rdoAutoSortDataSrcOrder.isSelected() )
            m_fieldSettings.setAutoSortOption( FieldSettings.EAutoSortOption.eDataSourceOrder );

        m_fieldSettings.setAutoSortField( (String) m_cboAutoSortField.getItemAt( m_cboAutoSortField.getSelectedIndex() ));
        // Only a dialog opened for a Field pushes the settings back. With the FieldSettings-only
        // constructor, the caller sees the changes in the object it passed in.
        if( m_field != null )
            m_field.setFieldSettings( m_fieldSettings );
    }

    /**
     * With no page fields to choose from, the whole auto-show group is disabled. Otherwise the On
     * and Off buttons are enabled, and the mode combo, count wheel and field combo follow the On
     * button.
     */
    void updateAutoShow()
    {
        int n = m_cboAutoShowField.getItemCount();

        m_rdoAutoShowOff.setEnabled( n > 0 );
        m_rdoAutoShowOn.setEnabled( n > 0 );
        m_cboAutoShow.setEnabled( n > 0 && m_rdoAutoShowOn.isSelected() );
        m_nbwAutoShow.setEnabled( n > 0 && m_rdoAutoShowOn.isSelected() );
        m_cboAutoShowField.setEnabled( n > 0 && m_rdoAutoShowOn.isSelected() );
    }

    /**
     * The sort-field combo is enabled unless Manual is selected.
     */
    void updateAutoSort()
    {
        m_cboAutoSortField.setEnabled(m_rdoAutoSortManual.isSelected() == false);
    }

    /**
     * set edits this settings object in place. m_field is non-null only when the Field constructor
     * was used.
     */
    private final FieldSettings m_fieldSettings;
    private final boolean       m_isSortAndTopTenOnly;
    private Field m_field;

    private JPanel        m_pnlField;
    private Label         m_lblField;
    private TitlePanel    m_frmPageField;
    private JRadioButton  m_rdoRetrieve;
    private JRadioButton  m_rdoQuery;
    private JCheckBox     m_cbxDisablePivot;
    private JRadioButton  m_rdoAutoSortManual;
    private JRadioButton  m_rdoAutoSortAscending;
    private JRadioButton  m_rdoAutoSortDescending;
    private JRadioButton  m_rdoAutoSortDataSrcOrder;
    private JComboBox     m_cboAutoSortField;
    private JRadioButton  m_rdoAutoShowOff;
    private JRadioButton  m_rdoAutoShowOn;
    private JComboBox     m_cboAutoShow;
    private NumberWheel   m_nbwAutoShow;
    private JComboBox     m_cboAutoShowField;
}
