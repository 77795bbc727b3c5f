package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TAreaConst;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;
import com.f1j.util.UnsupportedFeatureException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The data ranges of a sheet, in the order they were made. A copy of the collection holds
 * copies of its ranges; a range whose anchor alone is copied adds itself to the collection of
 * the sheet it is copied to.
 */
public class DataRangeCollectionImpl extends SharedObj implements DataRangeCollection
{
	protected SheetImpl m_sheet;
	private final List<DataRangeImpl> m_ranges = new ArrayList<DataRangeImpl>();

	public DataRangeCollectionImpl(Sheet sheet)
	{
		m_sheet = (SheetImpl) sheet;
	}

	protected DataRangeCollectionImpl(DataRangeCollectionImpl src, CopyInfo copyInfo)
	{
		super(src, copyInfo);
		m_sheet = Helpers.getDstCopy(src.m_sheet, copyInfo);
	}

	protected Mutable sharedNewInstance(CopyInfo copyInfo)
	{
		return new DataRangeCollectionImpl(this, copyInfo);
	}

	protected void sharedCopy(Const src, CopyInfo copyInfo)
	{
		super.sharedCopy(src, copyInfo);
		if (!copyInfo.isUndo())
		{
			m_ranges.clear();
			for (DataRangeImpl dataRange : ((DataRangeCollectionImpl) src).m_ranges)
				add((DataRangeImpl) dataRange.clone(copyInfo));
		}
	}

	public SheetImpl getSheet()
	{
		return m_sheet;
	}

	/**
	 * Adds a range whose anchor is already on the sheet, such as one being copied.
	 */
	public void add(DataRangeImpl dataRange)
	{
		if (!m_ranges.contains(dataRange))
			m_ranges.add(dataRange);
	}

	/**
	 * Adds a new range and puts its anchor on the sheet.
	 */
	protected void addNew(DataRangeImpl dataRange)
	{
		add(dataRange);
		dataRange.onAdded();
	}

	private void checkName(String name) throws F1Exception
	{
		if (name == null || name.length() == 0)
			throw new InvalidNameException(InvalidNameException.eDataSetNameInvalid);
		if (find(name) != null)
			throw new com.f1j.util.DuplicateNameException();
	}

	public DataRange factory(String name, int row, int col) throws F1Exception
	{
		return factory(name, row, col, row, col, true, 0);
	}

	/**
	 * Makes a range of the given type (0 for a plain data range) over the area; initialize
	 * false leaves its formats to be read.
	 */
	public DataRange factory(String name, int row1, int col1, int row2, int col2, boolean initialize, int type)
		throws F1Exception
	{
		checkName(name);
		DataRangeImpl dataRange = newDataRange(name, row1, col1, row2, col2, initialize, type);
		addNew(dataRange);
		return dataRange;
	}

	/**
	 * Makes a range of the given type; a plain collection makes plain data ranges only.
	 */
	protected DataRangeImpl newDataRange(String name, int row1, int col1, int row2, int col2, boolean initialize,
		int type) throws F1Exception
	{
		if (type != 0)
			throw new UnsupportedFeatureException();
		return new DataRangeImpl(m_sheet, name, row1, col1, row2, col2, initialize);
	}

	/**
	 * Reads a plain data range; a plain collection reads no other type.
	 */
	public DataRange factory(BifReader reader, int type) throws IOException, F1Exception
	{
		DataRangeImpl dataRange = new DataRangeImpl(this, m_sheet, reader);
		addNew(dataRange);
		return dataRange;
	}

	/**
	 * A plain collection has no report ranges; the collection of a report sheet makes them.
	 */
	public DataRange createReportRange(String name, int row, int col) throws F1Exception
	{
		return createReportRange(name, row, col, row, col);
	}

	public DataRange createReportRange(String name, int row1, int col1, int row2, int col2) throws F1Exception
	{
		throw new UnsupportedFeatureException();
	}

	public void delete(DataRange dataRange) throws F1Exception
	{
		DataRangeImpl impl = (DataRangeImpl) dataRange;
		if (m_ranges.remove(impl))
			impl.onDeleted();
	}

	public DataRange find(String name)
	{
		for (DataRangeImpl dataRange : m_ranges)
		{
			if (dataRange.getName() != null && dataRange.getName().equalsIgnoreCase(name))
				return dataRange;
		}
		return null;
	}

	public DataRange find(int row, int col)
	{
		for (DataRangeImpl dataRange : m_ranges)
		{
			if (dataRange.intersects(row, col))
				return dataRange;
		}
		return null;
	}

	public DataRange[] find(int row1, int col1, int row2, int col2)
	{
		List<DataRange> found = new ArrayList<DataRange>();
		for (DataRangeImpl dataRange : m_ranges)
		{
			if (dataRange.intersects(row1, col1, row2, col2))
				found.add(dataRange);
		}
		return found.toArray(new DataRange[found.size()]);
	}

	/**
	 * Tells whether the area meets a data range.
	 */
	public boolean intersects(TAreaConst area)
	{
		for (DataRangeImpl dataRange : m_ranges)
		{
			if (dataRange.intersects(area))
				return true;
		}
		return false;
	}

	/**
	 * Throws when a range other than the given one meets the area.
	 */
	public void checkIfOverlappingAnchorExists(DataRange dataRange, int row1, int col1, int row2, int col2)
		throws F1Exception
	{
		DataRange[] found = find(row1, col1, row2, col2);
		for (int i = 0; i < found.length; i++)
		{
			if (found[i] != dataRange)
				throw new DataConflictException(DataConflictException.ePlacementCollision);
		}
	}

	public DataRange[] get()
	{
		return m_ranges.toArray(new DataRange[m_ranges.size()]);
	}

	public DataRange getDataRange(int index)
	{
		return m_ranges.get(index);
	}

	public String[] getNames()
	{
		String[] names = new String[m_ranges.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = m_ranges.get(i).getName();
		return names;
	}

	public int getSize()
	{
		return m_ranges.size();
	}

	public String getNewRangeName(DataQuery query, String baseName)
	{
		String base = query != null ? query.getName() : baseName;
		String name = base;
		for (int n = 1; find(name) != null; n++)
			name = base + n;
		return name;
	}

	public boolean isOverAnyBoundary(TAreaConst area)
	{
		for (DataRangeImpl dataRange : m_ranges)
		{
			if (dataRange.isOverAnyBoundary(area))
				return true;
		}
		return false;
	}

	public void setCalcExtensionsAsUsed()
	{
		for (DataRangeImpl dataRange : m_ranges)
			dataRange.setCalcExtensionsAsUsed();
	}

	/**
	 * Marks the formats the ranges use as used, so that they are kept.
	 */
	public void setUsed()
	{
		for (DataRangeImpl dataRange : m_ranges)
			dataRange.setUsed();
	}

	public void setDataQuery(DataRange dataRange, DataQuery query) throws F1Exception
	{
		((DataRangeImpl) dataRange).setQuery(query);
	}

	/**
	 * Makes the range show the first query of the source, as books written before sources had
	 * queries bind a range to a source; the query is made when the source has none.
	 */
	public void setDataSource(DataRangeImpl dataRange, Source source) throws F1Exception
	{
		setDataQuery(dataRange, source == null ? null : ((SourceImpl) source).getFirstDataQuery(true));
	}

	/**
	 * Plain data ranges move with their anchors, so they hold nothing to fix.
	 */
	public void fixup(BookImpl srcBook, int row1Src, int col1Src, int row2Src, int col2Src, int sheetSrc, int typeSrc,
		BookImpl dstBook, int row1Dst, int col1Dst, int row2Dst, int col2Dst, int sheetDst, int typeDst, int deltaRC,
		boolean updateCalcEngine)
	{
	}
}
