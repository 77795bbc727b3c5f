/*
 * Defines a fixed set of data type constants, each holding a java.sql.Types code, and translates
 * between them, SQL type codes, ODA 1.x type names and numeric query parameter codes. Each
 * constant adds itself to two static lookup maps as it is built: one keyed by mapped SQL code, one
 * by lower-cased ODA 1.x name. The static lookup methods read those maps and fall back to STRING
 * when nothing matches. The constructor is private, so the constants are the only instances and
 * the is... predicates compare by identity. getOda1Type maps several constants onto one name, so
 * converting to a name and back does not always return the same constant.
 */
package com.obvivio.util;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * represents a data type
 * host and oda usages of data type values might vary
 * This class encapsulates these definitions and lets
 * applications manage data types with a uniform set of method calls
 */
public class DataType
{
        /**
         * unspecified Sql type specified by data set design
         */
        public static final int NON_SQL_TYPE_RETURN = Integer.MAX_VALUE;

        /**
         * Treat as Normal literal value
         */
        public static final int NON_SQL_TYPE_LITERAL = Integer.MAX_VALUE-1;

        /**
         * Treat as structure
         */
        public static final int NON_SQL_TYPE_STRUCT = Integer.MAX_VALUE-2;

        /**
         * Treat as table
         */
        public static final int NON_SQL_TYPE_TABLE = Integer.MAX_VALUE-3;

        /**
         * Oracle Cursor SQL type needed for oracle specific cursor column
         */
        public static final int ORACLE_CURSOR_SQL_TYPE = -10;

        /**
         * Both maps must be declared above the constants because static initializers run in
         * textual order. A constant created before this line would call put on a null map and fail
         * class initialization. This map is keyed by lower-cased ODA 1.x name, and only constants
         * built with a non-null name appear in it, so FLOAT, CHAR and the other unnamed constants
         * cannot be found by name.
         */
        private static final Map<String,DataType> m_name2enumobj =
                                          new HashMap<String,DataType>();

        /**
         * Keyed by the mapped SQL code; a later registration with the same code would replace an
         * earlier one, and constants given a null mapping are left out.
         */
        private static final Map<Integer,DataType> m_sql2enumobj =
                                          new HashMap<Integer,DataType>();

        /* define the list of supported native data types */
        public static final DataType DOUBLE = new DataType( "Double",
                                 Types.DOUBLE, Types.DOUBLE );

        public static final DataType FLOAT = new DataType( null,
                                 Types.FLOAT, Types.FLOAT );

        public static final DataType REAL = new DataType( null,
                                 Types.REAL, Types.REAL );

        public static final DataType DECIMAL = new DataType( "Decimal",
                                 Types.DECIMAL, Types.DECIMAL );

        public static final DataType INTEGER = new DataType( "Integer",
                                 Types.INTEGER, Types.INTEGER );

        public static final DataType NUMERIC = new DataType( null,
                                 Types.NUMERIC, Types.NUMERIC );

        public static final DataType SMALLINT = new DataType( null,
                                 Types.SMALLINT, Types.SMALLINT );

        public static final DataType BIGINT = new DataType( null,
                                 Types.BIGINT, Types.BIGINT );

        public static final DataType TINYINT = new DataType( null,
                                 Types.TINYINT, Types.TINYINT );

        public static final DataType DATE = new DataType( "Date",
                                 Types.DATE, Types.DATE );

        public static final DataType TIME = new DataType( "Time",
                                 Types.TIME, Types.TIME );

        public static final DataType TIMESTAMP = new DataType( "Timestamp",
                                 Types.TIMESTAMP, Types.TIMESTAMP );

        public static final DataType CHAR = new DataType( null,
                                 Types.CHAR, Types.CHAR );

        public static final DataType STRING = new DataType( "String",
                                 Types.VARCHAR, Types.VARCHAR );

        public static final DataType LONGVARCHAR = new DataType( null,
                                 Types.LONGVARCHAR, Types.LONGVARCHAR );

        public static final DataType BOOLEAN = new DataType( "Boolean",
                                 Types.BOOLEAN, Types.BOOLEAN );

        public static final DataType ORACLE_CUSOR = new DataType( null,
                                 ORACLE_CURSOR_SQL_TYPE, ORACLE_CURSOR_SQL_TYPE );

        /* support some special data types for function/executable stored procedure */
        public static final DataType CURRENCY = new DataType( null,
                                 Types.DOUBLE, null );

        /**
         * Like CURRENCY above, FORMULA reports a real SQL type from getSQLType but passes no
         * mapped code, so a lookup of Types.VARCHAR still yields STRING and a lookup of
         * Types.DOUBLE yields DOUBLE.
         */
        public static final DataType FORMULA = new DataType( null,
                                 Types.VARCHAR, null );

        // structure
        public static final DataType STRUCTURE= new DataType( "Structure",
                                 NON_SQL_TYPE_STRUCT, NON_SQL_TYPE_STRUCT );

        // table
        public static final DataType TABLE= new DataType( "Table",
                                 NON_SQL_TYPE_TABLE, NON_SQL_TYPE_TABLE );

        private final int m_sqlType;  // sql type

        /**
         * Registers this constant in the lookup maps as a side effect of construction; int
         * arguments are autoboxed to the Integer parameter, and only a null mapping skips the
         * SQL-code map.
         */
        private DataType( String oda1type,
                          int sqlType,
                          Integer mappedSqlType )
        {
            m_sqlType = sqlType;
            if ( mappedSqlType != null )
                m_sql2enumobj.put( mappedSqlType, this );

            if ( oda1type != null )
                m_name2enumobj.put( oda1type.toLowerCase(), this );
        }

        // methods to return a flag based on data type class
        public boolean isString()
        {
            return this == CHAR || this == STRING ||
                   this == LONGVARCHAR || this == FORMULA;
        }

        public boolean isInteger()
        {
            return this == INTEGER || this == NUMERIC ||
                   this == SMALLINT || this == BIGINT || this == TINYINT;
        }

        public boolean isDecimal()
        {
            return this == DECIMAL;
        }

        public boolean isBoolean()
        {
            return this == BOOLEAN;
        }

        public boolean isDouble()
        {
            return this == DOUBLE || this == FLOAT || this == REAL;
        }

        public boolean isCurrency()
        {
            return this == CURRENCY;
        }

        public boolean isDate()
        {
            return this == DATE;
        }

        public boolean isTime()
        {
            return this == TIME;
        }

        public boolean isTimeStamp()
        {
            return this == TIMESTAMP;
        }

        public boolean isStruct()
        {
            return this == STRUCTURE;
        }

        public boolean isTable()
        {
            return this == TABLE;
        }

        public int getSQLType()
        {
            return m_sqlType;
        }

        public String getOda1Type()
        {
            // Several constants collapse onto one name: FLOAT and REAL give "Double", and CHAR,
            // LONGVARCHAR, FORMULA, CURRENCY and ORACLE_CUSOR fall through to "String". So
            // FLOAT.getOda1Type() is "Double", and getDataTypeFromOda1Element("Double") then
            // returns DOUBLE, not FLOAT.
            if ( this == INTEGER || this == NUMERIC ||
                 this == SMALLINT || this == BIGINT || this == TINYINT )
                return "Integer";
            else if ( this == DOUBLE || this == FLOAT || this == REAL )
                return "Double";
            else if ( this == DECIMAL )
                return "Decimal";
            else if ( this == DATE )
                return "Date";
            else if ( this == TIME )
                return "Time";
            else if ( this == TIMESTAMP )
                return "Timestamp";
            else if ( this == STRUCTURE )
                return "Structure";
            else if ( this == TABLE )
                return "Table";
            else if ( this == BOOLEAN )
                return "Boolean";
            else
                return "String";
        }

        // static member functions to locate data type from oda 1
        // type string or a sql type value
        public static DataType getDataTypeFromSQLType( int sqlType, String dbTypeName )
        {
            // The int is boxed to an Integer key; a registered code wins and dbTypeName is then
            // ignored, so Types.VARCHAR gives STRING whatever the name.
            DataType type = m_sql2enumobj.get( sqlType );
            if ( type == null )
            {
                // Only unregistered codes reach these case-sensitive name checks; for example an
                // unknown code with name "BINARY_INTEGER" gives INTEGER, while a null or any other
                // name yields STRING.
                if ( "FLOAT".equals(dbTypeName) )
                    type = FLOAT;
                else if ( "BINARY_INTEGER".equals(dbTypeName) )
                    type = INTEGER;
                else
                    type = STRING;
            }

            return type;
        }

        public static DataType getDataTypeFromOda1Element( String oda1Type )
        {
            // Lower-casing lets "double" and "DOUBLE" both find DOUBLE; a null oda1Type throws
            // NullPointerException here.
            DataType type =
                m_name2enumobj.get( oda1Type.toLowerCase() );
            // With assertions enabled an unknown name raises AssertionError; otherwise the next
            // line returns STRING.
            assert( type != null ) : "Unknown Oda 1.x data type";

            return type != null ? type : STRING;
        }

        public static DataType getDataTypeFromQueryParameterType(
                                     int parameterType )
        {
            // Codes 1 and 2 share INTEGER and 16, 32 and 255 share DOUBLE; any code not listed,
            // including zero and negatives, returns STRING.
            switch( parameterType )
            {
            case 1:
            case 2:
                return INTEGER ;

            case 3:
                return BIGINT;

            case 16:
            case 32:
            case 255:
                return DOUBLE ;

            case 256:
                return BOOLEAN;

            case 16384:
                return DATE ;

            case 32768:
                return TIME ;

            case 49152:
                return TIMESTAMP ;

            default:
                return STRING;
            }
        }

}
