package com.f1j.ss;

/**
 * Constants specifying whether a document cache should be used.
 */
public final class DocumentCacheUse {
	private DocumentCacheUse() {
	}

	/**
	 * The private constructor stops other code from creating more values; compare these by
	 * identity.
	 */
	public static DocumentCacheUse USE_ALWAYS = new DocumentCacheUse();
	public static DocumentCacheUse USE_NEVER = new DocumentCacheUse();
	public static DocumentCacheUse USE_AUTO = new DocumentCacheUse();
}
