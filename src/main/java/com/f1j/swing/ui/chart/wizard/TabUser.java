package com.f1j.swing.ui.chart.wizard;

import com.f1j.chart.Templates;
import com.f1j.swing.tools.ScrollList;
import com.f1j.swing.tools.ScrollText;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

// the wizard's user defined types panel
class TabUser extends Tab
	{
	// controls
	private JLabel				m_lblInvalidType;	// dis-/en-abled depending on user type selection
	private JButton				m_btnCreate;		// creates a new user type
	private JButton				m_btnDelete;		// deletes the selected user type
	private ScrollList			m_lstType;			// the types list
	private ScrollText			m_txtDescription;	// the selected type's description

	// other members
	private Templates			m_templates;		// the Templates
	/**
	 * Set by a completed create or by a delete. Cleared only in set(), which then saves the
	 * templates.
	 */
	private boolean				m_bSaveFormats;		// new format(s) created so we need to save templates
	private String				m_strBlankName;		// name to display for user type that has blank name

	// constructor
	TabUser(TabDialog dlg) throws F1Exception
		{
		super(dlg, 1073741998);

		m_templates = getChartModel().getTemplates();
		// descriptive label to announce that user chart type is invalid 
		// when no chart type is selected
		m_lblInvalidType = createCustomLabel(1073741844, getSample());
		}
		
	// initialize all top level controls
	protected void initLayout()
		{
		super.initLayout();

		// get the chart types list
		m_lstType = getScrollList(String.class, 1073873180);
		m_btnCreate = getJButton(1073873187);
		m_btnDelete = getJButton(1073873188);
		// get the selected chart type's description
		m_txtDescription = getScrollText(1073873190);
		m_txtDescription.setEnabled(false);
		m_txtDescription.getTextArea().setWrapStyleWord(true);
		// name to display for a user type with a blank name
		m_strBlankName = getImplString(1073741842);
		}

	// create custom controls & labels
	public JComponent createCustomControl(RscDialog item)
		{
		switch(item.m_nID)
			{
			case 1073873182: return getSample();
			case 1073873191: return m_lblInvalidType;
			default: break;
			}
		return super.createCustomControl(item);
		}

	// callback for new user type and type deletion
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			Object obj = e.getSource();
			if (obj == m_btnCreate)
				{
				// create new format
				CreateDlg dlg = new CreateDlg(this);
				dlg.setVisible(true);
				// A canceled create leaves the save flag and the templates untouched.
				if (!dlg.wasCanceled())
					{
					m_bSaveFormats = true;
					super.actionPerformed(e);
					}
				}
			else if (obj == m_btnDelete)
				{
				// delete the selected type, this will cause the list 
				// to set selection to a valid item (if one exists) which 
				// will update the sample and controls via a value changed event
				int iIndex = m_lstType.getSelectedIndex();
				m_templates.deleteUserFormat(iIndex);
				m_bSaveFormats = true;
				// Select the entry before the deleted one, clamped to 0. Deleting index 2 selects
				// 1, and deleting 0 selects 0. If no formats remain, fillUserList falls back to
				// the no-selection state.
				fillUserList(Math.max(0, iIndex - 1));

				enableComponents();

				super.actionPerformed(e);
				}
			else
				assert false;
			}
		catch (F1Exception f1ex)
			{
			assert Debug.logExceptionAndAssert(f1ex);
			}
		}

	private int m_iListIndex = -1; // last list selection that was handled
	// callback for user selecting a new type in the list
	public void valueChanged(ListSelectionEvent e)
		{
		// guard against duplicate such events
		int iIndex = m_lstType.getSelectedIndex();
		// Refilling or reselecting the list can report the same index again. Only a real change
		// refreshes the sample.
		if (m_iListIndex != iIndex)
			{
			m_iListIndex = iIndex;
			updateSample();
			super.valueChanged(e);
			}
		}

	// tab becomming active
	protected boolean becomingActive()
		{
		if (!super.becomingActive())
			{
			return false;
			}
		// OK stays enabled while template changes are pending, even with nothing selected.
		getDialog().getOkButton().setEnabled(m_bSaveFormats
					|| m_lstType.getSelectedIndex() > -1);
		updateSample();
		return true;
		}

	// set component that should initially receive the focus
	protected JComponent getFocusControl()
		{
		return m_lstType.getList();
		}

	// enable/dis-able the dialog's controls
	protected void enableComponents()
		{
		// creating and deleting user types is always disabled
		boolean bEditable = false;
		m_btnCreate.setEnabled(bEditable);
		m_btnDelete.setEnabled(bEditable && m_lstType.getSelectedIndex() != -1);
		}

	// initialize dialog controls
	public void init() throws Throwable
		{
		fillUserList(0);
		}

	// set the wizard info
	public void set() throws Throwable
		{
		if (m_bSaveFormats)
			{
			m_bSaveFormats = false;
			m_templates.saveUserFormatTemplates();
			}
		}

	// create a new user type from the given information
	void createFormat(String sName, String sDesc) throws F1Exception
		{
		m_templates.createUserFormat(sName, sDesc);
		fillUserList(m_templates.getUserFormatCount() - 1);
		enableComponents();
		}

	// fill the user list control and select the given index
	// ensure that an index is selected by default
	private void fillUserList(int iIndex)
		{
		try
			{
			int iUsrCount = m_templates.getUserFormatCount();
			Vector items = new Vector(iUsrCount);

			for (int i = 0; i < iUsrCount; i++)
				{
				String sName = m_templates.getUserFormatName(i);
				// Null or empty names show as m_strBlankName, so no list row is blank and row i
				// still matches format i.
				if (sName == null || sName.length() == 0)
					{
					sName = m_strBlankName;
					}
				items.addElement(sName);
				}
			m_lstType.setItems(items);
			
			// No selection is made on an empty list or an out-of-range index. Resetting
			// m_iListIndex lets the next real selection, even index 0, pass the duplicate guard in
			// valueChanged.
			if (iUsrCount > 0 && iIndex < iUsrCount)
				m_lstType.setSelectedIndex(iIndex);
			else
				{
				m_iListIndex = -1;
				updateSample();
				}
			}
		catch (F1Exception f1ex)
			{
			assert Debug.logExceptionAndAssert(f1ex);
			}
		}

	// update sample to preview changes
	private void updateSample()
		{
		try
			{
			int iIndex = m_lstType.getSelectedIndex();

			if (iIndex >= 0)
				{
				getSampleChartModel().applyTemplate(m_templates.getUserFormatTemplate(iIndex));
				m_txtDescription.setText(m_templates.getUserFormatDescription(iIndex));		

				if(!getSample().isVisible())
					{
					m_lblInvalidType.setVisible(false);
					getSample().setVisible(true);
					getDialog().getOkButton().setEnabled(true);
					checkValidate();
					}
				}
			else
				{
				// Hide the sample only on the change from visible, so repeated empty updates do
				// nothing.
				if(getSample().isVisible())
					{
					m_lblInvalidType.setVisible(true);
					getSample().setVisible(false);
					// With no selection, OK is usable only if template changes are pending.
					getDialog().getOkButton().setEnabled(m_bSaveFormats);
					checkValidate();
					}
				}
			}
		catch (F1Exception f1ex)
			{
			assert Debug.logExceptionAndAssert(f1ex);
			}
		}
	}
