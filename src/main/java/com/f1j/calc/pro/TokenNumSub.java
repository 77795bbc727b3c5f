/*
 * Subtracts the constant m_dNumber from the evaluator's current number, and hashes, unparses and
 * writes itself as that literal followed by operator 4.
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Formula;
import com.f1j.calc.Op;
import com.f1j.calc.PostfixPtr;
import com.f1j.calc.Token;
import com.f1j.calc.Unparser;
import com.f1j.calc.Value;
import com.f1j.ss.CopyInfo;

public class TokenNumSub
	extends TokenNum
{
	public TokenNumSub(int eFlags)
	{
		super(eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		// The int constructor leaves m_dNumber at its default 0.0, so the constant has to be
		// copied here.
		TokenNum tokenNum = new TokenNumSub(getAttributes());

		tokenNum.m_dNumber = m_dNumber;

		return tokenNum;
	}

	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		Value leftVal = eval.getNumber();

		if (leftVal != null)
		{
			// A current 10 with constant 3 becomes 7; a null from getNumber leaves everything
			// unchanged.
			leftVal.m_nNumber -= m_dNumber;
		}
	}

	public void hashCode(Formula input)
	{
		super.hashCode(input);
		input.addHash(4);
	}

	public void unparse(Unparser unparser)
	{
		super.unparse(unparser);
		Op.unparse((short) 4, unparser);
	}

	public void write(PostfixPtr postfix)
	{
		super.write(postfix);
		postfix.putToken(4);
	}
}
