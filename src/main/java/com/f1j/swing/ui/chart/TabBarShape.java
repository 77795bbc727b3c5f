/*
 * Lets the user choose a 3D bar shape through a BarShapePanel and maps the choice to two model
 * values: the series top ratio, which is 100 unless pyramid is chosen (then 1), and the number of
 * sides, which is 4 unless cylinder is chosen (then 48). initLayout places the panel in an outer
 * resource panel, init selects from the model, and set writes the values back.
 */
package com.f1j.swing.ui.chart;

import com.f1j.swing.tools.GridManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JPanel;

class TabBarShape extends Tab
{
    // ----- instance data -----

	private BarShapePanel m_shapePanel;

	/* -----------------------------------------------------------
	 * TabBarShape
	 */
	TabBarShape(TabDialog parent) 
	{
		super(parent, 1073741874);
	}

    /* -----------------------------------------------------------
     * initLayout
     */
    protected void initLayout()
    {
        super.initLayout();

		createShapePanel();
    }

    //************************************************************************
    // ChartOptionsPanel methods
    //************************************************************************

    public void init() throws Throwable
	{
		// Any top ratio other than 100 reads as pyramid and any side count other than 4 as
		// cylinder; e.g. a stored ratio of 50 shows as pyramid.
		boolean bIsPyramid = getChartModel().get3DSeriesTopRatio() != 100;
		boolean bIsCylinder = getChartModel().get3DSeriesNumSides() != 4;

		// Shape select radio controls
		m_shapePanel.select(bIsPyramid, bIsCylinder);
	}

    public void set() throws Throwable
	{
		boolean bIsPyramid = m_shapePanel.isPyramid();
		boolean bIsCylinder = m_shapePanel.isCylinder();

		// Only fixed values are written, so a ratio of 50 becomes 1 after set; init then reads 1,
		// which is not 100, and again shows pyramid.
		getChartModel().set3DSeriesTopRatio(bIsPyramid ? 1 : 100);
		getChartModel().set3DSeriesNumSides(bIsCylinder ? 48 : 4);
	}

    //************************************************************************
    // Support
    //************************************************************************

	/* -----------------------------------------------------------
	 * createShapePanel
	 */
	private void createShapePanel() 
	{
		JPanel outerPanel = getJPanel(1073872967);
		
		m_shapePanel = new BarShapePanel(this);
		GridManager gridMgr = createGridManager();
		Insets margins = new Insets(0, 0, 0, 0);
		
		// Placed at grid cell 0,0 of the outer panel with zero insets; NONE fill keeps the panel
		// at its preferred size, anchored at the top left.
		gridMgr.insert(this, outerPanel, m_shapePanel, 0, 0, 1, 1, 
					   10, 10, 0, 0, margins, 
					   GridBagConstraints.NONE, 
					   GridBagConstraints.NORTHWEST);
	}
}
