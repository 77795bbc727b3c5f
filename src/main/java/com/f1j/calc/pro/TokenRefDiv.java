/*
 * Divides eval.m_val by a referenced cell's number, and hashes, unparses and writes itself as the
 * reference followed by operator 6.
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

public class TokenRefDiv
	extends TokenRefV
{
	public TokenRefDiv(int eFlags)
	{
		super(eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		TokenRef tokenRef = new TokenRefDiv(getAttributes());

		tokenRef.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);

		return tokenRef;
	}

	public void evaluate(Evaluator eval)
		throws InterruptedException
	{
		Value val = eval.getNumAndRefNum(m_iRow, m_bRowRelative, m_iCol, m_bColRelative);

		if (val != null)
		{
			// A zero divisor sets error code 2 on eval.m_val instead of dividing: 6 over 3 gives
			// 2, while 6 over 0 gives that error.
			if (val.m_nNumber != 0.0)
			{
				eval.m_val.m_nNumber /= val.m_nNumber;
			}
			else
			{
				eval.m_val.setError((short) 2);
			}
		}
	}

	public void hashCode(Formula input)
	{
		super.hashCode(input);
		input.addHash(6);
	}

	public void unparse(Unparser unparser)
	{
		super.unparse(unparser);
		Op.unparse((short) 6, unparser);
	}

	public void write(PostfixPtr postfix)
	{
		super.write(postfix);

		postfix.putToken(6);
	}
}
