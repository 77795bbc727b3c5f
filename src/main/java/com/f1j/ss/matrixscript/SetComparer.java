package com.f1j.ss.matrixscript;

import java.util.Comparator;

/**
 * SetComparer
 *
 * Comparator used to sort sets of tokens
 */
class SetComparer implements Comparator {

    /**
     * Create a new set comparer with the specified sorting directions
     *
     * @param sortDir The sorting directions
     */
    public SetComparer(int[] sortDir) {

        // The array is stored as given, not copied, so later changes by the caller affect sorting.
        m_sortDirection = sortDir;
    }

    /**
     * compare
     *
     * Compares two sets to see which comes first. Each set is an array whose
     * first element is an array of tokens. The tokens are compared column by
     * column; the first column that differs decides the result, multiplied
     * by the sort direction of that column. If all columns are equal the two
     * sets are equal.
     *
     * @param objA An array whose first element is an array of tokens
     * @param objB An array whose first element is an array of tokens
     * @return Returns zero if the two sets are equal, a negative value if the
     *         first set should come before the second, and a positive value
     *         otherwise.
     */
    public int compare(Object objA, Object objB) {
        Object[] si1 = (Object[]) objA;
        Object[] si2 = (Object[]) objB;
        Token[] s1 = (Token[]) si1[0];
        Token[] s2 = (Token[]) si2[0];
        int comparison = 0;

        // Columns are compared in order up to the length of the first set, so the second set and
        // the direction array must be at least that long. A direction of -1 reverses a column: for
        // example, a compareTo result of -1 becomes 1.
        for (int i = 0; i < s1.length; i++) {
            comparison = s1[i].compareTo(s2[i]);
            if (comparison != 0) {
                comparison = comparison * m_sortDirection[i];
                break;
            }
        }
        return comparison;
    }

    private int[] m_sortDirection; // Sorting directions for each of the columns
}
