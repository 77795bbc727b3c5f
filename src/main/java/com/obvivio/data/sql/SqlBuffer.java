package com.obvivio.data.sql;

import com.obvivio.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SqlBuffer {

	protected final StringBuffer m_buf;
	protected final Collection m_fieldNameStrings; // (String)
	protected SqlName m_schema;

	public SqlBuffer(Iterator fieldNames, StringBuffer buf) {
		// The field-name iterator is used up here. The names are copied into a list.
		m_fieldNameStrings = Collections.addAll(new ArrayList(), fieldNames);
		// A null buffer is replaced by a new one, so m_buf is never null.
		m_buf = buf == null ? new StringBuffer() : buf;
	}
	
	public void setSchema(SqlName schema) {
		m_schema = schema;
	}

	/**
	 * @return a Collection of field name strings, 
	 * which are not qualified by any context.
	 * The Collection does not indicate whether any of these is the local key.
	 */
	public Collection getFieldNameStrings() {
		return m_fieldNameStrings;
	}

	/**
	 * Appends a newline and the given line to the shared buffer before returning its full text, so
	 * each call grows the buffer.
	 */
	public String get(String sInitialLine) {
		return getStringBuffer(sInitialLine).toString();
	}
	
	public StringBuffer getStringBuffer() {
		return m_buf;
	}
	
	/**
	 * Appends the fully formatted text of the fragment data structure 
	 * to the SqlBuffer's internal StringBuffer.
	 */
	public StringBuffer appendAll(final Fragment fragment) {
		// The fragment writes into the buffer that owns it, which is this one only if it was
		// created from this SqlBuffer.
		fragment.appendAll();
		return m_buf;
	}

	/**
	 * Fragments are data structures for storing multiple pieces
	 * of SQL text.
	 * The text can be retrieved by appending the fragment to 
	 * the SQL buffer's internal StringBuffer.  
	 */
	public abstract class Fragment {
		final List m_fragments = new ArrayList();
		/**
		 * extensions of this class implement this method
		 * in order to append textual output of various types
		 * to the SqlBuffer's internal StringBuffer.
		 */
		public abstract void append();
		
		/** 
		 * uses the append() method of this fragment and
		 * of all child fragments to append to the 
		 * SqlBuffer's internal StringBuffer the full
		 * text content of this fragment object. 
		 */
		public void appendAll() {
			// The parent's own text comes before its children, in the order they were added, depth
			// first.
			append();
			// for each subfragment, call this method on that subfragment
			for (Iterator iter = m_fragments.iterator(); iter.hasNext();) {
				Fragment fragment = (Fragment)iter.next();
				fragment.appendAll();
			}
		}
		
		public void addAll(Iterator fragments) {
			Collections.addAll(m_fragments, fragments);
		}

		public Fragment add(Fragment fragment) {
			// Null children are ignored, and the fragment is returned so adds can be chained.
			if (fragment != null)
				m_fragments.add(fragment);
			return this;
		}
		
		public void clear() {
			m_fragments.clear();
		}
		
		public Fragment remove(int index) {
			return (Fragment)m_fragments.remove(index);
		}

		public Fragment removeFirst() {
			// Unlike removeLast, this throws IndexOutOfBoundsException when there are no child
			// fragments.
			return remove(0);
		}

		public Fragment removeLast() {
			final int size = m_fragments.size();
			return size > 0 ? remove(size-1) : null;
		}

	}
	
	public Fragment fragment(final char ch) {
		return new Fragment() {public void append() {SqlBuffer.this.append(ch);}}; 
	}
	
	public class ObjectFragment extends Fragment {
		final Object m_object;
		public ObjectFragment(Object object) {
			m_object=object;
		}

		public void append() {
			m_buf.append(m_object.toString());
		}
	}
	
	public class LineFragment extends Fragment {
		private int m_tabs;

		public LineFragment(int tabs) {
			this.m_tabs = tabs;
		}

		public void append() {
			line(m_tabs);
		}
	}
	
	public Fragment lineFragment() {
		return new LineFragment(0);
	}
	
	public Fragment lineFragment(int tabs) {
		return new LineFragment(tabs);
	}
	
	public class StringFragment extends ObjectFragment {
		public StringFragment(String string) {
			super(string);
		}
	}

	/**
	 * The string is added as a child of the given fragment. No new parent fragment is created.
	 */
	public Fragment addFragment(Fragment subFragment, String str) {
		final Fragment fragment = subFragment;
		fragment.add(new StringFragment(str));
		return fragment;
	}

	public Fragment stringFragment(String str) {
		return new StringFragment(str);
	}
	
	/**
	 * Fragment for a list of fields, fully qualified by a given table qualifier
	 */
	public class FieldListFragment extends Fragment {
		final SqlName m_qualifier;
		final Collection m_fieldSqlNames;
		
		public FieldListFragment(SqlName qualifier, Iterator fields) {
			m_qualifier = qualifier;
			m_fieldSqlNames = Collections.addAll(new ArrayList(), fields);
		}
		
		public void append() {
			m_buf.append(SqlName.asQualifiedCsvIdentifiers(m_qualifier, 
					m_fieldSqlNames.iterator()));
		}
	}

	public class SelectFragment extends Fragment {
		final SqlName m_tableName;
		final FieldListFragment m_fields;
		
		public SelectFragment(SqlName tableName, FieldListFragment fields) {
			m_tableName = tableName;
			m_fields = fields;
		}
		
		public void append() {
			// The output is "\n\tSELECT <fields>\n\t FROM <schema-qualified table>\n".
			line(1);
			SqlBuffer.this.append("SELECT ");
			// Only the field list's own text is written here with append(), so children added to
			// it are not output.
			m_fields.append();
			line(1);
			SqlBuffer.this.append(" FROM ");
			appendTable(m_tableName);
			line();
		}
	}

	
	public StringBuffer getStringBuffer(String sLine) {
		line();
		append(sLine);
		return m_buf;
	}
	
	public void append(SqlName sqlName) {
		append(sqlName.getIdentifier());
	}

	public void append(String string) {
		m_buf.append(string);
	}

	public void append(char ch) {
		m_buf.append(ch);
	}

	public void line() {
		line(0);
	}

	public void line(int nTabs) {
		append('\n');
		tabs(nTabs);
	}

	public void tab() {
		append('\t');
	}

	public void tabs(int tabs) {
		// Zero or negative counts add no tabs.
		while (tabs-- > 0)
			tab();
	}

	public void appendTable(String table) {
		appendTable(new SqlName(table));
	}
	
	public void appendTable(SqlName table) {
		append(getSchemaQualifiedTable(table));
	}
	
	/**
	 * Three tables give "t1, t2, t3 ", ending with the trailing space from the two-table form.
	 */
	public void appendTables(SqlName t1, SqlName t2, SqlName t3) {
		appendTable(t1);
		append(", ");
		appendTables(t2, t3);
	}

	public void appendTables(SqlName t1, SqlName t2) {
		appendTable(t1);
		append(", ");
		appendTable(t2);
		append(' ');
	}

	public void appendColumn(SqlName table, SqlName column) {
		append(getSchemaQualifiedTable(table).qualify(column));
	}

	private SqlName getSchemaQualifiedTable(SqlName table) {
		return SqlName.qualify(m_schema, table);
	}

	@Override
	public String toString() {
		return m_buf.toString();
	}

}
