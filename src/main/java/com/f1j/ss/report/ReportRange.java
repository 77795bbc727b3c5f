/*
 * Declares the contract for a report range on a sheet, extending DataRange. It exposes template,
 * banding and grouping metadata, switches between design and run modes, and keeps its sheet
 * position in step with edits through fixup and move. It also writes group indices and takes XSLT
 * settings.
 */
package com.f1j.ss.report;

import com.f1j.data.DataRange;
import com.f1j.data.query.SortingModelInfoModifier;
import com.f1j.ss.BifWriter;
import com.f1j.ss.CalcIdentifier;
import com.f1j.ss.CalcIdentifierSource;
import com.f1j.ss.TArea;
import com.f1j.util.F1Exception;

import java.net.MalformedURLException;

public interface ReportRange extends DataRange {
	
	/**
	 * Value written for the version attribute named below.
	 */
	static final String DRML_RANGE_ATTR_VERSION_1000 = "1000";
	static final String DRML_RANGE_ATTR_VERSION = "version";
	static final String DRML_RANGE_FORMULA_ORIGIN = "formula-origin";

	public TemplateModel getTemplateModel();
	public BandingModel getBandingModel();
	public int[] getBandRowCounts();
	public void setBandRowCounts(int[] bandRowCounts) throws F1Exception;
	public ChooseBandsDlgModel getChooseBandsDlgModel();
	public void invokeDesignMode();
	public void invokeRunMode();
	public void update() throws F1Exception;
	/**
	 * Grouping levels are addressed by a category and level pair, and the same pair indexes the
	 * calc and model lookups below.
	 */
	public String getGroupName(int nCategory, int nLevel);
	public CalcIdentifierSource getCalcFieldSource();
	public CalcIdentifierSource getCalcGroupingSource();
	public CalcIdentifierSource getCalcVirtualNameSource();
	public CalcIdentifier getCalcGroupingLevel(int nCategory, int nLevel);
	public GroupingLevel getGroupingLevel(int nCategory, int nLevel);
	public int getFieldCount();
	public String[] getFieldNames();
	public boolean isDesignMode();
	/**
	 * The caller supplies the affected and source areas, the sheet index, and whether the edit
	 * deletes cells, so the range can adjust its own bounds.
	 */
	public void fixup(TArea area, TArea source, int sheetIndex, boolean deleteOp);
	public void setUserSpecifiedXsl(boolean bUserSpecifiedXsl) throws F1Exception;
	public boolean isUserSpecifiedXsl();
	public short getInsertMode();
	public boolean isAdjustColWidth();
	public SortingModelInfoModifier getDetailSortingModelInfoModifier();
	public boolean intersects(int row, int col);
	/**
	 * The four arguments give the new bounds as top row, left column, bottom row and right column.
	 */
	public void move(int topRow, int leftCol, int bottomRow, int rightCol) throws F1Exception;
	public boolean hasTemplate();
	public void writeGroupIndices(BifWriter out) throws Exception;
	public void setXSLTDocumentPath(String path) throws MalformedURLException, F1Exception;
	public void setXSLTDocument(String xsltDoc) throws F1Exception;
}
