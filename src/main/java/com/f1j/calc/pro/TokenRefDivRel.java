/*
 * Variant of TokenRefDiv that fetches the divisor through getNumAndRefNumRel with row and column
 * only and keeps the same zero check; hashing, unparsing and writing are inherited.
 */
package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Token;
import com.f1j.calc.TokenRef;
import com.f1j.ss.CopyInfo;
import com.f1j.util.Value;

public class TokenRefDivRel
	extends TokenRefDiv
{
	public TokenRefDivRel(int eFlags)
	{
		super(eFlags);
	}

	public Token clone(CopyInfo copyInfo)
	{
		// Overridden so a clone stays this class instead of becoming a plain TokenRefDiv.
		TokenRef tokenRef = new TokenRefDivRel(getAttributes());

		tokenRef.set(m_iRow, m_iCol, m_bRowRelative, m_bColRelative);

		return tokenRef;
	}

	public void evaluate(Evaluator eval)
		throws InterruptedException
	{
		Value val = eval.getNumAndRefNumRel(m_iRow, m_iCol);

		if (val != null)
		{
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
}
