/*
 * Holds a constant operand of a formula (number, text, logical, error or other value) and moves it
 * between the formula's forms. write emits it into the postfix stream, evaluate loads it into the
 * evaluator's value, and unparse turns it back into formula text through the Unparser's buffer
 * stack. Text lives in m_chars when m_eType is 2, and every other type keeps its payload in
 * m_dNumber. equals and hashCode read the same fields, so equal tokens hash alike.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;

public class TokenValue extends Token {
	public void unparse(Unparser unp) {
		com.f1j.util.Value val = unp.m_val;

		// This reuses the Unparser's shared Value rather than allocating one per token. For type 2
		// it copies the characters; for any other type it copies the number.
		if (m_eType != 2) {
			val.m_eType = m_eType;
			val.m_nNumber = m_dNumber;
		} else {
			val.makeEmptyText(m_chars.length).append(m_chars);
		}

		int iChar;
		if (val.isText()) {
			CharBuffer buf = unp.m_bufs[++unp.m_iBuf];
			buf.append('\"');
			// Embedded quotes are doubled, so the text a"b is written as "a""b".
			for (iChar = 0; iChar < val.m_text.length(); iChar++) {
				char ch = val.m_text.charAt(iChar);
				if (ch == '\"') {
					buf.append('\"');
				}
				buf.append(ch);
			}
			buf.append('\"');
		} else if ((unp.m_flags & 0x40000) != 0) {
			CharBuffer buf = unp.m_bufs[++unp.m_iBuf];
			buf.append('#');
			buf.append('#');
			buf.appendBase32Encoded(m_dNumber);
		} else {
			val.appendValue(unp.m_bufs[++unp.m_iBuf], unp.m_calcEngine.m_group, unp.m_bli);
		}
	}

	public void write(PostfixPtr postfixPtr) {
		switch (getToken()) {
			case 29:
				postfixPtr.putToken((short) 29);
				postfixPtr.putByte((m_dNumber != 0) ? 1 : 0);
				break;
			case 23:
				postfixPtr.putToken((short) 23);
				postfixPtr.putString(m_chars, false);
				break;
			case 31:
				// store as a 16-bit integer when the number fits exactly
				int nInt = ((int)m_dNumber) & 0xffff;
				if (nInt == m_dNumber) {
					postfixPtr.putToken((short) 30);
					postfixPtr.putWord(nInt);
				} else {
					postfixPtr.putToken((short) 31);
					postfixPtr.putDouble(m_dNumber);
				}
				break;
			case 28:
				postfixPtr.putToken((short) 28);
				postfixPtr.putByte(Value.cvtToExcelError((short)m_dNumber));
				break;
		}
	}

	/**
	 * The token code is chosen from the value's type: 31 for a number, 23 for text, 29 for a
	 * logical, 28 for an error, and 22 for anything else.
	 */
	public TokenValue(com.f1j.util.Value val, int attr) {
		super(val.isNumber() ? (short) 31
					   : (val.isText() ? (short) 23
										  : (val.isLogical() ? (short) 29
																 : (val.isError() ? (short) 28 : (short) 22))), attr);
		m_eType = val.m_eType;

		if (m_eType == 2)
			m_chars = val.m_text.getChars();
		else
			m_dNumber = val.m_nNumber;
	}

	public TokenValue(short token) {
		this(token, 0);
	}

	public TokenValue(short token, int attr) {
		super(token, attr);
	}

	public Token clone(CopyInfo copyInfo) {
		TokenValue tokenVal = new TokenValue(getToken(), getAttributes());

		tokenVal.m_dNumber = m_dNumber;
		// The clone shares the same character array rather than copying it, so neither token may
		// change m_chars in place.
		tokenVal.m_chars = m_chars;
		tokenVal.m_eType = m_eType;

		return tokenVal;
	}

	public void evaluate(Evaluator e) {
		Value val;

		e.m_calcToken = m_next;

		// The evaluator's value is overwritten with this constant. For text, a fresh empty text of
		// the right length is filled from m_chars.
		val = e.getPreIncVal();
		if ((val.m_eType = m_eType) != 2)
			val.m_nNumber = m_dNumber;
		else {
			val.makeEmptyText(m_chars.length).append(m_chars);
		}

		e.m_calcToken = m_next;
	}

	public boolean isConstant() {
		return( true );
	}

	public boolean equals(Token token) {
		int i;

		if (!super.equals(token))
			return false;

		TokenValue tokenVal = (TokenValue)token;
		if (m_eType != tokenVal.m_eType)
			return false;

		if (m_eType == 2) {
			if (m_chars.length != tokenVal.m_chars.length)
				return false;
			for (i = m_chars.length; --i >= 0; )
				if (m_chars[i] != tokenVal.m_chars[i])
					return false;
		} else if (m_dNumber != tokenVal.m_dNumber)
			return false;

		return true;
	}

	public void hashCode(Formula hash) {
		super.hashCode(hash);

		if (m_eType == 2) {
			for (int i = m_chars.length; i-- > 0; )
				hash.addHash(m_chars[i]);
		} else {
			// Numbers are truncated for hashing, so 2.3 and 2.7 both add 2, while equals still
			// tells them apart.
			hash.addHash((int)m_dNumber);
		}
	}

	public double m_dNumber; // only used for non-text values
	public char[] m_chars;
	/**
	 * This is the type code copied from the source Value: 2 selects m_chars, and any other code
	 * selects m_dNumber.
	 */
	public byte m_eType;
}
