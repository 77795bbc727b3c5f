/*
 * Routes pivot-range requests through the book model's spreadsheet view. Each accessor looks up
 * the view, sheet, book or pivot view through m_bookModel on every call, so it always reflects the
 * current view. Private helpers convert pivot ranges to spreadsheet ranges and back, and they
 * build and apply pivot range definitions under a ValidationWrapper. The inner API class is the
 * public face: each public method that touches the model takes the view lock and releases it in a
 * finally block. Pivot selection setters first record a rule on the pivot view's selection and
 * then call selectRange, which copies the resulting range into the book model's cell selection.
 */
package com.f1j.ss.pivot;

import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModelImpl;
import com.f1j.ss.Cell;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.ss.TAreaConst;
import com.f1j.ss.TCell;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;

/**
 * PivotRangeModels are thin wrappers over the book model
 */
public class PivotRangeModelImpl {

	/**
	 * Every view, sheet, book and lock lookup goes through this model; it is transient, so it is
	 * not serialized with this object.
	 */
	private transient BookModelImpl m_bookModel;

	/**
	 * Null until getAPI first runs; after that the same wrapper is returned on every call.
	 */
	private transient API m_api;

	public PivotRangeModelImpl(BookModelImpl bookModel) {
		m_bookModel = bookModel;
		m_api = null;
	}

	// --- begin instance access

	public void getLock() {
		// Locking is owned by the spreadsheet view; every API method pairs this call with
		// releaseLock in a finally block.
		getSSView().getLock();
	}

	public void releaseLock() {
		getSSView().releaseLock();
	}

	protected Group getGroup() {
		return getSSView().getGroup();
	}

	protected BookImpl getBook() {
		return getSSView().getBook();
	}

	protected SheetImpl getSheet() {
		return getSSView().getSheet();
	}

	protected com.f1j.ss.View getSSView() {
		return m_bookModel.getSSView();
	}

	protected View getView() {
		return m_bookModel.getSSView().getPivotRangeView();
	}

	// --- end instance access

	// --- begin helpers

	protected boolean isFieldLabelActive() {
		// The active cell comes from the spreadsheet view, and the selected pivot range decides
		// whether that row and column fall on a field label.
		int row = getSSView().getActiveRow();
		int column = getSSView().getActiveCol();
		return getView().getSelectedPivotRange().isFieldLabelActive(row,
				column);
	}

	private RangeImpl getSelectedRange(RangeImpl range) {
		// The pivot range is turned into its spreadsheet range, the book model resolves the
		// selection against it, and the answer is wrapped back as a pivot range; a null argument
		// stays null.
		return m_bookModel.getSelectedRangeImpl(range == null ? null : range
				.getSSRange()).getPivotRangeRange();
	}

	private RangeImpl getActiveCell(RangeImpl range)
			throws com.f1j.ss.SelectionException {
		// Same conversion as getSelectedRange, but for the active cell; a SelectionException from
		// the book model propagates to the caller.
		return m_bookModel.getActiveCellImpl(range == null ? null : range
				.getSSRange()).getPivotRangeRange();
	}

	private void setSelection(RangeImpl range) {

		// ssview setSheet called to handle the case where
		// range doesn't represent range in currently selected sheet
		PivotRangeImpl pivotRange = range.getPivotRange();
		if (pivotRange != null) {
			SheetImpl sheetImpl = pivotRange.getSheet();
			getSSView().setSheet(sheetImpl);
		}
		com.f1j.ss.RangeImpl range1 = range.getSSRange();
		// Precondition: the spreadsheet range must have at least one area, which API.setSelection
		// checks before calling here.
		assert range1.getAreaCount() > 0;
		m_bookModel.setSelectedCells(range1);
	}

	private PivotField getActiveField() {
		// Returns null when nothing is selected, when the selection is not inside a pivot range,
		// or when reading the active cell throws a SelectionException.
		try {
			RangeImpl range = getSelectedRange(null);
			if (range == null) {
				return null;
			}
			PivotRangeImpl pivotRange = range.getPivotRange();
			if (pivotRange == null) {
				return null;
			}
			RangeImpl active = getActiveCell(null);
			// Sheet-based ranges find the field from the top-left cell of the active cell; other
			// ranges ask their item iterator for the first selected field.
			if (range.isSheetBased()) {
				com.f1j.ss.RangeImpl ssActive = active.getSSRange();
				return pivotRange.getField(ssActive.getRow1(),
						ssActive.getCol1());
			} else {
				ItemIterator iterator = range.getIterator();
				return iterator.getField(iterator.getFirstSelectedFieldIndex());
			}
		} catch (com.f1j.util.SelectionException ex) {
			return null;
		}
	}

	private PivotRangeImpl getActivePivotRange() {
		return getView().getSelectedPivotRange();
	}

	private PivotRangeDefImpl getPivotRangeDef(SheetImpl sheet, TCell location,
			TAreaConst data, boolean nullIfExists) {
		// A null sheet means the active sheet is searched for a pivot range covering the location.
		PivotRangeImpl result = (sheet == null ? getSheet() : sheet)
				.getPivotRange(new TArea(location));
		if (result != null) {
			// createPivotRange passes true here, so an existing pivot range at the location yields
			// null, which it reports as an overlap.
			if (nullIfExists) {
				return null;
			} else {
				return new PivotRangeDefImpl(result);
			}
		} else {
			// No pivot range exists here, so a fresh definition is built from the active sheet,
			// the location, the given sheet (possibly null) and the data area.
			PivotRangeDefImpl pivotRangeDefiniton = new PivotRangeDefImpl(
					getSheet(), location, sheet, data);
			pivotRangeDefiniton.put(result);
			return pivotRangeDefiniton;
		}
	}

	/**
	 * Builds a definition for the selected pivot range, or a new one based on
	 * the current selection.
	 */
	private PivotRangeDefImpl getPivotRangeDef() {

		PivotRangeImpl activePivotRange = getView().getSelectedPivotRange();
		if (activePivotRange != null) {
			return new PivotRangeDefImpl(activePivotRange);
		} else {
			// The location stays at (-1, -1) unless the selection is a single area whose top-left
			// cell passes isLoneSingleCell.
			TCell location = new TCell(-1, -1);
			SheetImpl externalSheet = null;
			com.f1j.ss.Selection selection = getSSView().getSelection();
			TAreaConst data = null;
			if (1 == selection.getAreaCount()) {
				data = selection.getAreaConst(0);
				TCell active = new TCell(data.getRow1(), data.getCol1());
				SheetImpl activeSheet = getSheet();
				if (activeSheet.isLoneSingleCell(active)) {
					/* move down two rows if the cell two rows below is empty */
					int row = data.getRow1();
					int col = data.getCol1();
					// Only rows 0 and 1 can be shifted. For example, a selection at row 0, column
					// 3 checks the cell at row 2, column 3; if that cell is missing or empty, the
					// location becomes row 2, column 3. A row of 2 or more is kept as it is.
					if (row < 2) {
						Cell below = activeSheet.getCell(row + 2, col);
						if (below == null || below.isEmpty()) {
							row += 2;
						}
					}
					// externalSheet is set only in the lone-cell case; otherwise it stays null and
					// the lookup falls back to the active sheet.
					externalSheet = activeSheet;
					location.setRow(row);
					location.setCol(col);
				}

			}
			// nullIfExists is false, so this never returns null; it either wraps an existing pivot
			// range or starts a new definition.
			return getPivotRangeDef(externalSheet, location, data, false);
		}
	}

	/**
	 * Applies the definition to the selected pivot range (or creates a new
	 * one) and validates it through a ValidationWrapper. For a new pivot
	 * range the selection moves to its location.
	 */
	private PivotRangeImpl applyPivotRangeDef(PivotRangeDefImpl def)
			throws DuplicateNameException, InvalidArgumentException,
			F1Exception, com.f1j.util.InvalidDataException {
		com.f1j.ss.View ssView = getSSView();
		PivotRangeImpl pivotRange = ssView.getPivotRangeView()
				.getSelectedPivotRange();
		// Whether the range is new must be recorded before def.get replaces pivotRange with the
		// applied result.
		boolean isNew = pivotRange == null;
		Object affectedField;
		ValidationWrapper validationWrapper = ValidationWrapper.create(null,
				ssView);
		try {
			pivotRange = def.get(pivotRange);
			// show user where it happened
			ssView.setSheet(def.getLocationSheet());
			validationWrapper.validate(pivotRange);
		} finally {
			validationWrapper.finish();
		}
		// Only a newly created pivot range moves the selection; editing an existing one leaves the
		// selection where it was.
		if (isNew) {
			ssView.getSelection().setSelection(
					def.getLocationRow(),
					def.getLocationColumn());
		}
		return pivotRange;
	}

	// --- end helpers

	private PivotRangeImpl createPivotRange(SheetImpl sheet, TCell location,
			DataQuery dataQuery) throws DataConflictException,
			InvalidArgumentException, com.f1j.util.InvalidDataException,
			F1Exception {
		// No data area is passed; the data comes solely from the query set on the definition's
		// data source.
		PivotRangeDefImpl def = getPivotRangeDef(sheet, location, null, true);
		if (def == null) {
			throw new DataConflictException(DataConflictException.ePivotRangesOverlap);
		}
		def.getDataSourceInfo().setDataQuery(dataQuery);
		return applyPivotRangeDef(def);
	}

	/**
	 * Returns the public API wrapper, created on first use.
	 */
	public PivotRangeModel getAPI() {
		if (m_api == null) {
			m_api = new API();
		}
		return m_api;
	}

	public static PivotRangeModelImpl fromAPI(PivotRangeModel api) {
		// Works only on objects returned by getAPI; any other PivotRangeModel implementation
		// causes a ClassCastException here.
		return ((API) api).getPivotRangeModelImpl();
	}

	/**
	 * Public API view of this model; each call holds the lock.
	 */
	protected class API implements PivotRangeModel {

		protected final PivotRangeModelImpl getPivotRangeModelImpl() {
			// Returns the enclosing instance, which the API methods use to reach the model's
			// private helpers.
			return PivotRangeModelImpl.this;
		}

		public Field getActiveField() {
			getLock();
			try {
				PivotField result = getPivotRangeModelImpl().getActiveField();
				return result == null ? null : result.getFieldAPI();
			} finally {
				releaseLock();
			}
		}

		public PivotRangeDef getPivotRangeDef() {
			getLock();
			try {
				return getPivotRangeModelImpl().getPivotRangeDef();
			} finally {
				releaseLock();
			}
		}

		/**
		 * Creates a new PivotRange at the given sheet and cell.
		 * createPivotRange
		 * fails if a pivot range already exists at that location.
		 */
		public PivotRange createPivotRange(int sheetIndex, int row, int col,
				DataQuery dataQuery) throws DataConflictException,
				InvalidArgumentException, com.f1j.util.InvalidDataException,
				F1Exception {
			getLock();
			try {
				// The sheet index is resolved while the lock is held, and the sheet is cast to the
				// implementation type that the helpers need.
				SheetImpl sheet = (SheetImpl) getBook().getSheet(sheetIndex);
				PivotRangeImpl impl = getPivotRangeModelImpl()
						.createPivotRange(sheet, new TCell(row, col), dataQuery);
				return impl.getAPI();
			} finally {
				releaseLock();
			}
		}

		public PivotRange applyPivotRangeDef(PivotRangeDef def)
				throws DuplicateNameException, InvalidArgumentException,
				InvalidPivotRangeException, F1Exception,
				com.f1j.util.InvalidDataException {
			getLock();
			try {
				// A null definition gives eGeneric. If the active pivot range is marked invalid,
				// the call throws InvalidPivotRangeException. Otherwise the definition is applied
				// and the resulting range is validated once more before its API is returned.
				if (def != null) {
					PivotRangeImpl activePivotRange = getPivotRangeModelImpl().getActivePivotRange();
					if(activePivotRange == null || !activePivotRange.isInvalidPivotRange()) {
						PivotRangeImpl pivotRange = getPivotRangeModelImpl().applyPivotRangeDef((PivotRangeDefImpl) def);
						pivotRange.validate();
						return pivotRange.getAPI();
					} else {
						throw new InvalidPivotRangeException(InvalidPivotRangeException.eInvalidPivotRange);						
					}				
				} else {
					throw new InvalidArgumentException(InvalidArgumentException.eGeneric);
				}
			} finally {
				releaseLock();
			}
		}

		public boolean isFieldLabelActive() {
			getLock();
			try {
				return getPivotRangeModelImpl().isFieldLabelActive();
			} finally {
				releaseLock();
			}
		}

		public PivotRange getActivePivotRange() {
			getLock();
			try {
				PivotRangeImpl activePivotRange = getPivotRangeModelImpl().getActivePivotRange();
				return activePivotRange == null ? null
						: activePivotRange.getAPI();			
			} finally {
				releaseLock();
			}
		}

		/**
		 * Both lock methods delegate to the outer model, so locking from the API and from the
		 * model uses the same view lock.
		 */
		public void getLock() {
			getPivotRangeModelImpl().getLock();
		}

		public void releaseLock() {
			getPivotRangeModelImpl().releaseLock();
		}

		public Range getActiveCell() throws com.f1j.ss.SelectionException {
			getLock();
			try {
				RangeImpl range = getPivotRangeModelImpl().getActiveCell(null);
				return range == null ? null : range.getAPI();
			} finally {
				releaseLock();
			}
		}

		public Range getActiveCell(Range range)
				throws com.f1j.ss.SelectionException {
			getLock();
			try {
				RangeImpl range1 = getPivotRangeModelImpl().getActiveCell(
						RangeImpl.fromAPI(range));
				return range1 == null ? null : range1.getAPI();
			} finally {
				releaseLock();
			}
		}

		public Range getSelectedRange() {
			getLock();
			try {
				RangeImpl result = getPivotRangeModelImpl().getSelectedRange(
						null);
				return result == null ? null : result.getAPI();
			} finally {
				releaseLock();
			}
		}

		public Range getSelectedRange(Range range) {
			getLock();
			try {
				RangeImpl result = getPivotRangeModelImpl().getSelectedRange(
						RangeImpl.fromAPI(range));
				return result == null ? null : result.getAPI();
			} finally {
				releaseLock();
			}
		}

		public void refresh(PivotRange pivotRange) throws AccessDeniedException,
				DataConflictException, com.f1j.util.InvalidDataException,
				F1Exception {
			getLock();
			try {
				PivotRangeImpl impl = PivotRangeImpl.fromAPI(pivotRange);
				// The wrapper is created with the pivot range's group, so validation after refresh
				// covers that group; finish runs even if refresh fails.
				ValidationWrapper validationWrapper = ValidationWrapper.create(
						impl.getPivotGroup(), getSSView());
				try {
					impl.refresh();
					validationWrapper.validate();
				} finally {
					validationWrapper.finish();
				}
			} finally {
				releaseLock();
			}
		}

		public void setSelection(Range range) throws F1Exception {
			if (range != null) {
				getLock();
				try {
					RangeImpl impl = RangeImpl.fromAPI(range);
					// The spreadsheet range is recomputed before its area count is checked, so a
					// reference that no longer resolves to any area is rejected with
					// eInvalidReference, as a null range is.
					impl.updateSSRange();
					if (impl.getSSRange().getAreaCount() > 0) {
						getPivotRangeModelImpl().setSelection(impl);
					} else {
						throw new InvalidArgumentException(
								InvalidArgumentException.eInvalidReference);
					}
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(
						InvalidArgumentException.eInvalidReference);
			}
		}

		/**
		 * Selects the entire table with the given selection type and then
		 * selects the range.
		 */
		public void setPivotSelectionEntireTable(PivotRange pivotRange,
				PivotSelectionType pivotSelectionType) throws F1Exception {
			if (pivotRange != null) {
				getLock();
				try {
					// The selection rule is stored on the pivot view's selection first;
					// selectRange then turns it into the cell selection.
					getPivotRangeModelImpl().getView().getSelection().setEntireTablePivotSelection(pivotSelectionType, PivotRangeImpl.fromAPI(pivotRange));
					selectRange();
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(
						InvalidArgumentException.eInvalidReference);
			}
		}

		/**
		 * Calls Selection.setPivotSelectionFieldTitles and then selects the
		 * range.
		 */
		public void setPivotSelectionFieldTitles(Field field) throws F1Exception {
			if (field != null) {
				getLock();
				try {
					getPivotRangeModelImpl().getView().getSelection().setPivotSelectionFieldTitles(FieldImpl.fromAPI(field));
					selectRange();
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(
						InvalidArgumentException.eInvalidReference);
			}
		}


		/**
		 * Short cut for selecting fields: calls selection.setPivotSelectionField
		 * with the DATA subtotal type and selects the range.
		 */
		public void setPivotSelectionField(Field field, PivotSelectionType pivotSelectionType) throws F1Exception {
			// Selects the field with the DATA subtotal type.
			setPivotSelectionField(field, PivotSubtotalType.DATA, pivotSelectionType);
		}

		/**
		 * Call Selection.setPivotSelectionField and then select the range.  Note that there
		 * is a short cut method for selecting fields if the pivotSubtotal is not required.
		 */
		public void setPivotSelectionFieldSubtotal(Field field, PivotSubtotalType pivotSubtotal, PivotSelectionType pivotSelectionType) throws F1Exception {
			// Both public field selectors end in the private setPivotSelectionField, which holds
			// the lock and does the null check.
			setPivotSelectionField(field, pivotSubtotal, pivotSelectionType);
		}

		/**
		 * Call setPivotSelectionBlankLines and then select the range
		 */
		public void setPivotSelectionBlankLines(Field field, PivotSelectionType pivotSelectionType) throws F1Exception {
			if (field != null) {
				getLock();
				try {
					getPivotRangeModelImpl().getView().getSelection().setPivotSelectionBlankLines(FieldImpl.fromAPI(field), pivotSelectionType);
					selectRange();
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(
						InvalidArgumentException.eInvalidReference);
			}
		}


		/**
		 * Call setPivotSelectionGrandTotal and then select the range
		 */
		public void setPivotSelectionGrandTotal(PivotRange pivotRange, boolean wantColumn, PivotSelectionType pivotSelectionType) throws F1Exception {
			if (pivotRange != null) {
				getLock();
				try {
					getPivotRangeModelImpl().getView().getSelection().setPivotSelectionGrandTotal(PivotRangeImpl.fromAPI(pivotRange), wantColumn, pivotSelectionType);
					selectRange();
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
			}
		}


		/**
		 * Call setPivotSelectionTopLeft and then select the range
		 */
		public void setPivotSelectionTopLeft(PivotRange pivotRange) throws F1Exception {
			if (pivotRange != null) {
				getLock();
				try {
					getPivotRangeModelImpl().getView().getSelection().setPivotSelectionTopLeft(PivotRangeImpl.fromAPI(pivotRange));
					selectRange();
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
			}
		}

		public boolean isPivotDataSelection() {
			getLock();
			try {
				return getPivotRangeModelImpl().getView().getSelection().isPivotDataSelection();
			} finally {
				releaseLock();
			}
		}

		public boolean isPivotLabelSelection() {
			getLock();
			try {
				return getPivotRangeModelImpl().getView().getSelection().isPivotLabelSelection();
			} finally {
				releaseLock();
			}
		}

		public boolean isPivotSelection() {
			getLock();
			try {
				// True when the pivot view's selection holds at least one rule, whatever its kind.
				return getPivotRangeModelImpl().getView().getSelection().getRuleCount() > 0;
			} finally {
				releaseLock();
			}
		}

		private void selectRange() throws F1Exception {
			// Reads the range produced by the current pivot selection rules and applies it through
			// the public setSelection. If no range results, that call throws an
			// InvalidArgumentException with eInvalidReference.
			setSelection(getSelectedRange(null));
		}
		
		private void setPivotSelectionField(Field field, PivotSubtotalType pivotSubtotal, PivotSelectionType pivotSelectionType) throws F1Exception {
			// A null field is rejected before the lock is taken, so nothing is selected and the
			// rule set stays as it was.
			if (field != null) {
				getLock();
				try {
					getPivotRangeModelImpl().getView().getSelection().setPivotSelectionField(FieldImpl.fromAPI(field), pivotSubtotal, pivotSelectionType);
					selectRange();
				} finally {
					releaseLock();
				}
			} else {
				throw new InvalidArgumentException(InvalidArgumentException.eInvalidReference);
			}			
		}
	}
}
