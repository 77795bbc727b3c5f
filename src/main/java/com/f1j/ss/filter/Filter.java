package com.f1j.ss.filter;

import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

/**
 * The filter of one column of an AutoFilter. Its criteria are text such as "&gt;=10" or "abc": an
 * optional operator (&lt;, =, &lt;=, &gt;, &lt;&gt;, &gt;=) followed by the value; without an
 * operator "=" is meant.
 */
public interface Filter extends Lockable
{
    /**
     * How the two criteria are joined, or which top ten filter applies.
     */
    public static final class EOperator extends F1Enum
    {
        /** rows meet both criteria */
        public static final EOperator eAnd = new EOperator((short) 1);
        /** rows meet either criterion */
        public static final EOperator eOr = new EOperator((short) 2);
        /** the given number of largest values */
        public static final EOperator eTop10Items = new EOperator((short) 3);
        /** the given percentage of largest values */
        public static final EOperator eTop10Percent = new EOperator((short) 4);
        /** the given number of smallest values */
        public static final EOperator eBottom10Items = new EOperator((short) 5);
        /** the given percentage of smallest values */
        public static final EOperator eBottom10Percent = new EOperator((short) 6);

        private EOperator(short value)
        {
            super(value);
        }
    }

    /**
     * Shows the top or bottom items, a count from 1 to 500, or that percentage of them.
     */
    public void apply(boolean top, int value, boolean percent) throws F1Exception;

    /**
     * Filters on one criterion.
     */
    public void apply(String criteria) throws F1Exception;

    /**
     * Filters on two criteria joined by eAnd or eOr; criteria2 may be null. With a top ten
     * operator criteria1 holds the count and criteria2 is not used.
     */
    public void apply(String criteria1, EOperator operator, String criteria2) throws F1Exception;

    /**
     * Returns the first criterion with its operator, or null.
     */
    public String getCriteria1();

    /**
     * Returns the second criterion with its operator, or null.
     */
    public String getCriteria2();

    /**
     * Returns the operator code of a criterion: 0 for none, else 1 to 6 for &lt;, =, &lt;=,
     * &gt;, &lt;&gt; and &gt;=.
     */
    public short getFilterOp(String criteria);

    /**
     * Returns the criterion without its operator, or null.
     */
    public String getFilterStr(String criteria);

    /**
     * Returns the column's header text.
     */
    public String getName();

    /**
     * Returns the number of distinct values shown in the drop-down, at most 1000.
     */
    public int getNumUniqueValues();

    /**
     * Returns the operator in use.
     */
    public EOperator getOperator();

    /**
     * Returns the count, or percentage, of a top ten filter.
     */
    public int getTop10Criteria();

    /**
     * Returns a distinct value of the column as it is shown.
     */
    public String getUniqueValue(int uniqueValIndex);

    /**
     * True when every row is shown.
     */
    public boolean isOn();

    /**
     * Clears the criteria and shows every row.
     */
    public void showAll() throws F1Exception;
}
