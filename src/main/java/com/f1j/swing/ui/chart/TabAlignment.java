package com.f1j.swing.ui.chart;

import com.f1j.chart.Format;
import com.f1j.swing.tools.DialogResourceManager;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

/**
 * Tab of the text alignment of a chart element: horizontal and vertical alignment and the
 * orientation, which a check box may leave automatic.
 */
/* package */ class TabAlignment extends Tab {
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Resource ID for the check box label. */
    private final int m_iCheckBoxID;

    /** Check box: automatic orientation. */
    private JCheckBox m_chkAuto;

    /** Radio selections in the order of the groups in the resource. */
    private static final short[] HORIZONTAL = {Format.eHorizontalAlignmentLeft,
        Format.eHorizontalAlignmentCenter, Format.eHorizontalAlignmentRight,
        Format.eHorizontalAlignmentJustify};
    private static final short[] VERTICAL = {Format.eVerticalAlignmentTop,
        Format.eVerticalAlignmentCenter, Format.eVerticalAlignmentBottom,
        Format.eVerticalAlignmentJustify};
    private static final short[] ORIENTATION = {Format.eOrientationNone,
        Format.eOrientationTopToBottom, Format.eOrientationCounterClockwise,
        Format.eOrientationClockwise};

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_dlg         parent dialog
     * @param p_iResourceID resource ID for the check box label
     */
    /* package */ TabAlignment(TabDialog p_dlg, int p_iResourceID) {
        super(p_dlg, 1073741869);

        m_iCheckBoxID = p_iResourceID;
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    protected void initLayout() {
        super.initLayout();

        m_chkAuto = getJCheckBox(1073872916);
        m_chkAuto.setText(getImplString(m_iCheckBoxID));
    }

    @Override
    public void actionPerformed(ActionEvent p_ae) {
        enableComponents();

        super.actionPerformed(p_ae);
    }

    public void init() throws Throwable {
        Format format = getFormat();
        DialogResourceManager resMgr = getResourceManager();

        resMgr.setRadioGroupSelection(1073872906, indexOf(HORIZONTAL, format.getHorizontalAlignment()));
        resMgr.setRadioGroupSelection(1073872911, indexOf(VERTICAL, format.getVerticalAlignment()));

        short sOrientation = format.getOrientation();
        m_chkAuto.setSelected(sOrientation == Format.eOrientationAuto);
        resMgr.setRadioGroupSelection(1073872917, indexOf(ORIENTATION, sOrientation));

        enableComponents();
    }

    public void set() throws Throwable {
        Format format = getFormat();
        DialogResourceManager resMgr = getResourceManager();

        format.setHorizontalAlignment(HORIZONTAL[selection(resMgr, 1073872906)]);
        format.setVerticalAlignment(VERTICAL[selection(resMgr, 1073872911)]);
        format.setOrientation(m_chkAuto.isSelected() ? Format.eOrientationAuto
            : ORIENTATION[selection(resMgr, 1073872917)]);
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    /**
     * The orientation choices are open only while the orientation is not automatic.
     */
    protected void enableComponents() {
        enablePanel(getJPanel(1073872922), !m_chkAuto.isSelected());
    }

    /**
     * The selected radio of a group; the first where none is selected.
     */
    private static int selection(DialogResourceManager resMgr, int id) {
        return Math.max(0, resMgr.getRadioGroupSelection(id));
    }

    /**
     * Index of a value in the choices; the first for a value not among them.
     */
    private static int indexOf(short[] values, short value) {
        for (int i = 0; i < values.length; i++)
            if (values[i] == value)
                return i;
        return 0;
    }
}
