/*
 * Lets the user set the column start positions of a positional text query by moving marks on a
 * ruler laid over a fixed-width sample of the data. The PositionalTextModel holds the working
 * positions, first read from the query's handler. initLayout loads the sample while the book is
 * locked, then seeds the ruler from the model. Each ruler value change updates the model, redraws
 * the column markers in the sample, and writes the positions to the dialog's sample query. set()
 * writes the same positions into the edited query.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.swing.tools.BasicRulerUI;
import com.f1j.swing.tools.ColumnRuler;
import com.f1j.swing.tools.ContainerImpl;
import com.f1j.swing.tools.ScrollText;
import com.f1j.swing.tools.TestCaseAPI;
import com.f1j.util.F1Exception;
import com.f1j.util.Locale;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

public class DataQueryPositionalTab extends DataQueryTab implements PropertyChangeListener
{
	private ColumnRuler m_ruler;		/**< The column ruler.	*/
	private ScrollText m_sampleText;	/**< The scroll text.	*/
	private DataQueryDlg m_queryDlg;	/** The Data Query Dialog that creates this tab. */
	/**
	 * Working copy of the positions, shared by the ruler, the sample columns and both queries'
	 * handlers.
	 */
	private final PositionalTextModel m_model;

	public DataQueryPositionalTab(DataQueryDlg queryDlg)
	{
		super(queryDlg, 1073741932);
		m_queryDlg = queryDlg;
		
		m_model = new PositionalTextModel(getDataQuery());
	}

	@Override
	protected void initLayout()
	{
		super.initLayout();

		m_sampleText = getScrollText(1073873016);
		// A fixed-width font keeps each character at a steady offset, so ruler ticks sized from
		// the widest character advance line up with text columns.
		m_sampleText.getTextArea().setFont(
				new Font(Locale.getFixedCharWidthFont(getJBook().getBook().getGroup().getUILocale()), Font.PLAIN, 14));
		m_sampleText.getTextArea().setLineWrap(false);
		m_sampleText.getTextArea().setEditable(false);
		m_sampleText.getTextArea().setEnabled(false);
		m_sampleText.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		m_sampleText.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

		// Registers the ruler's UI class name; the BasicRulerUI cast below relies on this mapping.
		UIManager.put("com.f1j.swing.tools.RulerUI", "com.f1j.swing.tools.BasicRulerUI");
		m_ruler = new ColumnRuler();
		m_ruler.setTickWidth(m_sampleText.getMaxCharacterAdvance());
		m_ruler.addPropertyChangeListener(this);

		m_sampleText.setRuler(m_ruler);
		((BasicRulerUI)UIManager.getUI(m_ruler)).setScrollText(m_sampleText);
		
		// The lock covers reading the sample and seeding the ruler; finally releases it even on
		// the early return after an error.
		getJBook().getLock();
		try
		{
			readSample();

			// Scrolls the view back to the start of the loaded sample.
			m_sampleText.getTextArea().setCaretPosition(0);

			m_ruler.setValues(m_model.getPositions());
		}
		catch (Throwable cantThrowRuntimeExceptions)
		{
			// Logging runs only with assertions enabled; the error is shown to the user either
			// way.
			assert Debug.logException(cantThrowRuntimeExceptions);
			showError(cantThrowRuntimeExceptions);
			return;
		}
		finally
		{
			getJBook().releaseLock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String sProperty = evt.getPropertyName();
		// Only "value" changes move the columns; other ruler property events are ignored.
		if ("value".equals(sProperty))
		{
			setModified(true);

			m_model.update(m_ruler.getValues());

			m_sampleText.getScrollTextArea().setColumns(m_model.getPositions());

			try
			{
				// The sample query receives the positions so its preview matches; on failure the
				// model still keeps the new positions.
				m_model.saveHandler(m_queryDlg.getSample().getSampleDataQuery());
			}
			catch (F1Exception f1Exception)
			{
				Debug.logException(f1Exception);
				showError(f1Exception);
			}
		}
	}

	@Override
	public void set() throws Throwable
	{
		super.set();
		// Saves the positions only after the base tab's own settings are applied.
		m_model.saveHandler(getDataQuery());
	}

	private void readSample()
	{
		try
		{
			// Errors are reported here and not rethrown, so initLayout still sets the caret and
			// ruler values.
			m_sampleText.setText(m_queryDlg.getSample().readSample());
		}
		catch (Exception e)
		{
			assert Debug.logException(e);
			showError(e);
		}
	}

	/**
	 * Creates a TestCaseAPIImpl for Me.
	 * @return a TestCaseAPIImpl for Me.
	 */
	protected TestCaseAPI createTestCaseAPI()
	{
		return new TestCaseAPIImpl();
	}

	/**
	 * An implementation of the test case for me.
	 */
	class TestCaseAPIImpl extends ContainerImpl.TestCaseAPIImpl
	{
		/**
		 * Construct a TestCaseAPIImpl.
		 */
		TestCaseAPIImpl()
		{
			super();
		}

		/**
		 * Get the ColumnRuler for this test case.
		 * @return The ColumnRuler for this test case.
		 */
		ColumnRuler getColumnRuler()
		{
			// Exposes the ruler to test cases.
			return m_ruler;
		}
	}

	static class PositionalTextModel
	{
		private int[] m_positions;

		private PositionalTextModel(DataQuery query)
		{
			m_positions = PositionalText.DEFAULT_POSITIONS_ARRAY;

			update(getPositionalTextHandler(query).getDataPositions());
		}

		private void update(int[] positions)
		{
			// A null array, for example from a handler with no positions yet, falls back to the
			// default positions.
			m_positions = positions != null ? positions : PositionalText.DEFAULT_POSITIONS_ARRAY;
		}

		private void saveHandler(DataQuery query)
		{
			// Only checked with assertions enabled; the cast in getPositionalTextHandler still
			// needs a PositionalText handler.
			assert query instanceof FileQuery : "The Query should be a file query";

			setHandler(getPositionalTextHandler(query));
		}

		private int[] getPositions()
		{
			return m_positions;
		}

		private PositionalText getPositionalTextHandler(DataQuery query)
		{
			return (PositionalText)query.getDataHandler();
		}
		
		private void setHandler(PositionalText handler)
		{
			handler.setDataPositions(m_positions);
		}
	}
}
