package com.f1j.ss.styles;

import com.f1j.ss.BorderFormat;
import com.f1j.ss.FontFormat;
import com.f1j.ss.ProtectionFormat;
import com.f1j.ss.ValidationFormat;
import com.f1j.util.NumberFormat;

/**
 * The number, alignment, font, border, fill, protection and validation
 * formats that make up an extended format.
 */
public interface ExtendedFormat {

	NumberFormat getNumberFormat();

	AlignmentFormat getAlignmentFormat();

	FontFormat getFontFormat();

	BorderFormat getBorderFormat();

	FillFormat getFillFormat();

	ProtectionFormat getProtectionFormat();

	/**
	 * No DifferentialPropertyFamily covers validation, so applyExtendedFormat never copies this
	 * format.
	 */
	ValidationFormat getValidationFormat();
}
