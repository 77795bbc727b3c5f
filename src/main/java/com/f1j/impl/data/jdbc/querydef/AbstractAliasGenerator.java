package com.f1j.impl.data.jdbc.querydef;

/**
 * AbstractAliasGenerator implements the service interface {@link AliasGenerator}
 * with a facility by which unique aliases can be generated from one
 * identifier. A specific alias scheme must be implemented using a derived
 * class.
 */
abstract class AbstractAliasGenerator implements AliasGenerator {

	/**
	 * Spaces and dots become underscores. A numeric suffix is appended, and the base is cut by one
	 * character whenever base plus suffix would exceed the limit. Example: with a limit of 10,
	 * "dbo_orders" is taken, and "dbo_orders1" has 11 characters, so "dbo_order" is tried next.
	 */
	public String generateAlias(String alias, boolean reservePlainNameForFirst) {
		String newAlias = null;

		boolean done = false;
		int ordinal = reservePlainNameForFirst ? 1 : 0;
		String baseName = alias.replaceAll(
				"[. ]", "_");  //$NON-NLS-1$  //$NON-NLS-2$

		while (!done) {
			String name = ordinal > 0 ? Integer.toString(ordinal) : "";   //$NON-NLS-1$
			if (baseName.length() + name.length() > getMaxAliasLength()) {
				if (baseName.length() > 1) {
					baseName = baseName.substring(0, baseName.length() - 1);
					// After each cut the suffix restarts, so the shortened plain name is tried
					// again unless it is reserved.
					ordinal = reservePlainNameForFirst ? 1 : 0;
				} else {
					// No alias fits once the base is one character, so null is returned.
					done = true;
				}
			} else {
				if (!exists(baseName + name)) {
					newAlias = baseName + name;
					done = true;
				} else {
					ordinal++;
				}
			}
		}
		return newAlias;
	}

	protected abstract boolean exists(String alias);

	protected abstract int getMaxAliasLength();
}
