/*
 * Shows and edits a book model's page setup: orientation, scaling by a percentage or by
 * fit-to-pages counts, page numbering and paper size. initLayout must run first, since it fetches
 * every control from the inherited tab by id and the other methods use those fields. init copies
 * the model's values into the controls, and set writes them back, checking the fit counts.
 * actionPerformed calls enableComponents when a scale or numbering radio button fires, so only the
 * inputs of the chosen option stay editable.
 */
package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.swing.tools.Label;
import com.f1j.swing.tools.NumberWheel;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

class TabPage extends Tab
{
	private JRadioButton m_rdbPortrait;
	private JRadioButton m_rdbLandscape;
	private JRadioButton m_rdbAdjustTo;
	private JRadioButton m_rdbFitTo;
	private NumberWheel m_nwhAdjustTo;
	private Label m_lblAdjustTo;
	private NumberWheel m_nwhFitToWidth;
	private NumberWheel m_nwhFitToHeight;
	private Label m_lblFitToWidth;
	private Label m_lblFitToHeight;
	private JComboBox m_cmbPaperSize;
	private JRadioButton m_rdbAutomatic;
	private JRadioButton m_rdbStart;
	private NumberWheel m_nwhStart;

	TabPage(TabDialog dlg)
	{
		super(dlg, 1073742003);
	}

	protected void initLayout()
	{
		super.initLayout();

		m_rdbPortrait = getJRadioButton(1073873214);
		m_rdbLandscape = getJRadioButton(1073873217);
		m_rdbAdjustTo = getJRadioButton(1073873220);
		m_rdbFitTo = getJRadioButton(1073873224);

		m_nwhAdjustTo = getNumberWheel(1073873221);
		m_lblAdjustTo = getLabel(1073873222);
		// The label takes its radio button's colour so the two read as one option.
		m_lblAdjustTo.setForeground(m_rdbAdjustTo.getForeground());

		m_nwhFitToWidth = getNumberWheel(1073873225);
		m_lblFitToWidth = getLabel(1073873226);
		m_nwhFitToHeight = getNumberWheel(1073873227);
		m_lblFitToHeight = getLabel(1073873228);

		m_lblFitToWidth.setForeground(m_rdbFitTo.getForeground());
		m_lblFitToHeight.setForeground(m_rdbFitTo.getForeground());

		m_cmbPaperSize = getJComboBox(1073873231);

		m_rdbAutomatic = getJRadioButton(1073873233);
		m_rdbStart = getJRadioButton(1073873234);
		m_nwhStart = getNumberWheel(1073873235);
	}

	protected void enableComponents()
	{
		final boolean isAdjustScale = m_rdbAdjustTo.isSelected();
		m_nwhAdjustTo.setEnabled(isAdjustScale);
		m_lblAdjustTo.setEnabled(isAdjustScale);
		final boolean isFitToPages = m_rdbFitTo.isSelected();
		m_nwhFitToWidth.setEnabled(isFitToPages);
		m_nwhFitToHeight.setEnabled(isFitToPages);
		m_lblFitToWidth.setEnabled(isFitToPages);
		m_lblFitToHeight.setEnabled(isFitToPages);
		m_nwhStart.setEnabled(!m_rdbAutomatic.isSelected());
	}

	public void init() throws Throwable
	{
		BookModel mdl = getBookModel();

		if(mdl.isPrintLandscape())
			m_rdbLandscape.setSelected(true);
		else
			m_rdbPortrait.setSelected(true);

		if(mdl.isPrintScaleFitToPage())
			m_rdbFitTo.setSelected(true);
		else
			m_rdbAdjustTo.setSelected(true);

		// A count of zero or less shows as an empty wheel, meaning no limit in that direction.
		if(mdl.getPrintScaleFitHPages() > 0)
			m_nwhFitToWidth.setValue(mdl.getPrintScaleFitHPages());
		else
			m_nwhFitToWidth.setEmpty();

		if(mdl.getPrintScaleFitVPages() > 0)
			m_nwhFitToHeight.setValue(mdl.getPrintScaleFitVPages());
		else
			m_nwhFitToHeight.setEmpty();

		m_nwhAdjustTo.setValue(mdl.getPrintScale());

		if(mdl.isPrintAutoPageNumbering())
		{
			m_rdbAutomatic.setSelected(true);
			// With automatic numbering, the disabled start wheel still shows 1.
			m_nwhStart.setValue(1.0);
		}
		else
		{
			m_rdbStart.setSelected(true);
			m_nwhStart.setValue(mdl.getPrintStartPageNumber());
		}

		// The model's paper size counts from 1 and the combo index from 0, so size 1 selects the
		// first entry.
		m_cmbPaperSize.setSelectedIndex(mdl.getPrintPaperSize() - 1);
	}

	public void set() throws Throwable
	{
		BookModel mdl = getBookModel();

		mdl.setPrintLandscape(m_rdbLandscape.isSelected());
		// Fit-to is stored only if at least one count was entered; if both wheels are empty, the
		// percentage scale from m_nwhAdjustTo is stored instead.
		if(m_rdbFitTo.isSelected() && (!m_nwhFitToWidth.isEmpty() || !m_nwhFitToHeight.isEmpty()))
		{
			mdl.setPrintScaleFitToPage(true);

			// An empty wheel is stored as 0, which init reads back as empty.
			int nFitWidePages = 0;
			if(!m_nwhFitToWidth.isEmpty())
			{
				// The cast truncates, so 0.5 becomes 0 and is reported through throwException.
				nFitWidePages = (int)m_nwhFitToWidth.getValue();
				if(nFitWidePages < 1)
					throwException((short)2);
			}
			mdl.setPrintScaleFitHPages(nFitWidePages);

			int nFitTallPages = 0;
			if(!m_nwhFitToHeight.isEmpty())
			{
				nFitTallPages = (int)m_nwhFitToHeight.getValue();
				if(nFitTallPages < 1)
					throwException((short)2);
			}
			mdl.setPrintScaleFitVPages(nFitTallPages);
		}
		else
		{
			mdl.setPrintScaleFitToPage(false);
			mdl.setPrintScale((int)m_nwhAdjustTo.getValue());
		}

		if(m_rdbAutomatic.isSelected())
			mdl.setPrintAutoPageNumbering(true);
		else
		{
			mdl.setPrintAutoPageNumbering(false);
			// The start page is written only for manual numbering; in automatic mode the model's
			// old start value is left as it is.
			mdl.setPrintStartPageNumber((int)m_nwhStart.getValue());
		}

		mdl.setPrintPaperSize((short)(m_cmbPaperSize.getSelectedIndex() + 1));
	}

	public void actionPerformed(ActionEvent evt)
	{
		Object src = evt.getSource();
		if(src == m_rdbAdjustTo || src == m_rdbFitTo || src == m_rdbAutomatic || src == m_rdbStart)
			enableComponents();

		// The superclass still gets every event, including the ones handled here.
		super.actionPerformed(evt);
	}
}
