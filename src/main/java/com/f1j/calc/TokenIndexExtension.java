/*
 * A formula token that stores an integer index into an index-extension table. Evaluation asks
 * evaluator.m_indexExtension for the value at that index and writes it into the evaluator's
 * pre-increment value. Unparsing asks unparser.m_indexExtension for text, using a locale weight
 * table. Writing emits the token code followed by the index, and equality and hashing add the
 * index to the base token's checks.
 */
package com.f1j.calc;

import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.WeightTable;

public class TokenIndexExtension extends Token
{
    private int m_index;

    public TokenIndexExtension(int index, short token, int typ)
    {
        super(token, typ);

        m_index = index;
    }

    public TokenIndexExtension(short token, int index, int typ)
    {
        super(token, typ);

        m_index = index;
    }


    public Token clone(CopyInfo ci)
    {
        // The copy keeps the same index; CopyInfo is not consulted, so the index is not remapped
        // for the destination.
        return new TokenIndexExtension(m_index, this.getToken(), this.getAttributes());
    }


    public boolean equals(Token t)
    {

        if (!super.equals(t))
        {
            return false;
        }

        return (m_index == ((TokenIndexExtension)t).m_index);
    }


    public void evaluate(Evaluator evaluator) throws InterruptedException
    {
        // Moves the evaluator's cursor past this token before producing its operand value.
        evaluator.m_calcToken = m_next;

        Value preIncVal = evaluator.getPreIncVal();
        evaluator.m_indexExtension.getValue(m_index, preIncVal);

    }

    public void fixupIndexExtensions(CalcEngine ce)
    {
    }


    public void hashCode(Formula f)
    {

        super.hashCode(f);

        f.addHash(m_index);

    }


    public void unparse(Unparser unparser)
    {

        // The pre-increment claims the next buffer slot for this token's text.
        CharBuffer buf = unparser.m_bufs[++unparser.m_iBuf];
        WeightTable wt = WeightTable.getWeightTable(unparser.m_calcEngine.m_group, unparser.m_bli.m_lcidFormat);

        unparser.m_indexExtension.getUnparseText(m_index, wt, buf);


        return;
    }

    public int getWriteFlags()
    {
        return 12336;
    }

    public int getWriteDeleteFlags()
    {
        return 12336;
    }

    public void write(PostfixPtr ptr)
    {
        ptr.putToken(getToken());
        ptr.putInt(m_index);
    }
}
