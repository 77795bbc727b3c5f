package com.f1j.ss.pivot;

import com.f1j.util.Group;
import com.f1j.util.InvalidIndexException;

/**
 * The settings of a row, column or page field, as the field settings dialog edits them: its
 * subtotals, which of its items show, its layout, and the items shown and sorted automatically.
 */
public interface FieldSettings extends RowColumnFieldSettings
{
    /**
     * Whether the field has the automatic subtotal, the custom subtotals chosen with
     * setSubtotalEnabled, or none.
     */
    public static enum ESubtotalType
    {
        eAutomatic,
        eCustom,
        eNone
    }

    /**
     * How the items of the field are sorted: as placed by hand, ascending or descending, or in the
     * order of the source data.
     */
    public static enum EAutoSortOption
    {
        eManual,
        eAscending,
        eDescending,
        eDataSourceOrder
    }

    Group getGroup();

    int getCustomSubtotalCount();

    boolean isSubtotalEnabled(EFunctionType type) throws InvalidIndexException;

    void setSubtotalEnabled(EFunctionType type, boolean enabled) throws InvalidIndexException;

    ESubtotalType getSubtotalType();

    void setSubtotalType(ESubtotalType type);

    boolean isShowingAllItems();

    void setShowAllItems(boolean showAll);

    FieldLayout getFieldLayout();

    void setFieldLayout(FieldLayout fieldLayout);

    String getAutoShowField();

    String[] getAutoShowFields();

    int getAutoShowFieldCount();

    int getAutoShowItemCount();

    boolean isAutoShowEnabled();

    boolean isAutoShowingTopItems();

    void setAutoShowEnabled(boolean enabled);

    void setAutoShowingTopItems(boolean top);

    void setAutoShowField(String fieldName) throws InvalidArgumentException;

    void setNumAutoShowItems(int n);

    String getAutoSortField();

    String[] getAutoSortFields();

    EAutoSortOption getAutoSortOption();

    int getAutoSortFieldCount();

    void setAutoSortField(String fieldName) throws InvalidArgumentException;

    void setAutoSortOption(EAutoSortOption option);
}
