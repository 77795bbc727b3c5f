package com.f1j.data.wizard;

import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
 * A style of the report and listing wizards: the formats that the generated range gives the
 * cells and rows of each kind. Each format is a list of attribute name and value pairs, as
 * XML2Format takes them. This style gives every kind no formats, so the generated cells keep
 * the sheet's default format.
 */
public class Style extends LayoutStyleBase
{
	private static final String[][] s_noFormats = new String[0][];

	public Style(RscBase rscBase, Group lang, int nStyleName, int nStyleDescription)
	{
		super(rscBase, lang, nStyleName, nStyleDescription);
	}

	public String[][] getRangeHeaderCellFormats()
	{
		return s_noFormats;
	}

	public String[][] getRangeHeaderRowFormats()
	{
		return s_noFormats;
	}

	public String[][] getRangeFooterCellFormats()
	{
		return s_noFormats;
	}

	public String[][] getRangeFooterRowFormats()
	{
		return s_noFormats;
	}

	public String[][] getGroupHeaderCellFormats(int nGroupIndex)
	{
		return s_noFormats;
	}

	public String[][] getGroupHeaderRowFormats(int nGroupIndex)
	{
		return s_noFormats;
	}

	public String[][] getGroupFooterCellFormats(int nGroupIndex)
	{
		return s_noFormats;
	}

	public String[][] getGroupFooterRowFormats(int nGroupIndex)
	{
		return s_noFormats;
	}

	public String[][] getDetailHeaderCellFormats()
	{
		return s_noFormats;
	}

	public String[][] getDetailHeaderRowFormats()
	{
		return s_noFormats;
	}

	public String[][] getDetailFooterCellFormats()
	{
		return s_noFormats;
	}

	public String[][] getDetailFooterRowFormats()
	{
		return s_noFormats;
	}

	public String[][] getDetailCellFormats()
	{
		return s_noFormats;
	}

	public String[][] getDetailRowFormats()
	{
		return s_noFormats;
	}
}
