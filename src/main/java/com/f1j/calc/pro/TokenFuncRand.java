/*
 * Function token with code 33; clone keeps m_func and the attribute flags, and evaluation moves
 * the evaluator to the next token before handing all work to eval.rand().
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Func;
import com.f1j.calc.Token;
import com.f1j.calc.TokenFunc;
import com.f1j.ss.CopyInfo;

public class TokenFuncRand
	extends TokenFunc
{
	public TokenFuncRand(Func func, int eFlags)
	{
		super(func, (short) 33, eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		return new TokenFuncRand(m_func, getAttributes());
	}

	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		eval.rand();
	}
}
