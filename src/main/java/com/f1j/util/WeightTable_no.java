/*
 * Builds a weight table: the inherited weight data first, then two character ranges, sort
 * sequences and compressions.
 */
package com.f1j.util;

public class WeightTable_no extends WeightTable {
    @Override
    protected void initAllWeightData() {
        super.initAllWeightData();
        // Covers char codes 0 through 255.
        addWeightData('\000', '\377',
                "");
        // This range is the Unicode combining diacritical marks block.
        addWeightData('\u0300', '\u036F',
                "");

        setSortSequences("");
        setCompressions("");
    }

}
