package com.f1j.impl.paint;

/**
 * Describes a change to a range of palette entries.
 *
 */
public class PaletteEvent {
	/**
	 * The {@code Palette} where the event happened.
	 */
	private PaletteImpl m_pltColors;
	/**
	 * The palette index for the first entry that changed
	 */
	private int m_iStartIndex;
	/**
	 * The palette index for the last entry that changed
	 */
	private int m_iEndIndex;

	/**
	 * Returns the last index (inclusive) that changed in the underlying
	 * {@code Palette}.
	 *
	 * @return The last index (inclusive) that changed in the underlying
	 * {@code Palette}.
	 */
	public int getEndIndex() {
		return m_iEndIndex;
	}

	/**
	 * Returns the {@code Palette} where the event happened.
	 *
	 * @return The {@code Palette} where the event happened.
	 */
	public PaletteImpl getPalette() {
		return m_pltColors;
	}

	/**
	 * Returns the RGB value for the palette color at <code>index</code>.
	 *
	 * @param index the index of the palette entry
	 * @return the RGB value for the palette color at <code>index</code>.
	 * @see PaletteImpl#getRGB
	 */
	public int getRGB(int index) {
		// Delegates to the palette, so calling this before set throws NullPointerException.
		return m_pltColors.getRGB(index);
	}

	/**
	 * Returns the first index (inclusive) that changed in the underlying
	 * {@code Palette}.
	 *
	 * @return The first index (inclusive) that changed in the underlying
	 * {@code Palette}.
	 */
	public int getStartIndex() {
		return m_iStartIndex;
	}

	/**
	 * Nothing is validated here: the palette may be null, and startIndex may exceed endIndex.
	 * Instances can be reused by calling set again.
	 */
	public void set(PaletteImpl palette, int startIndex, int endIndex) {
		m_pltColors = palette;
		m_iStartIndex = startIndex;
		m_iEndIndex = endIndex;
	}

	/**
	 * Returns true if both the start and the end index of the event
	 * lie outside the user defined color range, i.e. refer to system
	 * <code><B>Color</B></code> entries.
	 * @return true if neither the start nor the end index is a
	 * user defined color.
	 */
	public boolean isSystemColor() {
		// Only the two endpoints are tested. Start 2 with end 0x41 returns true, even though user
		// colors 8 to 0x3f lie between them.
		return ((m_iStartIndex < PaletteConstants.kFirstUserDefinedColor) || (m_iStartIndex > PaletteConstants.kLastUserDefinedColor)) &&
				((m_iEndIndex < PaletteConstants.kFirstUserDefinedColor) || (m_iEndIndex > PaletteConstants.kLastUserDefinedColor));
	}
}
