package com.f1j.data.file.sourcedef;

/**
 * Edits a copy of a data file source's definition, tests it and hands it back.
 */
public interface FileSourceEditHandler
{
    /**
     * Sets the path of the file.
     */
    public void updateDefinition(String definition);

    public void updateName(String name);

    /**
     * Tests whether the file can be read.
     */
    public boolean test() throws Exception;

    /**
     * Returns a copy of the definition being edited.
     */
    public FileSourceDef getFileSourceDef();
}
