/*
 * Runs a modal advanced-filter dialog over the active sheet. It collects three references: the
 * database range, the criteria and an optional extract destination. It also takes a unique-records
 * choice and an in-place or copy-to choice, then hands them to the sheet range's advancedFilter.
 * createCustomControl creates the three RefEdit fields and initLayout binds the other controls.
 * Both must run before init and actionPerformed, which use those fields without null checks. init
 * fills the controls from the sheet's current filter state and set applies the result.
 */
package com.f1j.swing.ui.ss.filter;

import com.f1j.ss.CalcFormula;
import com.f1j.ss.DataConflictException;
import com.f1j.ss.RangePvt;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.engine.ss.RefEdit;
import com.f1j.swing.tools.Label;
import com.f1j.util.F1Exception;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

public class AdvancedFilterDlg extends Dialog
{

	public AdvancedFilterDlg(JBook jBook)
	{
		super(jBook, true, 0x40000000);
	}

	/**
	 * Creates a RefEdit for the database, criteria and extract control IDs and keeps it in a field
	 * so that init and set can read and write its formula. Any other ID falls through to the
	 * superclass.
	 */
	public JComponent createCustomControl(RscDialog rscdialog)
	{
		switch(rscdialog.m_nID)
		{
		default:
			return super.createCustomControl(rscdialog);

		case 1073872903: 
			m_reDatabase = createRefEdit();
			return m_reDatabase;

		case 1073872904: 
			m_reCriteria = createRefEdit();
			return m_reCriteria;

		case 1073872905: 
			m_reExtract = createRefEdit();
			return m_reExtract;
		}
	}

	private RefEdit createRefEdit()
	{
		return new RefEdit(getJBook(), 1613760519, 15);
	}

	protected void initLayout()
	{
		super.initLayout();
		m_rdoInPlace = getJRadioButton(1073872897);
		m_rdoCopyTo = getJRadioButton(1073872898);
		m_lblCopyTo = getLabel(1073872902);
		m_chkUniqueRecords = getJCheckBox(1073872906);
	}

	/**
	 * The two radio buttons switch the extract reference and its label together. This keeps the
	 * copy-to destination editable only while copy-to is chosen. Any exception is shown to the
	 * user instead of propagating.
	 */
	public void actionPerformed(ActionEvent actionevent)
	{
		try
		{
			Object source = actionevent.getSource();
			if(source == m_rdoInPlace)
			{
				m_lblCopyTo.setEnabled(false);
				m_reExtract.setEnabled(false);
			} else
			if(source == m_rdoCopyTo)
			{
				m_lblCopyTo.setEnabled(true);
				m_reExtract.setEnabled(true);
			}
			super.actionPerformed(actionevent);
		}
		catch(Throwable throwable)
		{
			showError(throwable);
		}
	}

	/**
	 * When the sheet already has a filter, the dialog reuses that filter's database formula.
	 * Otherwise it takes the current selection. In both cases the dialog resets to in-place mode
	 * with unique records off, so the extract field starts disabled.
	 */
	public void init()
	{
		TArea area = new TArea();
		SheetImpl sheet = getJBook().getSSView().getSheet();
		if(sheet.isFiltering() == true)
		{
			CalcFormula db = sheet.getDatabaseFormula();
			assert db != null;
			m_reDatabase.setFormula(db);
		} else
		{
			getJBook().getSSView().getSelection().getArea(area);
			// A single selected cell is grown through growRange before it is used, so the database
			// field gets a block around that cell rather than the lone cell.
			if(area.isSingleCell())
				sheet.growRange(area, 0, 0, 32767);
			m_reDatabase.setFormulaToRange(area);
		}
		m_reCriteria.setFormula(sheet.getCriteriaFormula());
		m_reExtract.setFormula(sheet.getExtractFormula());
		m_chkUniqueRecords.setSelected(false);
		m_rdoInPlace.setSelected(true);
		m_lblCopyTo.setEnabled(false);
		m_reExtract.setEnabled(false);
	}

	/**
	 * The database formula is resolved to an area first, and the range object for exactly those
	 * bounds is the one that gets filtered.
	 */
	public void set()
		throws Throwable
	{
		try
		{
			SheetImpl sheet = getJBook().getSSView().getSheet();
			TArea area = new TArea();
			boolean inPlace = m_rdoInPlace.isSelected();
			m_reDatabase.getFormula().getRange(area);
			RangePvt rangepvt = (RangePvt)sheet.getRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
			// The copy flag is the opposite of in-place. In in-place mode a null extract formula
			// is passed, so any text left in the disabled extract field is ignored.
			rangepvt.advancedFilter(m_reCriteria.getFormula(), m_chkUniqueRecords.isSelected(), !inPlace, inPlace ? null : m_reExtract.getFormula());
		}
		catch(DataConflictException conflictException)
		{
			// The dialog is disposed only on a data conflict. A plain F1Exception is handled while
			// the dialog stays open, so the user can correct the input.
			dispose();
			handleException(conflictException);
		}
		catch(F1Exception f1exception)
		{
			handleException(f1exception);
		}
	}

	private RefEdit m_reDatabase;
	private RefEdit m_reCriteria;
	private RefEdit m_reExtract;
	private JRadioButton m_rdoInPlace;
	private JRadioButton m_rdoCopyTo;
	private Label m_lblCopyTo;
	private javax.swing.JCheckBox m_chkUniqueRecords;
}
