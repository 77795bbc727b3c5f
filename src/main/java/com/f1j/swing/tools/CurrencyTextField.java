package com.f1j.swing.tools;

import com.f1j.stdgui.tools.Resources;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.CharToken;
import com.f1j.util.Group;
import com.f1j.util.StringParser;

/**
 * Text field holding an amount of money, written as the group's locale writes it: the currency
 * symbol before or after the number, thousands separators, and a minus sign or parentheses for a
 * negative amount.
 */
public class CurrencyTextField extends JTextField
    {
    public CurrencyTextField(Group group, int nColumns)
	{
	super(nColumns);
	m_group = group;
	}

    /**
     * The amount the text holds; throws when it holds none.
     */
    public double getValue() throws DialogDataException
	{
	m_group.getLock();
	try
	    {
	    BasicLocaleInfo bli = m_group.getBasicLocaleInfo();
	    StringParser parser = new StringParser(m_group, new CharBuffer(getText()));
	    parser.clipWhiteSpace();
	    boolean bParen = parser.clipChar(new CharToken(m_group, '('));
	    boolean bMinus = !bParen && parser.clipChar(new CharToken(m_group, '-'));
	    parser.clipWhiteSpace();
	    if (bli.m_stCurrencySymbol != null && parser.clipString(bli.m_stCurrencySymbol))
		parser.clipWhiteSpace();
	    // a sign may also follow the symbol, as in "$-5"
	    if (!bParen && !bMinus)
		bMinus = parser.clipChar(new CharToken(m_group, '-'));
	    if (parser.clipDouble(bli.m_ctThousandsSeparator, bli.m_ctDecimalSeparator))
		{
		double nValue = parser.m_nDouble;
		parser.clipWhiteSpace();
		if (bli.m_stCurrencySymbol != null && parser.clipString(bli.m_stCurrencySymbol))
		    parser.clipWhiteSpace();
		if (!bParen || parser.clipChar(new CharToken(m_group, ')')))
		    {
		    parser.clipWhiteSpace();
		    if (parser.atEnd())
			return (bParen || bMinus) ? -nValue : nValue;
		    }
		}
	    throw new DialogDataException(this, Resources.class, 1073741864);
	    }
	finally
	    {
	    m_group.releaseLock();
	    }
	}

    private final Group m_group;
    }
