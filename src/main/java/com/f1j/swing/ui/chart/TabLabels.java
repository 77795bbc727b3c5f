package com.f1j.swing.ui.chart;

import com.f1j.chart.ChartModel;
import com.f1j.chart.DataLabelFormat;
import com.f1j.swing.tools.CheckBox;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.util.RscDialog;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Tab in "Chart Options" or "Format Data Series" dialog.
 */
/* package */ class TabLabels extends TabChartOptionsBase {
    //------------------------------------------------------------------------
    // Member variables
    //------------------------------------------------------------------------

    /** Label display options. */
    private CheckBox m_chkSeriesName;
    private CheckBox m_chkXValue;
    private CheckBox m_chkYValue;
    private CheckBox m_chkPercentage;
    private CheckBox m_chkBubbleSize;
    private CheckBox m_chkDataLabelLines;
    private JComboBox m_cboSeparators;

    /** Flag: XY values? */
    private boolean m_bXYValues;

    //------------------------------------------------------------------------
    // Construction
    //------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param p_dlg             the dialog to which this tab belongs
     * @param p_bChartOptions   whether we are on a Chart Options ("true") or
     *                          a Format Data Series ("false") dialog
     */
    /* package */ TabLabels(TabDialog p_dlg, boolean p_bChartOptions) {
        super(p_dlg, p_bChartOptions
                        ? 1073741898
                        : 1073741899, p_bChartOptions);

        // determine whether this tab relates to a chart with X and Y values
        short sType = getChartModel().getChartType();
        // Chart types 8 and 9 use the X/Y pair of value check boxes; all other types use the other
        // pair.
        m_bXYValues = (sType == 8) ||
            (sType == 9);
    }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * Creates a custom control.
     *
     * @param   p_dlgRc descriptor of the custom control to create
     *
     * @return reference to the JComponent created
     */
    @Override
    public JComponent createCustomControl(RscDialog p_dlgRc) {
        JComponent compRet = null;

        if( p_dlgRc.m_nID == 1073873011 ){
            assert isChartOptionsDlg();
            // This control appears only in the Chart Options variant, as the assertion requires.
            compRet = getChart();
        } else{
            compRet = super.createCustomControl(p_dlgRc);
        }

        return compRet;
    }

    /**
     * Initializes components.
     */
    @Override
    protected void initLayout() {
        super.initLayout();

        // obtain display option components; the X and Y value check boxes
        // depend on whether the chart has X and Y values
        m_chkSeriesName = getCheckBox(1073873002);
        // Both check box pairs exist in the resource. m_bXYValues picks the pair used here, and
        // enableComponents() hides the other one.
        m_chkXValue = m_bXYValues ? getCheckBox(1073873003)
            : getCheckBox(1073873005);
        m_chkYValue = m_bXYValues ? getCheckBox(1073873004)
            : getCheckBox(1073873006);
        m_chkPercentage = getCheckBox(1073872995);
        m_chkBubbleSize = getCheckBox(1073873007);
        m_chkDataLabelLines = getCheckBox(1073873010);
        m_cboSeparators = getJComboBox(1073873009);

        // The box is editable so a custom separator can be typed. updateChartModel() reads the
        // editor text, not the selected index.
        m_cboSeparators.setEditable(true);
    }

    /**
     * Enables/disables components.
     */
    @Override
    protected void enableComponents() {
        ChartModel chartModel = getChartModel();

        // disable the percentage check box if the chart uses axes
        boolean bAxes = chartModel.usesAxes();
        m_chkPercentage.setEnabled(!bAxes);

        // enable the bubble size check box if the chart uses size values
        m_chkBubbleSize.setEnabled(chartModel.usesSizeValues());

        // show/hide the data label lines checkbox
        if (!chartModel.usesDataLabelLines())
            m_chkDataLabelLines.setVisible(false);
        else
            m_chkDataLabelLines.setVisible(true);

        // hide the check boxes of the variant that is not used
        if (m_bXYValues) {
            JCheckBox chkX = getJCheckBox(1073873005);
            chkX.setVisible(false);
            JCheckBox chkY = getJCheckBox(1073873006);
            chkY.setVisible(false);
        }
        else {
            JCheckBox chkX = getJCheckBox(1073873003);
            chkX.setVisible(false);
            JCheckBox chkY = getJCheckBox(1073873004);
            chkY.setVisible(false);
        }
    }

    /**
     * Initializes this tab.
     */
    @Override
    public void init() throws Throwable {
        DataLabelFormat labelFmt = getFormat().dataLabel();
        // Only the five type check boxes take state 2 here. The leader-line check box and the
        // separator are handled separately below.
        if (labelFmt.isUndefined(DataLabelFormat.eType)) {

            // type is undefined; set all selections to the undefined state
            m_chkSeriesName.setState(2);
            m_chkXValue.setState(2);
            m_chkYValue.setState(2);
            m_chkPercentage.setState(2);
            m_chkBubbleSize.setState(2);
        }
        else {

            // type is defined; set all selections to the status determined by
            // the data label's type property
            int iType = labelFmt.getType();
            // Type bit mask: 1 series name, 2 X value, 4 Y value, 8 percentage, 0x10 bubble size.
            // updateChartModel() builds the same mask, so series name plus Y value is 5.
            m_chkSeriesName.setSelected((iType & 1) != 0);
            m_chkXValue.setSelected((iType & 2) != 0);
            m_chkYValue.setSelected((iType & 4) != 0);
            m_chkPercentage.setSelected((iType & 8) != 0);
            m_chkBubbleSize.setSelected((iType & 0x10) != 0);
        }

        // leader lines
        m_chkDataLabelLines.setSelected(getChartModel().isDataLabelLinesVisible());

        // separators combo box
        if (labelFmt.isUndefined(DataLabelFormat.eSeparator))
            m_cboSeparators.setSelectedIndex(-1);
        else {
            String strSep = labelFmt.getSeparator();
            int iSel = separator2ComboBox(strSep);
            m_cboSeparators.setSelectedIndex(iSel);
            // A separator not in the list is shown as editor text with no entry selected.
            if (iSel == -1 && strSep != null)
                m_cboSeparators.getEditor().setItem(strSep);
        }
    }

    /**
     * Evaluates the contents of this tab.
     */
    @Override
    public void set() throws Throwable {
        // update the chart model unless this is a "Chart Options" dialog
        if (!isChartOptionsDlg())
            updateChartModel();
    }

    /**
     * Updates the chart model with current settings.
     *
     * @throws Throwable thrown if an error occurrs
     */
    @Override
    /* package */ void updateChartModel() throws Throwable {
        // data label type
        DataLabelFormat labelFmt = getFormat().dataLabel();
        // If at least one box is defined, a full mask is written from the selected states. The
        // type is left undefined only when all five boxes are undefined.
        if (m_chkSeriesName.isDefined() || m_chkXValue.isDefined()
            || m_chkYValue.isDefined() || m_chkPercentage.isDefined()
            || m_chkBubbleSize.isDefined()) {

            int iType = 0;
            if (m_chkSeriesName.isSelected())
                iType |= 1;

            if (m_chkXValue.isSelected())
                iType |= 2;

            if (m_chkYValue.isSelected())
                iType |= 4;

            if (m_chkPercentage.isSelected())
                iType |= 8;

            if (m_chkBubbleSize.isSelected())
                iType |= 0x10;

            labelFmt.setType(iType);
        }
        else
            labelFmt.setUndefined(DataLabelFormat.eType);

        // data label separator
        String strSep = comboBox2Separator((String)m_cboSeparators.getEditor()
            .getItem());
        // An empty editor maps to null, which makes the separator undefined.
        if (strSep != null)
            labelFmt.setSeparator(strSep);
        else
            labelFmt.setUndefined(DataLabelFormat.eSeparator);

        // data label lines
        getChartModel().setDataLabelLinesVisible(
            m_chkDataLabelLines.isSelected());
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    /**
     * Translates a string representing the separator to an index into the
     * separator list in combo box. -1 is returned is the string does not match
     * a combo box entry.
     *
     * @param   p_str   separator
     *
     * @return the index if the string is a known separator, -1 otherwise
     */
    private int separator2ComboBox(String p_str) {
        // switch on string
        int iSep;
        if (p_str != null) {
            // Indices 0 to 4 must follow the order of the combo box entries and of the tokenized
            // list in comboBox2Separator().
            if (p_str.equals(kSpace))
                iSep = 0;
            else if (p_str.equals(kComma))
                iSep = 1;
            else if (p_str.equals(kSemiColon))
                iSep = 2;
            else if (p_str.equals(kPeriod))
                iSep = 3;
            else if (p_str.equals(kNewLine))
                iSep = 4;
            else
                iSep = -1;
        }
        else
            iSep= -1;

        return iSep;
    }

    /**
     * Translates a string representing the separator to a separator string.
     * The function returns the string passed in if it is not listed, null if
     * the string passed is null or empty.
     *
     * @param   p_str   the string to translate
     *
     * @return null if the string passed is null or empty, the corresponding
     *         predefined string if one exists, or the string passed in if none
     *         exists
     */
    private String comboBox2Separator(String p_str) {
        System.out.println(p_str);
        String strSep;
        // Localized display text is translated back to the stored separator, and any other text is
        // stored as typed. For example, typing "|" stores "|".
        if (p_str != null && p_str.length() > 0) {

            String[] strSeps = DialogResourceManager.tokenize(
                getImplString(1073741897));

            // Needs at least five tokens. With fewer, an unmatched string throws
            // ArrayIndexOutOfBoundsException before the fallback is reached.
            if (p_str.equals(strSeps[0]))
                strSep = kSpace;
            else if (p_str.equals(strSeps[1]))
                strSep = kComma;
            else if (p_str.equals(strSeps[2]))
                strSep = kSemiColon;
            else if (p_str.equals(strSeps[3]))
                strSep = kPeriod;
            else if (p_str.equals(strSeps[4]))
                strSep = kNewLine;
            else
                strSep = p_str;
        }
        else
            strSep= null;

        return strSep;
    }

    /** Delimiter constants. */
    private static final String kSpace = " ";
    /**
     * Stored separators carry a trailing space, except the newline.
     */
    private static final String kComma = ", ";
    private static final String kSemiColon = "; ";
    private static final String kPeriod = ". ";
    private static final String kNewLine = "\n";
}
