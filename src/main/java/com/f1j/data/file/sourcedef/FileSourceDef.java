package com.f1j.data.file.sourcedef;

import com.f1j.data.source.DataSourceDef;

/**
 * The definition of a data file source: the path of the file.
 */
public interface FileSourceDef extends DataSourceDef
{
    public String getFilePath();

    public void setFilePath(String str);
}
