package com.f1j.ss.styles;

import com.f1j.impl.drawing.font.SchemeFontValue;
import com.f1j.impl.paint.UnderlineStyle;
import com.f1j.impl.paint.color.ColorImpl;
import com.f1j.util.AbstractIndexable;
import com.f1j.util.CopyableConst;
import com.f1j.util.ValueFormat;

/**
 * Enumerate the properties that can be associated with an extended format,
 * and (by extension), a cell format.
 */

public enum DifferentialProperty {
	// Fills
	FILL_PATTERN(PatternImpl.class, DifferentialPropertyFamily.FILL),
	/** The fill's foreground color. May also be specified by using the
	 * pattern color property (for an absolute color).
	 */
	FILL_FOREGROUND_COLOR(ColorImpl.class, DifferentialPropertyFamily.FILL),
	/**
	 * The fill's background color.
	 */
	FILL_BACKGROUND_COLOR(ColorImpl.class, DifferentialPropertyFamily.FILL),
	/** The fill's gradient. */
	FILL_GRADIENT(null, DifferentialPropertyFamily.FILL),

	// Fonts
	FONT_COLOR(ColorImpl.class, DifferentialPropertyFamily.FONT),

	// Borders -- the values are all SingleBorder
	BORDER_TOP(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	BORDER_BOTTOM(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	BORDER_LEFT(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	BORDER_RIGHT(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	/**
	 * Holds the diagonal's style and color; BORDER_DIAGONAL_UP and BORDER_DIAGONAL_DOWN only say
	 * which diagonals are drawn.
	 */
	BORDER_DIAGONAL(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	BORDER_VERTICAL(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	BORDER_HORIZONTAL(SingleBorder.class, DifferentialPropertyFamily.BORDER),
	BORDER_DIAGONAL_UP(Boolean.class, DifferentialPropertyFamily.BORDER),
	BORDER_DIAGONAL_DOWN(Boolean.class, DifferentialPropertyFamily.BORDER),

	// Alignment
	ALIGNMENT_HORIZONTAL(Short.class, DifferentialPropertyFamily.ALIGNMENT),
	ALIGNMENT_VERTICAL(Short.class, DifferentialPropertyFamily.ALIGNMENT),
	ALIGNMENT_ROTATION(Short.class, DifferentialPropertyFamily.ALIGNMENT),

	/** Indent as an absolute value. */
	ALIGNMENT_ABSOLUTE_INDENT(Integer.class, DifferentialPropertyFamily.ALIGNMENT),

	ALIGNMENT_READING_ORDER(Short.class, DifferentialPropertyFamily.ALIGNMENT),
	ALIGNMENT_WRAP(Boolean.class, DifferentialPropertyFamily.ALIGNMENT),
	ALIGNMENT_DISTRIBUTED(Boolean.class, DifferentialPropertyFamily.ALIGNMENT),
	ALIGNMENT_SHRINK_TO_FIT(Boolean.class, DifferentialPropertyFamily.ALIGNMENT),
	ALIGNMENT_MERGE_CELLS(Boolean.class, DifferentialPropertyFamily.ALIGNMENT),

	FONT_NAME(String.class, DifferentialPropertyFamily.FONT),
	FONT_BOLD(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_UNDERLINE(UnderlineStyle.class, DifferentialPropertyFamily.FONT),
	/**
	 * A null value class makes both isCopyableValueClass and isIndexableValueClass false;
	 * FILL_GRADIENT is the same.
	 */
	FONT_SCRIPT(null, DifferentialPropertyFamily.FONT),
	FONT_ITALIC(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_STRIKETHROUGH(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_OUTLINE(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_SHADOW(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_CONDENSED(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_EXTENDED(Boolean.class, DifferentialPropertyFamily.FONT),
	FONT_CHARSET(Integer.class, DifferentialPropertyFamily.FONT),
	FONT_FAMILY(Integer.class, DifferentialPropertyFamily.FONT),
	/** Size of the font, in twips */
	FONT_SIZE_TWIPS(Integer.class, DifferentialPropertyFamily.FONT),
	FONT_SCHEME(SchemeFontValue.class, DifferentialPropertyFamily.FONT),

	// Number format
	NUMBER_FORMAT(ValueFormat.class, DifferentialPropertyFamily.NUMBER, true),

	ALIGNMENT_RELATIVE_INDENT(Integer.class, DifferentialPropertyFamily.ALIGNMENT),

	// Protection
	PROTECTION_LOCKED(Boolean.class, DifferentialPropertyFamily.PROTECTION),
	PROTECTION_HIDDEN(Boolean.class, DifferentialPropertyFamily.PROTECTION),
	;

	/**
	 * The class of the value that the property can take on.
	 */
	final private Class m_valueClass;
	/** Whether the class of values are copyable. */
	final private boolean m_isCopyable;
	/** Whether the class of values support indexes. */
	final private boolean m_isIndexable;

	final private DifferentialPropertyFamily m_family;
	/**
	 * Only NUMBER_FORMAT passes true here; every other constant uses the two-argument constructor,
	 * which passes false.
	 */
	final private boolean m_isBorrowed;
	/**
	 * Derived from the ordinal, so inserting or reordering constants changes the masks of every
	 * constant that follows.
	 */
	final private long m_bitMask; // A bitmask that isolates this property in a 64-bit long.

	private DifferentialProperty(Class valueClass,
								 DifferentialPropertyFamily family) {
		this(valueClass, family, false);
	}

	/**
	 * Contruct one of the enums.
	 * @param valueClass Class derivation of the values.
	 * @param family One of the known families of props.
	 * @param isBorrowed Whether the value of the property should be treated
	 * "as if it were borrowed."
	 */
	private DifferentialProperty(Class valueClass,
								 DifferentialPropertyFamily family, boolean isBorrowed) {
		m_valueClass = valueClass;
		// Both flags depend only on the value class and are computed once per constant.
		m_isCopyable = m_valueClass != null &&
									 CopyableConst.class.isAssignableFrom(m_valueClass);
		m_isIndexable = m_valueClass != null &&
										AbstractIndexable.class.isAssignableFrom(m_valueClass);
		m_family = family;
		m_isBorrowed = isBorrowed;

		// With assertions off, a 65th constant gets 1L << 64, which Java reduces to 1L << 0. Its
		// mask would then equal FILL_PATTERN's.
		assert this.ordinal() < 64; // If trigger, need different way to find mask.

		// For example, FILL_PATTERN at ordinal 0 gets 0x1 and FONT_COLOR at ordinal 4 gets 0x10.
		m_bitMask = 1L << this.ordinal();
	}

	Class getValueClass() {
		return m_valueClass;
	}

	/** @return Whether objects of the class implement the
	 *	CopyableConst interface. */
	boolean isCopyableValueClass() {
		return m_isCopyable;
	}

	/** @return Whether objects of the class implement the AbstractIndexable
	 * interface. */
	boolean isIndexableValueClass() {
		return m_isIndexable;
	}

	/** @return Family this prop belongs to. */
	public DifferentialPropertyFamily getFamily() {
		return m_family;
	}

	/** If the value of the property should be treated "as if it were borrowed"
	 * @return Whether the property value should be treated as if it were borrowed. */
	boolean isBorrowedValue() {
		return m_isBorrowed;
	}

	/** A bit mask of one bit, in the position of the enum ordinal.
	 * @return a long with one bit set. */
	long getBitMask() {
		return m_bitMask;
	}
}
