package com.f1j.impl.data.file.sourcedef;

import com.f1j.impl.data.source.DataSourceDefImpl;
import com.f1j.util.CopyInfo;
import com.f1j.util.StringHelpers;

/**
 * Defines an external data file source definition
 * <p/>
 * This simply lists the path of the external data file on disk.
 * <p/>
 * Users of this class should call the methods of
 * com.f1j.data.file.sourcedef.FileSourceDef not this one.
 */
public class FileSourceDefImpl extends DataSourceDefImpl<FileSourceDefImpl> implements FileSourceDef<FileSourceDefImpl>
{
    //** PUBLIC METHODS ************/

    /** This inner class provides an external interface to the FileSourceDef */
    private class API extends DataSourceDefImpl.API implements com.f1j.data.file.sourcedef.FileSourceDef {
        private API()                             { super(); }
        public String getFilePath ()              { return getImpl().getFilePath(); }
        public void setFilePath (String str)      { getImpl().setFilePath(str); }
        /**
         * Each wrapper is a view over its enclosing impl, so edits made through it change that
         * impl directly.
         */
        private FileSourceDefImpl getImpl()       { return FileSourceDefImpl.this; }
    }

    /**
     * A new wrapper is made on every call, so two wrappers for one def are different objects, but
     * fromAPI maps both back to the same impl.
     */
    public com.f1j.data.file.sourcedef.FileSourceDef getAPI()  { return new API(); }

    /**
     * Accepts only wrappers made by getAPI; any other FileSourceDef implementation throws
     * ClassCastException, and null gives null.
     */
    static FileSourceDefImpl fromAPI(com.f1j.data.file.sourcedef.FileSourceDef def) throws ClassCastException {
        return (def == null) ? null : ((FileSourceDefImpl.API)def).getImpl();
    }

    //** Constructors ******************************/


    public FileSourceDefImpl (String  name)
    {
        super(name);
    }
    protected FileSourceDefImpl (FileSourceDefImpl copyimpl, CopyInfo copyinfo) {
        super(copyimpl, copyinfo);
    }


    //*** DATA FILE SPECIFIC API METHODS - public scope **************/

    /**
     * Returns the data file path
     * @return Returns the data file path
     */
    public String getFilePath ()                          { return m_filePath; }

    /**
     * Sets the data file path
     * @param filePath to be set
     */
    public void setFilePath (String filePath)
    {
        // The modified flag is raised only when the path differs, so setting the same path again
        // leaves it untouched.
        if (!StringHelpers.equals(m_filePath, filePath)) {
            m_filePath = filePath;
            setModified(true);
        }
    }


    // implementation of SharedObject API **************

    /**
     * Determine if this def is equal to the given other def.
     * Two defs are considered equal if they have have the same member data values
     *
     * @param otherdef to compare to
     * @param copyinfo, if non-null compare for clone
     * @return true if they are the same
     */
    public boolean equals (FileSourceDefImpl otherdef, CopyInfo copyinfo)
    {
        // Without copy info, equality is identity; with it, the path and the inherited fields are
        // compared by value.
        if (copyinfo == null)
            return this == otherdef;

        return
                super.equals(otherdef, copyinfo) &&
                StringHelpers.equals(m_filePath, otherdef.m_filePath);
    }

    public FileSourceDefImpl sharedNewInstance (CopyInfo copyinfo) {
        return new FileSourceDefImpl(this, copyinfo);
    }

    public void sharedCopy (FileSourceDefImpl copyimpl, CopyInfo copyinfo) {
        // The path is copied before the inherited shared values.
        m_filePath = copyimpl.m_filePath;
        // Copy Shared Values
        super.sharedCopy(copyimpl, copyinfo);
    }



    private String m_filePath;
}
