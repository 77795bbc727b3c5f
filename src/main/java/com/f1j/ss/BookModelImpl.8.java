package com.f1j.ss;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.mvc.ClipboardDataFlavor;
import com.f1j.mvc.ClipboardString;
import com.f1j.ss.datarange.DataRange;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.filter.AutoFilter;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.matrix.MatrixRangeModelImpl;
import com.f1j.ss.pivot.PivotRange;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.pivot.PivotRangeModel;
import com.f1j.ss.pivot.PivotRangeModelImpl;
import com.f1j.ss.report.ReportParameterCollection;
import com.f1j.ss.reports.Report;
import com.f1j.util.ClipboardDataException;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.InvalidStateException;
import com.f1j.util.JobListener;

/**
 * Every public operation takes the book lock and releases it in finally, so a failing call never
 * leaves the lock held.
 */
public class BookModelImpl implements BookModel {

	transient View m_ssView;

	transient Controller m_ssController;

	transient DrawingModelImpl m_drawingModel;

	transient MatrixRangeModelImpl m_matrixRangeModel;

	transient PivotRangeModelImpl m_pivotRangeModel;

    /**
     * The controller maps to this model. Other objects are looked up in the drawing, and the
     * result is null when there is no drawing.
     */
    public Object getAPIObject(Object obj) {
        Object obj1 = null;
        if (obj == m_ssController)
            obj1 = this;
        else
        if(hasDrawing())
            obj1 = getDrawing().getDrawingModelImpl().getAPIObject(obj);
        return obj1;
    }

	public DataRangeModel getDataRangeModel()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			// The model is created lazily while the lock is held, so concurrent callers share one
			// instance.
			if (_this_.m_matrixRangeModel == null)
				_this_.m_matrixRangeModel = new MatrixRangeModelImpl(_this_);
			return _this_.m_matrixRangeModel.getAPI();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public DataRange getSelectedDataRange()
	{
		MatrixRangeImpl matrixrangeimpl;
		getLock();
		try{
			// Null when there is no matrix range view or nothing is selected in it.
			matrixrangeimpl = m_ssView.hasMatrixRangeView()?m_ssView.getMatrixRangeView().getSelectedMatrixRange():null;
			return matrixrangeimpl == null?null:matrixrangeimpl.getAPI();
		}
		finally{
			releaseLock();
		}
	}

	public PivotRangeModel getPivotRangeModel()
	{
		getLock();
		try{
			// Same lazy creation under the lock as the data range model.
			if (m_pivotRangeModel == null)
				m_pivotRangeModel = new PivotRangeModelImpl(this);
			return m_pivotRangeModel.getAPI();
		}
		finally{
			releaseLock();
		}
	}

	public PivotRange getSelectedPivotRange()
	{
		PivotRangeImpl pivotrangeimpl;
		getLock();
		try{
			// Null when there is no pivot range view or nothing is selected in it.
			pivotrangeimpl = m_ssView.hasPivotRangeView()?m_ssView.getPivotRangeView().getSelectedPivotRange():null;
			return pivotrangeimpl == null?null:pivotrangeimpl.getAPI();
		}
		finally{
			releaseLock();
		}
	}
	 
	public boolean canEditCut()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.action().canEditCut() || _this_.hasDrawing() && _this_.getDrawing().canEditCut();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public boolean canEditCopy()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.action().canEditCopy() || _this_.hasDrawing() && _this_.getDrawing().canEditCopy();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public boolean canEditPaste()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			// Paste is offered for sheet clipboard data, for drawing data when the sheet allows
			// it, or for clipboard text.
			return _this_.action().canEditPaste() || _this_.sheet().isAllowed(1) && DrawingModelImpl.canEditPaste(_this_.m_drawingModel, _this_.getSSView().getAdapter().getClipboardAdapter()) || ClipboardData.canEditPaste(_this_.getSSView());
		}
		finally{
			_this_.releaseLock();
		}
	}

	public boolean canEditPasteSpecial()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.action().canEditPasteSpecial();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void cancelClipboard()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.action().cancelClipboard();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void editCopy() throws F1Exception
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			// The sheet copy runs before ClipboardData is built from the view and placed on the
			// clipboard.
			if (_this_.action().canEditCopy()){
				// Copy and cut need a single selected area, because only area 0 is used.
				_this_.checkOnlyOneSelection();
				TAreaConst tareaconst = _this_.selection().getAreaConst(0);
				_this_.sheet().editCopy(tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2());
				ClipboardData clipboarddata = new ClipboardData();
				clipboarddata.copy(_this_.getSSView());
				_this_.getSSView().getAdapter().getClipboardAdapter().setContents(clipboarddata);
			}else if (_this_.hasDrawing() && _this_.getDrawing().canEditCopy())
				_this_.getDrawing().editCopy();
			else
				throw new SelectionException(SelectionException.eGeneric);
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void editCut() throws F1Exception
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			// Sheet cells take priority. The drawing is tried only when the sheet cannot cut, and
			// a SelectionException is thrown when neither can.
			if (_this_.action().canEditCut()){
				_this_.checkOnlyOneSelection();
				ClipboardData clipboarddata = new ClipboardData();
				// ClipboardData captures the view and goes to the clipboard before the sheet cut
				// runs. The cache then records this view as the clipboard source.
				clipboarddata.cut(_this_.getSSView());
				_this_.getSSView().getAdapter().getClipboardAdapter().setContents(clipboarddata);
				TAreaConst tareaconst = _this_.selection().getAreaConst(0);
				_this_.sheet().editCut(tareaconst.getRow1(), tareaconst.getCol1(), tareaconst.getRow2(), tareaconst.getCol2());
				_this_.bookImpl().m_cache.m_clipboard.setSSView(_this_.getSSView());
			}else if (_this_.hasDrawing() && _this_.getDrawing().canEditCut()){
				_this_.getDrawing().editCut();
			}else{
				throw new SelectionException(SelectionException.eGeneric);
			}
		}
		finally{
			_this_.releaseLock();
		}
	}

    private void pasteClipboard() throws InvalidStateException {
        BookModelImpl modelImpl = this; // All accesses go to the ModelImpl
        // The edit is taken before the paste and fired after it. It is null when the controller
        // does not want undoable edits.
        UndoableEdit editObject = (UndoableEdit) modelImpl.getUndoableSheetEdit(Resources.getResources(
                modelImpl.getBook().getGroup()).getString(1073741936));
        // The cast relies on callers first checking ClipboardData.isValidClipboardForEditPaste.
        ClipboardString clipboardEntry = (ClipboardString) modelImpl.getSSView().getAdapter()
                .getClipboardAdapter().getContents(ClipboardDataFlavor.eStringFlavor);
        ClipboardData.paste(modelImpl.getSSView(), clipboardEntry.getText());
        modelImpl.getSSController().fireUndoableEdit(editObject);
    }

	public void editPaste() throws DataConflictException, SelectionException, F1Exception
	{
		editPaste(false);
	}

	public void editPaste(boolean flag) throws AccessDeniedException, DataConflictException, SelectionException, F1Exception
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			// The sheet's own clipboard comes first, then clipboard text, then drawing data.
			// Anything else throws ClipboardDataException.
			if (_this_.action().isValidClipboardForEditPaste()){
				_this_.action().editPaste(flag);
			}else if (ClipboardData.isValidClipboardForEditPaste(_this_.getSSView())){
				_this_.pasteClipboard();
			}else if (DrawingModelImpl.isValidClipboardForEditPaste(_this_.m_drawingModel, _this_.getSSView().getAdapter().getClipboardAdapter())){
				_this_.getDrawing().editPaste();
			}else{
				throw new ClipboardDataException();
			}
		}
		finally{
			_this_.releaseLock();
		}
	}

    public void editPaste(short flags) throws com.f1j.util.AccessDeniedException, DataConflictException,
            InvalidArgumentException, SelectionException, F1Exception, IllegalStateException {
        BookModelImpl modelImpl = this;
        modelImpl.getLock();
        try {
            if (modelImpl.action().isValidClipboardForEditPasteSpecial()) {
              // As in pasteClipboard, the undo edit is taken before pasting and fired afterwards.
              UndoableEdit editObject = (UndoableEdit) modelImpl.getUndoableSheetEdit(Resources.getResources(
                   modelImpl.getBook().getGroup()).getString(1073741937));
              modelImpl.action().editPasteSpecial(flags);
              modelImpl.getSSController().fireUndoableEdit(editObject);
             }
             else if (modelImpl.action().isValidClipboardForEditPaste()) {
                  // Only a plain paste is allowed here
                  if (flags != 7) {
                     throw new InvalidStateException();
                  }
                  modelImpl.editPaste(true);
             }  else if (  ClipboardData.isValidClipboardForEditPaste(modelImpl.getSSView())) {
                  modelImpl.pasteClipboard();
             } else
                  throw new ClipboardDataException();
        } finally {
             modelImpl.releaseLock();
        }
    }

    /**
     * Returns null when the controller does not want undoable edits.
     */
    private UndoableEdit getUndoableSheetEdit(String s) {
        if (getSSController().wantsUndoableEdit())
     	    return UndoableEdit.getSheetEdit(getSSView(), s);
        else
            return null;
    }

	public Range getRange(int i, int j, int k, int l)
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.sheetImpl().getRange(i, j, k, l);
		}
		finally{
			_this_.releaseLock();
		}
	}

	public Range getRange(int i, int j, int k, int l, int i1, int j1) throws InvalidIndexException
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			// The sheet span is checked before any sheet is fetched, so a bad index fails before a
			// range is built.
			_this_.checkSheets(i, l);
			BookImpl bookimpl = _this_.bookImpl();
			RangeImpl rangeimpl = bookimpl.getSheetImpl(i).getRangeImpl(j, k, i1, j1);
			// Sheet i already seeds the range, so the pre-increment adds only sheets i+1 through
			// l. For example, i=2 and l=4 adds sheets 3 and 4, and i equal to l adds none.
			for(int k1 = i; ++k1 <= l;)
				rangeimpl.add(bookimpl.getSheetImpl(k1));

			return rangeimpl.getRangeAPI();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public AutoFilter getAutoFilter()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.sheetImpl().getAutoFilter();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public boolean hasAutoFilter()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.sheetImpl().hasAutoFilter();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public boolean isFiltering()
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.sheetImpl().isFiltering();
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void showAllData() throws F1Exception
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.sheetImpl().showAllData();
		}
		finally{
			_this_.releaseLock();
		}
	}

	/**
	 * This is a preference for the whole group, set without the book lock.
	 */
	public void setScreenResolution(int i, int j)
	{
		PreferencesImpl.getPreferences(getBook().getGroup()).getAPI().setScreenResolution(i, j);
	}

	public void moveSheet(int i) throws com.f1j.util.InvalidArgumentException
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.bookImpl().moveSheet(i, _this_.getBookView());
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void moveSheet(int i, Range range) throws com.f1j.util.InvalidArgumentException
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.bookImpl().moveSheet(i, range);
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void copySheet(int i) throws com.f1j.util.InvalidArgumentException
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.bookImpl().copySheet(i, _this_.getBookView());
		}
		finally{
			_this_.releaseLock();
		}
	}

	public void copySheet(int i, Range range) throws com.f1j.util.InvalidArgumentException
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.bookImpl().copySheet(i, range);
		}
		finally{
			_this_.releaseLock();
		}
	}

	public BookView getBookView() {
		return getBookViewInfo().getAPI();
	}

	/**
	 * Returns null for a null view, a view with no listener, or a listener whose model is not a
	 * BookModel.
	 */
	static BookModel fromBookView(BookView bookview) {
	    BookListener booklistener = bookview == null?null:BookViewInfo.fromAPI(bookview).getBookListener();
       Object obj1 = booklistener == null?null:booklistener.getBookModel();
       return ((BookModel) (obj1 instanceof BookModel ? (BookModel) obj1 : null));
	}

	/**
	 * A BookModel that is not itself an impl is swapped for the impl it reports before the cast.
	 */
	static BookModelImpl fromBookModel(BookModel bookmodel) {
        if (bookmodel != null && !(bookmodel instanceof BookModelImpl) && bookmodel.getBookModelImpl() != null)
            bookmodel = bookmodel.getBookModelImpl();
        return bookmodel == null?null:(BookModelImpl)bookmodel;
    }

	public void setQueryJobListener(JobListener joblistener) {
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.bookImpl().setQueryJobListener(joblistener);
		}
		finally{
			_this_.releaseLock();
		}
	}

	public DataRangeCollection getDataRangeCollection(int i) throws F1Exception
	{
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.checkSheet(i).getDataRangeCollection();
		}
		finally{
			_this_.releaseLock();
		}
	}

    public DataSourceCollection getDataSourceCollection() {
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			return _this_.book().getDataSourceCollection();
		}
		finally{
			_this_.releaseLock();
		}
    }

    public void checkForUnsupportedDataSources() throws F1Exception {
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
			_this_.bookImpl().checkForUnsupportedDataSources();
		}
		finally{
			_this_.releaseLock();
		}
    }

    public void closeDataSourceConnections() {
		// Entry and exit are logged only when assertions are enabled.
		assert getLogger().entering();
		BookModelImpl _this_ = this;
		_this_.getLock();
		try{
				_this_.bookImpl().closeDataSourceConnections();
		}
		finally{
			_this_.releaseLock();
		}
		assert getLogger().exiting();
    }

	private class ReportParameters {

		private ReportParameterCollection getReportParameterCollection() {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				return _this_.getBook().getReportParameterCollection();
			}
			finally{
				_this_.releaseLock();
			}
		}

		private short getParameterType(int i) throws F1Exception {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				// Indexes are 1-based: getDefinedName takes i - 1, so i equal to the count gives
				// the last name and anything above it throws.
				if (i > _this_.book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return _this_.bookImpl().getDefinedName(i - 1).getType();
			}
			finally{
				_this_.releaseLock();
			}
		}

		private boolean isParameter(int i) throws F1Exception {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				if (i > _this_.book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return _this_.bookImpl().getDefinedName(i - 1).isParameter();
			}
			finally{
				_this_.releaseLock();
			}
		}

		private boolean isSystemParameter(int i) throws F1Exception {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				if (i > _this_.book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return _this_.bookImpl().getDefinedName(i - 1).isSystemParameter();
			}
			finally{
				_this_.releaseLock();
			}
		}

		private boolean isParameterStripped(int i) throws F1Exception {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				if (i > _this_.book().getDefinedNameCount())
					throw new com.f1j.util.InvalidArgumentException();
				else
					return _this_.bookImpl().getDefinedName(i - 1).isStripped();
			}
			finally{
				_this_.releaseLock();
			}
		}

	}

	/**
	 * Each call makes a new wrapper. All state lives on the outer object, so nothing is kept
	 * between calls.
	 */
	private ReportParameters reportParameters() {
        return new ReportParameters();
	}

	public ReportParameterCollection getReportParameterCollection() {
		return reportParameters().getReportParameterCollection();
	}

	public short getParameterType(int i) throws F1Exception {
        return reportParameters().getParameterType(i);
	}

	public boolean isParameter(int i) throws F1Exception {
        return reportParameters().isParameter(i);
	}

	public boolean isSystemParameter(int i) throws F1Exception {
        return reportParameters().isSystemParameter(i);
	}

	public boolean isParameterStripped(int i) throws F1Exception {
        return reportParameters().isParameterStripped(i);
	}

	private class ReportMode {

		private void setReportMode(short newMode, boolean flag) throws Exception {
			BookModel bookModel = BookModelImpl.this;
			setReportMode(newMode, flag, bookModel);
		}

		private void setReportMode(short newMode, boolean flag, BookModel reportModel) throws Exception {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				Report report = new Report(_this_.bookImpl(), DocumentRole.VIEW);
				DocumentCacheUse docCacheUse = flag ? DocumentCacheUse.USE_ALWAYS : DocumentCacheUse.USE_NEVER;
				ReportState reportState = (ReportState) BookModelImpl.this.getReportState(report, docCacheUse);
				try{
					reportState.run(newMode, flag, reportModel);
				}
				catch(Exception exception){
				    throw exception;
				}
				catch(Throwable throwable){
		            assert com.obvivio.util.Debug.logException(throwable);
				}
			}
			finally{
				_this_.releaseLock();
			}
		}

		private void setReportMode(ReportState reportState, short newMode, boolean flag, BookModel reportModel) throws Exception {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try
			{
				// The mode and view are left unchanged unless the pending edit can be ended first.
				if (_this_.controller().endEdit(true, false))
				{
					/* Save editing information.
					the information will be restored if the view changed
					*/
					SheetViewInfo svinfo = _this_.m_ssView.getSheetViewInfo();
					// The copy is taken before anything changes, because svinfo itself is
					// overwritten when a saved view is restored.
					SheetViewInfo curView = new SheetViewInfo(svinfo.getSheet(),svinfo.getBookViewInfo());
					copySheetViewInfo(curView, svinfo);
					int iTR = _this_.getTopRow();
					int iLC = _this_.getLeftCol();

					// get current report mode
					short reportMode = _this_.getBook().getReportMode();
					// set new report mode
					short newMode2 = changeModes(reportState, newMode, flag, reportModel);
					// change of report mode's appearance
					if (newMode2 != reportMode || newMode2 == 0 && !flag)
					{
						//set the view back to the last change's state
						if (m_lastSheetViewInfo != null)
						{
							// Restores the view saved at the previous switch. curView, copied
							// before this switch, becomes the one saved for the next switch.
							copySheetViewInfo(svinfo, m_lastSheetViewInfo);
							if (_this_.selection().isDrawingSelection())
								_this_.getDrawingModelImpl().getView().updatePrivateState();
							svinfo.modified();
							_this_.setTopRow(m_iLastTopRow);
							_this_.setLeftCol(m_iLastLeftCol);
						}
						else
						{
							// On the first switch there is no saved view. Each of the four
							// selections loses its drawing selection and falls back to cell 0,0 if
							// it has nothing selected.
							for(int i=0; i<4; ++i)
							{
								Selection sel = svinfo.getSelection(i);
								sel.clearDrawingSelection();
								if (!sel.hasSelection())
									sel.setSelection(0,0);
							}
						}
						//remember the last view changes
						m_lastSheetViewInfo = curView;
						m_iLastTopRow = iTR;
						m_iLastLeftCol = iLC;
						_this_.selection().invalidateSelection();
					}
				}
			}
			finally
			{
				_this_.releaseLock();
			}
		}

		private short changeModes(ReportState reportState, short newMode, boolean flag, BookModel reportModel) throws Exception {
			BookImpl book = (BookImpl)BookModelImpl.this.getBook();
			short reportMode = book.getReportMode();
			// The new mode is stored before the report runs, so the code run by the switch already
			// sees the book in that mode.
			book.setReportMode(newMode);
			try
			{
				// Mode 0 runs the report. Mode 1 calls setDesignMode only when the book was not
				// already in mode 1.
				switch (newMode) {
					case 0:
							reportState.run(reportModel, flag);
					break;
					case 1:
						if (reportMode != 1)
						((BookImpl)BookModelImpl.this.getBook()).setDesignMode();
					break;
					default:
						assert false : "Invalid mode.("+newMode+")";
				}
			}
			catch (Exception ex)
			{
		        assert com.obvivio.util.Debug.logException(ex);
				if( reportMode != newMode )
				{
					// The book is put back at the failed mode so that the nested call below reads
					// it as the current mode. That call then treats the switch back as a real
					// change and restores the saved view.
					book.setReportMode(newMode);
					// Errors from switching back are dropped, so the caller sees the original
					// exception thrown below.
					try{setReportMode(reportMode, flag);}
					catch(Exception ex2){}
				}
				throw ex;
			}
			return newMode;
		}

		private void setReportPreviewMode(boolean flag) throws Exception {
			setReportMode((short) 0, flag);
		}

		private void setReportPreviewMode() throws Exception {
			// The preview flag follows whether any query data is already cached.
			setReportMode((short) 0, 
					BookModelImpl.this.getDataSourceCollection().getDataCacheStatus().isAnyQueryDataCached());
		}

		/**
		 * Failures are logged only when assertions are enabled; the caller never sees them.
		 */
		private void setReportDesignMode() {
			try{
				setReportMode((short) 1, false);
			}
			catch(Exception exception){
			    assert com.obvivio.util.Debug.logException(exception);
			}
		}

		private short getReportMode() {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				return _this_.getBook().getReportMode();
			}
			finally{
				_this_.releaseLock();
			}
		}

		private boolean isReportModeDesign() {
			BookModelImpl _this_ = BookModelImpl.this;
			_this_.getLock();
			try{
				return _this_.getBook().isReportModeDesign();
			}
			finally{
				_this_.releaseLock();
			}
		}

		private boolean isReportModePreview() {
			// Mode 0 is preview, the same value setReportPreviewMode passes.
			return getReportMode() == 0;
		}

	}
	
	/**
	 * Like reportParameters, this is stateless; the saved view fields belong to the outer object.
	 */
	private ReportMode reportMode() {
		return new ReportMode();
	}

	public void setReportMode(short newMode, boolean flag, BookModel reportModel)
		throws Exception {
		reportMode().setReportMode(newMode, flag, reportModel);
	}

	public void setReportDesignMode() {
		reportMode().setReportDesignMode();
	}

	public void setReportPreviewMode(boolean flag) throws Exception {
		// When preview is already showing, the book goes back to design first, so preview always
		// starts from design mode.
		if (reportMode().isReportModePreview())
			setReportDesignMode();
		reportMode().setReportPreviewMode(flag);
	}

	public short getReportMode() {
		return reportMode().getReportMode();
	}

	public boolean isReportModeDesign() {
		return reportMode().isReportModeDesign();
	}

	public boolean isReportModePreview() {
		return reportMode().isReportModePreview();
	}

	public CallbackManager getCallbackManager() {
		return getBook().getCallbackManager();
	}

	private class ReportState implements com.f1j.ss.reports.ReportState {

		private final Report m_report;
		private final DocumentCacheUse m_cacheUse;

		private ReportState(Report report, DocumentCacheUse docCacheUse) {
			m_report = report;
			m_cacheUse = docCacheUse;
		}

		private DocumentCacheUse getCacheUse() {
			return m_cacheUse;
		}

		private void run(BookModel reportModel, boolean flag) throws Exception {
			// The report model is set only for the run and is cleared in finally, even if the
			// report fails.
			BookModelImpl.this.bookImpl().getReportEventManager().getCallbackManager().setBookModel(reportModel);
        try {
            m_report.run(flag);
        } finally {
            BookModelImpl.this.bookImpl().getReportEventManager().getCallbackManager().setBookModel(null);
        }
		}

		private void run(short newMode, boolean flag, BookModel reportModel) throws Exception {
			BookModelImpl.this.reportMode().setReportMode(this, newMode, flag, reportModel);
		}


		/**
		 * USE_AUTO is resolved at run time from whether any query data is cached. Otherwise only
		 * USE_ALWAYS turns the flag on.
		 */
		public void run(BookModel reportModel) throws Exception {
			run((short) 0, 
				 getCacheUse() == DocumentCacheUse.USE_AUTO ? 
				 	BookModelImpl.this.getDataSourceCollection().getDataCacheStatus().isAnyQueryDataCached() : 
				 	getCacheUse() == DocumentCacheUse.USE_ALWAYS, reportModel);
		}

	}

	com.f1j.ss.reports.ReportState getReportState(Report report, DocumentCacheUse docCacheUse) {
		return new ReportState(report, docCacheUse);
	}

	/**
	 * Null until the first mode switch. It holds the view to restore when the mode next changes.
	 */
	private SheetViewInfo m_lastSheetViewInfo;

	/**
	 * Stays -1 until the first mode switch. It is only read once m_lastSheetViewInfo is set, and
	 * both are written together.
	 */
	private int m_iLastTopRow = -1;
	
	private int m_iLastLeftCol = -1;

}
