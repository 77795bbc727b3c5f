package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.wizard.FieldCollection;
import com.f1j.data.wizard.SortingAndGroupingCollection;
import com.f1j.data.wizard.SubtotalCollection;
import com.f1j.ss.Sheet;

/**
 * The ListingModel interface is implemented in the listing model and
 * acts as an interface between the listing model and the listing, in which
 * the field model, the range definition and the model utilities
 * are accessible.
 */
public interface ListingModel
{
	/**
	 * Gets the sort model for the listing.
	 *
	 * @return <code>SortingAndGroupingCollection</code> objet
	 * @exception Exception
	 */
	SortingAndGroupingCollection getSortModel() throws Exception;

	/**
	 * Update of the fields of listings.
	 */
	void updateFields();

	/**
	 * Update of the subtotals of listings.
	 */
	void updateSubtotals();

	/**
	 * Gets the sheet in which the listing should be output.
	 *
	 * @return <code>Sheet</code>
	 * @see Sheet
	 */
	Sheet getLocationSheet();

	/**
	 * Gets the current dataset for the listing.
	 *
	 * @return <code>DataSet</code> object
	 */
	DataSet getDataSet();

	/**
	 * Sets the dataset for the listing and tries to initialize the
	 * field model.
	 *
	 * @param model <code>DataSet</code>
	 * @return boolean. See Note
	 * Note: returns <code>true</code> if the field model could be initialized
	 */
	boolean setDataSet(DataSet model);

	/**
	 * Gets the field model containing information on the fields of the listing.
	 *
	 * @return <code>FieldCollection</code> object
	 * @exception Exception
	 * @see FieldCollection
	 */
	FieldCollection getFieldModel() throws Exception;

	/**
	 * Gets the subtotal model for the listing.
	 *
	 * @return <code>SubtotalCollection</code> object
	 * @exception Exception
	 * @see SubtotalCollection
	 */
	SubtotalCollection getSubtotalModel() throws Exception;

	/**
	 * Gets the listing rangedefinition object containing the necessary
	 * information for defining the listing.
	 *
	 * @return <code>ListingRangeDef</code> object
	 * @exception Exception
	 * @see ListingRangeDef
	 */
	ListingRangeDef getListingRangeDef() throws Exception;

	/**
	 * Sets the format in which the listing will be displayed.
	 *
	 * @param style String containing the format
	 */
	void setStyle(String style);

	/**
	 * Sets the layout in which the listing will be displayed.
	 *
	 * @param layout String containing the layout
	 */
	void setLayout(String layout);

}
