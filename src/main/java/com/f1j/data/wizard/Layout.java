package com.f1j.data.wizard;

/**
 * A layout of the report and listing wizards: where the group and detail fields of a generated
 * range go. The builder calls the hooks in sheet order, range and group headers outer to inner,
 * the detail header, detail and detail footer, then group and range footers inner to outer.
 */
public interface Layout
{
	public void onRangeHeader();

	public void onRangeFooter();

	public void onGroupHeader(int nGroupIndex);

	public void onGroupFooter(int nGroupIndex);

	public void onDetailHeader();

	public void onDetail();

	public void onDetailFooter();

	/**
	 * The number of rows the hooks write.
	 */
	public int getGeneratedRangeHeight();

	/**
	 * The number of columns the hooks write.
	 */
	public int getGeneratedRangeWidth();
}
