package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Formula;
import com.f1j.calc.PostfixPtr;
import com.f1j.calc.Token;
import com.f1j.calc.Unparser;
import com.f1j.calc.Value;
import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;

/**
 * Number literal token.
 */
public class TokenNum
	extends Token
{
	/**
	 * Value of this node.
	 */
	public double m_dNumber;

	/**
	 * Create without a value.
	 */
	public TokenNum(int eFlags)
	{
		super((short) 31, eFlags);
	}

	/**
	 * Create with a given value.
	 */
	public TokenNum(double dNumber, int eFlags)
	{
		super((short) 31, eFlags);
		m_dNumber = dNumber;
	}

	/**
	 * Clone based on given copy info. (m_dNumber only)
	 *
	 * @param copyInfo
	 * @return
	 */
	public Token clone(CopyInfo copyInfo)
	{
		return new TokenNum(m_dNumber, getAttributes());
	}

	/**
	 * Return true if token classes and member data values match.
	 *
	 * @param token
	 * @return
	 */
	public boolean equals(Token token)
	{
		if (!super.equals(token)) return false;

		// The cast assumes super.equals already rejected tokens of other classes. With ==, NaN
		// never matches itself and 0.0 matches -0.0.
		return m_dNumber == ((TokenNum) token).m_dNumber;
	}

	/**
	 * Push number onto stack.
	 *
	 * @param eval
	 */
	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		Value val = eval.getPreIncVal();

		val.m_eType = 1;

		val.m_nNumber = m_dNumber;
	}

	/**
	 * Hash based on a hashcode sufficient for locating equal objects.
	 *
	 * @param input
	 */
	public void hashCode(Formula input)
	{
		// The int cast truncates, so 2.5 and 2.9 hash alike, but equals still tells them apart.
		super.hashCode(input);
		// hash on base class then on own member
		input.addHash((int) m_dNumber);
	}

	/**
	 * Create unlocalized formula string.
	 *
	 * @param unparser
	 */
	public void unparse(Unparser unparser)
	{
		// With flag 0x40000 set, the number is written as "##" plus its base-32 encoding.
		// Otherwise it goes through the group formatter, using the decimal separator from m_bli.
		if ((unparser.m_flags & 0x40000) != 0)
		{
			// The pre-increment claims the next buffer for this operand. The else branch does the
			// same.
			CharBuffer sb = unparser.m_bufs[++unparser.m_iBuf];

			sb.append('#');
			sb.append('#');
			sb.appendBase32Encoded(m_dNumber);
		}
		else
		{
			unparser.m_calcEngine.m_group.append(m_dNumber,
				unparser.m_bufs[++unparser.m_iBuf],
				unparser.m_bli.m_ctDecimalSeparator);
		}
	}

	/**
	 * Write calculation engine format token representation.
	 *
	 * @param postfix
	 */
	public void write(PostfixPtr postfix)
	{
		// write data and op code
		int number = (int) m_dNumber & 0xffff;

		// Only whole numbers from 0 to 65535 survive the mask and fit in one word. For example,
		// 42.0 does, while 2.5, -1.0 and 70000.0 (masked to 4464) take the double form.
		if (number == m_dNumber)
		{
			// write op code and single word
			postfix.putToken(30);
			postfix.putWord(number);
		}
		else
		{
			// write op code and double
			postfix.putToken(31);
			postfix.putDouble(m_dNumber);
		}
	}
}
