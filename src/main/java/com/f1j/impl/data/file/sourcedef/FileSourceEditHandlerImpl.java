package com.f1j.impl.data.file.sourcedef;

import com.f1j.data.file.sourcedef.FileSourceEditHandler;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Files;
import com.f1j.util.CopyInfo;
import com.f1j.util.Helpers;

/** The general API for classes that edit a Data File's definition.  */
public class FileSourceEditHandlerImpl implements FileSourceEditHandler {
    public FileSourceEditHandlerImpl(BookImpl book, com.f1j.data.file.sourcedef.FileSourceDef def) {
        // This is the impl behind the given wrapper, so edits here change that same definition; a
        // null def makes later calls throw NullPointerException.
        m_def = FileSourceDefImpl.fromAPI(def);
        m_book = book;
    }

    /**
     * Updates the temporary FileSourceDef being edited with the new file path
     */
    public void updateDefinition(String definition) {
        m_def.setFilePath(definition);
    }


    /**
     * Updates the name of the datasource.
     */
    public void updateName(String name) {
        m_def.setName(name);
    }

    /**
     * Tests this FileDef and returns true if it is valid
     */
    public boolean test() throws Exception {
        // Defined names in the path are resolved before validity is checked, so the test uses the
        // path as it will be read.
        return Files.isValid(m_book, Files.resolveDefinedNamesInFilePath(m_book, m_def.getFilePath()));
    }

    /**
     * Returns a copy of the current temporary source definition
     */
    public com.f1j.data.file.sourcedef.FileSourceDef getFileSourceDef() {
        // A clone is returned, so later edits through this handler do not reach the definition
        // handed out.
        return Helpers.clone(m_def, CopyInfo.getCopyInfo()).getAPI();
    }

    /** the temporary FileSourceDef that is being edited and returned in getFileSourceDef. It
     * can be used to test the file
     */
    private final FileSourceDef m_def;
    private final BookImpl m_book;
}
