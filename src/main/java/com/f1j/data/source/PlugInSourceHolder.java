package com.f1j.data.source;

import com.f1j.data.plugin.DataPlugIn;
import com.f1j.data.plugin.PlugInSource;
import com.f1j.ss.BookImpl;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;

/**
 * The data source of a book that holds the source a data plug-in made.
 */
public class PlugInSourceHolder extends SourceImpl
{
    private DataPlugIn m_dataPlugIn;
    private PlugInSource m_plugInSource;

    public PlugInSourceHolder(String name, BookImpl book, DataPlugIn dataPlugIn)
    {
        super(name, book);
        m_dataPlugIn = dataPlugIn;
        m_plugInSource = dataPlugIn.createPlugInSource();
    }

    /**
     * Used for deep copy.
     */
    protected PlugInSourceHolder(PlugInSourceHolder other, CopyInfo copyInfo)
    {
        super(other, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new PlugInSourceHolder(this, copyInfo);
    }

    /**
     * The copy gets a source of its own with the same settings; settings that can't be passed
     * leave it as the plug-in made it.
     */
    @Override
    public void sharedCopy(Const source, CopyInfo copyInfo)
    {
        PlugInSourceHolder other = (PlugInSourceHolder) source;
        m_dataPlugIn = other.m_dataPlugIn;
        m_plugInSource = m_dataPlugIn.createPlugInSource();
        try
        {
            m_plugInSource.read(other.m_plugInSource.write());
        }
        catch (Exception e)
        {
            logException(e);
        }
        super.sharedCopy(source, copyInfo);
    }

    @Override
    public short getType()
    {
        return 7;
    }

    public DataPlugIn getDataPlugIn()
    {
        return m_dataPlugIn;
    }

    public PlugInSource getPlugInSource()
    {
        return m_plugInSource;
    }
}
