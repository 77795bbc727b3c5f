/*
 * Groups DifferentialProperty values into the six families returned by getFamily.
 */
package com.f1j.ss.styles;

public enum DifferentialPropertyFamily {

	NUMBER,
	ALIGNMENT,
	FONT,
	BORDER,
	FILL,
	PROTECTION;
}
