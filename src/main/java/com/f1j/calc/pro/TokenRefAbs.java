/*
 * Joins a cell reference and a one-argument function into one token: evaluation fetches the
 * referenced number and stores its absolute value in eval.m_val, while hashing, unparsing and
 * writing emit the reference followed by function entry 24.
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Formula;
import com.f1j.calc.Func;
import com.f1j.calc.PostfixPtr;
import com.f1j.calc.Token;
import com.f1j.calc.TokenRef;
import com.f1j.calc.Unparser;
import com.f1j.ss.CopyInfo;
import com.f1j.util.Value;

public class TokenRefAbs
	extends TokenRefV
{
	public TokenRefAbs(int eFlags)
	{
		super(eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		TokenRef tokenRef = new TokenRefAbs(getAttributes());

		// The row, column and both relative flags are copied through set, so the clone refers to
		// the same cell.
		tokenRef.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);

		return tokenRef;
	}

	public void evaluate(Evaluator eval)
		throws InterruptedException
	{
		Value val = eval.getRefNumAndInc(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);

		if (val != null)
		{
			// A referenced -3.5 stores 3.5; a null from getRefNumAndInc leaves eval.m_val
			// unchanged.
			eval.m_val.m_nNumber = Math.abs(val.m_nNumber);
		}
	}

	public void hashCode(Formula input)
	{
		super.hashCode(input);
		input.addHash(33);
		input.addHash(24);
	}

	public void unparse(Unparser unparser)
	{
		super.unparse(unparser);

		unparser.m_iBuf = Func.m_funcs[24].unparse(unparser, 1, unparser.m_iBuf);
	}

	public void write(PostfixPtr postfix)
	{
		super.write(postfix);

		// Operand token 33 with word 24 matches the pair added in hashCode and the function table
		// entry used by unparse.
		postfix.putOperandToken(33);
		postfix.putWord(24);
	}
}
