package com.f1j.data.wizard.layout;

import com.f1j.data.DataRangeGenerator;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
  This layout displays the group and detail fields without any headers or footers.
  The layout contains only one line per detail.
 */
public class Simple extends Layout {
	public Simple(RscBase rscBase, Group lang) {
		// resource ids of the layout name and description
		super(rscBase, lang, 1073741824, 1073741825);
	}

	public void onRangeHeader() {
	}

	public void onRangeFooter() {
	}

	public void onGroupHeader(int nIndex) {
	}

	public void onGroupFooter(int nIndex) {
	}

	/**
	 * Every hook other than this one writes nothing. Each record is one row holding the group
	 * fields followed by the detail fields, which fills the inherited width of groups + details.
	 */
	public void onDetail() {
		DataRangeGenerator.Generate generator = getGenerator();
		// output the group values first, then the details
		String[] strGroups = getNamesOfGroups();
		generator.startDetailRow();
		for (int i = 0; i < strGroups.length; i++) {
			generator.startCell();
			generator.appendCellField(strGroups[i]);
			generator.endCell();
		}
		String[] strDetails = getNamesOfDetails();
		for (int i = 0; i < strDetails.length; i++) {
			generator.startCell();
			generator.appendCellField(strDetails[i]);
			generator.endCell();
		}
		generator.endRow();
	}

	public void onDetailHeader() {
	}

	public void onDetailFooter() {
	}

	/**
	 * This stays correct only while every other hook writes no rows. If one starts writing, this
	 * count must change too.
	 */
	public int getGeneratedRangeHeight() {
		// For the simple layout, this is easy...just the detail (1)
		return 1;
	}

}
