/*
 * Holds one report parameter value of a numeric type code, built either from text parsed with the
 * group's locale or from a calculated CalcValue. Type 2 is kept as an int, types 3 and 5 as a
 * double, type 7 as a boolean stored as 1 or 0 in the int field, and all other types as text. Each
 * typed getter accepts only the matching codes and passes any other type to the parameter's
 * invalid-value error.
 */
package com.f1j.ss.report;

import com.f1j.ss.CalcValue;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.StringHelpers;
import com.f1j.util.StringParser;

/**
 * The value of a report parameter.
 */
public class ReportParameterValue {

	private final short m_type;
	private String m_string;
	private double m_double;
	private int m_int;
	/**
	 * True when the source text is null or empty, or the CalcValue is null; for text-typed
	 * CalcValues it is also true when the rendered text is empty. Only the one field that matches
	 * the type is filled.
	 */
	private boolean m_bEmpty;

	public ReportParameterValue(Group group, short type, String value) throws F1Exception {
		m_type = type;
		m_bEmpty = StringHelpers.isNullOrEmpty(value);
		if (!m_bEmpty) {
			// Types 2, 3 and 5 are parsed, using the group's locale separators. Type 7 stores 1
			// or 0 from boolean text such as "1", "true" or "yes". Every other type keeps the raw
			// text.
			if (type == 2 || type == 3 || type == 5) {
				BasicLocaleInfo loc = group.getBasicLocaleInfo();
				StringParser parser = group.getStringParser(value);
				if (type == 3 || type == 5) {
					// The thousands and decimal separators come from the group's locale, so the
					// same text can parse differently under another locale.
					if (!parser.clipDouble(loc.m_ctThousandsSeparator, loc.m_ctDecimalSeparator)) {
						ReportParameterImpl.throwInvalidValueForParameterType(
								null,
								value,
								Short.toString(type),
								Short.toString(type));
					}
					m_double = parser.m_nDouble;
				}
				else {
					if (!parser.clipInt()) {
						// error
						ReportParameterImpl.throwInvalidValueForParameterType(
								null,
								value,
								Short.toString(type),
								Short.toString(type));
					}
					m_int = parser.m_nInt;
				}
			}
			else if (type == 7)
				m_int = ReportParameterImpl.getBooleanValue(value, Short.toString(type), Short.toString(type)) ? 1 : 0;
			else
				m_string = value;
		}
	}

	ReportParameterValue(short type, CalcValue value) {
		m_type = type;
		m_bEmpty = value == null;
		if (!m_bEmpty) {
			switch (type) {
				case 7:
					// Treat this parameter as a boolean: Use an
					// integer type in the underlying type
					m_int = value.isTrue() ? 1 : 0;
					break;
				case 2:
					// The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
					m_int = (int)value.getNumber();
					break;
				case 3:
				case 5:
					m_double = value.getNumber();
					break;
				default:
					// Work out the textual representation of the value:
					CharBuffer buffer = new CharBuffer();
					value.getText(buffer);
					m_string = buffer.toString();
					// A non-null value whose text renders empty is still marked empty, matching
					// the text constructor's rule.
					m_bEmpty = StringHelpers.isNullOrEmpty(m_string);
					break;
			}
		}
	}

	public boolean isEmpty() {
		return m_bEmpty;
	}

	public short getType() {
		return m_type;
	}

	/**
	 * Only types 1, 4 and 6 return text; any other code, including ones that also store text, goes
	 * to the invalid-value error with the stored string.
	 */
	public String getString() throws F1Exception {
		switch (m_type) {
			case 1:
			case 4:
			case 6:
				return m_string;
			default:
				ReportParameterImpl.throwInvalidValueForParameterType(
						null,
						m_string,
						Short.toString(m_type),
						Short.toString(m_type));
		}
		return null;
	}

	public double getDouble() throws F1Exception {
		switch (m_type) {
			case 3:
			case 5:
				return m_double;
			default:
				ReportParameterImpl.throwInvalidValueForParameterType(
						null,
						Double.toString(m_double),
						Short.toString(m_type),
						Short.toString(m_type));
		}
		return 0;
	}

	public int getInteger() throws F1Exception {
		switch (m_type) {
			case 2:
				return m_int;
			default:
				ReportParameterImpl.throwInvalidValueForParameterType(
						null,
						Integer.toString(m_int),
						Short.toString(m_type),
						Short.toString(m_type));
		}
		return 0;
	}

	public boolean getBoolean() throws F1Exception {
		switch (m_type) {
			case 7:
				// Any nonzero int reads as true, though both constructors store only 1 or 0.
				return m_int != 0;
			default:
				ReportParameterImpl.throwInvalidValueForParameterType(
						null,
						Integer.toString(m_int),
						Short.toString(m_type),
						Short.toString(m_type));
		}
		return false;
	}

}
