/*
 * Represents a formula as a singly linked chain of tokens starting at m_firstToken, summarised by
 * the bit mask m_iFlags and a lazily cached hash. set and copy build the chain. getFlags then ORs
 * each token's flags together, keeping only the persistent bits from before. Formulas are shared
 * through the calc engine, so clone, setArrayRange and fixupDataExtensions hand back or
 * re-register the engine's instance. Hashing and equality walk the same chain, so both depend on
 * every token.
 */
package com.f1j.calc;

import com.obvivio.util.Debug;
import com.obvivio.util.IndirectValue;
import com.f1j.ss.CalcFormula;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.DefinedName;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.Const;
import com.f1j.util.Mutable;

public class Formula extends Base implements CalcFormula
{
    static final int kAlwaysCalc = 1;
    static final int kPositional = 2; // undetermined (unused) function reference
    static final int kSubtotal = 4; // undetermined SUBTOTAL function
    static final int kArrayFormula = 8;
    static final int kAbsoluteRefs = 0x10;
    static final int kRelativeRefs = 0x20;
    static final int kAbsolute3dRefs = 0x40;
    static final int kRelative3dRefs = 0x80;
    static final int kNameRefs = 0x100;
    /**
     * Union of the five reference kinds. isConstant treats a formula with none of these bits and
     * no kAlwaysCalc as constant.
     */
    static final int kRefs = kAbsoluteRefs | kRelativeRefs | kNameRefs | kAbsolute3dRefs | kRelative3dRefs;
    static final int kOptimizeOrder = 0x2000;
    static final int kVariableOrder = 0x4000;
    static final int kHyperlink = 0x8000;
    static final int kVirtualRefs = 0x10000; // 'book/map'
    static final int kQueryFields = 0x20000; // '[Field]'
    static final int kNoSharedFormulas = 0x40000;
    static final int kEvaluatesToValue = 0x80000;  // if formula's evaluation markers contain kValue bit
    static final int kHasResolvedTokens = 0x80000000;  // formula contains semi-resolved tokens, like TRef_ and TName_

    static final int kResolvable = 0x40000000;
    /**
     * setFlags always clears this bit, so a copied formula never carries it even when its source
     * did.
     */
    static final int kTemplateFormula = 0x20000000;

    // flags kept when the token-derived flags are recomputed
    static final int kPersistentFlags = kHasResolvedTokens | kResolvable | kTemplateFormula;

    /**
     * Head of the token chain. hashCode, equals, copy and the getArray accessors dereference it
     * without a null check, so they need at least one token.
     */
    public Token m_firstToken;
    public int m_iFlags;
    public Formula m_next;
    /**
     * Zero means not yet computed. hashCode rebuilds it through addHash calls made by each token,
     * and setArrayRange resets it to zero.
     */
    public int m_iHash;

    /**
     * A null copy info shares this instance. Within one engine the formula is also shared unless
     * some token reports it needs copying. Otherwise a full clone is made and replaced by the
     * destination engine's instance from getFormula.
     */
    public CalcFormula clone(CopyInfo copyInfo)
    {
        if (copyInfo.isNullCopyInfo())
            return this;
        
        if (!copyInfo.isCopyBetweenCalcEngines())
        {
            Token token = m_firstToken;
            
            while (!token.needsCopyWithinGroup(copyInfo)) // at least one token needs copy
            {
                token = token.m_next; 
                if (token == null)  // unless end of token list reached that is. Then no copy.
                    return this;
            }
        }

        return ((CalcEngine)copyInfo.getDstBook().getCalcEngine()).getFormula(cloneFormula(copyInfo));
    }

    public boolean equals(Const obj)
    {
        return equals((Formula)obj);
    }

    /**
     * area is both input and output: its current corners are the anchor that relative offsets are
     * added to. Only a formula made of exactly one cell or area reference token yields true.
     */
    public boolean getRange(TArea area)
    {
        if (m_firstToken == null || m_firstToken.m_next != null)
            return false;
        
        switch (m_firstToken.getBaseToken())
        {
        case 36:
        case 58:
            // single cell reference
            if (m_firstToken.isRow1Relative())
            {
                int r1 = m_firstToken.getRow1();
                // Row sums are masked to 30 bits and column sums to 15 bits, so they wrap. For
                // example, row 10 plus an offset of 0x3fffffff gives 0x40000009, which masks to 9.
                area.setRow1((area.getRow1() + r1) & 0x3fffffff);
                // Both row ends are shifted by the same single-cell offset, so an incoming
                // multi-cell area moves as a block. The absolute branch below collapses it to one
                // row.
                area.setRow2((area.getRow2() + r1) & 0x3fffffff);
            }
            else
            {
                area.setRow1(m_firstToken.getRow1());
                area.setRow2(m_firstToken.getRow1());
            }
            if (m_firstToken.isCol1Relative())
            {
                int c1 = m_firstToken.getCol1();
                area.setCol1((area.getCol1() + c1) & 0x7fff);
                area.setCol2((area.getCol2() + c1) & 0x7fff);
            }
            else
            {
                area.setCol1(m_firstToken.getCol1());
                area.setCol2(m_firstToken.getCol1());
            }
            return true;

        case 37:
        case 59:
            // area reference
            if (m_firstToken.isRow1Relative())
                area.setRow1((area.getRow1() + m_firstToken.getRow1()) & 0x3fffffff);
            else
                area.setRow1(m_firstToken.getRow1());
            if (m_firstToken.isCol1Relative())
                area.setCol1((area.getCol1() + m_firstToken.getCol1()) & 0x7fff);
            else
                area.setCol1(m_firstToken.getCol1());
            if (m_firstToken.isRow2Relative())
                area.setRow2((area.getRow2() + m_firstToken.getRow2()) & 0x3fffffff);
            else
                area.setRow2(m_firstToken.getRow2());
            if (m_firstToken.isCol2Relative())
                area.setCol2((area.getCol2() + m_firstToken.getCol2()) & 0x7fff);
            else
                area.setCol2(m_firstToken.getCol2());
            return true;

        default:
            return false;
        }
    }

    /**
     * Returns the defined name only when the whole formula is a single name token of either kind
     * handled here; otherwise null.
     */
    public DefinedName getName()
    {
        if (m_firstToken == null || m_firstToken.m_next != null)
            return null;
        
        switch (m_firstToken.getBaseToken())
        {
        case 35:
            return ((TokenName)m_firstToken).m_definedName;

        case 57:
            return ((TokenName3d)m_firstToken).m_definedName;

        default:
            return null;
        }
    }

    public SheetImpl get3dSheet()
    {
        if (m_firstToken == null || m_firstToken.m_next != null)
            return null;
        
        switch (m_firstToken.getBaseToken())
        {
        case 57:
        case 58:
        case 59:
            ExternSheet sheet = m_firstToken.getExternSheet();
            // If the supporting book is not loaded, control falls through to default and null is
            // returned.
            if (sheet.m_supBook.m_book != null)
                return sheet.m_supBook.m_book.getSheetImpl(sheet.m_iSupSheet1);
        default:
            return null;
        }
    }

    /**
     * Each token feeds its own values back through addHash on this formula. The result is cached
     * until m_iHash is reset.
     */
    public int hashCode()
    {
        if (m_iHash == 0)
        {
            Token tok = m_firstToken; 
            do
            {
                tok.hashCode(this);
                tok = tok.m_next;
            }
            while (tok != null);
        }
        
        return m_iHash;
    }

    public final void addHash(int iValue)
    {
        // Polynomial accumulation: starting from 0, adding 5 then 7 gives 5, then 5*43+7 = 222.
        // Token order therefore changes the hash.
        m_iHash = m_iHash * 43 + iValue;
    }

    public final boolean hasSubtotal()
    {
        return (m_iFlags & kSubtotal) != 0;
    }

    public final boolean evaluatesToValue()
    {
    	return (m_iFlags & kEvaluatesToValue) != 0;
    }

    public final boolean isAlwaysCalc()
    {
        return (m_iFlags & kAlwaysCalc) != 0;
    }

    public final boolean isNoSharedFormulas()
    {
        // Array formulas are treated as unshareable even without the explicit kNoSharedFormulas
        // bit.
        return (m_iFlags & (kNoSharedFormulas | kArrayFormula)) != 0;
    }

    public final boolean isPositional()
    {
        return (m_iFlags & kPositional) != 0;
    }

    public final boolean isArrayFormula()
    {
        return (m_iFlags & kArrayFormula) != 0;
    }
    
    public final boolean isConstant()
    {
        return (m_iFlags & (kAlwaysCalc | kRefs)) == 0;
    }

    public final boolean isHyperlink()
    {
        return (m_iFlags & kHyperlink) != 0;
    }
    
    public boolean isInvalidFormula()
    {
        return m_firstToken != null ? m_firstToken.isInvalidFormulaToken() : false;
    }

    /**
     * The first token must be a TokenArrayStart or the cast fails. The formula is taken out of
     * engine.m_formulas before its bounds change, because its hash is about to change.
     */
    public void setArrayRange(com.f1j.ss.CalcEngine calcEngine, int iRow1, int iCol1, int iRow2, int iCol2)
    {
        TokenArrayStart token = (TokenArrayStart)m_firstToken;        
        CalcEngine engine = (CalcEngine)calcEngine;  

        boolean bDeleted = engine.m_formulas.remove(this);
        
        token.m_iRow1 = iRow1;        
        // Column bounds are narrowed to short, and row bounds are stored as int.
        token.m_iCol1 = (short)iCol1;        
        token.m_iRow2 = iRow2;        
        token.m_iCol2 = (short)iCol2;
        
        // Forces the next hashCode to walk the tokens again with the new bounds.
        m_iHash = 0;
        
        // The formula is re-added only if it was present before, so a formula outside the engine's
        // set stays outside.
        if (bDeleted)
        {
            engine.m_formulas.get(this);         
        }        
    }

    public void markUsedDataExtensions(com.f1j.ss.CalcEngine calcEngine, CalcIdentifierSource source, int iRow, int iCol)
    {
        for (Token token = m_firstToken; token != null; token = token.m_next)
        {            
            switch (token.getBaseToken())
            {
            case 2464:
            {
                SharedVRef vref = ((TokenVRef)token).m_vref;
                SharedIdentifier vname = vref.m_name;
                // A virtual reference with a name but no grouping is resolved against the parent
                // grouping found by source for this cell.
                if (vref.m_grouping == null && vname != null)
                {
                    CalcIdentifier parentGrouping = source.findParent(iRow, iCol, vname.m_objs[source.getLegacyNewIndex()]);
                    SharedIdentifier newVname = new SharedIdentifier(parentGrouping.getUnparsedToken());
                    CalcEngine engine = (CalcEngine) calcEngine;
                    // makeNew returns an existing equal entry or the object passed in. Getting
                    // back the new object means it was just added, so it starts flagged as unused
                    // and the engine's shared groupings are invalidated.
                    SharedIdentifier sharedVname = (SharedIdentifier) engine.m_sharedGroupings.makeNew(newVname);
                    if (newVname == sharedVname)
                    {
                        newVname.setUnusedIndexFlag();
                        engine.invalidateSharedGroupings();
                    }
                    SharedVRef newVref = new SharedVRef(sharedVname, vref.m_name, engine);
                    // The reference is swapped for the engine's shared SharedVRef built on the
                    // resolved grouping. That shared entry, not the original, is what gets marked
                    // used below.
                    vref = (SharedVRef) engine.m_sharedVRefs.makeNew(newVref);
                    if (newVref == vref)
                    {
                        newVref.setUnusedIndexFlag();
                    }
                }
                vref.setUsed();
                break;
            }
            case 2688:
                token.setUsed();
                break;
            }
        }
    }

    public void setUsed()
    {
        // Acts only while the unused flag is set, so repeated calls return at once after the first
        // marks the formula and every token.
        if (isUnusedIndexFlag())
        {
            super.setUsed();

            Token token = m_firstToken;
            while (token != null)
            {
                token.setUsed();
                token = token.m_next;
            }
        }
    }
    public String toString()
    {
    	final IndirectValue<String> result = new IndirectValue<String>(super.toString());
        // The token listing is built only when assertions are enabled. Otherwise the plain
        // super.toString() result is returned.
        assert new Debug.AssertBlock() {
			
			@Override
			protected void run() {
                StringBuffer sb = new StringBuffer();

                // Braces mark an array formula and square brackets any other formula, around
                // comma-separated token names.
                sb.append(isArrayFormula() ? '{' : '[');
                for (Token token = m_firstToken; token != null; token = token.m_next)
                {
                    if (token != m_firstToken)
                        sb.append(',');
                    sb.append(Base.getPtgName(token.getToken()));
                }
                sb.append(isArrayFormula() ? '}' : ']');
                
                result.set(sb.toString());
			}
		}.result();
    	
    	return result.get();
    }

    public Mutable newInstance(com.f1j.util.CopyInfo copyInfo)
    {
        return new Formula();
    }

    Formula cloneFormula(CopyInfo copyInfo)
    {
        Formula formula = new Formula();
        formula.copy(this, copyInfo);
        return formula;
    }

    /**
     * Clones the source chain token by token; the source must have a first token.
     */
    public void copy(Const src, com.f1j.util.CopyInfo info)
    {
        Formula srcFormula = (Formula)src;
        CopyInfo copyInfo = CopyInfo.getCopyInfo(info, null);
                
        Token token = srcFormula.m_firstToken;
        
        m_firstToken = token.clone(copyInfo);
        
        Token lastToken = m_firstToken; //Start chain                
        while ((token = token.m_next) != null)
        {
            Token newToken = token.clone(copyInfo);
            
            // swap in new token in clone of formula
            for (Token cloneToken = m_firstToken; cloneToken != null; cloneToken = cloneToken.m_next)
            {
                // Every clone already in the new chain replaces references to the source token
                // with its clone. The new token is appended only afterwards, so it does not visit
                // itself.
                cloneToken.replaceToken(token, newToken);
            }
            
            // append
            lastToken.m_next = newToken; 
            lastToken = newToken;
        }

        // Copies the source flags through setFlags, which drops kTemplateFormula.
        setFlags(srcFormula.m_iFlags);
    }

    protected int setFlags(int iFlags)
    {
        m_iFlags = iFlags & ~kTemplateFormula;
        return m_iFlags;
    }

    void set(Token firstToken, boolean bLegacy)
    {
        m_firstToken = firstToken;
        
        // Recomputes the token-derived flags from the new chain while keeping the persistent bits.
        getFlags();
    }

    final boolean equals(Formula obj)
    {
        // Flag and hash mismatches reject cheaply before the token-by-token walk.
        if (m_iFlags != obj.m_iFlags || hashCode() != obj.hashCode())
            return false;

        Token srcToken = obj.m_firstToken;
        Token tok = m_firstToken; 
        do
        {
            if (srcToken == null || !tok.equals(srcToken))
                return false;
            
            srcToken = srcToken.m_next;
            tok = tok.m_next;
            
        } while (tok != null);
        
        // Both chains must end together; a longer obj chain leaves srcToken non-null and fails.
        return srcToken == null;
    }

    /**
     * Reads the bounds stored in the first token, which for an array formula is the array-start
     * token that setArrayRange writes.
     */
    public final int getArrayRow1()
    {
        return m_firstToken.getRow1();
    }

    public final int getArrayRow2()
    {
        return m_firstToken.getRow2();
    }

    public final int getArrayCol1()
    {
        return m_firstToken.getCol1();
    }

    public final int getArrayCol2()
    {
        return m_firstToken.getCol2();
    }
    /**
     * ORs every token's formula flags together. A null chain gives 0.
     */
    static final int getFlags(Token t)
    {
        int iFlags = 0;
        while (t != null)
        {
            iFlags |= t.getFormulaFlags();
            t = t.m_next;
        }
        
        return iFlags;
    }

    void getFlags()
    {
        // Bits outside kPersistentFlags are rebuilt entirely from the tokens, so stale
        // token-derived flags cannot survive.
        m_iFlags = (m_iFlags & kPersistentFlags) | getFlags(m_firstToken);
    }
    
    public CalcFormula getResolvableInstance(CopyInfo copyInfo)
    {
        return this;
    }

    public Formula fixupDataExtensions(CalcEngine calcEngine)
    {
        // Only formulas with query fields or virtual references need fixing up; all others are
        // returned unchanged.
        if ((m_iFlags & (kQueryFields | kVirtualRefs)) == 0)
            return this;

        calcEngine.checkEverything();
                
        // The walk's state lives in engine fields. The cursor is read back from
        // calcEngine.m_fixupToken after each token call, so the walk continues from whatever that
        // field then holds.
        calcEngine.m_fixupFormula = this;
        calcEngine.m_bFixupReadOnly = true; 
        calcEngine.m_fixupToken = m_firstToken;
        while (calcEngine.m_fixupToken != null)
        {
            calcEngine.m_fixupToken.fixupDataExtensions(calcEngine);
            calcEngine.m_fixupToken = calcEngine.m_fixupToken.m_next;
        }

        /* return
         *    current Instance if no change,
         *    otherwise the engine's instance of the fixed-up formula
         */
        return calcEngine.m_fixupFormula == this ? this : calcEngine.getFormula(calcEngine.m_fixupFormula);
    }

    public void checkHit()
    {
        // m_bHit ends true if any token reports a hit, and the loop stops at the first such token.
        m_bHit = false;
        for (Token tok = m_firstToken; tok != null; tok = tok.m_next)
        {
            if (m_bHit = tok.isHit())
                break;
        }
    }
}
