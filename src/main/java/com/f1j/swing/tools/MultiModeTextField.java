package com.f1j.swing.tools;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

/**
 * Text field that takes any text in text mode and only a decimal number in decimal mode. The
 * allowed strings, such as the names of reserved values, are taken in either mode.
 */
public class MultiModeTextField extends javax.swing.JTextField
{
	public static final long serialVersionUID = 1L;

	public static enum FieldMode { TEXT_MODE, DECIMAL_MODE };

	/**
	 * @param chDecimal the decimal separator of decimal mode
	 */
	public MultiModeTextField(char chDecimal)
	{
		m_chDecimal = chDecimal;
		PlainDocument doc = new PlainDocument();
		doc.setDocumentFilter(new Filter());
		setDocument(doc);
	}

	/**
	 * A text that the new mode doesn't take is cleared.
	 */
	public void setMode(FieldMode mode)
	{
		m_mode = mode;
		if (!isAllowed(getText()))
			setText("");
	}

	public void setAllowedStrings(Object[] allowed)
	{
		m_allowed = allowed;
	}

	/**
	 * In decimal mode: a sign, digits, one decimal separator and an exponent, or the start of one
	 * while it is typed, or one of the allowed strings.
	 */
	boolean isAllowed(String text)
	{
		if (m_mode != FieldMode.DECIMAL_MODE || text.length() == 0)
			return true;
		for (int i = 0; m_allowed != null && i < m_allowed.length; i++)
			if (m_allowed[i] != null && m_allowed[i].toString().equals(text))
				return true;
		String sep = (m_chDecimal == '.') ? "\\." : java.util.regex.Pattern.quote(String.valueOf(m_chDecimal));
		return text.matches("[-+]?[0-9]*(" + sep + "[0-9]*)?([eE][-+]?[0-9]*)?");
	}

	private class Filter extends DocumentFilter
	{
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
		{
			replace(fb, offset, 0, string, attr);
		}

		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
		{
			replace(fb, offset, length, "", null);
		}

		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
		{
			String old = fb.getDocument().getText(0, fb.getDocument().getLength());
			String result = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
			if (isAllowed(result))
				fb.replace(offset, length, text, attrs);
			else
				java.awt.Toolkit.getDefaultToolkit().beep();
		}
	}

	private final char m_chDecimal;
	private FieldMode m_mode = FieldMode.TEXT_MODE;
	private Object[] m_allowed;
}
