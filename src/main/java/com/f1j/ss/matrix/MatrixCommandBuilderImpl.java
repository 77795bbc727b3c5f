/*
 * Turns a user's matrix-grouping choices into group-pattern command strings, and for
 * `setAggregate` writes one straight into a sheet cell. The constructor reads localized command,
 * function and operator names from the group's core resources into four lookup maps while holding
 * the book lock; every builder method then reads only those maps. The shared private helpers
 * `appendDataSet`, `makeField` and `appendGroupField` produce the optional `[DataSet]:` prefix,
 * the bracketed field and the optional modifier call. Instances built from a range also keep its
 * sheet and top-left cell, so that aggregate cells can be written relative to the range.
 */
package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.ss.SheetImpl;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.StringHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The instance of this class is created during when a Matrix Grouping Operation is being
 * performed to generate the GroupPattern based on the users selection.
 * This instance will expose the properties of this object as method calls returning Strings. 
 * <p>
 *
 */
public class MatrixCommandBuilderImpl implements MatrixCommandBuilder {
    /**
     * Built from a range, the builder keeps that range's sheet and top-left corner, which
     * `setAggregate` needs.
     */
    MatrixCommandBuilderImpl(MatrixRangeImpl matrixRange, BasicLocaleInfo bli) {
        this(matrixRange.getMatrixGroup(), matrixRange, matrixRange.getDefaultDataSet(true), bli);
    }

    /**
     * Built from a group alone, the builder has no sheet and a zero origin, so `setAggregate` must
     * not be called on it.
     */
    MatrixCommandBuilderImpl(MatrixGroupImpl matrixGroup, DataSet defaultDataSet, BasicLocaleInfo bli) {
        this(matrixGroup, null, defaultDataSet, bli);
    }

    private MatrixCommandBuilderImpl(MatrixGroupImpl matrixGroup, MatrixRangeImpl matrixRange, DataSet defaultDataSet,
            BasicLocaleInfo bli) {
        // When there is no range, the sheet is null and both origin values fall back to 0.
        m_sheet = (matrixRange != null) ? matrixRange.getSheet() : null;
        m_col1 = (matrixRange != null) ? matrixRange.getBounds().getCol1() : 0;
        m_row1 = (matrixRange != null) ? matrixRange.getBounds().getRow1() : 0;

        m_defaultDataSet = defaultDataSet;

        // The lock is held only while the resource strings are read. The `finally` below releases
        // it even if a lookup throws, so a failed construction does not leave the book locked.
        matrixGroup.getBook().getLock(); // LOCK THE BOOK

        try {
            // The list separator comes from the locale. It separates group and sort arguments,
            // detail sort fields and IN values, and it is also the character that IN values are
            // split on.
            m_listSeparator = bli.m_ctListSeparator.m_ch;

            // Localized names are looked up by core resource id.
            m_operatorMap.put(MatrixCommandBuilder.OperatorType.AND,
                    matrixGroup.getCoreResources().getString(1073741828));
            m_operatorMap.put(MatrixCommandBuilder.OperatorType.OR,
                    matrixGroup.getCoreResources().getString(1073741829));
            m_operatorMap.put(MatrixCommandBuilder.OperatorType.NOT,
                    matrixGroup.getCoreResources().getString(1073741831));

            // Each `Command` maps to its localized name, which `getName` and every builder method
            // print. A command with no entry here is looked up as null.
            m_commandMap
            .put(MatrixCommandBuilder.Command.CELLS, matrixGroup.getCoreResources().getString(1073741849));
            m_commandMap
            .put(MatrixCommandBuilder.Command.DETAIL, matrixGroup.getCoreResources().getString(1073741837));
            m_commandMap.put(MatrixCommandBuilder.Command.GROUP, matrixGroup.getCoreResources().getString(1073741836));
            m_commandMap.put(MatrixCommandBuilder.Command.SHEET, matrixGroup.getCoreResources().getString(1073741847));
            m_commandMap
            .put(MatrixCommandBuilder.Command.ROWNUM, matrixGroup.getCoreResources().getString(1073741861));
            m_commandMap.put(MatrixCommandBuilder.Command.FORMULA,
                    matrixGroup.getCoreResources().getString(1073741870));

            m_commandMap.put(MatrixCommandBuilder.Command.AVERAGE,
                    matrixGroup.getCoreResources().getString(1073741877));
            m_commandMap.put(MatrixCommandBuilder.Command.COUNT,
                    matrixGroup.getCoreResources().getString(1073741875));
            m_commandMap.put(MatrixCommandBuilder.Command.MAX, matrixGroup.getCoreResources().getString(1073741878));
            m_commandMap.put(MatrixCommandBuilder.Command.MIN, matrixGroup.getCoreResources().getString(1073741879));
            m_commandMap.put(MatrixCommandBuilder.Command.PRODUCT,
                    matrixGroup.getCoreResources().getString(1073741880));
            m_commandMap
            .put(MatrixCommandBuilder.Command.STDEV, matrixGroup.getCoreResources().getString(1073741881));
            m_commandMap.put(MatrixCommandBuilder.Command.STDEVP,
                    matrixGroup.getCoreResources().getString(1073741882));
            m_commandMap.put(MatrixCommandBuilder.Command.SUM, matrixGroup.getCoreResources().getString(1073741876));
            m_commandMap.put(MatrixCommandBuilder.Command.VAR, matrixGroup.getCoreResources().getString(1073741883));
            m_commandMap.put(MatrixCommandBuilder.Command.VARP, matrixGroup.getCoreResources().getString(1073741884));

            m_commandMap.put(MatrixCommandBuilder.Command.WRITE,
                    matrixGroup.getCoreResources().getString(1073741869));

            // Subtotal names reuse the resource ids of the matching aggregate Commands, so
            // `#sum(...)` from `setAggregate` and the SUM command print the same word.
            m_functionMap.put(MatrixCommandBuilder.Subtotal.AVERAGE,
                    matrixGroup.getCoreResources().getString(1073741877));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.COUNT,
                    matrixGroup.getCoreResources().getString(1073741875));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.MAX, matrixGroup.getCoreResources().getString(1073741878));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.MIN, matrixGroup.getCoreResources().getString(1073741879));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.PRODUCT, matrixGroup.getCoreResources()
                    .getString(1073741880));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.STDEV, matrixGroup.getCoreResources().getString(1073741881));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.STDEVP, matrixGroup.getCoreResources().getString(1073741882));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.SUM, matrixGroup.getCoreResources().getString(1073741876));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.VAR, matrixGroup.getCoreResources().getString(1073741883));
            m_functionMap.put(MatrixCommandBuilder.Subtotal.VARP, matrixGroup.getCoreResources().getString(1073741884));

            // Field modifiers share `m_functionMap` with the Subtotal keys. The two key classes
            // differ, so entries cannot collide. UNMODIFIED has no entry because every caller
            // checks for it before looking up a name.
            m_functionMap
            .put(MatrixCommandBuilder.FieldModifier.TRIM, matrixGroup.getCoreResources().getString(1073741858));
            m_functionMap
            .put(MatrixCommandBuilder.FieldModifier.UPPER, matrixGroup.getCoreResources().getString(1073741856));
            m_functionMap
            .put(MatrixCommandBuilder.FieldModifier.LOWER, matrixGroup.getCoreResources().getString(1073741857));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.QUARTER, matrixGroup.getCoreResources().getString(
                    1073741841));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.YEAR, matrixGroup.getCoreResources().getString(1073741840));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.MONTH,
                    matrixGroup.getCoreResources().getString(1073741842));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.DAY, matrixGroup.getCoreResources().getString(1073741843));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.HOUR, matrixGroup.getCoreResources().getString(1073741844));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.MINUTE, matrixGroup.getCoreResources()
                    .getString(1073741845));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.SECOND, matrixGroup.getCoreResources()
                    .getString(1073741846));
            m_functionMap.put(MatrixCommandBuilder.FieldModifier.ISNULL, matrixGroup.getCoreResources()
                    .getString(1073741871));

            // Comparison operators are literal symbols. Only IN is localized, and
            // `createCondition` surrounds it with spaces.
            m_operationMap.put(MatrixCommandBuilder.Operation.EQUALS, "=");
            m_operationMap.put(MatrixCommandBuilder.Operation.GREATER, ">");
            m_operationMap.put(MatrixCommandBuilder.Operation.GREATER_OR_EQUALS, ">=");
            m_operationMap.put(MatrixCommandBuilder.Operation.IN,
                    matrixGroup.getCoreResources().getString(1073741827));
            m_operationMap.put(MatrixCommandBuilder.Operation.LESS, "<");
            m_operationMap.put(MatrixCommandBuilder.Operation.LESS_OR_EQUALS, "<=");
            m_operationMap.put(MatrixCommandBuilder.Operation.NOT_EQUAL, "<>");
        } finally {
            matrixGroup.getBook().releaseLock(); // UNLOCK THE BOOK
        }
    }

    /**
     * Returns the localized aggregate name for `setAggregate`, or null if the subtotal has no
     * entry.
     */
    private String getFunctionName(MatrixCommandBuilder.Subtotal subTotalType) {
        return (String) m_functionMap.get(subTotalType);
    }
    
    /*
     * This will create a Field tag.
     * @see com.f1j.ss.matrix.MatrixCommandBuilder#createField(java.lang.String)
     */
    public String createField(String field) {
        // For example, "Amount" gives "#[Amount]", and "[Amount]" is kept as is, giving the same
        // result.
        StringBuffer field_tag = new StringBuffer("#");

        field_tag.append(makeField(field));

        return field_tag.toString();
    }

    /*
     * Ex. "#sum([column])"
     * @see com.f1j.ss.matrix.MatrixCommandBuilder#setAggregate(int, int, com.f1j.ss.matrix.MatrixCommandBuilder.Subtotal, java.lang.String)
     */
    public void setAggregate(int row, int col, Subtotal aggType, String field) throws F1Exception {
        // This check runs only when assertions are enabled. Without it, a builder made without a
        // range fails on the null sheet at the `setEntry` call.
        assert (m_sheet != null) : "Not valid for MatrixCommandBuilders not tied to a range";

        StringBuffer buffer = new StringBuffer("#");

        buffer.append(getFunctionName(aggType));
        buffer.append('(');
        buffer.append(makeField(field));
        buffer.append(')');

        // Row and column are offsets from the range's top-left cell. With a range origin of (5,3),
        // row 2 and column 1 write to cell (7,4), for example "#sum([Amount])" with the localized
        // SUM name.
        m_sheet.setEntry(m_row1 + row, m_col1 + col, buffer.toString());
    }

    // The DataSet name is prepended when forced or when it is not the default DataSet.
    private void appendDataSet(DataSet dataSet, StringBuffer buffer, boolean forcePrepend) {
        // The name is compared without regard to case. For example, with a default DataSet named
        // "Orders", passing "orders" adds nothing unless forced, while "Sales" adds "[Sales]:". A
        // null DataSet adds nothing, even when forced.
        if (dataSet != null && (forcePrepend || !dataSet.getName().equalsIgnoreCase(m_defaultDataSet.getName()))) {
            buffer.append('[');
            buffer.append(dataSet.getName());
            buffer.append(']');
            buffer.append(':');
        }
    }

    /**
     * Brackets are added only when the name does not already start with '['. Null comes back as
     * null, and a non-null name must be non-empty because its first character is read.
     */
    private static String makeField(String field) {
        String result = null;

        if (field != null) {
            if (field.charAt(0) == '[')
                result = field;
            else
                result = '[' + field + ']';
        }

        return result;
    }

    // add the field - modified by the specified Field Modifier if applicable
    private void appendGroupField(StringBuffer serializedString, FieldModifier fieldMod, String field) {
        // A null modifier is treated like UNMODIFIED. Any other modifier wraps the bracketed field
        // in its localized function name, for example "name([Date])".
        if (fieldMod == null || fieldMod == FieldModifier.UNMODIFIED) {
            serializedString.append(makeField(field));
        } else {
            String modifierName = (String) m_functionMap.get(fieldMod);
            serializedString.append(modifierName).append('(').append(makeField(field)).append(')');
        }
    }

    /*
     * Ex. "Sheet(field)"
     * @see com.f1j.ss.matrix.MatrixCommandBuilder#createSheetCommand(com.f1j.data.DataSet, boolean, java.lang.String, com.f1j.ss.matrix.MatrixCommandBuilder.FieldModifier)
     */
    public String createSheetCommand(DataSet dataSet, boolean forcePrepend, String field, FieldModifier fieldMod) {
        // For example, with a non-default DataSet "Sales", field "Date" and a modifier, the result
        // is "[Sales]:" followed by the SHEET name, then "(", the modifier name, "([Date]))".
        StringBuffer buffer = new StringBuffer();

        appendDataSet(dataSet, buffer, forcePrepend);

        buffer.append(m_commandMap.get(MatrixCommandBuilder.Command.SHEET)).append('(');
        appendGroupField(buffer, fieldMod, field);
        buffer.append(')');

        return buffer.toString();
    }

    /*
     * Return a string that can be used as the group command for this SortDefinition.
     */
    public String createGroupCommand(DataSet dataSet, boolean forcePrepend, String field, FieldModifier fieldMod, String sortField,
            Sort sort) {
        // The result is the group command, with an optional second argument that gives the sort
        // order.
        StringBuffer buffer = new StringBuffer();

        appendDataSet(dataSet, buffer, forcePrepend);

        buffer.append(m_commandMap.get(MatrixCommandBuilder.Command.GROUP)).append('(');
        appendGroupField(buffer, fieldMod, field);

        // We append a "ORDER BY" clause iff:
        //    sort order is not ascending or the Group and Sort fields do not match
        if (sort != MatrixCommandBuilder.Sort.ASCENDING || sortField != null && !field.equalsIgnoreCase(sortField)) {
            String sortFieldCmd;

            // UNSORTED sorts by the ROWNUM command with empty parentheses instead of by a field. A
            // null sort is not ASCENDING, so it still reaches this branch and sorts by the sort
            // field, or by the group field when there is no sort field.
            if (sort == MatrixCommandBuilder.Sort.UNSORTED) {
                sortFieldCmd = m_commandMap.get(MatrixCommandBuilder.Command.ROWNUM) + "()";
            } else if (sortField != null) {
                sortFieldCmd = makeField(sortField);
            } else {
                sortFieldCmd = makeField(field);
            }

            // For example, grouping "Region" with sort field "region" in ASCENDING order adds no
            // second argument, because the comparison uses the raw strings and ignores case. With
            // DESCENDING and no sort field, the result is "(" + "[Region]" + separator +
            // "-[Region])".
            buffer.append(m_listSeparator);

            // A leading minus marks descending order, as it also does in `createDetailGroup`.
            if (sort == MatrixCommandBuilder.Sort.DESCENDING)
                buffer.append('-');

            buffer.append(sortFieldCmd);
        }

        buffer.append(')');

        return buffer.toString();
    }

    /*
     * Ex. "#formula("SUBTOTAL(9,(" & cells(column) & "))")"
     * @see com.f1j.ss.matrix.MatrixCommandBuilder#createSubtotal(java.lang.String, com.f1j.ss.matrix.MatrixCommandBuilder.Subtotal)
     */
    public String createSubtotal(String field, Subtotal aggType) {
        // Unlike `createCommand`, this method adds no DataSet prefix.
        StringBuffer buffer = new StringBuffer("#");

        buffer.append(m_commandMap.get(MatrixCommandBuilder.Command.FORMULA));
        // The result is a FORMULA command whose quoted text is joined with the CELLS command by
        // `&`. For SUM (function 9) and field "[Amount]", it is `#formula("SUBTOTAL(9,(" &
        // cells([Amount]) & "))")`, using the localized names. The field is inserted as given, not
        // through `makeField`, and the comma inside the quotes is a literal.
        buffer.append("(\"SUBTOTAL(").append(aggType.getSubtotalFunction()).append(",(\"");
        buffer.append(" & ").append(m_commandMap.get(MatrixCommandBuilder.Command.CELLS));
        buffer.append('(').append(field).append(')');
        buffer.append(" & \"))\")");

        return buffer.toString();
    }

    /*
     * Ex. "#formula("SUM((" & cells(column) & "))")"
     * @see com.f1j.ss.matrix.MatrixCommandBuilder#createSum(java.lang.String)
     */
    public String createSum(String field) {
        // This builds the same shape as `createSubtotal` but with a plain SUM, for example
        // `#formula("SUM((" & cells([Amount]) & "))")`. Here too the field is inserted as given.
        StringBuffer buffer = new StringBuffer("#");

        buffer.append(m_commandMap.get(MatrixCommandBuilder.Command.FORMULA));
        buffer.append("(\"SUM((").append("\" & ");
        buffer.append(m_commandMap.get(MatrixCommandBuilder.Command.CELLS));
        buffer.append('(').append(field).append(')');
        buffer.append(" & \"))\")");

        return buffer.toString();
    }

    /*
     * Ex. "#command(field)"
     */
    public String createCommand(Command command, DataSet dataSet, boolean forcePrepend, String field, FieldModifier fieldMod) {
        // The "#" comes before the DataSet prefix. For example, `command` SUM on DataSet "Sales"
        // and field "Amount" gives "#[Sales]:" followed by the SUM name and "([Amount])".
        StringBuffer buffer = new StringBuffer("#");

        appendDataSet(dataSet, buffer, forcePrepend);

        buffer.append(m_commandMap.get(command));
        buffer.append('(');
        if (fieldMod == null || fieldMod == FieldModifier.UNMODIFIED) {
            buffer.append(makeField(field));
        } else {
            String modifierName = (String) m_functionMap.get(fieldMod);
            buffer.append(modifierName).append('(').append(makeField(field)).append(')');
        }
        buffer.append(')');

        return buffer.toString();
    }

    /*
     * Return a string that can be used in the Group Pattern for the detail command for this SortDefinition Model.
     */
    public String createDetailGroup(DataSet dataSet, boolean forcePrepend, SortDef[] sortDefs) {
        // A null array gives an empty argument list, for example the DETAIL name followed by "()".
        StringBuffer buffer = new StringBuffer();

        appendDataSet(dataSet, buffer, forcePrepend);

        buffer.append(m_commandMap.get(MatrixCommandBuilder.Command.DETAIL)).append('(');

        if (sortDefs != null) {
            // If we only have one field, there is no need for the {..}
            if (sortDefs.length > 1)
                buffer.append('{');

            // This flag keeps a separator from appearing before the first field that is written.
            // Fields that are skipped do not count as first.
            boolean first = true;

            // Fields that are blank or UNSORTED are skipped. For example, with {A ascending, B
            // unsorted, C descending}, the argument is "{[A]" + separator + "-[C]}".
            for (int i = 0; i < sortDefs.length; i++) {
                // Catch any blank Sort Fields, and skip if the sort order is unsorted.
                if (StringHelpers.isNotNullOrEmpty(sortDefs[i].getField(), true)
                        && sortDefs[i].getSort() != MatrixCommandBuilder.Sort.UNSORTED) {
                    if (!first) {
                        buffer.append(m_listSeparator);
                    }
                    first = false;

                    if (sortDefs[i].getSort() == MatrixCommandBuilder.Sort.DESCENDING)
                        buffer.append('-');

                    buffer.append(makeField(sortDefs[i].getField()));
                }
            }

            // Braces depend on the array length, not on how many fields were written. Two
            // definitions with one skipped still give "{[A]}", and a single unsorted one gives
            // "()".
            if (sortDefs.length > 1)
                buffer.append('}');
        }

        buffer.append(')');

        return buffer.toString();
    }

    /*
     * Returns a string containing a serialized string for the given condition model.
     */
    public String createCondition(ConditionModel condition) {
        // A condition comes out as the field (optionally wrapped in a modifier), then the
        // operation, then the value. The whole thing is wrapped in the localized NOT call when
        // `isNot` is set.
        StringBuffer buffer = new StringBuffer();

        // Create the structure for the NOT first.
        if (condition.isNot()) {
            // The NOT prefix is opened here before anything else is written, and it is closed at
            // the end of the method, so the two blocks must stay paired.
            buffer.append(m_operatorMap.get(MatrixCommandBuilder.OperatorType.NOT)).append('(');
        }

        // if the ISNULL is set, it ignores any modifier, operation and value
        if (condition.isNull()) {
            // For example, an ISNULL condition on "Name" with NOT set gives NOT's name, then "(",
            // ISNULL's name, "([Name]))".
            buffer.append(m_functionMap.get(MatrixCommandBuilder.FieldModifier.ISNULL)).append('(');
            buffer.append(makeField(condition.getField()));
            buffer.append(')');
        } else {
            // Create the field (modified by a modifier if applicable)
            if (condition.getFieldModifier() == FieldModifier.UNMODIFIED) {
                // Only UNMODIFIED skips the wrapper here. Unlike `appendGroupField`, a null
                // modifier is not handled as unmodified.
                buffer.append(makeField(condition.getField()));
            } else {
                buffer.append(m_functionMap.get(condition.getFieldModifier())).append('(').append(makeField(condition.getField())).append(')');
            }

            // last part, the operator and the value
            if (condition.getOperation() == MatrixCommandBuilder.Operation.IN) {
                // For IN, the raw value is split on the list separator, and each part is formatted
                // on its own. With ',' as separator and a quoted field type, "a,b" becomes " <IN
                // name> {" then quote(a) "," quote(b) "}".
                buffer.append(' ').append(m_operationMap.get(condition.getOperation())).append(' ');
                final String[] values = condition.getValue().split(String.valueOf(m_listSeparator));
                buffer.append('{');
                for (int i = 0; i < values.length; i++) {
                    if (i > 0)
                        buffer.append(m_listSeparator);
                    buffer.append(createConditionValue(condition, values[i]));
                }
                buffer.append('}');
            } else {
                // For other operations, no spaces are added. For example, a GREATER condition on
                // "Qty" with value "5" gives "[Qty]>5".
                buffer.append(m_operationMap.get(condition.getOperation()));
                buffer.append(createConditionValue(condition, condition.getValue()));
            }
        }

        if (condition.isNot()) {
            buffer.append(')');
        }

        return buffer.toString();
    }

    // Values of non-script conditions on fields with any of the 0x3c00 type bits are quoted.
    private String createConditionValue(ConditionModel condition, String conditionValue) {
        // The mask result is never negative, so values stay unquoted exactly when none of the mask
        // bits are set or when the condition is a script. For example, a field type of 0x0400
        // gives a non-zero result, so the value is passed to `StringHelpers.quote`.
        if (condition.isScript() || (condition.getFieldType() & 0x3c00) <= 0) {
            return conditionValue;
        }
        return StringHelpers.quote(conditionValue);
    }

    /*
     * Return a string that can be used in the Group Pattern for the iterator for returning the selected fields.
     */
    public String createSelect(DataSet dataSet, boolean forcePrepend, SelectCommandObject[] conditionList) {
        // The DataSet prefix is written even when the list is null, so the result is then only the
        // prefix or an empty string.
        StringBuffer buffer = new StringBuffer();

        appendDataSet(dataSet, buffer, forcePrepend);

        // Loop thru the list of fields and create a string containing an iterator command.
        if (conditionList != null) {
            // The "select" keyword is a literal, not a localized name from `m_commandMap`.
            buffer.append("select(");

            for (int i = 0, size = conditionList.length; i < size; i++) {
                // NONE parentheses write nothing. Each entry that is neither a parenthesis nor an
                // operator must be a `ConditionModel`, because it is cast without a check.
                if (conditionList[i] instanceof ParenthesisType) {
                    ParenthesisType parentType = (ParenthesisType) conditionList[i];

                    if (parentType == ParenthesisType.OPEN) {
                        buffer.append('(');
                    } else if (parentType == ParenthesisType.CLOSE) {
                        buffer.append(')');
                    }
                } else if (conditionList[i] instanceof OperatorType) {
                    // Operators are spaced on both sides. For example, [OPEN, cond1, OR, cond2,
                    // CLOSE] gives "select(([A]=1 <OR name> [B]=2))".
                    buffer.append(' ').append(m_operatorMap.get(conditionList[i])).append(' ');
                } else {
                    buffer.append(createCondition((ConditionModel) conditionList[i]));
                }
            }

            buffer.append(')');
        }

        return buffer.toString();
    }

    /**
     * This will return the command for the specified type of Matrix Command Type being used.
     * @param commandType Command
     * @return String
     */
    public String getName(MatrixCommandBuilder.Command commandType) {
        // This returns the same localized name the builder methods print, or null for a command
        // with no entry.
        return (String) (m_commandMap.get(commandType));
    }

    /**
     * `m_functionMap` is keyed by both `Subtotal` and `FieldModifier` objects. `m_commandMap` is
     * keyed by `Command`, `m_operationMap` by `Operation`, and `m_operatorMap` by `OperatorType`.
     * All four are filled only in the constructor.
     */
    private final Map m_functionMap = new HashMap();
    private final Map m_commandMap = new HashMap();
    private final Map m_operationMap = new HashMap();
    private final Map m_operatorMap = new HashMap();

    private final char m_listSeparator;

    /**
     * The top-left column and row of the range, which `setAggregate` adds its offsets to. Both are
     * 0 when the builder has no range.
     */
    private final int m_col1;
    private final int m_row1;

    /**
     * The sheet is null when the builder was made without a range. The default DataSet is what
     * `appendDataSet` compares names against.
     */
    private final SheetImpl m_sheet;
    private final DataSet m_defaultDataSet;
}
