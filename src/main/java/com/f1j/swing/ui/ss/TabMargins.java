package com.f1j.swing.ui.ss;

import com.f1j.ss.BookModel;
import com.f1j.stdgui.ui.ss.Units;
import com.f1j.swing.tools.DialogDataException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Tab for print margins and centering. The six margin fields always show text in the unit held in
 * m_eUnits, and switching units converts the text already in them.
 */
class TabMargins extends Tab
{
	private JTextField m_txtTop;
	private JTextField m_txtBottom;
	private JTextField m_txtLeft;
	private JTextField m_txtRight;
	private JTextField m_txtHeader;
	private JTextField m_txtFooter;
	private JCheckBox m_chkHorz;
	private JCheckBox m_chkVert;
	private JComboBox m_cboUnits;
	/**
	 * Formats, converts and parses margin text. parseInput leaves its value in m_rResult, and
	 * parseAndValidate accepts only 0 to 48 inclusive.
	 */
	private Units m_units;
	/**
	 * Unit code of the text now in the fields. Codes start at 1, and combo index 0 maps to code 1.
	 */
	private short m_eUnits;

	TabMargins(TabDialog dialog)
	{
		super(dialog, 1073741993);

		// acquire group lock
		getLock();
		try
		{
			// Units is built from the book model under the group lock, and the finally block
			// releases the lock even if construction throws.
			m_units = new Units(dialog.getBookModel());
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Initializes the member variables associated with the dlog item from the
	 * resource definition.
	 */
	@Override
	protected void initLayout()
	{
		// Get the text field components for the dialog sheet.
		super.initLayout();
		m_txtTop = getJTextField(1073873033);
		m_txtBottom = getJTextField(1073873035);
		m_txtLeft = getJTextField(1073873036);
		m_txtRight = getJTextField(1073873037);
		m_txtHeader = getJTextField(1073873168);
		m_txtFooter = getJTextField(1073873170);

		// Initialize the check boxes
		m_chkHorz = getJCheckBox(1073873181);
		m_chkVert = getJCheckBox(1073873182);

		// Initialize the combo-box
		m_cboUnits = getJComboBox(1073872935);
	}

	/*************************************************************************
	 * actionPerformed responds to the selection of the units popup.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Check for the units combo-box
		if (e.getSource() == m_cboUnits)
		{
			// Make sure we're the only ones. This procedure modifies the margin
			// values.
			getGroup().getLock();
			try
			{
				// convert values
				short eUnits = (short) (m_cboUnits.getSelectedIndex() + 1);
				// Each field converts from the old m_eUnits to the newly selected code, so
				// m_eUnits may change only after all six. Changing it first would turn conversion
				// into a no-op and relabel the values. The group lock is held so the fields and
				// m_eUnits change together.
				m_txtTop.setText(m_units.convertText(m_txtTop.getText(), m_eUnits, eUnits));
				m_txtBottom.setText(m_units.convertText(m_txtBottom.getText(), m_eUnits, eUnits));
				m_txtLeft.setText(m_units.convertText(m_txtLeft.getText(), m_eUnits, eUnits));
				m_txtRight.setText(m_units.convertText(m_txtRight.getText(), m_eUnits, eUnits));
				m_txtHeader.setText(m_units.convertText(m_txtHeader.getText(), m_eUnits, eUnits));
				m_txtFooter.setText(m_units.convertText(m_txtFooter.getText(), m_eUnits, eUnits));

				// save new units
				m_eUnits = eUnits;
			}
			finally
			{
				// Release the lock
				getGroup().releaseLock();
			}
		}
		else
		{
			// Call base class actionPerformed
    		super.actionPerformed(e);
		}
	}

	/**
	 * Return which control gets focus by default.
	 */
	@Override
	protected JComponent getFocusControl()
	{
		 // The top margin field gets focus first.
		 return m_txtTop;
	}

	/**
	 * Tab init implementation.
	 */
	@Override
	public void init() throws Throwable
	{
		// Get the book model
		BookModel book = getBookModel();

		// get default Units
		m_eUnits = m_units.getDefaultUnits();

		// format values into text fields
		m_txtTop.setText(m_units.format(book.getPrintTopMargin(), m_eUnits, (short) 2));
		m_txtBottom.setText(m_units.format(book.getPrintBottomMargin(), m_eUnits, (short) 2));
		m_txtLeft.setText(m_units.format(book.getPrintLeftMargin(), m_eUnits, (short) 2));
		m_txtRight.setText(m_units.format(book.getPrintRightMargin(), m_eUnits, (short) 2));
		m_txtHeader.setText(m_units.format(book.getPrintHeaderMargin(), m_eUnits, (short) 2));
		m_txtFooter.setText(m_units.format(book.getPrintFooterMargin(), m_eUnits, (short) 2));

		// set units combo-box
		m_cboUnits.setSelectedIndex(m_eUnits - 1);

		// Retrieve the Margin dialog items from the book model properties
		m_chkHorz.setSelected(book.isPrintHCenter());
		m_chkVert.setSelected(book.isPrintVCenter());
	}

	/**
	 * Parses and verifies range of text value.
	 */
	private double parseAndValidate(JTextField txt) throws DialogDataException
	{
		// verify value is valid and inside range
		if (!m_units.parseInput(txt.getText(), m_eUnits, (short) 2) ||
				m_units.m_rResult < 0 ||
				m_units.m_rResult > 48)
			throwDialogDataException(txt);

		// return new value
		return m_units.m_rResult;
	}

	/**
	 * Uses new values
	 */
	@Override
	public void set() throws Throwable
	{
		// Get the book model
		BookModel book = getBookModel();

		// convert and test from text value
		double top = parseAndValidate(m_txtTop);
		// All six fields are parsed before any setter runs, so a field rejected by
		// parseAndValidate stops set() before any margin in the book changes.
		double bottom = parseAndValidate(m_txtBottom);
		double left = parseAndValidate(m_txtLeft);
		double right = parseAndValidate(m_txtRight);
		double header = parseAndValidate(m_txtHeader);
		double footer = parseAndValidate(m_txtFooter);

		// put converted values
		book.setPrintTopMargin(top);
		book.setPrintBottomMargin(bottom);
		book.setPrintLeftMargin(left);
		book.setPrintRightMargin(right);
		book.setPrintHeaderMargin(header);
		book.setPrintFooterMargin(footer);

		// grab the Check Box settings from the interface
		book.setPrintHCenter(m_chkHorz.isSelected());
		book.setPrintVCenter(m_chkVert.isSelected());

		// Store the selected units
		m_units.setMetric(m_eUnits);
	}
}
