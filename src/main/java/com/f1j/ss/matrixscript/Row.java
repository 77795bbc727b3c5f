package com.f1j.ss.matrixscript;

import com.f1j.data.query.FieldValue;
import com.f1j.util.F1Exception;

import java.util.ArrayList;

public class Row {
    /**
     * Creates a new row based on the data in a record.
     *
     * @param rs The result set that the row belongs to.
     * @param frow The record that the row will get its data from.
     * @throws MatrixScriptException Thrown if data is retrieved from an
     *             unknown database type.
     * @throws F1Exception Thrown if an error occurs when accessing the
     *             external database
     */
    Row(ResultSet rs, com.f1j.data.query.Row frow)
    throws MatrixScriptException, F1Exception {

        m_resultSet = rs;
        // The row number is the result set's row count at the moment this row is built, so it
        // depends on how many rows the set already holds.
        m_rowNum = rs.getRowCount();
        // The capacity leaves room for up to three fields appended later through addField, beyond
        // the query columns.
        m_fields = new ArrayList(rs.getQueryColumnCount() + 3);

        retrieveFieldValues(frow);
    }

    /**
     * retrieveFieldValues
     *
     * Retrieves the record's field values and stores them in this row.
     *
     * @param frow The record to initialize the row with
     */
    private void retrieveFieldValues(com.f1j.data.query.Row frow)
    throws MatrixScriptException, F1Exception {

        ArrayList fields = m_resultSet.getColumnMetaData();
        int nfields = fields.size();

        // Field i of the record is read against column metadata entry i, so both must list the
        // columns in the same order.
        for (int i = 0; i < nfields; ++i) {
            Token meta = (Token) fields.get(i);
            Token value = null;

            FieldValue fv = frow.getFieldValue(i);

            // A null field becomes a placeholder of the column's type (empty text, 0 or false)
            // flagged as null, so callers can tell it apart from a real value.
            if (fv.isNull()) {

                if (meta.isType(Token.TEXT)) {
                    value = new Token("");
                } else if (meta.isType(Token.NUMBER)) {
                    value = new Token(0);
                } else if (meta.isType(Token.BOOLEAN)) {
                    value = new Token(false);
                } else {
                    throw new MatrixScriptException(1073741927,
                        meta.getTypeAsString());
                }
                value.setNull(true);

            } else if (meta.isType(Token.TEXT)) {
                value = new Token(fv.getString());
            } else if (meta.isType(Token.BOOLEAN)) {
                value = new Token(fv.getBoolean());
            } else if (meta.isType(Token.NUMBER)) {
                if (fv.isDate()) {
                    // Dates in number columns become spreadsheet serial numbers computed with the
                    // result set's group. Other numbers are read as doubles.
                    value = new Token(fv.getExcelDate(m_resultSet.getGroup()));
                } else {
                    value = new Token(fv.getDouble());
                }
            } else {
                throw new MatrixScriptException(1073741927,
                    meta.getTypeAsString());
            }

            m_fields.add(value);
        }
    }

    /**
     * addField
     *
     * Adds a new field to this row
     *
     * @param field The field to add
     */
    public void addField(Token field) {
        m_fields.add(field);
    }

    /**
     * getRowNumber
     *
     * Returns the row number of this row.
     *
     * @return int
     */
    public int getRowNumber() {
        return (m_rowNum);
    }

    /**
     * get
     *
     * Returns the column with the index.
     *
     * @return Token
     */
    public Token get(int col)
        throws MatrixScriptException {

        if ((col < 0) || (col >= m_fields.size())) {
            throw new MatrixScriptException(1073741926);
        }
        return ((Token) m_fields.get(col));
    }

    /**
     * Equality is identity and the hash is the row number, so two distinct rows with the same
     * number share a bucket but never compare equal.
     */
    public int hashCode() {
        return m_rowNum;
    }

    public boolean equals(Object obj) {
        return (this == obj);
    }

    private final ResultSet m_resultSet; // The result set that this row belongs to
    private final int m_rowNum; // The row number of this row
    private final ArrayList m_fields; // The data columns for this row
}
