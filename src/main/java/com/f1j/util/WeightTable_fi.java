package com.f1j.util;

/** This class defines the Weight used during the Sorting and Searching. */
public class WeightTable_fi extends WeightTable
{
    protected void initAllWeightData()
    {
        super.initAllWeightData();

        // weight table for Finnish

        addWeightData('\0', '\u00ff',
                "");
        addWeightData('\u0300', '\u036f',
                "");

        // sort sequence

        String str = "";
        setSortSequences(str);

        // collation tables

        setCompressions(str);
    }
}
