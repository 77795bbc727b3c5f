package com.f1j.util;

/**
 * This is a WeightTable for Swedish.
 */
public class WeightTable_sv extends WeightTable {

    protected void initAllWeightData()
    {

        super.initAllWeightData(); // All previous Ranges are included

        addWeightData((char) 0x0000, (char) 0x00FF, "");
        addWeightData((char) 0x0300, (char) 0x036F, "");

        setSortSequences("");
        setCompressions("");
    }
}
