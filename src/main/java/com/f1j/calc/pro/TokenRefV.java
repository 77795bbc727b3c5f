package com.f1j.calc.pro;

import com.f1j.calc.TokenRef;

/**
 * A cell reference in the value class (token 68), the base of the references that are fused with
 * the operator or function applied to them.
 */
public class TokenRefV
	extends TokenRef
{
	public TokenRefV(int eFlags)
	{
		super((short) 68, eFlags);
	}
}
