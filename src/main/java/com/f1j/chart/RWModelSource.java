package com.f1j.chart;

import com.f1j.util.RWSetBuilder;
import com.f1j.util.RWValueFormat;

/**
 * This class is a sub set of ModelSource for specific accessors of chart objects.
 */
public interface RWModelSource
{

	/**
	 * Builder for value formats. parseValueFormat and unparseValueFormat convert to and from
	 * strings.
	 */
	public RWSetBuilder<RWValueFormat> getValueFormatBuilder();

	//-------------------------------------------------------
	public RWValueFormat parseValueFormat(String sFmt);

	/**
	 * Cover UnParseFormat as default has no XL prefix(used for serialization only).
	 */
	public String unparseValueFormat(RWValueFormat vf);

} // interface RWModelSource
