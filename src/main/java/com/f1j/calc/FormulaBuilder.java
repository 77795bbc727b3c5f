/*
 * Builds the token chain of one formula at a time for a CalcEngine, with tokens arriving in
 * postfix order. Most put methods create a token and pass it to putToken, which links it after the
 * previous token and moves an operand-stack index so that m_tokens holds the last token of each
 * pending operand; functions and operators pop their arguments and take the first argument's slot.
 * Functions 1 and 100 rewire the if, choose and goto tokens already on that stack and leave gotos
 * pending until the next token is put. A build runs startTokens, the put methods, then
 * finishTokens.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.f1j.ss.CalcFormula;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.ValueArray;

import java.util.Arrays;

public class FormulaBuilder extends Base {
	/**
	 * Creates a new <code>FormulaBuilder</code> instance.
	 *
	 */
public FormulaBuilder(CalcEngine ce) {
		m_calcEngine = ce;
	}
	
	/**
	 * Builders cannot be copied through the Mutable and Const contract; both newInstance and copy
	 * throw.
	 */
	public final Mutable newInstance(CopyInfo info) {
		throw new UnsupportedOperationException();
	}

	public final void copy(Const src, CopyInfo info) {
		throw new UnsupportedOperationException();
	}

/**
 * Completes the formula begun by startTokens: the chain is attached to a Formula, its flags are
 * computed, and the engine's getFormula returns either that object or an equal one it already
 * holds, which is what the caller receives.
 */
public CalcFormula finishTokens() {
		Formula key;
		// A Formula left over from an earlier call whose key was not kept is reused instead of
		// allocating a new one.
		if (m_savedFormula != null) {
			key = m_savedFormula;
			m_savedFormula = null;
		} else {
			key = new Formula();
		}
		key.m_firstToken = m_firstToken;
		key.getFlags();
		m_iTotalFormulas++;
		// When getFlags sets bit 0x10000, the key is wrapped in a TemplateFormula before lookup,
		// so the wrapper is what the engine may keep.
		if ((key.m_iFlags & 0x10000) != 0)
			key = new TemplateFormula(m_calcEngine, key);
		Formula ret = m_calcEngine.getFormula(key);
		// An equal formula already existed, so the key was not kept; it loses its tokens and
		// m_iHash and is parked for the next call.
		if (ret != key) {
			m_savedFormula = key;
			key.m_iHash = 0;
			key.m_firstToken = null;
		}
		// Clearing both chain ends and both arrays drops references to this formula's tokens; the
		// arrays keep their size for the next build.
		m_firstToken = null;
		m_prevToken = null;
		Arrays.fill(m_gotoTokens, null);
		Arrays.fill(m_tokens, null);
		return ret;
	}

public void startTokens(boolean bArray, boolean bShared) {
		startTokens(bArray);
	}

/**
 * Must run before any put method; it empties the operand stack and the pending goto list (index
 * -1), allocating both arrays with 10 slots the first time.
 */
public void startTokens(boolean bArray) {
		if (m_tokens == null) {
			m_gotoTokens = new TokenGoto[10];
			m_tokens = new Token[10];
		}
		m_iCurGotoToken = -1;
		m_iCurToken = -1;
		m_bArrayFormula = bArray;
		// An array formula starts its chain with a TokenArrayStart, so later tokens link after it;
		// otherwise the chain stays empty until the first putToken.
		m_firstToken = bArray ? ((Token) (new TokenArrayStart()))
				: ((Token) (null));
		m_prevToken = m_firstToken;
	}

/**
 * Queues a goto token whose target is still unknown; the next putToken points every queued token
 * at itself and empties the queue.
 */
protected void addGotoToken(TokenGoto tgoto) {
		try {
			// When the last slot is used, checkSize from Base supplies a larger array before the
			// store. Exceptions are caught and reported only through an assert, so with assertions
			// disabled they pass silently.
			if (++m_iCurGotoToken == m_gotoTokens.length)
				m_gotoTokens = (TokenGoto[]) checkSize(TokenGoto.class,
						m_gotoTokens, m_iCurGotoToken + 1, m_iCurGotoToken / 2);
			m_gotoTokens[m_iCurGotoToken] = tgoto;
		} catch (Throwable t) {
			assert actrace("com.f1j.calc.addGotoToken() got exception: " + t);
		}
	}

/**
 * Appends token to the chain, moves the stack top by iTokenIncr and stores token there. Operands
 * push with 1; a token consuming n operands uses 1 - n and overwrites its first operand's slot.
 * Example: three arguments in slots 2, 3 and 4 (top 4) with increment -2 leave top 2 holding the
 * function token.
 */
protected void putToken(Token token, int iTokenIncr) {
		try {
			if (m_prevToken != null)
				m_prevToken.m_next = token;
			else
				m_firstToken = token;
			m_prevToken = token;
			if ((m_iCurToken += iTokenIncr) >= m_tokens.length)
				m_tokens = (Token[]) checkSize(Token.class, m_tokens,
						m_iCurToken + 1, m_iCurToken / 2);
			m_tokens[m_iCurToken] = token;
			// Every pending goto now targets this token, and the pending index ends at -1.
			for (; m_iCurGotoToken >= 0; m_iCurGotoToken--)
				m_gotoTokens[m_iCurGotoToken].m_goto = token;
		} catch (Throwable t) {
			assert actrace("com.f1j.calc.putToken() got exception: " + t);
		}
	}

protected void putTokenArray(ValueArray arr, boolean bArray, short tokenType,
			int parens) {
		TokenArray token = new TokenArray(arr, bArray, tokenType, parens);
		putToken(token, 1);
	}

public void putTokenValue(com.f1j.util.Value val, int parens) {
		TokenValue token = new TokenValue(val, parens);
		putToken(token, 1);
	}

protected void putTokenSum(int iArgCount, int parens) {
		// checkFuncArgs reads the arguments still on the stack, so it must run before putToken
		// pops them; TokenSum sets its own type, which the assert compares with the computed one.
		short tokenType = checkFuncArgs(Func.getFunc(4), iArgCount);
		TokenSum token = new TokenSum(iArgCount, parens);
		putToken(token, 1 - iArgCount);
		assert m_prevToken.getTokenType() == tokenType;
	}

protected void putTokenGoto() {
		TokenGoto token = new TokenGoto();
		putToken(token, 1);
	}

protected void putTokenIf() {
		TokenIf token = new TokenIf();
		putToken(token, 1);
	}

protected void putTokenChoose() {
		TokenChoose token = new TokenChoose();
		putToken(token, 1);
	}

protected void putTokenIndexExtension(short tokenType, int index,
			int parenCount) {
		TokenIndexExtension tokenExt = new TokenIndexExtension(tokenType,
				index, parenCount);
		putToken(tokenExt, 1);
	}

protected void putTokenIndexExtension(int index, int parenCount) {
		TokenIndexExtension tokenExt = new TokenIndexExtension(index,
				(short) 2176, parenCount);
		putToken(tokenExt, 1);
	}

protected void putTokenRef(int row, int col, boolean rowRelative,
			boolean colRelative, short token, int parens) {
		TokenRef ref = new TokenRef(row, col, rowRelative, colRelative, token,
				parens);
		putToken(ref, 1);
	}

protected void putTokenArea(int r1, int col1, int r2, int col2,
			boolean row1Rel, boolean col1Rel, boolean row2Rel,
			boolean col2Rel, short token, int parens) {
		TokenArea ref = new TokenArea(r1, col1, r2, col2, row1Rel, col1Rel,
				row2Rel, col2Rel, token, parens);
		putToken(ref, 1);
	}

protected void putTokenRef3d(ExternSheet sheet, int row, int col,
			boolean rowRel, boolean col1Rel, short token, int parens) {
		TokenRef3d ref = new TokenRef3d(sheet, row, col, rowRel, col1Rel,
				token, parens);
		putToken(ref, 1);
	}

protected void putTokenArea3d(ExternSheet sheet, int r1, int col1, int r2,
			int col2, boolean row1Rel, boolean col1Rel, boolean row2Rel,
			boolean col2Rel, short token, int parens) {
		TokenArea3d ref = new TokenArea3d(sheet, r1, col1, r2, col2, row1Rel,
				col1Rel, row2Rel, col2Rel, token, parens);
		putToken(ref, 1);
	}

protected void putTokenFunc(int iFuncNum, short tokenType, int parens) {
		Func f = Func.getFunc(iFuncNum);
		Token token;
		// Variable-argument functions are passed on with their minimum argument count and
		// tokenType + 1; fixed ones take exactly m_nMinArgs arguments off the stack.
		if (f.m_bIsVarArgs) {
			putTokenFuncVar(iFuncNum, f.m_nMinArgs, (short) (tokenType + 1),
					parens);
		} else {
			int numArgs = f.m_nMinArgs;
			// Computed while the arguments are still on the stack; it may retype their tokens, and
			// its result replaces the new token's type after the push.
			short tokenTypeOverRide = checkFuncArgs(f, numArgs);
			if (f.m_bBasicFunc)
				token = new TokenFuncBasic(f, tokenType, parens);
			else
				token = new TokenFunc(f, tokenType, parens);
			putToken(token, 1 - numArgs);
			m_prevToken.setTokenType(tokenTypeOverRide);
		}
	}

/**
 * Builds a function token over numArgs stack operands. A count outside the function's minimum and
 * maximum is ignored: no token is added and the stack is unchanged.
 */
protected void putTokenFuncVar(int iFuncNum, int numArgs, short tokenType,
			int parens) {
		Func f = Func.getFunc(iFuncNum);
		// 0xffffff9f is the complement of 0x60, so this clears the 0x60 bits of tokenType and sets
		// 0x40.
		if (f.m_eFuncNum == 255)
			tokenType = (short) (tokenType & 0xffffff9f | 0x40);
		if (numArgs < f.m_nMinArgs || numArgs > f.m_nMaxArgs)
			return;
		Token token;
		if (f.m_bBasicFunc) {
			if (iFuncNum == 4)
				token = new TokenSum(numArgs, parens);
			else
				token = new TokenFuncVarBasic(f, numArgs, tokenType, parens);
		} else {
			token = new TokenFuncVar(f, numArgs, tokenType, parens);
		}
		// Function 1 built with putTokenIf and putTokenGoto: with three arguments the stack from
		// the top is goto, false value, goto, true value, TokenIf, test; with two it is goto, true
		// value, TokenIf, test. TokenIf is accepted by addGotoToken, so it is a TokenGoto and this
		// test holds for both layouts.
		if (iFuncNum == 1 && m_tokens[m_iCurToken - 2] instanceof TokenGoto) {
			if (numArgs == 3) {
				TokenIf tokenIf = (TokenIf) m_tokens[m_iCurToken - 4];
				TokenGoto tokenGoto = (TokenGoto) m_tokens[m_iCurToken - 2];
				TokenGoto tokenGoto2 = (TokenGoto) m_tokens[m_iCurToken];
				Token tokenTest = m_tokens[m_iCurToken - 5];
				// A test of token type 1 or 3, or 2 in an array formula, gives the if and goto
				// tokens their array variants and the function token type 1; any other test leaves
				// them unchanged.
				switch (tokenTest.getTokenType()) {
				case 2: // '\002'
					if (!m_bArrayFormula)
						break;
					// fall through

				case 1: // '\001'
				case 3: // '\003'
					checkIfChooseArgs(f, numArgs);
					tokenIf.m_eSpecial = TokenGoto.eSpecialIfArray;
					tokenGoto.m_eSpecial = TokenGoto.eSpecialIfArrayAfterTrue;
					tokenGoto2.m_eSpecial = TokenGoto.eSpecialIfArrayAfterFalse;
					token.setTokenType((short) 1);
					break;
				}
				// Popping five slots puts the function token where the test was; the TokenIf then
				// jumps to the start of the false branch, and both gotos wait for the next token
				// put.
				putToken(token, -5);
				tokenIf.m_goto = tokenGoto.m_next;
				addGotoToken(tokenGoto2);
				addGotoToken(tokenGoto);
			} else {
				TokenIf tokenIf = (TokenIf) m_tokens[m_iCurToken - 2];
				TokenGoto tokenGoto2 = (TokenGoto) m_tokens[m_iCurToken];
				Token tokenTest = m_tokens[m_iCurToken - 3];
				switch (tokenTest.getTokenType()) {
				case 2: // '\002'
					if (!m_bArrayFormula)
						break;
					// fall through

				case 1: // '\001'
				case 3: // '\003'
					checkIfChooseArgs(f, numArgs);
					tokenIf.m_eSpecial = TokenGoto.eSpecialIfArray;
					tokenGoto2.m_eSpecial = TokenGoto.eSpecialIfArrayAfterTrueNoFalse;
					token.setTokenType((short) 1);
					break;
				}
				// Popping three slots replaces the test; with no false branch, the TokenIf and the
				// trailing goto both wait for the next token put.
				putToken(token, -3);
				addGotoToken(tokenIf);
				addGotoToken(tokenGoto2);
				tokenIf.m_bSingleArg = true;
			}
		} else if (iFuncNum == 100) {
			// For function 100 the stack holds the test, the TokenChoose, then a value and a goto
			// per choice. Example: numArgs 3 (nparam 2) with top 9 gives test at 4, choose at 5,
			// values at 6 and 8, gotos at 7 and 9.
			int nparam = numArgs - 1;
			TokenChoose tokenChoose = (TokenChoose) m_tokens[m_iCurToken - nparam
					* 2];
			Token tokenTest = m_tokens[m_iCurToken - nparam * 2 - 1];
			switch (tokenTest.getTokenType()) {
			case 2: // '\002'
				if (!m_bArrayFormula)
					break;
				// fall through

			case 1: // '\001'
			case 3: // '\003'
				checkIfChooseArgs(f, numArgs);
				tokenChoose.m_eSpecial = TokenGoto.eSpecialChooseArray;
				token.setTokenType((short) 1);
				break;
			}
			// After popping 2 * nparam + 1 slots the top is the test's old slot, so slot top + 2i
			// + 1 is the TokenChoose for i 0 and the goto after choice i otherwise. Each is
			// queued, and m_tokens[i] gets the token following it, which starts choice i + 1; in
			// array mode goto i also gets m_eSpecial i.
			putToken(token, -2 * nparam - 1);
			tokenChoose.m_tokens = new Token[nparam];
			int i = 0;
			do {
				TokenGoto tokenGoto2 = (TokenGoto) m_tokens[m_iCurToken + i
						* 2 + 1];
				addGotoToken(tokenGoto2);
				if (i > 0 && tokenChoose.m_eSpecial != TokenGoto.eSpecialNormal)
					tokenGoto2.m_eSpecial = (short) i;
				if (i == nparam)
					break;
				tokenChoose.m_tokens[i++] = tokenGoto2.m_next;
			} while (true);
		} else {
			short tokenTypeOverRide = checkFuncArgs(f, numArgs);
			putToken(token, 1 - numArgs);
			m_prevToken.setTokenType(tokenTypeOverRide);
		}
	}

protected void putTokenQueryField(SharedIdentifier ident, short token,
			int parens) {
		TokenQueryField tokenQField = new TokenQueryField(ident, token, parens);
		putToken(tokenQField, 1);
	}

protected void putTokenVRef(SharedVRef vref, short tokenType, int parens) {
		TokenVRef tokenVRef = new TokenVRef(vref, tokenType, parens);
		putToken(tokenVRef, 1);
	}

protected void putToken(short token, int data, int tokenIncr) {
		Token newToken = new Token(token, data);
		putToken(newToken, tokenIncr);
	}

/**
 * Adjusts an operator's operands from the stack top down and returns the operator token's type: 2
 * for reference operators, otherwise 3 when an operand has token type 1 or 3 (or 2 in an array
 * formula), else 0.
 */
protected short checkRefOp(Op op) {
		boolean ref = false;
		int numOperands = op.getOperandCount();
		for (int i = 0; i < numOperands; i++) {
			Token operand = m_tokens[m_iCurToken - i];
			short nType = operand.getOperandType();
			short nTypeNew = nType;
			// For reference operators, operand type 64, or 96 on a reference token, becomes 32;
			// for others 32 becomes 64, and 64 becomes 96 in array formulas.
			if (op.m_bRefOperands) {
				if (nType == 64 || nType == 96 && operand.isReference())
					nTypeNew = 32;
			} else {
				if (nType == 32)
					nTypeNew = 64;
				if (nTypeNew == 64 && m_bArrayFormula)
					nTypeNew = 96;
				switch (operand.getTokenType()) {
				case 1: // '\001'
				case 3: // '\003'
					ref = true;
					break;

				case 2: // '\002'
					if (m_bArrayFormula)
						ref = true;
					break;
				}
			}
			if (nTypeNew != nType)
				changeOperandType(operand, nTypeNew);
		}

		return op.m_bRefOperands ? (short) 2 : ref ? (short) 3 : (short) 0;
	}

protected short checkFuncArgs(Func f, int numArgs) {
		// Runs before the function token is put, so the top is the last argument. A function with
		// no aggregate argument and token type 0 only reports 3 when an argument has token type 1
		// or 3 (2 in array formulas), else 0.
		if (!f.isAnyAggregateArg() && f.m_eTokenType == 0) {
			boolean bRet = false;
			for (int i = 0; i < numArgs; i++) {
				Token tActual = m_tokens[m_iCurToken - i];
				switch (tActual.getTokenType()) {
				case 1: // '\001'
				case 3: // '\003'
					bRet = true;
					break;

				case 2: // '\002'
					if (m_bArrayFormula)
						bRet = true;
					break;
				}
			}

			return bRet ? (short) 3 : (short) 0;
		}
		// Otherwise argument i, counted from 1 for getAggregate, spans the tokens after the
		// previous operand's last token, or from the chain start, through its own last token.
		// Example: numArgs 2 and top 5 give argument 1 after slot 3 through slot 4, argument 2
		// after slot 4 through slot 5.
		int i = 0;
		while (i < numArgs) {
			int offset = m_iCurToken - numArgs + i++;
			Token tPrev = offset >= 0 ? m_tokens[offset].m_next : m_firstToken;
			Token tLast = m_tokens[offset + 1];
			boolean bAggregateArg = f.getAggregate(i);
			for (; tPrev != null; tPrev = tPrev.m_next) {
				// In an aggregate argument a type-3 token becomes type 1 with a TokenArrayIterator
				// in front; elsewhere it becomes type 0.
				if (tPrev.getTokenType() == 3)
					if (bAggregateArg) {
						Token tArrayItr = new TokenArrayIterator(tPrev
								.getArgCount());
						// After the splice the iterator holds the old token's successor; the two
						// lines below relink the chain as iterator, old token, successor.
						replaceToken(m_firstToken, tPrev, tArrayItr);
						tPrev.m_next = tArrayItr.m_next;
						tArrayItr.m_next = tPrev;
						tPrev.setTokenType((short) 1);
					} else {
						tPrev.setTokenType((short) 0);
					}
				if (tPrev == tLast)
					break;
			}

		}
		return f.m_eTokenType;
	}

/**
 * Same retyping as checkFuncArgs for if and choose arguments, each followed by a jump token, so
 * slots step by two; it returns 0 in every case.
 */
protected short checkIfChooseArgs(Func f, int numArgs) {
		int i = 0;
		while (i < numArgs) {
			int offset = (m_iCurToken - 2 * numArgs) + 2 * i++;
			Token tPrev = offset >= 0 ? m_tokens[offset].m_next : m_firstToken;
			Token tLast = m_tokens[offset + 1];
			boolean bAggregateArg = f.getAggregate(i);
			for (; tPrev != null; tPrev = tPrev.m_next) {
				if (tPrev.getTokenType() == 3)
					if (bAggregateArg) {
						Token tArrayItr = new TokenArrayIterator(tPrev
								.getArgCount());
						replaceToken(m_firstToken, tPrev, tArrayItr);
						tPrev.m_next = tArrayItr.m_next;
						tArrayItr.m_next = tPrev;
						tPrev.setTokenType((short) 1);
					} else {
						tPrev.setTokenType((short) 0);
					}
				if (tPrev == tLast)
					break;
			}

		}
		return 0;
	}

protected void checkArrayIterator() {
		// Gives every type-3 token of the current chain a TokenArrayIterator in front and type 1.
		for (Token tPrev = m_firstToken; tPrev != null; tPrev = tPrev.m_next)
			if (tPrev.getTokenType() == 3) {
				Token tArrayItr = new TokenArrayIterator(tPrev.getArgCount());
				replaceToken(m_firstToken, tPrev, tArrayItr);
				tPrev.m_next = tArrayItr.m_next;
				tArrayItr.m_next = tPrev;
				tPrev.setTokenType((short) 1);
			}

	}

/**
 * For a formula holding a type-3 token, a clone is rewritten through m_firstToken and passed to
 * the engine's getFormula. m_firstToken is left null, so calling this between startTokens and
 * finishTokens would lose the chain being built.
 */
protected Formula checkArrayIterator(Formula f) {
		for (Token tPrev = f.m_firstToken; tPrev != null; tPrev = tPrev.m_next)
			if (tPrev.getTokenType() == 3) {
				Formula fCopy = f
						.cloneFormula(m_calcEngine.m_cache.getNullCopyInfo());
				m_firstToken = fCopy.m_firstToken;
				checkArrayIterator();
				m_firstToken = null;
				f = m_calcEngine.getFormula(fCopy);
			}

		return f;
	}

protected void changeOperandType(Token token, short type) {
		token.setOperandType(type);
	}

protected void putToken(Op op, int data) {
		// Operand types are adjusted before the push pops the operands; the operator token then
		// takes the type checkRefOp returned.
		short tokenType = checkRefOp(op);
		putToken(op.m_eOpToken, data, 1 - op.getOperandCount());
		m_prevToken.setTokenType(tokenType);
	}

protected void putTokenParen() {
		// Adds one paren to the last token put, so at least one token must exist.
		m_prevToken.setParens(m_prevToken.getParens() + 1);
	}

/**
 * Puts withToken in token's place: it takes token's successor, replaceToken is called on every
 * chain token, and the head, tail and any stack slot holding token are updated.
 */
protected void replaceToken(Token token, Token withToken) {
		withToken.m_next = token.m_next;
		for (Token tPrev = m_firstToken; tPrev != null; tPrev = tPrev.m_next)
			tPrev.replaceToken(token, withToken);

		if (m_firstToken == token)
			m_firstToken = withToken;
		if (m_prevToken == token)
			m_prevToken = withToken;
		for (int i = m_iCurToken + 1; i-- > 0;)
			if (m_tokens[i] == token)
				m_tokens[i] = withToken;

	}

/**
 * Splices the chain firstNewToken through lastNewToken in place of oldToken and returns the chain
 * head, which is firstNewToken when oldToken was the head.
 */
protected static Token replaceToken(Token tokFormula, Token oldToken,
			final Token firstNewToken, final Token lastNewToken) {
		// lastNewToken must be reachable from firstNewToken
		assert new Debug.AssertBlock() {
				protected void run() {
					Token tToken;
					for (tToken = firstNewToken; tToken != lastNewToken
							&& tToken != null; tToken = tToken.m_next)
						;
					assert tToken == lastNewToken;
				}
			}.result();
		lastNewToken.m_next = oldToken.m_next;
		for (Token tPrev = tokFormula; tPrev != null; tPrev = tPrev.m_next)
			tPrev.replaceToken(oldToken, firstNewToken);

		return tokFormula == oldToken ? firstNewToken : tokFormula;
	}

protected static Token replaceToken(Token tokFormula, Token oldToken,
			Token withToken) {
		withToken.m_next = oldToken.m_next;
		for (Token tPrev = tokFormula; tPrev != null; tPrev = tPrev.m_next)
			tPrev.replaceToken(oldToken, withToken);

		return tokFormula == oldToken ? withToken : tokFormula;
	}

CalcEngine m_calcEngine;
public FormulaBuilder m_next;
protected boolean m_bArrayFormula;
protected Token m_firstToken;
protected Token m_prevToken;
/**
 * Operand stack: each slot holds the last token of one pending operand; m_iCurToken is the top
 * index, -1 when empty.
 */
protected Token m_tokens[];
protected int m_iCurToken;
/**
 * Gotos awaiting a target; m_iCurGotoToken is the last used index, -1 when none.
 */
protected TokenGoto m_gotoTokens[];
protected int m_iCurGotoToken;
/**
 * Counts finishTokens calls.
 */
protected int m_iTotalFormulas;
/**
 * Spare Formula kept when the engine already held an equal one, reused by the next finishTokens.
 */
protected Formula m_savedFormula;
}
