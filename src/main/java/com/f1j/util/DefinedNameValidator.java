package com.f1j.util;

/**
 * Checks and corrects the names given to defined names.
 */
public interface DefinedNameValidator {

    boolean isValidDefinedName(Group grp, String name);

    /**
     * Returns name made into a valid defined name.
     */
    String makeValidDefinedName(Group grp, String name);
}
