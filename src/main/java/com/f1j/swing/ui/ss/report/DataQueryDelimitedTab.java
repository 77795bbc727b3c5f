/*
 * Edits how a delimited text file query splits its lines: which characters act as delimiters,
 * whether consecutive delimiters count as one, and the text qualifier. Settings flow from the
 * query's DelimitedText handler into a DelimitedTextModel, and from there into the check boxes and
 * combo box in initLayout. Each control event rebuilds the delimiter set, pushes it into the model
 * and writes the model into the sample query so the sample book redraws. Only set writes the model
 * into the dialog's real query. createCustomControl must run before refreshSample, since it
 * supplies the sample book that refreshSample locks.
 */
package com.f1j.swing.ui.ss.report;

import com.obvivio.util.Debug;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.swing.engine.ss.JBook;
import com.f1j.util.CharacterSet;
import com.f1j.util.RscDialog;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DataQueryDelimitedTab extends DataQueryTab
{
	private JCheckBox m_chkConsecutiveDelimiters;
	private JComboBox m_cboTextQualifier;

	/** Delimiters */
	private JCheckBox m_chkTab;			// Tab delimiter
	private JCheckBox m_chkSemicolon;	// Semi-colon delimiter
	private JCheckBox m_chkComma;		// Comma delimiter
	private JCheckBox m_chkSpace;		// Space delimiter
	private JCheckBox m_chkOther;		// Other delimiter
	private JTextField m_txtOther;		// Other delimiter string

	/**
	 * The current delimiter set, created in initLayout and emptied and rebuilt on every change;
	 * its string form is what the model stores.
	 */
	private CharacterSet m_delimiters;
	private static final char kTab = '\t';
	private static final char kSemicolon = ';';
	private static final char kComma = ',';
	private static final char kSpace = ' ';

	/**
	 * Stays true while initLayout sets the controls, so delimitersChanged ignores any events those
	 * calls raise and the tab is not marked modified.
	 */
	private boolean m_bIniting;
	/**
	 * Combo index: 0 is a double quote, 1 a single quote, 2 none. It stays -1 until first read
	 * from the model, so a later initLayout keeps the user's choice.
	 */
	private int m_iQualifierIndex = -1;
	private JBook m_jBook;
	private DataQueryDlg m_queryDlg;
	private final DelimitedTextModel m_model;

	public DataQueryDelimitedTab(DataQueryDlg queryDlg)
	{
		super(queryDlg, 1073741934);
		m_queryDlg = queryDlg;
		
		// The model copies the handler's settings once here; edits stay in the model until set
		// writes them back.
		m_model = new DelimitedTextModel(m_queryDlg.getDataQuery());
	}

	protected void initLayout()
	{
		super.initLayout();

		// Initialize the layout components
		m_chkConsecutiveDelimiters = getJCheckBox(1073873030);
		m_cboTextQualifier = getJComboBox(1073873024);
		m_chkTab = getJCheckBox(1073873020);
		m_chkSemicolon = getJCheckBox(1073873021);
		m_chkComma = getJCheckBox(1073873025);
		m_chkSpace = getJCheckBox(1073873026);
		m_chkOther = getJCheckBox(1073873028);
		m_txtOther = getJTextField(1073873029);

		m_bIniting = true;

		// Select the delimiters
		m_delimiters = new CharacterSet(m_model.getDelimiters());
		m_chkTab.setSelected(m_delimiters.contains(kTab));
		m_chkSemicolon.setSelected(m_delimiters.contains(kSemicolon));
		m_chkComma.setSelected(m_delimiters.contains(kComma));
		m_chkSpace.setSelected(m_delimiters.contains(kSpace));

		// Select the consecutive delimiters
		m_chkConsecutiveDelimiters.setSelected(m_model.isConsecutiveDelimiters());

		// Now handle the "Other" character delimiters
		CharacterSet others = new CharacterSet(m_delimiters.toString());
		// The copy minus the four fixed characters is what the Other box shows; for example,
		// delimiters ",|" leave "|", so Other is checked with text "|".
		others.remove(kTab);
		others.remove(kSemicolon);
		others.remove(kSpace);
		others.remove(kComma);

		// Add in all the "Other" delimiters
		if (others.isEmpty())
		{
			m_chkOther.setSelected(false);
		}
		else
		{
			m_txtOther.setText(others.toString());
			m_chkOther.setSelected(true);
		}

		// Select the text qualifier
		if (m_iQualifierIndex == -1)
			m_iQualifierIndex = getTextQualifierIndex(m_model.getTextQualifier());

		m_cboTextQualifier.setSelectedIndex(m_iQualifierIndex);

		m_bIniting = false;

		// Shows the sample with the settings just loaded.
		refreshSample();
	}

	public JComponent createCustomControl(RscDialog control)
	{
		switch(control.m_nID)
		{
		case 1073873031 :
			m_jBook = m_queryDlg.getSample().getSampleJBook();
			return m_jBook;

		default:
			return super.createCustomControl(control);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Only delimiter and qualifier controls rebuild the settings; every event still reaches
		// the base class.
		if (	(source == m_chkComma ||
				 source == m_chkTab ||
				 source == m_chkSemicolon ||
				 source == m_chkSpace ||
				 source == m_chkOther ||
				 source == m_txtOther ||
				 source == m_chkConsecutiveDelimiters ||
				 source == m_cboTextQualifier) )
		{
			// The index is cached first because updateModel reads this field, not the combo.
			if (source == m_cboTextQualifier)
				m_iQualifierIndex = m_cboTextQualifier.getSelectedIndex();

			delimitersChanged();
		}

		// Forward the event to the base class
		super.actionPerformed(e);
	}

	/*// DataQueryDelimitedTab.delimitersChanged() ///////////////////////////
	//
	// Rebuilds the delimiter set from the controls and refreshes the sample.
	//
	*/
	private void delimitersChanged()
	{
		if (m_bIniting)
			return;
		
		// Reconstruct the delimiter set based on the current selection
		m_delimiters.removeAll();

		// Add in the comma delimiter (if specified)
		if (m_chkComma.isSelected())
			m_delimiters.add(kComma);

		// Add in the Tab delimiter (if specified)
		if (m_chkTab.isSelected())
			m_delimiters.add(kTab);

		// Add in the semi-colon delimiter (if specified)
		if (m_chkSemicolon.isSelected())
			m_delimiters.add(kSemicolon);

		// Add in the space delimiter (if specified)
		if (m_chkSpace.isSelected())
			m_delimiters.add(kSpace);

		// Add the "Other" delimiters (if specified)
		if (m_chkOther.isSelected())
			m_delimiters.add(m_txtOther.getText());

		// The model must hold the new values before refreshSample copies it into the sample query.
		setModified(true);
		updateModel();
		refreshSample();
	}

	/**
	 * Any character other than the two quotes, including '\0', maps to index 2, so '\'' maps to 1
	 * and back to '\''.
	 */
	private int getTextQualifierIndex(char qualifier)
	{
		int qualifierIndex;
		if (qualifier == '"')
			qualifierIndex = 0;
		else if (qualifier == '\'')
			qualifierIndex = 1;
		else
			qualifierIndex = 2;
		return qualifierIndex;
	}

	/**
	 * Index 2, or any other index outside 0 and 1, gives '\0', meaning no qualifier.
	 */
	private char getTextQualifierChar(int qualifierIndex)
	{
		char qualifier;
		if (qualifierIndex == 0)
			qualifier = '"';
		else if (qualifierIndex == 1)
			qualifier = '\'';
		else
			qualifier = '\0';
		return qualifier;
	}

	/**
	 * Typing in the Other box checks Other, so the typed characters count as delimiters.
	 */
	public void textUpdated()
	{
		// Make sure we select the Other check box
		m_chkOther.setSelected(true);

		// And indicate that the delimiter(s) have changed
		delimitersChanged();
	}

	public void set() throws Throwable
	{
		// Call up to the base class first
		super.set();

		// The model is written to the real query only after the base class has run.
		m_model.saveHandler(getDataQuery());
	}

	private void refreshSample()
	{
		// The sample book stays locked while the sample handler is overwritten and re-read. Errors
		// are shown rather than thrown, and the finally block releases the lock.
		m_jBook.getLock();
		try
		{
			m_model.saveHandler(m_queryDlg.getSample().getSampleDataQuery());
			m_queryDlg.getSample().refresh();
		}
		catch (Exception e)
		{
			assert Debug.logException(e);
			showError(e);
		}
		finally
		{
			m_jBook.releaseLock();
		}
	}

	protected boolean becomingActive()
	{
		// Other tabs share the sample query, so it is rewritten from this tab's settings whenever
		// the tab is shown.
		refreshSample();
		return super.becomingActive();
	}
	
	private void updateModel()
	{
		m_model.update(m_chkConsecutiveDelimiters.isSelected(), getTextQualifierChar(m_iQualifierIndex), m_delimiters.toString());
	}
	
	/**
	 * Holds the three handler settings between reading and writing. The query's handler must be a
	 * DelimitedText, because the cast in getDelimitedTextHandler fails otherwise.
	 */
	static class DelimitedTextModel
	{
		private boolean m_bConsecutiveDelimiters;
		private char m_textQualifier;
		private String m_strDelimiters;
		
		private DelimitedTextModel(DataQuery dataQuery)
		{
			assert (dataQuery instanceof FileQuery) : "The Query should be a file query";
			DelimitedText handler = getDelimitedTextHandler(dataQuery);
			update(handler.isTreatConsecutiveDelimitersAsOne(), handler.getTextQualifier(), handler.getDelimiters());
		}

		private void saveHandler(DataQuery dataQuery)
		{
			assert (dataQuery instanceof FileQuery) : "The Query should be a file query";
			DelimitedText handler = getDelimitedTextHandler(dataQuery);
			setHandler(handler);
		}
		
		private void update(boolean bConsecutiveDelimiters, char textQualifier, String strDelimiters)
		{
			m_bConsecutiveDelimiters = bConsecutiveDelimiters;
			m_textQualifier = textQualifier;
			m_strDelimiters = strDelimiters;
		}
		
		private boolean isConsecutiveDelimiters()
		{
			return m_bConsecutiveDelimiters;
		}
		
		private char getTextQualifier()
		{
			return m_textQualifier;
		}
		
		private String getDelimiters()
		{
			return m_strDelimiters;
		}

		private DelimitedText getDelimitedTextHandler(DataQuery dataQuery)
		{
			return (DelimitedText)dataQuery.getDataHandler();
		}

		/**
		 * Copies all three stored values onto the given handler, which lets one model feed both
		 * the sample query and the real query.
		 */
		void setHandler(DelimitedText handler)
		{
			handler.setTreatConsecutiveDelimitersAsOne(m_bConsecutiveDelimiters);
			handler.setTextQualifier(m_textQualifier);
			handler.setDelimiters(m_strDelimiters);
		}
	}
}
