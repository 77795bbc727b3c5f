/*
 * Abstract resource pack: a subclass must build a class loader on a given parent for a book.
 * Context setup and teardown default to no-ops, and clone is shallow.
 */
package com.f1j.ss.resources;

import com.f1j.ss.Book;

public abstract class Pack implements Cloneable
{
    public abstract ClassLoader createClassLoader(ClassLoader baseClassLoader, Book book) throws Exception;
        
    public void setupContext(Book book) throws Exception
    {
    }
    
    public void teardownContext(Book book)
    {
    }
    
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
