package com.f1j.calc;

import com.f1j.util.CharBuffer;

/**
 * An operator of the formula language. The operators form one list, starting at m_firstOp, that
 * the parser tries in order, so a longer spelling must come before its own prefix ("<=" before
 * "<"). m_iOrder is the binding level: 0 binds tightest (range) and 9 loosest (comparisons).
 */
public class Op {
    public static Op m_firstOp;
    private static Op m_lastOp;
    private static final Op[] s_ops = new Op[21];

    public Op m_nextOp;
    public short m_eOpToken;
    public char[] m_name;
    public int m_iOrder;
    public boolean m_bIsUnary;
    public boolean m_bIsPostUnary;
    public boolean m_bRefOperands;

    static {
        new Op(":", (short) 17, 0, false, false, true);
        new Op(" ", (short) 15, 1, false, false, true);
        new Op(",", (short) 16, 2, false, false, true);
        new Op("-", (short) 19, 3, true, false, false);
        new Op("+", (short) 18, 3, true, false, false);
        new Op("%", (short) 20, 4, false, true, false);
        new Op("^", (short) 7, 5, false, false, false);
        new Op("*", (short) 5, 6, false, false, false);
        new Op("/", (short) 6, 6, false, false, false);
        new Op("+", (short) 3, 7, false, false, false);
        new Op("-", (short) 4, 7, false, false, false);
        new Op("&", (short) 8, 8, false, false, false);
        new Op("<>", (short) 14, 9, false, false, false);
        new Op("<=", (short) 10, 9, false, false, false);
        new Op(">=", (short) 12, 9, false, false, false);
        new Op("<", (short) 9, 9, false, false, false);
        new Op(">", (short) 13, 9, false, false, false);
        new Op("=", (short) 11, 9, false, false, false);
    }

    private Op(String name, short eOpToken, int iOrder, boolean bIsUnary, boolean bIsPostUnary,
            boolean bRefOperands) {
        m_name = name.toCharArray();
        m_eOpToken = eOpToken;
        m_iOrder = iOrder;
        m_bIsUnary = bIsUnary;
        m_bIsPostUnary = bIsPostUnary;
        m_bRefOperands = bRefOperands;
        s_ops[eOpToken] = this;
        if (m_lastOp == null)
            m_firstOp = this;
        else
            m_lastOp.m_nextOp = this;
        m_lastOp = this;
    }

    /**
     * Returns the operator of the token code; the operand class bits are ignored.
     */
    public static Op getOp(short eToken) {
        eToken &= 0x1f;
        return eToken < s_ops.length ? s_ops[eToken] : null;
    }

    public int getOperandCount() {
        return (m_bIsUnary || m_bIsPostUnary) ? 1 : 2;
    }

    /**
     * Joins the operands on the unparser's buffer stack with the operator's text. A binary
     * operator pops its right operand into the left one, so the stack shrinks by one.
     */
    public static void unparse(short eToken, Unparser unparser) {
        Op op = getOp(eToken);
        CharBuffer[] bufs = unparser.m_bufs;
        CharBuffer top = bufs[unparser.m_iBuf];
        if (op.m_bIsUnary) {
            top.insert(op.m_name[0], 0);
        } else if (op.m_bIsPostUnary) {
            top.append(op.m_name);
        } else {
            CharBuffer left = bufs[--unparser.m_iBuf];
            if (op.m_eOpToken == 16)
                left.append(unparser.m_chListSep);
            else
                left.append(op.m_name);
            left.append(top);
        }
    }
}
