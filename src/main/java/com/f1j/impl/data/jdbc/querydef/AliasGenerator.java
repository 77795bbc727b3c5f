package com.f1j.impl.data.jdbc.querydef;

/**
 * AliasGenerator represents a method generating aliases from one identifier.
 * Each identifier must produce a unique alias. An identifier to be processed
 * by an object of this type must be passed into the call of the
 * {@link #generateAlias(String, boolean)} method.
 */
interface AliasGenerator {
	
	/**
	 * Generates an alias from <code>id</code> and ensures
	 * that it is unique.
	 * @param id the identifier to use as basis for alias generation
	 * @param reservePlainName iff <code>true</code> the plain
	 * <code>id</code> is not used as alias; a numbered alias is generated instead
	 * @return a unique alias for <code>id</code>
	 */
	public String generateAlias(String id, boolean reservePlainName);
}
