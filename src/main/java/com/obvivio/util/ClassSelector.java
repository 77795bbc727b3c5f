package com.obvivio.util;

/**
 * Selects a subset of classes.
 *
 */
public interface ClassSelector {
	/**
	 * Returns true iff <code>cl</code> is an element of this selection.
	 */
	public boolean selectsClass(Class cl);
}
