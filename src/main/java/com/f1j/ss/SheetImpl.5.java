package com.f1j.ss;
import com.f1j.data.SharedDataSet;
import com.f1j.drawing.DrawingGroupImpl;
import com.f1j.drawing.ShapeImpl;
import com.f1j.impl.drawing.paint.MFCharBuffer;
import com.f1j.impl.paint.RTree;
import com.f1j.ss.filter.DataFilter;
import com.f1j.ss.hyperlink.HyperlinkImpl;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.MatrixRangeImpl;
import com.f1j.ss.pivot.PivotRangeImpl;
import com.f1j.ss.report.ReportRangeCollectionImpl;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.Const;
import com.f1j.util.CopyStrategy;
import com.f1j.util.F1Exception;
import com.f1j.util.Mutable;
import com.f1j.util.Name;
import com.f1j.util.OnDemandFactory;
import com.f1j.util.ParseConstants;
import com.f1j.util.SharedObjEx;
import com.f1j.util.SharedWithClient;
import com.f1j.util.StringParser;
import com.f1j.util.Value;
import com.f1j.util.ValueArray;

public class SheetImpl extends SharedObjEx implements Sheet, Constants, ParseConstants
{
	public static interface CopyRangeListener
	{
		void onCopyIteration(CopyInfo part);
	}

	// Copy
	private _CopyRange m_copyRange;

	// Sort
	private TArea m_sortRange;
	private boolean m_bSortRows;
	private int[] m_sortKeys;
	private int m_nSortKeys;

	// Sheet parse
	private final short[] m_newValueFormatIndex = new short[1];

	// Attributes
	public final BookImpl m_book;
	int m_nUpdateHeightRow1;
	int m_nUpdateHeightRow2;
	private Entry m_entry;
	int m_nSheet;
	private boolean m_dead = false;
	public boolean m_bLotusEvaluation;
	boolean m_bEnableProtection;
	int m_protectionFlags;
	short m_nProtectionPassword;
	private int m_nColCount = 0xff;

	short m_eHiddenState;
	public short m_eSheetType;
	private String m_topLeftName;

	HdrNames m_rowNames = new HdrNames();
	HdrNames m_colNames = new HdrNames();

	private final Name.Default m_name;

	String m_strCodeName;

	public RCInfoList m_rowInfo;
	public RCInfoList m_colInfo;


	public final Row.Array m_rows = new Row.Array();

	int m_nLastObjID;

	// Conditional format
	public final ConditionalFormatInfo.Array m_conditionalFormatInfos = new ConditionalFormatInfo.Array();

	// Report range imp.
    final ReportRangeCollectionImpl m_reportRangeCollection = new ReportRangeCollectionImpl(this);

	// Hyperlinks
    private final com.f1j.util.Array m_hyperlinks = new HyperlinkImpl.Array();

    // Matrix item
    private final com.f1j.util.Array<MatrixRangeImpl> m_matrixRanges = new com.f1j.util.Array<MatrixRangeImpl>(MatrixRangeImpl.class);

	// Pivot range
    private final com.f1j.util.Array m_pivotRanges = new com.f1j.util.Array<PivotRangeImpl>(PivotRangeImpl.class);

	// Print info
	PrintInfo m_printInfo;

	/**
	 * The data filter is created only when first requested.
	 */
	private final OnDemandFactory m_dataFilterFactory = new OnDemandFactory()
	{
		@Override
		protected SharedWithClient createObject()
		{
			return new DataFilter(SheetImpl.this);
		}
	};

    private boolean m_isMatrixScriptInstance;

    private final SheetViewInfoCollection m_sheetViewInfos;

	Format m_topLeftHdrFormat;
	Format m_rowHdrFormat;
	Format m_colHdrFormat;

	private CellFormat m_hyperlinkFormat;

	private SharedDataSet m_defaultDataSet;

	public final com.f1j.util.Array m_shapes = new com.f1j.util.Array<ShapeImpl>(ShapeImpl.class);
	public final AnchorIndex m_anchors = new AnchorIndex();// anchors for shapes
	public final AnchorIndex m_anchorsEx = new AnchorIndex();// cell change dependent anchors

	private void copyRange(TAreaConst srcArea, Sheet srcSheet, TAreaConst destArea,
			Sheet destSheet, short copyFlags, boolean bForceShrink, short copyMode,
			boolean bInvalidateCellType, boolean bAutoFitStrings, boolean bForceSync,
			CopyRangeListener listener) throws F1Exception
	{
		prepareForCopyRange(srcArea, srcSheet, destArea, destSheet, copyFlags, bForceShrink,
				copyMode, bInvalidateCellType, bAutoFitStrings, bForceSync);
		// finishCopyRange clears the pending copy state even if finishing fails.
		finishCopyRange(listener);
	}

	/**
	 * This must follow prepareForCopyRange, which sets m_copyRange.
	 */
	void finishCopyRange(CopyRangeListener listener)
	{
		assert m_copyRange != null;
		try
		{
			m_copyRange.finish(listener);
		}
		finally
		{
			cleanupCopyRange();
		}
	}

	@Override
	public RCInfoItem getColInfo(int iCol)
	{
		return m_colInfo.getInfo(iCol);
	}

	@Override
	public RCInfoItem getRowInfo(int iRow)
	{
		return m_rowInfo.getInfo(iRow);
	}

	@Override
	public Format getTmpFormat(Cell srcCell, int row, int col, int eHiddenState)
	{
		return srcCell != null ? srcCell.getFormat() : getTmpFormat(row, col, eHiddenState);
	}

	@Override
	public void clear()
    {
		clear(false);
	}

	@Override
	protected Mutable newInstanceEx(com.f1j.util.CopyInfo ctx)
	{
		return new SheetImpl(this, ctx);
	}

	/**
	 * Compares two rows (or columns) by the active sort keys. Each key is a 1-based offset from
	 * the start of the sort range, and a negative key sorts that key descending. For example, with
	 * row sorting, key -2 reads column getCol1() + 1 and reverses its result. The result is
	 * negative, zero or positive.
	 */
	private int compare(int iCur1, int iCur2)
	{
		int iKey, result = 0;
		// With more than one key, up to three passes run, and each pass goes through
		// multiPassCompare with the pass number. A single key uses one plain compare.
		int cnt = m_nSortKeys > 1 ? 3 : 1;
		for (int j = 0; j < cnt; ++j)
		{
			for (int i = 0; i < m_nSortKeys; ++i)
			{
				iKey = m_sortKeys[i];

				if (iKey < 0)
				{
					iKey = -iKey;
				}

				final Cell cell1;
				final Cell cell2;

				if (m_bSortRows)
				{
					int nPos = m_sortRange.getCol1() + iKey - 1;
					cell1 = getCell(iCur1, nPos);
					cell2 = getCell(iCur2, nPos);
				}
				else
				{
					int nPos = m_sortRange.getRow1() + iKey - 1;
					cell1 = getCell(nPos, iCur1);
					cell2 = getCell(nPos, iCur2);
				}

				// An empty or missing cell always sorts after a filled one. The early returns skip
				// the sign flip below, so blanks stay last even for descending keys.
				if (cell1 == null || cell1.isEmpty())
				{
					if (cell2 == null || cell2.isEmpty())
					{
						result = 0;
					}
					else
					{
						result = 1;
						return result;
					}
				}
				else
				{
					if (cell2 == null || cell2.isEmpty())
					{
						result = -1;
						return result;
					}
					else
					{
						result =
								cnt > 1 ?
										cell1.multiPassCompare(j, m_book.getGroup(), cell2, true,
												true) : cell1.compare(m_book.getGroup(), cell2,
												true, true);
					}
				}

				if (result != 0)
				{
					// The sign of the original key, not the absolute value, decides the direction.
					if (m_sortKeys[i] < 0)
					{
						result = -result;
					}
					break;
				}
			}

			// the first differing key decides, no further passes
			if (result != 0)
			{
				break;
			}
		}

		// Equal rows fall back to their index difference, so ties keep their original order and
		// the result is never zero for two distinct positions.
		return result == 0 ? iCur1 - iCur2 : result;
	}

	public void propagateViewInfo(SheetViewInfo info)
    {
		propagateViewInfo(info, new CopyInfo());
	}

	/**
	 * The context is initialised for a cross-sheet copy only when the info belongs to another
	 * sheet. Every other view of this sheet receives a copy, each in its own iteration.
	 */
	void propagateViewInfo(SheetViewInfo info, CopyInfo ctx)
	{
		SheetImpl sheet = info.getSheet();

		if (sheet != this)
		{
			ctx.init(this, sheet);
		}
		else
		{
			assert !ctx.isCopyBetweenSheets();
		}

		for (int i = m_sheetViewInfos.getSize(); i-- > 0;)
		{
			SheetViewInfo destInfo = m_sheetViewInfos.get(i);

			if (destInfo != info)
			{
				ctx.beginIteration();
				try
				{
					destInfo.copy(info, ctx);
				}
				finally
				{
					ctx.endIteration();
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void copyEx(Const srcObj, com.f1j.util.CopyInfo ctx, CopyStrategy strategy)
	{
		SheetImpl src = (SheetImpl) srcObj;
		CopyInfo cptx = ctx instanceof CopyInfo ? (CopyInfo) ctx : new CopyInfo(ctx);
		cptx.init(this, src);

		boolean copyRowData = !cptx.isUndoNonCell();
		boolean doingUndoing = cptx.isUndoRegion();

		// A null subset copies everything. The drawing subset copies only the drawing parts, while
		// conditional formats, hyperlinks and view infos are copied in both cases.
		boolean all = ctx.getSubset() == null;
		boolean flag = all || ctx.getSubset() == DrawingGroupImpl.COPY_SUBSET;

		CopyStrategy.CopyMethod copier = strategy.borrowedFinal();
		if( all )
			copier.copy(src.m_book, m_book, ctx);

		CopyStrategy.CopyMethod peculiarCopier = strategy.peculiar();
		if( all )
		{
			m_nUpdateHeightRow1 = peculiarCopier.assign(src.m_nUpdateHeightRow1, m_nUpdateHeightRow1, ctx);
			m_nUpdateHeightRow2 = peculiarCopier.assign(src.m_nUpdateHeightRow2, m_nUpdateHeightRow2, ctx);
			m_entry = peculiarCopier.clone(src.m_entry, m_entry, ctx);
		}

		m_nSheet = strategy.identity(ctx).assign(src.m_nSheet, m_nSheet, ctx);

		CopyStrategy.CopyMethod cpier = strategy.full();
		if( all )
		{
			m_bLotusEvaluation = cpier.assign(src.m_bLotusEvaluation, m_bLotusEvaluation, ctx);
			m_bEnableProtection = cpier.assign(src.m_bEnableProtection, m_bEnableProtection, ctx);
			m_protectionFlags = cpier.assign(src.m_protectionFlags, m_protectionFlags, ctx);
			m_nProtectionPassword = cpier.assign(src.m_nProtectionPassword, m_nProtectionPassword, ctx);
			m_nColCount = cpier.assign(src.m_nColCount, m_nColCount, ctx);

			m_eHiddenState = cpier.assign(src.m_eHiddenState, m_eHiddenState, ctx);
			m_eSheetType = cpier.assign(src.m_eSheetType, m_eSheetType, ctx);
			m_topLeftName = (String) cpier.assign(src.m_topLeftName, m_topLeftName, ctx);

			m_rowNames = (HdrNames) cpier.clone(src.m_rowNames, m_rowNames, ctx);
			m_colNames = (HdrNames) cpier.clone(src.m_colNames, m_colNames, ctx);

			cpier.copy(src.m_name, m_name, ctx);

			m_strCodeName = (String) cpier.assign(src.m_strCodeName, m_strCodeName, ctx);

			if( copyRowData )
			{
				m_rowInfo = cpier.clone(src.m_rowInfo, m_rowInfo, ctx);
				m_colInfo = cpier.clone(src.m_colInfo, m_colInfo, ctx);
			}

			if( doingUndoing && strategy.isCopy() )
			{
				int count = src.getRowCount();
				// The destination is sized to the source row count, and the loops below stop at
				// that count.
				m_rows.setSize(count, true);
				Row.Array srcRows = src.m_rows;
				Row.Array destRows = m_rows;

				// rollback: restore the rows of the undo region
				if( cptx.isUndoRollback() )
				{
					RangeImpl region = cptx.getUndoRegion();
					for (int i = 0; i < region.getAreaCount(); ++i)
					{
						TAreaConst oArea = region.getAreaConst(i);
						for (int iRow = oArea.getRow1(); iRow <= oArea.getRow2() && iRow < count; ++iRow)
						{
							Row srcRow = srcRows.get(iRow);
							if( srcRow != null )
							{
								Row destRow = initRow(iRow);
								destRow.copy(srcRow, ctx);
							}
							else
								destRows.setObject(iRow, null);
						}
					}
				}
				// save: copy only rows that are not allocated yet
				else
				{
					assert cptx.isUndoSave();
					RangeImpl region = cptx.getUndoRegion();
					for (int i = 0; i < region.getAreaCount(); ++i)
					{
						TAreaConst oArea = region.getAreaConst(i);
						for (int iRow = oArea.getRow1(); iRow <= oArea.getRow2() && iRow < count; ++iRow)
						{
							Row srcRow = srcRows.get(iRow);
							if( srcRow != null && destRows.get(iRow) == null )
							{
								Row destRow = initRow(iRow);
								destRow.copy(srcRow, ctx);
							}
						}
					}
				}
			}
			else if( copyRowData )
				cpier.copy(src.m_rows, m_rows, ctx);

			m_nLastObjID = cpier.assign(src.m_nLastObjID, m_nLastObjID, ctx);
		}

		cpier.copy(src.m_conditionalFormatInfos, m_conditionalFormatInfos, ctx);

		if( flag )
			cpier.copy(src.m_drawingFactory, m_drawingFactory, ctx);

		if( all )
		{
			cpier.copy(src.m_reportRangeCollection, m_reportRangeCollection, ctx);
			cpier.copy(src.m_matrixRanges, m_matrixRanges, ctx);
			cpier.copy(src.m_pivotRanges, m_pivotRanges, ctx);
			m_printInfo = cpier.clone(src.m_printInfo, m_printInfo, ctx);

			cpier.copy(src.m_dataFilterFactory, m_dataFilterFactory, ctx);
			m_isMatrixScriptInstance = cpier.assign(src.m_isMatrixScriptInstance, m_isMatrixScriptInstance, ctx);
		}

		cpier.copy(src.m_hyperlinks, m_hyperlinks, ctx);
		cpier.copy(src.m_sheetViewInfos, m_sheetViewInfos, ctx);
		m_dead = src.m_dead;

		super.copyEx(srcObj, ctx, strategy);

		CopyStrategy.CopyMethod borrowedCopier = strategy.borrowed();
		if( all )
		{
			m_topLeftHdrFormat = borrowedCopier.clone(src.m_topLeftHdrFormat, m_topLeftHdrFormat, ctx);
			m_rowHdrFormat = borrowedCopier.clone(src.m_rowHdrFormat, m_rowHdrFormat, ctx);
			m_colHdrFormat = borrowedCopier.clone(src.m_colHdrFormat, m_colHdrFormat, ctx);
			m_hyperlinkFormat = borrowedCopier.clone(src.m_hyperlinkFormat, m_hyperlinkFormat, ctx);
			m_defaultDataSet = borrowedCopier.clone(src.m_defaultDataSet, m_defaultDataSet, ctx);
		}

		if( flag )
		{
			borrowedCopier.copy(src.m_shapes, m_shapes, ctx);
			borrowedCopier.copy(src.m_anchors, m_anchors, ctx);
			borrowedCopier.copy(src.m_anchorsEx, m_anchorsEx, ctx);
		}
	}

	/**
	 * nRows and nCols are inclusive end indexes, not counts. For example, rows 2 to 5 fill 4 array
	 * rows. Missing rows and cells become empty values.
	 */
	public void copyToArray(int nRow, int nCol, int nRows, int nCols, ValueArray array)
	{
		final int nRowsEx = nRows - nRow + 1;
		final int nColsEx = nCols - nCol + 1;

		array.setSize(nRowsEx, nColsEx);

		for (int i = 0; i < nRowsEx; ++i)
		{
			Row row = getRow(nRow + i);

			Value[] values = array.getRow(i);

			for (int j = 0; j < nColsEx; ++j)
			{
				Cell c = row != null ? row.getCell(nCol + j) : null;
				if( c != null )
					values[j].copy(c);
				else
					values[j].setEmpty();
			}
		}
	}

	public Entry parseEntry(String str, int row, int col, int formatType, Entry entryIn,
			BasicLocaleInfo locale) throws F1Exception
	{
		return parseEntry_F1Exception(new CharBuffer(str), row, col, formatType, entryIn, locale);
	}

	public Entry parseEntry_F1Exception(CharBuffer cbuf, int row, int col, int formatType,
			Entry entryIn, BasicLocaleInfo locale) throws F1Exception
	{
		try
		{
			// Runtime failures from parsing surface as F1Exception.
			return parseEntry(cbuf, row, col, formatType, entryIn, locale);
		}
		catch (RuntimeException e)
		{
			throw new F1Exception(e);
		}
	}

	private Entry parseEntry(CharBuffer cbuf, int row, int col, int flags, Entry entryIn,
			BasicLocaleInfo locale) throws InvalidArgumentException
	{
		StringParser toks = getGroup().getStringParser(cbuf);

		final Entry entry;
		if( entryIn != null )
		{
			entryIn.clear();
			entry = entryIn;
		}
		else
		{
			entry = new Entry();
		}

		BookImpl book = m_book;

		// The flag bits are decoded here. The low five bits mark formula formatting, the sign bit
		// asks for entry parsing, bit 3 allows bad formulas, bit 4 marks array formatting, bit 28
		// forces text and bit 29 turns plain values into formulas.
		boolean bFormatFormula = (flags & 0x1f) != 0;

		boolean bParseEntry = (flags & 0x80000000) != 0;

		boolean bParseBad = (flags & (1 << 3)) != 0;

		boolean bFormatArray = (flags & (1 << 4)) != 0;

		boolean bForceText = (flags & (1 << 28)) != 0;

		// Formula-only needs bit 30 set and bit 28 clear. For example, 0x4000_0000 gives true and
		// 0x5000_0000 gives false, so forced text never takes the formula path.
		boolean bFormulaOnly = (flags & 0x5000_0000) == 0x4000_0000;

		boolean bValueToFormula = (flags & (1 << 29)) != 0;

		assert bFormulaOnly || !bFormatArray;

		assert bParseEntry || !bForceText;

		assert bParseEntry || bFormulaOnly;

		try
		{
			// formula entry
			if( bFormulaOnly && !bForceText && (toks.clipChar((short) '=') || !bParseEntry) )
			{
				entry.setFormula(book.getCalcEngine().parse(toks, book, this, row, col, flags,
						entry.m_valueFormat, locale));
			}
			else if( toks.isNextChar('#') && getMatrixRange(row, col) != null && toks.clipChar((short) '#') )
			{
				// matrix handling
				try
				{
					MatrixRangeImpl matrixRange = getMatrixRange(row, col);
					entry.setMatrix(book.getMatrixGroupImpl().parseCellCommands(matrixRange,
							cbuf.substring(1).toString(), locale));
				}
				catch (MatrixException e)
				{
					throw new InvalidArgumentException(e.getMessage(book.getMatrixGroupImpl()
							.getResources()));
				}
			}
			else
			{
				assert bParseEntry;

				// array formulas
				if( bFormatFormula && bFormatArray )
				{
					// The input is wrapped in braces and parsed as an array formula. Any runtime
					// failure just means it is not one.
					try
					{
						CharBuffer cbuf2 = new CharBuffer();
						cbuf2.append('{');
						cbuf2.append(cbuf);
						cbuf2.append('}');
						toks.init(cbuf2);

						entry.setFormula(book.getCalcEngine().parse(toks, book, this, row, col, flags,
								entry.m_valueFormat, locale));
					}
					catch (RuntimeException e)
					{
						// not an array formula
						entry.setFormula(null);
					}

					if( entry.m_formula == null )
					{
						// The tokenizer is pointed back at the unwrapped input so the value
						// parsing below sees the original text.
						toks.init(cbuf);
					}
				}

				if( entry.m_formula == null )
				{
					// When formula formatting was requested and no formula resulted, the entry is
					// rejected unless bad formulas are allowed.
					if( bFormatFormula && !bParseBad )
					{
						throw new InvalidArgumentException(
								InvalidArgumentException.eBadFormula);
					}

					// check for 123 prefix
					entry.m_b123Prefix = toks.clipChar((short) '\'');

					// check string length
					if( toks.getNrCharsLeft() > 0x7FFF )
					{
						throw new InvalidArgumentException(
								InvalidArgumentException.eStringTooLong);
					}

					// This array is reused on every call, so it is reset to -1. A negative index
					// leaves the value without a number format.
					m_newValueFormatIndex[0] = -1;
					if( entry.m_b123Prefix || bForceText
							|| !entry.m_value.stringToNumber(m_book.m_group, toks, m_newValueFormatIndex) )
					{
						entry.m_value.setValue(toks);

						// Input that is not a number is kept as text with its runs. A newline
						// anywhere turns on word wrap.
						entry.m_runs = MFCharBuffer.getTextRuns(cbuf);
						toks.restart();
						entry.m_bWordWrap = toks.findChar((short) '\n') >= 0;

						entry.m_valueFormat[0] = null;
					}
					else
					{
						short newformat = m_newValueFormatIndex[0];
						entry.m_valueFormat[0] = newformat < 0 ? null : this.m_book.getStyleSheetImpl()
								.getStandardValueFormat(newformat);
					}
				}

				if( bValueToFormula && entry.m_formula == null && !entry.m_value.isEmpty() )
				{
					entry.setFormula(book.getCalcEngine().valueToFormula(entry.m_value));
				}

			}
		}
		finally
		{
			// The pooled parser goes back to the group even when parsing throws.
			book.m_group.release(toks);
		}

		return entry;
	}

	/**
	 * Entry hooks are skipped while a report is being viewed. Otherwise they are needed only when
	 * cell-dependent anchors exist.
	 */
	private boolean wantsOnEntry()
	{
		if( this.getBookImpl().getReportModel().getReason().isViewingReport() )
		{
			return false;
		}
		else
		{
			return m_anchorsEx.getItemCount() != 0;
		}
	}

	/**
	 * The first anchor at the cell that handles the entry stops the search. The iterator is
	 * released in every case.
	 */
	private boolean onEntry(int row, int col, Entry entry, boolean bInRun) throws F1Exception
	{
		RTree.Iterator iterator = m_anchorsEx.getIterator(null, row, col, row, col);
		try
		{
			while (iterator.next())
			{
				AnchorEx anchor = (AnchorEx) iterator.get();
				if( anchor.onEntry(row, col, entry, bInRun) )
					return true;
			}
		}
		finally
		{
			iterator.release();
		}

		return false;
	}
}
