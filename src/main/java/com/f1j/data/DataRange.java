/*
 * Declares what a data range offers: its place, size and sheet, the query and fields it shows, its
 * layout and fill options, moving it, refreshing it with update, and writing it to a book file.
 */
package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.query.GroupingModelInfoModifier;
import com.f1j.ss.BifBookWriter;
import com.f1j.ss.RangeRef;
import com.f1j.ss.Sheet;
import com.f1j.ss.TArea;
import com.f1j.util.F1Exception;

/**
 * A range of cells on a sheet that shows the data of a data query, and keeps it up to date
 * when the query is refreshed.
 */
public interface DataRange
{
    /**
     * Tells report ranges from plain data ranges; the collection of a plain sheet makes only plain
     * ones and refuses createReportRange.
     */
    boolean isReportRange();

    boolean isEditable();

    int getColumnNumber();

    int getRowNumber();

    String getName();

    DataQuery getQuery();

    GroupingModelInfoModifier getGroupingModelInfoModifier();

    TArea getRange();

    Sheet getSheet();

    XSLTDocument getXSLTDocument();

    void move(int row, int column) throws F1Exception;

    DataRange move(Sheet newSheet, int newTopRow, int newLeftColumn) throws F1Exception;

    void setAdjustColWidth(boolean adjustColumnWidth);

    void setCellFormattingMode(short cellFormattingMode) throws F1Exception;

    void setFillDownFormulasAdjacentToRange(boolean bFillDownFormulasAdjacentToRange);

    void setIncludeFieldNames(boolean bIncludeFieldNames);

    void setIncludeRowNumbers(boolean bIncludeRowNumbers);

    void setInsertMode(short insertMode);

    void setName(String groupName) throws F1Exception;

    RangeRef getRangeRef();

    void updateRangeSize(TArea rect);

    void initFields();

    /**
     * The arguments match those of the DataRangeField constructor, the type getSelectedFields
     * returns; a non-empty formula marks a calculated field.
     */
    void addSelectedField(String name, String label, String formula, String format, int summaryFunction, String summaryFormat);

    DataRangeField[] getSelectedFields();

    void addGroupedField(String field);

    DataRangeSortedField[] getSortedFields();

    /**
     * The order is kept as the sort order of a DataRangeSortedField, the type getSortedFields
     * returns.
     */
    void addSortedField(String field, int order);

    String getFieldLayout();

    void setFieldLayout(String layout);

    String getFieldStyle();

    void setFieldStyle(String style);

    void setSummaryDetail(boolean summaryDetail);

    boolean isSummaryDetail();

    void invokeDesignMode();

    void update() throws F1Exception;

    void write(BifBookWriter bifBookWriter) throws Exception;

    short getType();
}
