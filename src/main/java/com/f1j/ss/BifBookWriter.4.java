package com.f1j.ss;
import com.obvivio.util.Debug;
import com.obvivio.util.Writer;
import com.f1j.drawing.EscherWriterClient;
import com.f1j.impl.paint.PaletteImpl;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.matrix.Commands;
import com.f1j.util.CharBuffer;
import com.f1j.util.Obj;
import java.util.Hashtable;
import java.util.Iterator;

public class BifBookWriter extends BifWriter implements Writer, EscherWriterClient, com.f1j.io.Constants, DrawingConstants {

	private Hashtable m_sst;
	
	final BookViewInfo m_bookViewInfo;

	private AnchorIndex m_sharedFormulas;

	/**
	 * Indexed by column; each entry is the shared-formula area last found in that column.
	 */
	private TArea[] m_sharedRangeCache = new TArea[256];

	/**
	 * One shared-string entry: its text, its index as written in LABELSST records, and the next
	 * entry in its chain.
	 */
	public class SharedString {
		private CharBuffer m_cb;
		private int m_nIndex;
		private SharedString m_next;
	}

	/**
	 * Writes one sheet's records in a fixed order. Shared formulas are built first because the
	 * cell records look them up.
	 */
	private void writeSheet(SheetImpl s) throws Exception {
		buildSharedFormulas(s);
		if (m_sharedRangeCache != null) {
			// Cached areas belong to one sheet, so they are cleared before this sheet's cells are
			// looked up.
			for (int i = m_sharedRangeCache.length; i-- > 0; m_sharedRangeCache[i] = null);
		}
		PrintInfo pi = s.m_printInfo;
		SheetViewInfo svi = s.safeGetSheetViewInfo(m_bookViewInfo);

        start(13);
        putShort((short)b2i(m_book.m_bAutomaticRecalc));
        write();

        start(12);
        putShort((short)m_book.m_nMaxIterations);
        write();

		if (!isF1File()) {
	        start(15);
	        putShort((short)1);
	        write();
		}

        start(17);
        putShort((short)b2i(m_book.m_bIteration));
        write();

        start(16);
        putDouble(m_book.m_nMaxChange);
        write();

        start(95);
        putShort((short)b2i(m_book.m_bRecalcBeforeSave));
        write();

        start(42);
        putShort((short)b2i(pi.m_bShowRowHeading || pi.m_bShowColHeading));
        write();

        start(43);
        putShort((short)b2i(pi.m_bShowGridLines));
        write();

		if (getF1Version() < kF1WriteVersion7) {
	        start(128);
	        short a = 0; // outline row gutter size
	        short b = 0; // outline column gutter size
	        short c = (short)s.m_rowInfo.m_nMaxOutlineLevel;
	        short d = (short)s.m_colInfo.m_nMaxOutlineLevel;
	        // The level is written as stored level plus one, and the gutter grows by 13 per level.
	        // For example, max level 2 gives 3 and a gutter of 4 + 3*13 = 43.
	        if (c > 0) {
	            c+=1;
	            a = (short)(4 + c * 13);
	        }
	        if (d > 0) {
	            d+=1;
	            b = (short)(4 + d * 13);
	        }
	        putShort(a);
	        putShort(b);
	        putShort(c);
	        putShort(d);
	        write();
		}

        // Default row height
        RCInfoList rInfo = s.m_rowInfo;
        int nSize = rInfo.getDefSize();
        boolean bAuto = rInfo.m_bAuto;

		// Older versions take the default row height from the widest run of rows. size starts at
		// 0, so a single-row run (gap 0) is never chosen.
		if (getF1Version() < kF1WriteVersion7) {
	        int size = 0;
	        int gap = 0;
	        for (RCInfoItem ri = rInfo.m_firstItem; ri != null; ri = ri.m_next) {
	        	if ((gap = ri.getLastRC() - ri.getFirstRC()) > size) {
	        		size = gap;
	        		nSize = ri.m_nSize;
	        		bAuto = ri.m_bAuto;
	        	}
	        }
		}

        boolean bDefaultRowHidden = false;  // Write defaults for default row
        short flags = 0;

        // Bit 0 is set when the default height is not automatic.
        flags |= bAuto ? 0 : 1;
        // When the run holding row 1073741823 starts at or before row 536870911 and is hidden, the
        // default row is treated as hidden and bit 2 is set.
        RCInfoItem lastRowItem = s.m_rowInfo.getInfo(1073741823);
        if (lastRowItem.getFirstRC() <= 536870911 && lastRowItem.isHidden()) {
            bDefaultRowHidden = true;
            flags |= 2;     // zero height hidden rows
        }

        start(549);
        putShort(flags);
        putShort((short)nSize);
        write();

		if (getBiffVersion() < 8) {
	        start(140);
	        putShort((short)1);
	        putShort((short)1);
	        write();
		}

        start(129);
        // 1281 is 1025 with bit 0x100 added, which marks fit-to-page.
        flags = (short)(pi.m_bFitToPage ? 1281 : 1025);
        if (!s.m_rowInfo.m_bSummaryBeforeDetail) {
            flags |= 64;  // summary rows below
        }
        if (!s.m_colInfo.m_bSummaryBeforeDetail) {
            flags |= 128; // summary cols on R
        }
        if (s.m_bLotusEvaluation) {
            flags |= 0x4000; // Lotus evaluation order
        }
        putShort(flags);
        write();

        writePageBreaks(pi.m_rowBreaks, 0x1b, m_iMaxCol);
        writePageBreaks(pi.m_colBreaks, 0x1a, m_iMaxRow);

        start(20);
        // The header record is always written, empty when there is no header. Excel targets keep
        // at most 255 characters and flag the rest as lost.
        if (pi.m_header != null && pi.m_header.length() > 0) {
        	String sHeader = pi.m_header;
			if (isExcelFile() && sHeader.length() > 255) {
				sHeader = sHeader.substring(0, 255);
                setLostData();
			}
        	writeString(sHeader);
		}
        write();

        start(21);
        // The footer record is always written, empty when there is no footer. Excel targets keep
        // at most 255 characters and flag the rest as lost.
        if (pi.m_footer != null && pi.m_footer.length() > 0) {
			String sFooter = pi.m_footer;
			if (isExcelFile() && sFooter.length() > 255) {
				sFooter = sFooter.substring(0, 255);
				setLostData();
			}
			writeString(sFooter);
		}
        write();

        start(131);
        putShort((short)b2i(pi.m_bHCenter));
        write();

        start(132);
        putShort((short)b2i(pi.m_bVCenter));
        write();

        start(38); // left margin
        putDouble(pi.m_dLeftMargin);
        write();

        start(39); // right margin
        putDouble(pi.m_dRightMargin);
        write();

        start(40); // top margin
        putDouble(pi.m_dTopMargin);
        write();

        start(41); // bottom margin
        putDouble(pi.m_dBottomMargin);
        write();

        short flags2 = 0;
        // Two bits are inverted: portrait sets 2, and manual page numbering sets 128.
        flags2 |= pi.m_bLeftToRight ? 1 : 0;
        flags2 |= pi.m_bLandscape ? 0 : 2;
        flags2 |= pi.m_bNew ? 4 : 0;
        flags2 |= pi.m_bNoColor ? 8 : 0;
        flags2 |= pi.m_bAutoPageNumbering ? 0 : 128;

        start(161);
		    putShort(pi.m_sPaperSize);
        putShort(Integer.valueOf(pi.getScale()));
        putShort((short)pi.m_iPageStart);
        putShort((short)pi.m_iFitWidth);
        putShort((short)pi.m_iFitHeight);
        putShort(flags2);
        putShort(pi.m_sRes);
        putShort(pi.m_sVRes);
        putDouble(pi.m_dHeaderMargin);
        putDouble(pi.m_dFooterMargin);
        putShort((short)pi.getNumCopies());
        write();

		if (!isF1File()) {

			if (s.m_bEnableProtection) {
	        	start(18);
	        	putShort((short)1);
	        	write();
			}

	        if (!s.isAllowed(1)) {
	        	start(99);
	        	putShort((short)(s.m_bEnableProtection ? 1 : 0));
	        	write();
	        }
		}

		// The password record is written for every target whenever the password is non-zero.
		if (s.m_nProtectionPassword != 0) {
        	start(19);
        	putShort(s.m_nProtectionPassword);
        	write();
		}

		if (getBiffVersion() < 8 && getCalcWriter() != null) {
			getCalcWriter().writeExternSheets(s, this);
		}

		if (! isF1File()) {
			start(0x55);
	        putShort((short)0x8);
	        write();
		}

		if (s.hasDataFilter()) {
			if (s.getDataFilter().isHidingData()) {
				start(0x9B); // filter mode
				write();
			}
			s.getDataFilter().write(this);
		}

        TArea active = new TArea();
        s.getActiveRange(active);
        // A row1 of -1 means there is no active range; the start is then taken as row 0, column 0.
        if (active.getRow1() == -1) {
            active.setRow1(0);
            active.setCol1(0);
        }
        start(512);
        // Ranges past the writer's limits are clipped and the loss is recorded.
        if (active.getRow2() > m_iMaxRow) {
            setLostData();
            active.setRow2(m_iMaxRow);
        }
        if (active.getCol2() > m_iMaxCol) {
            setLostData();
            active.setCol2(m_iMaxCol);
        }
        // End row and end column are written one past the last cell. BIFF 8 and later store rows
        // as 32 bits.
        if (getBiffVersion() >= 8) {
            putInt(active.getRow1());
            putInt(active.getRow2() + 1);
        } else {
            putShort((short) active.getRow1());
            putShort((short) (active.getRow2() + 1));
        }
        putShort((short) active.getCol1());
        putShort((short) (active.getCol2() + 1));
        putShort((short) 0); // reserved
        write();

		short options = (short)(svi.getShowSelections() | (svi.getShowHScrollbar() << 3) | (svi.getShowVScrollbar() << 6));
		short viewFlags = (short)(b2i(svi.isAllowResize())
						   | (b2i(svi.isAllowFillRange())	<< 1)
						   | (b2i(svi.isAllowMoveRange())	<< 2)
						   | (b2i(svi.isAllowSelections())	<< 3)
						   | (b2i(svi.isAllowFormulas()) 	<< 4)
						   | (b2i(svi.isAllowInCellEditing()) << 5)
						   | (b2i(svi.isShowRowHeading())	<< 6)
						   | (b2i(svi.isShowColHeading())	<< 7)
						   | (b2i(pi.m_bShowRowHeading)		<< 8)
						   | (b2i(pi.m_bShowColHeading)		<< 9)
						   | (b2i(svi.isAllowArrows()) 		<< 10)
						   | (b2i(svi.isAllowTabs())		<< 11)
						   | (b2i(svi.isRowMode())			<< 12)
						   | (b2i(s.m_bEnableProtection)	<< 13)
						   | (b2i(svi.isAllowDelete())		<< 14)
						   | (b2i(svi.isEnterMovesDown())   << 15));

		if (isF1File()) { // Sheet view info
    		start(63472);
    	    putShort(options);
    	    putShort(viewFlags);
			PaletteImpl pal = m_book.getPalette();
    	    putInt(pal.getRGB(svi.getBackColor()));
    	    putInt(pal.getRGB(svi.getExtraColor()));
    		// A view maximum of 32767 columns or 1073741823 rows is replaced by this writer's own
    		// limit.
    		writeCol(((svi.getMaxCol() == 32767) ? m_iMaxCol : svi.getMaxCol()));
    	    writeRow(((svi.getMaxRow() == 1073741823) ? m_iMaxRow : svi.getMaxRow()));

    	    if (isF1BeforeVersion11()) {
    	    	int frozenTopRow = 0, yPartition = 0, frozenLeftCol = 0, xPartition = 0;

    	    	if (svi.isFrozenPanes()) {
    	    		if (svi.isSplitY()) {
    	    			frozenTopRow = svi.getTopRowInUpperPane();
    	    			yPartition = svi.getFrozenRowCount();
    	    		}
    	    		if (svi.isSplitX()) {
    	    			frozenLeftCol = svi.getLeftColInLeftPane();
    	    			xPartition = svi.getFrozenColCount();
    	    		}
    	    	}

    			if (getF1Version() >= kF1WriteVersion7) {
			        writeCol(frozenLeftCol);
			        putInt(xPartition);
			        writeRow(frozenTopRow);
			        putInt(yPartition);
    			}
    			else {
    		    	// Older versions write frozen panes through fixCol/fixRow, so the count is
    		    	// recomputed between the mapped first and last positions. For example, left
    		    	// column 2 with 3 frozen gives fixCol(4) - fixCol(2) + 1.
    		    	int fixedLeftCol = fixCol(frozenLeftCol);
    		    	int fixedColCount = xPartition;
    		    	if (fixedColCount > 0) {
    		    		fixedColCount = (fixCol(frozenLeftCol + xPartition - 1) - fixedLeftCol) + 1;
    		    	}
    	    		putShort((short)fixedLeftCol);
    	    		putShort((short)fixedColCount);

    		    	int fixedTopRow = fixRow(frozenTopRow);
    		    	int fixedRowCount = yPartition;
    		    	if (fixedRowCount > 0) {
    		    		fixedRowCount = (fixRow(frozenTopRow + yPartition - 1) - fixedTopRow) + 1;
    		    	}
    	    		putShort((short)fixedTopRow);
    	    		putShort((short)fixedRowCount);
    			}
    	    }
        	write();

			start(63467);
			writeCol(svi.getMinCol());
			writeRow(svi.getMinRow());
			putShort((short)0);
			putShort((short)0);
			putShort((short)0);
			putShort((short)0);
			// Bit 15 is set, the back colour sits in the high byte and the extra colour in the low
			// byte.
			putShort((short)(0x8000 | (unfixClr(svi.getBackColor(), 65) << 8) | unfixClr(svi.getExtraColor(), 67)));
			// Bits 3 to 15 are always set; the three low bits carry the permissions.
			putShort((short)(0xFFF8 | b2i(svi.isAllowEditHeaders()) | (b2i(svi.isAllowObjectSelections()) << 1) | (b2i(svi.isAllowAutoFill()) << 2)));
        	write();
			
			start(63471);
			putShort((short) s.m_topLeftHdrFormat.getIndexerIndex());
			putShort((short) s.m_rowHdrFormat.getIndexerIndex());
			putShort((short) s.m_colHdrFormat.getIndexerIndex());
			putShort((short) s.getHeaderHeight());
			putShort((short) s.getHeaderWidth());
			write();

			if (getDocumentRole() != DocumentRole.VIEW) {
				start(63441);
				// Bit 1 is always set; bit 0 is set for a matrix script instance.
				putShort((short)((short)(0 | (s.isMatrixScriptInstance() ? 1 : 0)) | 2));
				putString(m_book.hasReportFunctionsGroup() ? (s.hasMatrixInfo() ? s.getMatrixInfo().getUnparsedCommands(m_book.getGroup().getBasicLocaleInfo(1073741824)) : "") : "");
				write();

				writeDefaultDataSet(s);
			}
    	}

        String s1 = s.getTopLeftText();
        if (s1 != null) {
            if (isF1File()) {
                start(63470);
                writeString(s1);
                write();
            } else {
                setLostData();
            }
        }

        // Row and column titles beyond the writer's limits, or aimed at non-F1 targets, are
        // dropped and recorded as lost.
        for (int i = s.m_rowNames.getSize(); i-- > 0; ) {
            String rowText = s.getRowText(i);
            if (rowText != null) {
                if (isF1File() && i <= m_iMaxRow) {
                    start(63469);
                    writeRow(i);
                    writeString(rowText);
                    write();
                } else {
                    setLostData();
                }
            }
        }

        for (int i = s.m_colNames.getSize(); i-- > 0; ) {
            String colText = s.getColText(i);
            if (colText != null) {
                if (isF1File() && i <= m_iMaxCol) {
                    start(63468);
                    writeCol(i);
                    writeString(colText);
                    write();
                } else {
                    setLostData();
                }
            }
        }

		if (getF1Version() >= kF1WriteVersion12 && getDocumentRole() != DocumentRole.VIEW) {
			for (int i = 0; i < s.getDataRangeCount(); i++) {
				getMatrixWriter().write(s.getMatrixRangeImpl(i));
			}
		}

        int nMinCol = 0;
        // nMinCol is always one past the previous run. Runs with default size, default format and
        // no flags are skipped, but the next run still starts after them.
        for (RCInfoItem ri = s.m_colInfo.m_firstItem; ri != null; ri = ri.m_next) {

			short flags0 = (short)(ri.m_nOutlineLevel << 8);

            int nWidth = ri.m_nSize;

				if (ri.isHidden())      flags0 |= 0x0001;
            if (ri.m_bCollapsed)    flags0 |= 0x1000;

            if (!(ri.m_bDefSize && ri.m_format == m_book.getDefaultFormat() && flags0 == 0)) {
                // Excel targets need the width converted when the book stores column widths in
                // twips.
                if (m_book.m_bColWidthInTwips && !isF1File()) {
                    Sizer sizer = new Sizer(3, s, svi, svi, 
											false, s.m_book.getTextLayout());
					nWidth = sizer.convertColWidth(nWidth, false);
                }

                if (nMinCol <= m_iMaxCol) {
                    start(125);
                    writeCol(nMinCol);
                    writeCol(ri.m_nLastRC, true);
                    putShort((short)nWidth);
                    putShort((short)ri.m_format.getIndexerIndex());
                    putShort(flags0);
                    putShort((short)0);
                    write();
                } else {
                    setLostData();
                }
            }
            nMinCol = ri.m_nLastRC + 1;
        }

        int rowNumber = 0;

		if (getF1Version() < kF1WriteVersion7) {
	        // Older versions write one row record per row up to getRowCount, including the row's
	        // cell extent. Rows past the limit stop the loop as lost data.
	        while (rowNumber < s.getRowCount()) {
	        	RCInfoItem rowItem = rInfo.getInfo(rowNumber);
	            short flags0 = (short)rowItem.m_nOutlineLevel;
	            short iXf = (short)m_book.getDefaultFormat().getIndexerIndex();

					if (rowItem.m_bCollapsed)  {
					    flags0 |= 0x10;
					}
					if (rowItem.isHidden())  {
					    flags0 |= 0x20;
					}
	            if (rowItem.m_format != m_book.getDefaultFormat() && s.modifiesColFormats(rowItem.m_format)) {
	                iXf = (short)rowItem.m_format.getIndexerIndex();
	                flags0 |= 0x80;
	            }

	            int cellMin = 0;
	            int cellMax = -1;
	            Row rowSet = s.getRow(rowNumber);
	            if (rowSet != null) {
	                cellMin = rowSet.getCell1();
	                cellMax = rowSet.getCell2();
	                if (cellMin == -1) {
	                    cellMin = 0;
	                }
	            }

	            boolean bDefaultSize = rowItem.m_bDefSize || isDefaultSize(bAuto, nSize, rowItem.m_bAuto, rowItem.m_nSize);

	            if (rowSet != null || bDefaultSize == false || flags0 != 0) {
			        if (!rowItem.m_bAuto) {
			            flags0 |= 0x40; // custom height
			        }

			        if (rowNumber > m_iMaxRow) {
			            setLostData();
			            break;
			        }

	            	start(520);
	                writeRow(rowNumber);
	                putShort((short)fixCol(cellMin));
	                putShort((short)(fixCol(cellMax) + 1));
	                putShort((short)(rowItem.m_nSize | (isF1File() && bDefaultSize ? 0x8000 : 0)));
	                putShort((short)0);
	                putShort((short)0);
	                putShort((short)(0x100 | flags0));
	                putShort(iXf);
	                write();
	            }
	            rowNumber++;
	        }
		}

		if (getF1Version() >= kF1WriteVersion7) {
        	// For these versions one row record is opened here and stays open: the run loop below
        	// only appends entries, and the record is closed by the write() that starts the cell
        	// table. Moving either end breaks the record framing.
        	start(520);
		}

        // ri0 is the run covering row 1073741823. In older versions that trailing run is written
        // only when the default row is hidden.
        RCInfoItem ri0 = rInfo.getInfo(1073741823);
        // The loop steps a whole run at a time: rowNumber jumps to the run's last row plus one. In
        // older versions rowNumber carries on from the per-row loop above, so rows already written
        // there are not repeated.
        while (rowNumber <= m_iMaxRow) {

        	RCInfoItem rowItem = rInfo.getInfo(rowNumber);

        	short flags0 = (short)rowItem.m_nOutlineLevel;
        	short iXf = 0x0F;  // default format

            if (rowItem.m_bCollapsed)  flags0 |= 0x0010;
            if (rowItem.isHidden())  flags0 |= 0x0020;
            if (rowItem.m_format != m_book.getDefaultFormat() && s.modifiesColFormats(rowItem.m_format)) {
                iXf = (short)rowItem.m_format.getIndexerIndex();
                flags0 |= 0x80;
            }

			if (getF1Version() >= kF1WriteVersion7) {

				if (!rowItem.m_bAuto) {
					flags0 |= 0x40;
				}

	            writeRow(rowItem.getLastRC());
	            // 0x8000 in the height marks a run that uses the default size.
	            putShort((short)(rowItem.m_nSize | (rowItem.m_bDefSize ? 0x8000 : 0)));
	            putShort((short)(0x100 | flags0));
				putShort((short)rowItem.m_format.getIndexerIndex());
			}
			else {
        		boolean isDefault = isDefaultSize(bAuto, nSize, rowItem.m_bAuto, rowItem.m_nSize);

	            // A run is written when it departs from the default height or has flags, or when
	            // rows above the hidden default run need to be listed.
	            if ((!isDefault || flags0 != 0 || rowNumber < ri0.getFirstRC() && bDefaultRowHidden) && (rowItem != ri0 || bDefaultRowHidden)) {

			        if (!rowItem.m_bAuto) {
	            		flags0 |= 0x40;
	        		}

					for (; rowNumber <= rowItem.getLastRC(); rowNumber++) {

			            if (rowNumber > m_iMaxRow) {
			                setLostData();
			                break;
			            }

	        	    	start(520);
	            	    writeRow(rowNumber);
	                	putShort((short)0);
	                	putShort((short)0);
			            putShort((short)(rowItem.m_nSize | (isF1File() && isDefault ? 0x8000 : 0)));
	                	putShort((short)0);
	                	putShort((short)0);
	                	putShort((short)(0x100 | flags0));
	                	putShort(iXf);
	                	write();
	            	}
	            }
            }
            rowNumber = rowItem.getLastRC();
            rowNumber++;
        }

        // When m_bAlwaysFailInBifWriter is set, the write is forced to fail at this point.
        if (m_book.m_bAlwaysFailInBifWriter) {
            throw new Exception();
        }

		if (getF1Version() < kF1WriteVersion7) {
	        int[] ab = new int[1];
	        for (int r=0; r < s.getRowCount(); r++) {
	            if (r > m_iMaxRow) {
	                setLostData();
	                break;
	            }
	            Row row = s.getRow(r);
	            if (row != null) {
	                int cellMin;
	                int cellMax;
	                cellMin = row.getCell1();
	                cellMax = row.getCell2();

	                if (getF1Version() < kF1WriteVersion7 && cellMax >= m_sharedRangeCache.length) {
	                    for (int i = m_sharedRangeCache.length; i <= cellMax; i+=256);
	                    TArea[] tmp = new TArea[flags];
	                    System.arraycopy(m_sharedRangeCache, 0, tmp, 0, m_sharedRangeCache.length);
	                    m_sharedRangeCache = tmp;
	                }

	                if (cellMin != -1) {
	                    for (; cellMin <= cellMax; cellMin++) {
	                        Cell cell = row.getCell(cellMin);
	                        if (cellMin > m_iMaxCol) {
	                            setLostData();
	                            break;
	                        }
	                        if (cell != null) {
	                            if (cell.isFormula()) {
	                                CalcFormula formula = cell.getFormula();

	                                short opts = 0;
	                                if (cell.isAlwaysCalc()) {
	                                    opts |= 0x01;
	                                }

	                                start(6);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                                // getExcelValue fills 8 bytes straight into the buffer at the
	                                // current offset, so the offset is advanced by hand.
	                                cell.getExcelValue(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc);
									m_nBuf_seeJavaDoc+=8;

	                                boolean bArrayFormula = formula.isArrayFormula();
	                                boolean bSharedFormula = cell.isSharedFormula();
	                                if (! bArrayFormula && bSharedFormula) {
										opts |= 0x08;
									}
	                                putShort(opts);
	                                putInt(0);

									assert getF1Version() < kF1WriteVersion7;
	                                if (bArrayFormula) {
	                                    putShort((short) 0x05); // reference to the formula origin
	                                    put((byte) 1);
	                                    writeRow(formula.getArrayRow1());
	                                    writeCol(formula.getArrayCol1());
	                                    write();

	                                    // The array formula record is written only at the array's
	                                    // top-left cell. Other cells in the array carry just the
	                                    // reference to the origin.
	                                    if (r == formula.getArrayRow1() && cellMin == formula.getArrayCol1()) {
	                                        start(545);
	                                        writeRow(formula.getArrayRow1());
	                                        writeRow(formula.getArrayRow2());
	                                        put((byte) formula.getArrayCol1());
	                                        put((byte) formula.getArrayCol2());
	                                        putShort(opts);
	                                        putInt(0);
	                                        putShort((short) prepareFormula(formula, r, cellMin, 0x2000));
	                                        writeFormula();
	                                        write();
	                                    }
	                                } else if (bSharedFormula) {
										assert isExcelFile();
	                                    // m_sharedRangeCache holds, per column, the shared-formula
	                                    // area last found there. The area cached for the column to
	                                    // the left is tried next, before falling back to a lookup
	                                    // in m_sharedFormulas.
	                                    TArea cache = m_sharedRangeCache[cellMin];
	                                    if (cache == null || ! cache.contains(r, cellMin)) {

											boolean bInCache = false;
	                                        if (cellMin > 0) {
	                                         cache = m_sharedRangeCache[cellMin -1];
											 bInCache = cache != null && cache.contains(r, cellMin);
	                                            if (bInCache) {
	                                                m_sharedRangeCache[cellMin] = cache;
	                                            }
	                                        }

	                                        if (! bInCache) {
	                                            m_sharedRangeCache[cellMin] = cache = (TArea) m_sharedFormulas.findItem(r, cellMin, null);
	                                        }
	                                    }
	                                    // This relies on buildSharedFormulas having indexed every
	                                    // shared-formula cell of this sheet.
	                                    assert cache != null && cache.contains(r, cellMin);

	                                    putShort((short) 0x05);
	                                    put((byte) 1);
	                                    writeRow(cache.getRow1());
	                                    writeCol(cache.getCol1());
	                                    write();

	                                    // The shared formula body is written once, at the area's
	                                    // top-left cell, with the formula prepared relative to row
	                                    // 0, column 0.
	                                    if (r == cache.getRow1() && cellMin == cache.getCol1()) {
	                                        start(1212);
	                                        writeRow(cache.getRow1());
	                                        writeRow(cache.getRow2());
	                                        put((byte) cache.getCol1());
	                                        put((byte) cache.getCol2());
	                                        putShort((short) 0);
	                                        putShort((short) prepareFormula(formula, 0, 0, 0)); // origin at A1
	                                        writeFormula();
	                                        write();
	                                    }
	                                }  else {
	                                    putShort((short) prepareFormula(formula, r, cellMin, 0x2000));
	                                    writeFormula();
	                                    write();
	                                }

	                                // A formula with a text result is followed by a string record
	                                // carrying that text.
	                                if (cell.isText()) {
	                                    start(519);
	                                    putShort((short) prepareString(cell.m_text));
	                                    writeString();
	                                    write();
	                                }
	                                continue;
	                            }


	                            if (cell.isNumber()) {

	                                if (cell.getRK(ab)) {
	                                    // rk is copied out now because ab is reused, and
	                                    // overwritten, by the getRK calls on the following cells.
	                                    int rk = ab[0];

	                                    Cell cell2 = ((cellMin < cellMax) && cellMin < m_iMaxCol) ? row.getCell(cellMin + 1) : null;

	                                    boolean bRkv = false;
	                                    if (cell2 != null && !cell2.isFormula() && cell2.getRK(ab)) {
	                                        bRkv = true;
	                                    }

	                                    // A MulRK record packs a run of adjacent non-formula RK
	                                    // cells. cellMin is left on the last cell packed, so the
	                                    // outer loop's increment moves past the run. The closing
	                                    // short is that last column.
	                                    if (bRkv) { // MulRK
	                                        start(189);
	                                        writeRow(r);
	                                        writeCol(cellMin);

	                                        putShort((short)cell.getFormat().getIndexerIndex());
	                                        putInt(rk);

	                                        putShort((short)cell2.getFormat().getIndexerIndex());
	                                        putInt(ab[0]);

	                                        cellMin++;
	                                        // cellMin < m_iMaxCol keeps the run from reaching past
	                                        // the writer's column limit.
	                                        while (cellMin < cellMax && cellMin < m_iMaxCol && ((cell2 = row.getCell(cellMin + 1)) != null && !cell2.isFormula() && cell2.getRK(ab))) {
	                                            putShort((short)cell2.getFormat().getIndexerIndex());
	                                            putInt(ab[0]);
	                                            cellMin++;
	                                        }

	                                        putShort((short)cellMin);
	                                    } else {
	                                        start(638); // RK
	                                        writeRow(r);
	                                        writeCol(cellMin);
	                                        putShort((short)cell.getFormat().getIndexerIndex());
	                                        putInt(rk);
	                                    }
	                                } else {
	                                    start(515);
	                                    writeRow(r);
	                                    writeCol(cellMin);
	                                    putShort((short)cell.getFormat().getIndexerIndex());
	                                    putDouble(cell.m_nNumber);
	                                }
	                                write();
	                                continue;
	                            } // if number


	                            if (cell.isText()) {

									if (getExcelVersion() >= 8) {
										// m_sst must already hold an entry for every text value
										// written here. A missing entry makes sst null and fails
										// with NullPointerException.
										SharedString sst = (SharedString)m_sst.get(cell.m_text);
										start(253); // LABELSST
										writeRow(r);
										writeCol(cellMin);
										putShort((short)cell.getFormat().getIndexerIndex());
										putInt(sst.m_nIndex);
										write();
									} else {
		                                start(516); // Label
		                                writeRow(r);
		                                writeCol(cellMin);
		                                putShort((short)cell.getFormat().getIndexerIndex());
		                                putShort((short)prepareString(cell.m_text));
		                                writeString();
		                                write();
									}
	                                continue;
	                            }


	                            if (cell.isLogical() || cell.isError()) {

									// F1 files before version 11 use record 0x05; all other
									// targets use 0x205.
									int type = (isF1File() && getF1Version() < kF1WriteVersion11) ? 0x05 : 0x205; // BoolErr : BoolErr2
	                                start(type);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                                // The second byte tells the value apart: 0 means a logical, 1
	                                // means an error code.
	                                if (cell.isLogical()) {
	                                    put((byte)b2i(cell.getLogical()));
	                                    put((byte)0x00);
	                                }
	                                else {
	                                    put((byte)cell.getExcelError());
	                                    put((byte)0x01);
	                                }
	                                write();
	                                continue;
	                            }

	                            assert cell.isEmpty() : "Undetermined cell type";

	                            Cell cell2 = ((cellMin < cellMax) && cellMin < m_iMaxCol) ? row.getCell(cellMin + 1) : null;

	                            boolean bMulBlank = false;
	                            if (cell2 != null && !cell2.isFormula() && cell2.isEmpty()) {
	                                bMulBlank = true;
	                            }

	                            // MULBLANK works like MulRK: adjacent non-formula empty cells
	                            // share one record, which ends with the last column and leaves
	                            // cellMin on it.
	                            if (bMulBlank) { // MULBLANK
	                                start(190);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                                putShort((short)cell2.getFormat().getIndexerIndex());
	                                cellMin++;
	                                while (cellMin < cellMax && cellMin < m_iMaxCol &&
	                                       ((cell2 = row.getCell(cellMin + 1)) != null && !cell2.isFormula() && cell2.isEmpty())) {
	                                    putShort((short)cell2.getFormat().getIndexerIndex());
	                                    cellMin++;
	                                }
	                                putShort((short)cellMin);
	                            } else {
	                                start(513);
	                                writeRow(r);
	                                writeCol(cellMin);
	                                putShort((short)cell.getFormat().getIndexerIndex());
	                            }
	                            write();
	                        } // if not null
	                    } // for all cellMins
	                } // if any cells on this row
	            } // if row not null
	        } // for all rows
		}
		else {
			// The cell table is delta-encoded. Each cell writes a flag word naming the fields that
			// differ from the previous cell, then only those fields. A reader must start from
			// these same initial values: prevRow -1 and prevCol -1 force an absolute row and
			// column on the first cell.
			short prevType = 1;
			int prevIndexer = -1;
			double prevNumber = 0;
			double curNumber = 0;
			CharBuffer prevText = CharBuffer.emptyCharBuffer;
			int prevLegacy = -1;
			int prevRow = -1;
			int prevCol = -1;

			write();

    		start(63474);

			// Cells are visited bottom row first and right to left, so "next row up" (0x80) and an
			// omitted column (c2 == prevCol-1) describe the usual step to the next cell.
			for (int r = s.getRowCount(); r-- > 0; ) {
	            Row row = s.getUncheckedRow(r);
	            if (row == null) {
					continue;
				}
	            int c1 = row.getCell1();
	            int c2 = row.getCell2();
	            if (c1 == -1) {
					continue;
				}
				Cell[] cells = row.m_cells;
	            for (; c2 >= c1; c2--) {
	                Cell cell = cells[c2];
	                if (cell == null) {
						continue;
					}

					short type = cell.getType();
					CharBuffer value =	(cell.isText()) ? cell.m_text : CharBuffer.emptyCharBuffer;
					int indexer = cell.getFormat().getIndexerIndex();
	                CalcFormula formula = cell.getFormula();
					Commands commands = cell.getMatrixCommands();

					assert formula == null || formula.isLegacyNewIndexDefined();
					int legacyNewIdx = (formula != null) ? formula.getLegacyNewIndex() : -1;

					int cellFlags = 0;
					if (type != prevType) {
						cellFlags |= 0x01; // type
					}
					if (! cell.isEmpty()) {
						if (cell.isText()) {
							if (!prevText.equalsCharBuffer(value)) {
								cellFlags |= 0x100; // text
							}
						}
						else if ((curNumber = cell.m_nNumber) != prevNumber) {
							cellFlags |= 0x02; // number
						}
					}
					if (indexer != prevIndexer) {
						cellFlags |= 0x08; // format index
					}
					if (legacyNewIdx != prevLegacy) {
						cellFlags |= 0x10; // formula index
					}
					if (commands != null) {
						cellFlags |= 0x200; // matrix commands
					}
					if (r != prevRow) {
						cellFlags |= (r == prevRow-1) ? 0x80 : 0x20; // next row up : absolute row
					}
					if (c2 != prevCol-1) {
						cellFlags |= 0x40; // absolute column
					}

					// The checks run from the highest byte down so that each marker bit can
					// trigger the one below it. A flag in the fourth byte sets 0x800000, which
					// sets 0x8000, which sets 0x04. For example, text alone (0x100) becomes 0x104.
					if (getF1Version() >= kF1WriteVersion12) {
						if ((cellFlags & ~0xFFFFFF) != 0) {
							// Flags use a fourth byte.
							cellFlags |= 0x800000;
						}
						if ((cellFlags & 0xFF0000) != 0) {
							// Flags use a third byte.
							cellFlags |= 0x8000;
						}
						if ((cellFlags & 0xFF00) != 0) {
							// Flags use a second byte.
							cellFlags |= 0x04;
						}
					}
					else {
						// Before version 12 the flags must fit in one byte, because no
						// continuation marker is written.
						assert (cellFlags & ~0xFF) == 0;
					}

					writeCellFlags(cellFlags);

					if ((cellFlags & 0x01) != 0) {
						prevType = type;
						put((byte)type);
					}
					// Number and text are mutually exclusive for one cell, so a single else-if
					// covers both.
					if ((cellFlags & 0x02) != 0) {
						prevNumber = curNumber;
						putDouble(curNumber);
					}
					else if ((cellFlags & 0x100) != 0) {
						prevText = value;
						writeString(value);
					}
					if ((cellFlags & 0x08) != 0) {
						prevIndexer = indexer;
						putShort((short)indexer);
					}
					if ((cellFlags & 0x10) != 0) {
						prevLegacy = legacyNewIdx;
						putInt(legacyNewIdx);
					}
					if ((cellFlags & 0x200) != 0) {
						writeString(commands.unparse(m_book.getGroup().getBasicLocaleInfo(1073741824)));
					}
					if ((cellFlags & 0x20) != 0) {
						writeRow(r);
					}
					if ((cellFlags & 0x40) != 0) {
						writeCol(c2);
					}

					prevRow = r;
					prevCol = c2;
				}
			}

			// Write end of cell table marker.
			writeCellFlags(0x400000);

			write();
        }


        boolean singleDrawing = s.hasDrawing();

        if (singleDrawing) {
        	// F1 files before version 11 get the old object records, and only for versions after
        	// 6.
        	if (isF1BeforeVersion11()) {
	            if (getF1Version() > kF1WriteVersion6) {
					
		            for (int i = 0; i < s.getDrawingImpl().getShapeCount(); i++) {
		                writeOldObj(s, s.getDrawingImpl().getShapeImpl(i));
		            }
				}
				else {
					assert Debug.actraceSimple("BifBookWriter not writing drawing objects.");
				}
			}
			else {
				Selection sel = svi.getSelection();				
				writeDrawing(s.getDrawingImpl(), 
							 sel.isDrawingSelection() ? sel.getDrawingSelection() : null,
							 s);
			}
        }

		for (int i = 0; i < s.getPivotRangeCount(); i++) { 
			getPivotWriter().write(s.getPivotRangeImpl(i));
		}

        writeWindow2(s);

        if (svi.isSplit()) {
        	start(65);
        	int xSplit = svi.getSplitX();
        	int ySplit = svi.getSplitY();

			if (getF1Version() >= kF1WriteVersion7) {
	        	putInt(xSplit);
	        	putInt(ySplit);
			}
			else {
	        	putShort((short)xSplit);
	        	putShort((short)ySplit);
			}

        	writeRow(svi.getTopRowInLowerPane());
        	writeCol(svi.getLeftColInRightPane());
        	if (svi.isFrozenPanes()) {
	        	// For frozen panes the active pane is 2 when there is no vertical split, 1 when
	        	// there is no horizontal split, and 0 when both exist.
	        	putShort((short)(!svi.isSplitX() ? 2 : !svi.isSplitY() ? 1 : 0)); // active pane
			}
			else {
				putShort((short)svi.getActivePane());
			}
        	write();
        }

        for (int i = 0; i < 4; i ++) {

            if (! svi.isVisiblePane(i)) {
				continue;
			}

			if (getF1Version() >= kF1WriteVersion7) {

		    	start(29);

				// Only export active pane if in freeze mode
				Selection sel = svi.getSelection((svi.isFrozenPanes() ? svi.getActivePane() : i));
		    	if (sel.getAreaCount() == 0) {
		    		sel = new Selection(svi);
		    		sel.setSelection(0, 0);
		    	}

				put((byte)i);
				writeRow(sel.getActiveRow());
				writeCol(sel.getActiveCol());
				putShort((short)sel.getCurArea());
				short tot = (short)sel.getAreaCount();
				putShort(tot);

				for (int ii = 0; ii < tot; ii++) {
					TAreaConst area = sel.getAreaConst(ii);
					writeRow(area.getRow1());
					writeRow(area.getRow2());
					writeCol(area.getCol1());
					writeCol(area.getCol2());
				}
				write();
			}
			else {

				// Only export active pane if in freeze mode
				Selection sel = svi.getSelection((svi.isFrozenPanes() ? svi.getActivePane() : i));
		    	if (sel.getAreaCount() == 0) {
		    		sel = new Selection(svi);
		    		sel.setSelection(0, 0);
		    	}

				// A selection too big for a single record is split into multiple records.

				// How many selections will fit into a SELECTION ?
				int nMaxAreas = (iRwBufSize_seeJavaDoc - 13) / 6;
				int nAreas = sel.getAreaCount();
				for (int ii = 0; ii < nAreas; /* ii is modified in loop */) {

					start(29);
					put((byte)i);
					writeRow(sel.getActiveRow());
					writeCol(sel.getActiveCol());
					putShort((short)sel.getCurArea());

					int nAreasThisRecord = nAreas - ii;
					if (nAreasThisRecord > nMaxAreas) {
						nAreasThisRecord = nMaxAreas;
					}
					putShort((short)nAreasThisRecord);
					for (int j = 0; j < nAreasThisRecord; ++j) {
						TAreaConst area = sel.getAreaConst(ii + j);
						putShort((short)area.getRow1());
						putShort((short)area.getRow2());
						put((byte)area.getCol1());
						put((byte)area.getCol2());
					}
					write();

					ii += nAreasThisRecord;
				}
			}
		}

    	if (s.isProtectionFlagSaveNeeded()) {

    		if (isF1BeforeVersion11()) {

				// Before version 11, flags other than 17408 cannot be stored, so the difference is
				// recorded as lost.
				if (s.m_protectionFlags != 17408) {
					setLostData();
				}
			}
			else {
	    		start(0x867); // sheet protection flags
				putShort((short)0);
           		putInt(0);
           		putInt(0);
           		putShort((short)2);
           		put((byte)0x01);
           		putInt(0xFFFFFFFF);
           		putInt(s.m_protectionFlags);
           		write();
			}
		}

        writeViewScale(svi);

		if (!isF1File()) {

			// 32 bytes hold one bit per column for columns 0 to 255. Every bit starts set, and
			// columns in non-default-size or hidden runs are cleared. For example, column 10 is
			// byte 1, bit 2.
			int nBitSets = 32;
    
        	start(171);
        	putShort((short)nBitSets);
        	Obj.memset(m_buf_seeJavaDoc, m_nBuf_seeJavaDoc, nBitSets, (byte)0xFF); // all columns packed unless indicated otherwise

        	int nPrev = 0;
        	for (RCInfoItem ri = s.m_colInfo.m_firstItem; ri != null; ri = ri.m_next) {
				if (ri.m_bDefSize == false || ri.isHidden()) {
	                for (int c = nPrev; c <= ri.m_nLastRC && c < 256; ++c) {
	                    // Remove it from the set
						m_buf_seeJavaDoc[m_nBuf_seeJavaDoc +(c/8)] &= ~(1<<(c&7));
	                } 
				}
                nPrev = ri.m_nLastRC+1;
            }
			m_nBuf_seeJavaDoc+=nBitSets;
			write();
		}

        // Standard column width
        start(153);
        int stdColWidth = s.m_colInfo.getDefSize();
        if (m_book.m_bColWidthInTwips && !isF1File()) {
			Sizer sizer = new Sizer(3, s, svi, svi,
									false, s.m_book.getTextLayout());
			stdColWidth = sizer.convertColWidth(stdColWidth, false);
        }
        putShort((short)stdColWidth);
        write();

        Anchor firstMergeCell = null;
        try {
			RTree.Iterator iter = s.getMergedCellsIterator();
			try {
				// Merged areas are chained through their hit links, so the list ends up in reverse
				// iteration order. The finally block clears the links even when writing fails.
				while (iter.next()) {
					Anchor anchor = (Anchor)iter.get();
					anchor.setNextHit(firstMergeCell);
					firstMergeCell = anchor;
				}
			} finally {
				iter.release();
			}

	        if (firstMergeCell != null) {
				if (getBiffVersion() >= 8) {

					int remaining = 0;
					for (Anchor ac = firstMergeCell; ac != null; ac = ac.getNextHit()) {
						++remaining;
					}

					if (getF1Version() >= kF1WriteVersion7) {
						start(229);
						putInt(remaining);
						for (Anchor ac = firstMergeCell; ac != null; ac = ac.getNextHit()) {
							writeRow(ac.getRow1());
							writeRow(ac.getRow2());
							writeCol(ac.getCol1());
							writeCol(ac.getCol2());
						}
						write();
					}
					else {
						Anchor ancestor = firstMergeCell;
		
						while (remaining > 0) {
							// Older versions write at most 1023 areas per record. For example,
							// 2500 areas go out as 1023, 1023 and 454.
							int batch = 1023;
							if (batch > remaining) {
								batch = remaining;
							}
							start(229);
							putShort((short)batch);
			
							while (batch-- > 0) {
								assert ancestor != null;
								writeRow(ancestor.getRow1());
								writeRow(ancestor.getRow2());
								writeCol(ancestor.getCol1());
								writeCol(ancestor.getCol2());
								ancestor = ancestor.getNextHit();
								remaining--;
							}
							write();
						}
						assert ancestor == null;
					}
				} else {
					setLostData();
				}
			}
        } finally {
        	AnchorIndex.clearAnchorHits(firstMergeCell);
		}

		int count = s.getConditionalFormatInfoCount();
		if (count > 0) {
			if (getBiffVersion() >= 8) {
				// Older versions cap the count at Short.MAX_VALUE and record the excess as lost.
				if (getF1Version() < kF1WriteVersion7 && count > Short.MAX_VALUE) {
                	count = Short.MAX_VALUE;
                	setLostData();
            	}
				for (int i = 0; i < count; i++) {
					write(s.getConditionalFormatInfo(i));
				}
			} else {
				setLostData();
			}
		}

		if (getF1Version() >= kF1WriteVersion7 && (getDocumentRole() == DocumentRole.EXECUTABLE || getDocumentRole() == DocumentRole.INSTANCE)) {
			writeReportRanges(s);
		}
		else if (s.getDataRangeCollection().get() != null) {
			setLostData();
		}

		writeHyperlinks(s);

		if (getF1Version() >= kF1WriteVersion11 || getExcelVersion() >= 8) {
			start(442); // Code name string
			writeString(s.m_strCodeName);
			write();
		}
    }

}
