package com.f1j.data.source;

import com.f1j.impl.data.file.sourcedef.FileSourceDef;
import com.f1j.impl.data.file.sourcedef.FileSourceDefImpl;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Files;
import com.f1j.util.Const;
import com.f1j.util.CopyInfo;
import com.f1j.util.F1Exception;
import com.f1j.util.Helpers;
import com.f1j.util.Mutable;

/**
 * A data file source: the data of its data sets is read from the file its path names. The path
 * may hold defined names, which the book resolves when the file is read.
 */
public class File extends SourceImpl
{
    private FileSourceDef m_def;
    /** the code page and handler type books of an earlier version keep with the source */
    private short m_savedCodePage;
    private int m_savedHandlerType;
    /** the book whose defined names resolve the path in its stead, or null */
    private BookImpl m_exampleBook;

    public File(String name, BookImpl book)
    {
        super(name, book);
        m_def = new FileSourceDefImpl(name);
    }

    /**
     * Used for deep copy; sharedCopy clones the definition.
     */
    protected File(File src, CopyInfo copyInfo)
    {
        super(src, copyInfo);
    }

    @Override
    protected Mutable sharedNewInstance(CopyInfo copyInfo)
    {
        return new File(this, copyInfo);
    }

    @Override
    public void sharedCopy(Const aConst, CopyInfo copyInfo)
    {
        File other = (File) aConst;
        m_def = Helpers.clone(other.m_def, copyInfo);
        m_savedCodePage = other.m_savedCodePage;
        m_savedHandlerType = other.m_savedHandlerType;
        m_exampleBook = other.m_exampleBook;
        super.sharedCopy(aConst, copyInfo);
    }

    @Override
    public short getType()
    {
        return 2;
    }

    @Override
    public void setName(String name) throws F1Exception
    {
        super.setName(name);
        m_def.setName(name);
    }

    public String getFilePath()
    {
        return m_def.getFilePath();
    }

    public void setFilePath(String path)
    {
        m_def.setFilePath(path);
        sourceModified();
    }

    /**
     * Returns a copy of the source's definition.
     */
    public FileSourceDef getFileSourceDef()
    {
        return Helpers.clone(m_def, CopyInfo.getCopyInfo());
    }

    /**
     * Takes the definition's settings, and its name.
     */
    public void setFileSourceDef(FileSourceDef definition) throws F1Exception
    {
        m_def.copy(definition, CopyInfo.getCopyInfo());
        if (m_def.getName() == null || !m_def.getName().equals(getName()))
            setName(m_def.getName());
        sourceModified();
    }

    public short getSavedCodePage()
    {
        return m_savedCodePage;
    }

    public void saveCodePage(short codePage)
    {
        m_savedCodePage = codePage;
    }

    public int getSavedHandlerType()
    {
        return m_savedHandlerType;
    }

    public void saveHandlerType(int handlerType)
    {
        m_savedHandlerType = handlerType;
    }

    /**
     * Makes the defined names of the given book, instead of this source's, resolve the path.
     */
    public void setExampleBook(BookImpl book)
    {
        m_exampleBook = book;
    }

    /**
     * Opens the file the path names, its defined names resolved.
     */
    public java.io.InputStream openInputStream() throws java.io.IOException
    {
        BookImpl book = m_exampleBook != null ? m_exampleBook : getBook();
        return new java.io.FileInputStream(Files.resolveDefinedNamesInFilePath(book, getFilePath()));
    }

    /**
     * Tells whether the file the path names, its defined names resolved, can be read.
     */
    @Override
    public boolean isValid() throws Exception
    {
        BookImpl book = m_exampleBook != null ? m_exampleBook : getBook();
        return Files.isValid(book, Files.resolveDefinedNamesInFilePath(book, getFilePath()));
    }
}
