package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Token;
import com.f1j.calc.Unparser;
import com.f1j.ss.CopyInfo;

/**
 * Place holder for a missing function argument.  Evaluates to an empty
 * value and unparses to nothing.
 */
public class TokenMissingArg
	extends Token
{
	public TokenMissingArg(int eFlags)
	{
		super((short) 22, eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		return new TokenMissingArg(getAttributes());
	}

	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;
		// Takes a new stack slot and marks it empty, so this argument still fills its place on the
		// stack.
		eval.getPreIncVal().setEmpty();
	}

	/**
	 * Advancing m_iBuf keeps the buffer index in step, because every operand token claims one
	 * buffer.
	 */
	public void unparse(Unparser unparser)
	{
		// nothing is unparsed, only an empty buffer is taken
		unparser.m_iBuf++;
	}
}
