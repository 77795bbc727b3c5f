/*
 * Holds one cached column and puts off choosing its storage type until the first non-null value
 * arrives. Until then m_values is a Factory that only counts nulls. The first non-null put swaps
 * in typed Values from EType, primes it with the null count through init and forwards the value,
 * so later calls go straight to the typed store. If only nulls arrive, onEnd or commit swaps in
 * the null type instead. read picks the type from the TYPE entry of a properties file.
 */
package com.f1j.data.query.cache;

import com.obvivio.util.Extent;
import com.f1j.data.query.FieldValue;
import com.f1j.util.Group;
import com.f1j.util.QualifiedName;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

class Field {	
	private static final String kFileNamePrefix = "FIELD-";
	
	private final Group m_group;
	private final QualifiedName m_fileName;
	private Values m_values;
	
	public Field(Group group, QualifiedName fileName) {
		m_group = group;
		m_fileName = fileName;		
		m_values = new Factory(fileName);
	}
	
	static QualifiedName makeUniqueFileName(QualifiedName prefixFileName, int fieldIndex) {
		// For example, field index 3 gives FIELD-3 qualified by the prefix name.
		return QualifiedName.create(kFileNamePrefix + fieldIndex, prefixFileName);
	}
	
	QualifiedName getFileName() {
		return m_fileName;
	}
	
	public FieldValue getValue(int row) {		
		return m_values.get(row);	
	}
	
	public void put(FieldValue fieldValue) {		
		m_values.put(fieldValue);
	}
	
	public Iterator getFieldValues() {
		return m_values.iterator();		
	}
	
	public void onEnd() throws IOException {
		m_values.onEnd();
	}
	
	public void close() throws IOException {
		m_values.close();
	}
	
	void commit() throws IOException {
		m_values.commit();
	}
	
	void read() throws IOException {		
		m_values.read();
	}
	
	int getNumRows() {
		return m_values.getSize();
	}
	
	private class Factory extends Values {
		private int m_nullCount;
		
		private Factory(QualifiedName fileName) {
			super(fileName);
		}
		
		private Values createValues(EType type) {
			return type.createValues(Field.this.m_group, Field.this.m_fileName);
		}
		
		public void put(FieldValue fieldValue) {
			// For example, puts of null, null, then a value leave the count at 2, create Values
			// for that value's type, call init(2) and put the value into it.
			if(fieldValue.isNull()) {
				++m_nullCount;
			} else {
				m_values = createValues(EType.getType(fieldValue));
				m_values.init(m_nullCount);
				m_values.put(fieldValue);
			}
		}
		
		public FieldValue get(int row) {
			// Before any non-null value, only rows 0 to m_nullCount-1 exist, and each yields a
			// null value.
			if(row < 0 || row >= m_nullCount ) {
				throw new IndexOutOfBoundsException();
			} else {				
				return createNullFieldValue();
			}
		}
		
		public Iterator iterator() {
			return new Extent.Iterator() {
				protected int getCount() {
					return m_nullCount;
				}
				
				protected Object getObject(int index) {
					return Factory.this.get(index);
				}				
			};
		}
		
		public Iterator getUniqueElements() {
			throw new UnsupportedOperationException();
		}
		
		public void commit() throws IOException {
			// onEnd replaces m_values with the null type, so the commit goes to that new store.
			onEnd();
			m_values.commit();
		}
		
		public void read() throws IOException {
			InputStream inputStream = new FileInputStream(getPropertiesFileName().getFile());
			
			try {			
				Properties properties = new Properties();
				properties.load(inputStream);
				// TYPE holds the type's integer code; a missing entry makes parseInt throw.
				EType type = EType.getType(Integer.parseInt(properties.getProperty("TYPE")));		
				m_values = createValues(type);	
				m_values.read();	
			} finally {
				// Closed whether loading succeeds or throws.
				inputStream.close();
			}
		}

		public void setMaxOccupancy(int maxOccupancySize) throws IOException {
			throw new UnsupportedOperationException();
		}
		
		public void onEnd() throws IOException {  
			// Field only reaches this while m_values is still the factory, meaning no non-null
			// value has arrived.
			m_values = EType.eNull.createValues(getGroup(), Field.this.m_fileName);
			m_values.init(m_nullCount);			
		}
		public void close() throws IOException {}
				
		public int getSize() {
			return m_nullCount;
		}
	}
	
	/**
	 * setObjects keeps a typed copy of the array reference, so get can return a Field without a
	 * cast.
	 */
	public static class Array extends com.f1j.util.Array {
		private Field[] m_fields;
		
		public Array() {
			super(Field.class);
		}
		
		protected void setObjects(Object[] fields) {
			super.setObjects(fields);
			m_fields = (Field[])fields;
		}
		
		Field get(int field) {
			return m_fields[field];
		}
	}
}
