package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.DefinedName;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;

public class TokenName extends Token
{

    public DefinedName m_definedName;

    /**
     * Returns the defined name to be used at the destination of a copy.
     *
     * If the given copy info states, that we are dealing with a complete book copy,
     * the given source defined name is expected to be the one, which is already coppied during
     * book copy. In that case it just does a look up over the caller's new index.
     *
     * If the copy happens between sheets, the name is looked up in the destination book
     * (first as local, then as global name). If it is not found, a new defined name
     * with the same name and a copy of the formula is created in the destination book.
     *
     * Otherwise the source defined name is returned.
     * @param dn the source defined name to be coppied
     * @param ci contains the states of copy as well as the destination book
     * @return the defined name for the destination
     */
    static DefinedName copyDefinedName(DefinedName dn, CopyInfo ci)
    {
        DefinedName dstName = null;

        if (ci.isCopyEntireBook())
        {
            // assume the defined names have been copied for the destination book during book copy
            int newIndex = dn.getLegacyNewIndex();

            dstName = ci.getDstBook().getDefinedName(newIndex);
        }
        else if (ci.isCopyBetweenSheets()) // Retrieve the single defined name from the destination book first.
        {                                  // If this fails create a defined name with equal name and formula on the destination book.

            String dn_name = dn.getName();

            BookImpl dstBook = ci.isCopyBetweenBooks() ? ci.getDstBook() : ci.getDstSheet().m_book;

            // A name local to the destination sheet takes precedence over a global name with the
            // same text.
            dstName = dstBook.findDefinedName(dn_name, ci.getDstSheet()); // look for local

            if (dstName == null)
            {
                dstName = dstBook.findDefinedName(dn_name); // look for global
            }

            if ( dstName == null) // no name is existing
            {
                // The flag is saved because setIsLocalName below changes the copy info; finally
                // restores it even if creation throws.
                boolean bIsLocalName = ci.isLocalName();

                try
                {

                    // create the new name
                    dstBook.setDefinedName(null, null, 0, 0, dn_name, null, dstBook.getGroup().getBasicLocaleInfo(536870912), true);

                    // The created name is fetched again by its text, since the return of
                    // setDefinedName is not used.
                    dstName = dstBook.findDefinedName(dn_name);


                    // figure out if it will be a global or local name
                    if (ci.setIsLocalName(dn.m_sheet == ci.getSrcSheet()))
                    {
                        dstName.m_sheet = ci.getDstSheet(); // local to this sheet
                    }
                    if (dn.m_formula != null)
                    {
                         // The formula is cloned with the same copy info, so its references follow
                         // the current copy.
                         dstName.m_formula = dn.m_formula.clone(ci);
                    }
                }
                catch (F1Exception oops)
                {
                    throw new RuntimeException(oops);
                }
                finally
                {
                    ci.setIsLocalName(bIsLocalName);  // restore
                }

            }
        }
        else // just copy
        {
            // Within one sheet the token keeps sharing the same DefinedName object.
            dstName = dn;
        }

        return dstName;
    }

    public Token clone(CopyInfo ci)
    {
        DefinedName dstName = copyDefinedName(this.m_definedName, ci);
        return new TokenName(dstName, this.getToken(), this.getAttributes());
    }

    public boolean equals(Token t)
    {
        if (!super.equals(t))
        {
            return false;
        }
        TokenName tn = (TokenName)t;
        // Defined names are compared by identity, not by their text.
        return m_definedName == tn.m_definedName;
    }


    public void evaluate(Evaluator evaluator) throws InterruptedException
    {
        evaluator.m_calcToken = m_next;

        DefinedName dn = m_definedName;

        // A name the evaluator reports as busy, or one with no formula, yields code 5 instead of
        // starting its formula again.
        if (evaluator.isBusy(dn) || (dn.getFormula() == null))
        {
            evaluator.evaluate((short) 5);
        }
        else
        {
            evaluator.startFormula(dn, evaluator.m_sheet, isValueOperand(evaluator));
        }
    }

    public int getFormulaFlags()
    {
        return super.getFormulaFlags() | 0x100;
    }
    public int getUnparseParens()
    {
        int parens = super.getUnparseParens();
        // names shouldn't be enclosed in parens if their name doesn't need it
        if (parens == 0 && m_next != null && m_definedName != null && m_definedName.requiresParens() && findNearestOperator() == 17)
        {
            parens++;
        }
        return parens;
    }

    public void hashCode(Formula f)
    {
        super.hashCode(f);
        f.addHash(m_definedName.hashCode());
    }

    public boolean isNameToken()
    {
        return true;
    }

    public void look(Evaluator evaluator)
    {
        evaluator.m_lookToken = m_next;

        DefinedName dn = m_definedName;
        if (dn.getFormula() == null || evaluator.isBusy(dn))
        {
            if(dn.getLastChangeCount() > evaluator.m_iMaxChangeCount)
            {
                evaluator.m_iMaxChangeCount = dn.getLastChangeCount();
                // A change count of 0xFFFF is replaced by the forced-recalc count.
                if( evaluator.m_iMaxChangeCount == 0xFFFF )
                    evaluator.m_iMaxChangeCount = evaluator.m_iChangeCountForForcedRecalc;
            }
        }
        else
        {
            evaluator.startFormula(dn, evaluator.m_sheet, isValueOperand(evaluator));
        }
    }

    public boolean needsCopyWithinGroup(CopyInfo ci)
    {
        // Within one book the same DefinedName stays valid, so copying is needed only between
        // books.
        return ci.isCopyBetweenBooks();
    }

    public void setUsed()
    {
        m_definedName.setUsedIndexFlag();
    }

    public TokenName(DefinedName dn, short token, int typ)
    {
        super(token, typ);
        m_definedName = dn;
        // Every name token has a name; hashCode, evaluate, look and unparse dereference it without
        // a null check.
        assert(m_definedName != null);
    }

    public void unparse(Unparser unparser)
    {
        String s;
        if(unparser.m_bookLocator != null)
        {
            s = m_definedName.getNameWithBuiltInPrefix();
        }else
        {
            s = m_definedName.getName();
        }
        CharBuffer buf = unparser.m_bufs[++unparser.m_iBuf];
        buf.append(s);
        return;
    }

    public void write(PostfixPtr ptr)
    {
        int newIndex;

        ptr.putOperandToken(getToken());
        assert(m_definedName.isLegacyNewIndexDefined());
        // The stored index is one-based: legacy index 0 is written as 1.
        newIndex = m_definedName.getLegacyNewIndex() + 1;
        ptr.putShort(newIndex);
        ptr.putShort(0);
        // Outside BIFF8 the record has 10 more zero bytes after the two shorts.
        if (!ptr.m_bBiff8)
        {
            ptr.putZeros(10);
        }
    }
}
