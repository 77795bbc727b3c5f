package com.f1j.data;

import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.Mutable;
import com.f1j.util.SharedObj;

import java.io.File;

/**
 * How a book reads and writes XML data: whether documents are validated against their schema,
 * and whether the DRML written for data ranges is logged, where, and always or on errors only.
 */
public class XMLOptions extends SharedObj
{
    private boolean m_bValidating;
    private boolean m_bLogDRML;
    private boolean m_bDRMLLogAlways;
    private String m_strXMLLogPath;

    public XMLOptions()
    {
    }

    protected XMLOptions(XMLOptions src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new XMLOptions(this, copyInfo);
    }

    protected void sharedCopy(Const src, CopyInfo copyInfo)
    {
        XMLOptions other = (XMLOptions) src;
        m_bValidating = other.m_bValidating;
        m_bLogDRML = other.m_bLogDRML;
        m_bDRMLLogAlways = other.m_bDRMLLogAlways;
        m_strXMLLogPath = other.m_strXMLLogPath;
        super.sharedCopy(src, copyInfo);
    }

    public boolean isValidating()
    {
        return m_bValidating;
    }

    public void setValidating(boolean bValidating)
    {
        m_bValidating = bValidating;
    }

    public boolean isLogDRML()
    {
        return m_bLogDRML;
    }

    public void setLogDRML(boolean bLogDRML)
    {
        m_bLogDRML = bLogDRML;
    }

    public boolean isDRMLLogAlways()
    {
        return m_bDRMLLogAlways;
    }

    /**
     * Sets whether the DRML is logged always, or only when writing it fails.
     */
    public void setDRMLLogAlways(boolean bAlways)
    {
        m_bDRMLLogAlways = bAlways;
    }

    /**
     * Returns the folder the logs are written to; with no path set, the empty path, which names
     * no folder.
     */
    public File getXMLLogPath()
    {
        return new File(m_strXMLLogPath == null ? "" : m_strXMLLogPath);
    }

    public void setXMLLogPath(String strPath)
    {
        m_strXMLLogPath = strPath;
    }
}
