/*
 * Declares a whole pivot range. It links to an RWPivotCache, holds fields created by makeField,
 * exposes row, column, page and data areas, and stores formats bound to pivot areas through
 * createFormatRule. Most of the interface is setter and getter pairs for captions, style names,
 * version numbers, display flags and sheet placement. Field-specific members are reached by
 * casting, because getField returns the base type RWPivotField and the areas come back as RWArea.
 */
package com.f1j.ss.pivot;

import com.f1j.ss.TArea;
import com.f1j.ss.styles.RWDifferentialFormat;
import com.f1j.util.Disposable;

public interface RWPivotRange extends Disposable {
    void resetIndexes();

    void setName(String name);

    String getName();

    /**
     * The cache is held as an object, not an index; RWPivotCache.getIndex exposes the cache's own
     * index.
     */
    void setCache(RWPivotCache cache);

    RWPivotCache getCache();

    void setIsDataOnRows(boolean dataOnRows);

    boolean isDataOnRows();

    void setDataPosition(int index);

    int getDataPosition();

    /**
     * Auto format, like chart format further down, is an int code whose allowed values the
     * signature does not name.
     */
    void setAutoFormat(int autoFormat);

    int getAutoFormat();

    void setApplyAlignmentFormats(boolean value);

    boolean applyAlignmentFormats();

    void setApplyBorderFormats(boolean value);

    boolean applyBorderFormats();

    void setApplyFontFormats(boolean value);

    boolean applyFontFormats();

    void setApplyNumberFormats(boolean value);

    boolean applyNumberFormats();

    void setApplyPatternFormats(boolean value);

    boolean applyPatternFormats();

    void setApplyWidthHeightFormats(boolean value);

    boolean applyWidthHeightFormats();

    void setDataCaption(String dataCaption);

    String getDataCaption();

    void setGrandTotalCaption(String grandTotalCaption);

    String getGrandTotalCaption();

    /**
     * Error and missing captions each come with a separate use flag, so the caption text and the
     * flag are set by two distinct calls.
     */
    void setErrorCaption(String errorCaption);

    String getErrorCaption();

    void setUseErrorCaption(boolean value);

    boolean useErrorCaption();

    void setMissingCaption(String missingCaption);

    String getMissingCaption();

    void setUseMissingCaption(boolean value);

    boolean useMissingCaption();

    void setPageStyle(String pageStyle);

    String getPageStyle();

    void setPivotRangeStyle(String pivotRangeStyle);

    String getPivotRangeStyle();

    void setVacatedStyle(String vacatedStyle);

    String getVacatedStyle();

    void setTag(String tag);

    String getTag();

    /**
     * Updated, minimum-refreshable and created versions are plain ints, matching the int version
     * setters on RWPivotCache.
     */
    void setUpdatedVersion(int version);

    int getUpdatedVersion();

    void setMinRefreshableVersion(int minRefreshableVersion);

    int getMinRefreshableVersion();

    void setShowItems(boolean value);

    boolean showItems();

    void setIsFieldListDisabled(boolean value);

    boolean isFieldListDisabled();

    void setWantShowMultipleLabel(boolean value);

    boolean wantShowMultipleLabel();

    void setShowDataDropDown(boolean value);

    boolean showDataDropDown();

    void setShowDrill(boolean value);

    boolean showDrill();

    void setPrintDrill(boolean value);

    boolean printDrill();

    void setShowMemberPropertyTips(boolean value);

    boolean showMemberPropertyTips();

    void setShowDataTips(boolean value);

    boolean showDataTips();

    void setWizardEnabled(boolean value);

    boolean isWizardEnabled();

    void setIsDrillingEnabled(boolean value);

    boolean isDrillingEnabled();

    void setFieldPropertiesEnabled(boolean value);

    boolean areFieldPropertiesEnabled();

    void setPreserveFormatting(boolean value);

    boolean preserveFormatting();

    void setUseAutoFormatting(boolean value);

    boolean useAutoFormatting();

    void setPageWrapCount(int pageWrapCount);

    int getPageWrapCount();

    void setPageOverThenDown(boolean value);

    boolean pageOverThenDown();

    void setSubtotalHiddenItems(boolean value);

    boolean subtotalHiddenItems();

    void setWantRowGrandTotals(boolean value);

    boolean wantRowGrandTotals();

    void setWantColumnGrandTotals(boolean value);

    boolean wantColumnGrandTotals();

    void setWantFieldPrintTitles(boolean value);

    boolean wantFieldPrintTitles();

    void setWantItemPrintTitles(boolean value);

    boolean wantItemPrintTitles();

    void setWantMergedItems(boolean value);

    boolean wantMergedItems();

    void setShowDropZones(boolean value);

    boolean showDropZones();

    void setCreatedVersion(int value);

    int getCreatedVersion();

    void setIndentLevel(int indentLevel);

    int getIndentLevel();

    void setShowEmptyRow(boolean showEmptyRow);

    boolean showEmptyRow();

    void setShowEmptyColumn(boolean showEmptyColumn);

    boolean showEmptyColumn();

    void setShowHeaders(boolean showHeaders);

    boolean showHeaders();

    void setWantCompact(boolean value);

    boolean wantCompact();

    void setWantCompactData(boolean value);

    boolean wantCompactData();

    void setWantOutline(boolean value);

    boolean wantOutline();

    void setWantOutlineData(boolean value);

    boolean wantOutlineData();

    void setIsPublished(boolean value);

    boolean isPublished();

    void setWantInGridDropZones(boolean value);

    boolean wantInGridDropZones();

    void setWantImmersiveUI(boolean value);

    boolean wantImmersiveUI();

    void setAllowMultipleFieldFilters(boolean value);

    boolean allowMultipleFieldFilters();

    void setChartFormat(int chartFormat);

    int getChartFormat();

    void setRowHeaderCaption(String rowHeaderCaption);

    String getRowHeaderCaption();

    void setColumnHeaderCaption(String columnHeaderCaption);

    String getColumnHeaderCaption();

    void setIsFieldListSortAscending(boolean value);

    boolean isFieldListSortAscending();

    void setAllowCustomSorting(boolean value);

    boolean allowCustomSorting();

    /**
     * Placement is split between a TArea location and separate int values for the first header
     * row, first data row and first data column.
     */
    void setLocation(TArea location);

    TArea getLocation();

    void setFirstHeaderRow(int firstHeaderRow);

    int getFirstHeaderRow();

    void setFirstDataRow(int firstDataRow);

    int getFirstDataRow();

    void setFirstDataColumn(int firstDataColumn);

    int getFirstDataColumn();

    void setRowPageCount(int rowPageCount);

    int getRowPageCount();

    void setColumnPageCount(int columnPageCount);

    int getColumnPageCount();

    int getFieldCount();

    /**
     * Returns the richer RWField type, while getField below returns only RWPivotField, so reading
     * field settings back needs a cast or an instanceof check.
     */
    RWField makeField();

    RWPivotField getField(int index);

    /**
     * All four areas are typed RWArea; line items are reached through the RWRCArea subtype.
     */
    RWArea getRowArea();

    RWArea getColumnArea();

    RWArea getPageArea();

    RWArea getDataArea();

    void finishRead();

    /**
     * Formats are read with getFormat, and getFormatCount gives how many there are; getPivotArea
     * also takes an index but has no count method of its own.
     */
    int getFormatCount();

    RWDifferentialFormat getFormat(int index);

    RWPivotArea getPivotArea(int index);

    /**
     * Ties a format to a pivot area, such as one obtained from makePivotArea; it declares
     * SelectionException, so callers must handle it.
     */
    void createFormatRule(RWDifferentialFormat format, RWPivotArea pivotArea) throws SelectionException;

    RWPivotArea makePivotArea();
}
