package com.f1j.ss.matrix;

import com.f1j.data.DataSet;
import com.f1j.data.query.ESortType;
import com.f1j.util.F1Enum;
import com.f1j.util.F1Exception;

import java.util.HashMap;

/**
 * The instance of this class is created during when a Matrix Grouping Operation is being
 * performed to generate the GroupPattern based on the users selection.
 * This instance will expose the properties of this object as method calls returning Strings. 
 * <p>
 *
 */
public interface MatrixCommandBuilder {
    
    /**
     * Marker for the elements passed to createSelect. The builder writes ParenthesisType and
     * OperatorType entries directly and casts every other element to ConditionModel, so nothing
     * else may implement this.
     */
    interface SelectCommandObject {}
   
    /**
     * When used this indicates that when creating a command, the DataSet should be prepended 
     * even if the DataSet is the default DataSet.
     */
    static final boolean ALWAYS_PREPEND_DATASET = true;
    
    /**
     * When used this indicates that when creating a command, the DataSet should only be prepended 
     * if it is not the default DataSet.
     */
    static final boolean DONT_PREPEND_DATASET_IF_DEFAULT = false;
    
    /**
     * Class for defining the available Matrix Command Types.
     * <p/>
     */
    public static class Command {
        /**
         * Instances are compared by identity and used as map keys by the builder. The private
         * constructor keeps the set closed to the constants below.
         */
        private Command() {
            // no-op
        }

        /**
         * Each constant gets its localized name when a builder is constructed. A constant with no
         * entry there makes getName return null, and the commands built from it contain the text
         * "null".
         */
        public static final Command CELLS = new Command();
        public static final Command DETAIL = new Command();
        public static final Command GROUP = new Command();
        public static final Command SHEET = new Command();
        public static final Command ROWNUM = new Command();
        public static final Command FORMULA = new Command();

        public static final Command AVERAGE = new Command();
        public static final Command COUNT = new Command();
        public static final Command COUNTA = new Command();
        public static final Command MAX = new Command();
        public static final Command MIN = new Command();
        public static final Command PRODUCT = new Command();
        public static final Command STDEV = new Command();
        public static final Command STDEVP = new Command();
        public static final Command SUM = new Command();
        public static final Command VAR = new Command();
        public static final Command VARP = new Command();

        public static final Command WRITE = new Command();
    }
    
    /**
     * Class for defining the available Field Modifier types.
     * <p/>
     */
    public static class FieldModifier {
        /**
         * This must stay above the constants. Static initialisers run in textual order, so if the
         * map came after them, each constructor call would find it still null and fail.
         */
        private static HashMap m_map = new HashMap();

        private FieldModifier(int id) {
            m_map.put(new Integer(id), this);
            m_id = id;
        }

        int getID() {
            return m_id;
        }

        /**
         * Returns null for an id with no constant, e.g. 12. Integer keys compare by value, so a
         * freshly boxed id finds the stored entry.
         */
        static FieldModifier getFieldModifier(int id) {
            return (FieldModifier) m_map.get(new Integer(id));
        }

        /**
         * Ids are 0 to 11. A repeated id would overwrite the earlier registry entry, so lookups
         * would return the later constant.
         */
        public static final FieldModifier UNMODIFIED = new FieldModifier(0);
        public static final FieldModifier TRIM = new FieldModifier(1);
        public static final FieldModifier UPPER = new FieldModifier(2);
        public static final FieldModifier LOWER = new FieldModifier(3);
        public static final FieldModifier QUARTER = new FieldModifier(4);
        public static final FieldModifier YEAR = new FieldModifier(5);
        public static final FieldModifier MONTH = new FieldModifier(6);
        public static final FieldModifier DAY = new FieldModifier(7);
        public static final FieldModifier HOUR = new FieldModifier(8);
        public static final FieldModifier MINUTE = new FieldModifier(9);
        public static final FieldModifier SECOND = new FieldModifier(10);
        public static final FieldModifier ISNULL = new FieldModifier(11);

        private final int m_id;
    }
    
    /**
     * Class for defining the available Operator types.
     * <p/>
     */
    public static class OperatorType implements SelectCommandObject {
        /**
         * The constants are shared singletons, so display text set on one is seen by every holder.
         */
        private OperatorType() {
            // no-op
        }
        /**
         * Sets the text returned by toString.
         * @param pv String
         */
        public void setDisplayString(String pv) {
            // This changes the text for every user of this shared constant. The builder does not
            // use it; it takes operator names from its own localized map.
            m_displayString = pv;
        }

        /**
         * Returns the text set by setDisplayString.
         * @return String
         */
        public String toString() {
            // Null until setDisplayString has been called.
            return m_displayString;
        }

        private String m_displayString;

        public static final OperatorType AND = new OperatorType();
        public static final OperatorType OR = new OperatorType();
        public static final OperatorType NOT = new OperatorType();
    }
    
    /**
     * Class for defining the types of Operations.
     * <p/>
     */
    public static class Operation extends F1Enum {
        /**
         * Must stay above the constants for the same reason as in FieldModifier: the registry has
         * to exist before the first constructor call.
         */
        private static HashMap m_map = new HashMap();

        private Operation(int id) {
            m_map.put(new Integer(id), this);
            m_id = id;
        }

        int getID() {
            return m_id;
        }

        /**
         * Returns null for any id outside 0 to 6.
         */
        static Operation getOperation(int id) {
            return (Operation) m_map.get(new Integer(id));
        }

        public static final Operation EQUALS = new Operation(0);
        public static final Operation GREATER = new Operation(1);
        public static final Operation GREATER_OR_EQUALS = new Operation(2);
        public static final Operation IN = new Operation(3);
        public static final Operation LESS = new Operation(4);
        public static final Operation LESS_OR_EQUALS = new Operation(5);
        public static final Operation NOT_EQUAL = new Operation(6);

        private final int m_id;
    }
    
    /**
     * Class for defining Parenthesis types.
     * <p/>
     */
    public static class ParenthesisType implements SelectCommandObject {
        /**
         * The builder writes OPEN as '(' and CLOSE as ')'. NONE writes nothing.
         */
        private ParenthesisType() {
            // no-op
        }

        public static final ParenthesisType OPEN = new ParenthesisType();
        public static final ParenthesisType CLOSE = new ParenthesisType();
        public static final ParenthesisType NONE = new ParenthesisType();
    }
    
    /**
     * Class for defining Sort directions.
     * <p/>
     */
    public static class Sort {
        private Sort() {
            // no-op
        }

        public static final Sort ASCENDING = new Sort();
        public static final Sort DESCENDING = new Sort();
        public static final Sort UNSORTED = new Sort();
        
        /**
         * This will convert the ESortType to the MatrixCommandBuilder.Sort type.
         * @param sortType ESortType
         * @return MatrixCommandBuilder.Sort
         */
        public static Sort getMatrixSortFromRangeSort(ESortType sortType) {
            // Anything other than Ascending or Descending, including null, becomes UNSORTED.
            Sort sort;
            if (sortType == ESortType.Ascending)
                sort = MatrixCommandBuilder.Sort.ASCENDING;
            else if (sortType == ESortType.Descending)
                sort = MatrixCommandBuilder.Sort.DESCENDING;
            else
                sort = MatrixCommandBuilder.Sort.UNSORTED;

            return sort;
        }
        
        /**
         * This will convert the MatrixCommandBuilder.Sort to the ESortType type.
         * @param sort MatrixCommandBuilder.Sort
         * @return ESortType
         */
        public static ESortType getRangeSortFromMatrixSort(Sort sort) {
            // Anything other than ASCENDING or DESCENDING, including null, becomes None, so
            // UNSORTED and None map to each other.
            ESortType sortType;
            if (sort == MatrixCommandBuilder.Sort.ASCENDING)
                sortType = ESortType.Ascending;
            else if (sort == MatrixCommandBuilder.Sort.DESCENDING)
                sortType = ESortType.Descending;
            else
                sortType = ESortType.None;

            return sortType;
        }
    }
    
    /**
     * Immutable sort entry for createDetailGroup. Entries with a blank field or UNSORTED are
     * skipped there.
     */
    static class SortDef {
        public SortDef(String pField, boolean pIsGroup, Sort pSort) {
            m_field = pField;
            m_isGroup = pIsGroup;
            m_sort = pSort;
        }

        public String getField() {
            return m_field;
        }

        public boolean isGroup() {
            return m_isGroup;
        }

        public Sort getSort() {
            return m_sort;
        }

        private final String m_field;
        private final Sort m_sort;
        private final boolean m_isGroup;
    }
    
    /**
     * Class for defining the types of Subtotals that can be created when inserting a Subtotal formula.
     * <p/>
     */
    public static class Subtotal {
        /**
         * The number is written as the first argument of the spreadsheet SUBTOTAL function, e.g.
         * SUM gives "SUBTOTAL(9,(". It follows that function's codes 1 to 11, where 3 counts
         * non-empty cells.
         */
        private Subtotal(int pSubtotalFunction) {
            m_subtotalFunction = pSubtotalFunction;
        }

        public static final Subtotal AVERAGE = new Subtotal(1);
        public static final Subtotal COUNT = new Subtotal(2);
        public static final Subtotal COUNTNE = new Subtotal(3);
        public static final Subtotal MAX = new Subtotal(4);
        public static final Subtotal MIN = new Subtotal(5);
        public static final Subtotal PRODUCT = new Subtotal(6);
        public static final Subtotal STDEV = new Subtotal(7);
        public static final Subtotal STDEVP = new Subtotal(8);
        public static final Subtotal SUM = new Subtotal(9);
        public static final Subtotal VAR = new Subtotal(10);
        public static final Subtotal VARP = new Subtotal(11);

        public int getSubtotalFunction() {
            return m_subtotalFunction;
        }

        private final int m_subtotalFunction;
    }

    /**
     * Creates a Field tag. Ex. "#[FIELD]".
     * @param field String
     * @return String
     */
    String createField(String field);

    /**
     * Inserts the Function tag structure: "#AggregateFunction" in a specified cell location for a field.  Example: "#sum([column])"
     * @param row int
     * @param col int
     * @param aggFunction Subtotal
     * @param field String
     * @throws F1Exception
     */
    void setAggregate(int row, int col, Subtotal aggFunction, String field) throws F1Exception;

    /**
     * Create the 'sheet(field)' command with an optional prepended DATASET name.
     * @param dataSet DataSet
     * @param prependDataSet boolean
     * @param field String
     * @param fieldMod FieldModifier
     * @return String
     */
    String createSheetCommand(DataSet dataSet, boolean prependDataSet, String field, FieldModifier fieldMod);

    /**
     * Create the 'group(field,sortField)' command with an optional prepended DATASET name.
     * @param dataSet DataSet
     * @param prependDataSet boolean
     * @param field String
     * @param fieldMod FieldModifier
     * @param sortField String
     * @param sort Sort
     * @return String
     */
    String createGroupCommand(DataSet dataSet, boolean prependDataSet, String field, FieldModifier fieldMod, String sortField, Sort sort);

    /**
     * Creates the Subtotal formula. Example: "#formula("SUBTOTAL(9,(" & cells(column) & "))")"
     * @param field String
     * @param aggFunction Subtotal
     * @return String
     */
    String createSubtotal(String field, Subtotal aggFunction);

    /**
     * Creates the Sum formula. Example: "#formula("SUM((" & cells(column) & "))")"
     * @param field String
     * @return String
     */
    String createSum(String field);

    /**
     * Create the 'command(field)' command with an optional prepended DATASET name.
     * @param command Command
     * @param dataSet DataSet
     * @param prependDataSet boolean
     * @param field String
     * @param fieldMod FieldModifier
     * @return String
     */
    String createCommand(Command command, DataSet dataSet, boolean prependDataSet, String field, FieldModifier fieldMod);

    /**
     * Creates the Detail Group string.
     * @param dataSet DataSet
     * @param prependDataSet boolean
     * @param aSortDefs SortDef[]
     * @return String
     */
    String createDetailGroup(DataSet dataSet, boolean prependDataSet, SortDef[] aSortDefs);
    
    /**
     * Creates the conditional string for an Operation String used in the MatrixGrouping form 
     * and conditional formating for each column used in the iterator select command in group pattern. 
     * @param conditionModel ConditionModel
     * @return String
     */
    String createCondition(ConditionModel conditionModel);
    
    /**
     * Return a string that can be used in the Group Pattern for the iterator for returning the selected fields.
     * @param dataSet DataSet
     * @param prependDataSet boolean
     * @param conditionList SelectCommandObject[]
     * @return String
     */
    String createSelect(DataSet dataSet, boolean prependDataSet, SelectCommandObject[] conditionList);

    /**
     * Return the command name for the specified type in the User's language.
     * @param command Command
     * @return String
     */
    String getName(Command command);

}
