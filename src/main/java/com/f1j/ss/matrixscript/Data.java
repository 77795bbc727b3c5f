/*
 * Keeps a working subset of a ResultSet's rows as an insertion-ordered set and runs query work
 * over it: boolean and comparison filtering, set algebra, computed columns, indexes, grouping,
 * group sorting and value lists. Per-row methods save m_set, replace it with a one-row set, call
 * the Invoker for each row and then restore it, so every evaluation sees whatever m_set holds at
 * that moment. Indexes map an expression's text to a TreeMap from evaluated value to rows, and
 * that map is shared by reference with every copy. filter tries an index for a comparison and
 * falls back to per-row evaluation when none applies.
 */
package com.f1j.ss.matrixscript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Data is a working subset of the Rows of a ResultSet. It keeps a reference
 * to the base ResultSet and to any indexes that have been created, which are
 * shared with the copies made from it.
 */
public class Data {

    /**
     * Base result set; reset() and the full-set checks in filter and rollup read its set.
     */
    private ResultSet m_resultSet;
    /**
     * Current working rows in insertion order; after construction or reset() it is the object
     * getSet() returned, not a clone, so in-place operations such as intersect act on that object
     * directly.
     */
    private LinkedHashSet m_set;
    /**
     * Shared by reference between this Data and any copy, so an index created through one is used
     * by all; createIndex replaces an entry, it never merges into it.
     */
    private HashMap m_indexes;   /*/ index expression -> TreeMap[Token, ArrayList[Row]] /*/
    private String m_name;
    private boolean m_isRequired;

    Data(ResultSet resultSet){
        m_resultSet = resultSet;
        m_set = m_resultSet.getSet();
        m_indexes = new HashMap();
    }

    Data(){}

    /**
     * Shares both the row set and the index map with the source, so set changes made through
     * either object are seen by the other.
     */
    Data(Data data){
        m_resultSet = data.m_resultSet;
        m_set = data.m_set;

        m_indexes = data.m_indexes;

        m_name = data.m_name;
        m_isRequired = data.m_isRequired;
    }

    /**
     * Unlike the copy constructor, this clones the row set so later set operations on the copy
     * leave this one untouched, while still sharing the index map.
     */
    Data copy(){
        Data newData = new Data();
        newData.m_resultSet = m_resultSet;
        newData.m_set = (LinkedHashSet)m_set.clone();

        newData.m_indexes = m_indexes;

        newData.m_name = m_name;
        newData.m_isRequired = m_isRequired;

        return newData;
    }

    public String getName(){return m_name;}
    void setName(String name){m_name = name;}
    void setIsRequired(boolean isRequired){m_isRequired = isRequired;}
    boolean getIsRequired(){return m_isRequired;}

    public ResultSet getResultSet(){return m_resultSet;}

    public LinkedHashSet getSet(){return m_set;}

    /**
     * Makes the working set the full result set again, discarding any filtering.
     */
    void reset(){
        m_set = m_resultSet.getSet();
    }

    /**
     * This filters the current set against a query. It handles boolean ops,
     * NOT, comparison ops and constant booleans, using indexes where they
     * exist.
     */
    LinkedHashSet filter(Invoker invoker, Token query)
    throws MatrixScriptException {

        // Both operands are filtered first, except for AND, where the right side is filtered only
        // against the left result.
        if (query.isBooleanOp()){
            Token child0 = query.getArg(0);
            Token child1 = query.getArg(1);
            LinkedHashSet left = filter(invoker, child0);
            
            if (query.isType(21)){ // AND: filter the left result further
                // Narrows the working set to the left result for the right operand, then restores
                // it; with rows {a,b,c}, a left result {a,b} and a right test matching {b,c}, the
                // answer is {b}.
                LinkedHashSet savedSet = m_set;
                m_set = left;
                LinkedHashSet right = filter(invoker, child1);
                m_set = savedSet;
                return right;
            }

            LinkedHashSet right = filter(invoker, child1);

            LinkedHashSet biggest, smallest;

            // The larger operand becomes the receiver, so OR and XOR mutate and return it, adding
            // or removing only the smaller set's members.
            if (left.size() > right.size()){
                biggest = left;
                smallest = right;
            } else {
                biggest = right;
                smallest = left;
            }

            if (query.isType(22)){ // OR
                biggest.addAll(smallest);
                return biggest;
            } else if (query.isType(23)){ // XOR
                // The copy keeps the original smaller set because that set is reduced before the
                // larger one is: left {a,b,c} and right {c,d} give smaller {d}, larger {a,b},
                // result {a,b,d}.
                LinkedHashSet smallestCopy = (LinkedHashSet)smallest.clone();
                smallest.removeAll(biggest);
                biggest.removeAll(smallestCopy);
                biggest.addAll(smallest);
                return biggest;
            } else {
                throw new MatrixScriptException
                    (1073741893, query.toString());
            }
        } else if (query.isType(24)){ // NOT
            // NOT is the complement within the current working set, not within the full result
            // set.
            LinkedHashSet retval = (LinkedHashSet)m_set.clone();
            retval.removeAll(filter(invoker, query.getArg(0)));
            return retval;
        } else  if (query.isComparisonOp()){

            // An index lookup returns rows from the whole indexed set, or null when no index
            // applies.
            LinkedHashSet retval = indexedComparisonFilter(invoker, query);
    
            if (retval == null){
                retval = manualComparisonFilter(invoker, query);
            } else if (m_set.size() != m_resultSet.getSet().size()){
                LinkedHashSet other = (LinkedHashSet)m_set.clone();
                if (other.size() < retval.size()){
                    other.retainAll(retval);
                    retval = other;
                } else {
                    retval.retainAll(other);
                }
            }

            return retval;
        } else if (query.isType(5)){
            // Treat it as though it were compared with true
            Token newQuery = new Token((short) 7);
            newQuery.addArg(query);
            newQuery.addArg(new Token(true));
            return filter(invoker, newQuery);
        } else if (query.isType(4)){ // constant boolean
            // The constant true keeps every working row as a fresh copy, so callers can mutate the
            // result.
            if ((Boolean)query.getValue())
                return (LinkedHashSet)m_set.clone();
            else
                return new LinkedHashSet();
        } else {
            throw new MatrixScriptException(
                1073741929, query.toString());
        }
    }

    /**
     * A comparison expression is in the form of: FIELD OP FIELD or
     * FIELD OP EXPRESSION or EXPRESSION OP FIELD. With a comparison op,
     * one of the sides must be a FIELD, therefore the index must be on
     * Token(FIELD). One side of the expression can not depend on the row.
     * Returns null when no index can be used.
     */
    private LinkedHashSet indexedComparisonFilter(Invoker invoker, Token query)
    throws MatrixScriptException {
        Token arg0 = query.getArg(0);
        Token arg1 = query.getArg(1);

        short type = query.getType();

        TreeMap indexed;
        Token value;

        // The index is found by the exact text of the field side, and is used only when the other
        // side does not depend on the row.
        if (m_indexes.containsKey(arg0.toString()) &&
            isStaticComparisonExpression(arg1))
        {
            indexed = (TreeMap)m_indexes.get(arg0.toString());
            // The non-field side is evaluated once, against the current working set, to get the
            // lookup key.
            value = invoker.evaluate(arg1);
        } else if (m_indexes.containsKey(arg1.toString()) &&
            isStaticComparisonExpression(arg0))
        {
            indexed = (TreeMap)m_indexes.get(arg1.toString());
            value = invoker.evaluate(arg0);
            // With the field on the right the operator is mirrored: 5 > F means F < 5, so
            // greater-than becomes less-than and less-or-equal becomes greater-or-equal.
            switch(type){
                /*/ flip the operator for field on right /*/
                case 9: type = 10; break;
                case 10: type = 9; break;
                case 11: type = 12; break;
                case 12: type = 11; break;
            }
        } else {
            return null;
        }

        if (type == 7){ // equal
            // searchEqual may hand back the index's own list, so every branch copies it into a new
            // set rather than changing it.
            return new LinkedHashSet
                (searchEqual(indexed, (Comparable)value));
        } else if (type == 8){ // not equal
            LinkedHashSet eqSet = new LinkedHashSet
                (searchEqual(indexed, (Comparable)value));
            // Not-equal is the working set minus the equal rows, so working rows absent from the
            // index stay in.
            LinkedHashSet retval = (LinkedHashSet)m_set.clone();
            retval.removeAll(eqSet);
            return retval;
        } else if (type == 13){ // in list
            ArrayList union = new ArrayList(5000);
            // Each list member is looked up separately; wrapping the union in a set drops rows
            // repeated when the list names a value twice.
            ArrayList valueList = value.getList();
            Iterator step = valueList.iterator();
            while (step.hasNext()){
                Comparable token = (Comparable)step.next();
                union.addAll(searchEqual(indexed, token));
            }
            return new LinkedHashSet(union);
        } else if (type == 9){ // greater than
            // tailMap includes the key itself, so greater-than removes the equal rows from the
            // greater-or-equal rows.
            LinkedHashSet tail = new LinkedHashSet 
                (searchGreaterEqual(indexed, (Comparable)value));
            LinkedHashSet retval = new LinkedHashSet
                (searchEqual(indexed, (Comparable)value));
            tail.removeAll(retval);
            return tail;
        } else if (type == 12){ // greater or equal
            return new LinkedHashSet 
                (searchGreaterEqual(indexed, (Comparable)value));
        } else if (type == 10){ // less than
            return new LinkedHashSet
                (searchLesser(indexed, (Comparable)value));
        } else if (type == 11){ // less or equal
            // headMap excludes the key, so less-or-equal adds the equal rows back in.
            LinkedHashSet head = new LinkedHashSet
                (searchLesser(indexed, (Comparable)value));
            head.addAll(searchEqual(indexed, (Comparable)value));
            return head;
        } else if (type == 14){
            // Null sends this operator to per-row evaluation in filter.
            return null;
        } else {
            throw new MatrixScriptException(
                1073741894);
        }
    }

    /**
     * This should exclude expressions that have a relation with the rows.
     */
    private boolean isStaticComparisonExpression(Token token){
        // Returns false if the token or any descendant is a field reference; type 26 returns true
        // without looking at its children, and a token with no child list counts as static.
        short type = token.getType();
        if (type == 6) return false; // field reference
        if (type == 26) return true;

        boolean isComparisonExpression = true;
        ArrayList children = token.getList();
        if (children != null){
            Iterator step = children.iterator();
            // Stops at the first non-static child.
            while (isComparisonExpression && step.hasNext()){
                Token child = (Token)step.next();
                isComparisonExpression &=
                    isStaticComparisonExpression(child);
            }
        }

        return isComparisonExpression;
    }

    private ArrayList searchEqual(TreeMap indexed, Comparable value){
        // The returned list belongs to the index; a missing key yields a new empty list.
        ArrayList retval = (ArrayList)indexed.get(value);
        if (retval == null) {
            retval = new ArrayList(0);
        }
        return retval;
    }

    private ArrayList searchGreaterEqual(TreeMap indexed, Comparable value){
        // Collects the rows of every key at or above value, in ascending key order.
        SortedMap sorted = indexed.tailMap(value);
        Iterator values = sorted.values().iterator();
        ArrayList retval = new ArrayList(5000);
        while (values.hasNext()) retval.addAll((ArrayList)values.next());
        return retval;
    }

    private ArrayList searchLesser(TreeMap indexed, Comparable value){
        // Collects the rows of every key strictly below value.
        Map sorted = indexed.headMap(value);
        Iterator values = sorted.values().iterator();
        ArrayList retval = new ArrayList(5000);
        while (values.hasNext()) retval.addAll((ArrayList)values.next());
        return retval;
    }

    /**
     * This iterates through the rows and filters against the query.
     */
    private LinkedHashSet manualComparisonFilter(Invoker invoker, Token query)
    throws MatrixScriptException {
        // Works on a copy so that replacing static operands with their values leaves the caller's
        // query as it was.
        Token queryClone = query.copy();

        ArrayList children = queryClone.getList();

        Token child0 = queryClone.getArg(0);
        if (isStaticComparisonExpression(child0)){
            // Static sides are evaluated once here instead of once per row.
            children.set(0, invoker.evaluate(child0));
        }
        Token child1 = queryClone.getArg(1);
        if (isStaticComparisonExpression(child1)){
            children.set(1, invoker.evaluate(child1));
        }

        ArrayList retval = new ArrayList(5000);
        LinkedHashSet oldSet = m_set;
        // During the loop the working set holds only the row being tested, and the query result
        // must be a Boolean token.
        m_set = new LinkedHashSet(1);
        Iterator step = oldSet.iterator();
        while (step.hasNext()){
            Row row = (Row)step.next();
            m_set.clear();
            m_set.add(row);
            Token results = invoker.evaluate(queryClone);

            if ((Boolean)results.getValue()){
                retval.add(row);
            }
        }
        // Restores the set the caller was filtering; matching rows keep their original order in
        // the result.
        m_set = oldSet;

        return new LinkedHashSet(retval);
    }

    void createField(Invoker invoker, String colName, Token expr)
    throws MatrixScriptException {
        // A Data made by the no-argument constructor has no set until one is assigned.
        if (m_set == null) {
            throw new MatrixScriptException(1073741930);
        }

        // A new column must have a name not yet in the result set.
        if (m_resultSet.doesColumnExist(colName)){
            throw new MatrixScriptException(
                1073741931, colName);
        }

        Token retToken = null;
        LinkedHashSet oldSet = m_set;
        ArrayList values = new ArrayList(oldSet.size());
        m_set = new LinkedHashSet(1); // Will store single rows
        try {
            Iterator step = oldSet.iterator();
            while (step.hasNext()){
                Row row = (Row)step.next();
                m_set.clear();
                m_set.add(row);
                Token token = invoker.evaluate(expr);
                values.add(token);
                // The first row fixes the column type, which must be type 2, 3 or 4; every later
                // value must have the same type.
                if (retToken == null){
                    // just check first result for legal field type
                    if (    !token.isType(2) &&
                            !token.isType(3) &&
                            !token.isType(4))
                    {
                        throw new MatrixScriptException(
                            1073741932,
                            token.getTypeAsString());
                    }
                    // The column descriptor carries that type and the new name.
                    retToken = new Token(token.getType(), colName);
                } else if (!token.isSameType(retToken)){
                    throw new MatrixScriptException(
                        1073741937);
                }
            }
            // With no rows the expression is evaluated once against an empty set, only to learn
            // the column type; no values are stored.
            if (retToken == null) { // rescue case of no data
                m_set.clear();
                Token token = invoker.evaluate(expr);
                if (    !token.isType(2) &&
                        !token.isType(3) &&
                        !token.isType(4))
                {
                    throw new MatrixScriptException(
                        1073741932,
                        token.getTypeAsString());
                }
                retToken = new Token(token.getType(), colName);
            }
        } finally {
            // Restores the working set even when a type check throws.
            m_set = oldSet;
        }

        // Values are attached only after every row evaluated without error, so a failure adds the
        // field to no row; both iterators walk the same set order, keeping rows and values
        // aligned.
        Iterator rows = oldSet.iterator();
        Iterator fieldValues = values.iterator();
        while (rows.hasNext()){
            ((Row)rows.next()).addField((Token)fieldValues.next());
        }

        // The descriptor is registered after the rows hold their values.
        m_resultSet.addField(retToken);
    }

    void intersect(Data other){
        intersect(other.m_set);
    }

    /**
     * These set operations change m_set in place, so any object sharing that set sees the change.
     */
    void intersect(LinkedHashSet other){
        m_set.retainAll(other);
    }

    void combine(Data other){
        combine(other.m_set);
    }

    void combine(LinkedHashSet other){
        m_set.addAll(other);
    }

    void subtract(Data other){
        subtract(other.m_set);
    }

    void subtract(LinkedHashSet other){
        m_set.removeAll(other);
    }

    void createIndex(Invoker invoker, Token index)
    throws MatrixScriptException {
        if (m_set == null) {
            throw new MatrixScriptException(1073741934);
        }

        // The key is the expression's text, which must match the field side's text in
        // indexedComparisonFilter for the index to be used.
        String stringIndex = index.toString();
        if (m_indexes.containsKey(stringIndex)){
            m_indexes.remove(stringIndex);
        }

        // Maps each evaluated value to the rows giving it, in working-set order; only rows in the
        // current working set are indexed.
        TreeMap indexed = new TreeMap();
        LinkedHashSet oldSet = m_set;
        Iterator step = oldSet.iterator();
        m_set = new LinkedHashSet(1); // Will store a single Row
        while (step.hasNext()){
            Row row = (Row)step.next();
            m_set.clear();
            m_set.add(row);
            Token value = invoker.evaluate(index);
            ArrayList rows = (ArrayList)indexed.get(value);
            if (rows == null){
                rows = new ArrayList();
                rows.add(row);
                indexed.put(value, rows);
            } else {
                rows.add(row);
            }
        }
        // The working set is restored before the index is published to every Data sharing the map.
        m_set = oldSet;
        m_indexes.put(stringIndex, indexed);
    }

    /**
     * This is an internal method that is used to make an evaluation against
     * a different set than the current working set.
     */
    public LinkedHashSet changeSet(LinkedHashSet newSet){
        // Returns the previous set so the caller can pass it back in to restore it.
        LinkedHashSet oldSet = m_set;
        m_set = newSet;
        return oldSet;
    }

    public int getColumnNumber(String name)
    throws MatrixScriptException {
        return m_resultSet.getColumnIndex(name);
    }

    public Token getColumnMetaData(String colName)
    throws MatrixScriptException {
        return getColumnMetaData(getColumnNumber(colName));
    }

    public Token getColumnMetaData(int index)
    throws MatrixScriptException {
        return m_resultSet.getColumnMetaData(index);
    }

    public int size(){
        // A Data with no set reports zero rows.
        if (m_set == null) return 0;
        return m_set.size();
    }

    Token getFirstValue(String colName)
    throws MatrixScriptException {
        int colIndex = m_resultSet.getColumnIndex(colName);
        Iterator step = m_set.iterator();

        // An empty set yields a placeholder marked null whose kind follows the column metadata:
        // empty string for type 2, false for type 4, and 0 otherwise.
        if (step.hasNext()){
            return ((Row)step.next()).get(colIndex);
        } else {
            Token metaData = m_resultSet.getColumnMetaData(colIndex);

            Token retval;

            if (metaData.isType(2)){
                retval = new Token("");
            } else if (metaData.isType(4)){
                retval = new Token(false);
            } else {
                retval = new Token(0);
            }

            retval.setNull(true);

            return retval;
        }
    }

    /**
     * Returns null for an empty set.
     */
    public Row getFirstRow(){
        Iterator step = m_set.iterator();

        if (step.hasNext()){
            return (Row)step.next();
        } else {
            return null;
        }
    }

    void rollup(Invoker invoker, Token newCol, Token rollup)
    throws MatrixScriptException {
        // Expands the working set to a closure: each row's key value pulls in every row of the
        // full result set whose newCol equals it, and those rows are processed in turn.
        LinkedHashSet realSet = m_set;

        // Only a capacity guess: ten times the rows, at least 50.
        int expectedSize = 10 * realSet.size();
        if (expectedSize < 50) expectedSize = 50;

        ArrayList currentSet = new ArrayList(expectedSize);
        currentSet.addAll(realSet);

        LinkedHashSet keyedSet = new LinkedHashSet(1);

        Token filter;

        LinkedHashSet fullSet = m_resultSet.getSet();

        LinkedHashSet keys = new LinkedHashSet(expectedSize);

        // The bound is re-read on each pass, so rows appended inside the loop are also visited.
        for (int i=0; i<currentSet.size(); i++){
            Row row = (Row)currentSet.get(i);

            keyedSet.clear();
            keyedSet.add(row);
            m_set = keyedSet;

            Token keyVal = invoker.evaluate(rollup);

            // Each distinct key is searched once; for a row whose key is 5, the full set is
            // filtered for newCol = 5 and the rows not yet present are appended.
            if (!keys.contains(keyVal.getValue())){
                keys.add(keyVal.getValue());

                // Filtering runs against the full result set, since filter restricts its results
                // to m_set.
                m_set = fullSet; // Filter against full set

                filter = new Token((short) 7);
                filter.addArg(newCol);
                filter.addArg(keyVal);

                LinkedHashSet newSet = filter(invoker, filter);
                // Dropping rows already present keeps currentSet from visiting a row twice.
                newSet.removeAll(realSet);

                realSet.addAll(newSet);

                currentSet.addAll(newSet);
            }
        }
        // The grown set becomes the working set.
        m_set = realSet;
    }

    /**
     * This groups the rows of the set by the values of the group expressions.
     */
    LinkedHashSet[] getDistinct(Invoker invoker, Token groups)
    throws MatrixScriptException {
        ArrayList groupList;
        // Type 1 is a list of group expressions; anything else is a single expression.
        if (groups.isType(1)){
            groupList = groups.getList();
        } else {
            groupList = new ArrayList(1);
            groupList.add(groups);
        }

        if (groupList.size() == 0)
            throw new MatrixScriptException(
                1073741935);

        LinkedHashSet realSet = m_set;
        m_set = new LinkedHashSet(1);

        HashMap groupedMap = new HashMap(500);
        ArrayList groupTokens = new ArrayList(groupList.size());

        // Each row is evaluated alone, and its key is the list of group values, compared by
        // ArrayList equality.
        Iterator rowset = realSet.iterator();
        while (rowset.hasNext()){
            Row row = (Row)rowset.next();
            m_set.clear();
            m_set.add(row);
            groupTokens.clear();
            Iterator step = groupList.iterator();
            while (step.hasNext()){
                Token groupFilter = (Token)step.next();
                Object value = invoker.evaluate(groupFilter).getValue();
                groupTokens.add(value);
            }

            ArrayList existing = (ArrayList)groupedMap.get(groupTokens);
            if (existing == null){
                existing = new ArrayList(20);
                existing.add(row);
                // the key list is reused for every row, so store a copy
                groupedMap.put(new ArrayList(groupTokens), existing);
            } else {
                existing.add(row);
            }
        }
        m_set = realSet;

        // Group order follows HashMap iteration, which is unspecified; sortSets can reorder the
        // groups.
        ArrayList sortableGroups = new ArrayList(groupedMap.values());
        LinkedHashSet[] retval = new LinkedHashSet[sortableGroups.size()];
        int step = 0;
        while (sortableGroups.size() > 0){
            // Each group keeps its rows in working-set order.
            ArrayList group = (ArrayList)sortableGroups.remove(0);
            retval[step] = new LinkedHashSet(group);
            step++;
        }

        return retval;
    }

    /**
     * This reorders a list of sets
     */
    LinkedHashSet[] sortSets(
        Invoker invoker, LinkedHashSet[] groups, Token order
    )
    throws MatrixScriptException {
        // Works on a copy of the order token before entries of its list are replaced below.
        order = order.copy();
    
        ArrayList sortList;
        if (order.isType(1)){
            sortList = order.getList();
        } else {
            sortList = new ArrayList(1);
            sortList.add(order);
        }

        if (sortList.size() == 0)
            throw new MatrixScriptException(
                1073741936);

        LinkedHashSet realSet = m_set;
        int[] sortDirections = new int[sortList.size()];
        for (int i=0; i<sortDirections.length; i++){
            Token step = (Token)sortList.get(i);
            // Type 20 marks descending and type 19 ascending; both wrap the real sort expression,
            // which replaces them in the list, and a bare expression sorts ascending.
            if (step.isType(20)){ // descending
                sortDirections[i] = -1;
                step = step.getArg(0);
                sortList.set(i, step);
            } else if (step.isType(19)){ // ascending
                sortDirections[i] = +1;
                step = step.getArg(0);
                sortList.set(i, step);
            } else {
                sortDirections[i] = +1;
            }
        }

        Object[][] complexGroups = new Object[groups.length][2];

        for (int i=0; i<groups.length; i++){
            LinkedHashSet group = groups[i];
            // Each sort expression is evaluated with the whole group as the working set, giving
            // one key array per group.
            m_set = group;
            Token[] sortValues = new Token[sortList.size()];
            for (int j=0; j<sortValues.length; j++){
                Token sortMember = (Token)sortList.get(j);
                sortValues[j] = invoker.evaluate(sortMember);
            }

            complexGroups[i] = new Object[2];
            complexGroups[i][0] = sortValues;
            complexGroups[i][1] = group;
        }
        m_set = realSet;

        // Arrays.sort on objects is stable, so groups with equal keys keep their input order;
        // SetComparer receives one direction per key.
        Arrays.sort(complexGroups, new SetComparer(sortDirections));

        LinkedHashSet[] retval = new LinkedHashSet[complexGroups.length];
        for (int i=0; i<complexGroups.length; i++)
            retval[i] = (LinkedHashSet)complexGroups[i][1];

        return retval;
    }

    /**
     * This expects a token that is a field or an expression and returns list
     * of token values.
     */
    public ArrayList getValues(Invoker invoker, Token token)
    throws MatrixScriptException {
        ArrayList retval = new ArrayList(m_set.size());

        // A field reference is read straight from each row, skipping null values.
        if (token.isType(6)){ // field reference
            String fieldName = (String)token.getValue();
            int fieldNum = m_resultSet.getColumnIndex(fieldName);
            Iterator step = m_set.iterator();
            while (step.hasNext()){
                Row row = (Row)step.next();

                Token field = row.get(fieldNum);
                if (!field.isNull()) retval.add(field);
            }
            return retval;
        } else if (token.isType(1)){ // expression list
            // List members are evaluated once each, not per row, skipping nulls.
            ArrayList list = token.getList();
            Iterator step = list.iterator();
            while (step.hasNext()){
                Token operand = (Token)step.next();
                operand = invoker.evaluate(operand);
                if (!operand.isNull()) retval.add(operand);
            }
            return retval;
        }

        LinkedHashSet oldSet = m_set;
        m_set = new LinkedHashSet(1);

        // A trial evaluation against an empty set detects expressions that yield a list; those are
        // evaluated again against the original set and their list is returned as is.
        Token primer = invoker.evaluate(token);
        if (primer.isType(1)){
            m_set = oldSet;
            return invoker.evaluate(token).getList();
        }

        // Otherwise the expression is evaluated per row, keeping non-null results in row order.
        Iterator step = oldSet.iterator();
        while (step.hasNext()){
            Row row = (Row)step.next();
            m_set.clear();
            m_set.add(row);

            Token value = invoker.evaluate(token);
            if (!value.isNull()) retval.add(value);
        }
        m_set = oldSet;
        return retval;
    }
}
