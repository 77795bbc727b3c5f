/*
 * Turns a listing definition (layout, style, group and detail fields, sorts, subtotals) into a
 * matrix range on a sheet. build first drives the layout through the inner Generator, which fills
 * a RangeModel with typed rows and cells. It then sizes and applies the data range, and folds the
 * rows into nested sections around the detail row with SectionArray. Finally it writes formats,
 * fields, text and subtotal formulas into the cells. buildSections must run before populate,
 * because the subtotal formulas use the section path it records; build holds the book model lock
 * for all of this.
 */
package com.f1j.ss.matrix;

import com.f1j.data.DataRangeGenerator;
import com.f1j.data.XML2Format;
import com.f1j.data.wizard.Layout;
import com.f1j.data.wizard.Manager;
import com.f1j.data.wizard.Style;
import com.f1j.ss.BookImpl;
import com.f1j.ss.BookModel;
import com.f1j.ss.CellFormat;
import com.f1j.ss.Sheet;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.datarange.DuplicateNameException;
import com.f1j.ss.datarange.SelectionException;
import com.f1j.ss.matrix.listing.CellInfo;
import com.f1j.ss.matrix.listing.RangeModel;
import com.f1j.ss.matrix.listing.RowInfo;
import com.f1j.ss.matrix.listing.RowType;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.InvalidNameException;
import com.f1j.util.StringHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to build a listing range model and translate it to a matrix range
 */
public class ListingRangeBuilder {

	private final ListingRangeDef 	m_listingRangeDef;
	private final Group				m_group;
	/**
	 * Set in build from the applied data range; getCommandBuilder and SectionArray.init read it,
	 * so neither can run before build has applied the definition.
	 */
	private MatrixRangeImpl			m_matrixRange;	
	/**
	 * Top-left cell of the range, copied from the data range definition at the start of build and
	 * used by populate as the origin for rows and columns.
	 */
	private int						m_col1;
	private int						m_row1;
	/**
	 * Lazy cache filled by getGroupFields; later calls return the same array.
	 */
	private String[]				m_groupFields;
	private Sheet					m_sheet = null;
	private String[]				m_allFields;
	private final BookModel			m_bookModel;
	/**
	 * Row infos of the built sections, ordered from outermost to the detail; recorded by
	 * buildSections and read by getPath when footers need a subtotal scope.
	 */
	private RowInfo[]				m_sectionPath;
	/**
	 * Base name used when a name built from a row's name is rejected as a section name.
	 */
	private final String			m_defaultSectionName;
		
	public ListingRangeBuilder(BookModel bookModel, ListingRangeDef listingRangeDef, String defaultSectionName) {
		m_listingRangeDef = listingRangeDef;
		m_bookModel = bookModel;
		m_group = bookModel.getBook().getGroup();
		m_defaultSectionName = defaultSectionName;
	}
	
	private MatrixCommandBuilderImpl getCommandBuilder() {
		return m_matrixRange.getCommandBuilder(m_group.getBasicLocaleInfo());
	}

	public void build(DataRangeModel dataRangeModel, DataRangeDef drDef) throws Exception {
		m_bookModel.getLock();
		try {
			m_col1 = drDef.getFirstColumn(); 
			m_row1 = drDef.getFirstRow();
		
			RangeModel model = buildModel();
			
			int cols = model.getMaxColCount();
			int rows = model.getRowCount();
			
			// A model with 7 rows and at most 3 cells per row, placed at row 4 and column 2, ends
			// at row 10 and column 4; Math.max keeps an empty model to a single cell.
			int row2 = m_row1 + Math.max(0, rows-1);
			int col2 = m_col1 + Math.max(0, cols-1);
			drDef.setLocation(drDef.getLocationSheet(), m_row1, m_col1, row2, col2);
											
			// Applied before buildSections, because SectionArray.init takes the rows section from
			// m_matrixRange.
			m_matrixRange = MatrixRangeImpl.fromAPI(dataRangeModel.applyDataRangeDef(drDef));
			m_sheet = m_matrixRange.getSheet();
			
			buildSections(model); 
	
			populate(model);
		} finally {
			// Released in finally, so the lock is dropped even when building throws.
			m_bookModel.releaseLock();
		}
	}
	
	private void buildSections(RangeModel model) throws Exception {
		
		// set values (cell depths) on all rows
		model.setRowValues();
				
		// build sections
		SectionArray sections = new SectionArray();
		SectionImpl parent = sections.init(model);
		// Each pass wraps the detail section together with the neighbouring run that has the
		// smaller value, or with both runs when their values are equal, and the wrapped span
		// becomes one entry. For values 1,2,0,2,1 (0 is the detail) the first pass merges indices
		// 1..3, leaving 1,0,1, and the second pass merges all three, ending the loop.
		while (sections.size() > 1) {
			int startValue = sections.getStartValue();
			int endValue = sections.getEndValue();
			
			if (startValue == endValue) {
				sections.makeSection(parent, sections.getStartIndex(), sections.getEndIndex());
			} else if (startValue < endValue) {
				sections.makeSection(parent, sections.getStartIndex(), sections.getDetailIndex());
			} else {
				sections.makeSection(parent, sections.getDetailIndex(), sections.getEndIndex());
			}
			sections.resetPointers();
		}
		m_sectionPath = sections.getSectionPath();
	}
	
	/**
	 * Layout callbacks go to Generator, which appends rows to the model, so this call order fixes
	 * the row order: range header, group headers outer to inner, detail header, detail, detail
	 * footer, group footers inner to outer, range footer.
	 */
	private RangeModel buildModel() {		
		Generator gen = new Generator();
		Manager manager = new Manager(gen, m_group);
		Layout layout = manager.getLayout(m_listingRangeDef.getLayout());
		Style style = manager.getStyle(m_listingRangeDef.getStyle());
		
		RangeModel model = new RangeModel(this, style, m_group);
		// Must be set before any layout callback, since every Generator row and cell method writes
		// to this model.
		gen.setRangeModel(model);
		
		String[] groupFields = getGroupFields();
		
		layout.onRangeHeader();
		for (int i = 0; i < groupFields.length; i++) {
			layout.onGroupHeader(i);
		}
		layout.onDetailHeader();
		layout.onDetail();
		layout.onDetailFooter();
		for (int i = groupFields.length-1; i >=0; i--) {
			layout.onGroupFooter(i);
		}
		layout.onRangeFooter();
		
		return model;
	}
	
	private void populate(RangeModel model) throws F1Exception {
		// One sheet row per model row from m_row1, and one column per cell from m_col1.
		int row = m_row1;
		
		// fetch the value formats once for all cells
		String[] formats = m_bookModel.getBook().getValueFormats(0, 536870912);
		XML2Format xmlFmt = new XML2Format();
		
		for (Iterator rit = model.getRowIterator(); rit.hasNext();) {
			RowInfo rowInfo = (RowInfo)rit.next();
			// Each row gets its own builder; the row's attributes are applied to it first and each
			// cell's attributes are then added to it.
			com.f1j.ss.matrix.listing.FormatBuilder formatBuilder = new com.f1j.ss.matrix.listing.FormatBuilder((BookImpl)m_sheet.getBook());	
			
			xmlFmt.buildRowFormat(formatBuilder, rowInfo.getAttributes());
			
			// set height
			if (formatBuilder.getRowHeight() > 0) {
				// Only a positive height is applied; zero or less leaves the row height as it is.
				m_bookModel.setRowHeight(row, formatBuilder.getRowHeight());						
			}
			
			// set value format
			int col = m_col1;
			for (Iterator it = rowInfo.iterator(); it.hasNext();col++) {
				CellInfo cellInfo = (CellInfo)it.next();
								
				setValueFormat(row, col, cellInfo, formats);
				
				// Footer rows and detail header or footer rows are written only in columns where
				// the model has a detail cell; every other row is written in all its columns.
				boolean hasContent = 
					!rowInfo.getRowType().isFooter() && 
					!rowInfo.getRowType().isDetailHeaderFooter();
	
				if (hasContent || model.hasDetailForCol(col)) {
					
					if (!cellInfo.isNoFormat()) {
						xmlFmt.buildCellFormat(formatBuilder, cellInfo.getAttributes());
						formatBuilder.getCellFormat().setCellFormats(m_sheet, row, col, row, col);
						
						// The column only grows: a cell narrower than the current width leaves it
						// unchanged.
						if (formatBuilder.getCellWidth() > m_sheet.getColWidth(col)) {
							m_sheet.setColWidth(col, col, formatBuilder.getCellWidth(), false);
						}
					}
					
					if (cellInfo.isField()) {
						// In a footer a field cell becomes a subtotal formula, and only when that
						// field is a subtotal column; in any other row it becomes a field
						// reference.
						if (rowInfo.getRowType().isFooter()) {					
							outputSummary(getCommandBuilder(), row, col, cellInfo.getField(), rowInfo);
						} else {
							m_sheet.setEntry( row, col, getCommandBuilder().createField(cellInfo.getField()) );
						}
					} else if (StringHelpers.isNotNullOrEmpty(cellInfo.getContent())) {
						m_sheet.setText(row, col, cellInfo.getContent());
					}
				}
			}
			row++;
		}
	}

	/**
	 * Only fields whose query type is one of the three codes below get a value format, picked from
	 * the book's format list; any other type, including an unknown field, leaves the cell
	 * untouched.
	 */
	private void setValueFormat(int row, int col, CellInfo cellInfo, String[] formats) throws F1Exception {
		int type = getType(cellInfo.getField());
		if (type != 16384 && type != 32768 && type != 49152) {
			return;
		}
		
		CellFormat cellFormat = m_sheet.getCellFormat(row, col, row, col);
		switch (type) {
			case 16384:
				cellFormat.setValueFormat(formats[14]);
				break;
			case 32768:
				cellFormat.setValueFormat( formats[m_group.getExtendedLocaleInfo().getPreferredTimeFormatIndex(true)] );
				break;
			case 49152:
				cellFormat.setValueFormat(formats[22]);
				break;
		}
		
		cellFormat.setCellFormats(m_sheet, row, col, row, col);
	}
	
	private int getType(String field) {
		int index = -1;
		if (m_listingRangeDef.getQueryMetaData() != null) {
			index = m_listingRangeDef.getQueryMetaData().findFieldName(field);
		}
		// Integer.MIN_VALUE stands for missing metadata or an unknown field; it matches none of
		// the codes setValueFormat handles.
		return index == -1 ? Integer.MIN_VALUE : m_listingRangeDef.getQueryMetaData().getFieldType(index);
	}
	
	/**
	 * Builds a footer's dotted subtotal scope from m_sectionPath: every name from the outermost
	 * section down to the one matching sectionName (ignoring case), then at least one inner name,
	 * continuing while the appended section is a detail header or footer. E.g. path A, G, DH, D
	 * with name G gives A.G.DH.D; if nothing matches, all names are joined.
	 */
	private String getPath(String sectionName) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < m_sectionPath.length; i++) {
			if (buf.length() > 0) {
				buf.append('.');
			}
			
			if (sectionName.equalsIgnoreCase(m_sectionPath[i].getName())) {
				
				// append field's section name
				buf.append(sectionName);
				
				// append sub sections so that the detail is in-scope
				RowInfo sub = null;
				int idx = i;
				do {
					idx++;
					if (idx < m_sectionPath.length) {
						sub = m_sectionPath[idx];
						buf.append('.').append(sub.getName());
					}
				} while (sub.getRowType().isDetailHeaderFooter());
				break;
			} else {
				buf.append(m_sectionPath[i].getName());
			}
		}
		
		return buf.toString();
	}

	private void outputSummary(MatrixCommandBuilder builder, int row, int col, String field, RowInfo rowInfo) throws F1Exception {
				
		ListingRangeDef.Subtotal subtotal = getSubtotal(field);

		if (subtotal != null) {
			
			// set the format before the entry
			if (StringHelpers.isNotNullOrEmpty( subtotal.getFormat() )) {
				CellFormat cellFormat = m_sheet.getCellFormat(row, col, row, col);
				cellFormat.number().setCustomFormatLocal(subtotal.getFormat());
				cellFormat.setCellFormats(m_sheet, row, col, row, col);				
			} 
			
			// The scope is found by looking up the footer row's own name in the section path.
			String formula = builder.createSubtotal( getPath(rowInfo.getName()), subtotal.getFunction() );
			m_sheet.setEntry(row, col, formula );
		}
	}
	
	private boolean isSubtotalDetail() {
		return m_listingRangeDef.isDetailSubtotals();
	}

	/**
	 * First subtotal whose column equals the field, ignoring case; null when none, and
	 * outputSummary then writes nothing.
	 */
	private ListingRangeDef.Subtotal getSubtotal(String field) {
		ListingRangeDef.Subtotal subtotals[] = getSubtotals();
		for (int i = 0; i < subtotals.length; i++) {
			if (field.equalsIgnoreCase( subtotals[i].getColumn() )) {
				return subtotals[i];
			}
		}
		return null;
	}
	
	/**
	 * First sort on the given field, ignoring case, or null when none.
	 */
	private MatrixCommandBuilder.SortDef getSortDef(String group) {
		MatrixCommandBuilder.SortDef[] sorts = m_listingRangeDef.getSorts();
		
		for (int i = 0; i < sorts.length; i++) {
			if (group.equalsIgnoreCase( sorts[i].getField() )) {
				return sorts[i];
			}
		}
		return null;
	}
	
	public ListingRangeDef.Subtotal[] getSubtotals() {
		return m_listingRangeDef.getSubtotalColumns();
	}
	
	/**
	 * List of the group fields, in the order of the sorts.
	 */
	public String[] getGroupFields() {
		// Only sorts flagged as groups count, so a field's index here is the group level
		// makeSection uses to look it up.
		if (m_groupFields == null) {
			List list = new ArrayList();
			MatrixCommandBuilder.SortDef[] sorts = m_listingRangeDef.getSorts();
			for (int i = 0; i < sorts.length; i++) {
				if (sorts[i].isGroup()) {
					list.add(sorts[i].getField());
				}
			}
			m_groupFields = (String[])list.toArray( new String[list.size()] );
		}
		return m_groupFields;
	}

	/**
	 * Group sorts are left out when the model has group rows, because group sections get their own
	 * sort in makeSection; unsorted entries are dropped in every case.
	 */
	private MatrixCommandBuilder.SortDef[] getDetailSorts(RangeModel model) {
		List list = new ArrayList();
		
		MatrixCommandBuilder.SortDef[] sorts = m_listingRangeDef.getSorts();
		for (int i = 0; i < sorts.length; i++) {
			if (sorts[i].isGroup() && model.hasGroupRows()) {
				// group sorts are skipped when there are group rows
			} else {
				if (sorts[i].getSort() != MatrixCommandBuilder.Sort.UNSORTED) {
					list.add(sorts[i]);
				}
			}
		}
		
		return (MatrixCommandBuilder.SortDef[])list.toArray( new MatrixCommandBuilder.SortDef[list.size()] );
	}
	
	/**
	 * List of all fields that make up the listing report
	 */
	private String[] getAllFields() {
		// Group fields come first, then detail fields, duplicates kept; computed once and cached.
		if (m_allFields == null) {
			List list = new ArrayList();
			
			String[] groupFields = getGroupFields();
			for (int i = 0; i < groupFields.length; i++) {
				list.add(groupFields[i]);
			}
			
			String detailFields[] = m_listingRangeDef.getDetailFields();
			for (int i = 0; i < detailFields.length; i++) {
				list.add(detailFields[i]);
			}
			
			m_allFields = (String[])list.toArray(new String[list.size()]);
		}
		return m_allFields;
	}
	
	/**
	 * Helper class used to generate sections from the values of the rows.
	 */
	private class SectionArray {
		/**
		 * Working sequence of entries: a built section counts as value 0 and each other row
		 * carries its model value. m_detail points at that zero entry, m_start and m_end at the
		 * far ends of the equal-valued runs just before and after it, and m_sectionList collects
		 * the row infos of the created sections.
		 */
		private SectionRow[] m_secrows;
		private int m_start;
		private int m_end;
		private int m_detail;
		private List m_sectionList = new ArrayList();
			
		/**
		 * Converts the model rows into entries, except that the detail row becomes the first child
		 * section under the matrix range's rows. With more than one detail sort the section gets
		 * commands from createDetailGroup; otherwise its filter model is marked as detail and,
		 * with exactly one sort, sorts on that field. Returns the rows section, which becomes the
		 * parent of every later section.
		 */
		private SectionImpl init(RangeModel model) throws Exception {
			m_secrows = new SectionRow[model.getRowCount()];
			
			int idx = 0;
			SectionImpl parent = null;
			for (Iterator it = model.getRowIterator(); it.hasNext();) {
				RowInfo rowInfo = (RowInfo)it.next();
				if (rowInfo.getRowType() == RowType.DETAIL_ROW) {
					
					parent = m_matrixRange.getRows();
					SectionImpl section = parent.createChild(idx, idx, rowInfo.getName());
					m_sectionList.add(0, rowInfo);
					MatrixCommandBuilder.SortDef[] sorts = getDetailSorts(model);
					
					if (sorts.length > 1) {
						section.getAPI().setCommands( getCommandBuilder().createDetailGroup(null, true, sorts) );
					} else {
						FilterAndGroupModel filter = section.getFilterAndGroupModel(m_group.getBasicLocaleInfo());
						filter.setDetailSection(true);
						if (sorts.length > 0) { 
							filter.setSortOnDetail(true);
							filter.setSortField( sorts[0].getField() );
							filter.setSortOrder( sorts[0].getSort() );
						}
						section.setFilterAndGroupModel(filter);
					}
					
					m_secrows[idx++] = new SectionRow(section);
				} else {
					m_secrows[idx++] = new SectionRow(rowInfo);
				}
			}
			
			resetPointers();
			
			return parent;
		}
	
		private int size() {
			return m_secrows.length;
		}
		
		/**
		 * Puts all three pointers on the zero-valued entry, which is the section built so far,
		 * then widens start and end outward.
		 */
		private void resetPointers() {
			for (int i = 0; i < m_secrows.length; i++) {
				// if depth == 0
				if (m_secrows[i].getValue() == 0) {
					m_start = m_end = m_detail = i;
				}
			}
			
			movePointers();
		}
		
		/**
		 * For values 2,2,0,1,1 the detail is at 2, m_start walks to 0 and m_end to 4. m_start ends
		 * at -1 when the detail is first, and m_end at the array length when it is last.
		 */
		private void movePointers() {
			m_start--;
			while (m_start > 0 && m_secrows[m_start].getValue() == m_secrows[m_start-1].getValue()) {
				m_start--;
			}
	
			m_end++;
			while (m_end < m_secrows.length -1 && m_secrows[m_end].getValue() == m_secrows[m_end+1].getValue()) {
				m_end++;
			}
		}
		
		private int getStartValue() {
			// MAX_VALUE when nothing lies on that side, so buildSections then always picks the
			// other side.
			return m_start < 0 ? Integer.MAX_VALUE : m_secrows[m_start].getValue(); 
		}
		
		private int getEndValue() {
			return m_end == m_secrows.length ? Integer.MAX_VALUE : m_secrows[m_end].getValue(); 
		}
			
		private int getStartIndex() {
			// Clamped so makeSection never receives an index outside the array.
			return m_start < 0 ? 0 : m_start;
		}
		
		private int getEndIndex() {
			return m_end == m_secrows.length ? m_secrows.length - 1 : m_end;
		}
		
		private int getDetailIndex() {
			return m_detail;
		}
		
		/**
		 * Replaces entries start..end (inclusive) with one new child section of parent, shrinking
		 * the array by end-start. The name is the first non-section row's name with non-word
		 * characters removed; a duplicate is retried with suffix 1, 2, and so on, and a rejected
		 * name switches to m_defaultSectionName with the next suffix. A group row also makes the
		 * section group and sort on its group field.
		 */
		private void makeSection(SectionImpl parent, int start, int end) 
			throws InvalidNameException, InvalidArgumentException, SelectionException, InvalidDataException, MatrixException {
			
			int index = 0;
			SectionRow newSections[] = new SectionRow[m_secrows.length - (end - start)];
			// copy rows before start index
			for (int i = 0; i < start; i++) {
				newSections[index++] = m_secrows[i];
			}
			
			// build a section name;
			RowInfo template = null;
			for (int i = start; i <= end; i++) {
				if (!m_secrows[i].isSection()) {
					template = m_secrows[i].getRowInfo();
					break;
				}
			}
			
			// E.g. "Group Header 1" becomes "GroupHeader1".
			String name = template.getName().replaceAll("\\W", "");
			int suffix = 0;
			for (;;) {
				SectionImpl child;
				try {
					child = parent.createChild(start, end, suffix > 0 ? name + suffix : name);
				} catch (DuplicateNameException ex) {
					suffix++;
					continue;
				} catch (InvalidNameException ex) {
					name = m_defaultSectionName;
					suffix++;
					continue;
				}
				SectionRow parentRow;
				// Prepended, so the section path ends up ordered from outermost section to the
				// detail.
				m_sectionList.add(0, template);
				
				if (template.getRowType().isGroup()) {
					// The row's group level indexes getGroupFields, whose order follows the sorts.
					String fieldName = getGroupFields()[ template.getGroupLevel() ];
					
					FilterAndGroupModel filter = child.getFilterAndGroupModel(m_group.getBasicLocaleInfo());
					MatrixCommandBuilder.SortDef sorter = getSortDef(fieldName);
					
					filter.setGroupField(fieldName);
					filter.setSortField(sorter.getField());
					filter.setSortOrder(sorter.getSort());
					child.setFilterAndGroupModel(filter);
				}
				parentRow = new SectionRow(child);
				newSections[index++] = parentRow;
				break;
			}
				
			for (int i = end+1; i < m_secrows.length; i++) {
				newSections[index++] = m_secrows[i];
			}
			
			m_secrows = newSections;
		}

		RowInfo[] getSectionPath() {
			return (RowInfo[])m_sectionList.toArray(new RowInfo[m_sectionList.size()]);
		}
	}
	
	private static class SectionRow {
		/**
		 * Exactly one of the two fields is set, depending on which constructor was used.
		 */
		private final SectionImpl m_section;
		private final RowInfo m_rowInfo;
		
		private SectionRow(SectionImpl section) {
			m_section = section;
			m_rowInfo = null;
		}
		
		private SectionRow(RowInfo rowInfo) {
			m_section = null;
			m_rowInfo = rowInfo;
		}
		
		private boolean isSection() {
			return m_section != null;
		}
		
		private RowInfo getRowInfo() {
			return m_rowInfo;
		}
		
		private int getValue() {
			// Sections count as 0, which is how resetPointers finds the section built so far.
			return m_rowInfo != null ? m_rowInfo.getRowValue() : 0;
		}
		
		public String toString() {
			return "-> " + getValue();
		}
	}
	
	class Generator implements DataRangeGenerator.Generate {
		
		/**
		 * Target of every row and cell callback; buildModel sets it before the layout runs.
		 */
		private RangeModel m_rangeModel;
		
		void setRangeModel(RangeModel rangeModel) {
			m_rangeModel = rangeModel;
		}
		
		/**
		 * Display names, field names and plain names all return the same arrays: the definition's
		 * detail fields here, getAllFields and getGroupFields below.
		 */
		public String[] getDisplayNamesOfDetailFields() {
			return m_listingRangeDef.getDetailFields();
		}
	
		public String[] getFieldNamesOfDetailFields() {
			return m_listingRangeDef.getDetailFields();
		}
	
		public String[] getNamesOfDetailFields() {
			return m_listingRangeDef.getDetailFields();
		}
	
		public String[] getDisplayNamesOfFields() {
			return getAllFields();
		}
	
		public String[] getFieldNamesOfFields() {
			return getAllFields();
		}
	
		public String[] getNamesOfFields() {
			return getAllFields();
		}
	
		public String[] getDisplayNamesOfGroups() {
			return getGroupFields();
		}
	
		public String[] getFieldNamesOfGroups() {
			return getGroupFields();
		}
	
		public String[] getNamesOfGroups() {
			return getGroupFields();
		}
	
		public void startRangeHeaderRow() {
			m_rangeModel.openRow(RowType.RANGE_HEADER);
		}
	
		public void startGroupHeaderRow(int level) {
			m_rangeModel.openRow(RowType.GROUP_HEADER, level);
		}
	
		public void startDetailHeaderRow() {
			m_rangeModel.openRow(RowType.DETAIL_HEADER);
		}
	
		public void startRangeFooterRow() {
			m_rangeModel.openRow(RowType.RANGE_FOOTER);
		}
	
		public void startGroupFooterRow(int level) {
			m_rangeModel.openRow(RowType.GROUP_FOOTER, level);
		}
	
		public void startDetailFooterRow() {
			m_rangeModel.openRow(RowType.DETAIL_FOOTER);
		}
	
		public void startDetailRow() {
			m_rangeModel.openRow(RowType.DETAIL_ROW);
		}
	
		public void endRow() {
			m_rangeModel.closeRow();
		}
	
		public void startCell() {
			// Cell calls act on the model's current row info.
			m_rangeModel.getRowInfo().openCell();
		}
	
		public void startCellNoFormat() {
			m_rangeModel.getRowInfo().openCell(true);
		}
	
		public void endCell() {
			m_rangeModel.getRowInfo().closeCell();
		}
	
		public void addCellAttribute(String name, String value) {
			// A failing attribute trips an assertion when assertions are enabled; otherwise its
			// stack trace is printed and generation goes on without it.
			try {
				m_rangeModel.getRowInfo().getCell().addAttribute(name, value);
			} catch (F1Exception ex) {
				assert false : "The UI should not allow a layout or style that will error on generation of the listing report.";
				ex.printStackTrace();
			}
		}
	
		public void addCellAttributes(String attributes[][]) {
			try {
				m_rangeModel.getRowInfo().getCell().addAttributes(attributes);
			} catch (F1Exception ex) {
				assert false : "The UI should not allow a layout or style that will error on generation of the listing report.";
				ex.printStackTrace();
			}
		}
	
		public void addRowAttribute(String name, String value) {
			try {
				m_rangeModel.getRowInfo().addAttribute(name, value);
			} catch (F1Exception ex) {
				assert false : "The UI should not allow a layout or style that will error on generation of the listing report.";
				ex.printStackTrace();
			}
		}
	
		public void addRowAttributes(String attributes[][]) {
			try {
				m_rangeModel.getRowInfo().addAttributes(attributes);
			} catch (F1Exception ex) {
				assert false : "The UI should not allow a layout or style that will error on generation of the listing report.";
				ex.printStackTrace();
			}
		}
	
		public void appendCellText(String text) {
			// Null or empty text is ignored, as are null or empty fields below; the summary
			// methods set the field without this check.
			if (StringHelpers.isNotNullOrEmpty(text)) {
				m_rangeModel.getRowInfo().getCell().appendText(text);
			}
		}
	
		public void appendCellField(String field) {
			if (StringHelpers.isNotNullOrEmpty(field)) {
				m_rangeModel.getRowInfo().getCell().setField(field);
			}
		}
	
		public void appendRangeSummary(String field) {
			// Footer cells carrying a field are turned into subtotal formulas by populate.
			m_rangeModel.getRowInfo().getCell().setField(field);
		}
	
		public void appendSummary(String field) {
			m_rangeModel.getRowInfo().getCell().setField(field);
		}
	
		public boolean hasSummaryFields() {
			return m_rangeModel.hasSummaryFields();
		}
	
		public boolean isSummaryDetail() {
			// Follows the definition's detail subtotal flag.
			return isSubtotalDetail();
		}
	}
	
}
