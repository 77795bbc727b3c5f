/*
 * Operator token with code 15 and a package-private constructor; evaluation advances the evaluator
 * past it and then calls eval.iSect().
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Token;
import com.f1j.ss.CopyInfo;

public class TokenISect
	extends Token
{
	TokenISect(int eFlags)
	{
		super((short) 15, eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		return new TokenISect(getAttributes());
	}

	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		eval.iSect();
	}
}
