/*
 * Defines a named field whose value is computed for each row from an expression, which the matrix
 * engine of the owning query's book parses and evaluates. The constructor builds a MatrixParser
 * for that book and parses the text into an Expression holding the compiled commands. evaluate
 * passes each row to the parser, which counts rows since the last resetRowCounter. The inner API
 * class exposes the field through CalculatedField and takes the query group's lock around each
 * call. Its setExpression also clears and re-prepares the query's data cache.
 */
package com.f1j.data.query;

import com.obvivio.util.Debug;
import com.f1j.ss.BookImpl;
import com.f1j.ss.matrix.Commands;
import com.f1j.ss.matrix.Invoker;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.MatrixGroupImpl;
import com.f1j.ss.matrix.Token;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Group;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.Obj;
import com.f1j.util.SharedObj;

/**
 * A calculated field:  a name/expression pair which enables applications
 * to create fields in the QueryDataSource which are calculated from
 * other fields and grouped.
 */
public class CalculatedFieldImpl extends SharedObj
{

    /**
     * Created by getLogger on first use.
     */
    public static Logger s_logger;

    public static Logger getLogger(){
        if(s_logger==null) s_logger = new Logger();
        return s_logger;
    }

    /* ----------------------------------------------------------------------
       Member variables
       ---------------------------------------------------------------------- */
    private final String m_name;        //The name of the calculated field
    private final Parser m_parser;
    private final Expression m_expression;
    private final DataQueryImpl m_query;

    /* ----------------------------------------------------------------------
       Private expression class, parsed and evaluated using the matrix engine,
       created based on component.
       ---------------------------------------------------------------------- */
    class Expression extends Obj
    {
        /**
         * Parsed commands; this class treats them as opaque, and only the Parser interprets them.
         */
        private Object m_commands;
        
        /**
         * A parse failure is thrown, so no field is built without commands.
         */
        private Expression(String expn, BasicLocaleInfo bli)
            throws F1Exception
        {
            parse(expn, bli);
        }
        
        protected Expression(Expression src, CopyInfo info) {super(src, info); }

        public Mutable newInstance(CopyInfo info)
        {
            return new Expression(this, info);
        }
        /**
         * Commands are cloned through the parser rather than shared with the source.
         */
        public void copy(Const srcConst,  CopyInfo info)
        {
            Expression src = (Expression) srcConst;
            m_commands = getParser().cloneCommands(src.m_commands, info);
            super.copy(srcConst, info);
        }

        /**
         * If parsing throws, m_commands keeps its previous value, so a failed re-parse leaves the
         * old expression in effect.
         */
        protected void parse(String expn, BasicLocaleInfo bli)
            throws F1Exception
        {
            m_commands = getParser().parse(expn, m_query.getShareableName(), bli);
        }
        
        protected String unparse(BasicLocaleInfo bli)
        {
            return getParser().unparse(m_commands, bli);
        }
        
        protected Object evaluate(Row row)
            throws F1Exception
        {
            return getParser().evaluate(m_commands, row);
        }
        
        public void resetRowCounter()
        {
            getParser().resetRowCounter();
        }
    }

    /* ----------------------------------------------------------------------
       Calculated field construction;  gets parser & Bookimpl from the query
       its part of.
       ---------------------------------------------------------------------- */
    private static Parser createParser(BookImpl book) { return new MatrixParser(book); }
    
    /**
     * m_query is assigned first because Expression.parse reads it.
     */
    CalculatedFieldImpl(DataQueryImpl query, String name, String expn, BasicLocaleInfo bli)
        throws F1Exception
    {
        m_query = query;
        m_name = name;
        m_parser = createParser(query.getBook());
        m_expression = new Expression(expn, bli);
    }
    
    /**
     * The query is mapped through CopyInfo before the parser is built, because getBook reads the
     * copied m_query. The new Expression gets its commands when sharedCopy clones them through
     * Expression.copy.
     */
    protected CalculatedFieldImpl(CalculatedFieldImpl src, CopyInfo info) 
    {
        super(src, info); 
        m_query = com.f1j.util.Helpers.getDstCopy(src.m_query, info);
        m_name = src.m_name;
        m_parser = createParser(getBook());
        m_expression = new Expression(src.m_expression, info);

    }

    public Mutable sharedNewInstance(CopyInfo info)
    {
        return new CalculatedFieldImpl(this, info);
    }
    /**
     * Copies the commands into the existing Expression object instead of replacing it, because
     * m_expression is final.
     */
    public void sharedCopy(Const srcConst,  CopyInfo info)
    {
        Expression src = ((CalculatedFieldImpl) srcConst).m_expression;
        m_expression.copy(src, info);
        super.sharedCopy(srcConst, info);
    }

    

    /* ----------------------------------------------------------------------
       Access functions
       ---------------------------------------------------------------------- */
    public String getName() { return m_name;}
    private BookImpl getBook() {return m_query.getBook();}
    public Group getGroup(){ return m_query.getGroup();}
    private Parser getParser(){ return m_parser;}

    /* ----------------------------------------------------------------------
       Identifier functions.
       ---------------------------------------------------------------------- */
    public DataQueryImpl getQuery(){ return m_query;}
    
    /* ----------------------------------------------------------------------
       Parser functions are private to this class.
       ---------------------------------------------------------------------- */
    private interface Parser
    {
        Object parse(String expn, NameSpace.Name queryqualified, BasicLocaleInfo bli)
                throws F1Exception;
        String unparse(Object commands, BasicLocaleInfo bli);                
        Token.Value evaluate(Object commands, Row row)
                throws F1Exception;
        Object cloneCommands(Object commands, CopyInfo info);
        void resetRowCounter();
    }

    private static class MatrixParser implements Parser
    {
        private final BookImpl m_book;
        
        MatrixParser(BookImpl book){ m_book = book;}
        private BookImpl getBook() { return m_book; }
        private MatrixGroupImpl getMatrixGroup() { return getBook().getMatrixGroupImpl(); }

        public Object parse(String expn, NameSpace.Name queryqualified, BasicLocaleInfo bli)
                throws F1Exception
        {
            try { return getMatrixGroup().parseCalculatedFieldCommands(queryqualified, expn, bli); }
            catch (MatrixException e)   {   throw new F1Exception(e); }
        }

        public String unparse(Object commands, BasicLocaleInfo bli)
        {
            return ((Commands) commands).unparse(bli);
        }

        /**
         * Row evaluator fetched from the book's invoker on the first evaluate call and kept
         * afterwards.
         */
        private Invoker.RowContext m_rowContext;
        /**
         * Rows evaluated since the last resetRowCounter. Each field creates its own MatrixParser,
         * so each field keeps its own count.
         */
        private int m_rowCount;
        /**
         * The count is pre-incremented, so after a reset the first row is passed as 1, then 2, 3
         * and so on. Matrix errors are rethrown as F1Exception.
         */
        public Token.Value evaluate(Object commands, Row row)
                throws F1Exception
        {
            if(m_rowContext == null)
                m_rowContext = getBook().getMatrixGroupImpl().getInvoker().getRowEvaluator();
            Commands cmds = (Commands) commands;

            try{ return m_rowContext.invokeRowExpression(cmds, row, ++m_rowCount);}
            catch (MatrixException e)   { throw new F1Exception(e); }

        }

        public Object cloneCommands(Object commands, CopyInfo info)
        {
            return com.f1j.util.Helpers.clone((Commands) commands, info);
        }

        public void resetRowCounter()
        {
            m_rowCount = 0;
        }

    }
    
    /* ----------------------------------------------------------------------
       Evaluation function.
       ---------------------------------------------------------------------- */
    protected Object evaluate(Row row)
        throws F1Exception
    {
        // Returns the matrix engine's Token.Value as a plain Object.
        return m_expression.evaluate(row);
    }


    /* ----------------------------------------------------------------------
       Expression functions.
       ---------------------------------------------------------------------- */
    public String getExpression(BasicLocaleInfo bli)
    {
        return m_expression.unparse(bli);
     }
    /**
     * Replaces the parsed expression, and a parse error keeps the old one. Unlike
     * API.setExpression, it does not touch the query's cache.
     */
    public void init(String expn, BasicLocaleInfo bli)
            throws F1Exception
    {
        m_expression.parse(expn, bli);
    }
    
    /* ----------------------------------------------------------------------
       Prepare-related functions.
       ---------------------------------------------------------------------- */
    protected void resetRowCounter()
    {
        m_expression.resetRowCounter();
    }
    
    
    /* ----------------------------------------------------------------------
       API Implementation
       ---------------------------------------------------------------------- */
    private transient API m_api;
    /**
     * The wrapper is created once per field and is not serialized; fromAPI maps it back to this
     * object.
     */
    public CalculatedField getAPI()
    {
        if(m_api == null) m_api = new API();
        return m_api;
    }
    /**
     * Works only for wrappers made by getAPI; any other CalculatedField fails the cast with
     * ClassCastException.
     */
    public static CalculatedFieldImpl fromAPI(CalculatedField api)
    {
        return ((API) api).getCalculatedFieldImpl();
    }

    /**
     * Every method takes the query group's lock and releases it in a finally block, so the lock is
     * released even when the call throws.
     */
    protected class API implements CalculatedField
    {
        private CalculatedFieldImpl getCalculatedFieldImpl()
        {
            return CalculatedFieldImpl.this;
        }

        public final void getLock() { getGroup().getLock(); }
        public final void releaseLock() {getGroup().releaseLock();}
        public String getName()
        {
            getLock();
            try
            {
                return getCalculatedFieldImpl().getName();
            }
            finally { releaseLock();}
        }

        public DataQuery getQuery()
        {
            getLock();
            try { return m_query; }
            finally { releaseLock(); }
         }

        /**
         * The text is rebuilt from the parsed commands using the group's locale info.
         */
        public String getExpression()
        {
            getLock();
            try { return m_expression.unparse(getGroup().getBasicLocaleInfo()); }
            finally { releaseLock(); }
         }

        /**
         * The order of steps matters. The expression is re-parsed first, so a parse error throws
         * before the query is touched; only then is the query marked modified and its cache
         * cleared and rebuilt. A failure while rebuilding is only logged, so the call still
         * returns normally with the new expression in place.
         */
        public void setExpression( String expn )
                            throws F1Exception
         {
            getLock();
            try 
            {
                init(expn, getGroup().getBasicLocaleInfo());
                m_query.setModifiedAndClearCache(false);
                try { m_query.prepareDataSetCache(); }
                catch (Exception e)
                {
                    Debug.logException(e); //Probably should do something a bit more meaningful...
                }
            }
            finally { releaseLock(); }
           
        }
    }

}
