package com.f1j.ss.matrix;

import java.util.HashSet;

/**
 * This is the data structure used to combine matrix queries. It consists of a
 * DataSet which is pointed to by a copy of the queries OrderedRecordSet
 * 
 */
class Facet {

  /** The data set on which the query was performed. */
  private ResultSet m_resultSet;
  
  /** The name of this query. */
  private String m_name;

  /** The ordered set of integers which indicate the rows of the data queries returned table which are matches. */ 
  private OrderedRecordSet m_set;

  /**
   * Create a new facet with the given data set and name.
   * 
   * @param newResultSet
   *          The result set.
   * @param newName
   *          The name of this facet.
   */
  Facet(ResultSet newResultSet, String newName) {
    m_resultSet = newResultSet;
    m_name = newName;
    // The working set starts as the result set's set; reset() goes back to it.
    m_set = newResultSet.getSet();
  }

  /**
   * Create a new empty facet.
   */
  private Facet() {
  }

  /**
   * Create a new facet with the same fields as the existing facet. This is a
   * shallow copy so the OrderedRecordSet in both facets will be the same.
   */
  Facet shallowCopy() {
    Facet newFacet = new Facet();
    newFacet.m_resultSet = m_resultSet;
    // The record set is shared, so intersect, combine and subtract on either facet change both.
    newFacet.m_set = m_set;
    newFacet.m_name = m_name;
    return newFacet;
  }

  /**
   * Create a new facet with the same fields as the existing facet. This is a
   * deep copy. The new ordered record set will be a copy of the old one
   * (including all of the same records.)
   * 
   * @return The new facet.
   */
  Facet deepCopy() {
    Facet newFacet = new Facet();
    newFacet.m_resultSet = m_resultSet;
    // Only the record set is copied; both facets still point at the same result set.
    newFacet.m_set = m_set.deepCopy();
    newFacet.m_name = m_name;
    return newFacet;
  }

  /**
   * Get the name of this facet.
   * 
   * @return The name.
   */
  String getName() {
    return m_name;
  }

  /**
   * @return The ResultSet
   */
  ResultSet getResultSet() {
    return m_resultSet;
  }
  
  /**
   * @return The Set.
   */
  OrderedRecordSet getSet() {
    return m_set;
  }

  /**
   * Reset this facet to all of the matched records in its DataQuery.
   */
  void reset() {
    m_set = m_resultSet.getSet();
  }

  /**
   * Get an indicator of whether this facet is actually used in a query.
   * 
   * @return Whether or not this facet is referenced.
   */
  boolean isReferenced() {
    return m_resultSet.isReferenced();
  }

  /**
   * Filter the results of the facet given a condition to limit by.
   * 
   * @param context
   *          The runtime context.
   * @param condition
   *          The condition to use to filter the criteria.
   * @return A filtered, ordered record set acording to the given boolean
   *         expression.
   * @throws MatrixException
   *           If there is a problem evaluating the condition.
   */
  OrderedRecordSet filter(Invoker.Context context, Token condition)
      throws MatrixException {
    // The assertion only runs when assertions are enabled; otherwise a null set fails at the first
    // use of m_set.
    assert (m_set != null) : "assertion: the set is null.  Probably due to a query failure.  This should have been reported earlier.";

    if (condition.isBooleanOp()) {
      Token left = ((Token.BooleanOp) condition).getLeft();
      Token right = ((Token.BooleanOp) condition).getRight();
      OrderedRecordSet set1 = filter(context, left);
      // For AND, the right side only searches the records the left side matched, by swapping them
      // in as m_set for the nested call.
      if (condition.isAnd()) {
        OrderedRecordSet temp = m_set;
        m_set = set1;
        OrderedRecordSet set2 = filter(context, right);
        // The facet's own set must be put back, or later filters would only see the AND-narrowed
        // records.
        m_set = temp;
        return set2;
      } else {
        OrderedRecordSet set2 = filter(context, right);
        OrderedRecordSet smallSet, bigSet;
        // Despite the names, smallSet gets the set with more records (ties go to set2), and the
        // result is built into it.
        if (set1.getCount() > set2.getCount()) {
          smallSet = set1;
          bigSet = set2;
        } else {
          smallSet = set2;
          bigSet = set1;
        }
        if (condition.isOr()) {
          // Every branch of filter returns a set it created, never m_set itself, so the operands
          // can be changed in place.
          smallSet.addAll(bigSet);
          return smallSet;
        } else if (condition.isXor()) {
          // bigSet must subtract smallSet's contents from before the removal. Example: {1,2,3} xor
          // {3,4}: {1,2}, then {4}, giving {1,2,4}.
          OrderedRecordSet save = smallSet.deepCopy();
          smallSet.removeAll(bigSet);
          bigSet.removeAll(save);
          smallSet.addAll(bigSet);
          return smallSet;
        } else {
          throw new MatrixException(1073742044, condition
              .toString());
        }
      }
    } else if (condition.isNot()) {
      // NOT is the complement within this facet's current records, taken on a copy so m_set is
      // untouched. Example: {1,2,3,4} not {2} gives {1,3,4}.
      OrderedRecordSet set = m_set.deepCopy();
      OrderedRecordSet subset = filter(context, ((Token.Not) condition)
          .getExpression());
      set.removeAll(subset);
      return set;
    } else if (condition.isComparisonOp()) {
      return manualComparisonFilter(context, (Token.ComparisonOp) condition);
    } else if (condition.isFunctionCall()) {
      // A bare function call is filtered as "call = TRUE".
      Token.Equals comparison = new Token.Equals();
      comparison.setLeft(condition);
      comparison.setRight(Token.Boolean.TRUE);
      return filter(context, comparison);
    } else if (condition.isBoolean()) {
      // A literal true keeps every current record, as a copy; false keeps none.
      return ((Token.Boolean) condition).getValue() ? m_set
          .deepCopy() : new OrderedRecordSet();
    } else if (condition.isSubExpression()) {
      return filter(context, ((Token.SubExpression) condition).getExpression());
    } else {
      throw new MatrixException(1073742085,
          condition.toString());
    }
  }

  private OrderedRecordSet manualComparisonFilter(Invoker.Context context,
      Token.BinaryOp filter) throws MatrixException {
    // The token is copied so that replacing its operands does not alter the caller's expression
    // tree.
    filter = (Token.BinaryOp) filter.copy();
    Token left = filter.getLeft(), right = filter.getRight();
    // Static operands are evaluated once here instead of once per record.
    if (left.isStaticComparisonExpression()) {
      filter.setLeft(context.evaluate(left));
    }
    if (right.isStaticComparisonExpression()) {
      filter.setRight(context.evaluate(right));
    }
    // Rows are set on a copy rather than on the caller's context.
    Invoker.Context newContext = context.shallowCopy();
    OrderedRecordSet set = new OrderedRecordSet();
    OrderedRecordSet.Iterator i = m_set.iterator();
    while (i.hasNext()) {
      int currentRecord = i.next();
      newContext.setRow(m_resultSet.getRow(currentRecord), currentRecord);
      // The comparison must evaluate to a Token.Boolean, or the cast throws.
      boolean filtered = ((Token.Boolean) newContext.evaluate(filter))
          .getValue();
      if (filtered) {
        set.add(currentRecord);
      }
    }
    return set;
  }

  /**
   * Intersect the OrderedRecordSet of this facet with that of another one.
   * 
   * @param facet
   *          Another Facet.
   */
  void intersect(Facet facet) {
    intersect(facet.m_set);
  }

  /**
   * Intersect the OrderedRecordSet of this facet with an ordered record set.
   * This keeps the elements which appear in both sets.
   * 
   * @param set
   *          An ordered record set.
   */
  private void intersect(OrderedRecordSet set) {
    m_set.retainAll(set);
  }

  /**
   * Combine the OrderedRecordSet of this facet with that of another one.
   * 
   * @param facet
   *          Another Facet.
   */
  void combine(Facet facet) {
    combine(facet.m_set);
  }

  /**
   * Combine this ordered record set with an ordered record set.
   * 
   * @param set
   *          An ordered record set.
   */
  private void combine(OrderedRecordSet set) {
    m_set.addAll(set);
  }

  /**
   * Remove all records from this set which appear in a given set.
   * 
   * @param set
   *          The set to subtract from this one.
   */
  void subtract(OrderedRecordSet set) {
    m_set.removeAll(set);
  }

  /**
   * Change the OrderedRecordSet that represents this Facet
   * 
   * @param set
   *          The new Set
   */
  void changeSet(OrderedRecordSet set) {
    m_set = set;
  }

  /**
   * Get the size of this set, i.e. how many records there are in this
   * facet.
   * 
   * @return The number of elements in this set.
   */
  int size() {
    // A null set counts as zero records here. The other methods need a non-null set.
    return (m_set == null) ? 0 : m_set.getCount();
  }

  /**
   * Extend this facet with every record of the result set whose expression
   * value matches the column value of a record already in this facet.
   * 
   * @param context
   *          The runtime context for the query
   * @param expression
   *          The expression to create the column in which to group.
   * @param column
   *          The column to group by.
   * @throws MatrixException
   *           If there is a problem grouping by.
   */
  void rollup(Invoker.Context context, Token expression, Token column)
      throws MatrixException {
    assert (m_set != null) : "assertion: the set is null.  Probably due to a query failure.  This should have been reported earlier.";
    // m_set is switched to the full result set, so the filter below searches every record and not
    // just those already in the facet.
    OrderedRecordSet original = m_set;
    m_set = m_resultSet.getSet();
    HashSet<Token.Value> hash = new HashSet<Token.Value>();
    Token.Equals equals = new Token.Equals();
    equals.setLeft(expression);
    Invoker.Context newContext = context.shallowCopy();

    OrderedRecordSet.Iterator i = original.iterator();
    while (i.hasNext()) {
      int record = i.next();
      newContext.setRow(m_resultSet.getRow(record), record);
      Token.Value value = newContext.evaluate(column);
      // Each distinct column value is filtered only once. Example: records with values A, A, B
      // lead to two filter passes.
      if (!hash.contains(value)) {
        hash.add(value);
        equals.setRight(value);
        // newContext holds the current record's row, so the filter is evaluated with that row set.
        OrderedRecordSet filter = filter(newContext, equals);
        original.addAll(filter);
      }
    }

    // The facet's set goes back to the original object, now holding the added matches.
    m_set = original;
  }
}
