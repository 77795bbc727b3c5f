package com.f1j.data.wizard.layout;

import com.f1j.data.DataRangeGenerator;
import com.f1j.util.Group;
import com.f1j.util.RscBase;

/**
 * Layout that indents each group field by its group level.
 */
public class Stepped extends Layout implements com.f1j.data.wizard.Layout {
	public Stepped(RscBase rscBase, Group lang) {
		// resource ids of the layout name and description
		super(rscBase, lang, 1073741826, 1073741827);
	}

	/**
	 * The indent is nGroupIndex unformatted blank cells. Only the field value is written, with no
	 * display-name label.
	 */
	public void onGroupHeader(int nGroupIndex) {
		// One empty cell per group level before the group field
		DataRangeGenerator.Generate generator = super.getGenerator();
		generator.startGroupHeaderRow(nGroupIndex);
		for (int i = 0; i < nGroupIndex; i++) {
			generator.startCellNoFormat();
			generator.appendCellText("");
			generator.endCell();
		}
		generator.startCell();
		generator.appendCellField(getNamesOfGroups()[nGroupIndex]);
		generator.endCell();
		generator.endRow();
	}

	/**
	 * One blank cell per group aligns the summaries under the detail columns. The empty row after
	 * them is the second row counted for each footer.
	 */
	public void onGroupFooter(int nGroupIndex) {
		if (doGroupFooter(nGroupIndex)) {
			DataRangeGenerator.Generate generator = getGenerator();
			generator.startGroupFooterRow(nGroupIndex);
			for (int i = 0, j = getNamesOfGroups().length; i < j; i++) {
				generator.startCellNoFormat();
				generator.appendCellText("");
				generator.endCell();
			}
			for (int i = 0, j = getNamesOfDetails().length; i < j; i++) {
				String strDetail = getNamesOfDetails()[i];
				generator.startCell();
				generator.appendSummary(strDetail);
				generator.endCell();
			}
			generator.endRow();

			generator.startGroupFooterRow(nGroupIndex);
			generator.endRow();

		}
	}

	/**
	 * This tests hasSummaryFields directly rather than doRangeFooter, so overriding doRangeFooter
	 * does not change this row. The height count still uses doRangeFooter.
	 */
	public void onRangeFooter() {
		DataRangeGenerator.Generate generator = getGenerator();
		if (generator.hasSummaryFields()) {
			generator.startRangeFooterRow();
			for (int i = 0, j = getNamesOfGroups().length; i < j; i++) {
				generator.startCellNoFormat();
				generator.appendCellText("");
				generator.endCell();
			}
			for (int i = 0, j = getNamesOfDetails().length; i < j; i++) {
				generator.startCell();
				generator.appendRangeSummary(getNamesOfDetails()[i]);
				generator.endCell();
			}
			generator.endRow();
		}
	}

	/**
	 * Blank cells fill the group columns so that detail fields line up under the summaries.
	 */
	public void onDetail() {
		DataRangeGenerator.Generate generator = getGenerator();
		generator.startDetailRow();
		for (int i = 0, j = getNamesOfGroups().length; i < j; i++) {
			generator.startCell();
			generator.appendCellText("");
			generator.endCell();
		}
		for (int i = 0, j = getNamesOfDetails().length; i < j; i++) {
			generator.startCell();
			generator.appendCellField(getNamesOfDetails()[i]);
			generator.endCell();
		}
		generator.endRow();
	}

	/**
	 * No detail header row is written here, while onRangeHeader is inherited and still writes its
	 * row.
	 */
	public void onDetailHeader() {
	}

	// The rows of the base layout minus the range header,
	// plus one header row for each group
	public int getGeneratedRangeHeight() {
		// The row subtracted here matches the detail header that onDetailHeader never writes; the
		// base range header is still emitted.
		int nNumGroups = getNamesOfGroups().length;
		// There is one more generated section (range header) but we step over this one.
		int nGeneratedHeight = super.getGeneratedRangeHeight() - 1 + nNumGroups;
		return nGeneratedHeight;
	}

}
