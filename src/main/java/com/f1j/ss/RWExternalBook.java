package com.f1j.ss;

import com.f1j.util.Disposable;

/**
 * Reader/Writer equivalent of an {@code ExternalBook}
 * objects and is not exposed to end users.
 */
public interface RWExternalBook extends Disposable {

    /**
     * Set the name of the external book.
     *
     * @param name file path of the external book
     */
    void setName(String name);

    /**
     * Return the name of the external book.
     *
     * @return {@code String} book name
     */
    String getName();

    /**
     * Adds a list of sheet names.
     *
     * @param names iterable object containing the sheet names
     */
    void addSheets(Iterable<String> names);

    /**
     * Return the number of sheets in the external book.
     *
     * @return int number of sheets in the external book
     */
    int getSheetCount();

    /**
     * Return the name of the sheet specified by index.
     *
     * @param index sheet index
     * @return {@code String} containing the name of the specified sheet
     */
    String getSheet(int index);    
}
