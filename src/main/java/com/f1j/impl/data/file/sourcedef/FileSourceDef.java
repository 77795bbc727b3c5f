package com.f1j.impl.data.file.sourcedef;

import com.f1j.impl.data.source.DataSourceDef;

/**
 * Defines an external data file source definition
 * <p/>
 * This simply lists the path of the external data file on disk.
 * <p/>
 * Users of this interface should call the methods of
 * com.f1j.data.file.sourcedef.FileSourceDef not this one.
 */
public interface FileSourceDef<T extends FileSourceDef<T>> extends DataSourceDef<T>
{
    /**
     * Returns the public wrapper that callers outside this package should use instead of this
     * interface.
     */
    public com.f1j.data.file.sourcedef.FileSourceDef getAPI();

    public String getFilePath ();
    public void setFilePath (String str);
}
