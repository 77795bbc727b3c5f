package com.f1j.ss.pivot;

/**
 * The settings that the data field shares with the row, column and page fields: which of its
 * items are shown.
 */
public interface RowColumnFieldSettings extends BaseFieldSettings
{
    int getItemCount();

    /**
     * @return the names of the items, in the order of their indexes
     */
    String[] getItems();

    boolean isVisible(int itemIndex);

    void setVisibility(int itemIndex, boolean visible);
}
