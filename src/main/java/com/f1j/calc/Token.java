/*
 * Represents one node of a singly linked token chain that an Evaluator walks. evaluate dispatches
 * the operator code in m_eToken to the matching Evaluator method and then moves
 * evaluator.m_calcToken to m_next, and look advances m_lookToken the same way. Bits 5–6 of
 * m_eToken (mask 96) carry an operand class, while m_iAttributes packs a paren count in its low
 * five bits and a token type in bits 5–6. The reference accessors here return neutral defaults
 * (false, -1, null) for subclasses to override, and findNearestOperator scans forward, counting
 * operands, to find the operator that consumes this token's result.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.util.Const;
import com.f1j.util.Mutable;

public class Token extends Base {
    /**
     * Token code. Bits 5–6 (32, 64, 96) are the operand class read by setOperandType and
     * getTokenType, and getBaseToken and getOperandType both derive their answers from this value.
     */
    public short m_eToken;
    /**
     * Low five bits hold the paren count (0–31) and bits 5–6 hold the token type. It is stored as
     * a byte, so getAttributes sign-extends when bit 7 is set.
     */
    public byte m_iAttributes;
    /**
     * Next token in the chain. Null marks the last token, which isValueOperand and getFormulaFlags
     * treat specially.
     */
    public Token m_next;
    /**
     * Values returned by getTokenType and stored by setTokenType in attribute bits 5–6.
     */
    public static final short eTokenTypeValue = 0;
    public static final short eTokenTypeArray = 1;
    public static final short eTokenTypeRange = 2;
    public static final short eTokenTypeCouldBeArray = 3;

    /**
     * The attributes are cut to their low eight bits by the byte cast.
     */
    public Token(short token, int attributes) {
        m_eToken = token;
        m_iAttributes = (byte)attributes;
    }

    /**
     * Copies only the code and attributes, so the clone starts unlinked (m_next is null) and info
     * is not consulted.
     */
    public Token clone(CopyInfo info) {
        return new Token(m_eToken, this.getAttributes());
    }

    public final Mutable newInstance(com.f1j.util.CopyInfo info) {
        throw new UnsupportedOperationException();
    }

    /**
     * Overloads rather than overrides Object.equals. It needs the exact same runtime class,
     * ignores m_next, and dereferences token, so a null argument throws.
     */
    public boolean equals(Token token) {
        return this.getClass() == token.getClass() && this.m_eToken == token.m_eToken && this.m_iAttributes == token.m_iAttributes;
    }

    public final void copy(Const source, com.f1j.util.CopyInfo info) {
       throw new UnsupportedOperationException();
    }

    public void fixup(CalcEngine engine) {
    }

    /**
     * Switches on the full m_eToken, not the base token, so a code with operand bits set lands in
     * default. Code 18 does nothing, and codes 1, 2 and unlisted codes only trip the assert,
     * falling through to the advance when assertions are off.
     */
    public void evaluate(Evaluator evaluator) throws InterruptedException {
        switch(this.m_eToken){
            case 1:
            case 2:
            default:
                assert false;
                break;
            case 3:
                evaluator.add();
                break;
            case 4:
                evaluator.sub();
                break;
            case 5:
                evaluator.mul();
                break;
            case 6:
                evaluator.div();
                break;
            case 7:
                evaluator.power();
                break;
            case 8:
                evaluator.concat();
                break;
            case 9:
                evaluator.lt();
                break;
            case 10:
                evaluator.le();
                break;
            case 11:
                evaluator.eq();
                break;
            case 12:
                evaluator.ge();
                break;
            case 13:
                evaluator.gt();
                break;
            case 14:
                evaluator.ne();
                break;
            case 15:
                evaluator.iSect();
                break;
            case 16:
                evaluator.union();
                break;
            case 17:
                evaluator.range();
                break;
            case 18:
                break;
            case 19:
                evaluator.uMinus();
                break;
            case 20:
                evaluator.percent();
                break;
            case 22:
                evaluator.missArg();
        }

        // Without this step the evaluator would see the same token again instead of the next one
        // in the chain.
        evaluator.m_calcToken = this.m_next;
    }

    public void fixupIndexExtensions(CalcEngine engine) {
    }

    public void fixupDataExtensions(CalcEngine engine) {
    }

    public boolean isConstant() {
        return false;
    }

    public boolean isReference() {
        return false;
    }

    /**
     * Mixes only the token code into the formula's hash; Token3d adds its ExternSheet on top.
     */
    public void hashCode(Formula formula) {
        formula.addHash(m_eToken);
    }

    public final short getBaseToken() {
        return getTokenBase(this.m_eToken);
    }

    public final short getToken() {
        return this.m_eToken;
    }

    public final short getOperandType() {
        return getOperandType(this.m_eToken);
    }

    public final boolean isRefOperand() {
        return isRefOperand(this.m_eToken);
    }

    public final boolean isArrayOperand() {
        return isArrayOperand(this.m_eToken);
    }

    public final boolean isValueOperand(Evaluator evaluator) {
        // True either by code alone, or when this is the last token, it is a reference operand and
        // the evaluator asks for a value. A null evaluator limits the test to the code, as
        // getFormulaFlags relies on.
        return isValueOperand(this.m_eToken) || this.m_next == null && this.isRefOperand() && evaluator != null && evaluator.needsValueOperand();
    }

    public short getFuncNum() {
        Func func = this.getFunc();
        // With the base getFunc returning null, this yields -1 unless a subclass supplies a Func.
        return (func != null ? func.m_eFuncNum : -1);
    }

    public Func getFunc() {
        return null;
    }

    boolean isArea() {
        return false;
    }

    public boolean isRow1Relative() {
        return false;
    }

    /**
     * The second-corner getters default to the first corner, so a single-cell subclass needs to
     * override only row1 and col1.
     */
    public boolean isRow2Relative() {
        return this.isRow1Relative();
    }

    public boolean isCol1Relative() {
        return false;
    }

    public boolean isCol2Relative() {
        return this.isCol1Relative();
    }

    public boolean isAreaToken() {
        return false;
    }

    public boolean isRefToken() {
        return false;
    }

    public boolean isNameToken() {
        return false;
    }

    public boolean isInvalidFormulaToken() {
        return false;
    }

    public int getRow1() {
        return -1;
    }

    public int getCol1() {
        return -1;
    }

    public int getRow2() {
        return this.getRow1();
    }

    public int getCol2() {
        return this.getCol1();
    }

    void setRow1(int row) {
    }

    void setRow2(int row) {
    }

    void setCol1(int col) {
    }

    void setCol2(int col) {
    }

    ExternSheet getExternSheet() {
        return null;
    }

    void setExternSheet(ExternSheet sheet) {
        assert false;

    }

    BookImpl getBook() {
        return null;
    }

    /**
     * Flags are OR-ed so subclasses can add bits to the result, as Token3d does with 262144.
     */
    public int getFormulaFlags() {
        int flags = 0;
        switch(this.m_eToken) {
            case 17:
                flags |= 16384;
        }

        // Passing a null evaluator keeps this test to the token code alone.
        if (this.m_next == null && this.isValueOperand((Evaluator)null)) {
            flags |= 524288;
        }

        return flags;
    }

    public int getWriteFlags() {
        assert isExcelCompatibleToken(this.m_eToken);

        return 0;
    }

    public int getWriteDeleteFlags() {
        assert isExcelCompatibleToken(this.m_eToken);

        return 0;
    }

    public boolean needsCopyWithinGroup(CopyInfo info) {
        return false;
    }

    public void look(Evaluator evaluator) throws InterruptedException {
        evaluator.m_lookToken = this.m_next;
    }

    /**
     * Starts at pending = 1 for this token's own result. Codes 3–17 take two operands and give one
     * (net −1), the listed operand codes add one, and 33/34 remove getArgCount()−1. It returns the
     * first code that brings pending to 1 or below, or 0 at the chain's end. Example: in A B add,
     * from A, B makes 2 and add makes 1, so add is returned. From B, add makes 0, so add is
     * returned too.
     */
    public final short findNearestOperator() {
        // Counts pending operands; operators consume them, operands add them
        int pending = 1;

        for(Token token = this.m_next; token != null; token = token.m_next) {
            switch(token.getBaseToken()) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    --pending;
                    if (pending <= 1) {
                        return token.m_eToken;
                    }
                    break;
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 42:
                case 43:
                case 44:
                case 45:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                    ++pending;
                    break;
                case 33:
                case 34:
                    // A token taking n arguments pops n and pushes one result, a net change of
                    // n−1.
                    pending -= token.getArgCount() - 1;
                    if (pending <= 1) {
                        return token.m_eToken;
                    }
            }
        }

        return 0;
    }

    int getArgCount() {
        return Op.getOp(this.m_eToken).getOperandCount();
    }

    /**
     * Relinks only when oldToken is directly after this token; otherwise nothing changes.
     */
    public void replaceToken(Token oldToken, Token newToken) {
        if (this.m_next == oldToken) {
            this.m_next = newToken;
        }

    }

    /**
     * Clears bits 5–6 (−97 is ~96) and ORs in operandType. Example: code 68 with operandType 32
     * gives 68 & ~96 = 4, then 4 | 32 = 36.
     */
    public void setOperandType(short operandType) {
        assert (this.m_eToken & 96) != 0;

        this.m_eToken = (short)(this.m_eToken & -97 | operandType);
    }

    /**
     * A stored attribute type of 3 always wins. Otherwise the operand bits of the code decide: 32
     * gives 2, 64 gives 0 and 96 gives 1. Only when those bits are 0 does the stored attribute
     * type come back. Example: attributes 0x40 with code bits 64 return 0, not 2.
     */
    public short getTokenType() {
        // The byte is sign-extended before the shift, but the &3 keeps only the two type bits.
        short tokenType = (short)(this.m_iAttributes >> 5 & 3);
        if (tokenType == 3) {
            return 3;
        } else {
            switch(this.m_eToken & 96) {
                case 32:
                    return 2;
                case 64:
                    return 0;
                case 96:
                    return 1;
                default:
                    return tokenType;
            }
        }
    }

    public void setTokenType(short tokenType) {
        // Clears bits 5–6 before ORing in the shifted type, leaving the paren bits as they were.
        // Values 0–3 fit.
        this.m_iAttributes = (byte)(this.m_iAttributes & -97 | tokenType << 5);
    }

    public final int getAttributes() {
        return this.m_iAttributes;
    }

    public final int getParens() {
        // The mask limits the result to 0–31.
        return this.m_iAttributes & 31;
    }

    public int getUnparseParens() {
        return this.getParens();
    }

    public void setParens(int parens) {
        // Five bits cannot hold more than 31, so larger counts are rejected. The −32 mask keeps
        // bits 5–7 intact.
        if (parens > 31) {
            throw new IllegalArgumentException();
        } else {
            this.m_iAttributes = (byte)(this.m_iAttributes & -32 | parens);
        }
    }

    public void setUsed() {
    }

    public boolean isHit() {
        return false;
    }

    public void write(PostfixPtr ptr) {
        // Emits only the token code; Token3d overrides this to append sheet data.
        ptr.putToken(this.getToken());
    }

    public void unparse(Unparser unparser) {
        // Code 22 only advances the unparser's buffer index without appending text. Codes 3–20 go
        // to Op.unparse, and every other code writes nothing here.
        switch(this.m_eToken) {
            case 22:
                ++unparser.m_iBuf;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            default:
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                Op.unparse(this.m_eToken, unparser);
        }

    }

    public String toString() {
        // Starts from Object's toString. The assert expression, and with it the
        // class-name-plus-hex form, runs only when assertions are enabled. Example: code 36 gives
        // "com.f1j.calc.Token[24]".
        final IndirectValue result = new IndirectValue(super.toString());

        assert new Debug.AssertBlock() {
            protected void run() {
                result.set(Token.this.getClass().getName() + '[' + Integer.toHexString(Token.this.getToken()) + ']');
            }
        }.result();

        return (String)result.get();
    }
}
