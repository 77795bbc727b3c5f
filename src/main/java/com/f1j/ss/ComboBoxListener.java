package com.f1j.ss;

/**
 * Told when the selection of a combo box changes.
 */
public interface ComboBoxListener
{
    /**
     * Called when the listener is canceled by the user.
     */
    public void onCancel();

    /**
     * Called when the item list is being shown to the user.
     * <p/>
     * @param row  The row that should be highlighted
     * @param col  The column that should be highlighted
     */
    public void onShow(int row, int col);
}
