/*
 * Describes one window's view of a sheet: display flags, zoom, split or frozen panes, and the
 * active cell and selected areas kept for each pane.
 */
package com.f1j.ss;

public interface RWSheetView {
    public void setPane(boolean frozen, boolean split, int splithorz, int splitvert, int row1, int col1, int activePane);

    /**
     * Stores the selection for one pane; getActiveCell, getActiveCellId and getSelectedAreas read
     * it back with the same activePane number.
     */
    void setSelection(int activePane, TCell recycle, int recycleId, TArea[] areasArray);

    boolean isSelected();

    boolean usesDefaultGridColor();

    boolean isRightToLeft();

    boolean isShowFormulas();

    boolean isShowGridLines();

    boolean isShowOutline();

    boolean isShowRowHeaders();

    boolean isShowColHeaders();

    boolean isShowZeros();

    TCell getTopLeftCell();

    TCell getSplitTopLeftCell();

    int getZoomScale();

    int getActivePane();

    boolean isSplit();

    boolean isFrozen();

    /**
     * Separates a freeze with no split position from one set through setPane's split values.
     */
    boolean isFrozenWithoutSplit();

    int getSplitX();

    int getSplitY();

    TCell getActiveCell(int activePane);

    int getActiveCellId(int activePane);

    TArea[] getSelectedAreas(int activePane);
}
