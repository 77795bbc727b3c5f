package com.f1j.ss.pivot;

import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.util.AccessDeniedException;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.Lockable;

/**
 * Each instance of this class corresponds to a pivot table.
 */
public interface PivotRange extends Lockable {

    /**
     * Represents the auto format applied to the whole pivot range.
     */
    public static final class EAutoFormat extends F1Enum {
        /**
         * Package private, so only the constants below exist and they can be compared by identity.
         */
        EAutoFormat(short en) {
            super(en);
        }

        /**
         * Values run from 0 to 21 with no gaps; eNone is the highest value.
         */
        public static final EAutoFormat eClassic = new EAutoFormat((short) 0);
        public static final EAutoFormat eReport1 = new EAutoFormat((short) 1);
        public static final EAutoFormat eReport2 = new EAutoFormat((short) 2);
        public static final EAutoFormat eReport3 = new EAutoFormat((short) 3);
        public static final EAutoFormat eReport4 = new EAutoFormat((short) 4);
        public static final EAutoFormat eReport5 = new EAutoFormat((short) 5);
        public static final EAutoFormat eReport6 = new EAutoFormat((short) 6);
        public static final EAutoFormat eReport7 = new EAutoFormat((short) 7);
        public static final EAutoFormat eReport8 = new EAutoFormat((short) 8);
        public static final EAutoFormat eReport9 = new EAutoFormat((short) 9);
        public static final EAutoFormat eReport10 = new EAutoFormat((short) 10);
        public static final EAutoFormat eTable1 = new EAutoFormat((short) 11);
        public static final EAutoFormat eTable2 = new EAutoFormat((short) 12);
        public static final EAutoFormat eTable3 = new EAutoFormat((short) 13);
        public static final EAutoFormat eTable4 = new EAutoFormat((short) 14);
        public static final EAutoFormat eTable5 = new EAutoFormat((short) 15);
        public static final EAutoFormat eTable6 = new EAutoFormat((short) 16);
        public static final EAutoFormat eTable7 = new EAutoFormat((short) 17);
        public static final EAutoFormat eTable8 = new EAutoFormat((short) 18);
        public static final EAutoFormat eTable9 = new EAutoFormat((short) 19);
        public static final EAutoFormat eTable10 = new EAutoFormat((short) 20);
        /**
         * Means no auto format, even though its value is the highest rather than 0.
         */
        public static final EAutoFormat eNone = new EAutoFormat((short) 21);
    }

    /**
     * Represents the region of a pivot field
     */
    class EArea extends F1Enum {
        /**
         * Private, so these five constants are the only instances.
         */
        private EArea(short value) {
            super(value);
        }

        public final static EArea none = new EArea((short) 0);
        public final static EArea row = new EArea((short) 1);
        public final static EArea column = new EArea((short) 2);
        public final static EArea page = new EArea((short) 3);
        public final static EArea data = new EArea((short) 4);

        /**
         * Maps a stored value back to its constant. Values 1 to 4 map to their areas; any other
         * value returns none, and the assert rejects values other than 0 only when assertions are
         * enabled.
         */
        static EArea get(short value) {
            switch (value) {
                case 1:
                    return EArea.row;
                case 2:
                    return EArea.column;
                case 3:
                    return EArea.page;
                case 4:
                    return EArea.data;
            }
            assert value == 0;

            return EArea.none;
        }
    }

    /**
     * The name of this pivot range
     * This is similar to Sheet.getName
     */
    public String getName();

    /**
     * The bounds of this pivot range.
     */
    public com.f1j.ss.Range getBounds();

    /**
     * This determines whether the drill-down option is enabled for this
     * pivot range.
     */
    boolean isDrillDownEnabled();

    /**
     * This is autoformat of the pivot.
     */
    EAutoFormat getAutoFormat();

    /**
     * This returns the associated book for this pivot range
     */
    Book getBook();

    /**
     * This returns the pivot range's definition
     */
    PivotRangeDef getDefinition();

    /**
     * This returns the number of fields of this pivot range
     */
    int getFieldCount();

    /**
     * This returns the calculated field count
     */
    int getCalculatedFieldCount();

    /**
     * This gets the field of this pivot range based on index
     *
     * @param fieldIndex
     */
    Field getField(int fieldIndex);

    /**
     * This returns the data field of this pivot range
     */
    Field getDataField();

    /**
     * This retrieves the calculated field by index
     *
     * @param calculatedFieldIndex
     */
    Field getCalculatedField(int calculatedFieldIndex);

    /**
     * This gets the field of this pivot range based on name
     *
     * @param fieldName
     */
    Field getField(String fieldName);

    /**
     * This rebuilds a pivot range
     *
     * @throws F1Exception
     */
    void rebuild() throws F1Exception;

    /**
     * This examines the pivot range for new or changed data
     *
     * @throws com.f1j.util.AccessDeniedException
     * @throws com.f1j.ss.pivot.DataConflictException
     * @throws com.f1j.util.InvalidDataException
     * @throws F1Exception
     */
    void refresh() throws AccessDeniedException, DataConflictException, com.f1j.util.InvalidDataException, F1Exception;

    /**
     * This lists all the formulas of this pivot range on a sheet.
     */
    Sheet listFormulas() throws F1Exception;

    /**
     * This returns the number of formulas of this pivot range
     */
    int getFormulaCount();

    /**
     * This returns the name of the formula at the certain position.
     *
     * @param index
     */
    String getFormulaName(int index);

    /**
     * This returns the formula at the certain position.
     *
     * @param index
     */
    String getFormula(int index) throws InvalidArgumentException, F1Exception;

    /**
     * This returns the localized formula at the certain position.
     *
     * @param index
     */
    String getFormulaLocal(int index);

    /**
     * This removes the formula at this position.
     *
     * @param index
     */
    void deleteFormula(int index) throws InvalidPivotRangeException, F1Exception;

    /**
     * This removes the formula at this position, optionally with its name.
     *
     * @param index
     * @param deleteName
     */
    void deleteFormula(int index, boolean deleteName) throws InvalidPivotRangeException, F1Exception;

    /**
     * This moves a formula in the list.
     *
     * @param indexFrom
     * @param indexTo
     */
    void moveFormula(int indexFrom, int indexTo) throws InvalidArgumentException, InvalidPivotRangeException, F1Exception;

    /**
     * This moves a formula in the list. If the buildPivotRange is true - the pivot range is
     * rebuilt.
     *
     * @param buildPivotRange - flag for building pivot range.
     */
    void moveFormula(int indexFrom, int indexTo, boolean buildPivotRange) throws InvalidArgumentException, InvalidPivotRangeException, F1Exception;

    /**
     * This adds a calculated field with the given name and formula.
     *
     * @param fieldName
     * @param formula
     */
    Field addCalculatedField(String fieldName, String formula)
            throws DataConflictException, DuplicateNameException,
            InvalidPivotRangeException, F1Exception;

    /**
     * This adds a calculated field with the given name and localized formula.
     *
     * @param fieldName
     * @param formula
     */
    Field addCalculatedFieldLocal(String fieldName, String formula)
            throws AccessDeniedException, DataConflictException, DuplicateNameException,
            InvalidPivotRangeException, F1Exception;

    /**
     * This drops a calculated field from the pivot range.
     *
     * @param fieldName
     * @throws InvalidPivotRangeException
     * @throws F1Exception
     */
    void deleteCalculatedField(String fieldName) throws InvalidPivotRangeException, F1Exception;

    /**
     * This gets the specified area of the pivot range
     *
     * @param area
     */
    Area getArea(EArea area);

    /**
     * This validates the range and throws a F1Exception.
     */
    void checkIsValidPivotRange() throws InvalidPivotRangeException, F1Exception;

    /**
     * This checks whether a calculated field can be added and throws an
     * F1Exception if not.
     */
    void checkCanAddCalculatedField() throws InvalidPivotRangeException, F1Exception;

    /**
     * Applies an entire pivot range definition to this PivotRange, resets and rebuilds
     * the PivotRange.
     * <p/>
     * If the method throws an F1Exception,  the PivotRange may end up
     * being partially modified.
     *
     * @param pd
     * @throws DuplicateNameException,InvalidPivotRangeException,InvalidArgumentException,InvalidDataException,com.f1j.util.F1Exception
     */
    PivotRange applyDefinition(PivotRangeDef pd) throws DuplicateNameException, InvalidPivotRangeException, InvalidArgumentException,
            com.f1j.util.InvalidDataException, F1Exception;

    /**
     * Changes the autoformat of the pivot range
     *
     * @param autoformat
     * @throws AccessDeniedException, DataConflictException
     */
    void setAutoFormat(EAutoFormat autoformat) throws AccessDeniedException, DataConflictException, F1Exception;
}
