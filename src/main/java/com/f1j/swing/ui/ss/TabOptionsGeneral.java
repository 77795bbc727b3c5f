package com.f1j.swing.ui.ss;

import com.f1j.ss.BookViewInfo;
import com.f1j.ss.Compatibility;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * General options tab. In Excel-compatible mode only a tabs check box is offered; otherwise a tabs
 * combo box and the show options panel are used.
 */
class TabOptionsGeneral extends Tab
{
	private boolean m_isExcelCompatibility;
	private JCheckBox m_chkTabs;
	private JComponent m_lblTabs;
	private JComboBox m_cboTabs;
	private JPanel m_pnlShowOptions;
	private JCheckBox m_chkBar;
	private JCheckBox m_chkCellBar;
	private JCheckBox m_chkType;
	private JCheckBox m_chkBorder;

	TabOptionsGeneral(TabDialog dialog)
	{
		super(dialog, 1073741986);
	}
	
	/**
	 * Initializes the member variables associated with the dlog item from the
	 * resource definition.
	 */
	@Override
	protected void initLayout()
	{
		super.initLayout();
		// True when the book's compatibility mode does not allow editing workbook properties.
		m_isExcelCompatibility = !Compatibility.canEditF1WorkbookProperties(getBookModel().getCompatibilityMode());
		m_chkTabs = getJCheckBox(1073873148);
		m_lblTabs = getCtrl(1073873149);
		m_cboTabs = getJComboBox(1073873150);
		m_pnlShowOptions = getJPanel(1073873151);
		m_chkBar = getJCheckBox(1073873152);
		m_chkCellBar= getJCheckBox(1073873153);
		m_chkType= getJCheckBox(1073873154);
		m_chkBorder= getJCheckBox(1073873155);
		
		// add items to combo-box
		getResourceManager().addComboBoxItems(m_cboTabs, 1073741828);
		
		// show correct controls
		if(m_isExcelCompatibility)
		{
			// Only one tabs control is visible at a time: the combo box and its label, or the
			// check box.
			m_lblTabs.setVisible(false);
			m_cboTabs.setVisible(false);
			m_pnlShowOptions.setVisible(false);
		}
		else
			m_chkTabs.setVisible(false);
	}

	/**
	 * On init the Properties values are placed into the dialog's controls.
	 */
	@Override
	public void init() throws Throwable
	{
		// find book model to read default values
		BookViewInfo book = getBookModel().getBookViewInfo();
			
		// tab initialization
		if(m_isExcelCompatibility)
			m_chkTabs.setSelected(book.getShowTabs() != 0);
		else
		{
			// getShowTabs is used directly as the combo index, so the resource items must be
			// ordered to match those values from 0.
			m_cboTabs.setSelectedIndex(book.getShowTabs());
			m_chkBar.setSelected(book.isShowEditBar());
			m_chkCellBar.setSelected(book.isShowEditBarCellRef());
			m_chkType.setSelected(book.isShowTypeMarkers());
			m_chkBorder.setSelected(book.isBorder());
		}
	}

	/**
	 * On set the dialog's property values are added to the Properties.
	 */
	@Override
	public void set() throws Throwable
	{
		// grab active book
		BookViewInfo book = getBookModel().getBookViewInfo();
		
		// Any nonzero tabs value reads as checked, but saving writes exactly 1 or 0. The edit bar,
		// type marker and border settings are not touched in this mode.
		if(m_isExcelCompatibility)
			book.setShowTabs((short) (m_chkTabs.isSelected() ? 1 : 0));
		else
		{
			// grab the new values
			book.setShowTabs((short) m_cboTabs.getSelectedIndex());
			book.setShowEditBar(m_chkBar.isSelected());
			book.setShowEditBarCellRef(m_chkCellBar.isSelected());
			book.setShowTypeMarkers(m_chkType.isSelected());
			book.setBorder(m_chkBorder.isSelected());
		}		
	}	
}
