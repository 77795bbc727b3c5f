package com.f1j.ss;

/**
 * Adds the cell alignments of a sheet to the paint alignment format: general, fill and center
 * across cells, the indent and merged cells.
 */
public interface AlignFormat extends com.f1j.paint.AlignFormat {
	/**
	 * Properties advise ID
	 */
	public static final EProperty eIndent = new EProperty();
	public static final EProperty eMergeCells = new EProperty();

	/**
	 * The horizontal codes that only cells have: general (0), fill (4) and center across cells
	 * (6). Together with the paint codes they run from 0 to 7.
	 */
	public static final EHorizontal eHorizontalGeneral = new EHorizontal((short) 0);
	public static final EHorizontal eHorizontalFill = new EHorizontal((short) 4);
	public static final EHorizontal eHorizontalCenterAcrossCells = new EHorizontal((short) 6);

	/**
	 * Returns true when the cells of the range are merged into one.
	 */
	boolean isMergeCells();

	void setMergeCells(boolean mergeCells);

	/**
	 * Returns the indent of the cell text, in characters.
	 */
	int getIndent();

	void setIndent(int indent);
}
