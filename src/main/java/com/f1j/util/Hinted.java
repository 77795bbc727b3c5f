/*
 * Declares a paired setter and getter for an integer copy hint.
 */
package com.f1j.util;

public interface Hinted
{
	int setCopyHint(int copyHint);
	int getCopyHint();
}
