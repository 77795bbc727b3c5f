/*
 * Runs a six-page wizard that builds a listing range into the book's data range. The constructor
 * takes the book's DataRangeModel and its DataRangeDef and wraps the def in a ListingModelImpl.
 * createWizardData installs the pages at fixed indices. set() then asks the listing model for its
 * ListingRangeDef and has ListingRangeBuilder build it into the model and def captured at
 * construction. Pages can be re-initialised singly or by an inclusive index span, as
 * reInitMetaDataPages does for the sort through subtotals pages.
 */
package com.f1j.swing.ui.ss.matrix;

import com.obvivio.util.Debug;
import com.f1j.mvc.UndoableEdit;
import com.f1j.ss.Constants;
import com.f1j.ss.datarange.DataRangeDef;
import com.f1j.ss.datarange.DataRangeModel;
import com.f1j.ss.matrix.ListingModel;
import com.f1j.ss.matrix.ListingModelImpl;
import com.f1j.ss.matrix.ListingRangeBuilder;
import com.f1j.ss.matrix.ListingRangeDef;
import com.f1j.ss.report.functions.InvalidArgumentException;
import com.f1j.stdgui.ui.ss.matrix.Resources;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.swing.tools.DialogDataException;
import com.f1j.swing.tools.Wizard;

/**
 * 
 * Main base class for Matrix Wizards
 *
 */
public class ListingWizard extends Wizard implements Constants {

	/**
	 * Passed to initWizardPages and must cover every page index below, 0 through 5.
	 */
	static final int NUMBER_OF_PAGES = 6;

	/**
	 * These indices are both the insert positions used in createWizardData and the bounds for
	 * reInitPages. reInitMetaDataPages depends on sort, field and subtotals sitting next to each
	 * other at 1 to 3.
	 */
	final static int kQueryPage = 0;
	final static int kSortPage = 1;
	final static int kFieldPage = 2;
	final static int kSubtotalsPage = 3;
	final static int kLayoutPage = 4;
	final static int kStylePage = 5;

	private JBook m_jBook;
	protected DataRangeModel m_matrixModel;
	protected DataRangeDef m_matrixRangeDef;
	private String m_defaultFilePath; // where to save files
	private final Resources m_resources;
	private ListingModel m_listingModel;

	public ListingWizard(JBook book, String defaultFilePath) {
		super(book, book.getAdapter());
		setDynamicSize(true);
		m_jBook = book;
		m_matrixModel = m_jBook.getDataRangeModel();
		m_matrixRangeDef = m_matrixModel.getDataRangeDef();
		m_defaultFilePath = defaultFilePath;
		// getMatrixRangeDef() reads m_matrixRangeDef, so that field must be assigned before this
		// line. The listing model therefore wraps the same def that set() later builds into.
		m_listingModel = new ListingModelImpl(m_jBook.getBook(), getMatrixRangeDef());
		m_resources = Resources.getResources(getGroup());
	}

	boolean isListingWizard() {
		return false;
	}

	void reInitPage(int pageNumber) {
		getWizardData().getWizardPage(pageNumber).reInitPage();
	}

	/**
	 * Both ends are inclusive, so reInitPages(1, 3) re-initialises pages 1, 2 and 3.
	 */
	void reInitPages(int pageNumberStart, int pageNumberEnd) {
		for (int pageNumber = pageNumberStart; pageNumber <= pageNumberEnd; ++pageNumber)
			reInitPage(pageNumber);
	}

	void reInitMetaDataPages() {
		reInitPages(kSortPage, kSubtotalsPage);
	}

	protected String getDefaultFilePath() {
		return m_defaultFilePath;
	}

	JBook getJBook() {
		return m_jBook;
	}

	DataRangeModel getMatrixModel() {
		return m_matrixModel;
	}

	DataRangeDef getMatrixRangeDef() {
		return m_matrixRangeDef;
	}

	WizardData getMatrixWizardData() {
		return (WizardData)getWizardData();
	}

	@Override
    protected UndoableEdit createUndo() {
		String caption = m_resources.getString(1073741858);
		return com.f1j.ss.UndoableEdit.getGlobalEdit(m_jBook.getSSView(), caption);
	}

	public String getRscString(int rscID) {
		// Looks the resources up again from the book's group on each call instead of using the
		// cached m_resources.
		Resources rsc = Resources.lockAndGetResources(m_jBook.getBook().getGroup());
		return rsc.getString(rscID);
	}

	public ListingModel getListingModel() {
		return m_listingModel;
	}

	public ListingRangeDef getListingRangeDef() throws Exception {
		return m_listingModel.getListingRangeDef();
	}

	/** Create the page data set subclass. */
	@Override
    protected com.f1j.swing.tools.WizardData createWizardData() {
		// Only Next and Cancel start enabled, because the wizard opens on the first page.
		// initWizardPages must run before any insertWizardPage call.
		WizardData data = new WizardData(this);
		// Set the general data.
		data.setBack(false);
		data.setNext(true);
		data.setFinish(false);
		data.setCancel(true);
		data.initWizardPages(ListingWizard.NUMBER_OF_PAGES);
		// We create the WizardPageSet, WizardPage and
		// WizardDataPageListener objects on the fly for custom
		// implementation.
		data.insertWizardPage(kQueryPage, new WizardDataSet(this));
		data.insertWizardPage(kSortPage, new WizardSortAndGroup(this));
		data.insertWizardPage(kFieldPage, new WizardField(this));
		data.insertWizardPage(kSubtotalsPage, new WizardSubtotals(this));
		data.insertWizardPage(kLayoutPage, new WizardLayout(this));
		data.insertWizardPage(kStylePage, new WizardStyle(this));
		return data;
	}

	@Override
    public void set() throws Throwable {
		// Called outside the try, so any exception from building the ListingRangeDef propagates
		// unchanged.
		ListingRangeDef listingRangeDef = m_listingModel.getListingRangeDef();
		try {
			// The range must be built here to allow errors to occur
			new ListingRangeBuilder(getJBook().getBookModel(), listingRangeDef, m_resources.getString(1073741874)).build(m_matrixModel, m_matrixRangeDef);
		} catch (InvalidArgumentException e) {
			// An invalid DataSet becomes a DialogDataException tied to the Cancel button. Any
			// other InvalidArgumentException is rethrown after logging.
			if (e.getType() == InvalidArgumentException.eInvalidDataSet)
				throw new DialogDataException(getCancelButton(), e);
			// The logging call sits inside an assert, so it only runs when assertions are enabled.
			assert (Debug.logExceptionAndAssert(e));
			throw e;
		}
	}
}
