/*
 * Exposes DefinedName's name checking and repair through the DefinedNameValidator interface,
 * holding the group's lock around each call and releasing it in finally even when validation
 * throws.
 */
package com.f1j.ss;

import com.f1j.util.DefinedNameValidator;
import com.f1j.util.Group;

public class DefinedNameValidatorImpl implements DefinedNameValidator {
	public DefinedNameValidatorImpl() {

	}

	public boolean isValidDefinedName(Group grp, String name) {
		grp.getLock();
		try {
			return DefinedName.isValidName(grp, name);
		} finally {
			grp.releaseLock();
		}
	}

	public String makeValidDefinedName(Group grp, String name) {
		grp.getLock();
		try {
			return DefinedName.makeValidName(grp, name);
		} finally {
			grp.releaseLock();
		}
	}
}
