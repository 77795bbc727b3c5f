/*
 * Bridges a generic Source and its file source definition, handing out a fresh API wrapper on read
 * and unwrapping that API back to the implementation on write.
 */
package com.f1j.impl.data.file.sourcedef;

import com.f1j.data.source.DataSourceDef;
import com.f1j.data.source.File;
import com.f1j.data.source.Source;
import com.f1j.impl.data.source.SourceDefHandlerImpl;
import com.f1j.util.F1Exception;

/**
 * Handles the source definition of a Data File.
 */
public class FileDefHandlerImpl extends SourceDefHandlerImpl {

    public FileDefHandlerImpl () {
        super(2);
    }

    public DataSourceDef getDataSourceDef(Source dataSource) {
        File f = (File)dataSource;
        return f.getFileSourceDef().getAPI();
    }

    public void setDataSourceDef(Source dataSource, DataSourceDef newSourceDef)
        throws F1Exception {
        File f = (File)dataSource;
        // fromAPI casts to FileSourceDefImpl's inner API class, so the definition must come from
        // getAPI; a null definition is stored as null.
        f.setFileSourceDef(FileSourceDefImpl.fromAPI((com.f1j.data.file.sourcedef.FileSourceDef)newSourceDef));
    }

}
