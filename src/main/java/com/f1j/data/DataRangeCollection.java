package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.ss.BookImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.util.F1Exception;

import java.io.IOException;

/**
 * The data ranges of a sheet.
 */
public interface DataRangeCollection
{
	/**
	 * Makes a data range with the given name whose top left cell is at row, col.
	 */
	public DataRange factory(String name, int row, int col) throws F1Exception;

	/**
	 * Makes the data range of the given record type that the reader is at.
	 */
	public DataRange factory(BifReader reader, int type) throws IOException, F1Exception;

	/**
	 * Makes a report range with the given name whose top left cell is at row, col.
	 */
	public DataRange createReportRange(String name, int row, int col) throws F1Exception;

	/**
	 * Makes a report range with the given name over the given area.
	 */
	public DataRange createReportRange(String name, int row1, int col1, int row2, int col2) throws F1Exception;

	public void delete(DataRange dataRange) throws F1Exception;

	/**
	 * Returns the data range with the name (in any case), or null.
	 */
	public DataRange find(String name);

	/**
	 * Returns the data range that holds the cell, or null.
	 */
	public DataRange find(int row, int col);

	/**
	 * Returns the data ranges that meet the area.
	 */
	public DataRange[] find(int row1, int col1, int row2, int col2);

	public DataRange[] get();

	public DataRange getDataRange(int index);

	public String[] getNames();

	public int getSize();

	/**
	 * Returns a name that no data range of the sheet has, made from the query's name, or from
	 * the given base when there is no query.
	 */
	public String getNewRangeName(DataQuery query, String baseName);

	/**
	 * Tells whether the area crosses the boundary of a data range.
	 */
	public boolean isOverAnyBoundary(TAreaConst area);

	public void setCalcExtensionsAsUsed();

	/**
	 * Makes the data range show the data of the query; null leaves it without one.
	 */
	public void setDataQuery(DataRange dataRange, DataQuery query) throws F1Exception;

	/**
	 * Makes the data range show the first query of the source.
	 */
	public void setDataSource(DataRangeImpl dataRange, Source source) throws F1Exception;

	/**
	 * Moves what refers to cells of the data ranges along with cells that were moved, inserted
	 * or deleted; the arguments are those the calc engine's fixup takes.
	 */
	public void fixup(BookImpl srcBook, int row1Src, int col1Src, int row2Src, int col2Src, int sheetSrc, int typeSrc,
		BookImpl dstBook, int row1Dst, int col1Dst, int row2Dst, int col2Dst, int sheetDst, int typeDst, int deltaRC,
		boolean updateCalcEngine);
}
