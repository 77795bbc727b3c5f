/*
 * Declares the operations of a report parameter: name, display and flags, typed default and
 * current values, struct members and table rows, display values, selection lists, query
 * associations and serialization. The nested types support it. EType maps parameter types to and
 * from short codes, query codes (short code plus 16384), java.sql.Types codes, DataType values and
 * Query-by-Example codes, and reads and writes itself as a short. EControlType does the same for
 * the control that shows a parameter. Value validates a string by setting it on a throwaway
 * parameter while holding the book's lock, and ValueDisplayText pairs a raw value with its display
 * text.
 */
package com.f1j.ss.report;

import com.obvivio.util.DataType;
import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.obvivio.util.NameValuePair;
import com.obvivio.util.NativeDataType;
import com.obvivio.util.Reader;
import com.obvivio.util.Writer;
import com.f1j.data.query.DataQuery;
import com.f1j.ss.BookImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface ReportParameter {

	public void addStructParameter(ReportParameter parameter)
			throws com.f1j.util.F1Exception;

	public void addTableValues(String[] aValue) throws com.f1j.util.F1Exception;

	public void addTableValuesLocal(String[] aValue)
			throws com.f1j.util.F1Exception;

	public void addTableValuesEx(String[] aValue) throws com.f1j.util.F1Exception;

	public void addTableValuesLocalEx(String[] aValue)
			throws com.f1j.util.F1Exception;

	public void clearDefaultValue() throws com.f1j.util.F1Exception;

	public void clearDefinedName();

	public void clearStruct() throws com.f1j.util.F1Exception;

	public void clearTableValues() throws com.f1j.util.F1Exception;

	public void clearValue() throws com.f1j.util.F1Exception;

	public EControlType getControlType();

	public Date getDate() throws F1Exception;

	public String getDefaultValue();

	public String getDefaultValueLocal();

	public java.lang.String getDefaultValueEx();

	public java.lang.String getDefaultValueLocalEx();

	public double getDefaultValueNumber() throws F1Exception;

	public java.lang.String getDefinedName();

	public java.lang.String getDescription();

	public java.lang.String getDisplayName();

	public java.lang.String getFormattedDefaultValue();

	public java.lang.String getFormattedDefaultValueLocal();

	public java.lang.String getFormattedTableValue(int row, int column);

	public java.lang.String getFormattedTableValueLocal(int row, int column);

	public java.lang.String getFormattedValue();

	/**
	 * Value.validate returns this string as its result once the throwaway parameter holds a value.
	 */
	public java.lang.String getFormattedValueLocal();

	public List<NameValuePair> getODAListItems();

	public java.util.Iterator getMemberParameters();

	public java.lang.String getName();

	public int getStructCount();

	public ReportParameter getStructParameter(int index);

	public ReportParameter getStructParameter(String name);

	public int getTableRowCount();

	public int getTableColumnCount();

	public ReportParameter getTableParameter(int column);

	public ReportParameter getTableParameter(String columnToFind);

	public java.lang.String getTableValue(int row, int column);

	public java.lang.String getTableValueLocal(int row, int column);

	public java.lang.String getTableValueEx(int row, int column);

	public java.lang.String getTableValueLocalEx(int row, int column);

	public double getTableValueNumber(int row, int column) throws F1Exception;

	public Date getTableValueDate(int row, int col) throws F1Exception;

	public Date getTableValueTime(int row, int col) throws F1Exception;

	public java.util.Date getTableValueTimeStamp(int row, int column)
			throws F1Exception;

	public Date getTime() throws F1Exception;

	public java.util.Date getTimeStamp() throws F1Exception;

	/**
	 * Returns an EType constant, which callers can compare by identity because EType builds no
	 * instances beyond its own constants.
	 */
	public EType getType();

	public NativeDataType getNativeDataType(DataQuery usingQuery);

	public java.lang.String getValue();

	public java.lang.String getValueLocal();

	public java.lang.String getValueEx();

	public java.lang.String getValueLocalEx();

	public double getValueNumber() throws F1Exception;

	public boolean hasDefinedName();

	public boolean isDefaultValueSet();

	public boolean isDefinedName();

	public boolean isDefinedNameHidden() throws IllegalStateException;

	public boolean isHidden();

	public boolean isInputOutput();

	public boolean isOutput();

	public boolean isODA();

	public boolean isPassword();

	public boolean getIsQbe();

	public boolean isRequired();

	public boolean isStripped();

	public boolean isSystem();

	public boolean isValueSet();

	public boolean isView();

	public void setControlType(EControlType type) throws com.f1j.util.F1Exception;

	public void setDefaultValue(String value) throws com.f1j.util.F1Exception;

	public void setDefaultValueLocal(String value)
			throws com.f1j.util.F1Exception;

	public void setDefaultValueEx(String value) throws com.f1j.util.F1Exception;

	public void setDefaultValueLocalEx(String value)
			throws com.f1j.util.F1Exception;

	public void setDefinedName(boolean definedName) throws F1Exception;

	public void setDefinedName(String componentName) throws F1Exception;

	public void setDefinedNameHidden(boolean state) throws IllegalStateException;

	public void setDefinition(ParameterDefinition pDef)
			throws com.f1j.util.F1Exception;

	public void setDescription(String descrip) throws com.f1j.util.F1Exception;

	public void setDisplayName(String disName) throws com.f1j.util.F1Exception;

	public void setHidden(boolean hidden) throws com.f1j.util.F1Exception;

	public void setInputOutput(boolean io) throws F1Exception;

	public void setOutput(boolean value) throws F1Exception;

	public void setParameterValues(String aDefaultValue, EType type,
			boolean prompt, boolean secure) throws com.f1j.util.F1Exception;

	public void setODA(boolean oda) throws F1Exception;

	public void setPassword(boolean secure) throws F1Exception;

	public void setIsQbe(boolean isQbe);

	public void setRequired(boolean required) throws com.f1j.util.F1Exception;

	public void setStripped(boolean stripped);

	public void setStructParameters(ReportParameter[] members)
			throws com.f1j.util.F1Exception;

	public void setTableParameters(ReportParameter[] tableHeaders)
			throws com.f1j.util.F1Exception;

	public void setType(EType theType) throws com.f1j.util.F1Exception;

	/**
	 * Value.validate types its throwaway parameter through this setter, before any value is set.
	 */
	public void setTypeEx(EType theType) throws com.f1j.util.F1Exception;

	public void setValue(String theValue) throws com.f1j.util.F1Exception;

	public void setValueLocal(String theValue) throws com.f1j.util.F1Exception;

	public void setValueEx(String theValue) throws com.f1j.util.F1Exception;

	/**
	 * Value.validate tries this setter first and falls back to setValueEx when it throws.
	 */
	public void setValueLocalEx(String theValue) throws com.f1j.util.F1Exception;

	public void setView(boolean aValue);

	// Display value support
	public boolean allowsDisplayValues();

	public String getDefaultDisplayValue() throws IllegalStateException;

	public void setDefaultDisplayValue(String theValue)
			throws IllegalStateException;

	public String getCurrentDisplayValue() throws IllegalStateException;

	public void setCurrentDisplayValue(String theValue)
			throws IllegalStateException;

	public ReportParameterImpl getImpl();

	public void clearUpdateValueAndType();

	public void delete();

	public void setName(String name) throws F1Exception;

	public void setUpdateValueAndType(String value, EType type) throws F1Exception;

	public void updateValueAndType() throws F1Exception;

	public void updateDefinedName() throws F1Exception;

	public void write(Writer writer) throws Exception;

	public BookImpl getBookImpl();

	public void addQueryAssociation(DataQuery query);

	public boolean removeQueryAssociation(DataQuery query);

	public void updateAssociatedQueryConnectionName(String oldName,
			String newName);

	public void updateAssociatedQueryName(String dataSourceName,
			String oldName, String newName);

	public boolean isAssociatedWithQuery(DataQuery query);

	public void setTypeAndValue(EType type, String value) throws F1Exception;

	public boolean isNameAndTypeChangeable();

	public String getODAValue() throws F1Exception;

	public String getDefaultODAValue() throws F1Exception;

	public ParameterDefinition getParameterDefinition();

	public String getTableODAValue(int row, int column) throws F1Exception;

	public boolean isSystemReportOutputPath();

	public String getEvaluatedValue() throws F1Exception;

	public String getEvaluatedValueLocal() throws F1Exception;

	public boolean isAdHoc();

	public boolean isOdaDynamicValueListEnabled();

	public String getOdaDynamicValueListSQL();

	public String getOdaAdhocQueryColumnName();

	public EType getOdaAdhocQueryColumnType();

	public boolean wantsReturnToServer();

	public boolean usesSelectionList();

	public ValueDisplayText createValueDisplayText(String value,
			String displayText) throws F1Exception;

	public void setUseDynamicSelList(boolean useDynamicSelList);

	public boolean getUseDynamicSelList();

	public void setDynamicSelListDataSet(String dataSet);

	public String getDynamicSelListDataSet();

	public void setDynamicSelListValueCol(String valueColumn);

	public String getDynamicSelListValueCol();

	public void setDynamicSelListDisplayTextCol(String displayTextColumn);

	public String getDynamicSelListDisplayTextCol();

	public void setDynamicSelListLimit(int limit);

	public int getDynamicSelListLimit();

	public Iterator getDynamicSelListIterator() throws Exception;

	public void setSelListSort(boolean sort);

	public boolean getSelListSort();

	public void setStaticSelListValues(List values);

	public Iterator getStaticSelListIterator();

	public boolean getAllowBlankValue();

	public void setAllowBlankValue(boolean allowBlankValue);

	public boolean getAllowNullValue();

	public void setAllowNullValue(boolean allowNullValue);

	public void checkValueNeedsUpdated();

	public void setValue(String theValue, BasicLocaleInfo localeInfo)
			throws F1Exception;

	public String getValue(String theValue, BasicLocaleInfo localeInfo)
			throws F1Exception;

	/******************************************************************************
	 * Class: ValueDisplayText Comments: Class used to contain the raw/display
	 * value pairs used by parameters.
	 ******************************************************************************/

	interface ValueDisplayText {
		public String getValue(); // Get the raw value associated with the
											// display text

		public String getDisplayText(); // Get the display text

		public String getValueLocal(); // Get the raw value in localized
												// format

		public String getFormattedValue();

		public String getFormattedValueLocal();

		public double getNumber(); // Get the raw double value associated
											// with the display text
	}

	/******************************************************************************
	 * Class: EType Comments: Enumerated parameter types.
	 ******************************************************************************/

	public static class EType extends com.f1j.util.F1Enum {

		/**
		 * Private, so the thirteen constants declared at the end of the class are the only
		 * instances, and identity tests such as isString() are enough.
		 */
		private EType(short type) {
			super(type);
		} // end EType Constructor

		/***************************************************************************
		 * Method: getType Comments: Maps a short type code, in its plain or its
		 * query form, to the enumerated type.
		 *************************************************************************/

		static public EType getType(short value) throws com.f1j.util.F1Exception {
			EType rval;
			// Each plain code 1 to 7 and its query form (code + 16384) give the same constant,
			// e.g. 3 and 16387 both give EDouble. -10 has no query form, which matches
			// getQueryShortType. No code yields EDate, ETime, EDecimal, ETable or EStruct, so code
			// 4 always comes back as ETimeStamp.
			switch (value) {
				case 1:
				case 16385:
					rval = EString;
					break;
				case 2:
				case 16386:
					rval = EInteger;
					break;
				case 3:
				case 16387:
					rval = EDouble;
					break;
				case 4:
				case 16388:
					rval = ETimeStamp;
					break;
				case 5:
				case 16389:
					rval = ECurrency;
					break;
				case 6:
				case 16390:
					rval = EFormula;
					break;
				case 7:
				case 16391:
					rval = EBoolean;
					break;
				case -10:
					rval = EOracleCursor;
					break;
				default:
					// Any other code, including 0 and 8, is rejected instead of defaulted;
					// getTypeFromSQLType catches this to fall back to EString.
					throw new com.f1j.util.F1Exception((short) 2);
			}

			return rval;
		} // end getType

		/***************************************************************************
		 * Method: getShortType Comments: Returns the short type code for this
		 * enumerated type. Date and time types share the time stamp code.
		 *************************************************************************/

		public short getShortType() {
			short rval;
			// Several types collapse here: EDate, ETime and ETimeStamp all give 4, EDecimal shares
			// 3 with EDouble, and ETable, EStruct and anything unmatched fall through to 1. So
			// getType(getShortType()) returns ETimeStamp for EDate and EDouble for EDecimal.
			if (this.isString())
				rval = 1;
			else if (this.isDate())
				rval = 4;
			else if (this.isTimeStamp())
				rval = 4;
			else if (this.isTime())
				rval = 4;
			else if (this.isInteger())
				rval = 2;
			else if (this.isDouble() || this.isDecimal())
				rval = 3;
			else if (this.isCurrency())
				rval = 5;
			else if (this.isFormula())
				rval = 6;
			else if (this == EOracleCursor)
				rval = -10;
			else if (this.isBoolean())
				rval = 7;
			else
				rval = 1;
			return rval;
		} // end getShortType

		/**
		 * Adds 16384 for every type except EOracleCursor, e.g. EInteger gives 2 + 16384 = 16386
		 * and ETable gives 1 + 16384 = 16385. The compound += narrows back to short implicitly,
		 * and the largest result, 16391, fits.
		 */
		public short getQueryShortType() {
			short ShortType = this.getShortType();
			if (this != EOracleCursor) // not oracle cursor
				ShortType += 16384;
			return ShortType;
		} // end getQueryShortType

		/**
		 * Return EString for unknown types.
		 * 
		 * @param sqlType
		 *           the java.sql.Types code
		 * @param TypeName
		 *           the database type name, used for java.sql.Types.OTHER
		 * @return the matching parameter type
		 */
		static public EType getTypeFromSQLType(int sqlType, String TypeName) {
			EType etype;
			switch (sqlType) {
				case java.sql.Types.OTHER:
					// Only for OTHER is the type name consulted: an exact, case-sensitive "FLOAT"
					// gives EDouble, "BINARY_INTEGER" gives EInteger, and anything else, null
					// included, gives EString. Calling equals on the literal means a null name
					// causes no exception.
					if ("FLOAT".equals(TypeName))
						etype = EType.EDouble;
					else if ("BINARY_INTEGER".equals(TypeName))
					{
						etype = EType.EInteger;
					} else
					{
						etype = EType.EString;
					}
					break;

				case java.sql.Types.FLOAT:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.REAL:
					etype = EType.EDouble;
					break;

				// NUMERIC and DECIMAL are grouped with the integer codes, so they give EInteger
				// rather than EDecimal.
				case java.sql.Types.INTEGER:
				case java.sql.Types.BIGINT:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.TINYINT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
					etype = EType.EInteger;
					break;

				case java.sql.Types.DATE:
					etype = EType.EDate;
					break;
				case java.sql.Types.TIME:
					etype = EType.ETime;
					break;
				case java.sql.Types.TIMESTAMP:
					etype = EType.ETimeStamp;
					break;

				case java.sql.Types.BIT:
					etype = EType.EBoolean;
					break;

				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				case java.sql.Types.LONGVARCHAR:
					etype = EType.EString;
					break;
				// Oracle Cursor Type
				case -10:
					etype = EType.EOracleCursor;
					break;
				default:
					// java.sql.Types gives 1 to 7 to CHAR, NUMERIC, DECIMAL, INTEGER, SMALLINT,
					// FLOAT and REAL, which are all matched above. So getType succeeds here only
					// for query codes 16385 to 16391, e.g. 16387 gives EDouble, while an unmatched
					// code such as VARBINARY (-3) or BLOB (2004) ends in EString.
					try {
						etype = getType((short) sqlType);
					} catch (F1Exception e) {
						etype = EType.EString;
					}
					break;
			}
			return etype;

		} // getTypeFromSQLType

		public static EType getETypeFromDataType(DataType col_type) {
			// The oracle cursor is tested by identity before any isX query. col_type must not be
			// null, since the next branch calls a method on it. Unlike getTypeFromSQLType, this
			// can return EDecimal, EStruct and ETable, and anything unmatched becomes EString.
			if (col_type == DataType.ORACLE_CUSOR)
				return EOracleCursor;
			else if (col_type.isDouble())
				return EDouble;
			else if (col_type.isInteger())
				return EInteger;
			else if (col_type.isDecimal())
				return EDecimal;
			else if (col_type.isDate())
				return EDate;
			else if (col_type.isTime())
				return ETime;
			else if (col_type.isTimeStamp())
				return ETimeStamp;
			else if (col_type.isBoolean())
				return EBoolean;
			else if (col_type.isStruct())
				return EStruct;
			else if (col_type.isTable())
				return ETable;
			else
				return EString;
		}

		/** Returns the java.sql.Types code for this type. */
		public int getSQLType() {
			// Gives VARCHAR for EString, EFormula, ETable, EStruct and any unmatched type, and
			// ECurrency shares DOUBLE with EDouble. EDecimal keeps DECIMAL even though
			// getShortType groups it with EDouble. EOracleCursor gives -10, the code that
			// getTypeFromSQLType maps back to it.
			if (this.isString())
				return java.sql.Types.VARCHAR;
			else if (this.isDate())
				return java.sql.Types.DATE;
			else if (this.isTimeStamp())
				return java.sql.Types.TIMESTAMP;
			else if (this.isTime())
				return java.sql.Types.TIME;
			else if (this.isInteger())
				return java.sql.Types.INTEGER;
			else if (this.isDouble())
				return java.sql.Types.DOUBLE;
			else if (this.isDecimal())
				return java.sql.Types.DECIMAL;
			else if (this.isCurrency())
				return java.sql.Types.DOUBLE;
			else if (this.isFormula())
				return java.sql.Types.VARCHAR;
			else if (this.isBoolean())
				return java.sql.Types.BOOLEAN;
			else if (this == EOracleCursor)
				return -10;
			else
				return java.sql.Types.VARCHAR;
		}

		/**
		 * This method returns a QBE type from the parameter type. This method
		 * throws an IllegalStateException if the parameter type doesn't have a
		 * corresponding QBE type
		 * 
		 * @return the QBE type
		 */
		public int getQbeType() {
			int qbeType;
			// Switches on getShortType(), so types sharing a short code share a QBE code: EDate,
			// ETime and ETimeStamp (4) give 1, and EDouble and EDecimal (3) give 2. ETable and
			// EStruct fall back to short code 1 and so give 0, like EString.
			switch (this.getShortType()) {
				case 7:
					qbeType = 5;
					break;
				case 5:
					qbeType = 4;
					break;
				case 3:
					qbeType = 2;
					break;
				case 6:
					// Formula and oracle cursor types have no QBE equivalent, so they throw
					// instead of returning a code.
					throw new IllegalStateException(
							"Could not convert formula parameter to Query by Example type");
				case 2:
					qbeType = 3;
					break;
				case -10:
					throw new IllegalStateException(
							"Could not convert oracle cursor parameter to Query by Example type");
				case 1:
					qbeType = 0;
					break;
				case 4:
					qbeType = 1;
					break;
				default:
					throw new IllegalStateException(
							"Could not convert parameter type: " + this.getShortType()
									+ " to Query by Example type");
			}
			return (qbeType);
		}

		public boolean isString() {
			return (this == EString);
		} // end isString

		public boolean isInteger() {
			return (this == EInteger);
		} // end isInteger

		public boolean isDouble() {
			return (this == EDouble);
		} // end isDouble

		public boolean isDecimal() {
			return (this == EDecimal);
		} // end isDecimal

		public boolean isCurrency() {
			return (this == ECurrency);
		} // end isCurrency

		public boolean isFormula() {
			return (this == EFormula);
		} // end isFormula

		public boolean isDate() {
			return (this == EDate);
		} // isDate

		public boolean isTime() {
			return (this == ETime);
		} // isTime

		public boolean isTimeStamp() {
			return (this == ETimeStamp);
		} // isTimeStamp

		public boolean isOracleCursor() {
			return (this == EOracleCursor);
		} // end isOracleCursor()

		public boolean isDateOrTime() {
			return (this.isDate() || this.isTime() || this.isTimeStamp());
		} // end isDateOrTime

		public boolean isTable() {
			return (this == ETable);
		} // end isTable

		public boolean isStruct() {
			return (this == EStruct);
		} // end isStruct

		public boolean isBoolean() {
			return (this == EBoolean);
		} // end isBoolean

		/**
		 * False only for table, struct and boolean types; every other type, date, formula and
		 * oracle cursor included, may carry a value list.
		 */
		public boolean canHaveList() {
			return (!(this.isTable()) && !(this.isStruct()) && !(this.isBoolean()));
		} // end canHaveList

		public void write(Writer writer) throws Exception {
			// Writes getValue(), not getShortType(); read() matches on the same getValue() codes,
			// so a type written here must be read back with read().
			writer.putShort(this.getValue()); // 2 bytes

		} // end write

		static public EType read(Reader reader) throws Exception {
			short value = reader.getShort();
			// Stays null when the short matches no constant's getValue(), so read() returns null
			// for an unknown code rather than throwing, and callers must handle a null type.
			EType rval = null;
			if (value == EString.getValue())
				rval = EString;
			else if (value == EInteger.getValue())
				rval = EInteger;
			else if (value == EDouble.getValue())
				rval = EDouble;
			else if (value == EDate.getValue())
				rval = EDate;
			else if (value == ETime.getValue())
				rval = ETime;
			else if (value == ETimeStamp.getValue())
				rval = ETimeStamp;
			else if (value == ECurrency.getValue())
				rval = ECurrency;
			else if (value == EFormula.getValue())
				rval = EFormula;
			else if (value == ETable.getValue())
				rval = ETable;
			else if (value == EStruct.getValue())
				rval = EStruct;
			else if (value == EDecimal.getValue())
				rval = EDecimal;
			else if (value == EOracleCursor.getValue())
				rval = EOracleCursor;
			else if (value == EBoolean.getValue())
				rval = EBoolean;

			return rval;

		} // end read

		public DataType convertToDataType() {
			// ECurrency, EFormula and EOracleCursor have no branch of their own and fall through
			// to DataType.STRING along with EString.
			if (this.isInteger())
				return DataType.INTEGER;
			else if (this.isDouble())
				return DataType.DOUBLE;
			else if (this.isDecimal())
				return DataType.DECIMAL;
			else if (this.isDate())
				return DataType.DATE;
			else if (this.isTime())
				return DataType.TIME;
			else if (this.isTimeStamp())
				return DataType.TIMESTAMP;
			else if (this.isStruct())
				return DataType.STRUCTURE;
			else if (this.isTable())
				return DataType.TABLE;
			else if (this.isBoolean())
				return DataType.BOOLEAN;
			else
				return DataType.STRING;
		} // end convertToDataType

		public boolean isNumeric() {
			// Counts ECurrency as numeric along with integer, double and decimal; date, boolean
			// and formula types are not numeric.
			return (this.isInteger() || this.isDouble() || this.isDecimal() || this
					.isCurrency());
		} // end isNumeric

		/**
		 * With assertions enabled, describes the type by its constant name and
		 * code.
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			// super.toString() stays the result whenever assertions are disabled, because the
			// assert expression, and with it the reflective lookup, is then never evaluated. The
			// IndirectValue holder lets the anonymous block replace the result, since it cannot
			// assign a local of the enclosing method.
			IndirectValue result = new IndirectValue<>(super.toString());
			assert new Debug.AssertBlock() {

				@Override
				protected void run() {
					// Cleared first, so a failed lookup is detected below instead of silently
					// returning the F1Enum string.
					result.set(null);
					try {
						Field[] fields = EType.class
								.getFields();
						for (int i = 0; i < fields.length; i++) {
							Field field = fields[i];
							int modifiers = field.getModifiers();
							// getFields() also returns inherited public fields, so only a public
							// static final field holding this exact instance counts as a match.
							if (Modifier.isFinal(modifiers)
									&& Modifier.isStatic(modifiers)
									&& Modifier.isPublic(modifiers)
									&& field.get(null) == EType.this) {
								// Drops the leading E and upper-cases the rest, e.g. EDouble gives
								// "Type=DOUBLE Code=" followed by getValue().
								result.set("Type="
										+ field.getName().substring(1)
												.toUpperCase() + " Code="
										+ EType.this.getValue());
								break;
							}
						}
					} catch (java.lang.IllegalAccessException e) {
					}
					// Reached with null when no constant is this instance, or when a field read
					// failed, since the IllegalAccessException above is swallowed.
					if (result.get() == null)
						throw new IllegalStateException();
				}
			}.result();
			return (String) result.get();
		} // toString

		/**
		 * These constructor codes differ from the getShortType() codes; for example EString is
		 * built with 0, but getShortType() returns 1 for it.
		 */
		public static final EType EString = new EType((short) 0);

		public static final EType EInteger = new EType((short) 1);

		public static final EType EDouble = new EType((short) 2);

		public static final EType EDate = new EType((short) 3);

		public static final EType ETime = new EType((short) 4);

		public static final EType ETimeStamp = new EType((short) 5);

		public static final EType ECurrency = new EType((short) 6);

		public static final EType EFormula = new EType((short) 7);

		public static final EType ETable = new EType((short) 8);

		public static final EType EStruct = new EType((short) 9);

		public static final EType EBoolean = new EType((short) 10);

		public static final EType EDecimal = new EType((short) 11);

		/**
		 * -10 is used throughout for this constant: as its constructor code, its short and query
		 * code, and its java.sql code in getSQLType and getTypeFromSQLType.
		 */
		public static final EType EOracleCursor = new EType((short) -10);
	} // end EType class

	/***************************************************************************
	 * Class: Value Comments: Validation of parameter values.
	 *************************************************************************/

	public static class Value {
		/**
		 * Validate a parameter value by setting it on a temporary parameter of
		 * the given type and formatting it. The value is only validated and not
		 * set into any real parameter.
		 * 
		 * @param book
		 *           the report the temporary parameter belongs to
		 * @param type
		 *           the type of the parameter (String, Date, etc.)
		 * @param value
		 *           the parameter value
		 * @param ignoreStopped
		 *           passed on to the temporary parameter
		 * @return the localized formatted value, null if value is null
		 */
		public static String validate(com.f1j.ss.BookImpl book, EType type,
				String value, boolean ignoreStopped, String name,
				String displayName) throws F1Exception {
			// A null value returns before the book lock is taken, so no throwaway parameter is
			// built.
			if (value == null)
				return null;
			// The lock is held while the throwaway parameter is built and used. The finally block
			// releases it on every exit, including when both value setters throw.
			book.getLock();
			try {
				// A new ValidationReportParameter is built on each call with ignoreStopped passed
				// through, and only its ReportParameter view from getAPI() is used.
				ReportParameter value_validateParam = (new ValidationReportParameter(
						book, ignoreStopped)).getAPI();
				value_validateParam.setName(name);
				value_validateParam.setDisplayName(displayName);
				// The type is set before the value, so the value setters below run on a parameter
				// that already has the requested type.
				value_validateParam.setTypeEx(type);
				// fall back to the non-localized form if the localized one is
				// rejected
				try {
					// Any Throwable triggers the retry, not only F1Exception. If setValueEx also
					// fails, its exception propagates to the caller after the lock is released.
					value_validateParam.setValueLocalEx(value);
				} catch (Throwable t) {
					value_validateParam.setValueEx(value);
				}
				// The localized formatted text is returned even when the value was accepted only
				// in its non-localized form.
				return value_validateParam.getFormattedValueLocal();
			}
			finally {
				book.releaseLock();
			}
		}

		/**
		 * Validate a parameter value by formatting it. The value is only
		 * validated and not set into any real parameter.
		 * 
		 * @param book
		 *           the report the temporary parameter belongs to
		 * @param type
		 *           the type of the parameter (String, Date, etc.)
		 * @param value
		 *           the parameter value
		 * @return the localized formatted value, null if value is null
		 */
		public static String validate(com.f1j.ss.BookImpl book, EType type,
				String value, String name, String displayName) throws F1Exception {
			// Delegates with ignoreStopped set to false.
			return (Value.validate(book, type, value, false, name, displayName));
		}
		// end validate
	} // end Value class

	public static class EControlType extends F1Enum {
		/**
		 * Control types used to display a parameter.
		 */
		private EControlType(short value) {
			// Private, so the five constants at the end of the class are the only instances, and
			// the identity tests below are enough.
			super(value);
		} // end EControlType

		public void write(Writer writer) throws Exception {
			// Writes getValue(), and read() below matches on the same codes.
			writer.putShort(this.getValue());
		} // end write

		static public EControlType read(Reader reader)
				throws Exception {
			short value = reader.getShort();
			// Starts at ETextField, so an unrecognized code reads as a text field, whereas
			// EType.read returns null in that case.
			EControlType rval = ETextField;
			if (value == ETextField.getValue())
				rval = ETextField;
			else if (value == EComboBox.getValue())
				rval = EComboBox;
			else if (value == EEditableComboBox.getValue())
				rval = EEditableComboBox;
			else if (value == ERadioButtons.getValue())
				rval = ERadioButtons;
			else if (value == ECheckBox.getValue())
				rval = ECheckBox;
			return rval;
		} // end read()

		public boolean isTextField() {
			return (this == ETextField);
		} // end isTextField

		public boolean isComboBox() {
			return (this == EComboBox);
		} // end isComboBox

		public boolean isEditableComboBox() {
			return (this == EEditableComboBox);
		} // end isEditableComboBox

		public boolean isRadioButtons() {
			return (this == ERadioButtons);
		} // end isRadioButtons

		public boolean isCheckBox() {
			return (this == ECheckBox);
		} // end isCheckBox

		public boolean hasItemList() {
			// Only combo boxes, editable combo boxes and radio buttons carry an item list; text
			// fields and check boxes do not.
			return (this.isComboBox() || this.isEditableComboBox() || this
					.isRadioButtons());
		} // end hasItemList

		public static final EControlType ETextField = new EControlType(
				(short) 0); // default

		public static final EControlType EComboBox = new EControlType(
				(short) 1);

		public static final EControlType EEditableComboBox = new EControlType(
				(short) 2);

		public static final EControlType ERadioButtons = new EControlType(
				(short) 3);

		public static final EControlType ECheckBox = new EControlType(
				(short) 4);
	} // end class EControlType
} // end interface
