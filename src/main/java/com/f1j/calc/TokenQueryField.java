/*
 * A formula token for a query field, held as a SharedIdentifier that keeps one CalcIdentifier per
 * field source and is pooled in the calc engine's m_sharedFields. A field-source index into the
 * identifier's m_objs selects which CalcIdentifier unparsing, fixup and resolution use. Evaluating
 * the token always yields error value 7. The bound data is reached instead by cloning while data
 * extensions are being resolved, which replaces the token with a TokenValue built from the field's
 * bound value. Fixup remaps the identifier through CalcIdentifier.getFixup, copying the formula
 * first when the engine is in read-only fixup mode.
 */
package com.f1j.calc;

import com.f1j.ss.CalcFieldValue;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;

public class TokenQueryField extends Token
{
    public SharedIdentifier m_field;

    public TokenQueryField(short token, int typ)
    {
        super(token, typ);
    }

    public TokenQueryField(SharedIdentifier field, short token, int typ)
    {
        super(token, typ);
        m_field = field;
    }

    /**
     * Across calc engines the identifier is re-pooled in the destination by its m_stName. makeNew
     * returns either an existing equal entry or the new one, and only an actually added entry
     * invalidates the pool. A null field, null copy info or the same engine keeps the instance.
     */
    static SharedIdentifier copySharedFieldIdentifier(SharedIdentifier si, CopyInfo ci)
    {
        if ((si != null) && (ci != null) && ci.isCopyBetweenCalcEngines())
        {
            CalcEngine dstCalcEngine = (CalcEngine)ci.getDstBook().getCalcEngine();

            SharedIdentifier newSi = new SharedIdentifier(si.m_stName);
            SharedIdentifier dstSi = (SharedIdentifier)dstCalcEngine.m_sharedFields.makeNew(newSi);
            if (dstSi == newSi)
            {
                dstCalcEngine.invalidateSharedFields();
            }

            si = dstSi;
        }

        return si;
    }

    public Token clone(CopyInfo ci)
    {
        // While data extensions are resolved, the copy is a constant value token, read through the
        // source book's engine, not a query field.
        if ((ci != null) && ci.isResolvingDataExtensions())
        {
            TokenQueryField tq = this;
            return tq.getResolvedFieldToken((CalcEngine)ci.getSrcBook().getCalcEngine());
        }
        else
        {
            SharedIdentifier field = copySharedFieldIdentifier(m_field, ci);

            return new TokenQueryField(field, this.m_eToken, this.getAttributes());
        }
    }

    public boolean needsCopyWithinGroup(CopyInfo ci)
    {
        if ((ci == null) || !ci.isResolvingDataExtensions())
        {
            return super.needsCopyWithinGroup(ci);
        }
        // In resolving mode copying is always required, so every such token gets replaced.
        return true;
    }

    public boolean equals(Token t)
    {
        if (!super.equals(t))
        {
            return false;
        }

        TokenQueryField tqf = (TokenQueryField)t;

        return m_field == tqf.m_field;
    }

    public void evaluate(Evaluator evaluator)
    {
        evaluator.m_calcToken = m_next;

        Value preIncVal = evaluator.getPreIncVal();
        preIncVal.setError((short) 7);
    }

    public void hashCode(Formula f)
    {
        super.hashCode(f);
        // Without a field, the token's own hashCode() stands in.
        f.addHash((m_field == null) ? hashCode() : m_field.hashCode());
    }

    public int getFormulaFlags()
    {
        return 131072;
    }

    public int getWriteFlags()
    {
        return 6192;
    }
    public int getWriteDeleteFlags()
    {
        return 6192;
    }

    public void setUsed()
    {
        if (m_field != null)
        {
            m_field.setUsed();
        }
    }

    public void unparse(Unparser unparser)
    {
        CharBuffer buf = unparser.m_bufs[++unparser.m_iBuf];
        // Flag 0x80000 selects the xlsx form, which wraps the field in ESC "FLD:" … ESC "/"
        // markers instead of square brackets.
        boolean bXlsX = ((unparser.m_flags & 0x80000) != 0);

        if (m_field == null)
        {
            buf.append(com.f1j.util.Value.getValueErrorToken((short) 4, unparser.m_book.getGroup(), unparser.m_bli.m_lcidUI));
        }
        else
        {
            if (bXlsX)
            {
                buf.append('\033');
                buf.append("FLD:");
            }

            CalcEngine calcEngine = unparser.m_calcEngine;

            calcEngine.checkSharedFields();

            int index = unparser.getFieldSourceIndex();
            // A negative source index, or no identifier for that source, unparses as error token
            // 4, the same as a missing field.
            if ((index >= 0) && (m_field.m_objs[index] != null))
            {
                if (!bXlsX)
                {
                    buf.append('[');
                }
                CalcIdentifier ci = m_field.m_objs[index];

                ci.unparse(buf);

                if (!bXlsX)
                {
                    buf.append(']');
                }
            }
            else
            {
                buf.append(com.f1j.util.Value.getValueErrorToken((short) 4, unparser.m_book.getGroup(), unparser.m_bli.m_lcidUI));
            }
            if (bXlsX)
            {
                buf.append('\033');
                buf.append('/');
            }
        }
    }

    public void write(PostfixPtr ptr)
    {
        int i = -1;
        // A missing field is written as index -1 after the token code.
        ptr.putToken(m_eToken);
        if (m_field != null)
        {
            i = m_field.getLegacyNewIndex();
        }


        ptr.putShort(i);
    }

    private SharedIdentifier getFieldFixup(CalcEngine ce)
    {
        SharedIdentifier fixup = this.m_field;
        if (this.m_field != null)
        {

            // The engine's current field-source index must lie within m_objs, because it selects
            // the per-source identifier.
            assert ((ce.m_fieldSource.getLegacyNewIndex() >= 0) && (ce.m_fieldSource.getLegacyNewIndex() < this.m_field.m_objs.length)) :
                    "newIndex is out of bounds:" + ce.m_fieldSource.getLegacyNewIndex() + " max:" + (this.m_field.m_objs.length - 1);

            CalcIdentifier si = this.m_field.m_objs[ce.m_fieldSource.getLegacyNewIndex()];
            CalcIdentifier fixupSi = (si == null) ? null : si.getFixup();

            // With no fixup, the field becomes null. A different fixup pools a new identifier from
            // its unparsed text. An unchanged fixup keeps the current field.
            if (fixupSi == null)
            {
                fixup = null;
            }
            else if (fixupSi != si)
            {
                SharedIdentifier newSi = new SharedIdentifier(fixupSi.getUnparsedToken());
                fixup = (SharedIdentifier)ce.m_sharedFields.makeNew(newSi);
                if (fixup == newSi) // it was realy new
                {
                    ce.invalidateSharedFields(); // next time we access m_sharedFields we need to resort them
                }
            }
        }

        return fixup;
    }

    public void fixupDataExtensions(CalcEngine ce)
    {
        SharedIdentifier fixup = getFieldFixup(ce);
        if (fixup != this.m_field)
        { // change
            // In read-only fixup mode this token stays unchanged: the formula is copied first, and
            // the new field is set on ce.m_fixupToken from that copy.
            if (ce.m_bFixupReadOnly)
            {
                ce.copyFixupFormula(false);
                TokenQueryField tfield = (TokenQueryField)ce.m_fixupToken;
                tfield.m_field = fixup; // have to change the instance in the fixup formula
            }
            else
            {
                m_field = fixup; // simply update
            }
        }
    }

    protected Token getResolvedFieldToken(CalcEngine ce)
    {
        return createTokenValue(getResolvedFieldValue(ce));
    }

    public com.f1j.util.Value getResolvedValue(CalcEngine ce)
    {
        return createValue(getResolvedFieldValue(ce));
    }

    private CalcFieldValue getResolvedFieldValue(CalcEngine ce)
    {
        CalcFieldValue cfv = null;
        // No field, or no identifier for the current source, leaves cfv null, which the creators
        // below turn into a fallback value.
        CalcIdentifier ci = m_field == null ? null : m_field.m_objs[ce.m_fieldSource.getLegacyNewIndex()];
        if (ci != null)
        {
            cfv = ci.getBoundValue();
        }
        return cfv;
    }

    private static com.f1j.util.Value createValue(CalcFieldValue cfv)
    {
        com.f1j.util.Value v;
        // An unresolved field becomes a Value with type 4 and number 4.0; createTokenValue builds
        // the same pair on a TokenValue.
        if (cfv == null)
        {
            v = new com.f1j.util.Value();
            v.m_eType = 4;
            v.m_nNumber = 4.0;
        }
        else
        {
            v = cfv.getValue();
        }
        return v;
    }

    private static Token createTokenValue(CalcFieldValue cfv)
    {
        TokenValue tv;
        if (cfv == null)
        {
            tv = new TokenValue((short) 28);
            tv.m_eType = 4;
            tv.m_dNumber = 4.0;
        }
        else
        {
            tv = cfv.getTokenValue();
        }
        return tv;
    }
}
