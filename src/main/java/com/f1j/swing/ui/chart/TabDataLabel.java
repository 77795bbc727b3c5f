package com.f1j.swing.ui.chart;

import com.f1j.chart.DataLabelFormat;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.ScrollList;
import com.f1j.swing.tools.ScrollText;
import com.f1j.swing.tools.TitlePanel;
import com.f1j.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;

/**
 * Tab in "Format Data Label" dialog.
 */
/* package */ class TabDataLabel extends Tab {
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Position list. */
    private ScrollList<String> m_lstPosition;
    private TitlePanel m_lblPosition;

    /** Check box and text area for the data label text. */
    private JCheckBox m_chkAutoText;
    private ScrollText m_txtText;
    private TitlePanel m_frmText;

    /* Position list entries. */
    private String[] m_strPositions;

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_jdlg parent dialog
     */
    /* package */ TabDataLabel(TabDialog p_jdlg) {
        super(p_jdlg, 1073741881);
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * Invoked when an action occurs.
     *
     * @param p_ae action event
     */
    @Override
    public void actionPerformed(ActionEvent p_ae) {
        // update enabled/disabled state of components
        enableComponents();

        super.actionPerformed(p_ae);
    }

    /**
     * Initializes components.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        // obtain value selection components
        m_lstPosition = getScrollList(String.class, 1073872986);
        m_lblPosition = getTitlePanel(1073872985);
        m_chkAutoText = getJCheckBox(1073872987);
        m_txtText = getScrollText(1073872988);
        m_frmText = getTitlePanel(1073872934);

        // Each entry's index must equal the position value it stands for, because init() indexes
        // this array by position value and set() turns the index of the chosen entry back into the
        // value. For example, entry 3 is the text for position 3.
        m_strPositions = DialogResourceManager.tokenize(getImplString(1073741882));
    }

    /**
     * Enables/disables components
     */
    @Override
    protected void enableComponents() {

        // the text controls are enabled only if the selection is a data label instance
        boolean bDataLabel = getChartModel().getSelection().getType() == 12;

        // determine if there is a choice between several label positions
        boolean bMulti = m_lstPosition.getItemCount() > 1;

        // The whole text frame follows the selection type. Inside it, the text area is disabled
        // while automatic text is checked, so typed text is only editable when it will be used.
        enablePanel(m_frmText, bDataLabel);
        if (bDataLabel) {
            m_txtText.setEnabled(!m_chkAutoText.isSelected());
        }
        // With one position or fewer there is no choice, so the label and the list are disabled.
        enableControls(m_lblPosition, m_lstPosition, bMulti );
    }

    /**
     * Initializes this tab.
     */
    @Override
    public void init() throws Throwable {

        // Text state comes from the chart model, not from the format copy used for the position.
        m_chkAutoText.setSelected(getChartModel().isDataLabelAutomaticText());
        m_txtText.setText(getChartModel().getDataLabelText());

        // retrieve possible positions from ChartModel
        short[] iPositions = getAvailablePositions();

        // add possible positions to position list
        Vector vecPositions = new Vector(iPositions.length+1);
        // Each available position value is used as an index into m_strPositions. Every value
        // returned by getAvailablePositions() must therefore be lower than the number of tokenized
        // entries.
        for( short ii = 0; ii < iPositions.length; ii++ )
            vecPositions.addElement( m_strPositions[iPositions[ii]] );
        m_lstPosition.setItems( vecPositions );

        // adjust the length of the list
        m_lstPosition.getList().setVisibleRowCount( m_lstPosition.getItemCount() );

        // set the existing data label position
        DataLabelFormat labelFmt = getFormat().dataLabel();
        // An undefined position leaves the list without a selection, and set() then leaves the
        // position unchanged.
        if (!labelFmt.isUndefined(DataLabelFormat.ePosition))
            m_lstPosition.setSelectedItem( m_strPositions[labelFmt.getPosition().getValue()] );
    }

    /**
     * Evaluates the contents of this tab.
     */
    @Override
    public void set() throws Throwable {
        // update the chart model
        getChartModel().setDataLabelText(m_txtText.getText(), m_chkAutoText.isSelected());

        // determine the selected data label position
        String strSel = m_lstPosition.getSelectedItem();
        // The label text is already written above, so returning here only skips the position.
        if( strSel == null )
			return;

        // This is a reverse lookup: the index of the first matching string is the position value.
        // If no entry matches, no position is written.
        for( short iSel, ii = 0; ii < m_strPositions.length; ii++ )
        {
            String strPos = m_strPositions[ii];
            if( strSel.equals( strPos ) )
            {
                iSel = ii;
                /* iSel is now the integer value of the
                 * data label position enum constant
                 * selected by the user
                 */

                // set position format
                getFormat().setDataLabelPosition(iSel);
                return;
            }
        }
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    /**
     * Returns an array of available positions.
     *
     * @return SHORT array of available positions
     *
     * @exception F1Exception thrown in case of an error
     */
    private short[] getAvailablePositions() throws F1Exception {
        short[] iPositions;

        // Every branch leaves slot 0 free for position 0, which is filled after the switch. For
        // example, the non-3D default branch yields {0, 3, 5, 6, 7, 8}, and every 3D branch yields
        // {0}.
        switch (getChartModel().getSeriesType()) {
            case 0:
            case 4:
                if (is3D())
                    iPositions = new short[1];
                else {
                    iPositions = new short[5];
                    iPositions[1] = 1;
                    iPositions[2] = 2;
                    iPositions[3] = 3;
                    iPositions[4] = 4;
                }
                break;
            case 6:
                iPositions = new short[4];
                iPositions[1] = 1;
                iPositions[2] = 2;
                iPositions[3] = 3;
                break;
            case 2:
            case 3:
            case 7:
            case 11:
            case 12:
            case 13:
                // These series types offer only position 0, whether or not the chart is 3D.
                iPositions = new short[1];
                break;
            default:
                if (is3D())
                    iPositions = new short[1];
                else {
                    iPositions = new short[6];
                    iPositions[1] = 3;
                    iPositions[2] = 5;
                    iPositions[3] = 6;
                    iPositions[4] = 7;
                    iPositions[5] = 8;
                }
                break;
        }

        // the first position is always available
        iPositions[0] = 0;

        return iPositions;
    }
}
