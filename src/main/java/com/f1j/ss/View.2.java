package com.f1j.ss;

import com.f1j.data.DataRange;
import com.f1j.impl.drawing.paint.DCDefaultInfo;
import com.f1j.impl.drawing.paint.Font;
import com.f1j.impl.drawing.paint.MFTextRuns;
import com.f1j.impl.paint.PreferencesImpl;
import com.f1j.impl.paint.Rect;
import com.f1j.mvc.TabView;
import com.f1j.ss.styles.Format;
import com.f1j.util.F1Exception;
import com.f1j.util.FormatBuffer;
import com.f1j.util.Group;
import com.f1j.util.ParseConstants;
import com.f1j.util.ValueFormat;

public final class View extends TabView<com.f1j.impl.drawing.paint.DC> implements BookListener, ParseConstants,
		com.f1j.drawing.mvc.View {

	void notifyViewUpdate() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].viewUpdate();
		}
	}

	private void notifySelectionChanged() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].selectionChanged();
		}

		// The report range view is told after the listeners.
		if (hasReportRangeView()) {
			m_reportRangeView.selectionChanged();
		}
	}

	private void notifyViewChanged() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].viewChanged();
		}
	}

	private void notifyModified() {
		for (int i = 0; i < m_listenerCount; ++i) {
			m_listeners[i].modified();
		}
	}

	public int getLeftCol() {
		return getLeftCol(getSheetViewInfo().getActivePane());
	}

	public int getLeftCol(int pane) {
		// Until the painters are valid, the position comes from the stored view info.
		if (!m_bPainterInvalid) {
			return m_painter[pane].getLeftCol();
		} else {
			return getSheetViewInfo().getLeftColInPane(pane);
		}
	}

	public void setLeftCol(int pane) {
		setLeftCol(getSheetViewInfo().getActivePane(), pane);
	}

	public void setLeftCol(int iPane, int leftCol) {
		boolean bInvalidate = getSheetViewInfo().setLeftCol(iPane, leftCol);

		if (bInvalidate) {
			// When the view info reports a change, the stored value is read back and used for
			// layout.
			leftCol = getSheetViewInfo().getLeftColInPane(iPane);
		}

		if (!m_bPainterInvalid) {
			// Panes with the same value of bit 2 in their index are compared with the new left
			// column.
			for (int pane = 0; pane < 4; ++pane) {
				if (((pane & 2) == (iPane & 2))
						&& ((m_painter[pane].getLeftCol() != leftCol) || needsColLayout())) {
					m_painter[iPane].m_colList.m_bFromEnd = false;
					m_painter[iPane].m_colList.layoutFromStart(leftCol);
					bInvalidate = true;
				}
			}
		}

		if (bInvalidate) {
			invalidateAll();
		}

		getSheetViewInfo().modified();
	}

	public int getTopRow() {
		return getTopRow(getSheetViewInfo().getActivePane());
	}

	public int getTopRow(int pane) {
		if (!m_bPainterInvalid) {
			return m_painter[pane].getTopRow();
		} else {
			return getSheetViewInfo().getTopRowInPane(pane);
		}
	}

	public void setTopRow(int pane) {
		setTopRow(getSheetViewInfo().getActivePane(), pane);
	}

	public void setTopRow(int iPane, int topRow) {
		boolean bInvalidate = getSheetViewInfo().setTopRow(iPane, topRow);

		if (bInvalidate) {
			topRow = getSheetViewInfo().getTopRowInPane(iPane);
		}

		if (!m_bPainterInvalid) {
			// Panes with the same value of bit 0 in their index are compared with the new top row.
			for (int pane = 0; pane < 4; ++pane) {
				if (((pane & 1) == (iPane & 1))
						&& ((m_painter[iPane].getTopRow() != topRow) || needsRowLayout())) {
					m_painter[iPane].m_rowList.m_bFromEnd = false;
					m_painter[iPane].m_rowList.layoutFromStart(topRow);
					bInvalidate = true;
				}
			}
		}

		if (bInvalidate) {
			invalidateAll();
		}

		getSheetViewInfo().modified();
	}

	/**
	 * Calls nest: m_iPainterCount counts them, and only the outermost one sets up m_dc. A caller
	 * may pass its own DC only when no paint is in progress. Returns false, with the count
	 * restored, when painting is off, no painter exists or initialisation fails; only a true
	 * return must be matched by endPaint.
	 */
	boolean startPaint(int iPane, com.f1j.impl.drawing.paint.DC dc, int mode) {
		assert ((m_iPainterCount == 0) || (dc == null));
		m_iPainterCount++;

		Painter painter;
		if (isRepaint()
				&& ((painter = getPainter(iPane, 0)) != null)) {
			if (m_iPainterCount == 1) {
				assert (m_dc == null);

				if (dc == null) {
					dc = getDC();

					if (dc != null) {
						// A DC from getDC is released by endPaint. The DCDefaultInfo fallback is
						// never released.
						m_bReleaseDC = true;
					} else {
						dc = new DCDefaultInfo(getGroup());
					}
				}

				try {
					painter.init(dc);
				} catch (Throwable t) {
					assert logException(t);

					if (m_bReleaseDC) {
						release(dc);
						m_bReleaseDC = false;
					}

					m_iPainterCount--;
					assert (m_iPainterCount == 0);
					return false;
				}

				m_dc = dc;

				try {
					if ((mode & 0x10) != 0) {
						checkLayout();
					}

					if ((mode & 8) != 0) {
						SheetImpl sheet = getSheet();

						if (sheet.m_nUpdateHeightRow1 <= sheet.m_nUpdateHeightRow2) {
							try {
								setRowHeightAuto(sheet.m_nUpdateHeightRow1, 0, sheet.m_nUpdateHeightRow2,
										32767, true, true);
								sheet.rowHeightUpdated();
							} catch (Throwable t) {
								assert logException(t);
							}
						}
					}

					// The painter is looked up and initialised again after the steps above, so it
					// is set up with the layout they leave behind.
					painter = getPainter(iPane, 0);
					painter.init(dc);
					painter.checkLayout(mode);
				} catch (Throwable t) {
					assert logException(t);
					// m_dc is already set here, so endPaint undoes the count and releases the DC.
					endPaint(iPane);
					return false;
				}
			}

			return true;
		} else {
			m_iPainterCount--;
			assert (m_iPainterCount == 0);
			return false;
		}
	}

	/**
	 * Only the call that brings the count back to zero uninitialises the painter and clears m_dc.
	 */
	void endPaint(int pane) {
		assert (m_iPainterCount > 0);

		if (--m_iPainterCount == 0) {
			getPainter(pane, 0).unInit();

			if (m_bReleaseDC) {
				release(m_dc);
				m_bReleaseDC = false;
			}

			m_dc = null;
		}
	}

	@Override
	public boolean setColumnWidthAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2,
			int iCol2, boolean bHonorExistingWidth) throws F1Exception {
		setColWidthAuto((SheetImpl) oSheet, iRow1, iCol1, iRow2, iCol2, bHonorExistingWidth, false);
		return true;
	}

	public void setColWidthAuto(int iRow1, int iCol1, int iRow2, int iCol2, boolean bHonorExistingWidth)
			throws F1Exception {
		setColWidthAuto(getSheet(), iRow1, iCol1, iRow2, iCol2, bHonorExistingWidth, false);
	}

	@Override
	public void setColumnWidthAuto(Sheet oSheet, RangeImpl range) throws F1Exception {
		SheetImpl sheet = (SheetImpl) oSheet;
		// With the attention flag set, only the cells in this range are measured.
		sheet.setAttentionFlag(range, true);

		int iLastRow = Math.min(sheet.getLastRow(), range.getRow2());
		int iLastCol = Math.min(sheet.getLastCol(), range.getCol2());
		// Existing widths are reset to the default first only when the range covers every row.
		boolean bHonorExistingWidth = ((range.getRow1() == 0) && (range.getRow2() == 1073741823));
		setColWidthAuto(sheet, range.getRow1(), range.getCol1(), iLastRow, iLastCol, bHonorExistingWidth, true);
		sheet.setAttentionFlag(range, false);
	}

	/**
	 * Requires the lock. Returns without changes when no paint can be started.
	 */
	public void setColWidthAuto(SheetImpl sheet, int row1, int col1, int row2, int col2,
			boolean honorExistingWidth, boolean useAttentionFlag) throws F1Exception {
		assert (hasLock());

		getBookViewInfo();
		SheetViewInfo viewInfo = getSheetViewInfo(sheet);
		boolean bEndPaint = false;
		boolean bUseRCNames = ((sheet.m_book.getReportMode() == 1) && (sheet.getDataRangeCollection()
				.getSize() > 0));

		if (m_dc == null) {
			if (startPaint(viewInfo.getActivePane(), null, 8)) {
				bEndPaint = true;
			} else {
				return;
			}
		}

		try {
			BookImpl book = sheet.m_book;
			Group group = book.m_group;
			book.checkRecalc(true);

			// Resetting to the default width has already changed the columns.
			boolean bModified = honorExistingWidth;
			Sizer colSizer = m_painter[viewInfo.getActivePane()].m_colSizer;
			Sizer rowSizer = m_painter[viewInfo.getActivePane()].m_rowSizer;
			int scale = viewInfo.getScale();
			int yRes = m_dc.getLogPixelsY();
			int originalCol1 = col1;

			sheet.prepareAnchorsForFixup(false, true, 0, col1);

			try {

				// Remember the current column widths; the text is measured against them.
				// If honorExistingWidth is set, the columns are reset to the default width first.

				int originalCol2 = col2;
				// Widths are captured before any reset, because every cell is measured against its
				// original width.
				int[] originalColWidths = new int[originalCol2 - originalCol1 + 1];

				for (int i = 0; i < originalColWidths.length; ++i) {
					originalColWidths[i] = colSizer.getSize(originalCol1 + i);
				}

				if (honorExistingWidth) {
					sheet.m_colInfo.setSize(originalCol1, originalCol2, sheet.m_colInfo.getDefSize(), true, false);
				}

				int nLogPixelsXWidth = colSizer.charWidth;
				int iMaxWidth = 182;
				Rect rect = null;

				Format format = null;
				ValueFormat valueFormat = null;
				MFTextRuns textRuns = null;
				FormatBuffer fb = new FormatBuffer();
				// Padding added to every new width: 182 units of 1/256 character, or in twips the
				// same amount in pixels. Example: char width 7 px at scale 100 gives 7 * 182 * 100
				// / 25600, about 4.98 px, before conversion.
				double nDeflateWidth = book.m_bColWidthInTwips ? m_dc.device2TwipsY(nLogPixelsXWidth * iMaxWidth * 100.0
						/ (256.0 * scale)) : iMaxWidth;
				for (; col1 <= col2; col1++) {
					BookIterator it = new BookIterator(sheet, row1, col1, row2, col1);
					// For whole columns the header text from getColText is measured first, then
					// the cells.
					boolean bCurCol1Only = (row1 == 0) && (row2 == 1073741823);

					if (bCurCol1Only || it.getFirst()) {
						int newColWidth = -1;

						do {
							if (!useAttentionFlag || it.m_cell.needsAttention()) {
								Format cellFormat = null;

								cellFormat = bCurCol1Only ? sheet.m_colHdrFormat : it.m_cell.getFormat();
								int rowHeight = rowSizer.getSize(it.m_nRow);
								int colWidth = originalColWidths[col1 - originalCol1];
								DataRange anchorDataRange = null;

								// In report mode 1, formula cells that anchor a data range do not
								// set the width.
								if (bUseRCNames && !bCurCol1Only && it.m_cell.isFormula()) {
									anchorDataRange = sheet.getDataRangeCollection().find(it.m_nRow, col1);
								}

								// Merged cells that span more than one column are not auto-sized.
								boolean bDoNotHandleMergedCells = ((cellFormat.isMergedCell()) && (sheet
										.getMergedCell(it.m_nRow, col1).getNrCols() > 1));

								// Rows of height 0 are hidden and do not count.
								if ((anchorDataRange == null) && (rowHeight > 0) && !bDoNotHandleMergedCells) {
									// The font is set on the DC only when the format changes.
									if (cellFormat != format) {
										format = cellFormat;
										valueFormat = cellFormat.getValueFormat();
										textRuns = bCurCol1Only ? null : it.m_cell.getTextRuns();

										Font font = cellFormat.getFont();
										m_dc.setFont(font, scale, yRes);
									}

									boolean bHasValue = false;
									short hrAlign = format.getOrientation();
									int shift = 0;

									if (bCurCol1Only) {
										// Its the column header
										hrAlign = 0;
										fb.resetFormat();
										String formattedValue = sheet.getColText(col1);
										bHasValue = (formattedValue != null);
										if (bHasValue) {
											fb.init(formattedValue);
										}
									} else {
										// Its a cell
										if (!it.m_cell.isEmpty()) {
											bHasValue = valueFormat.format(group, it.m_cell, fb);
										}
									}

									if (bHasValue) {
										if (!bCurCol1Only) {
											if (it.m_cell.isNumber() && !viewInfo.isShowZeroValues() && it.m_cell
													.isZero()) {
												// Do not include any text in the format, if it
												// is a zero value and value display option is not
												// activated.
												fb.resetFormat();
											}

											// Space characters from the value format add their
											// widths before the text.
											if ((hrAlign == 0) && (textRuns == null)) {
												int nSpaceCharCount = fb.getSpaceCharCount();

												for (int nSpaceIndex = 0; nSpaceIndex < nSpaceCharCount; ++nSpaceIndex) {
													shift += m_dc.getTextWidth(fb.getSpaceChar(nSpaceIndex));
												}
											}
										}

										if (rect == null) {
											rect = new Rect();
										}

										rect.set(0, 0, colWidth - 3 * m_dc.getPixelsPerPointX(), rowHeight - 1);

										long uFlags = (hrAlign == 0) ? 32768L
												: (0x1000L | com.f1j.impl.drawing.paint.DC.getRotationValue(hrAlign));

										if ((bCurCol1Only || it.m_cell.isText())
												&& (format.isWrap() || (fb.findCRLF(0) >= 0) || (format
												.getHorizontalAlignment() == 5))) {
											uFlags |= 0x100L;
										}

										m_dc.drawText(fb, rect, uFlags, textRuns);

										int nTempColWidth = shift + (rect.right + m_dc.getTextDescent());

										CellDecoration oRCD = sheet.getCellDecoration(it.m_nRow, it.m_nCol);

										if (oRCD != null) {
											int yPixelsPerInch = m_dc.getLogPixelsY();
											int decorationWidth = (int) ((double) oRCD.getWidth() * yPixelsPerInch
													/ 1440.0 + 0.5);
											nTempColWidth += decorationWidth;
										}

										// Convert the pixel width to twips or to character units,
										// adjusting for the zoom factor.
										if (book.m_bColWidthInTwips) {
											// Example: 100 px at 96 dpi gives 1500 twips, and 750
											// at scale 200. In character units 70 px with a 7 px
											// char width gives 2560, ten characters.
											nTempColWidth = 1440 * nTempColWidth / m_dc.getLogPixelsX();

											if (scale != 100) {
												nTempColWidth = (int) (100.0 * nTempColWidth / scale + 0.5);
											}
										} else {
											nTempColWidth = (int) (256.0 * nTempColWidth / nLogPixelsXWidth + 0.5);
										}

										// 65280 is 255 * 256, so in character units at most 255
										// characters.
										if (nTempColWidth > 65280) {
											nTempColWidth = 65280;
										}

										if ((newColWidth == -1) || (nTempColWidth > newColWidth)) {
											newColWidth = nTempColWidth;
										}
									}
								}
							} else if (it.getNext()) {
								continue;
							} else {
								break;
							}

							if (bCurCol1Only) {
								// The column header is done, continue with the cells
								bCurCol1Only = false;
								if (!it.getFirst()) {
									break;
								}
							} else if (!it.getNext()) {
								break;
							}
						} while (true);

						// -1 means nothing in the column was measured, so its width stays
						// unchanged.
						if (newColWidth != -1) {
							bModified = true;
							newColWidth = (int) (newColWidth + nDeflateWidth + 0.5);
							sheet.m_colInfo.setSize(col1, col1, newColWidth, false, false);
						}
					}
				}
			} finally {
				// Runs even after an exception, matching prepareAnchorsForFixup above.
				sheet.fixupAnchors(false, true, 0, originalCol1);
				if (bModified) {
					book.beginKeepClipboard();

					try {
						book.notifyModified(64, 8, sheet.getSheetNumber(), 0, 0,
								sheet.getSheetNumber(), 1073741823, 32767);
						sheet.invalidateRowHeight(0, 1073741823);
					} finally {
						book.endKeepClipboard();
					}
				}
			}
		} catch (Exception e) {
			throw new F1Exception(e);
		} finally {
			if (bEndPaint) {
				endPaint(viewInfo.getActivePane());
			}
		}
	}

	private int getScreenResolutionX() {
		return PreferencesImpl.getPreferences(getGroup()).getScreenResolutionX();
	}

	private int getScreenResolutionY() {
		return PreferencesImpl.getPreferences(getGroup()).getScreenResolutionY();
	}

	public void setRowHeightAuto(int iRow1, int iCol1, int iRow2,
			int iCol2, boolean bHonorExistingHeight,
			boolean flagHide) throws F1Exception {
		setRowHeightAuto(getSheet(), iRow1, iCol1, iRow2, iCol2,
				bHonorExistingHeight, flagHide);
	}

	@Override
	public boolean setRowHeightAuto(Sheet oSheet, int iRow1, int iCol1, int iRow2,
			int iCol2, boolean bHonorExistingHeight) throws F1Exception {
		setRowHeightAuto((SheetImpl) oSheet, iRow1, iCol1, iRow2, iCol2,
				bHonorExistingHeight, false);
		return true;
	}

	/**
	 * Negative row indices are skipped.
	 */
	void setRowHeightAuto(int iRow1, int iRow2) throws F1Exception {
		for (int iRow = iRow1; iRow <= iRow2; ++iRow) {
			if (iRow >= 0) {
				getSheet().getRowInfo(iRow).m_bAuto = true;
			}
		}
	}

	/**
	 * Only rows whose auto flag equals bAutoRowHeightFlag are measured; other visible rows keep
	 * their current size, and hidden rows get 0 and are never resized. Consecutive rows that end
	 * up with the same height are written with one setSize call.
	 */
	public void setRowHeightAuto(SheetImpl sheet, int iRow1, int iCol1, int iRow2, int iCol2,
			boolean bHonorExistingHeight, boolean bAutoRowHeightFlag) throws F1Exception {
		SheetViewInfo savedViewinfo = sheet.getHeadlessSheetViewInfo();
		boolean bEndPaint = false;

		if (m_dc == null) {
			if (startPaint(savedViewinfo.getActivePane(), null, 0)) {
				bEndPaint = true;
			} else {
				return;
			}
		}

		Sizer colSizer = m_painter[savedViewinfo.getActivePane()].m_colSizer;
		int originalRow1 = iRow1;

		sheet.prepareAnchorsForFixup(true, false, originalRow1, 0);

		try {
			BookImpl book = sheet.m_book;
			Rect r = null;
			int scale = getSheetViewInfo().getScale();
			boolean bModified = false;
			int iDefaultSize = sheet.m_rowInfo.getDefSize();
			int nMaxTextHeight = 0;
			int yRes = m_dc.getLogPixelsY();
			RCInfoItem info;

			// Find the tallest text height of the column fonts
			for (int colIndex = iCol1; colIndex <= iCol2; colIndex = info.getLastRC() + 1) {
				info = sheet.m_colInfo.getInfo(colIndex);
				Font font = info.getFormat().getFont();
				m_dc.setFont(font, scale, yRes);
				int textHeight = m_dc.getTextHeight();

				if (textHeight > nMaxTextHeight) {
					nMaxTextHeight = textHeight;
				}
			}

			// Lowest possible row height in twips, adjusted for the zoom factor
			int nLowAutoSize = (((nMaxTextHeight + 1) * 1440 + yRes / 2) / yRes * 100 + scale / 2) / scale;

			Font font = null;
			Format format = null;
			ValueFormat valueFormat = null;
			FormatBuffer fb = new FormatBuffer();
			int iRowFirstAutoSize = iRow1;
			int nPendingHeight = -1;
			int iLastRow = sheet.getRow2();

			if (iLastRow > iRow2) {
				iLastRow = iRow2;
			}

			int rowIndex = iRow1;

			while (rowIndex <= iRow2) {
				int rowHeight = 0;
				RCInfoItem rowInfo = sheet.m_rowInfo.getInfo(rowIndex);
				Row row = null;

				measure: {
					if (!rowInfo.m_bHidden) {
						if (bAutoRowHeightFlag == rowInfo.m_bAuto) {
							row = sheet.getRow(rowIndex);
							int iCell2 = (row != null) ? row.getCell2() : -1;

							if (iCell2 > iCol2) {
								iCell2 = iCol2;
							}

							// The first pass uses the row's own format and the header width; later
							// passes walk the row's cells from right to left, starting at
							// min(getCell2(), iCol2).
							Format cellFormat = rowInfo.getFormat();
							int colWidth = colSizer.getHeaderSize();
							Cell cell = null;

							while (true) {
								if (cellFormat != format) {
									format = cellFormat;
									valueFormat = format.getValueFormat();
									Font cellFont = format.getFont();

									if (cellFont != font) {
										font = cellFont;
										m_dc.setFont(cellFont, scale, yRes);
									}
								}

								TArea oTA = null;

								// A merged cell is measured only when its area is one row high and
								// this column is the area's first one, so the text gets the width
								// of all its columns.
								if ((colWidth > 0) && (!format.isMergedCell() || (((oTA = sheet.getMergedCell(
										rowIndex, iCell2 + 1)).getNrRows() == 1) && (oTA.getCol1() == (iCell2 + 1))))) {
									int nCandidateRowHeight = m_dc.getTextHeight() + 1;

									if (cell != null) {
										// Get the text runs with their character formats
										MFTextRuns textRuns = cell.getTextRuns();
										short hrAlign = format.getOrientation();
										boolean bWrap = cell.isText() && (format.isWrap()
												|| (cell.m_text.findCRLF(0) >= 0)
												|| (format.getHorizontalAlignment() == 5));

										// Text that is not wrapped, not rotated and has no runs
										// needs only the font height plus one pixel, so it is not
										// drawn.
										if ((bWrap || (hrAlign != 0) || (textRuns != null))
												&& valueFormat.format(book.m_group, cell, fb)) {
											if (r == null) {
												r = new Rect();
											}

											r.set(0, 0, colWidth - 4, 0);

											if (format.isMergedCell()) {
												for (int innerCols = oTA.getCol1() + 1; innerCols <= oTA
														.getCol2(); ++innerCols) {
													r.right += colSizer.getSize(innerCols);
												}
											}

											if (r.right > 0) {
												long uFlags = 16384L;

												if (bWrap) {
													uFlags |= 0x100L;
												}

												if (hrAlign != 0) {
													uFlags |= com.f1j.impl.drawing.paint.DC.getRotationValue(hrAlign);
												}

												m_dc.drawText(fb, r, uFlags, textRuns);

												if (r.bottom + 1 > nCandidateRowHeight) {
													nCandidateRowHeight = r.bottom + 1;
												}
											}
										}
									}

									if (nCandidateRowHeight > rowHeight) {
										rowHeight = nCandidateRowHeight;
									}
								}

								do {
									// Every column down to iCol1 has been visited, so the row's
									// pixel height is finished and converted below. An empty row
									// starts with iCell2 at -1 and never reaches the cell array.
									if (iCell2 < iCol1) {
										CellDecoration oRCD = sheet.getCellDecoration(rowIndex, iCell2);

										if (oRCD != null) {
											// height is in twips
											int decorationHeight = (int) (((double) oRCD.getHeight())
													* m_dc.getLogPixelsY() / 1440.0 + 0.5);

											if (decorationHeight > rowHeight) {
												rowHeight = decorationHeight;
											}
										}

										if (rowHeight > 28800) {
											rowHeight = 28800;
										}

										// Uses the screen resolution, not the DC's: 20 px at 96
										// dpi gives (28800 + 48) / 96 = 300 twips.
										rowHeight = (1440 * rowHeight + getScreenResolutionY() / 2) / getScreenResolutionY();

										if (scale != 100) {
											rowHeight = (int) (100.0 * rowHeight / scale + 0.5);
										}

										if (rowHeight < nLowAutoSize) {
											rowHeight = nLowAutoSize;
										}

										if (bHonorExistingHeight && (rowHeight < iDefaultSize)) {
											rowHeight = iDefaultSize;
										}

										break measure;
									}
								} while ((cell = row.m_cells[iCell2--]) == null);

								cellFormat = cell.getFormat();
								colWidth = colSizer.getSize(iCell2 + 1);
							}
						}

						rowHeight = rowInfo.getSize();
					}
				}

				boolean bSkipIncrement = false;

				// nPendingHeight of -1 means no run is open. A run starts only at a visible row
				// whose height differs from its current one, and it is flushed when the height
				// changes.
				if (nPendingHeight != rowHeight) {
					if (nPendingHeight != -1) {
						sheet.m_rowInfo.setSize(iRowFirstAutoSize, rowIndex - 1, nPendingHeight,
								sheet.m_rowInfo.m_bAuto && bAutoRowHeightFlag, bAutoRowHeightFlag);
						nPendingHeight = -1;
					}

					if (!rowInfo.m_bHidden && (rowHeight != sheet.getRowHeight(rowIndex))) {
						bModified = true;
						nPendingHeight = rowHeight;
						iRowFirstAutoSize = rowIndex;
					}

					// Empty rows that share this row info have the same height, so they are
					// skipped; past the sheet's last row the rest of the span is skipped at once.
					if (row == null) {
						// Skip the following empty rows that share this row info
						int iLastRC = rowInfo.getLastRC();

						if (bAutoRowHeightFlag != rowInfo.m_bAuto) {
							rowIndex = iLastRC;
						}

						while (rowIndex < iLastRC) {
							if (rowIndex > iLastRow) {
								rowIndex = iLastRC;
							} else if (sheet.getRow(rowIndex + 1) != null) {
								break;
							}

							rowIndex++;
							// rowIndex has already been advanced here.
							bSkipIncrement = true;
						}
					}
				} else if (rowIndex > iLastRow) {
					rowIndex = rowInfo.getLastRC();
				}

				if (!bSkipIncrement) {
					rowIndex++;
				}
			}

			if (nPendingHeight != -1) {
				// The loop leaves rowIndex one past the last visited row; the run is clamped to
				// iRow2 and, with the auto flag, ends before a span that is not auto.
				if (--rowIndex > iRow2) {
					rowIndex = iRow2;
				}

				if (bAutoRowHeightFlag) {
					RCInfoItem rowInfo = sheet.m_rowInfo.getInfo(rowIndex);

					if (!rowInfo.m_bAuto) {
						rowIndex = rowInfo.getFirstRC() - 1;
					}
				}

				assert iRowFirstAutoSize <= rowIndex;
				sheet.m_rowInfo.setSize(iRowFirstAutoSize, rowIndex, nPendingHeight,
						sheet.m_rowInfo.m_bAuto && bAutoRowHeightFlag, bAutoRowHeightFlag);
			}

			if (bModified) {
				book.beginKeepClipboard();

				try {
					book.notifyModified(32, 4, sheet.getSheetNumber(), 0, 0, sheet
							.getSheetNumber(), 1073741823, 32767);
				} finally {
					book.endKeepClipboard();
				}
			}
		} catch (Exception e) {
			throw new F1Exception(e);
		} finally {
			// Fixup members - returns everything to normal
			sheet.fixupAnchors(true, false, originalRow1, 0);
			if (bEndPaint) {
				endPaint(savedViewinfo.getActivePane());
			}
		}
	}

	// The views
	private Painter[] m_painter = {
			new Painter(0),
			new Painter(1),
			new Painter(2),
			new Painter(3)
	};

	private com.f1j.impl.drawing.paint.DC m_dc;
	private boolean m_bReleaseDC;
	/**
	 * Starts true, so the getters read the view info until the painters are valid.
	 */
	boolean m_bPainterInvalid = true;
	/**
	 * Nesting depth of startPaint calls; m_dc is set only while it is above zero.
	 */
	private int m_iPainterCount;
	private int m_listenerCount;
	private ViewListener[] m_listeners = new ViewListener[2];
	protected BookImpl m_book;
	private com.f1j.ss.report.View m_reportRangeView;

}
