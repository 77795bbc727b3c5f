package com.f1j.data;

import com.f1j.data.query.QueryMetaData;
import com.f1j.data.query.Row;
import com.f1j.ss.BookImpl;
import com.f1j.ss.matrix.Invoker;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.Token;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.NameSpace;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A grant expression: a list of matrix script expressions. Evaluated for a row of a data set,
 * each expression gives the security ids that are granted that row. Expressions that read the
 * same fields form one field set, and the grant id of each expression is filled per distinct
 * combination of those fields' values; an expression that reads no field is global.
 */
public class GrantExpressionImpl
{
    /*
     * The internal locale, in which the book stores the expression text.
     */
    private static final int kInternalLocale = 1073741824;

    private final GrantExpressionsImpl m_owner;
    private final NameSpace.Name m_name;
    private final API m_api = new API();

    private String m_source;
    private BasicLocaleInfo m_sourceLocale;
    private Token.TokenList m_tokens;
    private List<FieldSet> m_fieldSets;

    GrantExpressionImpl(GrantExpressionsImpl owner, NameSpace.Name name, String expression, BasicLocaleInfo bli)
    {
        m_owner = owner;
        m_name = name;
        m_source = expression == null ? "" : expression;
        m_sourceLocale = bli;
    }

    public static GrantExpressionImpl fromAPI(GrantExpression api)
    {
        return api == null ? null : ((API) api).getGrantExpressionImpl();
    }

    public GrantExpression getAPI()
    {
        return m_api;
    }

    private BookImpl getBook()
    {
        return m_owner.getBook();
    }

    public String getName()
    {
        return m_name.getName();
    }

    public NameSpace.Name getShareableName()
    {
        return m_name;
    }

    void setName(String name) throws F1Exception
    {
        m_name.rename(name);
    }

    /*
     * Parses the expression text if it hasn't been parsed since it was set.
     */
    void parse() throws MatrixException
    {
        if (m_tokens == null)
        {
            m_tokens = getBook().getMatrixGroupImpl().getParser().parse(m_source, m_sourceLocale);
            m_fieldSets = null;
        }
    }

    void setExpression(String expression, BasicLocaleInfo bli) throws F1Exception
    {
        final String oldSource = m_source;
        final BasicLocaleInfo oldLocale = m_sourceLocale;
        final Token.TokenList oldTokens = m_tokens;
        m_source = expression == null ? "" : expression;
        m_sourceLocale = bli;
        m_tokens = null;
        try
        {
            parse();
        }
        catch (MatrixException e)
        {
            // a bad expression leaves the one before in place
            m_source = oldSource;
            m_sourceLocale = oldLocale;
            m_tokens = oldTokens;
            throw e;
        }
        m_fieldSets = null;
    }

    /**
     * The expression text in the given locale; text that doesn't parse is returned as it was set.
     */
    public String getExpression(BasicLocaleInfo bli)
    {
        try
        {
            parse();
        }
        catch (MatrixException e)
        {
            return m_source;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m_tokens.size(); i++)
        {
            final Token token = m_tokens.get(i);
            if (i > 0)
            {
                // a comment runs to the end of its line
                if (m_tokens.get(i - 1).isComment())
                    sb.append('\n');
                else
                    sb.append(bli.m_ctListSeparator.m_ch).append(' ');
            }
            sb.append(token.unparse(getBook().getGroup(), bli));
        }
        return sb.toString();
    }

    /**
     * The parsed expressions, comments included; none if the text doesn't parse.
     */
    public Iterator getTokens()
    {
        try
        {
            parse();
        }
        catch (MatrixException e)
        {
            return Collections.emptyIterator();
        }
        return m_tokens.iterator();
    }

    /**
     * Identifies this version of the expression: the SHA-1 of its text in the internal locale,
     * so that it is the same after the book is saved and read again.
     */
    public String getChangeId()
    {
        try
        {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                (getName() + '\n' + getExpression(getBook().getGroup().getBasicLocaleInfo(kInternalLocale))).getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer(digest.length * 2);
            for (int i = 0; i < digest.length; i++)
            {
                sb.append(Character.forDigit((digest[i] >> 4) & 0xF, 16));
                sb.append(Character.forDigit(digest[i] & 0xF, 16));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean checkChangeId(String changeId)
    {
        return getChangeId().equals(changeId);
    }

    /**
     * True when one of the values, the results of this expression's expressions for a sheet or
     * section, is a security id of the current user.
     */
    public boolean checkAccess(String[] values)
    {
        final Set userAcl = m_owner.getUserAclCache();
        for (int i = 0; i < values.length; i++)
        {
            if (userAcl.contains(values[i]))
                return true;
        }
        return false;
    }

    /**
     * Checks that every field the expressions read is a field of the data set, with the same case.
     * Without metadata there is nothing to check against.
     */
    public void validate(QueryMetaData metaData) throws F1Exception
    {
        if (metaData == null)
            return;
        for (Iterator fieldSets = getFieldSets(); fieldSets.hasNext();)
        {
            for (Iterator fields = ((FieldSet) fieldSets.next()).getFields(); fields.hasNext();)
            {
                final String field = (String) fields.next();
                if (metaData.findFieldName(field) >= 0)
                    continue;
                for (int i = 0; i < metaData.getFieldCount(); i++)
                {
                    if (metaData.getFieldName(i).equalsIgnoreCase(field))
                        throw new InvalidNameException(InvalidNameException.eFieldInGEHasWrongCase,
                            new String[] {field, getName()});
                }
                throw new InvalidNameException(InvalidNameException.eInvalidFieldInGrantExpression,
                    new String[] {field, getName()});
            }
        }
    }

    /**
     * The field sets, in the order of their first expression.
     */
    public Iterator getFieldSets()
    {
        if (m_fieldSets == null)
        {
            List<FieldSet> fieldSets = new ArrayList<FieldSet>();
            for (Iterator tokens = getTokens(); tokens.hasNext();)
            {
                final Token token = (Token) tokens.next();
                if (token.isComment())
                    continue;
                final List<String> fields = getFieldNames(token);
                FieldSet fieldSet = null;
                for (int i = 0; i < fieldSets.size() && fieldSet == null; i++)
                {
                    if (fieldSets.get(i).hasFields(fields))
                        fieldSet = fieldSets.get(i);
                }
                if (fieldSet == null)
                {
                    fieldSet = new FieldSet(fields);
                    fieldSets.add(fieldSet);
                }
                fieldSet.m_grantIds.add(new GrantId(token));
            }
            m_fieldSets = fieldSets;
        }
        return m_fieldSets.iterator();
    }

    /*
     * The names of the fields a token reads, once each in the order they first appear. Report
     * parameters are no fields.
     */
    private static List<String> getFieldNames(Token token)
    {
        final Token.TokenList identifiers = token.findTokens(Token.Identifier.class);
        final Token.TokenList parameters = token.findTokens(Token.ReportParameter.class);
        final Set<Token> parameterIds = Collections.newSetFromMap(new java.util.IdentityHashMap<Token, Boolean>());
        for (int i = 0; i < parameters.size(); i++)
        {
            final Token.TokenList ids = parameters.get(i).findTokens(Token.Identifier.class);
            for (int j = 0; j < ids.size(); j++)
                parameterIds.add(ids.get(j));
        }
        final Set<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < identifiers.size(); i++)
        {
            if (!parameterIds.contains(identifiers.get(i)))
                names.add(((Token.Identifier) identifiers.get(i)).getName().getLastKnownName());
        }
        return new ArrayList<String>(names);
    }

    /**
     * The expressions that read the same fields. onRow evaluates them for a row holding those
     * fields; a field set without fields is global and evaluated once, for no row.
     */
    public class FieldSet
    {
        private final List<String> m_fields;
        private final List<GrantId> m_grantIds = new ArrayList<GrantId>();
        private Invoker.RowContext m_rowContext;

        FieldSet(List<String> fields)
        {
            m_fields = fields;
        }

        private boolean hasFields(List<String> fields)
        {
            return new HashSet<String>(m_fields).equals(new HashSet<String>(fields));
        }

        public int getSize()
        {
            return m_fields.size();
        }

        public String get(int index)
        {
            return m_fields.get(index);
        }

        public Iterator getFields()
        {
            return m_fields.iterator();
        }

        public Iterator getGrantIdIterator()
        {
            return m_grantIds.iterator();
        }

        /**
         * Evaluates each grant id for the row; the results stay until the next row.
         */
        public void onRow(Row row) throws F1Exception
        {
            if (m_rowContext == null)
                m_rowContext = getBook().getMatrixGroupImpl().getInvoker().getRowEvaluator();
            for (int i = 0; i < m_grantIds.size(); i++)
                m_grantIds.get(i).evaluate(m_rowContext, row);
        }

        /**
         * Ends a pass over the rows: the fields the expressions looked up are forgotten, since the
         * rows of the next pass may hold them at other positions.
         */
        public void onEnd()
        {
            m_rowContext = null;
            for (int i = 0; i < m_grantIds.size(); i++)
                m_grantIds.get(i).reset();
        }
    }

    /**
     * One expression of the grant expression, with the security ids it gave for the last row.
     */
    public class GrantId
    {
        private final Token m_token;
        private Token m_evaluated;
        private Collection m_values = Collections.EMPTY_LIST;

        GrantId(Token token)
        {
            m_token = token;
        }

        void evaluate(Invoker.RowContext context, Row row) throws MatrixException
        {
            // a copy binds its fields for this pass, the parsed expression stays unbound
            if (m_evaluated == null)
                m_evaluated = m_token.copy();
            m_values = context.invokeGrantExpression(m_evaluated, row);
        }

        void reset()
        {
            m_evaluated = null;
            m_values = Collections.EMPTY_LIST;
        }

        public Collection getValues()
        {
            return m_values;
        }
    }

    protected class API implements GrantExpression
    {
        GrantExpressionImpl getGrantExpressionImpl()
        {
            return GrantExpressionImpl.this;
        }

        public String getName()
        {
            getBook().getLock();
            try
            {
                return GrantExpressionImpl.this.getName();
            }
            finally
            {
                getBook().releaseLock();
            }
        }

        public void setName(String name) throws F1Exception
        {
            getBook().getLock();
            try
            {
                GrantExpressionImpl.this.setName(name);
            }
            finally
            {
                getBook().releaseLock();
            }
        }

        public String getExpression()
        {
            getBook().getLock();
            try
            {
                return GrantExpressionImpl.this.getExpression(getBook().getGroup().getBasicLocaleInfo());
            }
            finally
            {
                getBook().releaseLock();
            }
        }

        public void setExpression(String expression) throws F1Exception
        {
            getBook().getLock();
            try
            {
                GrantExpressionImpl.this.setExpression(expression, getBook().getGroup().getBasicLocaleInfo());
            }
            finally
            {
                getBook().releaseLock();
            }
        }
    }
}
