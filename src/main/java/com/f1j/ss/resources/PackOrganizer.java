/*
 * Holds one volume pack and one packaged pack and lets callers stack wrappers over either.
 * Class-loader creation and context setup then pass from the outermost wrapper down to the core
 * pack. Wrapping works like a stack: each wrap points the new wrapper at the current top and makes
 * it the new top, and each unwrap restores the previous top. Class loaders chain volume first,
 * then packaged, each using the previous loader as its parent, and context setup and teardown
 * visit the packs in that same order.
 */
package com.f1j.ss.resources;

import com.f1j.ss.Book;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PackOrganizer
{
    /**
     * The unwrapped core packs. The getters return these and never the wrapped tops.
     */
    private VolumePack      m_volumePack        = new VolumePack();
    private PackagedPack    m_packagedPack      = new PackagedPack();
    
    /**
     * The current outermost pack of each chain. It equals the core pack until a wrapper is added.
     */
    private Pack            m_wrappedVolumePack    = m_volumePack;
    private Pack            m_wrappedPackagedPack  = m_packagedPack;
    
    public final static String VOLUME_PACK_NAME     = "volume";
    public final static String PACKAGED_PACK_NAME   = "packaged";
    
    public PackOrganizer()
    {
    }

    public PackagedPack getPackagedPack()
    {
        return m_packagedPack;
    }
    
    public VolumePack getVolumePack()
    {
        return m_volumePack;
    }
    
    /**
     * Persistence contract for the core packs: a specification and execution data, each read from
     * or written to a stream. The has-methods tell the zip writer whether to emit an entry at all.
     */
    public interface CorePack
    {
        void writeSpecificationTo(OutputStream os, Book book) throws Exception;
        void readSpecificationFrom(InputStream is, Book book) throws Exception;
        boolean hasSpecification();
        
        void writeExecutionDataTo(OutputStream os, Book book) throws Exception;
        void readExecutionDataFrom(InputStream is, Book book) throws  Exception;
        boolean hasExecutionData();
    }

    /**
     * Forwards every Pack call to the pack it wraps. The wrapped pack is set only through the
     * organizer's wrap methods, since setWrapped is private, and any call made before that throws
     * IllegalStateException.
     */
    public static abstract class PackWrapper extends Pack
    {
        private Pack m_wrapped;
        
        private void setWrapped(Pack p)
        {
            m_wrapped = p;
        }
        
        /**
         * Follows getWrapped through any chain of wrappers and returns the first pack that is not
         * a wrapper. For example, wrapper A over wrapper B over a PackagedPack yields the
         * PackagedPack. It returns null if the chain ends at an unset wrapper.
         */
        protected Pack getInnermostPack()
        {
            Pack wrapped = getWrapped();
            
            while(wrapped instanceof PackWrapper)
            {
                wrapped = ((PackWrapper)wrapped).getWrapped();
            }
            
            return wrapped;
        }
        
        protected Pack getWrapped()
        {
            return m_wrapped;
        }

        public ClassLoader createClassLoader(ClassLoader baseClassLoader, Book book) throws Exception
        {
            if (m_wrapped == null)
            {
                throw new IllegalStateException("PackWrapper accessed but wrapped pack was not set");
            }

            return m_wrapped.createClassLoader(baseClassLoader, book);
        }

        public void setupContext(Book book) throws Exception
        {
            if (m_wrapped == null)
            {
                throw new IllegalStateException("PackWrapper accessed but wrapped pack was not set");
            }

            m_wrapped.setupContext(book);
        }

        public void teardownContext(Book book)
        {
            if (m_wrapped == null)
            {
                throw new IllegalStateException("PackWrapper accessed but wrapped pack was not set");
            }
            
            m_wrapped.teardownContext(book);
        }
    }

    /**
     * Pushes the wrapper on top of the packaged chain. Later createClassLoader, setupContext and
     * teardownContext calls reach it before the packs beneath.
     */
    public void wrapPackagedPack(PackWrapper wrapper)
    {
        wrapper.setWrapped(m_wrappedPackagedPack);
        m_wrappedPackagedPack = wrapper;
    }

    /**
     * Pops the top wrapper and throws IllegalStateException when the top is already the core pack,
     * so unwraps must not outnumber wraps.
     */
    public void unwrapPackagedPack()
    {
        if(m_wrappedPackagedPack instanceof PackWrapper)
        {
            m_wrappedPackagedPack = ((PackWrapper)m_wrappedPackagedPack).getWrapped();
        }
        else
        {
            throw new IllegalStateException("Tried to remove wrapper from pack that was not wrapped");
        }
    }

    /**
     * Same stacking as wrapPackagedPack, applied to the volume chain.
     */
    public void wrapVolumePack(PackWrapper wrapper)
    {
        wrapper.setWrapped(m_wrappedVolumePack);
        m_wrappedVolumePack = wrapper;
    }

    /**
     * Throws once only the core volume pack remains.
     */
    public void unwrapVolumePack()
    {
        if(m_wrappedVolumePack instanceof PackWrapper)
        {
            m_wrappedVolumePack = ((PackWrapper)m_wrappedVolumePack).getWrapped();
        }
        else
        {
            throw new IllegalStateException("Tried to remove wrapper from pack that was not wrapped");
        }
    }
    
    /**
     * Chains the loaders: the volume loader gets baseClassLoader as its parent, and the packaged
     * loader gets the volume result as its parent. A failure in either step is logged and skipped,
     * keeping the previous loader, so the method returns baseClassLoader itself if both steps
     * fail.
     */
    public ClassLoader createClassLoader(ClassLoader baseClassLoader, Book book)
    {
        ClassLoader prevCL = baseClassLoader;
    
        try
        {
            prevCL = m_wrappedVolumePack.createClassLoader(prevCL, book);
        }
        catch (Exception exc)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not create class loader for volume pack", exc);
        }
        
        try
        {
            // If the volume step failed, prevCL is still the base loader here, so the packaged
            // loader is parented directly on it.
            prevCL = m_wrappedPackagedPack.createClassLoader(prevCL, book);
        }
        catch (Exception exc)
        {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not create class loader for packaged pack", exc);
        }
        
        return prevCL;
    }

    /**
     * Uses the current thread's context class loader as the base. The overload it calls logs pack
     * failures rather than throwing them.
     */
    public ClassLoader createClassLoader(Book book) throws Exception
    {
        return this.createClassLoader(Thread.currentThread().getContextClassLoader(), book);
    }
    
    public Pack getWrappedPackagedPack()
    {
        return m_wrappedPackagedPack;
    }
    
    public Pack getWrappedVolumePack()
    {
        return m_wrappedVolumePack;
    }

    /**
     * The volume pack is set up before the packaged pack. If volume setup throws, packaged setup
     * does not run.
     */
    public void setupContext(Book book) throws Exception
    {
        m_wrappedVolumePack.setupContext(book);
        m_wrappedPackagedPack.setupContext(book);
    }

    /**
     * Teardown visits the packs in the same order as setup, not in reverse.
     */
    public void teardownContext(Book book)
    {
        m_wrappedVolumePack.teardownContext(book);
        m_wrappedPackagedPack.teardownContext(book);        
    }
}
