/*
 * Adds getting and setting a FilterAndGroupModel to the data-range section contract.
 */
package com.f1j.ss.matrix;

import com.f1j.ss.report.functions.InvalidArgumentException;

public interface Section  extends com.f1j.ss.datarange.Section
{
	public FilterAndGroupModel getFilterAndGroupModel() throws Exception;
	public void setFilterAndGroupModel( FilterAndGroupModel model ) throws InvalidArgumentException;
}
