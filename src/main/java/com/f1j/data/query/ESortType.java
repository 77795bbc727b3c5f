package com.f1j.data.query;

import com.f1j.util.F1Enum;

/**
 * Sort order of a sort key. The codes index the sort type names of the dialogs and are the values
 * stored in files. The query sorts stand for an order that the query itself already gives.
 */
public final class ESortType extends F1Enum
{
	public static final ESortType None = new ESortType(0);
	public static final ESortType Ascending = new ESortType(1);
	public static final ESortType Descending = new ESortType(2);
	public static final ESortType QueryAscending = new ESortType(3);
	public static final ESortType QueryDescending = new ESortType(4);

	private static final ESortType[] s_types = { None, Ascending, Descending, QueryAscending, QueryDescending };

	private ESortType(int value)
	{
		super((short)value);
	}

	// Get the sort type of code \a value; an unknown code gives None.
	public static ESortType getSortType(int value)
	{
		return value >= 0 && value < s_types.length ? s_types[value] : None;
	}

	// Does the query itself give this order?
	public boolean isQuerySort()
	{
		return this == QueryAscending || this == QueryDescending;
	}

	// Is no sort done here, the order being none or the query's own?
	public boolean isNoSort()
	{
		return this == None || isQuerySort();
	}

	public boolean isDescending()
	{
		return this == Descending || this == QueryDescending;
	}
}
