package com.f1j.ss;

/**
 * Widens two package-private hooks to protected so subclasses outside the package can override
 * them.
 */
public class DocumentOpenCallbackPvt extends DocumentOpenCallback {
	/** Access to protected method isReadQueryCache of DocumentOpenCallback
	 */
	protected boolean isReadQueryCache() {
		return super.isReadQueryCache();
	}
	
	/** Access to protected method attachToExistingCache of DocumentOpenCallback
	 */
	protected boolean attachToExistingCache() {
		return super.attachToExistingCache();
	}
}
