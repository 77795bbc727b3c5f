/*
 * Extends the inherited weight setup with added weight data for two character ranges, plus
 * sort-sequence and compression settings.
 */
package com.f1j.util;

/**
 * Danish Unicode weight table. 
 *
 */

public class WeightTable_da extends WeightTable {

    protected void initAllWeightData() {
        // The base class data is loaded first, so the calls below run after it.
        super.initAllWeightData();
        
        addWeightData( (char) 0x00,(char) 0xFF,  //Latin-1 
        		   "");

        addWeightData( (char) 0x0300,(char) 0x036F,  //combining diacritics
        	   "");


        setSortSequences("");

        setCompressions("");

    }

}
