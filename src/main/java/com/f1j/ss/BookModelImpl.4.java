package com.f1j.ss;
import com.f1j.drawing.GraphicFrameImpl;
import com.f1j.io.ARL;
import com.f1j.mvc.ViewException;
import com.f1j.util.Debug;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;
import com.f1j.util.Obj;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of BookModel.
 */
public class BookModelImpl implements BookModel
{
	/**
	 * Excluded from Java serialization, so a deserialized instance has no view until one is
	 * assigned. Every locked method goes through this view, including releaseLock.
	 */
	transient View m_ssView;

	/**
	 * Returns true if the screen display is invalid, and the UI should repaint.
	 */
	public boolean isRepaint()
	{
		// The lock is taken before the try block, so a failure in getLock never triggers a
		// releaseLock for a lock that was not acquired. Every locked method in this class follows
		// this pattern.
		getLock();
		try
		{
			return m_ssView.isRepaint();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the sheet is oriented with right-to-left reading order. Returns false if the sheet is oriented with left-to-right reading order.
	 */
	public boolean isRightToLeft()
	{
		getLock();
		try
		{
			return sheetViewInfo().isRightToLeft();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if row headers are selected, false otherwise.
	 */
	public boolean isRowHeaderSelected()
	{
		getLock();
		try
		{
			return selection().isRowHeaderSelected();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if specified row height is automatically calculated.
	 */
	public boolean isRowHeightAutomatic(int nRow) throws F1Exception
	{
		// The row is validated before locking, so an invalid row fails without taking the lock.
		Helpers.checkRow(nRow);
		getLock();
		try
		{
			return sheetImpl().isRowHeightAutomatic(nRow);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the row is hidden.
	 */
	public boolean isRowHidden(int nRow) throws F1Exception
	{
		Helpers.checkRow(nRow);
		getLock();
		try
		{
			return sheetImpl().isRowHidden(nRow);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if selecting a cell or cell range has the side effect of selecting the row or rows containing those cells.
	 */
	public boolean isRowMode()
	{
		getLock();
		try
		{
			return sheetViewInfo().isRowMode();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if summary (subtotal) rows are displayed above sets of detail rows.
	 */
	public boolean isRowSummaryBeforeDetail()
	{
		getLock();
		try
		{
			return sheetImpl().m_rowInfo.m_bSummaryBeforeDetail;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns the ScrollToLastRC setting of the book view.
	 */
	public boolean isScrollToLastRC()
	{
		getLock();
		try
		{
			return bookViewInfo().isScrollToLastRC();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the specified sheet is selected.
	 */
	public boolean isSheetSelected(int nIndex) throws F1Exception
	{
		getLock();
		try
		{
			// The sheet index is checked while the lock is held, so it is tested against the same
			// book state that is then read.
			checkSheet(nIndex);
			return bookViewInfo().isSheetSelected(nIndex);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if column headers are displayed at the top.
	 */
	public boolean isShowColHeading()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowColHeading();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns the status of a defined name in the active workbook: true for displayed, false for hidden.
	 */
	public boolean isShowDefinedNameInDlg(int nIndex) throws F1Exception
	{
		getLock();
		try
		{
			// Defined-name indexes here are one-based: 1..count maps to entries 0..count-1. With 3
			// names, nIndex 3 reads entry 2 and nIndex 4 throws.
			if (nIndex > book().getDefinedNameCount())
				throw new com.f1j.util.InvalidArgumentException();

			DefinedName name = bookImpl().getDefinedName(nIndex - 1);
			return name.showInDlg();
		}
		finally
		{
			releaseLock();
		}
	}

	public boolean isShowEditBar()
	{
		getLock();
		try
		{
			return bookViewInfo().isShowEditBar();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Return whether the edit pane displays cell references.
	 */
	public boolean isShowEditBarCellRef()
	{
		getLock();
		try
		{
			return bookViewInfo().isShowEditBarCellRef();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Headers are always displayed flat.
	 */
	public boolean isShowFlatHeaders()
	{
		// Returns a constant and reads no state, so no lock is taken.
		return true;
	}

	/**
	 * Returns true if the sheet is formatted to display formulas, false if set to display the formula results.
	 */
	public boolean isShowFormulas()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowFormulas();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if grid lines are displayed on the sheet.
	 */
	public boolean isShowGridLines()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowGridLines();
		}
		finally
		{
			releaseLock();
		}
	}

	public boolean isShowOutlines()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowOutlines();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if row headers are displayed on the left side.
	 */
	public boolean isShowRowHeading()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowRowHeading();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if type markers are shown.
	 */
	public boolean isShowTypeMarkers()
	{
		getLock();
		try
		{
			return bookViewInfo().isShowTypeMarkers();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if zero values will be displayed.
	 */
	public boolean isShowZeroValues()
	{
		getLock();
		try
		{
			return sheetViewInfo().isShowZeroValues();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if top left header is selected
	 */
	public boolean isTopLeftHeaderSelected()
	{
		getLock();
		try
		{
			return selection().isTopLeftHeaderSelected();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Returns true if the defined name in the active workbook is virtual.
	 */
	public boolean isVirtualDefinedName(int nIndex) throws F1Exception
	{
		getLock();
		try
		{
			// Uses the same one-based index as isShowDefinedNameInDlg.
			if (nIndex > book().getDefinedNameCount())
				throw new com.f1j.util.InvalidArgumentException();

			DefinedName name = bookImpl().getDefinedName(nIndex - 1);
			return name.isVirtual();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Prints the version string found in the default-locale resources, then ends the JVM with
	 * status 0.
	 */
	public static void main(String[] args)
	{
		com.f1j.util.Resources resources = com.f1j.util.Resources.getResources(null, Locale.getDefault());
		System.out.println(Obj.getVersionNumberString(resources.getString(1073742047)));
		System.exit(0);
	}

	/**
	 * Moves a range of cells. Essentially a cut and paste.
	 * Moves the source range to the destination range defined by applying the row and column offsets, replacing any data already in the destination range.
	 * @param row1Source First row index of the source range.
	 * @param col1Source First column index of the source range.
	 * @param row2Source Last row index of the source range.
	 * @param col2Source Last column index of the source range.
	 * @param rowOffset Row offset, positive or negative.
	 * @param colOffset Column offset, positive or negative.
	 */
	public void moveRange(int row1Source, int col1Source, int row2Source, int col2Source, int rowOffset, int colOffset)
		throws F1Exception
	{
		Helpers.checkRowsAndCols(row1Source, col1Source, row2Source, col2Source);

		// The destination range must stay within rows 0..1073741823 and columns 0..32767. For
		// example, row1Source 5 with rowOffset -6 gives row -1 and is rejected. This check runs
		// before the lock is taken.
		if (row1Source + rowOffset < 0 || row2Source + rowOffset > 1073741823
			 || col1Source + colOffset < 0 || col2Source + colOffset > 32767)
			throw new com.f1j.util.InvalidArgumentException();

		getLock();
		try
		{
			action().moveRange(row1Source, col1Source, row2Source, col2Source, rowOffset, colOffset, false, false, 0);
		}

		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Handles four cases. A chart sheet is either renamed in place or moved onto the target sheet.
	 * An embedded chart is either moved onto a newly inserted chart sheet or onto the target
	 * sheet. Every path ends by clearing the undo history.
	 */
	public void setChartLocation(GraphicFrameImpl gf, int targetSheet, boolean bNewSheet, 
		String strName) throws F1Exception
	{
		assert gf.getGraphic() instanceof ChartGraphicImpl;
		ChartGraphicImpl chart = (ChartGraphicImpl)gf.getGraphic();

		SheetImpl sourceSheet = chart.m_sheet;
		if (sourceSheet.isChartSheet())
		{
			if (bNewSheet)
			{
				// Make the chart into a sheet.
				sourceSheet.setName(strName);
			}
			else
			{
				// The frame is moved before the chart sheet is deleted, because the frame being
				// copied still belongs to that sheet until the move completes.
				gf = move(gf, targetSheet);
				// Delete the chart sheet.
				deleteSheets(sourceSheet.getSheetNumber(), 1);
				gf.setClientAnchor(m_ssView.getDefaultFCChartClientAnchor());
			}
		}
		else
		{
			if (bNewSheet)
			{
				// The new sheet is inserted at the currently selected index and then looked up at
				// that same index, so sourceSheet now refers to the inserted sheet rather than the
				// chart's old sheet.
				int nSelected = getSheet();
				insertSheets(nSelected, 1);
				sourceSheet=sourceSheet.m_book.getSheetImpl(nSelected);
				sourceSheet.initChartSheet();

				// The returned frame must replace gf, since the original frame may have been
				// deleted by move.
				gf = move(gf, nSelected);
				sourceSheet.setName(strName);
				assert gf.getGraphic() instanceof ChartGraphicImpl;
				((ChartGraphicImpl)gf.getGraphic()).initChartSheet();
			}
			else
			{
				// move returns null when the target is already the chart's sheet; in that case
				// nothing is moved or re-anchored.
				gf = move(gf, targetSheet);
				if (gf != null)
				{
					gf.setClientAnchor(m_ssView.getDefaultFCChartClientAnchor());
				}
			}
		}
		// The chart move and chart into sheet operation does NOT support the undo edits.
		controller().getUndoAdapter().clearUndoableEdits();

	}
	
	/**
	 * Copies the chart frame onto the target sheet's drawing and returns the copy. Returns null,
	 * doing nothing, when the target is the chart's current sheet.
	 */
	private GraphicFrameImpl move(GraphicFrameImpl gf, int targetSheet) throws F1Exception
	{
		assert gf.getGraphic() instanceof ChartGraphicImpl;
		ChartGraphicImpl chart = (ChartGraphicImpl)gf.getGraphic();
		SheetImpl sourceSheet = chart.m_sheet;
		if (targetSheet != sourceSheet.m_nSheet)
		{
			SheetImpl targetSheetImpl = sourceSheet.m_book.getSheetImpl(targetSheet);
			com.f1j.drawing.DrawingImpl drawing = targetSheetImpl.getDrawingImpl();
			// Copy info built from the source and target sheets is used both to clone the chart
			// graphic and to copy the frame's settings into the new frame.
			com.f1j.util.CopyInfo m_ci = Helpers.getCopyInfoForDrawing(sourceSheet, targetSheetImpl);
			ChartGraphicImpl chartGraphic= chart.clone(m_ci);
			GraphicFrameImpl gfClone = new GraphicFrameImpl(targetSheetImpl.getDrawingImpl(), 
					drawing.getPatriarchGroupShape(), chartGraphic);
			gfClone.copy(gf, m_ci);
			drawing.addShape(gfClone);				
			// The original frame is deleted only when its m_cd is set.
			if (gf.m_cd != null)
				gf.delete();
			// Leaves the target sheet as the current sheet after the move.
			setSheet(targetSheet);
			return gfClone;
		}
		return null;
	}

	/**
	 * Moves the selected objects to the top.
	 */
	public void objectBringToFront()
	{
		// Failures are not propagated to the caller. The logging call sits inside an assert, so it
		// runs only when assertions are enabled. With no drawing, nothing happens.
		getLock();
		try
		{
			if (hasDrawing())
			{
				getDrawing().getSelectedShapes().bringToFront();
			}
		}
		catch (F1Exception e)
		{
			assert Debug.logExceptionAndAssert(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts an object position to its equivalent pixel rectangle.
	 * @param rectPixels (output parameter) The Rectangle object to be filled with the equivalent rectangle in pixel coordinates.
	 * @return The value returned by the view, as a short.
	 */
	public short objectPosToPixels(double nObjIndex, double nObjRow, double nObjCol, double nPlacement, Rectangle rectPixels)
		throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect r = new com.f1j.impl.paint.Rect();		
			// The view's result is narrowed to short, so values outside -32768..32767 wrap. The
			// caller's rectangle is overwritten with left, top, width and height.
			short nRow = (short)m_ssView.objectPosToPixels(nObjIndex, nObjRow, nObjCol, nPlacement, r);
			rectPixels.setBounds(r.left,r.top,r.getWidth(),r.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts an object position to its equivalent twip rectangle.
	 * @param rectTwips (output parameter) The Rectangle object to be filled with the equivalent rectangle in twip units.
	 * @return The value returned by the view, as a short.
	 */
	public short objectPosToTwips(double nObjIndex, double nObjRow, double nObjCol, double nPlacement, Rectangle rectTwips)
		throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect tr = new com.f1j.impl.paint.Rect();
			// Same narrowing and overwrite as objectPosToPixels, but in twips.
			short nRow = (short)m_ssView.objectPosToTwips(nObjIndex, nObjRow, nObjCol, nPlacement, tr);
			rectTwips.setBounds(tr.left,tr.top,tr.getWidth(),tr.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Moves the selected objects to the back.
	 */
	public void objectSendToBack()
	{
		getLock();
		try
		{
			if (hasDrawing())
			{
				getDrawing().getSelectedShapes().sendToBack();
			}
		}
		catch (F1Exception e)
		{
			assert Debug.logExceptionAndAssert(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts a range of cells to a rectangle in pixels.
	 * @param rowBegin First row index of the range.
	 * @param colBegin First column index of the range.
	 * @param rowEnd Last row index of the range.
	 * @param colEnd Last column index of the range.
	 * @param rectPixels The Rectangle object to be filled with the corresponding pixel rectangle.
	 * @return The value returned by the view, as a short.
	 */
	public short rangeToPixels(int rowBegin, int colBegin, int rowEnd, int colEnd, Rectangle rectPixels) throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect r= new com.f1j.impl.paint.Rect();
			// Same narrowing to short as objectPosToPixels. The caller's rectangle must be
			// non-null.
			short nRow = (short)m_ssView.rangeToPixels(rowBegin, colBegin, rowEnd, colEnd, r);
			rectPixels.setBounds(r.left,r.top,r.getWidth(),r.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Converts a range of cells to a rectangle in twips.
	 * @param rowBegin First row index of the range.
	 * @param colBegin First column index of the range.
	 * @param rowEnd Last row index of the range.
	 * @param colEnd Last column index of the range.
	 * @param rectTwips The Rectangle object to be filled with the corresponding twip rectangle.
	 * @return The value returned by the view, as a short.
	 */
	public short rangeToTwips(int rowBegin, int colBegin, int rowEnd, int colEnd, Rectangle rectTwips) throws F1Exception
	{
		getLock();
		try
		{
			com.f1j.impl.paint.Rect r= new com.f1j.impl.paint.Rect();
			short nRow = (short)m_ssView.rangeToTwips(rowBegin, colBegin, rowEnd, colEnd, r);
			rectTwips.setBounds(r.left,r.top,r.getWidth(),r.getHeight());
			return nRow;
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the file specified by the InputStream.
	 */
	public short read(InputStream dataStream) throws IOException, F1Exception
	{
		getLock();
		try
		{
			return book().read(dataStream);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the InputStream with the given parameters.
	 */
	public ReadResults read(InputStream dataStream, ReadParams params) throws IOException, F1Exception
	{
		return read(dataStream, null, params);
	}
	
	/**
	 * Same as read(InputStream dataStream, ReadParams readParams) but also takes the source location.
	 */
	public ReadResults read(InputStream dataStream, ARL arl, ReadParams params) throws IOException, F1Exception
	{
		getLock();
		try
		{
			return ((BookImpl)this.book()).read(dataStream, arl, params);
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Reads the file specified by the strNameOrURL parameter.
	 */
	public short read(String strNameOrURL) throws IOException, F1Exception
	{
		getLock();
		try
		{
			// Only the exact lower-case prefixes http:, https: and file: are read as URLs, because
			// startsWith is case-sensitive. Any other string goes to the book as a name. readURL
			// takes the lock again, nested inside the lock already held here.
			if (strNameOrURL.startsWith("http:") || strNameOrURL.startsWith("https:") || strNameOrURL.startsWith("file:"))
			{
				return readURL(strNameOrURL);
			}

			return book().read(strNameOrURL);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the file or URL specified by the strNameOrURL parameter with the given parameters.
	 */
	public ReadResults read(String strNameOrURL, ReadParams params) throws IOException, F1Exception
	{
		getLock();
		try
		{
			// Routes input the same way as read(String). Unlike read(String), this overload
			// rethrows runtime failures as F1Exception.
			if (strNameOrURL.startsWith("http:") || strNameOrURL.startsWith("https:") || strNameOrURL.startsWith("file:"))
			{
				return readURL(strNameOrURL, params);
			}

			return book().read(strNameOrURL, params);
		}
		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the book from the blob.
	 */
	public short readFromBlob(byte [] bufBlob) throws F1Exception, IOException {
		getLock();
		try {
			return book().readFromBlob(bufBlob);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Reads the book from the blob with the given parameters.
	 */
	public ReadResults readFromBlob(byte [] bufBlob, ReadParams params) throws F1Exception, IOException {
		getLock();
		try {
			return book().readFromBlob(bufBlob, params);
		}
		finally
		{
			releaseLock();
		}
	}
	

	/**
	 * Reads the file specified by the strUrl argument and returns the file type.
	 */
	public short readURL(String strUrl) throws MalformedURLException, IOException, F1Exception
	{
		// A malformed string throws MalformedURLException from the URL constructor before any lock
		// is taken. The file type is taken from the results of a read with default parameters.
		return readURL(new URL(strUrl),new ReadParams()).getFileType();
	}

	/**
	 * Reads the file specified by the strUrl parameter.
	 */
	public ReadResults readURL(String strUrl, ReadParams params) throws MalformedURLException, IOException, F1Exception
	{
		return readURL(new URL(strUrl), params);
	}

	/**
	 * Reads the file specified by strHost, nPort and strFile and returns the file type.
	 */
	public short readURL(String strHost, int nPort, String strFile) throws MalformedURLException, IOException, F1Exception
	{
		// The URL is always built with the http scheme.
		return readURL(new URL("http", strHost, nPort, strFile),new ReadParams()).getFileType();
	}

	/**
	 * Reads the file specified by the strHost, nPort and strFile parameters.
	 */
	public ReadResults readURL(String strHost, int nPort, String strFile,ReadParams params) throws MalformedURLException,IOException,F1Exception
	{
		return readURL(new URL("http", strHost, nPort, strFile), params);
	}

	/**
	 * Reads from the given URL.
	 */
	public ReadResults readURL(URL url, ReadParams params) throws IOException, F1Exception
	{
		getLock();
		try
		{
			// The stream is opened while the lock is held and is handed to the book's read; this
			// method does not close it. The source location comes from the URL.
			return ((BookImpl)getBook()).read(url.openStream(), ARL.getARL(url), params);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Recalculates the workbook.
	 */
	public void recalc()
		throws F1Exception
	{
		getLock();
		try
		{
			book().recalc();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Must be called exactly once for each getLock.
	 */
	public void releaseLock()
	{
		m_ssView.releaseLock();
	}

	/**
	 * Removes the page break at the specified column.
	 */
	public void removeColPageBreak(int nCol) throws F1Exception
	{
		Helpers.checkCol(nCol);
		getLock();
		try
		{
			printInfo().getColBreaks().remove(nCol);
		}
		finally
		{
			releaseLock();
		}
	}

	public void removeObject(GRObject grObject) throws F1Exception
	{
		getLock();
		try
		{
			sheet().removeGRObject(grObject);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Removes the row and column page breaks at the active cell.
	 */
	public void removePageBreak() throws F1Exception
	{
		getLock();
		try
		{
			// Both the column break and the row break at the active cell are removed, and an
			// active cell is required first.
			checkActiveCell();
			printInfo().getColBreaks().remove(getActiveCol());
			printInfo().getRowBreaks().remove(getActiveRow());
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Removes the page break at the specified row.
	 */
	public void removeRowPageBreak(int nRow) throws F1Exception
	{
		Helpers.checkRow(nRow);
		getLock();
		try
		{
			printInfo().getRowBreaks().remove(nRow);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Removes any splits from a window.
	 */
	public void removeSplit()
	{
		getLock();
		try
		{
			SheetViewInfo svi = m_ssView.getSheetViewInfo();

			// Only perform the operation if the window is split and not
			// merely frozen without a split.
			if (svi.isSplit() && !svi.isFrozenWithoutSplit())
			{
				// Remove any splits
				m_ssView.setSplitTwips(0, 0);
			}
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Replaces instances of search with replacement.
	 * @param search The string to be searched for.
	 * @param replacement The string to be used as the replacement.
	 * @param options The find options.
	 * @param frInfo The object holding the state of the search.
	 * @return The result of the replace operation.
	 */
	public boolean replace(String search, String replacement, int options, FindReplaceInfo frInfo) throws F1Exception
	{
		getLock();
		try
		{
			return frInfo.replace(search, replacement, options);
		}
		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Stores current view information.
	 */
	public void saveViewInfo()
	{
		getLock();
		try
		{
			m_ssView.saveViewInfo();
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Moves the selection to a given cell.
	 */
	public void setActiveCell(int iRow, int iCol) throws F1Exception
	{
		getLock();
		try
		{
			Helpers.checkRowAndCol(iRow, iCol);
			selection().setActiveCell(iRow, iCol);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the active cell to the specified single-cell range.
	 */
	public void setActiveCell(Range range) throws SelectionException
	{
		getLock();
		try
		{
			// Accepts only a range of one area that is exactly one row by one column. For example,
			// A1:A2 is rejected with eOnlyOneCell.
			RangeImpl rangeImpl = RangeImpl.fromAPI(range);
			if (rangeImpl.getAreaCount() != 1)
				throw new SelectionException(SelectionException.eOnlyOneCell);

			TAreaConst area = rangeImpl.getAreaConst(0);
			if (area.getNrRows() !=1 || area.getNrCols() != 1)
				throw new SelectionException(SelectionException.eOnlyOneCell);

			selection().setActiveCell(area.getRow1(), area.getCol1());
		}
		finally
		{
			releaseLock();
		}
	}

	void checkPane(int nPane) throws F1Exception
	{
		// Panes are numbered 0..3. An out-of-range number is reported before pane visibility is
		// tested. This method takes no lock itself, so callers must already hold it.
		if (nPane < 0 || nPane > 3)
			throw new com.f1j.util.InvalidArgumentException();

		if (m_ssView.isVisiblePane(nPane) == false)
			throw new ViewException(ViewException.ePaneNotVisible);
	}

	/**
	 * Makes the specified pane the active pane.
	 */
	public void setActivePane(int nPane) throws F1Exception
	{
		getLock();
		try
		{
			// Frozen panes are rejected before the pane number is checked.
			if (getSheetViewInfo().isFrozenPanes())
				throw new F1Exception((short) 84);

			checkPane(nPane);
			m_ssView.setActivePane(nPane);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether the arrow keys may be used.
	 */
	public void setAllowArrows(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowArrows(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether auto-fill functionality can occur.
	 */
	public void setAllowAutoFill(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowAutoFill(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether the cell text dialog is allowed.
	 */
	public void setAllowCellTextDlg(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowCellTextDlg(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether deletion is allowed.
	 */
	public void setAllowDelete(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowDelete(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	public void setAllowDesigner(boolean bSet)
	{
		getLock();
		try
		{
			bookViewInfo().setAllowDesigner(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether headers can be edited.
	 */
	public void setAllowEditHeaders(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowEditHeaders(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether filling a range is allowed.
	 */
	public void setAllowFillRange(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowFillRange(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether formulas can be entered.
	 */
	public void setAllowFormulas(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowFormulas(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether cells can be edited in place on the worksheet.
	 */
	public void setAllowInCellEditing(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowInCellEditing(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether a message saying that the selected cells are locked will be shown.
	 */
	public void setAllowLockedCellsErrMsg(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowLockedCellsErrMsg(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether moving (cut and paste) range to another range is allowed.
	 */
	public void setAllowMoveRange(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowMoveRange(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether an object on the worksheet can be selected.
	 */
	public void setAllowObjectSelections(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowObjectSelections(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether rows or columns can be resized.
	 */
	public void setAllowResize(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowResize(bSet);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Determines whether selections can be made on the worksheet.
	 */
	public void setAllowSelections(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowSelections(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether shortcut menus are enabled.
	 */
	public void setAllowShortcutMenus(boolean bSet)
	{
		getLock();
		try
		{
			bookViewInfo().setAllowShortcutMenus(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether sheet tabs are allowed.
	 */
	public void setAllowTabs(boolean bSet)
	{
		getLock();
		try
		{
			sheetViewInfo().setAllowTabs(bSet);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the application name.
	 */
	public void setApplicationName(String strName)
	{
		getLock();
		try
		{
			m_ssView.getGroup().setApplicationName(strName);
		}

		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the itemized list of auto fill items for the indicated auto fill list.
	 */
	public void setAutoFillItems(int nIndex, String strItems) throws F1Exception
	{
		getLock();
		try
		{
			// An index equal to the current count is accepted. With 4 lists, indexes 0..4 pass.
			if (nIndex < 0 || nIndex > getAutoFillItemsCount())
				throw new com.f1j.util.InvalidArgumentException();

			book().getAutoFiller().setItems(nIndex, strItems);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets whether to automatically recalculate formulas.
	 */
	public void setAutoRecalc(boolean bAuto)
	{
		getLock();
		try
		{
			book().setAutoRecalc(bAuto);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the border setting of the book view.
	 */
	public void setBorder(boolean bSet)
	{
		getLock();
		try
		{
			bookViewInfo().setBorder(bSet);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the specified range.
	 */
	public void setCellFormat(CellFormat cellFormat, int rowFrom,  int colFrom,  int rowTo,  int colTo)
		throws F1Exception
	{
		getLock();
		try
		{
			cellFormat.setCellFormats(sheetImpl(), rowFrom, colFrom, rowTo, colTo);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the specified range in the specified worksheet.
	 */
	public void setCellFormat(CellFormat cellFormat, int nSheet, int rowFrom,  int colFrom,  int rowTo,  int colTo)
		throws F1Exception
	{
		getLock();
		try
		{
			cellFormat.setCellFormats(book(), nSheet, rowFrom, colFrom, rowTo, colTo);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Sets the specified cell format in the currently selected range.
	 */
	public void setCellFormat(CellFormat cellFormat)
		throws com.f1j.util.AccessDeniedException,
			DataConflictException,
			SelectionException,
			F1Exception
	{
		getLock();
		try
		{
			// Applies the format through the action object to the current selection, not to a
			// given range.
			cellFormat.setCellFormats( action() );
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Sets the text of the active cell.
	 */
	public void setCellText(String strText) throws F1Exception
	{
		getLock();
		try
		{
			// At least one selection is required; the text is written to the active cell.
			checkAtLeastOneSelection();
			setText(getActiveRow(),getActiveCol(),strText);
		}
		finally
		{
			releaseLock();
		}
	}

	/**
	 * Does nothing.
	 */
	public void setClip(int nActiveRow, int nActiveCol, int nSheet, int nCRE)
	{
	}

	/**
	 * Sets the clip from tabular text data.
	 */
	public void setClip(String strData) throws F1Exception
	{
		setClip(strData, false);
	}

	/**
	 * Sets Clip to paste values, not formulas.
	 */
	public void setClipValues(String strData) throws F1Exception
	{
		setClip(strData, true);
	}

	/**
	 * Sets col to be the active column. Passing -1 selects the full rows of the first selected area.
	 */
	public void setCol(int nCol) throws F1Exception
	{
		getLock();
		try
		{
			checkActiveCell();
			// -1 spans columns 0..32767 over the rows of the first selected area and puts the
			// active cell in column 0. For a first area of rows 3..7, the result is rows 3..7
			// across all columns with the active cell at row 3, column 0. An active cell is
			// required in either case.
			if (nCol == -1)
			{
				TAreaConst area = selection().getAreaConst(0);
				setSelection(area.getRow1(), 0, area.getRow2(), 32767, area.getRow1(), 0, true);
			}
			else
			{
				Helpers.checkCol(nCol);
				setActiveCell(this.getActiveRow(), nCol);
			}
		}
		finally
		{
			releaseLock();
		}
	}

}
