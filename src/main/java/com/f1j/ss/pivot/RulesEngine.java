package com.f1j.ss.pivot;

import com.obvivio.util.Collections;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.Obj;
import com.f1j.util.SharedObj;

import java.util.Iterator;

/**
 * Ordered list of rules. Lookups scan from the end, so a later rule wins over an earlier one when
 * both apply or match.
 */
public class RulesEngine extends SharedObj {

  private final Rule.Array m_rules = new Rule.Array();

  RulesEngine() {
  }

  /**
   * Adds a <code>Rule</code> to the <code>RulesEngine</code>.
   *
   * @param rule the <code>Rule</code> to be added;
   *             must not be <code>null</code>
   */
  protected void add(Rule rule) {
    // looking for rules to remove
    int i = m_rules.getSize();
    // Walks backwards so that delete(i, 1) only shifts entries that have already been visited.
    while (i-- > 0) {
      final Rule r = m_rules.get(i);
      if (rule.supersedes(r)) {
        // then superseded rule has to be removed
        m_rules.delete(i, 1);
      }
    }
    // finally add the new rule
    m_rules.add(rule);
  }

  /**
   * Adds a <code>Rule</code> to the <code>RulesEngine</code>
   * or replaces an existing <code>Rule</code> that matches the new rule.
   *
   * @param rule the <code>Rule</code> to be added or used as a match
   *             criterion for an existing <code>Rule</code> to be replaced;
   *             must not be <code>null</code>
   * @see #add
   */
  public void addOrReplaceFormatRule(Rule rule) {
    // find rule with same properties:
    int i = getCount() - 1;
    // Searches from the end, so the most recently added matching rule is the one replaced. Only
    // one rule is replaced even if several match.
    while (i >= 0) {
      final Rule r = getRule(i);
      if (r.matchesRule(rule)) {
        // replace it:
        m_rules.setObject(i, rule);
        break;
      }
      i--;
    }
    // i is negative only when the loop finished without a match. The fallback add() also drops any
    // rules the new one supersedes.
    if (i < 0) {
      // not found, add:
      add(rule);
    }
  }

  /**
   * Adds a <code>Rule</code> to the <code>RulesEngine</code> without checking if it supersedes existing <code>Rule</code>s.
   *
   * @param rule the <code>Rule</code> to be added;
   *             must not be <code>null</code>
   */
  void addDirect(Rule rule) {
    m_rules.add(rule);
  }

  /**
   * Clears all <code>Rule</code>s in this <code>RulesEngine</code>.
   */
  @Override
  public void clear() {
    super.clear();
    m_rules.clear();
  }

  /**
   * Removes all unused <code>Rule</code>s.
   */
  void gc() {
    int i = getCount();
    while (i-- > 0) {
      final Rule rule = getRule(i);
      if (rule.isUnused()) {
        m_rules.delete(i, 1);
      }
    }
  }

  /**
   * Returns the size of this <code>RulesEngine</code>.
   *
   * @return the number of <code>Rule</code>s contained in this <code>RulesEngine</code>.
   */
  int getCount() {
    return m_rules.getSize();
  }

  /**
   * Retrieves the <code>Rule</code> at index <code>i</code>.
   *
   * @param i index of <code>Rule</code> to retrieve, 0-based
   * @return the <code>Rule</code>
   */
  Rule getRule(int i) {
    return m_rules.get(i);
  }

  @Override
  protected Mutable sharedNewInstance(CopyInfo info) {
    return new RulesEngine();
  }

  /**
   * Removes the <code>Rule</code> from this <code>RulesEngine</code>.
   *
   * @param rule <code>Rule</code> to be removed
   */
  void remove(Rule rule) {
    int i = m_rules.getSize();
    while (i-- > 0) {
      // Compares by identity, not by matchesRule, and removes only the last occurrence.
      if (m_rules.get(i) == rule) {
        m_rules.delete(i, 1);
        break;
      }
    }
  }

  @Override
  protected void sharedCopy(Const c, CopyInfo info) {
    final RulesEngine r = (RulesEngine) c;
    m_rules.copy(r.m_rules, info);
  }

  void replace(Rule rule) {
    // find rule with same (well, at least partly) properties:
    int i = getCount() - 1;
    while (i >= 0) {
      final Rule r = getRule(i);
      if (r.matchesRule(rule)) {
        // replace it:
        m_rules.setObject(i, rule);
        break;
      }
      i--;
    }
    // A matching rule is expected to exist. With assertions disabled, a missing match leaves the
    // rules unchanged.
    assert (i >= 0);
  }

  void removeAllRules(AbstractField field, AbstractItem item) {
    int i = getCount();
    while (i-- > 0) {
      final Rule rule = getRule(i);
      if (rule.anyMatch(field, item)) {
        m_rules.delete(i, 1);
      }
    }
  }

  // iterates over the rules belonging to the given field
  Iterator iterator(final AbstractField field) {
    // Filters lazily over the live list and compares the field by identity.
    return Collections.select(m_rules.iterator(), new Collections.Selector() {
      @Override
      public boolean select(Object o) {
        return ((Rule) o).getField() == field;
      }
    });
  }

  final class LastRelevantEvaluator extends Obj {

    private PivotRangeImpl m_pivotRange;

    LastRelevantEvaluator(PivotRangeImpl pivotRange) {
      m_pivotRange = pivotRange;
    }

    Rule getForLineItems(int recordIndex, int viewIndex) {
      int i = getCount();
      // Returns the last rule that applies, or null when none does or the engine is empty.
      while (i-- > 0) {
        final Rule rule = getRule(i);
        if (rule.appliesToLineItems(m_pivotRange, recordIndex, viewIndex)) {
          return rule;
        }
      }
      return null;
    }

    Rule getForRule(Rule r) {
      int i = getCount() - 1;
      while (i >= 0) {
        final Rule rule = getRule(i);
        if (rule.matchesRule(r)) {
          return rule;
        }
        i--;
      }
      return null;
    }

    boolean meetsCriteria(RCArea area, LineItem.Record record, int viewIndex) {
      int i;
      // True if any rule meets the criteria. An empty engine always gives false.
      for (i = 0; i < getCount(); i++) {
        final Rule r = getRule(i);
        if (r.meetsCriteria(area, record, viewIndex)) {
          break;
        }
      }
      return (i != getCount());
    }

  } // class LastRelevantEvaluator

  void move(int source, int target) {
    // The rule is fetched before the move so it can be written back into the target slot
    // afterwards.
    final Rule r = m_rules.get(source);
    m_rules.move(target, source, 1);
    m_rules.setObject(target, r);
  }

  void finishRead() {
    int i = getCount();
    while (i-- > 0) {
      final Rule r = m_rules.get(i);
      r.finishRead();
    }
  }

}
