package com.f1j.office;

/**
 * The file format generation whose features a document keeps to, from the most restrictive to
 * the least. The order is also that of the lists the user picks a mode from.
 */
public enum CompatibilityMode
{
	OFFICE_97,
	OFFICE_2007,
	ACTUATE_CURRENT_VERSION;

	/**
	 * @return whether a document in this mode may use the features of mode.
	 */
	public boolean isCompatibleWith(CompatibilityMode mode)
	{
		return ordinal() >= mode.ordinal();
	}

	/**
	 * @return the more restrictive of a and b.
	 */
	public static CompatibilityMode mostRestrictive(CompatibilityMode a, CompatibilityMode b)
	{
		return a.ordinal() <= b.ordinal() ? a : b;
	}
}
