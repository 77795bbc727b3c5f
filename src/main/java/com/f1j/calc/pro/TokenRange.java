/*
 * Operator token with code 17; evaluate declares InterruptedException so an interruption raised
 * inside eval.range() can pass to the caller.
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Token;
import com.f1j.ss.CopyInfo;

public class TokenRange
	extends Token
{
	public TokenRange(int eFlags)
	{
		super((short) 17, eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		return new TokenRange(getAttributes());
	}

	public void evaluate(Evaluator eval)
		throws InterruptedException
	{
		eval.m_calcToken = m_next;

		eval.range();
	}
}
