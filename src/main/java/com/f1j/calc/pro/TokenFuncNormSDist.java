/*
 * Applies normsdist to the evaluator's current number: the value from getNumber is replaced in
 * place by DistributionFuncs.normsdist of itself.
 */
package com.f1j.calc.pro;

import com.f1j.calc.DistributionFuncs;
import com.f1j.calc.Evaluator;
import com.f1j.calc.Func;
import com.f1j.calc.Token;
import com.f1j.calc.TokenFunc;
import com.f1j.calc.Value;
import com.f1j.ss.CopyInfo;

public class TokenFuncNormSDist
	extends TokenFunc
{
	public TokenFuncNormSDist(Func func, int eFlags)
	{
		super(func, (short) 33, eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		return new TokenFuncNormSDist(m_func, getAttributes());
	}

	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		Value val = eval.getNumber();

		// A null from getNumber means nothing is written and the evaluator is left as it is.
		if (val != null)
		{
			val.m_nNumber = DistributionFuncs.normsdist(val.m_nNumber);
		}
	}
}
