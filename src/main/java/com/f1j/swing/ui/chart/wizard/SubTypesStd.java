/*
 * Lazily builds a grid of mutually exclusive toggle buttons, three to a row, for the subtypes of
 * one main chart type on the standard tab, and turns the chosen button into a complete chart type
 * id. getChartType first maps the main index to a chart type, skipping one type when the tab can't
 * create step charts. That chart type then picks the button count, the image row and the id table.
 * The buttons exist only after the first setVisible(true), so setSelectedIndex and
 * selectFirstAvailable need that call first. The current subtype is held in m_iCurIndex, which
 * starts at -1 and is read by getSubIndex and getWizardType.
 */
package com.f1j.swing.ui.chart.wizard;

import com.f1j.chart.Compatibility;
import com.f1j.chart.Constants;
import com.f1j.swing.common.RscImageFactory;
import com.f1j.swing.tools.GridManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 *  Panel displaying standard subtypes.
 *
 *  @see TabStandard
 */
class SubTypesStd extends JPanel implements Constants, ActionListener {
        /**
         * Index of the chosen subtype button. It is -1 before any button is chosen, and again
         * after setSelectedIndex rejects an index. getWizardType and getSubIndex read it directly.
         */
        private int             m_iCurIndex;
        /**
         * Created once by createSubTypeButtons, and null until the panel is first shown.
         */
        private JToggleButton[] m_btnSubTypes;
        /**
         * Position of this main type in the tab. getChartType may shift it up by one before it is
         * used as a chart type.
         */
        private int             m_mainIndex;
        /**
         * Guards createSubTypeButtons so that the buttons are built only on the first show.
         */
        private boolean         m_bInited;
        private TabStandard     m_tabStandard;
        /**
         * Chart type number of the stock row, whose button count and default choice depend on
         * study-chart support and on the data's series count.
         */
        private static final int    eStock              = 10;
        /**
         * Rows are indexed by getChartType(), not by the main index, and columns by button
         * position. Each row must have at least as many entries as createSubTypeButtons makes
         * buttons for that type. The eStock row has four entries, enough for the study-chart
         * subtypes. Types 11 and 12 share one mapping, so their rows show the same images.
         */
        private static final int [][]   m_rscImageID = new int [][] {
                {1073741942, 1073741943, 1073741944, 1073741945, 1073741946, 1073741947, 1073741948}, 
                {1073741949, 1073741950, 1073741951, 1073741952, 1073741953, 1073741954, 1073741955}, 
                {1073741956, 1073741957, 1073741958, 1073741959, 1073741960, 1073741961}, 
                {1073741962, 1073741963, 1073741964, 1073741965, 1073741966, 1073741967}, 
                {1073741968, 1073741969, 1073741970, 1073741971, 1073741972, 1073741973, 1073741974}, 
                {1073741975, 1073741976}, 
                {1073741977, 1073741978, 1073741979, 1073741980, 1073741981, 1073741982}, 
                {1073741983, 1073741984}, 
                {1073741985, 1073741986, 1073741987}, 
                {1073741988}, 
                {1073741990, 1073741991, 1073741992, 1073741993}, 
                {1073741994, 1073741995, 1073741996}, 
                {1073741994, 1073741995, 1073741996}, 
        };
        
    /**
     *  Constructor for the SubTypesStd object.
     * 
     *  @param tabStandard      Dialog managing the standard types.
     *  @param iMainType        Index of the main chart type this object is managing.
     */
    SubTypesStd(TabStandard tabStandard, int iMainType) {
        super();
        m_tabStandard = tabStandard;
        m_mainIndex = iMainType;
        // -1 marks that no subtype has been chosen yet.
        m_iCurIndex = -1;
    }

    /*
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        // Reads the selection from the buttons rather than from the event source, so every button
        // event leads to the same check.
        int index = getSelectedIndex();
        // Only a real change refreshes the sample, so clicking the already selected button again
        // does no work.
        if (m_iCurIndex != index) {
            m_iCurIndex = index;
            // Lets the owning tab react to the new choice.
            m_tabStandard.updateSample();
        }
    }

    /*
     * @see Component#setVisible(boolean)
     */
    public void setVisible(boolean bVis) {
        // Buttons are built on the first show only, because their count and images depend on the
        // tab's step-chart setting and the model's study-chart support.
        if (bVis && !m_bInited) {
            createSubTypeButtons();
            m_bInited = true;
        }
        // Skips the superclass call when the visibility is unchanged.
        if (isVisible() != bVis) {
            super.setVisible(bVis);
        }
    }

    /**
     *  Gets the Chart Wizard main type managed by this object.
     * 
     *  @return index
     */
    int getMainIndex() {
        return m_mainIndex;
    }

    /**
     *  Gets the selected sub type used in the dialog for this main type.
     *
     *  @return int
     */
    int getSubIndex() {
        return m_iCurIndex;
    }

    /**
     *  Utility used to retrieve the type of a Chart Wizard chart for the
     *  currently selected main and sub type categories.
     * 
     *  @return The complete type id.
     */
    int getWizardType() {
        // Starts with the raw sub index, which is returned as it is when the chart type has no
        // table below, such as any type past 13.
        int result = m_iCurIndex;
        // Each chart type has its own table from button position to type id. For example, chart
        // type 5 with sub index 1 gives 401413, and chart type 3 with sub index 4 gives 8782083.
        // Positions follow the order of the images in m_rscImageID.
        switch (getChartType()) {
            case 0:    
                switch (m_iCurIndex) {
                    case 0:
                        result = 393216;
                        break;
                    case 1:
                        result = 393472;
                        break;
                    case 2:
                        result = 393728;
                        break;
                    case 3:
                        result = 25559040;
                        break;
                    case 4:
                        result = 8782080;
                        break;
                    case 5:
                        result = 8782336;
                        break;
                    case 6:
                        result = 8781824;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 1: 
                switch (m_iCurIndex) {
                    case 0:
                        result = 395265;
                        break;
                    case 1:
                        result = 395521;
                        break;
                    case 2:
                        result = 395777;
                        break;
                    case 3:
                        result = 393217;
                        break;
                    case 4:
                        result = 393473;
                        break;
                    case 5:
                        result = 393729;
                        break;
                    case 6:
                        result = 8783873;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 2:   
                switch (m_iCurIndex) {
                    case 0:
                        result = 394242;
                        break;
                    case 1:
                        result = 394498;
                        break;
                    case 2:
                        result = 394754;
                        break;
                    case 3:
                        result = 8782850;
                        break;
                    case 4:
                        result = 8783106;
                        break;
                    case 5:
                        result = 8783362;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 3:    
                switch (m_iCurIndex) {
                    case 0:
                        result = 393219;
                        break;
                    case 1:
                        result = 393475;
                        break;
                    case 2:
                        result = 393731;
                        break;
                    case 3:
                        result = 8781827;
                        break;
                    case 4:
                        result = 8782083;
                        break;
                    case 5:
                        result = 8782339;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 4:         
                switch (m_iCurIndex) {
                    case 0:
                        result = 393220;
                        break;
                    case 1:
                        result = 393476;
                        break;
                    case 2:
                        result = 393732;
                        break;
                    case 3:
                        result = 25559044;
                        break;
                    case 4:
                        result = 8782084;
                        break;
                    case 5:
                        result = 8782340;
                        break;
                    case 6:
                        result = 8781828;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 5:  
                switch (m_iCurIndex) {
                    case 0:
                        result = 393221;
                        break;
                    case 1:
                        result = 401413;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 6:  
                switch (m_iCurIndex) {
                    case 0:
                        result = 524294;
                        break;
                    case 1:
                        result = 540678;
                        break;
                    case 2:
                        result = 8912902;
                        break;
                    case 3:
                        result = 8929286;
                        break;
                    case 4:
                        result = 67633162;
                        break;
                    case 5:
                        result = 101187594;
                        break;
                    default:
                        assert false;
                }
                break;
                
            case 7:
                switch (m_iCurIndex) {
                    case 0:
                        result = 524295;
                        break;
                    case 1:
                        result = 540679;
                        break;
                    default:
                        assert false;
                }
                break;
            
            case 8:
                switch (m_iCurIndex) {
                    case 0:
                        result = 425992;
                        break;
                    case 1:
                        result = 395272;
                        break;
                    case 2:
                        result = 393224;
                        break;
                    default:
                        assert false;
                }
                break;

            case 9:
                switch (m_iCurIndex) {
                    case 0:
                        result = 393225;
                        break;
                    default:
                        assert false;
                }
                break;

            // Stock subtypes 2 and 3 have buttons only when study charts can be created, since
            // createSubTypeButtons makes just two buttons otherwise.
            case eStock:
                switch (m_iCurIndex) {
                    case 0:
                        result = 1476609;
                        break;
                    case 1:
                        result = 3573761;
                        break;
                    case 2:
                        result = 5670913;
                        break;
                    case 3:
                        result = 7768065;
                        break;
                    default:
                        assert false;
                }
                break;

            // Types 11 and 12 share both this table and their image row, so the same button
            // position gives the same id for either type.
            case 11:
            case 12:
                switch (m_iCurIndex) {
                    case 0:
                        result = 11;
                        break;
                    case 1:
                        result = 2059;
                        break;
                    case 2:
                        result = 12;
                        break;
                    default:
                        assert false;
                }
                break;
                
            // Chart type 13 has no subtype table. With assertions off, the raw sub index is
            // returned.
            case 13:
                assert false;
                break;
            
            default:
                break;
        }
        return result;
    }

    /**
     * Selects the first subtype for the current main type.  This is used when
     * displaying auto mode.
     */
    void selectFirstAvailable() {
        // Every type except stock selects the first button.
        int select = 0;
        switch (getChartType()) {
            case eStock:
                // For stock, the default follows the data source's series count. Three series
                // picks button 0 and four picks button 1. Five picks button 3 when study charts
                // are allowed and button 0 otherwise. Any other count keeps button 0.
                switch (m_tabStandard.getChartModel().getDataSource().getSeriesCount()) {
                    case 3:
                        select = 0;
                        break;
                    case 4:
                        select = 1;
                        break;
                    case 5:
                        if (canCreateStudyChart())
                            select = 3;
                }
                break;
        }
        // Needs the buttons built by setVisible(true). It also sets m_iCurIndex directly rather
        // than through actionPerformed.
        setSelectedIndex(select);
    }
    
    // *** Private methods *************************************************** //
    /**
     *  Creates a list of tool buttons, one for each available
     *  chart type.
     */
    private void createSubTypeButtons() {

        // set number of subtype buttons
        int iButtons = 0;
        // The count for each chart type must not exceed the length of that type's row in
        // m_rscImageID. Types not listed keep 0 and get an empty button array.
        switch (getChartType()) {
            case 0:
            case 1: 
            case 4:
                iButtons = 7;       // chart type with 7 subtypes
                break;
            case 2: 
            case 3:	
            case 6:
                iButtons = 6;       // chart type with 6 subtypes
                break;
            case 5:
            case 7:	
                iButtons = 2;       // chart type with two subtypes
                break;
            case 8:   
            case 11: 
            case 12: 
                iButtons = 3;       // chart type with three subtypes
                break;
            case 9: iButtons = 1; break;
            case eStock:
                // Without study-chart support, only the first two stock subtypes are offered.
                iButtons = canCreateStudyChart() ? 4 : 2;
                break;
            case 13: 
                assert false;
                break;

        }

        // create the buttons
        m_btnSubTypes = new JToggleButton[iButtons];
        Insets insMargin = new Insets(0, 0, 0, 0);

        // The button group makes the selection exclusive, so getSelectedIndex finds at most one
        // selected button.
        ButtonGroup bgSubTypes = new ButtonGroup();

        GridManager grid = new GridManager();

        for (int i = 0; i < iButtons; i++) {
            // The image row is chosen by chart type, not by main index, so a shifted main index
            // still gets the matching images. The panel background is passed along with the
            // resource id.
            ImageIcon icon = RscImageFactory.getImageIcon(m_tabStandard.getResources(), 
                m_rscImageID[getChartType()][(i)], getBackground());
            JToggleButton btn = new JToggleButton(icon);
            // Zero margins keep each button tight around its icon.
            btn.setMargin(insMargin);

            // add to button array and button group
            m_btnSubTypes[i] = btn;
            bgSubTypes.add(btn);

            // add it to the panel, three buttons per row
            int iRow = i / 3;
            int iCol = i % 3;
            grid.insert(this, this, btn, iRow, iCol, 1, 1, iRow*10, iCol*10, 0, 0, 
                insMargin, 0, GridBagConstraints.NORTHWEST);
        }
    }

    /**
     * @return  The index of the selected subtype.
     */
    private int getSelectedIndex() {
        // Returns the position of the first selected button, or -1 when none is selected.
        for (int i = 0; i < m_btnSubTypes.length; i++) {
            if (m_btnSubTypes[i].isSelected()) {
                return i;
            }
        }

        assert false;
        return -1;
    }

    /**
     * Selects the button at the specified index.
     */
    void setSelectedIndex(int iIndex) {
        // Accepts only indexes below the button count. Otherwise m_iCurIndex is reset to -1 and
        // nothing is selected.
        if (m_btnSubTypes.length > 0 && iIndex < m_btnSubTypes.length) { 
            // The index is stored in m_iCurIndex in the same expression that selects the button,
            // keeping the two in step.
            m_btnSubTypes[m_iCurIndex=iIndex].setSelected(true);

        } else {
            m_iCurIndex = -1;
            assert false;
        }
    }
    
    /**
     * @return  The chart type associated with this subtype chooser.  When
     *          step charts can't be created, main indexes from 3 on are
     *          shifted up by one to skip the type the wizard leaves out.
     */
    private int getChartType() {
        // When step charts are allowed, the main index is the chart type. Otherwise main indexes 3
        // and up move up by one, so main index 3 gives chart type 4 and main index 9 gives eStock.
        if (m_tabStandard.canCreateStepChart()) {
            return m_mainIndex;
        } else if (m_mainIndex < 3) {
            return m_mainIndex;
        } else {
            return m_mainIndex+1;
        }
    }
    
    /**
     * @return  Whether study charts can be created in the model's compatibility mode.
     */
    private boolean canCreateStudyChart() {
        // Decided by the chart model's compatibility mode, which is read on each call.
        return Compatibility.canCreateStudyChart(m_tabStandard.getChartModel().getCompatibilityMode());
    }
}
