package com.f1j.swing.tools;

import com.f1j.util.NumberFormat;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Chooses a number format: the format codes of the categories given (each an array of codes) are
 * listed in category order, and the chosen or typed code stands in the field above them. A chart's
 * number can instead be linked to its source data with the check box below.
 */
public class NumberFormatChooser extends JPanel implements ListSelectionListener
{
	public static final long serialVersionUID = 1L;

	/**
	 * @param initNumFmts the format codes of the categories, entry i those of format type i
	 */
	public NumberFormatChooser(Container parent, int numSheets, Object[] initNumFmts)
	{
		this(parent, numSheets, null, initNumFmts);
	}

	/**
	 * @param formatTypes the format type of each entry of initNumFmts, or null for types 0, 1, ...
	 */
	public NumberFormatChooser(Container parent, int numSheets, short[] formatTypes, Object[] initNumFmts)
	{
		super(new BorderLayout(0, 4));
		m_parent = parent;
		ArrayList<String> codes = new ArrayList<String>();
		for (int i = 0; initNumFmts != null && i < initNumFmts.length; i++)
		{
			String[] fmts = (String[])initNumFmts[i];
			for (int j = 0; fmts != null && j < fmts.length; j++)
				if (fmts[j] != null && !codes.contains(fmts[j]))
					codes.add(fmts[j]);
		}
		m_txtFormat = new JTextField(20);
		m_lstFormats = new JList(codes.toArray());
		m_lstFormats.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_lstFormats.setVisibleRowCount(8);
		m_lstFormats.addListSelectionListener(this);
		m_chkLinked = new JCheckBox();
		m_chkLinked.setVisible(false);
		m_chkLinked.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				enableFormat();
				changed();
			}
		});
		m_txtFormat.getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
		{
			public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
			public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
			public void changedUpdate(javax.swing.event.DocumentEvent e) { changed(); }
		});
		add(m_txtFormat, BorderLayout.NORTH);
		add(new JScrollPane(m_lstFormats), BorderLayout.CENTER);
		add(m_chkLinked, BorderLayout.SOUTH);
	}

	/**
	 * Shows the format's code, and selects it in the list where it is there.
	 */
	public void numberFormatToTextFormat(NumberFormat format)
	{
		String code = format.getCustomFormatLocal();
		m_bIniting = true;
		try
		{
			m_txtFormat.setText(code);
			m_lstFormats.setSelectedValue(code, true);
		}
		finally
		{
			m_bIniting = false;
		}
	}

	/**
	 * Gives the format the code in the field.
	 */
	public void textFormatToNumberFormat(NumberFormat format) throws Throwable
	{
		format.setCustomFormatLocal(m_txtFormat.getText());
	}

	public boolean isLinked()
	{
		return m_chkLinked.isSelected();
	}

	public void setLinked(boolean bLinked)
	{
		m_chkLinked.setSelected(bLinked);
		enableFormat();
	}

	/**
	 * Offers linking to the source data, or takes the offer back.
	 */
	public void enableLinked(boolean bEnable)
	{
		m_chkLinked.setVisible(true);
		m_chkLinked.setEnabled(bEnable);
	}

	public void valueChanged(ListSelectionEvent e)
	{
		Object code = m_lstFormats.getSelectedValue();
		if (!e.getValueIsAdjusting() && code != null && !code.equals(m_txtFormat.getText()))
			m_txtFormat.setText((String)code);
	}

	/**
	 * A linked number takes the source's format, so its own can't be chosen.
	 */
	private void enableFormat()
	{
		m_txtFormat.setEnabled(!m_chkLinked.isSelected());
		m_lstFormats.setEnabled(!m_chkLinked.isSelected());
	}

	/**
	 * A change by the user is told to the panel holding the chooser, as a change of its own.
	 */
	private void changed()
	{
		if (!m_bIniting && m_parent != null)
			m_parent.childChangedEvent(new Container.Event(m_parent));
	}

	private final Container m_parent;
	private final JTextField m_txtFormat;
	private final JList m_lstFormats;
	private final JCheckBox m_chkLinked;
	private boolean m_bIniting;
}
