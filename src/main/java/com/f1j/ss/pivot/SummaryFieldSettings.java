package com.f1j.ss.pivot;

import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;

/**
 * The SummaryFieldSettings interface defines a field used to summarize the data
 *  in a pivot table. There's a one-to-one relationship between field settings
 *  objects and pivot table fields.
 */
public interface SummaryFieldSettings extends com.f1j.ss.pivot.BaseFieldSettings
{
    /**
     * Returns <b>true</b> if this summary field can be based upon another
     *  field in the pivot table. The value of this property is
     *  <b>false</b> if any of the following are true:
     *  <li>The pivot table data is not based upon an OLAP datase;</li>
     *  <li>The fields corresponding to the summary field object is not locatd
     * in the data area of the pivot table;</li>
     *  <ul> This is the case when the field corresponding to the summary field
     *  object has been removed to the page area of the pivot table;
     *  <li>The value of the <b>getFunction</b> method call for the summary field
     *   setting is neither <b>eSum</b> nor <b>eCount</b>.</li>
     *   </ul>
     */
    boolean allowBaseFields();

    /**
     * Returns <b>true</b> if this summary field can be based upon an item
     * within another field in the pivot table. Returns <b>true</b> only if
     * <b>allowBaseFields</b> is <b>true</b>.and your custom calculation is
     * <b>ePercentOf</b>, <b>ePercentDiffrenceFrom</b> or
     * <b>eDifferenceFrom</b>.
     */
    boolean allowBaseItems();

    /**
     * Returns the base field upon which the result of this summary field
     *  depends. Returns an empty string if this summary field does not allow
     *  selection of a base field.
     */
    String getCurrentBaseField();

    /**
     * Returns the base item upon which the value of the summary field depends.
     */
    String getCurrentBaseItem();

    /**
     * Returns the name of the base field specified by an index.
     */
    String getBaseField(int index) throws InvalidIndexException, F1Exception;

    /**
     * Returns the name of the base item specified by an index.
     */
    String getBaseItem(int index) throws InvalidIndexException, F1Exception;

    /**
     * Returns the custom calculation for this summary field. The custom
     * calculation can specify that the value of this summary field is
     * indexed or ranked or otherwise contextualized by another field or item
     * in the pivot table.
     */
    ECalculationType getCalculation();

    /**
     * Returns the summary function of the field.
     */
    BaseFieldSettings.EFunctionType getFunction();

    /**
     * Returns the number of base fields available as a basis for comparison.
     */
    int getBaseFieldCount();

    /**
     * Returns the number of base items available.
     */
    int getBaseItemCount();

    /**
     * Changes the current base field.
     */
    void setCurrentBaseField(String baseField);

    /**
     * Set the current base filed using the name of the base item within the base field.
     * @param baseItem Name of the base item.
     * @exception InvalidArgumentException
     */
    void setCurrentBaseItem(String baseItem) throws InvalidArgumentException, F1Exception;

    /**
     * Changes the value of the custom calculaion specified by <b>getCalculation</b>.
     * 
     * Valid custom calculations are: eNormal, eDifferenceFrom, ePercentOf,
     *  ePercentageDiff, eRunningTotalIn, ePercentOfRow, ePercentOfColumn,
     *  ePercentOfTotal, and eIndex.
     *  
     * If the summary function is count, the custom caculation must be normal.
     */
    void setCalculation(ECalculationType calculation) throws InvalidIndexException, F1Exception;

    /**
     * Changes the summary function of the field. If this is not a custom field,
     *  the custom calculation property is changed to normal.
     */
    void setFunction(BaseFieldSettings.EFunctionType function) throws InvalidIndexException, F1Exception;

    /**
     * The custom calculation type
     */
    public static final class ECalculationType extends F1Enum
    {
        /**
         * Instances exist only as the constants below; each wraps one of Summary's calculation
         * codes.
         */
        protected ECalculationType(short value)
        {
            super(value);
        }

        /**
         * Each value equals the matching Summary.eCalculation code, so the wrapped value can be
         * stored directly as the summary's calculation type.
         */
        public static final ECalculationType eNormal = new ECalculationType(Summary.eCalculationNormal);
        public static final ECalculationType eDifferenceFrom = new ECalculationType(Summary.eCalculationDiffFrom);
        public static final ECalculationType ePercentOf = new ECalculationType(Summary.eCalculationPercentageOf);
        public static final ECalculationType ePercentDifferenceFrom = new ECalculationType(Summary.eCalculationPercDiffFrom);
        public static final ECalculationType eRunningTotalIn = new ECalculationType(Summary.eCalculationRunningTotalIn);
        public static final ECalculationType ePercentOfRow = new ECalculationType(Summary.eCalculationPercOfRow);
        public static final ECalculationType ePercentOfColumn = new ECalculationType(Summary.eCalculationPercOfColumn);
        public static final ECalculationType ePercentOfTotal = new ECalculationType(Summary.eCalculationPercOfTotal);
        public static final ECalculationType eIndex = new ECalculationType(Summary.eCalculationIndex);
    }

    /**
     * Ordered by code from 0 to 8, so the array index equals the wrapped value and the length
     * equals Summary.kNumCalculationTypes (9). Reordering or inserting entries breaks any lookup
     * that indexes this array by a calculation code.
     */
    public static final ECalculationType[] s_calculations = {
            ECalculationType.eNormal,
            ECalculationType.eDifferenceFrom,
            ECalculationType.ePercentOf,
            ECalculationType.ePercentDifferenceFrom,
            ECalculationType.eRunningTotalIn,
            ECalculationType.ePercentOfRow,
            ECalculationType.ePercentOfColumn,
            ECalculationType.ePercentOfTotal,
            ECalculationType.eIndex };
}
