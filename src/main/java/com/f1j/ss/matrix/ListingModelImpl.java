/*
 * Builds a listing range definition for a matrix range from the query behind the range's data set.
 * It does this through four lazily built wizard collections (columns, sorting and grouping,
 * fields, subtotals) and cached query metadata. The data set comes from the matrix range
 * definition, falling back to the location sheet's default and then the book's default. An alias
 * is resolved to a query through the book's master query collection. The listing range definition
 * and each model getter call getColumnModel first, so all collections exist and share one column
 * collection. setDataSet drops all cached state when the query name changes, so the next getter
 * rebuilds it for the new query.
 */
package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.query.AliasImpl;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DataQueryImpl;
import com.f1j.data.query.ESortType;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.wizard.FieldCollection;
import com.f1j.data.wizard.Manager;
import com.f1j.data.wizard.MetaDataColumnCollection;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.data.wizard.SubtotalCollection;
import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.ss.datarange.DataRangeDef;

public class ListingModelImpl implements ListingModel {

	// Fields
	private final DataRangeDef m_matrixRangeDef;
	/**
	 * Created once in the constructor and returned by getListingRangeDef; layout and style set
	 * through the setters persist on it across calls.
	 */
	private final ListingRangeDef m_listingRangeDef;
	private final Book m_book;
	/**
	 * The four collections stay null until getColumnModel builds them, and setDataSet resets them
	 * to null together.
	 */
	private MetaDataColumnCollection m_collColumns = null;
	private SortingAndGroupingCollection m_collSortAndGroups = null;
	private FieldCollection m_collFields = null;
	private SubtotalCollection m_collSubtotals = null;

	/**
	 * Cached metadata for the current query; it is cleared with the collections in setDataSet.
	 */
	private QueryMetaData m_metaData = null;

	// Methods

	public ListingModelImpl(Book book, DataRangeDef matrixRangeDef) {
		m_matrixRangeDef = matrixRangeDef;
		m_listingRangeDef = new ListingRangeDefImpl();
		m_book = book;
	}

	/**
	 * getColumnModel must run first because the field, sort and subtotal collections are
	 * dereferenced below and are null until it builds them.
	 */
	@Override
	public ListingRangeDef getListingRangeDef() throws Exception {
		// Order Matters!
		getColumnModel();
		// Query Meta Data
		m_listingRangeDef.setQueryMetaData(getMetaData());
		// Fields
		String[] strColumns = m_collFields.getNonQualifiedFields();
		m_listingRangeDef.setDetailFields(strColumns);
		// Layout
		if (m_listingRangeDef.getLayout() == null) {
			// The default is the first layout name for the book's group; an empty name array would
			// throw ArrayIndexOutOfBoundsException.
			String strLayout = Manager.getLayoutNames(m_book.getGroup())[0];
			// Default Layout
			m_listingRangeDef.setLayout(strLayout);
		}
		// Style
		if (m_listingRangeDef.getStyle() == null) {
			String strStyle = Manager.getStyleNames(m_book.getGroup())[0];
			// Default Style
			m_listingRangeDef.setStyle(strStyle);
		}
		// Sorting
		strColumns = m_collSortAndGroups.getNonQualifiedSortColumns();
		boolean[] gflag = m_collSortAndGroups.getSortGroups();
		ESortType[] sorttype = m_collSortAndGroups.getSortTypes();
		// The column, group-flag and sort-type arrays are read at the same index, so the
		// collection must return them with equal lengths and matching order.
		for (int iLoop = 0; iLoop < strColumns.length; iLoop++) {
			// Add Each Sort
			m_listingRangeDef
					.addSort(strColumns[iLoop], gflag[iLoop], MatrixCommandBuilder.Sort.getMatrixSortFromRangeSort(sorttype[iLoop]));
		}
		// Subtotals
		strColumns = m_collSubtotals.getNonQualifiedSubtotalColumns();
		int[] whichIntFunction = m_collSubtotals.getSubtotalFunctions();
		String[] customFormat = m_collSubtotals.getSubtotalFormats();
		// Each column's integer function code goes through convertFunction; for example, code 9
		// becomes SUM and its format comes from customFormat at the same index.
		for (int iLoop = 0; iLoop < strColumns.length; iLoop++) {
			m_listingRangeDef.addSubtotalColumn(strColumns[iLoop], convertFunction(whichIntFunction[iLoop]),
					customFormat[iLoop]);
		}
		m_listingRangeDef.setDetailSubtotals(m_collSubtotals.isSubtotalDetail());
		return m_listingRangeDef;
	}

	// Maps a subtotal function code to the matrix subtotal; unknown codes become VARP
	MatrixCommandBuilder.Subtotal convertFunction(int whichFunction) {

		MatrixCommandBuilder.Subtotal ret;

		// Codes 1 to 10 map in order from AVERAGE to VAR; for example, 0 or 11 falls to the
		// default.
		switch (whichFunction) {
		case 1: {
			ret = MatrixCommandBuilder.Subtotal.AVERAGE;
			break;
		}
		case 2: {
			ret = MatrixCommandBuilder.Subtotal.COUNT;
			break;
		}
		case 3: {
			ret = MatrixCommandBuilder.Subtotal.COUNTNE;
			break;
		}
		case 4: {
			ret = MatrixCommandBuilder.Subtotal.MAX;
			break;
		}
		case 5: {
			ret = MatrixCommandBuilder.Subtotal.MIN;
			break;
		}
		case 6: {
			ret = MatrixCommandBuilder.Subtotal.PRODUCT;
			break;
		}
		case 7: {
			ret = MatrixCommandBuilder.Subtotal.STDEV;
			break;
		}
		case 8: {
			ret = MatrixCommandBuilder.Subtotal.STDEVP;
			break;
		}
		case 9: {
			ret = MatrixCommandBuilder.Subtotal.SUM;
			break;
		}
		case 10: {
			ret = MatrixCommandBuilder.Subtotal.VAR;
			break;
		}
		default: {
			ret = MatrixCommandBuilder.Subtotal.VARP;
			break;
		}
		}
		return ret;
	}

	@Override
	public SortingAndGroupingCollection getSortModel() throws Exception {
		getColumnModel();
		return m_collSortAndGroups;

	}

	@Override
	public void updateFields() {
		// Does nothing before getColumnModel has built the collections; subtotals are
		// re-initialised after fields because they take the field collection as input.
		if (m_collFields != null) {
			// Sorts have may have changed
			m_collFields.init(m_collColumns, m_collSortAndGroups);
			// Fields may change meaning subtotal
			if (m_collSubtotals != null) {
				m_collSubtotals.init(m_collColumns, m_collFields, m_collSortAndGroups);
			}
		}
	}

	@Override
	public void updateSubtotals() {
		// Re-initialises subtotals from the current columns, fields and sorts, again only once
		// they exist.
		if (m_collSubtotals != null) {
			// Fields may change meaning subtotal
			m_collSubtotals.init(m_collColumns, m_collFields, m_collSortAndGroups);
		}
	}

	@Override
	public DataSet getDataSet() {
		return m_matrixRangeDef.getDataSet();
	}
	
	@Override
	public Sheet getLocationSheet() {
		return m_matrixRangeDef.getLocationSheet();
	}
	
	/**
	 * Resolves a null data set to the location sheet's default, then to the book's default; the
	 * result can still be null if both are unset.
	 */
	private DataSet getDefaultDataSetIfNull(DataSet addDs) {
		if( null == addDs ) {
			addDs = m_matrixRangeDef.getLocationSheet().getDefaultDataSet();
			if( null == addDs ) {
				addDs = m_book.getDefaultDataSet();
			}
		}
		return addDs;
	}
	
	@Override
	public boolean setDataSet(DataSet addDs) {
		// The resolved set is compared against the current query before the new one is stored, so
		// the old and new queries are compared by name; returns true only when the caches were
		// cleared.
		DataSet toSet = getDefaultDataSetIfNull(addDs);
		DataQuery dataQuery = getQueryFromDataSet(toSet);
		boolean bRet = false;
		if (!getDataQuery().getName().equals(dataQuery.getName())) {
			m_collColumns = null;
			m_collSortAndGroups = null;
			m_collFields = null;
			m_collSubtotals = null;
			m_metaData = null;
			bRet = true;
		}
		// The caller's value is stored as given, possibly null, so getDataQuery resolves defaults
		// again on each later call.
		m_matrixRangeDef.setDataSet(addDs);
		return bRet;
	}

	@Override
	public FieldCollection getFieldModel() throws Exception {
		getColumnModel();
		return m_collFields;
	}

	@Override
	public SubtotalCollection getSubtotalModel() throws Exception {
		getColumnModel();
		return m_collSubtotals;
	}

	public QueryMetaData getMetaData() throws Exception {
		// Fetched with DO_NOT_RUN_QUERY and cached until setDataSet clears it.
		if (m_metaData == null) {
			m_metaData = ((DataQueryImpl) getDataQuery()).getMetaData(true,
					DataQueryImpl.MetaDataMode.DO_NOT_RUN_QUERY);
		}
		return m_metaData;
	}

	DataQuery getDataQuery() {
		DataSet currentDataSet = getDefaultDataSetIfNull(m_matrixRangeDef.getDataSet());
		// Assertions run only when enabled; otherwise a null set reaches getQueryFromDataSet and
		// yields a null query.
		assert currentDataSet != null : "The DataSet for a Listing MatrixRange should not be null";
		return getQueryFromDataSet(currentDataSet);
	}

	private DataQuery getQueryFromDataSet(DataSet currentDataSet) {
		DataQuery dataQuery = null;
		// An alias is looked up by its query name in the book's master collection; any other type
		// hits the assertion and returns null.
		if (currentDataSet instanceof DataQuery) {
			dataQuery = (DataQuery) currentDataSet;
		} else if (currentDataSet instanceof AliasImpl) {
			AliasImpl alias = (AliasImpl) currentDataSet;
			dataQuery = m_book.getDataQueryMasterCollection().find(alias.getQuery());
		} else {
			assert (false) : "The DataSet is an unknown type";
		}
		return dataQuery;
	}

	/**
	 * The collections are rebuilt together when the columns are missing, which happens on first
	 * use and after setDataSet changes the query.
	 */
	MetaDataColumnCollection getColumnModel() throws Exception {
		// The build order follows the dependencies: sorts take the columns, fields take columns
		// and sorts, and subtotals take all three; existing collection instances are
		// re-initialised rather than replaced.
		if (m_collColumns == null) {
			m_collColumns = new MetaDataColumnCollection(getDataQuery(), true);
			if (m_collSortAndGroups == null) {
				m_collSortAndGroups = new SortingAndGroupingCollection(getDataQuery(), m_collColumns, true);
			} else {
				m_collSortAndGroups.init(getDataQuery(), m_collColumns, true);
			}
			if (m_collFields == null) {
				m_collFields = new FieldCollection(m_collColumns, m_collSortAndGroups);
			} else {
				m_collFields.init(m_collColumns, m_collSortAndGroups);
			}
			if (m_collSubtotals == null) {
				m_collSubtotals = new SubtotalCollection(m_collColumns, m_collFields, m_collSortAndGroups);
			} else {
				m_collSubtotals.init(m_collColumns, m_collFields, m_collSortAndGroups);
			}
		}
		return m_collColumns;
	}

	@Override
	public void setLayout(String layout) {
		m_listingRangeDef.setLayout(layout);
	}

	/**
	 * Returns the group's first layout name as a default without storing it, unlike
	 * getListingRangeDef, which writes the default onto the definition.
	 */
	public String getLayout() {
		String layout = m_listingRangeDef.getLayout();
		if (layout == null) {
			layout = Manager.getLayoutNames(m_book.getGroup())[0];
		}
		return layout;
	}

	@Override
	public void setStyle(String style) {
		m_listingRangeDef.setStyle(style);
	}

	public String getStyle() {
		// Same fallback as getLayout, using the group's first style name without storing it.
		String style = m_listingRangeDef.getStyle();
		if (style == null) {
			style = Manager.getStyleNames(m_book.getGroup())[0];
		}
		return style;
	}
}
