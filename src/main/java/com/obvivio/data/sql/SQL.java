package com.obvivio.data.sql;

import com.f1j.util.F1Enum;

/* 
 * 
 * SQL
 * 
 * 
 * 
 * 
 * Utility class for SQL type declarations
 * 
 */
public class SQL {

    private static Logger getLogger() {
        // A new Logger is created on every call. None is cached.
        return new Logger();
    }

    private static final SqlName IDENTITY_COLUMN_NAME = new SqlName("$AC_row_id");

    /**
     * A value of 0 counts as null.
     */
    public static boolean isNull(short val) {
	return (val == 0);
    }

    // SQL data type
    public class EDataType extends F1Enum {
	/**
	 * The inner class is not static, so each EDataType belongs to a SQL instance. getSQLString
	 * relies on that for SQL.this.
	 */
	public EDataType(short id) {
	    super(id);
	}

	// Returns true if the data type is the identity data type
	public boolean isIdentity() {
	    return this == eIdentity;
	}

	public String getSQLString() {
	    if (isIdentity()) {
		return SQL.this.getSQLIdentity();
	    } else {
		// With assertions disabled, non-identity types return null.
		assert false : "Unknown SQL Type";
		return null;
	    }
	}

    };

    public final EDataType eIdentity = new EDataType((short) 4);

    // Returns SQL type for column definitions in a CREATE statement
    public String getCreateTableModifier() {
	return "";
    }

    /**
     * returns the SQL type declaration corresponding to the given JDBC type.
     * 
     * @param sqlType
     *            the JDBC type, taken from java.sql.Types
     * @param size
     *            the length of the text type definition
     * @param precision
     *            the precision of numeric types
     * @param scale
     *            the number of digits of floating point numeric values,
     *            reported separate from precision
     * @throws IllegalArgumentException
     *             - if an unrecognized or unsupported SQL type is specified.
     */
    public String getTypeDeclaration(int sqlType, long size, int precision,
	    int scale) {
	String v = null;
	switch (sqlType) {
	case java.sql.Types.BIT:
	case java.sql.Types.BOOLEAN:
	    v = "CHAR(1)";
	    break;
	case java.sql.Types.TINYINT:
	case java.sql.Types.SMALLINT:
	    v = "SMALLINT";
	    break;
	case java.sql.Types.INTEGER:
	    v = "INT";
	    break;
	case java.sql.Types.BIGINT:
	    v = "BIGINT";
	    break;
	case java.sql.Types.CHAR:
	case java.sql.Types.VARCHAR:
	case java.sql.Types.LONGVARCHAR:
	    // Text columns are kept between 1 and 32672 characters. Size 0 gives VARCHAR(32672), and
	    // 40000 is also cut to VARCHAR(32672).
	    if (size < 1) {
		getLogger().info(
			"text column size was 0 characters, defaulting to 32,672 characters.");
		size = 32672;
	    }
	    if (size > 32672) {
		getLogger().info(
			"text column data will be truncated from " + size
				+ " characters to 32,672 characters.");
		size = 32672;
	    }
	    v = "VARCHAR(" + size + ")";
	    break;
	case java.sql.Types.NUMERIC:
	case java.sql.Types.DECIMAL:
	    if (precision < 1)
		throw new IllegalArgumentException("precision (" + precision
			+ ") must be more than zero");
	    if (scale < 0)
		throw new IllegalArgumentException("scale (" + scale
			+ ") must be more than or equal to zero");
	    // Precision is capped at 31 before scale is checked, so scale is compared with the capped
	    // value.
	    if (precision > 31) // maximum precision is 31
	    {
		getLogger().info(
			"DECIMAL column data will be truncated from "
				+ precision + " precision to 31 precision.");
		precision = 31;
	    }
	    // Scale is forced below precision. Precision 40 with scale 35 gives DEC(31,30), and
	    // precision 5 with scale 5 gives DEC(5,4).
	    if (scale >= precision) // scale must stay below precision
	    {
		getLogger().info(
			"DECIMAL column data will be truncated from " + scale
				+ " scale to " + (precision - 1) + " scale.");
		scale = precision - 1;
	    }
	    v = "DEC(" + precision + "," + scale + ")";
	    break;
	case java.sql.Types.DOUBLE:
	    v = "DOUBLE";
	    break;
	case java.sql.Types.REAL:
	    v = "REAL";
	    break;
	case java.sql.Types.FLOAT:
	    // FLOAT maps to REAL for precision 1 to 23 and to DOUBLE for 24 and up.
	    if (precision < 1)
		throw new IllegalArgumentException("precision (" + precision
			+ ") must be more than zero");
	    else if (precision < 24)
		v = "REAL";
	    else
		v = "DOUBLE";
	    break;
	case java.sql.Types.DATE:
	    v = "DATE";
	    break;
	case java.sql.Types.TIME:
	    v = "TIME";
	    break;
	case java.sql.Types.TIMESTAMP:
	    v = "TIMESTAMP";
	    break;
	default:
	    throw new IllegalArgumentException("Unrecognized SQL type: "
		    + sqlType);
	}
	return v;
    }

    // Returns SQL Identity
    public String getSQLIdentity() {
	StringBuffer sb = new StringBuffer();
	sb.append("INT");
	// row number column should never be null
	sb.append(" NOT NULL");
	sb.append(" UNIQUE");
	// Row ids are generated as 0, 1, 2 and so on, and cannot be supplied by inserts.
	sb.append(" GENERATED ALWAYS AS IDENTITY (START WITH 0, INCREMENT BY 1)");
	return sb.toString();
    }

    public SqlName getIdentityColumnName() {
	return IDENTITY_COLUMN_NAME;
    }

}
