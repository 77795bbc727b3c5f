/*
 * Generates the data range editor template for a report range. It selects the builder's second
 * layout and fills the field collection from the query's metadata and the book's value formats. It
 * then passes in the names of the query's grouped fields and builds the result.
 */
package com.f1j.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.QueryMetaData;
import com.f1j.ss.Book;

public class TemplateGenerator {
	private final Book m_book; 
	private final ReportRange m_range; 
	
	public TemplateGenerator(Book book, ReportRange reportRange) {
		m_book = book;
		m_range = reportRange;
	}

	public void generateDataRangeEditorTemplate() throws Exception {
		final DataQuery query = m_range.getQuery();
		final ReportRangeBuilder builder = new ReportRangeBuilder(m_book.getGroup(), m_range);
		assert(builder != null);
		// Index 1 needs at least two layout names; with fewer, an ArrayIndexOutOfBoundsException
		// is thrown.
		builder.getManager().setSelectedLayout(builder.getManager().getLayoutNames()[1]);	
		final QueryMetaData metaData = query.getMetaData(true);
		builder.getFieldCollection().add(metaData, getValueFormats());
		builder.updateCollection(m_range, getGroupedFieldsFromQuery(metaData));
		
		builder.build();
	}

	private String[] getValueFormats() {
		// The book lock is held only while reading the value formats, and finally releases it even
		// if the read throws.
		m_book.getLock();
		try {
			return m_book.getValueFormats(0, 536870912);
		}
		finally {
			m_book.releaseLock();
		}
	}
	
	private String[] getGroupedFieldsFromQuery(QueryMetaData metaData) {
		try {
			// Null metadata gives null. Any exception while reading the group fields is logged
			// through an assert, so only when assertions are on, and also gives null.
			if (metaData == null) return null;
			String[] result = new String[metaData.getGroupCount()];
			for (int i = 0; i < result.length; i++) {
				// Group i is mapped to its field index and then to that field's name, so the names
				// follow group order.
				result[i] = metaData.getFieldName(metaData.getGroupIndex(i));
			}
			return result;
		} catch (Exception eTmp) {
			assert(Debug.logException(eTmp));
			return null;
		}
	}
}
