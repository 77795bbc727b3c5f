/*
 * Keeps a book's grant expressions as a list of GrantExpressionImpl in the order they were added.
 * Their names live in a NameSpace of its own, and each expression holds the Name object that space
 * gave it. The package-level methods take no lock. The inner API wraps each call in the book's
 * lock and hands out the expressions' own API objects. Expressions read with the book are stored
 * in the internal locale, parsed lazily and checked together by onFinishedRead. The user's
 * security ids are copied when set and turned on demand into a lookup set that setSecurityIds
 * clears.
 */
package com.f1j.data;

import com.f1j.ss.BookImpl;
import com.f1j.ss.matrix.MatrixException;
import com.f1j.ss.matrix.Resources;
import com.f1j.util.BasicLocaleInfo;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;
import com.f1j.util.NameSpace;
import com.f1j.util.Shared;
import com.f1j.util.SharedObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The grant expressions of a book's data cache, with their names in a name space of their own,
 * and the security ids of the user the book is run for.
 */
public class GrantExpressionsImpl extends SharedObj
{
    /*
     * The internal locale, in which the book stores the expression text.
     */
    private static final int kInternalLocale = 1073741824;

    /**
     * The owning book: its group supplies the locales and the name space, and its lock guards
     * every API call.
     */
    private final BookImpl m_book;
    private final NameSpace m_nameSpace;
    /**
     * Addition order is kept, so get(index), iterator and the copy in sharedCopy all follow it.
     */
    private final List<GrantExpressionImpl> m_expressions = new ArrayList<GrantExpressionImpl>();
    private final API m_api = new API();

    /**
     * A private copy of the ids, or null when none were set.
     */
    private Collection m_securityIds;
    /**
     * Built on demand by getUserAclCache; null means it must be built again from m_securityIds.
     */
    private Set m_userAclCache;

    public GrantExpressionsImpl(BookImpl book)
    {
        m_book = book;
        m_nameSpace = new NameSpace(book.getGroup());
    }

    /**
     * The copy starts empty; sharedCopy fills in the names and expressions.
     */
    protected GrantExpressionsImpl(GrantExpressionsImpl from, CopyInfo copyInfo)
    {
        super(from, copyInfo);
        m_book = Helpers.getDstCopy(from.m_book, copyInfo);
        m_nameSpace = new NameSpace(m_book.getGroup());
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new GrantExpressionsImpl(this, copyInfo);
    }

    /**
     * The copy of a book's data cache takes a copy of its grant expressions.
     */
    @Override
    protected boolean hasDstCopyOnDemand(CopyInfo copyInfo)
    {
        return true;
    }

    @Override
    protected Shared makeDstCopy(CopyInfo copyInfo)
    {
        return (Shared) newInstance(copyInfo);
    }

    @Override
    protected void sharedCopy(Const copyFrom, CopyInfo copyInfo)
    {
        final GrantExpressionsImpl from = (GrantExpressionsImpl) copyFrom;
        // an undo copy of the data cache keeps these very expressions
        if (from == this)
        {
            super.sharedCopy(copyFrom, copyInfo);
            return;
        }
        // The name space is copied first so that each rebuilt expression can take the copy's own
        // Name object, which find compares by identity.
        m_nameSpace.copy(from.m_nameSpace, copyInfo);
        // Cleared before refilling, so a repeated copy into the same instance leaves no
        // duplicates.
        m_expressions.clear();
        final BasicLocaleInfo bli = m_book.getGroup().getBasicLocaleInfo(kInternalLocale);
        for (int i = 0; i < from.m_expressions.size(); i++)
        {
            final GrantExpressionImpl fromExpression = from.m_expressions.get(i);
            // Each expression is carried over as text unparsed in the internal locale and parsed
            // again lazily by the new instance.
            m_expressions.add(new GrantExpressionImpl(this, m_nameSpace.find(fromExpression.getName()),
                fromExpression.getExpression(bli), bli));
        }
        // A separate list, so that later changes to the ids of either book don't reach the other.
        m_securityIds = from.m_securityIds == null ? null : new ArrayList(from.m_securityIds);
        // Dropped so that the lookup set is rebuilt from the copied ids rather than shared.
        m_userAclCache = null;
        super.sharedCopy(copyFrom, copyInfo);
    }

    BookImpl getBook()
    {
        return m_book;
    }

    public GrantExpressions getAPI()
    {
        return m_api;
    }

    /**
     * Adds an expression as the book stores it, in the internal locale. It is parsed when it is
     * first used, or at the latest by onFinishedRead.
     */
    public GrantExpressionImpl add(String name, String expression) throws F1Exception
    {
        return add(name, expression, m_book.getGroup().getBasicLocaleInfo(kInternalLocale));
    }

    private GrantExpressionImpl add(String name, String expression, BasicLocaleInfo bli) throws F1Exception
    {
        // The name is reserved before the expression is made; if the name space refuses it, the
        // exception leaves the list unchanged.
        final NameSpace.Name shareableName = m_nameSpace.add(name);
        final GrantExpressionImpl grantExpression = new GrantExpressionImpl(this, shareableName, expression, bli);
        m_expressions.add(grantExpression);
        return grantExpression;
    }

    public void remove(GrantExpressionImpl grantExpression)
    {
        // The name is freed only when the expression was in the list, so removing one twice does
        // no harm to another's name.
        if (m_expressions.remove(grantExpression))
            m_nameSpace.remove(grantExpression.getShareableName());
    }

    /**
     * Returns the expression with that name, or null; a null name finds none.
     */
    public GrantExpressionImpl find(String name)
    {
        if (name == null)
            return null;
        final NameSpace.Name shareableName = m_nameSpace.find(name);
        // An unknown name ends the loop at once; otherwise expressions are matched by the identity
        // of their Name object, not by comparing strings.
        for (int i = 0; shareableName != null && i < m_expressions.size(); i++)
        {
            if (m_expressions.get(i).getShareableName() == shareableName)
                return m_expressions.get(i);
        }
        return null;
    }

    public int getCount()
    {
        return m_expressions.size();
    }

    public GrantExpressionImpl get(int index)
    {
        return m_expressions.get(index);
    }

    public Iterator iterator()
    {
        return m_expressions.iterator();
    }

    /**
     * Parses the expressions read with the book, so that each is known to be usable.
     */
    public void onFinishedRead() throws GrantExpressionException
    {
        // Every expression is parsed even after one fails. Only the first error is kept as the
        // cause: with three expressions where the second and third fail, all three are tried and
        // the second's error is reported.
        MatrixException error = null;
        for (int i = 0; i < m_expressions.size(); i++)
        {
            try
            {
                m_expressions.get(i).parse();
            }
            catch (MatrixException e)
            {
                if (error == null)
                    error = e;
            }
        }
        if (error != null)
        {
            GrantExpressionException e = new GrantExpressionException(
                new F1Exception.EType(Resources.class, Resources.rscErrorInGrantExpression));
            e.initCause(error);
            throw e;
        }
    }

    public Iterator getSecurityIds()
    {
        return com.obvivio.util.Collections.getIterator(m_securityIds);
    }

    public void setSecurityIds(Collection securityIds)
    {
        // Copied so that later changes to the caller's collection don't alter the stored ids; the
        // old lookup set is dropped so the next checkAccess sees the new ids.
        m_securityIds = securityIds == null ? null : new ArrayList(securityIds);
        clearUserAclCache();
    }

    /**
     * The security ids of the user, as a set to look them up in.
     */
    public Set getUserAclCache()
    {
        if (m_userAclCache == null)
        {
            // Filled in a local set and stored only when complete.
            Set acl = new HashSet();
            for (Iterator ids = getSecurityIds(); ids.hasNext();)
                acl.add(ids.next());
            m_userAclCache = acl;
        }
        return m_userAclCache;
    }

    public void clearUserAclCache()
    {
        m_userAclCache = null;
    }

    /**
     * Each method takes the book's lock and releases it in a finally block, so an exception never
     * leaves the book locked.
     */
    protected class API implements GrantExpressions
    {
        private void getLock()
        {
            m_book.getLock();
        }

        private void releaseLock()
        {
            m_book.releaseLock();
        }

        /**
         * Adds an expression written in the book's locale; it must parse.
         */
        public GrantExpression add(String name, String expression) throws F1Exception
        {
            getLock();
            try
            {
                // The book's current locale, not the internal one: this is the text as a user
                // writes it.
                final BasicLocaleInfo bli = m_book.getGroup().getBasicLocaleInfo();
                // The entry is added with empty text first so that a bad name fails before any
                // parsing. setExpression then parses the real text, and if that fails the entry
                // and its name are removed again, so a bad expression adds nothing.
                GrantExpressionImpl grantExpression = GrantExpressionsImpl.this.add(name, "", bli);
                try
                {
                    grantExpression.setExpression(expression, bli);
                }
                catch (F1Exception e)
                {
                    GrantExpressionsImpl.this.remove(grantExpression);
                    throw e;
                }
                return grantExpression.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public void remove(String name)
        {
            getLock();
            try
            {
                // find returns null for a null or unknown name, so removing such a name does
                // nothing.
                final GrantExpressionImpl grantExpression = find(name);
                if (grantExpression != null)
                    GrantExpressionsImpl.this.remove(grantExpression);
            }
            finally
            {
                releaseLock();
            }
        }

        public GrantExpression get(String name)
        {
            getLock();
            try
            {
                final GrantExpressionImpl grantExpression = find(name);
                return grantExpression == null ? null : grantExpression.getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public GrantExpression get(int index)
        {
            getLock();
            try
            {
                // An index outside 0 to getCount()-1 throws from the list.
                return GrantExpressionsImpl.this.get(index).getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getCount()
        {
            getLock();
            try
            {
                return GrantExpressionsImpl.this.getCount();
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Iterates over a snapshot, so that expressions may be added or removed meanwhile.
         */
        public Iterator<GrantExpression> iterator()
        {
            getLock();
            try
            {
                List<GrantExpression> apis = new ArrayList<GrantExpression>(m_expressions.size());
                for (int i = 0; i < m_expressions.size(); i++)
                    apis.add(m_expressions.get(i).getAPI());
                return apis.iterator();
            }
            finally
            {
                releaseLock();
            }
        }

        public Iterator getSecurityIds()
        {
            getLock();
            try
            {
                return GrantExpressionsImpl.this.getSecurityIds();
            }
            finally
            {
                releaseLock();
            }
        }

        public void setSecurityIds(Collection securityIds)
        {
            getLock();
            try
            {
                GrantExpressionsImpl.this.setSecurityIds(securityIds);
            }
            finally
            {
                releaseLock();
            }
        }
    }
}
