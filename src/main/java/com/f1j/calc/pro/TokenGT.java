/*
 * Operator token with code 13; clone keeps only the attribute flags, and evaluation advances past
 * the token before calling eval.gt().
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Token;
import com.f1j.ss.CopyInfo;

public class TokenGT
	extends Token
{
	public TokenGT(int eFlags)
	{
		super((short) 13, eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		return new TokenGT(getAttributes());
	}

	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		eval.gt();
	}
}
