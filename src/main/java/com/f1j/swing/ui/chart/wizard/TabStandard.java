package com.f1j.swing.ui.chart.wizard;

import com.obvivio.util.Debug;
import com.f1j.chart.Compatibility;
import com.f1j.swing.tools.GridManager;
import com.f1j.swing.tools.ScrollList;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

/**
 * Wizard tab for the standard chart types: one sub type panel per main type entry, all stacked in
 * one cell, with only the current one visible.
 */
class TabStandard extends Tab
	{
	private ScrollList	m_lstMainType;	// standard chart type list
	private JLabel		m_lblInvalidData;	// label to display when the data is invalid
	private JPanel		m_pnlAllSubTypes;	// container for all sub type panels
	private SubTypesStd[] m_ctlSubPanels;	// the sub type panels
	private SubTypesStd m_curSubPanel;		// the current sub type panel
	private int			m_typeIndex;		// current main type index
	private int			m_subTypeIndex;		// current sub type index

	TabStandard(TabDialog dlg, int typeIndex, int subTypeIndex)
		{
		super(dlg, 1073741939);

		m_typeIndex = typeIndex;
		m_subTypeIndex = subTypeIndex;

		// label is used to announce that the user should choose another chart type
		// because the data is invalid for this chart
		m_lblInvalidData = createCustomLabel(1073741941, getSample());
		}

	// callback for User selecting a new Chart type in the list
	public void valueChanged(ListSelectionEvent e)
		{
		int iIndex = m_lstMainType.getSelectedIndex();

		// Switch panels only when the main type really changes, so repeated events for the same
		// index keep the user's sub type choice.
		if (iIndex >= 0 && m_curSubPanel.getMainIndex() != iIndex)
			{
			// hide the current sub type panel and show the appropriate one
			m_curSubPanel.setVisible(false);
			// The list index also indexes m_ctlSubPanels, because one panel is built per list item
			// in list order.
			m_curSubPanel = m_ctlSubPanels[iIndex];
			m_curSubPanel.setVisible(true);
			m_curSubPanel.selectFirstAvailable();

			// update the sample chart to show the new chart type
			updateSample();
			checkValidate();
			}
		}

	// initialize all top level controls
	protected void initLayout()
		{
		super.initLayout();

		m_lstMainType = getScrollList(String.class, 1073873180);
		m_pnlAllSubTypes = getJPanel(1073873181);

		// Main types must be listed first: createSubTypePanels sizes its panel array from the
		// list's item count, so a removed step chart entry gets no panel.
		addMainChartTypes();
		createSubTypePanels();
		}

	// create custom controls and labels
	public JComponent createCustomControl(RscDialog item)
		{
		JComponent result;

		switch(item.m_nID)
			{
			case 1073873182:	// sample chart
				result = getSample();
				break;

			case 1073873183:	// invalid data label
				result = m_lblInvalidData;
				break;

			default:
				result = super.createCustomControl(item);
				break;
			}
		return result;
		}

	// tab becomming active
	protected boolean becomingActive()
		{
		if (!super.becomingActive())
			{
			return false;
			}
		getDialog().getOkButton().setEnabled(true);
		updateSample();
		return true;
		}

	// set component that should initially receive the focus
	protected JComponent getFocusControl()
		{
		return m_lstMainType.getList();
		}

	// initialize dialog controls
	public void init() throws Throwable
		{
		// The main type goes first because m_curSubPanel only moves to the matching panel when the
		// selection change reaches valueChanged, which also selects the first available sub type.
		// The saved sub type then overrides that default.
		m_lstMainType.setSelectedIndex(m_typeIndex);
		m_curSubPanel.setSelectedIndex(m_subTypeIndex);
		}

	// set the wizard info
	public void set() throws Throwable
		{
		// nothing to do here
		}

	// get the current main chart type
	int getType()
		{
		return m_curSubPanel.getMainIndex();
		}

	// get the current sub type
	int getSubType()
		{
		return m_curSubPanel.getSubIndex();
		}

	// update sample to preview changes
	void updateSample()
		{
		try
			{
			getSampleChartModel().setChartWizardFormat(m_curSubPanel.getWizardType());
			// Swap the sample back in only when the state changes, so repeated good updates don't
			// revalidate each time.
			if(!getSample().isVisible())
				{
				m_lblInvalidData.setVisible(false);
				getSample().setVisible(true);
				getMainDialog().setValid(true);
				checkValidate();
				}
			}
		catch(F1Exception exc)
			{
			// The sample model rejected this type for the current data. Show the invalid data
			// label in place of the sample and mark the main dialog invalid.
			assert Debug.logException(exc);
			if(getSample().isVisible())
				{
				m_lblInvalidData.setVisible(true);
				getSample().setVisible(false);
				getMainDialog().setValid(false);
				checkValidate();
				}
			}
		}

	// create and initialize the sub type panels
	private void createSubTypePanels()
		{
		int iMain = m_lstMainType.getItemCount();

		// use a grid manager to add all the sub type panels to the same position in a container
		GridManager manager = createGridManager();
		Insets insets = new Insets(0, 0, 0, 0);
			
		SubTypesStd curPanel;
		m_ctlSubPanels = new SubTypesStd[iMain];

		int w = 0;
		int h = 0;
		Dimension dim;

		// initialize the sub type panels for each main chart type
		for (int i = 0; i < iMain; i++)
			{
			curPanel = new SubTypesStd(this, i);
			if (i == 0)	// make first visible
				m_curSubPanel = curPanel;
			curPanel.setVisible(i == 0);
			m_ctlSubPanels[i] = curPanel;

			// Every panel goes in cell (0,0), so the panels overlap and only visibility decides
			// which one shows.
			manager.insert(this, m_pnlAllSubTypes, curPanel, 0, 0, 1, 1, 10, 10,
				0, 0, insets, GridBagConstraints.NONE,
				GridBagConstraints.NORTHWEST);

			dim = curPanel.getPreferredSize();
			// keep track of the greatest width & height
			w = Math.max(w, dim.width);
			h = Math.max(h, dim.height);
			}

		// set preferred size to be the width & height which is needed by the
		// widest & tallest among the sub panels
		m_pnlAllSubTypes.setPreferredSize(new Dimension(w, h));
		}

	boolean canCreateStepChart()
		{
		return Compatibility.canCreateStepChart(getChartModel().getCompatibilityMode());
		}

	// add the main chart type resources to the relevant standard main lists
	private void addMainChartTypes()
		{
		getResourceManager().addScrollListItems(m_lstMainType, 1073741940);

		if(!canCreateStepChart())
			{
			// remove the step chart type
			m_lstMainType.removeItemAt(3);
			}
		}
	}
