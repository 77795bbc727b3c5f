package com.f1j.util;

/**
 * The WeightTable_es Collation Table Class. Class used to sort strings in
 * Collation order. <P>
 * WeightTable_es extends the WeightTable data with its own character
 * weights, sort sequences and compressions.
 */
public class WeightTable_es extends WeightTable { 

	@Override
	protected void initAllWeightData() {  
		// Initialize the base tables.
		super.initAllWeightData();

		// Load weights for characters 0x0000..0x00FF
		addWeightData(
				(char)0x0000, 
				(char)0x00FF, 
				  ""
				+ 
				 ""
				);

		// Load weights for characters 0x0300..0x036F
		addWeightData(
				(char)0x0300, 
				(char)0x036F, 
				  ""
				+ 
				 ""
				);

		setSortSequences(""
				+ 
				"" 
				);  

		setCompressions("");
	}
}
