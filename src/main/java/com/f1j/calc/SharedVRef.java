/*
 * Represents an interned virtual reference held in a calc engine's m_sharedVRefs table, built from
 * interned grouping and name identifiers. makeNew on those tables returns an existing equal entry,
 * or the passed object when it was newly added, in which case the engine's matching cache is
 * invalidated. copySharedVRef re-interns a reference into a destination engine. getFixup swaps in
 * fixed-up identifiers. resolve and setUnresolvedToRefError rewrite the token chains of formulas
 * listed in m_formulas and then clear that list.
 */
package com.f1j.calc;

import com.f1j.ss.BookImpl;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.CalcVirtualReference;
import com.f1j.ss.CopyInfo;
import com.f1j.ss.Region;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.TArea;
import com.f1j.util.Array;
import com.f1j.util.Const;
import com.f1j.util.IndexObj;
import com.f1j.util.Mutable;
import com.f1j.util.StringToken;

/**
    The shared form of virtual references. A virtual reference consists of a grouping name and
    virtual name pair, both of which are optional.
*/
public class SharedVRef
    extends IndexObj
    implements CalcVirtualReference
{
    public CalcEngine m_calcEngine;
    /**
     * Compared by identity in compare, so both identifiers must come from the same engine's intern
     * tables as the reference itself.
     */
    public SharedIdentifier m_grouping;
    public SharedIdentifier m_name;

    public SharedVRef(SharedIdentifier grouping, SharedIdentifier name, CalcEngine ce)
    {
        m_grouping = grouping;
        m_name = name;
        m_calcEngine = ce;
    }

    /**
        Returns the shared reference to use in the destination of a copy, re-registering the
        grouping and virtual name with the destination calc engine when needed.
    */
    static SharedVRef copySharedVRef(SharedVRef this_, CopyInfo ci)
    {
        BookImpl b = ci.getDstBook();
        if (b != null)
        {
            CalcEngine dce = (CalcEngine)b.getCalcEngine();
            if (ci.isCopyBetweenCalcEngines()
                || ci.isResolvingDataExtensions()
                    && ci.isCopyBetweenCells()
                    && this_.m_grouping == null)
            {
                SharedIdentifier groupingCopy = null;
                StringToken groupingName = getGroupingName(this_, ci);
                if (groupingName != null)
                {
                    SharedIdentifier si = new SharedIdentifier(groupingName);
                    groupingCopy = (SharedIdentifier)dce.m_sharedGroupings.makeNew(si);
                    if (si == groupingCopy)
                    {
                        dce.invalidateSharedGroupings();
                    }
                }
                SharedIdentifier nameCopy = null;
                if (this_.m_name != null)
                {
                    SharedIdentifier si = new SharedIdentifier(this_.m_name.m_stName);
                    nameCopy = (SharedIdentifier)dce.m_sharedVirtualNames.makeNew(si);
                    if (si == nameCopy)
                    {
                        dce.invalidateSharedVirtualNames();
                    }
                }
                SharedVRef vrefCopy = new SharedVRef(groupingCopy, nameCopy, dce);
                this_ = (SharedVRef)dce.m_sharedVRefs.makeNew(vrefCopy);
            }
            if (ci.isResolvingDataExtensions())
            {
                dce.fireCreateVRef(this_);
            }
        }

        return this_;
    } // copySharedVRef
    private static StringToken getGroupingName(SharedVRef this_, CopyInfo ci)
    {
        // Uses the reference's own grouping name when it has one. With no grouping, it supplies a
        // default only for data-extension resolution between cells; otherwise it returns null.
        return this_.m_grouping == null
            ? (ci.isResolvingDataExtensions() && ci.isCopyBetweenCells())
                ? getDefaultGroupingName(ci) : null
            : this_.m_grouping.m_stName;
    } // getGroupingName
    private static StringToken getDefaultGroupingName(CopyInfo ci)
    {
        SheetImpl ds = ci.getDstSheet();
        com.f1j.ss.Cell dc = ci.getDstCell();
        // Looks up the grouping level covering the destination cell's row and column on the
        // destination sheet.
        return ds.findCalcGroupingLevel(dc.getRow(), dc.getCol()).getUnparsedToken();
    } // getDefaultGroupingName

    // cloneSharedVRef
    //
    public SharedVRef cloneSharedVRef(CopyInfo ci)
    {
        return copySharedVRef(this, ci);
    } // cloneSharedVRef

    public Mutable newInstance(com.f1j.util.CopyInfo ci)
    {
        // Shares the same identifier objects and engine, so the new instance already equals this
        // one and copy has nothing left to transfer.
        return new SharedVRef(m_grouping, m_name, m_calcEngine);
    }

    public void copy(Const anOther, com.f1j.util.CopyInfo ci)
    {
        assert equals(anOther, ci);
    } // copy

    // compare : 0 = this==obj, otherwise this!=obj
    //
    public int compare(Const obj)
    {
        SharedVRef anOther = (SharedVRef) obj;

        // Identity of the interned identifiers decides equality; the result is only 0 or 1.
        return (m_grouping == anOther.m_grouping && m_name == anOther.m_name) ? 0 : 1;
    } // compare

    /**
        Returns an instance with fixed-up grouping and virtual name, or this instance if
        neither of them changes.
    */
    public SharedVRef getFixup()
    {
        CalcIdentifier groupId = (m_grouping == null)
                ? null
                : m_grouping.m_objs[m_calcEngine.m_groupingSource.getLegacyNewIndex()],
            nameId = (m_name == null)
                ? null
                : m_name.m_objs[m_calcEngine.m_virtualNameSource.getLegacyNewIndex()],
            fixupGroupId = (groupId == null) ? null : groupId.getFixup(),
            fixupNameId = (nameId == null) ? null : nameId.getFixup();
        SharedIdentifier fixupGrouping = m_grouping; 
        if (fixupGroupId == null)
        {
            fixupGrouping = null;
        }
        else if (fixupGroupId != groupId)
        {
            SharedIdentifier groupInst = new SharedIdentifier(fixupGroupId.getUnparsedToken());
            fixupGrouping = (SharedIdentifier)(m_calcEngine.m_sharedGroupings.makeNew(groupInst));
            if (fixupGrouping == groupInst)
            {
                m_calcEngine.invalidateSharedGroupings();
            }
        }
        SharedIdentifier fixupName = m_name; 
        if (fixupNameId == null)
        {
            fixupName = null;
        }
        else if (fixupNameId != nameId)
        {
            SharedIdentifier nameInst = new SharedIdentifier(fixupNameId.getUnparsedToken());
            fixupName = (SharedIdentifier)(m_calcEngine.m_sharedVirtualNames.makeNew(nameInst));
            if (fixupName == nameInst)
            {
                m_calcEngine.invalidateSharedVirtualNames();
            }
        }
        return (fixupGrouping == m_grouping && fixupName == m_name)
            ? this
            : (SharedVRef)(m_calcEngine.m_sharedVRefs.makeNew(
                new SharedVRef(fixupGrouping, fixupName, m_calcEngine)));
    } // getFixup

    // setUsed
    //
    public void setUsed()
    {
        // Also marks both identifiers used, so they stay alive as long as the reference does.
        super.setUsed();
        if (m_grouping != null) m_grouping.setUsed();
        if (m_name != null) m_name.setUsed();
    } // setUsed

    /**
     * Each token pointing at this reference is replaced. With no areas it becomes one error value
     * token (code 1); otherwise it becomes a chain of ref or area tokens. Each touched formula
     * gets bit 31 of m_iFlags set before getFlags(), and m_formulas is then cleared, so a second
     * call does nothing.
     */
    public CalcVirtualReference resolve(Region values)
    {
        if (m_formulas != null)
        {
            for (int fx = m_formulas.getSize(); fx-- > 0;)
            {
                Formula f = (Formula)m_formulas.getObject(fx);
                for (Token t = f.m_firstToken; t != null; t = t.m_next)
                {
                    // virtual reference token pointing at this instance
                    if (Base.getTokenBase(t.m_eToken) == 2464 && ((TokenVRef)t).m_vref == this)
                    {
                        Token newTokens = null;
                        Token lastToken = null;
                        if (values == null || values.getAreaCount() == 0)
                        {
                            com.f1j.util.Value errorValue = new com.f1j.util.Value();
                            errorValue.setError((short) 1);
                            newTokens = lastToken = new TokenValue(errorValue, 0);
                        }
                        else
                        {
                            // Allocate a separate token for each range and link them.
                            lastToken = newTokens = addRange(null, values.getArea(0),
                                t.m_eToken & 0x60);
                            for (int areaCount = values.getAreaCount(), area = 1;
                                area < areaCount; ++area)
                            {
                                lastToken = addRange(lastToken, values.getArea(area),
                                    t.m_eToken & 0x60);
                            }
                            // With three areas addRange builds A0, A1, T16, A2, T16, where T16 is
                            // a token of type 16. lastToken is the final T16, and that token
                            // receives the extra parenthesis.
                            if (values.getAreaCount() > 1)
                            {
                                // Must be wrapped in parenthesis.
                                lastToken.setParens(lastToken.getParens() + 1);
                            }
                        }

                        f.m_firstToken = FormulaBuilder.replaceToken(f.m_firstToken, t,
                            newTokens, lastToken);

                        // Continues the scan after the inserted tokens, so they are not examined
                        // themselves.
                        t = lastToken;
                    }
                }
                f.m_iFlags |= 0x80000000;
                f.getFlags();
            }
            m_formulas.clear();
        }
        return this;
    } // resolve

    /**
     * Same scan as resolve, but every token pointing at this reference becomes a single error
     * value token with code 4.
     */
    public void setUnresolvedToRefError()
    {
        if (m_formulas != null)
        {
            for (int fx = m_formulas.getSize(); fx-- > 0;)
            {
                Formula f = (Formula)m_formulas.getObject(fx);
                for (Token t = f.m_firstToken; t != null; t = t.m_next)
                {
                    if (Base.getTokenBase(t.m_eToken) == 2464 && ((TokenVRef)t).m_vref == this)
                    {
                        com.f1j.util.Value errorValue = new com.f1j.util.Value();
                        errorValue.setError((short) 4);
                        Token tmp = new TokenValue(errorValue, 0);
                        // The replacement is linked to t's successor first, so setting t to it
                        // lets the loop continue with the rest of the chain.
                        tmp.m_next = t.m_next;
                        f.m_firstToken = FormulaBuilder.replaceToken(f.m_firstToken, t, tmp, tmp);
                        t = tmp;
                    }
                }
                f.m_iFlags |= 0x80000000;
                f.getFlags();
            }
            m_formulas.clear();
        }
    } // setUnresolvedToRefError

    // addRange : link new area/ref ranges
    //
    protected Token addRange(Token linkToken, TArea area, int iTypeClasses)
    {
        Token range;
        if (area.isSingleCell())
        {
            range = new TokenRef(area.getRow1(), area.getCol1(),false,false, 
                (short)(4 | iTypeClasses),0);
        }
        else
        {
            range = new TokenArea(area.getRow1(), area.getCol1(),
                area.getRow2(), area.getCol2(), false,false,
                false, false, (short)(5 | iTypeClasses),0,true);
        }

        if (linkToken == null)
        {
            return range;
        }
        else
        {
            linkToken.m_next = range;
            (linkToken = linkToken.m_next).m_next =
                new Token((short) 16,0);
            return linkToken.m_next;
        }
    } // addRange

    // getGroupName : return name of group
    //
    public StringToken getGroupName(CalcIdentifierSource type)
    {
        CalcIdentifier temp;

        // Checked before reading m_grouping.m_objs. When type is null or its slot is empty, the
        // stored name token is returned instead.
        m_calcEngine.checkSharedGroupings();

        if (m_grouping == null)
        {
            return null;
        }

        temp = type == null ? null : m_grouping.m_objs[type.getLegacyNewIndex()];

        return temp == null ? m_grouping.m_stName : temp.getUnparsedToken();
    } 

    // getVirtualName : return virtual name
    //
    public StringToken getVirtualName(CalcIdentifierSource type)
    {
        CalcIdentifier temp;

        // Same fallback as getGroupName: with no parsed identifier for type, the stored name token
        // is used.
        m_calcEngine.checkSharedVirtualNames();

        if (m_name == null)
        {
            return null;
        } 

        temp = type == null ? null : m_name.m_objs[type.getLegacyNewIndex()];

        return temp == null ? m_name.m_stName : temp.getUnparsedToken();
    } 

    // getParsedGrouping : return parsed grouping identifier
    //
    public CalcIdentifier getParsedGrouping(CalcIdentifierSource type)
    {
        m_calcEngine.checkSharedGroupings();
        // type must be non-null whenever a grouping exists, since its index is read
        // unconditionally.
        assert m_grouping == null || m_grouping.m_objs[type.getLegacyNewIndex()] != null;
        return (m_grouping == null) ? null : m_grouping.m_objs[type.getLegacyNewIndex()];
    }

    // getParsedVirtualName : return parsed virtual name
    //
    public CalcIdentifier getParsedVirtualName(CalcIdentifierSource type)
    {
        m_calcEngine.checkSharedVirtualNames();
        assert m_name == null || m_name.m_objs[type.getLegacyNewIndex()] != null;
        return (m_name == null) ? null : m_name.m_objs[type.getLegacyNewIndex()];
    }

    /**
     * Formulas whose tokens reference this instance; null means there is nothing to rewrite, and
     * both rewriting methods empty it when done.
     */
    Array m_formulas;
    boolean m_bReported;
} // public class SharedVRef
