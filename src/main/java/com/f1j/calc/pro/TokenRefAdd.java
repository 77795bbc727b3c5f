/*
 * Adds a referenced cell's number to eval.m_val, and hashes, unparses and writes itself as the
 * reference followed by operator 3.
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Formula;
import com.f1j.calc.Op;
import com.f1j.calc.PostfixPtr;
import com.f1j.calc.Token;
import com.f1j.calc.TokenRef;
import com.f1j.calc.Unparser;
import com.f1j.ss.CopyInfo;
import com.f1j.util.Value;

public class TokenRefAdd
	extends TokenRefV
{
	public TokenRefAdd(int eFlags)
	{
		super(eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		TokenRef tokenRef = new TokenRefAdd(getAttributes());

		tokenRef.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);

		return tokenRef;
	}

	public void evaluate(Evaluator eval)
		throws InterruptedException
	{
		// The lookup takes row and column with their relative flags; a null result skips the
		// addition and leaves eval.m_val as it is.
		Value val = eval.getNumAndRefNum(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);

		if (val != null)
		{
			// For example, 2 in eval.m_val and 5 in the cell give 7.
			eval.m_val.m_nNumber += val.m_nNumber;
		}
	}

	public void hashCode(Formula input)
	{
		super.hashCode(input);
		input.addHash(3);
	}

	public void unparse(Unparser unparser)
	{
		super.unparse(unparser);
		Op.unparse((short) 3, unparser);
	}

	public void write(PostfixPtr postfix)
	{
		super.write(postfix);

		postfix.putToken(3);
	}
}
