package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.swing.tools.ScrollList;

import java.awt.FontMetrics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

/**
 * Base of the wizard pages that offer a list of named items, each with a picture shown beside
 * the list for the selected one, such as the report styles.
 */
abstract class RRWLayoutStylePage extends RRWPage {
	private JLabel m_lblImage;
	private ScrollList<String> m_lstItems;
	private String[] m_strItems;
	private ImageIcon[] m_icnItems;
	private String m_strFirstOne = null;

	RRWLayoutStylePage(RRWizard master, int id) {
		super(master, id);
	}

	/**
	 * Sets the items of the page: names and icons are parallel arrays, icon i belongs to name i.
	 */
	protected void init(String[] strItems, ImageIcon[] icnItems) {
		m_strItems = strItems;
		m_icnItems = icnItems;
	}

	/**
	 * Fills the list of item names and shows the picture of the first.
	 * 
	 * @param nListID  the resource ID of the list of item names
	 * @param nImageID the resource ID of the label that shows the picture
	 */
	protected void initLayout(int nListID, int nImageID) {
		m_lstItems = getScrollList(String.class, nListID);
		m_lstItems.getList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_lstItems.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		m_lblImage = (JLabel) getCtrl(nImageID);
		m_lblImage.setHorizontalAlignment(JLabel.LEFT);
		m_lblImage.setVerticalAlignment(JLabel.TOP);
		// Kept as the fallback for valueChanged when the selection clears. This requires at least
		// one item.
		m_strFirstOne = m_strItems[0];
		FontMetrics fm = m_lstItems.getFontMetrics(m_lstItems.getFont());
		int largestStringWidth = 0;
		for (int i = 0; i < m_strItems.length; i++) {
			m_lstItems.addItem(m_strItems[i]);
			largestStringWidth = Math.max(largestStringWidth, fm.stringWidth(m_strItems[i]));
		}
		m_lstItems.setSelectedItem(m_strItems[0]);
		m_lblImage.setIcon(m_icnItems[0]);
		// Names under 150 pixels get a fixed width of 150; -1 lets the content set the width.
		m_lstItems.getList().setFixedCellWidth(largestStringWidth < 150 ? 150 : -1);
		m_lstItems.getList().setVisibleRowCount(Math.min(10, m_strItems.length));
	}

	/*
	 * Shows the picture of the selected item.
	 */
	public void valueChanged(ListSelectionEvent event) {
		if ((event.getSource() == m_lstItems) || (event.getSource() == m_lstItems.getList())) {
			String strItem = m_lstItems.getSelectedItem();
			if (strItem == null) {
				strItem = m_strFirstOne;
			}
			try {
				if (strItem != null) {
					for (int i = 0; i < m_strItems.length; i++) {
						if (strItem.equals(m_strItems[i])) {
							m_lblImage.setIcon(m_icnItems[i]);
							break;
						}
					}
				}
			} catch (Exception e) {
				assert Debug.logException(e);
			}
		} else {
			super.valueChanged(event);
		}
	}

	/**
	 * Returns the selected item name, or null if none is selected.
	 */
	protected String getSelectedItem() {
		return m_lstItems.getSelectedItem();
	}
}
