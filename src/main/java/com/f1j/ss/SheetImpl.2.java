package com.f1j.ss;
import com.f1j.data.DataRangeCollection;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.ParseConstants;
import com.f1j.util.Reader;
import com.f1j.util.SharedObjEx;
import com.f1j.util.StringParser;

import java.lang.reflect.UndeclaredThrowableException;

public class SheetImpl extends SharedObjEx implements Sheet, Constants,
		ParseConstants {

	/**
	 * Scratch objects that calls such as getLastCol and getText overwrite. A result must be read
	 * before the next such call.
	 */
	private final TArea m_tmpArea = new TArea();

	private final FormatBuffer m_tmpBuffer = new FormatBuffer();

	private StringParser m_tmpStringParser;

	private SheetImpl m_locationSheet;

	private int m_iLocationRow;

	private int m_iLocationCol;

	public final BookImpl m_book;

	int m_nSheet;

	public boolean m_bLotusEvaluation;

	boolean m_bEnableProtection;

	int m_protectionFlags;

	short m_nProtectionPassword;

	short m_eHiddenState;

	public short m_eSheetType;

	private String m_topLeftName;

	HdrNames m_rowNames = new HdrNames();

	HdrNames m_colNames = new HdrNames();

	String m_strCodeName;

	public RCInfoList m_rowInfo;

	public RCInfoList m_colInfo;

	public final Row.Array m_rows = new Row.Array();

	// The index of normal anchors
	public final AnchorIndex m_anchors = new AnchorIndex();

	// The index of AnchorExes
	public final AnchorIndex m_anchorsEx = new AnchorIndex();

	@Override
	public short getHiddenState() {
		return m_eHiddenState;
	}

	@Override
	public int getLastCol() {
		getActiveRange(m_tmpArea);
		return m_tmpArea.getCol2();
	}

	@Override
	public int getLastColForRow(int row) {
		Row r = getRow(row);
		// -1 means the row does not exist.
		return ((r == null) ? -1 : r.getCell2());
	}

	@Override
	public int getLastRow() {
		getActiveRange(m_tmpArea);
		return m_tmpArea.getRow2();
	}

	@Override
	public int getLastDataCol() {
		getActiveRange(m_tmpArea, false, true);
		return m_tmpArea.getCol2();
	}

	@Override
	public int getLastDataColForRow(int row) {
		Row r = getRow(row);
		return ((r == null) ? -1 : r.getLastDataCol());
	}

	@Override
	public int getLastDataRow() {
		getActiveRange(m_tmpArea, false, true);
		return m_tmpArea.getRow2();
	}

	@Override
	public boolean getLogical(int iRow, int iCol) throws F1Exception {
		return getLogical(iRow, iCol, true);
	}

	@Override
	public String getCodeName() {
		return m_strCodeName;
	}

	@Override
	public String getNextAvailableSheetName(boolean bStartFromBeginning, boolean bCheckCodeName) {
		String strSheetFormat = bStartFromBeginning ? com.f1j.ss.pvt.Resources.getResources(getBook().getGroup()).getString(1073741826) : com.f1j.ss.pvt.Resources
				.getResources(getBook().getGroup()).getString(1073741825);
		// Without bStartFromBeginning the search starts just after this sheet's own number.
		int iNewSheetNumber = bStartFromBeginning ? 1 : (m_nSheet + 1);
		while (true) {
			String strNewSheetName = Resources.formatString(strSheetFormat, Integer.toString(iNewSheetNumber));
			if (!bCheckCodeName && (m_book.findSheet(strNewSheetName) == null)) {
				return strNewSheetName;
			}
			else if (bCheckCodeName && (m_book.findSheetByCodeName(strNewSheetName) == null)) {
				return strNewSheetName;
			}
			iNewSheetNumber++;
			// Numbers wrap after 32768, so the search starts again at 1.
			if (iNewSheetNumber > 32768) {
				iNewSheetNumber = 1;
			}
		}
	}

	@Override
	public double getNumber(int iRow, int iCol) {
		return getNumber(iRow, iCol, true);
	}

	@Override
	public int getProtectionFlags() {
		return m_protectionFlags;
	}

	@Override
	public int getRowHeight(int iRow) {
		return m_rowInfo.getSize(iRow);
	}

	@Override
	public int getRowOutlineLevel(int iRow) {
		return m_rowInfo.getOutlineLevel(iRow);
	}

	@Override
	public short getRowOutlineType(int iRow) {
		return m_rowInfo.getOutlineType(iRow);
	}

	@Override
	public String getRowText(int iRow) {
		return m_rowNames.getName(iRow);
	}

	@Override
	public int getSheetNumber() {
		// Cache sheets (type 3) have no sheet number.
		assert m_eSheetType != 3;
		return m_nSheet;
	}

	@Override
	public short getSheetType() {
		return m_eSheetType;
	}

	/**
	 * Type 3 marks a cache sheet.
	 */
	public boolean isCacheSheet() {
		return getSheetType() == 3;
	}

	private void setHiddenState(short eHiddenState, Reader reader) {
		m_eHiddenState = eHiddenState;
	}

	@Override
	public void setHiddenState(short eHiddenState) throws F1Exception {
		if (m_book.isProtected())
			throw new AccessDeniedException(AccessDeniedException.eBookIsProtected);
		if (m_eHiddenState == eHiddenState)
			return;
		// Only states 0, 1 and 2 are accepted. Any other value fails with error 2.
		switch (eHiddenState) {
			case 1:
			case 2:
				// at least one other sheet has to stay visible
				int c = m_book.getSheetCount();
				// The count goes down from the last sheet. c ends at -1 only when no other sheet
				// is visible (state 0).
				while (c-- != 0) {
					SheetImpl rSheet = m_book.getSheetImpl(c);
					if (rSheet == this)
						continue;
					if (rSheet.getHiddenState() == 0)
						break;
				}
				if (c == -1) {
					throw new F1Exception((short) 56);
				}
				break;
			case 0:
				break;
			default:
				throw new F1Exception((short) 2);
		}
		m_eHiddenState = eHiddenState;
		m_book.fixupViewInfos();
		invalidateAll(false, false);
	}

	@Override
	public String getText(int iRow, int iCol) {
		getText(iRow, iCol, true, m_tmpBuffer);
		return m_tmpBuffer.toString();
	}

	@Override
	public String getTopLeftText() {
		return m_topLeftName;
	}

	@Override
	public short getType(int iRow, int iCol) {
		Cell pCell = getCell(iRow, iCol);
		short iRetType = 0;
		if (pCell != null) {
			// A formula cell is recalculated first so the type matches its current value.
			if (pCell.isFormula()) {
				m_book.checkRecalc(true);
			}
			if (pCell.isNumber()) {
				iRetType = 1;
			}
			else if (pCell.isText()) {
				iRetType = 2;
			}
			else if (pCell.isLogical()) {
				iRetType = 3;
			}
			else if (pCell.isError()) {
				iRetType = 4;
			}
			// Extended cells report a negated code, so text in an extended cell gives -2. A
			// missing cell gives 0.
			iRetType = (short) (pCell.isExtendedCell() ? -iRetType : iRetType);
		}
		return iRetType;
	}

	@Override
	public boolean isAllowed(int flags) {
		int flagsActual = flags;
		if (!m_book.isDoingCallback() && m_bEnableProtection) {
			// these flags stay allowed on a protected sheet
			flagsActual &= (getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000);
		}
		// The request is allowed only if every requested bit survived the mask.
		return flagsActual == flags;
	}

	@Override
	public boolean isArrayFormula(int iRow, int iCol) {
		Cell pCell = getCell(iRow, iCol);
		return (pCell != null) && pCell.isArrayFormula();
	}

	/**
	 * This will tell us if there are any array formulas in the rectangle passed
	 * to it.
	 */
	private boolean containsArrayFormula(int iRow1, int iCol1, int iRow2, int iCol2) {
		for (int iRow = iRow1; iRow <= iRow2; iRow++) {
			for (int iCol = iCol1; iCol <= iCol2; iCol++) {
				Cell pCell = getCell(iRow, iCol);
				if ((pCell != null) && pCell.isArrayFormula()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isChartSheet() {
		return m_eSheetType == 1;
	}

	@Override
	public boolean isEnableProtection() {
		return isProtected();// same thing
	}

	@Override
	public boolean isProtected() {
		return m_bEnableProtection && !m_book.isDoingCallback();
	}

	@Override
	public boolean isPasswordProtected() {
		// The stored password is already encrypted, and 0 means none.
		return m_bEnableProtection && (m_nProtectionPassword != 0); // already
																	// encrypted
	}

	@Override
	public boolean isLotusEvaluation() {
		return m_bLotusEvaluation;
	}

	@Override
	public void removeGRObject(GRObject rObj) throws F1Exception {
		if (isChartSheet() && rObj.getType() == 4) {
			throwF1General();
		}
		getDrawingImpl().deleteShape(rObj.getShapeImpl());
	}

	@Override
	public void setArrayFormula(int row1, int col1, int row2, int col2, String formulaExposed) throws F1Exception {
		try {
			m_tmpStringParser.init(formulaExposed);
			setArrayFormula(row1, col1, row2, col2, m_tmpStringParser, m_book.getGroup().getBasicLocaleInfo(536870912));
		}
		catch (RuntimeException rex) {
			throw new F1Exception(rex);
		}
	}

	public void setColSummaryBeforeDetail(boolean iSummarySide) {
		m_colInfo.setSummaryBeforeDetail(iSummarySide);
		invalidateAll(false, true);
	}

	@Override
	public void setColOutlineLevel(int iCol1, int iCol2, int iLevel, boolean bDraw) throws F1Exception {
		// Anchors are prepared before the outline change and fixed up in finally, so they are
		// repaired even if setOutlineLevel throws.
		prepareAnchorsForFixup(false, true, 0, iCol1);
		try {
			m_colInfo.setOutlineLevel(iCol1, iCol2, iLevel, bDraw);
			invalidateAll(false, true);
		} finally {
			fixupAnchors(false, true, 0, iCol1);
		}
	}

	@Override
	public void setColOutlineCollapsed(int iCol, boolean bCollapsed) throws F1Exception {
		RCInfoItem colInfo = getColInfo(iCol);
		if (colInfo.isCollapsed() != bCollapsed) {
			m_colInfo.setCollapsed(iCol, bCollapsed);
		}
	}

	@Override
	public void setColText(int iCol, String strName) throws F1Exception {
		m_colNames.setName(iCol, strName);
		if (strName == null) {
			// A null name removes the header text, and shrink then drops the unused entries.
			m_colNames.shrink();
		}
		invalidateAll(false, false);
	}

	@Override
	public void setEnableProtection(boolean bEnableProtection) {
		// This overload cannot declare checked exceptions, so a password-protected sheet is
		// refused through an unchecked wrapper.
		if (m_bEnableProtection && (m_nProtectionPassword != 0))
			throw new UndeclaredThrowableException(
					new AccessDeniedException(AccessDeniedException.eInvalidPassword));
		m_bEnableProtection = bEnableProtection;
		// Enabling resets the flags to the default 17408. Disabling leaves the old flags in place.
		if (bEnableProtection) {
			m_protectionFlags = 17408;
		}
		m_nProtectionPassword = 0;
		m_book.modified(true);
		m_book.invalidate(131072);
	}

	@Override
	public void setEnableProtection(boolean bEnableProtection, String strPassword) throws F1Exception {
		try {
			setProtection(bEnableProtection, strPassword, 17408);
		} catch (RuntimeException ex) {
			throw new F1Exception(ex);
		}
	}

	@Override
	public void setProtection(boolean bEnableProtection, String strPassword, int iProtectionFlags) throws AccessDeniedException, InvalidArgumentException, ReportPreviewException {
		short passwd = 0;
		// A null or empty password is stored as 0, which means no password.
		if (strPassword != null && strPassword.length() > 0) {
			passwd = EncryptPassword.encryptPassword(strPassword, false, m_book.getGroup());
		}
		// A sheet already protected with a password can only be changed by giving the same
		// password. The encrypted forms are compared.
		if(m_bEnableProtection) {
			// If sheet already is protected, we have to have a matching password.
			if(m_nProtectionPassword != 0) {
				if(m_nProtectionPassword != passwd)
					throw new AccessDeniedException(AccessDeniedException.eInvalidPassword);
			}
		}
		m_bEnableProtection = bEnableProtection;
		if (m_bEnableProtection) {
			// Only bits 0..14 may be set, and bit 0x400 needs bit 0x4000 with it. The default
			// 17408 (0x4400) has both bits and passes, while 1024 alone is rejected.
			if(((iProtectionFlags & ~0x7fff) != 0) ||
			1024 == (iProtectionFlags & 0x4400)) {
				throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
			}
			m_protectionFlags = iProtectionFlags;
		}
		// Remove existing password if protection is disabled.
		m_nProtectionPassword = m_bEnableProtection ? passwd : 0;
		m_book.modified(true);
		m_book.invalidate(131072);
	}

	/**
	 * Packs the state into one int: the low 16 bits hold the encrypted password and bit 31 holds
	 * the enabled flag. A protected sheet with password 0x1234 gives 0x80001234. Protection stays
	 * off until resumeProtection gets this value back.
	 */
	public int suspendProtection() {
		int passwd = (m_nProtectionPassword & 0xFFFF);
		if(m_bEnableProtection) passwd |= 0x80000000;
		m_bEnableProtection = false;
		m_nProtectionPassword = 0;
		return passwd;
	}

	public void resumeProtection(long tag) {
		m_nProtectionPassword = (short)(tag & 0xFFFF);
		// An int tag with bit 31 set is negative and sign-extends to 0xFFFFFFFF80001234, so this
		// mask still sees the enabled flag.
		m_bEnableProtection = (tag & 0xFFFFFFFF80000000L) != 0;
	}

	@Override
	public void setEntry(int iRow, int iCol, String fmtEntry) throws F1Exception {
		enter(null, getBook().getGroup().getBasicLocaleInfo(), iRow, iCol, m_tmpBuffer.init(fmtEntry));
	}

	@Override
	public void setEntry(String strArea, String fmtEntry) throws F1Exception {
		// getLocation fills the location fields, and clearLocation resets them even when the entry
		// fails.
		getLocation(strArea);
		try {
			m_locationSheet.setEntry(m_iLocationRow, m_iLocationCol, fmtEntry);
		} finally {
			clearLocation();
		}
	}

	@Override
	public void setFormula(int iRow, int iCol, String formulaExposed) throws F1Exception {
		m_tmpStringParser.init(formulaExposed);
		setFormula(iRow, iCol, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo(536870912));
	}

	@Override
	public void setLogical(int iRow, int iCol, boolean bValue) throws F1Exception {
		checkLocked(iRow, iCol, iRow, iCol, (short) 8);
		if (wantsOnEntry()) {
			Entry pEntry = getCachedEntry();
			pEntry.m_value.setValue(bValue);
			// If the entry callback returns true it has handled the value, and no cell is written.
			if (onEntry(iRow, iCol, pEntry, true))
				return;
		}
		Cell rCell = newCell(iRow, iCol, false, true, true);
		rCell.setValue(bValue);
	}

	@Override
	public void setLotusEvaluation(boolean bLotusEvaluation) {
		if (m_bLotusEvaluation != bLotusEvaluation) {
			m_bLotusEvaluation = bLotusEvaluation;
			m_book.modified(true);
			invalidateRecalc();
		}
	}

	// sets the number without the lock and entry checks
	private void setNumberDirect(int iRow, int iCol, double dValue) {
		Cell rCell = newCell(iRow, iCol, false, true, true);
		rCell.setValue(dValue);
		// With precision as displayed, the stored value is adjusted to the cell's format after it
		// is set.
		if (m_book.isPrecisionAsDisplayed()) {
			rCell.getFormat().getValueFormat().setPrecisionAsDisplayed(getGroup(), rCell);
		}
	}

	@Override
	public void setNumber(int iRow, int iCol, double dValue) throws F1Exception {
		checkLocked(iRow, iCol, iRow, iCol, (short) 8);
		if (wantsOnEntry()) {
			Entry pEntry = getCachedEntry();
			pEntry.m_value.setValue(dValue);
			if (onEntry(iRow, iCol, pEntry, true))
				return;
		}
		setNumberDirect(iRow, iCol, dValue);
	}

	public void setRowSummaryBeforeDetail(boolean iSummarySide) {
		m_rowInfo.setSummaryBeforeDetail(iSummarySide);
		invalidateAll(false, true);
	}

	@Override
	public void setRowOutlineLevel(int iRow1, int iRow2, int iLevel, boolean bDraw) throws F1Exception {
		// The book lock is held across the whole prepare, change and fixup sequence.
		m_book.getLock();
		try {
			prepareAnchorsForFixup(true, false, iRow1, 0);
			try {
				m_rowInfo.setOutlineLevel(iRow1, iRow2, iLevel, bDraw);
				invalidateAll(false, true);
			} finally {
				fixupAnchors(true, false, iRow1, 0);
			}
		} finally {
			m_book.releaseLock();
		}
	}

	@Override
	public void setRowOutlineCollapsed(int iRow, boolean bCollapsed) throws F1Exception {
		RCInfoItem rowInfo = getRowInfo(iRow);
		if (rowInfo.isCollapsed() != bCollapsed) {
			m_rowInfo.setCollapsed(iRow, bCollapsed);
		}
	}

	@Override
	public void setRowText(int iRow, String strName) throws F1Exception {
		m_rowNames.setName(iRow, strName);
		// A null name removes the header text, and shrink then drops the unused entries.
		if (strName == null) {
			m_rowNames.shrink();
		}
		updateRow(iRow, true, false);
	}

	// static check for sheet name being valid
	public static void checkInvalidSheetName(String strName) throws InvalidNameException {
		// A null name passes. Otherwise the name must have 1 to 31 characters, none of : \ / ? * [
		// ], and no apostrophe at either end.
		if (strName != null) {
			if ((strName.length() < 1) || (strName.length() > 31) || (strName.indexOf(':') >= 0)
					|| (strName.indexOf('\\') >= 0) || (strName.indexOf('/') >= 0) || (strName.indexOf('?') >= 0)
					|| (strName.indexOf('*') >= 0) || (strName.indexOf('[') >= 0) || (strName.indexOf(']') >= 0)
					|| strName.startsWith("'") || strName.endsWith("'")) {
				throw new InvalidNameException(InvalidNameException.eInvalidSheetName);
			}
		}
	}

	// throws exception when sheet name is duplicated in the book
	private void checkDuplicateSheetName(String strName) throws DuplicateNameException {
		int c = m_book.getSheetCount();
		while (c-- > 0) {
			SheetImpl pSheet = m_book.getSheetImpl(c);
			// This sheet and unnamed sheets are skipped, so renaming a sheet to its own name is
			// allowed.
			if ((pSheet != this) && (pSheet.getName() != null) && pSheet.equalsSheetName(strName)) {
				throw new DuplicateNameException(DuplicateNameException.eDuplicateSheetName);
			}
		}
	}

	// throws exception when sheet name is not valid or is duplicated in the
	// book
	private void checkSheetName(String strName) throws InvalidNameException, DuplicateNameException {
		SheetImpl.checkInvalidSheetName(strName);
		checkDuplicateSheetName(strName);
	}

	@Override
	public void setName(String strName) throws F1Exception {
		checkSheetName(strName);
		setName(strName, true, true);
	}

	@Override
	public void setCodeName(String strCodeName) throws F1Exception {
		m_book.checkCodeName(strCodeName, this);
		m_strCodeName = strCodeName;
	}

	public void initializeCodeName() {
		// Code names follow the same numbering as sheet names but are checked only against other
		// code names.
		if ((m_strCodeName == null) || (m_strCodeName.length() < 1)) {
			m_strCodeName = getNextAvailableSheetName(false, true);
		}
	}

	@Override
	public void setSheetType(short eSheetType) {
		m_eSheetType = eSheetType;
	}

	@Override
	public void setText(int iRow, int iCol, String strValue) throws F1Exception {
		checkLocked(iRow, iCol, iRow, iCol, (short) 8);
		// Text longer than 32767 characters fails with error 25. Null passes this check.
		if ((strValue != null) && (strValue.length() > 32767)) {
			throw new F1Exception((short) 25);
		}
		if (wantsOnEntry()) {
			Entry pEntry = getCachedEntry();
			pEntry.m_value.setText(strValue);
			// If the entry callback returns true it has handled the value, and no cell is written.
			if (onEntry(iRow, iCol, pEntry, true)) {
				return;
			}
		}
		Cell rCell = newCell(iRow, iCol, false, true, true);
		rCell.setText(strValue);
	}

	@Override
	public void setTopLeftText(String strTopLeft) {
		m_topLeftName = strTopLeft;
		invalidateAll(false, false);
	}

	@Override
	public void setHeadlessSheetViewInfo(SheetViewInfo viewInfo) {
		getHeadlessSheetViewInfo().copy(viewInfo);
		m_book.modified(false);
	}

	@Override
	public void sort(int iRow1, int iCol1, int iRow2, int iCol2, boolean bRows, int[] aKeys) throws F1Exception {
		sort(iRow1, iCol1, iRow2, iCol2, bRows, aKeys, aKeys.length);
	}

	public boolean canMergeCells(TAreaConst area) {
		DataRangeCollection nlps = getDataRangeCollection();
		// Merging is refused across a data range boundary or over a pivot range.
		if (nlps != null && nlps.isOverAnyBoundary(area))
			return false;
		if (getPivotRange(area) != null)
			return false;
		return true;
	}

	@Override
	public boolean isCellLocked(int iRow, int iCol) {
		// without a cell the row format decides, else the column format
		Format c;
		Cell pCell = getCell(iRow, iCol);
		if (pCell == null) {
			c = getRowInfo(iRow).getFormat();
			if (!c.isUseLockedAndHidden()) {
				c = getColInfo(iCol).getFormat();
			}
		}
		else {
			c = pCell.getFormat();
		}
		return c.isLocked();
	}

	@Override
	public void checkLocked(int iRowFirstToCheck, int iColFirstToCheck, int iLastRowToCheck, int iLastColToCheck, short iWhatToCheck) throws AccessDeniedException, DataConflictException {
		// nothing is checked while a report is being viewed
		if (getBookImpl().getReportModel().getReason().isViewingReport()) {
			return;
		}
		// Bit 1 checks locked cells and bit 2 checks partial array formulas. Locked cells count
		// only when flag 268435456 is not allowed on this sheet.
		boolean bLockedCellsAreVetoed = ((iWhatToCheck & 1) != 0) && !isAllowed(268435456);
		boolean bPartialArrayFormulasAreVetoed = ((iWhatToCheck & 2) != 0) && m_book.isArrayFormulas();
		// Bit 0x4000 is handed on to the AnchorEx lock check.
		boolean bIgnoreLocked = (iWhatToCheck & 0x4000) != 0;
		if (bLockedCellsAreVetoed | bPartialArrayFormulasAreVetoed) {
			int r;
			int rLast;
			int cc;
			int c;
			int cLast;

			if (bLockedCellsAreVetoed && !isAllowed(536870912)) {
				throw new AccessDeniedException(AccessDeniedException.eLockedCells);
			}

			// last column whose column format still has to be checked
			cc = iLastColToCheck;
			r = iRowFirstToCheck;
			rLast = iLastRowToCheck;

			// Rows past getRow2 cannot exist, so the cell scan stops there and the loop below
			// handles the rest.
			if (rLast > getRow2())
				rLast = getRow2();

			// go thru rows looking for locked cells
			while (r <= rLast) { // for each row

				Cell pCell;

				c = iColFirstToCheck;
				cLast = iLastColToCheck;

				Row pRow = m_rows.get(r);
				if (pRow != null) { // if the row exists, check its cols
					if (cLast > pRow.getCell2())
						cLast = pRow.getCell2();

					// Array formulas that are being edited must be contained
					// fully within the area.
					while (c <= cLast) { // for each column
						pCell = pRow.m_cells[c];

						if (bLockedCellsAreVetoed) {
							Format cf;
							if (pCell == null) {
								cf = getRowInfo(r).getFormat();
								if (!cf.isUseLockedAndHidden()) {
									cf = getColInfo(c).getFormat();
								}
							}
							else {
								cf = pCell.getFormat();
							}
							if (cf.isLocked()) {
								throw new AccessDeniedException(AccessDeniedException.eLockedCells);
							}
						}
						// if there is no cell then we need not worry about
						// checking for an array formula because the cell must
						// exist in order to have an array formula in it.
						if ((pCell != null) && bPartialArrayFormulasAreVetoed && pCell.isArrayFormula()) {
							CalcFormula rArrayFormula = pCell.getFormula();
							if ((rArrayFormula.getArrayRow1() < iRowFirstToCheck)
									|| (rArrayFormula.getArrayRow2() > iLastRowToCheck)
									|| (rArrayFormula.getArrayCol1() < iColFirstToCheck)
									|| (rArrayFormula.getArrayCol2() > iLastColToCheck)) {
								throw new DataConflictException(DataConflictException.ePartialArrayFormula);
							}
						}
						c++;
					}
				} // end if row exists

				// if not all the cell positions were tested, then check the
				// row format or the column formats
				if (bLockedCellsAreVetoed && (c <= iLastColToCheck)) {
					RCInfoItem rowInfo = getRowInfo(r);
					Format cf = rowInfo.getFormat();
					if (cf.isUseLockedAndHidden()) {
						if (cf.isLocked()) {
							throw new AccessDeniedException(AccessDeniedException.eLockedCells);
						}
					}
					else if (c <= cc) // has to use default cols
					{
						// these cols are checked now, so later rows need not
						int li = cc;
						// Columns c..li are checked against their column formats here, so later
						// rows only need to check the columns before c.
						cc = c - 1;
						do {
							RCInfoItem colInfo = (getColInfo(c));
							cf = colInfo.getFormat();
							if (cf.isLocked()) {
								throw new AccessDeniedException(AccessDeniedException.eLockedCells);
							}
							// Each column info covers a run of columns, so the loop jumps past the
							// whole run.
							c = colInfo.getLastRC() + 1;
						} while (c <= li);
					}
				}
				r++;
			}

			// Rows after the last existing row have no cells, so only their row format, or else
			// the column formats, can lock them.
			if (bLockedCellsAreVetoed) {
				// rows below the last existing row only have their formats
				while (r <= iLastRowToCheck) {
					RCInfoItem rowInfo = getRowInfo(r);
					Format cf = rowInfo.getFormat();
					if (cf.isUseLockedAndHidden()) {
						if (cf.isLocked()) {
							throw new AccessDeniedException(AccessDeniedException.eLockedCells);
						}
					}
					else if (iColFirstToCheck <= cc) // use col headings
					{
						c = iColFirstToCheck;
						while (c <= cc) {
							RCInfoItem ci = getColInfo(c);
							cf = ci.getFormat();
							if (cf.isLocked()) {
								throw new AccessDeniedException(AccessDeniedException.eLockedCells);
							}
							c = ci.getLastRC() + 1;
						}
						cc = iColFirstToCheck;
					}
					// Row infos also cover runs, so rows that share a format are checked once.
					r = rowInfo.getLastRC() + 1;
				}
			}

		}

		if ((iWhatToCheck & 4) != 0) {
			final Anchor.Params ap = Anchor.Params.getCheckLockedParams(this, iRowFirstToCheck, iColFirstToCheck,
					iLastRowToCheck, iLastColToCheck);
			RTree.Iterator pIT = m_anchors.getIterator(null, iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
					iLastColToCheck);

			try {
				while (pIT.next()) {

					Anchor pAnchor = (Anchor) pIT.get();
					// only anchors not enclosed by the area are partially changed
					if (!pAnchor.isContainedBy(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck, iLastColToCheck)) {
						pAnchor.checkPartialChange(ap);
					}
				}
			}

			finally {
				pIT.release();
			}
		}

		// Bits 8, 0x10 and 0x20 choose which AnchorEx checks run. The iterator is released even
		// when a check throws.
		if ((iWhatToCheck & 0x38) != 0) {
			AnchorEx anchorEx;

			boolean bCheckLocked = (iWhatToCheck & 8) != 0;
			boolean bCheckNewArrayFormula = (iWhatToCheck & 0x10) != 0;
			boolean bCheckMultiSheetCellEdit = (iWhatToCheck & 0x20) != 0;

			RTree.Iterator pIT = m_anchorsEx.getIterator(null, iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
					iLastColToCheck);

			try {
				while (pIT.next()) {
					anchorEx = (AnchorEx) pIT.get();

					if (bCheckLocked) {
						anchorEx.checkLocked(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck, iLastColToCheck,
								bIgnoreLocked);
					}

					if (bCheckNewArrayFormula) {
						anchorEx.checkNewArrayFormula(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
								iLastColToCheck);
					}

					if (bCheckMultiSheetCellEdit) {
						anchorEx.checkMultiSheetCellEdit(iRowFirstToCheck, iColFirstToCheck, iLastRowToCheck,
								iLastColToCheck);
					}
				}
			}

			finally {
				pIT.release();
			}
		}
	}
}
