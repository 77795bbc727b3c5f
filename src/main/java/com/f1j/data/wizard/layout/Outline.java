/*
 * Outline layout: drops the range header and steps each group header right by its level with blank
 * cells. Detail header, detail, group footer and range footer rows start with one blank cell per
 * group, so the detail columns sit after the group columns. The inherited width, groups plus
 * details, fits these rows. The row count is adjusted to match the sections it drops and adds.
 */
package com.f1j.data.wizard.layout;

import com.f1j.data.DataRangeGenerator;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
 * Layout that indents each group header by its group level.
 */
public class Outline extends Layout {
	public Outline(RscBase rscBase, Group lang) {
		// resource ids of the layout name and description
		super(rscBase, lang, 1073741830, 1073741831);
	}

	public void onRangeHeader() {
		// in this layout we don't supply a range header
	}

	/**
	 * Same check and summaries as the base footer, with blank unformatted cells first so each
	 * summary sits under its detail column.
	 */
	public void onRangeFooter() {
		DataRangeGenerator.Generate generator = getGenerator();
		if (doRangeFooter()) {
			generator.startRangeFooterRow();
			int nNumGroups = getDisplayNamesOfGroups().length;
			for (int i = 0; i < nNumGroups; i++) {
				generator.startCellNoFormat();
				generator.appendCellText(null);
				generator.endCell();
			}
			String[] strDetails = getNamesOfDetails();
			for (int i = 0; i < strDetails.length; i++) {
				generator.startCell();
				generator.appendRangeSummary(strDetails[i]);
				generator.endCell();
			}
			generator.endRow();
		}
	}

	/**
	 * Header for group level n gets n blank cells, then one cell with the group's display name, a
	 * space and its field value. Example: index 2 puts the heading in the third column.
	 */
	public void onGroupHeader(int nGroupIndex) {
		DataRangeGenerator.Generate generator = getGenerator();
		generator.startGroupHeaderRow(nGroupIndex);
		for (int i = 0; i < nGroupIndex; i++) {
			generator.startCellNoFormat();
			generator.appendCellText(null);
			generator.endCell();
		}
		generator.startCell();
		generator.appendCellText(getDisplayNamesOfGroups()[nGroupIndex] + " ");
		generator.appendCellField(getNamesOfGroups()[nGroupIndex]);
		generator.endCell();
		generator.endRow();
	}

	/**
	 * Same two rows as the base footer (a summary row and an empty row); the summary row is padded
	 * with one blank cell per group.
	 */
	public void onGroupFooter(int nGroupIndex) {
		if (doGroupFooter(nGroupIndex)) {
			DataRangeGenerator.Generate generator = getGenerator();
			generator.startGroupFooterRow(nGroupIndex);
			int nNumGroups = getNamesOfGroups().length;
			for (int i = 0; i < nNumGroups; i++) {
				generator.startCellNoFormat();
				generator.appendCellText("");
				generator.endCell();
			}
			String[] strDetails = getNamesOfDetails();
			for (int i = 0; i < strDetails.length; i++) {
				generator.startCell();
				generator.appendSummary(strDetails[i]);
				generator.endCell();
			}
			generator.endRow();
			generator.startGroupFooterRow(nGroupIndex);
			generator.endRow();
		}
	}

	/**
	 * The padding cells use startCell rather than startCellNoFormat, so they take the cell
	 * formatting.
	 */
	public void onDetail() {
		DataRangeGenerator.Generate generator = getGenerator();
		generator.startDetailRow();
		int nNumGroups = getNamesOfGroups().length;
		for (int i = 0; i < nNumGroups; i++) {
			generator.startCell();
			generator.appendCellText(null);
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
		DataRangeGenerator.Generate generator = getGenerator();
		generator.startDetailHeaderRow();
		int nNumGroups = getNamesOfGroups().length;
		for (int i = 0; i < nNumGroups; i++) {
			generator.startCellNoFormat();
			generator.appendCellText(null);
			generator.endCell();
		}
		String[] strDisplayDetails = getDisplayNamesOfDetails();
		for (int i = 0; i < strDisplayDetails.length; i++) {
			generator.startCell();
			generator.appendCellText(strDisplayDetails[i]);
			generator.endCell();
		}
		generator.endRow();
	}

	/**
	 * Example: 2 groups where the base count is 8 gives 8 - 1 + 2 = 9.
	 */
	public int getGeneratedRangeHeight() {
		// this is the same as the super except we omit the range header row
		// and add one header row for each group
		int nNumGroups = getNamesOfGroups().length;
		return super.getGeneratedRangeHeight() - 1 + nNumGroups;
	}

}
