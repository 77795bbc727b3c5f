package com.f1j.ss;

/** Modifier to be returned from notifyFinished method of a DocumentOpenCallback.
 */
public interface DocumentModifier {

	/** Indicate to Document that it is read-only.
	 * @return true if the Document is read-only.
	 */
	public abstract boolean isReadOnly();

}
