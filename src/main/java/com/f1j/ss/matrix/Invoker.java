/*
 * Runs report command tokens inside evaluation contexts for a sheet, a section, a cell, a single
 * data row, a callback, or a sheet or section security check. Each context is an inner Context
 * subclass that resolves facets, rows, sections and output cells in its own way. The entry methods
 * build a fresh context and call invoke, which consumes a token list, expands macros in place and
 * keeps the last non-empty value. All contexts of one invoker share its regex caches, the callback
 * and write-skip flags, and the collected defined-name regions, deferred cell entries and chart
 * sources. That deferred work takes effect only when createDefinedNames, updateEntries and
 * updateCharts are called.
 */
package com.f1j.ss.matrix;

import com.f1j.data.GrantExpressionImpl;
import com.f1j.data.query.FieldValue;
import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.drawing.Drawing;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Cell;
import com.f1j.ss.FcChart;
import com.f1j.ss.Sheet;
import com.f1j.ss.SheetImpl;
import com.f1j.ss.matrix.Functions.MacroDefinition;
import com.f1j.ss.matrix.Functions.UserFunctionDefinition;
import com.f1j.ss.matrix.SectionBuilder.SectionFindResult;
import com.f1j.ss.matrix.SetComparer.SetCompareInfo;
import com.f1j.ss.matrix.Token.Boolean;
import com.f1j.ss.matrix.Token.Empty;
import com.f1j.ss.matrix.Token.FunctionCall;
import com.f1j.ss.matrix.Token.Number;
import com.f1j.ss.matrix.Token.Text;
import com.f1j.ss.matrix.Token.TokenList;
import com.f1j.ss.matrix.Token.Value;
import com.f1j.ss.matrix.Token.ValueList;
import com.f1j.ss.report.ReportParameter;
import com.f1j.ss.styles.Format;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.CharBuffer;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Name;
import com.f1j.util.NameSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Every context type is an inner class, so each context created here reads and writes this
 * invoker's fields directly. Those fields outlive the context, which is usually discarded after
 * one call.
 */
public class Invoker
{

    // Bit flags for acceptable contexts in which functions can operate
    static final short ROW_CTX = 0x01;

    /**
     * The context flags are single bits so that a set of allowed contexts can be ORed into one
     * short and tested with isContext.
     */
    static final short SHEET_CTX = 0x02;

    static final short SECTION_CTX = 0x04;

    static final short CELL_CTX = 0x08;

    static final short SECTION_SECURITY_CTX = 0x10;

    static final short SHEET_SECURITY_CTX = 0x20;

    static final short CALLBACK_CTX = 0x40;

    /**
     * ORs the six bits from 0x02 to 0x40, giving 0x7e. It therefore matches every context except
     * ROW_CTX, while ANY_CTX, 0x7f, also includes ROW_CTX.
     */
    static final short ANY_REPORT_CTX = SHEET_CTX | SECTION_CTX | CELL_CTX | SECTION_SECURITY_CTX
            | SHEET_SECURITY_CTX | CALLBACK_CTX;

    static final short ANY_CTX = (short) 0x7f;

    private final MatrixGroupImpl m_matrixGroup;

    /**
     * A keyword loaded once from the core resources. The createContext methods compare it to their
     * argument, ignoring case, to decide whether to step to a parent instead of switching to a
     * facet or section.
     */
    private final String m_wordParent;

    /**
     * A cache of compiled match patterns keyed by expression text. getPattern fills it on first
     * use, and it is shared by every context of this invoker; clear() does not empty it.
     */
    private final HashMap<CharBuffer, Pattern> m_patterns = new HashMap<>();

    /**
     * Kept apart from m_patterns because the same expression text is compiled with a different
     * parser flag for extraction, so one cache cannot serve both.
     */
    private final HashMap<CharBuffer, Pattern> m_extractPatterns = new HashMap<>();

    /**
     * Cell entries queued by addEntryInfo during evaluation. They are written to the book only
     * when updateEntries runs, in the order they were added.
     */
    private final ArrayList<EntryInfo> m_entryInfos = new ArrayList<>();

    /**
     * Chart source ranges queued by addChartInfo. They are applied by updateCharts in insertion
     * order.
     */
    private final ArrayList<ChartInfo> m_chartInfos = new ArrayList<>();

    /**
     * Maps each defined name to the region built up from every sheet that reported a cell for it.
     * clear() empties only this map, not the entry or chart queues.
     */
    private final HashMap<String, Region> m_regions = new HashMap<>();

    /**
     * The book group's words for true and false, taken once. writeOutput compares text against
     * them so that such text is written as an entry rather than as literal text.
     */
    private final CharBuffer m_trueText;

    private final CharBuffer m_falseText;

    /**
     * True only while invokeCallbackCommand runs. It is reset in a finally block, so an exception
     * inside the callback does not leave it set.
     */
    private boolean m_isInCallback = false;

    /**
     * Lives on the invoker, not on a context, so every context reads the same value. CellContext
     * clears it only while evaluating a token over a list of sections and sets it back to true
     * afterwards.
     */
    private boolean m_skipWriteFunctionWrite = true;

    /**
     * The keyword and the true/false texts are resolved once here, so later changes to the
     * resources or the group words are not seen by this invoker.
     */
    Invoker(MatrixGroupImpl matrixGroup)
    {
        m_matrixGroup = matrixGroup;
        m_wordParent = m_matrixGroup.getCoreResources().getString(1073741826);
        m_trueText = new CharBuffer(m_matrixGroup.getBook().getGroup().m_stTrue.toString());
        m_falseText = new CharBuffer(m_matrixGroup.getBook().getGroup().m_stFalse.toString());
    }

    BookImpl getBook()
    {
        return m_matrixGroup.getBook();
    }

    /**
     * invoke removes each token from the list it is given. Here the sheet's command list is passed
     * as returned, whereas the cell methods below copy their lists first.
     */
    void invokeSheetCommands(MatrixSheet matrixSheet) throws MatrixException
    {
        SheetContext context = new SheetContext(matrixSheet);
        context.invoke(matrixSheet.getCommands().getCommandList());
    }

    /**
     * A section whose command list is null runs nothing. The context is still built, so the
     * section's sheet and range are looked up either way.
     */
    void invokeSectionCommands(SectionBuilder section) throws MatrixException
    {

        SectionContext context = new SectionContext(section);
        TokenList commands = section.getCommands();
        if (commands != null)
        {
            context.invoke(commands);
        }
    }

    /**
     * Returns true when the section has no grant expression or no security expressions; otherwise
     * the grant expression decides.
     */
    boolean checkSectionSecurity(SectionBuilder section) throws MatrixException
    {
        SectionSecurityContext context = new SectionSecurityContext(section);
        return context.checkSecurity();
    }

    boolean checkSheetSecurity(MatrixSheet matrixSheet) throws MatrixException
    {
        SheetSecurityContext context = new SheetSecurityContext(matrixSheet);
        return context.checkSecurity();
    }

    /**
     * The command list is copied because invoke empties the list it runs; without the copy the
     * stored commands would be gone after the first cell. The context has no facet name and single
     * row and column sections. Its final value is written to every destination cell as a plain
     * value, not a table formula and not an array.
     */
    void invokeCellCommands(SectionBuilder rowSection, SectionBuilder colSection, Commands commands)
            throws MatrixException
    {
        CellContext context = new CellContext(null, rowSection, colSection, null, null);
        TokenList commandCopy = new TokenList();
        commandCopy.addAll(commands.getCommandList());
        // immediately write the output
        context.writeOutput(context.invoke(commandCopy), false, false);
    }

    /**
     * Evaluates the same way as invokeCellCommands but hands the last non-empty value back to the
     * caller instead of writing any cells. m_isInCallback is true for the whole evaluation.
     */
    Value invokeCallbackCommand(SectionBuilder rowSection, SectionBuilder colSection, Commands commands)
            throws MatrixException
    {
        m_isInCallback = true;
        try
        {
            CellContext context = new CellContext(null, rowSection, colSection, null, null);
            TokenList commandCopy = new TokenList();
            commandCopy.addAll(commands.getCommandList());
            // Return the output to the caller instead of writing it
            Value returnResult = context.invoke(commandCopy);
            return returnResult;
        }
        finally
        {
            m_isInCallback = false;
        }
    }

    /**
     * Creates a context for evaluating expressions against a single row.
     */
    public RowContext getRowEvaluator()
    {
        return new RowContext();
    }

    /**
     * Creates a context for callback functions.
     */
    public CallbackContext createCallbackContext()
    {
        return new CallbackContext();
    }

    /**
     * Holds the defaults for every context. Operations that make sense only in some contexts are
     * stubs that assert false here. With Java assertions disabled these stubs silently do nothing
     * and return null, 0 or an empty value, so subclasses override them where they apply.
     */
    abstract class Context implements Cloneable
    {
        // Nesting depth of locale neutral evaluation
        private int m_localeNeutral = 0;

        /**
         * Each subclass returns exactly one of the bit flags above. isContext tests that bit
         * against a mask.
         */
        abstract short getContext();

        /**
         * Null means the context's default facet. createContext sets a name on a copied context
         * when a facet is addressed explicitly.
         */
        private String m_facetName;

        MatrixGroupImpl getMatrixGroup()
        {
            return m_matrixGroup;
        }

        /**
         * Example: a SectionContext returns 0x04, so testing it against ANY_REPORT_CTX gives 0x04
         * & 0x7e = 0x04, which is true, while testing it against ROW_CTX gives 0, which is false.
         */
        boolean isContext(short testContext)
        {
            return (getContext() & testContext) != 0;
        }

        Invoker getInvoker()
        {
            return Invoker.this;
        }

        /**
         * Works through the list as a queue, taking the first token each time. Example: for [A, M,
         * B] where M is a macro that expands to [C, D], the order run is A, C, D, B. The value
         * returned is that of the last of these that was not empty, or EMPTY if all were empty or
         * the list was empty.
         */
        Value invoke(TokenList commands) throws MatrixException
        {
            Value lastValue = Empty.EMPTY;
            while (commands.size() > 0)
            {
                final Token token = commands.remove(0);
                TokenList macroStack = getMacroStack(token);
                if (macroStack != null)
                {
                    // The expansion goes to the front so that it runs before the remaining tokens.
                    // An expanded token that is itself a macro is expanded again on a later pass
                    // of the loop.
                    commands.addAll(0, macroStack);
                }
                else if (!token.isComment())
                {
                    Value v = evaluate(token);
                    // An empty result never replaces an earlier value. For example, a value of 5
                    // followed by a command that returns EMPTY still leaves 5 as the result.
                    if (!v.isEmpty())
                    {
                        lastValue = v;
                    }
                }
            }
            return lastValue;
        }

        /**
         * Returns the expanded tokens if the token calls a macro, otherwise null. Macro arguments are substituted, not
         * pre-evaluated.
         */
        protected TokenList getMacroStack(Token token)
        {
            TokenList macroStack = null;
            if (token.isFunctionCall())
            {
                FunctionCall functionCall = (FunctionCall) token;
                // Only macro definitions return a token list; ordinary and user-defined function
                // calls give null and are evaluated normally by the caller.
                if (functionCall.getFunctionDefinition().isMacro())
                {
                    MacroDefinition macroDefinition = (MacroDefinition) functionCall.getFunctionDefinition();
                    macroStack = macroDefinition.substituteParms(functionCall.getArgs());
                }
            }
            return macroStack;
        }

        abstract double evaluateDouble(Token token) throws MatrixException;

        abstract CharBuffer evaluateCharBuffer(Token token) throws MatrixException;

        abstract Value evaluate(Token token) throws MatrixException;

        /**
         * The compiled pattern is stored in the invoker-wide cache, so the same expression
         * evaluated by any context of this invoker is compiled only once. A parser failure
         * propagates and nothing is cached.
         */
        Pattern getPattern(CharBuffer expression) throws MatrixException
        {
            Pattern pattern = m_patterns.get(expression);
            if (pattern == null)
            {
                pattern = getMatrixGroup().getParser().createRegExPattern(expression, false);
                m_patterns.put(expression, pattern);
            }
            return pattern;
        }

        Pattern getExtractPattern(CharBuffer expression) throws MatrixException
        {
            Pattern pattern = m_extractPatterns.get(expression);
            if (pattern == null)
            {
                pattern = getMatrixGroup().getParser().createRegExPattern(expression, true);
                m_extractPatterns.put(expression, pattern);
            }
            return pattern;
        }

        /**
         * Calls with no parent object, then converts the Java result back to an internal Value
         * through JavaReflection.
         */
        Value evaluateUserDefinedFunction(UserFunctionDefinition definition, TokenList args) throws MatrixException
        {
            return JavaReflection.convertJavaObjectToInternal(evaluateUserDefinedFunction(null, definition, args));
        }

        /**
         * Builds one Java argument per token in order, then calls the definition's member with the
         * parent and that array.
         */
        Object evaluateUserDefinedFunction(Object parent, UserFunctionDefinition definition, TokenList args)
                throws MatrixException
        {
            Object[] objArgs = new Object[args.size()];
            for (int i = 0; i < objArgs.length; ++i)
            {
                Token token = args.get(i);
                // Nested user functions pass their Java objects through directly
                if (token.isFunctionCall()
                        && ((FunctionCall) token).getFunctionDefinition().isUserFunctionDefinition())
                {
                    objArgs[i] = ((FunctionCall) token).evaluateAsJavaObject(null, this);
                }
                else
                {
                    // Every other argument is evaluated in this context, so the member receives
                    // Value objects rather than plain Java types.
                    objArgs[i] = evaluate(token);
                }
            }
            return definition.getMember().evaluate(parent, objArgs);
        }

        /**
         * Only CellContext overrides this. In any other context the call asserts, and with
         * assertions disabled it writes nothing.
         */
        void writeOutput(Value value, boolean isFormula, boolean isArray) throws MatrixException
        {
            assert false : "assertion: writeOutput can only be performed in cell context";
        }

        /**
         * Looks the field up in the result set of the current facet.
         */
        ResultSet.Field getFieldData(Name fullName) throws MatrixException
        {
            // Only the last known part of the name is used to find the field, so any qualifier on
            // the name does not affect which column is chosen.
            String simpleName = fullName.getLastKnownName();
            return getFacet().getResultSet().findField(simpleName);
        }

        // Cached row; if not null, that value is also used to indicate that the row exists
        private Row m_row;

        /**
         * Valid only once getRow has run or setRow was called. A value of 0 means the facet's set
         * had no first row.
         */
        private int m_rowNumber;

        /**
         * Fetches and caches the first row of the current facet's set on the first call. When that
         * set's first row number is 0 the result is null and nothing is cached, so every later
         * call asks the facet again.
         */
        protected Row getRow() throws MatrixException
        {
            if (m_row == null)
            {
                Facet facet = getFacet();
                m_rowNumber = facet.getSet().getFirst();
                if (m_rowNumber != 0)
                {
                    m_row = facet.getResultSet().getRow(m_rowNumber);
                }
            }
            return m_row;
        }

        /**
         * Get row number of the currently cached row
         */
        int getRowNumber() throws MatrixException
        {
            getRow();
            return m_rowNumber;
        }

        /**
         * Set a row for which we want to do get/evaluate commands on. To be used only if we are certain that we will
         * use only one row.
         */
        void setRow(Row row, int rowNumber)
        {
            m_row = row;
            m_rowNumber = rowNumber;
        }

        /**
         * This is passed in the database field definition in the base context. It is overridden in context designations
         * with augmented data.
         * 
         * @param field defines a data source column for returning both the data and the meta data
         */
        Value getFirstValue(ResultSet.Field field) throws MatrixException
        {
            // The checks run in a fixed order: no row, null field, text type, boolean type, date,
            // then number. A null field or a missing row returns the field's metadata value, which
            // serves as a typed default.
            Row row = getRow();

            if (m_row == null)
            {
                // We have already done a getRow above and no row was available
                return field.getMetaData();
            }
            else
            {

                try
                {
                    FieldValue fieldValue = row.getFieldValue(field.getIndex());
                    Value metaData = field.getMetaData();
                    if (fieldValue.isNull())
                    {
                        return metaData;
                    }

                    // Type is decided by the column metadata first. A text column yields text even
                    // when its content looks numeric, and a boolean column yields a boolean.
                    if (metaData.isText())
                    {
                        return Text.create(fieldValue.getCharBuffer());
                    }

                    if (metaData.isBoolean())
                    {
                        return Boolean.create(fieldValue.getBoolean());
                    }

                    // Dates become Excel serial numbers in the book group's date system, so they
                    // can be written as numbers and formatted as dates.
                    if (fieldValue.isDate())
                    {
                        return Number.create(fieldValue.getExcelDate(getGroup()));
                    }

                    double dVal = fieldValue.getDouble();
                    // A NaN from a string field is tried as a date text. Example: a string that
                    // parses as a date gives a serial number above 0 and is returned as that
                    // number. A string that does not parse gives 0, and the typed default is
                    // returned instead.
                    if (Double.isNaN(dVal) && fieldValue.isString())
                    {
                        // Possibly we got a date time column field that should be automatically
                        // converted to excel serial date
                        dVal = fieldValue.getExcelDate(getGroup());
                        if (dVal == 0)
                        {
                            // Not actually a date time. It might be something wrong like an errant
                            // string field. Better to return the created default which is the proper format.
                            return metaData;
                        }
                    }
                    return Number.create(dVal);
                }
                catch (F1Exception e)
                {
                    throw new MatrixException(e);
                }
            }
        }

        /**
         * This is the fast version for returning double value from a database column.
         * 
         * @param field defines a data source column for returning both the data and the meta data
         */
        double getFirstDouble(ResultSet.Field field) throws MatrixException
        {
            // A missing row or a null field becomes evaluateDouble of Number.NULL, so each context
            // decides how a null number is represented as a double.
            Row row = getRow();

            if (m_row == null)
            {
                // We have already done a getRow above and no row was available
                return evaluateDouble(Number.NULL);
            }
            else
            {
                try
                {
                    FieldValue fieldValue = row.getFieldValue(field.getIndex());
                    if (fieldValue.isNull())
                    {
                        return evaluateDouble(Number.NULL);
                    }

                    if (fieldValue.isDate())
                    {
                        return fieldValue.getExcelDate(getGroup());
                    }

                    double dVal = fieldValue.getDouble();
                    // Same date-text retry as in getFirstValue, except that a string that does not
                    // parse as a date is treated as null rather than as the metadata default.
                    if (Double.isNaN(dVal) && fieldValue.isString())
                    {
                        // Possibly we got a date time column field that should be automatically
                        // converted to excel serial date
                        dVal = fieldValue.getExcelDate(getGroup());
                        if (dVal == 0)
                        {
                            // Not actually a date time, so treat it as null.
                            return evaluateDouble(Number.NULL);
                        }
                    }
                    return dVal;
                }
                catch (F1Exception e)
                {
                    throw new MatrixException(e);
                }
            }
        }

        /**
         * This is the fast version for returning CharBuffer (string) value from a database column.
         * 
         * @param field defines a data source column for returning both the data and the meta data
         */
        CharBuffer getFirstCharBuffer(ResultSet.Field field) throws MatrixException
        {
            // No type conversion is done here; a non-null field always returns its raw text,
            // whatever the column type.
            Row row = getRow();

            if (m_row == null)
            {
                // We have already done a getRow above and no row was available
                return evaluateCharBuffer(Text.NULL);
            }
            else
            {
                try
                {
                    FieldValue fieldValue = row.getFieldValue(field.getIndex());
                    if (fieldValue.isNull())
                    {
                        return evaluateCharBuffer(Text.NULL);
                    }
                    return fieldValue.getCharBuffer();
                }
                catch (F1Exception e)
                {
                    throw new MatrixException(e);
                }
            }
        }

        /**
         * <p>
         * Get value of report parameter evaluated to specified data type if possible.
         * </p>
         * 
         * @param name name of the report parameter
         * @return boolean, text, or numeric value.
         */
        Value getParameterValue(String name) throws MatrixException
        {
            // An unknown parameter name throws with that name, and the check happens before any
            // type is looked at.
            ReportParameter parm = getBook().getReportParameterCollection().get(name);
            if (parm == null)
            {
                throw new MatrixException(1073741929, name);
            }
            ReportParameter.EType type = parm.getType();
            try
            {
                String parmValue = parm.getEvaluatedValue();
                if (type.isBoolean())
                {
                    if (parmValue == null)
                    {
                        return Boolean.NULL;
                    }
                    else
                    {
                        // A boolean parameter is TRUE only when its numeric value is exactly 1.0.
                        // Any other number, such as 0 or 2, gives FALSE.
                        return parm.getValueNumber() == 1.0 ? Boolean.TRUE : Boolean.FALSE;
                    }
                }
                else if (type.isNumeric() || type.isDateOrTime())
                {
                    // A missing evaluated value returns a typed NULL rather than EMPTY, so the
                    // caller still gets a number, boolean or text as expected.
                    if (parmValue == null)
                    {
                        return Number.NULL;
                    }
                    else
                    {
                        return Number.create(parm.getValueNumber());
                    }
                }
                // We want to coerce anything else to string
                else
                {
                    // Every type that is not boolean, numeric, date or time ends up as text,
                    // including types this method has no other branch for.
                    if (parmValue == null)
                    {
                        return Text.NULL;
                    }
                    else
                    {
                        return Text.create(new CharBuffer(parmValue));
                    }
                }
            }
            catch (F1Exception e)
            {
                throw new MatrixException(e, 1073742074, name);
            }
        }

        /**
         * <p>
         * Get value of report parameter as a double if possible.
         * </p>
         * 
         * @param name name of the report parameter
         * @return double value.
         */
        double getParameterValueDouble(String name) throws MatrixException
        {
            // Asks for the numeric value directly, without checking for a missing evaluated value
            // the way getParameterValue does.
            ReportParameter parm = getBook().getReportParameterCollection().get(name);
            if (parm == null)
            {
                throw new MatrixException(1073741929, name);
            }
            try
            {
                return parm.getValueNumber();
            }
            catch (F1Exception e)
            {
                ReportParameter.EType type = parm.getType();
                // When conversion fails, types that are supposed to be numeric raise an error that
                // names the parameter, while other types raise a separate error with no name
                // attached.
                if (type.isNumeric() || type.isDateOrTime() || type.isBoolean())
                {
                    throw new MatrixException(e, 1073742074, name);
                }
                else
                {
                    throw new MatrixException(1073741932);
                }
            }
        }

        /**
         * <p>
         * Get value of report parameter by converting to CharBuffer if possible.
         * </p>
         * 
         * @param name name of the report parameter
         */
        CharBuffer getParameterValueCharBuffer(String name) throws MatrixException
        {
            // Returns null rather than an empty buffer when the parameter has no evaluated value.
            ReportParameter parm = getBook().getReportParameterCollection().get(name);
            if (parm == null)
            {
                throw new MatrixException(1073741929, name);
            }
            try
            {
                String parmValue = parm.getEvaluatedValue();
                return parmValue == null ? null : new CharBuffer(parmValue);
            }
            catch (F1Exception e)
            {
                throw new MatrixException(e, 1073742074, name);
            }
        }

        void setFacet(Facet facet)
        {
            assert false : "assertion: can't setFacet() here";
        }

        /**
         * Sets the facet name used by this context. It usually is null.
         */
        protected void setFacetName(String name)
        {
            m_facetName = name;
        }

        /**
         * Fetch facet name from context
         */
        protected String getFacetName()
        {
            return m_facetName;
        }

        BookImpl getBook()
        {
            return m_matrixGroup.getBook();
        }

        Resources getResources()
        {
            return m_matrixGroup.getResources();
        }

        Group getGroup()
        {
            return getBook().getGroup();
        }

        /**
         * A column section that is a group rather than a leaf reports the destination offset of
         * its first leaf. Example: a group whose leaves sit at columns 4, 5 and 6 gives 4.
         */
        int getCurrentCol()
        {
            SectionBuilder currentSection = getColSection();
            if (currentSection.isLeaf())
            {
                return currentSection.getDestinationOffset();
            }
            else
            {
                // The column offset is the first leaf
                ArrayList<SectionBuilder> sections = currentSection.getLeaves(true);
                SectionBuilder leaf = sections.get(0);
                return leaf.getDestinationOffset();
            }
        }

        /**
         * Same first-leaf rule as getCurrentCol, applied to the row section.
         */
        int getCurrentRow()
        {
            SectionBuilder currentSection = getRowSection();
            if (currentSection.isLeaf())
            {
                return currentSection.getDestinationOffset();
            }
            else
            {
                // The row offset is the first leaf
                ArrayList<SectionBuilder> sections = currentSection.getLeaves(true);
                SectionBuilder leaf = sections.get(0);
                return leaf.getDestinationOffset();
            }
        }

        /**
         * The entry is only queued on the invoker and is written to the book when updateEntries
         * runs, after evaluation has finished.
         */
        void addEntryInfo(String sheetName, int row, int col, String entry)
        {
            EntryInfo info = new EntryInfo(sheetName, row, col, entry);
            m_entryInfos.add(info);
        }

        /**
         * Unlike addChartInfo, this records the chart on the current matrix sheet rather than in
         * the invoker's queue.
         */
        void addSheetChartInfo(String nonBlankSheetName, String chartName, boolean seriesInRow)
        {
            getMatrixSheet().addChartInfo(nonBlankSheetName, chartName, seriesInRow);
        }

        /**
         * A counter rather than a flag, so nested locale-neutral sections unwind correctly. Each
         * begin must be matched by one endLocaleNeutral.
         */
        void beginLocaleNeutral()
        {
            m_localeNeutral++;
        }

        void endLocaleNeutral()
        {
            assert m_localeNeutral > 0;
            m_localeNeutral--;
        }

        /**
         * While the counter is above zero, a fixed locale info selected by a constant is returned
         * instead of the group's current locale.
         */
        BasicLocaleInfo getBasicLocaleInfo()
        {
            return m_localeNeutral > 0 ? getGroup().getBasicLocaleInfo(536870912)
                    : getGroup().getBasicLocaleInfo();
        }

        /**
         * Reads the invoker-wide flag, so a change made by one context is seen by every other
         * context.
         */
        boolean skipWriteFunctionWrite()
        {
            return m_skipWriteFunctionWrite;
        }

        void setSkipWriteFunctionWrite(boolean value)
        {
            m_skipWriteFunctionWrite = value;
        }

        /**
         * The three burst variants are implemented only by SheetContext and SectionContext.
         * Elsewhere they assert, and with assertions off they do nothing and return 0.
         */
        void burst(SetCompareInfo[] sets) throws MatrixException
        {
            assert false : "assertion: invalid context for bursting operation";
        }

        double burst(ValueList values) throws MatrixException
        {
            assert false : "assertion: invalid context for bursting operation";
            return 0;
        }

        double burst(int times) throws MatrixException
        {
            assert false : "assertion: invalid context for bursting operation";
            return 0;
        }

        void delete()
        {
            assert false : "assertion: can't delete in this context";
        }

        void setValueFormat(CharBuffer format) throws MatrixException
        {
            assert false : "assertion: can't set valueFormat in this context";
        }

        MatrixRangeBuilder getMatrixRange()
        {
            assert false : "assertion: range information not available in this context";
            return null;
        }

        SectionBuilder getSection()
        {
            assert false : "assertion: section information not available in this context";
            return null;
        }

        SectionBuilder getColSection()
        {
            assert false : "assertion: column section information not available in this context";
            return null;
        }

        SectionBuilder getRowSection()
        {
            assert false : "assertion:  row section information not available in this context";
            return null;
        }

        /**
         * Overridden by the sheet, section and cell contexts. Row and callback contexts cannot
         * switch to another facet, section or parent.
         */
        Context createContext(String facetOrSection) throws MatrixException
        {
            assert false : "assertion: context switching not available in this context";
            return null;
        }

        MatrixSheet getMatrixSheet()
        {
            assert false : "assertion: sheet not available in this context";
            return null;
        }

        Facet getFacet() throws MatrixException
        {
            assert false : "assertion: no facet available in this context";
            return null;
        }

        void lockCells(boolean value)
        {
            assert false : "assertion: can't create cell locks here";
        }

        void setFillColor(ColorImpl colorImpl) throws MatrixException
        {
            assert false : "assertion: can't set fill color here";
        }

        void setFontColor(ColorImpl colorImpl) throws MatrixException
        {
            assert false : "assertion: can't set font color here";
        }

        Value getGroupNum() throws MatrixException
        {
            assert false : "assertion: can't get GroupNum here";
            return Number.ZERO;
        }

        Value getGroupVal() throws MatrixException
        {
            assert false : "assertion: can't get GroupVal here";
            return Empty.EMPTY;
        }

        /**
         * Find sheet with either the sheet number or sheet name
         * 
         * @param sheetsPrefix = [sheetNumber] or [sheetName]
         * @return sheet.
         */
        Sheet findSheet(String sheetsPrefix) throws MatrixException
        {
            Sheet sheet = getBook().getSheet(sheetsPrefix);
            if (sheet != null)
            {
                return sheet;
            }
            throw new MatrixException(1073742070, sheetsPrefix);
        }

        /**
         * clone copies every field reference, including the facet name, the cached row, the
         * locale-neutral depth and subclass fields. Assigning a field on the copy afterwards
         * leaves the original context unchanged.
         */
        Context shallowCopy() throws MatrixException
        {
            try
            {
                return (Context) clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new MatrixException(e);
            }
        }

        /**
         * Reports the invoker-wide flag, so it is true for any context used while
         * invokeCallbackCommand is running.
         */
        boolean isCallback()
        {
            return m_isInCallback;
        }

    }

    /**
     * Shared by the sheet command context and the sheet security context. Both resolve facets and
     * group values through the matrix sheet.
     */
    private abstract class BaseSheetContext extends Context
    {
        private MatrixSheet m_matrixSheet;

        protected BaseSheetContext(MatrixSheet matrixSheet)
        {
            m_matrixSheet = matrixSheet;
        }

        @Override
        MatrixSheet getMatrixSheet()
        {
            return m_matrixSheet;
        }

        /**
         * Returns a modified shallow copy and leaves this context untouched. A name that is not
         * the parent keyword is taken as a facet name without checking it; an unknown name fails
         * later, when getFacet is called.
         */
        @Override
        Context createContext(String facetOrParent) throws MatrixException
        {
            BaseSheetContext sheetCtx = (BaseSheetContext) shallowCopy();
            if (!facetOrParent.equalsIgnoreCase(m_wordParent))
            {
                // No need to check for facet existence here since only single context is acceptable
                sheetCtx.setFacetName(facetOrParent);
            }
            else
            {
                // A parent that is the root counts as no parent, so stepping up from a top-level
                // sheet throws.
                if (getMatrixSheet().getParent() == null || getMatrixSheet().getParent().isRoot())
                {
                    throw new MatrixException(1073742077);
                }
                else
                {
                    sheetCtx.m_matrixSheet = m_matrixSheet.getParent();
                }
            }
            return sheetCtx;
        }

        @Override
        Facet getFacet() throws MatrixException
        {
            String facetName = getFacetName();
            Facet facet = m_matrixSheet.getFacet(facetName);
            if (facet == null)
            {
                if (facetName == null)
                {
                    throw new MatrixException(1073741871);
                }
                else
                {
                    throw new MatrixException(1073741870, facetName);
                }
            }
            // A facet that exists but is not marked as referenced is rejected too, so this context
            // never reads an unreferenced facet.
            if (!facet.isReferenced())
            {
                throw new MatrixException(1073741949, facet.getName());
            }
            return facet;
        }

        /**
         * The group number and value are the ones written by burst. They are 1-based, and 0 means
         * no duplication.
         */
        @Override
        Value getGroupNum()
        {
            return Number.create(getMatrixSheet().getGroupNum());
        }

        @Override
        Value getGroupVal()
        {
            return getMatrixSheet().getGroupVal();
        }

        @Override
        double evaluateDouble(Token token) throws MatrixException
        {
            return token.evaluateDouble(this);
        }

        @Override
        CharBuffer evaluateCharBuffer(Token token) throws MatrixException
        {
            return token.evaluateCharBuffer(this);
        }

        @Override
        Value evaluate(Token token) throws MatrixException
        {
            return token.evaluate(this);
        }
    }

    private class SheetContext extends BaseSheetContext
    {
        protected SheetContext(MatrixSheet matrixSheet)
        {
            super(matrixSheet);
        }

        short getContext()
        {
            return SHEET_CTX;
        }

        /**
         * Burst splits the sheet by each compare set. The facet for a set is installed on this
         * sheet before each clone is created. After the loop, this sheet gets set 0 and group
         * number 1.
         */
        @Override
        void burst(SetCompareInfo[] burstInfo) throws MatrixException
        {
            Facet clusterInfoFacet = getFacet();
            MatrixSheet matrixSheet = getMatrixSheet();

            // Create clones for the last n-1 sets - this is done back to front
            for (int i = burstInfo.length - 1; i > 0; --i)
            {
                // Example with three sets: the loop runs for i = 2 and then i = 1, creating clones
                // numbered 3 and then 2 with keys from sets 2 and 1.
                Facet facet = clusterInfoFacet.shallowCopy();
                facet.changeSet(burstInfo[i].getSet());
                matrixSheet.setFacet(facet);
                MatrixSheet matrixSheetChild = matrixSheet.createSiblingClone();
                matrixSheetChild.setGroupNum(i + 1);
                matrixSheetChild.setGroupVal(burstInfo[i].getKey());
            }

            // Insert the info into this sheet
            Facet facet = clusterInfoFacet.shallowCopy();
            // This sheet's facet is replaced last, so the facet left on the original sheet is
            // always the one for the first set.
            facet.changeSet(burstInfo[0].getSet());
            matrixSheet.setFacet(facet);
            matrixSheet.setGroupNum(1);
            matrixSheet.setGroupVal(burstInfo[0].getKey());
        }

        /**
         * Example: the values [a, b, c] make this sheet group 1 with value a, then clones numbered
         * 3 with c and 2 with b. The method returns 3.
         */
        @Override
        double burst(ValueList values) throws MatrixException
        {
            MatrixSheet matrixSheet = getMatrixSheet();

            // An empty list clones nothing and resets this sheet to group 0 with an empty value.
            if (values.size() == 0)
            {
                // This is equivalent to no duplication
                matrixSheet.setGroupNum(0);
                matrixSheet.setGroupVal(Empty.EMPTY);
                return 0;
            }

            matrixSheet.setGroupNum(1);
            matrixSheet.setGroupVal(values.get(0));

            for (int i = values.size() - 1; i > 0; --i)
            {
                MatrixSheet matrixSheetChild = matrixSheet.createSiblingClone();
                matrixSheetChild.setGroupNum(i + 1);
                matrixSheetChild.setGroupVal(values.get(i));
            }

            return values.size();

        }

        /**
         * Like the list version, but the group value is the group number itself. Example: times =
         * 3 gives the sheet group 1 and clones numbered 3 and 2.
         */
        @Override
        double burst(int times) throws MatrixException
        {
            MatrixSheet matrixSheet = getMatrixSheet();

            // Zero or a negative count clones nothing, resets the sheet to group 0 and returns 0.
            if (times < 1)
            {
                matrixSheet.setGroupNum(0);
                matrixSheet.setGroupVal(Empty.EMPTY);
                return 0;
            }

            matrixSheet.setGroupNum(1);
            matrixSheet.setGroupVal(Number.create(1));

            for (int i = times - 1; i > 0; --i)
            {
                MatrixSheet matrixSheetChild = matrixSheet.createSiblingClone();
                matrixSheetChild.setGroupNum(i + 1);
                matrixSheetChild.setGroupVal(Number.create(i + 1));
            }
            return times;

        }

        @Override
        void setFacet(Facet facet)
        {
            getMatrixSheet().setFacet(facet);
        }

        @Override
        void delete()
        {
            getMatrixSheet().delete();
        }

        @Override
        void lockCells(boolean value)
        {
            getMatrixSheet().lockAllCells(value);
        }

        @Override
        void setFillColor(ColorImpl colorImpl)
        {
            getMatrixSheet().setFillColor(colorImpl);
        }

        @Override
        void setFontColor(ColorImpl colorImpl)
        {
            getMatrixSheet().setFontColor(colorImpl);
        }

        /**
         * Attempt find in book immediately before looking in sheet.
         * 
         * @param sheetsPrefix = [sheetNumber] or [sheetName]
         */
        @Override
        Sheet findSheet(String sheetsPrefix) throws MatrixException
        {
            Sheet sheet = getBook().getSheet(sheetsPrefix);
            if (sheet != null)
            {
                return sheet;
            }
            sheet = getMatrixSheet().findSheet(sheetsPrefix);
            if (sheet != null)
            {
                return sheet;
            }
            throw new MatrixException(1073742070, sheetsPrefix);

        }

    }

    /**
     * Evaluates a sheet's security expressions in sheet context and gives their text results to
     * the sheet's grant expression.
     */
    private class SheetSecurityContext extends BaseSheetContext
    {
        protected SheetSecurityContext(MatrixSheet matrixSheet)
        {
            super(matrixSheet);
        }

        @Override
        short getContext()
        {
            return SHEET_SECURITY_CTX;
        }

        /**
         * Access is granted without any evaluation when the sheet has no grant expression or no
         * security expressions. Otherwise the copied expressions are run as one token whose result
         * is cast to a list of values.
         */
        protected boolean checkSecurity() throws MatrixException
        {
            GrantExpressionImpl grantica = getMatrixSheet().getGrantExpression();
            if (grantica == null)
            {
                return true;
            }

            TokenList expressions = getMatrixSheet().getSecurityExpressions();
            if (expressions.size() == 0)
            {
                return true;
            }

            // Do a deep copy of the security expressions because we are going to evaluate them
            TokenList expressionsCopy = new TokenList();
            // The deep copy is added as a single token of a new list. invoke consumes that new
            // list, so the sheet's stored expressions are not touched.
            expressionsCopy.add(expressions.copy());

            // Evaluate all expressions; the result is a list of values
            ValueList vlValues = (ValueList) invoke(expressionsCopy);

            // Each value is converted to text in this context. A null result becomes an empty
            // string, so the array handed to checkAccess never holds null.
            String[] evalValues = new String[vlValues.size()];
            for (int i = 0; i < evalValues.length; i++)
            {
                CharBuffer j = evaluateCharBuffer(vlValues.get(i));
                evalValues[i] = j != null ? j.toString() : "";
            }

            return grantica.checkAccess(evalValues);
        }
    }

    /**
     * At any time the context is either on one section (m_section set) or on a list of sections
     * (m_section null and m_sections set). Evaluation in list mode produces one result per
     * section.
     */
    private abstract class BaseSectionContext extends Context
    {

        private final MatrixSheet m_matrixSheet;

        private final MatrixRangeBuilder m_matrixRange;

        /**
         * In list mode this is null except while evaluate is iterating, when it holds the section
         * currently being evaluated.
         */
        private SectionBuilder m_section;

        private ArrayList<SectionBuilder> m_sections;

        protected BaseSectionContext(SectionBuilder section)
        {
            m_matrixSheet = section.getMatrixSheet();
            m_matrixRange = section.getMatrixRangeBuilder();
            m_section = section;
        }

        @Override
        MatrixSheet getMatrixSheet()
        {
            return m_matrixSheet;
        }

        @Override
        MatrixRangeBuilder getMatrixRange()
        {
            return m_matrixRange;
        }

        @Override
        SectionBuilder getSection()
        {
            return m_section;
        }

        /**
         * Facet names are checked before section names and the parent keyword. A name that is both
         * a facet and a section therefore selects the facet, and the copy keeps the current
         * section.
         */
        @Override
        Context createContext(String facetOrSectionOrParent) throws MatrixException
        {

            BaseSectionContext sectionCtx = (BaseSectionContext) shallowCopy();
            if (getMatrixGroup().doesFacetExist(facetOrSectionOrParent))
            {

                sectionCtx.setFacetName(facetOrSectionOrParent);
            }
            else
            {

                // Not a facet or parent
                if (!facetOrSectionOrParent.equalsIgnoreCase(m_wordParent))
                {

                    SectionFindResult sections = m_section.findSections(facetOrSectionOrParent);
                    // When no section matches, verifySectionExists gets the chance to report a
                    // more specific problem first. If it returns normally, the generic error for
                    // that name is thrown.
                    if (sections.getList().size() == 0)
                    {
                        // See if this section exists at one of the groups on the final row/column
                        getMatrixRange().verifySectionExists(facetOrSectionOrParent);
                        throw new MatrixException(1073742048, facetOrSectionOrParent);
                    }
                    else if (sections.getList().size() == 1)
                    {
                        // A single match that came from a group is put in list mode anyway.
                        // Evaluation then returns a one-element list, as it would for a duplicated
                        // label.
                        if (sections.wasGrouped())
                        {
                            // Anywhere a label hits multiple groups, they should be treated as a single unit.
                            // In the case that we have only one group it is the same thing as duplication,
                            // but we treat it differently here in order to match the expression context.
                            sectionCtx.m_section = null;
                            sectionCtx.m_sections = sections.getList();
                        }
                        else
                        {
                            sectionCtx.m_section = sections.getList().get(0);
                            sectionCtx.m_sections = null;
                        }
                    }
                    else
                    {
                        // Any jump aimed at a label in duplicate.
                        sectionCtx.m_section = null;
                        // Several matches always switch the copy to list mode, so each later
                        // evaluation returns one value per matched section.
                        sectionCtx.m_sections = sections.getList();
                    }
                }
                else
                {
                    // The parent keyword moves the copy up one level. At the root there is no
                    // level above, and it throws.
                    if (!m_section.isRoot())
                    {
                        sectionCtx.m_section = m_section.getParent();
                    }
                    else
                    {
                        throw new MatrixException(1073742076);
                    }
                }
            }
            return sectionCtx;

        }

        @Override
        Facet getFacet() throws MatrixException
        {
            String facetName = getFacetName();
            Facet facet = m_section.getFacet(facetName);
            if (facet == null)
            {
                if (facetName == null)
                {
                    throw new MatrixException(1073741871);
                }
                else
                {
                    throw new MatrixException(1073741870, facetName);
                }
            }
            if (!facet.isReferenced())
            {
                throw new MatrixException(1073741949, facet.getName());
            }
            return facet;
        }

        @Override
        Value getGroupNum()
        {
            return Number.create(getSection().getGroupNum());
        }

        @Override
        Value getGroupVal()
        {
            return getSection().getGroupVal();
        }

        /**
         * A list of sections cannot produce a single double, so in list mode this throws instead
         * of evaluating.
         */
        @Override
        double evaluateDouble(Token token) throws MatrixException
        {
            if (m_section != null)
            {
                return token.evaluateDouble(this);
            }
            throw new MatrixException(1073742082);
        }

        /**
         * In list mode each section is evaluated first, and the resulting list is then turned into
         * one text value by the list itself.
         */
        @Override
        CharBuffer evaluateCharBuffer(Token token) throws MatrixException
        {
            if (m_section != null)
            {
                return token.evaluateCharBuffer(this);
            }
            else
            {
                Value listVal = evaluate(token);
                assert listVal.isValueList() : "assertion: expecting a list";
                return ((ValueList) listVal).evaluateCharBuffer(this);
            }
        }

        /**
         * Example: in list mode over sections S1 and S2, the token is evaluated once with S1
         * current and once with S2 current, giving a two-element list.
         */
        @Override
        Value evaluate(Token token) throws MatrixException
        {
            if (m_section != null)
            {
                return token.evaluate(this);
            }
            else
            {
                assert m_sections != null : "assertion: expecting list of sections in context";
                ValueList results = new ValueList(m_sections.size());
                try
                {
                    for (SectionBuilder section : m_sections)
                    {
                        m_section = section;
                        results.add(token.evaluate(this));
                    }
                }
                finally
                {
                    // Runs in finally so that the context is back in list mode even when an
                    // evaluation throws part way through.
                    m_section = null;
                }
                return results;
            }
        }

    }

    /**
     * The section version of the sheet security check, with the same evaluation steps.
     */
    private class SectionSecurityContext extends BaseSectionContext
    {
        protected SectionSecurityContext(SectionBuilder section)
        {
            super(section);
        }

        @Override
        short getContext()
        {
            return SECTION_SECURITY_CTX;
        }

        protected boolean checkSecurity() throws MatrixException
        {
            // The grant and security expressions come from the current section, so a context
            // switched to list mode is not meant for this check.
            GrantExpressionImpl grantica = getSection().getGrantExpression();
            if (grantica == null)
            {
                return true;
            }

            TokenList expressions = getSection().getSecurityExpressions();
            if (expressions.size() == 0)
            {
                return true;
            }

            // Do a deep copy of the security expressions because we are going to evaluate them
            TokenList expressionsCopy = new TokenList();
            expressionsCopy.add(expressions.copy());

            // Evaluate all expressions; the result is a list of values
            ValueList vlValues = (ValueList) invoke(expressionsCopy);

            String[] evalValues = new String[vlValues.size()];
            for (int i = 0; i < evalValues.length; i++)
            {
                CharBuffer j = evaluateCharBuffer(vlValues.get(i));
                evalValues[i] = j != null ? j.toString() : "";
            }

            return grantica.checkAccess(evalValues);
        }

    }

    /**
     * Runs section commands. It can split a section into siblings through burst and apply format
     * changes to every cell of the section.
     */
    private class SectionContext extends BaseSectionContext
    {
        protected SectionContext(SectionBuilder section)
        {
            super(section);
        }

        @Override
        short getContext()
        {
            return SECTION_CTX;
        }

        /**
         * The parent's capacity is raised by the number of extra sections before any clone is
         * made. Each clone is created from the previous one, so the siblings form a chain in set
         * order.
         */
        @Override
        void burst(SetCompareInfo[] burstInfo) throws MatrixException
        {
            assert (burstInfo.length > 0);
            Facet clusterInfoFacet = getFacet();

            SectionBuilder section = getSection();
            // Reserve room in the parent for the new siblings
            section.getParent().increaseChildCapacity(burstInfo.length - 1);

            // Insert the info into this section
            Facet facet = clusterInfoFacet.shallowCopy();
            // The original section takes the first set and group number 1. Its facet is a shallow
            // copy of the cluster facet, restricted to that set.
            facet.changeSet(burstInfo[0].getSet());
            section.setFacet(facet);
            section.setGroupNum(1);
            section.setGroupVal(burstInfo[0].getKey());

            // Create clones for the next n-1 sets
            for (int i = 1; i < burstInfo.length; ++i)
            {
                // The clone is made from the section created on the previous pass. Example: three
                // sets give the original as group 1, its clone as group 2, and that clone's clone
                // as group 3.
                section = section.createSiblingClone();
                facet = clusterInfoFacet.shallowCopy();
                facet.changeSet(burstInfo[i].getSet());
                section.setFacet(facet);
                section.setGroupNum(i + 1);
                section.setGroupVal(burstInfo[i].getKey());
            }

        }

        /**
         * Example: the values [a, b] keep this section as group 1 with value a and add one clone
         * as group 2 with value b. The method returns 2. An empty list resets the section to group
         * 0.
         */
        @Override
        double burst(ValueList values) throws MatrixException
        {
            SectionBuilder section = getSection();

            if (values.size() == 0)
            {
                // This is equivalent to no duplication
                section.setGroupNum(0);
                section.setGroupVal(Empty.EMPTY);
                return 0;
            }

            section.setGroupNum(1);
            section.setGroupVal(values.get(0));

            for (int i = 1; i < values.size(); ++i)
            {
                section = section.createSiblingClone();
                section.setGroupNum(i + 1);
                section.setGroupVal(values.get(i));
            }

            return values.size();
        }

        /**
         * Example: times = 3 numbers the original 1 and creates clones numbered 2 and 3, each with
         * its own number as the group value. A count below 1 resets the section to group 0 and
         * returns 0.
         */
        @Override
        double burst(int times) throws MatrixException
        {
            SectionBuilder section = getSection();
            if (times < 1)
            {
                section.setGroupNum(0);
                section.setGroupVal(Empty.EMPTY);
                return 0;
            }

            section.setGroupNum(1);
            section.setGroupVal(Number.create(1));

            for (int i = 2; i <= times; ++i)
            {
                section = section.createSiblingClone();
                section.setGroupNum(i);
                section.setGroupVal(Number.create(i));
            }
            return times;
        }

        @Override
        void setFacet(Facet facet)
        {
            getSection().setFacet(facet);
        }

        @Override
        void delete()
        {
            getSection().delete();
        }

        @Override
        void lockCells(boolean value)
        {
            getSection().lockAllCells(value);
        }

        @Override
        void setFillColor(ColorImpl colorImpl)
        {
            getSection().setFillColor(colorImpl);
        }

        @Override
        void setFontColor(ColorImpl colorImpl)
        {
            getSection().setFontColor(colorImpl);
        }

    }

    /**
     * Evaluates at the crossing of a row section and a column section. Either axis may be replaced
     * by a list of sections, and output and formats go to every leaf cell under that crossing.
     */
    private class CellContext extends Context
    {
        private SectionBuilder m_rowSection;

        private SectionBuilder m_colSection;

        private ArrayList<SectionBuilder> m_rowSectionList;

        private ArrayList<SectionBuilder> m_colSectionList;

        /**
         * Caches the facets already resolved by name for this context, including any intersection
         * built from the row and column facets, so that work is done once per context.
         */
        private final ArrayList<Facet> m_facetList = new ArrayList<>();

        protected CellContext(String facet, SectionBuilder rowSection, SectionBuilder colSection,
                ArrayList<SectionBuilder> rowSectionList, ArrayList<SectionBuilder> colSectionList)

        {
            // Exactly one of the single section and the section list must be given for each axis.
            // The XOR fails when both are null or both are set.
            assert ((rowSection == null) ^ (rowSectionList == null)) : "assertion: improper cell row context designation";
            assert ((colSection == null) ^ (colSectionList == null)) : "assertion: improper cell column context designation";
            m_rowSection = rowSection;
            m_colSection = colSection;
            m_rowSectionList = rowSectionList;
            m_colSectionList = colSectionList;
            setFacetName(facet);
        }

        @Override
        short getContext()
        {
            return CELL_CTX;
        }

        @Override
        MatrixSheet getMatrixSheet()
        {
            return m_rowSection.getMatrixSheet();
        }

        @Override
        MatrixRangeBuilder getMatrixRange()
        {
            return m_rowSection.getMatrixRangeBuilder();
        }

        @Override
        SectionBuilder getColSection()
        {
            return m_colSection;
        }

        @Override
        SectionBuilder getRowSection()
        {
            return m_rowSection;
        }

        /**
         * Write the value to the output cell(s) location(s). The source coordinates may actually represent 1, 2 or more
         * cells.
         * 
         * @param value value to be output
         */

        void writeOutput(Value value, boolean isTableFormula, boolean isArray) throws MatrixException
        {
            // An empty value writes nothing, so cells that already have content keep it.
            if (value.isEmpty())
            {
                return;
            }

            // When both sections are leaves, exactly one cell is written.
            if (getRowSection().isLeaf() && getColSection().isLeaf())
            {
                // Do a simple write
                writeOutput(value, isTableFormula, isArray, getRowSection().getDestinationOffset(),
                        getColSection().getDestinationOffset());
                return;
            }

            // Iterate for all output cells
            ArrayList<SectionBuilder> rowLeaves = getRowSection().getLeaves(true);
            // Otherwise the value goes to every pairing of a row leaf with a column leaf. Example:
            // 2 row leaves and 3 column leaves give 6 writes of the same value.
            ArrayList<SectionBuilder> colLeaves = getColSection().getLeaves(true);
            for (SectionBuilder rowLeaf : rowLeaves)
            {
                int row = rowLeaf.getDestinationOffset();
                for (SectionBuilder colLeaf : colLeaves)
                {
                    int col = colLeaf.getDestinationOffset();
                    writeOutput(value, isTableFormula, isArray, row, col);
                }
            }
        }

        private void writeOutput(Value value, boolean isTableFormula, boolean isArray, int row, int col)
                throws MatrixException
        {
            // Get the sheet for output
            SheetImpl sheet = getMatrixSheet().getSheet();

            // Numbers are written as numbers. Null and text values go to the other branches.
            if (value.isNumber())
            {
                double dValue = ((Number) value).getValue();
                try
                {
                    // A NaN marks a null number. It either clears an existing cell or writes 0,
                    // depending on the range's displayNullNumbersAsBlank setting. A cell that does
                    // not exist yet is left uncreated.
                    if (Double.isNaN(dValue))
                    {
                        if (getMatrixRange().getMatrixRange().displayNullNumbersAsBlank())
                        {
                            Cell cell = sheet.getCell(row, col);
                            if (cell != null)
                            {
                                cell.clearValue();
                            }
                        }
                        else
                        {
                            sheet.setNumber(row, col, 0);
                        }
                    }
                    else
                    {
                        sheet.setNumber(row, col, dValue);
                    }
                }
                catch (F1Exception e)
                {
                    throw new MatrixException(e, 1073742068, Double.toString(dValue));
                }
            }
            else if (value.isNull())
            {
                // A null value clears an existing cell's value. No cell is created for it.
                Cell cell = sheet.getCell(row, col);
                if (cell != null)
                {
                    cell.clearValue();
                }
            }
            else
            {
                // Everything else gets evaluated to CharBuffer
                CharBuffer valueAsString = value.evaluateCharBuffer(this);

                try
                {
                    // One leading "=" is removed before the text is set as a formula, so "=A1+B1"
                    // and "A1+B1" are stored the same way.
                    if (isTableFormula)
                    {
                        String string = valueAsString.toString();
                        if (string.startsWith("="))
                        {
                            string = string.substring(1);
                        }

                        if (isArray)
                        {
                            // An array formula is written over a single cell, since the start and
                            // end corners are both this row and column.
                            sheet.setArrayFormula(row, col, row, col, string);
                        }
                        else
                        {
                            // Table formulas are parsed with the fixed locale info selected by
                            // this constant, not with the book's current locale.
                            sheet.setFormula(row, col, string, sheet.getGroup().getBasicLocaleInfo(536870912));
                        }
                    }
                    else if (value.isValueList())
                    {
                        // Any array value is written as its CharBuffer text.
                        sheet.setText(row, col, valueAsString);
                    }
                    else if (valueAsString.length() == 0)
                    {
                        // Empty text is stored as text, so it is never parsed as an entry.
                        sheet.setText(row, col, valueAsString);
                    }
                    else if (Character.isLetter(valueAsString.getChar(0)) || valueAsString.getChar(0) == ' ')
                    {
                        // Text that starts with a letter or a space stays plain text unless it
                        // contains a digit or a line break, or equals the true or false word.
                        // Example: "Total" is written as text, while "Q1" and "TRUE" go through
                        // setEntry, which parses them.
                        boolean writeTextFormula = true;
                        // Text containing digits or line breaks is written as an entry so it can be parsed.
                        char[] chars = valueAsString.getChars();
                        for (Character c : chars)
                        {
                            if (Character.isDigit(c) || c == '\n')
                            {
                                writeTextFormula = false;
                                break;
                            }
                        }

                        // If the string matches false or true, it is written as an entry so it becomes a boolean.
                        if (writeTextFormula)
                        {
                            // The comparison ignores case and uses the group's words read in the
                            // constructor.
                            if (valueAsString.equalsIgnoreCase(m_falseText)
                                    || valueAsString.equalsIgnoreCase(m_trueText))
                            {
                                writeTextFormula = false;
                            }
                        }

                        if (writeTextFormula)
                        {
                            sheet.setText(row, col, valueAsString);
                        }
                        else
                        {
                            sheet.setEntry(row, col, valueAsString.toString());
                        }
                    }
                    else
                    {
                        // Text that starts with anything other than a letter or a space, such as a
                        // digit, sign or symbol, goes to setEntry so the sheet can parse it.
                        sheet.setEntry(row, col, valueAsString.toString());
                    }
                }
                catch (F1Exception e)
                {
                    // Text longer than 130 characters is cut to its first 99 characters for the
                    // message, and the number of dropped characters is passed with it. Example:
                    // 200 characters keep 99, and "101" is reported.
                    String safeString = valueAsString.toString();
                    if (safeString.length() > 130)
                    {
                        safeString = safeString.substring(0, 99);
                    }
                    // Safe String is now limited in length. We want to append the number of truncated
                    // characters to the end of it. Implying truncated characters on the front would be deceiving.
                    String chopped = Integer.toString(valueAsString.length() - safeString.length());
                    throw new MatrixException(e, 1073742065, safeString, chopped);
                }
            }
        }

        @Override
        Context createContext(String facetOrSectionOrParent) throws MatrixException
        {
            if (getMatrixGroup().doesFacetExist(facetOrSectionOrParent))
            {
                // A facet name keeps both sections as they are and carries over the locale-neutral
                // depth. The new context starts with an empty facet cache.
                Context ctx = new CellContext(facetOrSectionOrParent, m_rowSection, m_colSection, null, null);
                ctx.m_localeNeutral = super.m_localeNeutral;
                return ctx;
            }

            ArrayList<SectionBuilder> rowSectionListNew = null;
            ArrayList<SectionBuilder> colSectionListNew = null;
            SectionBuilder newRowSection = m_rowSection;
            SectionBuilder newColSection = m_colSection;

            if (!facetOrSectionOrParent.equalsIgnoreCase(m_wordParent))
            {
                // Row sections are searched first. Column sections are searched only when no row
                // section matches, so a label found on both axes resolves to the row axis.
                SectionFindResult rowSections = m_rowSection.findSections(facetOrSectionOrParent);
                if (rowSections.getList().size() == 0)
                {
                    SectionFindResult colSections = m_colSection.findSections(facetOrSectionOrParent);
                    if (colSections.getList().size() == 0)
                    {
                        // See if this section exists at one of the groups on the final row/column
                        getMatrixRange().verifySectionExists(facetOrSectionOrParent);
                        throw new MatrixException(1073742048, facetOrSectionOrParent);
                    }
                    else if (colSections.getList().size() == 1)
                    {
                        if (colSections.wasGrouped())
                        {
                            // Anywhere a label hits multiple groups, they should be treated as a single unit.
                            // In the case that we have only one group it is the same thing as duplication,
                            // but we treat it differently here in order to match the expression context.
                            newColSection = null;
                            colSectionListNew = colSections.getList();
                        }
                        else
                        {
                            // A single ungrouped match replaces only the column section, and the
                            // row section stays as it was.
                            newColSection = colSections.getList().get(0);
                        }

                    }
                    else
                    {
                        // Any cell level jump to a label in duplicate counts as a duplication for the entire cell.
                        newColSection = null;
                        colSectionListNew = colSections.getList();
                    }
                }
                else if (rowSections.getList().size() == 1)
                {
                    if (rowSections.wasGrouped())
                    {
                        // Anywhere a label hits multiple groups, they should be treated as a single unit.
                        // In the case that we have only one group it is the same thing as duplication,
                        // but we treat it differently here in order to match the expression context.
                        newRowSection = null;
                        rowSectionListNew = rowSections.getList();
                    }
                    else
                    {
                        newRowSection = rowSections.getList().get(0);
                    }

                }
                else
                {
                    // Any cell level jump to a label in duplicate counts as a duplication for the entire cell.
                    newRowSection = null;
                    rowSectionListNew = rowSections.getList();
                }

            }
            else
            {
                // A leaf first steps to its own parent, so the parent keyword measures from the
                // group that holds the cell rather than from the leaf.
                SectionBuilder rowContext = m_rowSection.isLeaf() ? m_rowSection.getParent() : m_rowSection;
                SectionBuilder colContext = m_colSection.isLeaf() ? m_colSection.getParent() : m_colSection;
                // Only one axis may move up at a time. If neither axis has reached the root, the
                // keyword is ambiguous and throws. If only one is at the root, the other moves to
                // its parent; if both are at the root, it throws.
                if (rowContext.isRoot() || colContext.isRoot())
                {
                    if (!rowContext.isRoot())
                    {
                        newRowSection = rowContext.getParent();
                    }
                    else if (!colContext.isRoot())
                    {
                        newColSection = colContext.getParent();
                    }
                    else
                    {
                        throw new MatrixException(1073742076);
                    }
                }
                else
                {
                    throw new MatrixException(1073742078);
                }
            }
            // The new context keeps this context's facet name and locale-neutral depth, while each
            // axis gets either its single section or its list.
            Context ctx = new CellContext(getFacetName(), newRowSection, newColSection, rowSectionListNew,
                    colSectionListNew);
            ctx.m_localeNeutral = super.m_localeNeutral;
            return ctx;

        }

        @Override
        Facet getFacet() throws MatrixException
        {
            String facetName = getFacetName();
            if (facetName == null)
            {
                // With no facet name the range's default facet is used. Its name is then the key
                // for the cache and for the section lookups.
                Facet facet = getMatrixRange().getDefaultFacet();
                if (facet == null)
                {
                    throw new MatrixException(1073741871);
                }
                facetName = facet.getName();
            }

            for (Facet facet : m_facetList)
            {
                if (facetName.equals(facet.getName()))
                {
                    return facet;
                }
            }

            Facet colFacet = m_colSection.getFacet(facetName);
            Facet rowFacet = m_rowSection.getFacet(facetName);
            // The facet must exist on both the row and the column section. Missing on either side
            // throws with the facet name.
            if (colFacet == null || rowFacet == null)
            {
                if (facetName == null)
                {
                    throw new MatrixException(1073741871);
                }
                else
                {
                    throw new MatrixException(1073741870, facetName);
                }
            }
            if (!colFacet.isReferenced() || !rowFacet.isReferenced())
            {
                throw new MatrixException(1073741949, colFacet.getName());
            }
            Facet facet;
            // When both axes share the same facet object it is used as is, with no copy and no
            // intersection.
            if (colFacet == rowFacet)
            {
                facet = colFacet;
            }
            else
            {
                // Always intersect the smaller facet to improve the performance
                if (colFacet.size() < rowFacet.size())
                {
                    // Example: a column facet of size 10 and a row facet of size 1000 give a deep
                    // copy of the column facet intersected with the row facet, and neither
                    // original facet is changed.
                    facet = colFacet.deepCopy();
                    facet.intersect(rowFacet);
                }
                else
                {
                    facet = rowFacet.deepCopy();
                    facet.intersect(colFacet);
                }
            }

            // Cached under its name, so later lookups in this context return the same intersected
            // facet.
            m_facetList.add(facet);

            return facet;
        }

        /**
         * Collects the cell at every row-leaf and column-leaf pairing, creating any cell that does
         * not exist yet, so that format changes have a cell to apply to.
         */
        private ArrayList<Cell> getCurrentCells()
        {
            ArrayList<Cell> list = new ArrayList<>();
            ArrayList<SectionBuilder> rowLeaves = getRowSection().getLeaves(true);
            ArrayList<SectionBuilder> colLeaves = getColSection().getLeaves(true);
            for (SectionBuilder rowLeave : rowLeaves)
            {
                int row = rowLeave.getDestinationOffset();
                for (SectionBuilder colLeave : colLeaves)
                {
                    int col = colLeave.getDestinationOffset();
                    SheetImpl sheet = getMatrixSheet().getSheet();
                    Cell cell = sheet.getCell(row, col);
                    if (cell == null)
                    {
                        cell = sheet.newCell(row, col, false, true, false);
                    }
                    list.add(cell);
                }
            }
            return list;
        }

        private Cell getCurrentCell()
        {
            // Only valid when both sections are leaves. Callers check this before calling.
            assert getRowSection().isLeaf() && getColSection().isLeaf() : "assertion: not currently at leaf level";

            SheetImpl sheet = getMatrixSheet().getSheet();
            int row = getRowSection().getDestinationOffset();
            int col = getColSection().getDestinationOffset();
            Cell cell = sheet.getCell(row, col);
            if (cell == null)
            {
                cell = sheet.newCell(row, col, false, true, false);
            }
            return cell;
        }

        /**
         * The value format is merged into each target cell's own current format, so cells with
         * different existing formats keep their other settings.
         */
        @Override
        void setValueFormat(CharBuffer value) throws MatrixException
        {
            if (getRowSection().isLeaf() && getColSection().isLeaf())
            {
                setValueFormat(getCurrentCell(), value);
            }
            else
            {
                ArrayList<Cell> cells = getCurrentCells();
                for (Cell cell : cells)
                {
                    setValueFormat(cell, value);
                }
            }
        }

        /**
         * The format builder merges the cell's current format with the value format, using the
         * book group's current locale. A null result means the format text was rejected, and it is
         * reported with that text.
         */
        private void setValueFormat(Cell cell, CharBuffer value) throws MatrixException
        {
            Format fx = cell.getFormat(); // Current format

            // Merge information from the cell to original information from the macro
            BasicLocaleInfo li = getBook().getGroup().getBasicLocaleInfo();
            String valueFormat = value.toString();
            Format formatMerge = getMatrixGroup().getFormatBuilder().getFormatForValueFormat(fx, valueFormat, li);
            if (formatMerge == null)
            {
                throw new MatrixException(1073742021, value.toString());
            }

            // Apply the format to the cell
            cell.setFormat(formatMerge);
        }

        /**
         * Leaf cells get one update; otherwise every cell under the crossing gets the same lock
         * setting.
         */
        @Override
        void lockCells(boolean value)
        {
            if (getRowSection().isLeaf() && getColSection().isLeaf())
            {
                lockCell(getCurrentCell(), value);
            }
            else
            {
                ArrayList<Cell> cells = getCurrentCells();
                for (Cell cell : cells)
                {
                    lockCell(cell, value);
                }
            }
        }

        private void lockCell(Cell cell, boolean value)
        {
            Format fx = cell.getFormat(); // Current format

            // The lock state is applied as a new format derived from the cell's current one, so
            // other format settings are kept.
            Format newFormat = getMatrixGroup().getFormatBuilder().getFormatForLockedCell(fx, value);

            // Apply the format to the cell
            cell.setFormat(newFormat);
        }

        /**
         * Targets cells the same way as lockCells. Each cell's fill changes through a format
         * derived from its own format.
         */
        @Override
        void setFillColor(ColorImpl colorImpl) throws MatrixException
        {
            if (getRowSection().isLeaf() && getColSection().isLeaf())
            {
                setFillColor(getCurrentCell(), colorImpl);
            }
            else
            {
                ArrayList<Cell> cells = getCurrentCells();
                for (Cell cell : cells)
                {
                    setFillColor(cell, colorImpl);
                }
            }
        }

        @Override
        void setFontColor(ColorImpl colorImpl) throws MatrixException
        {
            if (getRowSection().isLeaf() && getColSection().isLeaf())
            {
                setFontColor(getCurrentCell(), colorImpl);
            }
            else
            {
                ArrayList<Cell> cells = getCurrentCells();
                for (Cell cell : cells)
                {
                    setFontColor(cell, colorImpl);
                }
            }
        }

        private void setFillColor(Cell cell, ColorImpl colorImpl)
        {
            Format fx = cell.getFormat(); // Current format

            Format newFormat = getMatrixGroup().getFormatBuilder().getFormatForFillColor(fx, colorImpl);

            // Apply the format to the cell
            cell.setFormat(newFormat);
        }

        private void setFontColor(Cell cell, ColorImpl colorImpl)
        {
            Format fx = cell.getFormat(); // Current format

            Format newFormat = getMatrixGroup().getFormatBuilder().getFormatForFontColor(fx, colorImpl);

            // Apply the format to the cell
            cell.setFormat(newFormat);
        }

        /**
         * Returns a two-element list with the row number first and the column number second.
         * Example: row group 2 and column group 1 give [2, 1].
         */
        @Override
        Value getGroupNum()
        {
            ValueList groupNums = new ValueList();
            groupNums.add(Number.create(getRowSection().getGroupNum()));
            groupNums.add(Number.create(getColSection().getGroupNum()));
            return groupNums;
        }

        /**
         * Same layout as getGroupNum: the row group value first, the column group value second.
         */
        @Override
        Value getGroupVal()
        {
            ValueList groupVals = new ValueList();
            groupVals.add(getRowSection().getGroupVal());
            groupVals.add(getColSection().getGroupVal());
            return groupVals;
        }

        /**
         * A double needs both sections to be single, so list mode throws here just as it does in
         * the section context.
         */
        @Override
        double evaluateDouble(Token token) throws MatrixException
        {
            if (m_rowSection != null && m_colSection != null)
            {
                return token.evaluateDouble(this);
            }
            throw new MatrixException(1073742082);
        }

        @Override
        CharBuffer evaluateCharBuffer(Token token) throws MatrixException
        {
            if (m_rowSection != null && m_colSection != null)
            {
                return token.evaluateCharBuffer(this);
            }
            else
            {
                Value listVal = evaluate(token);
                assert listVal.isValueList() : "assertion: expecting a list";
                return ((ValueList) listVal).evaluateCharBuffer(this);
            }
        }

        /**
         * When both axes are single the token is evaluated directly. Otherwise the row list is
         * checked before the column list, and the token is evaluated once per section in it.
         */
        @Override
        Value evaluate(Token token) throws MatrixException
        {
            if (m_rowSection != null && m_colSection != null)
            {
                return token.evaluate(this);
            }
            else if (m_rowSection == null && m_rowSectionList != null)
            {
                // Example: a row list of three sections gives a three-element list, each element
                // evaluated with one of the sections as the current row.
                ValueList results = new ValueList(m_rowSectionList.size());
                try
                {
                    // The flag is cleared only while the list is iterated and set back to true
                    // after the loop, even when an evaluation throws.
                    setSkipWriteFunctionWrite(false);
                    for (SectionBuilder rowSection : m_rowSectionList)
                    {
                        m_rowSection = rowSection;
                        results.add(token.evaluate(this));
                    }
                }
                finally
                {
                    setSkipWriteFunctionWrite(true);
                    // The single row section goes back to null in finally, so the context stays in
                    // row-list mode after an evaluation that throws.
                    m_rowSection = null;
                }
                return results;
            }
            else if (m_colSection == null && m_colSectionList != null)
            {
                ValueList results = new ValueList(m_colSectionList.size());
                try
                {
                    setSkipWriteFunctionWrite(false);
                    for (SectionBuilder colSection : m_colSectionList)
                    {
                        m_colSection = colSection;
                        results.add(token.evaluate(this));
                    }
                }
                finally
                {
                    setSkipWriteFunctionWrite(true);
                    // Like the row case, this restores the column list mode and the invoker-wide
                    // write flag even when an evaluation fails.
                    m_colSection = null;
                }
                return results;
            }
            else
            {
                // Reached only when an axis has neither a section nor a list, which the
                // constructor's assertions rule out.
                assert false : "assertion: expecting list of sections in context";
                return Empty.EMPTY;
            }
        }
    } // CellContext

    /**
     * Evaluates expressions against one row supplied by the caller through setRow, rather than
     * against a facet.
     */
    public class RowContext extends Context
    {
        protected RowContext()
        {
        }

        @Override
        short getContext()
        {
            return ROW_CTX;
        }

        /**
         * Created on the first field lookup and reused for later lookups in this context.
         */
        private NameSpace m_nameFactory;

        /**
         * Looks the field up in the metadata of the current row, ignoring case if the exact lookup fails.
         */
        @Override
        ResultSet.Field getFieldData(Name fullName) throws MatrixException
        {
            // Looks the field up in the row's own metadata instead of a facet's result set.
            String simpleName = fullName.getLastKnownName();
            QueryMetaData meta = getRow().getMetaData();
            int index = meta.findFieldName(simpleName);
            // If the case sensitive lookup fails, then the case insensitive approach is needed
            if (index < 0)
            {
                // The first field whose name matches while ignoring case is used, and its real
                // spelling replaces the requested name. Example: "amount" finds a field named
                // "Amount".
                int count = meta.getFieldCount();
                for (int i = 0; i < count; ++i)
                {
                    if (meta.getFieldName(i).equalsIgnoreCase(simpleName))
                    {
                        index = i;
                        simpleName = meta.getFieldName(i);
                        break;
                    }
                }
            }

            // A name that matches no field, whatever its case, throws with that name.
            if (index < 0)
            {
                throw new MatrixException(1073742075, simpleName);
            }

            // Now, let's go ahead and create a variable for it.
            if (m_nameFactory == null)
            {
                m_nameFactory = new NameSpace(getGroup());
            }
            // Each lookup creates a new binding name and a new Field, even for a name already
            // looked up.
            NameSpace.Name bindingName = m_nameFactory.createFreeName(simpleName);
            ResultSet.Field field = new ResultSet.Field(bindingName, index);
            // The field's metadata comes from converting the column's query type, so getFirstValue
            // can build a typed value.
            field.setMetaData(ResultSet.convertFieldType(meta.getFieldType(index)));
            return field;
        }

        /**
         * This is passed in the database field definition in the base context. It is overridden in context designations
         * with augmented data.
         * 
         * @param field defines a data source column for returning both the data and the meta data
         */
        @Override
        Value getFirstValue(ResultSet.Field field) throws MatrixException
        {
            // Unlike the base version there is no check for a missing row, so a row must have been
            // set first. Any exception, including a null row, is wrapped in one MatrixException.
            try
            {
                Row row = getRow();
                Value metaData = field.getMetaData();
                FieldValue fieldValue = row.getFieldValue(field.getIndex());
                return ResultSet.getFieldValue(fieldValue, metaData, getGroup());
            }
            catch (Exception e)
            {
                throw new MatrixException(e, 1073742069);
            }
        }

        /**
         * This is the fast version for returning double value from a database column.
         * 
         * @param field defines a data source column for returning both the data and the meta data
         */
        @Override
        double getFirstDouble(ResultSet.Field field) throws MatrixException
        {
            // Applies the same null, date and date-text rules as the base getFirstDouble to the
            // row given by setRow.
            try
            {
                Row row = getRow();
                FieldValue fieldValue = row.getFieldValue(field.getIndex());
                if (fieldValue.isNull())
                {
                    return evaluateDouble(Number.NULL);
                }

                if (fieldValue.isDate())
                {
                    return fieldValue.getExcelDate(getGroup());
                }

                double dVal = fieldValue.getDouble();
                if (Double.isNaN(dVal) && fieldValue.isString())
                {
                    // Possibly we got a date time column field that should be automatically
                    // converted to excel serial date
                    dVal = fieldValue.getExcelDate(getGroup());
                    if (dVal == 0)
                    {
                        // Not actually a date time, so treat it as null.
                        return evaluateDouble(Number.NULL);
                    }
                }
                return dVal;
            }
            catch (Exception e)
            {
                throw new MatrixException(e, 1073742069);
            }
        }

        /**
         * This is the fast version for returning CharBuffer (string) value from a database column.
         * 
         * @param field defines a data source column for returning both the data and the meta data
         */
        @Override
        CharBuffer getFirstCharBuffer(ResultSet.Field field) throws MatrixException
        {
            // Returns the field's raw text; a null field becomes evaluateCharBuffer of Text.NULL.
            try
            {
                Row row = getRow();
                FieldValue fieldValue = row.getFieldValue(field.getIndex());
                if (fieldValue.isNull())
                {
                    return evaluateCharBuffer(Text.NULL);
                }
                return fieldValue.getCharBuffer();
            }
            catch (Exception e)
            {
                throw new MatrixException(e, 1073742069);
            }
        }

        /**
         * Run this method should you require invoking a grant expression on each row.
         * 
         * @param expression grant expression to evaluate.
         * @param row row the expression is evaluated against.
         * @return list of result strings which we will need to evaluate.
         */
        public Collection invokeGrantExpression(Token expression, Row row) throws MatrixException
        {
            // The row is installed with number 0. Because the cached row is not null, getRow
            // returns it without looking up a facet.
            try
            {
                setRow(row, 0);
                return invokeGrantExpression(expression);
            }
            catch (MatrixException e)
            {
                // A failure is wrapped, reported to the matrix group's result-set failure handler,
                // and then thrown again to the caller.
                MatrixException me = new MatrixException(e, 1073742081);
                getMatrixGroup().onResultSetFailure(me);
                throw me;
            }
        }

        /*
         * Evaluates the grant expression and returns its result as a list of strings.
         */
        private Collection invokeGrantExpression(Token expression) throws MatrixException
        {
            // Runs a single expression. A macro is expanded and run as a whole, a comment gives
            // EMPTY, and any other token is evaluated once.
            Value value = Empty.EMPTY;

            // Switch to macro processing if appropriate
            TokenList macroStack = getMacroStack(expression);
            if (macroStack != null)
            {
                value = invoke(macroStack);
            }
            else if (!expression.isComment())
            {
                Value v = evaluate(expression);
                if (!v.isEmpty())
                {
                    value = v;
                }
            }

            // We will turn the value into a list
            ArrayList<String> stringList;
            // A null result gives an empty list, a value list gives one string per element in
            // order, and any other value gives a one-element list. Example: a list of "A" and "B"
            // gives ["A", "B"].
            if (value.isNull())
            {
                stringList = new ArrayList<>(0);
            }
            else if (value.isValueList())
            {
                ValueList valueList = (ValueList) value;
                stringList = new ArrayList<>(valueList.size());
                for (int i = 0; i < valueList.size(); i++)
                {
                    CharBuffer strVal = evaluateCharBuffer(valueList.get(i));
                    stringList.add(strVal.toString());
                }
            }
            else
            {
                stringList = new ArrayList<>(1);
                CharBuffer strVal = evaluateCharBuffer(value);
                stringList.add(strVal.toString());
            }

            return stringList;
        }

        /**
         * Evaluates the row expression against a single row. We will only return a single value corresponding to the
         * row expression.
         * 
         * @param expression the commands of the row expression.
         * @param row row definition for retrieving expression values.
         * @param rownum The row of data that we are evaluating.
         */
        public Value invokeRowExpression(Commands expression, Row row, int rownum) throws MatrixException
        {
            // The row is installed before anything is evaluated, so a field reference inside the
            // expression reads this row.
            setRow(row, rownum);
            Value value = Empty.EMPTY;

            TokenList tokens = expression.getCommandList();
            if (tokens.size() == 0)
            {
                return value;
            }
            // Only the first command is used; any later commands in the list are ignored. A macro
            // in first place is expanded and run fully.
            Token token = tokens.get(0);

            // Only the first expression is evaluated.
            TokenList macroStack = getMacroStack(token);
            if (macroStack != null)
            {
                value = invoke(macroStack);
            }
            // Don't bother evaluating comments
            else if (!token.isComment())
            {
                Value v = evaluate(token);
                // An empty value will always be ignored regardless of the last state. Otherwise, it will be chosen as
                // the output of the context.
                if (!v.isEmpty())
                {
                    value = v;
                }
            }

            // A list result is flattened into a single text value, so callers always receive a
            // single value.
            if (value.isValueList())
            {
                CharBuffer strVal = evaluateCharBuffer(value);
                value = Text.create(strVal);
            }
            return value;
        }

        @Override
        double evaluateDouble(Token token) throws MatrixException
        {
            return token.evaluateDouble(this);
        }

        @Override
        CharBuffer evaluateCharBuffer(Token token) throws MatrixException
        {
            return token.evaluateCharBuffer(this);
        }

        @Override
        Value evaluate(Token token) throws MatrixException
        {
            return token.evaluate(this);
        }
    }

    /**
     * Context for callbacks. Field access and evaluation are not available in it.
     */
    public class CallbackContext extends Context
    {
        protected CallbackContext()
        {
        }

        /**
         * Every field accessor and every evaluate method below throws the same exception, so no
         * token can be evaluated in this context.
         */
        @Override
        short getContext()
        {
            return CALLBACK_CTX;
        }

        @Override
        ResultSet.Field getFieldData(Name fullName) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }

        @Override
        Value getFirstValue(ResultSet.Field field) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }

        @Override
        double getFirstDouble(ResultSet.Field field) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }

        @Override
        CharBuffer getFirstCharBuffer(ResultSet.Field field) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }

        @Override
        double evaluateDouble(Token token) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }

        @Override
        CharBuffer evaluateCharBuffer(Token token) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }

        @Override
        Value evaluate(Token token) throws MatrixException
        {
            throw new MatrixException(1073742083);
        }
    }

    /**
     * Only the collected regions are dropped. Queued entries, chart sources and the pattern caches
     * stay.
     */
    void clear()
    {
        m_regions.clear();
    }

    /**
     * The defined name has to exist in the book before the region is recorded. A missing name is
     * created at once with a placeholder range, which createDefinedNames overwrites later.
     */
    void addDefinedName(String name, String sheetName, int row, int col) throws MatrixException
    {
        // Make sure a defined name of this name exists in the book.
        try
        {
            // An F1Exception from the lookup is taken to mean the name is missing, and it triggers
            // the creation below.
            getBook().getDefinedName(name, row, col);
        }
        catch (F1Exception e)
        {
            try
            {
                getBook().setDefinedName(name, "$A$1", row, col);
            }
            catch (F1Exception e2)
            {
                throw new MatrixException(e2, 1073742079, name);
            }
        }

        // Build up the named region as a consolidation of the ranges on the different sheets.
        Region region = m_regions.get(name);
        // Regions are created on first use per name, so several calls with the same name build one
        // region that spans several sheets.
        if (region == null)
        {
            region = new Region(getBook());
            m_regions.put(name, region);
        }
        // Negative indexes are stored as -99
        if (row < 0)
        {
            // Any negative row or column is stored as -99, so -1 and -5 are recorded alike.
            row = -99;
        }
        // The same rule applies to columns, and row and column are clamped independently, so a row
        // of 3 with a column of -2 is stored as 3 and -99.
        if (col < 0)
        {
            col = -99;
        }
        // Each call adds the sheet and cell to the name's region, which turns them into text for
        // createDefinedNames.
        region.add(sheetName, row, col);
    }

    /**
     * Set each collected region as a defined name of the book.
     */
    void createDefinedNames() throws MatrixException
    {
        // Each region is written as the name's range at row 0 and column 0. The first failure
        // stops the loop, and the remaining names are left with their placeholder ranges.
        for (String name : m_regions.keySet())
        {
            Region region = m_regions.get(name);
            String range = region.toString();

            // Now build the defined name
            try
            {
                getBook().setDefinedName(name, range, 0, 0);
            }
            catch (F1Exception e)
            {
                throw new MatrixException(e, 1073742079, name);
            }
        }
    }

    /**
     * Only builds the record; addChartInfo is what queues it.
     */
    ChartInfo makeChartInfo(String sheetNameOrBlank, String chartNameOrBlank, String range, boolean seriesInRow)
    {
        return new ChartInfo(sheetNameOrBlank, chartNameOrBlank, range, seriesInRow);
    }

    void addChartInfo(String sheetNameOrBlank, String chartNameOrBlank, String range, boolean seriesInRow)
    {
        ChartInfo info = makeChartInfo(sheetNameOrBlank, chartNameOrBlank, range, seriesInRow);
        m_chartInfos.add(info);
    }

    /**
     * Writes the queued entries in insertion order. The first failure stops the loop, and the
     * entries already written stay written.
     */
    void updateEntries() throws F1Exception
    {
        Iterator<EntryInfo> iterator = m_entryInfos.iterator();
        while (iterator.hasNext())
        {
            EntryInfo e = iterator.next();
            e.apply();
        }
    }

    /**
     * Applies the queued chart sources in insertion order, stopping at the first failure.
     */
    void updateCharts() throws F1Exception
    {
        Iterator<ChartInfo> iterator = m_chartInfos.iterator();
        while (iterator.hasNext())
        {
            ChartInfo chartInfo = iterator.next();
            chartInfo.apply();
        }
    }

    /**
     * One queued cell entry, kept by sheet name so that it can be written once evaluation is
     * finished.
     */
    private class EntryInfo
    {
        private final String m_sheet;

        private final int m_row;

        private final int m_column;

        private final String m_entry;

        protected EntryInfo(String sheet, int row, int column, String entry)
        {
            m_sheet = sheet;
            m_row = row;
            m_column = column;
            m_entry = entry;
        }

        private void apply() throws MatrixException
        {
            // The sheet is found by name at apply time, so a sheet that is missing by then throws
            // with that name.
            int num = MatrixGroupImpl.findSheet(getBook(), m_sheet);
            if (num < 0)
            {
                throw new MatrixException(1073742070, m_sheet);
            }

            try
            {
                getBook().getSheet(num).setEntry(m_row, m_column, m_entry);
            }
            catch (F1Exception e)
            {
                throw new MatrixException(e, 1073742073);
            }

        }
    }

    /**
     * One queued chart source. A null chart name means the sheet itself is a chart sheet, whose
     * first shape is the chart.
     */
    class ChartInfo
    {
        private final String m_sheet;

        private final String m_chart;

        private final String m_source;

        private final boolean m_seriesInRow;

        ChartInfo(String sheet, String chart, String source, boolean seriesInRow)
        {
            m_sheet = sheet;
            m_chart = chart;
            m_source = source;
            m_seriesInRow = seriesInRow;
        }

        String getChart()
        {
            return m_chart;
        }

        String getSource()
        {
            return m_source;
        }

        boolean wantSeriesInRow()
        {
            return m_seriesInRow;
        }

        private void apply() throws MatrixException
        {
            FcChart chart;
            int num = MatrixGroupImpl.findSheet(getBook(), m_sheet);
            if (num < 0)
            {
                throw new MatrixException(1073742070, m_sheet);
            }
            Drawing drawing = getBook().getSheet(num).getDrawing();
            // Without a chart name the target sheet must be a chart sheet; otherwise an error
            // naming the sheet is thrown.
            if (m_chart == null)
            {
                if (!getBook().getSheet(num).isChartSheet())
                {
                    throw new MatrixException(1073742080, m_sheet);
                }

                chart = (FcChart) drawing.getShape(0);
            }
            else
            {
                try
                {
                    // A named chart is found among the sheet's drawing shapes. A failed lookup is
                    // reported with the chart name.
                    chart = (FcChart) drawing.findShape(m_chart);
                }
                catch (F1Exception e)
                {
                    throw new MatrixException(1073742071, m_chart);
                }
            }

            setChartSource(chart, m_source, m_seriesInRow);
        }

        /**
         * Tries the source as given. On failure, a source whose sheet part is not quoted is
         * retried once with that part wrapped in single quotes.
         */
        private void setChartSource(FcChart chart, String source, boolean seriesInRow) throws MatrixException
        {
            try
            {
                chart.setLinkRangeLocal(source, seriesInRow);
            }
            catch (F1Exception e)
            {
                /*
                 * This can occur if the sheet name has special characters. Retry once with the sheet name part of the
                 * source quoted.
                 */
                if (!source.contains("!") || source.startsWith("'"))
                {
                    // Nothing more is tried when the source has no sheet part or is already
                    // quoted. The error names the chart, or the sheet when there is no chart name.
                    throw new MatrixException(1073742072, m_chart == null ? m_sheet
                            : m_chart);
                }
                String[] tokens = m_source.split("!");
                assert tokens.length == 2 : "assertion: can't apply improper defined name to chart";
                // Example: "Sales Q1!A1:C4" becomes "'Sales Q1'!A1:C4". The retried source starts
                // with a quote, so a second failure throws instead of retrying again.
                String fixedSource = "'" + tokens[0] + "'!" + tokens[1];
                setChartSource(chart, fixedSource, seriesInRow);
            }
        }
    }
}
