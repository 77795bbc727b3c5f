package com.f1j.calc.pro;

import com.f1j.calc.Evaluator;
import com.f1j.calc.Formula;
import com.f1j.calc.Op;
import com.f1j.calc.PostfixPtr;
import com.f1j.calc.Token;
import com.f1j.calc.Unparser;
import com.f1j.calc.Value;
import com.f1j.ss.CopyInfo;

/**
 * Add operator where right side is a simpleton (constant only).
 */
public class TokenNumAdd
	extends TokenNum
{
	/**
	 * Create.
	 */
	public TokenNumAdd(int eFlags)
	{
		super(eFlags);
	}

	/**
	 * Clone given copyInfo.
	 *
	 * @param copyInfo
	 * @return
	 */
	public Token clone(CopyInfo copyInfo)
	{
		// TokenNum(int) leaves m_dNumber at 0, so the constant has to be copied after
		// construction.
		TokenNum tokenNum = new TokenNumAdd(getAttributes());

		// copy super's number data
		tokenNum.m_dNumber = m_dNumber;

		return tokenNum;
	}

	/**
	 * Add constant to the current value.
	 *
	 * @param eval
	 */
	public void evaluate(Evaluator eval)
	{
		eval.m_calcToken = m_next;

		// The current value is changed in place rather than popped and pushed again.
		Value curVal = eval.getCurVal();

		// A value that is not a number and fails checkNumber is left untouched, and nothing is
		// added.
		if (!curVal.isNumber() && !curVal.checkNumber(eval)) return;

		curVal.m_nNumber += m_dNumber;
	}

	/**
	 * Hash based on a hashcode sufficient for locating equal objects.
	 *
	 * @param input
	 */
	public void hashCode(Formula input)
	{
		// The trailing op code keeps this hash apart from a plain TokenNum or another constant
		// operator with the same number. For example, this class adds 3 and TokenNumSub adds 4.
		super.hashCode(input);
		// hash op code
		input.addHash(3);
	}

	/**
	 * Create unlocalized formula string.
	 *
	 * @param unparser
	 */
	public void unparse(Unparser unparser)
	{
		// The constant is unparsed before the operator, matching the order that write uses.
		super.unparse(unparser);
		Op.unparse((short) 3, unparser);
	}

	/**
	 * Write calculation engine format token representation.
	 *
	 * @param postfix
	 */
	public void write(PostfixPtr postfix)
	{
		// write super's member data
		super.write(postfix);
		// write op code
		postfix.putToken(3);
	}
}
