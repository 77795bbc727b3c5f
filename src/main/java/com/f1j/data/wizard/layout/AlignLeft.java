package com.f1j.data.wizard.layout;

import com.f1j.data.DataRangeGenerator;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

public class AlignLeft extends Layout {
	// It does not show the Range header
	// It starts the group headings in the first column
	public AlignLeft(RscBase rscBase, Group lang) {
		// resource ids of the layout name and description
		super(rscBase, lang, 1073741832, 1073741833);
	}

	public void onRangeHeader() {
		// The range header is skipped in this layout
	}

	/**
	 * The label and the field value share one cell in the first column, with no indent for deeper
	 * groups. There is no separate group column, which is why the width counts details only.
	 */
	public void onGroupHeader(int nGroupIndex) {
		DataRangeGenerator.Generate generator = getGenerator();
		generator.startGroupHeaderRow(nGroupIndex);
		generator.startCell();
		generator.appendCellText(getDisplayNamesOfGroups()[nGroupIndex] + " ");
		generator.appendCellField(getNamesOfGroups()[nGroupIndex]);
		generator.endCell();
		generator.endRow();
	}

	// The rows of the base layout minus the range header,
	// plus one header row for each group
	public int getGeneratedRangeHeight() {
		// Example: with 2 groups and summaries on every group, the base gives 8, so this returns 8
		// - 1 + 2 = 9.
		int nNumGroups = getNamesOfGroups().length;
		// There is one more generated section (range header) but we step over this one.
		int nGeneratedHeight = super.getGeneratedRangeHeight() - 1 + nNumGroups;
		return nGeneratedHeight;
	}

	/**
	 * The minimum of 1 leaves a column for the group header cell even when there are no detail
	 * fields.
	 */
	public int getGeneratedRangeWidth() {
		// Each detail counts as a column. There is always at least 1 column
		return Math.max(getNamesOfDetails().length, 1);
	}
}
