package com.obvivio.data.oda;

import com.obvivio.util.DataType;

/**
 * This interface will be implemented by classes that represent an abstraction
 * over the concept of a parameter. Clients should avoid using this interface
 * for anything except the most generic requirements (such as passing data into
 * an OdaStatement.xxx method), since subinterfaces will declare additional
 * methods that provide more specific functionality.
 *
 */
public interface OdaParam
{
	/**
	 * The integer codes 1 to 4 must stay distinct, because getModeFromInt maps a code back to the
	 * first constant that matches.
	 */
	public enum Mode
	{
		/**
		 * This is an input parameter
		 */
		IN(1),

		/**
		 * This is an output parameter of a stored procedure
		 */
		OUT(2),

		/**
		 * This is a parameter that can be used both as an input as well as an
		 * output parameter to a stored procedure
		 */
		INOUT(3),

		/**
		 * The mode is undefined and cannot be determined by the implementing
		 * OdaParameter class
		 */
		UNKNOWN(4);

		//integer value of this mode
		private final int m_intValue;

		Mode(int p_val)
		{
			m_intValue = p_val;
		}

		/**
		 * This method will return true for IN, INOUT and UNKNOWN modes
		 */
		public boolean isInput()
		{
			// UNKNOWN counts as input but not as output, so a parameter of undetermined mode is
			// still given a value.
			return this == Mode.IN || this == Mode.INOUT || this == Mode.UNKNOWN;
		}

		/**
		 * This method will return true for INOUT and OUT modes
		 */
		public boolean isOutput()
		{
			return this == Mode.INOUT || this == Mode.OUT;
		}

		/**
		 * Return the integer value of this mode
		 * 
		 */
		public int getIntValue()
		{
			return m_intValue;
		}

		public static Mode getModeFromInt(int p_val)
		{
			// Codes outside 1..4 return null, not UNKNOWN, so callers must handle a null result.
			for(Mode mode : Mode.values())
			{
				if(p_val == mode.getIntValue())
				{
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * Enumerates possible nullable behaviour for parameters
	 */
	public enum Nullable
	{
		/**
		 * Parameter does not accept null values
		 */
		NO_NULLS(1),

		/**
		 * Parameter accepts null values
		 */
		NULLABLE(2),

		/**
		 * Could not be determined whether or not parameter is nullable
		 */
		UNKNOWN(3);

		//integer value of this enum constant
		private final int m_intValue;

		Nullable(int p_value)
		{
			m_intValue = p_value;
		}

		/**
		 * Return the integer value of this enum constant
		 */
		public int getIntValue()
		{
			return m_intValue;
		}

		/**
		 * Codes outside 1..3 return null, not UNKNOWN, the same rule as getModeFromInt.
		 */
		public static Nullable getNullableFromInt(int p_val)
		{
			for(Nullable nullable : Nullable.values())
			{
				if(p_val == nullable.getIntValue())
				{
					return nullable;
				}
			}
			return null;
		}
	}

	/**
	 * @return the name of the value being represented by this object
	 */
	String getName();

	/**
	 * @return the DataType that instances of this class are an abstraction of.
	 */
	DataType getDataType();

	/**
	 * @return the type name of the data type returned by getDataType. Used in some sql statements
	 */
	String getTypeName();

	/**
	 * @return one of {@link Nullable}
	 */
	Nullable getNullable();

	/**
	 * @return the mode of this parameter
	 */
	Mode getMode();

	/**
	 * @return <code>true</code> if parameter is required; <code>false</code> otherwise
	 */
	boolean isRequired();
}
