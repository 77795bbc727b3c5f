/*
 * Holds the name, location and new-or-existing-sheet controls of a report range for a host
 * container, finding them through the host's resource manager. initLayout must run before init or
 * set, since the control fields stay null until then. init copies the model into the controls. set
 * checks the entries and writes them back, throwing a DialogDataException that points at the
 * control at fault.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookModel;
import com.f1j.ss.RangeRef;
import com.f1j.ss.SheetImpl;
import com.f1j.stdgui.ui.ss.report.Resources;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.util.F1Exception;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Name and location controls of a report range on a tab or wizard page; they are looked up
 * through the host and read from and written to an RRWNameModel.
 */
class RRDelegate
{
	RRDelegate(ContainerImpl host)
	{
		m_host = host;
	}
	void initLayout()
	{
		m_edtLocation      = m_host.getResourceManager().getJTextField(1073873137);
		m_rdbExistingSheet = m_host.getResourceManager().getJRadioButton(1073873136);
		m_rdbNewSheet      = m_host.getResourceManager().getJRadioButton(1073873138);
		m_edtName          = m_host.getResourceManager().getJTextField(1073872902);
	}
	void init(RRWNameModel model, boolean selectName)
	{
		m_edtName.setText(model.getName());
		m_edtLocation.setText(model.getLocation());
		m_rdbNewSheet.setSelected(model.isNewSheet());
		// The two radio buttons are always set as opposites, so exactly one of them shows the
		// model's new-sheet flag.
		m_rdbExistingSheet.setSelected(!model.isNewSheet());

		if (selectName)
		{
			m_edtName.requestFocus();
			m_edtName.selectAll();
		}
	}
	JTextField getLocationEditor() { return(m_edtLocation); }
	/**
	 * Checks the name and location and puts them into the model. The query is bound when the
	 * model creates the range.
	 */
	void set(RRWNameModel model, DataQuery dq) throws Throwable
	{
		// A null from getText is refused as a missing name; the location gets the same check
		// below.
		String name = TabDialog.getText(m_edtName);
		if(name == null)
			throw(new DialogDataException(m_edtName, Resources.class, 1073741908));

		String locationString = TabDialog.getText(m_edtLocation);
		if(locationString == null)
			throw(new DialogDataException(m_edtLocation, Resources.class, 1073741909));

		BookModel bm = model.getBookModel();
		RangeRef ref;
		try{
			ref = bm.formulaToRangeRefLocal(locationString);
		}catch(F1Exception f1e){
			throw(new DialogDataException(m_edtLocation, f1e));
		}
		// A reference without a sheet lands on the book's current sheet: "A1" resolves on the
		// active sheet, while "Sheet2!A1" resolves on Sheet2.
		SheetImpl dest = (SheetImpl)((ref.getSheet1() != null) ? ref.getSheet1() : bm.getBook().getSheet(bm.getSheet()));
		// Only the top-left cell of the reference is checked against merged cells, and only when
		// the range goes on an existing sheet.
		if(!m_rdbNewSheet.isSelected() && dest.hasIntersectingMergedCells(ref.getRow1(), ref.getCol1(), ref.getRow1(), ref.getCol1()))
			throw(new DialogDataException(m_edtLocation, Resources.class, 1073741897));
		// A clashing defined name is refused only while a new range is being made (the model has
		// no report range yet) on an existing sheet.
		if(model.getReportRange() == null && !m_rdbNewSheet.isSelected() && isDefinedName(bm, dest.getName(), name))
			throw(new DialogDataException(m_edtName, Resources.class, 1073741884));

		// The model is written only after every check has passed, so a refused entry leaves it
		// unchanged.
		model.setName(name);
		model.setLocation(locationString);
		model.setNewSheet(m_rdbNewSheet.isSelected());
	}
	/**
	 * Looks for a defined name "Sheet!name" (indices from 1); false on F1Exception.
	 */
	private static boolean isDefinedName(BookModel bm, String sheetName, String name)
	{
		try{
			// For sheet "Data" and name "Sales" this looks for "Data!Sales", compared without
			// regard to case through the book's group.
			String definedName = sheetName + "!" + name;
			int count = bm.getDefinedNameCount();
			for(int i = 1; i <= count; i++)
				if(bm.getBook().getGroup().equalsIgnoreCase(bm.getDefinedName(i), definedName))
					return(true);
		}catch(F1Exception f1){assert(Debug.logExceptionAndAssert(f1));}
		return(false);
	}

	private JTextField  m_edtName;
	private JTextField  m_edtLocation;
	private JRadioButton m_rdbExistingSheet;
	private JRadioButton m_rdbNewSheet;

	private final ContainerImpl m_host;
}
