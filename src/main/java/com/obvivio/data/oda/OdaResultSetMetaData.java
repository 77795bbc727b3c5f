package com.obvivio.data.oda;

/**
 * This interface provides a standard set of information about the underlying result set. This is to be
 * used to determine the number of columns and column datatypes.
 */
public interface OdaResultSetMetaData
{
	/**
	 * @return the number of columns in result set
	 * @throws OdaException column count could not be determined
	 */
	int getColumnCount() throws OdaException;

	/**
	 * This method will return the name of a column that this class represents
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the name of the requested column
	 * @throws OdaException could not return column name
	 */
	String getColumnName(int p_index) throws OdaException;

	/**
	 * This method will return the label of a column that this class represents
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the label of the requested column
	 * @throws OdaException could not return column label
	 */
	String getColumnLabel(int p_index) throws OdaException;

	/**
	 * Return the integer value of the underlying data type
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return one of the values in {@link java.sql.Types}
	 * @throws OdaException type could not be determined
	 */
	int getColumnType(int p_index) throws OdaException;

	/**
	 * Return the textual representation of the data type
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return one of CHAR, VARCHAR, LONGVARCHAR, NUMERIC, DECIMAL, BIT, TINYINT, SMALLINT,
	 * INTEGER, BIGINT, REAL, FLOAT, DOUBLE, BINARY, VARBINARY, LONGVARBINARY, DATE, TIME,
	 * TIMESTAMP.
	 * @throws OdaException type could not be determined
	 */
	String getColumnTypeName(int p_index) throws OdaException;

	/**
	 * Return the length that the column occupies on screen
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the number of characters
	 * @throws OdaException length could not be determined
	 */
	int getColumnDisplayLength(int p_index) throws OdaException;

	/**
	 * Return the number of significant digits for float data and the max field size (precision) for other datatypes.
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the precision
	 * @throws OdaException precision could not be determined
	 */
	int getPrecision(int p_index) throws OdaException;

	/**
	 * Return 0 if the column doesn't have a scale or the scale of the column otherwise
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the scale
	 * @throws OdaException scale could not be determined
	 */
	int getScale(int p_index) throws OdaException;

	/**
	 * Return one of ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown
	 *
	 * @param p_index one based indexing. 1 refers to first column stored in result set
	 * @return the nullability of the column
	 * @throws OdaException nullability could not be determined
	 */
	int isNullable(int p_index) throws OdaException;
}
