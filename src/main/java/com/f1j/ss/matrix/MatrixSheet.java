package com.f1j.ss.matrix;

import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.SharedDataSet;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.Anchor;
import com.f1j.ss.AreaAnchor;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CellFormat;
import com.f1j.ss.InvalidArgumentException;
import com.f1j.ss.InvalidNameException;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.filter.DataFilter;
import com.f1j.ss.styles.CellFormatChanger;
import com.f1j.ss.styles.ExtendedFormatImpl;
import com.f1j.ss.styles.PatternImpl;
import com.f1j.util.F1Exception;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One node per model sheet, arranged by parent sheet under a root that has no sheet. Call order:
 * addSheet builds the tree, grow runs the commands, createWorkbook creates the report sheets, and
 * createContents fills them.
 */
public class MatrixSheet
{
	// the group to which this sheet belongs
	private MatrixGroupImpl m_matrixGroup;

	// the parent of this sheet, or null if this sheet is the root
	private MatrixSheet m_parent;

	// the child sheets of this sheet
	private java.util.ArrayList m_children = new java.util.ArrayList();	// MatrixSheet's

	// the file's Facet elements for this sheet
	private java.util.ArrayList m_facetList = new java.util.ArrayList();	// Facet

	// the model commands for this mxl sheet
	private Commands m_sheetCommands;

	// the model commands for each matrixcell stored by cell co-ordinates Point(row,col) -> Commands
	private HashMap m_cellCommands = new HashMap();

	// the name of the source template sheet this sheet was created with (for error messages)
	private String m_originalSheetName;

	// the number of the sheet the model was created with
	private int m_originalSheetNumber;

	// reference to the original template sheet for this sheet. Once the report book has been created,
	// all the processing is done on the report sheets, not their model template
	private SheetImpl m_originalSheet;

	// the copy of the original sheet that we use for formatting and layout, while
	// placing contents into the report sheet -- since multiple report sheets may be built
	// from a single model sheet, we can't use the model sheet as both a model and build
	// sheet.
	private SheetImpl m_templateSheet;

	// the copy of the m_originalSheet that will become part of the report
	private SheetImpl m_sheet;

	// the name of the sheet within the book. The sheet is not created until the
	// Matrix book is built, so this may be calculated before that, cached, and
	// used to create the sheet
	private String m_sheetName;

	// the code name to be set for the sheet
	private String m_sheetCodeName;

	// the sheet information from the file
	private SheetInfo m_sheetInfo;

	// charts to update when the workbooks are built
	private java.util.ArrayList m_chartInfos = new java.util.ArrayList ();

	// security expression for this sheet, or null if none
	// Holds a TokenList of Token objects
	private Token.TokenList m_securityExpressions;

	// auto filter area for this sheet, if any
	private AutoFilter m_autoFilter;

	// column and row numbers of the columns that were automatically sized
	// Integer objects
	private HashSet m_autoSizedRows = new HashSet ();
	private HashSet m_autoSizedColumns = new HashSet ();

	// true if this sheet is tagged to not be part of the report
	private boolean m_delete;

	// If not null, this sheet was tagged to have all its cells locked for
	// writing if TRUE and unlocked FALSE
	private Boolean m_lockAllCells;

	//if non-null, store these values at the time the sheet is "frozen" for
	//limbo. Columns and rows in these arrays are the 'real' column row number from the
	//template sheet (not adjusted for row/col insertion or deletion) Once the sheet
	//is copied into the report, it's outline format is applied to the new sheet
	//verbatim.
	private boolean m_collapsedOutlineCols[];
	private boolean m_collapsedOutlineRows[];

	// if not null, this sheet has its interior fill color modified
	private ColorImpl m_fillColor = null;

	// if not null, this sheet has its font color modified
	private ColorImpl m_fontColor = null;

	// the group tag associated with this sheet or zero
	// the groupNum determines a repeating color scheme
	private int m_groupNum = 0;

	// the group tag value associated with this sheet or Empty.EMPTY
	// the actual value determines sort order
	private Token.Value m_groupVal = Token.Empty.EMPTY;

	// this set contains elements that store callbacks from all ranges on all sheets under
	// this part of the macro tree that have been fully processed (i.e. executed normally)
	// by the invoker. It is used after the entire macro tree under a root sheet has finished
	// building -- to avoid further execution of the data range callback for a single data range.
	// Type: DataRangeCallback
	private Set m_processedCallbacks = new HashSet();

	// generate an empty sheet -- only used in copy
	private MatrixSheet () { };

	// constructor for the root of the matrix tree
	MatrixSheet (MatrixGroupImpl matrixGroup)
	{
		// The root has no sheet, no sheet info and no auto-filter; only its commands are created.
		m_matrixGroup = matrixGroup;
		m_sheetCommands = new Commands(m_matrixGroup);
	}

	private MatrixSheet(MatrixSheet parent, SheetImpl sheet) throws MatrixException
	{
		m_matrixGroup = parent.m_matrixGroup;
		m_parent = parent;
		m_sheet = sheet;
		m_originalSheetName = sheet.getName ();
		m_originalSheetNumber = sheet.getSheetNumber ();
		m_originalSheet = sheet;
		m_sheetInfo = m_matrixGroup.getSheetInfo (sheet);
		m_sheetCommands = m_sheetInfo.getCommands().copy();
		// Constructing AutoFilter stops any auto-filter on this sheet after saving its range.
		// createTemplateSheet later asserts that the template has no auto-filter.
		m_autoFilter = new AutoFilter (getSheet ());
		storeCellCommands ();
	}

	Commands getCommands()
	{
		return m_sheetCommands;
	}

	MatrixGroupImpl getMatrixGroup ()
	{
		return m_matrixGroup;
	}

	private BookImpl getBook ()
	{
		return m_matrixGroup.getBook ();
	}

	boolean isRoot ()
	{
		return m_parent == null;
	}

	MatrixSheet getParent()
	{
		return m_parent;
	}

	// put a facet element in this sheet
	void setFacet (Facet facet)
	{
		String name = facet.getName ();
		assert name != null;
		for (int i = 0; i < m_facetList.size (); i++)
		{
			// The name is matched exactly, so a name differing only in case is added as a second
			// entry. getFacet returns the first case-insensitive match.
			if (((Facet) m_facetList.get (i)).getName ().equals (name))
			{
				m_facetList.set (i, facet);
				return;
			}
		}
		m_facetList.add (facet);
	}

	// returns the facet with the specified name, inherited if necessary
	// PRECONDITIONS: none
	// POSTCONDITIONS: none
	Facet getFacet(String name) throws MatrixException
	{
		// The root defers every lookup to the group, including a null name. Below the root, a null
		// name means the default facet, and a name not found here is looked up in the parent
		// chain.
		if (isRoot ())
		{
			return getMatrixGroup().getFacet(name);
		}

		if (name == null)
		{
			return getDefaultFacet ();
		}

		for (Iterator it = m_facetList.iterator();it.hasNext();)
		{
			Facet facet = (Facet) it.next ();
			String facetName = facet.getName ();
			if (facetName != null && name.equalsIgnoreCase (facetName))
			{
				return facet;
			}
		}
		return m_parent.getFacet (name);
	}


	// returns this sheet's default facet. Determined by using the DefaultSharedDataSet's name
	// as the facet name, if any, otherwise, the workbook's default facet.
	private Facet getDefaultFacet () throws MatrixException
	{
		if (isRoot ())
		{
			return getMatrixGroup ().getDefaultFacet ();
		}

		SharedDataSet  sharedDataSet = getOriginalSheet ().getSharedDefaultDataSet ();
		String name;
		if (sharedDataSet == null)
		{
			name = getMatrixGroup ().getDefaultFacet ().getName ();
		}
		else
		{
			name = sharedDataSet.getName ();
		}
		// The resolved name goes through getFacet, so the facet may come from this sheet or any
		// ancestor.
		return getFacet (name);
	}

	boolean hidesSectionsWhenNoResults (String sectionName)
	{
		return m_sheetInfo.hidesSectionsWhenNoResults (sectionName);
	}

	// clone this matrixsheet instance, adding the clone just after this
	// instance, and returning the clone. The clone has no associated SheetImpl,
	// but has a copy of the model commands and of the child sheets.
	MatrixSheet createSiblingClone() throws MatrixException
	{
		assert !isRoot();
		MatrixSheet clone = copy();
		// The clone goes directly after this sheet in the parent's list, so later passes over that
		// list handle it immediately after this sheet.
		m_parent.insert(this, clone);
		return clone;
	}

	// insert after, the element that's 'before'
	private void insert(MatrixSheet before, MatrixSheet after) throws MatrixException
	{
		int size = m_children.size();
		for (int i = 0; i < size; i++)
		{
			// Matching is by identity, not equals. If 'before' is not a child, nothing is inserted
			// and an exception is thrown.
			if ((MatrixSheet) m_children.get(i) == before)
			{
				m_children.add(i+1, after);
				return;
			}
		}
		throw new MatrixException(1073741954);
	}

	private MatrixSheet copy()
	{
		MatrixSheet copy = new MatrixSheet();

		copy.m_matrixGroup = m_matrixGroup;
		// The clone keeps this sheet's parent, so it becomes a sibling. Nested copies below are
		// re-parented to the clone so its subtree never points back at this sheet.
		copy.m_parent = m_parent;
		copy.m_facetList = new java.util.ArrayList(m_facetList);
		copy.m_sheetCommands = m_sheetCommands.copy();
		// The clone shares this sheet's cell-command map rather than taking its own, so both read
		// the same Point(row, col) to Commands entries. m_sheet is left null so
		// createWorkbookSheet gives the clone its own copy of the original sheet. m_templateSheet
		// stays null, which keeps createTemplateSheet's assertion valid for the clone. The
		// processed callbacks, auto-sized sets, chart infos, delete flag and group tags are not
		// carried over; the clone starts with the defaults.
		copy.m_cellCommands = m_cellCommands;
		copy.m_sheet = null;
		copy.m_sheetName = m_sheetName;
		copy.m_sheetCodeName = m_sheetCodeName;
		copy.m_originalSheet = m_originalSheet;
		copy.m_originalSheetName = m_originalSheetName;
		copy.m_originalSheetNumber = m_originalSheetNumber;
		copy.m_sheetInfo = m_sheetInfo;
		// The clone gets its own AutoFilter holding the same saved range, so each report sheet
		// keeps its own anchor; the model sheet's auto-filter was already stopped when this sheet
		// was constructed.
		copy.m_autoFilter = new AutoFilter (m_autoFilter);
		copy.m_lockAllCells = m_lockAllCells;
		copy.m_fillColor = m_fillColor;
		copy.m_fontColor = m_fontColor;
		int size = m_children.size();
		copy.m_children = new java.util.ArrayList(size);
		for (int i = 0; i < size; i++)
		{
			MatrixSheet nestedCopy = ((MatrixSheet)m_children.get(i)).copy();
			nestedCopy.m_parent = copy;
			copy.m_children.add(nestedCopy);
		}

		return copy;
	}

	SheetImpl getSheet ()
	{
		return m_sheet;
	}

	// returns the name to use for the sheet on the reports workbook. May be
	// altered by code after the sheet is created.
	String getSheetName ()
	{
		// The name is generated once and cached. The root has no original sheet, so it returns
		// null unless a name was set. Clones copy the cached value.
		if (m_sheetName == null && m_originalSheet != null)
		{
			m_sheetName = getMatrixGroup ().createSheetName (m_originalSheetName);
		}

		return m_sheetName;
	}

	// sets the name of this sheet. Can be called at any time, but the name will
	// not take effect until the report workbook is created.
	void setSheetName (String sheetName) throws MatrixException
	{
		// A null or blank name becomes "_" before createSheetName. m_sheetName is assigned before
		// validation, so it holds the rejected name when the exception is thrown.
		if (sheetName == null || sheetName.trim ().length () == 0)
		{
			sheetName = "_"; // $NON-NLS-1$
		}
		m_sheetName = getMatrixGroup ().createSheetName (sheetName);
		try {
			SheetImpl.checkInvalidSheetName (m_sheetName);
		} catch (InvalidNameException e) {
			throw new MatrixException(1073741962, m_sheetName);
		}
	}

	// returns the template sheet, which is a deep copy of the original sheet (or it *is* the
	// original sheet if there is only one report being built from a template.)
	SheetImpl getTemplateSheet ()
	{
		assert m_templateSheet != null: "assertion: template sheet hasn't been created yet"; // $NON-NLS-1$
		return m_templateSheet;
	}

	// returns the model sheet from the model workbook
	SheetImpl getOriginalSheet ()
	{
		return m_originalSheet;
	}

	private String getOriginalSheetName ()
	{
		return m_originalSheetName;
	}

	private int getOriginalSheetNumber ()
	{
		return m_originalSheetNumber;
	}

	void setSheetCodeName (String codeName)
	{
		m_sheetCodeName = codeName;
	}

	private boolean isLeaf ()
	{
		return m_children.size() == 0;
	}

	void grow () throws MatrixException
	{
		try
		{
			// run the sheet commands
			getMatrixGroup().getInvoker ().invokeSheetCommands (this);

			// if the grow command was 'deleteResults' there will be no physical sheet at this point,
			// so don't bother looking at this leaf or any below it
			if (m_delete)
			{
				return;
			}
		}
		catch (Exception e)
		{
			throw new MatrixException(e, 1073741961, m_originalSheetName);
		}

		// size() is re-read on each pass. If a child's commands call createSiblingClone, the clone
		// is inserted right after that child and is grown later in this same loop. Exceptions from
		// children propagate as thrown, without this sheet's name added.
		for (int i = 0; i < m_children.size (); i++)
		{
			MatrixSheet matrixSheet = (MatrixSheet) m_children.get (i);
			matrixSheet.grow ();
		}
	}

	// look for the specified model sheet and if present, ensure that it is included as
	// a child of this MatrixSheet. If it is found this method returns true, otherwise false.
	// Does not check any sheet that is not a child of this MatrixSheet or of one of its descendents.
	// PRECONDITION: none
	// POSTCONDITION: If this method returns true, a MatrixSheet is included that represents the
	// specified SheetImpl.
	boolean addSheet (SheetImpl sheetImpl) throws MatrixException
	{
		// A root accepts sheets with no parent sheet; any other node accepts sheets whose parent
		// is its own SheetImpl. The method returns false both when the sheet is already present
		// and when no node matches.
		boolean isChild;
		SheetImpl parentSheet = sheetImpl.getMatrixInfo ().getParentSheet ();
		if (isRoot ())
		{
			isChild = parentSheet == null;
		}
		else
		{
			isChild = parentSheet == getSheet ();
		}

		if (isChild)
		{
			// it is already included
			for (Iterator it = m_children.iterator (); it.hasNext ();)
			{
				MatrixSheet matrixSheet = (MatrixSheet) it.next ();
				if (matrixSheet.getSheet () == sheetImpl)
				{
					return false;
				}
			}

			// add it
			MatrixSheet matrixSheet = new MatrixSheet (this, sheetImpl);
			m_children.add (matrixSheet);
			return true;
		}
		else
		{
			// recurse children
			for (Iterator it = m_children.iterator (); it.hasNext ();)
			{
				MatrixSheet matrixSheet = (MatrixSheet) it.next ();
				if (matrixSheet.addSheet (sheetImpl))
				{
					return true;
				}
			}
		}

		return false;
	}

	// stores references to all of the MatrixCell commands in this sheet
	// and clears the commands attached to the Entry objects in each
	private void storeCellCommands ()
	{
		// Commands are moved out of the cells into m_cellCommands, keyed as Point(row, col). The
		// entry and value are then cleared from the sheet. In a merged area only the top-left cell
		// keeps commands; the other cells are just cleared. Any Throwable is swallowed, and only
		// an assertion reports it.
		assert getSheet () != null: "assertion: can't reference cell commands, sheet is null"; // $NON-NLS-1$

		int nDataRanges = getSheet ().getDataRangeCount ();
		for (int iDataRange = 0; iDataRange < nDataRanges; iDataRange++)
		{
			MatrixRangeImpl matrixRangeImpl = getSheet ().getMatrixRangeImpl (iDataRange);
			int row1 = matrixRangeImpl.getBounds ().getRow1 ();
			int row2 = matrixRangeImpl.getBounds ().getRow2 ();
			int col1 = matrixRangeImpl.getBounds ().getCol1 ();
			int col2 = matrixRangeImpl.getBounds ().getCol2 ();
			for (int iRow = row1; iRow <= row2; iRow++)
			{
				for (int iCol = col1; iCol <= col2; iCol++)
				{
					com.f1j.ss.Cell cell = getSheet ().getCell (iRow, iCol);
					if (cell != null && cell.isMatrix ())
					{
						try
						{
							TArea mergedArea = getSheet ().getMergedCell (iRow, iCol);
							if (mergedArea != null && (mergedArea.getRow1 () != iRow || mergedArea.getCol1 () != iCol))
							{
								// part of a merged cell, but not the "lead" cell
								cell.clearValue ();
							}
							else
							{
								Cell matrixCell = (Cell) cell;
								Point point = new Point (iRow, iCol);
								Commands commands = matrixCell.getMatrixCommands ();
								m_cellCommands.put (point, commands);
								getSheet ().setEntry (iRow, iCol, null);
								getSheet ().getCell (iRow, iCol).clearValue ();
							}
						}
						catch (Throwable e)
						{
							assert false : "assertion: failure in storeCellCommands," + e.getMessage (); // $NON-NLS-1$
						}
					}
				}
			}
		}
	}

	// returns the stored commands from the specified model cell coords, or null if the cell isn't a matrix cell.
	Commands getCellCommands (int row, int col)
	{
		// The key must be built as (row, col) in the same order storeCellCommands used. An unknown
		// cell returns null.
		Point point = new Point (row, col);
		Commands commands = (Commands) m_cellCommands.get (point);
		return commands;
	}

	// sets the template sheet to a copy of m_sheet if the sheet must be duplicated for the report,
	// otherwise to m_sheet itself.
	private void createTemplateSheet () throws MatrixException
	{
		assert m_templateSheet == null: "assertion: template already exists"; // $NON-NLS-1$

		if (isRoot())
		{
			// root never has a sheet created
			m_templateSheet = m_sheet;
		}
		else if (getSheet().needsDuplicatedForReport())
		{
			try
			{
				// The duplicate is appended at the end of the book under a removable name, so it
				// is dropped with the other marked sheets.
				m_templateSheet = getBook ().copySheet (getBook ().getSheetCount (), m_sheet, false);
				m_templateSheet.setName (getMatrixGroup ().getRemovableSheetName ());
			}
			catch (InvalidArgumentException e)
			{
				// not a known error condition
				throw new MatrixException(e);
			}
			catch (F1Exception e)
			{
				// not a known error condition
				throw new MatrixException(e);
			}
		}
		else
		{
			m_templateSheet = m_sheet;
		}

		// The template must exist and carry no auto-filter; the auto-filter is re-created on the
		// report sheet only.
		assert m_templateSheet != null && !m_templateSheet.hasAutoFilter ();
	}

	//Remove all matrix properties from the template sheet's ranges. This
	//is done after the entire range is written (as opposed to any rangeimpl being removed
	//as it's constructed) because some information may be needed by overlapping ranges.
	private void detachTemplateSheetDataRanges ()
	{
		int nDataRanges = getTemplateSheet ().getDataRangeCount ();
		for (int iDataRange = 0; iDataRange < nDataRanges; iDataRange++)
		{
			MatrixRangeImpl matrixRangeImpl = getTemplateSheet ().getMatrixRangeImpl (iDataRange);
			matrixRangeImpl.detachFromSheet ();
		}
	}

	// builds the sheets in the MatrixBook. if a macro fails in such a way that we reach an unknown state,
	// the failure is rethrown to the caller.
	void createWorkbook () throws MatrixException
	{
		assert isRoot ();

		// Protection stays suspended for every top-level build and is restored in finally, even
		// when a build throws. Children that return false are removed here, so createContents
		// never sees them.
		int protMode = getBook ().suspendProtection ();
		try
		{
			for (Iterator it = m_children.iterator (); it.hasNext ();)
			{
				MatrixSheet child = (MatrixSheet) it.next ();
				boolean copySheet = child.createWorkbookSheets ();
				if (!copySheet)
				{
					// remove the child from the sheet list.
					it.remove ();
				}
			}
		}
		finally
		{
			getBook ().resumeProtection (protMode);
		}
	}

	// create and return true if this sheet and any child sheets were successfully built, or false if there is no
	// sheet, because security rules have caused it to be completely elided from the results.
	private boolean createWorkbookSheets () throws MatrixException
	{
		assert !isRoot ();

		boolean grantedAccess;
		try
		{
			// Is this sheet allowed?
			grantedAccess = getMatrixGroup ().getInvoker ().checkSheetSecurity (this);
		}
		catch (Exception e)
		{
			// The error names the grant expression if one is found, otherwise "(unknown)".
			GrantExpressionImpl grantExpression = m_sheetInfo.findGrantExpression ();
			String grantName;
			if (grantExpression == null)
			{
				grantName = "(unknown)";
			}
			else
			{
				grantName = grantExpression.getName();
			}
			throw new MatrixException(e, 1073741877, grantName);
		}

		// if access is not granted or the sheet is tagged for deletion, then this sheet should be removed
		if (!grantedAccess || m_delete)
		{
			// We cannot immediately delete the sheet here because of the following problem.
			//
			// Suppose we have two sheets, Sheet1 and Sheet2. Sheet1 contains the lead ranges
			// for Sheet2. Suppose Sheet1 is limbo'd because it is not granted. We have this
			// sequence of events:
			//
			// 1. v.getMatrixInfo().deleteSheet()
			// 2. Creating the other sheets.
			//
			// When creating Sheet2, the view needs to access Sheet1's lead table. But if it
			// has been deleted, we have a problem.
			//
			// The solution is to mark the sheets for deletion. After the entire workbook has
			// been built, we delete the marked sheets.
			markPhysicalSheetForDeletion ();
			return false;
		}

		// child sheets placed before this sheet in the model are built first
		for (int i = 0; i < m_children.size (); i++)
		{
			MatrixSheet child = (MatrixSheet) m_children.get (i);
			if (child.getOriginalSheetNumber () < getOriginalSheetNumber ())
			{
				boolean copyChild = child.createWorkbookSheets ();
				if (!copyChild)
				{
					m_children.remove (i--);
				}
			}
		}

		try
		{
			createWorkbookSheet ();
		}
		catch (Exception e)
		{
			// rethrow the exception
			throw new MatrixException(e, 1073741955, m_originalSheetName);
		}

		for (int i = 0; i < m_children.size (); i++)
		{
			MatrixSheet child = (MatrixSheet) m_children.get (i);
			if (child.getOriginalSheetNumber () > getOriginalSheetNumber ())
			{
				boolean copyChild = child.createWorkbookSheets ();
				if (!copyChild)
				{
					m_children.remove (i--);
				}
			}
		}

		return true;
	}

	// We cannot immediately delete the sheets as we build the workbook. Instead
	// they are renamed with a removable sheet name, together with the sheets of all
	// child sheets, so they can be deleted afterwards.
	private void markPhysicalSheetForDeletion () throws MatrixException
	{
		try
		{
			if (m_sheet != null)
			{
				String removableName = getMatrixGroup().getRemovableSheetName();
				m_sheet.setName (removableName);
			}

			for (Iterator it = m_children.iterator ();it.hasNext();)
			{
				MatrixSheet matrixSheet = (MatrixSheet) it.next ();
				matrixSheet.markPhysicalSheetForDeletion ();
			}
		}
		catch (F1Exception e)
		{
			// not a known error condition
			throw new MatrixException(new com.f1j.ss.report.functions.InvalidNameException(com.f1j.ss.report.functions.InvalidNameException.eGeneric));
		}
	}

	private void createWorkbookSheet () throws MatrixException, F1Exception
	{
		BookImpl book = getMatrixGroup ().getBook ();
		int sheetPos = getMatrixGroup ().getSheetInsertionPoint ();

		//If the sheet was previously copied once then it has already been created.
		if( m_sheet == null )
		{
			m_sheet = book.copySheet (sheetPos, getOriginalSheet());
		}

		// rename the sheet if its name differs from the report sheet name
		if (!getSheetName ().equals (getSheet ().getName ()))
		{
			// watch out for collisions
			int existingSheetNumber = MatrixGroupImpl.findSheet(book,m_sheetName);
			if (existingSheetNumber >= 0)
			{
				throw new MatrixException(1073741957, m_originalSheetName, m_sheetName);
			}

			try
			{
				m_sheet.setName (getSheetName ());
			}
			catch (F1Exception e)
			{
				// not a known error condition
				throw new MatrixException(new com.f1j.ss.report.functions.InvalidNameException(com.f1j.ss.report.functions.InvalidNameException.eGeneric));
			}
		}

		// set any code name (technically not part of creating workbook, but is separate from contents)
		if (m_sheetCodeName != null)
		{
			m_sheet.setCodeName (m_sheetCodeName);
		}

		assert m_autoFilter != null: "assertion: autoFilter information was not saved for this sheet"; // $NON-NLS-1$
	// create the auto-filter anchor, if any
		m_autoFilter.createAnchor (getSheet ());
	}

	// creates content for all the child sheets, descendants first.
	void createContents () throws MatrixException
	{
		// first the descendants of the children...
		for (Iterator it = m_children.iterator (); it.hasNext ();)
		{
			MatrixSheet matrixSheet = (MatrixSheet) it.next ();
			if (!matrixSheet.isLeaf ())
			{
				matrixSheet.createContents ();
			}
		}

		// then the children themselves.
		for (Iterator it = m_children.iterator (); it.hasNext ();)
		{
			MatrixSheet matrixSheet = (MatrixSheet) it.next ();
			try
			{
				// A sheet with no SheetImpl gets no content.
				if( matrixSheet.getSheet () != null )
				{
					// suspend the sheet protection while the content is built
					int oldProtMode = matrixSheet.m_sheet.suspendProtection ();
					try
					{
						matrixSheet.createContent ();
						m_processedCallbacks.addAll(matrixSheet.getProcessedCallbacks());
					}
					finally
					{
						matrixSheet.m_sheet.resumeProtection (oldProtMode);
					}
				}
			}
			catch (Exception e)
			{
				throw new MatrixException(e, 1073741955, matrixSheet.getOriginalSheetName ());
			}
		}


	}

	Set getProcessedCallbacks()
	{
		return Collections.unmodifiableSet(m_processedCallbacks);
	}

	// builds the content and formatting for the contents in the current sheet.
	private void createContent () throws MatrixException
	{
	// make a copy of the sheet if necessary
		createTemplateSheet ();

		int templateSheetNumRanges = getTemplateSheet ().getDataRangeCount ();
		int sheetNumRanges = m_sheet.getDataRangeCount ();
		assert templateSheetNumRanges == sheetNumRanges: "Target sheet must have same ranges as template sheet, or we will take exceptions below"; // $NON-NLS-1$

		ArrayList rangeBuilders = new ArrayList(templateSheetNumRanges);//MatrixRangeBuilder in firstcell order

		// copy in the content -- only need to iterate the template sheet (which is >= sheet size)
		for (int iRange = 0; iRange < templateSheetNumRanges; iRange++)
		{
			MatrixRangeImpl templateSheetRange = getTemplateSheet ().getMatrixRangeImpl (iRange);
			MatrixRangeImpl sheetRange = m_sheet.getMatrixRangeImpl (iRange);

			MatrixRangeBuilder rangeBuilder = new MatrixRangeBuilder (
					templateSheetRange,
					this,
					templateSheetRange.getDataRangeCallbacks(),
					sheetRange.getDataRangeCallbacks());


			// Insertion sort by top-left cell, row first, then column. A range is placed before
			// the first entry that starts strictly later, so ranges with equal starts keep their
			// index order. Example: ranges starting at (5,0), (2,3), (2,1) end up ordered (2,1),
			// (2,3), (5,0).
			int j = 0;
			for (j = 0; j < rangeBuilders.size(); j++)
			{
				TArea builderBounds = rangeBuilder.getMatrixRange().getBounds();
				TArea otherBounds = ((MatrixRangeBuilder)rangeBuilders.get(j)).getMatrixRange().getBounds();

				// order by row, then column
				if (builderBounds.getRow1() < otherBounds.getRow1() ||
					(builderBounds.getRow1() == otherBounds.getRow1() &&
							builderBounds.getCol1() < otherBounds.getCol1()))
				{
					break;
				}
			}
			rangeBuilders.add(j, rangeBuilder);

		}

		// With no ranges, outlines are left untouched and the collapsed-outline arrays stay null.
		// That agrees with the passes below, because reapplyExternalRowColumnProperties, which
		// reads those arrays, only runs once at least one range exists.
		if (templateSheetNumRanges > 0)
		{
			//remove range callbacks to prevent evaluation while inserting values,formatting, etc (if we don't do this, things slow way
			//down, esp. if ranges contain cumulative data range callbacks)
			detachTemplateSheetDataRanges ();

			// must not insert new rows into collapsed outline
			expandTemplateOutlines ();
			// Outlining is cleared on the report sheet only. The template's levels are kept, so
			// applyOutlining and the gap reapply can rebuild the report's outlining from them.
			removeOutlining ();
		}

		// cell locking must be done independently, and before cell contents and formatting are applied, because during
		// contents and formatting `growth' we need to know whether to put new cell arts into locked or unlocked state
		// this won't have any impact when we copy formatting in the main copy routine, because the protection info is
		// part of the formatting info, and will be copied exactly
		applyCellLocking ();

		// applying colors (interior, font) must be done independently and before cell contents and formatting are applied
		// see comment on cell locking above
		applyColors ();

		//Go through and build up all ranges from top left to bottom right
		Iterator i = rangeBuilders.iterator();
		while(i.hasNext())
		{
			MatrixRangeBuilder nextRangeBuilder = (MatrixRangeBuilder)i.next();
			m_matrixGroup.getFormatBuilder().clearCache();
			nextRangeBuilder.build ();
			//grow/shrink limbo area to fit exactly the builder results
			nextRangeBuilder.clearAndResizeRangeArea();

			m_matrixGroup.getFormatBuilder().clearCache();

			//write only builds the requested height/width from sidelined ranges it does NOT
			//do a clear or grow/shrink operation.
			nextRangeBuilder.write();
			nextRangeBuilder.evaluateCallbacks();
			m_processedCallbacks.addAll(nextRangeBuilder.getProcessedCallbacks());
		}


		// Second pass: drain the ranges top to bottom. Each range's rows, columns, page breaks and
		// outlines are set before the template properties of the gap that follows it are
		// reapplied. After the last range, the gap runs to the end of the sheet.
		MatrixRangeBuilder lastRangeBuilder = null;
		while(rangeBuilders.size() > 0)
		{
			MatrixRangeBuilder nextRangeBuilder = (MatrixRangeBuilder)rangeBuilders.remove(0);

			// apply changes to row and column sizes and manual page breaks in the main report area, in order top to bottom!
			nextRangeBuilder.resizeRowsAndColumns ();
			nextRangeBuilder.applyPageBreaks();

			nextRangeBuilder.applyOutlining ();

			reapplyExternalRowColumnProperties(lastRangeBuilder,nextRangeBuilder);

			lastRangeBuilder = nextRangeBuilder;

		}

		if(lastRangeBuilder != null)
		{
			reapplyExternalRowColumnProperties(lastRangeBuilder,null);
		}

		updateCharts ();
		m_autoFilter.apply (getSheet ());
	}



	// Reapplies row heights, column widths and outline properties from the template sheet to the report
	// rows and columns lying between the end of one range and the start of the next (or the sheet's end).
	private void reapplyExternalRowColumnProperties(MatrixRangeBuilder oldRangeBuilder,MatrixRangeBuilder nextRangeBuilder)
	{
		//potential start
		int oldBeginRow = 0,oldBeginTemplateRow=0;
		int oldBeginCol = 0,oldBeginTemplateCol=0;
		if(oldRangeBuilder != null)
		{
			oldBeginRow = oldRangeBuilder.getEndingRow() + 1;
			oldBeginCol = oldRangeBuilder.getEndingCol() + 1;

			oldBeginTemplateRow = oldRangeBuilder.getMatrixRange().getBounds().getRow2() + 1;
			oldBeginTemplateCol = oldRangeBuilder.getMatrixRange().getBounds().getCol2() + 1;
		}

		//potential end
		int endRow,endCol;
		if(nextRangeBuilder != null)
		{
			endRow = nextRangeBuilder.getStartingRow() - 1;
			endCol =  nextRangeBuilder.getStartingCol() - 1;
		}
		else
		{
			endRow = getSheet().getLastRow();
			endCol =  getSheet().getLastCol();
		}

		int nRows = endRow - oldBeginRow + 1;//could be zero
		int nCols = endCol - oldBeginCol + 1;//could be zero

		//we take copies of the template properties, and write them to the current sheet, if they're not already the same.
		for(int r=0;r<nRows;r++)
		{
			int curTemplateRow = oldBeginTemplateRow + r;
			int curReportRow = oldBeginRow + r;

			//height
			if( getSheet().getRowHeight( curReportRow ) != getTemplateSheet().getRowHeight( curTemplateRow ))
			{
				getSheet ().setRowHeight(curReportRow,curReportRow, getTemplateSheet().getRowHeight( curTemplateRow ), false,false);
			}
			//outline level
			if( getSheet().getRowOutlineLevel(curReportRow) != getTemplateSheet().getRowOutlineLevel(curTemplateRow) )
			{
				try{
					getSheet ().setRowOutlineLevel( curReportRow, curReportRow, getTemplateSheet ().getRowOutlineLevel(curTemplateRow) ,false );
				}catch(F1Exception ex){}
			}
		}

		for(int c=0;c<nCols;c++)
		{
			int curTemplateCol = oldBeginTemplateCol + c;
			int curReportCol = oldBeginCol + c;
			//width
			if( getSheet().getColWidth( curReportCol ) != getTemplateSheet().getColWidth( curTemplateCol ))
			{
				try{
					getSheet ().setColWidth( curReportCol,curReportCol,getTemplateSheet().getColWidth( curTemplateCol ), false );
				}catch(F1Exception ex){}//ignore
			}
			//outline level
			if( getSheet().getColOutlineLevel(curReportCol) != getTemplateSheet().getColOutlineLevel(curTemplateCol) )
			{
				try{
					getSheet ().setColOutlineLevel( curReportCol,curReportCol,getTemplateSheet ().getColOutlineLevel(curTemplateCol) , false );
				}catch(F1Exception ex){}
			}
		}

		// Collapsing runs in separate loops, only after heights, widths and outline levels for the
		// whole gap have been written.
		for(int r=0;r<nRows;r++)
		{
			int curTemplateRow = oldBeginTemplateRow + r;
			int curReportRow = oldBeginRow + r;

			try{if(wasTemplateRowOutlineCollapsed(curTemplateRow)) getSheet().setRowOutlineCollapsed(curReportRow,true);}catch(F1Exception ex){}
		}
		for(int c=0;c<nCols;c++)
		{
			int curTemplateCol = oldBeginTemplateCol + c;
			int curReportCol = oldBeginCol + c;
			try{if(wasTemplateColOutlineCollapsed(curTemplateCol)) getSheet().setColOutlineCollapsed(curReportCol,true);}catch(F1Exception ex){}
		}

	}

	// delete all column and row outlining from the sheet
	private void removeOutlining () throws MatrixException
	{
		try
		{
			int maxCol = m_sheet.getLastCol ();
			m_sheet.setColOutlineLevel (0, maxCol, 0, false);

			int maxRow = m_sheet.getLastRow ();
			m_sheet.setRowOutlineLevel (0, maxRow, 0, false);
		}
		catch (F1Exception e)
		{
			throw new MatrixException(e);
		}
	}

	//Expand all collapsed groups on the template sheet before attempting to copy them, or insert rows/cols in them,
	//storing the collapsed groups in m_collapsedOutlineCols and m_collapsedOutlineRows for later

	private void expandTemplateOutlines () throws MatrixException
	{

		try
		{
			{
				int colCount = getTemplateSheet().getLastCol();
				// The arrays are indexed by template row or column number. Example: a last column
				// of 7 gives 8 flags, indices 0..7. A negative last column gives an empty array.
				m_collapsedOutlineCols = new boolean[colCount >= 0 ? colCount+1 : 0];

				for(int colInd=0;colInd<m_collapsedOutlineCols.length;colInd++)
				{
					// outline type 2: collapsed
					m_collapsedOutlineCols[colInd] = getTemplateSheet ().getColOutlineType (colInd) == 2;
					if(m_collapsedOutlineCols[colInd]) getTemplateSheet ().setColOutlineCollapsed (colInd, false);
				}

			}
			{
				int rowCount = getTemplateSheet().getLastRow();
				m_collapsedOutlineRows = new boolean[rowCount >= 0 ? rowCount+1 : 0];

				for(int rowInd=0;rowInd<m_collapsedOutlineRows.length;rowInd++)
				{
					m_collapsedOutlineRows[rowInd] = getTemplateSheet ().getRowOutlineType (rowInd) == 2;
					if(m_collapsedOutlineRows[rowInd]) getTemplateSheet ().setRowOutlineCollapsed (rowInd, false);
				}
			}
		}
		catch (F1Exception e)
		{
			throw new MatrixException(e);
		}
	}
	boolean wasTemplateColOutlineCollapsed (int col)
	{
		assert m_collapsedOutlineCols != null: "assertion: outline collapse info not stored"; // $NON-NLS-1$
		// Callers need expandTemplateOutlines to have run first. An index past the array is
		// reported as not collapsed.
		return col < m_collapsedOutlineCols.length ? m_collapsedOutlineCols[col] : false;// columns past the stored ones were not collapsed
	}

	boolean wasTemplateRowOutlineCollapsed (int row)
	{
		assert m_collapsedOutlineRows != null: "assertion: outline collapse info not stored"; // $NON-NLS-1$
		return row < m_collapsedOutlineRows.length ? m_collapsedOutlineRows[row] : false;// rows past the stored ones were not collapsed
	}

	// Cell locking information for this sheet kicks in as the sheet is built (rather than before)
	// because we don't want to prevent the insertion of row and column properties or merging cells.
	private void applyCellLocking () throws MatrixException
	{
		// if the startup info didn't identify any locking action, don't do anything
		if (m_lockAllCells == null)
		{
			return;
		}

		assert getSheet () != null: "assertion: can't lock cells, sheet not created yet"; // $NON-NLS-1$

		try
		{
			CellFormat format = new CellFormat(getBook ());
			format.getProtectionFormat().setLocked (m_lockAllCells.booleanValue ());
			// The whole sheet gets the lock state. These bounds are the same ones applyColors
			// uses.
			format.setCellFormats(getSheet (), 0, 0, 1073741823, 32767);
		}
		catch (F1Exception e)
		{
			throw new MatrixException(e, 1073741963);
		}
	}

	// Color (fill color, font color) information for this sheet kicks in as the sheet is built (rather than before)
	// because we don't want one sheet's colors to affect other sheets.
	private void applyColors () throws MatrixException
	{
		// only do something if at least one color has been defined
		if (m_fillColor == null && m_fontColor == null)
		{
			return;
		}

		assert getSheet () != null: "assertion: can't color cells, sheet not created yet"; // $NON-NLS-1$

		try
		{
			TArea sheetArea = new TArea(0, 0, 1073741823, 32767);
			com.f1j.ss.RangeImpl range = new com.f1j.ss.RangeImpl(getSheet(), sheetArea);
			ExtendedFormatImpl format = new ExtendedFormatImpl(getBook ());
			if (m_fillColor != null)
			{
				// A fill color needs a pattern. SOLID is set only when the format has none.
				if(format.getFillFormat().getPattern() == null) format.getFillFormat().setPattern(PatternImpl.SOLID);
				format.getFillFormat().setFillColor(m_fillColor);
			}
			if (m_fontColor != null)
			{
				format.getFontFormat().setColor(m_fontColor);
			}
			CellFormatChanger t = new CellFormatChanger();
			t.applyExtendedFormat(format, range);
		}
		catch (F1Exception e)
		{
			throw new MatrixException(e);
		}
	}

	// call this method during the template callback phase, when chart information is being parsed
	void addChartInfo (String chart, String series, boolean wantsRow)
	{
		// The sheet name is passed as null here. updateCharts later supplies the report sheet's
		// actual name, once the sheet exists.
		Invoker.ChartInfo sactChartInfo = getMatrixGroup ().getInvoker ().makeChartInfo (null, chart, series, wantsRow);
		m_chartInfos.add (sactChartInfo);
	}

	// update all of the charts in this sheet.
	private void updateCharts ()
	{
		Iterator it = m_chartInfos.iterator ();
		while (it.hasNext ())
		{
			Invoker.ChartInfo sactChartInfo = (Invoker.ChartInfo) it.next ();
			getMatrixGroup ().getInvoker ().addChartInfo (getSheet ().getName (), sactChartInfo.getChart (), sactChartInfo.getSource (), sactChartInfo.wantSeriesInRow ());
		}
	}

	// get a list of all security expressions associated with this sheet.
	Token.TokenList getSecurityExpressions() throws MatrixException
	{
		if (m_securityExpressions == null)
		{
			m_securityExpressions = m_sheetInfo.getSecurityExpressions ();

			// validate the expressions against the sheet's security validation info
			ValidationInfo validationInfo = ValidationInfo.createSheetSecurityValidationInfo (m_sheetInfo);
			m_securityExpressions.validate (validationInfo);
		}

		return m_securityExpressions;
	}


	// returns the grant expression associated with this sheet, or null. Does not
	// search parent sheets.
	GrantExpressionImpl getGrantExpression ()
	{
		return m_sheetInfo.findGrantExpression ();
	}

	// records which columns have been autosized
	void setColumnAutoSized (int iCol)
	{
		m_autoSizedColumns.add (new Integer (iCol));
	}

	boolean isColumnAutoSized (int iCol)
	{
		return m_autoSizedColumns.contains (new Integer (iCol));
	}

	// records which rows have been autosized
	void setRowAutoSized (int iRow)
	{
		m_autoSizedRows.add (new Integer (iRow));
	}

	boolean isRowAutoSized (int iRow)
	{
		return m_autoSizedRows.contains (new Integer (iRow));
	}

	// tags this and all child sheets to not be part of the report
	void delete ()
	{
		m_delete = true;
		// Flags set by delete, lockAllCells, setFillColor and setFontColor reach only the children
		// present at the time of the call.
		for (Iterator it = m_children.iterator (); it.hasNext ();)
		{
			MatrixSheet child = (MatrixSheet) it.next ();
			child.delete ();
		}
	}

	// tag this and all child sheets to have their cell contents locked if true or
	//  unlocked if false.
	void lockAllCells (boolean value)
	{
		m_lockAllCells = value ? Boolean.TRUE : Boolean.FALSE;
		for (Iterator it = m_children.iterator (); it.hasNext ();)
		{
			MatrixSheet child = (MatrixSheet) it.next ();
			child.lockAllCells (value);
		}
	}

	// get this sheet's lock state. Returns null if no locking was requested, otherwise TRUE if locked or FALSE if unlocked
	Boolean getLockState ()
	{
		return m_lockAllCells;
	}

	// sets the interior fill color for this sheet
	void setFillColor (ColorImpl color)
	{
		m_fillColor = color;
		for (Iterator it = m_children.iterator (); it.hasNext ();)
		{
			MatrixSheet child = (MatrixSheet) it.next ();
			child.setFillColor (color);
		}
	}

	ColorImpl getFillColor ()
	{
		return m_fillColor;
	}

	// sets the font color for this sheet
	void setFontColor (ColorImpl color)
	{
		m_fontColor = color;
		for (Iterator it = m_children.iterator (); it.hasNext ();)
		{
			MatrixSheet child = (MatrixSheet) it.next ();
			child.setFontColor (color);
		}
	}

	ColorImpl getFontColor ()
	{
		return m_fontColor;
	}

	void setGroupNum (int groupNum)
	{
		assert groupNum >= 0;
		m_groupNum = groupNum;
	}

	//Returns the groupNum directly associated with this sheet
	int getLocalGroupNum ()
	{
		return m_groupNum;
	}

	//returns the nearest non-zero groupNum associated with this sheet or one of its ancestors
	int getGroupNum ()
	{
		// Zero means no group here, so the parent is asked. The root's value is returned even when
		// it is zero.
		if (getLocalGroupNum () <= 0 && getParent () != null)
		{
			// if none here, try parent
			return getParent ().getGroupNum ();
		}
		else
		{
			return getLocalGroupNum ();
		}
	}

	void setGroupVal (Token.Value groupVal)
	{
		assert groupVal != null;
		m_groupVal = groupVal;
	}

	// returns the groupVal directly associated with this sheet
	private Token.Value getLocalGroupVal ()
	{
		return m_groupVal;
	}

	// returns the nearest non-EMPTY groupVal associated with this sheet or one of its ancestors
	Token.Value getGroupVal ()
	{
		// The check compares by identity with the EMPTY instance; any other value stops the climb.
		if (getLocalGroupVal() == Token.Empty.EMPTY && getParent() != null)
		{
			// if none here, try parent
			return getParent().getGroupVal();
		}
		else
		{
			return getLocalGroupVal();
		}
	}

	// find the sheet by name, in this sheet or its descendants
	Sheet findSheet (String sheetName)
	{
		// The match is case-insensitive. A matching node returns its SheetImpl even when that is
		// null, and its children are not searched.
		if (getSheetName () != null && getSheetName ().equalsIgnoreCase (sheetName))
		{
			return getSheet ();
		}
		else
		{
			// search children
			for (Iterator it = m_children.iterator ();it.hasNext();)
			{
				MatrixSheet child = (MatrixSheet)it.next ();
				Sheet sheet = child.findSheet (sheetName);
				if (sheet != null)
				{
					return sheet;
				}
			}
			return null;
		}
	}

	@Override
	public String toString ()
	{
		StringBuffer buf = new StringBuffer ();
		// One '>' per ancestor, then the name, then the children in order. Example: a root with no
		// name and one child Sheet1 prints "(null)>Sheet1".
		for (MatrixSheet t=getParent();t!=null;t=t.getParent())
		{
			buf.append ('>');
		}
		if (getSheetName() != null)
		{
			buf.append (getSheetName ());
		}
		else
		{
			buf.append ('(');
			buf.append (getOriginalSheetName ());
			buf.append (')');
		}
		for (Iterator it = m_children.iterator ();it.hasNext();)
		{
			MatrixSheet sheet = (MatrixSheet)it.next ();
			buf.append (sheet.toString ());
		}
		return buf.toString ();
	}

	// inner class
	// this class saves the autofilter area, if any, in a model sheet
	// when creating a workbook from SheetImpl.m_sheet objects taken from model
	// sheets, a new anchor is created at the address indicated by m_location. After
	// all modifications to the sheet have been made, including the creation
	// of this anchor, it is applied to the sheet to create the auto-filter
	// inside the anchor location.
	private static class AutoFilter
	{
		private final TArea m_location;
		private AreaAnchor m_filterAnchor;

		// copies the saved range only; the new object starts with no anchor
		private AutoFilter (final AutoFilter other)
		{
			m_location = other.m_location;
		}

		private AutoFilter (final SheetImpl sheetImpl) throws MatrixException
		{
			if (sheetImpl == null || !sheetImpl.hasAutoFilter ())
			{
				// record that we have nothing to record
				m_location = null;
			}
			else
			{
				DataFilter dataFilter = sheetImpl.getDataFilter ();
				m_location = dataFilter.getCurrentRangeDirect ();
				try {
					dataFilter.stopAutoFilter (true, false);
				} catch (F1Exception e) {
					throw new MatrixException(e);
				}
			}
		}

		private void createAnchor (SheetImpl out) throws MatrixException
		{
			if (m_location != null)
			{
				int row = m_location.getRow1 ();

				int col1 = m_location.getCol1 ();
				int col2 = m_location.getCol2 ();
				TArea anchorArea = new TArea(row, col1, row, col1);
				out.growRange (anchorArea, 0, 0, 32767);
				if (m_location.equals(anchorArea))
				{
					// the saved area is a single cell, so anchor a single cell
					col2 = col1;
				}
				m_filterAnchor = new AreaAnchor(out, row, col1, row, col2, new Anchor.EAnchorType(false), 0);
				m_filterAnchor.insertAnchor(out, false);
			}
		}

		// anchor works only AFTER ALL contents and formatting is fully
		// added to the contents sheet.
		private void apply (SheetImpl out) throws MatrixException
		{
			if (m_filterAnchor != null)
			{
				try
				{
					// The bounds are copied before the anchor is deleted so they survive it. A
					// single-cell anchor is grown to its surrounding range before the filter
					// starts.
					TArea anchorArea = new TArea(m_filterAnchor.getRangeDirect ());
					m_filterAnchor.deleteAnchor(out, false);
					if (anchorArea.isSingleCell ())
					{
						// a single cell anchor is grown to the surrounding range
						// before starting the auto-filter
						out.growRange (anchorArea);
					}

					out.getDataFilter ().startAutoFilter (anchorArea);
				} catch (F1Exception e) {
					throw new MatrixException(e);
				}
			}
		}
	}
}
