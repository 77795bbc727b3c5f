package com.f1j.swing.ui.ss.report;

import com.f1j.data.query.ParamHelper;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.report.ReportParameter;
import com.f1j.swing.tools.DialogResourceManager;
import com.f1j.swing.tools.OptionPane;
import com.f1j.util.F1Exception;
import com.f1j.util.RscBase;
import com.f1j.util.StringArray;

import javax.swing.event.ChangeEvent;

/**
 * Table for editing report parameters, with optional validation of parameter names.
 */
class ParamDataTable extends DataTable
{
	private static final int NAME_COL = 0;

	private final int m_iValueCol;
	private final int m_iTypeCol;
	private final BookModel m_bookModel;
	private com.f1j.swing.tools.Dialog m_parent;
	private final String[] m_strTypes;
	private StringArray m_saOrigParamNames;
	
public ParamDataTable(DataTableModel model, boolean bSortingEnabled, int nValCol, int nTypeCol, com.f1j.swing.tools.Dialog parent, BookModel bookModel, boolean bValidateNames )
{
	super(model, bSortingEnabled);
	
	m_iValueCol = nValCol;
	m_iTypeCol = nTypeCol;
	m_bookModel = bookModel;
	m_parent = parent;
	// Later lookups index this array up to position 5, so the resource must yield at least six
	// tokens.
	m_strTypes = DialogResourceManager.tokenize(m_parent.getImplString(1073741987));
	
	if(bValidateNames)
	{
		setValidators(new DataTable.EditingValidator [] {new NameValidator()});
	}
}

/**
 * Must be set before name edits are validated; NameValidator reads it without a null check.
 */
public void setOriginalNames(StringArray originalNames)
{
	m_saOrigParamNames = originalNames;
}

/**
 * Only types 6 and 16390 are parsed and then unparsed back to text. Every other type returns the
 * value unchanged. The lock is released even when parsing throws F1Exception.
 */
public static String getParsedValue(BookModel bookModel, short type, String value) throws F1Exception
{
	// formula types only
	if (type == 6 || type == 16390)
	{
		BookImpl book = (BookImpl)bookModel.getBook();
		SheetImpl sheet = (SheetImpl)book.getSheet(bookModel.getSheet());

		book.getLock();
		try 
		{
			// parse the formula
			CalcFormula formula = book.getCalcEngine().parse(value, book, sheet, bookModel.getActiveRow(),
					bookModel.getActiveCol(), 36864, null, book.getGroup().getBasicLocaleInfo());
			// unparse the formula back to text
			value = book.getCalcEngine().unparse(formula, book, sheet, bookModel.getActiveRow(), bookModel.getActiveCol(), book.getGroup().getBasicLocaleInfo()).toString();
		}
		finally 
		{
			book.releaseLock();
		}
	}
	return value;
}

@Override
public void editingStopped(ChangeEvent e)
{
	// get editing row and column
	int iCol = getEditingColumn();
	int iRow = getEditingRow();

	super.editingStopped(e);

	// if edit was to a interesting column parse the value
	if(m_iValueCol == iCol || m_iTypeCol == iCol)
	{
		Object valueObject = getValueAt(iRow, m_iValueCol);
		Object typeObject = getValueAt(iRow, m_iTypeCol);
		if(valueObject instanceof String && typeObject instanceof TableComboBoxModel)
		{
			TableComboBoxModel cbm = (TableComboBoxModel)typeObject;
			short type = getReportParamTypeFromName(cbm.getSelectedItem()).getShortType();
			String value = (String)valueObject;
			// Only type 6 with non-empty text is reparsed here.
			if (6 == type && value.length() > 0)
			{
				try
				{
					String parsedValue = getParsedValue(m_bookModel, type, value);

					if(parsedValue != value)
					{
						// if on type, stop editing manually in order to force all listeners to fire
						if(iCol == m_iTypeCol)
						{
							getCellEditor().stopCellEditing();
						}

						// IMPORTANT: change the "value" column
						setValueAt(parsedValue, iRow, m_iValueCol);
						
						// no recursion here, just set editor from value column
						// only do this if on type 
						if(iCol == m_iTypeCol)
						{
							editCellAt(iRow, m_iValueCol);
						}
					}
				}
				catch (F1Exception e1)
				{
					// A failed reparse after a type change clears the value. After a value edit,
					// the error is shown instead. Either way, the value cell is reopened for
					// editing.
					if(iCol == m_iTypeCol)
					{
						// revert back to valid value
						setValueAt("", iRow, m_iValueCol);
					}
					else
					{
						OptionPane.showMessageDialog(m_parent, e1.getLocalizedMessage(), m_bookModel.getApplicationName(), 0);
					}
					
					// get editor
					editCellAt(iRow, m_iValueCol);
				}
			}
		}
	}
}

/**
 * Return the localized type strings.
 * @return the string array containing the localized type strings
 */
String[] getParamStrings()
{
	return m_strTypes;
}

String getActuateParamType(int type)
{
	// A code and the same code plus 16384 share one string. For example, 3 and 16387 both give
	// m_strTypes[3]. Unlisted codes give m_strTypes[0].
	switch (type)
	{
		case 2:
		case 16386:
			return m_strTypes[2];

		case 3:
		case 16387:
			return m_strTypes[3];

		case 4:
		case 16388:
			return m_strTypes[1];

		case 5:
		case 16389:
			return m_strTypes[4];

		case 6:
		case 16390:
			return m_strTypes[5];

		default:
			return m_strTypes[0];
	}
}

/**
 * Returns the actuate type for a localized type string
 * @param strType the localized string that describes the Actuate Type
 * @return the actuate prop type
 */
ReportParameter.EType getReportParamTypeFromName(String strType)
{
    // Any string that does not match entries 0 to 4 is treated as a formula, including text that
    // matches no entry at all. A null argument throws.
    if(strType.equals(m_strTypes[0])) 
    { 
		return ReportParameter.EType.EString;
    }
    else if(strType.equals(m_strTypes[1])){ return ReportParameter.EType.ETimeStamp; }
    else if(strType.equals(m_strTypes[2])){ return ReportParameter.EType.EInteger; }
    else if(strType.equals(m_strTypes[3])){ return ReportParameter.EType.EDouble; }
    else if(strType.equals(m_strTypes[4])) {return ReportParameter.EType.ECurrency;}
	// Formula
	return ReportParameter.EType.EFormula;
}

///////////////////////////////////////////////////////////////////////////////////////
//	Validation methods and classes
///////////////////////////////////////////////////////////////////////////////////////

/** 
 * Keeps track of valid parameter names
 */
private class NameValidator extends DataTable.EditingValidator
{
	/**
	 * Creates a NameValidator.
	 */	
	private NameValidator()
	{
		// empty
	}

	@Override
	boolean isValidEdit(int iRow, int iCol, Object newValue)
	{
	    boolean b = true;

	    // Only the name column is checked. A value that is not a String is rejected.
	    if(iCol == NAME_COL)
	    {
			b = newValue instanceof String;
			if(b)
			{
				String newName = (String)newValue;
	
				// Rows past the original names are new parameters and skip the rename check.
				if(iRow < m_saOrigParamNames.getSize())
				{
					String originalName = m_saOrigParamNames.getString(iRow);					
							
					// 
					// If the name differs from the original parameter name and the original
					// parameter is used in a data source, notify the user and reset the name field.
					//
					if(originalName != null)
					{
						if(!newName.equals(originalName) && m_bookModel.getBook().getDataSourceCollection().isParameterUsed(originalName))
						{
							OptionPane.showMessageDialog(m_parent,
								RscBase.formatString(m_parent.getImplString(1073741893), originalName),
								m_bookModel.getApplicationName(), 0);
							cancelEditing();
							setValueAt(originalName, iRow, iCol);
							b = false;
						}						
					}
				}
				
				//
				// check that the parameter name is valid and does not clash
				// with an already declared parameter...
				//
				if(b && newName.length() > 0)
				{
					if(!ParamHelper.isValidName(m_bookModel.getBook().getGroup(), newName))
					{
						OptionPane.showMessageDialog(m_parent,
							RscBase.formatString(m_parent.getImplString(1073741891), newName),
							m_bookModel.getApplicationName(), 0);
						b = false;
					}
					else
					{
						// Rejects a name already held by any parameter in the book's collection.
						if( ((BookImpl)m_bookModel.getBook()).getReportParameterCollection(false).findParameter(newName) != null)
						{
							OptionPane.showMessageDialog(m_parent,
								RscBase.formatString(m_parent.getImplString(1073742030), newName),
								m_bookModel.getApplicationName(), 0);
							b = false;								
						}
					}
				}

				// Reopen the cell so the user can correct the name.
				if(!b)
				{
					cancelEditing();
					editCellAt(iRow, iCol);					
				}
			}
	    }
	    return b;
	}
}	// NameValidator

}
