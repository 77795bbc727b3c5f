package com.f1j.data.wizard.layout;

import com.f1j.data.DataRangeGenerator;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
   This layout does not show the Range header.
   The group headings are right aligned.
   */
public class AlignRight extends Layout {

	public AlignRight(RscBase rscBase, Group lang) {
		// resource ids of the layout name and description
		super(rscBase, lang, 1073741834, 1073741835);
	}

	public void onRangeHeader() {
		// The range header is skipped in this layout
	}

	public void onGroupHeader(int nGroupIndex) {
		DataRangeGenerator.Generate generator = getGenerator();
		generator.startGroupHeaderRow(nGroupIndex);
		generator.startCell();
		generator.appendCellText(getDisplayNamesOfGroups()[nGroupIndex] + " ");
		// The attribute is added while the cell is still open, between startCell and endCell.
		generator.addCellAttribute("alignment-horizontal", "right");
		generator.appendCellField(getNamesOfGroups()[nGroupIndex]);
		generator.endCell();
		generator.endRow();
	}

	// The rows of the base layout minus the range header,
	// plus one header row for each group
	public int getGeneratedRangeHeight() {
		// Example: with 2 groups and no group footers, the base gives 4, so this returns 4 - 1 + 2
		// = 5.
		int nNumGroups = getNamesOfGroups().length;
		// There is one more generated section (range header) but we step over this one.
		int nGeneratedHeight = super.getGeneratedRangeHeight() - 1 + nNumGroups;
		return nGeneratedHeight;
	}

	/**
	 * Group headers sit in the first detail column rather than in their own columns. The minimum
	 * of 1 keeps a column for them when there are no detail fields.
	 */
	public int getGeneratedRangeWidth() {
		// Each detail counts as a column. There is always at least 1 column
		return Math.max(getNamesOfDetails().length, 1);
	}
}
