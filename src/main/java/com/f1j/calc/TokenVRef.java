/*
 * Represents a reference to a SharedVRef inside a formula, and evaluating it always pushes error
 * code 7. Unparse writes an at sign, then an optional prefix from the reference's grouping or the
 * unparser's default grouping, then the name. It uses per-source objects when the unparser
 * supplies a source index. Write stores the reference's legacy index. fixupDataExtensions swaps in
 * the reference's fixup, changing a copy of the formula instead when the engine is read-only.
 */
package com.f1j.calc;

import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CopyInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.StringToken;
import com.f1j.util.WeightTable;

public class TokenVRef extends Token {

  public SharedVRef m_vref;

  public TokenVRef(short eToken, int iAttributes) {
    super(eToken, iAttributes);
  }

  public TokenVRef(SharedVRef vref, short eToken, int iAttributes) {
    super(eToken, iAttributes);
    m_vref = vref;
  }

  @Override
  public Token clone(CopyInfo xlat) {
    return new TokenVRef(m_vref.cloneSharedVRef(xlat), m_eToken, getAttributes());
  }

  @Override
  public boolean needsCopyWithinGroup(CopyInfo xlat) {
    // While a copy resolves data extensions the token always needs copying, and otherwise the base
    // rule decides.
    return xlat != null && xlat.isResolvingDataExtensions() ? true : super.needsCopyWithinGroup(xlat);
  }

  @Override
  public boolean equals(Token token) {
    if(!super.equals(token)) {
      return false;
    }
    TokenVRef tokenVRef = (TokenVRef)token;
    // References compare by identity, not by content.
    return m_vref == tokenVRef.m_vref;
  }

  @Override
  public void evaluate(Evaluator evaluator) {
    evaluator.m_calcToken = m_next;
    evaluator.getPreIncVal().setError((short)7);
  }

  @Override
  public void hashCode(Formula formula) {
    super.hashCode(formula);
    formula.addHash(m_vref.hashCode());
  }

  @Override
  public int getFormulaFlags() {
    // Returns a fixed value without the base class's flags.
    return 65536;
  }

  @Override
  public int getWriteFlags() {
    return 6192;
  }

  @Override
  public int getWriteDeleteFlags() {
    return 6192;
  }

  @Override
  public void setUsed() {
    m_vref.setUsed();
  }

  @Override
  public void unparse(Unparser unparser) {
    CharBuffer buf = unparser.m_bufs[++unparser.m_iBuf];
    boolean bSheetName = (unparser.m_flags & 524288) != 0;
    // With the bSheetName bit set, a reference that has no name prints as error code 4 instead of
    // partial text.
    if(m_vref == null || bSheetName && m_vref.m_name == null) {
      buf.append(com.f1j.util.Value.getValueErrorToken((short)4, unparser.m_book.getGroup(), unparser.m_bli.m_lcidUI));
    } else {
      buf.append('@');
      unparser.m_calcEngine.checkSharedVirtualNames();
      if(m_vref.m_grouping != null) {
        unparser.m_calcEngine.checkSharedGroupings();
        StringToken groupingToken = m_vref.m_grouping.m_stName;
        int iSrcIndex = unparser.getGroupingSourceIndex();
        // A grouping object at the unparser's source index overrides the grouping's stored name.
        if(iSrcIndex >= 0 && m_vref.m_grouping.m_objs[iSrcIndex] != null) {
          groupingToken = m_vref.m_grouping.m_objs[iSrcIndex].getUnparsedToken();
        }
        WeightTable weightTable = WeightTable.getWeightTable(unparser.m_calcEngine.m_group, unparser.m_bli.m_lcidFormat);
        // The first character's weight is tested against the first-character rule and the rest
        // against the general rule. One failure quotes the whole name.
        boolean bQuotesNeeded = !unparser.m_calcEngine.isValidNameFirstChar(weightTable, groupingToken.m_weights[0]);
        for(int i = 1; i < groupingToken.m_weights.length && !bQuotesNeeded; ++i) {
          bQuotesNeeded = !unparser.m_calcEngine.isValidNameChar(weightTable, groupingToken.m_weights[i]);
        }
        if(bQuotesNeeded) {
          buf.append('\'');
        }
        buf.append(groupingToken);
        if(bQuotesNeeded) {
          buf.append('\'');
        }
        buf.append('!');
      } else if(bSheetName && (unparser.m_defaultGrouping != null || unparser.getVirtualNameSourceIndex() >= 0)) {
        // Without a grouping, the prefix is the unparser's default grouping or the parent found
        // for this cell. It is always quoted. With neither, as when the cell has no
        // virtual name source, no prefix is written.
        CalcIdentifier defaultGrouping = unparser.m_defaultGrouping != null ? unparser.m_defaultGrouping: unparser.getVirtualNameSource().findParent(unparser.getRow(), unparser.getCol(), m_vref.m_name.m_objs[unparser.getVirtualNameSourceIndex()]);
        buf.append('\'');
        defaultGrouping.unparse(buf);
        buf.append('\'');
        buf.append('!');
      }
      // The name can be null here only when the bSheetName bit is off, since the first test
      // handles the other case.
      if(m_vref.m_name == null) {
        buf.append(com.f1j.util.Value.getValueErrorToken((short)4, unparser.m_book.getGroup(), unparser.m_bli.m_lcidUI));
      } else {
        int iSrcIndex = unparser.getVirtualNameSourceIndex();
        if(iSrcIndex >= 0 && m_vref.m_name.m_objs[iSrcIndex] != null) {
          m_vref.m_name.m_objs[iSrcIndex].unparse(buf);
        } else {
          buf.append(m_vref.m_name.m_stName);
        }
      }
    }
  }

  @Override
  public void write(PostfixPtr p) {
    if(m_vref == null) {
      p.putToken(m_eToken);
      // A null reference is written as index -1.
      p.putShort(-1);
    } else {
      p.putToken(m_eToken);
      p.putShort(m_vref.getLegacyNewIndex());
    }
  }

  @Override
  public void fixupDataExtensions(CalcEngine calcEngine) {
    assert calcEngine == m_vref.m_calcEngine;
    SharedVRef fixup = m_vref.getFixup();
    if(fixup != m_vref) {
      // In read-only mode the formula is copied and the copy's token gets the new reference,
      // leaving this token unchanged.
      if(calcEngine.m_bFixupReadOnly) {
        calcEngine.copyFixupFormula(false);
        TokenVRef tokenVRef = (TokenVRef)calcEngine.m_fixupToken;
        tokenVRef.m_vref = fixup;
      } else {
        m_vref = fixup;
      }
    }
  }

}
