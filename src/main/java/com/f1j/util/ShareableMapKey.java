package com.f1j.util;

/**
 * Self-typed, so makeUniqueCopy returns the concrete key type.
 */
public interface ShareableMapKey<K extends ShareableMapKey<K>> {
	/**
	 * @param dstOwner
	 * @return a unique key for dstOwner
	 */
	public K makeUniqueCopy(ShareableMap<K, ?> dstOwner);
}
