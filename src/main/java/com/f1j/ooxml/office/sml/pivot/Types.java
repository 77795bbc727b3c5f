/*
 * Groups the enumerations whose constants name values of pivot table attributes, which the pivot
 * readers and writers turn into published ordinals and back through EnumAdapter. Constant order
 * therefore carries meaning here.
 */
package com.f1j.ooxml.office.sml.pivot;

import com.f1j.util.enums.IntentionalOrder;
import com.f1j.util.enums.PublishName;
import com.f1j.util.enums.UnpublishName;

/**    Types used in Excel pivot table functions. */
class Types
{
    @IntentionalOrder
    public static enum ST_SourceType
    {
        worksheet,
        external,
        consolidation,
        @UnpublishName f1datasource,
        scenario
    }

    /**
     * ordinalBase = 1 numbers these from 1, so seconds is 1 and range is 8.
     */
    @IntentionalOrder(ordinalBase = 1)
    public static enum ST_GroupBy
    {
        seconds,
        minutes,
        hours,
        days,
        months,
        quarters,
        years,
        range
    }

    
    @IntentionalOrder
    public static enum ST_Axis
    {
        /**
         * axisNone has no published name, which is why PivotAreaRW leaves the axis attribute out
         * for it.
         */
        @UnpublishName axisNone,
        axisRow,
        axisCol,
        axisPage,
        axisValues
    }
    
    @IntentionalOrder
    public static enum ST_FieldSortType
    {
        manual,
        ascending,
        descending
    }

    @IntentionalOrder
    public static enum ST_ItemType
    {
        data,
        @PublishName("default") _default,
        sum,
        countA,
        avg,
        max,
        min,
        product,
        count,
        stdDev,
        stdDevP,
        var,
        varP,
        grand,
        blank
    }

    @IntentionalOrder
    public static enum ST_DataConsolidateFunction
    {
        sum,
        count,
        average,
        max,
        min,
        product,
        countNums,
        stdDev,
        stdDevp,
        var,
        varp
    }

    @IntentionalOrder
    public static enum ST_ShowDataAs
    {
        normal,
        difference,
        percent,
        percentDiff,
        runTotal,
        percentOfRow,
        percentOfCol,
        percentOfTotal,
        index
    }


    /**
     * PivotAreaRW sets normal as the default when reading and writes type only when it is not
     * normal.
     */
    @IntentionalOrder
    public static enum ST_PivotAreaType
    {
        none,
        normal,
        data,
        all,
        origin,
        button,
        topRight
    }

}
