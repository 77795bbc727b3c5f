package com.f1j.ss;

/**
 * Adds accounting underline styles to the drawing font format.
 */
public interface FontFormat extends com.f1j.drawing.paint.FontFormat {
	/**
	 * These aliases let users of this interface name the accounting underlines without reaching
	 * into the paint enum.
	 */
	public static final com.f1j.paint.FontFormat.EUnderline eUnderlineSingleAccounting = com.f1j.paint.FontFormat.EUnderline.SINGLE_ACCOUNTING;
	public static final com.f1j.paint.FontFormat.EUnderline eUnderlineDoubleAccounting = com.f1j.paint.FontFormat.EUnderline.DOUBLE_ACCOUNTING;

	/**
	 * Return true if the underline type set for this font is one of
	 * the two accounting style underlines, else returns false.
	 * <p/>
	 * @return true if the underline type set for this font is one of
	 *         the two accounting style underlines, else returns false.
	 */
	boolean isAccountingUnderline();

	/**
	 * Turns the accounting style of the current underline on or off.
	 * <p/>
	 * @param value false to turn off the accounting style
	 *              underline, true to turn it on.
	 */
	void setAccountingUnderline(boolean value);
}
