/*
 * Declares the public operations on one pivot field. They cover its items and calculated items,
 * grouping and ungrouping, its area, position and page selection, its settings, and its name,
 * formula and summaries. Calls that change the field, such as hide, setName, setPosition and
 * setPage, declare F1Exception. The checkCan methods report through an exception whether a dialog
 * or calculated item is allowed.
 */
package com.f1j.ss.pivot;

import com.f1j.util.F1Exception;
import com.f1j.util.InvalidIndexException;
import com.f1j.util.Lockable;

/**
 * A field of a pivot range: a row, column, page or data field, or a summary of the data area.
 * Lock it, or its pivot range, around each call.
 */
public interface Field extends Lockable {
    Item addCalculatedItem(String itemName, String formula) throws F1Exception;

    /**
     * Each formula operation comes as a pair, one plain and one with the Local suffix, with the
     * same parameters.
     */
    Item addCalculatedItemLocal(String itemName, String formula) throws F1Exception;

    void applyFieldGroupDef(FieldGroupDef fgd) throws F1Exception;

    boolean canAddToArea(Area area);

    /**
     * These return nothing. A refused action shows up as the declared exception, not as a false
     * result.
     */
    void checkCanAddCalculatedItem() throws DataConflictException, InvalidPivotRangeException;

    void checkCanShowDateGroupDialog() throws InvalidPivotRangeException;

    void checkCanShowFieldSettings() throws InvalidPivotRangeException;

    void checkCanShowItemFilterDlg() throws InvalidPivotRangeException;

    void checkCanShowNumericGroupDialog() throws InvalidPivotRangeException;

    FieldGroupDef createFieldGroupDef() throws InvalidPivotRangeException;

    void deleteCalculatedItem(String itemName) throws F1Exception;

    int getCalculatedItemCount();

    Item getCalculatedItem(int index);

    boolean hasCalculatedItem();

    RowColumnFieldSettings getDataFieldSettings();

    FieldGroupDef getFieldGroupDef();

    String getFormula();

    String getFormulaLocal();

    FieldSettings getFieldSettings();

    /**
     * Only the lookup by index declares InvalidIndexException; the lookup by name declares no
     * exception.
     */
    Item getItem(int index) throws InvalidIndexException;

    Item getItem(String itemName);

    int getItemCount();

    String getName();

    PivotRange.EArea getOrientation();

    int getPosition();

    String getSourceName();

    /**
     * Summaries are reached by index up to getSummaryCount(), and may fail with a data conflict as
     * well as a bad index.
     */
    Field getSummary(int index) throws DataConflictException, InvalidIndexException;

    int getSummaryCount();

    SummaryFieldSettings getSummaryFieldSettings();

    void hide() throws F1Exception;

    boolean isCalculated();

    boolean isDataField();

    boolean isDeleted();

    boolean isGrouped();

    boolean isInner();

    boolean isNumeric();

    boolean isSummary();

    void setDataFieldSettings(RowColumnFieldSettings settings) throws F1Exception;

    void setFieldSettings(FieldSettings fieldSettings) throws F1Exception;

    void setFormula(String formula) throws F1Exception;

    void setFormulaLocal(String formula) throws F1Exception;

    void setName(String name) throws F1Exception;

    void setSummaryFieldSettings(SummaryFieldSettings settings) throws F1Exception;

    Item getPage() throws DataConflictException;

    /**
     * The page can be chosen by item name or by an Item object.
     */
    void setPage(String itemName) throws F1Exception;

    void setPage(Item item) throws F1Exception;

    Item[] getPageItems() throws DataConflictException;

    void setPosition(int fieldIndex) throws F1Exception;

    void ungroup() throws F1Exception;
}
